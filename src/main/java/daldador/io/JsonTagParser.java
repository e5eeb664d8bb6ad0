/*
 * Feeds JSON read by json-simple's event parser into an ITagParser. Parser events build a tree of
 * JsonNode objects using nodeStack. When the outermost object ends, dispatchNode walks that tree:
 * each key whose value is an object becomes a tag, and that object's string-valued entries become
 * its attributes. For each tag it calls parseTag, recurses, then calls parseTagEnd, and finally it
 * calls parseEnd. Arrays are rejected. hierarchyStack holds one TagScope per open tag, so getTagAt
 * can reach enclosing tags.
 */
package daldador.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Stack;

import daldador.util.FastVector;

import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * JSON tag parser, relative to {@link JsonWriter}.
 *
 * @param <Tag>
 * @param <Attrib>
 */
public class JsonTagParser<Tag, Attrib> implements ContentHandler {
	private final Stack<JsonNode> nodeStack;
	private final ITagParser<Tag, Attrib> parser;
	private final Stack<TagScope> hierarchyStack;

	/**
	 * Any failure, including the UnsupportedOperationException thrown for arrays, becomes an
	 * IOException; the reader decodes with the platform default charset.
	 */
	public static <Tag, Attrib> void parse(ITagParser<Tag, Attrib> parser, InputStream inputStream) throws IOException {
		try {
			JsonTagParser<Tag, Attrib> parseContent = new JsonTagParser<Tag, Attrib>(parser);
			JSONParser jsonParser = new JSONParser();
			jsonParser.parse(new InputStreamReader(inputStream), parseContent);
		} catch(Throwable e) {
			throw ParserUtils.toIOException(e);
		}
	}

	public JsonTagParser(ITagParser<Tag, Attrib> parser) {
		this.parser = parser;
		this.nodeStack = new Stack<JsonTagParser.JsonNode>();
		hierarchyStack = new Stack<TagScope>();
	}

	@Override
	public final void startJSON() throws ParseException, IOException {
		nodeStack.clear();
	}

	@Override
	public final boolean startObject() throws ParseException, IOException {
		// A nested object becomes the value of the entry on top of the stack; an entry that
		// already holds a value is rejected.
		JsonNode obj = new JsonNode();
		if(!nodeStack.isEmpty()) {
			JsonNode parent = nodeStack.peek();
			if(parent.value != null) throw new IllegalStateException();
			parent.value = obj;
		}
		nodeStack.push(obj);
		return true;
	}

	@Override
	public final boolean startObjectEntry(String key) throws ParseException, IOException {
		JsonNode node = new JsonNode();
		node.key = key;
		nodeStack.peek().children.add(node);
		nodeStack.push(node);
		return true;
	}

	@Override
	public final boolean primitive(Object value) throws ParseException, IOException {
		JsonNode node = nodeStack.peek();
		if(node.value != null) throw new IllegalStateException();
		// Primitives are kept as text, e.g. 1.5 becomes "1.5" and true becomes "true"; JSON null
		// leaves value null, so that entry is never an attribute.
		node.value = value == null ? null : value.toString();
		return true;
	}

	@Override
	public final boolean endObjectEntry() throws ParseException, IOException {
		nodeStack.pop();
		return true;
	}

	@Override
	public final boolean endObject() throws ParseException, IOException {
		// Entries pop themselves, so the stack empties only when the root object closes; the whole
		// document is therefore buffered before any parser callback.
		JsonNode node = nodeStack.pop();
		if(nodeStack.isEmpty()) {
			JsonNode root = node;
			dispatchNode(root, 0);
			parser.parseEnd();
		}
		return true;
	}

	@Override
	public final boolean startArray() throws ParseException, IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean endArray() throws ParseException, IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void endJSON() throws ParseException, IOException {
	}

	/**
	 * For {"mesh":{"name":"a","part":{"id":"1"}}} the calls are parseTag(mesh, name=a),
	 * parseTag(part, id=1), parseTagEnd(part), parseTagEnd(mesh). Keys with primitive values are
	 * not tags, and a key for which getTab returns null is skipped together with its subtree. This
	 * class never calls parseTagContains.
	 */
	private final void dispatchNode(JsonNode root, int backTab) {
		for(JsonNode child : root.children) {
			if(child.value instanceof JsonNode) {
				JsonNode content = (JsonNode) child.value;
				Tag tag = parser.getTab(child.key);
				
				if(tag != null) {
					// backTab equals the depth, which is also the index this scope gets in
					// hierarchyStack, because each recursion level pushes exactly one scope.
					TagScope scope = new TagScope(tag, backTab);
					
					for(JsonNode attribNode : content.children) {
						if(attribNode.children.isEmpty() && attribNode.value instanceof String) {
							scope.attributes.map.put(attribNode.key, (String) attribNode.value);
						}
					}
					
					hierarchyStack.push(scope);
					
					parser.parseTag(tag, scope.attributes);//can access contained values here
					dispatchNode(content, backTab + 1);
					parser.parseTagEnd(tag, scope.attributes);
					hierarchyStack.pop();
				}
			}
		}
	}

	/**
	 * Either an object node whose entries are in children, or an entry node with a key and a value
	 * that is a String or a JsonNode.
	 */
	static final class JsonNode {
		String key;
		Object value;
		FastVector<JsonNode> children = new FastVector<JsonNode>();
	}

	final class TagScope implements ITagParser.TagHierarchy<Tag> {
		private Tag tag;
		private int backTab;
		final ITagParser.TagAttributes<Tag, Attrib> attributes;
		private JsonTagParser owner = JsonTagParser.this;

		TagScope(Tag tag, int backTab) {
			this.tag = tag;
			this.backTab = backTab;
			attributes = new ITagParser.TagAttributes<Tag, Attrib>(this, parser);
		}

		@Override
		public final Tag getTagAt(int back) {
			// back 0 gives this scope's own tag and back 1 its parent, e.g. backTab 2 with back 1
			// reads index 1; going above the root gives null.
			return backTab - back < 0 ? null : ((TagScope) (owner.hierarchyStack.get(backTab - back))).tag;
		}
	}
}

/*
 * Writes ITagWriter calls as JSON text inside an outer object that the constructor opens and close
 * ends. Each tag becomes a key; its attributes and child tags become members of a nested object,
 * and a tag holding only content becomes a plain key:value pair. tagStack tracks the open tags. A
 * tag's "{" is written lazily by openTag when its first attribute or child arrives, so endTag can
 * still choose between an object and a scalar. Calls must be balanced: each writeTag needs a
 * matching endTag before close.
 */
package daldador.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Stack;

/**
 * Json writer.
 */
public final class JsonWriter implements ITagWriter {
	private BufferedWriter writer;
	private final Stack<Tag> tagStack;
	private boolean closed;
	private boolean tagOnNewLine, attributeOnNewLine;
	private boolean autoIndent;
	private boolean optimizeValue;
	/**
	 * Counts top-level tags so that a comma is written before each one after the first.
	 */
	private int rootCount;

	public JsonWriter(OutputStream outputStream) throws IOException {
		this(outputStream, false);
	}

	public JsonWriter(OutputStream outputStream, boolean optimizeValue) throws IOException {
		this.writer = new BufferedWriter(new OutputStreamWriter(outputStream));
		this.tagStack = new Stack<ITagWriter.Tag>();
		this.closed = false;
		// Compact mode turns off tag newlines and indentation by default; the setters can change
		// them afterwards.
		this.tagOnNewLine = !optimizeValue;
		this.attributeOnNewLine = false;
		this.autoIndent = !optimizeValue;
		this.optimizeValue = optimizeValue;
		writer.write("{");
	}

	public final void setTagOnNewLine(boolean tagOnNewLine) {
		this.tagOnNewLine = tagOnNewLine;
	}

	public final void setAttributeOnNewLine(boolean attributeOnNewLine) {
		this.attributeOnNewLine = attributeOnNewLine;
	}

	public final void setAutoIndent(boolean autoIndent) {
		this.autoIndent = autoIndent;
	}
	
	public final void setOptimizeValue(boolean optimizeValue){
		this.optimizeValue = optimizeValue;
	}

	@Override
	public final void writeTag(Object tag) throws IOException {
		boolean sub = !tagStack.isEmpty();
		if(sub) {
			// A child forces the parent's object open; at the top level there is no open tag, so
			// the comma is written here instead of by writeSeparator.
			openTag(tagStack.peek());
		} else if(rootCount++ > 0) {
			writer.write(",");
		}
		String tagStr = tag.toString();
		writeSeparator(false, false);
		writeValue(tagStr, true);
		writer.write(":");
		if(sub) {
			// Child tags count as the parent's content, so later members get commas and endTag
			// closes the parent as an object.
			tagStack.peek().contentCount++;
		}
		tagStack.add(new Tag(tagStr));

	}

	@Override
	public final void writeTagAttribute(Object name, String value) throws IOException {
		// Needs an open tag; Stack.peek throws EmptyStackException otherwise.
		openTag(tagStack.peek());
		String nameStr = name.toString();
		writeSeparator(true, false);
		writeValue(nameStr, true);
		writer.write(":");
		writeValue(value, false);
		
		if(!tagStack.isEmpty()) {
			tagStack.peek().attributeCount++;
		}
	}

	@Override
	public final void writeTagContent(String content) throws IOException {
		Tag e = tagStack.peek();
		// Content is allowed only as a tag's single item, e.g. writeTag("a"),
		// writeTagContent("x"), endTag() gives "a":"x"; it is counted as an attribute so that
		// endTag's scalar branch accepts it.
		if(e.count() > 0) {
			throw new IOException("Json does not support contents when attributes are specified");
		}
		writeValue(content, false);
		e.attributeCount++;
	}

	@Override
	public final void endTag() throws IOException {
		Tag e;
		// A tag that received nothing is opened here so that it ends as {}.
		if(!(e = tagStack.peek()).opened && e.count() == 0) {
			openTag(e);
		}
		if(e.opened) {
			writeSeparator(false, true);
			writer.write("}");
		} else if(e.count() == 1 && e.attributeCount == 1) {
			writeSeparator(false, true) ;
		} else {
			throw new IOException();
		}
	}

	private final void openTag(Tag e) throws IOException {
		if(!e.opened) {
			e.opened = true;
			writer.write("{");
		}
	}

	/**
	 * Writes a comma before each member after the first, adds a newline when configured, pops the
	 * tag at endTag and then indents by the remaining depth, so a closing brace lines up with its
	 * parent.
	 */
	private final void writeSeparator(boolean attribute, boolean endTag) throws IOException {
		boolean newLine = false;
		if(!tagStack.isEmpty()) {
			Tag e;
			int count = (e = tagStack.peek()).count();
			if(count > 0) {
				boolean oc = (!attribute && tagOnNewLine) || attribute && attributeOnNewLine;
				if(!endTag) {
					writer.write(",");
				} else if(e.contentCount == 0 && (!attributeOnNewLine || count == 1 && e.attributeCount == 1)) {
					oc = false;
				}
				if(oc) {
					newLine = true;
					writer.newLine();
				}
			} else {
				if(!attribute && tagOnNewLine) {
					newLine = true;
					writer.newLine();
				}
			}
		}
		if(endTag) {
			tagStack.pop();
		}
		if(newLine && autoIndent) {
			int count = tagStack.size();
			for(int i = 0;i < count;i++) {
				writer.write("\t");
			}
		}
	}

	private final void writeValue(String value, boolean key) throws IOException {
		// Keys are always quoted; in compact mode a value such as 12 stays bare, while "a,b" is
		// still quoted; null is written as bare null.
		boolean quote = value != null && (key || !optimizeValue);
		if(!quote && value != null) {
			// Values holding Json syntax characters must stay quoted
			for(String special : new String[] {"{", "}", ":", ",", "\\", "\""}) {
				if(value.contains(special)) {
					quote = true;
					break;
				}
			}
		}
		if(quote) {
			writer.write("\"");
		}
		// Backslashes are escaped before quotes, so the backslashes added for quotes are not
		// doubled.
		writer.write(value == null ? "null" : value.replace("\\", "\\\\").replace("\"", "\\\""));
		if(quote) {
			writer.write("\"");
		}
	}

	@Override
	public final void close() throws IOException {
		try {
			// Open tags make close fail, but the finally block still closes the writer; closed
			// stops a second close from writing another "}".
			if(!tagStack.empty()) {
				throw new IOException("Tag not closed (" + tagStack.pop() + ")");
			}
			if(!closed) {
				closed = true;
				writer.write("}");
			}
		} finally {
			writer.close();
		}
	}
}

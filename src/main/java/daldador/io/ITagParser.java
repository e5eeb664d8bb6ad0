/*
 * Event interface for a tag-based document reader. Implementations turn tag and attribute names
 * into their own values through getTab and getAttrib. They receive parseTag when a tag starts,
 * parseTagContains for text, parseTagEnd when the tag ends and parseEnd at the end of the
 * document. TagAttributes keeps raw name/value strings and resolves them by Attrib through the
 * parser, while TagContains wraps a slice of characters and decodes it. Both reach enclosing tags
 * through TagHierarchy.
 */
package daldador.io;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public interface ITagParser<Tag, Attrib> {
	void parseTag(Tag tag, TagAttributes<Tag, Attrib> attrib);

	void parseTagContains(Tag tag, TagContains<Tag, Attrib> contains);

	void parseTagEnd(Tag tag, TagAttributes<Tag, Attrib> arttibs);

	void parseEnd();

	Tag getTab(String name);

	Attrib getAttrib(String name);

	final class TagAttributes<Tag, Attrib> {
		private final TagHierarchy<Tag> hierarchy;
		private final ITagParser<Tag, Attrib> parser;
		protected final HashMap<String, String> map;

		TagAttributes(TagHierarchy<Tag> hierarchy, ITagParser<Tag, Attrib> parser) {
			this.hierarchy = hierarchy;
			this.parser = parser;
			map = new HashMap<String, String>();
		}

		/**
		 * The meaning of back is left to the hierarchy; JsonTagParser treats 0 as the current tag
		 * and 1 as its parent.
		 */
		public final Tag getTagAt(int back) {
			return hierarchy.getTagAt(back);
		}

		/**
		 * Resolves each stored name with getAttrib and compares by identity, so one name must
		 * always map to the same Attrib instance (e.g. an enum constant). The first match in
		 * HashMap order is returned, and null if there is none.
		 */
		public final String findAttrib(Attrib attrib) {
			for(Map.Entry<String, String> entry : map.entrySet()) {
				if(parser.getAttrib(entry.getKey()) == attrib) {
					return entry.getValue();
				}
			}
			return null;
		}
	}

	final class TagContains<Tag, Attrib> {
		protected final TagAttributes<Tag, Attrib> attributes;
		protected final char[] ch;
		protected final int start, length;

		TagContains(TagAttributes<Tag, Attrib> attributes, char[] ch, int start, int length) {
			this.attributes = attributes;
			this.ch = ch;
			this.start = start;
			this.length = length;
		}

		public final Tag getTagAt(int back) {
			return attributes.getTagAt(back);
		}

		public final String findAttribValue(Attrib attrib) {
			return attributes.findAttrib(attrib);

		}

		public final String decodeString() {
			return decodeStringMode(true);
		}

		public final String decodeStringNoTrim() {
			return decodeStringMode(false);
		}

		/**
		 * Empty text yields null; with trimming, whitespace-only text such as "  " also yields
		 * null.
		 */
		private final String decodeStringMode(boolean trim) {
			String res = new String(ch, start, length);
			if(trim) {
				res = res.trim();
			}
			if(res.length() <= 0) {
				return null;
			}
			return res;
		}

		/**
		 * Null for empty text and for anything ParserUtils.parseFloat throws.
		 */
		public final Float decodeFloat() {
			String str = decodeString();
			if(str != null) {
				try {
					return ParserUtils.parseFloat(str);
				} catch(Throwable ingore) {
				}
			}
			return null;
		}

		/**
		 * Reads exactly count whitespace-separated tokens and ignores any extra ones, e.g. "1 2 3"
		 * with count 2 gives [1, 2]. Too few tokens make nextToken throw, which is caught and
		 * gives null.
		 */
		public final float[] decodeFloatArray(int count) {
			String str = decodeString();
			if(str != null) {
				StringTokenizer tokenizer = new StringTokenizer(str);
				float[] res = new float[count];
				try {
					for(int i = 0;i < count;i++) {
						res[i] = ParserUtils.parseFloat(tokenizer.nextToken());
					}
					return res;
				} catch(Exception ingore) {
				}
			}
			return null;
		}
	}

	interface TagHierarchy<Tag> {
		public Tag getTagAt(int back);
	}
}

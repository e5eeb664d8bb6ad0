/*
 * Interface for writing nested tags with attributes and content, closed as a Closeable.
 */
package daldador.io;

import java.io.Closeable;
import java.io.IOException;

public interface ITagWriter extends Closeable {
	public void writeTag(Object tag) throws IOException;

	public void writeTagAttribute(Object name, String value) throws IOException;

	public void writeTagContent(String content) throws IOException;

	public void endTag() throws IOException;

	/**
	 * Per-tag writer state: its name, whether its body has been opened, and counts of attributes
	 * and content.
	 */
	class Tag {
		final String name;
		boolean opened;
		int attributeCount, contentCount;

		public Tag(String name) {
			this.name = name;
			opened = false;
			attributeCount = 0;
			contentCount = 0;
		}

		final int count() {
			return attributeCount + contentCount;
		}
	}
}

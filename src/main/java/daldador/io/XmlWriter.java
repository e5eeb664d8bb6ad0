/*
 * Writes an XML document as UTF-8 through calls nested like the elements: writeTag opens an
 * element, writeTagAttribute adds attributes until the next writeTag, writeTagContent or endTag,
 * and endTag closes the innermost element. The start tag's closing ">" is deferred so attributes
 * can still follow, and an element with nothing written inside is ended as " />". A stack of Tag
 * entries drives indentation and decides whether an end tag goes on its own line. close() checks
 * that every element was ended before closing the writer.
 */
package daldador.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Stack;

/**
 * This class is not multi-threaded proof.<br>
 * Please do not use accross multiple threads.
 * 
 */
public final class XmlWriter implements ITagWriter
{
	private BufferedWriter writer;
	private final Stack<Tag> tagStack;
	/**
	 * True while the innermost element has received neither text nor a child, which makes endTag
	 * write " />".
	 */
	private boolean justOpened;
	/**
	 * False while the last start tag still lacks its ">"; it starts true, so the first tag writes
	 * none.
	 */
	private boolean startTagOpen;
	private boolean tagOnNewLine;
	private boolean autoIndent;

	public XmlWriter(final OutputStream os) throws IOException
	{
		writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
		tagStack = new Stack<Tag>();
		justOpened = true;
		startTagOpen = true;

		tagOnNewLine = true;
		autoIndent = true;

		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
	}

	public final void setTagOnNewLine(final boolean v)
	{
		tagOnNewLine = v;
	}

	public final void setAutoIndent(final boolean v)
	{
		autoIndent = v;
	}

	@Override
	public final void writeTag(final Object tag) throws IOException
	{
		String tagName = tag.toString();
		closeStartTag();
		writeNewlineIndent();
		writer.write("<");
		writer.write(tagName);

		if(!tagStack.isEmpty())
		{
			// contentCount counts child elements; endTag uses it to put the end tag on its own
			// indented line.
			++tagStack.peek().contentCount;
		}
		tagStack.add(new Tag(tagName));
		startTagOpen = false;
		justOpened = true;
	}

	@Override
	public final void writeTagAttribute(final Object tag, final String value) throws IOException
	{
		String tagName = tag.toString();
		writer.write(" ");
		writer.write(tagName);
		if(escapeXml(value).contains("\""))
		{
			writer.write("='");
			writer.write(escapeXml(value));
			writer.write("'");
		}
		else
		{
			writer.write("=\"");
			writer.write(escapeXml(value));
			writer.write("\"");
		}
	}

	@Override
	public final void writeTagContent(final String content) throws IOException
	{
		closeStartTag();
		writer.write(escapeXml(content));
		justOpened = false;
	}

	@Override
	public final void endTag() throws IOException
	{
		// Popped before indenting, so the end tag gets the same depth as its start tag. E.g.
		// writeTag a, writeTag b, endTag, endTag gives "<a>", an indented "<b />" line, then
		// "</a>" on its own line, while text-only content closes inline as "<a>x</a>".
		Tag tag = tagStack.pop();
		if(justOpened)
		{
			writer.write(" />");
		}
		else
		{
			if(tag.contentCount > 0)
			{
				writeNewlineIndent();
			}
			writer.write("</");
			writer.write(tag.name);
			writer.write(">");
		}
		justOpened = false;
		startTagOpen = true;
	}

	private final void closeStartTag() throws IOException
	{
		if(!startTagOpen)
		{
			startTagOpen = true;
			writer.write(">");
		}
	}

	private final void writeNewlineIndent() throws IOException
	{
		if(tagOnNewLine) writer.newLine();
		// One tab per element still open, which is the depth of the tag about to be written.
		if(autoIndent) for(int a = 0; a < tagStack.size(); ++a)
			writer.write("\t");
	}

	private static String escapeXml(final String str)
	{
		// A null value is written as the text "null". "&" is replaced first so the entities added
		// later are not escaped again, e.g. "a<b" gives "a&lt;b".
		if(str == null) return "null";
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	@Override
	public final void close() throws IOException
	{
		try
		{
			// An unclosed element is an error, but the underlying writer is closed either way.
			if(!tagStack.empty()) throw new IOException("Tag not closed (" + tagStack.pop() + ")");
		}
		finally
		{
			writer.close();
		}
	}
}

/*
 * Feeds SAX parse events to an ITagParser, turning XML elements into the reader's tag and
 * attribute objects. parse() builds a SAX parser with external DTD and entity loading switched off
 * and runs this handler over the stream. The handler keeps one stack entry per open element, with
 * null for elements the reader does not know, and everything nested inside a null entry is
 * skipped. Element text is gathered in one shared buffer owned by the innermost entry and handed
 * to parseTagContains in document order, before a child tag starts and before the end tag is
 * reported.
 */
package daldador.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is not multi-threaded proof.<br>
 * Please do not use accross multiple threads.
 * 
 */
public final class XmlTagParser<Tag, Attrib> extends DefaultHandler implements ITagParser.TagHierarchy<Tag>
{
	public static <Tag, Attrib> void parse(final ITagParser<Tag, Attrib> reader, final InputStream is)
			throws IOException
	{
		try
		{
			final SAXParserFactory sf = SAXParserFactory.newInstance();
			try
			{
				// Each feature is optional: if a factory rejects one, the error is ignored and
				// parsing still runs.
				sf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch(final Throwable ignore)
			{
			}
			// external entities are never resolved
			try
			{
				sf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(final Throwable ignore)
			{
			}
			final SAXParser saxParser = sf.newSAXParser();
			saxParser.parse(new InputSource(is), new XmlTagParser<Tag, Attrib>(reader));
		}
		catch(final SAXException e)
		{
			// SAX and parser setup errors reach the caller as IOException.
			throw ParserUtils.toIOException(e);
		}
		catch(final ParserConfigurationException e)
		{
			throw ParserUtils.toIOException(e);
		}
	}

	protected final ITagParser<Tag, Attrib> reader;
	protected final Stack<TagEntry> tagStack;

	/**
	 * Shared by every TagEntry; only the innermost entry writes into it, and it is flushed before
	 * another entry takes over.
	 */
	private final char[] textBuffer;

	private XmlTagParser(final ITagParser<Tag, Attrib> reader)
	{
		this.reader = reader;
		this.tagStack = new Stack<TagEntry>();
		this.textBuffer = new char[1024];
	}

	@Override
	public final void startElement(final String uri, final String localName, final String name,
			final Attributes attributes) throws SAXException
	{
		Tag tag = null;
		// An unknown ancestor (null on top) hides its whole subtree; the qualified name is
		// preferred over the local one.
		if(tagStack.isEmpty() || tagStack.peek() != null)
		{
			if(name != null && name.length() > 0) tag = this.reader.getTab(name);
			else tag = this.reader.getTab(localName);
		}
		if(tag != null)
		{
			final TagEntry tagEntry = new TagEntry(tag);
			for(int a = 0; a < attributes.getLength(); ++a)
			{
				String attribLocalName = attributes.getLocalName(a);
				if(attribLocalName.length() <= 0) attribLocalName = attributes.getQName(a);
				// Only attributes the reader recognizes are kept; the qualified name stands in
				// when no local name is given.
				if(this.reader.getAttrib(attribLocalName) == null) continue;
				String attribValue = attributes.getValue(a);
				tagEntry.attributes.map.put(attribLocalName, attribValue);
			}
			// Text the parent has buffered so far is delivered before the child's parseTag, which
			// keeps content and tags in document order.
			if(!tagStack.isEmpty()) tagStack.peek().flush();
			tagStack.push(tagEntry);
			this.reader.parseTag(tag, tagEntry.attributes);
		}
		else
		{
			// The placeholder keeps stack depth equal to element depth, so endElement can always
			// pop.
			tagStack.push(null);
		}
	}
	@Override
	public final void characters(final char[] ch, final int start, final int length) throws SAXException
	{
		final TagEntry tagEntry = tagStack.peek();
		if(tagEntry != null)
		{
			tagEntry.append(ch, start, length);
		}
	}
	@Override
	public final void endElement(final String uri, final String localName, final String name)
			throws SAXException
	{
		final TagEntry tagEntry = tagStack.peek();
		if(tagEntry != null)
		{
			tagEntry.flush();
			this.reader.parseTagEnd(tagEntry.tag, tagEntry.attributes);
		}
		tagStack.pop();
	}
	@Override
	public final void endDocument() throws SAXException
	{
		this.reader.parseEnd();
	}
	@Override
	public final Tag getTagAt(final int index)
	{
		try
		{
			// Index 0 is the innermost element; an index out of range, or an ignored level whose
			// entry is null, gives null.
			return tagStack.get(tagStack.size() - 1 - index).tag;
		}
		catch(Exception ignore)
		{
		}
		return null;
	}

	protected final void printIntended(final String string)
	{
	}

	protected final String getPrintOffset(final int size)
	{
		String offset = "";
		for(int i = 0; i < size; ++i)
		{
			offset += " ";
		}
		return offset;
	}

	final class TagEntry
	{
		final Tag tag;
		final ITagParser.TagAttributes<Tag, Attrib> attributes;

		/**
		 * -1 means nothing is buffered; otherwise it is the number of chars held in textBuffer.
		 */
		private int bufferOffset;

		TagEntry(final Tag tag)
		{
			this.tag = tag;
			this.attributes = new ITagParser.TagAttributes<Tag, Attrib>(XmlTagParser.this, reader);
			this.bufferOffset = -1;
		}

		protected final void append(final char[] c, final int start, final int length)
		{
			if(bufferOffset < 0) bufferOffset = 0;
			// When the text does not fit, pending text is flushed first, and a chunk larger than
			// the whole 1024-char buffer goes straight to the reader. E.g. 1000 buffered plus 100
			// new delivers the 1000 and buffers the 100, while 2000 new chars are delivered in one
			// call.
			if(bufferOffset + length > textBuffer.length)
			{
				flush();
				bufferOffset = 0;
				if(bufferOffset + length > textBuffer.length)
				{
					reader.parseTagContains(tag, new ITagParser.TagContains<Tag, Attrib>(attributes, c, start, length));
					return;
				}
			}
			System.arraycopy(c, start, textBuffer, bufferOffset, length);
			bufferOffset += length;
		}

		protected final void flush()
		{
			if(bufferOffset > 0)
			{
				reader.parseTagContains(tag, new ITagParser.TagContains<Tag, Attrib>(attributes, textBuffer, 0, bufferOffset));
			}
			bufferOffset = -1;
		}

	}
}

/*
 * Writes a small nested tree with XmlWriter into memory and parses it back with the JDK DOM
 * parser. It checks names, an escaped attribute, escaped content and an empty element, and that
 * closing with a tag still open throws.
 */
package daldador.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class XmlWriterTest
{
	@Test
	void writesNestedTagsAttributesAndEscapedContent() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlWriter w = new XmlWriter(out);
		w.writeTag("library");
		// The quote and the < must be escaped inside the attribute, or the DOM parse fails.
		w.writeTagAttribute("name", "a\"b<c");
		w.writeTag("model");
		// The & must be escaped in content; getTextContent returns it unescaped.
		w.writeTagContent("x & y");
		w.endTag();
		w.writeTag("empty");
		w.endTag();
		// Three endTag calls match the three writeTag calls, so close succeeds.
		w.endTag();
		w.close();

		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
		assertEquals("library", root.getTagName());
		assertEquals("a\"b<c", root.getAttribute("name"));
		assertEquals("x & y", root.getElementsByTagName("model").item(0).getTextContent());
		assertEquals(1, root.getElementsByTagName("empty").getLength());
	}

	@Test
	void closeWithOpenTagFails() throws Exception
	{
		XmlWriter w = new XmlWriter(new ByteArrayOutputStream());
		w.writeTag("open");
		// One tag is still open, so close throws IOException.
		assertThrows(IOException.class, w::close);
	}
}

/*
 * Covers how Stream opens names of each kind: bare and file: paths, class path, entries in jar:
 * and zip: archives, gz and lzma files, and http. It also covers Finder, Protocols registration
 * order, JSON and XML tag parsing, end of data in ByteInputStream, JsonWriter escaping, copyTo and
 * the name helpers. The read and write helpers move UTF-8 text through one Stream name, so each
 * check is a round trip. Each test method gets a fresh temporary directory.
 */
package daldador.io;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamTest
{
	@TempDir
	Path dir;

	/**
	 * Closes the Stream itself, not the returned InputStream, in finally, so Stream.close has to
	 * release what open made, even when reading throws.
	 */
	static String read(Stream stream) throws IOException
	{
		try
		{
			return new String(stream.open().readAllBytes(), UTF_8);
		}
		finally
		{
			stream.close();
		}
	}

	/**
	 * try-with-resources closes the output even when the write throws.
	 */
	static void write(Stream stream, String text) throws IOException
	{
		try(OutputStream os = stream.openOut())
		{
			os.write(text.getBytes(UTF_8));
		}
	}

	/** Tag names as they are; contents, closing tags and the end are ignored. */
	private static abstract class TagParser implements ITagParser<String, String>
	{
		public void parseTagContains(String tag, TagContains<String, String> contains)
		{
		}
		public void parseTagEnd(String tag, TagAttributes<String, String> attribs)
		{
		}
		public void parseEnd()
		{
		}
		/**
		 * Returns names unchanged, so tags arrive as the plain strings read.
		 */
		public String getTab(String name)
		{
			return name;
		}
	}

	@Test
	void opensFilesClassPathArchivesCompressedAndHttpStreams() throws IOException
	{
		String file = dir.resolve("a.txt").toString();
		write(new Stream(file), "plain");
		assertEquals("plain", read(new Stream(file)));
		// The file: prefix reaches the same file as the bare path.
		assertEquals("plain", read(new Stream("file:" + file)));

		Stream classFile = new Stream("/daldador/io/Stream.class");
		// A leading-slash name is read here from the class path. The first four bytes of a class
		// file are the magic 0xCAFEBABE, and ByteBuffer reads them big-endian as that int.
		assertEquals(0xCAFEBABE, java.nio.ByteBuffer.wrap(classFile.open().readNBytes(4)).getInt());
		classFile.close();

		// A second entry written into the archive keeps the first one.
		String zip = dir.resolve("a.zip").toString();
		// The archive does not exist yet, so this first write creates it with the entry inside.
		write(new Stream("jar:" + zip + "!/sub/one.txt"), "one");
		write(new Stream("jar:" + zip + "!/two.txt"), "two");
		// The zip: and jar: prefixes read the same archive.
		assertEquals("one", read(new Stream("zip:" + zip + "!/sub/one.txt")));
		assertEquals("two", read(new Stream("jar:" + zip + "!/two.txt")));

		Stream gz = new Stream("gz:" + dir.resolve("b.txt.gz"));
		write(gz, "gzipped");
		assertEquals("gzipped", read(gz));
		// getExpectedName drops the folder and the .gz suffix.
		assertEquals("b.txt", gz.getExpectedName());

		Stream lzma = new Stream("lzma:" + dir.resolve("c.txt.lzma"));
		write(lzma, "lzma packed");
		assertEquals("lzma packed", read(lzma));

		try(LocalHttp http = new LocalHttp(Map.of("/d.txt", "served".getBytes(UTF_8))))
		{
			assertEquals("served", read(new Stream(http.url("/d.txt"))));
			// LocalHttp's 404 for an unknown path surfaces as an IOException.
			assertThrows(IOException.class, () -> read(new Stream(http.url("/missing.txt"))));
		}
	}

	@Test
	void finderFindsAFileInItsFolders() throws IOException
	{
		write(new Stream(dir.resolve("sub/e.txt").toString()), "found");
		Finder finder = new Finder();
		// Without any folder added, find returns null.
		assertNull(finder.find("e.txt"));
		finder.addFolder(dir.resolve("sub").toString());
		assertEquals("found", read(finder.find("e.txt")));
	}

	@Test
	void registerPutsAProtocolBeforeTheClassPathOneEvenOnAnEmptyList() throws IOException
	{
		Protocols.Protocol mem = new Protocols.Protocol()
		{
			public boolean isCompatible(String name)
			{
				return name.startsWith("mem:");
			}
			public Protocols.ProtocolStream openStream(String name, boolean metaDataOnly)
			{
				return new Protocols.ProtocolStream(new ByteArrayInputStream(name.substring(4).getBytes(UTF_8)), -1, -1, null);
			}
			public URL openURL(String name, boolean metaDataOnly)
			{
				return null;
			}
			public OutputStream openOut(String name)
			{
				return null;
			}
			public String getExpectedName(String name)
			{
				return name;
			}
		};
		Protocols protocols = Protocols.get();
		try
		{
			// Starting from an empty list, register then unregister leaves it empty again, so the
			// later register still has to land ahead of the class-path protocol.
			protocols.unregisterAllProtocols();
			protocols.register(mem);
			protocols.unregister(mem);
			protocols.registerClasspathAndFileSystemProtocol();
			protocols.register(mem);
			// mem sits first in the list, and reading mem:inline returns the text after its
			// four-character prefix.
			assertSame(mem, protocols.protocols.get(0));
			assertEquals("inline", read(new Stream("mem:inline")));
		}
		finally
		{
			// Restores the full protocol list even when an assertion fails, since the object from
			// Protocols.get() outlives this test.
			protocols.unregisterAllProtocols();
			protocols.registerAllProtocols();
		}
	}

	@Test
	void tagAboveTheRootIsNullInJsonAsInXml() throws IOException
	{
		// Slot 0 marks that parseTag ran; slot 1 holds the tag one level above.
		Object[] above = new Object[2];
		ITagParser<String, String> parser = new TagParser()
		{
			public void parseTag(String tag, TagAttributes<String, String> attrib)
			{
				above[0] = "seen";
				above[1] = attrib.getTagAt(1);
			}
			public String getAttrib(String name)
			{
				return name;
			}
		};
		JsonTagParser.parse(parser, new ByteArrayInputStream("{\"root\":{}}".getBytes(UTF_8)));
		assertEquals("seen", above[0]);
		assertNull(above[1]);
		// Cleared so the XML parse has to set it again on its own.
		above[0] = null;
		XmlTagParser.parse(parser, new ByteArrayInputStream("<root/>".getBytes(UTF_8)));
		assertEquals("seen", above[0]);
		assertNull(above[1]);
	}

	@Test
	void readingPastTheEndOfAStreamThrowsEOFException()
	{
		// Only two bytes, while readInt needs four.
		ByteInputStream in = new ByteInputStream(new ByteArrayInputStream(new byte[] { 1, 2 }), ByteOrder.LITTLE_ENDIAN, false);
		assertThrows(EOFException.class, in::readInt);
		ByteInputStream skipped = new ByteInputStream(new ByteArrayInputStream(new byte[] { 1, 2 }), ByteOrder.LITTLE_ENDIAN, false);
		// The timeout aborts if skip keeps waiting at the end of data. tell of 2 shows both bytes
		// were consumed before the exception.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(EOFException.class, () -> skipped.skip(5)));
		assertEquals(2, skipped.tell());
	}

	@Test
	void jsonWrittenValuesWithQuotesAndBackslashesParseBack() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JsonWriter w = new JsonWriter(out);
		w.writeTag("model");
		// The backslashes and quotes in the value must be escaped in JSON for it to parse back.
		w.writeTagAttribute("value", "C:\\models\\a \"b\".obj");
		w.endTag();
		w.close();
		Map<String, String> read = new HashMap<String, String>();
		JsonTagParser.parse(new TagParser()
		{
			public void parseTag(String tag, TagAttributes<String, String> attrib)
			{
				read.put(tag, attrib.findAttrib("value"));
			}
			public String getAttrib(String name)
			{
				// Interning makes each parsed name the same String instance as an equal literal
				// such as "value".
				return name.intern();
			}
		}, new ByteArrayInputStream(out.toByteArray()));
		assertEquals("C:\\models\\a \"b\".obj", read.get("model"), out.toString(UTF_8));
	}

	@Test
	void copyToAFileNamesTheCopyAfterTheSourceAndNamesIgnoreDotsInFolders() throws IOException
	{
		String source = dir.resolve("src/a.txt").toString();
		write(new Stream(source), "copied");
		// The copy takes the source's name, a.txt, in the folder of the given file, not out.txt.
		File copy = new Stream(source).copyTo(dir.resolve("out.txt").toFile(), false);
		assertEquals(dir.resolve("a.txt").toFile(), copy);
		assertEquals("copied", read(new Stream(copy.getPath())));

		Stream inDottedFolder = new Stream("models.v2/readme");
		// A dot in a folder name is not an extension; with "x.tar.gz" only the last part counts.
		assertEquals("", inDottedFolder.getExtension());
		assertEquals("readme", inDottedFolder.getNameWithoutExtension());
		assertEquals("gz", new Stream("x.tar.gz").getExtension());
	}

	@Test
	void appendingToAnArchiveWhoseEntriesCannotBeReadFails() throws IOException
	{
		// Stored entries need size, compressed size and CRC set before putNextEntry, so they are
		// computed by hand.
		byte[] hello = "hello".getBytes(UTF_8);
		CRC32 crc = new CRC32();
		crc.update(hello);
		ZipEntry entry = new ZipEntry("one.txt");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(hello.length);
		entry.setCompressedSize(hello.length);
		entry.setCrc(crc.getValue());
		Path zip = dir.resolve("a.zip");
		try(ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zip)))
		{
			zos.putNextEntry(entry);
			zos.write(hello);
		}
		// the stored text no longer matches its checksum
		Files.write(zip, new String(Files.readAllBytes(zip), ISO_8859_1).replace("hello", "jello").getBytes(ISO_8859_1));

		// The ISO-8859-1 round trip above maps each byte to one char and back, so only "hello"
		// became "jello". Appending a second entry fails because the existing entry no longer
		// matches its CRC.
		assertThrows(IOException.class, () -> write(new Stream("jar:" + zip + "!/two.txt"), "two"));
	}
}

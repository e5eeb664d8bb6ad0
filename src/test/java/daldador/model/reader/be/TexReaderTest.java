/*
 * Writes a keyed texture with default compression off, reads it back while the engine's key
 * callback supplies the key, and compares the texels. It then clears the callback and expects the
 * same file to read as null.
 */
package daldador.model.reader.be;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.engine.BonzaiEngine;
import daldador.io.Stream;
import daldador.texture.ITexture;
import daldador.texture.TextureIO;
import daldador.texture.TextureWriterParam;
import daldador.texture.format.TextureByte;

class TexReaderTest
{
	@Test
	void writesAndReadsAKeyedTexAndNeedsTheKey(@TempDir Path dir) throws Exception
	{
		byte[] key = "0123456789abcdef".getBytes();
		BonzaiEngine.get().setKeyCallback(stream -> key);
		// 16 distinct bytes for a 4, 2, 2 texture (4 * 2 * 2 = 16), so any reordering fails the
		// array comparison.
		TextureByte image = new TextureByte(4, 2, 2, new byte[]{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		Stream file = new Stream(dir.resolve("a.tex").toString());
		TextureWriterParam param = new TextureWriterParam(file);
		param.useDefaultCompression = false;
		param.encryptionKey = key;
		TextureIO.get().writeTexture(param, image);

		ITexture back = TextureIO.get().readTexture(new Stream(file.getPath()));
		assertArrayEquals(image.getTexels(), back.getTexels());
		BonzaiEngine.get().setKeyCallback(null);
		// Without a key callback the keyed file yields null rather than an exception.
		assertNull(TextureIO.get().readTexture(new Stream(file.getPath())));
	}
}

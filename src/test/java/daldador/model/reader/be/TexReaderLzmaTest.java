/*
 * Round-trips a 64-byte texture that is written with LZMA and an encryption key, with the default
 * compression turned off. It is read back through the engine-wide key callback, which hands out
 * the same key, and the texels must match exactly.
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

class TexReaderLzmaTest
{
	@Test
	void writesAndReadsBackCompressedKeyedTex(@TempDir Path dir) throws Exception
	{
		byte[] key = "0123456789abcdef".getBytes();
		byte[] pixels = new byte[64];
		// The bytes cycle 0, 1, 2, 3, 4, so any shift or loss in the decoded data changes the
		// compared array.
		for(int i = 0; i < pixels.length; i++) pixels[i] = (byte)(i % 5);
		BonzaiEngine.get().setKeyCallback(stream -> key);
		try
		{
			Stream file = new Stream(dir.resolve("stone.tex").toString());
			TextureWriterParam param = new TextureWriterParam(file);
			param.useDefaultCompression = false;
			param.useLzmaCompression = true;
			param.encryptionKey = key;
			TextureIO.get().writeTexture(param, new TextureByte(4, 4, 4, pixels));

			ITexture back = TextureIO.get().readTexture(new Stream(file.getPath()));
			assertArrayEquals(pixels, back.getTexels());
		}
		finally
		{
			// The key callback is engine-wide state, so it is cleared in finally; otherwise later
			// tests would read with this key even after a failed assertion.
			BonzaiEngine.get().setKeyCallback(null);
		}
	}
}

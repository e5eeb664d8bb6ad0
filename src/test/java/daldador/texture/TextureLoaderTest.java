/*
 * Checks TextureLoader uploads against a live OpenGL context made from a 16 by 16 pbuffer, which
 * TextureListTest also opens and closes through the same static methods. image fills a texture
 * with bytes that change at each index, readBack pulls level 0 of a target or cube face back from
 * GL, and complete tests that the levels the min filter samples exist. The tests upload plain,
 * compressed, NPOT and cube map textures, compare what GL reports or returns, and end with no GL
 * error.
 */
package daldador.texture;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.Pbuffer;
import org.lwjgl.opengl.PixelFormat;

import daldador.opengl.IGL;
import daldador.opengl.lwjgl.LwjglApi;
import daldador.texture.Dds.DdsFormat;
import daldador.texture.Dds.DdsSwizzling;
import daldador.texture.format.TextureByte;

/** Needs a display: run under xvfb-run (Mesa). */
class TextureLoaderTest
{
	static Pbuffer pbuffer;
	static IGL gl;

	@BeforeAll
	static void createContext() throws Exception
	{
		// PixelFormat asks for 8 alpha bits, a 16-bit depth buffer and no stencil; the pbuffer is
		// made current so the GL calls that follow have a context.
		pbuffer = new Pbuffer(16, 16, new PixelFormat(8, 16, 0), null);
		pbuffer.makeCurrent();
		gl = new LwjglApi(null, null, null).getGL();
	}

	@AfterAll
	static void destroyContext()
	{
		pbuffer.destroy();
	}

	static TextureByte image(int channels, int width, int height, int layers)
	{
		TextureByte t = new TextureByte(channels, width, height, channels == 4, layers);
		// Multiplying by 37 and keeping the low byte gives bytes that differ from their
		// neighbours, so a shifted or swapped texel shows in a comparison.
		for(int i = 0; i < t.getTexels().length; i++) t.getTexels()[i] = (byte)(i * 37);
		return t;
	}

	static byte[] readBack(int face, int format, int size)
	{
		// size must be width times height times the format's channel count for level 0.
		ByteBuffer data = BufferUtils.createByteBuffer(size);
		GL11.glGetTexImage(face, 0, format, GL11.GL_UNSIGNED_BYTE, data);
		byte[] b = new byte[size];
		data.get(b);
		return b;
	}

	/** Every level that the bound texture's min filter samples is defined. */
	static boolean complete(int target)
	{
		int min = GL11.glGetTexParameteri(target, GL11.GL_TEXTURE_MIN_FILTER);
		int w = GL11.glGetTexLevelParameteri(target, 0, GL11.GL_TEXTURE_WIDTH), h = GL11.glGetTexLevelParameteri(target, 0, GL11.GL_TEXTURE_HEIGHT);
		// Each step halves width and height, never below 1, and compares that level's width: an 8
		// by 8 texture checks levels 1, 2 and 3 for widths 4, 2 and 1; a 3 by 5 one checks levels
		// 1 and 2 for width 1.
		for(int level = 1; w > 1 || h > 1; level++)
		{
			// Non-mipmap filters sample level 0 only, so no further level is checked.
			if(min == GL11.GL_NEAREST || min == GL11.GL_LINEAR) break;
			w = Math.max(w / 2, 1);
			h = Math.max(h / 2, 1);
			if(GL11.glGetTexLevelParameteri(target, level, GL11.GL_TEXTURE_WIDTH) != w) return false;
		}
		// An undefined level 0 reports width 0 and fails here.
		return w > 0;
	}

	@Test
	void uploadsCompleteTexturesThatReadBack()
	{
		TextureLoader loader = new TextureLoader();

		TextureByte rgba = image(4, 4, 4, 1);
		TextureID id = loader.loadTexture(gl, rgba, new TextureParam());
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, id.id);
		assertArrayEquals(rgba.getTexels(), readBack(GL11.GL_TEXTURE_2D, GL11.GL_RGBA, 64));

		// Compressed on upload with mipmaps asked: one DXT1 level, still complete
		TextureByte grey = new TextureByte(3, 8, 8);
		TextureParam mipmapped = new TextureParam().setMipmap(true).setMinFilter(IGL.GL_LINEAR_MIPMAP_LINEAR);
		// clone keeps the compression off the shared mipmapped param, which the NPOT upload
		// reuses.
		id = loader.loadTexture(gl, grey, mipmapped.clone().setCompression(DdsFormat.DXT1.getFourCC()));
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, id.id);
		assertEquals(GL11.GL_TRUE, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL13.GL_TEXTURE_COMPRESSED));
		// complete passes if every lower level exists or the min filter no longer samples mipmaps.
		assertTrue(complete(GL11.GL_TEXTURE_2D));

		// NPOT with mipmaps
		TextureByte npot = image(3, 3, 5, 1);
		id = loader.loadTexture(gl, npot, mipmapped);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, id.id);
		assertTrue(complete(GL11.GL_TEXTURE_2D));
		assertArrayEquals(npot.getTexels(), readBack(GL11.GL_TEXTURE_2D, GL11.GL_RGB, 45));

		// A cube map in one ATI2 texture, decompressed face by face
		TextureByte faces = new TextureByte(3, 4, 4, false, 6);
		// Each face's texels get red face * 40 and green 0x64 (100), so the faces differ only in
		// red.
		for(int i = 0; i < 6 * 16; i++) faces.setColor(i / 16, i % 4, (i / 4) % 4, 0x6400 | (i / 16) * 40);
		id = loader.loadTexture(gl, Dds.compress(faces, DdsFormat.ATI2, DdsSwizzling.NoSwizzling, false), new TextureParam());
		assertEquals(IGL.GL_TEXTURE_CUBE_MAP, id.target);
		GL11.glBindTexture(IGL.GL_TEXTURE_CUBE_MAP, id.id);
		for(int face = 0; face < 6; face++)
		{
			byte[] texels = readBack(IGL.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, GL11.GL_RGB, 48);
			// Byte 45 starts the last texel of the 4 by 4 RGB face; its red and green must survive
			// ATI2 within 1.
			assertEquals(face * 40, texels[45] & 0xFF, 1);
			assertEquals(100, texels[46] & 0xFF, 1);
		}

		assertTrue(loader.isTexture(gl, id));
		loader.unloadTexture(gl, id);
		assertFalse(loader.isTexture(gl, id));
		assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
	}

	@Test
	void generatesMipmapsForCubeMaps()
	{
		TextureParam mipmapped = new TextureParam().setMipmap(true).setMinFilter(IGL.GL_LINEAR_MIPMAP_LINEAR);
		TextureID id = new TextureLoader().loadTexture(gl, image(3, 4, 4, 6), mipmapped);
		GL11.glBindTexture(IGL.GL_TEXTURE_CUBE_MAP, id.id);
		// A 4 by 4 face has level 1 at 2 by 2 and level 2 at 1 by 1, so width 1 at level 2 on
		// every face shows mipmaps were made for all six.
		for(int face = 0; face < 6; face++)
			assertEquals(1, GL11.glGetTexLevelParameteri(IGL.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, 2, GL11.GL_TEXTURE_WIDTH));
		assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
	}
}

/*
 * Checks TextureIO's readers and writers on small files built byte by byte in a temporary folder.
 * The tga and dds helpers lay out each format's header from their arguments and append the body,
 * and read stores the bytes under a name and decodes them, failing on a null result. The reading
 * tests cover TGA, DDS, PSD and ImageIO files; in them texels come back as RGB or RGBA with the
 * bottom image row first, and getColor packs a texel with red in the low byte and alpha in the
 * high one. The writing tests write textures in several formats, read them back and compare the
 * texels.
 */
package daldador.texture;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.io.Stream;
import daldador.opengl.IGL;
import daldador.texture.Dds.DdsFormat;
import daldador.texture.format.TextureByte;

class TextureIOTest
{
	@TempDir
	Path dir;

	private ITexture read(String name, byte[] data) throws Exception
	{
		Files.write(dir.resolve(name), data);
		ITexture t = TextureIO.get().readTexture(new Stream(dir.resolve(name).toString()));
		assertNotNull(t, name);
		return t;
	}

	static byte[] bytes(int... v)
	{
		byte[] b = new byte[v.length];
		for(int i = 0; i < v.length; i++) b[i] = (byte)v[i];
		return b;
	}

	static ByteBuffer le(int size)
	{
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	static byte[] tga(int type, int width, int height, int depth, int descriptor, int mapFirst, int mapLength, int mapSize, byte[] body)
	{
		// 21 bytes are the 18-byte TGA header plus the three-byte id "id!" written after it.
		ByteBuffer b = le(21 + body.length);
		b.put((byte)3).put((byte)(mapSize == 0 ? 0 : 1)).put((byte)type);
		b.putShort((short)mapFirst).putShort((short)mapLength).put((byte)mapSize);
		// The int of zeros fills both 16-bit origin fields; the descriptor byte carries the origin
		// bit and the alpha bit count.
		b.putInt(0).putShort((short)width).putShort((short)height).put((byte)depth).put((byte)descriptor);
		return b.put("id!".getBytes()).put(body).array();
	}

	/** A DDS file; masks are R, G, B, A for uncompressed data. */
	static byte[] dds(int width, int height, int fourCC, int bits, int[] masks, int mips, int caps2, byte[] data)
	{
		ByteBuffer b = le(128 + data.length);
		// Fields follow the DDS header order: size, flags with one more set only when there is
		// more than one level, height then width; pitch and depth stay 0 before the level count,
		// and the pixel format starts at byte 76.
		b.putInt(0x20534444).putInt(124).putInt(0x1007 | (mips > 1 ? 0x20000 : 0)).putInt(height).putInt(width);
		b.putInt(0).putInt(0).putInt(mips).position(76);
		b.putInt(32).putInt(fourCC != 0 ? 4 : (masks[3] != 0 ? 0x41 : 0x40)).putInt(fourCC).putInt(bits);
		for(int m : (masks == null ? new int[4] : masks)) b.putInt(m);
		b.putInt(0x1000).putInt(caps2).position(128);
		return b.put(data).array();
	}

	static final int[] ARGB = { 0xFF0000, 0xFF00, 0xFF, 0xFF000000 };

	static int fourCC(String s)
	{
		// The first character lands in the lowest byte, so le() writes the four characters in
		// reading order.
		return s.charAt(0) | s.charAt(1) << 8 | s.charAt(2) << 16 | s.charAt(3) << 24;
	}

	@Test
	void readsTgaByExtension() throws Exception
	{
		// True colour, bottom-left origin: the first row in the file is row 0
		ITexture t = read("tc.tga", tga(2, 2, 2, 24, 0, 0, 0, 0, bytes(0, 0, 255, 0, 255, 0, 255, 0, 0, 30, 20, 10)));
		// The file's BGR triples come out as RGB in file order, so 30, 20, 10 reads back as 10,
		// 20, 30.
		assertArrayEquals(bytes(255, 0, 0, 0, 255, 0, 0, 0, 255, 10, 20, 30), t.getTexels());
		// RLE with a run across the row end, top-left origin
		t = read("rle.tga", tga(10, 2, 2, 32, 0x28, 0, 0, 0, bytes(0x82, 0, 0, 255, 255, 0x00, 30, 20, 10, 128)));
		// Packet 0x82 repeats one red pixel three times, filling the top row and the first pixel
		// below it; raw packet 0x00 adds one more pixel. The top row then ends up last: red and
		// the 10, 20, 30 texel first, two reds after.
		assertArrayEquals(bytes(255, 0, 0, 255, 10, 20, 30, 128, 255, 0, 0, 255, 255, 0, 0, 255), t.getTexels());
		// Palette of 16-bit entries starting at index 2
		t = read("pal.tga", tga(1, 2, 1, 8, 0, 2, 2, 16, bytes(0x00, 0x7C, 0x1F, 0x00, 3, 2)));
		// Palette entries 2 and 3 are the 5-5-5 words 0x7C00 (full red) and 0x001F (full blue);
		// the indices 3 then 2 give blue then red.
		assertArrayEquals(bytes(0, 0, 255, 255, 0, 0), t.getTexels());
		t = read("mono.tga", tga(3, 2, 1, 8, 0, 0, 0, 0, bytes(0x40, 0x80)));
		assertEquals(0xFF808080, t.getColor(0, 1, 0));
		t = read("c16.tga", tga(2, 2, 1, 16, 0, 0, 0, 0, bytes(0xE0, 0x7F, 0x10, 0x02)));
		// 0x7FE0 gives full red and green, and 0x0210 has green and blue of 16 out of 31, which
		// read back as 132.
		assertArrayEquals(bytes(255, 255, 0, 0, 132, 132), t.getTexels());
	}

	@Test
	void readsDdsByExtension() throws Exception
	{
		// A8R8G8B8 stores B, G, R, A, top row first
		ITexture t = read("argb.dds", dds(2, 2, 0, 32, ARGB, 1, 0, bytes(0, 0, 255, 255, 0, 255, 0, 255, 255, 0, 0, 255, 30, 20, 10, 128)));
		// Bytes go from B, G, R, A to R, G, B, A, and the file's top row (red, green) becomes the
		// second row of texels.
		assertArrayEquals(bytes(0, 0, 255, 255, 10, 20, 30, 128, 255, 0, 0, 255, 0, 255, 0, 255), t.getTexels());
		// DXT1: red endpoint, top texel row takes the blue one
		byte[] dxt1 = bytes(0x00, 0xF8, 0x1F, 0x00, 0x55, 0, 0, 0);
		t = read("dxt1.dds", dds(4, 4, fourCC("DXT1"), 0, null, 1, 0, dxt1));
		// Endpoint 0xF800 is red and 0x001F blue; index byte 0x55 points the file's first block
		// row at the second endpoint, and that row is y 3, so y 0 reads red, with 5-bit 31
		// expanding to 0xF8.
		assertEquals(0xFF0000F8, t.getColor(0, 0, 0));
		assertEquals(0xFFF80000, t.getColor(0, 2, 3));
		// 8x8 with 4 levels: the 2x2 level's rows swap, the 1x1 keeps its texel, not the padding
		byte[] mips = new byte[56];
		// Levels take 32, 8, 8 and 8 bytes, so the 2x2 level's block starts at 40 and the 1x1
		// level's at 48; everything before stays zero.
		System.arraycopy(bytes(0x00, 0xF8, 0x1F, 0x00, 0x55, 0, 0xAA, 0xAA, 0xE0, 0x07, 0x1F, 0x00, 0, 0x55, 0x55, 0x55), 0, mips, 40, 16);
		t = read("mips.dds", dds(8, 8, fourCC("DXT1"), 0, null, 4, 0, mips));
		// In level 2 the file's red row (index byte 0) is y 0 and its blue row (0x55) is y 1; the
		// 0xAA rows are padding.
		assertEquals(0xFF0000F8, ((ICompressedTexture)t).getColor(0, 2, 1, 0));
		assertEquals(0xFFF80000, ((ICompressedTexture)t).getColor(0, 2, 1, 1));
		// Level 3's only texel uses the file's first row, index 0 of endpoint 0x07E0, which reads
		// as green 0xFC rather than a padding row's colour.
		assertEquals(0xFF00FC00, ((ICompressedTexture)t).getColor(0, 3, 0, 0));
		t = read("dxt3.dds", dds(4, 4, fourCC("DXT3"), 0, null, 1, 0, bytes(0x77, 0x77, 0x77, 0x77, 0x77, 0x77, 0x77, 0x77, 0x00, 0xF8, 0x1F, 0x00, 0, 0, 0, 0)));
		// Every 4-bit alpha is 7, which expands to 0x77.
		assertEquals(0x770000F8, t.getColor(0, 1, 1));
		t = read("dxt5.dds", dds(4, 4, fourCC("DXT5"), 0, null, 1, 0, bytes(0x80, 0, 0, 0, 0, 0, 0, 0, 0x00, 0xF8, 0x1F, 0x00, 0, 0, 0, 0)));
		assertEquals(0x800000F8, t.getColor(0, 3, 2));
		t = read("ati2.dds", dds(4, 4, fourCC("ATI2"), 0, null, 1, 0, bytes(127, 0, 0, 0, 0, 0, 0, 0, 127, 0, 0, 0, 0, 0, 0, 0)));
		// Both stored channels are 127, and the third channel comes back as 0xFE.
		assertEquals(0xFFFE7F7F, t.getColor(0, 1, 2));
		// ATI1 8x16 with two levels: level 1 (4x8) has two block rows
		ByteBuffer ati1 = le(80);
		// Eight level 0 blocks with endpoint 10, then level 1's two blocks with 50 and 90; all
		// other bytes are zero, so every texel takes its block's first endpoint.
		for(int i = 0; i < 10; i++) ati1.put((byte)(i < 8 ? 10 : i == 8 ? 50 : 90)).put(new byte[7]);
		t = read("ati1.dds", dds(8, 16, fourCC("ATI1"), 0, null, 2, 0, ati1.array()));
		assertEquals(2, t.getNumLevels());
		assertEquals(0xFF0A0A0A, t.getColor(0, 7, 15));
		assertEquals(0xFF323232, ((ICompressedTexture)t).getColor(0, 1, 0, 4));
		// Level 1's block rows swap: the file's first block (50) covers y 4 to 7, the second (90)
		// y 0 to 3.
		assertEquals(0xFF5A5A5A, ((ICompressedTexture)t).getColor(0, 1, 0, 0));
		t = read("r32f.dds", dds(1, 1, 114, 0, null, 1, 0, le(4).putFloat(0.5f).array()));
		// The single float 0.5 reads back as 0x7F in each colour channel, with a luminance format.
		assertEquals(0xFF7F7F7F, t.getColor(0, 0, 0));
		assertEquals(IGL.GL_LUMINANCE, t.getFormat());
		// Cube map of six 1x1 R8G8B8 faces
		t = read("cube.dds", dds(1, 1, 0, 24, new int[]{ 0xFF0000, 0xFF00, 0xFF, 0 }, 1, 0xFE00, bytes(0, 0, 1, 0, 0, 2, 0, 0, 3, 0, 0, 4, 0, 0, 5, 0, 0, 6)));
		assertEquals(6, t.getNumTextures());
		// Face 4 is the fifth B, G, R triple, whose red byte 5 lands in the low byte.
		assertEquals(0xFF000005, t.getColor(4, 0, 0));
	}

	@Test
	void dxt5AlphaFlipsWithTheColourAtEveryLevel() throws Exception
	{
		// 8x8 DXT5, 4 levels, every block: alpha 240 on its top row, 16 below, black colour
		ByteBuffer b = le(112);
		// Seven blocks fill 8x8, 4x4, 2x2 and 1x1; the six index bytes read as 0x249249249000,
		// whose low twelve bits give the file's first row index 0 (240) and the rest index 1 (16).
		for(int i = 0; i < 7; i++) b.put(bytes(240, 16, 0x00, 0x90, 0x24, 0x49, 0x92, 0x24)).put(new byte[8]);
		ICompressedTexture t = (ICompressedTexture)read("alpha.dds", dds(8, 8, fourCC("DXT5"), 0, null, 4, 0, b.array()));
		// y 7 is the top image row, the first file row of its block.
		assertEquals(240, t.getColor(0, 0, 5, 7) >>> 24);
		assertEquals(16, t.getColor(0, 0, 5, 0) >>> 24);
		// The 2x2 level flips its own two rows, not its padding
		assertEquals(240, t.getColor(0, 2, 1, 1) >>> 24);
		assertEquals(16, t.getColor(0, 2, 1, 0) >>> 24);
	}

	@Test
	void readsPsdAndImageIOByExtension() throws Exception
	{
		// Raw RGB planes, top row first
		ByteBuffer psd = ByteBuffer.allocate(26 + 14 + 12);
		// Header: channel count 3, height 2, width 2, depth 8 and colour mode 3, then three zero
		// section lengths and compression 0.
		psd.putInt(0x38425053).putShort((short)1).put(new byte[6]).putShort((short)3).putInt(2).putInt(2).putShort((short)8).putShort((short)3);
		psd.putInt(0).putInt(0).putInt(0).putShort((short)0).put(bytes(1, 2, 3, 4, 11, 12, 13, 14, 21, 22, 23, 24));
		ITexture t = read("raw.psd", psd.array());
		// Planes R 1 to 4, G 11 to 14 and B 21 to 24 interleave per pixel, and the file's second
		// row (pixels 3 and 4) comes first.
		assertArrayEquals(bytes(3, 13, 23, 4, 14, 24, 1, 11, 21, 2, 12, 22), t.getTexels());
		// PackBits rows of a grey image: a run of two, then two raw bytes
		psd = ByteBuffer.allocate(26 + 14 + 4 + 5);
		psd.putInt(0x38425053).putShort((short)1).put(new byte[6]).putShort((short)1).putInt(2).putInt(2).putShort((short)8).putShort((short)1);
		// Compression 1 is followed by each row's byte count, 2 and 3; 0xFF repeats 0x40 twice and
		// 0x01 copies the next two bytes.
		psd.putInt(0).putInt(0).putInt(0).putShort((short)1).putShort((short)2).putShort((short)3).put(bytes(0xFF, 0x40, 0x01, 0x10, 0x20));
		t = read("rle.psd", psd.array());
		assertArrayEquals(bytes(0x10, 0x20, 0x40, 0x40), t.getTexels());

		// Top half coloured, bottom half black: the bottom image row is row 0
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for(int i = 0; i < 32 * 16; i++) image.setRGB(i % 32, i / 32, 0x3060C0);
		for(String ext : new String[]{ "png", "jpg" })
		{
			File f = dir.resolve("image." + ext).toFile();
			ImageIO.write(image, ext, f);
			t = read("image." + ext, Files.readAllBytes(f.toPath()));
			int c = t.getColor(0, 0, 31);
			// Blue sits in bits 16 to 23 and red in the low byte; the tolerance of 8 covers JPEG's
			// loss.
			assertEquals(0xC0, (c >> 16) & 0xFF, 8);
			assertEquals(0x30, c & 0xFF, 8);
			// y 0 is the bottom image row, which is black.
			assertEquals(0, t.getColor(0, 0, 0) & 0xFF, 8);
		}
	}

	@Test
	void readsOneBitPsdRowsPackedEightPixelsAByte() throws Exception
	{
		// Bitmap mode, 10 x 2: a set bit is black; the top row has its first and last pixel set
		ByteBuffer psd = ByteBuffer.allocate(26 + 14 + 4);
		psd.putInt(0x38425053).putShort((short)1).put(new byte[6]).putShort((short)1).putInt(2).putInt(10).putShort((short)1).putShort((short)0);
		// Each 10-pixel row takes two bytes: 0x80 sets pixel 0 and 0x40 the second bit of the next
		// byte, pixel 9.
		psd.putInt(0).putInt(0).putInt(0).putShort((short)0).put(bytes(0x80, 0x40, 0, 0));
		ITexture t = read("bits.psd", psd.array());
		// One channel per texel; the blank bottom row reads first as all white.
		assertArrayEquals(bytes(255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 0, 255, 255, 255, 255, 255, 255, 255, 255, 0), t.getTexels());
	}

	@Test
	void writesAndReadsBack() throws Exception
	{
		// Four channels, 3 by 2; la has two channels, 2 by 1, and is written only as TGA.
		TextureByte rgba = new TextureByte(4, 3, 2, bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24));
		TextureByte la = new TextureByte(2, 2, 1, bytes(7, 200, 7, 200));
		String[] names = { "plain.tga", "rle.tga", "la.tga", "plain.dds", "raw.psd", "rle.psd", "out.png" };
		for(String name : names)
		{
			TextureWriterParam param = new TextureWriterParam(new Stream(dir.resolve(name).toString()));
			param.useDefaultCompression = name.startsWith("rle");
			ITexture src = name.startsWith("la") ? la : rgba;
			TextureIO.get().writeTexture(param, src);
			ITexture back = read(name, Files.readAllBytes(dir.resolve(name)));
			assertArrayEquals(src.getTexels(), back.getTexels(), name);
		}

		// Compressed DDS: black and white with alpha 255 and 0, within DXT5's loss
		TextureByte bw = new TextureByte(4, 4, 4);
		// Odd texels are opaque white, even ones fully transparent black.
		for(int i = 0; i < 16; i++) bw.setColor(0, i % 4, i / 4, (i & 1) != 0 ? 0xFFFFFFFF : 0);
		TextureWriterParam param = new TextureWriterParam(new Stream(dir.resolve("c.dds").toString()));
		param.ddsFormat = DdsFormat.DXT5;
		TextureIO.get().writeTexture(param, bw);
		ITexture back = read("c.dds", Files.readAllBytes(dir.resolve("c.dds")));
		assertEquals(DdsFormat.DXT5, TextureUtils.getFormat(back));
		// Each of the four channels of every texel must come back within 8 of its source.
		for(int i = 0; i < 16; i++)
			for(int c = 0; c < 4; c++)
				assertEquals(bw.getChannel(0, c, i % 4, i / 4) & 0xFF, back.getChannel(0, c, i % 4, i / 4) & 0xFF, 8);
	}

	@Test
	void anImageWithAlphaToJpgFailsInsteadOfAnEmptyFile()
	{
		TextureByte rgba = new TextureByte(4, 2, 2, new byte[16]);
		TextureWriterParam param = new TextureWriterParam(new Stream(dir.resolve("alpha.jpg").toString()));
		assertThrows(IOException.class, () -> TextureIO.get().writeTexture(param, rgba));
	}

	@Test
	void rleTgaPacksLongRuns() throws Exception
	{
		// 256 equal texels fit two run packets; then raw texels, a run and raw again read back
		TextureByte flat = new TextureByte(4, 16, 16);
		// One channel: 1 and 2 raw, 3 3 3 a run, 4 raw, then 5 5.
		TextureByte mixed = new TextureByte(1, 8, 1, bytes(1, 2, 3, 3, 3, 4, 5, 5));
		for(TextureByte src : new TextureByte[] { flat, mixed })
		{
			TextureWriterParam param = new TextureWriterParam(new Stream(dir.resolve("runs.tga").toString()));
			param.useDefaultCompression = true;
			TextureIO.get().writeTexture(param, src);
			byte[] file = Files.readAllBytes(dir.resolve("runs.tga"));
			assertArrayEquals(src.getTexels(), read("runs.tga", file).getTexels());
			// 256 texels at 4 bytes each are 1024 bytes raw, so a file under 100 bytes shows they
			// were packed as runs.
			if(src == flat) assertTrue(file.length < 100, "" + file.length);
		}
	}
}

/*
 * Checks TextureUtils on compressed and plain textures. A six-layer 4x4 texture is DXT1-compressed
 * through Dds, then copied back whole or uncompressed one face at a time. A 2x2 RGBA texture is
 * resized, reduced to three channels and put into a cubemap.
 */
package daldador.texture;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import daldador.texture.Dds.DdsFormat;
import daldador.texture.Dds.DdsSwizzling;
import daldador.texture.format.TextureByte;

class TextureUtilsTest
{
	@Test
	void compressesAndUncompressesEveryLayer()
	{
		TextureByte cube = new TextureByte(3, 4, 4, false, 6);
		// Walks all 96 texels of the six 4x4 layers: i/16 is the layer, i%4 and (i/4)%4 are the
		// coordinates, and each texel of layer L gets L*40, so layer 3 holds 120. A flat value per
		// layer lets the lossy DXT1 round trip still compare exactly.
		for(int i = 0; i < 6 * 16; i++) cube.setColor(i / 16, i % 4, (i / 4) % 4, (i / 16) * 40);
		ICompressedTexture dxt1 = Dds.compress(cube, DdsFormat.DXT1, DdsSwizzling.NoSwizzling, false);
		ITexture copy = TextureUtils.copy(dxt1);
		for(int layer = 0; layer < 6; layer++) assertEquals(layer * 40, copy.getColor(layer, 1, 2) & 0xFF, layer);
		// Expects a single-texture result holding layer 3's value, 3*40 = 120.
		ITexture face = TextureUtils.uncompress(dxt1, 3, 0);
		assertEquals(1, face.getNumTextures());
		assertEquals(120, face.getColor(0, 3, 3) & 0xFF);
	}

	@Test
	void resizesReducesAndBuildsCubemaps()
	{
		// Grey texels 0, 100, 20 and 40, stored x first: (1,0) is 100 (0x64), (0,1) is 20 (0x14),
		// and shrinking to 1x1 averages (0+100+20+40)/4 = 40, which is 0x28.
		TextureByte t = new TextureByte(4, 2, 2, TextureIOTest.bytes(0, 0, 0, 255, 100, 100, 100, 255, 20, 20, 20, 255, 40, 40, 40, 255));
		ITexture half = TextureUtils.resize(t, 1, 1);
		assertEquals(0xFF282828, half.getColor(0, 0, 0));
		ITexture rgb = TextureUtils.reduce(t, 3);
		assertFalse(rgb.hasAlpha());
		assertEquals(0xFF646464, rgb.getColor(0, 1, 0));
		ITexture cube = TextureUtils.cubemap(new ITexture[]{ t, half, t, t, t, t });
		assertEquals(6, cube.getNumTextures());
		assertEquals(0xFF282828, cube.getColor(1, 1, 1));
		assertEquals(0xFF141414, cube.getColor(5, 0, 1));
	}
}

/*
 * Checks a round trip between a two-row RGBA texture and an AWT BufferedImage, expecting the
 * texels to come back unchanged.
 */
package daldador.util.awt;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import daldador.texture.ITexture;
import daldador.texture.format.TextureByte;

class TextureUtilsAwtTest
{
	@Test
	void convertsToAndFromBufferedImage()
	{
		byte[] texels = { 10, 20, 30, 40, 50, 60, 70, 80 };
		// One column, two rows of 4-channel texels: the first texel's 10, 20, 30, 40 packs as ARGB
		// 0x28, 0x0A, 0x14, 0x1E.
		BufferedImage image = TextureUtilsAwt.convertToBufferedImage(new TextureByte(4, 1, 2, texels), 0);
		// Texture row 0 is the bottom image row
		assertEquals(0x280A141E, image.getRGB(0, 1));
		ITexture back = TextureUtilsAwt.fromBufferedImage(image);
		assertArrayEquals(texels, back.getTexels());
	}
}

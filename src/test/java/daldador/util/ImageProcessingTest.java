/*
 * Checks that ImageProcessing.gaussianFilter blurs a single layer of a two-layer texture with a
 * 1-2-1 kernel, where the blurred layer 1 ends up in the result's layer 0.
 */
package daldador.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import daldador.texture.ITexture;
import daldador.texture.format.TextureByte;

class ImageProcessingTest
{
	@Test
	void gaussianFilterBlursTheGivenLayer()
	{
		TextureByte t = new TextureByte(1, 3, 3, false, 2);
		t.setChannel(1, 0, 1, 1, (byte)160);
		ITexture blurred = ImageProcessing.gaussianFilter(t, 1, 1);
		// Weights 1, 2, 1 on each axis; taps outside the image leave the divisor
		assertEquals(40, blurred.getChannel(0, 0, 1, 1));
		// Centre: 160*(2*2)/16 = 40. Edge (1,0): one y tap falls outside, so the divisor is 4*3 =
		// 12 and 160*2/12 = 26.7, truncated to 26. Corner (0,0): 160*1/9 = 17.8, giving 17.
		assertEquals(26, blurred.getChannel(0, 0, 1, 0));
		assertEquals(17, blurred.getChannel(0, 0, 0, 0));
	}
}

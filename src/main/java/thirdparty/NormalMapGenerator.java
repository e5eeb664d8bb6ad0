package thirdparty;

import daldador.math.MathFunc;
import daldador.texture.ITexture;
import daldador.texture.format.TextureByte;

public final class NormalMapGenerator {

	private NormalMapGenerator() {
	}

	/*
	 * -----------------------------
	 * --- Normal map generation ---
	 * -----------------------------
	 */
	/**
	 * Compute the normal map from the specified texture using the specified
	 * channel as data source (for pixels)
	 * 
	 * @param src
	 *            texture source ( any component number > 0
	 * @param channel
	 * @param invertY
	 * @return texture destination (3 components)
	 */
	public static ITexture convertToDot3(ITexture src, int channel,
			boolean invertY) {
		int width = src.getWidth();
		int height = src.getHeight();
		int numTextures = src.getNumTextures();
		// One 3-component byte texture of the same size per source layer.
		ITexture dst = new TextureByte(3, width, height, false, numTextures);
		for (int n = 0; n < numTextures; n++) {
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Compute simple 3x3 gradient vector using Sobel operator
					float dX = (-convertToFloat(getChannel(src, n, channel,
							x - 1, y - 1)) + (-2.0f * convertToFloat(getChannel(
							src, n, channel, x - 1, y)))
							- convertToFloat(getChannel(src, n, channel,
									x - 1, y + 1))
							+ convertToFloat(getChannel(src, n, channel,
									x + 1, y - 1))
							+ 2.0f * convertToFloat(getChannel(src, n, channel,
									x + 1, y)) + convertToFloat(getChannel(src,
							n, channel, x + 1, y + 1)));
					float dY = (-convertToFloat(getChannel(src, n, channel,
							x - 1, y + 1)) + (-2.0f * convertToFloat(getChannel(
							src, n, channel, x, y + 1)))
							- convertToFloat(getChannel(src, n, channel,
									x + 1, y + 1))
							+ convertToFloat(getChannel(src, n, channel,
									x - 1, y - 1))
							+ 2.0f * convertToFloat(getChannel(src, n, channel,
									x, y - 1)) + convertToFloat(getChannel(
							src, n, channel, x + 1, y - 1)));

				    // The constant z of 1 keeps the length nonzero so rl is finite, and invertY
				    // flips the sign of the green channel.
				    final float a=-dX, b=invertY ? -dY : dY;
				    final float c = 1.0f;
				    final float rl = 1 / MathFunc.sqrt(a * a + b * b + c *c);
				    
				    final byte red = convertToHex(a * rl); // X->red conversion
				    final byte green = convertToHex(b*rl); // Y->green conversion
				    final byte blue = convertToHex(c*rl); // Z->blue conversion

				    // Red goes in the low byte, green in bits 8-15 and blue in bits 16-23. A flat
				    // area (0,0,1) packs as 0xFF7F7F.
				    int color = (blue & 0xFF) << 0x10
							| (green & 0xFF) << 0x8 | (red & 0xFF);
					dst.setColor(n, x, y, color);
				}
			}
		}
		return dst;
	}

	/**
	 * Read a channel value, wrapping the coordinates around the texture edges.
	 */
	private static int getChannel(ITexture texture, int n, int channel, int x, int y) {
		int width = texture.getWidth();
		int height = texture.getHeight();
		// Adding the size before the modulo maps -1 to width-1. This holds for offsets down to
		// -width, and the Sobel taps only use offsets of 1.
		return texture.getChannel(n, channel, (x + width) % width, (y + height) % height);
	}

	private static float convertToFloat(int value) {
		// The mask reads the low byte as unsigned, so results lie in 0..1.
		return (value & 0xff) / 255.0f;
	}

	private final static byte convertToHex(float val) {
		// Maps [-1,1] to 0..255 by truncation, so 0 gives 127. Values above 127 become negative
		// bytes, which the packing masks with 0xFF.
		return (byte) (((val + 1) / 2) * 255);
	}

}

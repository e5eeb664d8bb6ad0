/*
 * Converts between the engine's textures and AWT BufferedImage, mirroring rows both ways so
 * texture row 0 becomes the image's bottom row. One-channel textures without alpha become 8-bit
 * gray images, and the rest become packed RGB or ARGB images. Gray images come back as one-channel
 * byte textures, and all other types as three- or four-channel interleaved byte textures.
 */
package daldador.util.awt;

import java.awt.image.BufferedImage;

import daldador.texture.ITexture;
import daldador.texture.format.TextureByte;

public class TextureUtilsAwt
{
	public static BufferedImage convertToBufferedImage(ITexture texture, int image)
	{
		BufferedImage bufferedImage;

		int width = texture.getWidth();
		int height = texture.getHeight();
		if (texture.getNumChannels() == 1 && !texture.hasAlpha())
		{
			bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);

			int[] color = new int[width * height];
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					// Reads texture row height - y - 1, so with height 4 image row 0 takes texture
					// row 3; the mask keeps only the low byte as the gray level.
					int i = texture.getColor(image, x, height - y - 1) & 0xFF;
					color[y * width + x] = i;
				}
			}

			bufferedImage.getRaster().setPixels(0, 0, width, height, color);
		} else
		{
			if (texture.hasAlpha())
			{
				bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			} else
			{
				bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			}


			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					int color = texture.getColor(image, x, height - y - 1);
					//change from abgr to argb
					color = (color & 0xFF000000) | ((color & 0xFF) << 16) | ((color >> 16) & 0xFF) | (color & 0xFF00);
					bufferedImage.setRGB(x, y, color);
				}
			}
		}

		return bufferedImage;
	}

	public static ITexture fromBufferedImage(BufferedImage bufferedImage)
	{
		ITexture texture;

		int channels;
		byte[] color;
		int width = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();
		switch (bufferedImage.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY:
				channels = 1;
				color = new byte[width * height];
				int[] value = bufferedImage.getRaster().getPixels(0, 0, width, height, (int[]) null);
				for (int y = 0; y < height; y++)
				{
					for (int x = 0; x < width; x++)
					{
						// Destination rows are mirrored, matching the flip in
						// convertToBufferedImage.
						int i = (height - 1 - y) * width + x;
						color[i] = (byte) value[y * width + x];
					}
				}
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				channels = 1;
				color = new byte[width * height];
				int[] pixel = bufferedImage.getRaster().getPixels(0, 0, width, height, (int[]) null);
				for (int y = 0; y < height; y++)
				{
					for (int x = 0; x < width; x++)
					{
						int index = (height - 1 - y) * width + x;
						// Keeps only the high byte of each 16-bit sample, e.g. 0xABCD becomes
						// 0xAB.
						color[index] = (byte) ((pixel[y * width + x] & 0xFFFF) >> 8);
					}
				}
				break;
			default:
				// Other types go through getRGB, which returns packed ARGB. Each pixel is stored
				// as R, G, B, plus A when the color model has alpha.
				boolean alpha = bufferedImage.getColorModel().hasAlpha();
				if (alpha)
				{
					channels = 4;
				} else
				{
					channels = 3;
				}
				color = new byte[width * height * channels];
				for (int y = 0; y < height; y++)
				{
					for (int x = 0; x < width; x++)
					{
						int index = (height - 1 - y) * width + x;
						int rgb = bufferedImage.getRGB(x, y);
						color[channels * index] = (byte) (rgb >> 16);
						color[channels * index + 1] = (byte) (rgb >> 8);
						color[channels * index + 2] = (byte) rgb;
						if (alpha)
						{
							color[channels * index + 3] = (byte) (rgb >> 24);
						}
					}
				}
				break;
		}

		texture = new TextureByte(channels, width, height, color);

		return texture;
	}
}

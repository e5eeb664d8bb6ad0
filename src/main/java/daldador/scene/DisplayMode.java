package daldador.scene;

/**
 * Screen mode for fullscreen display; null stands for windowed.
 */
public final class DisplayMode
{
	public final int width, height, bitDepth, refreshRate;

	public DisplayMode(int width, int height, int bitDepth, int refreshRate)
	{
		this.width = width;
		this.height = height;
		this.bitDepth = bitDepth;
		this.refreshRate = refreshRate;
	}
}

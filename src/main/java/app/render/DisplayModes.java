package app.render;

import java.awt.DisplayMode;

/**
 * Looks up a screen mode in the modes a graphics device lists.
 */
public final class DisplayModes
{
	private DisplayModes(){}

	/**
	 * Returns the first mode of the given size whose bit depth and refresh rate also match; -1 for
	 * either matches any value. Returns null when no mode fits.
	 */
	public static DisplayMode findDisplayMode(DisplayMode[] modes, int width, int height, int bitDepth, int refreshRate)
	{
		for(DisplayMode mode : modes)
		{
			if(mode.getWidth() == width && mode.getHeight() == height
					&& (bitDepth == -1 || mode.getBitDepth() == bitDepth)
					&& (refreshRate == -1 || mode.getRefreshRate() == refreshRate))
				return mode;
		}
		return null;
	}
}

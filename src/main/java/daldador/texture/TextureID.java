package daldador.texture;

import daldador.io.ParserUtils;

/**
 * The TextureID class houses an identifier for a loaded texture, as well as a human-readable
 * name, its target, its size and the modes of its rgb and alpha channels.
 */

public class TextureID implements Comparable<TextureID>
{
	protected String name;

	public final int id;
	public final int target;
	
	/**
	 * The width of this image.
	 */
	protected int width;
	
	/**
	 * The height of this image.
	 */
	protected int height;

	private final RgbChannelMode rgbChannelMode;
	private final AlphaChannelMode alphaChannelMode;
	
	public TextureID(String name, int id, int target, int width, int height, RgbChannelMode rgbChannelMode, AlphaChannelMode alphaChannelMode)
	{
		this.name = name;
		this.id = id;
		this.target = target;
		this.width = width;
		this.height = height;
		this.rgbChannelMode = rgbChannelMode;
		this.alphaChannelMode = alphaChannelMode;
	}
	
	/**
	 * Lexigraphical name comparison
	 */
	public final int compareTo(TextureID toCompareTo)
	{
		// Compares names only, so this can return 0 for two IDs that equals() tells apart. The
		// name must be non-null here.
		return name.compareTo(toCompareTo.name);
	}
	
	public final String toString()
	{
		return this.name;
	}
	
	public final boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		else if(obj == null || getClass() != obj.getClass())
			return false;
		else{
			TextureID t = (TextureID) obj;
			// Every field takes part, so a set() call that renames or resizes this ID also changes
			// what it equals.
			return ParserUtils.isObjectEquals(name, t.name)
					&& id == t.id
					&& target == t.target
					&& width == t.width
					&& height == t.height
					&& rgbChannelMode == t.rgbChannelMode
					&& alphaChannelMode == t.alphaChannelMode;
		}
	}
	
	public final int hashCode()
	{
		// Uses only the final fields, so the hash stays the same across set() calls while
		// remaining consistent with equals().
		int result = id;
		result = 31 * result + target;
		result = 31 * result + (rgbChannelMode == null ? 0 : rgbChannelMode.hashCode());
		result = 31 * result + (alphaChannelMode == null ? 0 : alphaChannelMode.hashCode());
		return result;
	}
	
	public final String getName()
	{
		return name;
	}	
	
	public final int getWidth()
	{
		return width;
	}
	
	public final int getHeight()
	{
		return height;
	}
	
	/**
	 * The id, target and channel modes are final. Only the name and size can change after
	 * construction.
	 */
	public final void set(String name, int width, int height)
	{
		this.name = name;
		this.width = width;
		this.height = height;
	}

	public RgbChannelMode getRgbChannelMode()
	{
		return rgbChannelMode;
	}

	public boolean hasRgbChannel()
	{
		// BlackWhite counts as having an RGB channel.
		return (rgbChannelMode != RgbChannelMode.No);
	}

	public AlphaChannelMode getAlphaChannelMode()
	{
		return alphaChannelMode;
	}

	public boolean isGreyScale()
	{
		// This is true for both No and BlackWhite, meaning anything but full Rgb.
		return (rgbChannelMode != RgbChannelMode.Rgb);
	}

	public boolean hasAlphaChannel()
	{
		return (alphaChannelMode != AlphaChannelMode.No);
	}

	public boolean isAlphaTestChannel()
	{
		return (alphaChannelMode == AlphaChannelMode.AlphaTest);
	}

	public boolean isAlphaBlendChannel()
	{
		return (alphaChannelMode == AlphaChannelMode.AlphaBlend);
	}
	
	// =============================== Enumerations ===============================
	
	public static enum RgbChannelMode {No, BlackWhite, Rgb};
	public static enum AlphaChannelMode {No, AlphaTest, AlphaBlend};
}

package daldador.ui;

import daldador.math.MathFunc;
import daldador.texture.Texture;
import daldador.texture.TextureID;
import daldador.ui.widget.Insets;

/**
 * A texture fragment with a region and size defined in UV coordinates (0-1).
 */
public class Sprite
{
	/** The texture ID holder for this Sprite. */
	public final Texture texture;
	/**
	 * A value of 0 or below means the size is derived from the texture and the UV span on every
	 * get call. Only positive values are fixed.
	 */
	protected int width;
	protected int height;

	public final float uStart;
	public final float uEnd;
	public final float vStart; 
	public final float vEnd;
	public final float alpha = 1;

	public final Insets scale9;

	/**
	 * Creates a Sprite with u from 0 to 1 and v from 0 to 1.
	 * @param texture see Texture documentation
	 */
	public Sprite (Texture texture)
	{
		this(texture, new Insets());
	}

	/**
	 * Creates a Sprite with u from 0 to 1 and v from 0 to 1.
	 * @param texture see Texture documentation
	 */
	public Sprite (Texture texture, Insets scale9)
	{
		// -1 leaves width and height unset, so both follow the texture.
		this(texture, -1, -1, scale9);
	}

	/**
	 * Creates a Sprite with u from 0 to 1 and v from 0 to 1.
	 * @param texture see Texture documentation
	 * @param width The width to use for this Sprite. Use 0 to use the texture width.
	 * @param height The height to use for this Sprite. Use 0 to use the texture height.
	 */
	public Sprite (Texture texture, int width, int height, Insets scale9)
	{
		this(texture, width, height, 0f, 0f, 1f, 1f, scale9);
	}

	/**
	 * Creates a Sprite with the specified u and v coordinates.
	 * @param texture see Texture documentation
	 */
	public Sprite (Texture texture, int width, int height, float uStart, float vStart, float uEnd, float vEnd)
	{
		this(texture, width, height, uStart, vStart, uEnd, vEnd, new Insets());
	}

	/**
	 * Creates a Sprite with the specified u and v coordinates.
	 * @param texture see Texture documentation
	 * @param width The width to use for this Sprite. Use 0 to use the texture width.
	 * @param height The height to use for this Sprite. Use 0 to use the texture height.
	 */
	public Sprite (Texture texture, int width, int height, float uStart, float vStart, float uEnd, float vEnd, Insets scale9)
	{
		this.texture = texture;
		this.width = width;
		this.height = height;
		this.uStart = uStart;
		this.vStart = vStart;
		this.uEnd = uEnd;
		this.vEnd = vEnd;
		this.scale9 = scale9;
	}

	public final TextureID getTextureID()
	{
		return texture.get();
	}

	public final int getWidth()
	{
		if(width > 0)
			return width;
		TextureID textureID = getTextureID();
		// With no texture ID the derived size is 0, and no positive size is cached.
		if(textureID == null)
			return 0;
		// abs keeps the size positive when the UVs are flipped. For example, a texture 256 wide
		// with u from 0.75 to 0.25 gives 128. The cast truncates any fraction.
		return (int) (textureID.getWidth() * MathFunc.abs(uEnd - uStart));
	}

	public final int getHeight()
	{
		if(height > 0)
			return height;
		TextureID textureID = getTextureID();
		if(textureID == null)
			return 0;
		return (int) (textureID.getHeight() * MathFunc.abs(vEnd - vStart));
	}
	
	/**
	 * Sets the width of a Sprite that has no width defined yet.
	 * @param width
	 * @throws IllegalStateException
	 */
	public final void setWidthOnLoad(int width) throws IllegalStateException
	{
		//throw an exception if a predefined width exists
		if(this.width > 0)
			throw new IllegalStateException();
		// This is only allowed while no positive width is set. A value of 0 or below keeps the
		// size derived, so the call can be repeated.
		this.width = width;
	}
	
	/**
	 * Sets the height of a Sprite that has no height defined yet.
	 * @param height
	 * @throws IllegalStateException
	 */
	public final void setHeightOnLoad(int height) throws IllegalStateException
	{
		//throw an exception if a predefined height exists
		if(this.height > 0)
			throw new IllegalStateException();
		this.height = height;
	}
}

package daldador.texture;

/**
 * Allows to supply a name for a TextureID
 * @see TextureID
 */
public class Texture
{
	public final String name;
	/**
	 * Volatile, so a TextureID set on one thread is seen by get() on another.
	 */
	private volatile TextureID textureId;
	
	/**
	 * The textureId stays null until set() is called.
	 */
	public Texture(String name)
	{
		this.name = name;
	}
	public Texture(TextureID textureId)
	{
		this.name = textureId.getName();
		this.textureId = textureId;
	}
	
	public final String toString()
	{
		return name;
	}
	
	public final TextureID get()
	{
		return textureId;
	}
	public final void set(TextureID textureId)
	{
		this.textureId = textureId;
	}
}

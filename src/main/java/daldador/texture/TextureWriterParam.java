package daldador.texture;

import daldador.io.Stream;
import daldador.texture.Dds.DdsFormat;
import daldador.texture.Dds.DdsSwizzling;

/**
 * Class defining the parameters for writing textures.
 */
public class TextureWriterParam
{
	public final Stream stream;
	
	/** Use default compression method. */
	public boolean useDefaultCompression;
	
	/** Use LZMA compression method. */
	public boolean useLzmaCompression;
	
	/** Encryption key to write the data. */
	public byte[] encryptionKey;
	
	/**
	 * For DDS: output format. Null by default.
	 */
	public DdsFormat ddsFormat;
	
	/**
	 * For DDS: swizzling format when writing.
	 */
	public DdsSwizzling ddsSwizzling;
	
	/**
	 * Defaults: default compression on, LZMA off, no encryption key, no DDS format and no
	 * swizzling.
	 */
	public TextureWriterParam(Stream stream)
	{
		this.stream = stream;
		this.useDefaultCompression = true;
		useLzmaCompression = false;
		encryptionKey = null;
		ddsFormat = null;
		ddsSwizzling = DdsSwizzling.NoSwizzling;
	}
}

/*
 * Converts between texture representations: it decodes block-compressed textures into byte
 * textures, copies layers, resamples to new sizes, changes channel counts, assembles cubemaps and
 * builds alpha masks. Most producing methods allocate a TextureByte or TextureFloat with the
 * source's channel count, alpha flag and layer count, then fill it through the layer-level copy.
 * That copy dispatches on concrete types: float-to-float goes to TextureFloat.copyUnsafe,
 * compressed sources go through uncompressLevel, and anything else moves packed colors texel by
 * texel. Resizing goes through resampleInto. The cast chosen in uncompressLevel relies on
 * getFormat mapping each compressed class to its own DdsFormat.
 */
package daldador.texture;

import daldador.math.MathFunc;
import daldador.texture.Dds.DdsFormat;
import daldador.texture.Dds.DdsSwizzling;
import daldador.texture.format.TextureATI1;
import daldador.texture.format.TextureATI2;
import daldador.texture.format.TextureByte;
import daldador.texture.format.TextureDXT1;
import daldador.texture.format.TextureDXT3;
import daldador.texture.format.TextureDXT5;
import daldador.texture.format.TextureFloat;

public class TextureUtils
{
	/** 
	 * Uncompress the given compress texture into a new raw texture. 
	 */
	public static final ITexture uncompress(ICompressedTexture texture, int layer, int level)
	{
		// Sizes come from the requested mipmap level, so the result holds exactly one level of one
		// layer, decoded into layer 0 of a single-layer byte texture.
		int levelWidth = texture.getLevelWidth(level);
		int levelHeight = texture.getLevelHeight(level);
		int numChannels = texture.getNumChannels();
		boolean hasAlpha = texture.hasAlpha();
		
		TextureByte tb = new TextureByte(numChannels, levelWidth, levelHeight, hasAlpha, 1);
		uncompressLevel(texture, layer, tb, 0, level);
		
		return tb;
	}
	
	private static final ITexture uncompressLevel(ICompressedTexture texture, int layer, ITexture dst, int dstLayer, int level)
	{
		// Each cast below holds because getFormat returns these five values only for instances of
		// the matching class. Any other format falls back to the generic layer copy, which takes
		// no level argument.
		DdsFormat format = getFormat(texture);
		switch(format)
		{
		case DXT1:
			((TextureDXT1)texture).uncompress(dst, layer, level, dstLayer);
			break;
		case DXT3:
			((TextureDXT3)texture).uncompress(dst, layer, level, dstLayer);
			break;
		case DXT5:
			((TextureDXT5)texture).uncompress(dst, layer, level, dstLayer);
			break;
		case ATI1:
			((TextureATI1)texture).uncompress(dst, layer, level, dstLayer);
			break;
		case ATI2:
			((TextureATI2)texture).uncompress(dst, layer, level, dstLayer);
			break;
		default:
			copy(dst, dstLayer, texture, layer);
			break;
		}
		
		return dst;
	}
	
	/** 
	 * @return the DDS format according to the texture 
	 */
	public static final DdsFormat getFormat(ITexture texture)
	{
		DdsFormat format;
		if(texture instanceof TextureDXT1)
		{
			format = DdsFormat.DXT1;
		}
		else if(texture instanceof TextureDXT3)
		{
			format = DdsFormat.DXT3;
		}
		else if(texture instanceof TextureDXT5)
		{
			format = DdsFormat.DXT5;
		}
		else if(texture instanceof TextureATI1)
		{
			format = DdsFormat.ATI1;
		}
		else if(texture instanceof TextureATI2)
		{
			format = DdsFormat.ATI2;
		}
		else if(texture instanceof TextureFloat)
		{
			TextureFloat tf = (TextureFloat) texture;
			
			// Any precision other than 32 maps to the 16-bit variant. A float texture with 3
			// channels, or any count besides 1, 2 or 4, reports Unknown.
			float precision = tf.getFloatPrecisionInBits();
			float channels = tf.getNumChannels();
			
			if(channels == 4)
			{
				if(precision == 32)
					format = DdsFormat.RGBA32F;
				else
					format = DdsFormat.RGBA16F;
			}
			else if(channels == 2)
			{
				if(precision == 32)
					format = DdsFormat.RG32F;
				else
					format = DdsFormat.RG16F;
			}
			else if(channels == 1)
			{
				if(precision == 32)
					format = DdsFormat.R32F;
				else
					format = DdsFormat.R16F;
			}
			else
			{
				format = DdsFormat.Unknown;
			}
		}
		else if(texture instanceof TextureByte)
		{
			// Byte textures report NoCompression whatever their channel count.
			format = DdsFormat.NoCompression;
		}
		else
		{
			format = DdsFormat.Unknown;
		}
		
		return format;
	}

	/** 
	 * @return the swizzling of the texture
	 */
	public static final DdsSwizzling getSwizzling(ITexture texture) throws IllegalArgumentException
	{
		// Only DXT5 and ATI2 textures carry a swizzling; every other texture reports NoSwizzling.
		if(texture instanceof TextureDXT5)
		{
			return ((TextureDXT5)texture).getSwizzling();
		}
		if(texture instanceof TextureATI2)
		{
			return ((TextureATI2)texture).getSwizzling();
		}
		
		return DdsSwizzling.NoSwizzling;
	}
	
	public static final boolean isValidSwizzling(DdsFormat format, DdsSwizzling swizzling) throws IllegalArgumentException
	{
		// DXT5 accepts NoSwizzling plus seven named swizzles, ATI2 accepts NoSwizzling or A2XY,
		// and every other format accepts only NoSwizzling.
		switch(format)
		{
		case DXT5:
			switch(swizzling)
			{
			case NoSwizzling:
			case xRBG:
			case xGxR:
			case xGBR:
			case RxBG:
			case RGxB:
			case RBxG:
			case A2D5:
				return true;
			default:
				return false;
			}
		case ATI2:
			if(swizzling == DdsSwizzling.NoSwizzling || swizzling == DdsSwizzling.A2XY)
				return true;
			else
				return false;
		default:
			if(swizzling == DdsSwizzling.NoSwizzling)
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Copy the given texture into a new texture.
	 * @return a new texture (raw texture), which is a copy of
	 * 	the given texture.
	 */
	public static final ITexture copy(ITexture texture)
	{
		// Float and byte textures are cloned with their own type. Other textures become a
		// TextureByte of the same channels, size, alpha flag and layer count: compressed ones
		// decode level 0 of each layer into the matching layer, and the rest are copied per texel.
		if(texture instanceof TextureFloat)
		{
			return texture.clone();
		}
		else if(texture instanceof TextureByte)
		{
			return texture.clone();
		}
		else
		{
			TextureByte tb = new TextureByte(texture.getNumChannels(), texture.getWidth(), texture.getHeight(), texture.hasAlpha(), texture.getNumTextures());
			
			if(texture instanceof ICompressedTexture)
			{
				ICompressedTexture compressed = (ICompressedTexture) texture;
				int numTextures = compressed.getNumTextures();
				for(int layer=0 ; layer<numTextures ; layer++)
				{
					uncompressLevel(compressed, layer, tb, layer, 0);
				}
				
				return tb;
			}
			else
			{
				return copy(tb, texture);
			}
		}
	}

	/** 
	 * @return the given texture (1). Copies the source texture (2) content into the
	 * 	destination texture (1).
	 */
	public static final ITexture copy(ITexture texture1, ITexture texture2)
	{
		// Only layers present in both textures are copied; for example, with a 6-layer destination
		// and a 1-layer source, only layer 0 is written and layers 1 to 5 keep their content.
		int min = MathFunc.min(texture2.getNumTextures(), texture1.getNumTextures());
		for(int layer=0 ; layer<min ; layer++)
			copy(texture1, layer, texture2, layer);
		
		return texture1;
	}
	
	/** 
	 * @return the given texture (1). Copies the source texture (2) content into the
	 * 	destination texture (1).
	 */
	public static final ITexture copy(ITexture texture1, int layer1, ITexture texture2, int layer2)
	{
		// Sizes must match exactly; otherwise an IllegalArgumentException without a message is
		// thrown, so callers needing another size resize first, as cubemap does.
		int width1 = texture1.getWidth();
		int height1 = texture1.getHeight();
		int width2 = texture2.getWidth();
		int height2 = texture2.getHeight();
		
		// Don't resample the image
		if(width2 != width1 || height2 != height1)
			throw new IllegalArgumentException();
		
		// The fast path needs both sides to be float; a float source going into a byte destination
		// takes the packed-color loop below.
		if(texture2 instanceof TextureFloat && texture1 instanceof TextureFloat)
		{
			TextureFloat.copyUnsafe((TextureFloat)texture1, layer1, (TextureFloat)texture2, layer2);
		}
		else if(texture2 instanceof ICompressedTexture)
		{
			// A compressed source always contributes its level 0, decoded straight into the
			// destination layer.
			uncompressLevel((ICompressedTexture)texture2, layer2, texture1, layer1, 0);
		}
		else
		{
			for(int y=0 ; y<height1 ; y++)
			{
				for(int x=0 ; x<width1 ; x++)
				{
					texture1.setColor(layer1, x, y, texture2.getColor(layer2, x, y));
				}
			}
		}
		
		return texture1;
	}
	
	/**
	 * Copy the red channel of the second texture into the alpha channel of
	 * the first texture.
	 */
	public static final void copyRToA(ITexture texture1, ITexture texture2)
	{
		int width1 = texture1.getWidth();
		int height1 = texture1.getHeight();
		int width2 = texture2.getWidth();
		int height2 = texture2.getHeight();
		
		// Don't resample the image
		if(!texture1.hasAlpha() || width2 != width1 || height2 != height1)
			throw new IllegalArgumentException();
		
		// Alpha is taken to be the last channel: index 3 for a 4-channel texture, index 1 for a
		// 2-channel one.
		int alphaChannel = texture1.getNumChannels()-1;
		
		int numSrc = texture2.getNumTextures();
		int numDst = texture1.getNumTextures();
		
		// A single-layer source broadcasts its red channel into every destination layer. Otherwise
		// layer i feeds layer i for as many layers as both textures share.
		if(numSrc == 1)
		{	// Copy one layer to all destination
			
			for(int y=0 ; y<height1 ; y++)
			{
				for(int x=0 ; x<width1 ; x++)
				{
					// Reads channel 0 of layer 0 once per texel and reuses it for all destination
					// layers.
					byte v = texture2.getChannel(0, 0, x, y);
					for(int layer=0 ; layer<numDst ; layer++)
					{
						texture1.setChannel(layer, alphaChannel, x, y, v);
					}
				}
			}
		}
		else
		{
			int min = MathFunc.min(numSrc, numDst);
			for(int layer=0 ; layer<min ; layer++)
			{
				for(int y=0 ; y<height1 ; y++)
				{
					for(int x=0 ; x<width1 ; x++)
					{
						texture1.setChannel(layer, alphaChannel, x, y, texture2.getChannel(layer, 0, x, y));
					}
				}
			}
		}
	}
	
	/** 
	 * If the given texture matches the specified size, its reference is
	 * returned. Otherwise, a resized new texture is returned.
	 * @return a resized texture
	 */
	public static final ITexture resizeNoCopy(ITexture texture, int width, int height)
	{
		int curWidth = texture.getWidth();
		int curHeight = texture.getHeight();
		
		// Returns the same reference when sizes match, so callers must not assume they hold a
		// fresh texture they can modify freely.
		if(curWidth == width && curHeight == height)	// Don't resize if size is unchanged
			return texture;
		else
			return resize(texture, width, height);
	}
	
	/** 
	 * Resizes a texture.
	 * @return a new texture, a resized copy of the given texture.
	 */
	public static final ITexture resize(ITexture src, int newWidth, int newHeight)
	{
		int width = src.getWidth();
		int height = src.getHeight();
		
		// Unlike resizeNoCopy, an unchanged size still yields a new texture through copy.
		if(width == newWidth && height == newHeight)	// Don't resize if size is unchanged
			return copy(src);
			
		ITexture dst;
		// Float sources stay float with the same precision; every other source, including a
		// compressed one, becomes a byte texture.
		if(src instanceof TextureFloat)
		{
			TextureFloat tf = (TextureFloat) src;
			dst = new TextureFloat(
					tf.getFloatPrecisionInBits(),
					src.getNumChannels(),
					newWidth, newHeight,
					src.hasAlpha(),
					src.getNumTextures());
		}
		else
		{
			dst = new TextureByte(
					src.getNumChannels(),
					newWidth, newHeight,
					src.hasAlpha(),
					src.getNumTextures());
		}

		// Do texture resampling for each layer
		int numTextures = src.getNumTextures();
		for(int layer=0 ; layer<numTextures ; layer++)
		{
			resampleInto(dst, layer, src, layer);
		}
		
		return dst;
	}
	
	/**
	 * Resize the given layer of the texture. Returns a new texture.
	 */
	public static final ITexture resize(ITexture src, int layer, int newWidth, int newHeight)
	{
		ITexture dst;
		if(src instanceof TextureFloat)
		{
			TextureFloat tf = (TextureFloat) src;
			dst = new TextureFloat(
					tf.getFloatPrecisionInBits(),
					src.getNumChannels(),
					newWidth, newHeight,
					src.hasAlpha(),
					1);
		}
		else
		{
			dst = new TextureByte(
					src.getNumChannels(),
					newWidth, newHeight,
					src.hasAlpha(),
					1);
		}
		
		int width = src.getWidth();
		int height = src.getHeight();
		// With an unchanged size the layer is copied, which decodes level 0 if the source is
		// compressed. Otherwise it is resampled into layer 0 of the new single-layer texture.
		if(width == newWidth && height == newHeight)
			TextureUtils.copy(dst, 0, src, layer);	// Don't resize if size is unchanged
		else
			resampleInto(dst, 0, src, layer);
		
		return dst;
	}
	
	private static final ITexture resampleInto(ITexture dst, int dstLayer, ITexture src, int srcLayer)
	{
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		int dstWidth = dst.getWidth();
		int dstHeight = dst.getHeight();

		// True only for an exact halving in both dimensions with equal channel counts, for example
		// 256x128 down to 128x64.
		boolean doubled = (srcWidth==2*dstWidth && srcHeight==2*dstHeight)
				&& (src.getNumChannels()==dst.getNumChannels());
		
		// The byte halving path needs both sides to be byte; both-float pairs use halving or
		// resizeUnsafe. Mixed or compressed pairs use the box filter below.
		if(doubled && (src instanceof TextureByte) && (dst instanceof TextureByte))
		{
			TextureByte.divideByTwoUnsafe((TextureByte)dst, dstLayer, (TextureByte)src, srcLayer);
		}
		else if((src instanceof TextureFloat) && (dst instanceof TextureFloat))
		{
			if(doubled)
			{
				TextureFloat.divideByTwoUnsafe((TextureFloat)dst, dstLayer, (TextureFloat)src, srcLayer);
			}
			else
			{
				TextureFloat.resizeUnsafe((TextureFloat)dst, dstLayer, (TextureFloat)src, srcLayer);
			}
		}
		else
		{
			// Box filter: each destination texel averages the source texels in the range from
			// x*scaleX up to (x+1)*scaleX. For example, with source width 10 and destination width
			// 4, the scale is 2.5. Destination x=0 covers source 0 and 1, and x=1 covers 2, 3 and
			// 4.
			float scaleX = (float)srcWidth / (float)dstWidth;
			float scaleY = (float)srcHeight / (float)dstHeight;
			for(int y=0 ; y<dstHeight ; y++)	// y in destination texture
			{
				for(int x=0 ; x<dstWidth ; x++)	// x in destination texture
				{
					int startX = (int)((float)x * scaleX);
					int endX = (int)((float)(x+1) * scaleX);
					int startY = (int)((float)y * scaleY);
					int endY = (int)((float)(y+1) * scaleY);
					
					int n = 0;
					int rTotal = 0;
					int gTotal = 0;
					int bTotal = 0;
					int aTotal = 0;
					
					for(int ry=startY ; ry<endY ; ry++)
					{
						for(int rx=startX ; rx<endX ; rx++)
						{
							int rgba = src.getColor(srcLayer, rx, ry);
							
							// The packed layout puts red in byte 0, green in byte 1, blue in byte
							// 2 and alpha in byte 3. Using >>> keeps alpha unsigned.
							rTotal += (rgba >> 0) & 0xFF;
							gTotal += (rgba >> 8) & 0xFF;
							bTotal += (rgba >> 16) & 0xFF;
							aTotal += (rgba >>> 24);
							
							n++;
						}
					}
					
					int rgba;
					// The range is empty when upscaling truncates both ends to the same index. For
					// example, with source width 2 and destination width 4 the scale is 0.5, so
					// x=0 gives startX 0 and endX 0, and the texel at startX is used.
					if(n == 0)
					{	// This texel cannot be covered ; pick exact color
						rgba = src.getColor(srcLayer, startX, startY);
					}
					else
					{
						// Each average is rounded to the nearest integer and masked to 0..255
						// before repacking.
						int r = Math.round((float)rTotal/n) & 0xFF;
						int g = Math.round((float)gTotal/n) & 0xFF;
						int b = Math.round((float)bTotal/n) & 0xFF;
						int a = Math.round((float)aTotal/n) & 0xFF;
						
						rgba = r | (g<<8) | (b<<16) | (a<<24);
					}
					
					dst.setColor(dstLayer, x, y, rgba);
				}
			}
		}
		
		return dst;
	}

	/** Copies the texture into a new texture with the given number of channels. */
	public static final ITexture reduce(ITexture texture, int numChannels)
	{
		// The result keeps the source's alpha flag, size, layer count and float precision, and
		// takes the new channel count. Content moves through the multi-layer copy, so only shared
		// layers are filled.
		if(texture instanceof TextureFloat)
		{
			TextureFloat tf = (TextureFloat) texture;
			return copy(
					new TextureFloat(tf.getFloatPrecisionInBits(), numChannels, texture.getWidth(), texture.getHeight(), texture.hasAlpha(), texture.getNumTextures()),
					texture);
		}
		else
		{
			return copy(
					new TextureByte(numChannels, texture.getWidth(), texture.getHeight(), texture.hasAlpha(), texture.getNumTextures()),
					texture);
		}
	}
	
	public static final ITexture cubemap(ITexture[] faces)
	{
		// Face 0 decides size, channel count, alpha flag and float or byte type. Each face is
		// resized to that size if needed, and only its layer 0 is copied into cubemap layers 0 to
		// 5 in array order.
		if(faces.length != 6) throw new IllegalArgumentException("length must be 6");
		
		ITexture texture = faces[0];
		int width = texture.getWidth();
		int height = texture.getHeight();
		int numChannels = texture.getNumChannels();
		boolean hasAlpha = texture.hasAlpha();
		
		ITexture dst;
		if(texture instanceof TextureFloat)
		{
			TextureFloat tf = (TextureFloat) texture;
			dst = new TextureFloat(tf.getFloatPrecisionInBits(), numChannels, width, height, hasAlpha, 6);
		}
		else
		{
			dst = new TextureByte(numChannels, width, height, hasAlpha, 6);
		}
		
		for(int dstLayer=0 ; dstLayer<6 ; dstLayer++)
		{
			int srcLayer = 0;
			ITexture src = faces[dstLayer];
			
			src = resizeNoCopy(src, width, height);
			
			copy(dst, dstLayer, src, srcLayer);
		}
		
		return dst;
	}
	
	/** Add an alpha channel to the texture */
	public static final ITexture addAlphaChannel(ITexture texture)
	{
		// A texture that already has alpha is cloned unchanged. Otherwise only 1- or 3-channel
		// non-float textures are accepted, and the result has one more channel and the alpha flag
		// set.
		if(texture.hasAlpha())
		{
			return texture.clone();
		}
		if((texture.getNumChannels() != 1 && texture.getNumChannels() != 3) || (texture instanceof TextureFloat))
		{
			throw new IllegalArgumentException("malformed texture: "+texture.getNumChannels()+" "+texture.hasAlpha());
		}
		
		ITexture dst = new TextureByte(texture.getNumChannels()+1, texture.getWidth(), texture.getHeight(), true, texture.getNumTextures());
		return copy(dst, texture);
	}
	
	/** Tiles the pattern colors over the size of src and takes the alpha from the first channel of src. */
	public static final TextureByte createsMaskEffect(ITexture src, ITexture pattern)
	{
		int width = src.getWidth();
		int height = src.getHeight();
		int widthP = pattern.getWidth();
		int heightP = pattern.getHeight();
		
		// The layer count comes from the pattern, so src is read at the same layer indices. The
		// pattern tiles by modulo: with a pattern 16 wide, x=37 reads pattern column 5.
		int numLayers = pattern.getNumTextures();
		
		TextureByte dst = new TextureByte(4, width, height, true, numLayers);
		
		for(int layer=0 ; layer<numLayers ; layer++)
		{
			for(int x=0 ; x<width ; x++)
			{
				for(int y=0 ; y<height ; y++)
				{
					dst.setColor(layer, x, y, pattern.getColor(layer, x%widthP, y%heightP));
					// Channel 3 is written after setColor so the mask from src channel 0 replaces
					// whatever alpha the pattern color carried.
					dst.setChannel(layer, 3, x, y, src.getChannel(layer, 0, x, y));
				}
			}
		}
		
		return dst;
	}
	
	public static final TextureByte createsAlphaLayer(ITexture src, int keyColor)
	{
		int width = src.getWidth();
		int height = src.getHeight();
		
		int numLayers = src.getNumTextures();
		
		TextureByte dst = new TextureByte(4, width, height, true, numLayers);
		
		
		for(int layer=0 ; layer<numLayers ; layer++)
		{
			for(int x=0 ; x<width ; x++)
			{
				for(int y=0 ; y<height ; y++)
				{
					int rgb = src.getColor(layer, x, y);
					dst.setColor(layer, x, y, rgb);
					
					// Only the low 24 bits, red, green and blue in the packed layout, are
					// compared. Texels equal to keyColor get alpha 0 and all others get 255. A
					// keyColor with any bit set in its top byte never matches.
					if((rgb & 0x00FFFFFF) != keyColor)
						dst.setChannel(layer, 3, x, y, (byte)0xFF);
					else
						dst.setChannel(layer, 3, x, y, (byte)0x00);
				}
			}
		}
		
		return dst;
	}
}

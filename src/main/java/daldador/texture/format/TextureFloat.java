/*
 * Holds one or more equally sized layers of 16- or 32-bit float texels in a single little-endian
 * byte array and exposes them through ITexture. Texel access goes through getPixelOffset, which
 * stores layers one after another and interleaves channels per pixel, while getChannelFloat and
 * setChannelFloat decode and encode the bytes, converting half floats by hand. Byte and
 * packed-colour accessors map floats to 0..255 by clamping, and the GL getters derive type and
 * format from precision and channel count. Static helpers copy, box-resize and halve layers
 * between two instances using the same layout.
 */
package daldador.texture.format;

import java.nio.ByteBuffer;

import daldador.math.MathFunc;
import daldador.opengl.IGL;
import daldador.texture.ITexture;
import daldador.texture.TextureID;

public class TextureFloat implements ITexture {
	protected final int     width, height, numChannels, floatPrecisionInBits, numTextures;
	protected final boolean hasAlpha;
	/**
	 * Layout is layer-major with channels interleaved per pixel, each channel taking
	 * floatPrecisionInBits / 8 bytes in little-endian order.
	 */
	protected final byte[]  pixels;
	
	/**
	 * Both modes stay null until a getter computes them or setChannelMode sets them.
	 */
	private TextureID.RgbChannelMode   rgbChannelMode;
	private TextureID.AlphaChannelMode alphaChannelMode;
	
	
	/**
	 * Allocates a zero-filled array of exactly the size the main constructor checks for, so this
	 * overload never fails on the data-length check.
	 */
	public TextureFloat(final int floatPrecisionInBits, final int channels, final int width, final int height, final boolean hasAlpha, final int numTextures) {
		this(floatPrecisionInBits, channels, width, height, hasAlpha, numTextures,
				new byte[width * height * channels * numTextures * (floatPrecisionInBits / 8)]);
	}
	
	public TextureFloat(final int floatPrecisionInBits, final int channels, final int width, final int height, final boolean hasAlpha, final int numTextures, final byte[] data) {
		if((floatPrecisionInBits != 16) && (floatPrecisionInBits != 32))
			throw new IllegalArgumentException("Unsupported floating point precision: " + floatPrecisionInBits);
		if(width <= 0 || height <= 0)
			throw new IllegalArgumentException("Invalid size: " + width + "x" + height);
		if(channels <= 0 || channels > 4)
			throw new IllegalArgumentException("Invalid number of channels: " + channels);
		if(data.length != width * height * channels * numTextures * (floatPrecisionInBits / 8))
			throw new IllegalArgumentException("Invalid data: " + data.length + " != " + (width * height * channels * numTextures * floatPrecisionInBits / 8));
		this.floatPrecisionInBits = floatPrecisionInBits;
		this.numChannels = channels;
		this.width = width;
		this.height = height;
		// Four or two channels always carry alpha and three never do; only a single channel
		// honours the argument, choosing between an alpha-only and a luminance-only texture.
		this.hasAlpha = (channels == 4 ? true : (channels == 2 ? true : (channels == 1 ? hasAlpha : false)));
		this.numTextures = numTextures;
		this.pixels = data;
	}
	
	@Override
	public final TextureFloat clone() {
		// Copies the texels so the clone does not share the array, and carries over the cached
		// channel modes so they are not recomputed.
		final byte[] dstPixels = new byte[this.pixels.length];
		System.arraycopy(this.pixels, 0, dstPixels, 0, this.pixels.length);
		final TextureFloat copy =
			new TextureFloat(this.floatPrecisionInBits, this.numChannels, this.width, this.height, this.hasAlpha, this.numTextures, dstPixels);
		copy.rgbChannelMode = this.rgbChannelMode;
		copy.alphaChannelMode = this.alphaChannelMode;
		return copy;
	}
	
	@Override
	public void setChannel(final int t, final int x, final int y, final int c, final byte value) {
		// Converts the byte from 0..255 to 0..1 before storing it as a float.
		setChannelFloat(t, x, y, c, unsignedByteToFloat(value));
	}
	
	@Override
	public byte getChannel(final int t, final int x, final int y, final int c) {
		// Clamps the stored float to 0..1 before scaling it to a byte.
		return (byte) floatToUnsignedByte(getChannelFloat(t, x, y, c));
	}
	
	/**
	 * Packs channel c into bits 8*c and alpha into the top byte; colour channels beyond those
	 * stored repeat the last one, so a luminance value L gives L in red, green and blue.
	 */
	@Override
	public int getColor(final int t, final int x, final int y) {
		// Get data
		int color = (this.hasAlpha ? 0 : 0xFF000000);
		// The alpha channel, when present, is always the last stored channel and is excluded from
		// the colour loop.
		final int channels = (this.hasAlpha ? this.numChannels - 1 : this.numChannels);
		int lastValue = 0;
		for(int c = 0; c < channels; c++) {
			lastValue = floatToUnsignedByte(getChannelFloat(t, c, x, y));
			color |= (lastValue << (c << 3));
		}
		// For a one-channel alpha texture the colour loop runs zero times, so lastValue stays 0
		// and red, green and blue come out 0.
		for(int c = channels; c < 3; c++)
			color |= (lastValue << (c << 3));
		if(this.hasAlpha)
			color |= (floatToUnsignedByte(getChannelFloat(t, this.numChannels - 1, x, y)) << 24);
		return color;
	}
	
	/**
	 * Expands one pixel to four floats, repeating the last read channel into any missing slots
	 * below index 3 and putting alpha, or 1 when there is none, in dst[3].
	 */
	private final void readPixelFloats(final float[] dst, final int t, final int x, final int y) {
		float lastValue = 0.0f;
		for(int c = 0; c < this.numChannels; c++) {
			lastValue = getChannelFloat(t, c, x, y);
			dst[c] = lastValue;
		}
		for(int c = numChannels; c < 3; c++)
			dst[c] = lastValue;
		if(this.hasAlpha)
			dst[3] = getChannelFloat(t, this.numChannels - 1, x, y);
		else
			dst[3] = 1.0f;
	}
	
	@Override
	public void setColor(final int t, final int x, final int y, final int color) {
		// Set data
		final int channels = (this.hasAlpha ? this.numChannels - 1 : this.numChannels);
		for(int c = 0; c < channels; c++)
			setChannelFloat(t, c, x, y, unsignedByteToFloat((byte) (color >> (c << 3))));
		if(this.hasAlpha)
			setChannelFloat(t, this.numChannels - 1, x, y, unsignedByteToFloat((byte) (color >> 24)));
	}
	
	/**
	 * Counterpart of readPixelFloats used by the horizontal flip, taking the alpha from src[3]
	 * when the texture has one.
	 */
	private final void writePixelFloats(final int t, final int x, final int y, final float[] src) {
		for(int c = 0; c < this.numChannels; c++)
			setChannelFloat(t, c, x, y, src[c]);
		if(this.hasAlpha)
			setChannelFloat(t, this.numChannels - 1, x, y, src[3]);
	}
	
	@Override
	public int getDataType() {
		if(this.floatPrecisionInBits == 32)
			return IGL.GL_FLOAT;
		else
			return IGL.GL_HALF_FLOAT;
	}
	
	@Override
	public int getFormat() {
		// Two channels are treated as luminance plus alpha and one channel as alpha or luminance
		// according to hasAlpha.
		switch(this.numChannels) {
			case 4:
				return IGL.GL_RGBA;
			case 3:
				return IGL.GL_RGB;
			case 2:
				return IGL.GL_LUMINANCE_ALPHA;
			case 1:
				return (hasAlpha() ? IGL.GL_ALPHA : IGL.GL_LUMINANCE);
		}
		// Not reached for instances built through the constructors, which limit channels to 1..4.
		return 0;
	}
	
	@Override
	public int getInternalFormat(final IGL GL, final int quality) {
		// The same channel mapping as getFormat, picking the 32-bit or 16-bit float variant; the
		// GL and quality arguments are not used.
		if(this.floatPrecisionInBits == 32) switch(this.numChannels) {
			case 1:
				return (hasAlpha() ? IGL.GL_ALPHA32F : IGL.GL_LUMINANCE32F);
			case 2:
				return IGL.GL_LUMINANCE_ALPHA32F;
			case 3:
				return IGL.GL_RGB32F;
			case 4:
				return IGL.GL_RGBA32F;
		}
		else switch(this.numChannels) {
			case 1:
				return (hasAlpha() ? IGL.GL_ALPHA16F : IGL.GL_LUMINANCE16F);
			case 2:
				return IGL.GL_LUMINANCE_ALPHA16F;
			case 3:
				return IGL.GL_RGB16F;
			case 4:
				return IGL.GL_RGBA16F;
		}
		return 0;
	}
	
	@Override
	public final void flip(final boolean horizontal, final boolean vertical) {
		// Returns early so no scratch buffers are allocated when nothing changes.
		if((horizontal == false) && (vertical == false)) return;
		// Two one-row buffers allow a swap without overwriting either row before it has been
		// copied.
		final byte[] temp = new byte[this.width * this.numChannels * (this.floatPrecisionInBits / 8)];
		final byte[] row = new byte[this.width * this.numChannels * (this.floatPrecisionInBits / 8)];
		final float[] pixel1 = new float[4], pixel2 = new float[4];
		for(int t = 0; t < this.numTextures; t++) {
			// Horizontal flip
			if(horizontal) {
				// Swaps columns x and width-1-x for the left half only; with an odd width the
				// middle column maps onto itself and is left untouched.
				final int widthD2 = this.width / 2;
				for(int y = 0; y < this.height; y++)
					for(int x = 0; x < widthD2; x++) {
						final int x2 = (this.width - 1) - x;
						// Both pixels are read before either is written, otherwise the second read
						// would see the first write.
						readPixelFloats(pixel1, t, x, y);
						readPixelFloats(pixel2, t, x2, y);
						writePixelFloats(t, x, y, pixel2);
						writePixelFloats(t, x2, y, pixel1);
					}
			}
			// Vertical flip
			if(vertical) {
				// Swaps whole rows as raw bytes, so no float conversion takes place; rows gauche
				// and droite meet in the middle and an odd middle row is left alone.
				final int heightD2 = this.height / 2;
				for(int gauche = 0; gauche < heightD2; gauche++) {
					final int droite = (this.height - 1) - gauche;
					// Copy row gauche into temp
					copyRowFromPixels(t, gauche, temp);
					// Copy row droite into row
					copyRowFromPixels(t, droite, row);
					// Copy temp back into pixels droite
					copyRowToPixels(t, droite, temp);
					// Copy row back into pixels gauche
					copyRowToPixels(t, gauche, row);
				}
			}
		}
	}
	
	private final void copyRowFromPixels(final int t, final int y, final byte[] dst) {
		final int rowSize = this.width * this.numChannels * (this.floatPrecisionInBits / 8);
		// Channel 0 of pixel (0, y) is the first byte of row y in layer t.
		final int offsetGauche = getPixelOffset(t, 0, 0, y);
		System.arraycopy(this.pixels, offsetGauche, dst, 0, rowSize);
	}
	
	private final void copyRowToPixels(final int t, final int y, final byte[] src) {
		final int rowSize = this.width * this.numChannels * (this.floatPrecisionInBits / 8);
		final int offsetGauche = getPixelOffset(t, 0, 0, y);
		System.arraycopy(src, 0, this.pixels, offsetGauche, rowSize);
	}
	
	/**
	 * Clamps to 0..1 and truncates, so 1.0 gives 255 and 0.5 gives 127.
	 */
	static private final int floatToUnsignedByte(final float color) {
		return ((int) (MathFunc.clamp(color, 0.0f, 1.0f) * 255.0f)) & 0xFF;
	}
	
	static private final float unsignedByteToFloat(final byte c) {
		// Masks to read the byte as unsigned, so (byte) 0xFF gives 1.0 and 128 gives about 0.502.
		return (c & 0xFF) / 255.0f;
	}
	
	/**
	 * Decodes an IEEE half: a zero exponent field returns 0, so subnormals decode as zero, and
	 * other fields decode as sign * 2^(e-15) * (1 + f/1024); for example 0x3C00 has e = 15 and f =
	 * 0 and gives 1.0.
	 */
	static private final float halfToFloat(final int bytes) {
		final int s = (bytes >> 15) & 0x1;
		final int e = (bytes >> 10) & 0x1F;
		final int f = bytes & 0x3FF;
		if(e == 0) return 0;
		return (s == 1 ? -1 : 1) * MathFunc.pow(2.0f, e - 15) * (1.0f + (f / 1024.0f));
	}
	
	private float getChannelFloat(final int t, final int c, final int x, final int y) {
		final int byteOffset = getPixelOffset(t, c, x, y);
		float result;
		// Get data
		if(this.floatPrecisionInBits == 32) result =
			Float.intBitsToFloat((pixels[byteOffset] & 0xFF) | ((pixels[byteOffset + 1] & 0xFF) << 8) | ((pixels[byteOffset + 2] & 0xFF) << 16) | ((pixels[byteOffset + 3] & 0xFF) << 24));
		else result = halfToFloat((pixels[byteOffset] & 0xFF) | ((pixels[byteOffset + 1] & 0xFF) << 8));
		return result;
	}
	
	private void setChannelFloat(final int t, final int c, final int x, final int y, final float value) {
		final int byteOffset = getPixelOffset(t, c, x, y);
		// Set data
		if(this.floatPrecisionInBits == 32) {
			final int bits = Float.floatToIntBits(value);
			this.pixels[byteOffset] = (byte) bits;
			this.pixels[byteOffset + 1] = (byte) (bits >> 8);
			this.pixels[byteOffset + 2] = (byte) (bits >> 16);
			this.pixels[byteOffset + 3] = (byte) (bits >> 24);
		} else {
			// Re-biases the float exponent from 127 to 15, clamps it to 0..31 and keeps the top 10
			// mantissa bits; for 1.0f (0x3F800000), e = 0 and f = 0 give 0x3C00, and 0.5f gives
			// 0x3800.
			final int bits = Float.floatToIntBits(value);
			final int s = ((bits & 0x80000000) >>> 31) & 0x1;
			final int e = ((bits & 0x7F800000) >>> 23) - 127;
			final int f = (bits & 0x007FFFFF) >>> 13;
			// A value below about 2^-14 clamps to exponent 0, which halfToFloat reads back as 0;
			// large values clamp to exponent 31 with their mantissa unchanged.
			final int halfBits = (s << 15) | ((MathFunc.clamp(e + 15, 0, (1 << 5) - 1) & ((1 << 5) - 1)) << 10) | (f & ((1 << 10) - 1));
			this.pixels[byteOffset] = (byte) halfBits;
			this.pixels[byteOffset + 1] = (byte) (halfBits >> 8);
		}
	}
	
	private int getPixelOffset(final int t, final int c, final int x, final int y) {
		// For width 4, height 2, 3 channels and 16 bits, t=1, c=2, x=1, y=1 gives (24 + 3*5 + 2) *
		// 2 = 82.
		return ((this.width * this.height * this.numChannels * t) + (this.numChannels * (x + y * this.width) + c)) * (this.floatPrecisionInBits / 8);
	}
	
	@Override
	public final int getSizeInBytes() {
		// Size of one layer only, not of the whole array.
		return this.width * this.height * this.numChannels * (this.floatPrecisionInBits / 8);
	}
	
	@Override
	public final void getData(final int t, final ByteBuffer buffer) {
		final int size = this.width * this.height * this.numChannels * (this.floatPrecisionInBits / 8);
		final int offset = size * t;
		final int pos = buffer.position();
		buffer.put(this.pixels, offset, size);
		buffer.position(pos);
	}
	
	@Override
	public final int getWidth() {
		return this.width;
	}
	
	@Override
	public final int getHeight() {
		return this.height;
	}
	
	@Override
	public final int getNumChannels() {
		return this.numChannels;
	}
	
	@Override
	public final int getNumLevels() {
		// No mipmap levels are stored; the extra layers are counted by getNumTextures.
		return 1;
	}
	
	@Override
	public final int getNumTextures() {
		return this.numTextures;
	}
	
	@Override
	public final boolean hasAlpha() {
		return this.hasAlpha;
	}
	
	@Override
	public byte[] getTexels() {
		// Returns the backing array itself, so writes by the caller change this texture.
		return this.pixels;
	}
	
	public final int getFloatPrecisionInBits() {
		return this.floatPrecisionInBits;
	}
	
	@Override
	public final TextureID.RgbChannelMode getRgbChannelMode(final int t) {
		// Computed once from layer t and cached, so later calls for a different layer return the
		// first result until setChannelMode replaces it.
		if(this.rgbChannelMode == null) this.rgbChannelMode = TextureByte.getRgbChannelMode(this, t);
		return this.rgbChannelMode;
	}
	
	@Override
	public final TextureID.AlphaChannelMode getAlphaChannelMode(final int t) {
		if(this.alphaChannelMode == null) this.alphaChannelMode = TextureByte.getAlphaChannelMode(this, t);
		return this.alphaChannelMode;
	}
	
	@Override
	public final void setChannelMode(final TextureID.RgbChannelMode rgbChannelMode, final TextureID.AlphaChannelMode alphaChannelMode) {
		this.rgbChannelMode = rgbChannelMode;
		this.alphaChannelMode = alphaChannelMode;
	}
	
	/**
	 * Copies layer z1 of src into layer z0 of dst pixel by pixel over dst's size, through an RGBA
	 * intermediate, so the channel layouts may differ; the sizes and layer indices are not
	 * checked, so src must be at least as large as dst.
	 */
	public static final void copyUnsafe(final TextureFloat dst, final int z0, final TextureFloat src, final int z1) {
		final int dstWidth = dst.getWidth(), dstHeight = dst.getHeight();
		final int srcChannels = (src.hasAlpha ? src.numChannels - 1 : src.numChannels), dstChannels = (dst.hasAlpha ? dst.numChannels - 1 : dst.numChannels);
		final float[] rgba = new float[4];
		// Set once outside the loop and only overwritten when src has alpha, so an alpha-less
		// source writes opaque alpha.
		rgba[3] = 1.0f;
		for(int y = 0; y < dstHeight; y++)
			for(int x = 0; x < dstWidth; x++) {
				float lastValue = 0.0f;
				for(int c = 0; c < srcChannels; c++) {
					lastValue = src.getChannelFloat(z1, c, x, y);
					rgba[c] = lastValue;
				}
				for(int c = srcChannels; c < 3; c++)
					rgba[c] = lastValue;
				if(src.hasAlpha) rgba[3] = src.getChannelFloat(z1, src.numChannels - 1, x, y);
				for(int c = 0; c < dstChannels; c++)
					dst.setChannelFloat(z0, c, x, y, rgba[c]);
				if(dst.hasAlpha) dst.setChannelFloat(z0, dst.numChannels - 1, x, y, rgba[3]);
			}
	}
	
	/**
	 * Box filter: each destination pixel averages the source pixels in its scaled footprint
	 * [x*ratio, (x+1)*ratio), for example source width 5 to width 2 gives ratio 2.5 and columns
	 * 0-1, then 2-4.
	 */
	public static final void resizeUnsafe(final TextureFloat dst, final int z0, final TextureFloat src, final int z1) {
		final int widthSrc = src.getWidth(), heightSrc = src.getHeight();
		final int widthDst = dst.getWidth(), heightDst = dst.getHeight();
		
		final int srcColorChannels = (src.hasAlpha ? src.numChannels - 1 : src.numChannels);
		final int dstColorChannels = (dst.hasAlpha ? dst.numChannels - 1 : dst.numChannels);
		final float ratioX = widthSrc / (float) widthDst;
		final float ratioY = heightSrc / (float) heightDst;
		
		final float[] finalColor = new float[4];
		for(int y = 0; y < heightDst; y++)
			for(int x = 0; x < widthDst; x++) {
				// When upscaling the footprint can be empty, for example width 2 to 4 gives ratio
				// 0.5 and x=0 covers columns 0 to 0, so count stays 0.
				final int xLower = (int) (x * ratioX);
				final int xHigher = (int) ((x + 1) * ratioX);
				final int yLower = (int) (y * ratioY);
				final int yHigher = (int) ((y + 1) * ratioY);
				// Reset accumulator
				for(int c = 0; c < 4; c++)
					finalColor[c] = 0.0f;
				// Mean of pixel
				int count = 0;
				for(int yS = yLower; yS < yHigher; yS++)
					for(int xS = xLower; xS < xHigher; xS++) {
						float lastValue = 0.0f;
						for(int c = 0; c < srcColorChannels; c++) {
							lastValue = src.getChannelFloat(z1, c, xS, yS);
							finalColor[c] += lastValue;
						}
						for(int c = srcColorChannels; c < 3; c++)
							finalColor[c] += lastValue;
						finalColor[3] += (src.hasAlpha ? src.getChannelFloat(z1, src.numChannels - 1, xS, yS) : 1.0f);
						count++;
					}
				// Partial pixel
				if(count == 0) {
					float lastValue = 0.0f;
					for(int c = 0; c < srcColorChannels; c++) {
						lastValue = src.getChannelFloat(z1, c, xLower, yLower);
						finalColor[c] = lastValue;
					}
					for(int c = srcColorChannels; c < 3; c++)
						finalColor[c] = lastValue;
					finalColor[3] = (src.hasAlpha ? src.getChannelFloat(z1, src.numChannels - 1, xLower, yLower) : 1.0f);
				}
				// Average
				else {
					for(int c = 0; c < 4; c++)
						finalColor[c] /= count;
				}
				// Set pixel
				for(int c = 0; c < dstColorChannels; c++)
					dst.setChannelFloat(z0, c, x, y, finalColor[c]);
				if(dst.hasAlpha) dst.setChannelFloat(z0, dst.numChannels - 1, x, y, finalColor[3]);
			}
	}
	
	/**
	 * Halves layer z1 of src into layer z0 of dst by averaging each 2x2 block, reading src bytes
	 * directly; src must be exactly twice dst's width and share its channel count, since the
	 * offsets use dst's channels and src's precision.
	 */
	public static final void divideByTwoUnsafe(final TextureFloat dst, final int z0, final TextureFloat src, final int z1) {
		final int dstWidth = dst.width, dstHeight = dst.height;
		final int src_x4 = 2 * dstWidth;
		final int channels = dst.numChannels;
		final int bytesPerChannels = src.floatPrecisionInBits / 8;
		final int pixelOffset = channels * bytesPerChannels;
		// Lower mipmap from src
		final byte[] srcData = src.pixels;
		final int offset = src.getPixelOffset(z1, 0, 0, 0);
		// Despite its name, dstOffset walks the source array, starting at layer z1.
		int o1, o2, o3, o4, dstOffset = offset, c;
		float p1, p2, p3, p4, average;
		for(int y = 0; y < dstHeight; y++) {
			for(int x = 0; x < dstWidth; x++) {
				o1 = dstOffset;
				o2 = dstOffset + pixelOffset;
				// One source row holds 2*dstWidth pixels, so o3 and o4 are the same two pixels in
				// the row below; for 4 channels at 32 bits that is 16 * 4 = 64 bytes further on.
				o3 = dstOffset + pixelOffset * src_x4;
				o4 = dstOffset + pixelOffset * src_x4 + pixelOffset;
				// RGB ->AVG+ channel
				for(c = 0; c < channels; c++) {
					if(src.floatPrecisionInBits == 32) {
						p1 =
							Float.intBitsToFloat((srcData[o1] & 0xFF) | ((srcData[o1 + 1] & 0xFF) << 8) | ((srcData[o1 + 2] & 0xFF) << 16) | ((srcData[o1 + 3] & 0xFF) << 24));
						p2 =
							Float.intBitsToFloat((srcData[o2] & 0xFF) | ((srcData[o2 + 1] & 0xFF) << 8) | ((srcData[o2 + 2] & 0xFF) << 16) | ((srcData[o2 + 3] & 0xFF) << 24));
						p3 =
							Float.intBitsToFloat((srcData[o3] & 0xFF) | ((srcData[o3 + 1] & 0xFF) << 8) | ((srcData[o3 + 2] & 0xFF) << 16) | ((srcData[o3 + 3] & 0xFF) << 24));
						p4 =
							Float.intBitsToFloat((srcData[o4] & 0xFF) | ((srcData[o4 + 1] & 0xFF) << 8) | ((srcData[o4 + 2] & 0xFF) << 16) | ((srcData[o4 + 3] & 0xFF) << 24));
					} else {
						p1 = halfToFloat((srcData[o1] & 0xFF) | ((srcData[o1 + 1] & 0xFF) << 8));
						p2 = halfToFloat((srcData[o2] & 0xFF) | ((srcData[o2 + 1] & 0xFF) << 8));
						p3 = halfToFloat((srcData[o3] & 0xFF) | ((srcData[o3 + 1] & 0xFF) << 8));
						p4 = halfToFloat((srcData[o4] & 0xFF) | ((srcData[o4 + 1] & 0xFF) << 8));
					}
					average = (p1 + p2 + p3 + p4) / 4.0f;
					dst.setChannelFloat(z0, c, x, y, average);
					o1 += bytesPerChannels;
					o2 += bytesPerChannels;
					o3 += bytesPerChannels;
					o4 += bytesPerChannels;
				}
				// Each destination pixel consumes two source pixels horizontally.
				dstOffset += pixelOffset * 2;
			}
			// The pixel loop has already crossed one source row, so this skips the second row of
			// the 2x2 blocks.
			dstOffset += pixelOffset * src_x4;
		}
	}
}

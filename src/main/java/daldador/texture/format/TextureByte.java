/*
 * Holds uncompressed 8-bit texels for one or more same-sized layers in a single array, stored
 * layer after layer, row by row, with the channels of each pixel interleaved. texelIndex maps a
 * layer, channel and position to an array offset, and the per-texel accessors, row copies and
 * halving routine all build on that layout. getColor and setColor pack a pixel into an int with
 * the first channel in the low byte and alpha in the top byte; flip and the static channel-mode
 * scans work through them. Channel-mode results are cached in fields after the first query and
 * copied by clone.
 */
package daldador.texture.format;

import java.nio.ByteBuffer;

import daldador.opengl.IGL;
import daldador.texture.ITexture;
import daldador.texture.TextureID;

import static daldador.opengl.IGL.*;

/**
 * Texture format uncompressed
 */
public class TextureByte implements ITexture
{
    private final int       width;
    private final int       height;
    private final int       numChannels;
    private final boolean   alphaEnabled;
    private final int       numTextures;
    
    /**
     * Not copied from the constructor argument, so the caller's array and this texture share
     * storage; getTexels hands out the same array.
     */
    private final byte[] texels;
    
    // Cache
    protected TextureID.RgbChannelMode   rgbChannelMode;
    /**
     * Both modes start null and are filled by the first getRgbChannelMode or getAlphaChannelMode
     * call; setChannelMode overwrites them.
     */
    protected TextureID.AlphaChannelMode alphaChannelMode;
    
    public TextureByte(final int numChannels, final int width, final int height)
    {
        this(numChannels, width, height, false, 1);
    }
    
    public TextureByte(final int numChannels, final int width, final int height, final boolean alphaEnabled, final int numTextures)
    {
        // Allocates a zeroed array of width*height*numChannels*numTextures bytes; for example, 4x4
        // RGBA with 2 layers gives 128 bytes.
        this(numChannels, width, height, alphaEnabled, numTextures, new byte[width * height * numChannels * numTextures]);
    }
    
    public TextureByte(final int numChannels, final int width, final int height, final byte[] pixels)
    {
        this(numChannels, width, height, false, 1, pixels);
    }
    
    public TextureByte(final int numChannels, final int width, final int height, final boolean alphaEnabled, final int numTextures, final byte[] pixels)
    {
        if(width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid size: " + width + "x" + height);
        if(numChannels <= 0 || numChannels > 4) throw new IllegalArgumentException("Invalid number of channels: " + numChannels);
        // The length must match exactly; for example, 2x2 with 3 channels and 1 layer needs 12
        // bytes. This match is what ties the array to the declared layer count.
        if(pixels.length != width * height * numChannels * numTextures) throw new IllegalArgumentException("Invalid data: " + pixels.length + " != " + (width * height * numChannels * numTextures));
        
        this.width = width;
        this.height = height;
        this.numChannels = numChannels;
        // Always true for 2 and 4 channels and always false for 3; for 1 channel it follows the
        // flag. It decides whether the last channel is read as alpha.
        this.alphaEnabled = (numChannels == 4 || numChannels == 2) || (numChannels == 1 && alphaEnabled);
        this.numTextures = numTextures;
        
        this.texels = pixels;
    }
    
    /**
     * Deep-copies the texels, unlike the array-taking constructor, and keeps whatever channel
     * modes are cached, which may still be null.
     */
    public final TextureByte clone()
    {
        final byte[] texels = new byte[this.texels.length];
        System.arraycopy(this.texels, 0, texels, 0, this.texels.length);
        
        final TextureByte texture = new TextureByte(numChannels, width, height, alphaEnabled, numTextures, texels);
        texture.rgbChannelMode = rgbChannelMode;
        texture.alphaChannelMode = alphaChannelMode;
        
        return texture;
    }
    
    /** @param channel in range 0.. numChannels-1 */
    public final void setChannel(final int texture, final int channel, final int x, final int y, final byte value)
    {
        final int index = texelIndex(texture, channel, x, y);
        texels[index] = value;
    }
    
    /** @param channel in range 0.. numChannels-1 */
    public final byte getChannel(final int texture, final int channel, final int x, final int y)
    {
        final int index = texelIndex(texture, channel, x, y);
        return texels[index];
    }
    
    /**
     * Packs channel 0 into bits 0-7, channel 1 into 8-15, channel 2 into 16-23 and alpha into
     * 24-31, setting alpha to 0xFF when the texture has none.
     */
    public final int getColor(final int texture, final int x, final int y)
    {
        int index = texelIndex(texture, 0, x, y);
        
        int color = 0, value = 0;
        final boolean hasAlpha = hasAlpha();
        color = (hasAlpha) ? 0 : 0xFF000000;
        
        final int numChannels = (hasAlpha) ? (this.numChannels - 1) : this.numChannels;
        for(int channel=0; channel<numChannels; channel++)
        {
            value = texels[index++] & 0x0FF;
            color |= value << (channel << 3);
        }
        // Missing colour channels repeat the last colour byte read, so a 1-channel luminance value
        // 0x40 becomes 0xFF404040. A 1-channel alpha texture has no colour channels, so value
        // stays 0 and an alpha byte 0xAA gives 0xAA000000.
        for(int channel=numChannels; channel<3; channel++) color |= value << (channel << 3);
        if(hasAlpha) color |= (texels[index] & 0x0FF) << 24;
        
        return color;
    }
    
    /**
     * Reverse of getColor: it writes the low bytes of color to the colour channels and the top
     * byte to alpha. Bytes for channels the texture lacks are dropped, so a 1-channel luminance
     * texture keeps only bits 0-7.
     */
    public final void setColor(final int texture, final int x, final int y, final int color)
    {
        int index = texelIndex(texture, 0, x, y);
        
        final int numChannels;
        final boolean hasAlpha = hasAlpha();
        numChannels = (hasAlpha) ? (this.numChannels - 1) : this.numChannels;
        for(int channel=0; channel<numChannels; channel++) texels[index++] = (byte)(color >> (channel << 3));
        if(hasAlpha) texels[index] = (byte)(color >> 24);
    }
    
    public final void flip(boolean horizontal, boolean vertical)
    {
        if(horizontal || vertical)
        {
            final int rowBytes = width * numChannels;
            final byte[] data1 = new byte[rowBytes];
            final byte[] data2 = new byte[rowBytes];
            
            for(int texture=0; texture<numTextures; ++texture)
            {
                // Flip horizontal
                if(horizontal)
                {
                    for(int y=0; y<height; ++y)
                    {
                        // Only the left half is visited, and each pixel swaps with its mirror;
                        // with an odd width the middle column stays put. The round trip through
                        // getColor and setColor preserves every layout, because setColor drops
                        // only the bytes that getColor filled in.
                        for(int x=0; x<width/2; ++x)
                        {
                            final int x_flipped = (width - 1) - x;
                            
                            final int color1 = getColor(texture, x, y);
                            final int color2 = getColor(texture, x_flipped, y);
                            
                            setColor(texture, x, y, color2);
                            setColor(texture, x_flipped, y, color1);
                        }
                    }
                }
                
                // Flip vertical
                if(vertical)
                {
                    for(int y=0; y<height/2; ++y)
                    {
                        final int y_flipped = (height - 1) - y;
                        
                        // Both rows are read into the buffers before either is written, so neither
                        // is lost; the middle row of an odd height is left alone.
                        readRow(texture, y, data1);
                        readRow(texture, y_flipped, data2);
                        writeRow(texture, y_flipped, data1);
                        writeRow(texture, y, data2);
                    }
                }
            }
        }
    }
    
    private final void readRow(final int texture, final int row, final byte[] data)
    {
        final int rowBytes = width * numChannels;
        final int leftIndex = texelIndex(texture, 0, 0, row);
        System.arraycopy(texels, leftIndex, data, 0, rowBytes);
    }
    
    private final void writeRow(final int texture, final int row, final byte[] data)
    {
        final int rowBytes = width * numChannels;
        final int leftIndex = texelIndex(texture, 0, 0, row);
        System.arraycopy(data, 0, texels, leftIndex, rowBytes);
    }
    
    /**
     * The offset is layer base plus pixel offset plus channel. For example, with width 4, height
     * 2, 3 channels, layer 1, x 2, y 1 and channel 0: 4*2*3 = 24, plus (2+4)*3 = 18, gives 42.
     */
    private final int texelIndex(final int texture, final int channel, final int x, final int y)
    {
        return (texture * width * height * numChannels) + ((x + y * width) * numChannels) + channel;
    }
    
    public final int getDataType()
    {
        return GL_UNSIGNED_BYTE;
    }
    
    /**
     * The constructor keeps numChannels within 1..4, so the default is not reached; one channel
     * maps to GL_ALPHA or GL_LUMINANCE depending on alphaEnabled.
     */
    public int getFormat()
    {
        switch(numChannels)
        {
            case 1:
                return (alphaEnabled) ? GL_ALPHA : GL_LUMINANCE;
            case 2:
                return GL_LUMINANCE_ALPHA;
            case 3:
                return GL_RGB;
            case 4:
                return GL_RGBA;
            default:
                return 0;
        }
    }
    
    /**
     * level selects a sized format: 8 and 5 give 8-bit formats, except that RGB gives GL_RGB5 for
     * 5; 4 and 2 give 4-bit formats, except that RGBA gives GL_RGBA2 for 2; any other value gives
     * the unsized base format. Every inner branch returns, so the outer cases never fall through.
     */
    public int getInternalFormat(IGL gl, final int level)
    {
        switch(numChannels)
        {
            case 1: if(alphaEnabled)
                    {
                        switch(level)
                        {
                            case 8:
                            case 5:
                                return GL_ALPHA8;
                            case 4:
                            case 2:
                                return GL_ALPHA4;
                            default:
                                return GL_ALPHA;
                        }
                    }
                    else
                    {
                        switch(level)
                        {
                            case 8:
                            case 5:
                                return GL_LUMINANCE8;
                            case 4:
                            case 2:
                                return GL_LUMINANCE4;
                            default:
                                return GL_LUMINANCE;
                        }
                    }
                    
            case 2: switch(level)
                    {
                        case 8:
                        case 5:
                            return GL_LUMINANCE8_ALPHA8;
                        case 4:
                        case 2:
                            return GL_LUMINANCE4_ALPHA4;
                        default:
                            return GL_LUMINANCE_ALPHA;
                    }
                    
            case 3: switch(level)
                    {
                        case 8:
                            return GL_RGB8;
                        case 5:
                            return GL_RGB5;
                        case 4:
                        case 2:
                            return GL_RGB4;
                        default:
                            return GL_RGB;
                    }
                    
            case 4: switch(level)
                    {
                        case 8:
                        case 5:
                            return GL_RGBA8;
                        case 4:
                            return GL_RGBA4;
                        case 2:
                            return GL_RGBA2;
                        default:
                            return GL_RGBA;
                    }
                    
            default:
                return 0;
        }
    }
    
    public final int getSizeInBytes()
    {
        return width * height * numChannels;
    }
    
    /**
     * Copies only the chosen layer, starting at texture*width*height*numChannels, into dest at its
     * current position, then restores that position so the caller reads from where it began. dest
     * needs that many bytes remaining, or ByteBuffer.put throws.
     */
    public final void getData(final int texture, final ByteBuffer dest)
    {
        final int size = width * height * numChannels;
        final int offset = texture * size;
        
        final int pos = dest.position();
        dest.put(texels, offset, size);
        dest.position(pos);
    }
    
    public final int getWidth()
    {
        return width;
    }
    
    public final int getHeight()
    {
        return height;
    }
    
    public final int getNumChannels()
    {
        return numChannels;
    }
    
    public final int getNumLevels()
    {
        return 1;
    }
    
    public final int getNumTextures()
    {
        return numTextures;
    }
    
    public final boolean hasAlpha()
    {
        return alphaEnabled;
    }
    
    public final byte[] getTexels()
    {
        return texels;
    }
    
    /**
     * The threshold is only used on the first computation; later calls return the cached mode
     * whatever threshold they pass, until setChannelMode replaces it.
     */
    public final TextureID.RgbChannelMode getRgbChannelMode(final int threshold)
    {
        if(rgbChannelMode == null) rgbChannelMode = getRgbChannelMode(this, threshold);
        return rgbChannelMode;
    }
    
    public final TextureID.AlphaChannelMode getAlphaChannelMode(final int threshold)
    {
        if(alphaChannelMode == null) alphaChannelMode = getAlphaChannelMode(this, threshold);
        return alphaChannelMode;
    }
    
    /**
     * Passing null for either mode makes its next getter recompute it from the texels.
     */
    public final void setChannelMode(final TextureID.RgbChannelMode rgbChannelMode, final TextureID.AlphaChannelMode alphaChannelMode)
    {
        this.rgbChannelMode = rgbChannelMode;
        this.alphaChannelMode = alphaChannelMode;
    }
    
    /**
     * Checks layer 0 only. A pixel counts as black or white when every colour channel snaps to the
     * same extreme: a value at most threshold becomes 0, and one at least 255-threshold becomes
     * 255. With threshold 16, (10, 5, 0) passes as black, while (10, 250, 10), or any first
     * channel of 128, returns Rgb at once.
     */
    public static final TextureID.RgbChannelMode getRgbChannelMode(final ITexture texture, final int threshold)
    {
        final int numChannels = (texture.hasAlpha()) ? texture.getNumChannels()-1 : texture.getNumChannels();
        if(numChannels == 0) return TextureID.RgbChannelMode.No;
        
        final int width = texture.getWidth();
        final int height = texture.getHeight();
        
        final int zeroThreshold = threshold;
        final int oneThreshold = 0x0FF - threshold;
        
        int x, y, channel;
        int color, expect, value;
        for(y=0; y<height; y++)
        {
            for(x=0; x<width; x++)
            {
                color = texture.getColor(0, x, y);
                
                value = color & 0x0FF;
                // -1 marks a first channel in the middle band, which already rules out
                // black-and-white; later channels keep their raw middle values, which can never
                // equal 0 or 255.
                expect = (value <= zeroThreshold) ? 0 : ((value >= oneThreshold) ? 0x0FF : -1);
                if(expect == -1) return TextureID.RgbChannelMode.Rgb;
                
                for(channel=1; channel<numChannels; channel++)
                {
                    value = (color >> (channel << 3)) & 0x0FF;
                    value = (value <= zeroThreshold) ? 0 : ((value >= oneThreshold) ? 0x0FF : value);
                    if(expect != value) return TextureID.RgbChannelMode.Rgb;
                }
            }
        }
        return TextureID.RgbChannelMode.BlackWhite;
    }
    
    /**
     * Reads the last channel of layer 0 as alpha. Values at most threshold count as transparent,
     * values at least 255-threshold count as opaque, and any value between returns AlphaBlend
     * immediately. With threshold 8, alphas of only 0 and 255 give AlphaTest, an all-255 image
     * gives No, and a single 128 gives AlphaBlend.
     */
    public static final TextureID.AlphaChannelMode getAlphaChannelMode(final ITexture texture, final int threshold)
    {
        if(!texture.hasAlpha()) return TextureID.AlphaChannelMode.No;
        
        final int width = texture.getWidth();
        final int height = texture.getHeight();
        final int channel = texture.getNumChannels() - 1;
        
        final int zeroThreshold = threshold;
        final int oneThreshold = 0x0FF - threshold;
        
        int hasOpacity_0To1 = 0;
        
        int x, y, value;
        for(y=0; y<height; y++)
        {
            for(x=0; x<width; x++)
            {
                value = texture.getChannel(0, channel, x, y) & 0x0FF;
                
                if(value <= zeroThreshold) hasOpacity_0To1++;
                else if(value < oneThreshold) return TextureID.AlphaChannelMode.AlphaBlend;
            }
        }
        if(hasOpacity_0To1 > 0) return TextureID.AlphaChannelMode.AlphaTest;
        return TextureID.AlphaChannelMode.No;
    }
    
    /**
     * Averages each block of 4 source pixels and writes the result to the destination pixel.
     * Source image must be twice the size of the destination image.
     */
    public static final void divideByTwoUnsafe(final TextureByte dst, final int dstTexture,
                                               final TextureByte src, final int srcTexture)
    {
        // The channel count comes from dst only, so src must share it. Nothing checks the sizes:
        // src needs 2*dst_height rows of 2*dst_width pixels in srcTexture.
        final int dst_width = dst.width;
        final int dst_height = dst.height;
        final int src_width = 2 * dst_width;
        final int numChannels = dst.numChannels;
        
        final byte[] img1 = src.texels;
        final byte[] img2 = dst.texels;
        
        final int src_leftIndex = src.texelIndex(srcTexture, 0, 0, 0);
        final int dst_leftIndex = dst.texelIndex(dstTexture, 0, 0, 0);
        
        int src_left, src_right, src_lower, src_lower_right;
        int dst_index;
        
        src_left = src_leftIndex;
        for(int y=0; y<dst_height; y++)
        {
            for(int x=0; x<dst_width; x++)
            {
                // The 2x2 source square is the pixel at src_left, its right neighbour, and the two
                // pixels one source row below them.
                src_right = src_left+numChannels;
                src_lower = src_left + src_width*numChannels;
                src_lower_right = src_left + src_width*numChannels + numChannels;
                dst_index = dst_leftIndex + (x + y*dst_width)*numChannels;
                
                for(int c=0; c<numChannels; c++)
                {
                    // Integer division truncates, so 1+2+2+2 = 7 gives 1.
                    img2[dst_index+c] = (byte)(((img1[src_left+c] & 0x0FF) +
                                                (img1[src_right+c] & 0x0FF) +
                                                (img1[src_lower+c] & 0x0FF) +
                                                (img1[src_lower_right+c] & 0x0FF)) / 4);
                }
                src_left += 2*numChannels;
            }
            // Each output row consumes two source rows; the inner loop already crossed one, so one
            // more full row is skipped. For example, with dst 2x1, 1 channel and src 4x2, the
            // outputs average offsets 0,1,4,5 and 2,3,6,7; src_left is then 4, and this step moves
            // it to 8.
            src_left += (src_width * numChannels);
        }
    }
}

/*
 * Decodes single pixels from one- or two-channel block-compressed DDS data and picks an OpenGL
 * compressed format for uploading it. The constructor's compression code fixes the layout: 2 gives
 * 16-byte blocks and three channels, and any other value gives 8-byte blocks and one channel.
 * Pixel decoding and format selection both branch on that block size. A pixel lookup finds its 4x4
 * block in the base class's data, copies it and decodes one texel per channel block.
 */
package app.render;

import daldador.opengl.GLApiExt;
import daldador.opengl.IGL;
import daldador.texture.Dds;
import daldador.texture.format.TextureDXT5;

public abstract class DdsBlockTexture extends CompressedTextureBase
{
    /**
     * Read only for 16-byte blocks, where A2XY swaps which decoded block lands in blue and which
     * lands in green.
     */
    protected final Dds.DdsSwizzling swizzling;

    public DdsBlockTexture(int _width, int _height,
        int compression, int _mipCount, int _numTextures,
        byte[] bytes, Dds.DdsSwizzling _swizzle)
    {
        super(_width, _height, compression == 2 ? 3 : 1,
            _mipCount, _numTextures,
            compression == 2 ? 16 : 8, bytes);

        swizzling = _swizzle;
    }

    @Override
    protected final void swapTileRGB(byte[] data, int index, int rows)
    {
        // Both tile hooks apply the same row reversal to the block.
        reorderAlphaBytes(data, index, rows);
    }

    @Override
    protected final void swapTileA(byte[] data, int index, int rows)
    {
        reorderAlphaBytes(data, index, rows);
    }

    /**
     * Reverses the first {@code rows} of the four 12-bit rows of 3-bit indices that follow the two
     * endpoint bytes; the rows below them (a level's padding) stay. DXT5's alpha half uses it too.
     */
    public static void reorderAlphaBytes(byte[] data, int index, int rows)
    {
        index += 2;
        long bits = 0;
        for (int i = 5; i >= 0; i--)
            bits = (bits << 8) | (data[index + i] & 0xFF);
        long flipped = bits;
        for (int r = 0; r < rows; r++)
            flipped = (flipped & ~(0xFFFL << (12 * r))) | (((bits >>> (12 * (rows - 1 - r))) & 0xFFF) << (12 * r));
        for (int i = 0; i < 6; i++)
            data[index + i] = (byte)(flipped >>> (8 * i));
    }

    @Override
    public final int getColor(int face, int mipLevel, int x, int y)
    {
        // Block index within the mip level
        final int blockIndex = ((x / 4) + (y / 4) * ((getLevelWidth(mipLevel) + 3) / 4));

        // Offset to the start of the mip level
        final int mipMapOffset = getOffsetInBytes(face, mipLevel);
        // Blocks per row round up, so at width 10 there are 3 per row. Pixel (5, 6) is then block
        // 1 + 1 * 3 = 4, at 4 * blockSize bytes past the level start.
        final int offset = mipMapOffset + blockIndex * blockSize;

        final byte[] tile = new byte[blockSize];
        System.arraycopy(pixels, offset, tile, 0, blockSize);
        return getColor(tile, x, y);
    }

    @Override
    protected final int getColor(byte[] block, int x, int y)
    {
        int a1, a2, a3;

        // Two-channel blocks decode one texel from the block at byte 0 and one from the block at
        // byte 8, and TextureDXT5.genZ derives red from the pair.
        if (blockSize == 16)
        {
            final int alpha0 = getTileTexel(block, 0, x % 4, y % 4);
            final int alpha1 = getTileTexel(block, 8, x % 4, y % 4);
            a3 = TextureDXT5.genZ(alpha1, alpha0);

            if (swizzling != Dds.DdsSwizzling.A2XY)
            {
                a1 = alpha1;
                a2 = alpha0;
            }
            else
            {
                a1 = alpha0;
                a2 = alpha1;
            }
        }
        else
        {
            // One-channel blocks repeat the value in red, green and blue.
            a1 = a2 = a3 = getTileTexel(block, 0, x % 4, y % 4);
        }

        return 0xFF000000 | ((a3 & 0xFF) << 16) | ((a2 & 0xFF) << 8) | (a1 & 0xFF);
    }

    protected final int getTileTexel(byte[] block, int index, int x, int y)
    {
        // Keeps only the top byte of the decoder's result, as a value in 0..255.
        return (Dds.getTileTexelA_DXT5(block, index, x, y) & 0xFF000000) >>> 24;
    }

    @Override
    public final int getInternalFormat(IGL gl, int mipLevel)
    {
        final boolean is3DcSupported = gl.isSupported(GLApiExt.textureCompressed3dc);
        final boolean isRGTCSupported = gl.isSupported(GLApiExt.textureCompressedRgtc);
        final boolean isLATCSupported = gl.isSupported(GLApiExt.textureCompressedLatc);

        if (blockSize == 16)
        {
            // 3Dc -> RGTC -> LATC

            if (is3DcSupported)
            {
                return IGL.GL_COMPRESSED_LUMINANCE_ALPHA_3DC;
            }
            else if (isRGTCSupported)
            {
                return IGL.GL_COMPRESSED_RED_GREEN_RGTC2;
            }
            else if (isLATCSupported)
            {
                return IGL.GL_COMPRESSED_LUMINANCE_ALPHA_LATC2;
            }
        }
        else
        {
            // RGTC -> LATC (the 3Dc format holds two channels)

            if (isRGTCSupported)
            {
                return IGL.GL_COMPRESSED_RED_RGTC1;
            }
            else if (isLATCSupported)
            {
                return IGL.GL_COMPRESSED_LUMINANCE_LATC1;
            }
        }

        // Formats are tried in the listed order; 0 is returned when none of the extensions is
        // supported.
        return 0;
    }
}

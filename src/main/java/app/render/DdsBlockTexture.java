package app.render;

import daldador.opengl.GLApiExt;
import daldador.opengl.IGL;
import daldador.texture.Dds;
import daldador.texture.format.TextureDXT5;

public abstract class DdsBlockTexture extends CompressedTextureBase
{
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
        reorderAlphaBytes(data, index);
    }

    @Override
    protected final void swapTileA(byte[] data, int index, int rows)
    {
        reorderAlphaBytes(data, index);
    }

    private static void reorderAlphaBytes(byte[] data, int index)
    {
        index += 2;
        final int ab0a13 = data[index] & 0x0F;
        final int ab0a46 = (data[index] & 0xF0) >> 4;
        final int ab0b13 = data[index + 1] & 0x0F;
        final int ab0b46 = (data[index + 1] & 0xF0) >> 4;
        final int ab1a13 = data[index + 2] & 0x0F;
        final int ab1a46 = (data[index + 2] & 0xF0) >> 4;
        final int ab1b13 = data[index + 3] & 0x0F;
        final int ab1b46 = (data[index + 3] & 0xF0) >> 4;
        final int ab2a13 = data[index + 4] & 0x0F;
        final int ab2a46 = (data[index + 4] & 0xF0) >> 4;
        final int ab2b13 = data[index + 5] & 0x0F;
        final int ab2b46 = (data[index + 5] & 0xF0) >> 4;

        data[index] = (byte)(ab2a46 | (ab2b13 << 4));
        data[index + 1] = (byte)(ab2b46 | (ab1b13 << 4));
        data[index + 2] = (byte)(ab1b46 | (ab2a13 << 4));
        data[index + 3] = (byte)(ab0b46 | (ab1a13 << 4));
        data[index + 4] = (byte)(ab1a46 | (ab0a13 << 4));
        data[index + 5] = (byte)(ab0a46 | (ab0b13 << 4));
    }

    @Override
    public final int getColor(int face, int mipLevel, int x, int y)
    {
        // Block index within the mip level
        final int blockIndex = ((x / 4) + (y / 4) * ((getLevelWidth(mipLevel) + 3) / 4));

        // Offset to the start of the mip level
        final int mipMapOffset = getOffsetInBytes(face, mipLevel);
        final int offset = mipMapOffset + blockIndex * blockSize;

        final byte[] tile = new byte[blockSize];
        System.arraycopy(pixels, offset, tile, 0, blockSize);
        return getColor(tile, x, y);
    }

    @Override
    protected final int getColor(byte[] block, int x, int y)
    {
        int a1, a2, a3;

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
            a1 = a2 = a3 = getTileTexel(block, 0, x % 4, y % 4);
        }

        return 0xFF000000 | ((a3 & 0xFF) << 16) | ((a2 & 0xFF) << 8) | (a1 & 0xFF);
    }

    protected final int getTileTexel(byte[] block, int index, int x, int y)
    {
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
                // 3Dc
                return 34871;
            }
            else if (isRGTCSupported)
            {
                // GL_COMPRESSED_RED_GREEN_RGTC2_EXT
                return 36285;
            }
            else if (isLATCSupported)
            {
                // GL_COMPRESSED_LUMINANCE_ALPHA_LATC2_EXT
                return 35954;
            }
        }
        else
        {
            // 3Dc -> RGTC -> LATC

            if (is3DcSupported)
            {
                // 3Dc
                return 34871;
            }
            else if (isRGTCSupported)
            {
                // GL_COMPRESSED_RED_RGTC1_EXT
                return 36283;
            }
            else if (isLATCSupported)
            {
                // GL_COMPRESSED_LUMINANCE_LATC1_EXT
                return 35952;
            }
        }

        return 0;
    }
}

/*
 * Wraps DXT3 compressed data in the DdsTexture base, with alpha always reported as present. It
 * supplies a per-texel alpha lookup, delegated to Dds, and an override that reverses alpha rows
 * within a block, plus the OpenGL S3TC DXT3 internal format.
 */
package daldador.texture.format;

import daldador.opengl.IGL;
import daldador.texture.Dds;

import app.render.DdsTexture;

/**
 * Texture format DXT3
 */
public final class TextureDXT3 extends DdsTexture
{
    public TextureDXT3(final int width, final int height, final int numLevels, final int numTextures, final byte[] pixels)
    {
        super(width, height, 4, numLevels, numTextures, 16, pixels);
    }
    
    public final TextureDXT3 clone()
    {
        final byte[] pixels = new byte[this.pixels.length];
        System.arraycopy(this.pixels, 0, pixels, 0, this.pixels.length);
        
        final TextureDXT3 texture = new TextureDXT3(width, height, numLevels, numTextures, pixels);
        texture.rgbChannelMode = rgbChannelMode;
        texture.alphaChannelMode = alphaChannelMode;
        
        return texture;
    }
    
    protected final int getTileTexelA(final byte[] data, final int leftIndexStart, final int x, final int y)
    {
        return Dds.getTileTexelA_DXT3(data, leftIndexStart, x, y);
    }
    
    /**
     * In DXT3 each 2-byte group holds one row of four 4-bit alphas. This reverses the first {@code rows}
     * groups (bytes 0-1 with 6-7 and 2-3 with 4-5 for a whole block); a level's padding rows stay.
     */
    @Override
    protected final void swapTileA(final byte[] data, final int leftIndexStart, final int rows)
    {
        byte tmp0, tmp1, tmp2, tmp3;
        // The byte pairs are swapped from both ends inward. With rows 4, it swaps 0-1 with 6-7,
        // then 2-3 with 4-5; with rows 3, it swaps 0-1 with 4-5 and leaves 2-3; with rows 2, it
        // swaps 0-1 with 2-3; with rows 1, the loop does not run.
        for(int i=0; i<rows-1; i+=2)
        {
            tmp0 = data[leftIndexStart + i];
            tmp1 = data[leftIndexStart + i + 1];
            tmp2 = data[leftIndexStart + (2*rows - 2 - i)];
            tmp3 = data[leftIndexStart + (2*rows - 1 - i)];
            data[leftIndexStart + i]         = tmp2;
            data[leftIndexStart + i + 1]     = tmp3;
            data[leftIndexStart + (2*rows - 2 - i)]   = tmp0;
            data[leftIndexStart + (2*rows - 1 - i)]       = tmp1;
        }
    }
    
    public final int getInternalFormat(final IGL gl, final int level)
    {
        return IGL.GL_COMPRESSED_RGBA_S3TC_DXT3;
    }
    
    public final boolean hasAlpha()
    {
        return true;
    }
}

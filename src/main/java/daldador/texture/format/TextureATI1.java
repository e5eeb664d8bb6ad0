/*
 * Wraps ATI1 block data in the shared DDS block-texture base, always with no swizzling, and
 * supports copying through clone.
 */
package daldador.texture.format;

import daldador.texture.Dds;

import app.render.DdsBlockTexture;

/**
 * Texture format ATI1
 */
public final class TextureATI1 extends DdsBlockTexture
{
    public TextureATI1(final int width, final int height, final int numLevels, final int numTextures, final byte[] pixels)
    {
        super(width, height, 1, numLevels, numTextures, pixels, Dds.DdsSwizzling.NoSwizzling);
    }
    
    /**
     * Duplicates the pixel array so edits to either copy stay separate, and carries over the
     * stored channel modes so the copy keeps them.
     */
    public final TextureATI1 clone()
    {
        final byte[] pixels = new byte[this.pixels.length];
        System.arraycopy(this.pixels, 0, pixels, 0, this.pixels.length);
        
        final TextureATI1 texture = new TextureATI1(width, height, numLevels, numTextures, pixels);
        texture.rgbChannelMode = rgbChannelMode;
        texture.alphaChannelMode = alphaChannelMode;
        
        return texture;
    }
}

/*
 * Wraps ATI2 block data in the shared DDS block-texture base. It accepts a swizzling only if
 * TextureUtils approves it for ATI2, and exposes that swizzling and a copying clone.
 */
package daldador.texture.format;

import daldador.texture.Dds;
import daldador.texture.TextureUtils;

import app.render.DdsBlockTexture;

/**
 * Texture format ATI2
 */
public final class TextureATI2 extends DdsBlockTexture
{
    public TextureATI2(final int width, final int height, final int numLevels, final int numTextures, final byte[] pixels, final Dds.DdsSwizzling swizzling)
    {
        super(width, height, 2, numLevels, numTextures, pixels, swizzling);
        
        // Java requires the super call first, so this check runs after the base has been built; a
        // rejected swizzling still throws before the object reaches the caller.
        if(!TextureUtils.isValidSwizzling(Dds.DdsFormat.ATI2, swizzling)) throw new IllegalArgumentException("Invalid swizzling: " + swizzling);
    }
    
    public final TextureATI2 clone()
    {
        final byte[] pixels = new byte[this.pixels.length];
        System.arraycopy(this.pixels, 0, pixels, 0, this.pixels.length);
        
        final TextureATI2 texture = new TextureATI2(width, height, numLevels, numTextures, pixels, swizzling);
        texture.rgbChannelMode = rgbChannelMode;
        texture.alphaChannelMode = alphaChannelMode;
        
        return texture;
    }
    
    public final Dds.DdsSwizzling getSwizzling()
    {
        return swizzling;
    }
}

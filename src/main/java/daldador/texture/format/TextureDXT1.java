/*
 * Wraps DXT1 compressed data in the DdsTexture base and reports the OpenGL S3TC DXT1 RGB internal
 * format whatever level is asked. It declares no alpha channel, and clone copies the data and
 * carries over the stored channel modes.
 */
package daldador.texture.format;

import daldador.opengl.IGL;

import app.render.DdsTexture;

/**
 * Texture format DXT1
 */
public final class TextureDXT1 extends DdsTexture
{
    public TextureDXT1(final int width, final int height, final int numLevels, final int numTextures, final byte[] pixels)
    {
        super(width, height, 3, numLevels, numTextures, 8, pixels);
    }
    
    public final TextureDXT1 clone()
    {
        final byte[] pixels = new byte[this.pixels.length];
        System.arraycopy(this.pixels, 0, pixels, 0, this.pixels.length);
        
        final TextureDXT1 texture = new TextureDXT1(width, height, numLevels, numTextures, pixels);
        texture.rgbChannelMode = rgbChannelMode;
        texture.alphaChannelMode = alphaChannelMode;
        
        return texture;
    }
    
    public final int getInternalFormat(final IGL gl, final int level)
    {
        return IGL.GL_COMPRESSED_RGB_S3TC_DXT1;
    }
    
    /**
     * Fixed false whatever the data holds, matching the RGB-only internal format.
     */
    public final boolean hasAlpha()
    {
        return false;
    }
}

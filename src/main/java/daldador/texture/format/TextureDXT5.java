/*
 * Wraps DXT5 compressed data in the DdsTexture base with a swizzling checked against TextureUtils.
 * It delegates alpha lookup to Dds and alpha-byte reordering to DdsBlockTexture. getColor takes
 * the colour the base decodes and, for the swizzling values it handles, rearranges its channels,
 * rebuilding a third component with genZ where needed.
 */
package daldador.texture.format;

import daldador.math.MathFunc;
import daldador.opengl.IGL;
import daldador.texture.Dds;
import daldador.texture.TextureUtils;

import app.render.DdsBlockTexture;
import app.render.DdsTexture;

/**
 * Texture format DXT5
 */
public final class TextureDXT5 extends DdsTexture
{
    /**
     * Kept for clone, getSwizzling and the channel remapping in getColor.
     */
    protected final Dds.DdsSwizzling swizzling;
    
    public TextureDXT5(final int width, final int height, final int numLevels, final int numTextures, final byte[] pixels, final Dds.DdsSwizzling swizzling)
    {
        super(width, height, 4, numLevels, numTextures, 16, pixels);
        
        if(!TextureUtils.isValidSwizzling(Dds.DdsFormat.DXT5, swizzling)) throw new IllegalArgumentException("Invalid swizzling: " + swizzling);
        this.swizzling = swizzling;
    }
    
    public final TextureDXT5 clone()
    {
        final byte[] pixels = new byte[this.pixels.length];
        System.arraycopy(this.pixels, 0, pixels, 0, this.pixels.length);
        
        final TextureDXT5 texture = new TextureDXT5(width, height, numLevels, numTextures, pixels, swizzling);
        texture.rgbChannelMode = rgbChannelMode;
        texture.alphaChannelMode = alphaChannelMode;
        
        return texture;
    }
    
    protected final int getTileTexelA(final byte[] data, final int leftIndexStart, final int x, final int y)
    {
        return Dds.getTileTexelA_DXT5(data, leftIndexStart, x, y);
    }
    
    @Override
    protected final void swapTileA(final byte[] data, final int leftIndexStart, final int rows)
    {
        DdsBlockTexture.reorderAlphaBytes(data, leftIndexStart, rows);
    }
    
    public final int getColor(final int texture, final int level, final int x, final int y)
    {
        int color = super.getColor(texture, level, x, y);
        
        // Without swizzling, the base colour is returned with its own alpha; each remapping case
        // below sets alpha to 0xFF instead, and unhandled values keep the base colour.
        if(swizzling == Dds.DdsSwizzling.NoSwizzling) return color;
        
        final int argb_r = (color) & 0x0FF;
        final int argb_g = (color >>> 8) & 0x0FF;
        final int argb_b = (color >>> 16) & 0x0FF;
        // Masking off the low three bytes and shifting without sign gives alpha in 0..255.
        final int argb_a = (color & ~0x0FFFFFF) >>> 24;
        
        // Each case chooses which decoded byte becomes red, green and blue. For example, xRBG
        // takes red from the green byte, green from alpha and blue unchanged; xGxR and A2D5 take
        // red from alpha and rebuild blue with genZ.
        switch(swizzling)
        {
            case xRBG:
                color = packArgb(argb_g, argb_a, argb_b);
                break;
            
            case xGxR:
            case A2D5:
              {
                  // genZ depends only on the sum of the squares, so passing alpha before green
                  // gives the same result as the reverse order.
                  final int argb_z = genZ(argb_a, argb_g);
                  color = packArgb(argb_a, argb_g, argb_z);
                  break;
              }
            
            case xGBR:
                color = packArgb(argb_a, argb_g, argb_b);
                break;
                
            case RxBG:
                color = packArgb(argb_r, argb_a, argb_b);
                break;
                
            case RGxB:
                color = packArgb(argb_r, argb_g, argb_a);
                break;
                
            case RBxG:
                color = packArgb(argb_r, argb_a, argb_g);
                break;
                
            default:
                break;
        }
        return color;
    }
    
    /**
     * Maps each byte to -1..1 around 127, computes sqrt(1 - x*x - y*y) as the remaining component
     * of a unit vector, and scales it back by 127 plus 127. For example, inputs 127 and 127 give
     * 254, and 254 and 127 give 127.
     */
    public static final int genZ(final int argb_g, final int argb_a)
    {
        final float func_x = ((float)(argb_g - 127)) / 127.0f;
        final float func_y = ((float)(argb_a - 127)) / 127.0f;
        int argb_b = (int)(127.0f * MathFunc.sqrt(1.0f - func_x*func_x - func_y*func_y) + 127.0f);
        if(argb_b == 0) argb_b = 0x80;
        return argb_b;
    }
    
    /**
     * Builds the layout getColor returns: red in the low byte, green in bits 8-15, blue in 16-23
     * and alpha forced to 0xFF.
     */
    private static int packArgb(int r, int g, int b)
    {
        return (0xFF << 24) | ((b & 0x0FF) << 16) | ((g & 0x0FF) << 8) | (r & 0x0FF);
    }
    
    public final int getInternalFormat(final IGL gl, final int level)
    {
        return IGL.GL_COMPRESSED_RGBA_S3TC_DXT5;
    }
    
    public final boolean hasAlpha()
    {
        return true;
    }
    
    public final Dds.DdsSwizzling getSwizzling()
    {
        return swizzling;
    }
}

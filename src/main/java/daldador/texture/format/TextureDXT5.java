package daldador.texture.format;

import daldador.math.MathFunc;
import daldador.opengl.IGL;
import daldador.texture.Dds;
import daldador.texture.TextureUtils;

import app.render.DdsTexture;

/**
 * Texture format DXT5
 */
public final class TextureDXT5 extends DdsTexture
{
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
    
    protected final void swapTileA(final byte[] data, final int leftIndexStart)
    {
        // Skips the two endpoint bytes. The next six bytes hold four 12-bit rows of 3-bit indices.
        // Each row spans exactly three nibbles, so these nibble moves reverse the row order to 3,
        // 2, 1, 0.
        final int ptr = leftIndexStart + 2;
        final int x0_a0 = (data[ptr ] & 0x0F), x0_a2 = (data[ptr ] & 0x0F0) >> 4;
        final int x1_a1 = (data[ptr+1] & 0x0F), x1_a3 = (data[ptr+1] & 0x0F0) >> 4;
        final int x2_a2 = (data[ptr+2] & 0x0F), x2_a4 = (data[ptr+2] & 0x0F0) >> 4;
        final int x3_a3 = (data[ptr+3] & 0x0F), x3_a5 = (data[ptr+3] & 0x0F0) >> 4;
        final int x4_a4 = (data[ptr+4] & 0x0F), x4_a6 = (data[ptr+4] & 0x0F0) >> 4;
        final int x5_a5 = (data[ptr+5] & 0x0F), x5_a7 = (data[ptr+5] & 0x0F0) >> 4;
        data[ptr]   = (byte)(x4_a6 | (x5_a5 << 4));
        data[ptr+1] = (byte)(x5_a7 | (x3_a3 << 4));
        data[ptr+2] = (byte)(x3_a5 | (x4_a4 << 4));
        data[ptr+3] = (byte)(x1_a3 | (x2_a2 << 4));
        data[ptr+4] = (byte)(x2_a4 | (x0_a0 << 4));
        data[ptr+5] = (byte)(x0_a2 | (x1_a1 << 4));
    }
    
    public final int getColor(final int texture, final int level, final int x, final int y)
    {
        // The base colour has R in the low byte. Every swizzled result passes through packArgb, so
        // its alpha becomes 0xFF.
        int color = super.getColor(texture, level, x, y);
        
        if(swizzling == Dds.DdsSwizzling.NoSwizzling) return color;
        
        final int argb_r = (color) & 0x0FF;
        final int argb_g = (color >>> 8) & 0x0FF;
        final int argb_b = (color >>> 16) & 0x0FF;
        // Same value as color >>> 24.
        final int argb_a = (color & ~0x0FFFFFF) >>> 24;
        
        switch(swizzling)
        {
            case xRBG:
                color = packArgb(argb_g, argb_a, argb_b);
                break;
            
            case xGxR:
            case A2D5:
              {
                  // genZ's formula is symmetric in its two inputs, so this argument order gives
                  // the same Z as the reverse.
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
                
            // NoSwizzling has already returned. Any unlisted swizzling leaves the colour
            // unchanged.
            default:
                break;
        }
        return color;
    }
    
    /**
     * Maps each input from 0..255 to about -1..1 around 127 and returns the unit vector's Z mapped
     * back. For example, g = a = 127 gives 127 * 1 + 127 = 254.
     */
    public static final int genZ(final int argb_g, final int argb_a)
    {
        final float func_x = ((float)(argb_g - 127)) / 127.0f;
        final float func_y = ((float)(argb_a - 127)) / 127.0f;
        int argb_b = (int)(127.0f * MathFunc.sqrt((float)(1.0f - func_x*func_x - func_y*func_y)) + 127.0f);
        if(argb_b == 0) argb_b = 0x80;
        return argb_b;
    }
    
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

/*
 * Decodes single texels from compressed tiles, using Dds.getTileTexelRGB for color and, for
 * 16-byte tiles, a separate alpha part at the start of the tile read through an overridable hook.
 * It also supplies the in-tile row reversal that the base class uses when flipping vertically.
 */
package app.render;

import daldador.texture.Dds;

public abstract class DdsTexture extends CompressedTextureBase
{
    public DdsTexture(final int width, final int height, final int numChannels, final int numLevels, final int numTextures, final int blockSize, final byte[] pixels) {
        super(width, height, numChannels, numLevels, numTextures, blockSize, pixels);
    }
    
    @Override
    protected final void swapTileRGB(byte[] block, int off, int rows) {
        for (int x = off + 4, w = x + rows - 1; x < w; x++, w--) {
            byte tmp = block[x];
            block[x] = block[w];
            block[w] = tmp;
        }
    }
    
    /**
     * Finds the tile that holds (x, y) in the given level. For a level 10 texels wide there are 3
     * tiles per row, so texel (5, 9) lies in tile 2*3+1 = 7. That tile is copied and decoded at
     * x%4, y%4.
     */
    @Override
    public int getColor(int numTex, int level, int x, int y) {
        int tr = getLevelWidth(level);
        tr = (tr + 3) / 4;
        int off = y / 4 * tr + x / 4;
        int toffset = getOffsetInBytes(numTex, level) + off * this.blockSize;

        byte[] r = new byte[this.blockSize];
        System.arraycopy(this.pixels, toffset, r, 0, this.blockSize);

        return this.getColor(r, x, y);
    }
    
    @Override
    protected final int getColor(final byte[] block, final int x, final int y) {
        final int argb;
        final int rgb;
        // For 16-byte tiles the top byte comes from the alpha part and the low 24 bits from the
        // color part at byte 8. The default getTileTexelA returns opaque, so alpha is 0xFF unless
        // a subclass overrides it.
        if (this.blockSize == 16) {
            final int a = this.getTileTexelA(block, 0, x % 4, y % 4);
            rgb = this.getTileTexelRGB(block, 8, x % 4, y % 4);
            argb = (rgb & 0xFFFFFF | (a & 0xFF000000));
        }
        else {
            argb = (0xFF000000 | (this.getTileTexelRGB(block, 0, x % 4, y % 4) & 0xFFFFFF));
        }
        return argb;
    }
    
    protected int getTileTexelRGB(final byte[] block, final int off, final int x, final int y) {
        return Dds.getTileTexelRGB(block, off, x, y);
    }
    
    protected int getTileTexelA(final byte[] block, final int off, final int x, final int y) {
        return 0xFF000000;
    }
}

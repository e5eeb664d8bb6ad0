/*
 * Holds mip-mapped, block-compressed image data for one or more textures in one byte array and
 * answers size, offset and texel queries about it. Each texture's levels are stored one after
 * another from level 0 down, each level taking one blockSize-byte tile per 4x4 texels, and the
 * textures follow each other in that same layout. The offset and size methods walk this chain by
 * halving the dimensions, so getLevelData, uncompress and flip all agree on where a level starts.
 * Subclasses supply texel decoding through getColor and the in-tile row swaps used by vertical
 * flipping.
 */
package app.render;

import java.nio.ByteBuffer;

import daldador.math.MathFunc;
import daldador.texture.ICompressedTexture;
import daldador.texture.ITexture;
import daldador.texture.TextureID;
import daldador.texture.format.TextureByte;

abstract class CompressedTextureBase implements ICompressedTexture
{
    protected final int width;
    protected final int height;
    protected final int numChannels;
    protected final int numLevels;
    protected final int numTextures;
    /**
     * Bytes per 4x4 tile. flipBlockRows treats a value of 16 as an 8-byte alpha part followed by
     * an 8-byte color part, and any other size as color only.
     */
    protected final int blockSize;
    /**
     * Every texture's full mip chain, back to back. The array passed in is kept as it is and
     * handed out by getTexels, so every holder sees changes made through either path, including
     * flip.
     */
    protected final byte[] pixels;
    /**
     * Cached results of the channel-mode getters; null means the mode is not yet computed or not
     * set.
     */
    protected TextureID.RgbChannelMode rgbChannelMode;
    protected TextureID.AlphaChannelMode alphaChannelMode;
    
    /**
     * Only the size and the channel count (1 to 4) are checked; the level count, texture count,
     * block size and array length are stored as given.
     */
    public CompressedTextureBase(final int width, final int height, final int numChannels, final int numLevels, final int numTextures, final int blockSize, final byte[] pixels) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid size: " + width + "x" + height);
        }
        if (numChannels <= 0 || numChannels > 4) {
            throw new IllegalArgumentException("Invalid number of channels: " + numChannels);
        }
        this.width = width;
        this.height = height;
        this.numChannels = numChannels;
        this.numTextures = numTextures;
        this.blockSize = blockSize;
        this.pixels = pixels;
        this.numLevels = numLevels;
    }
    
    @Override
    public abstract ITexture clone();
    
    @Override
    public final int getNumTextures() {
        return this.numTextures;
    }
    
    @Override
    public final int getNumChannels() {
        return this.numChannels;
    }
    
    @Override
    public final int getWidth() {
        return this.width;
    }
    
    @Override
    public final int getHeight() {
        return this.height;
    }
    
    @Override
    public final byte[] getTexels() {
        return this.pixels;
    }
    
    @Override
    public final int getNumLevels() {
        return this.numLevels;
    }
    
    @Override
    public boolean hasAlpha() {
        return false;
    }
    
    /**
     * Adds up the sizes of every level before the requested one: all numLevels levels of each
     * earlier texture, then levels 0 to level-1 of texture numTexture. The add trails the size
     * computation by one step, so the last size computed is the requested level's own and is left
     * out. Example with 8x8 and blockSize 8: the levels take 32, 8, 8 and 8 bytes, so level 2 of
     * texture 0 starts at 40 and level 0 of texture 1 starts at 56.
     */
    protected final int getOffsetInBytes(final int numTexture, final int level) {
        int size = 0;
        int lastSize = 0;
        for (int i = 0; i <= numTexture; ++i) {
            int levelWidth = this.width;
            int levelHeight = this.height;
            int levelNumber = 0;
            while (levelNumber <= ((i == numTexture) ? level : (this.numLevels - 1))) {
                size += lastSize;
                // Tiles are counted rounding up, so a 5x3 level needs 2x1 tiles, and any level
                // smaller than 4x4 still takes one full tile.
                lastSize = (levelWidth + 3) / 4 * ((levelHeight + 3) / 4) * this.blockSize;
                // Halving stops at 1, so every level past 1x1 is again 1x1.
                levelWidth = MathFunc.max(levelWidth / 2, 1);
                levelHeight = MathFunc.max(levelHeight / 2, 1);
                ++levelNumber;
            }
        }
        return size;
    }
    
    /**
     * Walks the halving chain up to level and keeps only the last tile-count product. numTexture
     * is not read, because every texture has the same level sizes.
     */
    protected final int getSizeInByte(final int numTexture, final int level) {
        int lastSize = 0;
        int levelWidth = this.width;
        int levelHeight = this.height;
        int levelNumber = 0;
        while (levelNumber <= level) {
            lastSize = (levelWidth + 3) / 4 * ((levelHeight + 3) / 4) * this.blockSize;
            levelWidth = MathFunc.max(levelWidth / 2, 1);
            levelHeight = MathFunc.max(levelHeight / 2, 1);
            ++levelNumber;
        }
        return lastSize;
    }
    
    /**
     * Uses the same computation as getSizeInByte for one level of one texture; getSizeInBytes
     * calls it with level 0.
     */
    @Override
    public final int getLevelSizeInBytes(final int level) {
        int lastSize = 0;
        int levelWidth = this.width;
        int levelHeight = this.height;
        int levelNumber = 0;
        while (levelNumber <= level) {
            lastSize = (levelWidth + 3) / 4 * ((levelHeight + 3) / 4) * this.blockSize;
            levelWidth = MathFunc.max(levelWidth / 2, 1);
            levelHeight = MathFunc.max(levelHeight / 2, 1);
            ++levelNumber;
        }
        return lastSize;
    }
    
    /**
     * Halves the width level times, with a floor of 1. For width 10, level 1 gives 5, level 2
     * gives 2 and level 4 gives 1.
     */
    @Override
    public final int getLevelWidth(final int level) {
        int levelWidth = this.width;
        for (int levelNumber = 0; levelNumber < level; ++levelNumber) {
            levelWidth = MathFunc.max(levelWidth / 2, 1);
        }
        return levelWidth;
    }
    
    @Override
    public final int getLevelHeight(final int level) {
        int levelHeight = this.height;
        for (int levelNumber = 0; levelNumber < level; ++levelNumber) {
            levelHeight = MathFunc.max(levelHeight / 2, 1);
        }
        return levelHeight;
    }
    
    /**
     * Repeats the walk of getOffsetInBytes, so size ends as the level's start and lastSize as its
     * length, then copies exactly those bytes into dest.
     */
    @Override
    public final void getLevelData(final int numTexture, final int level, final ByteBuffer dest) {
        int size = 0;
        int lastSize = 0;
        for (int i = 0; i <= numTexture; ++i) {
            int levelWidth = this.width;
            int levelHeight = this.height;
            int levelNumber = 0;
            while (levelNumber <= ((i == numTexture) ? level : (this.numLevels - 1))) {
                size += lastSize;
                lastSize = (levelWidth + 3) / 4 * ((levelHeight + 3) / 4) * this.blockSize;
                levelWidth = MathFunc.max(levelWidth / 2, 1);
                levelHeight = MathFunc.max(levelHeight / 2, 1);
                ++levelNumber;
            }
        }
        // put advances the position of dest, so restoring it leaves the copied bytes starting at
        // the caller's position. dest needs at least lastSize bytes remaining.
        final int position = dest.position();
        dest.put(this.pixels, size, lastSize);
        dest.position(position);
    }
    
    /**
     * Returns the size of level 0 of a single texture, not of the whole array.
     */
    @Override
    public final int getSizeInBytes() {
        return this.getLevelSizeInBytes(0);
    }
    
    @Override
    public final void getData(final int numTexture, final ByteBuffer dest) {
        this.getLevelData(numTexture, 0, dest);
    }
    
    /**
     * Horizontal flipping is not supported and throws even when a vertical flip is also requested.
     * A vertical flip walks every level of every texture in storage order, keeping a running
     * offset that matches getOffsetInBytes, and flips each level in place.
     */
    @Override
    public final void flip(final boolean horizontally, final boolean verticaly) {
        if (horizontally || verticaly) {
            if (horizontally) {
                throw new UnsupportedOperationException();
            }
            if (verticaly) {
                int offset = 0;
                for (int i = 0; i < this.numTextures; ++i) {
                    int levelWidth = this.width;
                    int levelHeight = this.height;
                    for (int levelNumber = 0; levelNumber < this.numLevels; ++levelNumber) {
                        int lastSize = (levelWidth + 3) / 4 * ((levelHeight + 3) / 4) * this.blockSize;
                        flipBlockRows(this.pixels, offset, lastSize, levelWidth, levelHeight);
                        levelWidth = MathFunc.max(levelWidth / 2, 1);
                        levelHeight = MathFunc.max(levelHeight / 2, 1);
                        offset += lastSize;
                    }
                }
            }
        }
    }
    
    /**
     * Swaps tile row y with tile row rows-1-y across the level and, through the swapTile hooks,
     * reverses the texel rows inside each moved tile, so the level is mirrored top to bottom. The
     * two checks require size to be a whole number of tiles and to match the level's tile grid,
     * and a mismatch throws before any byte changes.
     */
    private void flipBlockRows(final byte[] data, final int offset, final int size, final int w, final int h) {
        int linesize = this.blockSize;
        int lines = size / linesize;
        if (size % linesize != 0)
            throw new RuntimeException("wrong size");
        int cols = (w + 3) / 4;
        int rows = (h + 3) / 4;
        if (cols * rows != lines)
            throw new RuntimeException("wrong blocks");
        // Both tiles are copied out before either is written back, so the second tile is never
        // read after it has been overwritten.
        byte[] temp = new byte[linesize];
        byte[] temp2 = new byte[linesize];
        // A level lower than a block flips only its own texel rows inside the block.
        int texelRows = MathFunc.min(h, 4);
        
        // With an odd count the middle row is swapped with itself, which flips its blocks inside.
        for (int y = 0; y < (rows + 1) / 2; y++) {
            for (int x = 0; x < cols; x++) {
                int b1 = y * cols + x;
                // b2 is the tile in the same column of the mirrored tile row; with 3 rows, row 0
                // pairs with row 2.
                int b2 = (rows - 1 - y) * cols + x;
                int off1 = offset + b1 * linesize;
                int off2 = offset + b2 * linesize;

                System.arraycopy(data, off1, temp, 0, linesize);
                System.arraycopy(data, off2, temp2, 0, linesize);
                if (linesize == 16) {
                    // 16-byte blocks: alpha block followed by color block
                    swapTileA(temp, 0, texelRows);
                    swapTileA(temp2, 0, texelRows);
                    swapTileRGB(temp, 8, texelRows);
                    swapTileRGB(temp2, 8, texelRows);
                } else {
                    // color block only
                    swapTileRGB(temp, 0, texelRows);
                    swapTileRGB(temp2, 0, texelRows);
                }

                // Each flipped tile is written into the other tile's place, which completes the
                // swap.
                System.arraycopy(temp, 0, data, off2, linesize);
                System.arraycopy(temp2, 0, data, off1, linesize);
            }
        }
    }
    
    /**
     * Hooks that reverse the first rows texel rows of the color or alpha part starting at off.
     * They are empty here, so without an override the tiles change places but the texels inside a
     * tile keep their rows.
     */
    protected void swapTileRGB(byte[] block, int off, int rows) {/*empty*/}
    protected void swapTileA(byte[] block, int off, int rows) {/*empty*/}
    
    /**
     * Decodes one level into texture dstLayer of the destination. Texels of edge blocks that fall
     * outside the level size are dropped.
     */
    public final void uncompress(final ITexture uncompressed, final int numTex, final int miplevel, final int dstLayer) {
        final int mlwidth = this.getLevelWidth(miplevel);
        final int mlheight = this.getLevelHeight(miplevel);
        final int blockWidth = (mlwidth + 3) / 4;
        final int blockHeight = (mlheight + 3) / 4;
        // This is the start of this level of texture numTex; tiles follow row by row from there,
        // blockWidth tiles per row.
        final int offset = this.getOffsetInBytes(numTex, miplevel);
        final byte[] block = new byte[this.blockSize];
        for (int ty = 0; ty < blockHeight; ++ty) {
            for (int tx = 0; tx < blockWidth; ++tx) {
                final int toffset = offset + (ty * blockWidth + tx) * this.blockSize;
                System.arraycopy(this.pixels, toffset, block, 0, this.blockSize);
                for (int sy = 0; sy < 4; ++sy) {
                    for (int sx = 0; sx < 4; ++sx) {
                        final int texelx = (tx << 2) + sx;
                        final int texely = (ty << 2) + sy;
                        // Example: a 6x6 level has 2x2 tiles covering 8x8 texels, so texels with
                        // an x or y of 6 or 7 are skipped.
                        if (texelx < mlwidth && texely < mlheight) {
                            // Each texel is decoded by the subclass's getColor, with sx and sy as
                            // its position inside the tile.
                            uncompressed.setColor(dstLayer, texelx, texely, this.getColor(block, sx, sy));
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public final int getDataType() {
        return 5121;
    }
    
    /**
     * Reads level 0 only.
     */
    @Override
    public final int getColor(final int numTex, final int x, final int y) {
        return this.getColor(numTex, 0, x, y);
    }
    
    protected abstract int getColor(final byte[] p0, final int p1, final int p2);
    
    @Override
    public final byte getChannel(final int numTex, final int numChannel, final int x, final int y) {
        // Masks byte numChannel of the packed color, channel 0 being the lowest 8 bits, then
        // shifts it down: for color 0xFF112233, channel 1 gives 0x22. For channel 3 the arithmetic
        // shift fills the upper bits with ones, but the byte cast keeps only the low 8 bits.
        return (byte)((this.getColor(numTex, x, y) & 255 << (numChannel << 3)) >> (numChannel << 3));
    }
    
    @Override
    public final int getFormat() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Single texels cannot be written here; the data changes only through flip or through writes
     * into the array returned by getTexels.
     */
    @Override
    public final void setColor(final int n, final int n1, final int n2, final int n3) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public final void setChannel(final int n, final int n1, final int n2, final int n3, final byte b) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * The mode is computed once by TextureByte from the first call's numChannel and then cached.
     * Later calls return that value whatever numChannel they pass, until setChannelMode replaces
     * it.
     */
    @Override
    public final TextureID.RgbChannelMode getRgbChannelMode(final int numChannel) {
        if (this.rgbChannelMode == null) {
            this.rgbChannelMode = TextureByte.getRgbChannelMode(this, numChannel);
        }
        return this.rgbChannelMode;
    }
    
    /**
     * Cached the same way as the RGB mode.
     */
    @Override
    public final TextureID.AlphaChannelMode getAlphaChannelMode(final int numChannel) {
        if (this.alphaChannelMode == null) {
            this.alphaChannelMode = TextureByte.getAlphaChannelMode(this, numChannel);
        }
        return this.alphaChannelMode;
    }
    
    /**
     * Replaces both caches; passing null makes the matching getter compute the mode again on its
     * next call.
     */
    @Override
    public final void setChannelMode(final TextureID.RgbChannelMode rgbChannelMode, final TextureID.AlphaChannelMode alphaChannelMode) {
        this.rgbChannelMode = rgbChannelMode;
        this.alphaChannelMode = alphaChannelMode;
    }
}

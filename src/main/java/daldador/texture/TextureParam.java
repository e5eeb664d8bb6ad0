package daldador.texture;

import daldador.opengl.IGL;

/**
 * Parameters for a texture
 *
 */
public final class TextureParam implements Cloneable {
    private boolean mipmap;
    private float anisotropicDegree;
    private int minFilter, magFilter;
    private int wrapS, wrapT;
    /**
     * TextureLoader overwrites the target on every load, with GL_TEXTURE_2D, GL_TEXTURE_CUBE_MAP
     * or each cube face in turn, so a caller's value does not survive a load.
     */
    private int target;
    private int numChannelBits;
    private int alphaTestThreshold;
    private int compression;
    private int compressionSwizzling;

    public TextureParam() {
        // The defaults are no mipmaps, anisotropy 1 (off), nearest minification, linear
        // magnification, repeat on both axes, a 2D target and no channel-bit override (-1). The
        // alpha threshold is 5, and compression and swizzling are 0 as read by DdsFormat.get and
        // DdsSwizzling.get.
        this(false, 1, IGL.GL_NEAREST, IGL.GL_LINEAR, IGL.GL_REPEAT, IGL.GL_REPEAT, IGL.GL_TEXTURE_2D, -1, 5, 0, 0);
    }

    public TextureParam(boolean mipmap, float anisotropicDegree, int minFilter, int magFilter, int wrapS, int wrapT, int target, int numChannelBits, int alphaTestThreshold, int compression, int compressionSwizzling) {
        this.mipmap = mipmap;
        this.anisotropicDegree = anisotropicDegree;
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.wrapS = wrapS;
        this.wrapT = wrapT;
        this.target = target;
        this.numChannelBits = numChannelBits;
        this.alphaTestThreshold = alphaTestThreshold;
        this.compression = compression;
        this.compressionSwizzling = compressionSwizzling;
    }

    /**
     * The copy is built through the constructor rather than super.clone, so no
     * CloneNotSupportedException can arise. All fields are primitives, so the copy is independent.
     */
    @Override
    public final TextureParam clone() {
        TextureParam textureParam = new TextureParam(
                this.mipmap,
                this.anisotropicDegree,
                this.minFilter, this.magFilter,
                this.wrapS, this.wrapT,
                this.target,
                this.numChannelBits,
                this.alphaTestThreshold,
                this.compression,
                this.compressionSwizzling);
        return textureParam;
    }

    /**
     * Assign the params of textureParam to this TextureParam
     */
    public final void set(TextureParam textureParam) {
        // Every field is copied here, so a new field must also be added here, in clone and in the
        // constructor.
        this.mipmap = textureParam.mipmap;
        this.anisotropicDegree = textureParam.anisotropicDegree;
        this.minFilter = textureParam.minFilter;
        this.magFilter = textureParam.magFilter;
        this.wrapS = textureParam.wrapS;
        this.wrapT = textureParam.wrapT;
        this.target = textureParam.target;
        this.numChannelBits = textureParam.numChannelBits;
        this.alphaTestThreshold = textureParam.alphaTestThreshold;
        this.compression = textureParam.compression;
        this.compressionSwizzling = textureParam.compressionSwizzling;
    }

    /**
     * @return true if mipmaps are used, else false.
     */
    public final boolean isMipmap() {
        return mipmap;
    }

    /**
     * If set to true, mipmaps will be used for the texture, else mipmaps are not used.
     *
     * @param mipmap
     * @return this
     */
    public final TextureParam setMipmap(boolean mipmap) {
        this.mipmap = mipmap;
        return this;
    }

    /**
     * @return anisotropic filtering degree used in the texture filtering if support is present.
     */
    public final float getAnisotropicDegree() {
        return anisotropicDegree;
    }

    /**
     * If this value is strictly bigger than 1 and anisotropic filtering is supported,
     * anisotropic filtering is used during texture filtering.
     *
     * @param anisotropicDegree
     */
    public final void setAnisotropicDegree(float anisotropicDegree) {
        // Unlike the other setters, this returns void, so it cannot be chained.
        this.anisotropicDegree = anisotropicDegree;
    }

    /**
     * Specify the texture minifying function used during texture filtering:
     * <ul>
     * <li>{@link IGL#GL_NEAREST}</li>
     * <li>{@link IGL#GL_LINEAR}</li>
     * <li>{@link IGL#GL_NEAREST_MIPMAP_NEAREST}</li>
     * <li>{@link IGL#GL_LINEAR_MIPMAP_NEAREST}</li>
     * <li>{@link IGL#GL_NEAREST_MIPMAP_LINEAR}</li>
     * <li>{@link IGL#GL_LINEAR_MIPMAP_LINEAR}</li>
     * </ul>
     * Default is {@link IGL#GL_NEAREST}
     */
    public final TextureParam setMinFilter(int minFilter) {
        this.minFilter = minFilter;
        return this;
    }

    /**
     * @return the minifying function used during texture filtering.
     */
    public final int getMinFilter() {
        return minFilter;
    }

    /**
     * Specify the texture magnifying function used during texture filtering:
     * <ul>
     * <li>{@link IGL#GL_NEAREST}</li>
     * <li>{@link IGL#GL_LINEAR}</li>
     * </ul>
     * Default is {@link IGL#GL_LINEAR}
     */
    public final TextureParam setMagFilter(int magFilter) {
        this.magFilter = magFilter;
        return this;
    }

    /**
     * @return the magnifying function used during texture filtering.
     */
    public final int getMagFilter() {
        return magFilter;
    }

    /**
     * Sets the wrap parameter for texture coordinate s to either:
     * <ul>
     * <li>{@link IGL#GL_CLAMP}</li>
     * <li>{@link IGL#GL_CLAMP_TO_EDGE}</li>
     * <li>{@link IGL#GL_REPEAT}</li>
     * </ul>
     * Default is {@link IGL#GL_REPEAT}
     */
    public final TextureParam setWrapS(int wrapS) {
        this.wrapS = wrapS;
        return this;
    }

    /**
     * @return the wrap parameter for texture coordinate s.
     */
    public final int getWrapS() {
        return wrapS;
    }

    /**
     * Sets the wrap parameter for texture coordinate t to either:
     * <ul>
     * <li>{@link IGL#GL_CLAMP}</li>
     * <li>{@link IGL#GL_CLAMP_TO_EDGE}</li>
     * <li>{@link IGL#GL_REPEAT}</li>
     * </ul>
     * Default is {@link IGL#GL_REPEAT}
     */
    public final TextureParam setWrapT(int wrapT) {
        this.wrapT = wrapT;
        return this;
    }

    /**
     * @return the wrap parameter for texture coordinate t.
     */
    public final int getWrapT() {
        return wrapT;
    }

    /**
     * Specify the target texture.<br>
     * Default is {@link IGL#GL_TEXTURE_2D}.
     */
    public final TextureParam setTarget(int target) {
        this.target = target;
        return this;
    }

    /**
     * @return the target texture.
     */
    public final int getTarget() {
        return target;
    }

    /**
     * Overrides the number of color bits used by glTexImage2D.
     */
    public final TextureParam setNumChannelBits(int numChannelBits) {
        this.numChannelBits = numChannelBits;
        return this;
    }

    /**
     * @return the color bits number used by glTexImage2D.
     *         "-1" means there isn't overriding, so the default value is used.
     */
    public final int getNumChannelBits() {
        return numChannelBits;
    }

    /**
     * Overrides the threshold used in alpha testing, to determine if the image has an alpha channel or not.
     */
    public final TextureParam setAlphaTestThreshold(int alphaTestThreshold) {
        // TextureLoader reads this only when it derives channel modes from the first texture,
        // which is when loadTexture is called without explicit modes.
        this.alphaTestThreshold = alphaTestThreshold;
        return this;
    }

    /**
     * @return the threshold used for alpha testing.
     */
    public final int getAlphaTestThreshold() {
        return alphaTestThreshold;
    }

    /**
     * The texture compression algorithm enumerated in {@link Dds.DdsFormat}
     */
    public final int getCompression() {
        return compression;
    }
    /**
     * TextureLoader reads this through DdsFormat.get, only for uncompressed sources and only when
     * GL reports compressed texture support.
     */
    public final TextureParam setCompression(int compression) {
        this.compression = compression;
        return this;
    }

    /**
     * The texture swizzling used during texture compression, if any.
     */
    public final TextureParam setCompressionSwizzling(int compressionSwizzling) {
        // TextureLoader reads this through DdsSwizzling.get, only when it compresses a texture on
        // upload.
        this.compressionSwizzling = compressionSwizzling;
        return this;
    }

    public final int getCompressionSwizzling() {
        return compressionSwizzling;
    }
}

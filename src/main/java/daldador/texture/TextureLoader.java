/*
 * Turns ITexture images into OpenGL textures, either one 2D texture or a six-face cube map. Each
 * public load and reload call funnels into uploadTextures. That method creates or reuses the GL
 * name, binds it, and sets wrap, filter and anisotropy values adjusted to what the context
 * supports. It then sends each face through uploadTexture, which may decompress, compress, widen
 * channels or resize the image, and picks hardware or software mipmaps; compressed data goes
 * through uploadCompressed instead. TextureParam's target is rewritten per face during the upload,
 * and the loader keeps a copy of the last parameters and a debug-mipmap switch across calls.
 */
package daldador.texture;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import daldador.io.log.Log;
import daldador.math.MathFunc;
import daldador.math.Size;
import daldador.memory.BufferPool;
import daldador.opengl.GLApiExt;
import daldador.opengl.GLc;
import daldador.opengl.IGL;
import daldador.texture.Dds.DdsFormat;
import daldador.texture.Dds.DdsSwizzling;
import daldador.texture.TextureID.AlphaChannelMode;
import daldador.texture.TextureID.RgbChannelMode;
import daldador.texture.format.TextureByte;

/**
 * The GL context is passed into each load, reload and unload call rather than stored, so one
 * loader can serve calls made on different contexts.
 */
public class TextureLoader {
    /**
     * Overwritten in place on each upload, after the texture parameters are applied and before any
     * face target is written, so it holds GL_TEXTURE_2D or GL_TEXTURE_CUBE_MAP as its target.
     */
    private final TextureParam _lastParam = new TextureParam();
    /**
     * When true, every later upload builds software mipmaps filled with a colour per level, skips
     * on-the-fly compression, uncompresses compressed input and forces linear/trilinear filtering.
     */
    private boolean _debugMipmap = false;

    public TextureID loadTexture(IGL igl, ITexture texture, TextureParam textureParam) {
        return loadTexture(igl, new ITexture[]{texture}, textureParam);
    }
    public TextureID loadTexture(IGL igl, ITexture[] textures, TextureParam textureParam) {
        // Channel modes come from the first texture only, using the parameter's alpha test
        // threshold, so the other five faces of a six-texture cube map are not inspected; an empty
        // array fails here before the count check.
        return loadTexture(igl, textures, textureParam, textures[0].getRgbChannelMode(textureParam.getAlphaTestThreshold()),
                                                        textures[0].getAlphaChannelMode(textureParam.getAlphaTestThreshold()));
    }

    public TextureID loadTexture(IGL igl, ITexture texture, TextureParam textureParam, RgbChannelMode rgbChannelMode, AlphaChannelMode alphaChannelMode) {
        return loadTexture(igl, new ITexture[]{texture}, textureParam, rgbChannelMode, alphaChannelMode);
    }
    public TextureID loadTexture(IGL igl, ITexture[] textures, TextureParam textureParam, RgbChannelMode rgbChannelMode, AlphaChannelMode alphaChannelMode) {
        // A null TextureID tells uploadTextures to generate a new GL name.
        return uploadTextures(igl, textures, textureParam, rgbChannelMode, alphaChannelMode, null);
    }

    /**
     * Returns the TextureID on success, or null when cube maps are unsupported, the name is not
     * recognised as a texture after binding, or a face fails to upload.
     */
    private TextureID uploadTextures(IGL igl, ITexture[] textures, TextureParam textureParam, RgbChannelMode rgbChannelMode, AlphaChannelMode alphaChannelMode, TextureID textureID) {
        final int numTextures = textures.length;
        // Only one image or six separate faces are accepted; an array of, say, 3 throws before any
        // GL call.
        if((numTextures != 1) && (numTextures != 6))
            throw new IllegalArgumentException("Number of texture must be 1 or 6, found: "+textures.length);

        final ITexture texture = textures[0];
        // A single texture holding 6 layers is also treated as a cube map, one layer per face.
        boolean isCubeMap = (numTextures == 6) || (texture.getNumTextures() == 6);
        if(isCubeMap && !igl.isSupported(GLApiExt.textureCubeMap)) {
            // Returns before a GL name is generated, so nothing needs deleting.
            return null;
        }
        final boolean compressed = texture instanceof ICompressedTexture;
        // Compressed input with at most one stored level cannot supply the levels a mipmap
        // minification filter needs.
        final boolean compressedWithOneLevel = compressed && (((ICompressedTexture)texture).getNumLevels() <= 1);

        final int target = (isCubeMap ? IGL.GL_TEXTURE_CUBE_MAP : IGL.GL_TEXTURE_2D);

        // Set parameters
        textureParam.setTarget(target);

        // Create texture
        final boolean create = textureID == null;
        // On reload no new TextureID is built, so the width, height and channel modes recorded at
        // creation are kept even if the new image differs.
        if(create) {
            final int idTexture;
            idTexture = igl.glGenTexture();
            textureID = new TextureID(null, idTexture, target, texture.getWidth(), texture.getHeight(), rgbChannelMode, alphaChannelMode);
        }

        // glTexParameter and the uploads below act on the bound texture, so binding must come
        // first.
        igl.glBindTexture(target, textureID.id);
        {
            /*-- Set pack and unpack alignment to one byte --*/
            igl.glPixelStore(IGL.GL_UNPACK_ALIGNMENT, 1);
            // With alignment 1 a row of any byte length is read without padding, e.g. a 5-pixel
            // RGB row of 15 bytes rather than 16.
            igl.glPixelStore(IGL.GL_PACK_ALIGNMENT, 1);

            // Set texture parameters
            int wrapS = textureParam.getWrapS();
            int wrapT = textureParam.getWrapT();
            int magFilter = textureParam.getMagFilter();
            int minFilter = textureParam.getMinFilter();

            // Fall back to GL_CLAMP if clamp-to-edge is not supported
            final boolean textureClampToEdge = igl.isSupported(GLApiExt.textureClampToEdge);
            // GL_CLAMP is used as the closest mode when clamp-to-edge is missing; GL_REPEAT and
            // GL_CLAMP pass through unchanged.
            if(!textureClampToEdge && (wrapS == IGL.GL_CLAMP_TO_EDGE))
                wrapS = IGL.GL_CLAMP;
            if(!textureClampToEdge && (wrapT == IGL.GL_CLAMP_TO_EDGE))
                wrapT = IGL.GL_CLAMP;

            // A mipmap filter on a single-level texture would leave it incomplete in GL, so any
            // filter other than NEAREST or LINEAR becomes LINEAR.
            if(compressedWithOneLevel && (minFilter != IGL.GL_NEAREST) && (minFilter != IGL.GL_LINEAR))
                minFilter = IGL.GL_LINEAR;
            // Trilinear filtering makes the coloured debug levels visibly blend with distance.
            if(_debugMipmap) {
                magFilter = IGL.GL_LINEAR;
                minFilter = IGL.GL_LINEAR_MIPMAP_LINEAR;
            }

            igl.glTexParameter(target, IGL.GL_TEXTURE_WRAP_S, wrapS);
            igl.glTexParameter(target, IGL.GL_TEXTURE_WRAP_T, wrapT);
            igl.glTexParameter(target, IGL.GL_TEXTURE_MAG_FILTER, magFilter);
            igl.glTexParameter(target, IGL.GL_TEXTURE_MIN_FILTER, minFilter);

            if(igl.isSupported(GLApiExt.textureAnisotropic)) {
                float anisotropicDegree = 1f;
                // Degrees of 1 or less skip the query and set 1, which leaves anisotropic
                // filtering off.
                if(textureParam.getAnisotropicDegree() > 1f) {
                    GLc glc = igl.getGLc();

                    // Maximum anisotropy is queried once and cached in the GLc
                    Float maxTextureAnisotropyEXT = (Float)glc.getObjectByType(1);
                    if(maxTextureAnisotropyEXT == null) {
                        FloatBuffer floatBuffer = BufferPool.useFloatBuffer(16);
                        igl.glGetFloat(IGL.GL_MAX_TEXTURE_MAX_ANISTROPY, floatBuffer);
                        maxTextureAnisotropyEXT = Float.valueOf(floatBuffer.get(0));
                        glc.setObjectByType(1, maxTextureAnisotropyEXT);
                    }
                    // E.g. a requested degree of 16 on a context whose maximum is 8 is set to 8.
                    anisotropicDegree = MathFunc.clamp(textureParam.getAnisotropicDegree(), 1f, maxTextureAnisotropyEXT.floatValue());
                }
                igl.glTexParameter(target, IGL.GL_TEXTURE_MAX_ANISOTROPY, anisotropicDegree);
            }
            // Taken before the face loop changes the target, so callers see the texture's own
            // target here.
            _lastParam.set(textureParam); //save state
        }
        boolean uploadOkay = true;

        // Bails out with null if the context does not recognise the bound name as a texture.
        if(!isTexture(igl, textureID))
            return null;
        // Faces follow GL's +X, -X, +Y, -Y, +Z, -Z order; uploadFace writes each face target into
        // textureParam, so NEGATIVE_Z comes last, and uploadTexture relies on that to start
        // hardware mipmap generation.
        if(isCubeMap) {
            if(numTextures == 6) {
                /*-- Upload the different textures to the different sides of the cube map --*/
                uploadOkay &= uploadFace(igl, textures[0], 0, textureParam, textureID, IGL.GL_TEXTURE_CUBE_MAP_POSITIVE_X);
                uploadOkay &= uploadFace(igl, textures[1], 0, textureParam, textureID, IGL.GL_TEXTURE_CUBE_MAP_NEGATIVE_X);
                uploadOkay &= uploadFace(igl, textures[2], 0, textureParam, textureID, IGL.GL_TEXTURE_CUBE_MAP_POSITIVE_Y);
                uploadOkay &= uploadFace(igl, textures[3], 0, textureParam, textureID, IGL.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y);
                uploadOkay &= uploadFace(igl, textures[4], 0, textureParam, textureID, IGL.GL_TEXTURE_CUBE_MAP_POSITIVE_Z);
                uploadOkay &= uploadFace(igl, textures[5], 0, textureParam, textureID, IGL.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z);
            } else {
                /*-- Upload the different sides of the texture to the different sides of the cube map --*/
                uploadOkay &= uploadFace(igl, texture, 0, textureParam, textureID, IGL.GL_TEXTURE_CUBE_MAP_POSITIVE_X);
                // The same texture object is passed each time; the layer index 0 to 5 selects
                // which face is read.
                uploadOkay &= uploadFace(igl, texture, 1, textureParam, textureID, IGL.GL_TEXTURE_CUBE_MAP_NEGATIVE_X);
                uploadOkay &= uploadFace(igl, texture, 2, textureParam, textureID, IGL.GL_TEXTURE_CUBE_MAP_POSITIVE_Y);
                uploadOkay &= uploadFace(igl, texture, 3, textureParam, textureID, IGL.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y);
                uploadOkay &= uploadFace(igl, texture, 4, textureParam, textureID, IGL.GL_TEXTURE_CUBE_MAP_POSITIVE_Z);
                uploadOkay &= uploadFace(igl, texture, 5, textureParam, textureID, IGL.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z);
            }

            // Undoes the per-face targets, so the caller's TextureParam ends with the cube map
            // target rather than NEGATIVE_Z.
            textureParam.setTarget(IGL.GL_TEXTURE_CUBE_MAP);
        } else {
            // The target stays GL_TEXTURE_2D as set above, which is also what uploadTexture
            // compares against to trigger hardware mipmaps.
            uploadOkay = uploadTexture(igl, texture, 0, textureParam, textureID);
        }
        // Unbinding keeps later GL state changes from touching this texture.
        igl.glBindTexture(target, 0);
        if(uploadOkay) {
            return textureID;
        } else if(create) {
            // Only a name generated by this call is deleted; on reload the caller's name is kept,
            // even though some faces may already have been replaced.
            unloadTexture(igl, textureID);
            return null;
        } else {
            return null;
        }
    }

    public boolean reloadTexture(IGL igl, TextureID textureID, ITexture texture, TextureParam textureParam) {
        return reloadTexture(igl, textureID, new ITexture[]{texture}, textureParam);
    }
    /**
     * The null channel modes are never read, because an existing TextureID is reused; true means
     * every face uploaded.
     */
    public boolean reloadTexture(IGL igl, TextureID textureID, ITexture[] textures, TextureParam textureParam) {
        return uploadTextures(igl, textures, textureParam, null, null, textureID) != null;
    }

    /**
     * Writes the face target into the shared parameters because uploadTexture and its helpers read
     * the target from there.
     */
    private boolean uploadFace(IGL igl, ITexture texture, int face, TextureParam textureParam, TextureID textureID, int target) {
        textureParam.setTarget(target);
        return uploadTexture(igl, texture, face, textureParam, textureID);
    }

    /**
     * Runs per face: fixes the pixel format first, then widens channels, then chooses the mipmap
     * path, then uploads the base level; it returns false only for a null texture.
     */
    private boolean uploadTexture(IGL igl, ITexture texture, int face, TextureParam textureParam, TextureID textureID) {
        // One null entry in a six-texture array fails the whole load.
        if(texture == null)
            return false;

        if(texture instanceof ICompressedTexture) {
            ICompressedTexture compressedTexture = (ICompressedTexture)texture;

            boolean support = false;
            final DdsFormat ddsFormat = TextureUtils.getFormat(compressedTexture);
            // Decides whether the context can take this compressed format directly; if not, it is
            // uncompressed in software.
            switch(ddsFormat) {
                case NoCompression: support = true; break;
                case RGBA16F:
                case RGBA32F:
                case RG16F:
                case RG32F:
                case R16F:
                case R32F: support = igl.isSupported(GLApiExt.textureFloat); break;
                case DXT1:
                case DXT3:
                case DXT5: support = igl.isSupported(GLApiExt.textureCompressedS3tc); break;
                case ATI1: support = igl.isSupported(GLApiExt.textureCompressedRgtc) ||
                                     igl.isSupported(GLApiExt.textureCompressedLatc); break;
                // ATI2 data is uncompressed in software whatever the context supports.
                case ATI2: support = false; break;
                // Any other format leaves support false, so it is uncompressed too.
                default: break;
            }
            if(!support || _debugMipmap) {
                Log.println("Uncompressing texture: "+texture.getClass().getSimpleName());
                // Mipmaps, if requested, are rebuilt further down from the uncompressed data. The
                // result holds the one face as layer 0.
                texture = TextureUtils.uncompress(compressedTexture, face, 0);
                // The uncompressed result holds only this face, so later reads use layer 0.
                face = 0;
            }
        } else {
            DdsFormat ddsFormat = DdsFormat.Unknown;
            // On-the-fly compression is tried only when the context supports compressed textures,
            // debug mipmaps are off, and the parameter names a format other than NoCompression;
            // the format is assigned inside the test.
            if(igl.isSupported(GLApiExt.textureCompressed) && !_debugMipmap && ((ddsFormat = DdsFormat.get(textureParam.getCompression())) != DdsFormat.NoCompression)) {
                boolean compressionSupported = false;

                final boolean textureCompressedS3tc = igl.isSupported(GLApiExt.textureCompressedS3tc);
                final boolean textureCompressedRgtc_Latc = igl.isSupported(GLApiExt.textureCompressedRgtc) ||
                                                           igl.isSupported(GLApiExt.textureCompressedLatc);
                switch(ddsFormat) {
                    case DXT1: compressionSupported = textureCompressedS3tc; break;
                    case DXT3: compressionSupported = textureCompressedS3tc; break;
                    case DXT5: compressionSupported = textureCompressedS3tc; break;
                    case ATI1: compressionSupported = textureCompressedRgtc_Latc; break;
                    case ATI2: compressionSupported = false; break;
                    // Float and other formats fall through with compression off, so the image is
                    // uploaded uncompressed.
                    default: break;
                }

                if(compressionSupported) {
                    Log.println("Compressing texture.");
                    ITexture compressedTexture = Dds.compress(texture, ddsFormat, DdsSwizzling.get(textureParam.getCompressionSwizzling()), false);
                    if(compressedTexture != null) {
                        texture = compressedTexture;
                        // The compressed texture has one level, so a mipmap min filter would leave
                        // it incomplete.
                        if(textureParam.getMinFilter() != IGL.GL_NEAREST && textureParam.getMinFilter() != IGL.GL_LINEAR)
                            igl.glTexParameter(textureID.target, IGL.GL_TEXTURE_MIN_FILTER, IGL.GL_LINEAR);
                    } else {
                        // Failure is logged and the original uncompressed image is uploaded, so
                        // the face still succeeds.
                        Log.println("Fail to compress texture.");
                    }
                }
            }
        }

        // Compressed data returns here and skips the resize and mipmap steps below.
        if(texture instanceof ICompressedTexture) {
            return uploadCompressed(igl, (ICompressedTexture)texture, face, textureParam); //upload compressed texture mipmaps if necessary
        } else {
            // Convert one and two channel textures to RGB(A) if luminance-alpha textures are not supported
            if(!igl.isSupported(GLApiExt.textureLuminanceAlpha) && (texture.getNumChannels() <= 2)) {
                // Alpha decides the width: a two-channel luminance-alpha image becomes RGBA, a
                // luminance-only image becomes RGB.
                boolean hasAlpha = texture.hasAlpha();
                int numChannels;
                if(hasAlpha) {
                    numChannels = 4;
                } else {
                    numChannels = 3;
                }
                // The copy keeps every layer, so the current face index is still valid afterwards.
                ITexture newTexture = new TextureByte(numChannels, texture.getWidth(), texture.getHeight(), hasAlpha, texture.getNumTextures());
                TextureUtils.copy(newTexture, texture);
                texture = newTexture;
            }
        }

        // Software mipmaps are the starting choice whenever mipmaps are wanted; hardware
        // generation replaces them when the context offers it and debug mode is off.
        boolean useSoftMipmap = textureParam.isMipmap() || _debugMipmap;
        boolean useHwMipmap = false;
        if(useSoftMipmap) {
            if(igl.isSupported(GLApiExt.textureHwMipmap) && !_debugMipmap) {
                useSoftMipmap = false;
                useHwMipmap = true;
            } else {
                // Buffers taken inside uploadMipmaps are released by the matching pop.
                BufferPool.push();
                uploadMipmaps(igl, texture, face, textureParam);
                BufferPool.pop();
            }
        }
        // Runs for no mipmaps or hardware mipmaps; software mipmaps already uploaded level 0.
        if(!useSoftMipmap) {
            // Upload base level
            ITexture resizedTexture = texture;
            int width = texture.getWidth();
            int height = texture.getHeight();
            int target = textureParam.getTarget();

            // Check for non-power-of-2 support
            boolean powerOfTwo = MathFunc.isPowerOfTwo(width) && MathFunc.isPowerOfTwo(height);
            // A non-power-of-two size is only rounded when the context lacks NPOT support;
            // otherwise it is uploaded as is.
            if(!powerOfTwo)
            {
                if(!igl.isSupported(GLApiExt.textureNpod)) {
                    width = MathFunc.nearestPowerOfTwo(width);
                    height = MathFunc.nearestPowerOfTwo(height);
                }
            }
            Size newSize = newSize(width, height);
            final int newWidth = newSize.getWidth();
            final int newHeight = newSize.getHeight();
            // The resized image holds only this face, so the read below uses layer 0.
            if((newWidth != texture.getWidth()) || (newHeight != texture.getHeight())) {
                resizedTexture = TextureUtils.resize(texture, face, newWidth, newHeight);
                face = 0;
            }

            BufferPool.push();
            ByteBuffer data = BufferPool.useByteBuffer(resizedTexture.getSizeInBytes());
            resizedTexture.getData(face, data);
            // For cube maps the target is the face target written by uploadFace.
            igl.glTexImage2D(target, 0, resizedTexture.getInternalFormat(igl, textureParam.getNumChannelBits()),
                                        resizedTexture.getWidth(), resizedTexture.getHeight(),
                                        0, resizedTexture.getFormat(), resizedTexture.getDataType(), data);

            BufferPool.pop();

            // A cube map is complete only once its last face is uploaded, so its mipmaps are made then.
            if(useHwMipmap && (target == textureID.target || target == IGL.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z)) {
                // glGenerateMipmap takes the texture's own target, not a face target.
                igl.glBindTexture(textureID.target, textureID.id);
                if(igl.isSupported(GLApiExt.fixedPipeline)) // Enable the texture target on the fixed pipeline before generating mipmaps
                    igl.glEnable(textureID.target);
                igl.glGenerateMipmap(textureID.target);
            }
        }

        // GL upload errors are not checked, so any non-null texture counts as success.
        return true;
    }

    /**
     * Returns the requested size unchanged.
     */
    private static Size newSize(int width, int height) {
        return new Size(width, height);
    }

    /**
     * Uploads all mipmap levels, generated in software.
     */
    private void uploadMipmaps(IGL igl, ITexture texture, int face, TextureParam textureParam) {
        // The debug fills write bytes, so the image is first copied into a byte texture.
        if(_debugMipmap) {
            ITexture newTexture = new TextureByte(texture.getNumChannels(), texture.getWidth(), texture.getHeight(), texture.hasAlpha(), texture.getNumTextures());
            TextureUtils.copy(newTexture, texture);
            texture = newTexture;
        }
        // Format, internal format and type are read once and reused for every level.
        int format = texture.getFormat();
        int target = textureParam.getTarget();
        int internalFormat = texture.getInternalFormat(igl, textureParam.getNumChannelBits());
        int dataType = texture.getDataType();

        int width = texture.getWidth();
        int height = texture.getHeight();
        int pow2_width, pow2_height;
        // Resize texture to power-of-2
        final int widthPot = MathFunc.nearestPowerOfTwo(width);
        final int heightPot = MathFunc.nearestPowerOfTwo(height);
        Size newSize = newSize(widthPot, heightPot);
        pow2_width = newSize.getWidth();
        pow2_height = newSize.getHeight();
        ITexture resizedTexture;
        if((pow2_width != width) || (pow2_height != height)) {
            resizedTexture = TextureUtils.resize(texture, face, pow2_width, pow2_height);
            face = 0;
        } else {
            resizedTexture = texture;
        }

        // Level 0 is the largest, so this one buffer fits every later level.
        ByteBuffer data = BufferPool.useByteBuffer(resizedTexture.getSizeInBytes());
        int level = 0;
        while(true) {
            // Upload texture
            data.limit(resizedTexture.getSizeInBytes());
            if(_debugMipmap) {
                byte[] color;
                switch(level) {
                    // Level 0 is white, level 1 green and deeper levels red; only the first
                    // numChannels bytes of each colour are written per pixel.
                    case 0  : color = new byte[]{(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff}; break;
                    case 1  : color = new byte[]{(byte)0x00, (byte)0xff, (byte)0x00, (byte)0xff}; break;
                    default : color = new byte[]{(byte)0xff, (byte)0x00, (byte)0x00, (byte)0xff}; break;
                }
                int numChannels = texture.getNumChannels();
                int h = 0;
                while(h < pow2_height) {
                    int w = 0;
                    while(w < pow2_width) {
                        data.put(color, 0, numChannels);
                        w++;
                    }
                    h++;
                }
                // Rewinds after the fill so GL reads from the start of the buffer.
                data.rewind();
            } else {
                resizedTexture.getData(face, data);
            }

            igl.glTexImage2D(target, level, internalFormat,
                    pow2_width, pow2_height, 0, format, dataType, data);

            // Stop once the 1x1 mipmap level has been uploaded
            if((pow2_width == 1) && (pow2_height == 1))
                break;

            // Resize texture for next mipmap level
            width = MathFunc.max(pow2_width / 2, 1);
            // Each axis halves down to a minimum of 1: 8x2 goes to 4x1, 2x1 and 1x1, giving four
            // levels before the loop stops.
            height = MathFunc.max(pow2_height / 2, 1);
            // Each level is resized from the previous, single-layer level, so layer 0 is read from
            // now on.
            resizedTexture = TextureUtils.resize(resizedTexture, face, width, height);
            face = 0;
            pow2_width = width;
            pow2_height = height;
            level++;
        }
    }

    /**
     * Uploads the levels stored in the compressed texture instead of generating them; the buffer
     * is sized for level 0, the largest.
     */
    private static boolean uploadCompressed(IGL igl, ICompressedTexture texture, int face, TextureParam textureParam) {
        int internalFormat = texture.getInternalFormat(igl, textureParam.getNumChannelBits());

        int w = texture.getWidth();
        int h = texture.getHeight();

        BufferPool.push();
        ByteBuffer data = null;
        data = BufferPool.useByteBuffer(texture.getLevelSizeInBytes(0));
        // Without mipmaps only level 0 is sent and the loop stops after one pass.
        for(int level = 0; level < texture.getNumLevels(); level++) {
            int size = texture.getLevelSizeInBytes(level);
            data.limit(size);

            texture.getLevelData(face, level, data);
            igl.glCompressedTexImage2D(textureParam.getTarget(), level, internalFormat,
                                       w, h, 0, size,
                                       data);

            if(!textureParam.isMipmap()) // Break if no mipmaps are used
                break;

            // Sizes halve with a minimum of 1, e.g. 256x64 then 128x32, matching the stored level
            // sizes.
            w = MathFunc.max(w / 2, 1);
            h = MathFunc.max(h / 2, 1);
        }
        BufferPool.pop();

        return true;
    }
    /**
     * A null ID or a name the context no longer recognises is ignored.
     */
    public final void unloadTexture(IGL igl, TextureID textureID) {
        if(isTexture(igl, textureID)) {
            igl.glDeleteTexture(textureID.id);
        }
    }

    public final boolean isTexture(IGL igl, TextureID textureID) {
        return textureID != null && igl.glIsTexture(textureID.id);
    }

    /**
     * @return Last texture parameters set by this TextureLoader.
     */
    public final TextureParam getLastTextureParam() {
        // Returns the same shared instance each time; its contents change with the next upload.
        return _lastParam;
    }

    /**
     * Hack to always use software mipmapping for debug purpose.
     */
    public final void setDebugMipmap(boolean debugMipmap) {
        // Affects only uploads made after the call.
        _debugMipmap = debugMipmap;
    }
}

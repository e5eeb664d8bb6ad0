package daldador.texture;

import java.io.IOException;
import java.util.Arrays;

import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.math.MathFunc;
import daldador.texture.format.TextureATI1;
import daldador.texture.format.TextureATI2;
import daldador.texture.format.TextureByte;
import daldador.texture.format.TextureDXT1;
import daldador.texture.format.TextureDXT3;
import daldador.texture.format.TextureDXT5;
import daldador.texture.format.TextureFloat;

/**
 * Read / Write .DDS image files.
 *
 * <br>Supported formats :
 * <ul>
 * <li>Reading : uncompressed, DXT1 / 3 / 5, ATI1, ATI2, 16 bit and 32 bit per channel float textures</li>
 * <li>Writing : uncompressed, DXT1 / 3 / 5, ATI1, ATI2, 16 bit and 32 bit per channel float textures</li>
 * </ul>
 */
public class Dds implements ITextureIO {
	public enum DdsFormat {
		NoCompression(0),			// No compression
		R16F(111),					// 16 bit per pixel (R16F)
		RG16F(112),					// 32 bit per pixel (GR16F)
		RGBA16F(113),				// 64 bit per pixel
		R32F(114),					// 32 bit per pixel (R32F)
		RG32F(115),					// 64 bit per pixel (GR32F)
		RGBA32F(116),				// 128 bit per pixel


		/**
		 * The first character sits in the low byte. Written as a little-endian int, the code
		 * appears in the file as the four characters in order.
		 */
		DXT1(('D'|('X'<<8)|('T'<<16)|('1'<<24))),	// DXT1 compression
		DXT3(('D'|('X'<<8)|('T'<<16)|('3'<<24))),	// DXT3 compression
		DXT5(('D'|('X'<<8)|('T'<<16)|('5'<<24))),	// DXT5 compression
		ATI1(('A'|('T'<<8)|('I'<<16)|('1'<<24))),	// ATI1 compression (3DC)
		ATI2(('A'|('T'<<8)|('I'<<16)|('2'<<24))),	// ATI2 compression (3DC)
		Unknown(-1) ;

		private final int fourCC ;
		private DdsFormat(int fourCC) {
			this.fourCC = fourCC ;
		}

		/** Get the FourCC code to identify this texture as being of this format */
		public final int getFourCC() {
			return fourCC ;
		}

		/** Get the DdsFormat correponding to this FourCC code */
		public static DdsFormat get(int fourCC) {
			for(DdsFormat format : values()) {
				if(format.getFourCC() == fourCC)
					return format ;
			}
			// Unmatched codes map to Unknown. The code 0 from uncompressed files matches
			// NoCompression above.
			return Unknown ;
		}
	}

	/** Swizzling to use to reorder the color channels of a compressed texture */
    public enum DdsSwizzling {
        NoSwizzling(0),				// Does not swizzle pixels

        xRBG(('x'|('R'<<8)|('B'<<16)|('G'<<24))),
        xGxR(('x'|('G'<<8)|('x'<<16)|('R'<<24))),
        xGBR(('x'|('G'<<8)|('B'<<16)|('R'<<24))),
        RxBG(('R'|('x'<<8)|('B'<<16)|('G'<<24))),
        RGxB(('R'|('G'<<8)|('x'<<16)|('B'<<24))),
        RBxG(('R'|('B'<<8)|('x'<<16)|('G'<<24))),

        A2D5(('A'|('2'<<8)|('D'<<16)|('5'<<24))),
        A2XY(('A'|('2'<<8)|('X'<<16)|('Y'<<24)))
        ;

        /**
         * The swizzle code is stored in the header's rgbBitCount field, because compressed formats
         * don't use it for a bit count.
         */
        private final int rgbBitCount ;
		private DdsSwizzling(int rgbBitCount) {
			this.rgbBitCount = rgbBitCount ;
		}

		/** As DdsSwizzling are stored in DDS file inside the rgbBitCount field, get the FourCC correspondent to this DdsSwizzling */
		public final int getRgbBitCount() {
			return rgbBitCount ;
		}

		/** Get the DdsSwizzling correponding to this FourCC code */
		public static DdsSwizzling get(int rgbBitCount) {
			for(DdsSwizzling swizzling : values()) {
				if(swizzling.getRgbBitCount() == rgbBitCount)
					return swizzling ;
			}
			return NoSwizzling ;
		}
    }


    /** [internal usage] */
    static final class DdsPixelFormat {
		int size ;		// Structure size; set to 32 (bytes)
        int flags ;		// Values which indicate what type of data is in the surface
        int fourCC;		// Four-character code for specifying compressed or custom formats
        int rgbBitCount;// Bits per pixel (intuitively makes sense for uncompressed data)
        int redMask ;	// For lum and bumpdudv this is all bumps+lum, otherwise this is bits for R
        int greenMask ;	// For bumpdudv, this is bits for U else not used
        int blueMask ;	// For bumpdudv, this is bits for V else not used
        int alphaMask ;	// For lum, this is bits for L, otherwise bits for A
    }


    /** The DDS file header */
    public static final class DdsHeader {
        private int size ;					// Size of structure ( 124 )
        int flags ;							// Which members contain valid data ( DDS_CAPS | DDS_HEIGHT | DDS_WIDTH | DDS_PIXELFORMAT )
        int height ;						// Surface height ( in pixels )
        int width ;							// Surface width ( in pixels )
        private int pitchOrLinearSize ;		// Formless late-allocated optimized surface size ( in bytes )

        private int depth ;					// Not used
        int mipMapCount ;					// Zero or number of mipmaps

        private int[] reserved1 = new int[11] ;

        // DDS_PIXELFORMAT
        final DdsPixelFormat pixelFormat = new DdsPixelFormat() ;

        private int caps ;
        int caps2 ;							// DDS_CAPS_CUBEMAP / DDS_CAPS_* ( 0 or cubemap_caps )


        // Channel modes applied to the loaded texture (not stored in the file)
        public TextureID.RgbChannelMode rgb ;
        public TextureID.AlphaChannelMode alpha ;

    	private int reserved2[]= new int[3] ;

    	protected DdsHeader() {}

        /** Read header data */
        public final void read(ByteInputStream data) throws IOException {
            size = data.readInt() ;
            flags = data.readInt() ;
            height = data.readInt() ;
            width = data.readInt() ;
            pitchOrLinearSize = data.readInt() ;
            depth = data.readInt() ;
            mipMapCount = data.readInt() ;
            data.readInts(reserved1, 0, reserved1.length) ;

            // Size
            pixelFormat.size = data.readInt() ;
            // The pixel format block must be exactly 32 bytes; any other value stops the read
            // before more fields are taken.
            if(pixelFormat.size != 32)
            	throw new IOException("Wrong structure size.") ;

            // Flags
            pixelFormat.flags = data.readInt() ;
            // FourCC
            pixelFormat.fourCC = data.readInt() ;
            // Bits per pixel
            pixelFormat.rgbBitCount = data.readInt() ;
            // Channel masks
            pixelFormat.redMask = data.readInt() ;
            pixelFormat.greenMask = data.readInt() ;
            pixelFormat.blueMask = data.readInt() ;
            pixelFormat.alphaMask = data.readInt() ;

            caps = data.readInt() ;
            caps2 = data.readInt() ;
            data.readInts(reserved2, 0, reserved2.length) ;
        }
        /** Set header data from texture */
        protected final void set(ITexture texture) {
        	// Any format other than NoCompression, including the float formats, is treated as
        	// compressed. Such textures get a FourCC and a linear size instead of a pitch.
        	boolean isCompressed = TextureUtils.getFormat(texture) != DdsFormat.NoCompression ;

            size = 124 ;
            // Caps, height, width, pixel format and mipmap count, plus linear size (compressed) or pitch
            flags = 0x21007 | (isCompressed ? 0x80000 : 0x8) ;
            height = texture.getHeight() ;
            width = texture.getWidth() ;
            // This holds the full texel array length, so it covers every face and level, not only
            // the top level.
            pitchOrLinearSize = texture.getTexels().length ;
            depth = 0 ;
            mipMapCount = texture.getNumLevels() ;
            Arrays.fill(reserved1, 0) ;

            // Size
            pixelFormat.size = 32 ;
            // Flags (FourCC or RGB)
            pixelFormat.flags = isCompressed ? 0x4 : 0x40 ;
            // Bit 0x1 marks alpha. readTexture uses the same bit to set hasAlpha.
            if(texture.hasAlpha()) {
                pixelFormat.flags |= 0x1  ;
            }
            // FourCC
            pixelFormat.fourCC = isCompressed ? TextureUtils.getFormat(texture).getFourCC() : 0 ;
            // Bits per pixel
            pixelFormat.rgbBitCount = isCompressed ? TextureUtils.getSwizzling(texture).getRgbBitCount() : texture.getNumChannels()*8 ;
            // Channel masks
            if(isCompressed) {
	            // For compressed data the FourCC identifies the layout, so all masks are written
	            // as zero.
	            pixelFormat.redMask = 0 ;
	            pixelFormat.greenMask = 0 ;
	            pixelFormat.blueMask = 0 ;
	            pixelFormat.alphaMask = 0 ;
            } else {
	            // Uncompressed channels are stored red first in the low byte. The reader tests
	            // this red mask to decide whether to swap red and blue.
	            pixelFormat.redMask = 0x000000FF ;
	            pixelFormat.greenMask = 0x0000FF00 ;
	            pixelFormat.blueMask = 0x00FF0000 ;
	            pixelFormat.alphaMask = texture.hasAlpha() ? 0xFF000000 : 0 ;
            }

            // These caps are written the same way whatever the number of levels.
            caps = 0x00401008 ;
            // Cubemap flag and all six faces
            caps2 = texture.getNumTextures() == 6 ? 0xFE00 : 0 ;
            Arrays.fill(reserved2, 0) ;
        }

        /** Write header data */
        public final void write(ByteOutputStream data) throws IOException {
			data.writeInt(size) ;
			data.writeInt(flags) ;
			data.writeInt(height) ;
			data.writeInt(width) ;
			data.writeInt(pitchOrLinearSize) ;
			data.writeInt(depth) ;
			data.writeInt(mipMapCount) ;
			data.writeInts(reserved1, 0, reserved1.length) ;
	        // Size
	        data.writeInt(pixelFormat.size) ;
	        // Flags
	        data.writeInt(pixelFormat.flags) ;
	        // FourCC
	        data.writeInt(pixelFormat.fourCC) ;
	        // Bits per pixel
	        data.writeInt(pixelFormat.rgbBitCount) ;
	        // Channel masks
	        data.writeInt(pixelFormat.redMask) ;
	        data.writeInt(pixelFormat.greenMask) ;
	        data.writeInt(pixelFormat.blueMask) ;
	        data.writeInt(pixelFormat.alphaMask) ;
	        // Caps and caps2
	        data.writeInt(caps) ;
			data.writeInt(caps2) ;
			data.writeInts(reserved2, 0, reserved2.length) ;
        }
    }

    @Override
	public boolean isReadSupported(Stream stream) {
		return stream.getExtension().toLowerCase().equals("dds") ;
	}

    @Override
	public ITexture readTexture(Stream stream) throws IOException {
        DdsHeader header = new DdsHeader() ;
        byte texels[] = read(stream, header) ;

        // The header's mipmap count is used only when flag 0x20000 is set; otherwise the file is
        // read as one level, as it also is when the count is 0.
        int numLevels = (header.flags & 0x20000) != 0 && header.mipMapCount != 0 ? header.mipMapCount : 1 ;
        int width = header.width ;
        int height = header.height ;
        if(width < 0 || height < 0 || numLevels < 0)
        	throw new IOException("Invalid DDS header.") ;
        // Cubemaps are not flipped
        boolean flipVertical = (header.caps2 & 0xFE00) != 0 ? false : true ;

        // Any of the cube-face bits 0xFE00 makes this a six-face cubemap. The same test disables
        // the vertical flip above.
        int numTextures = (header.caps2 & 0xFE00) != 0 ? 6 : 1 ;
        boolean hasAlpha = (header.pixelFormat.flags & 0x1) != 0 ;

        ITexture texture = null ;

    	// A FourCC that matches no constant maps to Unknown, so such data reaches the default
    	// case below.
    	DdsFormat format = DdsFormat.get(header.pixelFormat.fourCC) ;
    	switch(format) {
    		case NoCompression : {
    	            // Bytes per pixel come from the bit count, so 32 bits gives 4 and 24 gives 3.
    	            int pixelSize = header.pixelFormat.rgbBitCount/8 ;
    	            long textureSizeL = (long)width*height*pixelSize ;
    	            long bufferSizeL = textureSizeL*numTextures ;
    	            // The data is treated as BGR when red sits in the third byte, as in A8R8G8B8 and
    	            // R8G8B8. The swap below moves byte 2 into byte 0 so TextureByte gets red first.
    	            boolean sourceBgr = (header.pixelFormat.redMask == 0xFF0000 && pixelSize >= 3) ;


    	            // When the sizes don't fit the data read, this branch is skipped and the
    	            // method returns null instead of throwing.
    	            if(textureSizeL >= 0 && bufferSizeL <= texels.length) {
    	            	int textureSize = (int)textureSizeL ;
    	            	int bufferSize = (int)bufferSizeL ;
    	            	// The buffer keeps only the top level of each face. The file data is
    	            	// reused as-is only when its length is exactly that many bytes. Otherwise
    	            	// the top level of each face is copied out and the rest of each mip chain
    	            	// is skipped.
    	            	byte buffer[] = texels.length != bufferSize ? new byte[bufferSize] : texels ;
    	                if(buffer != texels) {
    	                	long pos = 0 ;
    	                	for(int i=0; i<numTextures; i++) {
    	                		if(pos + textureSize > texels.length)
    	                			throw new IOException("Truncated texture data.") ;
    	                		System.arraycopy(texels, (int)pos, buffer, i*textureSize, textureSize) ;
    		                    // Faces are stored one after another, each followed by its own mip
    		                    // chain. The next face therefore starts a whole chain later, not
    		                    // one level later.
    		                    pos += getMipChainSize(numLevels, width, height, pixelSize) ;
    	                	}
    	                }

    	                if(sourceBgr) {
    	                	for(int face=0; face < numTextures; face++) {
                    			int pos = face*textureSize ;
	    	                	// Only the top level of each face is swapped, since the buffer
	    	                	// holds nothing else.
	    	                	for(int i=0; i<width*height; i++) {
	    	                		int index = pos + pixelSize*i ;
	    	                		byte tmp = buffer[index] ;
	    	                		buffer[index] = buffer[index + 2] ;
	    	                		buffer[index + 2] = tmp ;
	    	                	}
    	                	}
    	                }

    	                texture = new TextureByte(pixelSize, width, height, hasAlpha, numTextures, buffer) ;
    	            }
    	            break ;
    	        }
    			case R16F:
    			case RG16F:
    			case RGBA16F:
    			case R32F:
    			case RG32F:
    			case RGBA32F : {
    	            int numChannels=0, channelSize=0 ;
    	    		switch(format) {
    					case R16F: numChannels=1; channelSize=16; break ;
    					case RG16F: numChannels=2; channelSize=16; break ;
    					case RGBA16F: numChannels=4; channelSize=16; break ;
    					case R32F: numChannels=1; channelSize=32; break ;
    					case RG32F: numChannels=2; channelSize=32; break ;
    					case RGBA32F: numChannels=4; channelSize=32; break ;
					default:
						break;
    	    		} ;

    	    		// This is bytes per pixel, not per channel: RGBA16F gives 4 * 2 = 8 and R32F
    	    		// gives 1 * 4 = 4.
    	    		int channelSizeInBytes = numChannels*(channelSize/8) ;
    	            long textureSizeL = (long)width*height*channelSizeInBytes ;
    	            long bufferSizeL = textureSizeL*numTextures ;

    	            if(textureSizeL >= 0 && bufferSizeL <= texels.length) {
    	            	int textureSize = (int)textureSizeL ;
    	            	int bufferSize = (int)bufferSizeL ;
    	            	byte buffer[] = texels.length != bufferSize ? new byte[bufferSize] : texels ;
    	                if(buffer != texels) {
    	                	long pos = 0 ;
    	                	for(int i=0; i<numTextures; i++) {
    	                		if(pos + textureSize > texels.length)
    	                			throw new IOException("Truncated texture data.") ;
    	                		System.arraycopy(texels, (int)pos, buffer, i*textureSize, textureSize) ;
    		                    pos += getMipChainSize(numLevels, width, height, channelSizeInBytes) ;
    	                	}
    	                }

    	                texture = new TextureFloat(channelSize, numChannels, width, height, hasAlpha, numTextures, buffer) ;
    	            }
    	            break ;
    			}

    			case DXT1 :
    				texture = new TextureDXT1(width, height, numLevels, numTextures, texels) ;
    				break ;
    			case DXT3 :
    				texture = new TextureDXT3(width, height, numLevels, numTextures, texels) ;
    				break ;
    			case DXT5 :
    				// Only DXT5 and ATI2 carry a swizzling. It is read back from the rgbBitCount
    				// field, where set() stores it.
    				texture = new TextureDXT5(width, height, numLevels, numTextures, texels, DdsSwizzling.get(header.pixelFormat.rgbBitCount)) ;
    				break ;
    			case ATI1 :
    				texture = new TextureATI1(width, height, numLevels, numTextures, texels) ;
    				break ;
    			case ATI2 :
    				texture = new TextureATI2(width, height, numLevels, numTextures, texels, DdsSwizzling.get(header.pixelFormat.rgbBitCount)) ;
    					break ;
    			default :
    				throw new IOException("FourCC not supported: 0x" + Integer.toHexString(header.pixelFormat.fourCC)) ;
    	}

    	// A null texture, from a size mismatch above, is returned without flipping.
    	if(texture != null) {
            if(flipVertical)
            	texture.flip(false, true) ;
	            texture.setChannelMode(header.rgb, header.alpha) ;
    	}
        return texture ;
	}

    /**
     * Total byte size of one face's full mip chain. Each level halves both sides with a floor of
     * 1, so 4x2 at 4 bytes per pixel over 3 levels is 32 + 8 + 4 = 44. The sum is capped at
     * Integer.MAX_VALUE so the caller's long offset never goes negative.
     */
    private final static int getMipChainSize(int numLevels, int width, int height, int pixelSize) {
        long size = 0 ;
        for(int mipmap=0; mipmap < numLevels ; mipmap++) {
            size += (long)width*height*pixelSize ;
            if(size > Integer.MAX_VALUE)
            	return Integer.MAX_VALUE ;
            width = MathFunc.max(width/2, 1) ;
            height = MathFunc.max(height/2, 1) ;
        }
        return (int)size ;
    }

    // Reading functions
	/** Read the DDS texture file and separate the texture data from its header */
    protected byte[] read(Stream stream, DdsHeader header) throws IOException {
    	ByteInputStream data = new ByteInputStream(stream) ;
    	try {
    		data.open() ;
    		int magic = data.readInt() ;
        if(magic != 0x20534444) // "DDS "
        	throw new IOException("Not a DDS file") ;

	        header.read(data) ;
	        // Everything after the 128-byte header, including all faces and mip levels, is
	        // returned as one texel array.
	        byte texels[] = data.readFully() ;

	        return texels ;
    	} finally {
    		data.close() ;
    	}
    }

	// ----------------------------------------------------------------------
	// Writing DDS files
	// ----------------------------------------------------------------------
	@Override
	public boolean isWriteSupported(Stream stream) {
		return isReadSupported(stream) ;
	}

    /** Write a DDS texture into a stream, using the given WriterParam.
     * Compress the texture only if it hasn't already been compressed with the format/swizzling given in param.
     * Note: when compressing the texture, it is compressed with the format/swizzling given in param. */
    @Override
	public final void writeTexture(TextureWriterParam param, ITexture texture) throws IOException {
        DdsFormat textureFormat = TextureUtils.getFormat(texture) ;

        DdsFormat paramFormat = param.ddsFormat ;
        DdsSwizzling paramSwizzling = param.ddsSwizzling ;

        boolean compress ;
        boolean copy ;

        /* Float textures are written as they are, other textures are compressed
         * or copied depending on the wanted format */

        switch(textureFormat) {
            case R16F :
            case RG16F :
            case RGBA16F :
            case R32F :
            case RG32F :
            case RGBA32F : {
            	paramFormat = textureFormat ;
                paramSwizzling = DdsSwizzling.NoSwizzling ;
                compress = false ;
                copy = false ;
            } break ;
            default : {
                if(paramFormat == null) {
                    if(param.useDefaultCompression) {
                        if(!texture.hasAlpha()) {
                        	paramFormat = texture.getNumChannels()==1 ? DdsFormat.ATI1 : DdsFormat.DXT1 ;
                        } else {
                        	paramFormat = DdsFormat.DXT5 ;
                        }
                    } else {
                        paramFormat = DdsFormat.NoCompression ;
                    }
                }

                compress = paramFormat != DdsFormat.NoCompression ;
                // Copying applies only when the target is uncompressed and the source is not.
                // Float textures skip both paths and are written as they are.
                copy = compress ? false : textureFormat != DdsFormat.NoCompression ;
            }
        }

    	// Cubemaps are never flipped, matching readTexture, so a write followed by a read gives
    	// the same orientation.
    	boolean flipVertical = texture.getNumTextures()==6 ? false : true ;

        try {
            // Now do what has to be done
            if(compress) {
            	texture = compress(texture, paramFormat, paramSwizzling, flipVertical) ;
            } else if(copy) {
            	texture = TextureUtils.copy(texture) ;
                if(flipVertical)
                	texture.flip(false, true) ;
            } else if(flipVertical) {
            	// The flip is applied to the clone, not to the texture passed in by the caller.
            	texture = texture.clone() ;
            	texture.flip(false, true) ;
            }

            // Prepare texture data header and write them
        	DdsHeader header = new DdsHeader() ;
            header.set(texture) ;
            write(param, header, texture, texture.getTexels()) ;
        } catch(UnsupportedOperationException e) {
        	// Runtime failures from compression and copying reach the caller as IOException.
        	throw ParserUtils.toIOException(e) ;
        } catch(IllegalArgumentException e) {
        	throw ParserUtils.toIOException(e) ;
        }
    }

    /** Write a DDS file into a stream */
    protected void write(TextureWriterParam param, DdsHeader header, ITexture texture, byte[] texels) throws IOException {
        ByteOutputStream data = new ByteOutputStream(param.stream) ;
        try {
        	data.writeInt(0x20534444) ; // "DDS "
	        header.write(data) ;
	        data.writeBytes(texels, 0, texels.length) ;
    	} finally {
    		data.close() ;
    	}
    }


    /**
     * Compress a texture using the given DDS format and swizzling.
     * @param flipVertical : flip the texture vertically.
     * @return A newly compressed texture (or the input texture already compressed) or null if the compression format is invalid.
     */
    public final static ICompressedTexture compress(ITexture texture, DdsFormat format, DdsSwizzling swizzling, boolean flipVertical) {
        boolean isValid ;
        switch(format) {
            case DXT1 :
            case DXT3 :
            case DXT5 :
            case ATI1 :
            case ATI2 :
                isValid = TextureUtils.isValidSwizzling(format, swizzling) ;
                break ;
            default :
                isValid = false ;
        }

       // Check to ensure we support this DDS file format
        if(!isValid)
        	return null ;

        // Test whether input texture is already DDS compressed
        if(TextureUtils.getFormat(texture) == format && TextureUtils.getSwizzling(texture) == swizzling) {
        	// With no flip requested, the input texture itself is returned, not a copy.
        	ICompressedTexture targetTexture = (ICompressedTexture)texture ;
            if(flipVertical) {
            	targetTexture = (ICompressedTexture)targetTexture.clone() ;
            	targetTexture.flip(false, true) ;
            }
            return targetTexture ;
        }

        // Otherwise compress it
        int width = texture.getWidth() ;
        int height = texture.getHeight() ;
        // Partial blocks round up, so a width of 10 needs 3 blocks, and the 2 extra columns are
        // padded below.
        int numBlocksX = (width+3)/4 ;
        int numBlocksY = (height+3)/4 ;
        int numTextures = texture.getNumTextures() ;

        BlockEncoder encoder = new BlockEncoder(format) ;

        int numBlocks = numBlocksX*numBlocksY ;
        int blockSize ;
        switch(encoder.format) {
	        case DXT1 :
	        // DXT1 and ATI1 take 8 bytes per 4x4 block. DXT3, DXT5 and ATI2 take 16.
	        case ATI1 : blockSize = 8 ; break ;
	        case DXT3 :
	        case DXT5 :
	        case ATI2 : blockSize = 16 ; break ;
	        default : throw new IllegalStateException() ;
		} ;
        // All faces go into one array, one after another. For example, 10x6 in DXT5 with 6 faces
        // needs 3 * 2 * 16 * 6 = 576 bytes.
        encoder.output = new byte[numBlocks*blockSize*numTextures] ;

        for(int z=0; z<numTextures; z++) {
            for(int blockY=0; blockY<numBlocksY; blockY++) {
                for(int blockX=0; blockX<numBlocksX; blockX++) {
        	        for(int y=0; y<4; y++) {
        	            for(int x=0; x<4; x++) {
        	            	int pixel ;
                            int texX = 4*blockX+x ;
                            // When flipping, source rows are read bottom-up, so row 0 of the
                            // output is the last row of the source.
                            int texY = flipVertical ? height-1-(4*blockY+y) : 4*blockY+y ;

                            // Texels beyond the edge of a partial block are encoded as 0.
                            if(texX < width && texY>=0 && texY < height) {
                                pixel = texture.getColor(z, texX, texY) ;

                                if(swizzling != DdsSwizzling.NoSwizzling) {
                                    int r = (pixel)&0xFF ;
                                    int g = (pixel>>>8)&0xFF ;
                                    int b = (pixel>>>16)&0xFF ;
                                    // The alpha byte is masked before the unsigned shift so the
                                    // result stays in 0..255.
                                    int a = (pixel&0xFF000000)>>>24 ;
                                    switch(swizzling) {
                                        case xRBG : pixel = packColor(0, r, b, g) ; break ;
                                        case xGxR :
                                        case A2D5 : pixel = packColor(0, g, 0, r) ; break ;
                                        case xGBR : pixel = packColor(0, g, b, r) ; break ;
                                        case RxBG : pixel = packColor(r, 0, b, g) ; break ;
                                        case RGxB : pixel = packColor(r, g, 0, b) ; break ;
                                        case RBxG : pixel = packColor(r, b, 0, g) ; break ;
                                        case A2XY : pixel = packColor(g, r, b, a) ; break ;
										case NoSwizzling:
											break;
                                    }
                                }
                            } else {
                            	pixel = 0 ;
                            }

                            encoder.pixels[4*y+x] = pixel ;
	                    }
	                }

	                encoder.encodeBlock() ;
	            }
            }
        }

        switch(format) {
	        case DXT1 : return new TextureDXT1(width, height, 1, numTextures, encoder.output) ;
	        case DXT3 : return new TextureDXT3(width, height, 1, numTextures, encoder.output) ;
	        case DXT5 : return new TextureDXT5(width, height, 1, numTextures, encoder.output, swizzling) ;
	        case ATI1 : return new TextureATI1(width, height, 1, numTextures, encoder.output) ;
	        case ATI2 : return new TextureATI2(width, height, 1, numTextures, encoder.output, swizzling) ;
	        default : return null ;
        }
    }

    /**
     * c0 goes to the low byte and c3 to the high byte, so packColor(1, 2, 3, 4) is 0x04030201.
     */
    private static final int packColor(int c0, int c1, int c2, int c3) {
        return (c0&0xFF) | ((c1&0xFF)<<8) | ((c2&0xFF)<<16) | ((c3&0xFF)<<24) ;
    }

    @Override
    public String[] getExtensions(boolean forWriting) {
        return new String[]{"dds"} ;
    }


    // Decoding
    public static int getTileTexelRGB(byte[] texels, int pos, int x, int y) {
        // Get color endpoints
        short color0 = (short)((texels[pos] & 0xFF) | (texels[1+pos] << 8)) ;
        // Both endpoints are little-endian RGB565. After them come 4 index bytes, one per block
        // row, with 2 bits per texel and x = 0 in the low bits.
        short color1 = (short)((texels[2+pos] & 0xFF) | (texels[3+pos] << 8)) ;

        // get palette index from the byte containing the 4 indices along the horizontal of the block
        int paletteIndex = (texels[4+pos+y]>>(x<<1)) & 0x3 ;

       // Generate the palette and return a texel
        BlockEncoder.ColorEndpoint c0 = new BlockEncoder.ColorEndpoint(color0) ;
        // The palette entry is chosen by the same interpolation the encoder uses, including the
        // three-colour mode when color0 is not greater than color1.
        BlockEncoder.ColorEndpoint c1 = new BlockEncoder.ColorEndpoint(color1) ;
        BlockEncoder.ColorEndpoint e = new BlockEncoder.ColorEndpoint() ;
        e.interpolate(c0, c1, paletteIndex) ;
        // The 5/6/5 channels are shifted up to 8 bits with red in the low byte, so red 31 becomes
        // 248. Alpha is always opaque.
        return 0xFF000000 | (e.blue << 19) | (e.green << 10) | (e.red << 3) ;
    }

    /**
     * DXT3 alpha is 8 bytes, with two texels per byte and the even texel in the low nibble. Texel
     * 5 is the high nibble of byte 2.
     */
    public static int getTileTexelA_DXT3(byte[] texels, int pos, int x, int y) {
        int index = x + (y<<2) ; // Does the same as: y*4+x
        int row = index/2 ;
        boolean oddIndex = (index%2) != 0 ; // (index&1) != 0

        int texel = texels[row+pos] ;

        // Explanation of these ops : value & 0xF0 is equivalent to (value >>4) << 4
        int a = oddIndex ? texel & 0xF0 : (texel & 0x0F)<<4 ;

        // Expand the 4 bit alpha to 8 bits
        a |= a >> 4 ;

        return a << 24 ;
    }

    /**
     * DXT5 alpha has two endpoint bytes, then two 24-bit little-endian index groups. Bytes 2 to 4
     * cover texels 0 to 7 and bytes 5 to 7 cover texels 8 to 15, with 3 bits per texel.
     */
    public static int getTileTexelA_DXT5(byte[] texels, int pos, int x, int y) {
        // Alpha values
        int a0 = texels[pos] & 0xFF ;
        int a1 = texels[1+pos] & 0xFF ;

        // Alpha palette psuedo-indices
        int paletteIndices ;
        // Texel (1, 2) is index 9, so it uses the second group with a bit shift of (9 - 8) * 3 =
        // 3.
        if((y*4 + x) < 8) {
        	paletteIndices = (texels[2+pos] & 0xFF)
    			| ((texels[3+pos] & 0xFF)<<8)
    			| ((texels[4+pos] & 0xFF)<<16) ;
            x = y*4 + x ;
        } else {
        	paletteIndices = (texels[5+pos] & 0xFF)
    			| ((texels[6+pos] & 0xFF)<<8)
    			| ((texels[7+pos] & 0xFF)<<16) ;
            x = y*4 + x - 8 ;
        }

        // Use the 3 bits corresponding to texel x from paletteIndices
        paletteIndices >>= x*3 ;
        paletteIndices &= 0x07 ;

        BlockEncoder.AlphaEndpoint c0 = new BlockEncoder.AlphaEndpoint(a0) ;
        BlockEncoder.AlphaEndpoint c1 = new BlockEncoder.AlphaEndpoint(a1) ;
        BlockEncoder.AlphaEndpoint e = new BlockEncoder.AlphaEndpoint(0) ;
        e.interpolate(c0, c1, paletteIndices) ;

        // The decoded alpha is returned in the top byte with the colour bits left at zero.
        return e.value << 24 ;
    }


	/**
	 * Encodes one 4x4 block per encodeBlock() call from pixels[], in row-major order. Each call
	 * appends to output at outputPos, so blocks must be encoded in the order they are stored.
	 */
	static final class BlockEncoder {
		DdsFormat format ;
        public final int pixels[] = new int[16] ;	// Color pixel values for a block
        private ColorEndpoint colors[] = new ColorEndpoint[16] ;	// Block pixels as RGB565 colors
        private AlphaEndpoint alphaValues[] = new AlphaEndpoint[16] ;	// Original 8-bit alpha values
        private ColorEndpoint palette[] = new ColorEndpoint[4] ;	// 4-color palette
        private AlphaEndpoint alphaPalette[] = new AlphaEndpoint[8] ;	// 8-alpha palette
        private int maxIndex, minIndex ;						// Cluster indices
        private byte colorIndices[] = new byte[4] ;			// Index storage
        private byte alphaIndices[] = new byte[6] ;			// Index storage

        public byte[] output ;
        private int outputPos ;

        public BlockEncoder(DdsFormat format) {
            this.format = format ;
            switch(format) {
	            case DXT1 :
	            case DXT3 :
	            case DXT5 :
	            case ATI1 :
	            case ATI2 : {
	        		for(int i=0; i<colors.length; i++)
	        			colors[i] = new ColorEndpoint() ;
	        		for(int i=0; i<alphaValues.length; i++)
	        			alphaValues[i] = new AlphaEndpoint(0) ;
	        		for(int i=0; i<palette.length; i++)
	        			palette[i] = new ColorEndpoint() ;
	        		for(int i=0; i<alphaPalette.length; i++)
	        			alphaPalette[i] = new AlphaEndpoint(0) ;
	            } break ;
	            default : throw new UnsupportedOperationException(format + " not yet supported, contact support.") ;
	        }
        }

	    /**
	     * The write order sets the block layout: DXT3 and DXT5 write 8 alpha bytes before the 8
	     * colour bytes. ATI2 writes the green byte's block before the red one.
	     */
	    public final void encodeBlock() {
    		switch(format) {
    			case DXT1 : encodeColorBlock() ; break ;
    			case DXT3 : {
		            for(int i=0; i<4; i++) {
		                // Quantize each alpha value down to 4 bits
		                int first = ((pixels[i*4] & 0xF0000000) >>> 28) ;
		                // Even pixels go to the low nibble and odd pixels to the high nibble,
		                // which matches getTileTexelA_DXT3. Only the low 8 bits survive the byte
		                // cast, so the sign-extending shift is harmless.
		                int second = ((pixels[i*4+1] & 0xF0000000) >> 24) ;
		                int third = ((pixels[i*4+2] & 0xF0000000) >>> 28) ;
		                int fourth = ((pixels[i*4+3] & 0xF0000000) >> 24) ;
		                // Each output byte holds two pixels, so the 16 pixels fill 8 bytes.
		                output[outputPos++] = (byte)((first | second)) ;
		                output[outputPos++] = (byte)((third | fourth)) ;
		            }

		            encodeColorBlock() ;
    			} break ;
    			case DXT5 : {
	                encodeAlphaBlock(3) ;
	                encodeColorBlock() ;
    			} break ;
    			// ATI1 encodes the red byte (component 0) as its single channel.
    			case ATI1 : encodeAlphaBlock(0) ; break ;
    			case ATI2 : {
	                encodeAlphaBlock(1) ;
	                encodeAlphaBlock(0) ;
    			} break ;
    			default : throw new IllegalStateException() ;
    		}
    	}

	    private void encodeColorBlock() {
	        // Get all color values
	    	ColorEndpoint dstPixel ;
	        for(int i=0; i<16; i++, dstPixel=null) {
	            dstPixel = colors[i] ;
	            int srcPixel = pixels[i] ;
	            // Channels are truncated to 5/6/5 bits, with no rounding.
	            dstPixel.red = ((srcPixel & 0x000000FF) >> 3) & 0x1F ;
	            dstPixel.green = ((srcPixel & 0x0000FF00) >> 10) & 0x3F ;
	            dstPixel.blue = ((srcPixel & 0x00FF0000) >> 19) & 0x1F ;
	        }

	        // Get the min/max cluster indices
	        int currentLen ;
	        int maxLen = 0 ;
	        // The largest possible squared length is 31² + 63² + 31² = 5891, so this start value
	        // is always replaced.
	        int minLen = 0xfffffff ;
	        maxIndex = minIndex = 0 ;
	        int index = 0;
	        for(ColorEndpoint color : colors) {
	            currentLen = color.red*color.red + color.green*color.green + color.blue*color.blue ;
	            if(currentLen > maxLen) {
	                maxLen = currentLen ;
	                maxIndex = index ;
	            }
	            if(currentLen < minLen) {
	                minLen = currentLen ;
	                minIndex = index ;
	            }
	            index++ ;
	        }

	        // Putting the larger RGB565 value first makes color0 > color1, which selects the
	        // four-colour palette in interpolate(). When the two are equal, the three-colour mode
	        // with black is used.
	        if(colors[maxIndex].toRgb565() < colors[minIndex].toRgb565()) {
	            int tmp = minIndex ;
	            minIndex = maxIndex ;
	            maxIndex = tmp ;
	        }

	        // Get max/min color rgb
	        ColorEndpoint max = colors[maxIndex], min = colors[minIndex] ;

	        // Generate the palette values
	        for(int i=0; i<4; i++)
	            palette[i].interpolate(max, min, i) ;

	        int bitmask ;
	        ColorEndpoint color ;
	        int distance, minDistance ;
	        int currentIndex ;
	        // Each row of 4 pixels packs into one index byte.
	        for(int i=0; i<4; i++) {
	            // Loop over the block pixels calculating the closest palette entry
	            bitmask = 0 ;
	            for(int j=0; j<4; j++) {
	                color = colors[(i<<2) + j] ;
	                minDistance = Integer.MAX_VALUE ;
	                currentIndex = 0 ;
	                for(int k=0; k<4; k++) {
	                	ColorEndpoint p = palette[k] ;
	                	int deltaRed = p.red - color.red ;
	                    int deltaGreen = p.green - color.green ;
	                    int deltaBlue = p.blue - color.blue ;
	                    distance = deltaRed*deltaRed + deltaGreen*deltaGreen + deltaBlue*deltaBlue ;
	                    if(distance < minDistance) {
	                        minDistance = distance ;
	                        currentIndex = k ;
	                    }
	                }
	                // Pixel j of a row takes bits 2j and 2j + 1. On ties the lowest palette index
	                // wins.
	                bitmask |= (currentIndex&0x03)<<(j<<1) ;
	            }

	            colorIndices[i] = (byte)bitmask ;
	        }

	        int maxColorRGB565 = colors[maxIndex].toRgb565() ;
	        int minColorRGB565 = colors[minIndex].toRgb565() ;
	        // Endpoints are written low byte first, max before min, followed by the 4 index bytes.
	        output[outputPos++] = (byte) maxColorRGB565 ;
	        output[outputPos++] = (byte) (maxColorRGB565 >> 8) ;
	        output[outputPos++] = (byte) minColorRGB565 ;
	        output[outputPos++] = (byte) (minColorRGB565 >> 8) ;
	        for(int i=0; i<4; i++)
	            output[outputPos++] = colorIndices[i];
	    }

	    /**
	     * The channel is chosen by byte: component 3 is alpha and 0 is red.
	     */
	    private void encodeAlphaBlock(int component) {
	    	// Get the 8-bit channel alpha value for each pixel in this block
	    	int shift = 8 * component ;
	        int alphaValue ;
	        for(int i=0; i<16; i++) {
	            alphaValue = (pixels[i] >> shift) & 0xFF ;
	            alphaValues[i].value = alphaValue ;
	        }

	        // Get the min/max cluster indices
	        int currentAlpha ;
	        int maxAlpha = 0 ;
	        int minAlpha = 0xff ;
	        maxIndex = minIndex = 0 ;
	        int index = 0 ;
	        for(AlphaEndpoint alpha : alphaValues) {
	        	currentAlpha = alpha.value ;
	            if(currentAlpha > maxAlpha) {
	                maxAlpha = currentAlpha ;
	                maxIndex = index ;
	            }
	            if(currentAlpha < minAlpha) {
	                minAlpha = currentAlpha ;
	                minIndex = index ;
	            }
	            index++ ;
	        }

	        // With max first, alpha0 >= alpha1. When they differ, the eight-value mode is used;
	        // when all 16 values are equal, the six-value mode with 0 and 255 is used.
	        if(alphaValues[maxIndex].value < alphaValues[minIndex].value) {
	            int tmp = minIndex ;
	            minIndex = maxIndex ;
	            maxIndex = tmp ;
	        }

	        AlphaEndpoint max = alphaValues[maxIndex] ;
	        AlphaEndpoint min = alphaValues[minIndex] ;

	        // Generate the palette values
	        for(int i=0; i<8; i++)
	            alphaPalette[i].interpolate(max, min, i) ;

	        // Loop over the block pixels calculating the closest palette entry
	        AlphaEndpoint p1, p2 ;
	        int bitmask0 = 0, d1 ;
	        int bitmask1 = 0, d2 ;
	        int paletteIndex1, paletteIndex2 ;
	        int err1, err2 ;
	        // Texels j and j + 8 are handled together, so each mask collects 8 texels at 3 bits
	        // each, 24 bits in all.
	        for(int j=0; j<8; j++) {
	            int shift2 = j*3 ;
	            p1 = alphaValues[j] ;
                p2 = alphaValues[j+8] ;

	            err1 = err2 = Integer.MAX_VALUE ;

	            // Use the p1 and p2 to 'seek' the closest pallete entry
	            paletteIndex1 = paletteIndex2 = 0 ;
	            for(int i=0; i< 8; i++) {
	            	AlphaEndpoint p = alphaPalette[i] ;
	            	d1 = p1.squaredDistance(p) ;
                    d2 = p2.squaredDistance(p) ;
                    if(d1 < err1) {
                        err1 = d1 ;
                        paletteIndex1 = i ;
                    }
                    if(d2 < err2) {
                        err2 = d2 ;
                        paletteIndex2 = i ;
                    }
                }

                bitmask0 |= (paletteIndex1&0x07)<< shift2 ;
                bitmask1 |= (paletteIndex2&0x07)<< shift2 ;
	        }

	        // 48 bits of indices are now in both bitmasks, stuff into alphaIndices.
	        int shift2 ;
	        // Each 24-bit mask is written as 3 little-endian bytes, texels 0 to 7 first. This
	        // matches the layout read by getTileTexelA_DXT5.
	        for(int i=0; i<3; i++) {
	            shift2 = i*8 ;
	            alphaIndices[i] = (byte)(bitmask0 >> shift2) ;
                alphaIndices[i+3] = (byte)(bitmask1 >> shift2) ;
	        }

	        // The block is 8 bytes: 2 endpoints, then 6 index bytes.
	        output[outputPos++] = (byte)alphaValues[maxIndex].value ;
	        output[outputPos++] = (byte)alphaValues[minIndex].value ;
	        for(int i=0; i<6; i++)
	            output[outputPos++] = alphaIndices[i] ;
	    }

        // Describes an RGB565 color value (used for DXT1/3/5)
        static final class ColorEndpoint {
            int red, green, blue ;
            private ColorEndpoint() {
            	this.red = 0 ;
            	this.green = 0 ;
            	this.blue = 0 ;
            }
            /**
             * The short is split from the high bits down: red is in bits 11 to 15, green in 5 to
             * 10 and blue in 0 to 4.
             */
            private ColorEndpoint(short colour){
                this.set((colour & 0xf800) >> 11 & 0x1f,(colour & 0x07e0) >> 5 & 0x3f,(colour & 0x001f) & 0x1f);
            }
            private void set(int red, int green, int blue) {
            	this.red = red ;
            	this.green = green ;
            	this.blue = blue ;
            }
            private void copyFrom(ColorEndpoint color) {
                red   = color.red ;
                green = color.green ;
                blue  = color.blue ;
            }
            /** @return an RGB565 compressed color */
            protected final int toRgb565() {
                // This assumes the fields are already within 5/6/5 bits, as every setter here
                // ensures.
                return blue | (green << 5) | (red << 11) ;
            }
            /** This sets this color to the interpolated values between color0 and color1 with index 0 <= step <= 3 */
            final void interpolate(final ColorEndpoint color0, final ColorEndpoint color1, int step) {
                // Steps 2 and 3 depend on the order of the endpoints. For example, with red
                // endpoints 30 and 0 in four-colour mode, step 2 gives 20 and step 3 gives 10.
                switch(step) {
				case 0 : copyFrom(color0) ; break ;
				case 1 : copyFrom(color1) ; break ;
				case 2 : {
	                if(color0.toRgb565() > color1.toRgb565())
	                    // (2*c0 + c1)/3
	                    set((2*color0.red + color1.red)/3, (2*color0.green + color1.green)/3, (2*color0.blue + color1.blue)/3) ;
	                else
	                    // (c0 + c1)/2
	                    set((color0.red + color1.red)/2, (color0.green + color1.green)/2, (color0.blue + color1.blue)/2) ;
				} break ;
				case 3 : {
	                if(color0.toRgb565() > color1.toRgb565())
	                    // (c0 + 2*c1)/3
	                    set((color0.red + 2*color1.red)/3, (color0.green + 2*color1.green)/3, (color0.blue + 2*color1.blue)/3) ;
	                else
	                    // Black
	                    set(0, 0, 0) ;
				} break ;
	            default : throw new IndexOutOfBoundsException() ;
                }
            }
        }

        // Describes a 8-bit alpha value (used for DXT5 and ATI1/2)
        static final class AlphaEndpoint {
            int value;
            AlphaEndpoint(int value) {
            	this.value = value ;
            }
            private void copyFrom(AlphaEndpoint alpha) {
                value  = alpha.value ;
            }
            protected final int squaredDistance(AlphaEndpoint other) {
                int delta = other.value - value ;
                return delta*delta ;
            }
            /** This sets this alpha to the interpolated values between alpha0 and alpha1 with index 0 <= step <= 7 */
            final void interpolate(final AlphaEndpoint alpha0, final AlphaEndpoint alpha1, int step) {
	            // For example, with alpha0 = 70 and alpha1 = 0, step 2 gives 60 and step 7 gives
	            // 10. When alpha0 <= alpha1, steps 6 and 7 are fixed at 0 and 255.
	            switch(step) {
				case 0 : copyFrom(alpha0) ; break ;
				case 1 : copyFrom(alpha1); break;
				case 2 : {
	                if(alpha0.value > alpha1.value)
	                    // 6 interpolated alpha values.
	                    value = ((6*alpha0.value + alpha1.value)/7);	// bit code 010
	                else
	                    // 4 interpolated alpha values.
	                    value = ((4*alpha0.value + alpha1.value)/5);	// bit code 010
				} break ;
				case 3 : {
	                if(alpha0.value > alpha1.value)
	                    value = ((5*alpha0.value + (2*alpha1.value))/7);	// bit code 011
	                else
	                    value = ((3*alpha0.value + (2*alpha1.value))/5);	// bit code 011
				} break ;
				case 4 : {
	                if(alpha0.value > alpha1.value)
	                    value = ((4*alpha0.value + (3*alpha1.value))/7);	// bit code 100
	                else
	                    value = ((2*alpha0.value + (3*alpha1.value))/5);	// bit code 100
				} break ;
				case 5 : {
	                if(alpha0.value > alpha1.value)
	                    value = ((3*alpha0.value + (4*alpha1.value))/7);	// bit code 101
	                else
	                    value = ((alpha0.value + (4*alpha1.value))/5);	// bit code 101
				} break ;
				case 6 : {
	                if(alpha0.value > alpha1.value)
	                    value = ((2*alpha0.value + (5*alpha1.value))/7);	// bit code 110
	                else
	                    value = 0;	// bit code 110
				} break ;
				case 7 : {
	                if(alpha0.value > alpha1.value)
	                    value = (((alpha0.value) + (6*alpha1.value))/7);	// bit code 111
	                else
	                    value = 0xFF;	// bit code 111
				} break ;
		        default : throw new IndexOutOfBoundsException() ;
			    }
            }
        }
    }


}

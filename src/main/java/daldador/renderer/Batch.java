/*
 * Builds indexed geometry in CPU-side buffers and draws it through OpenGL, choosing between a
 * generated GLSL shader and the fixed-function pipeline. Callers use it in a fixed order: alloc,
 * then putVertex and the index writers, then rewind, then render, then free. alloc lays out one
 * vertex block with all positions first, then texture coordinates, then normals, then colors, plus
 * an index block of 16-bit or 32-bit entries. Persistent batches keep their own buffers and grow
 * them only when a larger alloc needs it. Other batches borrow memory from BufferPool between the
 * push in alloc and the pop in free. The index and helper scratch arrays are static, so every
 * instance shares them.
 */
package daldador.renderer;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import daldador.math.Color4;
import daldador.math.Vec3;
import daldador.memory.BufferPool;
import daldador.memory.MemoryAllocator;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.opengl.GLApiExt;
import daldador.opengl.GLc;
import daldador.opengl.IGL;
import daldador.shader.IShader;
import daldador.shader.glsl.GlslShader;
import daldador.shader.glsl.ShaderAttribute;
import daldador.shader.glsl.ShaderConfig;
import daldador.shader.glsl.ShaderGenerator;
import daldador.shader.glsl.ShaderGeneratorConfig;
import daldador.texture.Texture;
import daldador.texture.TextureID;

import app.render.BatchBuffers;
import app.render.ShaderBinder;

public final class Batch
{
	/**
	 * Static scratch arrays shared by every batch. putQuadAsTriangles fills all six slots, while
	 * putIndex and putIndices write only slot 0.
	 */
	private static final int[]				intIndexScratch			= new int[6];
	private static final short[]			shortIndexScratch		= new short[6];

	/**
	 * When true, the batch keeps its buffers across alloc and free calls and never touches
	 * BufferPool. When false, every alloc borrows pooled memory and free returns it.
	 */
	private final boolean					persistent;

	public int								polygonType;
	private boolean							indexedByShort;
	/**
	 * alloc sets these to the requested capacities. rewind then replaces them with the counts
	 * actually written, and render draws numIndices.
	 */
	private int								numVertices, numIndices;
	public int								posComponents, texComponents, nrmComponents, clrComponents;
	/**
	 * Byte offsets of each attribute block inside vertexBuffer. For example, 100 vertices with 2
	 * tex components, normals and colors give posSize 1200, texOffset 1200, nrmOffset 2000 and
	 * clrOffset 3200, with 3600 bytes in total.
	 */
	public int								posOffset, texOffset, nrmOffset, clrOffset;
	private int								vertexBufferSize, elementBufferSize;
	/**
	 * alloc sets each flag to true when its attribute has components. The disable and enable
	 * methods toggle them, and render uses an attribute only when its flag is set and the
	 * attribute exists.
	 */
	private boolean							colorsEnabled, texCoordsEnabled, normalsEnabled;

	public ByteBuffer						vertexBuffer;
	/**
	 * Per-attribute views over vertexBuffer. Writes advance their own positions without moving
	 * vertexBuffer's position.
	 */
	private FloatBuffer						posBuffer, texBuffer, normalBuffer;
	private ByteBuffer						colorBuffer;
	public ByteBuffer						elementBuffer;
	private ShortBuffer						shortIndexBuffer;
	private IntBuffer						intIndexBuffer;

	/**
	 * readyToRender is false between alloc and rewind, and render refuses to draw while it is
	 * false. released is true whenever no BufferPool frame is held by this batch.
	 */
	private boolean							readyToRender, released;

	/**
	 * The batch starts released and ready, so the first alloc is accepted.
	 */
	public Batch(boolean persistent)
	{
		this.persistent = persistent;
		this.readyToRender = true;
		this.released = true;
	}

	/**
	 * A true flag means two texture-coordinate components and false means none.
	 */
	public final void alloc(boolean texCoords, boolean normals, boolean colors, int numVertices, int numIndices, int polygonType)
	{
		this.alloc(texCoords ? 2 : 0, normals, colors, numVertices, numIndices, polygonType);
	}

	public final void alloc(int texCoordComponents, boolean normals, boolean colors, int numVertices, int numIndices, int polygonType)
	{
		// A non-persistent batch that was allocated but not freed still holds a pool frame, so a
		// second alloc is rejected. Persistent batches never clear released, so they may call
		// alloc repeatedly.
		if(!this.released)
		{
			throw new IllegalStateException();
		}

		this.polygonType			= polygonType;
		this.numVertices			= numVertices;
		this.numIndices				= numIndices;
		this.posComponents			= 3;
		this.texComponents			= texCoordComponents;
		this.nrmComponents			= normals ? 3 : 0;
		this.clrComponents			= colors ? 4 : 0;

		this.texCoordsEnabled		= (this.texComponents != 0) ? true : false;
		this.normalsEnabled			= (this.nrmComponents != 0) ? true : false;
		this.colorsEnabled			= (this.clrComponents != 0) ? true : false;

		// Sizes are in bytes. Each float takes 4 bytes, while colors take one byte per component,
		// so clrSize is just clrComponents times numVertices.
		int posSize					= this.posComponents * Float.SIZE / Byte.SIZE * numVertices;
		int texSize					= this.texComponents * Float.SIZE / Byte.SIZE * numVertices;
		int nrmSize					= this.nrmComponents * Float.SIZE / Byte.SIZE * numVertices;
		int clrSize					= this.clrComponents * Byte.SIZE / Byte.SIZE * numVertices;

		this.posOffset				= 0;
		this.texOffset				= this.posOffset + posSize;
		this.nrmOffset				= this.texOffset + texSize;
		this.clrOffset				= this.nrmOffset + nrmSize;

		// Unsigned short indices are used while the index count fits
		this.indexedByShort			= numIndices <= 65534;

		this.vertexBufferSize		= posSize + texSize + nrmSize + clrSize;
		// Each index takes 2 bytes when short indexing is used and 4 bytes otherwise. For example,
		// 600 short indices need 1200 bytes.
		this.elementBufferSize		= (this.indexedByShort ? Short.SIZE / Byte.SIZE : Integer.SIZE / Byte.SIZE) * numIndices;

		// Opens a pool frame and marks the batch as holding it, so free knows to pop it.
		if(!this.persistent)
		{
			BufferPool.push();
			this.released = false;
		}

		if(this.persistent)
		{
			// A new buffer is allocated only when none exists or the new layout is larger.
			// Duplicates share the buffer's bytes but keep their own position and limit, which is
			// why each view can be positioned on its own block below.
			if((vertexBuffer == null) || (this.vertexBufferSize > vertexBuffer.capacity()))
			{
				vertexBuffer = MemoryAllocator.newByteBuffer(vertexBufferSize);

				this.posBuffer = RendererPipeline.duplicate(vertexBuffer).asFloatBuffer();
				this.texBuffer = RendererPipeline.duplicate(vertexBuffer).asFloatBuffer();
				this.normalBuffer = RendererPipeline.duplicate(vertexBuffer).asFloatBuffer();
				this.colorBuffer = RendererPipeline.duplicate(vertexBuffer);
			}
			else
			{
				vertexBuffer.limit(vertexBufferSize);
				vertexBuffer.position(0);
			}

			// The float views count in 4-byte units, so byte offsets are divided by 4. For
			// example, texOffset 1200 with texSize 800 gives a position of 300 and a limit of 500.
			this.posBuffer.limit((posOffset + posSize) / (Float.SIZE / Byte.SIZE));
			this.posBuffer.position(posOffset / (Float.SIZE / Byte.SIZE));

			this.texBuffer.limit((texOffset + texSize) / (Float.SIZE / Byte.SIZE));
			this.texBuffer.position(texOffset / (Float.SIZE / Byte.SIZE));

			this.normalBuffer.limit((nrmOffset + nrmSize) / (Float.SIZE / Byte.SIZE));
			this.normalBuffer.position(nrmOffset / (Float.SIZE / Byte.SIZE));

			this.colorBuffer.limit(clrOffset + clrSize);
			this.colorBuffer.position(clrOffset);
		}
		else
		{
			// Each slice starts at its own block, so slice positions begin at 0. This is why
			// rewind resets non-persistent views to 0 rather than to the block offset. Absent
			// attributes get a null view.
			vertexBuffer = BufferPool.useByteBuffer(vertexBufferSize);

			this.posBuffer = RendererPipeline.slice(vertexBuffer, posOffset, posSize).asFloatBuffer();
			this.texBuffer = texSize == 0 ? null : RendererPipeline.slice(vertexBuffer, texOffset, texSize).asFloatBuffer();
			this.normalBuffer = nrmSize == 0 ? null : RendererPipeline.slice(vertexBuffer, nrmOffset, nrmSize).asFloatBuffer();
			this.colorBuffer = clrSize == 0 ? null : RendererPipeline.slice(vertexBuffer, clrOffset, clrSize);
		}

		if(this.persistent)
		{
			// The element buffer follows the same reuse rule. Both the short and the int view span
			// the whole buffer, and only the one matching indexedByShort is used after this alloc.
			if((elementBuffer == null) || (elementBufferSize > elementBuffer.capacity()))
			{
				elementBuffer = MemoryAllocator.newByteBuffer(elementBufferSize);

				intIndexBuffer = elementBuffer.asIntBuffer();
				shortIndexBuffer = elementBuffer.asShortBuffer();
			}
			else
			{
				elementBuffer.limit(elementBufferSize);
			}

			if(indexedByShort)
			{
				shortIndexBuffer.limit(this.numIndices);
				shortIndexBuffer.position(0);
			}
			else
			{
				intIndexBuffer.limit(this.numIndices);
				intIndexBuffer.position(0);
			}
		}
		else
		{
			elementBuffer = BufferPool.useByteBuffer(elementBufferSize);

			if(indexedByShort)
			{
				shortIndexBuffer = elementBuffer.asShortBuffer();
				intIndexBuffer = null;
			}
			else
			{
				intIndexBuffer = elementBuffer.asIntBuffer();
				shortIndexBuffer = null;
			}
		}

		// Blocks render until rewind has trimmed the buffers to the data actually written.
		this.readyToRender = false;
	}

	public final void putVertex(float[] pos, float[] uv, float[] nrm, byte[] clr)
	{
		this.putVertex(1, pos, uv, nrm, clr);
	}

	/**
	 * Reads components times numVertices values from the start of each array. Arrays for
	 * attributes that were absent at alloc are never touched and may be null. A write past a
	 * view's limit makes the relative put throw BufferOverflowException.
	 */
	public final void putVertex(int numVertices, float[] pos, float[] uv, float[] nrm, byte[] clr)
	{
		posBuffer.put(pos, 0, this.posComponents * numVertices);
		if(hasTexCoords())
		{
			texBuffer.put(uv, 0, this.texComponents * numVertices);
		}
		if(hasNormals())
		{
			normalBuffer.put(nrm, 0, this.nrmComponents * numVertices);
		}
		if(hasColors())
		{
			colorBuffer.put(clr, 0, this.clrComponents * numVertices);
		}
	}

	/**
	 * In short mode, values above 32767 become negative shorts but keep the same 16 bits. For
	 * example, 40000 is stored as -25536 and is read back as 40000 when drawn as
	 * GL_UNSIGNED_SHORT.
	 */
	public final void putIndex(int index)
	{
		if(indexedByShort)
		{
			shortIndexScratch[0] = (short)index;
			shortIndexBuffer.put(shortIndexScratch, 0, 1);
		}
		else
		{
			intIndexScratch[0] = index;
			intIndexBuffer.put(intIndexScratch, 0, 1);
		}
	}

	/**
	 * Fills every remaining slot with consecutive values starting at 0, whatever was written
	 * before. After an alloc of 6 indices with none written, this produces 0 to 5.
	 */
	public final void putIndices()
	{
		if(indexedByShort)
		{
			int remaining = shortIndexBuffer.remaining();
			for(int i = 0; i < remaining; ++i)
			{
				shortIndexScratch[0] = (short)i;
				shortIndexBuffer.put(shortIndexScratch, 0, 1);
			}
		}
		else
		{
			int remaining = intIndexBuffer.remaining();
			for(int i = 0; i < remaining; ++i)
			{
				intIndexScratch[0] = i;
				intIndexBuffer.put(intIndexScratch, 0, 1);
			}
		}
	}

	/**
	 * Splits the quad into triangles (v0, v1, v2) and (v0, v2, v3) along the v0 to v2 diagonal,
	 * keeping the quad's winding. For example, quad 4, 5, 6, 7 produces 4, 5, 6, 4, 6, 7.
	 */
	public final void putQuadAsTriangles(int v0, int v1, int v2, int v3)
	{
		if(indexedByShort)
		{
			shortIndexScratch[0] = (short)v0;
			
			shortIndexScratch[1] = (short)v1;
			shortIndexScratch[2] = (short)v2;
			
			shortIndexScratch[3] = (short)v0;

			shortIndexScratch[4] = (short)v2;
			shortIndexScratch[5] = (short)v3;

			shortIndexBuffer.put(shortIndexScratch);
		}
		else
		{
			intIndexScratch[0] = v0;
			
			intIndexScratch[1] = v1;
			intIndexScratch[2] = v2;
			
			intIndexScratch[3] = v0;

			intIndexScratch[4] = v2;
			intIndexScratch[5] = v3;

			intIndexBuffer.put(intIndexScratch);
		}
	}

	/**
	 * Flips each view so its limit is the write position and its position is back at its block
	 * start. numVertices is the number of floats written divided by 3. For example, 10 vertices
	 * move the position to 30, which sets a limit of 30 and numVertices to 10.
	 */
	public final void rewind()
	{
		posBuffer.limit(posBuffer.position());
		posBuffer.position(posOffset / 4);
		this.numVertices = posBuffer.remaining() / this.posComponents;

		if(hasTexCoords())
		{
			texBuffer.limit(texBuffer.position());
			// Persistent views span the whole vertex buffer, so they return to their byte offset
			// divided by 4. Non-persistent slices start at 0.
			texBuffer.position(this.persistent ? texOffset / 4 : 0);
		}

		if(hasNormals())
		{
			normalBuffer.limit(normalBuffer.position());
			normalBuffer.position(this.persistent ? nrmOffset / 4 : 0);
		}

		if(hasColors())
		{
			colorBuffer.limit(colorBuffer.position());
			colorBuffer.position(this.persistent ? clrOffset : 0);
		}

		// The index count is the index view's write position. elementBuffer's limit is then set in
		// bytes from that count.
		if(indexedByShort)
		{
			this.numIndices = shortIndexBuffer.position();
			shortIndexBuffer.limit(this.numIndices);
			shortIndexBuffer.position(0);
		}
		else
		{
			this.numIndices = intIndexBuffer.position();
			intIndexBuffer.limit(this.numIndices);
			intIndexBuffer.position(0);
		}
		
		elementBuffer.limit(this.numIndices * (indexedByShort ? (Short.SIZE / Byte.SIZE) : (Integer.SIZE / Byte.SIZE)));
		
		this.readyToRender = true;
	}

	/**
	 * Non-persistent batches drop every reference so pooled memory is no longer reachable through
	 * them. Persistent batches keep their buffers for the next alloc. The pool is popped only if
	 * alloc pushed a frame.
	 */
	public final void free()
	{
		if(!this.persistent)
		{
			vertexBuffer = null;
			posBuffer = null;
			texBuffer = null;
			normalBuffer = null;
			colorBuffer = null;

			elementBuffer = null;
			shortIndexBuffer = null;
			intIndexBuffer = null;
		}

		this.readyToRender = true;

		if(!this.released)
		{
			this.released = true;
			BufferPool.pop();
		}
	}

	public final int getNumVertices()
	{
		return this.numVertices;
	}

	public final int getNumVerticesWritten()
	{
		// Positions always have 3 components. In the persistent layout posOffset is 0, so the
		// position equals the number of floats written.
		return posBuffer.position() / 3;
	}

	public final boolean isIndexedByShort()
	{
		return indexedByShort;
	}

	public final int getNumIndices()
	{
		return this.numIndices;
	}

	/**
	 * Counts indices written since alloc. After rewind the position is reset, so this returns 0
	 * until more indices are written.
	 */
	public final int getNumIndicesWritten()
	{
		if(indexedByShort)
		{
			return shortIndexBuffer.position();
		}

		return intIndexBuffer.position();
	}

	public final boolean hasTexCoords()
	{
		return (this.texComponents != 0) ? true : false;
	}

	public final boolean hasNormals()
	{
		return (this.nrmComponents != 0) ? true : false;
	}

	public final boolean hasColors()
	{
		return (this.clrComponents != 0) ? true : false;
	}

	public final void disableTexCoords()
	{
		this.texCoordsEnabled = false;
	}

	/**
	 * Re-enabling is only allowed when the batch was allocated with this attribute. The next alloc
	 * resets all three flags from the component counts.
	 */
	public final void enableTexCoords()
	{
		if(!hasTexCoords())
		{
			throw new IllegalStateException();
		}

		this.texCoordsEnabled = true;
	}

	public final void disableNormals()
	{
		this.normalsEnabled = false;
	}

	public final void enableNormals()
	{
		if(!hasNormals())
		{
			throw new IllegalStateException();
		}

		this.normalsEnabled = true;
	}

	public final void disableColors()
	{
		this.colorsEnabled = false;
	}

	public final void enableColors()
	{
		if(!hasColors())
		{
			throw new IllegalStateException();
		}

		this.colorsEnabled = true;
	}

	/**
	 * Throws between alloc and rewind. Texture coordinates are used only when they are enabled,
	 * present, and useTexture is true, so useTexture false also hides them from the shader choice.
	 */
	public final void render(IGL gl, boolean useTexture, boolean isSkeletal)
	{
		if(!this.readyToRender)
		{
			throw new IllegalStateException();
		}

		if(gl.isSupported(GLApiExt.shaderGlsl))
		{
			final boolean useTexCoords = (this.texCoordsEnabled && hasTexCoords()) && useTexture;
			final boolean useNormals = this.normalsEnabled && hasNormals();
			final boolean useColors = this.colorsEnabled && hasColors();

			GlslShader shader = null;

			// Shader slots 3 to 6 are each cached in the GL context. Texture coordinates take
			// priority over colors, and the skeletal slot is chosen only when texture coordinates
			// are used.
			if(useTexCoords && isSkeletal)
			{
				shader = getDefaultShader(gl, 6, true, false, true, true);
			}
			else if(useTexCoords)
			{
				shader = getDefaultShader(gl, 5, true, false, true, false);
			}
			else if(useColors)
			{
				shader = getDefaultShader(gl, 4, false, true, false, false);
			}
			else
			{
				shader = getDefaultShader(gl, 3, true, false, false, false);
			}

			if(shader != null)
			{
				shader.bind(gl);

				ShaderBinder.bindGlobalUniforms(gl, shader, null);
				shader.sendUniforms(gl);

				int vertexLoc = shader.getActiveAttributeLocation(ShaderAttribute.vertex);
				int uvLoc = shader.getActiveAttributeLocation(ShaderAttribute.uv);
				int normalLoc = shader.getActiveAttributeLocation(ShaderAttribute.normal);
				int colorLoc = shader.getActiveAttributeLocation(ShaderAttribute.color);

				// An attribute is bound only when it is wanted and the shader reports an active
				// location. A location of -1 means the shader has no use for it.
				final boolean bindUv = useTexCoords & (uvLoc != -1);
				final boolean bindNormal = useNormals & (normalLoc != -1);
				final boolean bindColor = useColors & (colorLoc != -1);

				// Vertex buffer objects are preferred, and drawing is delegated to the context's
				// shared BatchBuffers and vertex array. Otherwise client-side arrays are pointed
				// at the NIO views directly.
				if(BatchBuffers.isVboSupported(gl))
				{
					int vaoId = RendererPipeline.getContextVao(gl);

					getHwBatch(gl).drawBatch(gl, vaoId, this, true, bindUv, bindNormal, bindColor, vertexLoc, uvLoc, normalLoc, colorLoc);
				}
				else if(gl.isSupported(GLApiExt.va))
				{
					gl.glEnableVertexAttribArray(vertexLoc);
					gl.glVertexAttribPointer(vertexLoc, 3, IGL.GL_FLOAT, false, 0, this.posBuffer);

					if(bindUv)
					{
						gl.glEnableVertexAttribArray(uvLoc);
						gl.glVertexAttribPointer(uvLoc, this.texComponents, IGL.GL_FLOAT, false, 0, this.texBuffer);
					}

					if(bindNormal)
					{
						gl.glEnableVertexAttribArray(normalLoc);
						gl.glVertexAttribPointer(normalLoc, 3, IGL.GL_FLOAT, false, 0, this.normalBuffer);
					}

					if(bindColor)
					{
						gl.glEnableVertexAttribArray(colorLoc);
						// Colors are sent as normalized unsigned bytes, so a stored 255 reaches
						// the shader as 1.0.
						gl.glVertexAttribPointer(colorLoc, 4, IGL.GL_UNSIGNED_BYTE, true, 0, this.colorBuffer);
					}

					if(indexedByShort)
					{
						gl.glDrawElements(this.polygonType, this.numIndices, IGL.GL_UNSIGNED_SHORT, this.shortIndexBuffer);
					}
					else
					{
						gl.glDrawElements(this.polygonType, this.numIndices, IGL.GL_UNSIGNED_INT, this.intIndexBuffer);
					}

					// Each array enabled above is disabled after the draw, so the next draw does
					// not inherit these attribute pointers.
					gl.glDisableVertexAttribArray(vertexLoc);

					if(bindUv)
					{
						gl.glDisableVertexAttribArray(uvLoc);
					}

					if(bindNormal)
					{
						gl.glDisableVertexAttribArray(normalLoc);
					}

					if(bindColor)
					{
						gl.glDisableVertexAttribArray(colorLoc);
					}
				}

				shader.unbind(gl);
			}
		}
		else
		{
			final boolean useTexCoords = (this.texCoordsEnabled && hasTexCoords()) && useTexture;
			final boolean useNormals = this.normalsEnabled && hasNormals();
			final boolean useColors = this.colorsEnabled && hasColors();

			gl.getGLc().flush(gl);

			if(BatchBuffers.isVboSupported(gl))
			{
				int vaoId = RendererPipeline.getContextVao(gl);

				// Passes false for shader use and -1 for every location, because fixed-function
				// drawing has no attribute locations.
				getHwBatch(gl).drawBatch(gl, vaoId, this, false, useTexCoords, useNormals, useColors, -1, -1, -1, -1);
			}
			else if(gl.isSupported(GLApiExt.va))
			{
				gl.glEnableClientState(IGL.GL_VERTEX_ARRAY);
				gl.glVertexPointer(3, IGL.GL_FLOAT, 0, this.posBuffer);

				if(useTexCoords)
				{
					gl.glEnableClientState(IGL.GL_TEXTURE_COORD_ARRAY);
					gl.glTexCoordPointer(this.texComponents, IGL.GL_FLOAT, 0, this.texBuffer);
				}

				if(useNormals)
				{
					gl.glEnableClientState(IGL.GL_NORMAL_ARRAY);
					gl.glNormalPointer(IGL.GL_FLOAT, 0, this.normalBuffer);
				}

				if(useColors)
				{
					gl.glEnableClientState(IGL.GL_COLOR_ARRAY);
					gl.glColorPointer(4, IGL.GL_UNSIGNED_BYTE, 0, this.colorBuffer);
				}

				if(indexedByShort)
				{
					gl.glDrawElements(this.polygonType, this.numIndices, IGL.GL_UNSIGNED_SHORT, this.shortIndexBuffer);
				}
				else
				{
					gl.glDrawElements(this.polygonType, this.numIndices, IGL.GL_UNSIGNED_INT, this.intIndexBuffer);
				}

				gl.glDisableClientState(IGL.GL_VERTEX_ARRAY);

				if(useTexCoords)
				{
					gl.glDisableClientState(IGL.GL_TEXTURE_COORD_ARRAY);
				}

				if(useNormals)
				{
					gl.glDisableClientState(IGL.GL_NORMAL_ARRAY);
				}

				if(useColors)
				{
					gl.glDisableClientState(IGL.GL_COLOR_ARRAY);
				}
			}
		}
	}

	// ---------------------------------------------
	// --- Shaders and vertex buffer objects ---
	// ---------------------------------------------
	private static final GlslShader getDefaultShader(IGL gl, final int type, final boolean isNormals, final boolean useColor, final boolean useTexture, final boolean useSkinning)
	{
		// Builds the shader lazily the first time a type slot is requested in this GL context,
		// then reuses it. If loading fails, the slot is set to null and null is returned, which
		// render checks before binding.
		GLc glc = gl.getGLc();

		IShader s = (IShader)glc.getObjectByType(type);

		if(s == null)
		{
			Material m = new Material();
			if(useTexture)
			{
				Map map = new Map();
				map.type = Map.MapType.Diffuse;
				// The material only needs to carry a diffuse map entry for the generated shader
				// configuration. This texture is never bound here.
				map.texture = new Texture(new TextureID(null, 1, 0, 0, 0, null, null));
				m.maps.put(map);
			}

			s = new ShaderGenerator(new ShaderGeneratorConfig()).generate(null, new ShaderConfig(m, isNormals, useColor, false, useSkinning));

			if(s.isLoaded() || s.load(gl))
			{
			}
			else
			{
				s = null;
			}

			glc.setObjectByType(type, s);
		}

		return (GlslShader)s;
	}

	/**
	 * Keeps one BatchBuffers per GL context in slot 2 and creates it on first use.
	 */
	protected final static BatchBuffers getHwBatch(IGL gl)
	{
		GLc glc = gl.getGLc();

		BatchBuffers mb = (BatchBuffers)glc.getObjectByType(2);
		if(mb == null)
		{
			mb = new BatchBuffers();
			glc.setObjectByType(2, mb);
		}

		return mb;
	}

	// ------------------------------
	// --- Floating point vectors ---
	// ------------------------------
	private static final float[]		posScratch				= new float[3];
	/**
	 * The helpers below return these static arrays, and each call overwrites the previous result.
	 * Consume a value, for example through putVertex, before calling the same helper again.
	 */
	private static final float[]		uvScratch				= new float[2];
	private static final float[]		uvwScratch				= new float[3];
	private static final float[]		normalScratch			= new float[3];
	private static final byte[]			colorScratch			= new byte[4];

	protected final static float[] pos(float x, float y, float z)
	{
		posScratch[0] = x;
		posScratch[1] = y;
		posScratch[2] = z;
		return posScratch;
	}

	protected final static float[] uv(float x, float y)
	{
		uvScratch[0] = x;
		uvScratch[1] = y;
		return uvScratch;
	}

	/**
	 * Three-component coordinates are for batches allocated with texCoordComponents set to 3.
	 */
	protected final static float[] uv(float x, float y, float z)
	{
		uvwScratch[0] = x;
		uvwScratch[1] = y;
		uvwScratch[2] = z;
		return uvwScratch;
	}

	/**
	 * Scales the vector to unit length. For example, (3, 0, 4) has length 5 and becomes (0.6, 0,
	 * 0.8). A zero vector is passed through unchanged.
	 */
	protected final static float[] n2(float x, float y, float z)
	{
		final float len = (float)Math.sqrt(x * x + y * y + z * z);
		if(len > 0)
		{
			final float scl = 1.f / len;
			x = x * scl;
			y = y * scl;
			z = z * scl;
		}
		return n(x, y, z);
	}

	protected final static float[] n(float x, float y, float z)
	{
		normalScratch[0] = x;
		normalScratch[1] = y;
		normalScratch[2] = z;
		return normalScratch;
	}

	/**
	 * Alpha defaults to fully opaque.
	 */
	protected final static byte[] c(float r, float g, float b)
	{
		return c(r, g, b, 1.0f);
	}

	protected final static byte[] c(float r, float g, float b, float a)
	{
		Color4.floatToByte(colorScratch, r, g, b, a);
		return colorScratch;
	}

	public final static float[] pos(Vec3 pos)
	{
		posScratch[0] = pos.getX();
		posScratch[1] = pos.getY();
		posScratch[2] = pos.getZ();
		return posScratch;
	}

	public final static byte[] c(Color4 clr)
	{
		return c(clr.getR(), clr.getG(), clr.getB(), clr.getA());
	}

}

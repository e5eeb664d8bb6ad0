package app.render;

import java.nio.ByteBuffer;

import daldador.memory.BufferPool;
import daldador.opengl.GLApiExt;
import daldador.opengl.IGL;
import daldador.renderer.Batch;

/**
 * Streams each batch into one shared vertex buffer and one shared index buffer. Every draw appends
 * at the current offsets, and the buffer is reallocated and restarted at offset 0 when the next
 * batch does not fit.
 */
public final class BatchBuffers
{
	private int vertexBufferId;
	/**
	 * Capacities are in bytes. The first allocation uses these defaults, and they grow only when a
	 * single batch is larger.
	 */
	private int vertexCapacity = 1048576; // 1M
	private int vertexOffset;

	private int indexBufferId;
	private int indexCapacity = 1048576; // 1M
	private int indexOffset;

	/**
	 * Returns true if Vertex Buffer Object (VBO) is supported by the current renderer.
	 *
	 * @param gl the OpenGL interface to check
	 * @return true if Vertex Buffer Object is supported
	 */
	public static final boolean isVboSupported(final IGL gl)
	{
		return gl.isSupported(GLApiExt.vbo);
	}

	/* ============================================================================= */
	/* ====   ALLOCATION   ========================================================= */
	/* ============================================================================= */

	private final void allocateVertexBuffer(final IGL gl, int capacity) {
		// glBufferData with null data replaces the storage, so the previous contents are discarded
		// and writing starts again at offset 0.
		vertexCapacity = capacity;
		vertexOffset = 0;
		uploadBufferData(gl, vertexBufferId, IGL.GL_ARRAY_BUFFER, capacity);
	}

	private final void allocateIndexBuffer(final IGL gl, int capacity) {
		indexCapacity = capacity;
		indexOffset = 0;
		uploadBufferData(gl, indexBufferId, IGL.GL_ELEMENT_ARRAY_BUFFER, capacity);
	}

	/**
	 * Sets the size of the VBO data.
	 *
	 * @param target the target bound VBO (GL_ARRAY_BUFFER or GL_ELEMENT_ARRAY_BUFFER)
	 * @param size the size of the VBO data in bytes
	 */
	private static final void uploadBufferData(final IGL gl, final int bufferId, final int target, final int size) {
		// A zero or negative size leaves the storage untouched. The capacity and offset are
		// already reset by the caller.
		if(size <= 0)
			return;

		gl.glBindBuffer(target, bufferId);
		gl.glBufferData(target, size, null, IGL.GL_DYNAMIC_DRAW);
		gl.glBindBuffer(target, 0);
	}

	/**
	 * Always returns more than required, even for exact multiples. For example, 3000 gives (2 + 1)
	 * << 10 = 3072, and 2048 also gives 3072.
	 */
	private static final int roundUpCapacity(int required) {
		int kibibytes = required / 1024 + 1;
		return kibibytes << 10;
	}

	/* ============================================================================= */
	/* ====   RENDERING   ========================================================== */
	/* ============================================================================= */

	/**
	 * Renders from a batch using VBO. Vertex and element datas are copied into VBO.
	 *
	 * @param gl the OpenGL interface
	 * @param vao Vertex Array Object
	 * @param batch the batch to render
	 * @param genericAttribs true to use vertex attribs, false to use client states (fixed functions)
	 * @param hasTexCoords true if texture coordinates are present
	 * @param hasNormals true if normals are present
	 * @param hasColors true if colors are present
	 * @param posAttrib the vertex attrib location for vertices
	 * @param texAttrib the vertex attrib location for texture coordinates
	 * @param nrmAttrib the vertex attrib location for normals
	 * @param clrAttrib the vertex attrib location for colors
	 */
	public final void drawBatch(
		final IGL gl, int vao, final Batch batch,
		boolean genericAttribs,
		boolean hasTexCoords, boolean hasNormals, boolean hasColors,
		int posAttrib, int texAttrib, int nrmAttrib, int clrAttrib
	) {
		if(!isVboSupported(gl))
			throw new IllegalStateException();

		// Create IBO and VBO
		if(vertexBufferId == 0) {
			vertexBufferId = gl.glGenBuffer();
			allocateVertexBuffer(gl, vertexCapacity);
		}
		if(indexBufferId == 0) {
			indexBufferId = gl.glGenBuffer();
			allocateIndexBuffer(gl, indexCapacity);
		}

		// glGenBuffer may yield 0. In that case nothing is uploaded or drawn.
		if(vertexBufferId == 0 || indexBufferId == 0)
			return;

		// Vertex and elements informations
		int vertexSize = batch.vertexBuffer.remaining();
		int numVertices = batch.getNumVertices();
		// Positions, texture coordinates and normals are 4-byte floats per component, while colors
		// take 1 byte per component.
		int posSize = ((batch.posComponents << 2) * numVertices);
		int texSize = ((batch.texComponents << 2) * numVertices);
		int nrmSize = ((batch.nrmComponents << 2) * numVertices);
		int clrSize = ((batch.clrComponents << 0) * numVertices);

		// Check if we can use an interleaved buffer directly from Batch
		boolean interleaved = posSize + texSize + nrmSize + clrSize == vertexSize;

		int posOffset = 0, texOffset = 0, nrmOffset = 0, clrOffset = 0;
		if(interleaved) {
			posOffset = batch.posOffset;
			texOffset = batch.texOffset;
			nrmOffset = batch.nrmOffset;
			clrOffset = batch.clrOffset;
		} else {
			// Packs the attributes one after another: position, then each enabled attribute. For
			// example, 100 vertices with 3 position and 2 texture components give texOffset 1200
			// and vertexSize 2000.
			vertexSize = posSize;
			if(hasTexCoords) {texOffset = vertexSize; vertexSize += texSize;}
			if(hasNormals) {nrmOffset = vertexSize; vertexSize += nrmSize;}
			if(hasColors) {clrOffset = vertexSize; vertexSize += clrSize;}
		}

		int elementSize = batch.elementBuffer.remaining();

		// Allocate data into buffer
		if(vertexCapacity - vertexOffset < vertexSize) {
			if(vertexCapacity < vertexSize)
				allocateVertexBuffer(gl, roundUpCapacity(vertexSize));
			else
				allocateVertexBuffer(gl, vertexCapacity);
		}
		if(indexCapacity - indexOffset < elementSize) {
			if(indexCapacity < elementSize)
				allocateIndexBuffer(gl, roundUpCapacity(elementSize));
			else
				allocateIndexBuffer(gl, indexCapacity);
		}

		// Bind VAO
		if(vao != 0)
			gl.glBindVertexArray(vao);

		// Attach buffers
		gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, this.vertexBufferId);
		gl.glBindBuffer(IGL.GL_ELEMENT_ARRAY_BUFFER, this.indexBufferId);

		// Load data into buffers
		if(interleaved) {
			gl.glBufferSubData(IGL.GL_ARRAY_BUFFER, vertexOffset, batch.vertexBuffer);
		} else {
			BufferPool.push();
			// The batch buffer's position and limit are restored after packing, so the caller sees
			// them unchanged.
			int oldPosition = batch.vertexBuffer.position();
			int oldLimit = batch.vertexBuffer.limit();
			ByteBuffer vertexBuffer = BufferPool.useByteBuffer(vertexSize);

				// The limit is set before the position, because ByteBuffer.position rejects a
				// value above the current limit.
				batch.vertexBuffer.limit(batch.posOffset + posSize);
				batch.vertexBuffer.position(batch.posOffset);
				vertexBuffer.put(batch.vertexBuffer);

				if(hasTexCoords) {
					batch.vertexBuffer.limit(batch.texOffset + texSize);
					batch.vertexBuffer.position(batch.texOffset);
					vertexBuffer.put(batch.vertexBuffer);
				}

				if(hasNormals) {
					batch.vertexBuffer.limit(batch.nrmOffset + nrmSize);
					batch.vertexBuffer.position(batch.nrmOffset);
					vertexBuffer.put(batch.vertexBuffer);
				}

				if(hasColors) {
					batch.vertexBuffer.limit(batch.clrOffset + clrSize);
					batch.vertexBuffer.position(batch.clrOffset);
					vertexBuffer.put(batch.vertexBuffer);
				}

				// Rewinds so that the upload starts at the first packed byte.
				vertexBuffer.rewind();
				gl.glBufferSubData(IGL.GL_ARRAY_BUFFER, vertexOffset, vertexBuffer);

				batch.vertexBuffer.limit(oldLimit);
				batch.vertexBuffer.position(oldPosition);
			BufferPool.pop();
		}
		gl.glBufferSubData(IGL.GL_ELEMENT_ARRAY_BUFFER, indexOffset, batch.elementBuffer);

		// Setup pointers
		if(genericAttribs) {
			gl.glEnableVertexAttribArray(posAttrib);
			// The last argument is a byte offset into the bound array buffer: the slot start plus
			// the attribute offset.
			gl.glVertexAttribPointer(posAttrib, 3, IGL.GL_FLOAT, false, /*stride*/0, vertexOffset + posOffset);
			if(hasTexCoords) {
				gl.glEnableVertexAttribArray(texAttrib);
				gl.glVertexAttribPointer(texAttrib, batch.texComponents, IGL.GL_FLOAT, false, /*stride*/0, vertexOffset + texOffset);
			}
			if(hasNormals) {
				gl.glEnableVertexAttribArray(nrmAttrib);
				gl.glVertexAttribPointer(nrmAttrib, 3, IGL.GL_FLOAT, false, /*stride*/0, vertexOffset + nrmOffset);
			}
			if(hasColors) {
				gl.glEnableVertexAttribArray(clrAttrib);
				gl.glVertexAttribPointer(clrAttrib, 4, IGL.GL_UNSIGNED_BYTE, true, /*stride*/0, vertexOffset + clrOffset);
			}
		} else {
			gl.glEnableClientState(IGL.GL_VERTEX_ARRAY);
			gl.glVertexPointer(3, IGL.GL_FLOAT, /*stride*/0, vertexOffset + posOffset);
			if(hasTexCoords) {
				gl.glEnableClientState(IGL.GL_TEXTURE_COORD_ARRAY);
				gl.glTexCoordPointer(batch.texComponents, IGL.GL_FLOAT, /*stride*/0, vertexOffset + texOffset);
			}
			if(hasNormals) {
				gl.glEnableClientState(IGL.GL_NORMAL_ARRAY);
				gl.glNormalPointer(IGL.GL_FLOAT, /*stride*/0, vertexOffset + nrmOffset);
			}
			if(hasColors) {
				gl.glEnableClientState(IGL.GL_COLOR_ARRAY);
				gl.glColorPointer(4, IGL.GL_UNSIGNED_BYTE, /*stride*/0, vertexOffset + clrOffset);
			}
		}

		// Render VBO
		gl.glDrawElements(batch.polygonType, batch.getNumIndices(),
			batch.isIndexedByShort() ? IGL.GL_UNSIGNED_SHORT : IGL.GL_UNSIGNED_INT,
			indexOffset);

		// Increment VBO offsets
		vertexOffset = alignToFourBytes(vertexOffset + vertexSize);
		indexOffset = alignToFourBytes(indexOffset + elementSize);

		// Reset settings
		if(genericAttribs) {
			gl.glDisableVertexAttribArray(posAttrib);
			if(hasTexCoords) gl.glDisableVertexAttribArray(texAttrib);
			if(hasNormals) gl.glDisableVertexAttribArray(nrmAttrib);
			if(hasColors) gl.glDisableVertexAttribArray(clrAttrib);
		} else {
			gl.glDisableClientState(IGL.GL_VERTEX_ARRAY);
			if(hasTexCoords) gl.glDisableClientState(IGL.GL_TEXTURE_COORD_ARRAY);
			if(hasNormals) gl.glDisableClientState(IGL.GL_NORMAL_ARRAY);
			if(hasColors) gl.glDisableClientState(IGL.GL_COLOR_ARRAY);
		}

		// Detach buffers
		gl.glBindBuffer(IGL.GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, 0);

		// Detach VAO
		if(vao != 0)
			gl.glBindVertexArray(0);
	}

	private static final int alignToFourBytes (int bytes) {
		// Rounds up to a multiple of 4: 5 gives (1 + 1) << 2 = 8, and 8 stays 8.
		return ((bytes / 4) + (bytes % 4 == 0 ? 0 : 1)) << 2;
	}

}

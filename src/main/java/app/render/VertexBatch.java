package app.render;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import daldador.memory.MemoryAllocator;
import daldador.opengl.IGL;
import daldador.renderer.RendererPipeline;

/**
 * Groups vertex attribute layouts with an index buffer and owns native vertex memory with two
 * views that work independently. The constructor sums the layouts' counters, allocate sizes the
 * memory from the stored total, and the range methods reposition and return shared views. release
 * drops only the memory, while dispose also deletes the GL buffers.
 */
final class VertexBatch {

    public final VertexLayout[] attributes;
    public final int totalVertexCount;
    public final int totalStride;
    public final IndexBuffer indices;
    protected ByteBuffer byteData;

    private ByteBuffer byteViewPrimary;
    private ByteBuffer byteViewSecondary;
    public int glBuffer;

    public VertexBatch(VertexLayout[] attributes) {
        this.attributes = attributes;
        indices = new IndexBuffer();
        // Sums three counters over every layout; with no layouts all of them stay 0. The summed
        // vertex counts become the index buffer's count.
        int count = 0;
        int stride = 0;
        int vertexCount = 0;
        for (VertexLayout att : attributes) {
            count += att.vertexCount;
            stride += att.stride;
            vertexCount += att.indexCount;
        }
        indices.indexCount = count;
        totalVertexCount = stride;
        totalStride = vertexCount;
    }

    public final ShortBuffer shortRange(int offset, int length) {
        // Offset and length count indices; offset 6 and length 3 give position 6 and limit 9. This
        // works only after the index buffer chose 16-bit indices, since the short views are null
        // otherwise.
        indices.shortViewSecondary.limit(offset + length);
        indices.shortViewSecondary.position(offset);
        return indices.shortViewSecondary;
    }

    public final IntBuffer intRange(int offset, int length) {
        // Works only after the index buffer chose 32-bit indices; otherwise the int views are
        // null.
        indices.intViewSecondary.limit(offset + length);
        indices.intViewSecondary.position(offset);
        return indices.intViewSecondary;
    }

    public final ByteBuffer byteRangePrimary(int offset, int length) {
        // Offset is in bytes and length in 4-byte units; offset 16 and length 3 give position 16
        // and limit 28.
        this.byteViewPrimary.limit(offset + (length << 2));
        this.byteViewPrimary.position(offset);

        return this.byteViewPrimary;
    }

    public final ByteBuffer byteRangeSecondary(int offset, int length) {
        // Independent of the primary view, so two ranges can be held at once without moving each
        // other.
        this.byteViewSecondary.limit(offset + (length << 2));
        this.byteViewSecondary.position(offset);

        return this.byteViewSecondary;
    }

    public final void allocate() {
        // The total is multiplied by 8 bytes; a total of 5 needs 40 bytes. When the memory is
        // reused, only byteData's limit changes and both views keep their earlier limits.
        int indexCapacity = ((totalStride << 2) << 1);
        if (byteData == null || byteData.capacity() < indexCapacity) {
            byteData = MemoryAllocator.newByteBuffer(indexCapacity);
            byteViewPrimary = RendererPipeline.duplicate(byteData);
            byteViewSecondary = RendererPipeline.duplicate(byteData);
        } else {
            byteData.limit(indexCapacity);
        }
    }

    /**
     * GL handles and the index buffer are kept; only the memory and its views are dropped.
     */
    public final void release() {
        this.byteData = null;

        this.byteViewPrimary = null;
        this.byteViewSecondary = null;
    }

    protected final void dispose(IGL gl) {
        // The index buffer is released first, then the vertex GL buffer is deleted only if its
        // handle is set, and the handle is zeroed so a repeated dispose does not delete it twice.
        indices.dispose(gl);
        if (glBuffer != 0)
            gl.glDeleteBuffer(glBuffer);
        glBuffer = 0;

        this.byteData = null;

        this.byteViewPrimary = null;
        this.byteViewSecondary = null;
    }
}

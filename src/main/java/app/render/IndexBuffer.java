/*
 * Stores index data in native memory, choosing 16-bit or 32-bit indices from the largest index.
 * reallocate sets the type, grows memory when needed and keeps a byte view plus two independent
 * int views or two independent short views over the same bytes. Only the pair that matches
 * indexType stays non-null. slice makes a second buffer that shares the same memory and GL buffer
 * handle, and dispose deletes the GL buffer and drops all memory.
 */
package app.render;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import daldador.memory.MemoryAllocator;
import daldador.opengl.IGL;
import daldador.renderer.RendererPipeline;

final class IndexBuffer {

    public int indexCount = 0;
    private ByteBuffer byteData = null;

    protected ByteBuffer byteView;
    protected IntBuffer intViewPrimary;
    protected IntBuffer intViewSecondary;
    protected ShortBuffer shortViewPrimary;
    protected ShortBuffer shortViewSecondary;

    public int glBuffer = 0;
    // GL index type: IGL.GL_UNSIGNED_INT or IGL.GL_UNSIGNED_SHORT
    public int indexType = 0;

    public IndexBuffer() {
    }

    public final void reallocate(int indexCount, int maxIndex) {
        this.indexCount = indexCount;

        // Example: maxIndex 70000 with 300 indices takes the int path with 1200 bytes; maxIndex
        // 1000 with 300 indices takes the short path with 600 bytes.
        if (maxIndex > 65534) {
            indexType = IGL.GL_UNSIGNED_INT;
            int capacity = indexCount << 2;
            if (byteData == null || byteData.capacity() < capacity) {
                this.byteData = MemoryAllocator.newByteBuffer(capacity);
                this.byteView = RendererPipeline.duplicate(this.byteData);
                this.intViewPrimary = RendererPipeline.duplicate(this.byteData).asIntBuffer();
                this.intViewSecondary = RendererPipeline.duplicate(this.byteData).asIntBuffer();
            } else {
                // When the old memory is large enough, only the byte limits shrink; views that
                // already exist keep their earlier positions and limits.
                this.byteData.limit(capacity);
                this.byteView.limit(capacity);
                if (this.intViewPrimary == null) {
                    // New typed views come from a cleared duplicate, so they span the full
                    // capacity and not only the current limit.
                    ByteBuffer full = RendererPipeline.duplicate(this.byteData);
                    full.clear();
                    this.intViewPrimary = full.asIntBuffer();
                    this.intViewSecondary = full.asIntBuffer();
                }
            }

            // The short views are dropped after a switch to 32-bit so nothing can read the same
            // bytes as 16-bit values.
            this.shortViewPrimary = null;
            this.shortViewSecondary = null;
        } else {
            indexType = IGL.GL_UNSIGNED_SHORT;
            int capacity = indexCount << 1;
            if (byteData == null || byteData.capacity() < capacity) {
                this.byteData = MemoryAllocator.newByteBuffer(capacity);
                this.byteView = RendererPipeline.duplicate(this.byteData);
                this.shortViewPrimary = RendererPipeline.duplicate(this.byteData).asShortBuffer();
                this.shortViewSecondary = RendererPipeline.duplicate(this.byteData).asShortBuffer();
            } else {
                this.byteData.limit(capacity);
                this.byteView.limit(capacity);
                if (this.shortViewPrimary == null) {
                    ByteBuffer full = RendererPipeline.duplicate(this.byteData);
                    full.clear();
                    this.shortViewPrimary = full.asShortBuffer();
                    this.shortViewSecondary = full.asShortBuffer();
                }
            }

            this.intViewPrimary = null;
            this.intViewSecondary = null;
        }
    }

    /**
     * Only the typed views are dropped; byteData and byteView stay, and the reuse path of
     * reallocate recreates the views for the current type.
     */
    public final void clearViews() {
        this.shortViewPrimary = null;
        this.shortViewSecondary = null;

        this.intViewPrimary = null;
        this.intViewSecondary = null;
    }

    public final void dispose(IGL gl) {
        // The handle is zeroed after the delete, so a second dispose does not delete again;
        // indexCount keeps its value.
        if (glBuffer != 0)
            gl.glDeleteBuffer(glBuffer);
        glBuffer = 0;

        this.byteData = null;

        this.byteView = null;

        this.shortViewPrimary = null;
        this.shortViewSecondary = null;
        this.intViewPrimary = null;
        this.intViewSecondary = null;

        indexType = 0;
    }

    /**
     * Offset and length count indices; for 16-bit indices, offset 10 and length 6 give bytes 20 to
     * 32, and for any other indexType, bytes 40 to 64.
     */
    public final IndexBuffer slice(int offset, int length) {
        IndexBuffer sub = new IndexBuffer();
        sub.indexCount = length;
        sub.glBuffer = glBuffer;
        sub.indexType = indexType;

        if (indexType == IGL.GL_UNSIGNED_SHORT) {
            int byteOffset = offset << 1;

            ByteBuffer slice = RendererPipeline.duplicate(byteData);

            slice.limit(byteOffset + (length << 1));
            slice.position(byteOffset);

            sub.byteData = slice;
            // The typed views are built from the positioned slice, so their index 0 is the first
            // index of the range.
            sub.byteView = RendererPipeline.duplicate(sub.byteData);
            sub.shortViewPrimary = RendererPipeline.duplicate(sub.byteData).asShortBuffer();
            sub.shortViewSecondary = RendererPipeline.duplicate(sub.byteData).asShortBuffer();
        } else {
            int byteOffset = offset << 2;

            ByteBuffer slice = RendererPipeline.duplicate(byteData);

            slice.limit(byteOffset + (length << 2));
            slice.position(byteOffset);

            sub.byteData = slice;
            sub.byteView = RendererPipeline.duplicate(sub.byteData);
            sub.intViewPrimary = RendererPipeline.duplicate(sub.byteData).asIntBuffer();
            sub.intViewSecondary = RendererPipeline.duplicate(sub.byteData).asIntBuffer();
        }

        return sub;
    }
}

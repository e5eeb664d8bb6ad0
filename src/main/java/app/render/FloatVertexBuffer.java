package app.render;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import daldador.memory.MemoryAllocator;
import daldador.renderer.RendererPipeline;

/**
 * Holds one float vertex attribute stream: native byte memory with a float view over it, plus GL
 * handles and layout fields that callers set directly. allocate and setBuffer replace the memory
 * and the view together, so the float view always covers the current bytes. floatRange and
 * floatRangeFrom reposition that single shared view and return it.
 */
final class FloatVertexBuffer {

    public long bufferHandle = 0L;
    public long arrayHandle = 0L;
    protected ByteBuffer byteData = null;
    private FloatBuffer floatView = null;
    public int componentCount = 0;
    // GL usage hint, 35044 is static draw
    public int usage = 35044;
    public int stride = 0;
    public int offset = 0;
    public int flags = 0;
    public int cachedFirst;
    public int cachedSecond;
    public int cachedThird;
    public int cachedFourth;
    public boolean dirty;

    /**
     * Offset is in floats and length in vertices; offset 8, stride 4 and length 3 give position 8
     * and limit 20. The view is shared, so the next range call moves the buffer a caller still
     * holds.
     */
    public final FloatBuffer floatRange(int offset, int length) {
        floatView.limit(offset + (stride * length));
        floatView.position(offset);

        return floatView;
    }

    protected final FloatBuffer floatRangeFrom(int offset) {
        // The limit is reset to full capacity first, so a shorter limit left by floatRange cannot
        // hide data or make the position call fail.
        floatView.limit(floatView.capacity());
        floatView.position(offset);

        return floatView;
    }

    public FloatVertexBuffer() {
        reset();
    }

    public final void setBuffer(ByteBuffer bb) {
        if (bb != null) {
            this.byteData = bb;
            this.floatView = RendererPipeline.duplicate(this.byteData).asFloatBuffer();
        } else {
            this.byteData = null;
            this.floatView = null;
        }
    }

    /**
     * Capacity is in bytes; an existing buffer that is already large enough is kept as is, and
     * zero or a negative value drops both the bytes and the view.
     */
    public final void allocate(int capacity) {
        if (capacity > 0) {
            if (byteData == null || byteData.capacity() < capacity) {
                this.byteData = MemoryAllocator.newByteBuffer(capacity);
                this.floatView = RendererPipeline.duplicate(byteData).asFloatBuffer();
            }
        } else {
            byteData = null;
            floatView = null;
        }
    }

    public final void reset() {
        // Only the cached values and the dirty flag are cleared; the memory, handles and layout
        // fields keep their values.
        this.cachedFirst = -1;
        this.cachedSecond = -1;
        this.cachedThird = -1;
        this.cachedFourth = -1;
        this.dirty = false;
    }
}

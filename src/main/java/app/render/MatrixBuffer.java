package app.render;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import daldador.memory.MemoryAllocator;
import daldador.renderer.RendererPipeline;

/**
 * Stores 4x4 float matrices, 16 floats per entry, in native memory with one float view that
 * floatRange positions and returns.
 */
final class MatrixBuffer {

    private ByteBuffer byteData;
    private FloatBuffer floatView;

    public MatrixBuffer() {
    }

    public long bufferId = 0L;

    public final FloatBuffer floatRange(int offset, int length) {
        // Offset is in floats and length in matrices; offset 32 and length 2 give position 32 and
        // limit 64 in the shared view.
        floatView.limit(offset + (length << 4));
        floatView.position(offset);
        return floatView;
    }

    // 16 floats of 4 bytes per entry
    public final void allocate(int length) {
        // Example: 10 matrices need 10 × 16 × 4 = 640 bytes; if the current memory is already
        // large enough, only its limit is set and the float view is kept.
        int capacity = (length << 4) << 2;
        if (byteData == null || byteData.capacity() < capacity) {
            byteData = MemoryAllocator.newByteBuffer(capacity);
            floatView = RendererPipeline.duplicate(byteData).asFloatBuffer();
        } else {
            byteData.limit(capacity);
        }
    }

    /**
     * Dropping the byte data makes the next allocate always create new memory.
     */
    protected final void reset() {
        byteData = null;
        bufferId = 0L;
    }
}

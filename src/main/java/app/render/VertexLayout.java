package app.render;

/**
 * Describes one vertex attribute: a fixed array of components and public counters, sizes, offsets,
 * location and divisor that callers set after construction.
 */
final class VertexLayout {

    public final int[] components;
    public int vertexCount;
    public int stride;
    public int indexCount;
    public int sizeInBytes;
    public int offset;
    public int location;
    public int divisor;

    public VertexLayout(int[] components) {
        this.components = components;
        // An array of exactly 32 entries is accepted; 33 throws with the message "33 > 32".
        if (components.length > 32) {
            throw new IllegalArgumentException(components.length + " > 32");
        }
    }
}

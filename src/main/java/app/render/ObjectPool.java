package app.render;

/**
 * Bounded stack of reusable objects. Thread-safe, because the static pools of MemoryAllocator
 * are shared by parallel tasks.
 */
public final class ObjectPool<T> {

    private final Object[] items;
    private int size = 0;

    public ObjectPool(int capacity) {
        items = new Object[capacity];
    }

    /**
     * Returns a recycled object, or null when the pool is empty.
     */
    @SuppressWarnings("unchecked")
    public final synchronized T obtain() {
        if (size == 0) return null;
        T item = (T) items[--size];
        items[size] = null;
        return item;
    }

    /**
     * Keeps the object for a later obtain; it is dropped when the pool is full.
     */
    public final synchronized void recycle(T item) {
        if (size < items.length) items[size++] = item;
    }
}

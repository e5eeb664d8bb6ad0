package daldador.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Set over the keys of a SoftHashMap; every value is the shared PRESENT marker.
 */
public class SoftHashSet<T> extends AbstractSet<T> {
	
    /**
     * Hash Map Structure
     */
    private final SoftHashMap<T, Object> map;

    /**
     * Dummy value to associate with an Object in the Hash Map
     */
    private static final Object PRESENT = new Object();

    /**
     * Constructor
     */
	public SoftHashSet() {
		this(new SoftHashMap<T, Object>());
	}

	/**
	 * The map is used as given, not copied, so keys already in it count as elements.
	 */
	public SoftHashSet(SoftHashMap<T, Object> map) {
		super();
		this.map = map;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Set#iterator()
	 */
	public final Iterator<T> iterator() {
		return map.keySet().iterator();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Set#size()
	 */
	public final int size() {
		return map.size();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Set#isEmpty()
	 */
	public final boolean isEmpty() {
		return map.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Set#contains(java.lang.Object)
	 */
	public final boolean contains(Object e) {
		return map.containsKey(e);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Set#add(java.lang.Object)
	 */
	public final boolean add(T e) {
		// put returns null only for an absent key, so true means the element was newly added.
		return (map.put(e, SoftHashSet.PRESENT)==null);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Set#remove(java.lang.Object)
	 */
	public final boolean remove(Object e) {
		// remove returns null when the key was absent, so this is true only if the key was there.
		return (map.remove(e)!=null);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Collection#clear()
	 */
	public final void clear() {
		map.clear();
	}
}

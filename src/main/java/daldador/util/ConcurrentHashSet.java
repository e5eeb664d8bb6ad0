package daldador.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Set backed by the keys of a ConcurrentHashMap, with every value being the shared PRESENT marker.
 * ConcurrentHashMap rejects null keys, so null elements throw.
 */
public class ConcurrentHashSet<T> extends AbstractSet<T>
{
	/**
	 * Hash Map Structure
	 */
	private final ConcurrentHashMap<T, Object> map;

	/**
	 * Dummy value to associate with an Object in the Hash Map
	 */
	private static final Object PRESENT = new Object();

	/**
	 * Constructor
	 */
	public ConcurrentHashSet()
	{
		this(new ConcurrentHashMap<T, Object>());
	}

	/**
	 * The map is used as given, not copied, so any keys already in it count as elements.
	 */
	public ConcurrentHashSet(ConcurrentHashMap<T, Object> map)
	{
		this.map = map;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.util.Set#iterator()
	 */
	public final Iterator<T> iterator()
	{
		return this.map.keySet().iterator();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Set#size()
	 */
	public final int size()
	{
		return this.map.size();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Set#isEmpty()
	 */
	public final boolean isEmpty()
	{
		return this.map.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Set#contains(java.lang.Object)
	 */
	public final boolean contains(Object e)
	{
		return this.map.containsKey(e);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Set#add(java.lang.Object)
	 */
	public final boolean add(T e)
	{
		// put returns null only when the key was absent, so true means the element was newly
		// added.
		return (this.map.put(e, PRESENT) == null);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Set#remove(java.lang.Object)
	 */
	public final boolean remove(Object e)
	{
		// ConcurrentHashMap holds no null values, so this is true only if the key was there.
		return (this.map.remove(e) != null);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Collection#clear()
	 */
	public final void clear()
	{
		this.map.clear();
	}
}

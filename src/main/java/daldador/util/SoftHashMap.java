package daldador.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Map whose values are held by soft references, so the collector may reclaim them when memory
 * runs low. Entries whose value was reclaimed are dropped. The backing map given to the
 * constructor holds the entries, so a concurrent backing map makes this map thread-safe.
 */
public class SoftHashMap<K, V>
	extends AbstractMap<K, V>
{
	private final Map<K, SoftValue<K, V>> map;
	private final ReferenceQueue<V> queue = new ReferenceQueue<V>();

	public SoftHashMap()
	{
		this(new HashMap());
	}

	public SoftHashMap(Map backing)
	{
		super();
		this.map = backing;
	}

	/**
	 * Soft reference to a value that remembers its key, so the entry can be dropped once the
	 * value was reclaimed.
	 */
	private static final class SoftValue<K, V>
		extends SoftReference<V>
	{
		private final K key;

		private SoftValue(K key, V value, ReferenceQueue<V> queue)
		{
			super(value, queue);
			this.key = key;
		}
	}

	/**
	 * Drops the entries whose value the collector has reclaimed.
	 */
	@SuppressWarnings("unchecked")
	private final void expunge()
	{
		Reference<? extends V> ref;
		while((ref = queue.poll()) != null)
		{
			SoftValue<K, V> value = (SoftValue<K, V>)ref;
			map.remove(value.key, value);
		}
	}

	public V get(Object key)
	{
		expunge();
		SoftValue<K, V> ref = map.get(key);
		if(ref == null)
		{
			return null;
		}
		V value = ref.get();
		if(value == null)
		{
			map.remove(key, ref);
		}
		return value;
	}

	/**
	 * Returns the previous value, or null when the key was absent or its value was reclaimed.
	 */
	public V put(K key, V value)
	{
		expunge();
		SoftValue<K, V> old = map.put(key, new SoftValue<K, V>(key, value, queue));
		return (old == null) ? null : old.get();
	}

	public V remove(Object key)
	{
		expunge();
		SoftValue<K, V> old = map.remove(key);
		return (old == null) ? null : old.get();
	}

	public boolean containsKey(Object key)
	{
		return get(key) != null;
	}

	public boolean containsValue(Object value)
	{
		for(Object v : values())
		{
			if(v.equals(value))
			{
				return true;
			}
		}
		return false;
	}

	public int size()
	{
		expunge();
		return map.size();
	}

	public void clear()
	{
		map.clear();
		while(queue.poll() != null)
		{
		}
	}

	public Set<K> keySet()
	{
		return new KeySet(this);
	}

	public Collection<V> values()
	{
		return new Values(this);
	}

	/**
	 * Snapshot of the entries whose value is still reachable.
	 */
	public Set<Map.Entry<K, V>> entrySet()
	{
		Set<Map.Entry<K, V>> entries = new LinkedHashSet<Map.Entry<K, V>>();
		for(Map.Entry<K, SoftValue<K, V>> e : map.entrySet())
		{
			V value = e.getValue().get();
			if(value != null)
			{
				entries.add(new AbstractMap.SimpleImmutableEntry<K, V>(e.getKey(), value));
			}
		}
		return entries;
	}

	/**
	 * Key view of the map; size and membership are read from the map on each call.
	 */
	public static final class KeySet
		extends AbstractSet
	{

		public SoftHashMap map;


		public KeySet(SoftHashMap map)
		{
			super();
			this.map = map;
		}

		public final Iterator iterator()
		{
			return new KeyIterator(this);
		}

		public final int size()
		{
			return map.size();
		}

		public final boolean contains(Object o)
		{
			return map.containsKey(o);
		}
	}

	/**
	 * Value view of the map; size and membership are read from the map on each call.
	 */
	public static final class Values
		extends AbstractCollection
	{

		public SoftHashMap map;


		public Values(SoftHashMap map)
		{
			super();
			this.map = map;
		}

		public final Iterator iterator()
		{
			return new ValueIterator(this);
		}

		public final int size()
		{
			return map.size();
		}

		public final boolean contains(Object object) { return map.containsValue(object); }
	}

	/**
	 * Walks a copy of the backing map's entries and skips those whose value was reclaimed. The value of the next
	 * entry is held strongly until it was returned, so hasNext and next agree.
	 */
	private abstract static class EntryIterator<K, V>
	{
		private final SoftHashMap<K, V> owner;
		private final Iterator<Map.Entry<K, SoftValue<K, V>>> entries;
		private K nextKey;
		private V nextValue;
		private K lastKey;

		EntryIterator(SoftHashMap<K, V> map)
		{
			map.expunge();
			owner = map;
			entries = new ArrayList<Map.Entry<K, SoftValue<K, V>>>(map.map.entrySet()).iterator();
		}

		public final boolean hasNext()
		{
			while(nextValue == null && entries.hasNext())
			{
				Map.Entry<K, SoftValue<K, V>> e = entries.next();
				nextKey = e.getKey();
				nextValue = e.getValue().get();
			}
			return nextValue != null;
		}

		final void advance()
		{
			if(!hasNext())
			{
				throw new NoSuchElementException();
			}
		}

		final K takeKey()
		{
			advance();
			nextValue = null;
			lastKey = nextKey;
			return nextKey;
		}

		final V takeValue()
		{
			advance();
			V value = nextValue;
			takeKey();
			return value;
		}

		/**
		 * Removes the entry last returned, by its key.
		 */
		public final void remove()
		{
			if(lastKey == null)
			{
				throw new IllegalStateException();
			}
			owner.map.remove(lastKey);
			lastKey = null;
		}
	}

	static final class KeyIterator
		extends EntryIterator
		implements Iterator
	{
		KeyIterator(KeySet set)
		{
			super(set.map);
		}

		public final Object next()
		{
			return takeKey();
		}
	}

	static final class ValueIterator
		extends EntryIterator
		implements Iterator
	{
		ValueIterator(Values values)
		{
			super(values.map);
		}

		public final Object next()
		{
			return takeValue();
		}
	}
}

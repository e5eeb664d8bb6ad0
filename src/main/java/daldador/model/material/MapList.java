/*
 * Holds at most one Map per MapType in a fixed array indexed by the type's ordinal, with count
 * tracking the filled slots. put replaces any map of the same type, and removal clears the slot.
 * The iterator walks the slots in ordinal order and skips empty ones. Its remove goes through
 * removeAt, so count stays in step with the array.
 */
package daldador.model.material;

import java.util.Iterator;
import java.util.NoSuchElementException;

import daldador.io.ParserUtils;

public final class MapList implements Cloneable, Iterable<Map>
{
	// Map can't have the same type => make it a simple array
	protected final Map[] maps = new Map[Map.MapType.size()];
	/**
	 * Number of non-null slots, kept in step only by put and removeAt.
	 */
	protected int count = 0;


	public final boolean equals(Object object)
	{
		if(this == object)
			return true;
		if(object == null || getClass() != object.getClass())
			return false;

		final MapList map = (MapList)object;
		if(count != map.count) return false;
		if(!ParserUtils.isObjectArrayEquals(maps, map.maps)) return false;
		return true;
	}


	public final MapList clone()
	{
		MapList mapList = new MapList();
		// Only references are copied, so the clone has its own array but shares the Map objects
		// with the original.
		for(int i=0; i<maps.length; i++)
			mapList.maps[i] = maps[i];
		mapList.count = count;
		return mapList;
	}

	public final Iterator<Map> iterator()
	{
		return new MapListIterator();
	}

	/**
	 * index is the slot last returned by next (-1 before the first call). nextIndex is the next
	 * filled slot found by advance, or -1 when none has been found yet or none remains.
	 */
	final class MapListIterator implements Iterator
	{
		private MapList list;
		private int index;
		private int nextIndex;

		{
			list = MapList.this;
			index = -1;
			nextIndex = -1;
		}

		public final boolean hasNext()
		{
			// advance keeps the slot it found, so repeated hasNext calls do not skip ahead. With
			// slots [null, A, null, B], the first hasNext finds 1, next returns A, and the
			// following advance scans from 2 and finds 3.
			advance();
			
			return nextIndex != -1;
		}

		private final void advance()
		{
			if(nextIndex != -1)
				return;
	
			for(int i=index+1; i<list.maps.length; i++)
			{
				if(list.maps[i] != null)
				{
					nextIndex = i;
					return;
				}
			}
		}

		private final boolean isValidIndex(int index)
		{
			if(index < 0 || index >= list.maps.length)
				return false;
	
			return true;
		}


		public final void remove()
		{
			if(!isValidIndex(index))
				throw new NoSuchElementException();

			// Before the first next, index is -1 and this throws. A second remove on the same slot
			// finds it empty and leaves count unchanged.
			list.removeAt(index);
		}

		public final Object next()
		{
			advance();

			index = nextIndex;
			// Clearing nextIndex makes the following advance search again from the new index.
			nextIndex = -1;

			// When advance found nothing, nextIndex was -1, so index becomes -1 and this throws.
			if(!isValidIndex(index))
				throw new NoSuchElementException();

			return list.maps[index];
		}
	}

	public final void put(Map map)
	{
		// Removing the old map first lowers count, so replacing a map leaves count unchanged
		// instead of double-counting.
		if(maps[map.type.ordinal()] != null)
			remove(map.type);
		
		maps[map.type.ordinal()] = map;
		count++;
	}


	public final Map get(Map.MapType type)
	{
		int index = type.ordinal();
		return maps[index];
	}

	public final Map remove(Map.MapType type)
	{
		int index = type.ordinal();
		return removeAt(index);
	}

	public final int size()
	{
		return count;
	}
	

	/**
	 * An empty slot returns null and leaves count alone.
	 */
	private final Map removeAt(int index)
	{
		Map map = maps[index];
		if(map != null)
		{
			maps[index] = null;
			count--;
		}
		return map;
	}
}

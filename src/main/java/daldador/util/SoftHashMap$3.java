package daldador.util;

import java.util.AbstractSet;
import java.util.Iterator;

import internal.SoftHashMapKeyIterator;

/**
 * Key view of the map; size and membership are read from the map on each call.
 */
public final class SoftHashMap$3
	extends AbstractSet
{

	public SoftHashMap map;


	public SoftHashMap$3(SoftHashMap map)
	{
		super();
		this.map = map;
	}

	public final Iterator iterator()
	{
		return new SoftHashMapKeyIterator(this);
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

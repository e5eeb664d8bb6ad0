package daldador.util;

import java.util.AbstractCollection;
import java.util.Iterator;

import internal.SoftHashMapValueIterator;

/**
 * Value view of the map; size and membership are read from the map on each call.
 */
public final class SoftHashMap$4
	extends AbstractCollection
{

	public SoftHashMap map;


	public SoftHashMap$4(SoftHashMap map)
	{
		super();
		this.map = map;
	}

	public final Iterator iterator()
	{
		return new SoftHashMapValueIterator(this);
	}

	public final int size()
	{
		return map.size();
	}

	public final boolean contains(Object object) { return map.containsValue(object); }
}

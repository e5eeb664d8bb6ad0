/*
 * Supplies an iterable with no elements, so a for-each loop over it runs zero times.
 */
package daldador.util;

import java.util.Collections;
import java.util.Iterator;

/**
 * Iterable with no elements.
 */
public class IterableEmpty<T> implements Iterable<T>
{
	public IterableEmpty()
	{
	}

	public Iterator<T> iterator()
	{
		// The returned iterator's hasNext is always false and its next throws
		// NoSuchElementException.
		return Collections.emptyIterator();
	}
}

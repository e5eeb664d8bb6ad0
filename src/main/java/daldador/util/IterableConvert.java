/*
 * Lazily maps a source iterable through the subclass's convert, once per next call, while hasNext
 * and remove go straight to the source iterator, so removal follows the source's own rules.
 */
package daldador.util;

import java.util.Iterator;

/**
 * Iterable which converts each object of the given Iterable.
 */
public abstract class IterableConvert<T,U> implements Iterable<U>
{
	private final Iterable<T> source;

	public IterableConvert(final Iterable<T> source)
	{
		this.source = source;
	}

	protected abstract U convert(T t);

	public Iterator<U> iterator()
	{
		return new Iterator<U>()
		{
			private final Iterator<T> iterator = source.iterator();
			
			public final boolean hasNext()
			{
				return iterator.hasNext();
			}

			public final U next()
			{
				return convert(iterator.next());
			}

			public final void remove()
			{
				iterator.remove();
			}
		};
	}
}

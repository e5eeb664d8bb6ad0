/*
 * Chains two iterables: each iterator walks every element of first, then every element of second,
 * and records in it which of the two gave the last element so that remove goes to that source.
 */
package daldador.util;

import java.util.Iterator;

/**
 * Iterable which returns the given first Iterable
 * plus the given second Iterable
 */
public class Iterable2<T> implements Iterable<T>
{
	private final Iterable<? extends T> first,  second;

	public Iterable2(final Iterable<? extends T> first, final Iterable<? extends T> second)
	{
		this.first = first;
		this.second = second;
	}

	public Iterator<T> iterator()
	{
		return new Iterator<T>()
		{
			private Iterator<? extends T> first = Iterable2.this.first.iterator();
			private Iterator<? extends T> second = Iterable2.this.second.iterator();
			private Iterator it;
			
			public final boolean hasNext()
			{
				return this.first.hasNext() || this.second.hasNext();
			}

			public final T next()
			{
				// first is drained before second is asked, so once first runs out every call goes
				// to second.
				if(this.first.hasNext())
				{
					it = this.first;
					return this.first.next();
				}
				it = this.second;
				return this.second.next();
			}

			public final void remove()
			{
				it.remove();
			}
		};
	}
}

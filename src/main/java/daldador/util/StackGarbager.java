/*
 * Holds a stack of elements next to a free list of spare instances. alloc reuses the most recently
 * freed instance, or builds one reflectively from the element type, giving null if that type is
 * null or construction throws (the error is logged). free keeps only non-null instances, and peek
 * and set act on the top, so they need a non-empty stack.
 */
package daldador.util;

import daldador.io.log.Log;

public class StackGarbager<T>
{
	private final Class<T> elementType;
	private final FastVector<T> stack;
	private final FastVector<T> freeList;

	@SuppressWarnings("unchecked")	
	public StackGarbager(Class<T> elementType)
	{
		this.elementType = elementType;
		stack = new FastVector();
		freeList = new FastVector();
	}

	public final T alloc()
	{
		if(freeList.isEmpty())
		{
			try
			{
				return (elementType!=null) ? elementType.newInstance() : null;
			}catch(Throwable t)
			{
				Log.printStack(t);
			}
			return null;
		}
		// Taking from the end avoids shifting the backing array.
		return freeList.remove(freeList.size() - 1);
	}

	public final void free(T elem)
	{
		if(elem!=null) freeList.add(elem);
	}

	public final void push(T elem)
	{
		stack.add(elem);
	}

	public final T pop()
	{
		return stack.remove(stack.size() - 1);
	}

	public final T peek()
	{
		return peek(size() - 1);
	}

	public final T peek(int pos)
	{
		return stack.get(pos);
	}

	public final void set(T elem)
	{
		stack.set(size() - 1, elem);
	}

	public final boolean isEmpty()
	{
		return stack.isEmpty();
	}

	public final int size()
	{
		return stack.size();
	}
}

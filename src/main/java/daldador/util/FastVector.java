package daldador.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

import daldador.math.MathFunc;

/**
 * A class with all vector functionality (without synchronization, a faster access in mono threaded programs).<br>
 *
 * Careful: it supports null elements as opposed to {@link java.util.Vector}.
 *
 */
public final class FastVector<E> implements Cloneable, List<E>, RandomAccess
{
	/**
	 * Constructor with an array
	 * @param content
	 * @return
	 */
	public static <E> FastVector<E> wrap(E[] content)
	{
		// The given array is kept as the backing store without copying, so the vector starts full.
		// The first add reallocates and ends the sharing.
		FastVector<E> fastVec = new FastVector<E>();
		fastVec.elements = content;
		fastVec.size = content.length;
		return fastVec;
	}
	
	/**
	 * Constructor with initial capacity of the backing array
	 * @param initialCapacity the initial capacity
	 * @param capacityIncrement the number of elements to extend the capacity when it needs
	 */
	public FastVector(int initialCapacity, int capacityIncrement)
	{
		// A negative initialCapacity throws NegativeArraySizeException. A capacityIncrement of 0
		// means the capacity doubles on growth.
		this.elements = new Object[initialCapacity];
		this.capacityIncrement = capacityIncrement;
		this.size = 0;
	}

	/**
	 * Constructor with initial capacity of the backing array
	 * @param initialCapacity the initial capacity
	 */
	public FastVector(int initialCapacity)
	{
		this(initialCapacity, 0);
	}
	
	/**
	 * Constructor with a default initial capacity of 10
	 */
	public FastVector()
	{
		this(10);
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public final FastVector<E> clone()
	{
		// The copy is shallow: the elements are shared and the new capacity equals the current
		// size.
		FastVector<E> v = new FastVector<E>(this.size, this.capacityIncrement);
		System.arraycopy(this.elements, 0, v.elements, 0, this.size);
		v.size = this.size;
		
		return v;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.util.List#equals(java.lang.Object)
	 */
	public final boolean equals(Object o)
	{
		if(o == this) return true;
		if(!(o instanceof List)) return false;
		Iterator<?> e2 = ((List<?>)o).iterator();
		for(int i=0; i<this.size; ++i)
		{
			if(!e2.hasNext()) return false;
			Object o1 = this.elements[i];
			Object o2 = e2.next();
			if(!(o1==null ? o2==null : o1.equals(o2))) return false;
		}
		return !e2.hasNext();
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.util.List#hashCode()
	 */
	public final int hashCode()
	{
		int h = 1;
		for(int i=0; i<this.size; ++i)
		{
			Object o = this.elements[i];
			h = 31*h + (o==null ? 0 : o.hashCode());
		}
		return h;
	}
	
	
	/**
	 * Number of elements in the vector
	 * @return the vector's size
	 */
	public final int size()
	{
		return this.size;
	}
	
	/**
	 * Check if the vector is empty
	 * @return true if the vector is empty
	 */
	public final boolean isEmpty()
	{
		return (this.size == 0);
	}

	/**
	 * Append a new element at the end of the vector
	 * @param o element you want to add
	 */
	public final boolean add(E o)
	{
		// Growth happens once size+1 reaches the array length. With capacity 10 and size 9, this
		// add grows the array to 20 before writing index 9.
		this.ensureCapacity(this.size + 1);
		this.elements[this.size++] = o;
		return true;
	}

	/**
	 * Delete all the vector's elements
	 */
	public final void clear()
	{
		// Slots are nulled so their elements can be collected; the capacity is kept.
		for(int pos=0; pos<this.size; ++pos) this.elements[pos] = null;
		this.size = 0;
	}

	/**
	 * Insert the element at the specified position in this vector
	 * @param position the position you want to insert the element
	 * @param o element you want to insert
	 */
	public final void add(int position, E o)
	{
		this.insertElementAt(o, position);
	}
	
	/**
	 * Insert the element at the specified position in this vector
	 * @param o element you want to insert
     * @param position the position you want to insert the element
	 */
	public final void insertElementAt(E o, int position)
	{
		// position == size is allowed and appends at the end.
		if(position<0 || position>size) throw new ArrayIndexOutOfBoundsException(position);

		ensureCapacity(size + 1);
		// arraycopy copes with overlapping ranges, so the tail can shift right within the same
		// array.
		System.arraycopy(elements, position, elements, position + 1, (size - position));
		
		elements[position] = o;
		size++;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.util.Collection#addAll(java.util.Collection)
	 */
	public final boolean addAll(Collection<? extends E> c)
	{
		// The argument is snapshotted first, so adding the vector to itself copies its old
		// contents once.
		Object[] a = c.toArray();
		int numNew = a.length;
		this.ensureCapacity(this.size + numNew);
		System.arraycopy(a, 0, this.elements, this.size, numNew);
		this.size += numNew;
		// Returns true only if c was not empty.
		return (numNew != 0);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#addAll(int, java.util.Collection)
	 */
	public final boolean addAll(int index, Collection<? extends E> c)
	{
		if(index<0 || index>this.size) throw new ArrayIndexOutOfBoundsException(index);
			
		Object[] a = c.toArray();
		int numNew = a.length;
		this.ensureCapacity(this.size + numNew);
	    int numMoved = this.size - index;
	    // The tail is shifted before the new block is written into the gap. Example: size 4, index
	    // 1, 2 new elements: 3 elements move to 3..5, and the new ones fill 1..2.
	    if(numMoved>0) System.arraycopy(this.elements, index, this.elements, index + numNew, numMoved);
	    System.arraycopy(a, 0, this.elements, index, numNew);
	    this.size += numNew;
	    return (numNew != 0);
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.util.List#get(int)
	 */
	public final E get(int index)
	{
		// Only the upper bound is checked here; a negative index fails on the array access with
		// the same exception type.
		if(index>=this.size) throw new ArrayIndexOutOfBoundsException(index);

		return (E)this.elements[index];
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#indexOf(java.lang.Object)
	 */
	public final int indexOf(Object o)
	{
		return indexOfElement(o);
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.util.List#contains(java.lang.Object)
	 */
	public final boolean contains(Object o)
	{
		return (indexOfElement(o)>=0);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#containsAll(java.util.Collection)
	 */
	public final boolean containsAll(Collection<?> c)
	{
		Iterator<?> e = c.iterator();
		while (e.hasNext())	if (!contains(e.next())) return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#lastIndexOf(java.lang.Object)
	 */
	public final int lastIndexOf(Object o)
	{
		throw new UnsupportedOperationException();
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.util.List#iterator()
	 */
	public final Iterator<E> iterator()
	{
		return new Itr();	
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.util.List#listIterator()
	 */
	public final ListIterator<E> listIterator()
	{
		return listIterator(0);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#listIterator(int)
	 */
	public final ListIterator<E> listIterator(int index)
	{
		// Accepts indices 0 to size.
		if (index < 0 || index>size)
			throw new IndexOutOfBoundsException("Index: "+index);
		return new ListItr(index);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#set(int, java.lang.Object)
	 */
	public final E set(int index, E element)
	{
		if (index >= size) throw new ArrayIndexOutOfBoundsException(index);
		
		Object oldValue = elements[index];
		elements[index] = element;

		return (E)oldValue;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#remove(java.lang.Object)
	 */
	public final boolean remove(Object o)
    {
    	// Removes only the first match.
    	int pos = indexOf(o);
        if(pos>=0)
        {
        	remove(pos);
        	return true;
        }
    	return false;
    }
	
	/*
	 * (non-Javadoc)
	 * @see java.util.List#remove(int)
	 */
	public final E remove(int pos)
    {
		if(pos>=this.size) throw new ArrayIndexOutOfBoundsException(pos);
		
		Object oldValue = this.elements[pos];

		// Example: size 5, pos 1, so the 3 elements after pos shift left by one.
		int numMoved = this.size - pos - 1;
	    if(numMoved>0) System.arraycopy(this.elements, pos + 1, this.elements, pos, numMoved);
	    this.elements[--this.size] = null; // Let gc do it's work
	    	    
	    return (E)oldValue;
    }

	/*
	 * (non-Javadoc)
	 * @see java.util.List#removeAll(java.util.Collection)
	 */
	public final boolean removeAll(Collection<?> c)
	{
		boolean modified = false;
		// Removing through the iterator steps its cursor back, so no element is skipped.
		Iterator<?> e = iterator();
		while (e.hasNext()) {
			if (c.contains(e.next())) {
				e.remove();
				modified = true;
			}
		}
		return modified;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.util.List#retainAll(java.util.Collection)
	 */
	public final boolean retainAll(Collection<?> c)
	{
		boolean modified = false;
		Iterator<?> e = iterator();
		while (e.hasNext()) {
			if (!c.contains(e.next())) {
				e.remove();
				modified = true;
			}
		}
		return modified;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#subList(int, int)
	 */
	public final List<E> subList(final int fromIndex, final int toIndex)
	{
		// A view, as List asks: changes through it reach this vector.
		return new AbstractList<E>()
		{
			private int end = toIndex;
			public E get(int index) { return FastVector.this.get(fromIndex+index); }
			public E set(int index, E element) { return FastVector.this.set(fromIndex+index, element); }
			public int size() { return end-fromIndex; }
			public void add(int index, E element) { FastVector.this.add(fromIndex+index, element); ++end; }
			public E remove(int index) { E removed = FastVector.this.remove(fromIndex+index); --end; return removed; }
		};
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.util.List#toArray()
	 */
	public final Object[] toArray()
	{
		Object[] result = new Object[size];
        System.arraycopy(this.elements, 0, result, 0, size);
        return result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.util.List#toArray(T[])
	 */
	public final <T> T[] toArray(T[] array)
	{
		if (array.length < size)
		{
			// Make a new array of a's runtime type, but my contents:
            return (T[])Arrays.copyOf(this.elements, size, array.getClass());
		}
		System.arraycopy(this.elements, 0, array, 0, size);
		// Every slot past size is nulled, not just the first one.
		if (array.length > size)
		{
			for(int  i=size; i<array.length; i++) array[i] = null;
		}
		
		return array;
	}
	
	/**
	 * Increases the capacity of this Vector instance, if necessary, to ensure  that it can hold at least the number of components specified by  the minimum capacity argument. 
	 * @param minCapacity the desired minimum capacity
     */
    private final void ensureCapacity(int minCapacity)
    {
        int oldCapacity = this.elements.length;
        // Grows even when minCapacity equals the length, so add never fills the array's last slot.
        // Example: capacity 10, increment 0, minCapacity 10 gives max(20, 10) = 20; with increment
        // 5 it gives 15.
        if(minCapacity>=oldCapacity)
        {
            Object[] oldData = elements;
            int newCapacity = MathFunc.max(oldCapacity+(this.capacityIncrement==0 ? oldCapacity : this.capacityIncrement), minCapacity);

            this.elements = new Object[newCapacity];
            // Only the first size slots are copied; the new slots start as null.
            System.arraycopy(oldData, 0, this.elements, 0, size);
        }
    }
    
    /**
	 * Searches for the first occurence of the given argument, testing for equality using the equals method.
	 * @param object the object to find
	 * @return the index of the first occurrence of the object.
     */
	private final int indexOfElement(Object object)
	{
		int i;
		if (object == null)
		{
		    // null is matched by identity; anything else by the argument's equals.
		    for (i=0; i<this.size; ++i) if (this.elements[i] == null) return i;
		}
		else
		{
		    for (i=0; i<this.size; ++i) if (object.equals(this.elements[i])) return i;
		}
		return -1;
	}
	
    /**
	 * Modify the capacity of this vector to be the vector's current size 
	 */
    public final void trimToSize()
    {
        int oldCapacity = this.elements.length;
        // With size 0 this leaves an empty array. The next add then grows it to max(0, 1) = 1.
        if(this.size<oldCapacity)
        {
            Object[] oldData = elements;
            this.elements = new Object[this.size];
            System.arraycopy(oldData, 0, this.elements, 0, this.size);
        }
    }

    /**
	 * Change the number of elements in this vector
	 * @param newSize the size of the vector after truncation or extent
     */
    public final void setSize(int newSize)
    {
        // Slots at and past size are always null, so growing makes the new positions read as null.
        if(newSize<=this.size)
        {
        	for(int pos=newSize; pos<this.size; ++pos) this.elements[pos] = null;
        }
        else
        {
        	ensureCapacity(newSize);
        }
        this.size = newSize;
    }
    
    /**
     * elements of the vector
     */
    private Object[] elements;

    /**
     * number of elements in the vector
     */
    private int size;

    /**
     * elements to extend the vector's capacity by.<br>
     * With value 0, the capacity is doubled (or grown to the requested capacity if that is larger).
     */
    private int capacityIncrement;

    /**
     * No modification count is kept, so changes made to the vector other than through this
     * iterator are not detected.
     */
    class Itr implements Iterator<E>
    {
        /**
         * Index of element to be returned by subsequent call to next.
         */
        int cursor       = 0;

        /**
         * Index of element returned by most recent call to next or
         * previous.  Reset to -1 if this element is deleted by a call
         * to remove.
         */
        int lastRet  = -1;

        private FastVector owner = FastVector.this;

        public boolean hasNext()
        {
            return cursor != owner.size;
        }

        public E next()
        {
            if(cursor >= 0 && cursor < owner.size)
            {
                E next = (E) owner.elements[cursor];
                lastRet = cursor++;
                return next;
            }
            throw new NoSuchElementException();
        }

        public void remove()
        {
            if(lastRet == -1)
                throw new IllegalStateException();
            if(lastRet >= 0 && lastRet <= owner.size)
            {
                owner.remove(lastRet);
                // Removal shifts later elements left; stepping the cursor back keeps the next
                // element from being skipped. After previous(), lastRet equals cursor, so no
                // adjustment is made.
                if(lastRet < cursor)
                    cursor--;
                // Resetting lastRet forces another next or previous before the next remove or set.
                lastRet = -1;
                return;
            }
            throw new ConcurrentModificationException();
        }
    }

    final class ListItr extends FastVector<E>.Itr implements ListIterator<E>
    {
        private FastVector list = FastVector.this;
        
        ListItr(int index)
        {
            super();
            // lastRet stays -1, so remove or set before any next or previous throws
            // IllegalStateException.
            cursor = index;
        }

        public final boolean hasPrevious()
        {
            return cursor != 0;
        }

        public final E previous()
        {
            int i = cursor - 1;
            if(i >= 0 && i <= list.size)
            {
                E previous = (E) list.get(i);
                // lastRet equals the new cursor, so a following remove leaves the cursor in place.
                lastRet = cursor = i;
                return previous;
            }
            throw new NoSuchElementException();
        }

        public final int nextIndex()
        {
            return cursor;
        }

        public final int previousIndex()
        {
            return cursor-1;
        }

        public final void set(E o)
        {
            if(lastRet == -1)
            	throw new IllegalStateException();
            if(lastRet >= 0 && lastRet <= list.size)
            {
                list.set(lastRet, o);
                return;
            }
            throw new ConcurrentModificationException();
        }

        public final void add(E o)
        {
            try
            {
                // Inserts before the cursor and advances past the new element, so next() still
                // returns the element that followed.
                list.add(cursor++, o);
                lastRet = -1;
            }
            catch (IndexOutOfBoundsException e)
            {
                // ArrayIndexOutOfBoundsException is a subclass, so the range check in
                // insertElementAt lands here.
                throw new ConcurrentModificationException();
            }
        }
    }
}

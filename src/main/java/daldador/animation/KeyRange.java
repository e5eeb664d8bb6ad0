/*
 * Describes where a sample time falls between two keys: the previous and next key values, their
 * indices, and the fraction between them. getValue returns one end directly when the fraction is 0
 * or 1 or both ends are the same object, and interpolates otherwise. reset marks the range empty
 * with null values and indices of -1. equals and the change test in set compare the values by
 * reference.
 */
package daldador.animation;

import daldador.util.IData;
import daldador.util.IValueCopy;

public class KeyRange<T extends IData<T>> implements Cloneable
{
	private T previous;
	private int previousID;
	private T next;
	private int nextID;
	//T = interpolationVal * (nextVal-previousVal) + previousVal
	//T = (1 - interpolationVal) * previousVal + interpolationVal * nextVal
	private float interpolation;
	
	public KeyRange()
	{
		reset();
	}
	
	@Override
	public final int hashCode()
	{
		final int prime = 31;
		long result = 1;
		result = prime * result + previousID;
		result = prime * result + nextID;
		// Adding 0.0f turns -0.0 into +0.0, so ranges that equals treats as equal (-0 == 0) hash
		// the same; values are left out of the hash.
		result = prime * result + Float.floatToIntBits(interpolation + 0.0f);
		final long hash = result;
		return (int) (hash ^ (hash >>> 32));
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		if(this == obj) return true;
		if(obj == null || getClass() != obj.getClass()) return false;
		final KeyRange<?> other = (KeyRange<?>) obj;
		if(previous != other.previous || next != other.next || previousID != other.previousID || nextID != other.nextID || interpolation != other.interpolation) return false;
		return true;
	}
	
	@Override
	public final String toString()
	{
		return super.toString() + "(" + previousID + "," + nextID + "," + interpolation + ")";
	}
	
	public final void reset()
	{
		previous = null;
		previousID = -1;
		next = null;
		nextID = -1;
		interpolation = 0f;
	}
	
	public final KeyRange<T> set(KeyRange<T> keyRange)
	{
		this.previous = keyRange.previous;
		this.previousID = keyRange.previousID;
		this.next = keyRange.next;
		this.nextID = keyRange.nextID;
		this.interpolation = keyRange.interpolation;
		return this;
	}
	
	public final boolean set(int previousID, T previous, int nextID, T next, float inter_val)
	{
		// Reports whether any field differs before overwriting them, comparing the values by
		// reference.
		boolean hasChangedNew = (inter_val != this.interpolation || previous != this.previous || next != this.next || previousID != this.previousID || nextID != this.nextID);
		this.previousID = previousID;
		this.previous = previous;
		this.nextID = nextID;
		this.next = next;
		this.interpolation = inter_val;
		return hasChangedNew;
	}
	
	
	public final boolean hasValue()
	{
		if(previous == null && next == null) return false;
		return true;
	}
	
	public final boolean isSingleValue()
	{
		// True when both ends are the same object or the fraction is exactly 0 or 1; distinct ends
		// at 0.5 give false.
		if(previous != next && interpolation != 0 && interpolation != 1) return false;
		return true;
	}
	
	public final T getSingleValue()
	{
		// A fraction of 1 picks next; any other single case (0, or equal ends) picks previous.
		if(interpolation == 1) return next;
		return getPrevious();
	}
	
	public final int getSingleValueID()
	{
		if(interpolation == 1) return nextID;
		return previousID;
	}
	
	
	public final T getValue(T dest)
	{
		if(isSingleValue()) dest.set(getSingleValue());
		else dest.interpolate(previous, next, interpolation);
		return dest;
	}
	
	@SuppressWarnings("unchecked")
	public final T getValue()
	{
		T val;
		// Returns a new object, cloned through IValueCopy, so T must implement it for the cast to
		// hold.
		if(isSingleValue()) val = ((IValueCopy<T>)getSingleValue()).clone();
		else val = ((IValueCopy<T>)previous).clone().interpolate(previous, next, interpolation);
		return val;
	}
	
	
	public final T getPrevious()
	{
		return previous;
	}
	
	public final int getPreviousID()
	{
		return previousID;
	}
	
	public final T getNext()
	{
		return next;
	}
	
	public final int getNextID()
	{
		return nextID;
	}
	
	public final float getT()
	{
		return interpolation;
	}
}

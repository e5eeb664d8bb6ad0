/*
 * A mutable int holder implementing IData, with value equality, cloning and interpolation whose
 * blended value is truncated toward zero.
 */
package daldador.math;

import daldador.util.IData;

public final class Int implements IData<Int>
{
	private int value;
	
	public Int()
	{
		this(0);
	}
	
	public Int(int value)
	{
		set(value);
	}
	
	public final Int clone()
    {
        return new Int(this.value);
    }

	public final boolean equals(Object obj)
    {
		if(this == obj) return true;
		else if(obj != null && getClass() == obj.getClass())
		{
			Int other = (Int)obj;
			if(other.value == this.value) return true;
            else return false;
		}
		else return false;
	}
	
	public final String toString()
	{
	    return "Int(" +value+ ")";
	}
	
	public final int hashCode()
	{
		// Uses the same hash scheme as the colour classes, reduced to one field.
		long result = 1L + (31L + value);
		return (int)(result ^ (result >> 32));
	}
	
	public final Int interpolate(Int a, Int b, float t)
	{
		// MathFunc's int interpolate truncates the step, so a 0, b 3 and t 0.5 give 1.
		value = MathFunc.interpolate(a.value, b.value, t);
		return this;
	}
	
	public final Int set(Int other)
	{
		value = other.value;
		return this;
	}
	
	//Methods
	public final void set(int value)
	{
		this.value = value;
	}
	
	public final int get()
	{
		return value;
	}
}

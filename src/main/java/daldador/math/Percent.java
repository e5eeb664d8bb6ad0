/*
 * A mutable float holder implementing IData, with value equality, cloning, linear interpolation
 * and in-place add and subtract. Nothing limits the value to any range.
 */
package daldador.math;

import daldador.util.IData;

public final class Percent implements IData<Percent>
{
	private float value;
	
	public Percent()
	{
		this(0f);
	}
	
	public Percent(float value)
	{
		set(value);
	}
	
	public final Percent clone()
    {
        return new Percent(this.value);
    }

	public final boolean equals(Object obj)
    {
		if(this == obj) return true;
		else if(obj != null && getClass() == obj.getClass())
		{
			Percent other = (Percent)obj;
			if(other.value == this.value) return true;
            else return false;
		}
		else return false;
	}
	
	public final String toString()
	{
	    return "Percent(" +value+ ")";
	}
	
	public final int hashCode()
	{
		// Adding 0f makes -0f hash like 0f, matching equals, which treats them as equal through
		// ==.
		long result = 1L + (31L + Float.floatToIntBits(value + 0f));
		return (int)(result ^ (result >> 32));
	}
	
	public final Percent interpolate(Percent a, Percent b, float t)
	{
		// Unlike Int, the blend is not truncated, so 0 to 50 at t 0.25 gives 12.5.
		this.value = MathFunc.interpolate(a.value, b.value, t);
		return this;
	}
	
	public final Percent set(Percent other)
	{
		this.value = other.value;
		return this;
	}
	
	//Methods
	public final void set(float value)
	{
		this.value = value;
	}
	
	public final float get()
	{
		return value;
	}
	
	public final void add(float delta)
	{
		this.value += delta;
	}

	public final void subtract(float delta)
	{
		this.value -= delta;
	}
}

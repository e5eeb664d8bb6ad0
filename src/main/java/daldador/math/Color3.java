/*
 * An RGB colour with float channels, changed in place by setters and arithmetic that return this
 * so calls can be chained. Methods with two operands write into the receiver, so one instance can
 * be reused as a result. interpolate deals with nulls and the end values 0 and 1 before handing
 * the linear blend to interpolateNoCheck; this is how Color3 fulfils IInterpolable.
 */
package daldador.math;

import java.io.Serializable;

public class Color3 implements Serializable, Cloneable, IInterpolable<Color3>
{
	private static final long serialVersionUID = 65795L;
	
	/**
	 * Shared instance that every setter can mutate, so it must not be used as the target of set or
	 * arithmetic calls.
	 */
	public static final Color3 black = new Color3(0f, 0f, 0f);

	protected float r;
	protected float g;
	protected float b;

	public Color3()
    {
		this(0f, 0f, 0f);
    }

	public Color3(float r, float g, float b)
    {
		this.r = r;
		this.g = g;
		this.b = b;
    }

	public final Color3 clone()
    {
        return new Color3(this.r, this.g, this.b);
    }

	public final boolean equals(Object obj)
    {
		if(this == obj) return true;
		else if(obj != null && getClass() == obj.getClass())
		{
			Color3 other = (Color3)obj;
			if(other.r == this.r && other.g == this.g && other.b == this.b) return true;
            else return false;
		}
		else return false;
	}
	
	public final String toString()
	{
	    return "Color3(" +r+ ", " +g+ ", " +b+ ")";
	}
	
	public final int hashCode()
	{
		// Adding 0f turns -0f into +0f, so both zeros, which equals treats as the same, get the
		// same hash.
		long result = 1L + (31L + Float.floatToIntBits(r + 0f));
		result = result + (31 * result + Float.floatToIntBits(g + 0f));
		result = result + (31 * result + Float.floatToIntBits(b + 0f));
		// Folds the high 32 bits of the long accumulator into the low ones before narrowing to
		// int.
		return (int)(result ^ (result >> 32));
	}
	
	//Setting
	public final Color3 set(Color3 other)
	{
		this.r = other.r;
		this.g = other.g;
		this.b = other.b;
		return this;
	}

	public final Color3 set(Color4 other)
	{
		this.r = other.r;
		this.g = other.g;
		this.b = other.b;
		return this;
	}

	/**
	 * Reads the first three entries, so the array needs at least three elements.
	 */
	public final Color3 set(float[] other)
	{
		this.r = other[0];
		this.g = other[1];
		this.b = other[2];
		return this;
	}

	public final Color3 set(float r, float g, float b)
	{
		this.r = r;
		this.g = g;
		this.b = b;
		return this;
	}

	public final void get(Color3 result)
	{
		result.set(r, g, b);
	}

	//Properties and events
	public final boolean isBlack()
	{
		// Tests the sum of the channels rather than each one, so (0.005, 0.004, 0) counts as
		// black.
		if(r+g+b < 0.01f) return true;
        else return false;
	}

	public final boolean isWhite()
	{
		// Near-white means the sum exceeds 2.99; (1, 1, 0.995) sums to 2.995 and passes.
		if(r+g+b > 2.99f) return true;
        else return false;
	}

	public final Color3 setBlack()
	{
		this.r = 0f;
		this.g = 0f;
		this.b = 0f;
		return this;
	}

	public final Color3 setWhite()
	{
		this.r = 1f;
		this.g = 1f;
		this.b = 1f;
		return this;
	}

	//Constant access
	public final float getR()
	{
		return r;
	}

	public final Color3 setR(float r)
	{
		this.r = r;
		return this;
	}

	public final float getG()
	{
		return g;
	}

	public final Color3 setG(float g)
	{
		this.g = g;
		return this;
	}

	public final float getB()
	{
		return b;
	}

	public final Color3 setB(float b)
	{
		this.b = b;
		return this;
	}

	//Math
	public Color3 clamp(float min, float max)
	{
	    this.r = MathFunc.clamp(this.r, min, max);
	    this.g = MathFunc.clamp(this.g, min, max);
	    this.b = MathFunc.clamp(this.b, min, max);
	    return this;
	}
	
	public final Color3 add(Color3 other)
	{
		this.r += other.r;
		this.g += other.g;
		this.b += other.b;
		return this;
	}

	public final Color3 add(Color3 v1, Color3 v2)
	{
		this.r = v1.r + v2.r;
		this.g = v1.g + v2.g;
		this.b = v1.b + v2.b;
		return this;
	}

	/**
	 * Stores the absolute difference of each channel, not a single scalar distance.
	 */
	public final Color3 distance(Color3 v1, Color3 v2)
	{
		this.r = MathFunc.abs(v1.r - v2.r);
		this.g = MathFunc.abs(v1.g - v2.g);
		this.b = MathFunc.abs(v1.b - v2.b);
		return this;
	}

	public final Color3 multiply(float scalar)
	{
		this.r *= scalar;
		this.g *= scalar;
		this.b *= scalar;
		return this;
	}

	public final Color3 multiply(Color3 v, float scalar)
	{
		this.r = v.r * scalar;
		this.g = v.g * scalar;
		this.b = v.b * scalar;
		return this;
	}

	public final Color3 scaleAdd(Color3 v, float scalar)
	{
		r += v.r * scalar;
		g += v.g * scalar;
		b += v.b * scalar;
		return this;
	}

	public final Color3 scaleAdd(Color3 v1, Color3 v2, float scalar)
	{
		// Computes v1 + v2*scalar per channel; for example, r 0.2 + 0.5*0.4 gives 0.4.
		r = v1.r + v2.r * scalar;
		g = v1.g + v2.g * scalar;
		b = v1.b + v2.b * scalar;
		return this;
	}

	public final Color3 interpolate(Color3 a, Color3 b, float t)
	{
		// A null input falls back to the other colour, or to black when both are null; t of
		// exactly 0 or 1 copies an end colour without arithmetic.
		if(a == null)
		{
		    if(b == null)
	        {
		        setBlack();
		        return this;
	        }
		    else return set(b);
		}
		else if(b == null || t == 0f) return set(a);
		else if(t == 1f) return set(b);

		return interpolateNoCheck(a, b, t);
	}

	/** No check of a, b and t is performed: you must be sure of your data! */
	public final Color3 interpolateNoCheck(Color3 a, Color3 b, float t)
	{
		// The parameter b shadows the blue field, so b.b is the second colour's blue; a.r 0.2, b.r
		// 0.6 and t 0.5 give 0.4, and t outside 0..1 extrapolates.
		this.r = a.r + (b.r-a.r)*t;
        this.g = a.g + (b.g-a.g)*t;
        this.b = a.b + (b.b-a.b)*t;
        return this;
	}
}

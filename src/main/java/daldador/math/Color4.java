/*
 * An RGBA colour with float channels that mirrors Color3: chained in-place setters and arithmetic,
 * a null-tolerant interpolate built on interpolateNoCheck, and value equality. It also converts
 * between floats in 0..1 and unsigned bytes 0..255, and packs the four channels into one int with
 * red in the lowest byte and alpha in the highest.
 */
package daldador.math;

import java.io.Serializable;

public class Color4 implements Serializable, Cloneable
{
	private static final long serialVersionUID = 65795L;
	
	/**
	 * These shared constants are as mutable as any instance, so they must not be used as targets
	 * of set or arithmetic calls.
	 */
	public static final Color4 transparent = new Color4(0f, 0f, 0f, 0f);
	public static final Color4 black = new Color4(0f, 0f, 0f, 1f);
	public static final Color4 white = new Color4(1f, 1f, 1f, 1f);
	public static final Color4 red = new Color4(1f, 0f, 0f, 1f);
	public static final Color4 green = new Color4(0f, 1f, 0f, 1f);
	public static final Color4 blue = new Color4(0f, 0f, 1f, 1f);
	public static final Color4 yellow = new Color4(1f, 1f, 0f, 1f);
	public static final Color4 magenta = new Color4(1f, 0f, 1f, 1f);
	public static final Color4 cyan = new Color4(0f, 1f, 1f, 1f);

	protected float r;
	protected float g;
	protected float b;
	protected float a;

	public Color4()
    {
		// Defaults to opaque black, unlike Color3, which defaults to zeros.
		this(0f, 0f, 0f, 1f);
    }

	public Color4(Color3 v, float a)
    {
		this(v.getR(), v.getG(), v.getB(), a);
    }

	public Color4(float r, float g, float b, float a)
    {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
    }

	public Color4(float[] v)
    {
		// The array needs at least four values.
		this.r = v[0];
		this.g = v[1];
		this.b = v[2];
		this.a = v[3];
    }

	public final Color4 clone()
    {
        return new Color4(this.r, this.g, this.b, this.a);
    }

	public final boolean equals(Object obj)
    {
		if(this == obj) return true;
		else if(obj != null && getClass() == obj.getClass())
		{
			Color4 other = (Color4)obj;
			if(other.r == this.r && other.g == this.g && other.b == this.b && other.a == this.a) return true;
            else return false;
		}
		else return false;
	}
	
	public final String toString()
	{
	    return "Color4(" +r+ ", " +g+ ", " +b+ ", " +a+ ")";
	}
	
	public final int hashCode()
	{
		// Uses the same scheme as Color3 with alpha folded in last; adding 0f keeps -0f and 0f
		// hashing alike.
		long result = 1L + (31L + Float.floatToIntBits(r + 0f));
		result = result + (31 * result + Float.floatToIntBits(g + 0f));
		result = result + (31 * result + Float.floatToIntBits(b + 0f));
		result = result + (31 * result + Float.floatToIntBits(a + 0f));
		return (int)(result ^ (result >> 32));
	}
	
	//Setting
	public final Color4 set(Color4 other)
	{
		this.r = other.r;
		this.g = other.g;
		this.b = other.b;
		this.a = other.a;
		return this;
	}

	public final Color4 set(float[] other)
	{
		this.r = other[0];
		this.g = other[1];
		this.b = other[2];
		this.a = other[3];
		return this;
	}

	public final Color4 set(float r, float g, float b, float a)
	{
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
		return this;
	}

	public final void get(Color3 result)
	{
		result.set(r, g, b);
	}

	//Properties and events
	public final boolean isBlack()
	{
		// Sums only RGB, so alpha plays no part in either the black or the white test.
		if(r+g+b < 0.01f) return true;
        else return false;
	}

	public final boolean isWhite()
	{
		if(r+g+b > 2.99f) return true;
        else return false;
	}

	public final Color4 setBlack()
	{
		// Leaves alpha unchanged, so a translucent colour stays translucent.
		this.r = 0f;
		this.g = 0f;
		this.b = 0f;
		return this;
	}

	public final Color4 setWhite()
	{
		this.r = 1f;
		this.g = 1f;
		this.b = 1f;
		return this;
	}

	public final boolean hasAlpha()
	{
		// An exact comparison, so any alpha other than 1f, even 0.9999f, reports alpha.
		if(a != 1f) return true;
		else return false;
	}

	public final Color4 set(byte[] rgba)
	{
		// Masks each signed byte to 0..255 before dividing, so byte -1 becomes 255 and then 1.0f.
		this.r = byteToFloat(rgba[0]);
		this.g = byteToFloat(rgba[1]);
		this.b = byteToFloat(rgba[2]);
		this.a = byteToFloat(rgba[3]);
		return this;
	}

	public final void get(byte[] rgba)
	{
		floatToByte(rgba, r, g, b, a);
	}
	
	public static final void floatToByte(byte[] rgba, float r, float g, float b, float alpha)
	{
		rgba[0] = Color4.floatToByte(r);
		rgba[1] = Color4.floatToByte(g);
		rgba[2] = Color4.floatToByte(b);
		rgba[3] = Color4.floatToByte(alpha);
	}

	public static final byte floatToByte(float value)
	{
		// Scales to 0..255, rounds and clamps before narrowing: 1.2f gives 255, and 0.5f gives 128
		// because 127.5 rounds up. Values 128..255 become negative Java bytes but keep their bit
		// pattern.
		return (byte)MathFunc.clamp(Math.round(value * 255f), 0, 255);
	}

	public static final byte intToByte(int value, int bytePos)
	{
		// bytePos counts bytes from the least significant end, and shifting by 3 multiplies it by
		// 8 to give a bit offset, so position 2 selects bits 16..23.
		int shiftSize = (bytePos << 3);
		int and = 255 << shiftSize;

		return (byte)((value & and) >> shiftSize);
	}

	public static final void intToByte(byte[] result, int value)
	{
		// Writes the int little-endian, with result[0] holding the lowest byte.
		result[0] = intToByte(value, 0);
		result[1] = intToByte(value, 1);
		result[2] = intToByte(value, 2);
		result[3] = intToByte(value, 3);
	}

	private static final float byteToFloat(byte value)
	{
		return ((value & 0xff) / 255f);
	}

	public static final int floatToInt(float r, float g, float b, float a)
	{
		// Places alpha in bits 24..31 down to red in bits 0..7. Each & 0xff undoes the sign
		// extension of a negative byte, so opaque red (1, 0, 0, 1) packs to 0xFF0000FF.
		return ((floatToByte(a) & 0xff) << 24) | ((floatToByte(b) & 0xff) << 16) | ((floatToByte(g) & 0xff) << 8) | (floatToByte(r) & 0xff);
	}

	//Constant access
	public final float getR()
	{
		return r;
	}

	public final Color4 setR(float r)
	{
		this.r = r;
		return this;
	}

	public final float getG()
	{
		return g;
	}

	public final Color4 setG(float g)
	{
		this.g = g;
		return this;
	}

	public final float getB()
	{
		return b;
	}

	public final Color4 setB(float b)
	{
		this.b = b;
		return this;
	}

	public final float getA()
	{
		return a;
	}

	public final Color4 setA(float a)
	{
		this.a = a;
		return this;
	}

	public final int getRgba()
	{
		return floatToInt(r, g, b, a);
	}

	//Math
	public final Color4 add(Color4 other)
	{
		// Unlike setBlack and setWhite, the arithmetic methods change alpha too.
		this.r += other.r;
		this.g += other.g;
		this.b += other.b;
		this.a += other.a;
		return this;
	}

	public final Color4 add(Color4 v1, Color4 v2)
	{
		this.r = v1.r + v2.r;
		this.g = v1.g + v2.g;
		this.b = v1.b + v2.b;
		this.a = v1.a + v2.a;
		return this;
	}

	public final Color4 distance(Color4 v1, Color4 v2)
	{
		this.r = MathFunc.abs(v1.r - v2.r);
		this.g = MathFunc.abs(v1.g - v2.g);
		this.b = MathFunc.abs(v1.b - v2.b);
		this.a = MathFunc.abs(v1.a - v2.a);
		return this;
	}

	public final Color4 multiply(float scalar)
	{
		this.r *= scalar;
		this.g *= scalar;
		this.b *= scalar;
		this.a *= scalar;
		return this;
	}

	public final Color4 multiply(Color4 v, float scalar)
	{
		this.r = v.r * scalar;
		this.g = v.g * scalar;
		this.b = v.b * scalar;
		this.a = v.a * scalar;
		return this;
	}

	public final Color4 scaleAdd(Color4 v, float scalar)
	{
		r += v.r * scalar;
		g += v.g * scalar;
		b += v.b * scalar;
		a += v.a * scalar;
		return this;
	}

	public final Color4 scaleAdd(Color4 v1, Color4 v2, float scalar)
	{
		r = v1.r + v2.r * scalar;
		g = v1.g + v2.g * scalar;
		b = v1.b + v2.b * scalar;
		a = v1.a + v2.a * scalar;
		return this;
	}

	public final Color4 interpolate(Color4 a, Color4 b, float t)
	{
		// When both inputs are null the result is black but keeps this object's current alpha,
		// because setBlack touches only RGB.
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
	public final Color4 interpolateNoCheck(Color4 a, Color4 b, float t)
	{
		// The parameter b shadows the blue field, so b.b is the second colour's blue; alpha is
		// blended the same way.
		this.r = a.r + (b.r-a.r)*t;
        this.g = a.g + (b.g-a.g)*t;
        this.b = a.b + (b.b-a.b)*t;
        this.a = a.a + (b.a-a.a)*t;
        return this;
	}
}

/*
 * A mutable 3D float vector used both as a value and as an accumulator. Most operations write
 * their result into this object and return it, so calls can be chained. Two-argument forms such as
 * add(v1, v2) or cross(v1, v2) let one vector hold the outcome of others. The static constants are
 * ordinary Vec3 instances, so mutating one changes it for every user; pass them only where they
 * are read. equals and hashCode both use the three components, and hashCode folds negative zero
 * onto zero.
 */
package daldador.math;

import java.io.Serializable;

import daldador.util.IData;

public class Vec3 implements Serializable, IData<Vec3>
{
	private static final long serialVersionUID = 65795L;
	
	public static final Vec3 zero = new Vec3(0,0,0);
	public static final Vec3 one = new Vec3(1, 1, 1);
	public static final Vec3 minus_one = new Vec3(-1, -1, -1);
	
	public static final Vec3 axisX = new Vec3(1, 0, 0);
	public static final Vec3 axisY = new Vec3(0, 1, 0);
	public static final Vec3 axisZ = new Vec3(0, 0, 1);
	
	/**
	 * Components are the largest finite float and its negation, not infinity.
	 */
	public static final Vec3 maxPoint =	new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
	public static final Vec3 minPoint = new Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
	
	
	protected float x, y, z;
	
	
	public Vec3()
	{
		this(0f, 0f, 0f);
	}
	
	public Vec3(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	@Override
	public final Vec3 clone()
	{
		return new Vec3(x, y, z);
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		
		if(obj != null && getClass() == obj.getClass())
		{
			if(((Vec3)obj).x == x && ((Vec3)obj).y == y && ((Vec3)obj).z == z)
				return true;
			else
				return false;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Vec3(").append(x).append(", ").append(y).append(", ").append(z).append(")");
		return sb.toString();
	}
	
	@Override
	public final int hashCode()
	{
		final int prime = 31;
		long result = 1;
		long bits = result;
		// Adding 0.0f turns -0.0f into +0.0f, and the two zeros have different bit patterns.
		// Because equals uses == and treats the two zeros as equal, their hashes must match as
		// well.
		bits += prime*result + Float.floatToIntBits(x + 0.0f);
		bits += prime*bits + Float.floatToIntBits(y + 0.0f);
		bits += prime*bits + Float.floatToIntBits(z + 0.0f);
		return (int)(bits ^ (bits >> 32));
	}
	
	public final boolean isZeroVector()
	{
		return (x == 0 && y == 0 && z == 0) ? true : false;
	}
	
	public final Vec3 setZero()
	{
		x = 0;
		y = 0;
		z = 0;
		return this;
	}
	
	public final boolean isUnitVector()
	{
		return (x == 1 && y == 1 && z == 1) ? true : false;
	}
	
	public final Vec3 setUnit()
	{
		x = 1;
		y = 1;
		z = 1;
		return this;
	}
	
	public final float get(int i)
	{
		// Index 0, 1 and 2 select x, y and z; any other index throws with the index as its
		// message.
		switch(i)
		{
		case 0 : return x;
		case 1 : return y;
		case 2 : return z;
		default : throw new IllegalArgumentException(Integer.toString(i));
		}
	}
	
	public final float[] get()
	{
		return new float[]{x, y, z};
	}
	
	public Vec3 set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}
	
	
	public final float getX()
	{
		return x;
	}
	
	public final Vec3 setX(float x)
	{
		this.x = x;
		return this;
	}
	
	public final Vec3 addX(float x)
	{
		this.x += x;
		return this;
	}
	
	public final Vec3 multiplyX(float x)
	{
		this.x *= x;
		return this;
	}
	
	
	public final float getY()
	{
		return y;
	}
	
	public final Vec3 setY(float y)
	{
		this.y = y;
		return this;
	}
	
	public final Vec3 addY(float y)
	{
		this.y += y;
		return this;
	}
	
	public final Vec3 multiplyY(float y)
	{
		this.y *= y;
		return this;
	}
	
	
	public final float getZ()
	{
		return z;
	}
	
	public final Vec3 setZ(float z)
	{
		this.z = z;
		return this;
	}
	
	public final Vec3 addZ(float z)
	{
		this.z += z;
		return this;
	}
	
	public final Vec3 multiplyZ(float z)
	{
		this.z *= z;
		return this;
	}
	
	
	/**
	 * this = this + v
	 */
	public final Vec3 add(Vec3 v)
	{
		x += v.x;
		y += v.y;
		z += v.z;
		return this;
	}
	
	/**
	 * this = v1 + v2
	 */
	public final Vec3 add(Vec3 v1, Vec3 v2)
	{
		x = v1.x + v2.x;
		y = v1.y + v2.y;
		z = v1.z + v2.z;
		return this;
	}
	
	/**
	 * this = v1 + scale*v2
	 */
	public final Vec3 addScale(Vec3 v1, Vec3 v2, Vec3 scale)
	{
		x = v1.x + v2.x*scale.x;
		y = v1.y + v2.y*scale.y;
		z = v1.z + v2.z*scale.z;
		return this;
	}
	
	/**
	 * this = v1 + scale*v2
	 */
	public final Vec3 addScale(Vec3 v1, Vec3 v2, float scale)
	{
		x = v1.x + v2.x*scale;
		y = v1.y + v2.y*scale;
		z = v1.z + v2.z*scale;
		return this;
	}
	
	/**
	 * this = this - v
	 */
	public final Vec3 subtract(Vec3 v)
	{
		x -= v.x;
		y -= v.y;
		z -= v.z;
		return this;
	}
	
	/**
	 * this = v1 - v2
	 */
	public final Vec3 subtract(Vec3 v1, Vec3 v2)
	{
		x = v1.x - v2.x;
		y = v1.y - v2.y;
		z = v1.z - v2.z;
		return this;
	}
	
	/**
	 * this = this*v
	 */
	public final Vec3 multiply(Vec3 v)
	{
		x *= v.x;
		y *= v.y;
		z *= v.z;
		return this;
	}
	
	/**
	 * this = v1*v2
	 */
	public final Vec3 multiply(Vec3 v1, Vec3 v2)
	{
		x = v1.x * v2.x;
		y = v1.y * v2.y;
		z = v1.z * v2.z;
		return this;
	}
	
	public final Vec3 multiply(float scalar)
	{
		x *= scalar;
		y *= scalar;
		z *= scalar;
		return this;
	}
	
	public final Vec3 divide(float scalar)
	{
		// Multiplies by the reciprocal. A zero scalar gives infinite components, and NaN where a
		// component is itself zero.
		scalar = 1f/scalar;
		x *= scalar;
		y *= scalar;
		z *= scalar;
		return this;
	}
	
	public final Vec3 divide(Vec3 v)
	{
		x /= v.x;
		y /= v.y;
		z /= v.z;
		return this;
	}
	
	public final Vec3 divide(Vec3 v1, Vec3 v2)
	{
		x = v1.x / v2.x;
		y = v1.y / v2.y;
		z = v1.z / v2.z;
		return this;
	}
	
	public final Vec3 invert()
	{
		x = 1f/x;
		y = 1f/y;
		z = 1f/z;
		return this;
	}
	
	public final float magnitude()
	{
		return MathFunc.sqrt(x*x + y*y + z*z);
	}
	
	public final float magnitudeSqr()
	{
		return x*x + y*y + z*z;
	}
	
	/**
	 * Scales this vector to the given length.
	 */
	public final Vec3 magnitude(float length)
	{
		// Scales by length/mag: (3, 4, 0) set to length 10 has mag 5 and becomes (6, 8, 0). A zero
		// vector with a nonzero length yields NaN components, since 0 times infinity is NaN.
		float mag = magnitude();
		if(mag == length)
			return this;
		else
			return multiply(length/mag);
	}
	
	/**
	 * Returns length of vector
	 */
	public final float normalize()
	{
		// A zero vector is left unchanged and 0 is returned. Otherwise (0, 3, 4) returns 5 and
		// becomes (0, 0.6, 0.8).
		float mag = MathFunc.sqrt(x*x + y*y + z*z);
		if(mag == 0f)
			return mag;
		else
		{
			float mul = 1.0f/mag;
			x *= mul;
			y *= mul;
			z *= mul;
			return mag;
		}
	}
	
	/**
	 * Returns the distance between two points.
	 */
	public final float distance(Vec3 v)
	{
		float x = this.x - v.x;
		float y = this.y - v.y;
		float z = this.z - v.z;
		return MathFunc.sqrt(x*x + y*y + z*z);
	}
	
	/**
	 * Returns dot product of two vectors.
	 */
	public final float dot(Vec3 v)
	{
		return x*v.x + y*v.y + z*v.z;
	}
	
	/**
	 * this = projection of fromAlong onto the direction of from
	 */
	public Vec3 project(Vec3 from, Vec3 fromAlong)
	{
		// this is overwritten with from before fromAlong is read, so fromAlong must not be this
		// object. A zero from stays zero after normalize, which gives a zero result.
		this.set(from);
		this.normalize();
		this.multiply(this.dot(fromAlong));
		return this;
	}
	
	/**
	 * this = v1 x v2
	 */
	public final Vec3 cross(Vec3 v1, Vec3 v2)
	{
		// Temporaries hold all three results before any field is written, so this may also be v1
		// or v2.
		float newX = v1.y*v2.z - v1.z*v2.y;
		float newY = v1.z*v2.x - v1.x*v2.z;
		float newZ = v1.x*v2.y - v1.y*v2.x;
		x = newX;
		y = newY;
		z = newZ;
		return this;
	}

	/**
	 * Return angle between two vectors in radian.
	 * Between 0 and PI
	 */
	public final float angle(Vec3 a)
	{
		// With a zero-length vector the quotient is 0/0, which is NaN; any NaN angle is reported
		// as 0.
		float angle = MathFunc.acos(dot(a)/(magnitude()*a.magnitude()));
		if(Float.isNaN(angle))
			return 0;
		else
			return angle;
	}
	
	/**
	 * Return oriented angle between two vectors in radian.
	 * Angle between -PI and PI
	 */
	public final float angleOriented(Vec3 a, Vec3 axis)
	{
		float angle = angle(a);
		if(angle == 0)
			return 0;
		// The sign comes from which side of axis the cross product falls on. For this = (1, 0, 0)
		// and a = (0, 1, 0) the cross is (0, 0, 1): the angle stays positive for axis (0, 0, 1)
		// and is negated for (0, 0, -1). A cross perpendicular to axis counts as positive.
		Vec3 cross = new Vec3().cross(this, a);
		if(axis.dot(cross) >= 0)
			return angle;
		else
			return -angle;
	}
	
	public final Vec3 min(Vec3 v1, Vec3 v2)
	{
		// Works per component, so the result may mix both inputs: the min of (1, 5, 0) and (3, 2,
		// 0) is (1, 2, 0).
		x = MathFunc.min(v1.x, v2.x);
		y = MathFunc.min(v1.y, v2.y);
		z = MathFunc.min(v1.z, v2.z);
		return this;
	}
	
	public final Vec3 max(Vec3 v1, Vec3 v2)
	{
		x = MathFunc.max(v1.x, v2.x);
		y = MathFunc.max(v1.y, v2.y);
		z = MathFunc.max(v1.z, v2.z);
		return this;
	}
	
	/**
	 * r = v1 + interpol*(v2 - v1)
	 */
	@Override
	public final Vec3 interpolate(Vec3 v1, Vec3 v2, float interpol)
	{
		// If both are null, this is zeroed. Exactly 0 or 1 copies an endpoint
		// without arithmetic.
		if(v1 == null)
		{
			if(v2 == null)
			{
				this.setZero();
				return this;
			}
			else
			{
				this.set(v2);
				return this;
			}
		}
		else
		{
			if(v2 == null || interpol == 0)
			{
				this.set(v1);
				return this;
			}
			else if(interpol == 1)
			{
				this.set(v2);
				return this;
			}
			else
				return interpolateNoCheck(v1, v2, interpol);
		}
	}
	
	/**
	 * No null or endpoint checks, so both arguments must be non-null. At 0.25, an x going from 0
	 * to 8 gives 2.
	 */
	public final Vec3 interpolateNoCheck(Vec3 v1, Vec3 v2, float interpol)
	{
		x = v1.x + (v2.x - v1.x)*interpol;
		y = v1.y + (v2.y - v1.y)*interpol;
		z = v1.z + (v2.z - v1.z)*interpol;
		return this;
	}
	
	public final void interpolateNoCheck(Vec3 v2, float interpol, float[] array, int offset)
	{
		// Blends this toward v2 without changing either, and writes three floats at offset,
		// offset+1 and offset+2 of array.
		array[offset++] = x + (v2.x - x)*interpol;
		array[offset++] = y + (v2.y - y)*interpol;
		array[offset] = z + (v2.z - z)*interpol;
	}
	
	@Override
	public final Vec3 set(Vec3 data)
	{
		x = data.x;
		y = data.y;
		z = data.z;
		return this;
	}
	
	public final Vec3 set(Vec4 data)
	{
		// Takes x, y and z through the Vec4 getters.
		x = data.getX();
		y = data.getY();
		z = data.getZ();
		return this;
	}
	
	public final void swapAxis()
	{
		// Maps (x, y, z) to (x, z, -y), so (1, 2, 3) becomes (1, 3, -2).
		float old = y;
		y = z;
		z = -old;
	}
}

package daldador.math;

import java.io.Serializable;

import daldador.util.IData;

/**
 * 3D Integer Vector
 */
public class Vec3i implements Serializable, IData<Vec3i>
{
	private static final long serialVersionUID = 0x10103;
	
	private int x;
	private int y;
	private int z;
	
	/** Default constructor */
	public Vec3i()
	{
		this(0, 0, 0);
	}
	/** Create a new 3D integer vector */
	public Vec3i(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/** Clone this 3D vector */
	public final Vec3i clone()
	{
		return new Vec3i(x, y, z);
	}
	/** Test if this vector has same values that other */
	public final boolean equals(Object o)
	{
		if(this == o)
			return true;
		
		if(o != null && getClass() == o.getClass())
		{
			Vec3i vec = (Vec3i)o;
			return vec.x == x && vec.y == y && vec.z == z;
		}
		
		return false;
	}
	/** Value of this vector */
	public final String toString()
	{
		StringBuilder toReturn = new StringBuilder();
		toReturn.append("Vec3i(").append(x).append(", ").append(y).append(", ").append(z).append(")");
		
		return toReturn.toString();
	}
	/** Hash code of this vector */
	public final int hashCode()
	{
		/* Same combination scheme as List.hashCode() */
		long bits = 1L;
		bits = 31L * bits + x;
		bits = 31L * bits + y;
		bits = 31L * bits + z;
		
		return (int)(bits ^ (bits >> 32));
	}
	
	/** Test if this vector is zero vector : x=0, y=0 and z=0 */
	public final boolean isZeroVector()
	{
		if(x == 0 && y == 0 && z == 0)
		{
			return true;
		}
		return false;
	}
	/** Set this vector to zero : x=0, y=0 and z=0 */
	public final Vec3i setZero()
	{
		x = 0;
		y = 0;
		z = 0;
		return this;
	}
	
	/** Test if this vector is unit vector : x=1, y=1, z=1 */
	public final boolean isUnitVector()
	{
		if(x == 1 && y == 1 && z == 1)
		{
			return true;
		}
		return false;
	}
	/** Set this vector to unit vector : x=1, y=1, z=1 */
	public final Vec3i setUnit()
	{
		x = 1;
		y = 1;
		z = 1;
		return this;
	}
	
	/** Get vector values */
	public final int[] get()
	{
		int[] values = new int[3];
		values[0] = x;
		values[1] = y;
		values[2] = z;
		return values;
	}
	/** Set vector values */
	public final Vec3i set(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}
	
	/** Get X value */
	public final int getX()
	{
		return x;
	}
	/** Set X value */
	public final Vec3i setX(int x)
	{
		this.x = x;
		return this;
	}
	/** Add special amount to the X value */
	public final Vec3i addX(int amount)
	{
		this.x += amount;
		return this;
	}
	/** Multiplies X value by amount */
	public final Vec3i multiplyX(int amount)
	{
		this.x *= amount;
		return this;
	}
	
	/** Get Y value */
	public final int getY()
	{
		return y;
	}
	/** Set Y value */
	public final Vec3i setY(int y)
	{
		this.y = y;
		return this;
	}
	/** Add special amount to the Y value */
	public final Vec3i addY(int amount)
	{
		this.y += amount;
		return this;
	}
	/** Multiplies Y value by amount */
	public final Vec3i multiplyY(int amount)
	{
		this.y *= amount;
		return this;
	}
	
	/** Get Z value */
	public final int getZ()
	{
		return z;
	}
	/** Set Z value */
	public final Vec3i setZ(int z)
	{
		this.z = z;
		return this;
	}
	/** Add special amount to the Z value */
	public final Vec3i addZ(int amount)
	{
		this.z += amount;
		return this;
	}
	/** Multiplies Z value by amount */
	public final Vec3i multiplzZ(int amount)
	{
		this.z *= amount;
		return this;
	}
	
	/** Add a vector to this vector */
	public final Vec3i add(Vec3i vec)
	{
		this.x += vec.x;
		this.y += vec.y;
		this.z += vec.z;
		return this;
	}
	/** Subtract a vector from this vector */
	public final Vec3i subtract(Vec3i vec)
	{
		this.x -= vec.x;
		this.y -= vec.y;
		this.z -= vec.z;
		return this;
	}
	/** Multiply a vector to this vector */
	public final Vec3i multiply(Vec3i vec)
	{
		this.x *= vec.x;
		this.y *= vec.y;
		this.z *= vec.z;
		return this;
	}
	/** Multiply with a scaler to this vector */
	public final Vec3i multiply(int s)
	{
		this.x *= s;
		this.y *= s;
		this.z *= s;
		return this;
	}
	/** Divide this vector by a vector, skipping zero components */
	public final Vec3i divide(Vec3i vec)
	{
		if(vec.x != 0)
			this.x /= vec.x;
		if(vec.y != 0)
			this.y /= vec.y;
		if(vec.z != 0)
			this.z /= vec.z;
		return this;
	}
	/** Divide this vector by a scalar, ignored if zero */
	public final Vec3i divide(float v)
	{
		if(v == 0)
			return this;
		
		this.x /= v;
		this.y /= v;
		this.z /= v;
		return this;
	}
	/** Magnitude of this vector */
	public final float magnitude()
	{
		return MathFunc.sqrt(magnitudeSqr());
	}
	/** Squared magnitude of this vector */
	public final float magnitudeSqr()
	{
		return x*x + y*y + z*z;
	}
	/** Distance from this vector to other vector */
	public final float distance(Vec3i vec)
	{
		int dx = this.x - vec.x;
		int dy = this.y - vec.y;
		int dz = this.z - vec.z;
		return MathFunc.sqrt(dx*dx + dy*dy + dz*dz);
	}
	/** Calculate dot product of two vectors */
	public final int dot(Vec3i vec)
	{
		return x * vec.x + y * vec.y + z * vec.z;
	}
	
	/** Interpolate vector between start and end vectors with given percent */
	public Vec3i interpolate(Vec3i start, Vec3i end, float percent)
	{
		if(start == null)
		{
			if(end == null)
			{
				setZero();
				return this;
			}
			return set(end);
		}
		if(end == null || percent == 0)
		{
			return set(start);
		}
		if(percent == 1)
		{
			return set(end);
		}
		
		x = (int)(start.x + (end.x - start.x) * percent);
		y = (int)(start.y + (end.y - start.y) * percent);
		z = (int)(start.z + (end.z - start.z) * percent);
		
		return this;
	}
	
	/** Set this vector to the values of the specified vector */
	public final Vec3i set(Vec3i vec)
	{
		this.x = vec.x;
		this.y = vec.y;
		this.z = vec.z;
		return this;
	}
}

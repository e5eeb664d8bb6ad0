package daldador.math;

import java.io.Serializable;

import daldador.util.IData;

/**
 * 4D Integer Vector
 */
public class Vec4i implements Serializable, IData<Vec4i>
{
	private static final long serialVersionUID = 0x10103;
	
	protected int x;
	protected int y;
	protected int z;
	protected int w;
	
	/** Default constructor */
	public Vec4i()
	{
		this(0, 0, 0, 0);
	}
	/** Create a new 4D integer vector */
	public Vec4i(int x, int y, int z, int w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
	
	/** Clone this 4D vector */
	public final Vec4i clone()
	{
		return new Vec4i(x, y, z, w);
	}
	/** Test if this vector has same values that other */
	public final boolean equals(Object o)
	{
		if(this == o)
			return true;
		
		if(o != null && getClass() == o.getClass())
		{
			Vec4i vec = (Vec4i)o;
			return vec.x == x && vec.y == y && vec.z == z && vec.w == w;
		}
		
		return false;
	}
	/** Value of this vector */
	public final String toString()
	{
		StringBuilder toReturn = new StringBuilder();
		toReturn.append("Vec4i(").append(x).append(", ").append(y).append(", ").append(z).append(", ").append(w).append(")");
		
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
		bits = 31L * bits + w;
		return (int)(bits ^ (bits >> 32));
	}
	
	/** Test if this vector is zero vector : x=0, y=0 and z=0, w=0 */
	public final boolean isZeroVector()
	{
		if(x == 0 && y == 0 && z == 0 && w == 0)
		{
			return true;
		}
		return false;
	}
	/** Set this vector to zero : x=0, y=0 and z=0, w=0 */
	public final Vec4i setZero()
	{
		x = 0;
		y = 0;
		z = 0;
		w = 0;
		return this;
	}
	
	/** Test if this vector is unit vector : x=1, y=1, z=1, w=1 */
	public final boolean isUnitVector()
	{
		if(x == 1 && y == 1 && z == 1 && w == 1)
		{
			return true;
		}
		return false;
	}
	/** Set this vector to unit vector : x=1, y=1, z=1, w=1 */
	public final Vec4i setUnit()
	{
		x = 1;
		y = 1;
		z = 1;
		w = 1;
		return this;
	}
	
	/** Get vector values */
	public final int[] get()
	{
		int[] values = new int[4];
		values[0] = x;
		values[1] = y;
		values[2] = z;
		values[3] = w;
		return values;
	}
	/** Set vector values */
	public final Vec4i set(int x, int y, int z, int w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}
	
	/** Get X value */
	public final int getX()
	{
		return x;
	}
	/** Set X value */
	public final Vec4i setX(int x)
	{
		this.x = x;
		return this;
	}
	/** Add special amount to the X value */
	public final Vec4i addX(int amount)
	{
		this.x += amount;
		return this;
	}
	/** Multiplies X value by amount */
	public final Vec4i multiplyX(int amount)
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
	public final Vec4i setY(int y)
	{
		this.y = y;
		return this;
	}
	/** Add special amount to the Y value */
	public final Vec4i addY(int amount)
	{
		this.y += amount;
		return this;
	}
	/** Multiplies Y value by amount */
	public final Vec4i multiplyY(int amount)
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
	public final Vec4i setZ(int z)
	{
		this.z = z;
		return this;
	}
	/** Add special amount to the Z value */
	public final Vec4i addZ(int amount)
	{
		this.z += amount;
		return this;
	}
	/** Multiplies Z value by amount */
	public final Vec4i multipleZ(int amount)
	{
		this.z *= amount;
		return this;
	}
	
	/** Get W value */
	public final int getW()
	{
		return w;
	}
	/** Set W value */
	public final Vec4i setW(int w)
	{
		this.w = w;
		return this;
	}
	/** Add special amount to the W value */
	public final Vec4i addW(int amount)
	{
		this.w += amount;
		return this;
	}
	/** Multiplies W value by amount */
	public final Vec4i multipleW(int amount)
	{
		this.w *= amount;
		return this;
	}
	
	/** Add a vector to this vector */
	public final Vec4i add(Vec4i vec)
	{
		this.x += vec.x;
		this.y += vec.y;
		this.z += vec.z;
		this.w += vec.w;
		return this;
	}
	/** Subtract a vector from this vector */
	public final Vec4i subtract(Vec4i vec)
	{
		this.x -= vec.x;
		this.y -= vec.y;
		this.z -= vec.z;
		this.w -= vec.w;
		return this;
	}
	/** Multiply a vector to this vector */
	public final Vec4i multiply(Vec4i vec)
	{
		this.x *= vec.x;
		this.y *= vec.y;
		this.z *= vec.z;
		this.w *= vec.w;
		return this;
	}
	/** Multiply with a scaler to this vector */
	public final Vec4i multiply(int s)
	{
		this.x *= s;
		this.y *= s;
		this.z *= s;
		this.w *= s;
		return this;
	}
	/** Divide this vector by a vector, skipping zero components */
	public final Vec4i divide(Vec4i vec)
	{
		if(vec.x != 0)
			this.x /= vec.x;
		if(vec.y != 0)
			this.y /= vec.y;
		if(vec.z != 0)
			this.z /= vec.z;
		if(vec.w != 0)
			this.w /= vec.w;
		return this;
	}
	/** Divide this vector by a scalar, ignored if zero */
	public final Vec4i divide(float v)
	{
		if(v == 0)
			return this;
		
		this.x /= v;
		this.y /= v;
		this.z /= v;
		this.w /= v;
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
		return x*x + y*y + z*z + w*w;
	}
	/** Distance from this vector to other vector */
	public final float distance(Vec4i vec)
	{
		int dx = this.x - vec.x;
		int dy = this.y - vec.y;
		int dz = this.z - vec.z;
		int dw = this.w - vec.w;
		return MathFunc.sqrt(dx*dx + dy*dy + dz*dz + dw*dw);
	}
	/** Calculate dot product of two vectors */
	public final int dot(Vec4i vec)
	{
		return x * vec.x + y * vec.y + z * vec.z + w * vec.w;
	}
	
	/** Interpolate vector between start and end vectors with given percent */
	public Vec4i interpolate(Vec4i start, Vec4i end, float percent)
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
		w = (int)(start.w + (end.w - start.w) * percent);
		
		return this;
	}
	
	/** Set this vector to the values of the specified vector */
	public final Vec4i set(Vec4i vec)
	{
		this.x = vec.x;
		this.y = vec.y;
		this.z = vec.z;
		this.w = vec.w;
		return this;
	}
}

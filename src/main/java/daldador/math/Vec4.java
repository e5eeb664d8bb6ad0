package daldador.math;

import java.io.Serializable;

import daldador.util.IData;

/**
 * 4D Float Vector
 */
public class Vec4 implements Serializable, IData<Vec4>
{
	private static final long serialVersionUID = 0x10103;
	
	protected float x;
	protected float y;
	protected float z;
	protected float w;
	
	/** Default constructor */
	public Vec4()
	{
		this(0.0f, 0.0f, 0.0f, 0.0f);
	}
	/** Create a new float vector */
	public Vec4(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
	/** Create a vector from a 3D vector and a w value */
	public Vec4(Vec3 vec3, float w)
	{
		this(vec3.x, vec3.y, vec3.z, w);
	}
	
	/** Clone this float 4D vector */
	public final Vec4 clone()
	{
		return new Vec4(x, y, z, w);
	}
	/** Test if this vector has same values that other */
	public final boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(o != null && getClass() == o.getClass())
		{
			Vec4 vec = (Vec4)o;
			return vec.x == x && vec.y == y && vec.z == z && vec.w == w;
		}
		
		return false;
	}
	/** Value of this vector */
	public final String toString()
	{
		StringBuilder toReturn = new StringBuilder();
		toReturn.append("Vec4(").append(x).append(", ").append(y).append(", ").append(z).append(", ").append(w).append(")");
		
		return toReturn.toString();
	}
	/** Hash code of this vector */
	public final int hashCode()
	{
		long bits = 1L;
		bits += 31L * bits + Float.floatToIntBits(x + 0.0f);
		bits += 31L * bits + Float.floatToIntBits(y + 0.0f);
		bits += 31L * bits + Float.floatToIntBits(z + 0.0f);
		bits += 31L * bits + Float.floatToIntBits(w + 0.0f);
		return (int)(bits ^ (bits >> 32));
	}
	
	/** Test if this vector is zero vector : x=0.0f, y=0.0f, z=0.0f and w=0.0f */
	public final boolean isZeroVector()
	{
		if(x == 0.0f && y == 0.0f && z == 0.0f && w == 0.0f)
		{
			return true;
		}
		return false;
	}
	/** Set this vector to zero : x=0.0f, y=0.0f, z=0.0f and w=0.0f */
	public final Vec4 setZero()
	{
		x = 0.0f;
		y = 0.0f;
		z = 0.0f;
		w = 0.0f;
		return this;
	}
	
	/** Test if this vector is unit vector : x=1.0f, y=1.0f, z=1.0f, w=1.0f */
	public final boolean isUnitVector()
	{
		if(x == 1.0f && y == 1.0f && z == 1.0f && w == 1.0f)
		{
			return true;
		}
		return false;
	}
	/** Set this vector to unit vector : x=1.0f, y=1.0f, z=1.0f, w=1.0f */
	public final Vec4 setUnit()
	{
		x = 1.0f;
		y = 1.0f;
		z = 1.0f;
		w = 1.0f;
		return this;
	}
	
	/** Get first three vector values */
	public final Vec3 get(Vec3 vec3)
	{
		vec3.set(x, y, z);
		return vec3;
	}
	/** Get vector values */
	public final float[] get()
	{
		float[] values = new float[4];
		values[0] = x;
		values[1] = y;
		values[2] = z;
		values[3] = w;
		return values;
	}
	/** Set vector values */
	public final Vec4 set(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}
	
	/** Get X value */
	public final float getX()
	{
		return x;
	}
	/** Set X value */
	public final Vec4 setX(float x)
	{
		this.x = x;
		return this;
	}
	/** Add special amount to the X value */
	public final Vec4 addX(float amount)
	{
		this.x += amount;
		return this;
	}
	/** Multiplies X value by amount */
	public final Vec4 multiplyX(float amount)
	{
		this.x *= amount;
		return this;
	}
	
	/** Get Y value */
	public final float getY()
	{
		return y;
	}
	/** Set Y value */
	public final Vec4 setY(float y)
	{
		this.y = y;
		return this;
	}
	/** Add special amount to the Y value */
	public final Vec4 addY(float amount)
	{
		this.y += amount;
		return this;
	}
	/** Multiplies Y value by amount */
	public final Vec4 multiplyY(float amount)
	{
		this.y *= amount;
		return this;
	}
	
	/** Get Z value */
	public final float getZ()
	{
		return z;
	}
	/** Set Z value */
	public final Vec4 setZ(float z)
	{
		this.z = z;
		return this;
	}
	/** Add special amount to the Z value */
	public final Vec4 addZ(float amount)
	{
		this.z += amount;
		return this;
	}
	/** Multiplies Z value by amount */
	public final Vec4 multiplyZ(float amount)
	{
		this.z *= amount;
		return this;
	}
	
	/** Get W value */
	public final float getW()
	{
		return w;
	}
	/** Set W value */
	public final Vec4 setW(float w)
	{
		this.w = w;
		return this;
	}
	/** Add special amount to the W value */
	public final Vec4 addW(float amount)
	{
		this.w += amount;
		return this;
	}
	/** Multiplies W value by amount */
	public final Vec4 multiplyW(float amount)
	{
		this.w *= amount;
		return this;
	}
	
	/** Add a vector to first three elements of this vector */
	public final Vec4 add(Vec3 vec)
	{
		this.x += vec.x;
		this.y += vec.y;
		this.z += vec.z;
		return this;
	}
	/** Add a vector to four elements of this vector */
	public final Vec4 add(Vec4 vec)
	{
		this.x += vec.x;
		this.y += vec.y;
		this.z += vec.z;
		this.w += vec.w;
		return this;
	}
	/** Assigne the sum of 2 vectors to this vector */
	public final Vec4 add(Vec4 V1, Vec4 V2)
	{
		this.x = V1.x + V2.x;
		this.y = V1.y + V2.y;
		this.z = V1.z + V2.z;
		this.w = V1.w + V2.w;
		return this;
	}
	/** Add a scaled vector to this vector */
	public final Vec4 addScale(Vec4 vec, Vec4 scale)
	{
		this.x += vec.x*scale.x;
		this.y += vec.y*scale.y;
		this.z += vec.z*scale.z;
		this.w += vec.w*scale.w;
		return this;
	}
	/** Assigne the sum of a vector and a scaled vector to this vector */
	public final Vec4 addScale(Vec4 V1, Vec4 S, Vec4 V2)
	{
		this.x = V1.x + S.x*V2.x;
		this.y = V1.y + S.y*V2.y;
		this.z = V1.z + S.z*V2.z;
		this.w = V1.w + S.w*V2.w;
		return this;
	}
	
	/** Subtract a vector from first three elements of this vector */
	public final Vec4 subtract(Vec3 vec)
	{
		this.x -= vec.x;
		this.y -= vec.y;
		this.z -= vec.z;
		return this;
	}
	/** Subtract a vector from this vector */
	public final Vec4 subtract(Vec4 vec)
	{
		this.x -= vec.x;
		this.y -= vec.y;
		this.z -= vec.z;
		this.w -= vec.w;
		return this;
	}
	/** Assign the difference of 2 vectors to this vector */
	public final Vec4 subtract(Vec4 end, Vec4 start)
	{
		this.x = end.x - start.x;
		this.y = end.y - start.y;
		this.z = end.z - start.z;
		this.w = end.w - start.w;
		return this;
	}
	
	/** Multiply a vector to first three elements of this vector */
	public final Vec4 multiply(Vec3 vec)
	{
		this.x *= vec.x;
		this.y *= vec.y;
		this.z *= vec.z;
		return this;
	}
	/** Multiply a vector to this vector */
	public final Vec4 multiply(Vec4 vec)
	{
		this.x *= vec.x;
		this.y *= vec.y;
		this.z *= vec.z;
		this.w *= vec.w;
		return this;
	}
	/** Multiply with two vector to this vector by component*/
	public final Vec4 multiply(Vec4 vec0, Vec4 vec1)
	{
		this.x = vec0.x * vec1.x;
		this.y = vec0.y * vec1.y;
		this.z = vec0.z * vec1.z;
		this.w = vec0.w * vec1.w;
		return this;
	}
	/** Multiply first three elements of this vector with a scaler */
	public final Vec4 multiply3(float s)
	{
		this.x *= s;
		this.y *= s;
		this.z *= s;
		return this;
	}
	/** Multiply with a scaler to this vector */
	public final Vec4 multiply(float s)
	{
		this.x *= s;
		this.y *= s;
		this.z *= s;
		this.w *= s;
		return this;
	}
	/** Divide the first three elements of this vector by a scalar */
	public final Vec4 divide3(float s)
	{
		float is = 1f/s;
		this.x *= is;
		this.y *= is;
		this.z *= is;
		return this;
	}
	/** Divide this vector by a scalar */
	public final Vec4 divide(float s)
	{
		float is = 1f/s;
		this.x *= is;
		this.y *= is;
		this.z *= is;
		this.w *= is;
		return this;
	}
	/** Divide first three elements of this vector by a vector */
	public final Vec4 divide(Vec3 vec3)
	{
		this.x /= vec3.x;
		this.y /= vec3.y;
		this.z /= vec3.z;
		return this;
	}
	/** Divide this vector by a vector */
	public final Vec4 divide(Vec4 vec4)
	{
		this.x /= vec4.x;
		this.y /= vec4.y;
		this.z /= vec4.z;
		this.w /= vec4.w;
		return this;
	}
	/** Divide two vector to this vector by component */
	public final Vec4 divide(Vec4 vec0, Vec4 vec1)
	{
		this.x = vec0.x / vec1.x;
		this.y = vec0.y / vec1.y;
		this.z = vec0.z / vec1.z;
		this.w = vec0.w / vec1.w;
		return this;
	}
	/** Invert first three elements of this vector */
	public final Vec4 invert3()
	{
		this.x = 1.0f / x;
		this.y = 1.0f / y;
		this.z = 1.0f / z;
		return this;
	}
	/** Invert this vector */
	public final Vec4 invert()
	{
		this.x = 1.0f / x;
		this.y = 1.0f / y;
		this.z = 1.0f / z;
		this.w = 1.0f / w;
		return this;
	}
	
	/** Magnitude of the first three elements of this vector */
	public final float magnitude3()
	{
		return MathFunc.sqrt(x*x + y*y + z*z);
	}
	/** Squared magnitude of the first three elements of this vector */
	public final float magnitude3Sqr()
	{
		return x*x + y*y + z*z;
	}
	/** Assign magnitude to the first three elements of this vector */
	public final Vec4 magnitude3(float mag)
	{
		float current = magnitude3();
		if(current == mag)
		{
			return this;
		}
		multiply3(mag / current);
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
		return  x*x + y*y + z*z + w*w;
	}
	/** Assign magnitude to this vector */
	public final Vec4 magnitude(float mag)
	{
		float current = magnitude();
		if(current == mag)
		{
			return this;
		}
		multiply(mag / current);
		return this;
	}
	
	/** Normalize the first three elements of this vector */
	public final float normalize3()
	{
		float m = magnitude3();
		if(m == 0.0f)
		{
			return m;
		}
		float im = 1.0f / m;
		x *= im;
		y *= im;
		z *= im;
		return m;
	}
	/** Normalize this vector */
	public final float normalize()
	{
		float m = magnitude();
		if(m == 0.0f)
		{
			return m;
		}
		float im = 1.0f / m;
		x *= im;
		y *= im;
		z *= im;
		w *= im;
		return m;
	}
	
	/** Distance from this vector to other vector */
	public final float distance(Vec4 vec4)
	{
		float dx = this.x - vec4.x;
		float dy = this.y - vec4.y;
		float dz = this.z - vec4.z;
		float dw = this.w - vec4.w;
		
		return MathFunc.sqrt(dx*dx + dy*dy + dz*dz + dw*dw);
	}
	/** Calculate dot product of two vectors */
	public final float dot(Vec4 vec4)
	{
		return this.x*vec4.x + this.y*vec4.y + this.z*vec4.z + this.w*vec4.w;
	}
	
	/** Returns componentwise min */
	public final Vec4 min(Vec4 vec0, Vec4 vec1)
	{
		this.x = MathFunc.min(vec0.x, vec1.x);
		this.y = MathFunc.min(vec0.y, vec1.y);
		this.z = MathFunc.min(vec0.z, vec1.z);
		this.w = MathFunc.min(vec0.w, vec1.w);
		return this;
	}
	/** Returns componentwise max */
	public final Vec4 max(Vec4 vec0, Vec4 vec1)
	{
		this.x = MathFunc.max(vec0.x, vec1.x);
		this.y = MathFunc.max(vec0.y, vec1.y);
		this.z = MathFunc.max(vec0.z, vec1.z);
		this.w = MathFunc.max(vec0.w, vec1.w);
		return this;
	}
	
	/** Interpolate vector between start and end vectors with given percent */
	public final Vec4 interpolate(Vec4 start, Vec4 end, float percent)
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
		
		if(end == null || percent == 0f)
		{
			return set(start);
		}
		
		if(percent == 1f)
		{
			return set(end);
		}
		
		x = start.x + (end.x - start.x) * percent;
		y = start.y + (end.y - start.y) * percent;
		z = start.z + (end.z - start.z) * percent;
		w = start.w + (end.w - start.w) * percent;
		
		return this;
	}
	/** Interpolate the first three elements between start and end vectors with given percent */
	public final Vec4 interpolate3(Vec4 start, Vec4 end, float percent)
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
		
		if(end == null || percent == 0.0f)
		{
			return set(start);
		}
		
		if(percent == 1.0f)
		{
			return set(end);
		}
		
		x = start.x + (end.x - start.x) * percent;
		y = start.y + (end.y - start.y) * percent;
		z = start.z + (end.z - start.z) * percent;
		
		return this;
	}
	
	/** Interpolate vector between start and end vectors with given percent */
	public final Vec4 interpolateNoCheck(Vec4 start, Vec4 end, float percent)
	{
		x = start.x + (end.x - start.x) * percent;
		y = start.y + (end.y - start.y) * percent;
		z = start.z + (end.z - start.z) * percent;
		w = start.w + (end.w - start.w) * percent;
		
		return this;
	}
	/** Interpolate between this vector and end with given percent, writing the result into the array at offset */
	public final void interpolateNoCheck(Vec4 end, float percent, float[] vector4, int offset)
	{
		vector4[offset]   = this.x + (end.x - this.x) * percent;
		vector4[offset+1] = this.y + (end.y - this.y) * percent;
		vector4[offset+2] = this.z + (end.z - this.z) * percent;
		vector4[offset+3] = this.w + (end.w - this.w) * percent;
	}
	
	/** Interpolate the first three elements between start and end vectors with given percent, w is taken from start */
	public final Vec4 interpolate3NoCheck(Vec4 start, Vec4 end, float percent)
	{
		x = start.x + (end.x - start.x) * percent;
		y = start.y + (end.y - start.y) * percent;
		z = start.z + (end.z - start.z) * percent;
		w = start.w;
		
		return this;
	}
	/** Interpolate the first three elements between this vector and end, writing the result into the array at offset; w is copied from this vector */
	public final void interpolate3NoCheck(Vec4 end, float percent, float[] vector4, int offset)
	{
		vector4[offset]   = this.x + (end.x - this.x) * percent;
		vector4[offset+1] = this.y + (end.y - this.y) * percent;
		vector4[offset+2] = this.z + (end.z - this.z) * percent;
		vector4[offset+3] = this.w;
	}
	
	/** Set this vector to the values of the specified vector */
	public final Vec4 set(Vec4 vec)
	{
		this.x = vec.x;
		this.y = vec.y;
		this.z = vec.z;
		this.w = vec.w;
		return this;
	}
	/** Set this vector to the values of the specified array */
	public final Vec4 set(float vec[])
	{
		this.x = vec[0];
		this.y = vec[1];
		this.z = vec[2];
		this.w = vec[3];
		return this;
	}
	/** Set the first three elements of this vector to the values of the specified vector */
	public final Vec4 set(Vec3 vec)
	{
		this.x = vec.x;
		this.y = vec.y;
		this.z = vec.z;
		return this;
	}
}

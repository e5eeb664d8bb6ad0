/*
 * Stores a fixed number of 3D vectors packed into one float array as x, y, z triples, so vector i
 * starts at offset 3i. Single elements are read and written through Vec3 objects the caller
 * supplies. Bulk operations add or scale every element by one vector, normalize, run each element
 * through a Mat4x4, blend two arrays and remap axes. The float-array constructor and raw() share
 * the backing array with the caller, while clone() copies it.
 */
package daldador.math;

import java.io.Serializable;
import java.util.Arrays;

public class Vec3Array implements Serializable, Cloneable
{
	private static final long serialVersionUID = 65795L;
	
	public final int length;
	protected final float[] array;
	
	public Vec3Array(final int length)
	{
		this.length = length;
		array = new float[length*3];
	}
	
	public Vec3Array(final float[] array)
	{
		// The count must be a multiple of 3, so 10 floats is rejected; an accepted array is
		// wrapped, not copied.
		if(array.length%3 != 0)
			throw new IllegalArgumentException();
		
		this.length = array.length/3;
		this.array = array;
	}
	
	@Override
	public final Vec3Array clone()
	{
		Vec3Array out = new Vec3Array(length);
		System.arraycopy(array, 0, out.array, 0, array.length);
		return out;
	}
	
	public final float[] raw()
	{
		return array;
	}
	
	public void setZero(int index)
	{
		// Vector index to float offset: vector 2 occupies floats 6, 7 and 8.
		index *= 3;
		array[index++] = 0;
		array[index++] = 0;
		array[index] = 0;
	}
	
	public void setZero()
	{
		Arrays.fill(array, 0);
	}
	
	public void set(int index, Vec3 vec)
	{
		index *= 3;
		array[index++] = vec.x;
		array[index++] = vec.y;
		array[index] = vec.z;
	}
	
	public void set(Vec3Array vecArray, int vecArrayIndex, int index)
	{
		index *= 3;
		vecArrayIndex *= 3;
		array[index++] = vecArray.array[vecArrayIndex++];
		array[index++] = vecArray.array[vecArrayIndex++];
		array[index] = vecArray.array[vecArrayIndex];
	}
	
	public void setElements(Iterable<Vec3> vec)
	{
		int k = 0;
		int index;
		for(Vec3 v : vec)
		{
			index = k++;
			index *= 3;
			array[index++] = v.x;
			array[index++] = v.y;
			array[index] = v.z;
		}
	}
	
	public void setElements(Vec3Array vecArray, int vecArrayIndex, int index)
	{
		// Copies the smaller of two counts: the vectors left after vecArrayIndex in the source,
		// and those left after index here. A source of 10 read from 4 against a target of 8
		// written from 5 moves 3 vectors, which is 9 floats.
		System.arraycopy(vecArray.array, vecArrayIndex*3, array, index*3, Math.min(vecArray.length - vecArrayIndex, length - index)*3);
	}
	
	public void setElements(float[] array)
	{
		// Reads only the first 3*length floats of the given array; a shorter array makes arraycopy
		// throw.
		System.arraycopy(array, 0, this.array, 0, length*3);
	}
	
	public Vec3 get(int index, Vec3 vec)
	{
		index *= 3;
		vec.x = array[index++];
		vec.y = array[index++];
		vec.z = array[index];
		return vec;
	}
	
	public void add(int index, Vec3 vec)
	{
		index *= 3;
		array[index++] += vec.x;
		array[index++] += vec.y;
		array[index] += vec.z;
	}
	
	public void addScale(Vec3Array vecArray, float scale)
	{
		for(int i = 0; i < length; i++)
		{
			int k = i*3;
			array[k] += vecArray.array[k]*scale;
			array[k + 1] += vecArray.array[k + 1]*scale;
			array[k + 2] += vecArray.array[k + 2]*scale;
		}
	}
	
	public void normalize(int index)
	{
		index *= 3;
		float x = array[index];
		float y = array[index + 1];
		float z = array[index + 2];
		
		// A zero vector is left as it is rather than divided by zero; (0, 3, 4) becomes (0, 0.6,
		// 0.8).
		float mag2 = x*x + y*y + z*z;
		if(mag2 != 0)
		{
			float mul = 1.0f/MathFunc.sqrt(mag2);
			x *= mul;
			y *= mul;
			z *= mul;
			array[index++] = x;
			array[index++] = y;
			array[index] = z;
		}
	}
	
	public void add(Vec3 vec)
	{
		int index = 0;
		float x = vec.getX();
		float y = vec.getY();
		float z = vec.getZ();
		
		for(int i = 0; i < length; i++)
		{
			index = i*3;
			array[index++] += x;
			array[index++] += y;
			array[index] += z;
		}
	}
	
	public void subtract(Vec3Array vecArray)
	{
		if(length != vecArray.length)
			throw new IllegalArgumentException();
		
		for(int i = 0; i < length; i++)
		{
			int k = i*3;
			array[k] -= vecArray.array[k];
			array[k + 1] -= vecArray.array[k + 1];
			array[k + 2] -= vecArray.array[k + 2];
		}
	}
	
	public void multiply(Vec3 vec)
	{
		int index = 0;
		float x = vec.getX();
		float y = vec.getY();
		float z = vec.getZ();
		
		for(int i = 0; i < length; i++)
		{
			index = i*3;
			array[index++] *= x;
			array[index++] *= y;
			array[index] *= z;
		}
	}
	
	public void multiply(Mat4x4 matrix, boolean normalize)
	{
		// One scratch Vec3 serves as both input and output of matrix.multiply for each element. It
		// is optionally normalized before being stored back.
		Vec3 v = new Vec3();
		
		if(normalize)
		{
			for(int i = 0; i < length; i++)
			{
				get(i, v);
				matrix.multiply(v, v);
				v.normalize();
				set(i, v);
			}
		}
		else
		{
			for(int i = 0; i < length; i++)
			{
				get(i, v);
				matrix.multiply(v, v);
				set(i, v);
			}
		}
	}
	
	public void transform(Mat4x4 matrix, boolean normalize)
	{
		// Follows the same load, apply, store flow as multiply, but through matrix.transform.
		Vec3 v = new Vec3();
		
		if(normalize)
		{
			for(int i = 0; i < length; i++)
			{
				get(i, v);
				matrix.transform(v, v);
				v.normalize();
				set(i, v);
			}
		}
		else
		{
			for(int i = 0; i < length; i++)
			{
				get(i, v);
				matrix.transform(v, v);
				set(i, v);
			}
		}
	}
	
	public Vec3Array interpolate(Vec3Array array1, Vec3Array array2, float interpol, boolean normalize)
	{
		if(array1 != array2)
		{
			Vec3 a = new Vec3();
			Vec3 b = new Vec3();
			// The loop runs over array1.length, so array2 and this need at least that many
			// vectors.
			for(int i = 0; i < array1.length; i++)
			{
				array1.get(i, a);
				array2.get(i, b);
				a.interpolate(a, b, interpol);
				if(normalize)
					a.normalize();
				set(i, a);
			}
		}
		else if(this != array1)
		{
			setElements(array1.array);
		}
		
		// The copy path skipped normalization per element, so it is applied in place here.
		if(array1 == array2 && normalize)
			for(int i = 0; i < array1.length; i++)
				normalize(i);
		
		return this;
	}
	
	public final Vec3Array filter(boolean[] pass, int passCount)
	{
		// The result holds passCount vectors, which should match the true flags among the first
		// length entries. Flags true, false, true keep vectors 0 and 2 at slots 0 and 1.
		Vec3Array array = new Vec3Array(passCount);
		Vec3 vec = new Vec3();
		
		int k = 0;
		for(int i = 0; i < length; i++)
		{
			if(pass[i])
			{
				get(i, vec);
				array.set(k++, vec);
			}
		}
		
		return array;
	}
	
	public void swapAxis()
	{
		int index = 0;
		float y;
		float z;
		for(int i = 0; i < length; i++)
		{
			index = i*3;
			// Each (x, y, z) becomes (x, z, -y), the same remap as Vec3.swapAxis.
			y = array[index + 1];
			z = array[index + 2];
			array[index + 1] = z;
			array[index + 2] = -y;
		}
	}
}

/*
 * Stores a fixed number of 2D vectors packed into one float array as x0, y0, x1, y1, and so on, so
 * vector i sits at offsets 2i and 2i+1. Every accessor turns a vector index into that offset by
 * shifting left one bit. Elements are read and written through Vec2 objects the caller supplies,
 * so no object is allocated per element. The float-array constructor and raw() share the backing
 * array with the caller, while clone() copies it.
 */
package daldador.math;

import java.io.Serializable;
import java.util.Arrays;

public class Vec2Array implements Serializable, Cloneable
{
	private static final long serialVersionUID = 65795L;
	
	public final int length;
	protected final float[] array;
	
	public Vec2Array(final int length)
	{
		this.length = length;
		// Two floats per vector, so 5 vectors need 10 floats.
		array = new float[length << 1];
	}
	
	public Vec2Array(final float[] array)
	{
		// An odd count would leave half a vector, so 7 floats is rejected.
		if(array.length%2 != 0)
			throw new IllegalArgumentException();
		
		this.length = array.length>>1;
		// The given array is kept as is, so later writes through either reference are seen by
		// both.
		this.array = array;
	}
	
	@Override
	public final Vec2Array clone()
	{
		Vec2Array out = new Vec2Array(length);
		System.arraycopy(array, 0, out.array, 0, array.length);
		return out;
	}
	
	public final float[] raw()
	{
		return array;
	}
	
	public void setZero(int index)
	{
		// Vector index to float offset: vector 3 occupies floats 6 and 7.
		index <<= 1;
		array[index] = 0;
		array[index + 1] = 0;
	}
	
	public void setZero()
	{
		Arrays.fill(array, 0);
	}
	
	public void set(int index, Vec2 vec)
	{
		index <<= 1;
		array[index] = vec.x;
		array[index + 1] = vec.y;
	}
	
	public void set(Vec2Array vecArray, int vecArrayIndex, int index)
	{
		index <<= 1;
		vecArrayIndex <<= 1;
		array[index] = vecArray.array[vecArrayIndex];
		array[index + 1] = vecArray.array[vecArrayIndex + 1];
	}
	
	public void setElements(Iterable<Vec2> vec)
	{
		int k = 0;
		for(Vec2 v : vec)
		{
			int index = k++ << 1;
			array[index] = v.x;
			array[index + 1] = v.y;
		}
	}
	
	public void setElements(Vec2Array vecArray, int vecArrayIndex, int index)
	{
		// Copies only as many vectors as fit on both sides. A source of 10 read from 4 leaves 6,
		// and a target of 8 written from 5 leaves 3, so 3 vectors (6 floats) move.
		System.arraycopy(vecArray.array, vecArrayIndex << 1, array, index << 1, Math.min(vecArray.length - vecArrayIndex, length - index) << 1);
	}
	
	public void setElements(float[] array)
	{
		System.arraycopy(array, 0, this.array, 0, length << 1);
	}
	
	public Vec2 get(int index, Vec2 vec)
	{
		index <<= 1;
		vec.x = array[index];
		vec.y = array[index + 1];
		return vec;
	}
	
	public void add(int index, Vec2 vec)
	{
		index <<= 1;
		array[index] += vec.x;
		array[index + 1] += vec.y;
	}
	
	public void addScale(Vec2Array vecArray, float scale)
	{
		for(int i = 0; i < length; i++)
		{
			int k = i << 1;
			array[k] += vecArray.array[k]*scale;
			array[k + 1] += vecArray.array[k + 1]*scale;
		}
	}
	
	public void subtract(Vec2Array vecArray)
	{
		if(length != vecArray.length)
			throw new IllegalArgumentException();
		
		for(int i = 0; i < length; i++)
		{
			int k = i << 1;
			array[k] -= vecArray.array[k];
			array[k + 1] -= vecArray.array[k + 1];
		}
	}
	
	public Vec2Array interpolate(Vec2Array array1, Vec2Array array2, float interpol)
	{
		if(array1 != array2)
		{
			Vec2 a = new Vec2();
			Vec2 b = new Vec2();
			for(int i = 0; i < array1.length; i++)
			{
				array1.get(i, a);
				array2.get(i, b);
				a.interpolate(a, b, interpol);
				set(i, a);
			}
		}
		else if(this != array1)
		{
			setElements(array1.array);
		}
		
		return this;
	}
	
	/**
	 * The result holds passCount vectors, so passCount should equal the true flags among the first
	 * length entries. Kept vectors stay in order: flags true, false, true put vectors 0 and 2 at
	 * slots 0 and 1.
	 */
	public final Vec2Array filter(boolean[] pass, int passCount)
	{
		Vec2Array array = new Vec2Array(passCount);
		Vec2 vec = new Vec2();
		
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
}

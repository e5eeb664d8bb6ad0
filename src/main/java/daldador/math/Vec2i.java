/*
 * A mutable pair of int components. Setters and arithmetic change this object and return it, so
 * calls can be chained, and set and interpolate fulfil the IData contract. equals requires the
 * exact same class and equal components. hashCode mixes the same two components, so equal objects
 * hash alike.
 */
package daldador.math;

import java.io.Serializable;

import daldador.util.IData;

public class Vec2i implements Serializable, IData<Vec2i>
{
	private static final long serialVersionUID = 65795L;
	
	private int x, y;
	
	
	public Vec2i()
	{
		this(0, 0);
	}
	
	public Vec2i(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	@Override
	public final Vec2i clone()
	{
		return new Vec2i(x, y);
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		
		if(obj != null && getClass() == obj.getClass())
		{
			if(((Vec2i)obj).x == x && ((Vec2i)obj).y == y)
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
		sb.append("Vec2i(").append(x).append(", ").append(y).append(")");
		return sb.toString();
	}
	
	@Override
	public final int hashCode()
	{
		final int prime = 31;
		long result = 1;
		long bits;
		// Computed in long: bits = 31*1 + x, then 31*bits + y, and the high word is folded into
		// the low one. For (1, 2) this gives 32, then 994, and 994 is returned.
		bits = prime*result + x;
		bits = prime*bits + y;
		return (int)(bits ^ (bits >> 32));
	}
	
	public final boolean isZeroVector()
	{
		return (x == 0 && y == 0) ? true : false;
	}
	
	public final Vec2i setZero()
	{
		x = 0;
		y = 0;
		return this;
	}
	
	public final boolean isUnitVector()
	{
		// True only for (1, 1), the value setUnit writes.
		return (x == 1 && y == 1) ? true : false;
	}
	
	public final Vec2i setUnit()
	{
		x = 1;
		y = 1;
		return this;
	}
	
	public final int[] get()
	{
		return new int[]{x, y};
	}
	
	public final Vec2i set(int x, int y)
	{
		this.x = x;
		this.y = y;
		return this;
	}
	
	
	public final int getX()
	{
		return x;
	}
	
	public final Vec2i setX(int x)
	{
		this.x = x;
		return this;
	}
	
	public final Vec2i addX(int x)
	{
		this.x += x;
		return this;
	}
	
	public final Vec2i multiplyX(int x)
	{
		this.x *= x;
		return this;
	}
	
	public final int getY()
	{
		return y;
	}
	
	public final Vec2i setY(int y)
	{
		this.y = y;
		return this;
	}
	
	public final Vec2i addY(int y)
	{
		this.y += y;
		return this;
	}
	
	public final Vec2i multiplyY(int y)
	{
		this.y *= y;
		return this;
	}
	
	public final Vec2i add(Vec2i v)
	{
		x += v.x;
		y += v.y;
		return this;
	}
	
	public final Vec2i subtract(Vec2i v)
	{
		x -= v.x;
		y -= v.y;
		return this;
	}
	
	public final Vec2i multiply(Vec2i v)
	{
		x *= v.x;
		y *= v.y;
		return this;
	}
	
	public final Vec2i multiply(int scalar)
	{
		x *= scalar;
		y *= scalar;
		return this;
	}
	
	public final Vec2i divide(Vec2i v)
	{
		// A zero divisor leaves that component unchanged, and division truncates toward zero: (6,
		// 4) divided by (2, 0) gives (3, 4).
		if(v.x != 0)
			x /= v.x;
		
		if(v.y != 0)
			y /= v.y;
		
		return this;
	}
	
	public final Vec2i divide(float scalar)
	{
		if(scalar == 0)
			return this;
		
		// Float division followed by a cast that truncates toward zero: (7, -3) divided by 2 gives
		// (3, -1).
		x = (int)(x/scalar);
		y = (int)(y/scalar);
		return this;
	}
	
	public final float magnitude()
	{
		return MathFunc.sqrt(magnitudeSqr());
	}
	
	public final float magnitudeSqr()
	{
		// Squares are summed in int before widening to float, so a component of 46341 or more in
		// size overflows and wraps first.
		return x*x + y*y;
	}
	
	/**
	 * Returns the distance between two points.
	 */
	public final float distance(Vec2i v)
	{
		int x = this.x - v.x;
		int y = this.y - v.y;
		return MathFunc.sqrt(x*x + y*y);
	}
	
	/**
	 * Returns dot product of two vectors.
	 */
	public final int dot(Vec2i v)
	{
		return x*v.x + y*v.y;
	}
	
	/**
	 * r = v1 + interpol*(v2 - v1)
	 */
	@Override
	public Vec2i interpolate(Vec2i v1, Vec2i v2, float interpol)
	{
		// If both are null, this is zeroed.
		// Exactly 0 or 1 copies an endpoint. Otherwise the result truncates toward zero: from (0,
		// 0) to (3, 0) at 0.5 gives (1, 0).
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
			else
			{
				if(interpol == 1)
				{
					this.set(v2);
					return this;
				}
				else
				{
					// Negative spans truncate toward zero too: from (0, 0) to (-3, 0) at 0.5 gives
					// -1, not -2.
					x = (int)(v1.x + (v2.x - v1.x)*interpol);
					y = (int)(v1.y + (v2.y - v1.y)*interpol);
					return this;
				}
			}
		}
	}
	
	@Override
	public final Vec2i set(Vec2i data)
	{
		x = data.x;
		y = data.y;
		return this;
	}
}

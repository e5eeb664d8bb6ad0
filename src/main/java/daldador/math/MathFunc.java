/*
 * Stateless static helpers: angle conversion, power-of-two rounding, min, max, clamp and sign,
 * float wrappers around java.lang.Math, and linear interpolation. They also include NaN checks
 * that report through Log and conversion of sorted sets to primitive arrays. The private
 * constructor prevents instances.
 */
package daldador.math;

import java.util.TreeSet;

import daldador.io.log.Log;

public final class MathFunc
{
	private MathFunc()
	{
	}
	
	public static final float PI = 3.1415927f;

	public static final float toRadians(float angleDegree)
	{
		// Multiplies by pi/180; the literal carries more digits than a float holds.
		return angleDegree *  0.01745329251994329576923690768489f;
	}

	public static final float toDegrees(float angleRadian)
	{
		return angleRadian *  57.295779513082320876798154814105f;
	}

	public static final boolean isPowerOfTwo(int n)
	{
		// A power of two has a single set bit, so n & (n-1) clears it to zero; n > 0 excludes zero
		// and negatives.
		if(n > 0 && (n & (n - 1)) == 0) return true;
        else return false;
	}

	public static final int nearestPowerOfTwo(int n)
	{
		if(n == 0) return n;

		int shift = 1;

		// Halves n and doubles shift until only the leading bit remains, or the leading pair 11.
		// That pair means n is at least 1.5 times the lower power, so the result moves up once
		// more: 10 gives 8 and 6 gives 8.
		while(true)
		{
			if(n == 1) break;
			if(n == 3)
			{
				shift <<= 2;
				break;
			}
			n >>= 1;
			shift <<= 1;
		}
		return shift;
	}

	public static final int greaterPowerOfTwo(int n)
	{
		if(n == 0) return n;

		int shift = 1;

		// Doubles from 1 until reaching at least n, so 5 gives 8, an exact power such as 8 comes
		// back unchanged, and negative n gives 1.
		while(true)
		{
			if(shift >= n) break;
			shift <<= 1;
		}
		return shift;
	}

	public static final int abs(int k)
	{
		if(k<0) return -k;
		else return k;
	}
	
	public static final float abs(float k)
	{
		if(k<0f) return -k;
		else return k;
	}

	public static final int min(int a, int b)
	{
		if(a<=b) return a;
		else return b;
	}
	
	public static final float min(float a, float b)
	{
		if(a<=b) return a;
		else return b;
	}

	public static final int max(int a, int b)
	{
		if(a>=b) return a;
		else return b;
	}
	
	public static final float max(float a, float b)
	{
		if(a>=b) return a;
		else return b;
	}
	
	public static final int clamp(int k, int min, int max)
	{
	    // Raises k to min, then caps it at max, so if min exceeds max the result is max.
	    return min(max(k, min), max);
	}
	
	public static final float clamp(float k, float min, float max)
	{
	    return min(max(k, min), max);
	}
	
	public static final int signum(int k)
	{
		// Zero counts as positive, so signum(0) is 1, not 0.
		if(k < 0) return -1;
	    else return 1;
	}
	
	public static final float signum(float k)
	{
		if(k < 0.0f) return -1;
	    else return 1;
	}

	public static final float sqrt(float value)
	{
		return (float)Math.sqrt(value);
	}
	
	public static final float pow(float value, float exponent)
	{
		return (float)Math.pow(value, exponent);
	}
	
	// 0 <= t <= 1
	public static final int interpolate(int a, int b, float t)
	{
		// The step is truncated toward zero before it is added: a 0, b 3, t 0.5 give 1, while a 3,
		// b 0, t 0.5 give 2.
		return a + (int)((b-a)*t);
	}
	
	public static final float interpolate(float a, float b, float t)
	{
		return a + (b-a)*t;
	}

	//Trigonometry
	/** Arc length angle.<br><br>*/
	public static final float cos(float alpha)
	{
		return (float)Math.cos(alpha);
	}

	/** Give in radian.<br><br>*/
	public static final float acos(float alpha)
	{
		return (float)Math.acos(alpha);
	}

	/** Arc length angle.<br><br>*/
	public static final float sin(float alpha)
	{
		return (float)Math.sin(alpha);
	}

	/** Give in radian.<br><br>*/
	public static final float asin(float alpha)
	{
		return (float)Math.asin(alpha);
	}

	/** Arc length angle.<br><br>*/
	public static final float tan(float alpha)
	{
		return (float)Math.tan(alpha);
	}

	/** Give in radian.<br><br>*/
	public static final float atan(float alpha)
	{
		return (float)Math.atan(alpha);
	}

	/** Give in radian.<br><br>*/
	public static final float atan2(float sinus, float cosinus)
	{
		return (float)Math.atan2(sinus, cosinus);
	}
	
	//Checking functions
	public static final boolean isVectorValid(Vec3 v)
	{
		boolean result = true;
		// && stops at the first NaN component, so a failing vector logs one float message followed
		// by the vector message.
		if(!(isFloatValid(v.x) && isFloatValid(v.y) && isFloatValid(v.z))) result = false;
		
		if(!result) Log.println("Not a valid vector.");
		
		return result;
	}
	
	public static final boolean isQuaternionValid(Quat q)
	{
		boolean result = true;
		if(!(isFloatValid(q.x) && isFloatValid(q.y) && isFloatValid(q.z) && isFloatValid(q.w))) result = false;
		
		if(!result) Log.println("Not a valid quaternion.");
		
		return result;
	}
	
	public static final boolean isFloatValid(float value)
	{
		// Float.equals compares floatToIntBits, which maps every NaN to one value, so unlike == it
		// detects NaN; infinities still pass.
		boolean result = new Float(value).equals(Float.NaN) == false;
		if(!result) Log.println("Not a valid float.");
		return result;
	}
	
	public static final boolean isFloatEquals(float a, float b, float epsilon)
	{
        // A strict comparison, so a difference exactly equal to epsilon does not count as equal.
        if(abs(a-b) < epsilon) return true;
        else return false;
	}
	
	protected static final int floatToHashCode(float value)
	{
	    // -0f == 0f, so both zeros map to 0 and hash alike.
	    if(value == 0f) return 0;
	    else return Float.floatToIntBits(value);
	}
	
	public static final float[] timeSetToArray(TreeSet<Float> set)
	{
		float[] times = new float[set.size()];
		int j = 0;
		// Fills the array in the set's iteration order, which for a TreeSet is its sort order.
		for(Float time : set) times[j++] = time;
		return times;
	}
	
	public static final int[] indiceSetToArray(TreeSet<Integer> set)
	{
		int[] indices = new int[set.size()];
		int j = 0;
		for(Integer indice : set) indices[j++] = indice;
		return indices;
	}
}

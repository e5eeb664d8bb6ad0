package daldador.io;

import java.io.IOException;
import java.util.StringTokenizer;

import daldador.math.Color3;
import daldador.math.Color4;
import daldador.math.Mat4x4;
import daldador.math.Quat;
import daldador.math.Vec2i;
import daldador.math.Vec3;
import daldador.math.Vec4;
import daldador.math.Vec4i;

/**
 * Static tools for parsing/writting strings
 * @see StringTokenizer
 */
public final class ParserUtils
{	private ParserUtils()
	{	super();
	}

	/**
	 * Parse a String
	 *
	 * @param string is the string to parse
	 * @return parsed String or <I>null</I> if failed.
	 */
	public static final String parseString(String string)
	{
		// Null and blank input both come back as null, so callers need only one check.
		if(string==null)
			return null;

		// A string of only whitespace is empty after trimming and also gives null.
		string = string.trim();
		if(string.length()==0)
			return null;

		return string;
	}

	/**
	 * Parse an integer
	 * <P>Only an optional leading '-' followed by decimal digits is accepted
	 *
	 * @param intString is the string to parse
	 * @return integer
	 * @throws NumberFormatException if the string is not a valid integer
	 */
	public static final int parseInt(final String intString)
	{
		// Accepts an optional '-' followed by decimal digits only. A leading '+', surrounding
		// spaces or a decimal point throw NumberFormatException.
		final int length = intString.length();
		char c = length!=0 ? intString.charAt(0) : 0;
		final boolean negative = (c=='-');
		final int limit = negative ? Integer.MIN_VALUE : -Integer.MAX_VALUE;
		int index = 0;
		boolean invalid;
		if(length!=0)
		{
			// The first character is not a digit, so it is valid only as a '-' followed by at
			// least one digit.
			if(c<'0' || c>'9')
			{
				if(!negative)
					invalid = true;
				else
				{	index++;
					// Skips the '-' and loads the first digit into c, so "-" alone and "-x" are
					// rejected. The loop then starts on that digit.
					invalid = (length==1 || (c = intString.charAt(1))<'0' || c>'9');
				}
			} else
				invalid = false;
		} else
			invalid = true;
		if(invalid)
			throw new NumberFormatException(intString);

		// Accumulate as a negative value so that Integer.MIN_VALUE can be parsed
		int result = 0;
		while(true)
		{
			// Each digit is subtracted, so the running value stays at or below zero. For example
			// "-42" goes -4, then -40, then -42, and is returned as is. "42" follows the same
			// steps and is negated on return.
			if(result < limit + (c - '0'))
				throw new NumberFormatException(intString);
			result -= c - '0';
			if(++index==length)
				return negative ? result : -result;
			c = intString.charAt(index);
			if(c<'0' || c>'9')
				throw new NumberFormatException(intString);
			// The value is scaled only after the next character is checked to be a digit, so the
			// last digit is never followed by a multiply.
			if(result < limit / 10)
				throw new NumberFormatException(intString);
			result *= 10;
		}
	}

	/**
	 * Parse a long
	 *
	 * @param longString is the string to parse
	 * @return long
	 */
	public static final long parseLong(final String longString)
	{
		return Long.parseLong(longString);
	}

	/**
	 * Parse a float
	 *
	 * @param floatString is the string to parse
	 * @return float
	 */
	public static final float parseFloat(final String floatString)
	{
 		// If the float parse throws, the string is parsed as a double and narrowed. An exception
 		// from that second parse reaches the caller.
 		try
		{	return Float.parseFloat(floatString);
		} catch(Throwable ee)
		{	return (float) parseDouble(floatString);
		}
	}

	/**
	 * Parse a double
	 *
	 * @param doubleString is the string to parse
	 * @return double
	 */
	public static final double parseDouble(final String doubleString)
	{
		return Double.parseDouble(doubleString);
	}


	/**
	 * Parse a boolean
	 *
	 * @param boolString is the string to parse
	 * @return boolean or false
	 */
	public static final boolean parseBool(final String boolString)
	{
		return Boolean.parseBoolean(boolString);
	}

	/**
	 * Parse a hexadecimal integer
	 *
	 * @param hexIntString is the string to parse, can be in hexadecimal form : 0x2a2a or 2a2a
	 * @return integer
	 */
	public static final int parseHexInt(final String hexIntString)
	{
		// Removes the prefix in either case, then parses in base 16, so "0x2a", "0X2a" and "2a"
		// all give 42.
		final long value = Long.parseLong(hexIntString.replace("0x", "").replace("0X", ""), 16);
		if(value < Integer.MIN_VALUE || value > 0xFFFFFFFFL)
			throw new NumberFormatException(hexIntString);
		return (int) value;
	}


	/**
	 * Parse a Color3
	 *
	 * @param color is the string to parse (format:float1 [\t\n\r\f;] float2 [\t\n\r\f;] float3)
	 * @return color or null if failed
	 */
	public static final Color3 parseColor3(final String color)
	{
		try
		{	StringTokenizer stk = new StringTokenizer(color," \t\n\r\f;");
			float r = parseFloat(stk.nextToken());
			float g = parseFloat(stk.nextToken());
			float b = parseFloat(stk.nextToken());
			return new Color3(r,g,b);
		} catch(Exception e)
		{	return null;
		}
	}
	
	/**
	 * Parse a Color4
	 *
	 * @param color is the string to parse (format:float1 [\t\n\r\f;] float2 [\t\n\r\f;] float3 [\t\n\r\f;] float4)
	 * @return color or null if failed
	 */
	public static final Color4 parseColor4(final String color)
	{
		try
		{	StringTokenizer stk = new StringTokenizer(color," \t\n\r\f;");
			float r = parseFloat(stk.nextToken());
			float g = parseFloat(stk.nextToken());
			float b = parseFloat(stk.nextToken());
			float a = parseFloat(stk.nextToken());
			return new Color4(r,g,b,a);
		} catch(Exception e)
		{	return null;
		}
	}
	
	/**
	 * Parse a Vec2i
	 *
	 * @param vec is the string to parse (format:x [\t\n\r\f;] y)
	 * @return vec or null if failed
	 */
	public static final Vec2i parseVec2i(final String vec)
	{
		try
		{	StringTokenizer stk = new StringTokenizer(vec," \t\n\r\f;");
			// Components go through parseInt, so "1.5" or "+3" makes the whole result null.
			int x = parseInt(stk.nextToken());
			int y = parseInt(stk.nextToken());
			return new Vec2i(x,y);
		} catch(Exception e)
		{	return null;
		}
	}
	
	/**
	 * Parse a Vec4i
	 *
	 * @param vec is the string to parse (format:x [\t\n\r\f;] y [\t\n\r\f;] z [\t\n\r\f;] w)
	 * @return vec or null if failed
	 */
	public static final Vec4i parseVec4i(final String vec)
	{
		try
		{	StringTokenizer stk = new StringTokenizer(vec," \t\n\r\f;");
			int x = parseInt(stk.nextToken());
			int y = parseInt(stk.nextToken());
			int z = parseInt(stk.nextToken());
			int w = parseInt(stk.nextToken());
			return new Vec4i(x,y,z,w);
		} catch(Exception e)
		{	return null;
		}
	}
	
	/**
	 * Parse a Vec3
	 *
	 * @param vec is the string to parse (format:float1 [\t\n\r\f;] float2 [\t\n\r\f;] float3)
	 * @return vec or null if failed
	 */
	public static final Vec3 parseVec3(final String vec)
	{
		try
		{	StringTokenizer stk = new StringTokenizer(vec," \t\n\r\f;");
			float x = parseFloat(stk.nextToken());
			float y = parseFloat(stk.nextToken());
			float z = parseFloat(stk.nextToken());
			return new Vec3(x,y,z);
		} catch(Exception e)
		{	return null;
		}
	}

	/**
	 * Parse a Vec4
	 *
	 * @param vec is the string to parse (format:float1 [\t\n\r\f;] float2 [\t\n\r\f;] float3 [\t\n\r\f;] float4)
	 * @return vec or null if failed
	 */
	public static final Vec4 parseVec4(final String vec)
	{
		try
		{	StringTokenizer stk = new StringTokenizer(vec," \t\n\r\f;");
			float x = parseFloat(stk.nextToken());
			float y = parseFloat(stk.nextToken());
			float z = parseFloat(stk.nextToken());
			float w = parseFloat(stk.nextToken());
			return new Vec4(x,y,z,w);
		} catch(Exception e)
		{	return null;
		}
	}

	/**
	 * Parse a Quat
	 *
	 * @param quat is the string to parse (format:float1 [\t\n\r\f;] float2 [\t\n\r\f;] float3 [\t\n\r\f;] float4)
	 * @return quat or null if failed
	 */
	public static final Quat parseQuat(final String quat)
	{
		try
		{	StringTokenizer stk = new StringTokenizer(quat," \t\n\r\f;");
			float x = parseFloat(stk.nextToken());
			float y = parseFloat(stk.nextToken());
			float z = parseFloat(stk.nextToken());
			float w = parseFloat(stk.nextToken());
			return new Quat(x,y,z,w);
		} catch(Exception e)
		{	return null;
		}
	}

	/**
	 * Parse a float[] matrix
	 *
	 * @param matrix is the string to parse (format:float1 [\t\n\r\f;] float2 [\t\n\r\f;] .. [\t\n\r\f;] float16)
	 * @return matrix or null if failed
	 */
	public static final Mat4x4 parseMatrix(final String matrix)
	{
		try
		{	StringTokenizer stk = new StringTokenizer(matrix," \t\n\r\f;");
	 		// Needs at least 16 tokens, stored in m in the order they appear. Any extra tokens are
	 		// ignored.
	 		float[] m = new float[16];
	 		m[ 0] = parseFloat(stk.nextToken());
	 		m[ 1] = parseFloat(stk.nextToken());
	 		m[ 2] = parseFloat(stk.nextToken());
	 		m[ 3] = parseFloat(stk.nextToken());
	 		m[ 4] = parseFloat(stk.nextToken());
	 		m[ 5] = parseFloat(stk.nextToken());
	 		m[ 6] = parseFloat(stk.nextToken());
	 		m[ 7] = parseFloat(stk.nextToken());
	 		m[ 8] = parseFloat(stk.nextToken());
	 		m[ 9] = parseFloat(stk.nextToken());
	 		m[10] = parseFloat(stk.nextToken());
	 		m[11] = parseFloat(stk.nextToken());
	 		m[12] = parseFloat(stk.nextToken());
	 		m[13] = parseFloat(stk.nextToken());
	 		m[14] = parseFloat(stk.nextToken());
	 		m[15] = parseFloat(stk.nextToken());
	 		return new Mat4x4(m);
		} catch(Exception e)
		{	return null;
		}
	}

	/**
	 * Write a boolean
	 */
	public static final String writeBool(final boolean bool)
	{
		return Boolean.toString(bool);
	}

	/**
	 * Write an integer
	 */
	public static final String writeInt(final int i)
	{
		return Integer.toString(i);
	}

	/**
	 * Write an hexadecimal integer (format:0xff)
	 */
	public static final String writeHexInt(final int i)
	{
		// Negative values print in unsigned two's complement, for example -1 gives "0xffffffff".
		return "0x" + Integer.toHexString(i);
	}

	/**
	 * Write a float
	 */
	public static final String writeFloat(final float f)
	{
		return Float.toString(f);
	}


	/**
	 * Write a Color3
	 *
	 * @return string (format:float1 [;] float2 [;] float3)
	 */
	public static final String writeColor3(final Color3 color)
	{
		// The ';' separator matches the parse delimiters, so the result parses back with
		// parseColor3.
		return
		color.getR() + ";" +
		color.getG() + ";" +
		color.getB();
	}

	/**
	 * Write a Color4
	 *
	 * @return string (format:float1 [;] float2 [;] float3 [;] float4)
	 */
	public static final String writeColor4(final Color4 color)
	{
		return
		color.getR() + ";" +
		color.getG() + ";" +
		color.getB() + ";" +
		color.getA();
	}

	/**
	 * Write a Vec2i
	 *
	 * @return string (format:x [;] y)
	 */
	public static final String writeVec2i(final Vec2i vec)
	{
		return
		vec.getX() + ";" +
		vec.getY();
	}
	
	/**
	 * Write a Vec3
	 *
	 * @return string (format:float1 [;] float2 [;] float3)
	 */
	public static final String writeVec3(final Vec3 vec)
	{
		return
		vec.getX() + ";" +
		vec.getY() + ";" +
		vec.getZ();
	}

	/**
	 * Write a Vec4
	 *
	 * @return string (format:float1 [;] float2 [;] float3 [;] float4)
	 */
	public static final String writeVec4(final Vec4 vec)
	{
		return
		vec.getX() + ";" +
		vec.getY() + ";" +
		vec.getZ() + ";" +
		vec.getW();
	}

	/**
	 * Write a Quat
	 *
	 * @return string (format:float1 [;] float2 [;] float3 [;] float4)
	 */
	public static final String writeQuat(final Quat quat)
	{
		return
		quat.getX() + ";" +
		quat.getY() + ";" +
		quat.getZ() + ";" +
		quat.getW();
	}

	/**
	 * Write a float[] matrix
	 *
	 * @return string (format:float1 [;] float2 [;] .. [;] float16)
	 */
	public static final String writeMatrix(final Mat4x4 matrix)
	{
		boolean first = true;
		String r = "", s;
		// Joins the entries of m in order with ';' between them, for example "1.0;0.0;...;1.0".
		for(float f:matrix.m)
		{
			// The first entry gets no separator, so the string neither starts nor ends with ';'.
			if(first)
			{
				s = f + "";
				first = false;
			} else
			{s = ";" + f;
			}
			r += s;
		}
		return r;
	}


	/**
	 * Compare two Objects
	 *
	 * @return true if they're equals
	 */
	public static final boolean isObjectEquals(final Object object1, final Object object2)
	{
		// Two nulls count as equal. A null never equals a non-null, and equals is called only when
		// both are non-null.
		if(object1 == null)
		{
			if(object2 == null)
				return true;
			return false;
		} else if(object2 != null)
		{
			if(object1.equals(object2))
				return true;
		}
		return false;
	}
	

	/**
	 * Compare two Objects arrays
	 *
	 * @return true if they're equals
	 */
	public static final boolean isObjectArrayEquals(final Object[] a1, final Object[] a2)
	{
		if(a1 == null)
		{
			if(a2 == null)
				return true;
			return false;
		} else if(a2 != null)
		{
			// Arrays of different lengths are unequal without comparing any elements. Elements are
			// compared with isObjectEquals, so nested arrays are compared by identity.
			boolean equals = (a1.length==a2.length);
			for(int i=0; equals && i<a1.length; i++)
				equals &= isObjectEquals(a1[i], a2[i]);
			if(equals)
				return true;
		}
		return false;
	}
	

	/**
	 * Transform a Throwable into an IOException
	 * @param throwable the Throwable to transform
	 * @return the transformed IOException
	 */
	public static final IOException toIOException(final Throwable throwable)
	{
		// An IOException is returned as the same instance, not wrapped.
		if(throwable instanceof IOException)
			return (IOException)throwable;
		// The new exception takes the message of the original, which can be null.
		return toIOException(throwable.getMessage(),throwable);
	}

	/**
	 * Transform a Throwable into an IOException
	 * @param message is the message of the IOException
	 * @param throwable the Throwable to transform
	 * @return the transformed IOException
	 */
	public static final IOException toIOException(final String message,final Throwable throwable)
	{
		IOException e = new IOException(message);
		// Keeps the original throwable as the cause, so its stack trace is preserved.
		e.initCause(throwable);
		return e;
	}
	

	/**
	 * Give up CPU to give time another threads (I hope)
	 */
	public static final void yield()
	{
		Thread.yield();
		// Yields, then sleeps about 15 ms. Any throwable from the sleep is caught, so this method
		// never throws; an interrupt is restored on the current thread.
		try
		{	Thread.sleep(15);
		} catch(Throwable e)
		{	if(e instanceof InterruptedException)
				Thread.currentThread().interrupt();
		}
	}


}

package daldador.math;

import java.io.Serializable;

import daldador.util.IData;

/**
 * Mutable 2D float vector. Most operations change this instance and return it for chaining.
 */
public class Vec2 implements Serializable, IData<Vec2> {
	private static final long serialVersionUID = 65795L;

	protected float x, y;

	public Vec2() {
		this(0.0F, 0.0F);
	}

	public Vec2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public final Vec2 clone() {
		return new Vec2(x, y);
	}

	@Override
	public final boolean equals(Object obj) {
		if(this == obj) {
			return true;
		} else if(obj != null && getClass() == obj.getClass()) {
			Vec2 other = (Vec2) obj;
			if(other.x == x && other.y == y)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	@Override
	public final String toString() {
		return new StringBuilder("Vec2(").append(x).append(", ").append(y).append(")").toString();
	}

	@Override
	public final int hashCode() {
		final long prime = 31L;
		long result = 1L;
		result += prime * result + Float.floatToIntBits(x == 0.0F ? 0.0F : x);
		result += prime * result + Float.floatToIntBits(y == 0.0F ? 0.0F : y);
		// Folds the 64-bit accumulator into an int by xoring its high half onto the low half.
		return (int) (result ^ (result >> 32));
	}

	public final boolean isZeroVector() {
		return (x == 0 && y == 0);
	}

	public final Vec2 setZero() {
		this.x = 0;
		this.y = 0;
		return this;
	}

	/**
	 * Unit here means both components are 1, the identity for multiply, not magnitude 1: (1,1) has
	 * magnitude about 1.414.
	 */
	public final boolean isUnitVector() {
		return (x == 1 && y == 1);
	}

	public final Vec2 setUnit() {
		this.x = 1;
		this.y = 1;
		return this;
	}

	/**
	 * Returns a new array on each call; writing to it does not change this vector.
	 */
	public final float[] get() {
		return new float[]{x, y};
	}

	public final Vec2 set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public final float getX() {
		return x;
	}

	public final Vec2 setX(float x) {
		this.x = x;
		return this;
	}

	public final Vec2 addX(float x) {
		this.x += x;
		return this;
	}

	public final Vec2 multiplyX(float x) {
		this.x *= x;
		return this;
	}

	public final float getY() {
		return y;
	}

	public final Vec2 setY(float y) {
		this.y = y;
		return this;
	}

	public final Vec2 addY(float y) {
		this.y += y;
		return this;
	}

	public final Vec2 multiplyY(float y) {
		this.y *= y;
		return this;
	}

	/**Add the specified <code>right</code> Vec2 to this Vec2 (THIS = THIS + RIGHT)
	 * @param right
	 * @return This Vec2
	 */
	public final Vec2 add(Vec2 right) {
		this.x += right.x;
		this.y += right.y;
		return this;
	}

	/**Set this Vec2 to be the sum of the Vec2 <code>left</code>
	 * and the Vec2 <code>right</code> (THIS = LEFT + RIGHT)
	 * @param left
	 * @param right
	 * @return This Vec2
	 */
	public final Vec2 add(Vec2 left, Vec2 right) {
		this.x = left.x + right.x;
		this.y = left.y + right.y;
		return this;
	}

	/**This = This + whatToAdd_1 * whatToAdd_2
	 * @param whatToAdd_1
	 * @param whatToAdd_2
	 */
	public final Vec2 addScale(Vec2 whatToAdd_1, Vec2 whatToAdd_2) {
		// Component-wise: (1,2) + (3,4)*(5,6) adds (15,24).
		this.x += whatToAdd_1.x * whatToAdd_2.x;
		this.y += whatToAdd_1.y * whatToAdd_2.y;
		return this;
	}

	/**This = whatToAdd_1 + whatToAdd_2 * scale
	 * @param whatToAdd_1
	 * @param whatToAdd_2
	 * @param scale
	 */
	public final Vec2 addScale(Vec2 whatToAdd_1, Vec2 whatToAdd_2, Vec2 scale) {
		this.x = whatToAdd_1.x + (whatToAdd_2.x * scale.x);
		this.y = whatToAdd_1.y + (whatToAdd_2.y * scale.y);
		return this;
	}

	/**Subtract the specified <code>right</code> Vec to this Vec2 (THIS = THIS - RIGHT)
	 * @param right
	 * @return This Vec2
	 */
	public final Vec2 subtract(Vec2 right) {
		this.x -= right.x;
		this.y -= right.y;
		return this;
	}

	/**Set this Vec2 to be the subtract of the Vec2 <code>left</code>
	 * by the Vec2 <code>right</code> (THIS = LEFT - RIGHT)
	 * @param left
	 * @param right
	 * @return This Vec2
	 */
	public final Vec2 subtract(Vec2 left, Vec2 right) {
		this.x = left.x - right.x;
		this.y = left.y - right.y;
		return this;
	}

	/**Multiply this Vec2 with the specified <code>right</code> Vec2 (THIS = THIS . RIGHT)
	 * @param right
	 * @return This Vec2
	 */
	public final Vec2 multiply(Vec2 right) {
		this.x *= right.x;
		this.y *= right.y;
		return this;
	}

	/**Set this Vec2 to be the multiplication of the Vec2 <code>left</code>
	 * by the Vec2 <code>right</code> (THIS = LEFT . RIGHT)
	 * @param left
	 * @param right
	 * @return This Vec2
	 */
	public final Vec2 multiply(Vec2 left, Vec2 right) {
		this.x = left.x * right.x;
		this.y = left.y * right.y;
		return this;
	}

	/**Multiply this Vec2 by the scalar <code>scalar</code> (THIS = THIS * SCALAR)
	 * @param scalar
	 * @return This Vec2
	 */
	public final Vec2 multiply(float scalar) {
		this.x *= scalar;
		this.y *= scalar;
		return this;
	}

	/**Divide this Vec2 by the scalar <code>scalar</code> (THIS = THIS / SCALAR)
	 * @param scalar
	 * @return This Vec2
	 */
	public final Vec2 divide(float scalar) {
		// Multiplies by the reciprocal. A scalar of 0 gives infinite components, or NaN where a
		// component is 0.
		float invScalar = 1 / scalar;
		this.x *= invScalar;
		this.y *= invScalar;
		return this;
	}

	/**Divide this Vec2 by the specified <code>right</code> Vec2 (THIS = THIS ./ RIGHT)
	 * @param right
	 * @return This Vec2
	 */
	public final Vec2 divide(Vec2 right) {
		this.x /= right.x;
		this.y /= right.y;
		return this;
	}

	/**Set this Vec2 to be the division of the Vec2 <code>left</code>
	 * by the Vec2 <code>right</code> (THIS = LEFT ./ RIGHT)
	 * @param left
	 * @param right
	 * @return This Vec2
	 */
	public final Vec2 divide(Vec2 left, Vec2 right) {
		this.x = left.x / right.x;
		this.y = left.y / right.y;
		return this;
	}

	/**Invert this Vec2 (THIS = 1 ./ THIS)
	 * @return This Vec2
	 */
	public final Vec2 invert() {
		// A zero component becomes infinity.
		this.x = 1 / x;
		this.y = 1 / y;
		return this;
	}

	/**Give the magnitude (or length) of the Vec2
	 * @return The length of this Vec2
	 */
	public final float magnitude() {
		return MathFunc.sqrt(magnitudeSqr());
	}

	/**Give the square magnitude of the Vec2
	 * @return The square length of this Vec2
	 */
	public final float magnitudeSqr() {
		return (x * x) + (y * y);
	}

	/**Rescale Vec2 to specified length<br>
	 * Rescale to the length <code>length</code>
	 * @param length
	 * @return This Vec2
	 */
	public final Vec2 magnitude(float length) {
		// The early return leaves an already matching vector untouched, including a zero vector
		// asked for length 0. A zero vector asked for any other length becomes NaN, since length /
		// 0 is infinite and 0 times infinity is NaN.
		float l = magnitude();
		if(l == length) return this;
		return multiply(length / l);
	}

	/**Normalize the Vec2 and give the absolute value that was
	 * use for normalise it<br>
	 * THIS = THIS / ||THIS||
	 * @return size absolute value that was use for normalise this Vec2
	 */
	public final float normalize() {
		// Returns the length before normalizing. A zero vector is left unchanged and 0 is
		// returned, which avoids a divide by zero.
		float result = magnitude();
		if(result == 0) return result;
		divide(result);
		return result;
	}

	/**Give distance between 2 Vec2
	 * @param vector2
	 * @return Distance between <code>this</code> and <code>vector2</code>
	 */
	public final float distance(Vec2 vector2) {
		float dx = x - vector2.x;
		float dy = y - vector2.y;
		return MathFunc.sqrt((dx * dx) + (dy * dy));
	}

	/**Give scalar product of 2 Vec2 (<code>this</code> and <code>v2</code>)<br>
	 * THIS . V2 = THIS.x * V2.x + THIS.y * V2.y
	 * @param v2
	 * @return Scalar product of <code>this</code> with <code>v2</code>
	 */
	public final float dot(Vec2 v2) {
		return (x * v2.x) + (y * v2.y);
	}

	/**Find the minimum values from 2 Vec2
	 * @param v1
	 * @param v2
	 * @return this Vec2
	 */
	public final Vec2 min(Vec2 v1, Vec2 v2) {
		this.x = MathFunc.min(v1.x, v2.x);
		this.y = MathFunc.min(v1.y, v2.y);
		return this;
	}

	/**Find the maximum values from 2 Vec2
	 * @param v1
	 * @param v2
	 * @return this Vec2
	 */
	public final Vec2 max(Vec2 v1, Vec2 v2) {
		this.x = MathFunc.max(v1.x, v2.x);
		this.y = MathFunc.max(v1.y, v2.y);
		return this;
	}

	/**Interpolate between Vec2<br>
	 * If <code>t</code> = 0, then this equals <code>v1</code><br>
	 * If <code>t</code> = 1, then this equals <code>v2</code><br>
	 * @param v1
	 * @param v2
	 * @param t - a percent value between 0 and 1
	 * @return this Vec2
	 */
	@Override
	public final Vec2 interpolate(Vec2 v1, Vec2 v2, float t) {
		// A null endpoint is replaced by the other one; with both null this vector is zeroed.
		// t 0 and 1 return exact endpoints, which the formula can miss: v1.x
		// 1e8, v2.x 1, t 1 gives (1 - 1e8) rounded to -1e8, plus 1e8, which is 0 rather than 1.
		if(v1 == null) {
			if(v2 == null) {
				setZero();
				return this;
			} else {
				return set(v2);
			}
		} else if(v2 == null || t == 0) {
			return set(v1);
		} else if(t == 1) {
			return set(v2);
		} else {
			this.x = v1.x + ((v2.x - v1.x) * t);
			this.y = v1.y + ((v2.y - v1.y) * t);
			return this;
		}
	}
	/**Interpolate between Vec2 (an optimized method without any checks)<br>
	 * If <code>t</code> = 0, then this equals <code>v1</code><br>
	 * If <code>t</code> = 1, then this equals <code>v2</code><br>
	 * @param v1
	 * @param v2
	 * @param t - a percent value between 0 and 1
	 * @return this Vec2
	 */
	public final Vec2 interpolateNoCheck(Vec2 v1, Vec2 v2, float t) {
		// No null or endpoint handling; t outside 0..1 extrapolates.
		this.x = v1.x + ((v2.x - v1.x) * t);
		this.y = v1.y + ((v2.y - v1.y) * t);
		return this;
	}

	/**Interpolate the specified Vec2 with this Vec2 in the array 'destArray' starting at index 'startIndex'<br>
	 * This method will not make any checks to avoid ArrayIndexOutOfBoundsException or NullPointerException
	 * @param v
	 * @param t - a percent value between 0 and 1
	 * @param destArray - result is written in this array
	 * @param startIndex - index of the float array where the vector is start to be written"
	 */
	public final void interpolateNoCheck(Vec2 v, float t, float[] destArray, int startIndex) {
		// Writes two floats, at startIndex and startIndex+1, without changing this vector.
		destArray[startIndex] = x + (v.x - x) * t;
		destArray[startIndex+1] = y + (v.y - y) * t;
	}
	/**Interpolate the specified Vec2 with this Vec2 and apply a scale value as well and apply a translation in the array 'destArray' starting at index 'startIndex'<br>
	 * This method will not make any checks to avoid ArrayIndexOutOfBoundsException or NullPointerException
	 * @param v
	 * @param t - a percent value between 0 and 1
	 * @param scaleX - a scale value for X value (apply the scale before the translation)
	 * @param scaleY - a scale value for Y value (apply the scale before the translation)
	 * @param transX - a translation for X value (apply the translation after the scale)
	 * @param transY - a translation for Y value (apply the translation after the scale)
	 * @param destArray - result is written in this array
	 * @param startIndex - index of the float array where the vector is start to be written"
	 */
	public final void interpolateScaleAddNoCheck(Vec2 v, float t, float scaleX, float scaleY, float transX, float transY, float[] destArray, int startIndex) {
		// Interpolate, then scale, then translate: x 0, v.x 10, t 0.5 gives 5, scaleX 2 gives 10,
		// transX 1 gives 11.
		destArray[startIndex] = (x + (v.x - x) * t) * scaleX + transX;
		destArray[startIndex+1] = (y + (v.y - y) * t) * scaleY + transY;
	}

	/**Set this Vec2 with the specified <code>right</code> Vec2
	 * @param right
	 * @return This Vec2
	 */
	@Override
	public final Vec2 set(Vec2 right) {
		this.x = right.x;
		this.y = right.y;
		return this;
	}

	/**Return this Vec2 transform into a Vec3 (this.x, this.y, 0)
	 * @return vector3f the equivalent of this Vec2 in Vec3
	 */
	public final Vec3 toVector3f() {
		// z is always 0.
		return new Vec3(x, y, 0);
	}
}

package daldador.math;

import daldador.util.IValueCopy;

/**
 * 4x4 float matrix, stored column-major as OpenGL expects it: m[column*4 + row].
 * The translation is m[12], m[13], m[14] and the bottom row is m[3], m[7], m[11], m[15].
 * <br>Methods that take matrices or vectors accept {@code this} (or the same vector) as
 * an argument too.
 */
public final class Mat4x4 implements IValueCopy<Mat4x4>
{
	public final float[] m = new float[16];
	
	/** Constructor, all values are zero */
	public Mat4x4()
	{
	}
	
	/** Constructor, copies 16 column-major values */
	public Mat4x4(float[] values)
	{
		System.arraycopy(values, 0, m, 0, 16);
	}
	
	/** @return a new identity matrix */
	public static final Mat4x4 identity()
	{
		return new Mat4x4().setIdentity();
	}
	
	/** @return an array of {@code count} new identity matrices */
	public static final Mat4x4[] allocate(int count)
	{
		Mat4x4[] array = new Mat4x4[count];
		for(int i = 0; i < count; i++)
		{
			array[i] = identity();
		}
		return array;
	}
	
	@Override
	public final Mat4x4 clone()
	{
		return new Mat4x4(m);
	}
	
	@Override
	public final Mat4x4 set(Mat4x4 mat)
	{
		System.arraycopy(mat.m, 0, m, 0, 16);
		return this;
	}
	
	public final Mat4x4 setIdentity()
	{
		for(int i = 0; i < 16; i++)
		{
			m[i] = (i % 5 == 0) ? 1f : 0f;
		}
		return this;
	}
	
	/** Sets the upper 3x3 part to identity, the translation and the bottom row are kept */
	public final Mat4x4 setIdentity3x3()
	{
		m[0] = 1f; m[1] = 0f; m[2] = 0f;
		m[4] = 0f; m[5] = 1f; m[6] = 0f;
		m[8] = 0f; m[9] = 0f; m[10] = 1f;
		return this;
	}
	
	public final boolean isIdentity()
	{
		for(int i = 0; i < 16; i++)
		{
			if(m[i] != ((i % 5 == 0) ? 1f : 0f)) return false;
		}
		return true;
	}
	
	public final float determinant()
	{
		// Expansion by the 2x2 minors of the first two and the last two columns
		float s0 = m[0]*m[5] - m[1]*m[4];
		float s1 = m[0]*m[6] - m[2]*m[4];
		float s2 = m[0]*m[7] - m[3]*m[4];
		float s3 = m[1]*m[6] - m[2]*m[5];
		float s4 = m[1]*m[7] - m[3]*m[5];
		float s5 = m[2]*m[7] - m[3]*m[6];
		float c5 = m[10]*m[15] - m[11]*m[14];
		float c4 = m[9]*m[15] - m[11]*m[13];
		float c3 = m[9]*m[14] - m[10]*m[13];
		float c2 = m[8]*m[15] - m[11]*m[12];
		float c1 = m[8]*m[14] - m[10]*m[12];
		float c0 = m[8]*m[13] - m[9]*m[12];
		return s0*c5 - s1*c4 + s2*c3 + s3*c2 - s4*c1 + s5*c0;
	}
	
	/** Transposes this matrix in place */
	public final Mat4x4 transpose()
	{
		float t;
		for(int c = 0; c < 4; c++)
		{
			for(int r = c + 1; r < 4; r++)
			{
				t = m[c*4 + r];
				m[c*4 + r] = m[r*4 + c];
				m[r*4 + c] = t;
			}
		}
		return this;
	}
	
	/**
	 * Sets this matrix to the inverse of {@code src}
	 * 
	 * @throws IllegalArgumentException if {@code src} cannot be inverted
	 */
	public final Mat4x4 inverse(Mat4x4 src)
	{
		final float[] a = src.m;
		float s0 = a[0]*a[5] - a[1]*a[4];
		float s1 = a[0]*a[6] - a[2]*a[4];
		float s2 = a[0]*a[7] - a[3]*a[4];
		float s3 = a[1]*a[6] - a[2]*a[5];
		float s4 = a[1]*a[7] - a[3]*a[5];
		float s5 = a[2]*a[7] - a[3]*a[6];
		float c5 = a[10]*a[15] - a[11]*a[14];
		float c4 = a[9]*a[15] - a[11]*a[13];
		float c3 = a[9]*a[14] - a[10]*a[13];
		float c2 = a[8]*a[15] - a[11]*a[12];
		float c1 = a[8]*a[14] - a[10]*a[12];
		float c0 = a[8]*a[13] - a[9]*a[12];
		float det = s0*c5 - s1*c4 + s2*c3 + s3*c2 - s4*c1 + s5*c0;
		if(det == 0f)
		{
			throw new IllegalArgumentException("Matrix cannot be inverted");
		}
		float inv = 1f/det;
		
		float r0 = ( a[5]*c5 - a[6]*c4 + a[7]*c3)*inv;
		float r1 = (-a[1]*c5 + a[2]*c4 - a[3]*c3)*inv;
		float r2 = ( a[13]*s5 - a[14]*s4 + a[15]*s3)*inv;
		float r3 = (-a[9]*s5 + a[10]*s4 - a[11]*s3)*inv;
		float r4 = (-a[4]*c5 + a[6]*c2 - a[7]*c1)*inv;
		float r5 = ( a[0]*c5 - a[2]*c2 + a[3]*c1)*inv;
		float r6 = (-a[12]*s5 + a[14]*s2 - a[15]*s1)*inv;
		float r7 = ( a[8]*s5 - a[10]*s2 + a[11]*s1)*inv;
		float r8 = ( a[4]*c4 - a[5]*c2 + a[7]*c0)*inv;
		float r9 = (-a[0]*c4 + a[1]*c2 - a[3]*c0)*inv;
		float r10 = ( a[12]*s4 - a[13]*s2 + a[15]*s0)*inv;
		float r11 = (-a[8]*s4 + a[9]*s2 - a[11]*s0)*inv;
		float r12 = (-a[4]*c3 + a[5]*c1 - a[6]*c0)*inv;
		float r13 = ( a[0]*c3 - a[1]*c1 + a[2]*c0)*inv;
		float r14 = (-a[12]*s3 + a[13]*s1 - a[14]*s0)*inv;
		float r15 = ( a[8]*s3 - a[9]*s1 + a[10]*s0)*inv;
		
		m[0] = r0; m[1] = r1; m[2] = r2; m[3] = r3;
		m[4] = r4; m[5] = r5; m[6] = r6; m[7] = r7;
		m[8] = r8; m[9] = r9; m[10] = r10; m[11] = r11;
		m[12] = r12; m[13] = r13; m[14] = r14; m[15] = r15;
		return this;
	}
	
	/** Sets this matrix to the transposed inverse of {@code src}, the matrix for normals */
	public final Mat4x4 inverseTranspose(Mat4x4 src)
	{
		return inverse(src).transpose();
	}
	
	/** this = a*b, full 4x4 product */
	public final Mat4x4 multiply(Mat4x4 a, Mat4x4 b)
	{
		final float[] x = a.m, y = b.m;
		float r0 = x[0]*y[0] + x[4]*y[1] + x[8]*y[2] + x[12]*y[3];
		float r1 = x[1]*y[0] + x[5]*y[1] + x[9]*y[2] + x[13]*y[3];
		float r2 = x[2]*y[0] + x[6]*y[1] + x[10]*y[2] + x[14]*y[3];
		float r3 = x[3]*y[0] + x[7]*y[1] + x[11]*y[2] + x[15]*y[3];
		float r4 = x[0]*y[4] + x[4]*y[5] + x[8]*y[6] + x[12]*y[7];
		float r5 = x[1]*y[4] + x[5]*y[5] + x[9]*y[6] + x[13]*y[7];
		float r6 = x[2]*y[4] + x[6]*y[5] + x[10]*y[6] + x[14]*y[7];
		float r7 = x[3]*y[4] + x[7]*y[5] + x[11]*y[6] + x[15]*y[7];
		float r8 = x[0]*y[8] + x[4]*y[9] + x[8]*y[10] + x[12]*y[11];
		float r9 = x[1]*y[8] + x[5]*y[9] + x[9]*y[10] + x[13]*y[11];
		float r10 = x[2]*y[8] + x[6]*y[9] + x[10]*y[10] + x[14]*y[11];
		float r11 = x[3]*y[8] + x[7]*y[9] + x[11]*y[10] + x[15]*y[11];
		float r12 = x[0]*y[12] + x[4]*y[13] + x[8]*y[14] + x[12]*y[15];
		float r13 = x[1]*y[12] + x[5]*y[13] + x[9]*y[14] + x[13]*y[15];
		float r14 = x[2]*y[12] + x[6]*y[13] + x[10]*y[14] + x[14]*y[15];
		float r15 = x[3]*y[12] + x[7]*y[13] + x[11]*y[14] + x[15]*y[15];
		m[0] = r0; m[1] = r1; m[2] = r2; m[3] = r3;
		m[4] = r4; m[5] = r5; m[6] = r6; m[7] = r7;
		m[8] = r8; m[9] = r9; m[10] = r10; m[11] = r11;
		m[12] = r12; m[13] = r13; m[14] = r14; m[15] = r15;
		return this;
	}
	
	/**
	 * this = a*b for affine matrices: the bottom rows are taken as (0, 0, 0, 1), and the
	 * result gets that bottom row.
	 */
	public final Mat4x4 multiply3x4(Mat4x4 a, Mat4x4 b)
	{
		final float[] x = a.m, y = b.m;
		float r0 = x[0]*y[0] + x[4]*y[1] + x[8]*y[2];
		float r1 = x[1]*y[0] + x[5]*y[1] + x[9]*y[2];
		float r2 = x[2]*y[0] + x[6]*y[1] + x[10]*y[2];
		float r4 = x[0]*y[4] + x[4]*y[5] + x[8]*y[6];
		float r5 = x[1]*y[4] + x[5]*y[5] + x[9]*y[6];
		float r6 = x[2]*y[4] + x[6]*y[5] + x[10]*y[6];
		float r8 = x[0]*y[8] + x[4]*y[9] + x[8]*y[10];
		float r9 = x[1]*y[8] + x[5]*y[9] + x[9]*y[10];
		float r10 = x[2]*y[8] + x[6]*y[9] + x[10]*y[10];
		float r12 = x[0]*y[12] + x[4]*y[13] + x[8]*y[14] + x[12];
		float r13 = x[1]*y[12] + x[5]*y[13] + x[9]*y[14] + x[13];
		float r14 = x[2]*y[12] + x[6]*y[13] + x[10]*y[14] + x[14];
		m[0] = r0; m[1] = r1; m[2] = r2; m[3] = 0f;
		m[4] = r4; m[5] = r5; m[6] = r6; m[7] = 0f;
		m[8] = r8; m[9] = r9; m[10] = r10; m[11] = 0f;
		m[12] = r12; m[13] = r13; m[14] = r14; m[15] = 1f;
		return this;
	}
	
	/** this = projection*modelview, the clip matrix */
	public final Mat4x4 multiplyProjectionModelview(Mat4x4 projection, Mat4x4 modelview)
	{
		return multiply(projection, modelview);
	}
	
	/** Transforms the point {@code src} (with translation) into {@code dest} */
	public final Vec3 multiply(Vec3 dest, Vec3 src)
	{
		float x = src.x, y = src.y, z = src.z;
		return dest.set(
				m[0]*x + m[4]*y + m[8]*z + m[12],
				m[1]*x + m[5]*y + m[9]*z + m[13],
				m[2]*x + m[6]*y + m[10]*z + m[14]);
	}
	
	/** dest = this*src */
	public final Vec4 multiply(Vec4 dest, Vec4 src)
	{
		float x = src.x, y = src.y, z = src.z, w = src.w;
		return dest.set(
				m[0]*x + m[4]*y + m[8]*z + m[12]*w,
				m[1]*x + m[5]*y + m[9]*z + m[13]*w,
				m[2]*x + m[6]*y + m[10]*z + m[14]*w,
				m[3]*x + m[7]*y + m[11]*z + m[15]*w);
	}
	
	/** Transforms the direction {@code src} by the upper 3x3 part, without translation */
	public final Vec3 transform(Vec3 dest, Vec3 src)
	{
		float x = src.x, y = src.y, z = src.z;
		return dest.set(
				m[0]*x + m[4]*y + m[8]*z,
				m[1]*x + m[5]*y + m[9]*z,
				m[2]*x + m[6]*y + m[10]*z);
	}
	
	/** Transforms {@code src} by the transposed upper 3x3 part */
	public final Vec3 transformTransposed(Vec3 dest, Vec3 src)
	{
		float x = src.x, y = src.y, z = src.z;
		return dest.set(
				m[0]*x + m[1]*y + m[2]*z,
				m[4]*x + m[5]*y + m[6]*z,
				m[8]*x + m[9]*y + m[10]*z);
	}
	
	/** Transforms {@code src} by the absolute values of the upper 3x3 part (box extents) */
	public final Vec3 absTransform(Vec3 dest, Vec3 src)
	{
		float x = src.x, y = src.y, z = src.z;
		return dest.set(
				MathFunc.abs(m[0])*x + MathFunc.abs(m[4])*y + MathFunc.abs(m[8])*z,
				MathFunc.abs(m[1])*x + MathFunc.abs(m[5])*y + MathFunc.abs(m[9])*z,
				MathFunc.abs(m[2])*x + MathFunc.abs(m[6])*y + MathFunc.abs(m[10])*z);
	}
	
	public final Vec3 getTranslationWorld(Vec3 dest)
	{
		return dest.set(m[12], m[13], m[14]);
	}
	
	public final Mat4x4 setTranslationWorld(Vec3 translation)
	{
		m[12] = translation.x;
		m[13] = translation.y;
		m[14] = translation.z;
		return this;
	}
	
	/** this = this*T(translation) */
	public final Mat4x4 translateLocal(Vec3 translation)
	{
		float x = translation.x, y = translation.y, z = translation.z;
		for(int i = 0; i < 4; i++)
		{
			m[12 + i] += m[i]*x + m[4 + i]*y + m[8 + i]*z;
		}
		return this;
	}
	
	/** this = this*R(rotation), for an affine matrix */
	public final Mat4x4 rotate(Quat rotation)
	{
		Quat.multiply(this, this, rotation);
		return this;
	}
	
	/** Sets the upper 3x3 part to the rotation, the translation and the bottom row are kept */
	public final Mat4x4 setRotation(Quat rotation)
	{
		rotation.getMatrix3x3(this);
		return this;
	}
	
	/** Sets the upper 3x3 part to the rotation of {@code angle} radians around {@code axis} */
	public final Mat4x4 setAxisAngle(Vec3 axis, float angle)
	{
		new Quat().setAxisAngle(axis, angle).getMatrix3x3(this);
		return this;
	}
	
	/** this = this*S(scale), the bottom row included */
	public final Mat4x4 scale(Vec3 scale)
	{
		for(int i = 0; i < 4; i++)
		{
			m[i] *= scale.x;
			m[4 + i] *= scale.y;
			m[8 + i] *= scale.z;
		}
		return this;
	}
	
	/** Scales the columns of the upper 3x3 part: this = this*S(scale) for an affine matrix */
	public final Mat4x4 scale3x3(Vec3 scale)
	{
		for(int i = 0; i < 3; i++)
		{
			m[i] *= scale.x;
			m[4 + i] *= scale.y;
			m[8 + i] *= scale.z;
		}
		return this;
	}
	
	/** Normalizes the columns of the upper 3x3 part, which removes their scale */
	public final Mat4x4 unscale3x3()
	{
		for(int c = 0; c < 12; c += 4)
		{
			float len = MathFunc.sqrt(m[c]*m[c] + m[c + 1]*m[c + 1] + m[c + 2]*m[c + 2]);
			if(len != 0f)
			{
				len = 1f/len;
				m[c] *= len;
				m[c + 1] *= len;
				m[c + 2] *= len;
			}
		}
		return this;
	}
	
	/**
	 * Splits the upper 3x3 part into a rotation and the scale along its columns
	 * (the lengths of the columns).
	 */
	public final void getRotationAndScale(Quat rotation, Vec3 scale)
	{
		Mat4x4 unscaled = clone();
		scale.set(
				MathFunc.sqrt(m[0]*m[0] + m[1]*m[1] + m[2]*m[2]),
				MathFunc.sqrt(m[4]*m[4] + m[5]*m[5] + m[6]*m[6]),
				MathFunc.sqrt(m[8]*m[8] + m[9]*m[9] + m[10]*m[10]));
		unscaled.unscale3x3();
		rotation.setRotationMatrix(unscaled);
	}
	
	/**
	 * Sets this matrix to the view matrix of an eye at {@code eye} looking at {@code target}
	 * (as gluLookAt): the eye goes to the origin and the target onto the -Z axis.
	 */
	public final Mat4x4 lookAt(Vec3 eye, Vec3 target, Vec3 up)
	{
		Vec3 f = new Vec3().subtract(target, eye);
		f.normalize();
		Vec3 s = new Vec3().cross(f, up);
		s.normalize();
		Vec3 u = new Vec3().cross(s, f);
		
		m[0] = s.x; m[4] = s.y; m[8] = s.z;
		m[1] = u.x; m[5] = u.y; m[9] = u.z;
		m[2] = -f.x; m[6] = -f.y; m[10] = -f.z;
		m[3] = 0f; m[7] = 0f; m[11] = 0f; m[15] = 1f;
		m[12] = -s.dot(eye);
		m[13] = -u.dot(eye);
		m[14] = f.dot(eye);
		return this;
	}
	
	/**
	 * Sets this matrix to the view matrix of a camera with the orientation {@code rotation}
	 * (looking along its Z axis) placed at {@code position}.
	 */
	public final Mat4x4 lookAt(Quat rotation, Vec3 position)
	{
		rotation.getLookAtMatrix(this);
		m[3] = 0f; m[7] = 0f; m[11] = 0f; m[15] = 1f;
		Vec3 t = transform(new Vec3(), position);
		m[12] = -t.x;
		m[13] = -t.y;
		m[14] = -t.z;
		return this;
	}
	
	/** @return the camera orientation of this view matrix */
	public final Quat getLookAtRotation(Quat rotation)
	{
		rotation.setLookAtMatrix(this);
		return rotation;
	}
	
	/** @return the camera position of this view matrix */
	public final Vec3 getLookAtPosition(Vec3 position)
	{
		transformTransposed(position, getTranslationWorld(position));
		return position.multiply(-1f);
	}
	
	/** @return the direction the camera of this view matrix looks at */
	public final Vec3 getLookAtForward(Vec3 forward)
	{
		return forward.set(-m[2], -m[6], -m[10]);
	}
	
	/**
	 * Sets this matrix to a perspective projection, as gluPerspective
	 * 
	 * @param fovY vertical field of view, in degrees
	 */
	public final Mat4x4 setPerspectiveProjection(float fovY, float aspect, float zNear, float zFar)
	{
		float f = 1f/MathFunc.tan(MathFunc.toRadians(fovY)*0.5f);
		float depth = 1f/(zNear - zFar);
		for(int i = 0; i < 16; i++)
		{
			m[i] = 0f;
		}
		m[0] = f/aspect;
		m[5] = f;
		m[10] = (zFar + zNear)*depth;
		m[11] = -1f;
		m[14] = 2f*zFar*zNear*depth;
		return this;
	}
	
	/** Sets this matrix to an orthographic projection, as glOrtho */
	public final Mat4x4 setOrthographicProjection(float left, float right, float bottom, float top, float zNear, float zFar)
	{
		for(int i = 0; i < 16; i++)
		{
			m[i] = 0f;
		}
		m[0] = 2f/(right - left);
		m[5] = 2f/(top - bottom);
		m[10] = -2f/(zFar - zNear);
		m[12] = -(right + left)/(right - left);
		m[13] = -(top + bottom)/(top - bottom);
		m[14] = -(zFar + zNear)/(zFar - zNear);
		m[15] = 1f;
		return this;
	}
}

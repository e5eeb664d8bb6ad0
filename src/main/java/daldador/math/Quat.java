package daldador.math;

import java.io.Serializable;

import daldador.util.IData;

/**
 * Quaternion
 * 
 * Quaternions are the extension of the concept of complex number to three
 * dimensions. Each quaternion is the sum of a scalar with a vector (q = w + i*x
 * + j*y + k*z).
 * 
 * Quaternions can be used to represent orientation. Every unit quaternion (norm
 * = 1) represents an orientation (like euler angles). Like euler angles, there
 * then are always two unit quaternions that represent a given orientation (u
 * and -u).
 * 
 * The advantages over euler angles are:
 * <ul>
 * <li>no gimbal lock</li>
 * <li>no singularity</li>
 * <li>can be easily interpolated</li>
 * </ul>
 */
public final class Quat implements Serializable, IData<Quat>
{
	private static final long serialVersionUID = 65795L;
	
	// Components
	protected float x, y, z, w;
	
	/** Constructor, initializes an identity quaternion */
	public Quat()
	{
		this(0f, 0f, 0f, 1f);
	}
	
	/** Constructor */
	public Quat(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}	
	
	@Override
	public final Quat clone()
	{
		return new Quat(x, y, z, w);
	}
	
	@Override
	public final int hashCode()
	{
		final int prime = 31;
		long result = 1;
		result += prime*result + Float.floatToIntBits(x + 0.0f);
		result += prime*result + Float.floatToIntBits(y + 0.0f);
		result += prime*result + Float.floatToIntBits(z + 0.0f);
		result += prime*result + Float.floatToIntBits(w + 0.0f);
		// The long accumulator is folded into an int by XOR-ing its high and low 32 bits.
		return (int)(result^(result>>32));
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		if(this == obj) return true;
		if(obj == null) return false;
		if(this.getClass() != obj.getClass()) return false;
		Quat other = (Quat)obj;
		// Components are compared exactly, so q and -q describe the same orientation but are not
		// equal.
		if(x != other.x || y != other.y || z != other.z || w != other.w) return false;
		return true;
	}	
	
	@Override
	public final String toString()
	{		
		return "Quat4f(" + x + ", " + y + ", " + z + ", " + w + ")";
	}
	
	/** Set this quaternion to {@code quat} */
	@Override
	public final Quat set(Quat quat)
	{
		this.x = quat.x;
		this.y = quat.y;
		this.z = quat.z;
		this.w = quat.w;
		return this;
	}
	
	/**
	 * Set this quaternion&nbsp;to&nbsp;({@code x}, {@code y}, {@code z},
	 * {@code w})
	 * 
	 * @param x the x value of the new quaternion
	 * @param y the y value of the new quaternion
	 * @param z the z value of the new quaternion
	 * @param w the w value of the new quaternion
	 */
	public final Quat set(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}	
	
	/** Set to identity */
	public final Quat setIdentity()
	{
		x = 0;
		y = 0;
		z = 0;
		w = 1;
		return this;
	}
	
	/**
	 * @return true if the quaternion is an identity quaternion
	 */
	public final boolean isIdentity()
	{
		// This is an exact comparison: (0, 0, 0, -1) is the same orientation but returns false.
		return (x == 0) && (y == 0) && (z == 0) && (w == 1);
	}	
	
	/**
	 * @return 
	 * 		Distance between this quaternion and {@code other}, regarding them as
	 *         4-Tuples
	 */
	public final float distance(Quat other)
	{
		float dx = x - other.x;
		float dy = y - other.y;
		float dz = z - other.z;
		float dw = w - other.w;
		return MathFunc.sqrt(dx*dx + dy*dy + dz*dz + dw*dw);
	}	
	
	/**
	 * Modifies this quaternion so that it represents a rotation of
	 * {@code anglex} radians around X followed by {@code angley} radians
	 * around Y and {@code anglez} radians around Z
	 * 
	 * @param anglex the angle around the X axis
	 * @param angley the angle around the Y axis
	 * @param anglez the angle around the Z axis
	 */	
	public final Quat setAnglesXYZ(float anglex, float angley, float anglez)
	{
		float angle, sin_a, cos_a;

		// Quaternions are built from half angles. Example: anglex = pi with angley = anglez = 0
		// gives sin_a = 1 and cos_a = 0, so the result is (1, 0, 0, 0), a half turn around X.
		angle = anglex * 0.5f;
		cos_a = MathFunc.cos(angle);
		sin_a = MathFunc.sin(angle);
		angle = angley * 0.5f;
		float cos_b = MathFunc.cos(angle);
		float sin_b = MathFunc.sin(angle);
		angle = anglez * 0.5f;
		float cos_c = MathFunc.cos(angle);
		float sin_c = MathFunc.sin(angle);

		float sinasinb = sin_a*sin_b;
		float sinacosb = sin_a*cos_b;
		float cosasinb = cos_a*sin_b;
		float cosacosb = cos_a*cos_b;

		x = sinacosb*cos_c + cosasinb*sin_c;
		y = -sinacosb*sin_c + cosasinb*cos_c;
		z = sinasinb*cos_c + cosacosb*sin_c;
		w = -sinasinb*sin_c + cosacosb*cos_c;		
		return this;
	}
	
	/**
	 * Modifies this quaternion so that it represents the rotation given by
	 * the angles around X, Y and Z, combined in ZYX order
	 * 
	 * @param anglex the angle around the X axis
	 * @param angley the angle around the Y axis
	 * @param anglez the angle around the Z axis
	 */
	public final Quat setAnglesZYX(float anglex, float angley, float anglez)
	{
		float anglez2 = anglez * 0.5f;
		float cos_c = MathFunc.cos(anglez2);
		float sin_c = MathFunc.sin(anglez2);
		float angley2 = angley * 0.5f;
		float cos_b = MathFunc.cos(angley2);
		float sin_b = MathFunc.sin(angley2);
		float anglex2 = anglex * 0.5f;
		float cos_a = MathFunc.cos(anglex2);
		float sin_a = MathFunc.sin(anglex2);
		
		float coscsinb = cos_c*sin_b;
		float sincsinb = sin_c*sin_b;
		float sinccosb = sin_c*cos_b;
		float coscosb = cos_c*cos_b;
		
		x = -sincsinb*cos_a + coscosb*sin_a;
		y = coscsinb*cos_a + sinccosb*sin_a;
		z = -coscsinb*sin_a + sinccosb*cos_a;
		w = sincsinb*sin_a + coscosb*cos_a;		
		return this;
	}
	
	
	/**
	 * @param angle the angle in radians
	 * @param axis the rotation axis
	 */
	public final Quat setAxisAngle(Vec3 axis, float angle)
	{
		float d = axis.magnitude();
		// A zero-length axis leaves d at 0, so the result is x = y = z = 0 and w = cos(angle/2).
		// Example: axis (0, 0, 2) with angle pi gives d = 0.5 and s = sin(pi/2)*0.5 = 0.5, so z =
		// 1 and w = 0.
		if(d != 0) d = 1/d;
		angle *= 0.5f;
		float c = MathFunc.cos(angle);
		float s = MathFunc.sin(angle)*d;
		x = axis.getX()*s;
		y = axis.getY()*s;
		z = axis.getZ()*s;
		w = c;
		return this;
	}
	
	/**
	 * Sets this quaternion to the rotation that turns {@code from} towards {@code to}
	 * 
	 * @param from the start direction
	 * @param to the target direction
	 */
	public final Quat setVectorRotation(Vec3 from, Vec3 to)
	{
		// Parallel or opposite vectors have a zero cross product, so both cases leave the
		// identity; opposite vectors are not turned around.
		this.setIdentity();	
		Vec3 axis = new Vec3();
		axis.cross(from, to);
		if(axis.magnitude() != 0f)
		{
			axis.normalize();
			float angle = from.angleOriented(to, axis);
			if(angle != 0) setAxisAngle(axis, angle);
		}
		return this;
	}
	
	/** Initializes the quaternion from a rotation matrix */
	public final Quat setRotationMatrix(Mat4x4 mat)
	{
		// Indices 0, 5 and 10 are the diagonal of the 4x4 array. With a positive trace w is
		// derived first. Otherwise the largest diagonal entry decides which of x, y and z is
		// derived first, which keeps s well away from zero before it is divided. The result is
		// normalized to absorb rounding.
		float trace = mat.m[0] + mat.m[5] + mat.m[10];
		float s;
		float p0, p1, p2, p3;
		
        if(trace > 0)
        {
            s = MathFunc.sqrt(trace + 1);
            p3 = s*0.5f;
            s = 0.5f/s;
            p0 = (mat.m[6]-mat.m[9])*s;
            p1 = (mat.m[8]-mat.m[2])*s;
            p2 = (mat.m[1]-mat.m[4])*s;
        }
        else
        {
        	float max = MathFunc.max(MathFunc.max(mat.m[0], mat.m[5]), mat.m[10]);
            if (max == mat.m[0])
            {                
                s = MathFunc.sqrt(mat.m[0]+1-mat.m[5]-mat.m[10]);
                p0 = s*0.5f;
                
                s = 0.5f/s;
                p1 = (mat.m[1]+mat.m[4])*s;
                p2 = (mat.m[8]+mat.m[2])*s;
                p3 = (mat.m[6]-mat.m[9])*s;
            }
            else if (max == mat.m[5])
            {
                s = MathFunc.sqrt(mat.m[5]+1-mat.m[0]-mat.m[10]);
                p1 = s*0.5f;

                s = 0.5f/s;
                p0 = (mat.m[1]+mat.m[4])*s;
                p2 = (mat.m[6]+mat.m[9])*s;
                p3 = (mat.m[8]-mat.m[2])*s;
            }
            else
            {
                s = MathFunc.sqrt(mat.m[10]+1-mat.m[0]-mat.m[5]);
                p2 = s*0.5f;

                s = 0.5f/s;
                p0 = (mat.m[8]+mat.m[2])*s;
                p1 = (mat.m[6]+mat.m[9])*s;
                p3 = (mat.m[1]-mat.m[4])*s;
            }
        }
        x = p0;
        y = p1;
        z = p2;
        w = p3;        
        normalize();
		return this;
	}
	
	/**
	 * Modifies this quaternion so that it represents the orientation of the
	 * given axes
	 * 
	 * @param xAxis The direction of the X axis in the rotated cartesian system
	 * @param yAxis The direction of the Y axis in the rotated cartesian system
	 * @param zAxis The direction of the Z axis in the rotated cartesian system
	 */
	public final Quat setAxis(Vec3 xAxis, Vec3 yAxis, Vec3 zAxis)
	{
		// p0..p8 hold the axes as rows, in the form getAxisX, getAxisY and getAxisZ produce them.
		// The extraction below mirrors setRotationMatrix, with p5 - p7 in the role of m[6] - m[9]
		// and so on.
		float p0 = xAxis.getX();
		float p1 = xAxis.getY();
		float p2 = xAxis.getZ();
		float p3 = yAxis.getX();
		float p4 = yAxis.getY();
		float p5 = yAxis.getZ();
		float p6 = zAxis.getX();
		float p7 = zAxis.getY();
		float p8 = zAxis.getZ();
		
		float s;
		float res0, res1, res2, res3;
		
        float trace = p0 + p4 + p8;
        if(trace > 0)
        {
            s = MathFunc.sqrt(trace+ 1);
            res3 = s*0.5f;
            s = 0.5f/s;
            res0 = (p5-p7)*s;
            res1 = (p6-p2)*s;
            res2 = (p1-p3)*s;
        }
        else
        {
        	float max = MathFunc.max(MathFunc.max(p0, p4), p8);
            if (max == p0)
            {                
                s = MathFunc.sqrt(p0+1-p4-p8);
                res0 = s*0.5f;
                
                s = 0.5f/s;
                res1 = (p1+p3)*s;
                res2= (p6+p2)*s;
                res3 = (p5-p7)*s;
            }
            else if (max == p4)
            {
                s = MathFunc.sqrt(p4+1-p0-p8);
                res1 = s*0.5f;

                s = 0.5f/s;
                res0 = (p1+p3)*s;
                res2 = (p5+p7)*s;
                res3 = (p6-p2)*s;
            }
            else
            {
                s = MathFunc.sqrt(p8+1-p0-p4);
                res2 = s*0.5f;

                s = 0.5f/s;
                res0 = (p6+p2)*s;
                res1 = (p5+p7)*s;
                res3 = (p1-p3)*s;
            }
        }
        this.x = res0;
        this.y = res1;
        this.z = res2;
        this.w = res3;        
        normalize();
		return this;
	}	
	
	
	/**
	 * Modifies this quaternion so that it represents the orientation stored
	 * in the given look at matrix
	 */	
	protected final Quat setLookAtMatrix(Mat4x4 mat)
	{
		// These sign flips undo the ones getLookAtMatrix applies, so p0..p8 become the plain
		// entries rot00..rot22 and the same extraction as setAxis applies.
		float p0 = -mat.m[0];
		float p1 = -mat.m[4];
		float p2 = -mat.m[8];
		float p3 = mat.m[1];
		float p4 = mat.m[5];
		float p5 = mat.m[9];
		float p6 = -mat.m[2];
		float p7 = -mat.m[6];
		float p8 = -mat.m[10];
		
		float s;
		float res0, res1, res2, res3;
		
        float trace = p0 + p4 + p8;
        if(trace > 0)
        {
            s = MathFunc.sqrt(trace+ 1);
            res3 = s*0.5f;
            s = 0.5f/s;
            res0 = (p5-p7)*s;
            res1 = (p6-p2)*s;
            res2 = (p1-p3)*s;
        }
        else
        {
        	float max = MathFunc.max(MathFunc.max(p0, p4), p8);
            if (max == p0)
            {                
                s = MathFunc.sqrt(p0+1-p4-p8);
                res0 = s*0.5f;
                
                s = 0.5f/s;
                res1 = (p1+p3)*s;
                res2= (p6+p2)*s;
                res3 = (p5-p7)*s;
            }
            else if (max == p4)
            {
                s = MathFunc.sqrt(p4+1-p0-p8);
                res1 = s*0.5f;

                s = 0.5f/s;
                res0 = (p1+p3)*s;
                res2 = (p5+p7)*s;
                res3 = (p6-p2)*s;
            }
            else
            {
                s = MathFunc.sqrt(p8+1-p0-p4);
                res2 = s*0.5f;

                s = 0.5f/s;
                res0 = (p6+p2)*s;
                res1 = (p5+p7)*s;
                res3 = (p1-p3)*s;
            }
        }
        this.x = res0;
        this.y = res1;
        this.z = res2;
        this.w = res3;        
        normalize();
		return this;
	}

	/** Sets the matrix {@code out} equals multiplying {@code a} by {@code b} */	
	protected final static void multiply(Mat4x4 out, Mat4x4 a, Quat b)
	{
		// b's rotation is built as in getMatrix3x3 and applied to the upper-left 3x3 of a. Every
		// output is computed before out is written, so out may be a. Only the nine rotation
		// entries of out change; translation and the last row keep their values.
		float xx2 = 2f*(b.x*b.x);
		float yy2 = 2f*(b.y*b.y);
		float zz2 = 2f*(b.z*b.z);
		float xy2 = 2f*(b.x*b.y);
		float xz2 = 2f*(b.x*b.z);
		float xww2 = 2f*(b.x*b.w);
		float yz2 = 2f*(b.y*b.z);
		float yww2 = 2f*(b.y*b.w);
		float zww2 = 2f*(b.z*b.w);
		
		float rot00 = 1f-yy2-zz2;
		float rot01 = xy2+zww2;
		float rot02 = xz2-yww2;
		float rot10 = xy2-zww2;
		float rot11 = 1f-xx2-zz2;
		float rot12 = yz2+xww2;
		float rot20 = xz2+yww2;
		float rot21 = yz2-xww2;
		float rot22 = 1f-xx2-yy2;
		
		float out00 = rot00*a.m[0] + rot01*a.m[4] + rot02*a.m[8];
		float out01 = rot00*a.m[1] + rot01*a.m[5] + rot02*a.m[9];
		float out02 = rot00*a.m[2] + rot01*a.m[6] + rot02*a.m[10];
		float out10 = rot10*a.m[0] + rot11*a.m[4] + rot12*a.m[8];
		float out11 = rot10*a.m[1] + rot11*a.m[5] + rot12*a.m[9];
		float out12 = rot10*a.m[2] + rot11*a.m[6] + rot12*a.m[10];
		float out20 = rot20*a.m[0] + rot21*a.m[4] + rot22*a.m[8];
		float out21 = rot20*a.m[1] + rot21*a.m[5] + rot22*a.m[9];
		float out22 = rot20*a.m[2] + rot21*a.m[6] + rot22*a.m[10];
		
		// Setting values
		out.m[0] = out00;
		out.m[1] = out01;
		out.m[2] = out02;
		out.m[4] = out10;
		out.m[5] = out11;
		out.m[6] = out12;
		out.m[8] = out20;
		out.m[9] = out21;
		out.m[10] = out22;
	}
	
	/**
	 * Returns a matrix representing the rotation of this quaternion
	 * 
	 * @param out the matrix in which to place the result
	 * @return a matrix containing the rotation of this quaternion
	 */
	public final Mat4x4 getMatrix(Mat4x4 out)
	{	
		float[] result = out.m;
		
		// Calculate coefficients
		getMatrix3x3(out);
		// getMatrix3x3 writes only the nine rotation entries, so the remaining entries are reset
		// here to make out a pure rotation whatever it held before.
		result[3] = 0f;
		result[7] = 0f;
		result[11] = 0f;
		result[12] = 0f;
		result[13] = 0f;
		result[14] = 0f;
		result[15] = 1f;		
		
		return out;
	}	
	
	/**
	 * Writes the 3x3 rotation part of this quaternion into {@code out}
	 * 
	 * @param out
	 *            the matrix in which to place the result
	 */
	public final void getMatrix3x3(Mat4x4 out)
	{		
		float xx2 = 2f*(x*x);
		float yy2 = 2f*(y*y);
		float zz2 = 2f*(z*z);
		float xy2 = 2f*(x*y);
		float xz2 = 2f*(x*z);
		float xww2 = 2f*(x*w);
		float yz2 = 2f*(y*z);
		float yww2 = 2f*(y*w);
		float zww2 = 2f*(z*w);
		
		float rot00 = 1f-yy2-zz2;
		float rot01 = xy2+zww2;
		float rot02 = xz2-yww2;
		float rot10 = xy2-zww2;
		float rot11 = 1f-xx2-zz2;
		float rot12 = yz2+xww2;
		float rot20 = xz2+yww2;
		float rot21 = yz2-xww2;
		float rot22 = 1f-xx2-yy2;
		
		// Setting values
		float[] result = out.m;
		result[0] = rot00;
		result[1] = rot01;
		result[2] = rot02;
		result[4] = rot10;
		result[5] = rot11;
		result[6] = rot12;
		result[8] = rot20;
		result[9] = rot21;
		result[10] = rot22;
	}
	
	/**
	 * Modifies the matrix {@code out} to represents the look at rotation
	 * matrix
	 * 
	 * @param out Where to place the matrix
	 */
	protected final void getLookAtMatrix(Mat4x4 out)
	{		
		float xx2 = 2f*(x*x);
		float yy2 = 2f*(y*y);
		float zz2 = 2f*(z*z);
		float xy2 = 2f*(x*y);
		float xz2 = 2f*(x*z);
		float xww2 = 2f*(x*w);
		float yz2 = 2f*(y*z);
		float yww2 = 2f*(y*w);
		float zww2 = 2f*(z*w);
		
		float rot00 = 1f-yy2-zz2;
		float rot01 = xy2+zww2;
		float rot02 = xz2-yww2;
		float rot10 = xy2-zww2;
		float rot11 = 1f-xx2-zz2;
		float rot12 = yz2+xww2;
		float rot20 = xz2+yww2;
		float rot21 = yz2-xww2;
		float rot22 = 1f-xx2-yy2;
		
		// Setting values
		float[] result = out.m;
		// Compared with getMatrix3x3, the entries land in transposed positions, and those at
		// indices 0, 4, 8 and 2, 6, 10 are negated. setLookAtMatrix reverses exactly this layout.
		result[0] = -rot00;
		result[4] = -rot01;
		result[8] = -rot02;
		result[1] = rot10;
		result[5] = rot11;
		result[9] = rot12;
		result[2] = -rot20;
		result[6] = -rot21;
		result[10] = -rot22;
	}
	
	/**
	 * Returns the angles of the rotations around the three axes
	 * 
	 * @param out the vector in which to place the angles
	 * @return a vector containing the X angle, the Y angle and the Z angle
	 */
	public final Vec3 getAnglesXYZ(Vec3 out)
	{
		float xx2 = 2f*(x*x);
		float yy2 = 2f*(y*y);
		float zz2 = 2f*(z*z);
		float xy2 = 2f*(x*y);
		float xz2 = 2f*(x*z);
		float xww2 = 2f*(x*w);
		float yz2 = 2f*(y*z);
		float yww2 = 2f*(y*w);
		float zww2 = 2f*(z*w);
		
		float rot00 = 1f-yy2-zz2;
		float rot01 = xy2+zww2;
		float rot10 = xy2-zww2;
		float rot11 = 1f-xx2-zz2;
		float rot20 = xz2+yww2;
		float rot21 = yz2-xww2;
		float rot22 = 1f-xx2-yy2;
		
		float anglex, angley, anglez;
		
		// rot20 is the sine of the Y angle. When |cos(Y)| is at most 1e-3 (Y near plus or minus
		// pi/2), X and Z turn about the same axis and cannot be told apart, so X is set to 0 and
		// the whole turn goes into Z.
		angley = MathFunc.asin(rot20);
		float cos = MathFunc.cos(angley);
		if (MathFunc.abs(cos) > 1e-3f)
		{
			cos = 1f/cos;
			anglex = MathFunc.atan2(-rot21*cos, rot22*cos);
			anglez = MathFunc.atan2(-rot10*cos, rot00*cos);
		}
		else
		{
			anglex = 0f;
			anglez = MathFunc.atan2(rot01, rot11);
		}
		out.set(anglex, angley, anglez);
		return out;
	}
	
	/**
	 * Returns the angles of the rotations around the three axes
	 * @param out
	 *            the vector in which to place the angles
	 * @return a vector containing the X angle, the Y angle and the Z angle
	 */
	public final Vec3 getAnglesZYX(Vec3 out)
	{	
		float xx2 = 2f*(x*x);
		float yy2 = 2f*(y*y);
		float zz2 = 2f*(z*z);
		float xy2 = 2f*(x*y);
		float xz2 = 2f*(x*z);
		float xww2 = 2f*(x*w);
		float yz2 = 2f*(y*z);
		float yww2 = 2f*(y*w);
		float zww2 = 2f*(z*w);
		
		float rot00 = 1f-yy2-zz2;
		float rot01 = xy2+zww2; 
		float rot02 = xz2-yww2;
		float rot10 = xy2-zww2; 
		float rot11 = 1f-xx2-zz2;
		float rot12 = yz2+xww2;
		float rot22 = 1f-xx2-yy2;
		
		float anglex, angley, anglez;
		
		// -rot02 is the sine of the Y angle here. Near plus or minus pi/2 the same rule applies: X
		// is 0 and Z takes the combined turn.
		angley = MathFunc.asin(-rot02);
		float cos = MathFunc.cos(angley);
		if (MathFunc.abs(cos) > 1e-3f)
		{
			cos = 1f/cos;
			anglex = MathFunc.atan2(rot12*cos, rot22*cos);
			anglez = MathFunc.atan2(rot01*cos, rot00*cos);
		}
		else
		{
			anglex = 0.0f;
			anglez = MathFunc.atan2(-rot10, rot11);
		}
		out.set(anglex, angley, anglez);
		return out;
	}
	
	/**
	 * @return the axis (and the angle around this axis) that this quaternion represents
	 */
	public final Vec4 getAxisAngle(Vec4 axis)
	{
		// A zero vector part means no rotation, and all four outputs are then 0, the angle
		// included. acos(w) assumes a unit quaternion so that |w| <= 1, and the angle lies in [0,
		// 2pi]. Example: (0, 0, 0.7071, 0.7071) gives axis (0, 0, 1) and angle 2*acos(0.7071) =
		// pi/2.
		float len = MathFunc.sqrt(x*x + y*y + z*z);
		if(len == 0)
		{
			axis.setZero();
			return axis;
		}
		len = 1/len;
		axis.set(x*len, y*len, z*len, 2f*MathFunc.acos(w));
		return axis;
	}	
	
	/**
	 * @param swing the swing
	 * @param twist the twist
	 * @param twistAxis the twist axis
	 */
	public final void getTwistDecomposition(Quat swing, Quat twist, Vec3 twistAxis)
	{
		Vec3 center = new Vec3();
		// center is the twist axis carried by this rotation. swing turns the axis onto center, and
		// twist = inverse(swing) times this, so multiply(swing, twist) gives this back.
		rotate(center, twistAxis);
		
		swing.setVectorRotation(twistAxis, center);		
		twist.set(swing);
		twist.invert();
		twist.multiply(twist, this);
		twist.normalize();
	}
	
	@Override
	public final Quat interpolate(Quat qBegin, Quat qEnd, float t)
	{
		return slerp(qBegin, qEnd, t);
	}
	
	/**
	 * Interpolates between quaternions, via spherical linear
	 * interpolation.
	 *
	 * @param q1
	 *            The first quaternion.
	 * @param q2
	 *            The second quaternion.
	 * @param t
	 *            The parameter, where t = 0 represents q1 and t = 1 q2.
	 * @return A reference to this quaternion, the identity if both quaternions
	 *         are null.
	 */
	public final Quat slerp(Quat q1, Quat q2, float t)
	{
		// shortcuts:
		if (q1 == null)
		{
			if (q2 == null)
			{
				return this.setIdentity();
			}
			return this.set(q2);
		}
		else if (q2 == null || t == 0)
		{
			return this.set(q1);
		}
		else if (t == 1)
		{
			return this.set(q2);
		}

		// this may be q1 or q2. q2 is copied into locals, and each output component reads only its
		// own q1 component, so writing the fields below does not disturb later reads.
		float x2 = q2.x, y2 = q2.y, z2 = q2.z, w2 = q2.w, dot = q1.x * x2 + q1.y * y2 + q1.z * z2 + q1.w * w2;
		// q and -q give the same orientation. Flipping q2 when the dot product is negative makes
		// the blend follow the shorter arc.
		if (dot < 0)
		{
			/*
			 * we want to interpolate in the short direction between the two
			 * quaternions:
			 */
			dot = -dot;
			x2 = -x2;
			y2 = -y2;
			z2 = -z2;
			w2 = -w2;
		}

		float difference = 1 - dot;
		float o = t;
		float p = 1f - t;

		// For nearly equal inputs (1 - dot at most 1e-4) the weights stay linear, p = 1 - t and o
		// = t. This avoids dividing by a sine close to zero, and the result is then not
		// renormalized.
		if (difference > 1e-4f)
		{
			// A dot above 1 from rounding becomes exactly 1, which keeps acos within its domain.
			if(dot > 1f) dot /= dot;
			float theta = MathFunc.acos(dot);
			float sin_theta = MathFunc.sin(theta);
			if(MathFunc.abs(sin_theta) > 1e-4f)
			{
				p = MathFunc.sin((1f - t) * theta) / sin_theta;
				o = MathFunc.sin(t * theta) / sin_theta;
			}
		}

		this.x = p * q1.x + o * x2;
		this.y = p * q1.y + o * y2;
		this.z = p * q1.z + o * z2;
		this.w = p * q1.w + o * w2;
		return this;
	}
	
	/** Sets this quaternion equal to multiplying {@code a} by {@code b} */
	public final Quat multiply(Quat a, Quat b)
	{
		// All four products go into locals before any field is written, so this may be a or b, as
		// getTwistDecomposition does with twist.
		float x = a.x*b.w + a.y*b.z - a.z*b.y + a.w*b.x;
		float y = -a.x*b.z + a.y*b.w + a.z*b.x + a.w*b.y;
		float z = a.x*b.y - a.y*b.x + a.z*b.w + a.w*b.z;
		float w = -a.x*b.x - a.y*b.y - a.z*b.z + a.w*b.w;
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}
	
	/** Sets this quaternion equal to dividing {@code a} by {@code b} */
	public final Quat divide(Quat a, Quat b)
	{
		// For a unit b this equals multiply(a, b) with b conjugated. The 1/|b|^2 factor, applied
		// only when |b|^2 exceeds 1e-3, extends that to non-unit b.
		float sqrt = b.lengthSqr();
		if(sqrt > 1e-3f) sqrt = 1f / sqrt;
		float x = (a.x*b.w - a.y*b.z + a.z*b.y - a.w*b.x) * sqrt;
		float y = (a.x*b.z + a.y*b.w - a.z*b.x - a.w*b.y) * sqrt;
		float z = (-a.x*b.y + a.y*b.x + a.z*b.w - a.w*b.z) * sqrt;
		float w = (a.x*b.x + a.y*b.y + a.z*b.z + a.w*b.w) * sqrt;
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;		
		return this;
	}	
	
	/**
	 * Modifies the given vector so that this quaternion rotates it
	 * 
	 * @param out
	 *            the vector in which to place the result
	 * @param in
	 *            the vector to rotate
	 */
	public final Vec3 rotate(Vec3 out, Vec3 in)
	{
		float xx2 = 2f*(x*x);
		float yy2 = 2f*(y*y);
		float zz2 = 2f*(z*z);
		float xy2 = 2f*(x*y);
		float xz2 = 2f*(x*z);
		float xww2 = 2f*(x*w);
		float yz2 = 2f*(y*z);
		float yww2 = 2f*(y*w);
		float zww2 = 2f*(z*w);
		
		float rot00 = 1f-yy2-zz2;
		float rot01 = xy2+zww2;
		float rot02 = xz2-yww2;
		float rot10 = xy2-zww2;
		float rot11 = 1f-xx2-zz2;
		float rot12 = yz2+xww2;
		float rot20 = xz2+yww2;
		float rot21 = yz2-xww2;
		float rot22 = 1f-xx2-yy2;
		
		// The fields have already been read into the rot terms before these locals shadow them. in
		// is fully read before out is set, so both may be the same vector. Example: in = (1, 0, 0)
		// yields (rot00, rot01, rot02), the same vector getAxisX returns.
		float x = in.x;
		float y = in.y;
		float z = in.z;
		return out.set(
				rot00*x + rot10*y + rot20*z,
				rot01*x + rot11*y + rot21*z,
				rot02*x + rot12*y + rot22*z);
	}	
	
	/** @return the rotated vector */
	public final Vec3 rotateTransposed(Vec3 out, Vec3 in)
	{
		// This uses the transpose of the matrix in rotate, which for a unit quaternion undoes
		// rotate.
		float xx2 = 2f*(x*x);
		float yy2 = 2f*(y*y);
		float zz2 = 2f*(z*z);
		float xy2 = 2f*(x*y);
		float xz2 = 2f*(x*z);
		float xww2 = 2f*(x*w);
		float yz2 = 2f*(y*z);
		float yww2 = 2f*(y*w);
		float zww2 = 2f*(z*w);
		
		float rot00 = 1f-yy2-zz2;
		float rot01 = xy2+zww2;
		float rot02 = xz2-yww2;
		float rot10 = xy2-zww2;
		float rot11 = 1f-xx2-zz2;
		float rot12 = yz2+xww2;
		float rot20 = xz2+yww2;
		float rot21 = yz2-xww2;
		float rot22 = 1f-xx2-yy2;
		
		float x = in.x;
		float y = in.y;
		float z = in.z;
		return out.set(
				rot00*x + rot01*y + rot02*z,
				rot10*x + rot11*y + rot12*z,
				rot20*x + rot21*y + rot22*z);
	}

	// =========================================================================

	/** @return the length of this quaternion */
	public final float length()
	{
		return MathFunc.sqrt(x*x + y*y + z*z + w*w);
	}
	
	/**
	 * @return the square of the length of this quaternion
	 */
	public final float lengthSqr()
	{
		return x*x + y*y + z*z + w*w;
	}	
	
	/** Returns the result of inverting this quaternion */
	public final Quat invert()
	{
		// The result is the conjugate divided by the squared length; for a unit quaternion it
		// equals conjugate().
		float sqrt = lengthSqr();
		if(sqrt > 1e-4f) sqrt = 1f / sqrt;
		x = -x*sqrt;
		y = -y*sqrt;
		z = -z*sqrt;
		w *= sqrt;
		return this;
	}
	
	/** Normalizes this quaternion */
	public final float normalize()
	{
		// This returns the reciprocal of the old length, not the length itself. A zero quaternion
		// is left unchanged and 0 is returned. Example: (0, 0, 0, 2) becomes (0, 0, 0, 1) and 0.5
		// is returned.
		float length = this.length();
		if(length == 0f) return length;
		length = 1f / length;
		x *= length;
		y *= length;
		z *= length;
		w *= length;
		return length;
	}
	
	/** Returns the conjugation of this quaternion */
	public final Quat conjugate()
	{
		// The conjugate is the inverse only for a unit quaternion; invert() handles other lengths.
		x = -x;
		y = -y;
		z = -z;
		return this;
	}
	
	/** Returns the result of scaling up this quaternion by the given factor */
	public final Quat scale(float s)
	{
		x *= s;
		y *= s;
		z *= s;
		w *= s;
		return this;
	}
	
	/** @return the result of rotating the X axis vector by this quaternion */
	public final Vec3 getAxisX(Vec3 out)
	{
		float yy2 = 2f*(y*y);
		float zz2 = 2f*(z*z);
		float xy2 = 2f*(x*y);
		float xz2 = 2f*(x*z);
		float yww2 = 2f*(y*w);
		float zww2 = 2f*(z*w);
		out.set(1f-yy2-zz2, xy2+zww2, xz2-yww2);
		return out;
	}	

	/** @return the result of rotating the Y axis vector by this quaternion */
	public final Vec3 getAxisY(Vec3 out)
	{	
		float xx2 = 2f*(x*x);
		float zz2 = 2f*(z*z);
		float xy2 = 2f*(x*y);
		float yz2 = 2f*(y*z);
		float xww2 = 2f*(x*w);
		float zww2 = 2f*(z*w);
		out.set(xy2-zww2, 1f-xx2-zz2, yz2+xww2);
		return out;
	}	

	/** @return the result of rotating the Z axis vector by this quaternion */
	public final Vec3 getAxisZ(Vec3 out)
	{
		float xx2 = 2f*(x*x);
		float yy2 = 2f*(y*y);
		float xz2 = 2f*(x*z);
		float yz2 = 2f*(y*z);
		float yww2 = 2f*(y*w);
		float xww2 = 2f*(x*w);
		out.set(xz2+yww2, yz2-xww2, 1f-xx2-yy2);
		return out;
	}

	public final float getX()
	{
		return x;
	}

	public final float getY()
	{
		return y;
	}

	public final float getZ()
	{
		return z;
	}

	public final float getW()
	{
		return w;
	}
}

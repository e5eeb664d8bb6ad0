package daldador.math;

import java.io.IOException;
import java.io.Serializable;

import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.io.log.Log;
import daldador.memory.MemoryAllocator;
import daldador.util.IData;

import thirdparty.PolarDecomposition;

/**
 * This class represents a 3-dimensional transformation.<br>
 * With this class it is easy to combine the matrix-operations translation, rotation, and scale.
 * <br>&nbsp;<br>
 * The return value of some modifying-methods is the current object.
 */
public final class Transform implements Serializable, ITransformable, IData<Transform>
{
	static private final long serialVersionUID = 65795L;
	
	/*
	 * 'pos' is the offset from the parent matrix. 
	 * 'rot' is the rotation quaternion.
	 * 'scl' is the triplet of scaling values from the parent matrix. 
	 * 'sr' is the rotation quaternion of the axes along which the scaling is applied. 
	 * 'pos', 'rot' is a rigid transformation. 
	 * While 'scl' and 'sr' are an affine transformation from the object space to the parent tree node.
	 */
	protected float posX, posY, posZ;
	protected float rotX, rotY, rotZ, rotW;
	protected float srX, srY, srZ, srW;
	protected float sclX, sclY, sclZ;

	// negate all axes
	protected boolean inverseAxis;

	protected boolean positionValid;
	protected boolean rotationValid;
	protected boolean scaleValid;

		
	/**
	 * Interpolate between two transformation's over all transformations.
	 * @param trans start transformation array, also receives the result
	 * @param end end transformation input array
	 * @param alpha interpolation factor between 0 and 1, between start and end
	 */
	static public final void slerp(Transform[] trans, Transform[] end, float alpha)
	{
		final int num = trans.length;
		for(int n = 0; n < num; n++)
		{
			// Works in place: trans[n] is both the target and the start value. end must hold at
			// least trans.length entries.
			trans[n].interpolate(trans[n], end[n], alpha);
		}
	}
	
	/**
	 * Constructs a new Transform with identity-translation, identity-scale and identity-rotation.
	 */
	public Transform()
	{
		super();

		setIdentity();
	}
	
	static public final Transform read(ByteInputStream in) throws IOException
	{
		// The field order here must match write() exactly: fourteen floats (position, rotation,
		// scale-rotation, scale), then one flag byte.
		final float posX = in.readFloat();
		final float posY = in.readFloat();
		final float posZ = in.readFloat();
		final float rotX = in.readFloat();
		final float rotY = in.readFloat();
		final float rotZ = in.readFloat();
		final float rotW = in.readFloat();
		final float srX = in.readFloat();
		final float srY = in.readFloat();
		final float srZ = in.readFloat();
		final float srW = in.readFloat();
		final float sclX = in.readFloat();
		final float sclY = in.readFloat();
		final float sclZ = in.readFloat();
		// Bit layout of the flags byte, which must match write(): 1 = inverseAxis, 2 =
		// positionValid, 4 = rotationValid, 8 = scaleValid. Only the low four bits are tested, so
		// sign extension from readByte does not matter. For example, inversion plus rotation is
		// 1|4 = 5.
		final int flags = in.readByte();
		final boolean inverseAxis = (flags & 1) != 0;
		final boolean positionValid = (flags & 2) != 0;
		final boolean rotationValid = (flags & 4) != 0;
		final boolean scaleValid = (flags & 8) != 0;
		
		// set() overwrites every field, including the flags, so the constructor's identity values
		// do not survive.
		Transform transform = new Transform();
		transform.set(posX, posY, posZ, rotX, rotY, rotZ, rotW,
						 srX, srY, srZ, srW, sclX, sclY, sclZ,
						 inverseAxis, positionValid, rotationValid, scaleValid); 
		return transform;
	}
	/**
	 * Every component is written whatever its valid flag says, so a round trip through read()
	 * restores values and flags unchanged.
	 */
	public final void write(ByteOutputStream out) throws IOException
	{
		out.writeFloat(posX);
		out.writeFloat(posY);
		out.writeFloat(posZ);
		out.writeFloat(rotX);
		out.writeFloat(rotY);
		out.writeFloat(rotZ);
		out.writeFloat(rotW);
		out.writeFloat(srX);
		out.writeFloat(srY);
		out.writeFloat(srZ);
		out.writeFloat(srW);
		out.writeFloat(sclX);
		out.writeFloat(sclY);
		out.writeFloat(sclZ);
		byte flags = (byte)((isInverseAxis() ? 1 : 0) | (hasPosition() ? (1 << 1) : 0) |
								 (hasRotation() ? (1 << 2) : 0) | (hasScale() ? (1 << 3) : 0));
		out.writeByte(flags);
	}
	
	protected final void set(float posX, float posY, float posZ,
									 float rotX, float rotY, float rotZ, float rotW,
									 float srX, float srY, float srZ, float srW,
									 float sclX, float sclY, float sclZ,
									 boolean inverseAxis,
									 boolean positionValid,
									 boolean rotationValid,
									 boolean scaleValid)
	{
		this.posX = posX;
		this.posY = posY;
		this.posZ = posZ;
		this.rotX = rotX;
		this.rotY = rotY;
		this.rotZ = rotZ;
		this.rotW = rotW;
		this.srX = srX;
		this.srY = srY;
		this.srZ = srZ;
		this.srW = srW;
		this.sclX = sclX;
		this.sclY = sclY;
		this.sclZ = sclZ;
		this.inverseAxis = inverseAxis;
		this.positionValid = positionValid;
		this.rotationValid = rotationValid;
		this.scaleValid = scaleValid;
	}

	/**
	 * The valid flags are not printed, so two transforms that print the same can still differ in
	 * hasPosition(), hasRotation() or hasScale().
	 */
	public final String toString()
	{
		String info = String.format("Transform(\n"
				+ "\t%.4f\t%.4f\t%.4f\n"
				+ "\t%s\n"
				+ "\t%.4f\t%.4f\t%.4f\t%.4f\n"
				+ "\t%.4f\t%.4f\t%.4f\t%.4f\n"
				+ "\t%.4f\t%.4f\t%.4f\n"
				+ ")",
				posX, posY, posZ,
				Boolean.toString(inverseAxis),
				rotX, rotY, rotZ, rotW,
				srX, srY, srZ, srW,
				sclX, sclY, sclZ);
		return info;
	}
	
	/**
	 * Clones this transformation.
	 */
	public final Transform clone()
	{
		Transform clone = new Transform();
		// Parts whose flag is clear keep the constructor's identity values instead of this
		// object's values.
		if(positionValid)
		{
			clone.posX = posX;
			clone.posY = posY;
			clone.posZ = posZ;
		}
		clone.positionValid = positionValid;
		clone.inverseAxis = inverseAxis;
		if(rotationValid)
		{
			clone.rotX = rotX;
			clone.rotY = rotY;
			clone.rotZ = rotZ;
			clone.rotW = rotW;
		}
		clone.rotationValid = rotationValid;
		if(scaleValid)
		{
			clone.srX = srX;
			clone.srY = srY;
			clone.srZ = srZ;
			clone.srW = srW;
			clone.sclX = sclX;
			clone.sclY = sclY;
			clone.sclZ = sclZ;
		}
		clone.scaleValid = scaleValid;
		
		return clone;
	}
	
	public final boolean equals(Object object)
	{
		Transform trans2;
		if(this == object)
		{
			return true;
		}
		else if(object != null && this.getClass() == object.getClass())
		{
			trans2 = (Transform)object;
			// The valid flags are not compared, only the stored values. Floats compare with ==, so
			// 0.0f equals -0.0f and a NaN component never matches.
			if((posX == trans2.posX && posY == trans2.posY && posZ == trans2.posZ) &&
					(inverseAxis == trans2.inverseAxis) &&
					(rotX == trans2.rotX && rotY == trans2.rotY && rotZ == trans2.rotZ && rotW == trans2.rotW) &&
					(srX == trans2.srX && srY == trans2.srY && srZ == trans2.srZ && srW == trans2.srW) &&
					(sclX == trans2.sclX && sclY == trans2.sclY && sclZ == trans2.sclZ))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	
	public final int hashCode()
	{
		int hash = inverseAxis ? 1 : 0;
		hash = 31 * hash + MathFunc.floatToHashCode(posX);
		hash = 31 * hash + MathFunc.floatToHashCode(posY);
		hash = 31 * hash + MathFunc.floatToHashCode(posZ);
		hash = 31 * hash + MathFunc.floatToHashCode(rotX);
		hash = 31 * hash + MathFunc.floatToHashCode(rotY);
		hash = 31 * hash + MathFunc.floatToHashCode(rotZ);
		hash = 31 * hash + MathFunc.floatToHashCode(rotW);
		hash = 31 * hash + MathFunc.floatToHashCode(srX);
		hash = 31 * hash + MathFunc.floatToHashCode(srY);
		hash = 31 * hash + MathFunc.floatToHashCode(srZ);
		hash = 31 * hash + MathFunc.floatToHashCode(srW);
		hash = 31 * hash + MathFunc.floatToHashCode(sclX);
		hash = 31 * hash + MathFunc.floatToHashCode(sclY);
		hash = 31 * hash + MathFunc.floatToHashCode(sclZ);
		return hash;
	}
	
	
	/**
	 * Set this transformation to identity and return this object.
	 */
	public final Transform setIdentity()
	{
		resetPosition();
		resetRotation();
		resetScale();
		
		return this;
	}
	
	/**
	 * Resets position to [0,0,0].
	 */
	private final void resetPosition()
	{
		posX = 0.0f; posY = 0.0f; posZ = 0.0f;
		positionValid = false;
	}
	/**
	 * Resets rotation to identity-quaternion.
	 */
	private final void resetRotation()
	{
		rotX = 0.0f; rotY = 0.0f; rotZ = 0.0f; rotW = 1.0f;
		rotationValid = false;
		// Clearing rotation also clears axis inversion, so setIdentity() leaves isIdentity() true.
		inverseAxis = false;
	}
	/**
	 * Resets scaling to identity-scale.
	 */
	private final void resetScale()
	{
		srX = 0.0f; srY = 0.0f; srZ = 0.0f; srW = 1.0f;
		sclX = 1.0f; sclY = 1.0f; sclZ = 1.0f;
		scaleValid = false;
	}
	
	/**
	 * Set this transformation to the supplied transformation and return this object.
	 */
	public final Transform set(Transform transform)
	{
		posX = transform.posX;
		posY = transform.posY;
		posZ = transform.posZ;
		positionValid = transform.positionValid;
		
		inverseAxis = transform.inverseAxis;
			
		rotX = transform.rotX;
		rotY = transform.rotY;
		rotZ = transform.rotZ;
		rotW = transform.rotW;
		rotationValid = transform.rotationValid;
			
		srX = transform.srX;
		srY = transform.srY;
		srZ = transform.srZ;
		srW = transform.srW;
		sclX = transform.sclX;
		sclY = transform.sclY;
		sclZ = transform.sclZ;
		scaleValid = transform.scaleValid;
		
		return this;
	}
	
	/**
	 * Set this transformation to the supplied 4x4-matrix and return this object.<br>
	 * We assume that the 4x4-matrix is nothing more than a valid transformation matrix. <br>
	 * Perspective transforms are, for example, not supported!
	 */
	public final Transform setMatrix(Mat4x4 matrix)
	{
		PolarDecomposition.decomp_affine(matrix, this);

		return this;
	}
	
   /**
    * Set this transformation to represent a rotation-matrix and return this object.
    * <p>Extracts translation, rotation-quaternion and scaling-vector out of the matrix.
    */
   public final Transform setRotationMatrix(Mat4x4 matrix)
	{
		Vec3 vec = MemoryAllocator.allocVec3();
		Quat quat = MemoryAllocator.allocQuat();
		
		matrix.getTranslationWorld(vec);

		posX = vec.x; posY = vec.y; posZ = vec.z;
		positionValid = !vec.isZeroVector();
		
		// vec is reused here, so the translation has to be copied out of it before this call
		// overwrites it with the scale.
		matrix.getRotationAndScale(quat, vec);
		
		rotX = quat.x;
		rotY = quat.y;
		rotZ = quat.z;
		rotW = quat.w;
		rotationValid = !quat.isIdentity();
		inverseAxis = false;

		// The scale is read along the matrix axes, so the scale-rotation is the identity.
		srX = 0; srY = 0; srZ = 0; srW = 1;
		sclX = vec.x; sclY = vec.y; sclZ = vec.z;
		scaleValid = !vec.isUnitVector();
		
		MemoryAllocator.free(vec);
		MemoryAllocator.free(quat);
		
		return this;
	}
   
   /**
    * Sets this transformation to represent a lookAt-matrix and return this object.
    */
	public final Transform setLookAtMatrix(Mat4x4 matrix)
	{
		Vec3 pos = MemoryAllocator.allocVec3();
		Quat rot = MemoryAllocator.allocQuat();
		
		matrix.getLookAtRotation(rot);
		matrix.getLookAtPosition(pos);
		
		posX = pos.x; posY = pos.y; posZ = pos.z;
		positionValid = !pos.isZeroVector();
		
		inverseAxis = false;
		
		rotX = rot.x; rotY = rot.y; rotZ = rot.z; rotW = rot.w;
		rotationValid = !rot.isIdentity();
		
		// Clears the scale, the scale-rotation and scaleValid.
		resetScale();
		
		MemoryAllocator.free(pos);
		MemoryAllocator.free(rot);
		
		return this;
	}
	
	/**
	 * Set this transformation to a rotation about a specified origin and return this object.
	 */
	public final Transform setRotationAroundPivot(Vec3 offset, Vec3 axis, float angle)
	{
		Vec3 vec = MemoryAllocator.allocVec3();
		Quat rot = MemoryAllocator.allocQuat();
		
		rot.setAxisAngle(axis, angle);
		
		rotX = rot.x; rotY = rot.y; rotZ = rot.z; rotW = rot.w;
		rotationValid = !rot.isIdentity();
		inverseAxis = false;
		
		// Position = offset - R*offset, which maps the pivot onto itself. For example, with offset
		// (1,0,0) and 90 degrees about Z, R*offset = (0,1,0) and position = (1,-1,0). The point
		// (1,0,0) then maps to (0,1,0)+(1,-1,0) = (1,0,0).
		rot.rotate(vec, offset);
		vec.subtract(offset, vec);
		
		posX = vec.x; posY = vec.y; posZ = vec.z;
		positionValid = !vec.isZeroVector();
		
		resetScale();
		
		MemoryAllocator.free(vec);
		MemoryAllocator.free(rot);
		
		return this;
	}
	
	public final Transform setRotationAroundPivot(Quat orientation, Vec3 offset, Vec3 axis, float angle)
	{
		Vec3 vec = MemoryAllocator.allocVec3();
		Vec3 tmp = MemoryAllocator.allocVec3();
		Quat q = MemoryAllocator.allocQuat();
		
		q.setAxisAngle(axis, angle);
		
		rotX = q.x; rotY = q.y; rotZ = q.z; rotW = q.w;
		rotationValid = !q.isIdentity();
		inverseAxis = false;
		
		// The offset is taken into the orientation's local frame and rotated there. The difference
		// is then brought back to the outer frame as the translation.
		orientation.rotateTransposed(tmp, offset);
		q.rotate(vec, tmp);
		tmp.subtract(vec);
		orientation.rotate(tmp, tmp);
		
		posX = tmp.x; posY = tmp.y; posZ = tmp.z;
		positionValid = !tmp.isZeroVector();
		
		resetScale();
		
		MemoryAllocator.free(vec);
		MemoryAllocator.free(tmp);
		MemoryAllocator.free(q);
		
		return this;
	}
	
	public final Transform setRotationAroundPivot(Mat4x4 matrix, Vec3 offset, Vec3 axis, float angle)
	{
		Vec3 vec = MemoryAllocator.allocVec3();
		Vec3 tmp = MemoryAllocator.allocVec3();
		Quat q = MemoryAllocator.allocQuat();
		
		q.setAxisAngle(axis, angle);
		
		rotX = q.x; rotY = q.y; rotZ = q.z; rotW = q.w;
		rotationValid = !q.isIdentity();
		inverseAxis = false;
		
		// Same as the Quat overload, but the frame comes from the matrix: its transposed transform
		// takes the offset in, and transform brings it back.
		matrix.transformTransposed(tmp, offset);
		q.rotate(vec, tmp);
		tmp.subtract(vec);
		matrix.transform(tmp, tmp);
		
		posX = tmp.x; posY = tmp.y; posZ = tmp.z;
		positionValid = !tmp.isZeroVector();
		
		resetScale();
		
		MemoryAllocator.free(vec);
		MemoryAllocator.free(tmp);
		MemoryAllocator.free(q);
		
		return this;
	}
	/**
	 * Interpolates over all parameters. The quaternions are interpolated.<br>
	 * The current object is changed to equal the interpolation between the supplied {@code start} and {@code end} transformation.
	 */
	public final Transform interpolate(Transform start, Transform end, float alpha)
	{
		// Both flags are taken before any field is written, because this object may be start or
		// end itself (slerp() passes trans[n] as both). Each component is also read from start and
		// end before the matching field is overwritten.
		boolean rot = (start.rotationValid || end.rotationValid);
		boolean scal = (start.scaleValid || end.scaleValid);
		
		Quat q0 = MemoryAllocator.allocQuat();
		Quat q1 = MemoryAllocator.allocQuat();

		if(start.positionValid || end.positionValid)
		{
			posX = MathFunc.interpolate(start.posX, end.posX, alpha);
			posY = MathFunc.interpolate(start.posY, end.posY, alpha);
			posZ = MathFunc.interpolate(start.posZ, end.posZ, alpha);
			positionValid = true;
		}
		else if(positionValid)
		{
			resetPosition();
		}
		
		// Axis inversion cannot be blended, so it switches at the midpoint. An alpha of exactly
		// 0.5 still takes start's value.
		inverseAxis = (alpha <= 0.5f ? start.inverseAxis : end.inverseAxis);
		
		if(rot)
		{
			q0.set(start.rotX, start.rotY, start.rotZ, start.rotW);
			q1.set(end.rotX, end.rotY, end.rotZ, end.rotW);
			q0.slerp(q0, q1, alpha);
			rotX = q0.x;
			rotY = q0.y;
			rotZ = q0.z;
			rotW = q0.w;
			rotationValid = true;
		}
		else if(rotationValid)
		{
			resetRotation();
			inverseAxis = (alpha <= 0.5f ? start.inverseAxis : end.inverseAxis);
		}
		
		if(scal)
		{
			q0.set(start.srX, start.srY, start.srZ, start.srW);
			q1.set(end.srX, end.srY, end.srZ, end.srW);
			q0.slerp(q0, q1, alpha);
			srX = q0.x;
			srY = q0.y;
			srZ = q0.z;
			srW= q0.w;
			sclX = MathFunc.interpolate(start.sclX, end.sclX, alpha);
			sclY = MathFunc.interpolate(start.sclY, end.sclY, alpha);
			sclZ = MathFunc.interpolate(start.sclZ, end.sclZ, alpha);
			scaleValid = true;
		}
		else if(scaleValid)
		{
			resetScale();
		}
		
		MemoryAllocator.free(q0);
		MemoryAllocator.free(q1);
		
		return this;
	}
	
	/**
	 * Transform a point.
	 */
	public final Vec3 multiply(Vec3 result, Vec3 vector)
	{
		result.set(vector);
		// Order of application: scale along the sr axes (into the sr frame, scale, back out), then
		// rotation, then negation, then translation. For example, with only inverseAxis and
		// position (10,0,0), the point (1,2,3) maps to (9,-2,-3).
		if(scaleValid)
		{
			Quat q = new Quat(srX, srY, srZ, srW);
			Vec3 v = new Vec3(sclX, sclY, sclZ);
			q.rotateTransposed(result, result);
			result.multiply(v);
			q.rotate(result, result);
		}
		if(rotationValid)
		{
			Quat q = new Quat(rotX, rotY, rotZ, rotW);
			q.rotate(result, result);
		}
		if(inverseAxis)
		{
			result.multiply(-1.0f);
		}
		if(positionValid)
		{
			result.x += posX;
			result.y += posY;
			result.z += posZ;
		}
		
		return result;
	}
	
	/**
	 * Rotate a vector: applies scale, rotation and axis inversion, but no translation.
	 */
	public final Vec3 rotate(Vec3 result, Vec3 vector)
	{
		result.set(vector);
		if(scaleValid)
		{
			Quat q = new Quat(srX, srY, srZ, srW);
			Vec3 v = new Vec3(sclX, sclY, sclZ);
			q.rotateTransposed(result, result);
			result.multiply(v);
			q.rotate(result, result);
		}
		if(rotationValid)
		{
			Quat q = new Quat(rotX, rotY, rotZ, rotW);
			q.rotate(result, result);
		}
		if(inverseAxis)
		{
			result.multiply(-1.0f);
		}
		
		return result;
	}
	
	/**
	 * Concatenates the two transformations component-wise and puts the result into this object.
	 * Logs a message when axis inversion or scale-rotation differ.
	 */
	public final Transform concat(Transform first, Transform second)
	{
		// Combines the parts component-wise, with no matrix product. A mismatch in inversion or
		// scale-rotation is only logged, and the fields inverseAxis and sr of this object are
		// never written here.
		if(first.inverseAxis != second.inverseAxis ||
				first.srX != second.srX ||
				first.srY != second.srY ||
				first.srZ != second.srZ ||
				first.srW != second.srW)
		{
			Log.println("Concat undefined");
		}
		
		// Positions add and scales multiply. For example, scales (2,1,1) and (3,1,1) give (6,1,1).
		posX = first.posX + second.posX;
		posY = first.posY + second.posY;
		posZ = first.posZ + second.posZ;
		positionValid = first.positionValid || second.positionValid;
		
		Quat qu = new Quat(first.rotX, first.rotY, first.rotZ, first.rotW);
		qu.multiply(qu, new Quat(second.rotX, second.rotY, second.rotZ, second.rotW));
		rotX = qu.x;
		rotY = qu.y;
		rotZ = qu.z;
		rotW = qu.w;
		rotationValid = first.rotationValid || second.rotationValid;
		
		sclX = first.sclX * second.sclX;
		sclY = first.sclY * second.sclY;
		sclZ = first.sclZ * second.sclZ;
		scaleValid = first.scaleValid || second.scaleValid;
		
		return this;
	}
	
	/**
	 * Transform first with second (first * second) and put result into this object.
	 */
	public final Transform multiply(Transform first, Transform second)
	{
		// The fast path below composes only translation and rotation and copies second's scale
		// unchanged. That is only valid when first has no scale and second has no inversion, so
		// every other case goes through the full matrix product.
		if(first.scaleValid || second.inverseAxis)
		{
			Mat4x4 m = MemoryAllocator.allocMat();
			m.setIdentity();
			second.getMatrix(m);
			multiply(first, m);
			MemoryAllocator.free(m);
		}
		else
		{
			Quat q1 = MemoryAllocator.allocQuat();
			Quat q2 = MemoryAllocator.allocQuat();
			Vec3 vec = MemoryAllocator.allocVec3();
			
			q1.set(first.rotX, first.rotY, first.rotZ, first.rotW);
			q2.set(second.rotX, second.rotY, second.rotZ, second.rotW);
			
			vec.set(second.posX, second.posY, second.posZ);
			// The combined translation is p1 + R1 * p2, negated when first inverts its axes. For
			// example, first rotating 90 degrees about Z with position (5,0,0), and second at
			// (1,0,0), gives position (5,1,0).
			q1.rotate(vec, vec);
			if(first.inverseAxis)
			{
				vec.multiply(-1.0f);
			}
			
			posX = first.posX + vec.x;
			posY = first.posY + vec.y;
			posZ = first.posZ + vec.z;
			positionValid = first.positionValid || second.positionValid;
			
			inverseAxis = first.inverseAxis;
			q1.multiply(q1, q2);
			rotX = q1.x;
			rotY = q1.y;
			rotZ = q1.z;
			rotW = q1.w;
			rotationValid = first.rotationValid || second.rotationValid;
			
			sclX = second.sclX;
			sclY = second.sclY;
			sclZ = second.sclZ;
			srX = second.srX;
			srY = second.srY;
			srZ = second.srZ;
			srW = second.srW;
			scaleValid = second.scaleValid;
			
			MemoryAllocator.free(q1);
			MemoryAllocator.free(q2);
			MemoryAllocator.free(vec);
		}
		
		return this;
	}
	
	/**
	 * Transform the matrix representation of {@code trans} with a matrix and put the result into this object.
	 * <br>In particular: 'result_matrix = trans x supplied_matrix'.
	 * <p>This matrix multiply only supports matrices with 3x4-matrix-padding [m[3], m[7], m[11], m[15] = (0, 0, 0, 1)].
	 * <p>We assume that the 4x4-matrix is nothing more than a valid transformation matrix!
	 */
	public final Transform multiply(Transform trans, Mat4x4 worldMatrix)
	{
		/*
		 * The getMatrix method is used to ensure valid values of this matrix.
		 * In particular, the matrix padding values m[3], m[7], m[11] and m[15] will be correctly set.
		 */
		Mat4x4 matrix = Mat4x4.identity();
		trans.getMatrix(matrix);
		// getMatrix() has just set the padding to (0,0,0,1), which multiply3x4 requires. The
		// matrix serves as both destination and left operand.
		matrix.multiply3x4(matrix,  worldMatrix);
		
		setMatrix(matrix);
		
		return this;
	}
	
	static public final Mat4x4 multiply(Mat4x4 dest, Mat4x4 baseMatrix, Transform localTransform)
	{
		// When localTransform is null or identity, the result is a copy of baseMatrix. If
		// baseMatrix is also null, null is returned and dest is left untouched. Otherwise dest
		// must be non-null.
		if(localTransform == null || localTransform.isIdentity())
		{
			if(baseMatrix == null)
			{
				return null;
			}
			
			if(dest != baseMatrix)
			{
				dest.set(baseMatrix);
			}
		}
		else
		{
			if(baseMatrix == null)
			{
				// With no base, the local matrix alone is the result.
				localTransform.getMatrix(dest);
			}
			else
			{
				Mat4x4 temp = MemoryAllocator.allocMat();
				localTransform.getMatrix(temp);
				dest.multiply3x4(baseMatrix, temp);
				MemoryAllocator.free(temp);
			}
		}
		
		return dest;
	}
	
	/**
	 * Tests whether this transformation is the identity (no-change) matrix.
	 */
	public final boolean isIdentity()
	{
		// Decided by flags alone. Stored values, such as an sr set through setScaleRotate(), are
		// not consulted.
		return (!positionValid && !rotationValid && !scaleValid && !inverseAxis);
	}
	
	/**
	 * Converts this transformation to a transformation-matrix which is stored in the supplied matrix, and return that matrix.
	 * On return the padding values m[3, 7, 11, 15] will be correctly set to (0, 0, 0, 1).
	 */
	public final Mat4x4 getMatrix(Mat4x4 matrix)
	{
		Vec3 vec = MemoryAllocator.allocVec3();
		Quat q1 = MemoryAllocator.allocQuat();
		
		/*
		 * Set position-vector.
		 */
		vec.set(posX, posY, posZ);
		matrix.setTranslationWorld(vec);
		/*
		 * Set rotation-matrix.
		 */
		q1.set(rotX, rotY, rotZ, rotW);
		// -I commutes with every rotation, so scaling by -1 and then rotating gives the rotation
		// matrix negated.
		if(inverseAxis)
		{
			matrix.setIdentity3x3();
			matrix.scale3x3(Vec3.minus_one);
			matrix.rotate(q1);
		}
		else
		{
			matrix.setRotation(q1);
		}
		
		/*
		 * Set the matrix padding values m[3], m[7], m[11] and m[15].
		 */
		matrix.m[ 3] = 0.0f;
		matrix.m[ 7] = 0.0f;
		matrix.m[11] = 0.0f;
		matrix.m[15] = 1.0f;
		
		/*
		 * Set scale-matrix.
		 */
		if(scaleValid)
		{
			// The scale is applied along the sr axes: rotate into them, scale, then rotate back
			// with the conjugate.
			vec.set(sclX, sclY, sclZ);
			q1.set(srX, srY, srZ, srW);
			matrix.rotate(q1);
			matrix.scale3x3(vec);
			matrix.rotate(q1.conjugate());
		}
	
		MemoryAllocator.free(vec);
		MemoryAllocator.free(q1);
		
		return matrix;
	}
	
	/**
	 * Converts this transformation to a lookAt-matrix which is stored in the supplied matrix, and return that matrix.
	 */
	public final Mat4x4 getLookAtMatrix(Mat4x4 matrix)
	{
		// Only rigid transforms can be expressed as a lookAt matrix. Anything else throws
		// IllegalArgumentException.
		if(!inverseAxis && !scaleValid)
		{
			Vec3 vec = MemoryAllocator.allocVec3();
			Quat q = MemoryAllocator.allocQuat();
			
			vec.set(posX, posY, posZ);
			q.set(rotX, rotY, rotZ, rotW);
			matrix.lookAt(q, vec);
			
			MemoryAllocator.free(vec);
			MemoryAllocator.free(q);
		}
		else
		{
			throw new IllegalArgumentException("Scaling or axis inversion are not supported");
		}
		
		return matrix;
	}
	
	/**
	 * Invalidates the current position and, if the {@code position} is not zero, fills it with the supplied {@code position}. 
	 * <br>Returns this current object.
	 */
	public final Transform setPosition(Vec3 position)
	{
		// A null or zero position clears the flag and stores zeros, so multiply() skips the
		// translation.
		positionValid = (position != null && !position.equals(Vec3.zero));
		if(positionValid)
		{
			posX = position.x;
			posY = position.y;
			posZ = position.z;
		}
		else
		{
			posX = 0.0f;
			posY = 0.0f;
			posZ = 0.0f;
		}
		
		return this;
	}
	
	/**
	 * Set whether perform axis-inversion or not experienced on output of the {@code rotate} and {@code multiply} methods and return this object.
	 * <br>It affects also the transform-matrix that {@code getMatrix(Mat4x4 matrix)} returns.
	 * @param enabled true-to-enable, or false-to-disable
	 */
	public final Transform setInverseAxis(boolean enabled)
	{
		// Other flags are untouched. Enabling this alone makes isIdentity() false.
		inverseAxis = enabled;
		
		return this;
	}
	
	/**
	 * Invalidates the current rotation and, if the {@code rotation} is not the identity, fills it with the values of the {@code rotation}. 
	 * <br>Returns this current object.
	 */
	public final Transform setRotation(Quat rotation)
	{
		rotationValid = (rotation != null && !rotation.isIdentity());
		if(rotationValid)
		{
			rotX = rotation.x;
			rotY = rotation.y;
			rotZ = rotation.z;
			rotW = rotation.w;
		}
		else
		{
			rotX = 0.0f;
			rotY = 0.0f;
			rotZ = 0.0f;
			rotW = 1.0f;
		}
		
		return this;
	}
	
	/**
	 * Sets the scale-rotation (scale around orientation) to the values of the {@code orientation}, or to identity if it is null.
	 * <br>Returns this current object.
	 */
	public final Transform setScaleRotate(Quat orientation)
	{
		// scaleValid is not changed here. The scale-rotation only takes effect once a non-identity
		// scale is set, because multiply(), rotate() and getMatrix() ignore sr otherwise.
		if(orientation != null)
		{
			srX = orientation.x;
			srY = orientation.y;
			srZ = orientation.z;
			srW = orientation.w;
		}
		else
		{
			srX = 0.0f;
			srY = 0.0f;
			srZ = 0.0f;
			srW = 1.0f;
		}
		
		return this;
	}
	
	/**
	 * Invalidates the current scale and, if the {@code scale} is not the identity, fills it with the values of the {@code scale}. 
	 * <br>Returns this current object.
	 */
	public final Transform setScale(Vec3 scale)
	{
		// An identity or null scale goes through resetScale(), which also discards the
		// scale-rotation. Call this before setScaleRotate().
		scaleValid = (scale != null && !scale.equals(Vec3.one));
		if(scaleValid)
		{
			sclX = scale.x;
			sclY = scale.y;
			sclZ = scale.z;
		}
		else
		{
			resetScale();
		}
		
		return this;
	}
	
	/**
	 * @return the position vector.
	 */
	public final Vec3 getPosition(Vec3 position)
	{
		position.set(posX, posY, posZ);
		return position;
	}
	
	public final boolean isInverseAxis()
	{
		return inverseAxis;
	}
	
	/**
	 * @return the rotation quaternion.
	 */
	public final Quat getRotation(Quat rotation)
	{
		rotation.set(rotX, rotY, rotZ, rotW);
		return rotation;
	}

	/**
	 * @return the scale-rotation (scale around orientation) quaternion.
	 */
	public final Quat getScaleRotate(Quat orientation)
	{
		orientation.set(srX, srY, srZ, srW);
		return orientation;
	}
	
	/**
	 * @return the scale vector
	 */
	public final Vec3 getScale(Vec3 scale)
	{
		scale.set(sclX, sclY, sclZ);
		return scale;
	}
	
	public final boolean hasPosition()
	{
		return positionValid;
	}
	public final boolean hasRotation()
	{
		return rotationValid;
	}
	public final boolean hasScale()
	{
		return scaleValid;
	}
	
	public final Transform getTransform(Transform transform)
	{
		transform.set(this);
		return transform;
	}
}

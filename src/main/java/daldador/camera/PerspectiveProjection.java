package daldador.camera;

import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.math.Vec2;
import daldador.math.Vec3;
import daldador.visibility.BoundingBox;
import daldador.visibility.IBoundable;

/**
 * Defines the parameters of a perspective projection into a 3D frustum.
 */
public final class PerspectiveProjection
{
	/** @see #getFovYInDegrees() */
	private float fovY;
	/** @see #getRatio() */
	private float ratio;
	/** @see #getZNear() */
	private float zNear;
	/** @see #getZFar() */
	private float zFar;
	/** @see #getZoom() */
	private float zoom = 1f;

	/** Storage for the projection matrix. */
	private Mat4x4 matrix;
	/** Is the stored matrix up to date with the parameters? False means it must be rebuilt. */
	private boolean dirty = false;


	/**
	 * All parameters start at zero and zoom at one until set is called.
	 */
	protected PerspectiveProjection()
	{
	}

	public PerspectiveProjection(float fovY, float ratio, float zNear, float zFar)
	{
		this();
		set(fovY, ratio, zNear, zFar);
	}

	/**
	 * Replaces all four parameters and always forces a rebuild on the next getProjectionMatrix
	 * call; zoom is kept.
	 */
	public final void set(float fovY, float ratio, float zNear, float zFar)
	{
		this.fovY = fovY;
		this.ratio = ratio;
		this.zNear = zNear;
		this.zFar = zFar;
		this.dirty = false;
	}


	// accessors

	/**
	 * Vertical field of view angle, in degrees.
	 * @see #getFovYInRadians()
	 */
	public final float getFovYInDegrees()
	{
		return this.fovY;
	}

	/** @see #getFovYInDegrees() */
	public final float getFovYInRadians()
	{
		return MathFunc.toRadians(this.fovY);
	}

	/** @return Horizontal field of view angle, in degrees. */
	public final float getFovXInDegrees()
	{
		return MathFunc.toDegrees(this.getFovXInRadians());
	}

	/** @see #getFovXInDegrees() */
	public final float getFovXInRadians()
	{
		// Ignores zoom. fovY 90 degrees with ratio 2 gives 2 * atan(2), about 126.9 degrees.
		return (2f * MathFunc.atan(this.ratio * MathFunc.tan(this.getFovYInRadians() / 2f)));
	}

	/** @return Width and height of the near frustum plane, in world units. */
	public final Vec2 getNearPlaneSize()
	{
		return this.getPlaneSize(this.zNear);
	}

	/** @return Width and height of the far frustum plane, in world units. */
	public final Vec2 getFarPlaneSize()
	{
		return this.getPlaneSize(this.zFar);
	}

	/**
	 * Calculate the size of a plane within the frustum, parallel to the view plane.
	 * @param depth Distance from the eyepoint along the z axis.
	 * @return A width and height tuple, in worldspace units.
	 */
	public final Vec2 getPlaneSize(float depth)
	{
		// Zoom multiplies the angle, not the size. fovY 90 degrees, zoom 1 and depth 1 give a
		// height of 2 * tan(45) = 2 and a width of 2 * ratio.
		final float h_val = 2f * depth * MathFunc.tan(this.getFovYInRadians() * this.zoom / 2f);
		final float w_val = h_val * this.ratio;
		return new Vec2(w_val, h_val);
	}

	/**
	 * Calculate the distance from the eyepoint, assuming that the given value lies parallel to the view plane within the frustum.
	 * @param height Height of the object world units.
	 * @return Depth value along the z axis.
	 */
	public final float getPlaneDepthFromHeight(float height)
	{
		// Inverse of getPlaneSize for the height: a height of 2 at fovY 90 degrees gives depth 1.
		// A zero angle yields infinity rather than throwing.
		return (height / (2 * MathFunc.tan(this.getFovYInRadians() * this.zoom / 2)));
	}

	/**
	 * Calculate the distance from the eyepoint, assuming that the given value lies parallel to the view plane within the frustum.
	 * @param width Width of the object world units.
	 * @return Depth value along the z axis.
	 */
	public final float getPlaneDepthFromWidth(float width)
	{
		return (width / (2 * this.ratio * MathFunc.tan(this.getFovYInRadians() * this.zoom / 2)));
	}

	/**
	 * Calculate a point projected from one plane to another, through the projection frustum.
	 * @param origin The original position of the point along the z axis.
	 * @param point Object of interest in the original projection.
	 * @param dest The new projection's z position.
	 * @return A point that has been re-projected to the new position along the z axis.
	 */
	public final Vec2 projectionPoint(float origin, Vec2 point, float dest)
	{
		final Vec2 ret = new Vec2();
		ret.set(point);
		// Coordinates scale linearly with depth along rays from the eye; going from depth 2 to
		// depth 4 doubles them. An origin of zero gives infinite or NaN components.
		ret.multiply(dest / origin);
		return ret;
	}

	/**
	 * Projects a point along the z axis.
	 * @param point The point of interest.
	 * @param depth The z position of the resulting projection.
	 * @return An inflated or minor point for a position on the given z plane.
	 */
	public final Vec3 projectionPoint(Vec3 point, float depth)
	{
		final Vec3 ret = new Vec3();
		ret.set(point);
		// All three components are scaled, so the result lies on the requested z plane: (2, 4, -4)
		// at depth -2 becomes (1, 2, -2).
		ret.multiply(depth / point.getZ());
		return ret;
	}

	/**
	 * @return Horizontal vs. vertical aspect ratio of the viewing frustum.
	 */
	public final float getRatio()
	{
		return this.ratio;
	}

	/**
	 * @return Clip plane to use for the near z-sorting plane, in world units.
	 */
	public final float getZNear()
	{
		return this.zNear;
	}

	/**
	 * @return Clip plane to use for the far z-sorting plane, in world units.
	 */
	public final float getZFar()
	{
		return this.zFar;
	}

	/**
	 * @return Zoom factor. 1.0 indicates no zoom.
	 */
	public final float getZoom()
	{
		return this.zoom;
	}

	/**
	 * Sets the vertical field of view angle.
	 * @param fovY New angle, in degrees.
	 */
	public final void setFovY(float fovY)
	{
		this.dirty &= (this.fovY == fovY);
		this.fovY = fovY;
	}

	/**
	 * Sets the horizontal to vertical aspect ratio.
	 * @param ratio Typically ( width / height );
	 */
	public final void setRatio(float ratio)
	{
		this.dirty &= (this.ratio == ratio);
		this.ratio = ratio;

	}

	/**
	 * @param zNear Clip plane to use for the near z-sorting plane, in world units.
	 */
	public final void setZNear(float zNear)
	{
		this.dirty &= (this.zNear == zNear);
		this.zNear = zNear;
	}

	/**
	 * @param zFar Clip plane to use for the far z-sorting plane, in world units.
	 */
	public final void setZFar(float zFar)
	{
		this.dirty &= (this.zFar == zFar);
		this.zFar = zFar;
	}

	/**
	 * @param zoom Zoom factor. 1.0 indicates no zoom.
	 */
	public final void setZoom(float zoom)
	{
		this.dirty &= (this.zoom == zoom);
		this.zoom = zoom;
	}

	/**
	 * Adjust the Z planes to the size of the object's bounding box.
	 * @param bounded Object whose bounding box is used; null is ignored.
	 * @param nearFactor Multiplied by the bounding box's diagonal length.
	 * @param nearMin Minimum near distance. Values of 0 or less are ignored.
	 * @param farFactor Multiplied by the bounding box's diagonal length.
	 * @param farMax Maximum far distance. Values of 0 or less are ignored.
	 */
	public final void adjust(IBoundable bounded, float nearFactor, float nearMin, float farFactor, float farMax)
	{
		// ignore NULL references
		if (bounded == null) return;
		final BoundingBox volume = (BoundingBox)bounded.getBoundingVolume(209);
		if (volume == null) return;

		// Both planes scale with the box diagonal; a diagonal of 5 with factors 0.1 and 10 gives
		// 0.5 and 50. nearMin is a floor, farMax a ceiling, and nothing keeps near below far.
		float diameter = volume.getSize(new Vec3()).magnitude();
		float zn = diameter * nearFactor, zf = diameter * farFactor;

		// check the boundary limits
		if (nearMin > 0.0f) zn = MathFunc.max(zn, nearMin);
		if (farMax > 0.0f) zf = MathFunc.min(zf, farMax);

		// Going through the setters keeps the matrix when the planes did not change.
		setZNear(zn);
		setZFar(zf);
	}

	/**
	 * @return The current perspective projection matrix.
	 */
	public final Mat4x4 getProjectionMatrix()
	{
		// allocate the matrix lazily
		if (this.matrix == null)
		{
			this.matrix = new Mat4x4();
			this.dirty = false;
		}
		// rebuild the matrix whenever params change
		if (this.dirty == false)
		{
			// Zoom multiplies the angle in degrees, so zoom 0.5 on 60 degrees builds a 30 degree
			// frustum.
			this.matrix.setPerspectiveProjection(this.fovY * this.zoom, this.ratio, this.zNear, this.zFar);
			this.dirty = true;
		}
		return this.matrix;
	}
}

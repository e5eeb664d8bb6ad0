package daldador.camera;

import daldador.math.Mat4x4;

/**
 * Defines the parameters of a rectilinear or parallel projection into a 3D frustum.
 */
public final class OrthographicProjection
{
	/** @see #getLeft() */
	private float left;
	/** @see #getRight() */
	private float right;
	/** @see #getBottom() */
	private float bottom;
	/** @see #getTop() */
	private float top;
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
	 * Every plane starts at zero and zoom at one until set is called.
	 */
	protected OrthographicProjection()
	{
	}

	public OrthographicProjection(float left, float right, float bottom, float top, float zNear, float zFar)
	{
		this();
		set(left, right, bottom, top, zNear, zFar);
	}

	/**
	 * Replaces all six planes at once and always forces a rebuild on the next getProjectionMatrix
	 * call, even for unchanged values. Zoom is kept.
	 */
	public final void set(float left, float right, float bottom, float top, float zNear, float zFar)
	{
		this.left = left;
		this.right = right;
		this.bottom = bottom;
		this.top = top;
		this.zNear = zNear;
		this.zFar = zFar;
		this.dirty = false;
	}


	// accessors

	/** @return Orthographic left clip plane, in world units. */
	public final float getLeft()
	{
		return this.left;
	}

	/** @return Orthographic right clip plane, in world units. */
	public final float getRight()
	{
		return this.right;
	}

	/** @return Orthographic bottom clip plane, in world units. */
	public final float getBottom()
	{
		return this.bottom;
	}

	/** @return Orthographic top clip plane, in world units. */
	public final float getTop()
	{
		return this.top;
	}

	/** @return Clip plane to use for the near z-sorting plane, in world units. */
	public final float getZNear()
	{
		return this.zNear;
	}

	/** @return Clip plane to use for the far z-sorting plane, in world units. */
	public final float getZFar()
	{
		return this.zFar;
	}

	/** @return Zoom factor. 1.0 indicates no zoom. */
	public final float getZoom()
	{
		return this.zoom;
	}

	/** @param left Orthographic left clip plane, in world units. */
	public final void setLeft(float left)
	{
		// The flag stays true (matrix current) only while the new value equals the old one, so
		// repeating a value costs no rebuild.
		this.dirty &= (this.left == left);
		this.left = left;
	}

	/** @param right Orthographic right clip plane, in world units. */
	public final void setRight(float right)
	{
		this.dirty &= (this.right == right);
		this.right = right;
	}

	/** @param bottom Orthographic bottom clip plane, in world units. */
	public final void setBottom(float bottom)
	{
		this.dirty &= (this.bottom == bottom);
		this.bottom = bottom;
	}

	/** @param top Orthographic top clip plane, in world units. */
	public final void setTop(float top)
	{
		this.dirty &= (this.top == top);
		this.top = top;
	}

	/** @param zNear Clip plane to use for the near z-sorting plane, in world units. */
	public final void setZNear(float zNear)
	{
		this.dirty &= (this.zNear == zNear);
		this.zNear = zNear;
	}

	/** @param zFar Clip plane to use for the far z-sorting plane, in world units. */
	public final void setZFar(float zFar)
	{
		this.dirty &= (this.zFar == zFar);
		this.zFar = zFar;
	}

	/** @param zoom Zoom factor. 1.0 indicates no zoom. */
	public final void setZoom(float zoom)
	{
		this.dirty &= (this.zoom == zoom);
		this.zoom = zoom;
	}


	// matrix

	/**
	 * @return The current rectilinear projection matrix.
	 */
	public final Mat4x4 getProjectionMatrix()
	{
		// allocate the matrix lazily
		if (this.matrix == null)
		{
			// A fresh matrix has never been filled, so the flag is cleared to force the build
			// below.
			this.matrix = new Mat4x4();
			this.dirty = false;
		}
		// rebuild the matrix whenever params change
		if (this.dirty == false)
		{
			// Zoom scales the four edges about the origin but not the depth planes; left -4 and
			// right 4 with zoom 0.5 give a matrix spanning -2 to 2.
			this.matrix.setOrthographicProjection(
					this.left * this.zoom,
					this.right * this.zoom,
					this.bottom * this.zoom,
					this.top * this.zoom,
					this.zNear,
					this.zFar);
			this.dirty = true;
		}
		return this.matrix;
	}
}

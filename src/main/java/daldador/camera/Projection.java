package daldador.camera;

import daldador.math.Mat4x4;

/**
 * Holds the parameters of a perspective and an orthographic projection, one of which is active.
 */
public final class Projection
{
	/** Parameters for a perspective projection. */
	private final PerspectiveProjection perspective = new PerspectiveProjection();
	/** Parameters for an orthographic projection. */
	private final OrthographicProjection orthographic = new OrthographicProjection();
	/**
	 * The active projection. One of:<ul><li>{@link #perspective}</li><li>{@link #orthographic}</li></ul>
	 */
	private Object active = this.perspective;


	// modify

	public final void setPerspective(float fovY, float ratio, float zNear, float zFar)
	{
		// Only the parameters change; the active projection stays whichever matrix getter was
		// called last.
		this.perspective.set(fovY, ratio, zNear, zFar);
	}

	/**
	 * Acquire the projection matrix, and activate the perspective projection.
	 * @return The current perspective projection matrix.
	 */
	public final Mat4x4 getPerspectiveMatrix()
	{
		// Requesting a matrix is what switches the active projection, not setting parameters.
		this.active = this.perspective;
		return this.perspective.getProjectionMatrix();
	}

	public final void setOrthographic(float left, float right, float bottom, float top, float zNear, float zFar)
	{
		this.orthographic.set(left, right, bottom, top, zNear, zFar);
	}

	/**
	 * Acquire the projection matrix, and activate the orthographic projection.
	 * @return The current orthographic projection matrix.
	 */
	public final Mat4x4 getOrthographicMatrix()
	{
		this.active = this.orthographic;
		return this.orthographic.getProjectionMatrix();
	}

	/**
	 * @return The active projection matrix.
	 * @see #getPerspectiveMatrix()
	 * @see #getOrthographicMatrix()
	 */
	public final Mat4x4 getMatrix()
	{
		// Reads the last requested projection without switching; perspective stays active until
		// getOrthographicMatrix is first called.
		if (this.active == this.orthographic)
			return this.orthographic.getProjectionMatrix();
		return this.perspective.getProjectionMatrix();
	}


	// accessors

	/** @return The parameters for perspective projections. */
	public final PerspectiveProjection getPerspective()
	{
		return this.perspective;
	}

	/** @return The parameters for orthographic projections. */
	public final OrthographicProjection getOrthographic()
	{
		return this.orthographic;
	}


	// check mode

	/** @return Is perspective projection active? If not, then orthographic projection is active. */
	public final boolean isPerspective()
	{
		// Anything other than orthographic counts as perspective, so exactly one of the two is
		// true.
		return (this.isOrthographic() == false);
	}

	/** @return Is orthographic projection active? If not, then perspective projection is active. */
	public final boolean isOrthographic()
	{
		return (this.active == this.orthographic);
	}
}

package daldador.camera;

import daldador.io.input.IInput;
import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.math.Point;
import daldador.math.Quat;
import daldador.math.Vec3;
import daldador.opengl.IGLApi;
import daldador.scene.SceneView;
import daldador.visibility.BoundingBox;
import daldador.visibility.IBoundable;

/**
 * Keyboard and mouse -controlled camera fitted to a particular object within a scene.
 */
public class VolumeManipulator implements ICamera
{
	/** Orthographic and perspective projection parameters. */
	private final Projection projection;
	/** Frustum, usually in screen pixels. */
	private final Viewport viewport;


	// transformation parameters

	/** Object to manipulate. */
	private IBoundable volume;
	/** Orientation component of the transformation matrix. */
	private final Quat rotation;
	/** Position component of the transformation matrix. */
	private final Vec3 position;
	/** Point the rotation turns around. */
	private final Vec3 pivot;
	/** Mask value for strafe manipulation. @see buttonMask() */
	private int strafeMask;
	/** Mask value for zoom manipulation. @see buttonMask() */
	private int zoomMask;
	/** Mask value for plane rotate manipulation. @see buttonMask() */
	private int rotateZMask;
	/** Mask value for the rotate manipulation. @see buttonMask() */
	private int rotateXMask;
	/** Mask value for the full rotate manipulation. @see buttonMask() */
	private int rotateXYMask;
	/** Multiplied with zoom-out steps; zero leaves them unscaled. */
	private float zoomOutFactor;
	/** Rotate locking. */
	private boolean axisLock = true;


	// projection

	/**
	 * Used to reset the receiver here in {@link #adjustProjection()}.
	 * @see Projection#setPerspective(float, float, float, float)
	 */
	private float nearMin;
	/**
	 * Used to reset the receiver here in {@link #adjustProjection()}.
	 * @see Projection#setPerspective(float, float, float, float)
	 */
	private float nearFactor;
	/**
	 * Used to reset the receiver here in {@link #adjustProjection()}.
	 * @see Projection#setPerspective(float, float, float, float)
	 */
	private float farMax;
	/**
	 * Used to reset the receiver here in {@link #adjustProjection()}.
	 * @see Projection#setPerspective(float, float, float, float)
	 */
	private float farFactor;
	/** True if the transformation changes are the result of an interactive gesture. */
	private boolean editing = false;
	/** Scratch variables for transformation methods. */
	private final Vec3 scratch = new Vec3();


	public VolumeManipulator(SceneView view)
	{
		this(view.getProjection(), view.getViewport());
	}

	/**
	 * Projection and viewport are kept by reference, so zoom edits made here reach every holder of
	 * the same objects.
	 */
	public VolumeManipulator(Projection projection, Viewport viewport)
	{
		// acquire affine component data
		this.projection = projection;
		this.viewport = viewport;
		this.rotation = new Quat();
		this.position = new Vec3();
		this.pivot = new Vec3();
		this.volume = null;

		// default button mask (see buttonMask())
		this.setStrafeButtons(true, false, true, false, false);
		// Defaults: left rotates freely, left with control turns about y, left with shift rolls,
		// right zooms, left plus right strafes. Each must differ, since processInput needs an
		// exact match.
		this.setZoomButtons(false, false, true, false, false);
		this.setRotateZButton(true, false, false, false, true);
		this.setRotateXYButton(true, false, false, false, false);
		this.setRotateXButton(true, false, false, true, false);

		// zoom-out steps are not scaled by default
		this.zoomOutFactor = 0;

		// default projection: clip at a reasonable distance
		this.setProjectionParameters(0.1f, -1, 10f, -1);
	}


	/** @return The view's canvas calculations. */
	public final Viewport getViewport()
	{
		return this.viewport;
	}

	/** @return The view's projection matrix calculations. */
	public final Projection getProjection()
	{
		return this.projection;
	}

	public boolean setVolume(IBoundable volume)
	{
		// Compares references, so passing the same object again returns false even if its bounds
		// changed.
		final boolean b = (this.volume != volume);
		this.volume = volume;
		return b;
	}

	/** @see #setVolume(daldador.visibility.IBoundable) */
	public IBoundable getVolume()
	{
		return this.volume;
	}


	// manual field manipulation

	/**
	 * Modify the default near-far projection parameters.
	 */
	public final void setProjectionParameters(float nearFactor, float nearMin, float farFactor, float farMax)
	{
		// A nearMin or farMax of zero or less disables that limit in adjust; the constructor's 0.1
		// and 10 give planes of 0.5 and 50 for a diagonal of 5.
		this.nearFactor = nearFactor;
		this.nearMin = nearMin;
		this.farFactor = farFactor;
		this.farMax = farMax;
	}

	/** Removes all transformations. */
	public void reset()
	{
		this.rotation.setIdentity();
		this.position.setZero();
		this.pivot.setZero();
	}

	/** Move the pivot point onto the object's geometric center and place the view on it. */
	public void moveToCenter()
	{
		this.updatePivot(this.volume);
		// With position equal to -pivot, getLookAt maps the volume center to the eye origin.
		this.position.set(this.pivot).multiply(-1);
	}

	/** Position the view overlooking the bounds' center, facing the direction of the aim vector. */
	public void setViewForward(Vec3 aim, Vec3 up)
	{
		this.updatePivot(this.volume);

		Vec3 scale = new Vec3();

		Mat4x4 m = new Mat4x4();
		m.lookAt(Vec3.zero, aim, up);
		m.getRotationAndScale(this.rotation, scale);

		// keep only the distance to the pivot, straight along the z axis
		this.position.add(this.pivot);
		float depth = this.position.magnitude();
		this.position.set(0, 0, -depth);

		// detach from the pivot
		this.position.subtract(this.pivot);
	}

	/**
	 * Resets the receiver's projection from the volume's size.
	 * @see #setProjectionParameters(float, float, float, float)
	 */
	public final void adjustProjection()
	{
		this.projection.getPerspective().adjust(this.getVolume(), this.nearFactor, this.nearMin, this.farFactor, this.farMax);
	}

	/**
	 * Adjust the zoom until the view is just overtopping the object's bounds.
	 * @return Was successful?
	 * @see #fitToFrustum(daldador.math.Vec3, float)
	 */
	public boolean fitToFrustum()
	{
		return this.fitVolumeToFrustum(this.volume, Vec3.zero, 1f);
	}

	/**
	 * Adjust the zoom until the view is just overtopping the object's bounds, using optional parameters to adjust the calculation.
	 * @param factor Coefficient multiplied with the bounding volume size to offset the focal point.
	 * @param scale Multiplied with the likelihood of exceeding the calculated bounds. The default value is 1.0f, and will usually allow the object to touch every edge of the frustum.
	 * @return Was successful?
	 */
	public boolean fitToFrustum(Vec3 factor, float scale)
	{
		return this.fitVolumeToFrustum(this.volume, factor, scale);
	}

	/**
	 * Adjust the zoom until the view is just overtopping the given object's bounds.
	 * @param volume Bounding object (object to deliberately outclip).
	 * @return Was successful?
	 */
	public boolean fitToFrustum(IBoundable volume)
	{
		return this.fitVolumeToFrustum(volume, Vec3.zero, 1f);
	}

	/**
	 * Adjust the zoom until the view is just overtopping the object's bounds, using optional parameters to adjust the calculation.
	 * @param bounded Bounding object (object to deliberately outclip).
	 * @param factor Coefficient multiplied with the bounding volume size to offset the focal point.
	 * @param scale Multiplied with the likelihood of exceeding the calculated bounds. The default value is 1.0f, and will usually allow the object to touch every edge of the frustum.
	 * @return Was successful?
	 */
	private final boolean fitVolumeToFrustum(IBoundable bounded, Vec3 factor, float scale)
	{
		// Moving the pivot first keeps the view from jumping; with no box nothing changes and
		// false is returned.
		this.updatePivot(bounded);

		// calculate the focal point (center of the bounding volume)
		final BoundingBox volume = getBoundingBox(bounded);
		if (volume == null) return false;
		Vec3 center = volume.getCenter(new Vec3());
		Vec3 size = volume.getSize(new Vec3());
		// factor moves the focal point by half the box size per axis toward the negative side;
		// zero keeps the exact center.
		center.add(size.clone().multiply(factor).divide(-2f));

		// generate the frustum configuration
		final PerspectiveProjection frustum = this.projection.getPerspective();
		final float fov_y = frustum.getFovYInRadians();
		final float fov_x = frustum.getFovXInRadians();

		// push the default distance just far enough to frame every target
		final float r = MathFunc.sqrt(size.getX() * size.getX() + size.getZ() * size.getZ()) * scale;
		// r is the XZ footprint diagonal. A 4 x 2 x 3 box at fovX 90 and fovY 60 degrees gives r =
		// 5, dz about 3.54, r/2 + dy about 4.23, so d is about 4.23.
		final float dz = r / (2f * MathFunc.sin(fov_x / 2));
		final float dy = size.getY() / (2f * MathFunc.tan(fov_y / 2));
		final float d = MathFunc.max(dz, r / 2f + dy);

		// push the initial position backward
		this.position.set(center).multiply(-1).addZ(-d);
		// The box center now sits at eye-space z = -d when factor is zero.
		return true;
	}


	// manipulation routines

	/**
	 * Updates the manipulator positioning according with input provided from the {@link IInput}.
	 * Depending on the pressed buttons and keys, a pointer drag strafes, zooms or rotates the view.
	 */
	@Override
	public void processInput(IGLApi opengl, SceneView view, IInput input)
	{
		// Cleared first so a call without drag or without matching buttons reports no edit.
		this.editing = false;

		// horizontal drag is inverted
		Point pointerDrag = input.getPointerDrag();
		int dx = -pointerDrag.getX(), dy = pointerDrag.getY();
		// (dx | dy) is zero only when both are zero, so any motion continues.
		if ((dx | dy) == 0) return;

		// combine mouse and keyboard button data
		boolean left = (input.isButtonPressed(0) > 0);
		boolean middle = (input.isButtonPressed(1) > 0);
		boolean right = (input.isButtonPressed(2) > 0);

		boolean control = (input.isKeyPressed(17) > 0);
		boolean shift = (input.isKeyPressed(16) > 0);

		// best-approximate buttons for the gesture
		int buttons = buttonMask(left, middle, right, control, shift);
		// Masks are compared for equality, so an extra held button or key stops every gesture;
		// below, the first equal mask wins.
		if (buttons == 0)
		{
			return;
		}

		// query volume state
		this.editing = left | right;

		// query view state
		final PerspectiveProjection repr = this.projection.getPerspective();
		final OrthographicProjection repr2 = this.projection.getOrthographic();

		// strafe
		if (this.strafeMask == buttons)
		{
			BoundingBox volume = getBoundingBox(this.volume);
			Vec3 center = new Vec3();
			if (volume != null) volume.getCenter(center);

			float width = (float)this.viewport.getWidth();
			float height = (float)this.viewport.getHeight();

			float zNear = repr.getZNear();
			float z = -MathFunc.abs(center.add(this.position).getZ());
			// Converts one pixel of drag into world units on the plane through the volume center;
			// without a box the origin is used.
			float w_factor = repr.getPlaneSize(z + zNear).getX() / width;
			float h_factor = repr.getPlaneSize(z + zNear).getY() / height;
			this.translate(new Vec3(dx * w_factor, dy * h_factor, 0));
			return;
		}

		// zoom
		if (this.zoomMask == buttons)
		{
			// calculate the zoom scale length
			BoundingBox volume = getBoundingBox(this.volume);
			// Without a box a unit radius keeps zoom steps nonzero.
			float radius = (volume == null) ? 1f : volume.getSize(new Vec3()).magnitude();

			// adjust the distance based on cardinal pixels
			float delta = dy / (float)this.viewport.getHeight();
			// dy 60 on a 600-pixel view at distance 10 gives dz 1. Only negative (zoom-out) steps
			// are scaled by zoomOutFactor.
			float dz = MathFunc.max((new Vec3()).add(this.position, this.pivot).magnitude(), radius) * delta;
			if ((dz < 0) && (this.zoomOutFactor != 0))
			{
				dz *= this.zoomOutFactor;
			}

			// check the projection type
			if (this.projection.isPerspective())
			{
				this.translate(new Vec3(0, 0, dz));
			}
			else
			{
				// calculate the target rectilinear boundaries
				float aspect = repr.getRatio();
				float werror = (repr2.getRight() - repr2.getLeft());
				// Narrows the width by 1.5 * dz, never below zero, takes the height from the
				// perspective ratio and recenters on the origin. Width 10, dz 2, ratio 1.5 give w
				// 7, h about 4.67.
				float w = MathFunc.max(werror - 3 / 2f * dz, 0f);
				float h = w / aspect;
				repr2.set(-w / 2f, w / 2f, -h / 2f, h / 2f, repr2.getZNear(), repr2.getZFar());
			}
			return;
		}

		// plane rotate
		if (this.rotateZMask == buttons)
		{
			// One pixel of drag turns by one degree.
			this.rotate(new Vec3(0, 0, MathFunc.toRadians(-dx)));
			return;
		}

		// rotate
		if (this.rotateXYMask == buttons)
		{
			if (this.axisLock)
			{
				// The minor axis is dropped when the other is over three times larger: dx 10, dy 2
				// becomes dx 10, dy 0.
				if ((dy != 0) && (MathFunc.abs(dx) > MathFunc.abs(3f * dy))) dy = 0;
				else if ((dx != 0) && (MathFunc.abs(dy) > MathFunc.abs(3f * dx))) dx = 0;
			}
			this.rotate(new Vec3(MathFunc.toRadians(dy), MathFunc.toRadians(-dx), 0));
			return;
		}

		// rotate X
		if (this.rotateXMask == buttons)
		{
			this.rotate(new Vec3(0, MathFunc.toRadians(-dx), 0));
			return;
		}
	}

	/** @see #buttonMask(boolean, boolean, boolean, boolean, boolean) */
	public void setStrafeButtons(boolean left, boolean middle, boolean right, boolean control, boolean shift)
	{
		this.strafeMask = buttonMask(left, middle, right, control, shift);
	}

	/** @see #buttonMask(boolean, boolean, boolean, boolean, boolean) */
	public void setZoomButtons(boolean left, boolean middle, boolean right, boolean control, boolean shift)
	{
		this.zoomMask = buttonMask(left, middle, right, control, shift);
	}

	/** @see #buttonMask(boolean, boolean, boolean, boolean, boolean) */
	public void setRotateZButton(boolean left, boolean middle, boolean right, boolean control, boolean shift)
	{
		this.rotateZMask = buttonMask(left, middle, right, control, shift);
	}

	/** @see #buttonMask(boolean, boolean, boolean, boolean, boolean) */
	public void setRotateXYButton(boolean left, boolean middle, boolean right, boolean control, boolean shift)
	{
		this.rotateXYMask = buttonMask(left, middle, right, control, shift);
	}

	/** @see #buttonMask(boolean, boolean, boolean, boolean, boolean) */
	public void setRotateXButton(boolean left, boolean middle, boolean right, boolean control, boolean shift)
	{
		this.rotateXMask = buttonMask(left, middle, right, control, shift);
	}

	/** Packs the pressed buttons and keys into one bit mask. */
	private static int buttonMask(boolean left, boolean middle, boolean right, boolean control, boolean shift)
	{
		int buttons = 0;

		// Bit 0 is never used, so a mask is zero only when nothing relevant is held.
		if (left) buttons = 1 << 1;
		if (middle) buttons |= 1 << 2;
		if (right) buttons |= 1 << 3;
		if (control) buttons |= 1 << 4;
		if (shift) buttons |= 1 << 5;

		return buttons;
	}


	/**
	 * Set the scale of zoom-out steps. A value of zero leaves them unscaled.
	 * @param factor Multiplied with negative (zoom-out) zoom distances.
	 */
	public final void setZoomOutFactor(float factor)
	{
		this.zoomOutFactor = factor;
	}

	/** @return The current zoom out allowance. */
	public final float getZoomOutFactor()
	{
		return this.zoomOutFactor;
	}

	/**
	 * @return Is an edit in progress?
	 */
	public boolean isEditing()
	{
		return this.editing;
	}


	// basic methods

	/** Does nothing; the manipulator only reacts to input. */
	@Override
	public void update(long time)
	{
	}

	/** Updates the offset point. */
	private void updatePivot(IBoundable bounded)
	{
		final BoundingBox volume = getBoundingBox(bounded);
		if (volume == null) return;
		// prev is a copy because getCenter writes into pivot itself.
		final Vec3 prev = this.pivot.clone();
		volume.getCenter(this.pivot);

		// Adding delta - R·delta keeps T(position + pivot) · R · T(-pivot) unchanged, so moving
		// the pivot does not move the image.
		Vec3 delta = prev.subtract(this.pivot);

		// prevent a jump effect in the camera position
		this.position.add(delta).subtract(this.rotation.rotate(new Vec3(), delta));
	}


	// affine frame

	/**
	 * Generate a transformation matrix that represents the matrix state.
	 * @param m Matrix to fill.
	 */
	@Override
	public Mat4x4 getLookAt(Mat4x4 m)
	{
		// Builds T(position + pivot) · R · T(-pivot): rotation about the pivot, then position
		// moves the result. The call order matters.
		m.setTranslationWorld(this.scratch.set(this.position).add(this.pivot));
		m.setRotation(this.rotation);
		m.translateLocal(this.scratch.set(this.pivot).multiply(-1f));

		m.m[15] = 1f;
		return m;
	}

	@Override
	public void setLookAt(Mat4x4 transform)
	{
		// The pivot is reset first because the position is derived from it.
		final BoundingBox volume = getBoundingBox(this.volume);
		if (volume != null) volume.getCenter(this.pivot);
		else this.pivot.setZero();
		transform.getTranslationWorld(this.position).subtract(this.pivot).add(transform.transform(new Vec3(), this.pivot));
		transform.getRotationAndScale(this.rotation, new Vec3());
	}


	// movement

	/** Translates the camera position. */
	@Override
	public void translate(Vec3 v)
	{
		this.position.add(v);
	}

	/** Rotates the camera around the pivot. */
	@Override
	public void rotate(Vec3 angles)
	{
		// Moves the pivot onto the volume center without shifting the view, so the turn happens
		// about it.
		this.updatePivot(this.volume);

		// A copy is needed because rotation is overwritten with the increment before the product.
		final Quat prev = this.rotation.clone();

		this.rotation.setAnglesXYZ(angles.getX(), angles.getY(), angles.getZ());

		// concatenate this rotation with the previous rotation
		this.rotation.multiply(this.rotation, prev);
	}

	/**
	 * Adjust the camera orientation.
	 * @param angles Euler angles in radians.
	 */
	public void setRotation(Vec3 angles)
	{
		// Replaces the orientation outright, unlike rotate, which adds to it.
		this.updatePivot(this.volume);

		// calculate the new orientation
		this.rotation.setAnglesXYZ(angles.getX(), angles.getY(), angles.getZ());
	}


	// properties

	/** @param bounded Object to query; may be null. */
	private final static BoundingBox getBoundingBox(IBoundable bounded)
	{
		// ignore NULL references
		if (bounded == null) return null;

		return (BoundingBox)bounded.getBoundingVolume(209);
	}

	public void setPosition(Vec3 position)
	{
		this.position.set(position);
	}

	public void setPivot(Vec3 pivot)
	{
		this.pivot.set(pivot);
	}

	public void setQuaternion(Quat qtn)
	{
		this.rotation.set(qtn);
	}
}

/*
 * Acts as a camera driven entirely by a SplineAnimator: update advances the animator, and view
 * queries read the animator's cached transform. getLookAt and setLookAt convert through a fresh
 * local Transform, and setLookAt writes the result back into the animator. Input is ignored, and
 * free rotation or translation throws UnsupportedOperationException.
 */
package daldador.spline;

import daldador.camera.ICamera;
import daldador.io.input.IInput;
import daldador.math.Mat4x4;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.opengl.IGLApi;
import daldador.scene.SceneView;

public class CameraSplineFollower implements ICamera
{
	private final SplineAnimator splineAnimator;
	
	public CameraSplineFollower(SplineAnimator splineAnimator)
	{
		this.splineAnimator = splineAnimator;
	}
	
	@Override
	public void processInput(IGLApi GL, SceneView view, IInput input)
	{
		
	}
	@Override
	public void update(long elapsedTime)
	{
		this.splineAnimator.update(elapsedTime);
	}
	
	public Transform getTransform(Transform result)
	{
		return this.splineAnimator.getTransform(result);
	}
	@Override
	public Mat4x4 getLookAt(Mat4x4 result)
	{
		// Scale is nulled on this local copy only, before the look-at matrix is built, so the
		// animator's cached transform keeps its scale.
		Transform transform = new Transform();
		this.splineAnimator.getTransform(transform);
		transform.setScale(null);
		return transform.getLookAtMatrix(result);
	}
	@Override
	public void setLookAt(Mat4x4 value)
	{
		Transform transform = new Transform();
		this.splineAnimator.getTransform(transform);
		transform.setLookAtMatrix(value);
		// The written transform lasts only until the next update, which resamples the spline into
		// the animator's cache.
		this.splineAnimator.setTransform(transform);
	}
	
	@Override
	public void rotate(Vec3 axis)
	{
		throw new UnsupportedOperationException();
	}
	@Override
	public void translate(Vec3 translation)
	{
		throw new UnsupportedOperationException();
	}
	
	public final SplineAnimator getSplineAnimator()
	{
		return this.splineAnimator;
	}
}

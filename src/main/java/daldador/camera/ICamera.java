package daldador.camera;

import daldador.io.input.IInputListener;
import daldador.math.Mat4x4;
import daldador.math.Vec3;

/**
 * Interface for moving a camera that is observing a 3D scene.
 */
public interface ICamera extends IView, IInputListener
{
	/**
	 * Updates the camera orientation based on a timestamp value.
	 * @param time Simulation time (used to calculate timesteps between calls).
	 */
	void update(long time);

	/**
	 * Sets the camera's model view matrix.
	 * @param transform A worldspace-to-eyespace transformation for the camera.
	 */
	void setLookAt(Mat4x4 transform);

	/**
	 * Moves the camera.
	 * @param offset World space translation.
	 */
	void translate(Vec3 offset);

	/**
	 * Rotates the camera.
	 * @param rotation Euler angles in radians.
	 */
	void rotate(Vec3 rotation);
}

package daldador.camera;

import daldador.math.Mat4x4;

/**
 * Interface for camera and view components.
 * This is generally used for making view-dependent decisions.
 */
public interface IView
{
	/**
	 * Fills dest with the worldspace-to-eyespace transform and returns it.
	 */
	Mat4x4 getLookAt(Mat4x4 dest);
}

package daldador.camera;

import daldador.math.Mat4x4;

/**
 * A movable worldspace-to-eyespace transformation.
 */
public class ModelView
{
	/** Affine transformation that converts worldspace into eyespace. */
	public final Mat4x4 modelView = new Mat4x4();
}

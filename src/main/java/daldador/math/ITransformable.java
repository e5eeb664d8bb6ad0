/*
 * Lets an object report its transform by filling a caller-supplied Transform.
 */
package daldador.math;

public interface ITransformable
{
	public Transform getTransform(Transform result);
}

/*
 * Extends a cullable object with child nodes to walk and a matrix query that takes an out
 * parameter.
 */
package daldador.visibility;

import daldador.math.Mat4x4;

public interface ICullableNode extends ICullable
{
	public Iterable<? extends ICullableNode> getCullableNodes();
	public Mat4x4 getMatrix(Mat4x4 out);
}

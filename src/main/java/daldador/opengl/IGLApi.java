/*
 * Gives access to a scene target, its GL calls and its context.
 */
package daldador.opengl;

import daldador.scene.ISceneTarget;

public interface IGLApi
{
	public ISceneTarget getSceneTarget();
	public IGL getGL();
	public IGLContext getGLContext();
}

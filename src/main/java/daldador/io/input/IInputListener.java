package daldador.io.input;

import daldador.opengl.IGLApi;
import daldador.scene.SceneView;

/**
 * Listener processing the input of a view.
 */
public interface IInputListener
{
	/**
	 * @param glApi the GL api
	 * @param view the view that the listeners are registered to
	 * @param input input state controller for the listeners
	 */
	public void processInput(final IGLApi glApi, final SceneView view, final IInput input);
}

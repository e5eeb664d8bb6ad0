/*
 * Surface a scene is drawn on: init binds the scene, display capabilities and GL API, and the
 * getters expose those along with the render loop, application, input component and API name.
 */
package daldador.scene;

import daldador.app.IApplication;
import daldador.opengl.DisplayCapabilities;
import daldador.opengl.GLApiName;
import daldador.opengl.IGLApi;
import daldador.opengl.RenderLoop;

public interface ISceneTarget {

	public abstract void init(IScene scene, DisplayCapabilities capabilities, IGLApi GLApi);

	public abstract IScene getScene();
	public abstract IGLApi getGLApi();
	public abstract DisplayCapabilities getCapabilities();
	public abstract RenderLoop getRenderLoop();

	public abstract IApplication getApplication();
	public abstract IComponent getComponent();
	public abstract GLApiName getGLApiName();
}

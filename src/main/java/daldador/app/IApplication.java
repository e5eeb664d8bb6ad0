package daldador.app;

import daldador.math.Point;
import daldador.math.Size;
import daldador.scene.DisplayMode;
import daldador.scene.ISceneTarget;

/**
 * Make a bridge between the System's application and the opengl scene.
 * Make a merge of opengl context and other application context.<br>
 */
public interface IApplication extends Runnable {
	/**
	 * Attach an application context, a gui, for ex
	 * @param gui
	 */
	public void attachGui(ApplicationGui gui);
	/**
	 * Called after attachGui with the created scene target. Implementations install the gui and
	 * place the scene component in its GL panel.
	 */
	public void init(ISceneTarget sceneTarget);
	public ApplicationGui getApplicationGui();
	public ISceneTarget getSceneTarget();
	/**
	 * Set the title of application
	 * @param title
	 */
	public void setTitle(String title);
	/**
	 * Set the size of application
	 * @param size
	 */
	public void setAppSize(Size size);
	public Size getAppSize();
	/**
	 * Set the initial location of appliation
	 * @param location
	 */
	public void setAppLocation(Point location);
	public Point getAppLocation();
	/**
	 * Set the displayMode; if the application is not started yet, it is applied once it starts.
	 * @param displayMode
	 */
	public void setDisplayMode(DisplayMode displayMode);
	/** Call to destroy graphics context and destroy resources acquired by application. */
	public void destroy();
	/** Call to destroy graphics context, destroy resources acquired by application and end the application. */
	public void exit();
}

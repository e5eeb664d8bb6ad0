/*
 * Base Swing panel for an application's user interface, bound to one IApplication. The constructor
 * registers the panel with the application before any subclass constructor body runs. Subclasses
 * supply setup, teardown and the panel that hosts GL rendering.
 */
package daldador.app;

import java.awt.event.WindowEvent;

import javax.swing.JPanel;

import daldador.scene.ISceneTarget;

public abstract class ApplicationGui extends JPanel
{
	
	public ApplicationGui(IApplication app)
	{
		this.app = app;
		app.attachGui(this);
	}

	public final IApplication getApplication()
	{
		return app;
	}

	public final ISceneTarget getSceneTarget()
	{
		return app.getSceneTarget();
	}

	public final boolean isAutoFocus3D()
	{
		return autoFocus;
	}

	public final void setAutoFocus3D(boolean focus)
	{
		autoFocus = focus;
	}

	public void windowClosing(WindowEvent e)
	{
		// Closing the window ends the whole application.
		app.exit();
	}
	public abstract void init();
	
	public abstract void destroy();
	
	public abstract JPanel getGLPanel();

	
	protected final IApplication app;
	private boolean autoFocus;
	private static final long serialVersionUID = 65795L;
}

package app.render;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import daldador.app.ApplicationGui;
import daldador.app.IApplication;

/**
 * The gui used when none is given: a bare panel that holds the scene component in its center.
 */
public final class DefaultGui extends ApplicationGui
{
	private static final long serialVersionUID = 1L;

	public DefaultGui(IApplication app)
	{
		super(app);
	}

	@Override
	public void init()
	{
		setLayout(new BorderLayout());
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public JPanel getGLPanel()
	{
		return this;
	}
}

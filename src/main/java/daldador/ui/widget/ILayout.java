package daldador.ui.widget;

import daldador.camera.Viewport;

/**
 * Layout resolving the location and size of the widgets of a panel.
 */
public interface ILayout
{
	public void resolve(Panel panel);

	/**
	 * Fills dest with the minimum size the panel's widgets need.
	 */
	public void resolveMinViewport(Panel panel, Viewport dest);
}

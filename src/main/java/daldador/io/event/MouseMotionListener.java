/*
 * Receives pointer motion as MouseEvent through separate dragged and moved callbacks.
 */
package daldador.io.event;

/**
 * Mouse motion listener.
 */
public interface MouseMotionListener
{
	public void mouseDragged(MouseEvent event);
	public void mouseMoved(MouseEvent event);
}

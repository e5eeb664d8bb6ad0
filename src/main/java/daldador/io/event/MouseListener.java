/*
 * Receives mouse enter, exit, click, press and release notifications as MouseEvent objects.
 */
package daldador.io.event;

/**
 * Mouse listener.
 */
public interface MouseListener
{
	public void mouseEntered(MouseEvent event);
	public void mouseExited(MouseEvent event);
	public void mouseClicked(MouseEvent event);
	public void mousePressed(MouseEvent event);
	public void mouseReleased(MouseEvent event);
}

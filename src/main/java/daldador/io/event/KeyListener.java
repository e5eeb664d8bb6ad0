/*
 * Receives key press, release and typed notifications as KeyEvent objects.
 */
package daldador.io.event;

/**
 * Key listener.
 */
public interface KeyListener
{
	public void keyPressed(KeyEvent event);
	public void keyReleased(KeyEvent event);
	public void keyTyped(KeyEvent event);
}

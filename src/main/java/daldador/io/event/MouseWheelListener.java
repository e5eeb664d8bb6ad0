package daldador.io.event;

/**
 * Mouse wheel listener.
 */
public interface MouseWheelListener
{
	/**
	 * The event is also a MouseEvent, with scroll type, amount and rotation added.
	 */
	public void mouseWheelMoved(MouseWheelEvent event);
}

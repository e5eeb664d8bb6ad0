package daldador.io.event;

/**
 * Listener for action events.
 */
public interface ActionListener
{
	/**
	 * Receives each ActionEvent; getCommand and getSource tell actions apart.
	 */
	public void actionPerformed(ActionEvent event);
}

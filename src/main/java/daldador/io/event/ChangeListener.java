/*
 * Callback that receives a ChangeEvent through stateChanged.
 */
package daldador.io.event;

/**
 * Change listener.
 */
public interface ChangeListener
{
	public void stateChanged(ChangeEvent event);
}

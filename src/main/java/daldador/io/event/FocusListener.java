/*
 * Receives FocusEvent notifications through separate gained and lost callbacks.
 */
package daldador.io.event;

/**
 * Focus listener.
 */
public interface FocusListener
{
	public void focusGained(FocusEvent event);
	
	public void focusLost(FocusEvent event);
}

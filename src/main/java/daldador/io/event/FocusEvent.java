/*
 * Focus gain or loss event whose time and modifiers are always zero; both predicates compare the
 * id against FOCUS_GAINED or FOCUS_LOST.
 */
package daldador.io.event;

/**
 * Focus event.
 */
public class FocusEvent extends InputEvent
{
	public static final int FOCUS_GAINED = 1004;
	public static final int FOCUS_LOST = 1005;
	
	
	public FocusEvent(final Object source, final int id)
	{
		super(source, id, 0, 0);
	}
	

	public final boolean isFocusGained(){if(getID() == FOCUS_GAINED) return true; else return false;}
	
	public final boolean isFocusLost(){if(getID() == FOCUS_LOST) return true; else return false;}
}

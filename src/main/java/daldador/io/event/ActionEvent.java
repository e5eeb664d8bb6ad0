/*
 * Carries an action notification from a Widget: the source, id, timestamp and modifier mask are
 * stored by InputEvent, and only the command string is kept here. ACTION_PERFORMED is the id
 * defined for it.
 */
package daldador.io.event;

import daldador.ui.widget.Widget;

/**
 * Simplified action event.
 */
public class ActionEvent extends InputEvent
{
	/** This event id indicates that a meaningful action occured. */
	public static final int ACTION_PERFORMED = 1001;
	
	//ATTRIBUTES---------------------------------------------------------------------
	private final String _command;
	//-------------------------------------------------------------------------------


	public ActionEvent(Widget source, int id, long when, String command, int modifiers)
	{
		super(source, id, when, modifiers);
		_command = command;
	}
	
	
	/**
	 * Narrows the stored source to Widget with a cast, which holds because the constructor only
	 * accepts a Widget.
	 */
	public final Widget getSource(){return ((Widget) super.getSource());}
	
	
	//PROPRIETIES-------------------------------------------------------------------
	public final String getCommand(){return _command;}

	//------------------------------------------------------------------------------

}

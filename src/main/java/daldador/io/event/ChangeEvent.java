/*
 * Holds the Widget whose state changed; getSource returns it as Object.
 */
package daldador.io.event;

import daldador.ui.widget.Widget;

/**
 * Change event.
 */
public class ChangeEvent
{
	private final Widget _source;

	
	public ChangeEvent(Widget source){_source = source;}
	
	
	public Object getSource(){return _source;}
}

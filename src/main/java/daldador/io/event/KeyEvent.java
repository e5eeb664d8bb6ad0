package daldador.io.event;

import daldador.scene.IComponent;

/**
 * Key event. Ids are 400 (typed), 401 (pressed) and 402 (released); key codes are the AWT
 * virtual key values.
 */
public class KeyEvent extends InputEvent
{
	//ATTRIBUTES---------------------------------------------------------------------
	private final int _keyCode; //virtual key code
	private final char _keyChar; //typed character, '\uffff' when none
	//-------------------------------------------------------------------------------

	public KeyEvent(IComponent source, int id, long when, int modifiers, int keyCode, char keyChar)
	{
		super(source, id, when, modifiers);
		_keyCode = keyCode;
		_keyChar = keyChar;
	}

	public KeyEvent withID(int id)
	{
		// Same rule as MouseEvent.withID: an unchanged id returns this.
		if(id == getID()) return this;
		else return new KeyEvent(getComponent(), id, getWhen(), getModifiersEx(), _keyCode, _keyChar);
	}

	//PROPRIETIES-------------------------------------------------------------------

	public final IComponent getComponent(){return (IComponent) getSource();}

	public final int getKeyCode(){return _keyCode;}

	public final char getKeyChar(){return _keyChar;}
	//------------------------------------------------------------------------------
}

package daldador.io.input;

import daldador.math.Point;

/**
 * Manage input events.
 */
public interface IInput
{
	/**
	 * Release the current input state.
	 * Disable readings.
	 */
	public void readInput();

	
	/**
	 * Tell wether a key is currently pressed.
	 * 
	 * @see KeyEvent
	 * @return a value between 1 and 0.
	 * 	0 means unpressed or expired, 1 means just pressed,
	 * 	in-between values mean a gradual release.
	 */
	public float isKeyPressed(int keyCode);
	/**
	 * Indicate wether a key has just become unpressed.
	 * 
	 * @see KeyEvent
	 */
	public boolean isKeyReleased(int keyCode);
	/**
	 * Indicate wether a key has just been clicked.
	 */
	public byte isKeyClicked(int keyCode);
	
	/**
	 * Tell wether a mouse button is currently pressed.
	 * 
	 * @see MouseEvent
	 * @return a value between 1 and 0.
	 * 	0 means unpressed or expired, 1 means just pressed,
	 * 	in-between values mean a gradual release.
	 */
	public float isButtonPressed(int button);
	/**
	 * Indicate wether a mouse button has just become unpressed.
	 * 
	 * @see MouseEvent
	 */
	public boolean isButtonReleased(int button);
	/**
	 * Indicate wether a mouse button has just been clicked.
	 * 
	 * @see MouseEvent
	 */
	public byte isButtonClicked(int button);
	
	/**
	 * Return the pointer position.
	 * 
	 * @return the pointer position in the view frame
	 * @see MouseEvent#MOUSE_PRESSED
	 * @see MouseEvent#MOUSE_RELEASED
	 * @see MouseEvent#MOUSE_DRAGGED
	 * @see MouseEvent#MOUSE_MOVED
	 */
	public Point getPointer();
	
	/**
	 * Return the last pointer position since the last mouse pressed occured,
	 * null if no mouse button was pressed.
	 * 
	 * @return the last pointer position since the last mouse pressed occured,
	 * null if no mouse button was pressed
	 * 
	 * @see MouseEvent#MOUSE_PRESSED
	 */
	public Point getPointerMove();
	
	/**
	 * Return the last pointer position since the last mouse pressed occured,
	 * displacement of the mouse since the last press, null if no button was pressed.
	 * 
	 * @return the last pointer position since the last mouse pressed occured,
	 * 	null if no mouse button was pressed
	 * 
	 * MouseEvent.MOUSE_PRESSED
	 */
	public Point getPointerDrag();
	
	/**
	 * @see #getPointer()
	 */
	public void forcePointerPosition(Point position);

}

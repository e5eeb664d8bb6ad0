package daldador.io.event;

import daldador.math.Point;
import daldador.scene.IComponent;

/**
 * Mouse event.
 */
public class MouseEvent extends InputEvent
{
	/**
	 * Button numbers are 1-based with 0 meaning none; GenericInput subtracts 1 before indexing, so
	 * NOBUTTON maps to index -1.
	 */
	public static final int NOBUTTON = 0; //no button
	public static final int BUTTON1 = 1; //left button
	public static final int BUTTON2 = 2; //middle button
	public static final int BUTTON3 = 3; //right button
	
	
	/**
	 * This id indicates that a mouse button has been pressed and released
	 * in the same location.
	 */
	public static final int MOUSE_CLICKED = 500;
	/**
	 * This id indicates that a mouse button has been pressed and not released
	 * at the moment.
	 */
	public static final int MOUSE_PRESSED = 501;
	/**
	 * This id indicates that a mouse button has been released.
	 */
	public static final int MOUSE_RELEASED = 502;
	/**
	 * This id indicates that a mouse has been moved.
	 */
	public static final int MOUSE_MOVED = 503;
	/**
	 * This id indicates that a mouse has been positioned inside a component.  
	 */
	public static final int MOUSE_ENTERED = 504;
	/**
	 * This id indicates that a mouse has been positioned outside a component.
	 */
	public static final int MOUSE_EXITED = 505;
	/**
	 * This id indicates that a mouse has been moved while a button is
	 * pressed and not released.
	 */
	public static final int MOUSE_DRAGGED = 506;
	
	//ATTRIBUTES---------------------------------------------------------------------
	private int _x; //the x coordinate of the event
	private int _y; //the y coordinate of the event
	private final int _clickCount; //then number of consecutive clicks by the user
	private final int _button; //button involved in this event
	//-------------------------------------------------------------------------------


	/**
	 * Constructs a MouseEvent object.
	 * 
	 * @param source the object where the event originated
	 * @param id the type of event:
	 * <ul>
	 * <li>{@link MouseEvent#MOUSE_MOVED}</li>
	 * <li>{@link MouseEvent#MOUSE_DRAGGED}</li>
	 * <li>{@link MouseEvent#MOUSE_ENTERED}</li>
	 * <li>{@link MouseEvent#MOUSE_EXITED}</li>
	 * <li>{@link MouseEvent#MOUSE_PRESSED}</li>
	 * <li>{@link MouseEvent#MOUSE_RELEASED}</li>
	 * <li>{@link MouseEvent#MOUSE_CLICKED}</li>
	 * <li>{@link MouseWheelEvent#MOUSE_WHEEL}</li>
	 * </ul>
	 * @param modifiers the modifier keys down during event (e.g. shift, ctrl, meta, alt, altGr),
	 * 	may also specify which mouse button has been clicked/pressed/released
	 * @param x the horizontal x coordinate
	 * @param y the vertical y coordinate
	 * @param clickCount the number of mouse clicks associated with event
	 * @param popupTrigger not stored, the popup trigger is derived from the id, button and click count
	 * @param button which, if any, of the mouse buttons has changed state
	 */
	public MouseEvent(IComponent source, int id, long when, int modifiers,
			int x, int y, int clickCount, boolean popupTrigger, int button)
	{
		super(source, id, when, modifiers);
		_x = x;
		_y = y;
		_clickCount = clickCount;
		_button = button;
	}
		
	
	public MouseEvent withID(int id)
	{
		// Returns the same instance when the id is unchanged; otherwise a new event carries over
		// every other field, with popupTrigger recomputed anyway.
		if(id == getID()) return this;
		else return new MouseEvent(getComponent(), id, getWhen(), getModifiersEx(),
				getX(), getY(), getClickCount(), isPopupTrigger(), getButton());
	}
	
	public MouseEvent withClickCount(int clickCount)
	{
		// Same rule as withID: unchanged count returns this, any other count builds a new event.
		if(clickCount == _clickCount) return this;
		else return new MouseEvent(getComponent(), getID(), getWhen(),
				getModifiersEx(), getX(), getY(), clickCount, isPopupTrigger(), getButton());
	}
	
	
	//PROPRIETIES-------------------------------------------------------------------

	public final IComponent getComponent(){return (IComponent) getSource();}
	
	/**
	 * Builds a new Point on each call from the current x and y.
	 */
	public final Point getPoint(){return new Point(_x, _y);}

	public final int getX(){return _x;}
	/**
	 * Coordinates are the only mutable fields, so an event can be moved into another frame in
	 * place while id, button and click count stay fixed.
	 */
	public final void setX(final int x){_x = x;}

	public final int getY(){return _y;}
	public final void setY(final int y){_y = y;}

	public final int getButton(){return _button;}
	
	/**
	 * @return <code>true</code> if this mouse event is a single click
	 * 	of the right button.
	 */
	public final boolean isPopupTrigger()
	{
		// Only a single right click counts: a press, a release or a double click with BUTTON3
		// gives false. E.g. id 500, button 3, count 1 gives true.
		if(getID() == MOUSE_CLICKED && _button == BUTTON3 && _clickCount == 1) return true;
		else return false;
	}

	public final int getClickCount(){return _clickCount;}
	//------------------------------------------------------------------------------
}

package daldador.io.event;

import daldador.scene.IComponent;

/**
 * Mouse wheel event.
 */
public class MouseWheelEvent extends MouseEvent
{
	/**
	 * Scroll type value 0; the constructor stores any type as given without checking it.
	 */
	public static final int WHEEL_UNIT_SCROLL = 0;

	/**
	 * This id indicates that the mouse wheel has been rotated.
	 */
	public static final int MOUSE_WHEEL = 507;
	
	//ATTRIBUTES---------------------------------------------------------------------
	private final int _scrollType; //the scroll type for this wheel event
	private final int _scrollAmount; //the number of units scrolled
	private final int _wheelRotation; //the number of "clicks" the mouse wheel was rotated
	//-------------------------------------------------------------------------------

	
	public MouseWheelEvent(IComponent source, int id, long when, int modifiers,
			int x, int y, int clickCount, boolean popupTrigger, int button, int scrollType, int scrollAmount, int wheelRotation)
	{
		// Wheel data lives only in this subclass, so withID or withClickCount on a wheel event
		// yields a plain MouseEvent without scroll type, amount or rotation.
		super(source, id, when, modifiers, x, y, clickCount, popupTrigger, button);
		_scrollType = scrollType;
		_scrollAmount = scrollAmount;
		_wheelRotation = wheelRotation;
	}
	
	
	//PROPRIETIES-------------------------------------------------------------------

	public int getScrollType(){return _scrollType;}
	
	public int getScrollAmount(){return _scrollAmount;}

	public int getWheelRotation(){return _wheelRotation;}

	//------------------------------------------------------------------------------

}

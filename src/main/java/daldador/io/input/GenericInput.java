/*
 * Turns focus, key and mouse callbacks into the pressed/released state kept by InputState, using
 * one flat index space: key codes keyMin..keyMax fill the first slots and mouse buttons follow
 * them. Every key and mouse handler clears focusResetPending and forwards presses and releases
 * through onPressed and onReleased. Mouse handlers also release the control, shift, alt and alt
 * graph keys whenever the event reports them as up. Losing focus resets all inputs and sets the
 * pending flag, so the next focus gain resets again unless some input arrived in between.
 */
package daldador.io.input;

import daldador.io.event.FocusEvent;
import daldador.io.event.FocusListener;
import daldador.io.event.KeyEvent;
import daldador.io.event.KeyListener;
import daldador.io.event.MouseEvent;
import daldador.io.event.MouseListener;
import daldador.io.event.MouseMotionListener;
import daldador.math.Point;
import daldador.util.awt.AwtInterface;

/**
 * Generic input with uniform events.
 */
public class GenericInput extends InputState implements FocusListener, KeyListener, MouseListener, MouseMotionListener
{
	/**
	 * When non-null, every mouse move warps the system cursor to this position; null turns forcing
	 * off.
	 */
	private Point forcedPointer = null;
	
	//ATTRIBUTES---------------------------------------------------------------------
	private final int keyMin, keyMax;
	private final int buttonCount;
	
	//set after a focus loss and cleared by any input event;
	//while set, a focus gain resets the inputs
	private boolean focusResetPending;
	//-------------------------------------------------------------------------------

	public GenericInput()
	{
		// Defaults give 256 key slots plus 3 buttons, 259 slots in all.
		this(0, 255, 3);
	}
	
	public GenericInput(int keyMin, int keyMax, int buttonCount)
	{
		// Slot count is the inclusive key range plus the buttons; for example keys 10..19 with 2
		// buttons give 12 slots.
		super((keyMax - keyMin + 1) + buttonCount);
		this.keyMin = keyMin;
		this.keyMax = keyMax;
		this.buttonCount = buttonCount;
		// Starts pending, so the first focus gain resets inputs if no event came before it.
		focusResetPending = true;
	}

	

	/**
	 * @see IInput#forcePointerPosition(Point)
	 */
	public void forcePointerPosition(Point position)
	{
		forcedPointer = position;
	}
	

	public final void mouseClicked(MouseEvent event)
	{
		focusResetPending = false;
		
		releaseModifiers(event);
	}

	public final void mousePressed(MouseEvent event)
	{
		focusResetPending = false;
		
		// MouseEvent buttons are 1-based, so BUTTON1 becomes button 0; NOBUTTON becomes -1, which
		// buttonIndex maps to the index -1.
		super.onPressed(buttonIndex(event.getButton() - 1), (byte) 255);

		releaseModifiers(event);
	}
	
	public final void mouseReleased(MouseEvent event)
	{
		focusResetPending = false;
		
		super.onReleased(buttonIndex(event.getButton() - 1));

		releaseModifiers(event);
	}

	
	public final void mouseEntered(MouseEvent event)
	{
		focusResetPending = false;
		
		releaseModifiers(event);

		//never resets inputs on long lasting dragging
		if(!isDrag()) resetInputs();
	}
	
	public final void mouseExited(MouseEvent event)
	{
		focusResetPending = false;
		
		releaseModifiers(event);

		//never resets inputs on long lasting dragging
		if(!isDrag()) resetInputs();
	}

	
	public final void mouseDragged(MouseEvent event)
	{
		focusResetPending = false;
		
		doMouseMove(event, true);
	}

	public final synchronized void mouseMoved(MouseEvent event)
	{
		focusResetPending = false;
		
		doMouseMove(event, false);
	}
	
	public final synchronized void doMouseMove(MouseEvent event, boolean dragged)
	{
		int x = event.getX();
		int y = event.getY();

		// The real event position is reported before any forced override is applied.
		onPointerMove(new Point(x, y), dragged);
		
		
		if(forcedPointer != null)
		{
			x = forcedPointer.getX();
			y = forcedPointer.getY();
			// Moves the system cursor back, then sets pointerInput relative to the event
			// component; for example forced (300,200) with the component at (100,50) gives
			// (200,150).
			AwtInterface.mouseMove(x, y);
			
			Point location = event.getComponent().getLocation();
			pointerInput.set(x - location.getX(), y - location.getY());
		}
		
		releaseModifiers(event);
	}

	//releases the control (17), shift (16), alt (18) and alt graph (65406) keys when not down
	private final void releaseModifiers(MouseEvent event)
	{
		if(!event.isControlDown()) super.onReleased(17);
		if(!event.isShiftDown()) super.onReleased(16);
		if(!event.isAltDown()) super.onReleased(18);
		if(!event.isAltGraphDown()) super.onReleased(65406);
	}
	
	
	public final void keyTyped(KeyEvent event)
	{
		focusResetPending = false;
	}

	public final void keyPressed(KeyEvent event)
	{
		focusResetPending = false;

		// Key codes outside keyMin..keyMax reach onPressed as index -1.
		super.onPressed(keyIndex(event.getKeyCode()), (byte) 255);
	}
	
	public final void keyReleased(KeyEvent event)
	{
		focusResetPending = false;

		super.onReleased(keyIndex(event.getKeyCode()));
	}
	

	public final void focusGained(FocusEvent event)
	{
		// Resets only if no input event arrived since the last focus loss or since construction.
		if(focusResetPending) resetInputs();
	}

	public final void focusLost(FocusEvent event)
	{
		// Clears held state at once; the flag then lets the next focus gain reset again if nothing
		// happened in between.
		resetInputs();
		focusResetPending = true;
	}

	public final float isKeyPressed(int keyCode)
	{
		 // Uses the same flat index as the listeners, so callers pass raw key codes.
		 return isPressed(keyIndex(keyCode));
	}

	public final boolean isKeyReleased(int keyCode)
	{
		return isReleased(keyIndex(keyCode));
	}
	
	public final byte isKeyClicked(int keyCode)
	{
		 return isClicked(keyIndex(keyCode));
	}


	public final float isButtonPressed(int button)
	{
		return isPressed(buttonIndex(button));
	}
	
	public final boolean isButtonReleased(int button)
	{
		return isReleased(buttonIndex(button));
	}

	public final byte isButtonClicked(int button)
	{
		return isClicked(buttonIndex(button));
	}


	/**
	 * @return <code>true</code> if a drag action is currently performed
	 */
	public final boolean isDrag()
	{
		// Buttons 0 and 2 are the left and right buttons after the 1-based shift, so holding only
		// the middle button is not a drag.
		return (isButtonPressed(0) > 0f) ||
			(isButtonPressed(2) > 0f);
	}

	
	private final int keyIndex(int keyCode)
	{
		// Codes outside the range map to -1; for example code 300 with the default range 0..255.
		if(keyCode < keyMin || keyCode > keyMax) return -1;
		return (keyCode - keyMin);
	}
	
	private final int buttonIndex(int button)
	{
		if(button < 0 || button >= buttonCount) return -1;
		// Button slots follow the keys: with keys 0..255, button 0 is slot 256 and button 2 is
		// slot 258.
		return (keyMax - keyMin + 1) + button;
	}
	//------------------------------------------------------------------------------
}

/*
 * Clickable widget that fires an action on a left mouse click or on Enter, and gives subclasses a
 * press-and-hold repeat hook. onMousePressed stores the event and arms a timer that update
 * advances every frame; releasing the mouse or leaving the widget clears the stored event, which
 * stops the repeats. Subclasses can switch key or mouse actions off through the two protected
 * flags.
 */
package daldador.ui.widget;

import daldador.io.event.ActionListener;
import daldador.io.event.KeyEvent;
import daldador.io.event.MouseEvent;
import daldador.ui.UI;

public class Button extends Widget {

	public Button() {
		setStyle("button-default");
		setIsBackground(false);
		keyActionEnabled = true;
		mouseActionEnabled = true;
	}

	/**
	 * The first repeat fires once the hold passes 500 ms, then one every 100 ms. For example, a
	 * 560 ms frame fires one repeat and leaves 60 ms, and a following 170 ms frame brings the
	 * total to 230 and fires two more, leaving 30. The while loop catches up when a frame is
	 * longer than 100 ms.
	 */
	@Override
	public void update(UI ui, long elapsedTime) {
		MouseEvent pressedEvent;
		// A local copy keeps one event for the whole frame even if a handler clears the field
		// meanwhile.
		if((pressedEvent = this.pressedEvent) != null) {
			repeatTimer += elapsedTime;
			if(repeating && repeatTimer > 500) {
				repeating = false;
				repeatTimer -= 500;
				onMousePressedRepeat(pressedEvent);
			}
			if(!repeating) {
				while(repeatTimer > 100) {
					repeatTimer -= 100;
					onMousePressedRepeat(pressedEvent);
				}
			}
		}

		super.update(ui, elapsedTime);
	}

	@Override
	public final boolean addActionListener(ActionListener listener) {
		return super.addActionListener(listener);
	}
	@Override
	public final boolean removeActionListener(ActionListener listener) {
		return super.removeActionListener(listener);
	}

	@Override
	protected boolean onKeyPressed(UI ui, KeyEvent event) {
		boolean b = super.onKeyPressed(ui, event);
		// Any key other than Enter sets the button back up; Enter presses it, fires the action and
		// marks the event as handled.
		if(this.keyActionEnabled) {
			// key code 10 is Enter
			boolean keyPressed = (event.getKeyCode() == 10);

			setDown(keyPressed);
			if(keyPressed) {
				fireAction(ui, event);
				b = true;
			}
		}
		return b;
	}

	@Override
	protected boolean onKeyReleased(UI ui, KeyEvent event) {
		boolean b = super.onKeyReleased(ui, event);
		setDown(false);
		return b;
	}

	@Override
	protected boolean onMouseReleased(UI ui, MouseEvent event) {
		pressedEvent = null;
		return super.onMouseReleased(ui, event);
	}
	@Override
	protected void onMouseExited(UI ui, MouseEvent event) {
		pressedEvent = null;
		super.onMouseExited(ui, event);
	}

	@Override
	protected boolean onMousePressed(UI ui, MouseEvent event) {
		this.pressedEvent = event;
		this.repeatTimer = 0;
		this.repeating = true;
		return super.onMousePressed(ui, event);
	}
	/**
	 * Hook called once per repeat interval while the mouse stays pressed; it does nothing here.
	 */
	protected void onMousePressedRepeat(MouseEvent event) {}

	@Override
	protected boolean onMouseClicked(UI ui, MouseEvent event) {
		boolean b = super.onMouseClicked(ui, event);
		// Only button 1 fires, and it reports the click as handled even when the base handler did
		// not.
		if(this.mouseActionEnabled && event.getButton() == 1) {
			fireAction(ui, event);
			b = true;
		}
		return b;
	}

    private MouseEvent pressedEvent;
    private long repeatTimer;
    private boolean repeating;
    
    protected boolean keyActionEnabled;
    protected boolean mouseActionEnabled;
}

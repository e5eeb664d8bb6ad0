/*
 * Feeds raw event ids, modifier masks and key codes into GenericInput's listener methods and
 * checks that nothing shows until readInput. It checks button and key state, drag offset and
 * pointer position, and that release and click flags last one frame while the pressed value fades.
 * It also checks that losing focus clears a held button.
 */
package daldador.io.input;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import daldador.io.event.KeyEvent;
import daldador.io.event.MouseEvent;
import daldador.math.Point;

class GenericInputTest
{
	/**
	 * Only the id, modifiers, position and button vary between the events built here.
	 */
	static MouseEvent mouse(int id, int modifiers, int x, int y, int button)
	{
		return new MouseEvent(null, id, 0, modifiers, x, y, 1, false, button);
	}

	@Test
	void eventsTurnIntoFrameStateAtReadInput()
	{
		GenericInput in = new GenericInput();
		in.mouseMoved(mouse(503, 0, 10, 10, 0));
		in.keyPressed(new KeyEvent(null, 401, 0, 128, 17, '\uffff'));
		in.keyPressed(new KeyEvent(null, 401, 0, 0, 300, '\uffff'));
		in.mousePressed(mouse(501, 1024 | 128, 10, 10, 1));
		in.mouseDragged(mouse(506, 1024 | 128, 15, 7, 1));
		// Events are buffered, so nothing shows before readInput.
		assertEquals(0f, in.isButtonPressed(0));

		in.readInput();
		assertEquals(1f, in.isButtonPressed(0));
		assertEquals(1f, in.isKeyPressed(17));
		assertEquals(0f, in.isKeyPressed(300));
		assertTrue(in.isDrag());
		// The drag offset runs from the press at (10, 10) to the drag at (15, 7): 15 - 10 = 5 and
		// 7 - 10 = -3.
		assertEquals(new Point(5, -3), in.getPointerDrag());
		assertEquals(new Point(15, 7), in.getPointer());

		// Released without control down: the button and the control key go up, and fade out.
		in.mouseReleased(mouse(502, 0, 15, 7, 1));
		in.readInput();
		assertTrue(in.isButtonReleased(0) && in.isKeyReleased(17));
		assertEquals(1, in.isButtonClicked(0));
		// After release the pressed value falls between 0 and 1 instead of dropping straight to 0.
		assertTrue(in.isButtonPressed(0) > 0f && in.isButtonPressed(0) < 1f);
		assertEquals(new Point(0, 0), in.getPointerDrag());
		// The next readInput clears the release and click flags that held for one frame.
		in.readInput();
		assertFalse(in.isButtonReleased(0));
		assertEquals(0, in.isButtonClicked(0));
	}

	@Test
	void rightButtonDragsAndFocusLossResets()
	{
		GenericInput in = new GenericInput();
		// Button 3 is read back as index 2, as button 1 was read as index 0.
		in.mousePressed(mouse(501, 4096, 0, 0, 3));
		in.readInput();
		assertTrue(in.isDrag());
		in.focusLost(null);
		in.readInput();
		// After focus loss the button is no longer pressed and no release is reported.
		assertEquals(0f, in.isButtonPressed(2));
		assertFalse(in.isButtonReleased(2));
	}
}

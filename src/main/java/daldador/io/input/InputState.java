package daldador.io.input;

import daldador.math.Point;

/**
 * Key and button states in numbered slots, plus the pointer. Events write the input side at any
 * time; readInput, called once per frame, turns it into the state that the getters read until the
 * next frame. A slot out of range (such as -1) is ignored on write and reads as 0.
 */
public abstract class InputState implements IInput
{
	/** Pointer position as last written by the events. */
	protected final Point pointerInput = new Point();

	private final boolean[] held, pressedInput, releasedInput, released;
	private final byte[] pressValue, clickInput, clicked;
	private final int[] level;

	private boolean pointerKnown;
	private final Point moveInput = new Point(), dragInput = new Point();
	private final Point pointer = new Point(), pointerMove = new Point(), pointerDrag = new Point();

	public InputState(int slotCount)
	{
		held = new boolean[slotCount];
		pressedInput = new boolean[slotCount];
		releasedInput = new boolean[slotCount];
		released = new boolean[slotCount];
		pressValue = new byte[slotCount];
		clickInput = new byte[slotCount];
		clicked = new byte[slotCount];
		level = new int[slotCount];
	}

	private final boolean inRange(int slot)
	{
		return slot >= 0 && slot < level.length;
	}

	/**
	 * @param value pressure, unsigned: (byte)255 is fully pressed
	 */
	protected final synchronized void onPressed(int slot, byte value)
	{
		if(!inRange(slot)) return;
		held[slot] = true;
		pressedInput[slot] = true;
		pressValue[slot] = value;
	}

	/** A release of a held slot counts as a click. */
	protected final synchronized void onReleased(int slot)
	{
		if(!inRange(slot) || !held[slot]) return;
		held[slot] = false;
		releasedInput[slot] = true;
		if(clickInput[slot] < Byte.MAX_VALUE) clickInput[slot]++;
	}

	/** Moves the pointer; the distance adds to the frame's move, and to its drag when dragged. */
	protected final synchronized void onPointerMove(Point position, boolean dragged)
	{
		if(pointerKnown)
		{
			int dx = position.getX() - pointerInput.getX();
			int dy = position.getY() - pointerInput.getY();
			moveInput.set(moveInput.getX() + dx, moveInput.getY() + dy);
			if(dragged) dragInput.set(dragInput.getX() + dx, dragInput.getY() + dy);
		}
		pointerInput.set(position);
		pointerKnown = true;
	}

	/** Releases every slot at once, without release or click flags, and drops pending moves. */
	public final synchronized void resetInputs()
	{
		for(int i = 0; i < level.length; i++)
		{
			held[i] = pressedInput[i] = releasedInput[i] = released[i] = false;
			clickInput[i] = clicked[i] = 0;
			level[i] = 0;
		}
		moveInput.setZero();
		dragInput.setZero();
		pointerMove.setZero();
		pointerDrag.setZero();
		pointerKnown = false;
	}

	/**
	 * Held slots read their pressure, released ones lose half of it each frame; release and click
	 * flags and pointer moves last one frame.
	 */
	public final synchronized void readInput()
	{
		for(int i = 0; i < level.length; i++)
		{
			if(held[i] || pressedInput[i]) level[i] = pressValue[i] & 0xFF;
			else level[i] >>= 1;
			pressedInput[i] = false;
			released[i] = releasedInput[i];
			releasedInput[i] = false;
			clicked[i] = clickInput[i];
			clickInput[i] = 0;
		}
		pointer.set(pointerInput);
		pointerMove.set(moveInput);
		pointerDrag.set(dragInput);
		moveInput.setZero();
		dragInput.setZero();
	}

	/** @return 1 when pressed, down to 0 as a release fades */
	public final synchronized float isPressed(int slot)
	{
		return inRange(slot) ? level[slot] / 255f : 0f;
	}

	public final synchronized boolean isReleased(int slot)
	{
		return inRange(slot) && released[slot];
	}

	/** @return the number of clicks in the last frame */
	public final synchronized byte isClicked(int slot)
	{
		return inRange(slot) ? clicked[slot] : 0;
	}

	public final synchronized Point getPointer()
	{
		return pointer.clone();
	}

	public final synchronized Point getPointerMove()
	{
		return pointerMove.clone();
	}

	public final synchronized Point getPointerDrag()
	{
		return pointerDrag.clone();
	}
}

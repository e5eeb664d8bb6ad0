/*
 * Single-line text-entry widget that keeps its text in a StringBuffer, holds the selection as two
 * character indices, and caches pixel widths that rendering and mouse hit-testing read. Keyboard
 * and mouse handlers edit the buffer and call setSelection, which clamps the indices and refreshes
 * the cached widths through updateTextMetrics. Keyboard edits then go through updatePosition,
 * which either notifies listeners at once or restarts a 500 ms timer that update drains. renderGL
 * uses the cached widths to scroll the text so the selection end stays inside the clip area, then
 * draws the text, the selection highlight and a blinking caret. Style setters only store colors,
 * the caret sprite and the font name for later frames.
 */
package daldador.ui.widget;

import daldador.camera.Viewport;
import daldador.font.Anchor;
import daldador.font.IFont;
import daldador.font.TextArea;
import daldador.font.TextSize;
import daldador.io.ParserUtils;
import daldador.io.event.ChangeListener;
import daldador.io.event.KeyEvent;
import daldador.io.event.MouseEvent;
import daldador.io.input.Clipboard;
import daldador.math.Area;
import daldador.math.Color4;
import daldador.math.MathFunc;
import daldador.ui.Sprite;
import daldador.ui.SpriteRenderer;
import daldador.ui.UI;

public class TextField extends Widget
{
	/*
	 * Temp
	 */
	@SuppressWarnings("hiding")
	private static final Area clipArea = new Area();
	/**
	 * Shared scratch objects for updateMinViewport's text measurement; being static, they are
	 * overwritten by every instance and only hold meaningful values during one call.
	 */
	private static final TextSize measureSize = new TextSize(0, 0, 0, 0);
	private static final TextArea measureArea = new TextArea(0, 0, 0, 0, 0, 0);
	
	// Cached text size of text up to anything
	private final TextSize textSize = new TextSize(0, 0, 0, 0);
	
	private Anchor alignment;
	
	private boolean editable;
	
	/**
	 * Selection indices follow one rule: a value i means the caret sits just after character i, so
	 * -1 is before the first character and the selected text is the substring from min+1 to max+1.
	 * selectionStart is the anchor and selectionEnd is the moving end where the caret is drawn.
	 */
	private volatile int selectionStart = -1; // Caret
	private volatile int selectionEnd = -1;
	/**
	 * Mouse x of the last left-button press, or -1 when no drag is in progress; release and exit
	 * reset it.
	 */
	private int pressX = -1;
	/**
	 * Milliseconds into the caret blink cycle, kept within 0..999 by update; -1 restarts the cycle
	 * on the next update.
	 */
	private long blinkTime = -1;
	
	/**
	 * Horizontal pixel shift of the text inside the clip area; renderGL adjusts it, and setText
	 * and resize reset it.
	 */
	private int scrollOffset = 0;
	private int border;
	
	private StringBuffer text = new StringBuffer();
	/**
	 * Snapshot of the text plus its pixel widths at the two selection ends and overall, all
	 * refreshed together by updateTextMetrics.
	 */
	private String displayText = "";
	private int selectionStartX;
	private int selectionEndX;
	private int textWidth;
	
	/**
	 * setText only truncates when this is positive, while getRemainingCapacity treats zero as no
	 * room.
	 */
	private int maxLength; // -1 unlimited
	
	private Sprite caretSprite;
	
	private final float[] textColor = new float[]{1f, 1f, 1f, 1f};
	protected final float[] colorSelected = new float[]{0f, 0f, 0f, 1f};
	/**
	 * Optional colors: null means that highlight or state color is not used.
	 */
	protected float[] colorSelectedBack = null;
	protected float[] colorSelectedBackFocus = null;
	protected float[] colorOver = null;
	protected float[] colorFocus = null;
	
	/**
	 * When delayEvents is on, delayTimer counts milliseconds since the last edit and is -1 when no
	 * change is pending; valueAdjusting is true only while a change fired from typing or from the
	 * timer is being delivered.
	 */
	private boolean delayEvents = false;
	private long delayTimer = -1L;
	private boolean valueAdjusting;
	
	public TextField()
	{
		super ();
		
		setStyle("textField-default");
		
		// Defaults: left-aligned line, unlimited length, editable, 2 pixel border.
		this.fontName = "default";
		
		this.alignment = Anchor.LineLeft;
		this.maxLength = -1;
		this.editable = true;
		this.border = 2;
		
		setSupportDrag(true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean addChangeListener(ChangeListener listener)
	{
		return super.addChangeListener(listener);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean removeChangeListener(ChangeListener listener)
	{
		return super.removeChangeListener(listener);
	}
	
	/**
	 * Called after each keyboard edit. With delayEvents it only restarts the 500 ms countdown and
	 * refreshes the cached widths so the caret redraws correctly, leaving listeners to be told
	 * once typing pauses; otherwise it notifies at once.
	 */
	private void updatePosition()
	{
		if(delayEvents)
		{
			// Delay
			this.delayTimer = 0L; // Reset timer
			
			// Update
			updateTextMetrics();
		}
		else
		{
			// Direct
			fireChangeNow();
		}
	}
	
	/**
	 * Refreshes metrics, cancels any pending delayed change by setting the timer to -1, and
	 * notifies listeners. The resize request is queued because the minimum size depends on the
	 * text when auto-packing.
	 */
	private void fireChangeNow()
	{
		// Queued to the UI thread
		notifyEventInUiThread(NotifyEvent.resizeSync);
		
		// Immediately
		updateTextMetrics();
		this.delayTimer = -1L;
		super.fireChange();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(UI ui, long elapsed)
	{
		// A pending delayed change fires once 500 ms have built up since the last edit, and
		// fireChangeNow resets the timer to -1 so it fires only once. Example: after an edit,
		// frames of 200 ms reach 200, 400, then 600, and the change fires on the third frame.
		if(this.delayTimer >= 0L)
		{
			this.delayTimer += elapsed;
			if(this.delayTimer >= 500L)
			{
				// ValueChanging
				this.valueAdjusting = true;
				fireChangeNow();
				this.valueAdjusting = false;
			}
		}
		
		// A reset cycle starts from this frame's elapsed time, and the modulo keeps it within one
		// second; with 16 ms frames the value climbs to 992 and then wraps to 8.
		if(this.blinkTime == -1)
		{
			this.blinkTime = elapsed;
		}
		else
		{
			this.blinkTime += elapsed;
		}
		
		this.blinkTime %= 1000;
		
		super.update(ui, elapsed);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onFontChanged()
	{
		super.onFontChanged();
		
		// Widths cached by updateTextMetrics belong to the old font, and the minimum size depends
		// on the font size, so both are redone.
		updateTextMetrics();
		
		// Position changed
		notifyEvent(NotifyEvent.resizeSync);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void renderGL(UI ui)
	{
		super.renderGL(ui);
		if(!RENDER_FOREGROUND) return;
		
		IFont font = this.lastFont;
		if(font == null) return;
		
		SpriteRenderer renderer = ui.getSpriteRenderer();
		Viewport vp = getViewportInternal();
		int x = vp.getX();
		int y = vp.getY();
		int width = vp.getWidth();
		int height = vp.getHeight();
		
		// Text is clipped to the viewport shrunk by the border on every side; a 100x20 viewport
		// with border 2 gives a 96x16 clip area at (x+2, y+2).
		int border = getBorder();
		int hPadding = 2 * border;
		int vPadding = 2 * border;
		
		int clipX = x + border;
		int clipY = y + border;
		int clipWidth  = width - hPadding;
		int clipHeight = height - vPadding;
		clipArea.set(clipX, clipY, clipWidth, clipHeight);
		
		// Text
		float alpha;
		if(isEnabledHerited()) alpha = 1f;
		else alpha = getDisableFade();
		
		// Draw
		String text = this.displayText;
		
		// Adjust scroll offset
		int selectionStartX = this.selectionStartX - scrollOffset;
		int selectionEndX   = this.selectionEndX   - scrollOffset;
		
		// Relative positions use the scroll offset from before this frame's adjustment. If the
		// selection end falls right of the clip width, the text scrolls by the overflow; if it
		// falls left of zero, it scrolls back. Example: clip width 96, cached end 130 and offset 0
		// give relative 130, so the offset becomes 34.
		if (selectionEndX > clipWidth)
		{
			scrollOffset += selectionEndX - clipWidth;
		}
		else if (selectionEndX < 0)
		{
			scrollOffset += selectionEndX;
		}
		
		// When edits shrink the text below the offset, pull back by at most one clip width so the
		// text reappears; textWidth 50, clip 96 and offset 60 give an offset of 10.
		if (scrollOffset >= textWidth)
		{
			scrollOffset -= MathFunc.min(textWidth, clipWidth);
		}

		// Draw text
		float[] color = this.textColor;
		// The focus color wins over the hover color, and either falls back to textColor when
		// unset.
		if(hasFocus() && this.colorFocus != null)
		{
			color = this.colorFocus;
		}
		else if(isOverOrMouseOver() && this.colorOver != null)
		{
			color = this.colorOver;
		}
		
		renderer.renderText(font, text, this.alignment, clipX - scrollOffset, clipY, clipArea, color, alpha);
		
		// Disabled fields show only text: no selection highlight and no caret.
		if(!isEnabledHerited())
		{
			return;
		}
		
		int caretX1 = clipX + selectionStartX;
		int caretX2 = clipX + selectionEndX;
		
		// Selection back
		if (selectionEndX - selectionStartX != 0)
		{
			// Clamp to the clip area
			caretX1 = MathFunc.clamp(caretX1, clipX, clipX + clipWidth);
			caretX2 = MathFunc.clamp(caretX2, clipX, clipX + clipWidth);
			// The highlight spans the two selection ends clamped to the clip area. The selected
			// text is then drawn again in colorSelected, with the clip narrowed to that span, over
			// the normally colored glyphs.
			int caretX = MathFunc.min(caretX1, caretX2);
			width = MathFunc.max(caretX1, caretX2) - caretX;
			
			float[] colorSelectedBack;
			if(hasFocus()) colorSelectedBack = this.colorSelectedBackFocus;
			else colorSelectedBack = this.colorSelectedBack;
			
			if(colorSelectedBack != null)
			{
				renderer.renderRect(caretX, y, width, height, colorSelectedBack, isEnabledHerited() ? 1f : getDisableFade());
			}
			
			// clipArea is set again at the start of every render, so narrowing it here does not
			// carry into the next frame.
			clipArea.set(caretX, clipY, width, clipHeight);
			renderer.renderText(font, text, this.alignment, clipX - scrollOffset, clipY, clipArea, this.colorSelected, isEnabledHerited() ? 1f : getDisableFade());
		}
		
		// The caret shows only while focused. Editable fields blink it on for the first 500 ms of
		// each second, and read-only ones keep it steady. A blink time of -1 after setSelection
		// divides to 0, so the caret appears at once after moving.
		boolean caretVisible = false;
		if(hasFocus())
		{
			// Animation state
			caretVisible = !this.editable || (this.blinkTime / 500) % 2 == 0;
		}
		
		// Caret
		if(caretVisible && this.caretSprite != null && selectionEndX >= 0 && selectionEndX <= clipWidth)
		{
			// Drawn centered on the selection end, and only when that end lies within the clip
			// width.
			renderer.renderSprite(caretX2 - this.caretSprite.getWidth()/2, y, this.caretSprite.getWidth(), height, this.caretSprite, isEnabledHerited() ? 1f : getDisableFade());
		}
	}
	
	/**
	 * Screen x where unscrolled text starts, used to map mouse positions into text coordinates.
	 */
	private final int getTextX()
	{
		return getViewportInternal().getX() + this.border;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void notifyEvent(NotifyEvent event)
	{
		super.notifyEvent(event);
		// Only when resized
		switch(event)
		{
			case resized:
			{
				// A new size drops the old scroll position; renderGL recomputes it from the caret.
				this.scrollOffset = 0;
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateMinViewport(Viewport vp)
	{
		// Minimum size is the border padding plus the larger of the background's fixed
		// (non-scale9) part and the measured text area, on axes that auto-pack. Axes that don't
		// pack reserve at least one font-size cell. Example: font size 12, no packing and border 2
		// give 17x16.
		int hPadding = 2 * this.border;
		int vPadding = 2 * this.border;

		boolean packWidth  = isAutoPackWidth();
		boolean packHeight = isAutoPackHeight();
		
		int minWidth  = 0;
		int minHeight = 0;
		
		// Background
		Sprite background = getRefBackground();
		if(background != null)
		{
			if(packWidth)
			{
				minWidth  = background.getWidth() - background.scale9.getWidth();
			}
			
			if(packHeight)
			{
				minHeight = background.getHeight() - background.scale9.getHeight();
			}
		}
		
		IFont font = this.lastFont;
		if(font != null)
		{
			int fontSize = font.getFontSize();
			
			if(packWidth || packHeight)
			{
				// measureSize and measureArea are shared scratch objects, filled and read within
				// this block.
				font.getTextSize(measureSize, getText(), -1);
				this.alignment.getTextArea(measureArea, measureSize);
				
				if(packWidth ) minWidth  = MathFunc.max(minWidth, measureArea.getWidth() + measureArea.getX() + 1);
				if(packHeight) minHeight = MathFunc.max(minHeight, measureArea.getHeight() + measureArea.getY());
			}
			
			if(!packWidth)
			{
				minWidth = MathFunc.max(minWidth, fontSize + 1);
			}
			if(!packHeight)
			{
				minHeight = MathFunc.max(minHeight, fontSize);
			}
		}
		
		vp.set(0, 0, hPadding + minWidth, vPadding + minHeight);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean onKeyPressed(UI ui, KeyEvent event)
	{
		super.onKeyPressed(ui, event);
		
		// Works on local copies of the selection; every selection change is written back through
		// setSelection, which clamps the indices and refreshes metrics.
		int selectionStart = this.selectionStart;
		int selectionEnd   = this.selectionEnd;
		int length = this.text.length();
		
		int keyCode = event.getKeyCode();
		char keyChar = event.getKeyChar();
		boolean hasChar = keyChar != '\uffff';
		
		// Cases fall through: each Control shortcut checks its own key code and breaks, and any
		// key that reaches the end of the chain without matching a shortcut is inserted as a typed
		// character. Key codes not listed return false, leaving the event unconsumed.
		switch(keyCode)
		{
			case -1:
			case 0:
				// For key codes -1 and 0, only non-control characters continue down to insertion.
				if(Character.isISOControl(keyChar)) return false;
				// Fall through
			case 32:
			case 65:
				// Select all
				if(event.isControlDown() && keyCode == 65)
				{
					// -1 anchors before the first character, and setSelection clamps length to the
					// last index, so all text is selected; "hello" gives -1..4.
					setSelection(-1, length);
					break;
				}
				// Fall through
			case 66:
			case 67:
				// Copy
				if(event.isControlDown() && keyCode == 67)
				{
					if(selectionStart != selectionEnd)
					{
						int position1 = MathFunc.min(selectionStart, selectionEnd);
						int position2 = MathFunc.max(selectionStart, selectionEnd);
						// Under the min+1..max+1 rule, selection -1..4 on "hello" copies
						// substring(0,5), the whole word.
						if(position1 + 1 < length && position2 < length)
						{
							Clipboard.copyOs(this.text.substring(position1 + 1, position2 + 1));
						}
					}
					break;
				}
				// Fall through
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
				// Paste
				if(event.isControlDown() && keyCode == 86 && this.editable)
				{
					Object content = Clipboard.pasteOs();
					if(content instanceof String)
					{
						String contentText = (String)content;
						
						// position1 is taken before deleteSelection, which collapses the caret
						// onto that same index, so the insertion point stays valid.
						int position1 = MathFunc.min(selectionStart, selectionEnd);
						
						boolean changed = false; // only to fire change if changed
						
						// Delete selected chars if any
						if(deleteSelection()) changed = true;
						
						// Get text len allowed
						int availableChars = getRemainingCapacity();
						
						// Insert to pos+1
						String copy = contentText.substring(0, MathFunc.max(0, MathFunc.min(contentText.length(), availableChars)));
						// Pasted text is cut to the remaining capacity. Inserting at position1+1
						// and moving the caret by the pasted length places it after the last
						// pasted character. Example: "ac" with caret 0, pasting "b", gives "abc"
						// with caret 1.
						if(copy.length() > 0)
						{
							this.text.insert(position1 + 1, copy);
							selectionStart = position1 + copy.length();
							selectionEnd = selectionStart;
							setSelection(selectionStart, selectionEnd);
							changed = true;
						}
						
						if(changed)
						{
							// valueAdjusting is raised only around the notification, so listeners
							// can tell keyboard edits from setText.
							this.valueAdjusting = true;
							updatePosition();
							this.valueAdjusting = false;
						}
					}
					break;
				}
				// Fall through
			case 87:
			case 88:
				// Cut
				if(event.isControlDown() && keyCode == 88 && this.editable)
				{
					if(selectionStart != selectionEnd)
					{
						int position1 = MathFunc.min(selectionStart, selectionEnd);
						int position2 = MathFunc.max(selectionStart, selectionEnd);
						if(position1 + 1 < length && position2 < length)
						{
							Clipboard.copyOs(this.text.substring(position1 + 1, position2 + 1));
							
							this.text.delete(position1 + 1, position2 + 1);
							selectionStart = position1;
							selectionEnd = selectionStart;
							setSelection(selectionStart, selectionEnd);
							
							this.valueAdjusting = true;
							updatePosition();
							this.valueAdjusting = false;
						}
					}
					break;
				}
				// Fall through
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 59:
			case 61:
			case 89:
			case 90:
			case 91:
			case 92:
			case 93:
			case 96:
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 109:
			case 110:
			case 111:
			case 150:
			case 151:
			case 152:
			case 153:
			case 160:
			case 161:
			case 162:
			case 192:
			case 222:
			case 512:
			case 513:
			case 514:
			case 515:
			case 516:
			case 517:
			case 518:
			case 519:
			case 520:
			case 521:
			case 522:
			case 523:
				// Typed character
				if(this.editable)
				{
					// Typing replaces any selection, then inserts the char just after the caret
					// and advances the caret by one; at full capacity only the deletion happens.
					int position1 = MathFunc.min(selectionStart, selectionEnd);
					
					// Delete selected chars if any
					boolean changed = deleteSelection();
					
					// Get text len allowed
					int availableChars = getRemainingCapacity();
					
					// Insert to pos+1
					if(hasChar && availableChars > 0)
					{
						this.text.insert(position1 + 1, keyChar);
						selectionStart = position1 + 1;
						selectionEnd = selectionStart;
						setSelection(selectionStart, selectionEnd);
						changed = true;
					}
					
					if(changed)
					{
						this.valueAdjusting = true;
						updatePosition();
						this.valueAdjusting = false;
					}
				}
				break;
			case 3:
			case 8:
			case 12:
				if(this.editable)
				{
					// Delete selection
					if(selectionStart != selectionEnd)
					{
						int position1 = MathFunc.min(selectionStart, selectionEnd);
						int position2 = MathFunc.max(selectionStart, selectionEnd);
						if(position1 + 1 < length && position2 < length)
						{
							this.text.delete(position1 + 1, position2 + 1);
							selectionStart = position1;
							selectionEnd = selectionStart;
							setSelection(selectionStart, selectionEnd);

							this.valueAdjusting = true;
							updatePosition();
							this.valueAdjusting = false;
						}
					}
					// Back space
					else if(length > 0 && selectionStart >= 0)
					{
						// Backspace removes the character just before the caret, which under the
						// index rule sits at selectionStart, and steps the caret back; "abc" with
						// caret 1 becomes "ac" with caret 0.
						this.text.delete(selectionStart, selectionStart + 1);
						selectionStart--;
						selectionEnd = selectionStart;
						setSelection(selectionStart, selectionEnd);

						this.valueAdjusting = true;
						updatePosition();
						this.valueAdjusting = false;
					}
				}
				break;
			// Shift moves only selectionEnd to extend the selection; without Shift both ends
			// collapse onto the new position. Control moves by word via findWordBoundary, and
			// setSelection clamps moves past either end to -1 or the last index.
			case 37:
				// Left
				if(event.isShiftDown())
				{
					if(event.isControlDown())
					{
						selectionEnd = findWordBoundary(selectionEnd, -1);
						setSelection(selectionStart, selectionEnd);
					}
					else
					{
						selectionEnd--;
						setSelection(selectionStart, selectionEnd);
					}
				}
				else
				{
					if(event.isControlDown())
					{
						selectionEnd = findWordBoundary(selectionEnd, -1);
						selectionStart = selectionEnd;
						setSelection(selectionStart, selectionEnd);
					}
					else
					{
						selectionEnd--;
						selectionStart = selectionEnd;
						setSelection(selectionStart, selectionEnd);
					}
				}
				break;
			case 39:
				// Right
				if(event.isShiftDown())
				{
					if(event.isControlDown())
					{
						// The forward word search starts at the character after the caret, and the
						// result is shifted back one to fit the caret rule.
						selectionEnd = findWordBoundary(selectionEnd + 1, 1) - 1;
						setSelection(selectionStart, selectionEnd);
					}
					else
					{
						selectionEnd++;
						setSelection(selectionStart, selectionEnd);
					}
				}
				else
				{
					if(event.isControlDown())
					{
						selectionEnd = findWordBoundary(selectionEnd + 1, 1) - 1;
						selectionStart = selectionEnd;
						setSelection(selectionStart, selectionEnd);
					}
					else
					{
						selectionEnd++;
						selectionStart = selectionEnd;
						setSelection(selectionStart, selectionEnd);
					}
				}
				break;
			case 127:
				if(this.editable)
				{
					// Delete selection
					if(selectionStart != selectionEnd)
					{
						int position1 = MathFunc.min(selectionStart, selectionEnd);
						int position2 = MathFunc.max(selectionStart, selectionEnd);
						if(position1 + 1 < length && position2 < length)
						{
							this.text.delete(position1 + 1, position2 + 1);
							selectionStart = position1;
							selectionEnd = selectionStart;
							setSelection(selectionStart, selectionEnd);

							this.valueAdjusting = true;
							updatePosition();
							this.valueAdjusting = false;
						}
					}
					// Delete
					else if(selectionStart + 1 < length)
					{
						// Forward delete removes the character just after the caret and leaves the
						// caret in place.
						this.text.delete(selectionStart + 1, selectionStart + 2);

						this.valueAdjusting = true;
						updatePosition();
						this.valueAdjusting = false;
					}
				}
				break;
			default:
				return false;
		}
		
		return true;
	}
	
	/**
	 * Removes the selected range, collapses the caret to its lower end and reports whether the
	 * text changed; callers notify listeners themselves.
	 */
	private boolean deleteSelection()
	{
		int selectionStart = this.selectionStart;
		int selectionEnd   = this.selectionEnd;
		int length = this.text.length();
		
		boolean changed = false;
		
		int position1 = MathFunc.min(selectionStart, selectionEnd);
		if(selectionStart != selectionEnd)
		{
			int position2 = MathFunc.max(selectionStart, selectionEnd);
			if(position1 + 1 < length && position2 < length)
			{
				this.text.delete(position1 + 1, position2 + 1);
				selectionStart = position1;
				selectionEnd = selectionStart;
				setSelection(selectionStart, selectionEnd);
				changed = true;
			}
		}
		
		return changed;
	}
	
	/** Returns the index of the word boundary starting from index and proceeding in the specified direction. */
	private int findWordBoundary(int index, int increment)
	{
		int startIndex = index;
		int length = this.text.length();
		// Returns -1 on empty text; clampedCharAt keeps out-of-range start indices readable. The
		// scan then continues while characters stay in the same class (letter, digit or other) as
		// the start character.
		if(length == 0) return -1;
		
		char start = clampedCharAt(index);
		index += increment;
		// Letters split at case changes. A run of capitals returns the index of the last capital
		// before a lowercase letter, unless the start is a single capital followed by lowercase,
		// which switches to lowercase mode with count 0. In lowercase mode every capital lowers
		// count, and the scan stops once count goes negative. Example: forward from 'B' in
		// "fooBarBaz" stops at the second 'B', index 6.
		if(Character.isLetter(start))
		{
			boolean uppercase = Character.isUpperCase(start);
			int count = 1;
			while (index >= 0 && index < length)
			{
				char current = clampedCharAt(index);
				if(!Character.isLetter(current)) break;
				
				if(uppercase)
				{
					if(!Character.isUpperCase(current))
					{
						if(index == startIndex + increment) // If only one letter.
						{
							uppercase = false;
							count--;
						}
						else
						{
							return index - 1;
						}
					}
				}
				else
				{
					if(Character.isUpperCase(current) != uppercase)
					{
						count--;
						if(count < 0) break;
					}
				}
				
				index += increment;
			}
		}
		else if(Character.isDigit(start))
		{
			while (index >= 0 && index < length && Character.isDigit(clampedCharAt(index))) index += increment;
		}
		else
		{
			while (index >= 0 && index < length && !Character.isLetterOrDigit(clampedCharAt(index))) index += increment;
		}
		
		// The result can be -1 or length when the scan runs off an end. Double-click example: in
		// "ab 123 cd" at the '2', the backward search gives 2 and the forward search from 5 gives
		// 6, so selection 2..5 covers "123".
		return index;
	}
	
	private char clampedCharAt(int index)
	{
		// Clamps into 0..length-1; charAt still throws on empty text, which findWordBoundary rules
		// out before calling.
		int index2 = MathFunc.max(MathFunc.min(index, text.length() - 1), 0);
		return text.charAt(index2);
	}
	
	/** Returns the selected text, or the character at the caret when nothing is selected; null if none. */
	public final String getCaretSelection()
	{
		int selectionStart = this.selectionStart;
		int selectionEnd   = this.selectionEnd;
		int length = this.text.length();
		
		String result = null;
		if(selectionStart != selectionEnd)
		{
			int position1 = MathFunc.min(selectionStart, selectionEnd);
			int position2 = MathFunc.max(selectionStart, selectionEnd);
			if(position1 + 1 < length && position2 < length)
			{
				result = this.text.substring(position1 + 1, position2 + 1);
			}
		}
		else
		{
			// With no selection, the character before the caret is returned; "abc" with caret 1
			// gives "b".
			if(length > 0 && selectionStart >= 0)
			{
				result = this.text.substring(selectionStart, selectionStart + 1);
			}
		}
		
		return result;
	}

	private final void setSelection(int position1, int position2)
	{
		// Clamps each end independently to -1..length-1, so any negative value means before the
		// first character and overshoots land after the last; on "abc", (-5, 10) becomes (-1, 2).
		// Resetting blinkTime and refreshing metrics keep the caret drawing in step.
		if(position1 < 0)
		{
			selectionStart = -1;
		}
		else
		{
			if(position1 >= this.text.length())
			{
				selectionStart = this.text.length() - 1;
			}
			else
			{
				selectionStart = position1;
			}
		}
		
		if(position2 < 0)
		{
			selectionEnd = -1;
		}
		else
		{
			if(position2 >= this.text.length())
			{
				selectionEnd = this.text.length() - 1;
			}
			else
			{
				selectionEnd = position2;
			}
		}
		
		this.blinkTime = -1L;
		
		updateTextMetrics();
	}
	
	private final void updateTextMetrics()
	{
		// Widths are measured from the text start to one past each selection index, so -1 measures
		// an empty prefix. textSize serves as the result buffer for all three measurements, and
		// each width is read before the next call; without a font every width is 0.
		this.displayText = getText();
		
		IFont font = this.lastFont;
		if(font != null)
		{
			this.selectionStartX = font.getTextSize(this.textSize, this.displayText.substring(0, selectionStart + 1), -1, true).getWidth();
			this.selectionEndX   = font.getTextSize(this.textSize, this.displayText.substring(0, selectionEnd   + 1), -1, true).getWidth();
			this.textWidth       = font.getTextSize(this.textSize, this.displayText,                                 -1, true).getWidth();
		}
		else
		{
			this.selectionStartX = 0;
			this.selectionEndX   = 0;
			this.textWidth       = 0;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean onMouseReleased(UI ui, MouseEvent event)
	{
		boolean consumed = super.onMouseReleased(ui, event);
		
		// Select by word on double click
		if(event.getButton() == 1)
		{
			// A double click selects the word around the clicked character. A single click
			// collapses the caret only when no press was recorded, since a press already placed
			// it.
			int index = indexAtX(event.getX());
			if(index < 0) return consumed;
			
			if(event.getClickCount() >= 2)
			{
				int position1 = findWordBoundary(index, -1);
				int position2 = findWordBoundary(index + 1, 1) - 1;
				
				setSelection(position1, position2);
				consumed = true;
			}
			else
			{
				if(pressX == -1)
				{
					index--;
					setSelection(index, index);
					consumed = true;
				}
			}
		}
		
		// Ends any drag, so later drag events stop extending the selection.
		pressX = -1;
		return consumed;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onMouseExited(UI ui, MouseEvent event)
	{
		super.onMouseExited(ui, event);
		pressX = -1;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean onMousePressed(UI ui, MouseEvent event)
	{
		boolean consumed = super.onMousePressed(ui, event);
		if(event.getButton() == 1)
		{
			// Recording pressX enables dragging. The hit index is a character count, so
			// subtracting one converts it to the caret-after-index rule.
			this.pressX = event.getX();
			int index = indexAtX(pressX);
			index--;
			setSelection(index, index);
		}
		return consumed;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean onMouseDragged(UI ui, MouseEvent event)
	{
		boolean consumed = super.onMouseDragged(ui, event);
		if(pressX != -1)
		{
			int index = indexAtX(event.getX());
			index--;
			// The anchor stays at the press point while the moving end follows the mouse.
			setSelection(this.selectionStart, index);
			consumed = true;
		}
		return consumed;
	}
	
	private final int indexAtX(int x)
	{
		IFont font = this.lastFont;
		if(font == null) return -1;
		
		// Converts screen x to text-local pixels, adding the scroll offset so scrolled text maps
		// correctly and clamping positions left of the text to 0. The rounded result of font.trim
		// is taken as the number of characters up to that point.
		x = MathFunc.max(x - getTextX() + this.scrollOffset, 0);
		int index = Math.round(font.trim(getText(), -1, x));
		return index;
	}
	
	public final void setText(String text)
	{
		// Null is treated as empty. Equal text is a no-op; otherwise the text is cut to a positive
		// maxLength, the caret moves to the end, scrolling resets, and listeners are notified at
		// once even when delayEvents is on.
		if(text == null) text = "";
		
		if(!getText().equals(text))
		{
			if (this.maxLength > 0)
			{
				// Apply limit
				text = text.substring(0, MathFunc.min(text.length(), this.maxLength));
			}
			this.text = new StringBuffer(text);
			int position = this.text.length() - 1;
			setSelection(position, position);
			
			this.scrollOffset = 0;
			
			fireChangeNow();
		}
	}
	
	public final String getText()
	{
		return this.text.toString();
	}
	
	public final float getTextAsFloatOrSet(float defaultValue)
	{
		float result;
		// Any parse failure replaces the text with the default, which fires a change, and returns
		// the default.
		try
		{
			result = ParserUtils.parseFloat(this.text.toString());
		}
		catch(Throwable t)
		{
			// Set text
			setText(Float.toString(defaultValue));
			result = defaultValue;
		}
		
		return result;
	}
	
	public final double getTextAsDoubleOrSet(double defaultValue)
	{
		double result;
		try
		{
			// Same parse-or-reset rule as the float variant.
			result = ParserUtils.parseDouble(this.text.toString());
		}
		catch(Throwable t)
		{
			// Set text
			setText(Double.toString(defaultValue));
			result = defaultValue;
		}
		
		return result;
	}
	
	public final int getTextAsIntOrSet(int defaultValue)
	{
		int result;
		try
		{
			// Same parse-or-reset rule as the float variant.
			result = ParserUtils.parseInt(this.text.toString());
		}
		catch(Throwable t)
		{
			// Set text
			setText(Integer.toString(defaultValue));
			result = defaultValue;
		}
		
		return result;
	}
	
	public final void setEditable(boolean editable)
	{
		// Read-only fields still allow selection, arrow keys and copy; only typing, paste, cut,
		// backspace and delete check this flag.
		this.editable = editable;
	}
	
	public final boolean getEditable()
	{
		return this.editable;
	}
	
	public final void setMaxLength(int maxLength)
	{
		if(this.maxLength != maxLength)
		{
			this.maxLength = maxLength;
	
			// Shrinking below the current length drops the tail and puts the caret on the last
			// kept character. setSelection runs before the delete, while the text still has that
			// index. Example: "abcdef" with limit 3 becomes "abc" with caret 2.
			if (maxLength > 0 && this.text.length() > maxLength)
			{
				int position = maxLength - 1;
				setSelection(position, position);
				this.text.delete(maxLength, this.text.length());
				
				fireChangeNow();
			}
		}
	}
	
	public final int getMaxLength()
	{
		return this.maxLength;
	}
	
	private final int getRemainingCapacity()
	{
		// A negative limit means unlimited; otherwise the result can be zero or negative, which
		// the paste and typing paths treat as no room.
		if(this.maxLength < 0) return Integer.MAX_VALUE;
		return this.maxLength - this.text.length();
	}
	
	public final void setBorder(int border)
	{
		// Changes padding and the clip area on the next render, but requests no layout here.
		this.border = border;
	}
	
	public final int getBorder()
	{
		return this.border;
	}
	
	public final void setDelayEvents(boolean delayEvents)
	{
		// Turning this off does not cancel a change already pending in delayTimer; update still
		// fires it.
		this.delayEvents = delayEvents;
	}
	
	public final boolean isDelayEvents()
	{
		return this.delayEvents;
	}
	
	/*
	 * Style
	 */
	
	public final Sprite getCaret()
	{
		return this.caretSprite;
	}
	
	public final void setCaret(Sprite caretSprite)
	{
		this.caretSprite = caretSprite;
	}
	
	public final void setColor(Color4 color)
	{
		// textColor and colorSelected are filled in place, and their getters return the arrays
		// themselves, so writes through a getter change rendering.
		this.textColor[0] = color.getR();
		this.textColor[1] = color.getG();
		this.textColor[2] = color.getB();
		this.textColor[3] = color.getA();
	}
	
	public final float[] getColor()
	{
		return this.textColor;
	}
	
	public final void setColorSelected(Color4 color)
	{
		this.colorSelected[0] = color.getR();
		this.colorSelected[1] = color.getG();
		this.colorSelected[2] = color.getB();
		this.colorSelected[3] = color.getA();
	}
	
	public final float[] getColorSelected()
	{
		return this.colorSelected;
	}
	
	public final void setColorSelectedBack(Color4 color)
	{
		// Optional colors get a new array on each call; null turns the feature off.
		if(color != null)
		{
			this.colorSelectedBack = new float[]{color.getR(), color.getG(), color.getB(), color.getA()};
		}
		else
		{
			this.colorSelectedBack = null;
		}
	}
	
	public final float[] getColorSelectedBack()
	{
		return this.colorSelectedBack;
	}

	public final void setColorSelectedBackFocus(Color4 color)
	{
		if(color != null)
		{
			this.colorSelectedBackFocus = new float[]{color.getR(), color.getG(), color.getB(), color.getA()};
		}
		else
		{
			this.colorSelectedBackFocus = null;
		}
	}
	
	public final float[] getColorSelectedBackFocus()
	{
		return this.colorSelectedBackFocus;
	}
	
	public final void setColorOver(Color4 color)
	{
		if(color != null)
		{
			this.colorOver = new float[]{color.getR(), color.getG(), color.getB(), color.getA()};
		}
		else
		{
			this.colorOver = null;
		}
	}
	
	public final float[] getColorOver()
	{
		return this.colorOver;
	}
	
	public final void setColorFocus(Color4 color)
	{
		if(color != null)
		{
			this.colorFocus = new float[]{color.getR(), color.getG(), color.getB(), color.getA()};
		}
		else
		{
			this.colorFocus = null;
		}
	}
	
	public final float[] getColorFocus()
	{
		return this.colorFocus;
	}
	
	public final boolean isValueAdjusting()
	{
		// True only during notifications fired from keyboard edits or from the delay timer.
		return this.valueAdjusting;
	}
	
	public void setFontName(String textFontName)
	{
		// fontChangeId is reset to 0 only when the name actually differs.
		if(!ParserUtils.isObjectEquals(this.fontName, textFontName))
		{
			this.fontName = textFontName;
			this.fontChangeId = 0;
		}
	}
	
	public final String getFontName()
	{
		return this.fontName;
	}
}

/*
 * A value slider, or a scroll bar when built with the protected flag: a panel laying out a start
 * button, a stretching slide area and an end button in a LinearLayout. The state is a percent in
 * 0..1, and the value is that percent times (maxValue - visiblePortion). Keys, the mouse wheel,
 * thumb drags and the two buttons all change it, raising valueAdjusting around the call so
 * listeners can tell user edits from programmatic ones. applyPercent is the single point that
 * stores a new percent and, only when it differs, calls onSet and fires change listeners.
 */
package daldador.ui.widget;

import daldador.camera.Viewport;
import daldador.io.event.ChangeListener;
import daldador.io.event.KeyEvent;
import daldador.io.event.MouseEvent;
import daldador.io.event.MouseWheelEvent;
import daldador.math.Area;
import daldador.math.MathFunc;
import daldador.math.Size;
import daldador.ui.Sprite;
import daldador.ui.SpriteRenderer;
import daldador.ui.UI;

/**
 * The percent field is the source of truth, and the value is always derived from it. The start
 * button steps the value down and the end button steps it up; which screen side each sits on
 * depends on the orientation.
 */
public class Slider extends Panel
{	
	/**
	 * When false, key, wheel, mouse and button-driven edits stop, except that SlideButton presses
	 * still step the value; only the button visibility follows this flag through setEditable.
	 */
	private boolean editable;

	private int maxValue, step;
	/**
	 * Kept in 0..1 by every caller of applyPercent, which clamps first.
	 */
	private float percent;
	/**
	 * Length of the visible window for scroll bars; it is subtracted from maxValue to get the
	 * value range and sets the minimum thumb length.
	 */
	private int visiblePortion;
	/**
	 * True from a left press on the slide area until release or mouse exit; while true, drags move
	 * the thumb.
	 */
	private boolean dragging;

	private boolean useAdjustableButton;
	/**
	 * True only while a user action (key, wheel, drag, click or button) is applying a new value.
	 */
	private boolean valueAdjusting;
	/**
	 * When set, setPercent calls are ignored during a drag so outside updates cannot fight the
	 * user's thumb.
	 */
	private boolean lockOnAdjusting;

	private Sprite slide, slideOver, slideFocus, slideExtra;

	private final boolean scrollBar;
	private final SlideButton startButton;
	private final Slide slideArea;
	private final SlideButton endButton;

	public Slider()
	{
		this(false);
	}

	/**
	 * The layout must be set before setOrientation, because setOrientation casts getLayout() to
	 * LinearLayout; updatePosition runs last so the buttons start with the right visibility.
	 */
	protected Slider(boolean scrollBar)
	{
		super();
		this.scrollBar = scrollBar;

		editable = true;
		maxValue = 100;
		percent = 0f;
		step = 1;
		visiblePortion = 0;
		dragging = false;

		useAdjustableButton = true;
		valueAdjusting = false;
		lockOnAdjusting = false;

		// Slide buttons
		startButton = new SlideButton(-1);
		startButton.setInsets(0, 0, 0, 0);
		// Slide area
		slideArea = new Slide();
		slideArea.setInsets(0, 0, 0, 0);
		// Giving the slide area all the weight and fill lets it absorb the length left over by the
		// two buttons.
		Constraint c = slideArea.getConstraint();
		c.weightX = 1;
		c.weightY = 1;
		c.fillWidth = true;
		c.fillHeight = true;
		// Slide buttons
		endButton = new SlideButton(1);
		endButton.setInsets(0, 0, 0, 0);

		// Placement
		setLayout(new LinearLayout(Orientation.horizontal));
		add(startButton);
		add(slideArea);
		add(endButton);
		setOrientation(Orientation.horizontal);

		updatePosition();
	}

	@Override
	protected void notifyEvent(NotifyEvent event)
	{
		super.notifyEvent(event);
		switch (event)
		{
			case resized:
				updatePosition();
				break;
			default:
			break;
		}
	}

	@Override
	protected boolean onKeyPressed(UI uiSource, KeyEvent event)
	{
		boolean used = super.onKeyPressed(uiSource, event);

		if (!editable)
			return used;

		// Key codes: arrows left/right/up/down and page up/down
		final boolean left = event.getKeyCode() == 37;
		final boolean right = event.getKeyCode() == 39;
		final boolean up = event.getKeyCode() == 38;
		final boolean down = event.getKeyCode() == 40;

		final boolean pgUp = event.getKeyCode() == 33;
		final boolean pgDown = event.getKeyCode() == 34;

		// The reversed orientations fall through with direction -1. Example: horizontalLeft, value
		// 50, step 5, left key gives setValue(50 - (-1) * 5) = 55.
		final int step = this.step;
		int direction = 1;

		valueAdjusting = true;
		switch (getOrientation())
		{
			case horizontalLeft:
				direction = -1;
			case horizontal:
				if (left)
					setValue(getValue() - direction * step);
				else if (right)
					setValue(getValue() + direction * step);
				used = left || right;
				break;
			case verticalDown:
				direction = -1;
			// Only vertical orientations handle the page keys, which move by one visiblePortion.
			case vertical:
				if (down)
					setValue(getValue() - direction * step);
				else if (up)
					setValue(getValue() + direction * step);
				else if (pgDown)
					setValue(getValue() - direction * visiblePortion);
				else if (pgUp)
					setValue(getValue() + direction * visiblePortion);
				used = down || up || pgUp || pgDown;
				break;
			default:
				break;
		}
		valueAdjusting = false;

		return used;
	}

	@Override
	protected boolean onMouseWheelMoved(UI uiSource, MouseWheelEvent event)
	{
		final boolean used = super.onMouseWheelMoved(uiSource, event);

		if (editable)
		{
			boolean upScroll;
			switch (getOrientation())
			{
				case horizontalLeft:
				case verticalDown:
					upScroll = true;
					break;
				default:
					upScroll = false;
			}
			final int direction = (upScroll ? 1 : -1) * event.getWheelRotation();
			final int step;
			if (event.isControlDown())
				step = (direction > 0 ? visiblePortion : -visiblePortion);
			else
				step = direction * this.step;
			valueAdjusting = true;
			setValue(getValue() + step);
			valueAdjusting = false;
			return true;
		}

		return used;
	}

	/**
	 * Shows both buttons only if they are enabled and the length along the axis exceeds both
	 * buttons plus the minimum thumb. Example: width 100, buttons 16 each and thumb 20 need 52, so
	 * they are shown; at width 50 they are hidden. thumbSize comes from the slide area's last
	 * updateMinViewport.
	 */
	private final void updatePosition()
	{
		boolean visible = useAdjustableButton;
		if (visible)
		{
			final Viewport view = getViewportInternal();

			int totalSize, wantSize;
			totalSize = wantSize = 0;

			switch (getOrientation())
			{
				case horizontal:
				case horizontalLeft:
					totalSize = view.getWidth();
					wantSize += startButton.getWidthOnScreen();
					wantSize += endButton.getWidthOnScreen();
					wantSize += slideArea.thumbSize.getWidth();
				break;
				case vertical:
				case verticalDown:
					totalSize = view.getHeight();
					wantSize += startButton.getHeightOnScreen();
					wantSize += endButton.getHeightOnScreen();
					wantSize += slideArea.thumbSize.getHeight();
				break;
				default:
				break;
			}

			visible = totalSize > wantSize;
		}
		startButton.setVisible(visible);
		endButton.setVisible(visible);
	}

	/**
	 * Picks the panel style by scrollBar and axis, and swaps the arrow styles so the start button,
	 * which steps the value down, points toward the low end on screen.
	 */
	public void setOrientation(Orientation orientation)
	{
		((LinearLayout) getLayout()).setOrientation(orientation);
		switch (orientation)
		{
			case horizontal:
				setStyle(scrollBar ? "scrollBarH-default" : "sliderHorizontal-default");
				startButton.setStyle("buttonLeft-default");
				endButton.setStyle("buttonRight-default");
			break;
			case horizontalLeft:
				setStyle(scrollBar ? "scrollBarH-default" : "sliderHorizontal-default");
				startButton.setStyle("buttonRight-default");
				endButton.setStyle("buttonLeft-default");
			break;
			case vertical:
				setStyle(scrollBar ? "scrollBarV-default" : "sliderVertical-default");
				startButton.setStyle("buttonDown-default");
				endButton.setStyle("buttonUp-default");
			break;
			case verticalDown:
				setStyle(scrollBar ? "scrollBarV-default" : "sliderVertical-default");
				startButton.setStyle("buttonUp-default");
				endButton.setStyle("buttonDown-default");
			break;
		}
	}

	public final Orientation getOrientation()
	{
		return ((LinearLayout) getLayout()).getOrientation();
	}

	public final float getPercent()
	{
		return percent;
	}

	/**
	 * The lock applies only here; drags go straight to applyPercent and are never blocked.
	 */
	public final void setPercent(float percent)
	{
		if (!dragging || !lockOnAdjusting)
			applyPercent(percent);
	}

	/**
	 * Listeners and onSet fire only on an actual change, so setting the same percent twice
	 * notifies once.
	 */
	private final void applyPercent(float percent)
	{
		if (this.percent != percent)
		{
			this.percent = percent;
			onSet();
			fireChange();
		}
	}

	/**
	 * Hook for subclasses, called after every stored percent change and after a maximum change.
	 */
	protected void onSet()
	{

	}

	/**
	 * Example: percent 0.5, maxValue 100 and visiblePortion 20 give 0.5 * 80 = 40.
	 */
	public final float getValue()
	{
		return getPercent() * (maxValue - visiblePortion);
	}

	/**
	 * Inverse of getValue, clamped: with the range above, 40 maps back to 0.5 and 120 clamps to 1.
	 */
	public final void setValue(float value)
	{
		setPercent(MathFunc.clamp(value / (maxValue - visiblePortion), 0.0f, 1.0f));
	}

	public final void setMaxValue(int maxValue)
	{
		// Because maxValue is assigned first, getValue uses the new range, so the round trip keeps
		// the percent and only re-clamps it. The value scales instead: percent 0.5 goes from 50 to
		// 100 when the maximum goes from 100 to 200. Notifications then fire even if the percent
		// is unchanged.
		if (this.maxValue != maxValue)
		{
			this.maxValue = maxValue;
			setValue(getValue());
			onMaxSet();
			onSet();
			fireChange();
		}
	}

	/**
	 * Hook for subclasses, called before onSet when the maximum changes.
	 */
	protected void onMaxSet()
	{

	}

	public final int getMaxValue()
	{
		return maxValue;
	}

	public final void setStep(int step)
	{
		// Steps below 1 are raised to 1 so keys and buttons always move.
		this.step = MathFunc.max(step, 1);
	}

	public final int getStep()
	{
		return step;
	}

	public final boolean isValueAdjusting()
	{
		return valueAdjusting;
	}

	public final void setLockOnAdjusting(boolean lockOnAdjusting)
	{
		this.lockOnAdjusting = lockOnAdjusting;
	}

	public final boolean getLockOnAdjusting()
	{
		return lockOnAdjusting;
	}

	public final void setUseAdjustableButton(boolean useAdjustableButton)
	{
		if (this.useAdjustableButton != useAdjustableButton)
		{
			this.useAdjustableButton = useAdjustableButton;
			updatePosition();
		}
	}

	public final boolean isUseAdjustableButton()
	{
		return useAdjustableButton;
	}

	/**
	 * Editing and the step buttons are switched together, so a read-only slider also drops its
	 * buttons.
	 */
	public final void setEditable(boolean editable)
	{
		this.editable = editable;
		setUseAdjustableButton(editable);
	}

	public final boolean isEditable()
	{
		return editable;
	}

	public final Sprite getSlideBackground()
	{
		return slideArea.getBackground();
	}

	public final void setSlideBackground(Sprite slideBackground)
	{
		slideArea.setBackground(slideBackground);
	}

	public final Sprite getSlideBackgroundPress()
	{
		return slideArea.getBackgroundPress();
	}

	public final void setSlideBackgroundPress(Sprite slideBackgroundPress)
	{
		slideArea.setBackgroundPress(slideBackgroundPress);
	}

	public final Sprite getSlideBackgroundFocus()
	{
		return slideArea.getBackgroundFocus();
	}

	public final void setSlideBackgroundFocus(Sprite slideBackgroundFocus)
	{
		slideArea.setBackgroundFocus(slideBackgroundFocus);
	}

	/**
	 * The slide area draws its own background and thumb, so it needs the same fade as the panel
	 * when disabled.
	 */
	@Override
	public void setDisableFade(float disableFade)
	{
		super.setDisableFade(disableFade);
		slideArea.setDisableFade(disableFade);
	}

	/**
	 * The thumb sprites below are read by the slide area on each render; they have no effect until
	 * drawn again.
	 */
	public final Sprite getSlide()
	{
		return slide;
	}

	public final void setSlide(Sprite slide)
	{
		this.slide = slide;
	}

	public final Sprite getSlideOver()
	{
		return slideOver;
	}

	public final void setSlideOver(Sprite slideOver)
	{
		this.slideOver = slideOver;
	}

	public final Sprite getSlideFocus()
	{
		return slideFocus;
	}

	public final void setSlideFocus(Sprite slideFocus)
	{
		this.slideFocus = slideFocus;
	}

	public final Sprite getSlideExtra()
	{
		return slideExtra;
	}

	public final void setSlideExtra(Sprite slideExtra)
	{
		this.slideExtra = slideExtra;
	}

	protected void setVisiblePortion(int visiblePortion)
	{
		this.visiblePortion = visiblePortion;
	}

	protected int getVisiblePortion()
	{
		return visiblePortion;
	}

	@Override
	public final boolean addChangeListener(ChangeListener changeListener)
	{
		return super.addChangeListener(changeListener);
	}

	@Override
	public final boolean removeChangeListener(ChangeListener changeListener)
	{
		return super.removeChangeListener(changeListener);
	}

	/**
	 * The track and thumb. It computes its minimum thumb size for layout, draws the thumb and
	 * records where it drew it, and turns mouse positions back into a percent.
	 */
	class Slide extends Button
	{
		private Slider slider;
		/**
		 * Screen rectangle of the last drawn thumb, used by onMousePressed to see whether a press
		 * hit the thumb.
		 */
		private Area thumbArea;
		/**
		 * Minimum thumb size from the last updateMinViewport; the outer updatePosition reads it.
		 */
		final Size thumbSize;
		/**
		 * Offset of a scroll-bar press from the thumb centre, kept so the thumb does not jump
		 * under the cursor while dragged.
		 */
		private int pressOffsetX, pressOffsetY;

		public Slide()
		{
			slider = Slider.this;
			setStyle((String) null);
			setAutoPack(true);
			setFocusOwner(Slider.this);
			setSupportDrag(true);
			thumbArea = new Area();
			thumbSize = new Size();
		}

		@Override
		protected void renderGL(UI uiSource)
		{
			super.renderGL(uiSource);

			if (!RENDER_FOREGROUND)
				return;

			final Sprite slide = getCurrentSlide();
			final Sprite slideExtra = slider.slideExtra;
			if (slide == null)
				return;

			final SpriteRenderer sr = uiSource.getSpriteRenderer();

			// The extra sprite may need more room than the slide sprite, so the thumb grows to fit
			// it inside the slide's scale9 border.
			int slideWidth = slide.getWidth();
			int slideHeight = slide.getHeight();
			if (slideExtra != null)
			{
				slideWidth = MathFunc.max(slideWidth, slide.scale9.getWidth() + slideExtra.getWidth());
				slideHeight = MathFunc.max(slideHeight, slide.scale9.getHeight() + slideExtra.getHeight());
			}

			int vX, vY;
			vX = vY = 0;
			switch (slider.getOrientation())
			{
				default:
				case horizontal:
					vX = 1;
					vY = 0;
					break;
				case horizontalLeft:
					vX = -1;
					vY = 0;
					break;
				case vertical:
					vX = 0;
					vY = 1;
					break;
				case verticalDown:
					vX = 0;
					vY = -1;
					break;
			}

			final Viewport view = getViewportInternal();

			final int areaWidth = view.getWidth();
			final int areaHeight = view.getHeight();

			// The thumb never exceeds the area. For scroll bars, its length along the axis is at
			// least the visible share: area 200 with visiblePortion 20 of maxValue 100 gives at
			// least 40.
			int slideOnScreenWidth = MathFunc.min(slideWidth, areaWidth);
			int slideOnScreenHeight = MathFunc.min(slideHeight, areaHeight);
			if (slider.visiblePortion > 0)
			{
				final float visibleThumbSize = (float) slider.visiblePortion / slider.maxValue;
				slideOnScreenWidth = MathFunc.max(slideOnScreenWidth, (int) (MathFunc.abs(vX) * areaWidth * visibleThumbSize));
				slideOnScreenHeight = MathFunc.max(slideOnScreenHeight, (int) (MathFunc.abs(vY) * areaHeight * visibleThumbSize));
			}
			thumbArea.setSize(slideOnScreenWidth, slideOnScreenHeight);

			final int minX = view.getX() + vX * slideOnScreenWidth / 2;
			final int minY = view.getY() + vY * slideOnScreenWidth / 2;

			// Travel length: the area minus the thumb along the axis only, so the thumb stays
			// fully inside at percent 0 and 1.
			final int discreteAreaWidth = areaWidth + -MathFunc.abs(vX) * slideOnScreenWidth;
			final int discreteAreaHeight = areaHeight + -MathFunc.abs(vY) * slideOnScreenHeight;

			int sX, sY;
			sX = sY = 0;
			sX += vX * (int) (discreteAreaWidth * slider.percent);
			sY += vY * (int) (discreteAreaHeight * slider.percent);

			// For reversed orientations sX is negative, so adding the travel places the thumb at
			// travel * (1 - percent). Example: travel 160 and percent 0.25 give 40 from the start,
			// or 120 when reversed.
			final Orientation orientation = slider.getOrientation();
			if (orientation == Orientation.horizontalLeft)
				sX += discreteAreaWidth;
			else if (orientation == Orientation.verticalDown)
				sY += discreteAreaHeight;

			// The half-thumb terms here and in minX/minY cancel, leaving origin plus sX; the abs
			// terms centre the thumb across the other axis.
			final int finalX = minX + (sX - vX * slideOnScreenWidth / 2 + MathFunc.abs(vY) * MathFunc.max(0, Math.round((discreteAreaWidth - slideOnScreenWidth) / 2f)));
			final int finalY = minY + (sY - vY * slideOnScreenWidth / 2 + MathFunc.abs(vX) * MathFunc.max(0, Math.round((discreteAreaHeight - slideOnScreenHeight) / 2f)));
			thumbArea.setLocation(finalX, finalY);
			sr.renderSprite(finalX, finalY, slideOnScreenWidth, slideOnScreenHeight, slide, isEnabledHerited() ? 1f : getDisableFade());

			if (slideExtra != null)
			{
				final int extraWidth = slideExtra.getWidth();
				final int extraHeight = slideExtra.getHeight();
				sr.renderSprite(finalX + slideOnScreenWidth / 2 - extraWidth / 2, finalY + slideOnScreenHeight / 2 - extraHeight / 2, slideExtra.getWidth(), slideExtra.getHeight(), slideExtra, isEnabledHerited() ? 1f : getDisableFade());
			}
		}

		/**
		 * The focus sprite wins over the hover sprite, which wins over the base one; a state
		 * without a sprite falls back to the next.
		 */
		protected Sprite getCurrentSlide()
		{
			Sprite slide = slider.slide;
			if (hasFocus() && slider.slideFocus != null)
				slide = slider.slideFocus;
			else if (isOverOrMouseOver() && slider.slideOver != null)
				slide = slider.slideOver;
			return slide;
		}

		/**
		 * Along the axis, the minimum is twice the slide's scale9 borders plus the extra sprite's
		 * width; across it, the larger of those parts and the background's fixed border. The size
		 * is only claimed as a viewport minimum when both buttons are hidden, otherwise zero.
		 */
		@Override
		protected void updateMinViewport(Viewport v)
		{
			int minWidth, minHeight;
			minHeight = minWidth = 0;

			int autoMinWidth, autoMinHeight;
			autoMinHeight = autoMinWidth = 0;
			{
				Sprite background = getRefBackground();
				if (background != null)
				{
					if (isAutoPackWidth())
						autoMinWidth = background.getWidth() - background.scale9.getWidth();
					if (isAutoPackHeight())
						autoMinHeight = background.getHeight() - background.scale9.getHeight();
				}
			}

			final Sprite backgroundSlide = getCurrentSlide();
			final Sprite extraSlide = slider.slideExtra;

			if (slider.getOrientation().isHorizontal())
			{
				if (backgroundSlide != null)
				{
					minWidth += backgroundSlide.scale9.left + backgroundSlide.scale9.right;
					minHeight = MathFunc.max(0, backgroundSlide.scale9.bottom + backgroundSlide.scale9.top);
				}
				if (extraSlide != null)
				{
					minWidth += extraSlide.getWidth();
					minHeight = MathFunc.max(minHeight, extraSlide.scale9.getHeight());
				}

				minWidth <<= 1;
				minHeight = MathFunc.max(minHeight, autoMinHeight);
			}
			else
			{
				if (backgroundSlide != null)
				{
					minWidth = MathFunc.max(0, backgroundSlide.scale9.left + backgroundSlide.scale9.right);
					minHeight += backgroundSlide.scale9.bottom + backgroundSlide.scale9.top;
				}
				if (extraSlide != null)
				{
					minWidth = MathFunc.max(minWidth, extraSlide.scale9.getWidth());
					minHeight += extraSlide.getHeight();
				}

				minHeight <<= 1;
				minWidth = MathFunc.max(minWidth, autoMinWidth);
			}

			thumbSize.set(minWidth, minHeight);
			if (!slider.startButton.isVisible() && !slider.endButton.isVisible())
				v.set(0, 0, minWidth, minHeight);
			else
				v.set(0, 0, 0, 0);
		}

		@Override
		protected boolean onMouseReleased(UI uiSource, MouseEvent event)
		{
			final boolean used = super.onMouseReleased(uiSource, event);
			slider.dragging = false;
			return used;
		}

		/**
		 * A left click sets the value directly, but only once the slider has focus.
		 */
		@Override
		protected boolean onMouseClicked(UI uiSource, MouseEvent event)
		{
			final boolean used = super.onMouseClicked(uiSource, event);

			if (!slider.editable || !hasFocus())
				return used;

			// Left mouse button
			if (event.getButton() == 1)
			{
				dispatchMouseEvent(event);
				return true;
			}

			return used;
		}

		@Override
		protected void onMouseExited(UI uiSource, MouseEvent event)
		{
			super.onMouseExited(uiSource, event);

			if (!slider.editable)
				return;

			slider.dragging = false; // Stop dragging event even if the mouse has dragged outside of the widget area.
		}

		/**
		 * Only scroll bars keep a grab offset, and only when the press lands on the thumb. A press
		 * anywhere else zeroes it, so the next move centres the thumb on the cursor.
		 */
		@Override
		protected boolean onMousePressed(UI uiSource, MouseEvent event)
		{
			final boolean used = super.onMousePressed(uiSource, event);

			if (!slider.editable)
				return used;

			// Left mouse button
			if (event.getButton() == 1)
			{
				slider.dragging = true;

				final MouseEvent e = event;
				final Slide slide = this;
				boolean outside = true;
				if (slide.slider.scrollBar)
				{
					switch (slide.slider.getOrientation())
					{
						default:
						case horizontal:
						case horizontalLeft:
							{
								final int thumbWidth = slide.thumbArea.getWidth();
								final int minThumbX = slide.thumbArea.getX();
								final int middleThumbX = slide.thumbArea.getX() + thumbWidth / 2;
								final int maxThumbX = slide.thumbArea.getX() + thumbWidth;
								final int clickOnThumbX = e.getX();
								slide.pressOffsetX = clickOnThumbX - middleThumbX;
								outside = clickOnThumbX < minThumbX || clickOnThumbX > maxThumbX;
							}
							break;
						case vertical:
						case verticalDown:
							{
								final int thumbHeight = slide.thumbArea.getHeight();
								final int minThumbY = slide.thumbArea.getY();
								final int middleThumbY = slide.thumbArea.getY() + thumbHeight / 2;
								final int maxThumbY = slide.thumbArea.getY() + thumbHeight;
								final int clickOnThumbY = e.getY();
								slide.pressOffsetY = clickOnThumbY - middleThumbY;
								outside = clickOnThumbY < minThumbY || clickOnThumbY > maxThumbY;
							}
						break;
					}
				}
				if (outside)
				{
					slide.pressOffsetX = 0;
					slide.pressOffsetY = 0;
				}
			}

			return used;
		}

		@Override
		protected boolean onMouseDragged(UI uiSource, MouseEvent event)
		{
			final boolean used = super.onMouseDragged(uiSource, event);

			if (!slider.editable)
				return used;

			if (slider.dragging)
			{
				dispatchMouseEvent(event);
				return true;
			}

			return used;
		}

		/**
		 * Maps the cursor to a percent across the travel. Example: view x 0, width 200, thumb 40
		 * give middle 20 and span 160; a cursor at 100 with no offset gives 80 / 160 = 0.5, or 0.5
		 * after 1 - p when reversed. Nothing happens without a thumb sprite, since the thumb size
		 * would be unknown.
		 */
		private final void dispatchMouseEvent(MouseEvent event)
		{
			final Sprite slide = getCurrentSlide();
			if (slide == null)
				return;

			slider.valueAdjusting = true;
			float newPercent;
			int direction = 1;
			final Viewport view = getViewportInternal();
			switch (slider.getOrientation())
			{
				case horizontalLeft:
					direction = -1;
				default:
				case horizontal:
					{
						final int thumbWidth = thumbArea.getWidth();
						final int middleThumbX = view.getX() + thumbWidth / 2;
						final int span = view.getWidth() - thumbWidth;
						final int clickOnThumbX = event.getX();
						newPercent = (float) (clickOnThumbX - middleThumbX - pressOffsetX) / span;
					}
					break;
				case verticalDown:
					direction = -1;
				case vertical:
					{
						final int thumbHeight = thumbArea.getHeight();
						final int middleThumbY = view.getY() + thumbHeight / 2;
						final int span = view.getHeight() - thumbHeight;
						final int clickOnThumbY = event.getY();
						newPercent = (float) (clickOnThumbY - middleThumbY - pressOffsetY) / span;
					}
				break;
			}
			if (direction == -1)
				newPercent = 1f - newPercent;

			slider.applyPercent(MathFunc.clamp(newPercent, 0f, 1f));
			slider.valueAdjusting = false;
		}
	}

	/**
	 * Step arrow at either end: +1 or -1 times the step on each press and each press repeat. Keys
	 * do not trigger it, and focus goes to the slider.
	 */
	class SlideButton extends Button
	{
		private int direction;
		private Slider slider;

		public SlideButton(int direction)
		{
			super();
			slider = Slider.this;
			this.direction = direction;
			keyActionEnabled = false;
			setFocusOwner(Slider.this);
		}

		@Override
		protected boolean onMousePressed(UI uiSource, MouseEvent event)
		{
			final boolean used = super.onMousePressed(uiSource, event);
			// Left mouse button
			if (event.getButton() == 1)
				updatePosition();
			return used;
		}

		@Override
		protected void onMousePressedRepeat(MouseEvent event)
		{
			super.onMousePressedRepeat(event);
			// Left mouse button
			if (event.getButton() == 1)
				updatePosition();
		}

		/**
		 * This button's own stepping routine, separate from the slider's layout method of the same
		 * name; the value it sets is clamped by setValue.
		 */
		private final void updatePosition()
		{
			slider.valueAdjusting = true;
			slider.setValue(slider.getValue() + direction * slider.step);
			slider.valueAdjusting = false;
		}
	}
}

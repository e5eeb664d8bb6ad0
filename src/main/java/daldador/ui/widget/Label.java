/*
 * Label draws a text string on top of what Button renders. The text comes from any object through
 * its toString. On each update the resolved string is compared with the cached one; when it
 * differs, it is measured with the last font into textArea and a resize event is fired. renderGL
 * picks a color from the press, focus and hover states, places the measured text inside the
 * viewport with textAnchor and draws it clipped to the viewport. updateMinViewport reports the
 * larger of the background's inner size and the measured text size.
 */
package daldador.ui.widget;

import daldador.camera.Viewport;
import daldador.font.Anchor;
import daldador.font.IFont;
import daldador.font.TextArea;
import daldador.font.TextSize;
import daldador.io.ParserUtils;
import daldador.math.Area;
import daldador.math.Color4;
import daldador.math.MathFunc;
import daldador.math.Point;
import daldador.math.Size;
import daldador.ui.Sprite;
import daldador.ui.UI;

/**
 * Label.<br>
 */
public class Label extends Button
{
	protected static final String emptyString = "";
	private Object textObject = null;
	/**
	 * Last string that was measured into textArea; update compares the current text against it.
	 */
	private String text = emptyString;
	/**
	 * textAnchor places the whole text block inside the viewport, while lineAnchor chooses how the
	 * font's text size becomes textArea: BotLeft, or LineLeft for baseline alignment.
	 */
	private Anchor textAnchor = Anchor.BotLeft;
	private Anchor lineAnchor = Anchor.BotLeft;
	private final float[] color = new float[]
	{ 1f, 1f, 1f, 1f };
	/**
	 * A null state color means that state falls back to the base color.
	 */
	private float[] colorOver = null;
	private float[] colorFocus = null;
	private float[] colorPress = null;

	private final TextArea textArea;
	private boolean fitToContents;

	/**
	 * Scratch objects reused by renderGL, so drawing a label allocates nothing.
	 */
	private final Size textSize = new Size();
	private final Size viewportSize = new Size();
	private final Point textOffset = new Point();
	private final Area clipArea = new Area();
	private final TextSize textSizeInfo = new TextSize(0, 0, 0, 0);

	public Label()
	{
		super();
		setStyle("label-default");
		textArea = new TextArea(0, 0, 0, 0, 0, 0);
		fitToContents = true;
		fontName = "default";
	}

	public Label(final String text)
	{
		this();
		setTextObject(text);
	}

	@Override
	public void update(UI ui, long frameTime)
	{
		// Update content text width
		final String str = getText();
		// The resolved string is compared, not the object, so a text object whose toString changes
		// without a new setTextObject call is still remeasured.
		if (!this.text.equals(str))
		{
			this.text = str;
			updatePosition();
		}

		// Update others
		super.update(ui, frameTime);
	}

	@Override
	protected void onFontChanged()
	{
		super.onFontChanged();

		// Update position according to font metrics
		updatePosition();
	}

	private void updatePosition()
	{
		final Label _this = this;

		// Before any font has been resolved lastFont is null, and the area collapses to zero, so
		// the label adds no text size to its minimum viewport.
		final IFont font = lastFont;

		// ==== Computing textArea ===
		// Text is dependent of the way it is displayed
		// Update text position (as text size may have changed)
		if (font != null)
		{
			font.getTextSize(_this.textSizeInfo, _this.text, -1);
			_this.lineAnchor.getTextArea(_this.textArea, _this.textSizeInfo);
		}
		else
		{
			_this.textArea.setArea(0, 0, 0, 0);
		}

		// Propagate change on children
		notifyEvent(NotifyEvent.resizeSync);
	}

	@Override
	protected void renderGL(UI ui)
	{
		super.renderGL(ui);

		if (!RENDER_FOREGROUND) return;

		// Render text
		final IFont font = lastFont;
		final String txt = this.text;
		if (font == null || txt.length() <= 0) return;

		// Get internal text color
		float[] tcol = color;
		// Priority is press, then focus, then hover. For example, a focused label under the mouse
		// uses colorFocus when it is set, otherwise colorOver.
		if (isDownOrMouseDown() && colorPress != null)
		{
			tcol = colorPress;
		}
		else if (hasFocus() && colorFocus != null)
		{
			tcol = colorFocus;
		}
		else if (isOverOrMouseOver() && colorOver != null)
		{
			tcol = colorOver;
		}

		Viewport vp = getViewportInternal();
		final Area a_clipArea = this.clipArea;
		final Size a_textSize = this.textSize;
		final Size a_viewportSize = this.viewportSize;
		final Point a_textOffset = this.textOffset;
		a_clipArea.set(getViewport());
		textArea.getArea().getSize(a_textSize);
		vp.getSize(a_viewportSize);
		// The offset comes from the free space between the viewport and the text size. For
		// example, a 100x20 viewport and 40x10 text leave 60x10 to split according to the anchor.
		textAnchor.getCenteringOffset(a_textOffset, a_viewportSize, a_textSize);
		ui.getSpriteRenderer().renderText(font, txt, lineAnchor, vp.getX() + a_textOffset.getX(),
				vp.getY() + a_textOffset.getY(), a_clipArea, tcol, isEnabledHerited() ? 1f : getDisableFade());
	}

	@Override
	protected void updateMinViewport(Viewport dest)
	{
		// Apply computed size
		int w = 0;
		int h = 0;
		final Sprite refBg = getRefBackground();
		if (refBg != null)
		{
			// The background's size minus its scale9 size counts only on axes where auto-pack is
			// on; otherwise that axis starts at 0.
			if (isAutoPackWidth()) w = refBg.getWidth() - refBg.scale9.getWidth();
			if (isAutoPackHeight()) h = refBg.getHeight() - refBg.scale9.getHeight();
		}
		TextArea textArea = this.textArea;
		// With a background width of 30 and a text width of 50, the width is 50 when fitToContents
		// is set and 30 when it is not.
		dest.set(0, 0, (fitToContents) ? MathFunc.max(w, textArea.getWidth()) : w, (fitToContents) ? MathFunc.max(h,
				textArea.getHeight()) : h);
	}

	public final void setText(String text)
	{
		setTextObject(text);
	}

	public final String getText()
	{
		final Object textObject = getTextObject();
		return ((textObject != null) ? textObject.toString() : emptyString);
	}

	public final void setTextObject(Object textObject)
	{
		// Only a change fires a resize event. The text itself is remeasured later, in update, when
		// the resolved string differs.
		if (!ParserUtils.isObjectEquals(textObject, this.textObject))
		{
			this.textObject = textObject;
			notifyEventInUiThread(NotifyEvent.resizeSync);
		}
	}

	public final Object getTextObject()
	{
		return textObject;
	}

	public final void setAlignOnBaseLine(boolean align)
	{
		if (align != isAlignOnBaseLine())
		{
			// Switching the line anchor changes how the next updatePosition derives textArea from
			// the font metrics, which is why a resize event follows.
			lineAnchor = (align) ? Anchor.LineLeft : Anchor.BotLeft;
			notifyEventInUiThread(NotifyEvent.resizeSync);
		}
	}

	public final boolean isAlignOnBaseLine()
	{
		return (lineAnchor == Anchor.LineLeft) ? true : false;
	}

	public final void setTextAnchor(final Anchor anchor)
	{
		this.textAnchor = anchor;
	}

	public final Anchor getTextAnchor()
	{
		return textAnchor;
	}

	public final void setColor(final Color4 color)
	{
		// The components are copied into the fixed array, so an array obtained from getColor
		// reflects later setColor calls.
		this.color[0] = color.getR();
		this.color[1] = color.getG();
		this.color[2] = color.getB();
		this.color[3] = color.getA();
	}

	public final float[] getColor()
	{
		return color;
	}

	public final void setColorOver(final Color4 color)
	{
		if (color != null)
		{
			// A fresh array is made on each call, so an array returned earlier by getColorOver
			// keeps the old values.
			this.colorOver = new float[]
			{ color.getR(), color.getG(), color.getB(), color.getA() };
		}
		else
		{
			this.colorOver = null;
		}
	}

	public final float[] getColorOver()
	{
		return colorOver;
	}

	public final void setColorFocus(final Color4 color)
	{
		if (color != null)
		{
			//WARNING: Object creation
			this.colorFocus = new float[]
			{ color.getR(), color.getG(), color.getB(), color.getA() };
		}
		else
		{
			this.colorFocus = null;
		}
	}

	public final float[] getColorFocus()
	{
		return colorFocus;
	}

	public final void setColorPress(final Color4 color)
	{
		if (color != null)
		{
			this.colorPress = new float[]
			{ color.getR(), color.getG(), color.getB(), color.getA() };
		}
		else
		{
			this.colorPress = null;
		}
	}

	public final float[] getColorPress()
	{
		return colorPress;
	}

	public final void setFitToContents(boolean fitToContents)
	{
		if (this.fitToContents != fitToContents)
		{
			this.fitToContents = fitToContents;
			notifyEventInUiThread(NotifyEvent.resizeSync);
		}
	}

	public final boolean isFitToContents()
	{
		return fitToContents;
	}

	public void setFontName(String fontName)
	{
		if (!ParserUtils.isObjectEquals(this.fontName, fontName))
		{
			this.fontName = fontName;
			this.fontChangeId = 0;
		}
	}

	public final String getFontName()
	{
		return fontName;
	}
}

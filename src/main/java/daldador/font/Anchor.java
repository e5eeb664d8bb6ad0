/*
 * Computes integer offsets that place a box or text block relative to an anchor point.
 * getCenteringOffset places a size inside a larger box. getPositioningOffset and getTextOffset
 * both go through computeAnchorOffset; the text variant also passes the TextSize baseline metrics.
 * getTextArea combines the text offset with the TextSize metrics into a TextArea. The arithmetic
 * treats y as increasing upward.
 */
package daldador.font;

import daldador.math.Point;
import daldador.math.Size;

public enum Anchor
{
	TopLeft(), TopCenter(), TopRight(), Left(), Center(), Right(), BaseLeft(), BaseCenter(), BaseRight(), BotLeft(), BotCenter(), BotRight(), LineLeft(), LineCenter(), LineRight();

	public final boolean isTopAlign()
	{
		return this == TopLeft || this == TopCenter || this == TopRight;
	}
	public final boolean isBotAlign()
	{
		return this == BotLeft || this == BotCenter || this == BotRight;
	}
	/**
	 * Only the left anchors of the top, middle and bottom rows count, so BaseLeft and LineLeft
	 * return false.
	 */
	public final boolean isLeftAlign()
	{
		return this == BotLeft || this == Left || this == TopLeft;
	}
	public final boolean isRightAlign()
	{
		return this == BotRight || this == Right || this == TopRight;
	}

	/**
	 * Example: a 100x40 box and a 60x20 size give spaces of 40 and 20, so Center yields (20, 10).
	 * A size larger than the box gives negative offsets, and division truncates toward zero.
	 */
	public final void getCenteringOffset(final Point dst, final Size boxSize, final Size size)
	{
		int xSpace = boxSize.getWidth() - size.getWidth();
		int ySpace = boxSize.getHeight() - size.getHeight();

		switch(this)
		{
			case TopLeft:
				dst.set(0, ySpace);
			break;
			case TopCenter:
				dst.set(xSpace / 2, ySpace);
			break;
			case TopRight:
				dst.set(xSpace, ySpace);
			break;

			case Left:
				dst.set(0, ySpace / 2);
			break;
			case Center:
				dst.set(xSpace / 2, ySpace / 2);
			break;
			case Right:
				dst.set(xSpace, ySpace / 2);
			break;

			// Without baseline metrics, the base, bottom and line anchors share y 0.
			case BaseLeft:
			case BotLeft:
			case LineLeft:
				dst.set(0, 0);
			break;
			case BaseCenter:
			case BotCenter:
			case LineCenter:
				dst.set(xSpace / 2, 0);
			break;
			case BaseRight:
			case BotRight:
			case LineRight:
				dst.set(xSpace, 0);
			break;
		}
	}

	public final void getPositioningOffset(final Point dst, final Size size)
	{
		computeAnchorOffset(dst, size, 0, 0);
	}
	protected final void getTextOffset(final Point dst, final TextSize size)
	{
		computeAnchorOffset(dst, size.getSize(), size.getHeightUnderBaseLine(), size.getLineToBaseLine());
	}
	/**
	 * Example: w 80, h 30, heightUnderBaseLine 6. Center gives (-40, -15 + 6) = (-40, -9), and
	 * BotLeft gives (0, 6).
	 */
	private final void computeAnchorOffset(final Point dst, final Size size, final int heightUnderBaseLine, final int lineToBaseLine)
	{
		int w = size.getWidth(), h = size.getHeight();

		switch(this)
		{
			case TopLeft:
				dst.set(0, -h + heightUnderBaseLine);
			break;
			case TopCenter:
				dst.set(-w / 2, -h + heightUnderBaseLine);
			break;
			case TopRight:
				dst.set(-w, -h + heightUnderBaseLine);
			break;

			case Left:
				dst.set(0, -h / 2 + heightUnderBaseLine);
			break;
			case Center:
				dst.set(-w / 2, -h / 2 + heightUnderBaseLine);
			break;
			case Right:
				dst.set(-w, -h / 2 + heightUnderBaseLine);
			break;

			case BaseLeft:
				dst.set(0, 0);
			break;
			case BaseCenter:
				dst.set(-w / 2, 0);
			break;
			case BaseRight:
				dst.set(-w, 0);
			break;

			case BotLeft:
				dst.set(0, heightUnderBaseLine);
			break;
			case BotCenter:
				dst.set(-w / 2, heightUnderBaseLine);
			break;
			case BotRight:
				dst.set(-w, heightUnderBaseLine);
			break;

			// Line anchors use lineToBaseLine directly, with no dependence on the height.
			case LineLeft:
				dst.set(0, lineToBaseLine);
			break;
			case LineCenter:
				dst.set(-w / 2, lineToBaseLine);
			break;
			case LineRight:
				dst.set(-w, lineToBaseLine);
			break;
		}
	}

	/**
	 * Allocates a fresh Point on each call. The area takes its position from the anchor offset and
	 * its sizes unchanged from textSize.
	 */
	public final void getTextArea(final TextArea dst, final TextSize textSize)
	{
		Point offset = new Point();
		getTextOffset(offset, textSize);
		dst.set(offset.getX(), offset.getY(), textSize.getWidth(), textSize.getHeight(), textSize.getHeightUnderBaseLine(), textSize.getLineToBaseLine());
	}
}

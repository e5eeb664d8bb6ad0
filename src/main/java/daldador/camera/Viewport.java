package daldador.camera;

import daldador.math.MathFunc;
import daldador.math.Point;
import daldador.math.Size;

public class Viewport
{
	/** @see #getX() */
	protected int x;
	/** @see #getY() */
	protected int y;
	/** @see #getWidth() */
	protected int width;
	/** @see #getHeight() */
	protected int height;


	public Viewport()
	{
		this(0, 0, 0, 0);
	}

	public Viewport(int x, int y, int width, int height)
	{
		set(x, y, width, height);
	}

	public final Viewport set(Viewport clone)
	{
		set(clone.x, clone.y, clone.width, clone.height);
		return this;
	}

	public final Viewport set(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		return this;
	}

	/**
	 * Set bounds using specific points on the X and Y axes.
	 * @param x1 Left edge of the viewport.
	 * @param x2 Right edge of the viewport.
	 * @param y1 Top edge of the viewport.
	 * @param y2 Bottom edge of the viewport.
	 * @return Itself. Useful for chaining.
	 * @see #setLocation(int, int)
	 * @see #setSize(int, int)
	 */
	public final Viewport setPoints(int x1, int x2, int y1, int y2)
	{
		// Arguments go x1, x2, y1, y2, not as corner pairs. Nothing orders them, so x2 below x1
		// gives a negative width.
		this.x = x1;
		this.y = y1;
		this.width = x2 - x1;
		this.height = y2 - y1;
		return this;
	}


	// basic methods

	/** @return Deep copy. */
	@Override
	public Viewport clone()
	{
		// Always a plain Viewport, whatever the runtime class.
		return new Viewport(this.x, this.y, this.width, this.height);
	}

	/** @return Returns a displayable representation of this object. */
	@Override
	public final String toString()
	{
		return String.format("%s=(%d,%d,%d,%d)", getClass().getSimpleName(),
				this.x, this.y, this.width, this.height);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		// Exact class match, so a subclass instance never equals a plain Viewport with the same
		// bounds.
		if (obj != null && this.getClass() == obj.getClass())
		{
			final Viewport that = (Viewport)obj;
			return (
			  (that.x == this.x)
			  && (that.y == this.y)
			  && (that.width == this.width)
			  && (that.height == this.height));
		}
		return false;
	}

	@Override
	public final int hashCode()
	{
		// Accumulates in a long, then folds the high half into the low half before narrowing to
		// int.
		long hash = 1;
		hash = hash * 31 + this.x;
		hash = hash * 31 + this.y;
		hash = hash * 31 + this.width;
		hash = hash * 31 + this.height;
		return (int)(hash ^ (hash >> 32));
	}


	// accessors

	/** @return X coordinate of the top-left corner of the viewport. */
	public final int getX()
	{
		return this.x;
	}

	/**
	 * Modifies the X coordinate of the top-left corner of the viewport.
	 * @param x X offset of the top-left corner.
	 */
	public final void setX(int x)
	{
		this.x = x;
	}

	/** @return X coordinate of the bottom-right corner of the viewport. */
	public final int getX2()
	{
		return this.x + this.width;
	}

	/** @return Y coordinate of the top-left corner of the viewport. */
	public final int getY()
	{
		return this.y;
	}

	/**
	 * Modifies the Y coordinate of the top-left corner of the viewport.
	 * @param y Y offset of the top-left corner.
	 */
	public final void setY(int y)
	{
		this.y = y;
	}

	/** @return Y coordinate of the bottom-right corner of the viewport. */
	public final int getY2()
	{
		return this.y + this.height;
	}

	/** @return Width of the viewport. */
	public final int getWidth()
	{
		return this.width;
	}

	/**
	 * Modifies the width of the viewport.
	 * @param width Width of the viewport.
	 */
	public final void setWidth(int width)
	{
		this.width = width;
	}

	/** @return Height of the viewport. */
	public final int getHeight()
	{
		return this.height;
	}

	/**
	 * Modifies the height of the viewport.
	 * @param height Height of the viewport.
	 */
	public final void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * Parameters in pixels.
	 * @param x Left of the viewport.
	 * @param y Top of the viewport.
	 * @see #setSize(int, int)
	 * @see #setPoints(int, int, int, int)
	 */
	public final void setLocation(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Parameters in pixels.
	 * @param width Width of the viewport.
	 * @param height Height of the viewport.
	 * @see #setLocation(int, int)
	 * @see #setPoints(int, int, int, int)
	 */
	public final void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	/** @return Top-left coordinates of the viewport. */
	public final Point getLocation(Point dest)
	{
		// Fills and returns the caller's object, so nothing is allocated; dest must not be null.
		dest.set(this.x, this.y);
		return dest;
	}

	/** @return Width and height of the viewport. */
	public final Size getSize(Size dest)
	{
		dest.set(this.width, this.height);
		return dest;
	}

	/**
	 * @return Screen aspect ratio of the viewport. Used for calculating perspective projection matrices, and such. Aspect ratio is equal to {@link #getWidth()} / {@link #getHeight()}.
	 */
	public final float getRatio()
	{
		// 800 by 600 gives about 1.333. A zero height yields infinity, or NaN when the width is
		// also zero, rather than throwing.
		return ((float)this.width / (float)this.height);
	}


	/**
	 * Generates the rectangle that surrounds the given rectangles. An empty viewport is ignored.
	 * @param vp1 Source viewport 1.
	 * @param vp2 Source viewport 2.
	 */
	public final void concatenate(Viewport vp1, Viewport vp2)
	{
		// Empty means zero area; negative sizes are not empty. When both are empty, vp1 is copied.
		if ((vp2.width * vp2.height) == 0)
		{
			this.set(vp1);
			return;
		}
		if ((vp1.width * vp1.height) == 0)
		{
			this.set(vp2);
			return;
		}

		// Everything is read into locals before any field is written, so this may be vp1 or vp2.
		// (0,0,10,10) and (5,5,10,10) give (0,0,15,15).
		int x1 = MathFunc.min(vp1.x, vp2.x);
		int x2 = MathFunc.max(vp1.x + vp1.width, vp2.x + vp2.width);

		int y1 = MathFunc.min(vp1.y, vp2.y);
		int y2 = MathFunc.max(vp1.y + vp1.height, vp2.y + vp2.height);

		this.x = x1;
		this.y = y1;
		this.width = x2 - x1;
		this.height = y2 - y1;
	}


	/**
	 * Calculate the intersection of two viewports. This viewport will be modified to represent the overlap between itself and another.
	 * @param other Intersecting viewport.
	 * @return Will be false if the intersection contains at least one null dimension.
	 */
	public final boolean intersection(Viewport other)
	{
		int x1 = MathFunc.max(this.x, other.x);
		int y1 = MathFunc.max(this.y, other.y);
		int x2 = MathFunc.min(this.x + this.width, other.x + other.width);
		int y2 = MathFunc.min(this.y + this.height, other.y + other.height);

		// Fields are overwritten even without overlap, leaving a zero or negative size.
		// (0,0,10,10) with (5,5,10,10) leaves (5,5,5,5); edges that only touch give width 0 and
		// false.
		this.x = x1;
		this.y = y1;
		this.width = x2 - x1;
		this.height = y2 - y1;

		return (this.width > 0) && (this.height > 0);
	}


	// collision

	/** @see #intersection(Viewport) */
	public final boolean intersectWith(Viewport other)
	{
		// Comparisons are strict, so rectangles sharing only an edge count as intersecting here,
		// while intersection returns false for them.
		return !(
		  (this.x > (other.x + other.width))
		  || ((this.x + this.width) < other.x)
		  || (this.y > (other.y + other.height))
		  || ((this.y + this.height) < other.y)
		);
	}

	/**
	 * @param other Fitting viewport.
	 * @return True if this viewport is fully included within the other.
	 */
	public final boolean isIncludedIn(Viewport other)
	{
		// Shared edges still count as included, so a viewport is included in itself.
		return !(
		  (this.x < other.x)
		  || ((this.x + this.width) > (other.x + other.width))
		  || (this.y < other.y)
		  || ((this.y + this.height) > (other.y + other.height))
		);
	}


	// edit

	/** Moves the viewport by a relative amount. */
	public final void translate(Point p)
	{
		this.translate(p.getX(), p.getY());
	}

	/** @see #translate(Point) */
	public final void translate(int x, int y)
	{
		this.x += x;
		this.y += y;
	}

	/**
	 * Uses linear interpolation to adjust this vector.
	 * Equiv to: a + t * (b - a).
	 * Call with values between 0 and 1 for a smooth transition from a to b
	 * @param a The first element.
	 * @param b The second element.
	 * @param t The interpolation factor, typically between 0 and 1.
	 */
	public final void interpolate(Viewport a, Viewport b, float t)
	{
		x = MathFunc.interpolate(a.x, b.x, t);
		y = MathFunc.interpolate(a.y, b.y, t);
		width = MathFunc.interpolate(a.width, b.width, t);
		height = MathFunc.interpolate(a.height, b.height, t);
	}

	/**
	 * Fills a rectangle that extends this one by the given margins.
	 * @param dest Object to assign values to.
	 * @param bottom Margin added below the bottom edge.
	 * @param left Margin added left of the left edge.
	 * @param top Margin added above the top edge.
	 * @param right Margin added right of the right edge.
	 * @return The given destination.
	 */
	public final Viewport withInset(Viewport dest, int bottom, int left, int top, int right)
	{
		// Margins come bottom, left, top, right. (10,10,100,50) with every margin 5 gives
		// (5,5,110,60); negative margins shrink it.
		dest.set(this.x - left, this.y - top, this.width + left + right, this.height + top + bottom);
		return dest;
	}
}

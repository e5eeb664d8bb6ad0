package daldador.ui.widget;

/**
 * Border widths of a widget, or the fixed borders of a scale-9 sprite, in pixels.
 */
public final class Insets
{
	public int top, left, bottom, right;

	public Insets()
	{
	}

	public Insets(int top, int left, int bottom, int right)
	{
		set(top, left, bottom, right);
	}

	public final void set(int top, int left, int bottom, int right)
	{
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	public final int getWidth()
	{
		return left + right;
	}

	public final int getHeight()
	{
		return top + bottom;
	}

	public final boolean isEmpty()
	{
		return top == 0 && left == 0 && bottom == 0 && right == 0;
	}
}

/*
 * Lists four single-line directions, grouped by isHorizontal and isVertical into two axes.
 */
package daldador.ui.widget;

public enum Orientation
{
	horizontal,
	horizontalLeft,
	vertical,
	verticalDown;
	
	public final boolean isHorizontal(){return this == horizontal || this == horizontalLeft;}
	public final boolean isVertical(){return this == vertical || this == verticalDown;}
}

/*
 * A Slider constructed with true that exposes the visible-portion getter and setter as final
 * public methods.
 */
package daldador.ui.widget;

public class ScrollBar extends Slider
{
	public ScrollBar()
	{ super(true); }
	
	public final void setVisiblePortion(int value)
    { super.setVisiblePortion(value); }
    
	public final int getVisiblePortion()
    { return super.getVisiblePortion(); }
}

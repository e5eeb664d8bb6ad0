/*
 * Places a panel's widgets in one row or one column by overwriting each non-null widget's grid
 * cell from its slot index, then hands off to the grid layout. Both resolve paths rewrite the
 * cells first, so the grid sees positions matching the current order and orientation.
 */
package daldador.ui.widget;

import daldador.camera.Viewport;

public final class LinearLayout extends GridLayout
{
	private Orientation orientation;
	public LinearLayout()
	{
		this(Orientation.horizontal);
	}
	public LinearLayout(Orientation orientation)
	{
		super();
		this.orientation = orientation;
	}
	@Override
	public final void resolve(Panel panel)
	{
		layoutWidgets(panel);
		super.resolve(panel);
	}
	@Override
	public final void resolveMinViewport(Panel panel, Viewport mcv)
	{
		layoutWidgets(panel);
		super.resolveMinViewport(panel, mcv);
	}
	
	private final void layoutWidgets(Panel panel)
	{
		int numWidgets = panel.getNumWidgets();
		Widget wg;
		Constraint c;
		for(int i = 0; i < numWidgets; i++)
		{
			if(null != (wg = panel.getWidget(i)))
			{
				c = wg.getConstraint();
				switch(orientation)
				{
					case horizontal:
						c.gridX = i;
						c.gridY = 0;
					break;
					case horizontalLeft:
						// Reversed orders mirror the index: with 3 slots, slot 0 gets column 2 and
						// slot 2 gets column 0. Null slots are skipped but still use up an index.
						c.gridX = numWidgets - 1 - i;
						c.gridY = 0;
					break;
					case vertical:
						c.gridX = 0;
						c.gridY = i;
					break;
					case verticalDown:
						c.gridX = 0;
						c.gridY = numWidgets - 1 - i;
					break;
				}
			}
		}
	}
	
	public final void setOrientation(Orientation orientation){this.orientation = orientation;}
	public final Orientation getOrientation(){return orientation;}
}

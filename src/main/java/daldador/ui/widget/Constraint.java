package daldador.ui.widget;

import daldador.font.Anchor;
import daldador.math.MathFunc;

/**
 * Represent constraints for customs layouts.
 */
public final class Constraint
{
	/**
	 * Instance with default values.
	 */
	public Constraint()
	{
		// Defaults are cell (0,0), a 1x1 span, no extra weight, no fill, anchored bottom-left.
		this(0, 0, 1, 1, 0, 0, false, false, Anchor.BotLeft);
	}
	
	/**
	 * @param gridX : object's position in grid (x)
	 * @param gridY : object's position in grid (y)
	 * @param gridWidth : number of case the object took on the grid (width)
	 * @param gridHeight : number of case the object took on the grid (height)
	 * @param weightX : extra place given in width to the object
	 * @param weightY : extra place given in height to the object
	 * @param fillWidth : true -> the object is resized horizontally
	 * @param fillHeight : true -> the object is resized vertically
	 * @param anchor : where the object should be placed in the grid.
	 */
	public Constraint(int gridX, int gridY, int gridWidth, int gridHeight, int weightX, int weightY, boolean fillWidth, boolean fillHeight, Anchor anchor)
	{
		set(gridX, gridY, gridWidth, gridHeight, weightX, weightY, fillWidth, fillHeight, anchor);
	}
	
	/**
	 * @param gridX : object's position in grid (x)
	 * @param gridY : object's position in grid (y)
	 * @param gridWidth : number of case the object took on the grid (width)
	 * @param gridHeight : number of case the object took on the grid (height)
	 * @param weightX : extra place given in width to the object
	 * @param weightY : extra place given in height to the object
	 * @param fillWidth : true -> the object is resized horizontally
	 * @param fillHeight :true -> the object is resized vertically
	 * @param anchor : where the object should be placed in the grid.
	 */
	public final void set(int gridX, int gridY, int gridWidth, int gridHeight, int weightX, int weightY, boolean fillWidth, boolean fillHeight, Anchor anchor)
	{
		setGrid(gridX, gridY);
		// A span is never below one cell, so 0 or -3 becomes 1. The grid position and the weights
		// are stored unclamped.
		this.gridWidth = MathFunc.max(1, gridWidth);
		this.gridHeight = MathFunc.max(1, gridHeight);
		this.weightX = weightX;
		this.weightY = weightY;
		this.fillWidth = fillWidth;
		this.fillHeight = fillHeight;
		this.anchor = anchor;
	}
	
	/**
	 * @param gridX : object's position in grid (x)
	 * @param gridY : object's position in grid (y)
	 */
	
	public final void setGrid(int gridX, int gridY)
	{
		// Moves the cell only; the span, weights, fill and anchor keep their values.
		this.gridX = gridX;
		this.gridY = gridY;
	}
	
	/**
	 * Public fields. Writing them directly, as ComboBox does, bypasses the span clamp in set.
	 */
	public int gridX;
	public int gridY;
	public int gridWidth;
	public int gridHeight;
	public int weightX;
	public int weightY;
	public boolean fillWidth;
	public boolean fillHeight;
	public Anchor anchor;
}

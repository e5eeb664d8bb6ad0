package daldador.ui.widget;

import daldador.camera.Viewport;
import daldador.math.MathFunc;
import daldador.math.Point;
import daldador.math.Size;

/**
 * <br>
 * ============== <br>
 * This layout build grid widgets layout <br>
 * Each visible widget is placed in the cells given by its constraint (gridX, gridY, gridWidth, gridHeight). <br>
 * Remaining space is shared between columns and rows according to the constraint weights. <br>
 */
public class GridLayout implements ILayout
{
	/**
	 * Scratch objects shared by every instance and every call. Their values only mean something
	 * inside a single resolve or resolveMinViewport call.
	 */
	private static final Point centerOffset = new Point();
	private static final Size contentSize = new Size();
	private static final Size cellSize = new Size();
	private static final Point cellOffset = new Point();
	private static final Size gridSize = new Size();
	private static final Size zeroSize = new Size();

	/**
	 * Capacity of the column and row arrays below; -1 forces allocation on the first call. The
	 * arrays only grow, so entries past the current grid size hold old values, but they are never
	 * read.
	 */
	private static int colCapacity = -1;
	private static int rowCapacity = -1;

	private static int[] colWidths = null; // [x index]
	private static int[] rowHeights = null; // [y index]
	private static int[] colMaxWidths = null; // [x index]
	private static int[] rowMaxHeights = null; // [y index]
	private static float[] colWeights = null; // [x index]
	private static float[] rowWeights = null; // [y index]
	private static int[] colOffsets = null; // [x index]
	private static int[] rowOffsets = null; // [y index]

	/**
	 * Prepares col columns and row rows. Large enough arrays are reused with their first entries
	 * zeroed; otherwise new zero-filled arrays are allocated. Offsets are not cleared because
	 * resolve writes each used offset before reading it.
	 */
	private static void resetBuffers(int col, int row)
	{
		if (colCapacity >= col)
		{
			for (int i = 0; i < col; i++)
			{
				colWidths[i] = 0;
				colMaxWidths[i] = 0;
				colWeights[i] = 0f;
			}
		}
		else
		{
			colWidths = new int[col];
			colMaxWidths = new int[col];
			colWeights = new float[col];
			colOffsets = new int[col];

			colCapacity = col;
		}

		if (rowCapacity < row)
		{
			rowHeights = new int[row];
			rowMaxHeights = new int[row];
			rowWeights = new float[row];
			rowOffsets = new int[row];

			rowCapacity = row;
		}
		else
		{
			for (int i = 0; i < row; i++)
			{
				rowHeights[i] = 0;
				rowMaxHeights[i] = 0;
				rowWeights[i] = 0f;
			}
		}
	}

	@Override
	public void resolve(Panel panel)
	{
		synchronized (panel)
		{
			int n = panel.getNumWidgets();

			// Remove margin from viewport sizes
			int viewportBorderWidth = panel.getViewportBorderWidth();
			int viewportBorderHeight = panel.getViewportBorderHeight();
			// Clamped at 0, and 0 later means no clipping, so a max size not above the border does
			// not limit the layout.
			int maxLayoutWidth = MathFunc.max(panel.getMaxWidth() - viewportBorderWidth, 0);
			int maxLayoutHeight = MathFunc.max(panel.getMaxHeight() - viewportBorderHeight, 0);

			// Resolve layout
			int rs_layoutWidth = 0;
			int rs_minLayoutWidth = 0;
			int rs_layoutHeight = 0;
			int rs_minLayoutHeight = 0;

			int rs_width;
			int rs_height;

			// Target size is the larger of preferred and current on-screen size, minus the border.
			// Leftover against it feeds the weighted columns and rows.
			if (n > 0)
			{
				// Set preferred size
				rs_width = MathFunc.max(panel.getPreferredWidthWidget(), panel.getWidthOnScreen())
						- viewportBorderWidth;
				rs_height = MathFunc.max(panel.getPreferredHeightWidget(), panel.getHeightOnScreen())
						- viewportBorderHeight;

				Widget widget;
				Constraint constraint;

				int rs_max_capacity = 0;
				int rs_minGridX = Integer.MAX_VALUE;
				int rs_maxGridX = -Integer.MAX_VALUE;
				int rs_minWidthSpan = Integer.MAX_VALUE;
				int rs_maxWidthSpan = -Integer.MAX_VALUE;

				int rs_minGridY = Integer.MAX_VALUE;
				int rs_maxGridY = -Integer.MAX_VALUE;
				int rs_minHeightSpan = Integer.MAX_VALUE;
				int rs_maxHeightSpan = -Integer.MAX_VALUE;

				int i;
				// Analysis widgets to find layout grid size
				for (i = 0; i < n; i++)
				{
					widget = panel.getWidget(i);
					if (widget != null && widget.isVisibleHerited())
					{
						constraint = widget.getConstraint();

						rs_max_capacity++;

						int x = constraint.gridX;
						int y = constraint.gridY;
						rs_minGridX = MathFunc.min(rs_minGridX, x);
						rs_maxGridX = MathFunc.max(rs_maxGridX, x + constraint.gridWidth - 1);
						rs_minWidthSpan = MathFunc.min(rs_minWidthSpan, constraint.gridWidth);
						rs_maxWidthSpan = MathFunc.max(rs_maxWidthSpan, constraint.gridWidth);
						rs_minGridY = MathFunc.min(rs_minGridY, y);
						rs_maxGridY = MathFunc.max(rs_maxGridY, y + constraint.gridHeight - 1);
						rs_minHeightSpan = MathFunc.min(rs_minHeightSpan, constraint.gridHeight);
						rs_maxHeightSpan = MathFunc.max(rs_maxHeightSpan, constraint.gridHeight);
					}
				}

				// The grid is indexed from the smallest used cell. Widgets at gridX 2 (width 1)
				// and gridX 3 (width 2) give minGridX 2 and maxGridX 4, so 3 columns indexed by
				// gridX - 2. With no visible widget, nothing is placed and the layout size stays
				// 0.
				if (rs_max_capacity > 0)
				{
					// Resolve widths

					// Reset buffers
					resetBuffers(rs_maxGridX - rs_minGridX + 1, rs_maxGridY - rs_minGridY + 1);

					int x, y;
					int j;
					int sx, wx, wgw, pw, mw, w, maxw;
					float sw, cweight;
					// For each span, columns grow up to the widget preferred width:
					// - if columns have no weight (sw == 0), the width is split equally.
					// - if there is remaining space (w > 0) and columns have weight (sw != 0) extand columns.
					for (i = rs_minWidthSpan; i <= rs_maxWidthSpan; i++)
					{
						// Resolve cells with the current span
						for (j = 0; j < n; j++)
						{
							widget = panel.getWidget(j);
							if (widget != null && widget.isVisibleHerited())
							{
								constraint = widget.getConstraint();
								// Widgets are handled in increasing span order. Single-cell
								// widgets size their columns first, and a wider widget only adds
								// what its columns still lack.
								if (constraint.gridWidth != i) continue;

								// w = resting width
								// sw = sum of weights
								sx = constraint.gridX - rs_minGridX;
								wx = constraint.weightX;
								wgw = constraint.gridWidth;

								pw = widget.getPreferredWidthWidget();
								mw = widget.getMaxWidth();

								w = pw;
								sw = 0f;
								for (x = 0; x < wgw; x++)
								{
									// w ends as the preferred width not yet covered by the spanned
									// columns; when w <= 0 these columns are left unchanged.
									w -= colWidths[x + sx];
									sw += colWeights[x + sx];
								}

								maxw = pw / wgw;
								// The rest of the equal split goes to the first column: pw 101
								// over 2 columns gives 51 and 50.
								int rw = pw - maxw * wgw;
								for (x = 0; x < wgw; x++)
								{
									// Resolve widths
									if (w > 0)
									{
										// sw is the weight already recorded on these columns. In
										// the smallest-span pass it only includes widgets earlier
										// in panel order, so the first widget in a column always
										// takes the equal split.
										if (sw == 0f)
										{
											// Widget has no weight
											// All columns receive the same part
											colWidths[x + sx] = MathFunc.max(colWidths[x + sx],
													maxw + ((x == 0) ? rw : 0));
											// Only this branch records a cap. Later steps apply it
											// only when it is above 0.
											colMaxWidths[x + sx] = mw;
										}
										else
										{
											// Widget weight is not null
											// divide remain parts according to each column weights
											colWidths[x + sx] += (int) (w * colWeights[x + sx] / sw);
											colWidths[x + sx] = MathFunc.max(colWidths[x + sx], mw);
										}
									}

									// Resolve weights
									// Accepted only for the smallest span
									if (i == rs_minWidthSpan)
									{
										// A widget weight is spread over its columns: weightX 2
										// over 2 columns gives 1.0 each, and a column keeps the
										// largest share seen. Weights of wider spans are ignored.
										cweight = (float) wx / (float) wgw;
										colWeights[x + sx] = MathFunc.max(colWeights[x + sx], cweight);
									}
								}
							}
						}
					}

					// Same algorithm as the columns above, applied to rows with gridY, gridHeight,
					// weightY and heights.
					for (i = rs_minHeightSpan; i <= rs_maxHeightSpan; i++)
					{
						// Resolve cells with the current span
						for (j = 0; j < n; j++)
						{
							widget = panel.getWidget(j);
							if (widget != null && widget.isVisibleHerited())
							{
								constraint = widget.getConstraint();
								if (constraint.gridHeight != i) continue;

								// w = resting height
								// sw = sum of weights
								sx = constraint.gridY - rs_minGridY;
								wx = constraint.weightY;
								wgw = constraint.gridHeight;

								pw = widget.getPreferredHeightWidget();
								mw = widget.getMaxHeight();

								w = pw;
								sw = 0f;
								for (x = 0; x < wgw; x++)
								{
									w -= rowHeights[x + sx];
									sw += rowWeights[x + sx];
								}

								maxw = pw / wgw;
								int rw = pw - maxw * wgw;
								for (x = 0; x < wgw; x++)
								{
									// Resolve heights
									if (w > 0)
									{
										if (sw == 0f)
										{
											// Widget has no weight
											// All rows receive the same part
											rowHeights[x + sx] = MathFunc.max(rowHeights[x + sx], maxw
													+ ((x == 0) ? rw : 0));
											rowMaxHeights[x + sx] = mw;
										}
										else
										{
											// Widget weight is not null
											// divide remain parts according to each row weights
											rowHeights[x + sx] += (int) (w * rowWeights[x + sx] / sw);
											rowHeights[x + sx] = MathFunc.max(rowHeights[x + sx], mw);
										}
									}

									// Resolve weights
									// Accepted only for the smallest span
									if (i == rs_minHeightSpan)
									{
										cweight = (float) wx / (float) wgw;
										rowWeights[x + sx] = MathFunc.max(rowWeights[x + sx], cweight);
									}
								}
							}
						}
					}

					float sumWColsWeights = 0f;
					// Resolve layout
					for (i = 0; i < rs_maxGridX - rs_minGridX + 1; i++)
					{
						rs_minLayoutWidth += colWidths[i];
						sumWColsWeights += colWeights[i];
					}
					// Update remaining width
					w = rs_width - rs_minLayoutWidth;
					// Only weighted columns share the leftover w, which is negative when the
					// target is smaller than the columns need, so they shrink. Without weights or
					// leftover, all of w stays for anchoring.
					if (!(sumWColsWeights == 0f || w == 0))
					{
						int currentRW = 0;
						for (i = 0; i < rs_maxGridX - rs_minGridX + 1; i++)
						{
							// Proportional share, truncated: w 10 over weights 1, 1, 1 gives 3
							// each and leaves 1. A positive cap limits the column, and the excess
							// stays in w.
							maxw = (int) ((w * colWeights[i]) / sumWColsWeights);
							if ((mw = colMaxWidths[i]) > 0)
							{
								maxw = MathFunc.min(colWidths[i] + maxw, mw) - colWidths[i];
							}
							colWidths[i] += maxw;
							currentRW += maxw;
						}

						w -= currentRW;

						if (w != 0)
						{
							// The truncation rest goes to weighted columns from last to first,
							// each up to its cap, until w is used up or no column is left.
							for (i = rs_maxGridX - rs_minGridX; i >= 0; i--)
							{
								if (colWeights[i] > 0f)
								{
									maxw = w;
									if ((mw = colMaxWidths[i]) > 0)
									{
										maxw = MathFunc.min(colWidths[i] + maxw, mw) - colWidths[i];
									}
									colWidths[i] += maxw;

									w -= maxw;
								}

								// Done ?
								if (w == 0) break;
							}
						}
					}
					// Width not given to the columns
					final int remainingWidth = w;

					// Resolve heights
					float sumHColsWeights = 0f;
					// Resolve layout
					for (i = 0; i < rs_maxGridY - rs_minGridY + 1; i++)
					{
						rs_minLayoutHeight += rowHeights[i];
						sumHColsWeights += rowWeights[i];
					}
					// Update resting height
					w = rs_height - rs_minLayoutHeight;
					// w is reused for the leftover height and must still hold it when the grid
					// offset is computed below.
					if (sumHColsWeights == 0f || w == 0)
					{
						// Ok, we're done
					}
					else
					{
						int currentRW = 0;
						for (i = 0; i < rs_maxGridY - rs_minGridY + 1; i++)
						{
							maxw = (int) ((w * rowWeights[i]) / sumHColsWeights);
							if ((mw = rowMaxHeights[i]) > 0)
							{
								maxw = MathFunc.min(rowHeights[i] + maxw, mw) - rowHeights[i];
							}
							rowHeights[i] += maxw;
							currentRW += maxw;
						}

						w -= currentRW;

						if (w != 0)
						{
							for (i = rs_maxGridY - rs_minGridY; i >= 0; i--)
							{
								if (rowWeights[i] > 0f)
								{
									maxw = w;
									if ((mw = rowMaxHeights[i]) > 0)
									{
										maxw = MathFunc.min(rowHeights[i] + maxw, mw) - rowHeights[i];
									}
									rowHeights[i] += maxw;

									w -= maxw;
								}

								// Done ?
								if (w == 0) break;
							}
						}
					}

					// Resolve offsets
					rs_layoutWidth = 0;
					for (i = 0; i < rs_maxGridX - rs_minGridX + 1; i++)
					{
						// Prefix sums: widths 40, 60, 30 give offsets 0, 40, 100 and a layout
						// width of 130.
						colOffsets[i] = rs_layoutWidth;
						rs_layoutWidth += colWidths[i];
					}
					rs_layoutHeight = 0;
					for (i = 0; i < rs_maxGridY - rs_minGridY + 1; i++)
					{
						rowOffsets[i] = rs_layoutHeight;
						rs_layoutHeight += rowHeights[i];
					}

					// Resolve widgets according to layout
					panel.getConstraint().anchor.getCenteringOffset(centerOffset,
							gridSize.set(remainingWidth, w),
							zeroSize.set(0, 0));

					// Padding comes from centering a zero-size box in the width and height that no
					// column or row took. The panel anchor thus places the whole grid inside that
					// spare space.
					int rs_padX = centerOffset.getX();
					int rs_padY = centerOffset.getY();

					int rectx;
					int recty;
					int rectWidth;
					int rectHeight;
					int acw;
					int ach;
					for (i = 0; i < n; i++)
					{
						widget = panel.getWidget(i);
						if (widget == null || !widget.isVisibleHerited()) continue;
						constraint = widget.getConstraint();

						// The cell rectangle covers all spanned columns and rows; sx and sy index
						// from minGridX and minGridY.
						sx = constraint.gridX - rs_minGridX;
						x = colOffsets[sx];
						int sy = constraint.gridY - rs_minGridY;
						y = rowOffsets[sy];

						acw = 0;
						ach = 0;
						int c;
						for (c = 0; c < constraint.gridWidth; c++)
							acw += colWidths[sx + c];
						for (c = 0; c < constraint.gridHeight; c++)
							ach += rowHeights[sy + c];

						// Without fill the widget keeps its preferred size, never larger than the
						// cell. A positive max size caps it in both cases.
						rectWidth = (constraint.fillWidth) ? (acw) : MathFunc.min(widget.getPreferredWidthWidget(), acw);
						if (widget.getMaxWidth() > 0) rectWidth = MathFunc.min(rectWidth, widget.getMaxWidth());
						rectHeight = (constraint.fillHeight) ? (ach) : MathFunc.min(widget
								.getPreferredHeightWidget(), ach);
						if (widget.getMaxHeight() > 0) rectHeight = MathFunc.min(rectHeight, widget.getMaxHeight());
						rectx = x;
						recty = y;

						// Center widget in interiors are
						contentSize.set(acw, ach);
						// The widget anchor places the possibly smaller widget inside its cell.
						cellSize.set(rectWidth, rectHeight);
						constraint.anchor.getCenteringOffset(cellOffset, contentSize, cellSize);

						// Set location
						widget.setLocation(rectx + rs_padX + cellOffset.getX(), recty + rs_padY + cellOffset.getY());

						// Apply computed size
						widget.setSizeOnScreen(rectWidth, rectHeight);
					}
				}
			}

			// Clip with maximum size
			if (maxLayoutWidth > 0)
			{
				rs_layoutWidth = MathFunc.min(rs_layoutWidth, maxLayoutWidth);
				rs_minLayoutWidth = MathFunc.min(rs_minLayoutWidth, maxLayoutWidth);
			}
			if (maxLayoutHeight > 0)
			{
				rs_layoutHeight = MathFunc.min(rs_layoutHeight, maxLayoutHeight);
				rs_minLayoutHeight = MathFunc.min(rs_minLayoutHeight, maxLayoutHeight);
			}

			// Add border margins
			rs_layoutWidth += viewportBorderWidth;
			// The border is added back after clipping, so the max size limits only the content.
			rs_layoutHeight += viewportBorderHeight;

			// Apply layout dimension
			panel.setMinSizeLayout(rs_minLayoutWidth + viewportBorderWidth, rs_minLayoutHeight + viewportBorderHeight);
			// Apply computed size
			rs_layoutWidth = MathFunc.max(panel.getPreferredWidthWidget(), rs_layoutWidth);
			rs_layoutHeight = MathFunc.max(panel.getPreferredHeightWidget(), rs_layoutHeight);
			// The panel is never made smaller than its preferred size, border included.
			panel.setSizeOnScreen(rs_layoutWidth, rs_layoutHeight);
		}
	}

	/**
	 * Same column and row sizing as resolve, but without spreading leftover space, caps, offsets
	 * or border. dest gets the summed cell sizes at 0,0, or 0x0 when no widget is visible.
	 */
	@Override
	public void resolveMinViewport(Panel panel, Viewport dest)
	{
		synchronized (panel)
		{
			int n = panel.getNumWidgets();

			// Resolve layout
			int width = 0;
			int height = 0;

			Widget widget;
			Constraint constraint;

			int rs_max_capacity = 0;
			int rs_minGridX = Integer.MAX_VALUE;
			int rs_maxGridX = -Integer.MAX_VALUE;
			int rs_minWidthSpan = Integer.MAX_VALUE;
			int rs_maxWidthSpan = -Integer.MAX_VALUE;

			int rs_minGridY = Integer.MAX_VALUE;
			int rs_maxGridY = -Integer.MAX_VALUE;
			int rs_minHeightSpan = Integer.MAX_VALUE;
			int rs_maxHeightSpan = -Integer.MAX_VALUE;

			int i;
			// Analysis widgets to find layout grid size
			for (i = 0; i < n; i++)
			{
				widget = panel.getWidget(i);
				if (widget != null && widget.isVisibleHerited())
				{
					constraint = widget.getConstraint();

					rs_max_capacity++;

					int x = constraint.gridX;
					int y = constraint.gridY;
					rs_minGridX = MathFunc.min(rs_minGridX, x);
					rs_maxGridX = MathFunc.max(rs_maxGridX, x + constraint.gridWidth - 1);
					rs_minWidthSpan = MathFunc.min(rs_minWidthSpan, constraint.gridWidth);
					rs_maxWidthSpan = MathFunc.max(rs_maxWidthSpan, constraint.gridWidth);
					rs_minGridY = MathFunc.min(rs_minGridY, y);
					rs_maxGridY = MathFunc.max(rs_maxGridY, y + constraint.gridHeight - 1);
					rs_minHeightSpan = MathFunc.min(rs_minHeightSpan, constraint.gridHeight);
					rs_maxHeightSpan = MathFunc.max(rs_maxHeightSpan, constraint.gridHeight);
				}
			}

			if (rs_max_capacity > 0)
			{
				// Resolve widths

				// Reset buffers
				resetBuffers(rs_maxGridX - rs_minGridX + 1, rs_maxGridY - rs_minGridY + 1);

				int x, y;
				int j;
				int sx, wx, wgw, pw, mw, w, maxw;
				float sw, cweight;
				// For each span, columns grow up to the widget preferred width:
				// - if columns have no weight (sw == 0), the width is split equally.
				// - if there is remaining space (w > 0) and columns have weight (sw != 0) extand columns.
				final int[] rs_colWidths = colWidths;
				// Like the line above, this alias is taken after resetBuffers, which may replace
				// the arrays; taken earlier it would point at the old ones.
				final int[] rs_rowHeights = rowHeights;
				for (i = rs_minWidthSpan; i <= rs_maxWidthSpan; i++)
				{
					// Resolve cells with the current span
					for (j = 0; j < n; j++)
					{
						widget = panel.getWidget(j);
						if (widget != null && widget.isVisibleHerited())
						{
							constraint = widget.getConstraint();
							if (constraint.gridWidth != i) continue;

							// w = resting width
							// sw = sum of weights
							sx = constraint.gridX - rs_minGridX;
							wx = constraint.weightX;
							wgw = constraint.gridWidth;

							pw = widget.getPreferredWidthWidget();
							mw = widget.getMaxWidth();

							w = pw;
							sw = 0f;
							for (x = 0; x < wgw; x++)
							{
								w -= rs_colWidths[x + sx];
								sw += colWeights[x + sx];
							}

							maxw = pw / wgw;
							int rw = pw - maxw * wgw;
							for (x = 0; x < wgw; x++)
							{
								// Resolve widths
								if (w > 0)
								{
									if (sw == 0f)
									{
										// Widget has no weight
										// All columns receive the same part
										rs_colWidths[x + sx] = MathFunc.max(rs_colWidths[x + sx], maxw
												+ ((x == 0) ? rw : 0));
									}
									else
									{
										// Widget weight is not null
										// divide remain parts according to each column weights
										rs_colWidths[x + sx] += (int) (w * colWeights[x + sx] / sw);
										rs_colWidths[x + sx] = MathFunc.max(rs_colWidths[x + sx], mw);
									}
								}

								// Resolve weights
								// Accepted only for the smallest span
								if (i == rs_minWidthSpan)
								{
									cweight = (float) wx / (float) wgw;
									colWeights[x + sx] = MathFunc.max(colWeights[x + sx], cweight);
								}
							}
						}
					}
				}

				for (i = rs_minHeightSpan; i <= rs_maxHeightSpan; i++)
				{
					// Resolve cells with the current span
					for (j = 0; j < n; j++)
					{
						widget = panel.getWidget(j);
						if (widget != null && widget.isVisibleHerited())
						{
							constraint = widget.getConstraint();
							if (constraint.gridHeight != i) continue;

							// w = resting height
							// sw = sum of weights
							sx = constraint.gridY - rs_minGridY;
							wx = constraint.weightY;
							wgw = constraint.gridHeight;

							pw = widget.getPreferredHeightWidget();
							mw = widget.getMaxHeight();

							w = pw;
							sw = 0f;
							for (x = 0; x < wgw; x++)
							{
								w -= rs_rowHeights[x + sx];
								sw += rowWeights[x + sx];
							}

							maxw = pw / wgw;
							int rw = pw - maxw * wgw;
							for (x = 0; x < wgw; x++)
							{
								// Resolve heights
								if (w > 0)
								{
									if (sw == 0f)
									{
										// Widget has no weight
										// All rows receive the same part
										rs_rowHeights[x + sx] = MathFunc.max(rs_rowHeights[x + sx], maxw
												+ ((x == 0) ? rw : 0));
									}
									else
									{
										// Widget weight is not null
										// divide remain parts according to each row weights
										rs_rowHeights[x + sx] += (int) (w * rowWeights[x + sx] / sw);
										rs_rowHeights[x + sx] = MathFunc.max(rs_rowHeights[x + sx], mw);
									}
								}

								// Resolve weights
								// Accepted only for the smallest span
								if (i == rs_minHeightSpan)
								{
									cweight = (float) wx / (float) wgw;
									rowWeights[x + sx] = MathFunc.max(rowWeights[x + sx], cweight);
								}
							}
						}
					}
				}

				// Resolve layout
				for (i = 0; i < rs_maxGridX - rs_minGridX + 1; i++)
					width += rs_colWidths[i];
				for (i = 0; i < rs_maxGridY - rs_minGridY + 1; i++)
					height += rs_rowHeights[i];
			}

			// Apply computed size
			dest.set(0, 0, width, height);
		}
	}
}

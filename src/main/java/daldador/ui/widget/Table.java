/*
 * Table driven by a TableModel and laid out as a grid inside a scroll pane. updatePosition
 * rebuilds the whole grid from the model: two row-highlight labels, one header label per column,
 * then one cell per element. A cell is a text field by default, or a widget from the model when
 * the model also implements TableModelExt. Mouse entry and press on any cell of a row move the
 * hover and selection highlights onto that row. Moves and resizes only set visibleRangeDirty; the
 * next update recomputes which rows are visible, and only those rows are updated and drawn.
 */
package daldador.ui.widget;

import java.util.Arrays;

import daldador.camera.Viewport;
import daldador.font.Anchor;
import daldador.io.event.ChangeEvent;
import daldador.io.event.ChangeListener;
import daldador.io.event.MouseEvent;
import daldador.io.event.MouseListener;
import daldador.math.MathFunc;
import daldador.ui.UI;

public class Table extends Panel{
	/**
	 * Static, so every Table shares it: syncVisibleRange fills it with the scroll pane's visible
	 * area, and findNextRow and findPrevRow read it during that same call.
	 */
	private static final Viewport viewport2=new Viewport();

	private final ScrollPane scrollPane;
	private final Label selectedRowLabel;
	private final Label preSelectedRowLabel;
	private GridWithVisibility grid=null;

	private int selectedRow;
	private int preSelectedRow;

	private boolean showOverlay;

	private TableModel model;

	/**
	 * Set by grid moves and resizes and by scroll pane resizes, then consumed by update.
	 */
	private volatile boolean visibleRangeDirty;


	public Table(){
		scrollPane=new TableScrollPane();
		scrollPane.setContents(grid);

		Constraint c=scrollPane.getConstraint();
		c.gridY=-1;
		c.weightX=1;
		c.weightY=1;
		c.fillWidth=true;
		c.fillHeight=true;

		selectedRowLabel=new Label();
		selectedRowLabel.setStyle("menuBack-default");
		selectedRowLabel.setVisible(false);

		Constraint c2=selectedRowLabel.getConstraint();
		c2.gridX=0;
		c2.fillWidth=true;
		c2.fillHeight=true;

		preSelectedRowLabel=new Label();
		preSelectedRowLabel.setStyle("menuBack-default");
		preSelectedRowLabel.setVisible(false);

		Constraint c3=preSelectedRowLabel.getConstraint();
		c3.gridX=0;
		c3.fillWidth=true;
		c3.fillHeight=true;

		setLayout(new GridLayout());
		add(scrollPane);

		showOverlay=true;
		selectedRow=-1;
		preSelectedRow=-1;

		updatePosition();
	}


	public final void setShowOverlay(boolean showOverlay){
		this.showOverlay=showOverlay;
	}

	public final boolean isShowOverlay(){
		return showOverlay;
	}

	public void setSelectedRow(int selectedRow){
		if(this.selectedRow==selectedRow) return;
		this.selectedRow=selectedRow;

		selectedRowLabel.setVisible(this.selectedRow>=0);
		// The hover highlight is hidden when it falls on the newly selected row, so only the
		// selection label shows there.
		preSelectedRowLabel.setVisible(preSelectedRowLabel.isVisible() && preSelectedRow!=this.selectedRow);

		GridWithVisibility grid=this.grid;
		if(grid!=null){
			Constraint c=selectedRowLabel.getConstraint();
			// Rows sit at gridY = -row, with the header at 1, so the label lands on the same grid
			// row and spans every column. Notifying the constraint change makes the layout
			// re-place it.
			c.gridY=-selectedRow;
			c.gridWidth=grid.columnCount;

			selectedRowLabel.notifyEvent(NotifyEvent.constraint);
		}
	}

	protected final int getSelectedRow(){
		return selectedRow;
	}

	public void setPreSelectedRow(int preSelectedRow){
		if(this.preSelectedRow==preSelectedRow) return;
		this.preSelectedRow=preSelectedRow;

		preSelectedRowLabel.setVisible(this.preSelectedRow>=0 && this.preSelectedRow!=selectedRow);

		GridWithVisibility grid=this.grid;
		if(grid!=null){
			Constraint c=preSelectedRowLabel.getConstraint();
			c.gridY=-preSelectedRow;
			c.gridWidth=grid.columnCount;

			preSelectedRowLabel.notifyEvent(NotifyEvent.constraint);
		}
	}

	protected final int getPreSelectedRow(){
		return preSelectedRow;
	}

	public void update(UI ui, long elapsedTime){
		super.update(ui, elapsedTime);

		GridWithVisibility grid=this.grid;
		// The flag is cleared before syncing, so a change flagged during the sync triggers another
		// sync on the next update.
		if(visibleRangeDirty && grid!=null){
			visibleRangeDirty=false;
			grid.syncVisibleRange();
		}
	}

	protected void onMouseExited(UI ui, MouseEvent e){
		super.onMouseExited(ui, e);
		setPreSelectedRow(-1);
	}

	public final void setTableModel(TableModel model){
		this.model=model;
		updatePosition();
	}

	public final TableModel getTableModel(){
		return model;
	}

	private final void updatePosition(){
		TableModel model=this.model;

		int numRows=(model!=null)?model.getNumRows():0;
		int numCols=(model!=null)?model.getNumColumns():0;


		// The old grid is detached first, and the new one is attached only once it is fully built.
		grid=null;
		scrollPane.setContents(null);

		final boolean extended=model instanceof TableModelExt;
		final GridWithVisibility grid=new GridWithVisibility(numRows, numCols, extended);
		grid.add(selectedRowLabel);
		grid.add(preSelectedRowLabel);

		for(int x=0;x<numCols;x++){
			Label label=new Label();
			label.setStyle("tabPaneTitle-default");
			label.setTextObject(model.getTitle(x));
			label.setTextAnchor(Anchor.Center);

			Constraint c=label.getConstraint();
			c.gridX=x;
			c.gridY=1;
			c.weightX=1;
			c.fillWidth=true;

			grid.add(label);
		}

		for(int y=0;y<numRows;y++){
			final int row=y;
			// One listener per row, shared by all of its cells, carries the row index into the
			// selection calls.
			MouseListener mouseListener=new MouseListener(){
				public final void mouseEntered(MouseEvent e){
					setPreSelectedRow(row);
				}

				public final void mouseExited(MouseEvent e){}
				public final void mousePressed(MouseEvent e){
					setSelectedRow(row);
				}

				public final void mouseReleased(MouseEvent e){}
				public final void mouseClicked(MouseEvent e){}
			};

			for(int x=0;x<numCols;x++){
				Widget cell=null;
				if(extended) cell=((TableModelExt)model).createWidget(y, x);
				// A null widget from the extended model falls back to a plain text field with no
				// insets.
				if(cell==null){
					TextField textField=new TextField();
					textField.setInsets(0, 0, 0, 0);
					cell=textField;
				}

				if(cell instanceof TextField){
					final TextField textField=(TextField)cell;
					final int col=x, r=y;

					fillCell(textField, y, x);

					final boolean editable=model.isElementEditable(y, x);
					textField.setEditable(editable);

					if(editable) textField.addChangeListener(new ChangeListener(){
						public final void stateChanged(ChangeEvent event){
							String text=textField.getText();
							Table.this.model.setElement(r, col, text);
							// After the typed text is written to the model, the field is refilled
							// from the model, so it shows what the model stored rather than the
							// raw text.
							fillCell(textField, r, col);
						}
					});
				}

				cell.addMouseListener(mouseListener);

				Constraint c=cell.getConstraint();
				c.gridX=x;
				c.gridY=-y;
				c.weightX=1;
				c.fillWidth=true;
				grid.add(cell);
			}
		}


		scrollPane.setContents(grid);
		this.grid=grid;

		// Selections are reset for the new grid, and the dirty flag makes the next update compute
		// the visible range.
		setSelectedRow(-1);
		setPreSelectedRow(-1);
		visibleRangeDirty=true;
	}

	private final void fillCell(TextField textField, int y, int x){
		Object obj=model.getElement(y, x);
		String text=(obj!=null)?obj.toString():null;
		textField.setText(text);
	}

	protected final void onVisibilityChanged(){
		GridWithVisibility grid=this.grid;
		if(grid==null) return;

		grid.onVisibilityChanged();
	}

	/**
	 * The array itself is returned, or null for models without TableModelExt. After changing it,
	 * call onVisibilityChanged to apply it to the cells.
	 */
	protected final boolean[] getRowVisibility(){
		GridWithVisibility grid=this.grid;
		if(grid==null) return null;
		else return grid.rowVisible;
	}


	/**
	 * Grid panel that tracks which rows lie in the scroll pane's visible area and limits update
	 * and render to them. Children sit in a fixed order: the selection label, the hover label,
	 * columnCount header labels, then the cells row by row.
	 */
	final class GridWithVisibility extends Panel{
		/**
		 * These can leave the valid range after a sync: when no row is visible, firstVisibleRow
		 * becomes rowCount and lastVisibleRow becomes -1. That empties the loops until the next
		 * sync clamps them.
		 */
		private volatile int firstVisibleRow, lastVisibleRow;
		private final int rowCount, columnCount;
		private final boolean[] rowVisible;
		private final boolean[] columnVisible;
		private Table owner=Table.this;

		public GridWithVisibility(int rowCount, int columnCount, boolean extended){
			super();

			this.rowCount=rowCount;
			this.columnCount=columnCount;

			// Row flags exist only for extended models; column flags are always present and start
			// true.
			rowVisible=(!extended)?null:new boolean[rowCount];
			columnVisible=new boolean[columnCount];

			if(rowVisible!=null) Arrays.fill(rowVisible, true);
			Arrays.fill(columnVisible, true);

			setInsets(0, 0, 0, 0);

			setLayout(new GridLayout());

			Constraint c=getConstraint();
			c.fillWidth=true;
			c.fillHeight=true;
			c.anchor=Anchor.TopCenter;
		}

		protected final void notifyEvent(NotifyEvent notifyEvent){
			super.notifyEvent(notifyEvent);

			if(notifyEvent==NotifyEvent.moved || notifyEvent==NotifyEvent.resized){
				// Moves and resizes of the grid shift which rows fall in the viewport, so the
				// range is marked for resync.
				owner.visibleRangeDirty=true;
			}
		}

		protected final void onMove(int relX, int relY){
			// Move children widgets
			doMoveOpti(relX, relY);

			// Ask the parent to resync its size
			if(getParent()!=null){
				getParent().notifyEventDelay(NotifyEvent.resizeSync);
			}
			owner.visibleRangeDirty=true;
		}

		protected final void updateChilds(UI ui, long elapsedTime){
			int first=MathFunc.max(0, firstVisibleRow);

			// Header labels are updated only while the range starts at row 0.
			if(first==0) for(int x=0;x<columnCount;x++){
				Widget c=getRowLabel(x);
				if(c!=null && columnVisible[x]) c.update(ui, elapsedTime);
			}

			for(int y=first;y<=lastVisibleRow && y<rowCount;y++){
				// Skip hidden rows
				if(rowVisible!=null && !rowVisible[y]) continue;

				for(int x=0;x<columnCount;x++){
					Widget c=setViewportLocation(y, x);
					if(c!=null && columnVisible[x]) c.update(ui, elapsedTime);
				}
			}

			owner.selectedRowLabel.update(ui, elapsedTime);
			owner.preSelectedRowLabel.update(ui, elapsedTime);
		}

		protected final void renderGL(UI ui){
			// Get the first visible row
			int first=MathFunc.max(0, firstVisibleRow);

			if(first==0) for(int x=0;x<columnCount;x++){
				Widget c=getRowLabel(x);
				if(c!=null && columnVisible[x]) c.render(ui);
			}

			for(int y=first;y<=lastVisibleRow && y<rowCount;y++){
				// Skip hidden rows
				if(rowVisible!=null && !rowVisible[y]) continue;

				// A selected row takes precedence over a hover on the same row. Highlighted rows
				// are drawn in three passes so the highlight label sits above the cells'
				// backgrounds and below their foregrounds. The static flags are restored to true
				// after each pass.
				boolean selected=owner.selectedRow==y, preSelected=owner.preSelectedRow==y;

				// No selection/preselection mark, no overlay
				if(!selected && !preSelected){
					for(int x=0;x<columnCount;x++){
						Widget c=setViewportLocation(y, x);
						if(c!=null && columnVisible[x]) c.render(ui);
					}
					continue;
				}

				// Render background
				Widget.RENDER_FOREGROUND=false;
				for(int x=0;x<columnCount;x++){
					Widget c=setViewportLocation(y, x);
					if(c!=null && columnVisible[x]) c.render(ui);
				}
				Widget.RENDER_FOREGROUND=true;


				// Render row overlay
				if(selected) owner.selectedRowLabel.render(ui);
				else owner.preSelectedRowLabel.render(ui);

				// Render foreground
				Widget.RENDER_BACKGROUND=false;
				for(int x=0;x<columnCount;x++){
					Widget c=setViewportLocation(y, x);
					if(c!=null && columnVisible[x]) c.render(ui);
				}
				Widget.RENDER_BACKGROUND=true;
			}
		}

		private final Label getRowLabel(int x){
			// The header label for column x comes after the two highlight labels, at child 2+x.
			return (Label)getWidget(2+x);
		}

		private final Widget setViewportLocation(int y, int x){
			// Returns the cell at row y, column x. With 3 columns, row 0 column 0 is child
			// 2+3+0=5, and row 1 column 2 is child 2+6+2=10.
			return getWidget(2+(y+1)*columnCount+x);
		}

		protected final void onVisibilityChanged(){
			for(int x=0;x<columnCount;x++) for(int y=0;y<=rowCount;y++){
				Widget widget=setViewportLocation(y, x);
				if(widget==null) continue;

				// A cell shows only if its column flag is set and either its row flag is set or
				// there are no row flags.
				widget.setVisible((rowVisible==null || rowVisible[y]) && columnVisible[x]);
			}
		}

		protected final void syncVisibleRange(){
			if(rowCount<=0) return;

			// Init range to clip
			firstVisibleRow=MathFunc.clamp(firstVisibleRow, 0, rowCount-1);
			lastVisibleRow=MathFunc.clamp(lastVisibleRow, 0, rowCount-1);

			// Scroll step is the height of one row
			owner.scrollPane.setVerticalScrollStep(setViewportLocation(0, 0).getHeightOnScreen());


			// Get the visible part of the scroll pane
			owner.scrollPane.getVisibleViewport(viewport2);


			// Start from the old range
			Widget first=setViewportLocation(firstVisibleRow, 0);
			Widget last=setViewportLocation(lastVisibleRow, 0);


			/*
			 * Get the new visible range
			 */

			if(viewport2.intersectWith(first.getViewport())){
				// Old first row is still visible, search upwards
				firstVisibleRow=findPrevRow(firstVisibleRow, false)+1;
			}else{
				// Old first row is out of the visible range, search for the first visible one

				int max=0;
				// If the old first row's Y lies past the viewport's Y2, the forward scan starts
				// just after that row; otherwise it starts at row 0.
				if(first.getViewport().getY()>viewport2.getY2()) max=firstVisibleRow+1;

				firstVisibleRow=findNextRow(max, true);
			}


			// When a boundary row still intersects, the code scans outward for the first row that
			// does not and steps back one. For example, with rows 4 to 9 intersecting and an old
			// last of 7, findNextRow returns 10 and the last becomes 9.
			if(viewport2.intersectWith(setViewportLocation(lastVisibleRow, 0).getViewport())){
				// Old last row is still visible, search downwards
				lastVisibleRow=findNextRow(lastVisibleRow, false)-1;
			}else{
				// Old last row is out of the visible range, search for the last visible one

				int max=rowCount-1;
				// If the old last row's Y2 lies before the viewport's Y, the backward scan starts
				// just before that row; otherwise it starts at the last row.
				if(last.getViewport().getY2()<viewport2.getY()) max=lastVisibleRow-1;

				lastVisibleRow=findPrevRow(max, true);
			}

		}


		private final int findNextRow(int rowSearchStart, boolean wantedVisible){
			for(int y=rowSearchStart;y<rowCount;y++){
				Widget child=setViewportLocation(y, 0);
				// Rows whose first cell is missing or hidden are skipped by the scan.
				if(child==null || !child.isVisibleHerited()) continue;

				boolean intersection=viewport2.intersectWith(child.getViewport());
				if(intersection==wantedVisible){
					return y;
				}
			}
			return rowCount;
		}

		private final int findPrevRow(int rowSearchStart, boolean wantedVisible){
			for(int y=rowSearchStart;y>=0;y--){
				Widget child=setViewportLocation(y, 0);
				if(child==null || !child.isVisibleHerited()) continue;

				boolean intersection=viewport2.intersectWith(child.getViewport());
				if(intersection==wantedVisible){
					return y;
				}
			}
			return -1;
		}

	}


	class TableScrollPane extends ScrollPane{
		private Table table;

		TableScrollPane(){
			table=Table.this;
		}

		protected void notifyEvent(NotifyEvent notifyEvent){
			super.notifyEvent(notifyEvent);

			// Resizing the scroll pane changes how many rows fit, so the range is marked for
			// resync.
			if(notifyEvent==NotifyEvent.resized){
				table.visibleRangeDirty=true;
			}
		}
	}

}

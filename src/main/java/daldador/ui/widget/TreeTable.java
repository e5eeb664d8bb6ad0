/*
 * Presents a Tree as table rows: set flattens every node except the root into nodeList in preorder
 * and installs the table as its own model. Column 0 shows a TreeTableItem indented by depth, while
 * titles, column count and every column's values come from the TreeTableModel, which also receives
 * edits to columns other than 0. Row selection changes and item clicks reach the subclass hook
 * first and then each TreeListener, unless the table is disabled.
 */
package daldador.ui.widget;

import daldador.font.Anchor;
import daldador.io.event.MouseEvent;
import daldador.io.log.Log;
import daldador.math.MathFunc;
import daldador.util.FastVector;
import daldador.util.Tree;

public class TreeTable<T> extends Table implements TableModel, TableModelExt
{
	private final FastVector<TreeListener<T>> listeners = new FastVector<TreeListener<T>>();
	
	private int insetDecal = 6;
	private TreeTableModel<T> treeModel;
	private Tree<T> tree;
	protected FastVector<Tree<T>> nodeList;

	public final Tree<T> getSelectedNode()
	{
		int n;
		// Row indices map directly onto nodeList positions.
		if((n = getSelectedRow())>=0) return nodeList.get(n);
		return null;
	}
	
	/** Does nothing for tree tables. */
	@SuppressWarnings("unused")
	public void setExpandToSelection(boolean expandToSelection)
	{
	}
	
	@Override
	public void setSelectedRow(int selectedRow)
	{
		// Listeners are notified only when the row actually changes.
		if(selectedRow!=getSelectedRow()) {
			super.setSelectedRow(selectedRow);
			fireSelectionChanged();
		}
	}

	protected final void fireSelectionChanged()
	{
		if(!isEnabledHerited()) return;
		onSelectionChanged();
		// A throwing listener is logged and the remaining listeners still run.
		for(int i=0; i<listeners.size(); i++) { TreeListener<T> listener = listeners.get(i); try { listener.onSelectionChanged(); } catch(Throwable ex) { Log.printStack(ex); } }
	}
	protected void onSelectionChanged()
	{
	}

	protected final void fireOnNodeClick(MouseEvent evt, Tree<T> node)
	{
		if(!isEnabledHerited()) return;
		onNodeClick(evt, node);
		for(int i=0; i<listeners.size(); i++) { TreeListener<T> listener = listeners.get(i); try { listener.onNodeClick(evt, node); } catch(Throwable ex) { Log.printStack(ex); } }
	}
	protected void onNodeClick(MouseEvent evt, Tree<T> node)
	{
	}
	
	@SuppressWarnings("unused")
	protected void onShowPopup(int x, int y)
	{
      
	}
	
	public final void addTreeListener(TreeListener<T> listener)
	{
		listeners.add(listener);
	}
	public final boolean removeTreeListener(TreeListener<T> listener)
	{
		return listeners.remove(listener);
	}

	public final void setInsetDecal(int insetDecal) { this.insetDecal = insetDecal; }
	public final int getInsetDecal() { return this.insetDecal; }
	
	/**
	 * nodeList is built only here, so a change to the tree's shape needs another call to set
	 * before the rows reflect it.
	 */
	public final void set(Tree<T> tree, TreeTableModel<T> treeModel)
	{
		this.tree = tree;
		this.treeModel = treeModel;
		nodeList = collectNodes(new FastVector<Tree<T>>(), this.tree, true);
		setTableModel(this);
	}
	
	public final Tree<T> getTree() { return this.tree; }
	public final TreeTableModel<T> getTreeModel() { return this.treeModel; }

	/**
	 * Preorder with the root skipped: root R with children A (which has child A1) and B gives rows
	 * A, A1, B.
	 */
	private FastVector<Tree<T>> collectNodes(FastVector<Tree<T>> list, Tree<T> tree, boolean isRoot)
	{
		if(!isRoot) list.add(tree);
		for(Tree<T> node : tree.getChilds()) collectNodes(list, node, false);
		return list;
	}

	@Override
	public final void setElement(int row, int col, String value)
	{
		switch(col) {
		// Column 0 holds the tree items and is never editable, so an edit there is rejected.
		case 0: throw new IllegalStateException();
		default: treeModel.setElement(row, col, value);
		}
	}
	
	@Override
	public final boolean isElementEditable(int row, int col)
	{
		switch(col) {
		case 0: return false;
		default: return treeModel.isElementEditable(row, col);
		}
	}

	@Override
	public final Object getTitle(int col)
	{
		return treeModel.getTitle(col);
	}
	
	@Override
	public final int getNumRows()
	{
		return nodeList.size();
	}
	
	@Override
	public final int getNumColumns()
	{
		return treeModel.getNumColumns();
	}

	@Override
	@SuppressWarnings("unchecked")
	public final Object getElement(int row, int col)
	{
		return treeModel.getElement(row, col, nodeList.get(row).get());
	}

	@Override
	public final Widget createWidget(int row, int col)
	{
		if(col==0) {
			Tree<T> node = nodeList.get(row);
			// Children of the root get no indent: a node at distance 2 is indented by one step,
			// which is 6 with the default insetDecal.
			int distance = tree.distance(node);
			int indentCount = MathFunc.max(distance-1, 0);
			TreeTableItem<T> item = new TreeTableItem<T>(this, node);
			item.setStyle("panelWithBorder-default");
			item.setInsets(0, 0, 0, 0);
			item.setSize(-1, 22);
			item.getConstraint().anchor = Anchor.Left;
			item.row.setInsets(0, indentCount * insetDecal, 0, 0);
			return item;
		}
		else {
			// Other columns show text fields whose width packs to their content.
			TextField textField = new TextField();
			textField.setInsets(0, 0, 0, 0);
			textField.setAutoPackWidth(true);
			return textField;
		}
	}
}

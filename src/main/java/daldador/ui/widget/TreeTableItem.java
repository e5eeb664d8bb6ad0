/*
 * Column-0 cell of a TreeTable: it starts expanded, forwards clicks to the table's node-click
 * event, and on expand or collapse writes the new state into the table's row visibility for each
 * descendant row.
 */
package daldador.ui.widget;

import daldador.io.event.ActionEvent;
import daldador.io.event.MouseEvent;
import daldador.util.Tree;

final class TreeTableItem<T> extends TreeItem<T>
{
	private final TreeTable<T> treeTable;
	
	public TreeTableItem(TreeTable<T> treeTable, Tree<T> node)
	{
		super(node);
		this.treeTable = treeTable;
		
		setExpanded(true);
	}
	
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
	}
	
	@Override
	public final void mouseClicked(MouseEvent evt)
	{
		super.mouseClicked(evt);
		
		treeTable.fireOnNodeClick(evt, tree);
	}

	@Override
	protected final void setExpanded(boolean value)
	{
		super.setExpanded(value);
		boolean[] rowVisibility;
		if((rowVisibility = treeTable.getRowVisibility())==null) return;
		updateRowVisibility(rowVisibility, tree, value, true);
		treeTable.onVisibilityChanged();
	}
	
	/**
	 * Every descendant, not only direct children, takes the same visibility, found by its position
	 * in nodeList; with no visibility array nothing is updated.
	 */
	private void updateRowVisibility(boolean[] rowVisibility, Tree<T> node, boolean expanded, boolean isRoot)
	{
		if(!isRoot) {
			int n;
			if((n = treeTable.nodeList.indexOf(node))>=0) rowVisibility[n] = expanded;
		}
		for(Tree<T> child : node.getChilds()) updateRowVisibility(rowVisibility, child, expanded, false);
	}
}

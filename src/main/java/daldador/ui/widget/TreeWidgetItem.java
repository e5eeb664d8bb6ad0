/*
 * One node of a TreeWidget: its own row plus childPanel, which holds the child items and is shown
 * only while expanded. refreshChilds rebuilds the children from the Tree node and keeps matching
 * old widgets. Clicks become selection changes through the owning widget's setSelected,
 * unselectAll and selectInterval.
 */
package daldador.ui.widget;

import daldador.io.ParserUtils;
import daldador.io.event.ActionEvent;
import daldador.io.event.MouseEvent;
import daldador.util.FastVector;
import daldador.util.Tree;

/** @param <T> maintained object */
class TreeWidgetItem<T> extends TreeItem<T>
{
	private final TreeWidget<T> treeWidget;
	protected final Panel childPanel;
	
	public TreeWidgetItem(TreeWidget<T> treeWidget, Tree<T> tree)
	{
		super(tree);
		this.treeWidget = treeWidget;
		
		this.childPanel = new Panel();
		this.childPanel.setLayout(new GridLayout());
		this.childPanel.setInsets(0, treeWidget.getInsetDecal(), 0, 0);
		this.childPanel.setVisible(false);
		this.childPanel.getConstraint().gridY = -1;
		
		add(childPanel);
	}
	
	@Override
	public final String toString()
	{
		if(treeWidget.rendererDataProvider != null) return treeWidget.rendererDataProvider.getDisplayText(tree.get());
		return super.toString();
	}
	
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		// A plain click clears everything and selects this; Ctrl alone toggles this, since the
		// value becomes !isSelected(); Shift with an anchor replaces the selection with the range
		// from the anchor to this. last is read before unselectAll clears lastSelected, and the
		// non-short-circuit | runs both calls.
		boolean controlDown = evt.isControlDown();
		boolean shiftDown = evt.isShiftDown();
		boolean changed = false;
		if(!(controlDown || shiftDown)) { changed |= treeWidget.unselectAll(treeWidget.root); }
		
		TreeWidgetItem<T> last = treeWidget.lastSelected;
		if(shiftDown && last!=null) changed |= treeWidget.unselectAll(treeWidget.root) | treeWidget.selectInterval(last, this); /* shift */
		else changed |= treeWidget.setSelected(this, shiftDown || !controlDown || !isSelected(), false, false); /* ctrl */
		if(changed) treeWidget.fireSelectionChanged();
	}
	
	@Override
	public final void mouseClicked(MouseEvent evt)
	{
		super.mouseClicked(evt);

		treeWidget.fireOnNodeClick(evt, tree);
	}
	
	@Override
	protected final void setExpanded(boolean value)
	{
		super.setExpanded(value);
		childPanel.setVisible(value);
		updateStyles();
	}

	/**
	 * Returns the child count, which callers use to iterate with getChild.
	 */
	public final int updatePosition() { return childPanel.getNumWidgets(); }
	@SuppressWarnings("unchecked")
	public final TreeWidgetItem<T> getChild(int n) { return (TreeWidgetItem<T>) childPanel.getWidget(n); }
	@SuppressWarnings("unchecked")
	protected final void refreshChilds()
	{
		FastVector<TreeWidgetItem<T>> oldChilds = new FastVector<TreeWidgetItem<T>>();
		while(childPanel.getNumWidgets()>0) oldChilds.add((TreeWidgetItem<T>) childPanel.remove(0));
		for(Tree<T> childNode : tree.getChilds()) {
			TreeWidgetItem<T> childItem = new TreeWidgetItem<T>(treeWidget, childNode);
			TreeWidgetItem<T> existing;
			int n;
			// An old widget equal to the new one is reused along with its state and subtree.
			// Otherwise state is copied from the first old child holding an equal value, through
			// setSelected with isAutoCheckAsChilds true so no expansion runs. Old children that
			// match nothing are dropped.
			if((n = oldChilds.indexOf(childItem))<0) {
				for(TreeWidgetItem<T> item : oldChilds) {
					if(ParserUtils.isObjectEquals(item.tree.get(), childNode.get())) { childItem.treeWidget.setSelected(childItem, item.isSelected(), true, false); childItem.setExpanded(item.isExpanded()); break; }
				}
			}
			else { existing = oldChilds.get(n); childItem = existing; oldChilds.remove(n); }
			childItem.getConstraint().gridY = -childPanel.getNumWidgets();
			childPanel.add(childItem);
			childItem.refreshChilds();
		}
		updateStyles();
	}
}

/*
 * Shows a Tree as nested TreeWidgetItem panels and keeps a multi-item selection over them. set
 * builds the item hierarchy from the root, and the queries then walk that hierarchy recursively,
 * getting each item's child count from updatePosition. Selection changes go through setSelected,
 * which keeps numSelected, the lastSelected anchor and shiftIndex in step. Clicks from
 * TreeWidgetItem and the arrow keys here combine unselectAll, setSelected and selectInterval, then
 * call fireSelectionChanged once if anything changed. Most methods assume set has already run,
 * since they dereference root.
 */
package daldador.ui.widget;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import daldador.io.ParserUtils;
import daldador.io.event.KeyEvent;
import daldador.io.event.MouseEvent;
import daldador.io.log.Log;
import daldador.ui.UI;
import daldador.util.FastVector;
import daldador.util.IterableConvert;
import daldador.util.Tree;

public class TreeWidget<T> extends Panel
{
	/**
	 * Read directly by TreeWidgetItem.toString to produce each item's label.
	 */
	protected TreeRendererDataProvider rendererDataProvider;

	private final FastVector<TreeListener<T>> listeners = new FastVector<TreeListener<T>>();
	
	private boolean rootVisible = false;
	private boolean expandToSelection;
	private int insetDecal = 10;
	
	protected TreeWidgetItem<T> root;
	/**
	 * Running count of selected items, adjusted by setSelected and recomputed with countSelected
	 * after the hierarchy is rebuilt.
	 */
	private final AtomicInteger numSelected = new AtomicInteger(0);
	/**
	 * Anchor for shift ranges and arrow keys; setSelected sets it on explicit selection,
	 * unselectAll clears it, and selectInterval restores it.
	 */
	protected TreeWidgetItem<T> lastSelected;
	/**
	 * Offset, in visible rows, of the far end of a shift range from lastSelected; reset to 0
	 * whenever setSelected records a new anchor.
	 */
	private int shiftIndex;

	public TreeWidget()
	{
		super();

		setAccurateMouseOver(false);
		
		setStyle("tree-default");
		setLayout(new GridLayout());
	}
	
	@Override
	protected boolean onKeyPressed(UI ui, KeyEvent evt)
	{
		// The superclass result is kept, and any key handled below also marks the event consumed.
		boolean consumeTranslate = super.onKeyPressed(ui, evt);
		boolean changed = false;

		TreeWidgetItem<T> last = lastSelected;
		int numSelectedNodes = numSelected.get();
		
		boolean shiftDown = evt.isShiftDown();
		switch(evt.getKeyCode()) {
		case 37: // left
			if(last==null) break;
			// Collapsing applies only when exactly one item is selected.
			if(numSelectedNodes==1) { last.setExpanded(false); consumeTranslate = true; }
			break;
		case 38: // up
			if(last==null) break;
			// Shift moves the far end of the range by one visible row. Example: with the anchor at
			// visible index 3 and shiftIndex 0, Down selects 3..4 and leaves shiftIndex 1; Up then
			// selects only 3, and Up again selects 2..3. unselectAll clears lastSelected, and
			// selectInterval puts the anchor back.
			if(shiftDown) {
				TreeWidgetItem<T> nextSelected;
				if((nextSelected = getVisibleNeighbor(last, shiftIndex-1))!=null) {
					shiftIndex--;
					changed |= unselectAll(root);
					changed |= selectInterval(last, nextSelected);
					consumeTranslate = true;
				}
			}
			else {
				TreeWidgetItem<T> nextSelected;
				// Without shift the neighbour becomes the only selection and the new anchor;
				// passing isAutoCheckAsChilds true keeps expandToSelection from running.
				if((nextSelected = getVisibleNeighbor(last, -1))!=null) {
					changed |= unselectAll(root);
					changed |= setSelected(nextSelected, true, true, false);
					consumeTranslate = true;
				}
			}
			break;
		case 39: // right
			if(last==null) break;
			if(numSelectedNodes==1) { last.setExpanded(true); consumeTranslate = true; }
			break;
		case 40: // down
			if(last==null) break;
			if(shiftDown) {
				TreeWidgetItem<T> nextSelected;
				if((nextSelected = getVisibleNeighbor(last, shiftIndex+1))!=null) {
					shiftIndex++;
					changed |= unselectAll(root);
					changed |= selectInterval(last, nextSelected);
					consumeTranslate = true;
				}
			}
			else {
				TreeWidgetItem<T> nextSelected;
				if((nextSelected = getVisibleNeighbor(last, 1))!=null) {
					changed |= unselectAll(root);
					changed |= setSelected(nextSelected, true, true, false);
					consumeTranslate = true;
				}
			}
			break;
		}
		// Listeners get at most one notification per key press.
		if(changed) fireSelectionChanged();
		return consumeTranslate;
	}
	
	/**
	 * Rebuilds the flattened list of visible items on each call. Returns null when node is not in
	 * that list or when node's index plus offset falls outside it.
	 */
	private final TreeWidgetItem<T> getVisibleNeighbor(TreeWidgetItem<T> node, int offset)
	{
		FastVector<TreeWidgetItem<T>> visibleItems = new FastVector<TreeWidgetItem<T>>();
		collectVisibleItems(root, visibleItems);
		int n;
		if((n = visibleItems.indexOf(node))<0) return null;
		if((n += offset)>=0 && n<visibleItems.size()) return visibleItems.get(n);
		return null;
	}
	private final void collectVisibleItems(TreeWidgetItem<T> start, FastVector<TreeWidgetItem<T>> visibleItems)
	{
		if(!start.isVisibleHerited()) return;
		// The root joins the list only when it is shown; every other visible item joins.
		if((start==root && isRootVisible()) || start!=root) visibleItems.add(start);
		int numChilds = start.updatePosition();
		for(int i=0; i<numChilds; i++) collectVisibleItems(start.getChild(i), visibleItems);
	}

	public final void set(Tree<T> root)
	{
		// The old selection is cleared first. The root is then replaced before the second
		// unselectAll, so that clearing and the reset of lastSelected act on the new items.
		if(this.root!=null) unselectAll();
		this.root = new TreeWidgetItem<T>(this, root);
		this.root.refreshChilds();
		// Setting the count from the new items first lets the decrements in unselectAll bring it
		// to exactly zero, which the assert checks.
		numSelected.set(countSelected(this.root));
		unselectAll();
		assert getNumSelected()==0;
		removeAll();
		add(this.root);
		// Recounted once the new hierarchy is attached, so numSelected matches the items now in
		// the widget.
		numSelected.set(countSelected(this.root));
		updatePosition();
	}
	
	private final void updatePosition()
	{
		// There is nothing to lay out before set has run.
		if(root==null) return;
		
		root.row.setVisible(rootVisible);
		// Children are indented under a visible root; with the root hidden, top-level nodes start
		// at the left edge.
		root.childPanel.setInsets(0, rootVisible ? getInsetDecal() : 0, 0, 0);
		root.childPanel.setVisible(true);
	}
	
	/**
	 * Rebuilds the whole item hierarchy from the current tree; refreshChilds carries selection
	 * over through setSelected, so the count is recomputed afterwards.
	 */
	public final void update()
	{
		root.refreshChilds();
		numSelected.set(countSelected(root));
	}
	/**
	 * Matches by value equality, not node identity, and refreshes only the first match's subtree;
	 * it returns false and changes nothing if no item holds an equal value.
	 */
	public final boolean update(Tree<T> item)
	{
		TreeWidgetItem<T> existing = findItemByValue(root, item.get());
		boolean conserved = existing!=null;
		if(conserved) {
			existing.refreshChilds();
			numSelected.set(countSelected(root));
		}
		return conserved;
	}
	private final int countSelected(TreeWidgetItem<T> start)
	{
		int n = 0;
		if(start.isSelected()) n++;
		int numChilds = start.updatePosition();
		for(int i=0; i<numChilds; i++) n += countSelected(start.getChild(i));
		return n;
	}

	/**
	 * Preorder search by identity of the Tree node; a null start yields null, so a call before set
	 * returns null.
	 */
	private final TreeWidgetItem<T> findItem(TreeWidgetItem<T> w, Tree<T> node)
	{
		if(w==null) return null;
		if(w.tree==node) return w;
		int numChilds = w.updatePosition();
		for(int i=0; i<numChilds; i++) {
			TreeWidgetItem<T> child;
			if((child = findItem(w.getChild(i), node))!=null) return child;
		}
		return null;
	}
	public final Tree<T> findNode(T value)
	{
		TreeWidgetItem<T> item;
		if((item = findItemByValue(root, value))!=null) return item.tree;
		return null;
	}
	/** @return Contient à la fin les nodes qui matchent */
	public final FastVector<Tree<T>> findNodes(FastVector<T> values)
	{
		// The result keeps the order of values, holds each matching node once, and skips values
		// with no match.
		FastVector<Tree<T>> tree_values = new FastVector<Tree<T>>();
		for(T value : values) {
			TreeWidgetItem<T> item;
			if((item = findItemByValue(root, value))!=null) if(!tree_values.contains(item.tree)) tree_values.add(item.tree);
		}
		return tree_values;
	}
	/**
	 * Preorder search comparing values with ParserUtils.isObjectEquals; when several nodes hold
	 * equal values, the first one wins.
	 */
	private final TreeWidgetItem<T> findItemByValue(TreeWidgetItem<T> w, T value)
	{
		if(w==null) return null;
		if(ParserUtils.isObjectEquals(w.tree.get(), value)) return w;
		int numChilds = w.updatePosition();
		for(int i=0; i<numChilds; i++) {
			TreeWidgetItem<T> child;
			if((child = findItemByValue(w.getChild(i), value))!=null) return child;
		}
		return null;
	}
	/**
	 * Returns the ancestors of leaf from the top down, excluding leaf itself and excluding the
	 * root unless it is visible; the result is empty if leaf has no item. Example: a hidden root R
	 * over A over B over leaf gives [A, B]. Each step upward searches again from root.
	 */
	public FastVector<Tree<T>> getPathToRoot(Tree<T> leaf)
	{
		TreeWidgetItem<T> leafItem;
		FastVector<Tree<T>> path = new FastVector<Tree<T>>();
		if((leafItem = findItem(root, leaf))!=null) {
			TreeWidgetItem<T> current = leafItem;
			while((current = findParentItem(root, current))!=null) if((current!=root || isRootVisible())) path.insertElementAt(current.tree, 0);
		}
		return path;
	}
	/**
	 * Only children are compared with item, never start itself, so asking for the root's parent
	 * returns null, which ends the loop in getPathToRoot.
	 */
	private TreeWidgetItem<T> findParentItem(TreeWidgetItem<T> start, TreeWidgetItem<T> item)
	{
		TreeWidgetItem<T> child, parent;
		int numChilds = start.updatePosition();
		for(int i=0; i<numChilds; i++) {
			if((child = start.getChild(i))==item) return start;
			if((parent = findParentItem(child, item))!=null) return parent;
		}
		return null;
	}

	/**
	 * delay is used as the target depth, counted with the root at -1 and its children at 0, so
	 * delay 1 reaches the root's grandchildren; values of 0 or less do nothing.
	 */
	public final void setExpanded(int delay, boolean expanded)
	{
		if(delay<=0) return;
		setExpandedAtDepth(root, -1, delay, expanded);
	}
	private final void setExpandedAtDepth(TreeWidgetItem<T> item, int depth, int wantedDepth, boolean expanded)
	{
		// Recursion stops at the target depth, so deeper items keep their state.
		if(depth==wantedDepth) { item.setExpanded(expanded); return; }
		int numChilds = item.updatePosition();
		for(int i=0; i<numChilds; i++) setExpandedAtDepth(item.getChild(i), depth+1, wantedDepth, expanded);
	}
	
	public final boolean setExpanded(Tree<T> node, boolean expanded)
	{
		TreeWidgetItem<T> item;
		// Returns false when no item wraps this exact node.
		if((item = findItem(root, node))==null) return false;
		item.setExpanded(expanded);
		return true;
	}
	public final boolean isExpanded(Tree<T> node)
	{
		TreeWidgetItem<T> item;
		if((item = findItem(root, node))==null) return false;
		return item.isExpanded();
	}
	public final void expandTo(Tree<T> leaf)
	{
		FastVector<Tree<T>> path = getPathToRoot(leaf);
		int numNodes = path.size();
		// Expanding each ancestor from the top down makes leaf reachable; with the root hidden,
		// the root is not in the path and is not expanded.
		for(int i=0; i<numNodes; i++) setExpanded(path.get(i), true);
	}
	public final void expandToSelection()
	{
		expandSelectedPaths(root);
	}
	/**
	 * Post-order: an item is expanded when it or any descendant is selected, including a selected
	 * leaf itself; nothing is collapsed.
	 */
	private boolean expandSelectedPaths(TreeWidgetItem<T> item)
	{
		boolean isSelected = item.isSelected();
		int numChilds = item.updatePosition();
		for(int i=0; i<numChilds; i++) isSelected |= expandSelectedPaths(item.getChild(i));
		if(isSelected) item.setExpanded(true);
		return isSelected;
	}

	public final void select(Tree<T> tree, boolean exclusive)
	{
		HashSet<TreeWidgetItem<T>> selection = new HashSet<TreeWidgetItem<T>>();
		TreeWidgetItem<T> item;
		if((item = findItem(root, tree))!=null) selection.add(item);
		selectItems(selection, exclusive);
	}
	public final void select(Iterable<Tree<T>> selection, boolean exclusive)
	{
		HashSet<TreeWidgetItem<T>> selectionItems = new HashSet<TreeWidgetItem<T>>();
		for(Tree<T> tree : selection) {
			TreeWidgetItem<T> item;
			if((item = findItem(root, tree))!=null) selectionItems.add(item);
		}
		selectItems(selectionItems, exclusive);
	}
	private final void selectItems(HashSet<TreeWidgetItem<T>> selection, boolean exclusive)
	{
		// When exclusive, this returns early if every requested item is already selected and the
		// counts match, meaning the selection would not change; an empty request with nothing
		// selected also returns here.
		if(exclusive) {
			boolean noChange = true;
			for(TreeWidgetItem<T> item : selection) { if(!item.isSelected()) { noChange = false; break; } }
			if(noChange && selection.size()==getNumSelected()) return;
		}
		
		boolean changed = false;
		if(exclusive) changed |= unselectAll(root);
		// isAutoCheckAsChilds false lets expandToSelection expand to each item, and whichever item
		// is iterated last becomes lastSelected.
		for(TreeWidgetItem<T> item : selection) changed |= setSelected(item, true, false, false);
		if(changed) fireSelectionChanged();
	}
	
	/**
	 * Keeps prevSelection as the anchor and returns true, so callers fire even when the range was
	 * already selected.
	 */
	protected final boolean selectInterval(TreeWidgetItem<T> prevSelection, TreeWidgetItem<T> nextSelection)
	{
		lastSelected = prevSelection;
		selectRange(root, prevSelection, nextSelection, 0);
		return true;
	}
	/** @param n permet de savoir quel node est le prev et le next selectionné */
	private final int selectRange(TreeWidgetItem<T> current, TreeWidgetItem<T> prev, TreeWidgetItem<T> next, int n)
	{
		// n counts how many of the two endpoints the preorder walk of visible items has passed;
		// items are selected while n is 1 and at each endpoint, so the order of prev and next does
		// not matter. Example: with visible A, B, C, D, prev D and next B, B raises n to 1, C is
		// selected, and D raises n to 2. isAutoCheckAsParent true leaves the anchor untouched.
		if(!current.isVisibleHerited()) return n;
		boolean select = n>0 && n<2;
		if(current==prev) { select = true; n++; }
		if(current==next) { select = true; n++; }
		if(select) setSelected(current, true, false, true);
		int numChilds = current.updatePosition();
		for(int i=0; i<numChilds; i++) n = selectRange(current.getChild(i), prev, next, n);
		return n;
	}
	
	protected final boolean setSelected(TreeWidgetItem<T> current, boolean value, boolean isAutoCheckAsChilds, boolean isAutoCheckAsParent)
	{
		// The anchor is recorded before the no-change check, so re-selecting an already selected
		// item still moves lastSelected and resets shiftIndex.
		if(!isAutoCheckAsParent && value) { lastSelected = current; shiftIndex = 0; }
		if(current.isSelected()==value) return false;
		current.setSelected(value);
		numSelected.addAndGet(value ? 1 : -1);
		// Only explicit selections expand the path, and only while expandToSelection is on.
		if(value && !isAutoCheckAsChilds && expandToSelection) expandTo(current.tree);
		return true;
	}
	
	public final void unselectAll()
	{
		if(unselectAll(root)) fireSelectionChanged();
	}
	/**
	 * Clears lastSelected at each level, then deselects current and all its descendants, returning
	 * true if any was selected; it does not fire, so callers do.
	 */
	protected final boolean unselectAll(TreeWidgetItem<T> current)
	{
		lastSelected = null;
		boolean changed = setSelected(current, false, false, false);
		int numChilds = current.updatePosition();
		for(int i=0; i<numChilds; i++) changed |= unselectAll(current.getChild(i));
		return changed;
	}

	/**
	 * Nothing fires while the widget is disabled. The subclass hook runs first, then each
	 * listener; a throwing listener is logged and the rest still run.
	 */
	protected final void fireSelectionChanged()
	{
		if(!isEnabledHerited()) return;
		onSelectionChanged();
		for(int i=0; i<listeners.size(); i++) { TreeListener<T> listener = listeners.get(i); try { listener.onSelectionChanged(); } catch(Throwable ex) { Log.printStack(ex); } }
	}
	protected void onSelectionChanged()
	{
	}

	/**
	 * Same order and error handling as fireSelectionChanged.
	 */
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
	
	public final void setRendererDataProvider(TreeRendererDataProvider rendererDataProvider) { this.rendererDataProvider = rendererDataProvider; }
	public final TreeRendererDataProvider getRendererDataProvider() { return this.rendererDataProvider; }

	/**
	 * Builds a new preorder list on each call; later selection changes do not alter it.
	 */
	public Iterable<Tree<T>> getSelection()
	{
		FastVector<Tree<T>> selection = new FastVector<Tree<T>>();
		collectSelected(root, selection);
		return selection;
	}
	private final void collectSelected(TreeWidgetItem<T> item, FastVector<Tree<T>> selection)
	{
		if(item.isSelected()) selection.add(item.tree);
		int numChilds = item.updatePosition();
		for(int i=0; i<numChilds; i++) collectSelected(item.getChild(i), selection);
	}
	
	public Iterable<T> getObjectsSelection()
	{
		return new IterableConvert<Tree<T>, T>(getSelection()) {
			@Override
			public final T convert(Tree<T> tree)
			{
				return tree.get();
			}
		};
	}
	
	public final int getNumSelected()
	{
		return numSelected.get();
	}

	public final void addTreeListener(TreeListener<T> listener)
	{
		listeners.add(listener);
	}
	public final boolean removeTreeListener(TreeListener<T> listener)
	{
		return listeners.remove(listener);
	}

	/**
	 * Layout is updated only when the flag actually changes.
	 */
	public final void setRootVisible(boolean rootVisible)
	{
		if(this.rootVisible!=rootVisible) {
			this.rootVisible = rootVisible;
			updatePosition();
		}
	}
	public final boolean isRootVisible() { return this.rootVisible; }

	/**
	 * Read when items are built and in updatePosition, so a new value affects items created
	 * afterwards.
	 */
	public final void setInsetDecal(int insetDecal) { this.insetDecal = insetDecal; }
	public final int getInsetDecal() { return this.insetDecal; }

	public final void setExpandToSelection(boolean expandToSelection) { this.expandToSelection = expandToSelection; }
	public final boolean isExpandToSelection() { return this.expandToSelection; }
}

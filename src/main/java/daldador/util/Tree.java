package daldador.util;

/**
 * Simple tree
 */
public class Tree<T> {
	
	private final T value;
	/**
	 * Children keep insertion order, and every search below runs depth-first in that order.
	 */
	private final FastVector<Tree<T>> children = new FastVector<Tree<T>>(1);

	
	/**
	 * Create a new tree
	 */
	public Tree(T value) {
		this.value = value;
	}

	@Override
	public final String toString() {
		return (this.value != null ? this.value.toString() : "null");
	}
	
	/**
	 * Returns the value
	 */
	public final T get() {
		return this.value;
	}
	
	/**
	 * Returns number of children of this tree
	 */
	public final int getNumChilds() {
		return this.children.size();
	}
	
	/**
	 * Returns child at index
	 */
	public Tree<T> get(int i) {
		return this.children.get(i);
	}
	
	/**
	 * Warning : not safe method, modify children of tree with another tree methods
	 */
	public final FastVector<Tree<T>> getChilds() {
		return this.children;
	}
	
	/**
	 * Add a child node to the tree
	 * <p>If a child already holds the same value instance, that child is returned
	 */
	public final Tree<T> add(T value) {
		// Values are matched by reference, not equals, so an equal but distinct value gets a new
		// child.
		Tree<T> node = null;
		for (int i = 0; i < this.children.size(); i++)
			if ((node = this.children.get(i)).value == value)
				return node;
		
		node = new Tree<T>(value);
		if (this.connect(node))
			return node;
		
		return null;
	}

	/**
	 * Connect parent value and child value
	 * <p> the trees are not be merged
	 */
	public final boolean connect(T parentValue, T childValue) {
		// Both values are matched by reference. The child's whole subtree is detached from where
		// it is and attached under the parent. The root's own value cannot be the child.
		Tree<T> parent = null, child = null;
		if ((parent = this.find(parentValue)) == null)
			return false;
		
		if (((child = this.find(childValue)) == null) || parent == child || child.contains(parent)
				|| this.remove(childValue) == null)
			return false;
		
		return parent.connect(child);
	}

	/**
	 * Connect parent and child nodes
	 * <p> the trees are not be merged
	 */
	public final boolean connect(Tree<T> child) {
		// Nothing here checks for duplicates or cycles, so the caller must make sure the child is
		// not already in this tree.
		return this.children.add(child);
	}

	/**
	 * Get distance between 2 nodes
	 */
	public final int distance(Tree<T> node2) {
		return this.distanceFrom(node2, 0);
	}
	
	/**
	 * Counts edges downward only, and returns -1 when node2 is neither this node nor below it.
	 */
	private final int distanceFrom(Tree<T> node2, final int depth) {
		if (this == node2)
			return depth;

		int d = -1;
		for (int i = 0; i < this.children.size(); i++)
			if ((d = this.children.get(i).distanceFrom(node2, depth + 1)) >= 0)
				return d;

		return -1;
	}

	/**
	 * Search for a node from value
	 * <p> The first element found will be returned
	 */
	public final Tree<T> find(T value) {
		// Matches by reference; use search for equals.
		if (this.value == value)
			return this;
		
		Tree<T> node = null;
		for (int i = 0; i < this.children.size(); i++)
			if ((node = this.children.get(i).find(value)) != null)
				return node;
		
		return null;
	}


	/**
	 * Search for a node from value
	 * <p> The first element found will be returned
	 */
	public final Tree<T> search(T value) {
		// Matches with equals and skips null-valued nodes, so a null value never matches.
		if (value == null)
			return null;
		if (this.value != null && this.value.equals(value))
			return this;
		
		Tree<T> node = null;
		for (int i = 0; i < this.children.size(); i++)
			if ((node = this.children.get(i).search(value)) != null)
				return node;
		
		return null;
	}

	/**
	 * Checks if a subnode is in this node
	 */
	public final boolean contains(Tree<T> tree) {
		// Only descendants count, so a node does not contain itself.
		if (this.children.contains(tree))
			return true;
		
		for (int i = 0; i < this.children.size(); i++)
			if (this.children.get(i).contains(tree))
				return true;

		return false;
	}
	
	/**
	 * Search for the parent node of a node
	 */
	public final Tree<T> getParent(Tree<T> node) {
		// Returns null when node is this tree's root or is not below it.
		if (this.children.contains(node))
			return this;
		
		Tree<T> parent = null;
		for (int i = 0; i < this.children.size(); i++)
			if ((parent = this.children.get(i).getParent(node)) != null)
				return parent;
		
		return null;
	}

	/**
	 * Remove a node from value
	 * <p> The first element found will be returned
	 */
	public final Tree<T> remove(T value) {
		// The root cannot remove itself, so its own value returns null even if the same value also
		// appears below.
		if (this.value == value)
			return null;
		
		return this.removeDescendant(value);
	}

	/**
	 * Remove child which has the value
	 */
	private final Tree<T> removeDescendant(T value) {
		Tree<T> node = null;
		for (int i = 0; i < this.children.size(); i++) {
			// The whole subtree goes with the removed node. If removal fails, the search goes on
			// inside that child.
			if ((node = this.children.get(i)).value == value)
				// Remove the entire subtree below
				if (this.children.remove(node))
					return node;
			
			if ((node = node.removeDescendant(value)) != null)
				return node;
		}
		return null;
	}

	/**
	 * Remove the node at this index
	 * @see FastVector#remove(int)
	 */
	public final Tree<T> remove(int index) {
		return this.children.remove(index);
	}

	/**
	 * Remove a node from object
	 * <p> The first node found will be disconnected from the parent
	 */
	public final Tree<T> removeNode(Tree<T> node) {
		// Returns the former parent, or null when the node is not below this tree.
		Tree<T> parent = null;
		if ((parent = this.getParent(node)) != null) {
			parent.children.remove(node);
		}
		return parent;
	}

	/**
	 * Returns all remaining tree values which are not null
	 */
	public final FastVector<T> flatten() {
		FastVector<T> output = new FastVector<T>();
		collectValues(output);
		return output;
	}
	/**
	 * Collects all remaining tree values which are not null
	 */
	private final void collectValues(FastVector<T> output) {
		// Pre-order with this node included. Null values are skipped, but their children are still
		// visited.
		if (this.value != null)
			output.add(this.value);

		for (int i = 0; i < this.children.size(); i++)
			this.children.get(i).collectValues(output);
	}

	/**
	 * Returns all the children nodes of this node
	 */
	public final FastVector<Tree<T>> listNodes() {
		FastVector<Tree<T>> output = new FastVector<Tree<T>>();
		// true marks the starting node so it is left out, and only its descendants are listed.
		collectNodes(output, true);
		return output;
	}
	/**
	 * Returns all the children nodes of this node
	 */
	private final void collectNodes(FastVector<Tree<T>> output, boolean list) {
		if (!list)
			output.add(this);
		
		for (int i = 0; i < this.children.size(); i++)
			this.children.get(i).collectNodes(output, false);
	}

	/**
	 * Returns all the values below this node
	 */
	public final FastVector<T> listValues() {
		FastVector<T> output = new FastVector<T>();
		// Same as flatten, except the starting node's own value is left out.
		collectValuesBelow(output, true);
		return output;
	}
	/**
	 * Returns all the values below this node
	 */
	private final void collectValuesBelow(FastVector<T> output, boolean list) {
		if (!list && this.value != null)
			output.add(this.value);
		
		for (int i = 0; i < this.children.size(); i++)
			this.children.get(i).collectValuesBelow(output, false);
	}

	/**
	 * Returns the nodes on the path from this node down to node2
	 */
	public FastVector<Tree<T>> pathTo(Tree<T> node2) {
		// The path starts with this node and stops before node2. It is empty when node2 is this
		// node or is not below it.
		FastVector<Tree<T>> output = new FastVector<Tree<T>>();

		if (this.contains(node2)) {
			Tree<T> node1 = this;
			FastVector<Tree<T>> path = output;
			
			while (node1 != node2) {
				path.add(node1);
				
				// Special case : only one subtree in this node
				if (node1.children.size() == 1) {
					// No contains check is needed here: node2 is known to be below node1, so a
					// single child must lead to it.
					node1 = node1.children.get(0);
					continue;
				}
				
				// Go to subtree that contains the node2
				Tree<T> next = null;
				for (int i = 0; i < node1.children.size(); i++) {
					Tree<T> child;
					if ((child = node1.children.get(i)).contains(node2)) {
						next = child;
						break;
					}
				}
				if (next == null)
					return output;
				node1 = next;
			}
			
		}
		return output;
	}
	
	/**
	 * Returns the leaves in this tree
	 *
	 */
	public FastVector<Tree<T>> getLeafs() {
		FastVector<Tree<T>> output = new FastVector<Tree<T>>();
		collectLeaves(output);
		return output;
	}

	private final void collectLeaves(FastVector<Tree<T>> output) {
		int numChilds;
		// A node with no children is its own leaf, so a lone root yields itself.
		if ((numChilds = this.getNumChilds()) == 0) {
			output.add(this);
		} else
			for (int i = 0; i < numChilds; i++)
				this.children.get(i).collectLeaves(output);
	}
	
	/**
	 * Delete all subnodes the current node
	 */
	public void clear() {
		this.children.clear();
	}

}

package daldador.animation.graph;

import java.util.HashMap;

import daldador.animation.Timeline;
import daldador.math.Percent;
import daldador.math.Transform;

/**
 * Base graph node with a fixed set of input slots. Any slot may be null, and activity and time
 * propagate from parents down to inputs.
 */
public abstract class GraphNode {
	// User
	private String name;
	private GraphNode[] inputs;
	private String[] inputNames;

	// Internal state
	private boolean active;
	/** |true| if timeline should be updated. */
	protected boolean syncTime;

	@Override
	public final String toString() {
		return name;
	}

	// Properties

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final int getNumInputs() {
		return inputs.length;
	}

	/**
	 * Replaces both arrays, so all connected inputs and names are dropped.
	 */
	protected void setNumInputs(int numInputs) {
		this.inputs = new GraphNode[numInputs];
		this.inputNames = new String[numInputs];

		// Event
		onNumInputsChanged();
	}

	protected void addInput() {
		// Resize
		int numInputs = getNumInputs();
		GraphNode[] inputs;
		String[] inputNames;

		int newSize;
		// The new slot is appended at the end and starts null. Existing inputs keep their indices.
		inputs = new GraphNode[newSize = numInputs + 1];
		inputNames = new String[newSize];

		if (numInputs > 0) {
			// Copy inputs
			System.arraycopy(this.inputs, 0, inputs, 0, numInputs);
			System.arraycopy(this.inputNames, 0, inputNames, 0, numInputs);
		}

		this.inputs = inputs;
		this.inputNames = inputNames;

		// Event
		onNumInputsChanged();
	}

	protected void removeInput() {
		removeInput(getNumInputs() - 1);
	}

	/**
	 * For example, with 4 inputs and index 1, slot 0 is kept and slots 2 and 3 shift to 1 and 2.
	 */
	protected void removeInput(int index) {
		int numInputs = getNumInputs();
		if (index < 0 || index >= numInputs)
			throw new IndexOutOfBoundsException();

		// Remove
		GraphNode[] inputs;
		String[] inputNames;
		int newSize;
		inputs = new GraphNode[newSize = numInputs - 1];
		inputNames = new String[newSize];

		// Shift inputs
		if (newSize > 0) {
			System.arraycopy(this.inputs, 0, inputs, 0, index);
			System.arraycopy(this.inputNames, 0, inputNames, 0, index);

			System.arraycopy(this.inputs, index + 1, inputs, index, newSize
					- index);
			System.arraycopy(this.inputNames, index + 1, inputNames, index,
					newSize - index);
		}

		this.inputs = inputs;
		this.inputNames = inputNames;

		// Event
		onNumInputsChanged();
	}

	// Event
	protected void onNumInputsChanged() {
	}

	public final GraphNode getInput(int index) {
		return inputs[index];
	}

	public final void setInput(int index, GraphNode node) {
		inputs[index] = node;
	}

	public final GraphNode getInput(String name) {
		for (int i = 0; i < inputs.length; i++)
			if (name.equals(inputNames[i]))
				return inputs[i];

		return null;
	}

	protected void setInputName(int index, String name) {
		inputNames[index] = name;
	}

	public final String getInputName(int index) {
		return inputNames[index];
	}

	public final boolean isActive() {
		return active;
	}

	/**
	 * Deactivation recurses into every input regardless of isInputActive. Activation does not
	 * recurse; updateActive handles that.
	 */
	protected final void setActive(boolean active) {
		// On active change
		if (this.active != active) {
			this.active = active;
			// When inactive
			if (!active) {
				// Prevent time sync
				syncTime = false;

				// Turn off all inputs for node not active
				for (int i = 0; i < getNumInputs(); i++) {
					GraphNode input;
					if ((input = getInput(i)) != null)
						input.setActive(false);
				}
			}

			// Event
			onActiveChanged();
		}
	}

	protected void onActiveChanged() {
	}

	/**
	 * Called by {@link #updateActive()} to know whether an input is used.
	 * 
	 * @param index
	 *            : input index, in [0, getNumInputs()[.
	 * 
	 * @return |true| if input is used by this node in its current state.
	 */
	protected abstract boolean isInputActive(int index);

	/**
	 * Update handled by downward recursion, from root first.
	 */
	protected final void updateActive() {
		// Inputs are switched on or off every pass, so an input no longer used is deactivated with
		// its whole subtree.
		setActive(true); // In recursion, should be active

		// Test each input to propagate activity
		syncTime = true; // This node is active
		for (int i = 0; i < getNumInputs(); i++) {
			GraphNode input;
			if ((input = getInput(i)) != null) {
				boolean active = isInputActive(i);
				input.setActive(active);
				if (active) // Recurse only if active.
					input.updateActive();
			}
		}
	}

	/**
	 * Update run by downward recursion. Updates own time once per activation,
	 * then recurses on active inputs.
	 * 
	 * @param timeline
	 *            : Timeline to update from. <b>Derived codes may have to deal
	 *            with null track input and returning an inactive result</b>.
	 */
	protected final void updateTime(Timeline timeline) {
		// Update own time once
		if (syncTime) {
			// Cleared before the update, so a node reached through several parents updates only
			// once per frame.
			syncTime = false; // No need to sync next time

			doUpdateTime(timeline);
		}

		// Recurse on active inputs
		for (int i = 0; i < getNumInputs(); i++) {
			GraphNode input;
			// Inactive inputs are skipped and keep their last time.
			if ((input = getInput(i)) != null && input.isActive())
				input.updateTime(timeline);
		}
	}

	/**
	 * Called by {@link #updateTime(Timeline)} when the node time needs to be
	 * synchronized.
	 * 
	 * @param timeline
	 *            : Timeline to update from.
	 */
	protected abstract void doUpdateTime(Timeline timeline);

	/**
	 * Event called on input visited, to get associated pose.
	 * 
	 * @param graph
	 *            : Offers runtime elements to get key-frames, model, and
	 *            transform arrays.
	 * 
	 * @return |null| if graph node is inactive (reported by {@link #isActive()}
	 *         ), or if input track is invalid (handle that in this method).
	 */
	protected abstract Transform[] getPose(AnimGraph graph);

	/**
	 * Event called on input visited, to get associated target key-frames.
	 * 
	 * @param graph
	 *            : Offers runtime elements to get key-frames, and model.
	 * @param targetKeys
	 *            : result target key-frames, input filled with active target
	 *            names, weights are added to them.
	 * @param weight
	 *            : target reduction when add it to result. Parents multiply
	 *            it by their own blend factors.
	 */
	protected abstract void getTargets(AnimGraph graph,
			HashMap<String, Percent> targetKeys, float weight);

	/**
	 * onNumInputsChanged runs here, before subclass field initializers. Overrides therefore see
	 * default field values, and later initializers overwrite anything they set.
	 */
	public GraphNode(int numInputs) {
		// Prepare enough place for inputs
		setNumInputs(numInputs);
		// Inactive by default
		this.active = false;
	}
}

package daldador.animation.graph;

import java.util.HashMap;

import daldador.animation.Timeline;
import daldador.math.MathFunc;
import daldador.math.Percent;
import daldador.math.Transform;

/**
 * Randomly selects input to use. A new index is selected on each activation.
 */
public class RandomNode extends GraphNode {
	/**
	 * Selected input index.
	 */
	private int selected = 0;

	@Override
	protected void onNumInputsChanged() {
		// Re-clamps after resizing so getInput(selected) stays in range.
		super.onNumInputsChanged();
		// Keep selection inside the new input range
		setSelected(selected);
	}

	@Override
	protected boolean isInputActive(int index) {
		return index == selected;
	}

	@Override
	protected final void doUpdateTime(Timeline timeline) {
	}

	@Override
	protected final Transform[] getPose(AnimGraph graph) {
		GraphNode node;
		// An empty slot yields no pose.
		if ((node = getInput(selected)) == null)
			return null;

		return node.getPose(graph);
	}

	@Override
	protected void getTargets(AnimGraph graph,
			HashMap<String, Percent> targetKeys, float weight) {
		GraphNode node;
		// A zero or negative weight skips the selected subtree.
		if ((node = getInput(selected)) != null && !(weight <= 0))
			node.getTargets(graph, targetKeys, weight);
	}

	/**
	 * Randomly select index on new activation.
	 */
	@Override
	protected void onActiveChanged() {
		super.onActiveChanged();
		// Event must come from activation
		if (!isActive())
			return;

		// Random index in [0, numInputs - 1]
		int index = (int) (Math.random() * getNumInputs());

		// Save value (will be clamped)
		setSelected(index);
	}

	/**
	 * Made public so inputs can be resized from outside. The pick is then re-clamped.
	 */
	@Override
	public final void setNumInputs(int numInputs) {
		super.setNumInputs(numInputs);
	}

	/**
	 * Selects specified input.
	 * 
	 * @param index
	 *            : Input index, clamped to [0, getNumInputs()[.
	 */
	protected final void setSelected(int index) {
		// Keep index inside array boundaries
		index = MathFunc.clamp(index, 0, getNumInputs() - 1);

		if (selected != index)
			selected = index;
	}

	public final int getSelected() {
		return selected;
	}

	@Override
	public final void addInput() {
		super.addInput();
	}

	@Override
	public final void removeInput() {
		super.removeInput();
	}

	@Override
	public final void removeInput(int index) {
		super.removeInput(index);
	}

	public RandomNode() {
		super(2);
	}
}

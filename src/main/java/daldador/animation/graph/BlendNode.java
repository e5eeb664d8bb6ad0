package daldador.animation.graph;

import java.util.HashMap;

import daldador.animation.Timeline;
import daldador.math.Percent;
import daldador.math.Transform;

/**
 * Blends two input animation sources.
 */
public class BlendNode extends GraphNode {
	/** Blending amount, in [0, 1] to blend |0| with |1|. */
	private float amount = 0;

	@Override
	protected boolean isInputActive(int index) {
		// An exact 0 or 1 deactivates the unused input so its time is not updated. Any value in
		// between keeps both active.
		if (amount == 0)
			// Only first, skip second
			return index == 0;

		if (amount == 1)
			// Only second, skip first
			return index == 1;

		// Both, because blending
		return true;
	}

	@Override
	protected final void doUpdateTime(Timeline timeline) {
	}

	@Override
	protected final Transform[] getPose(AnimGraph graph) {
		return skinBlend(graph, this, 0, 1, amount);
	}

	protected static final Transform[] skinBlend(AnimGraph graph,
			GraphNode node, int indexA, int indexB, float amount) {
		return skinBlend(graph, node.getInput(indexA), node.getInput(indexB),
				amount);
	}

	/**
	 * Computes result of blend, using specified nodes.<br>
	 * <br>
	 * If amount is 0, then result is first node pose (or null, if node is
	 * null). If amount is 1, then result is second node pose (or null, if
	 * node is null).<br>
	 * Result pose should be free with {@link AnimGraph#free(Transform[])}.
	 * 
	 * @param graph
	 *            : Provides skeleton (if model defined), and transform arrays
	 *            allocations.
	 * @param nodeA
	 *            : Node of the 0 pose.
	 * @param nodeB
	 *            : Node of the 1 pose.
	 * 
	 * @param amount
	 *            : Blending amount, to blend |0| with |1|.
	 * 
	 * @return Blended result.
	 */
	protected static final Transform[] skinBlend(AnimGraph graph,
			GraphNode nodeA, GraphNode nodeB, float amount) {
		// Single input cases
		if (amount == 0) {
			// If the selected node is null, this falls through to null and the other node is not
			// consulted.
			if (nodeA != null)
				return nodeA.getPose(graph);
		} else if (amount == 1) {
			if (nodeB != null)
				return nodeB.getPose(graph);
		} else {
			// Nodes may failed to evaluate
			Transform[] poseA = nodeA == null ? null : nodeA.getPose(graph);
			Transform[] poseB = nodeB == null ? null : nodeB.getPose(graph);

			// If one input fails, the other is returned unblended at full weight.
			if (poseA == null)
				return poseB;
			else if (poseB == null)
				return poseA;
			else {
				// poseA is the returned result, so poseB goes back to the pool. The caller frees
				// the result.
				Transform.slerp(poseA, poseB, amount);
				graph.free(poseB);
				return poseA;
			}
		}

		return null;
	}

	@Override
	protected void getTargets(AnimGraph graph,
			HashMap<String, Percent> targetKeys, float weight) {
		morphBlend(graph, this, 0, 1, amount, targetKeys, weight);
	}

	/**
	 * Computes blended result, using specified node inputs.<br>
	 * <br>
	 * The first input is weighted by <tt>weight * (1 - amount)</tt>, the
	 * second by <tt>weight * amount</tt>.<br>
	 * <br>
	 * <b><i>Warning:</i></b> results are added to <b>existing values</b>, so
	 * clear result before first call of this method.
	 * 
	 * @param graph
	 *            : Provides key-ranges, and model.
	 * @param node
	 *            : Node to get inputs.
	 * @param indexA
	 *            : Index of the 0 key input.
	 * @param indexB
	 *            : Index of the 1 key input.
	 * 
	 * @param amount
	 *            : Blending amount, to blend |0| with |1|.
	 * @param targetKeys
	 *            : Target keys used by morph nodes.
	 * @param weight
	 *            : Animation weight.
	 */
	protected static final void morphBlend(AnimGraph graph, GraphNode node,
			int indexA, int indexB, float amount,
			HashMap<String, Percent> targetKeys, float weight) {
		morphBlend(graph, node.getInput(indexA), node.getInput(indexB), amount,
				targetKeys, weight);
	}

	protected static final void morphBlend(AnimGraph graph, GraphNode nodeA,
			GraphNode nodeB, float amount, HashMap<String, Percent> targetKeys,
			float weight) {
		// A zero or negative weight prunes the whole subtree.
		if (weight <= 0)
			return;

		// Input A and B
		if (nodeA != null)
			nodeA.getTargets(graph, targetKeys, weight * (1 - amount));
		if (nodeB != null)
			nodeB.getTargets(graph, targetKeys, weight * amount);
	}

	public final void setAmount(float amount) {
		this.amount = amount;
	}

	public final float getAmount() {
		return amount;
	}

	public BlendNode() {
		super(2);
	}
}

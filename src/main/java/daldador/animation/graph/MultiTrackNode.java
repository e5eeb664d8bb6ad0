package daldador.animation.graph;

import java.util.HashMap;

import daldador.animation.Animation;
import daldador.animation.Timeline;
import daldador.math.Percent;
import daldador.math.Transform;

/**
 * Blends the two highest weighted animation inputs. This node can have any
 * number of inputs.
 */
public class MultiTrackNode extends GraphNode {
	@Override
	protected boolean isInputActive(int index) {
		// Input activity depends whether they are animation nodes, or not
		return getInput(index) instanceof AnimNode;
	}

	@Override
	protected final void doUpdateTime(Timeline timeline) {
	}

	@Override
	protected final Transform[] getPose(AnimGraph graph) {
		// Pick 2 highest weighted pose-able animation node (0 is highest)
		AnimNode highest = null, second = null;
		float highestWeight = 0, secondWeight = 0;
		for (int i = 0, length = getNumInputs(); i < length; i++) {
			GraphNode input;
			if ((input = getInput(i)) != null
					&& input.getClass() == AnimNode.class) { // Only AnimNodes
				AnimNode animNode = (AnimNode) input;
				// Possible for skeleton
				Animation animation = animNode.getAnimation();
				if (animNode.isActive() && animation != null
						&& animation.skeletonMotion != null) {
					float weight = animNode.getCurrentWeight();
					// On equal weights, the earlier input stays highest. Inactive inputs and
					// animations without a skeleton motion are ignored.
					if (highest == null || highestWeight < weight) {
						// Place new to top, and lower top to second
						second = highest;
						secondWeight = highestWeight;

						highest = animNode;
						highestWeight = weight;
					} else if (second == null || secondWeight < weight) {
						// Place new to the second place
						second = animNode;
						secondWeight = weight;
					}
				}
			}
		}

		// Skin blend the 2 nodes (second may be null)
		if (highest != null)
			return BlendNode.skinBlend(graph, highest, second, 1f
					- highest.getCurrentWeight());

		return null;
	}

	@Override
	protected void getTargets(AnimGraph graph,
			HashMap<String, Percent> targetKeys, float weight) {
		// Forward to all inputs
		for (int i = 0, length = getNumInputs(); i < length; i++) {
			GraphNode input;
			// Every input gets the unchanged weight. Inactive AnimNodes add nothing themselves.
			if ((input = getInput(i)) != null)
				input.getTargets(graph, targetKeys, weight);
		}
	}

	/**
	 * Made public so the input count can be changed from outside the package.
	 */
	@Override
	public final void setNumInputs(int numInputs) {
		super.setNumInputs(numInputs);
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

	public MultiTrackNode() {
		super(2);
	}
}

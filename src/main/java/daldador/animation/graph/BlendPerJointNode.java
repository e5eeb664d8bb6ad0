package daldador.animation.graph;

import java.util.HashMap;

import daldador.animation.Timeline;
import daldador.math.Percent;
import daldador.math.Transform;

/**
 * Blends two input animation sources per joint, starting from the specified
 * joint.
 * 
 * Pose and target evaluation are not supported.
 */
public class BlendPerJointNode extends GraphNode {
	/** Name of the joint to start interpolate between node inputs. */
	private String startJoint;

	@Override
	protected boolean isInputActive(int index) {
		// Both inputs stay active and time-updated, even though evaluating this node throws.
		return true;
	}

	@Override
	protected final void doUpdateTime(Timeline timeline) {
	}

	/**
	 * Any pose or morph root that reaches this node fails when evaluated.
	 */
	@Override
	protected final Transform[] getPose(AnimGraph graph) {
		// Not supported
		throw new RuntimeException();
	}

	@Override
	protected void getTargets(AnimGraph graph,
			HashMap<String, Percent> targetKeys, float weight) {
		// Not supported
		throw new RuntimeException();
	}

	public final void setStartJoint(String startJoint) {
		this.startJoint = startJoint;
	}

	public final String getStartJoint() {
		return startJoint;
	}

	public BlendPerJointNode() {
		super(2);
	}
}

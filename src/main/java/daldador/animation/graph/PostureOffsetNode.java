package daldador.animation.graph;

import java.util.HashMap;

import daldador.animation.AnimationTrack;
import daldador.animation.Timeline;
import daldador.math.Percent;
import daldador.math.Transform;

/**
 * Offsets its pose input according to up, down, left and right animation
 * tracks and X/Y offsets, starting from the specified joint.
 * 
 * Pose and target evaluation are not supported.
 */
public class PostureOffsetNode extends GraphNode {
	/** Name of the joint to start applying offsets from. */
	private String startJoint;

	private AnimationTrack up, down;
	private AnimationTrack left, right;
	private float offsetX;
	private float offsetY;

	@Override
	protected boolean isInputActive(int index) {
		// The single input is always active.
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

	public void setStartJoint(String startJoint) {
		this.startJoint = startJoint;
	}

	public String getStartJoint() {
		return startJoint;
	}

	public final void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	public final float getOffsetX() {
		return offsetX;
	}

	public final void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}

	public final float getOffsetY() {
		return offsetY;
	}

	public final void setUp(AnimationTrack up) {
		this.up = up;
	}

	public final AnimationTrack getUp() {
		return up;
	}

	public final void setDown(AnimationTrack down) {
		this.down = down;
	}

	public final AnimationTrack getDown() {
		return down;
	}

	public final void setRight(AnimationTrack right) {
		this.right = right;
	}

	public final AnimationTrack getRight() {
		return right;
	}

	public final void setLeft(AnimationTrack left) {
		this.left = left;
	}

	public final AnimationTrack getLeft() {
		return left;
	}

	public PostureOffsetNode() {
		// A single input, the pose to offset.
		super(1);
	}
}

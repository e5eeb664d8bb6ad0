/*
 * Maps a direction angle to two of four inputs and a blend weight, then hands pose and morph
 * evaluation to the static blend helpers of BlendNode. setAngle recomputes the selection only when
 * the angle changes, and the constructor names the inputs and runs computeBlend once, so angle 0
 * starts on forward alone. isInputActive reports only the chosen inputs, so updateActive in
 * GraphNode turns the other inputs off.
 */
package daldador.animation.graph;

import java.util.HashMap;

import daldador.animation.Timeline;
import daldador.math.Percent;
import daldador.math.Transform;

/**
 * Blends input animations according the angular direction (0 is forward).
 */
public class BlendDirectionalNode extends GraphNode {
	public static final int FORWARD_INDEX = 0;
	public static final int BACKWARD_INDEX = 1;
	public static final int LEFT_INDEX = 2;
	public static final int RIGHT_INDEX = 3;

	public static final String FORWARD_NAME = "Forward";
	public static final String BACKWARD_NAME = "Backward";
	public static final String LEFT_NAME = "Left";
	public static final String RIGHT_NAME = "Right";

	/**
	 * Blending direction. In [-180, 180]. 0 is forward, -90 is left, +90 is
	 * right.
	 */
	private float angle;
	private int primaryIndex, secondaryIndex;
	// Percent. In [0, 1]
	private float blendWeight;

	@Override
	protected boolean isInputActive(int index) {
		// True only for the primary or secondary index; when both are equal, a single input stays
		// active.
		return !(index != primaryIndex && index != secondaryIndex);
	}

	@Override
	protected final void doUpdateTime(Timeline timeline) {
	}

	@Override
	protected final Transform[] getPose(AnimGraph graph) {
		// The primary input is the 0 pose and blendWeight moves toward the secondary; with weight
		// 0 skinBlend returns the primary pose alone.
		return BlendNode.skinBlend(graph, this, primaryIndex, secondaryIndex,
				blendWeight);
	}

	@Override
	protected void getTargets(AnimGraph graph,
			HashMap<String, Percent> targetKeys, float weight) {
		BlendNode.morphBlend(graph, this, primaryIndex, secondaryIndex,
				blendWeight, targetKeys, weight);
	}

	public final void setAngle(float angle) {
		if (this.angle != angle) {
			this.angle = angle;
			computeBlend();
		}
	}

	public final float getAngle() {
		return angle;
	}

	/**
	 * Computes blended motions according to direction.
	 */
	private final void computeBlend() {
		// Angles at or below -180 fall back to backward alone; exact -90, 0 and 90 likewise pick
		// one input with weight 0.
		if (angle <= -180) {
			primaryIndex = BACKWARD_INDEX;
			secondaryIndex = BACKWARD_INDEX;
			blendWeight = 0;
			return;
		}

		if (angle < -90) { // -180 to -90 (exclusive)
			primaryIndex = LEFT_INDEX;
			secondaryIndex = BACKWARD_INDEX;
			// Example: angle -135 gives -(-135 + 90) / 90 = 0.5, half left and half backward.
			blendWeight = -(angle + 90) / 90; // 0 to 1 (exclusive)
			return;
		}

		if (angle == -90) { // -90
			primaryIndex = LEFT_INDEX;
			secondaryIndex = LEFT_INDEX;
			blendWeight = 0;
			return;
		}

		if (angle < 0) { // -90 to 0 (exclusive)
			primaryIndex = FORWARD_INDEX;
			secondaryIndex = LEFT_INDEX;
			blendWeight = -angle / 90; // 0 to 1 (exclusive)
			return;
		}

		if (angle == 0) { // 0
			primaryIndex = FORWARD_INDEX;
			secondaryIndex = FORWARD_INDEX;
			blendWeight = 0;
			return;
		}

		if (angle < 90) { // 0 to 90 (exclusive)
			primaryIndex = FORWARD_INDEX;
			secondaryIndex = RIGHT_INDEX;
			blendWeight = angle / 90; // 0 to 1 (exclusive)
			return;
		}

		if (angle == 90) { // 90
			primaryIndex = RIGHT_INDEX;
			secondaryIndex = RIGHT_INDEX;
			blendWeight = 0;
			return;
		}

		if (angle < 180) { // 90 to 180 (exclusive)
			primaryIndex = RIGHT_INDEX;
			secondaryIndex = BACKWARD_INDEX;
			// Example: angle 135 gives (135 - 90) / 90 = 0.5, half right and half backward.
			blendWeight = (angle - 90) / 90; // 0 to 1 (exclusive)
			return;
		}

		// >= 180
		primaryIndex = BACKWARD_INDEX;
		secondaryIndex = BACKWARD_INDEX;
		blendWeight = 0;
	}

	public BlendDirectionalNode() {
		super(4);
		// Default names

		setInputName(FORWARD_INDEX, FORWARD_NAME);
		setInputName(BACKWARD_INDEX, BACKWARD_NAME);
		setInputName(LEFT_INDEX, LEFT_NAME);
		setInputName(RIGHT_INDEX, RIGHT_NAME);

		computeBlend();
	}
}

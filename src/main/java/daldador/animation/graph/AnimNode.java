package daldador.animation.graph;

import java.util.HashMap;
import java.util.Map;

import daldador.animation.Animation;
import daldador.animation.AnimationTrack;
import daldador.animation.KeyFrame;
import daldador.animation.KeyRange;
import daldador.animation.Timeline;
import daldador.io.ParserUtils;
import daldador.math.Percent;
import daldador.math.Transform;
import daldador.model.JointMotion;
import daldador.model.MorphMotion;
import daldador.model.Skeleton;

/**
 * Graph node with no inputs, evaluating an animation through its track.
 */
public class AnimNode extends GraphNode {
	// Track and animation
	private AnimationTrack track = new AnimationTrack();
	private Animation animation;

	// Current track result
	// Time may be 0, so use -1 as inactive key-frame
	private double currentTime;
	private float currentSpeed, currentWeight;

	/**
	 * An AnimNode has zero inputs, so the input loops never call this. Reaching it means the node
	 * was misused.
	 */
	@Override
	protected boolean isInputActive(int index) {
		throw new IllegalStateException();
	}

	@Override
	protected final void doUpdateTime(Timeline timeline) {
		AnimationTrack track;
		Animation animation;
		// Both required
		if ((track = this.track) != null
				&& (animation = this.animation) != null) {
			// Time is computed first because speed and weight are sampled at that time.
			currentTime = track.getTime(timeline, animation);
			currentSpeed = track.getSpeed(timeline, currentTime);
			currentWeight = track.getWeight(timeline, currentTime);
		} else { // Turns off node
			// Time 0 is a valid time, so -1 marks the inactive track checked by isTrackActive.
			currentTime = -1;
			currentSpeed = 0;
			currentWeight = 0;
		}
	}

	@Override
	protected final Transform[] getPose(AnimGraph graph) {
		// Possible null, or node not active
		Animation animation;
		if ((animation = getAnimation()) != null && isActive()) {
			Skeleton skeleton = graph.getSkeleton();
			// Get pose from skeleton motion, or pose skeleton bind pose
			String skeletonMotion = animation.skeletonMotion;
			JointMotion joints;
			// The bind pose is used only when no motion has that name and the bind pose itself
			// carries the name.
			if ((joints = skeleton.getMotion(skeletonMotion)) == null
					&& ParserUtils.isObjectEquals(skeleton.getBindPose()
							.getName(), skeletonMotion))
				joints = skeleton.getBindPose();

			if (joints == null)
				return null;

			// Evaluate pose
			Transform[] result = graph.alloc(skeleton.getBindPose()
					.getNumJoints());
			joints.getRelativeKeys(result, this);
			return result;
		} else
			return null;
	}

	@Override
	protected void getTargets(AnimGraph graph,
			HashMap<String, Percent> targetKeys, float weight) {
		// Possible null, or node not active
		Animation animation;
		if ((animation = getAnimation()) != null && isActive()) {
			// Track weight times the parent's weight. For example, 0.5 under a parent weight of
			// 0.4 gives 0.2.
			float factor = currentWeight * weight;
			// Skip if no weight
			if (factor == 0)
				return;

			// These are shared scratch objects of the graph and are reused for every target, so
			// evaluations must not overlap.
			KeyRange<Percent> keyRange = graph.keyRange;
			Percent weightP = graph.weightP;

			for (String morphMotion : animation.morphMotions) {
				// Enumerate morph targets, if not exist just skip
				MorphMotion motion;
				if ((motion = graph.model.getMorphMotion(morphMotion)) != null) {
					// Enum and animate morph targets
					for (Map.Entry<String, KeyFrame<Percent>> target : motion.targetKeys
							.entrySet()) {
						String targetName = target.getKey();
						target.getValue().getKeyRange(keyRange, this);
						keyRange.getValue(weightP);
						
						// For example, a key value of 0.8 with a factor of 0.2 adds 0.16.
						float finalWeight = weightP.get() * factor;
						// Get target object to animate
						Percent weightTarget;
						// Only names already in the map receive weight, and new names are never
						// inserted. Zero or negative results are skipped.
						if ((weightTarget = targetKeys.get(targetName)) != null
								&& finalWeight > 0)
							// Combine
							weightTarget.add(finalWeight);
					}
				}
			}
		}
	}

	// Internal

	public final void setTrack(AnimationTrack track) {
		this.track = track;
	}

	public final AnimationTrack getTrack() {
		return track;
	}

	// Internal
	public void setAnimation(Animation animation) {
		this.animation = animation;
	}

	public final Animation getAnimation() {
		return animation;
	}

	public final double getCurrentTime() {
		return currentTime;
	}

	public final float getCurrentWeight() {
		return currentWeight;
	}

	public final float getCurrentSpeed() {
		return currentSpeed;
	}

	public final boolean isTrackActive() {
		return currentTime != -1 && currentWeight > 0;
	}

	public AnimNode() {
		super(0);
	}
}

/*
 * Drives a blend of two animation nodes through a model's animation context and checks where the
 * skinned arm tip lands. assertTipTurnedBy expects the tip that a unit arm would reach from height
 * one after turning by the angle: x = -sin(angle), y = 1 + cos(angle).
 */
package daldador.animation.graph;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import daldador.animation.Animation;
import daldador.animation.AnimationContext;
import daldador.math.Vec3;
import daldador.model.Model;
import daldador.model.Rig;

class AnimGraphTest
{
	private static void assertTipTurnedBy(double angle, Vec3 tip)
	{
		assertEquals(-Math.sin(angle), tip.getX(), 1e-5, tip.toString());
		assertEquals(1 + Math.cos(angle), tip.getY(), 1e-5, tip.toString());
	}

	@Test
	void blendsTwoTracksIntoTheSkinnedPose()
	{
		Model model = Rig.model();
		Animation still = new Animation();
		still.name = "still";
		still.end = 2;
		model.addAnimation(still, Rig.arm("still", 0, 0, 0));
		AnimNode wave = new AnimNode(), rest = new AnimNode();
		wave.setAnimation(model.getAnimation("wave"));
		rest.setAnimation(still);
		BlendNode blend = new BlendNode();
		blend.setInput(0, wave);
		blend.setInput(1, rest);
		// At amount 0.5 the still track contributes no turn, so each expected angle below is half
		// of wave's: 0.5 rad at 0.5 s becomes 0.25.
		blend.setAmount(0.5f);
		AnimGraph graph = new AnimGraph();
		graph.setKeyFrameNode(wave);
		graph.setSkeletonGraph(blend);
		AnimationContext context = model.getAnimationContext();
		context.setGraph(graph);
		context.getTimeline().setDuration(2);

		// wave turns the arm by 0.5 rad at 0.5 s and 0.75 at 1.5 s; half of it is blended in
		model.update(500);
		assertEquals(0.5f, context.getKeyFrameTime());
		assertTipTurnedBy(0.25, Rig.skinnedTip(model));
		model.update(1000);
		assertTipTurnedBy(0.375, Rig.skinnedTip(model));
		// the timeline stops at its duration
		model.update(1000);
		assertEquals(2f, context.getTimeline().getTime());
		// Clamped at 2 s, the tip is turned by 0.25 again, which matches a turn of 0.5 rad by wave
		// at its end.
		assertTipTurnedBy(0.25, Rig.skinnedTip(model));
	}
}

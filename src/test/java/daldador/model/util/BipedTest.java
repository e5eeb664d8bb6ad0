/*
 * Turns one skeleton motion built by Rig.arm into a model with Biped.motionToModel. It checks that
 * the same motion object serves as the bind pose and as the walk motion, and that the animation is
 * active. Advancing the model one second must turn the arm as the skin matrices show.
 */
package daldador.model.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import daldador.animation.Animation;
import daldador.math.Vec3;
import daldador.model.JointMotion;
import daldador.model.Model;
import daldador.model.Motion;
import daldador.model.Rig;

class BipedTest
{
	@Test
	void motionToModelPlaysTheMotionOnItsOwnSkeleton()
	{
		Animation walk = new Animation();
		walk.name = "walk";
		walk.skeletonMotion = "walk";
		walk.end = 2;
		// This JointMotion named walk is the one the animation refers to through skeletonMotion.
		JointMotion motion = Rig.arm("walk", 0, 1, 0.5f);
		Model model = Biped.motionToModel(new Motion(walk, motion));
		assertSame(motion, model.skeleton.getBindPose());
		assertSame(motion, model.skeleton.getMotion("walk"));
		assertSame(walk, model.getAnimationContext().getKeyFrameAnimation());

		// skin matrices relative to the pose at time 0: a point on the arm turns by 1 rad after 1 s
		model.update(1000);
		// update takes milliseconds, so 1000 is one second. The point (0, 2, 0) lies 1 above y 1
		// and ends at (-sin 1, 1 + cos 1), a turn of 1 rad about that height.
		Vec3 tip = model.getSkinMatrices()[1].multiply(new Vec3(), new Vec3(0, 2, 0));
		assertEquals(-Math.sin(1), tip.getX(), 1e-5);
		assertEquals(1 + Math.cos(1), tip.getY(), 1e-5);
	}
}

/*
 * Checks that a SplineAnimator on a Hermite spline, stepped by update calls whose values add up,
 * lands on each control point at its time and stays on the last one afterwards.
 */
package daldador.spline;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import daldador.math.Transform;
import daldador.math.Vec3;

class SplineAnimatorTest
{
	@Test
	void passesThroughTheControlPointsAtTheirTimes()
	{
		Spline spline = new Spline(Spline.SplineType.Hermite);
		float[] times = {0, 1, 3};
		// The points sit at x 0, 4, 8 with y 0, 1, 0, at times 0, 1 and 3.
		for(int i = 0; i < times.length; i++) spline.add(new ControlPoint(new Transform().setPosition(new Vec3(i * 4, i % 2, 0)), null), times[i]);
		spline.computeOrientation();
		SplineAnimator animator = new SplineAnimator(spline);

		// The update values total 0, 500, 1000, 3000 and 4000, which reach the points at times 0,
		// 1 and 3 when counted in thousandths.
		animator.update(0);
		assertEquals(spline.getControlPoint(0).getTransform(), animator.getTransform(new Transform()));
		// half way to the second point the curve has risen above the straight line
		animator.update(500);
		assertTrue(animator.getTransform(new Transform()).getPosition(new Vec3()).getY() > 0.5f);
		animator.update(500);
		assertEquals(spline.getControlPoint(1).getTransform(), animator.getTransform(new Transform()));
		animator.update(2000);
		assertEquals(spline.getControlPoint(2).getTransform(), animator.getTransform(new Transform()));
		// and it stays at the last point
		animator.update(1000);
		assertEquals(spline.getControlPoint(2).getTransform(), animator.getTransform(new Transform()));
	}
}

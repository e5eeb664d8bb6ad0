/*
 * Runs Optimizer over skeleton and morph tracks and compares the key times that remain. The times
 * helper flattens a track for whole-array comparison. The skeleton part checks that unchanged
 * stretches lose their inner keys while a separate wave motion keeps its keys. The morph part runs
 * a second optimizer with a compression level and checks that the track's type and its falling
 * values survive.
 */
package daldador.model.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import daldador.animation.Animation;
import daldador.animation.KeyFrame;
import daldador.animation.KeyFramePercent;
import daldador.math.Percent;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.Model;
import daldador.model.MorphMotion;
import daldador.model.Rig;

class OptimizerTest
{
	/**
	 * Copies each key time into an array so a whole track can be compared with assertArrayEquals.
	 */
	private static float[] times(KeyFrame<?> track)
	{
		float[] times = new float[track.size()];
		for(int k = 0; k < times.length; k++) times[k] = track.getTimeAt(k);
		return times;
	}

	@Test
	void removesRedundantKeysAndKeepsTheOthers()
	{
		Model model = Rig.model();
		// Going by the kept times, the key at 1 sits between equal keys at 0 and 2 and is dropped.
		// The keys at 2 and 3 bound the change and the key at 4 ends the track, so the times left
		// are 0, 2, 3 and 4. The root joint keeps only its first and last key.
		model.addAnimation(new Animation(), Rig.arm("flat", 0, 0, 0, 1, 1));
		new Optimizer().optimize(model);
		KeyFrame<Transform> arm = model.skeleton.getMotion("flat").joints[1].keys;
		assertArrayEquals(new float[] {0, 2, 3, 4}, times(arm));
		assertEquals(Rig.at(Vec3.axisY, 1), arm.getValueAt(2));
		assertArrayEquals(new float[] {0, 4}, times(model.skeleton.getMotion("flat").joints[0].keys));
		assertEquals(3, model.skeleton.getMotion("wave").joints[1].keys.size());

		// with a tolerance, a falling morph weight stays and only the flat end goes
		MorphMotion blink = new MorphMotion("blink");
		KeyFrame<Percent> weights = new KeyFrame<Percent>();
		// The weights are 1, 0.5, 0, 0 and 0 at times 0 to 4. Only the key at 3, between two
		// zeros, goes, leaving 0, 1, 2 and 4.
		float[] values = {1, 0.5f, 0, 0, 0};
		for(int k = 0; k < values.length; k++) weights.insert(k, new Percent(values[k]));
		blink.targetKeys.put("eyes", weights);
		model.addMorphMotion(blink);
		Optimizer optimizer = new Optimizer();
		optimizer.setAnimationCompressionLevel(2);
		optimizer.optimize(model);
		KeyFrame<Percent> optimized = model.getMorphMotion("blink").targetKeys.get("eyes");
		assertInstanceOf(KeyFramePercent.class, optimized);
		assertArrayEquals(new float[] {0, 1, 2, 4}, times(optimized));
		assertEquals(0.5f, optimized.getValueAt(1).get());
	}
}

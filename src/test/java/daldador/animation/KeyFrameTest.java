/*
 * Exercises key frame tracks: sorted insertion with replacement at an equal time, sampling with
 * interpolation and clamping, sub-ranges, compression of repeated values, and a little-endian
 * write and read that must restore each track's concrete class. The helpers build transforms that
 * differ only in x, and read x back from a track at a given time.
 */
package daldador.animation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.math.Percent;
import daldador.math.Transform;
import daldador.math.Vec3;

class KeyFrameTest
{
	private static Transform at(float x)
	{
		return new Transform().setPosition(new Vec3(x, 0, 0));
	}

	private static float x(KeyFrame<Transform> track, float t, Animation animation)
	{
		Transform dest = new Transform();
		track.getValue(dest, t, animation);
		return dest.getPosition(new Vec3()).getX();
	}

	@Test
	void insertSampleLoopSubRangeCompressAndRoundTrip() throws IOException
	{
		KeyFrameTransform track = new KeyFrameTransform();
		// Keys go in out of order at times 3, 0, 2 and 1, each with x equal to ten times its time;
		// the checks below expect them sorted by time.
		for(int i : new int[] {3, 0, 2, 1}) track.insert(i, at(i * 10));
		track.insert(5, at(90));
		// A second insert at time 5 replaces the first, so the track holds 5 keys and its last x
		// is 99.
		track.insert(5, at(99));
		Animation loop = new Animation();
		loop.end = 3;
		loop.loopDuration = 1;
		// Without an animation, 1.5 s lies halfway between x 10 and x 20, giving 15. Times before
		// 0 and after 5 clamp to the first and last keys. At 3.5 s the span from time 3 (x 30) to
		// time 5 (x 99) gives 30 + 0.25 * 69 = 47.25.
		assertAll(
			() -> assertEquals(5, track.size()),
			() -> assertEquals(3f, track.getTimeAt(3)),
			() -> assertEquals(15f, x(track, 1.5f, null), 1e-5f),
			() -> assertEquals(0f, x(track, -1, null), 1e-5f),
			() -> assertEquals(99f, x(track, 7, null), 1e-5f),
			// Past end, a looping animation blends the end key into the loop key over loopDuration.
			() -> assertEquals(47.25f, x(track, 3.5f, null), 1e-4f),
			() -> assertEquals(15f, x(track, 3.5f, loop), 1e-4f),
			() -> assertEquals(3, track.subRange(0.5f, 2f).size()),
			() -> assertEquals(2f, track.subRange(1, 3).getTimeAt(1)));

		KeyFrame<Percent> weights = new KeyFrame<Percent>();
		float[] values = {0, 0, 0, 1, 1};
		for(int i = 0; i < values.length; i++) weights.insert(i, new Percent(values[i]));
		// Exactly one key goes: the middle zero at time 1. The key at index 1 then sits at time 2,
		// and the last key keeps the end time at 4.
		assertEquals(1, weights.compress((a, b) -> a.equals(b)));
		assertAll(
			() -> assertEquals(4, weights.size()),
			() -> assertEquals(2f, weights.getTimeAt(1)),
			() -> assertEquals(4f, weights.getEndTime()));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ByteOutputStream out = new ByteOutputStream(bytes, ByteOrder.LITTLE_ENDIAN);
		KeyFrame.write(out, track, Transform.class);
		KeyFrame.write(out, weights, Percent.class);
		out.close();
		ByteInputStream in = new ByteInputStream(new ByteArrayInputStream(bytes.toByteArray()), ByteOrder.LITTLE_ENDIAN, true);
		in.open();
		KeyFrame<Transform> track2 = KeyFrame.read(in);
		KeyFrame<Percent> weights2 = KeyFrame.read(in);
		assertAll(
			() -> assertInstanceOf(KeyFrameTransform.class, track2),
			() -> assertInstanceOf(KeyFramePercent.class, weights2),
			() -> assertEquals(track.size(), track2.size()),
			() -> assertEquals(weights.size(), weights2.size()));
		for(int i = 0; i < track.size(); i++)
		{
			assertEquals(track.getTimeAt(i), track2.getTimeAt(i));
			assertEquals(track.getValueAt(i), track2.getValueAt(i));
		}
		for(int i = 0; i < weights.size(); i++)
		{
			assertEquals(weights.getTimeAt(i), weights2.getTimeAt(i));
			assertEquals(weights.getValueAt(i), weights2.getValueAt(i));
		}
	}

	@Test
	void subRangeOfEmptyTrackIsEmpty()
	{
		assertEquals(0, new KeyFrameTransform().subRange(0f, 1f).size());
		assertEquals(0, new KeyFrame<Percent>().subRange(0f, 1f).size());
	}
}

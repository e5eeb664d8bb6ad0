/*
 * AnimationTrack maps between context (timeline) time and the time of one Animation. It applies a
 * time offset, an optional speed curve and an optional weight curve, where a null curve means a
 * constant 1. toAnimationTime integrates the piecewise-linear speed curve from the track's start
 * time. toContextTime inverts that integral by walking key to key and solving a quadratic inside
 * the final segment. getTime adds loop wrapping and marks an animation that is off with -1, which
 * getSpeed and getWeight then turn into 0. keyRange and percent are scratch objects reused by
 * every curve sample, so calls on one track must not overlap.
 */
package daldador.animation;

import daldador.math.MathFunc;
import daldador.math.Percent;

/**
 * Track describing the animation playback settings.
 */
public class AnimationTrack
{
	/**
	 * useAnimation sets this to -start, so getStartTime returns 0 and context time 0 lines up with
	 * the animation's start.
	 */
	private float timeOffset;			//offset added to the animation start time
	private boolean looping;			//loop playback (on/off)
	private KeyFrame<Percent> speedFrames;	//time sheet for speed animations (NULL == constant speed 1)
	private KeyFrame<Percent> weightFrames;	//time sheet for weight animations (NULL == constant weight 1)

	/**
	 * Scratch objects reused by each sampling call to avoid allocation; their contents are only
	 * valid until the next sample.
	 */
	private final KeyRange<Percent> keyRange = new KeyRange<Percent>();
	private final Percent percent = new Percent();




	/*============================ CONSTRUCTOR ===============================*/

	public AnimationTrack()
	{
		this.timeOffset = 0;
		this.looping = false;
		this.speedFrames = null;
		this.weightFrames = null;
	}


	/*============================ PUBLIC STUFF ==============================*/

	public final void useAnimation(Animation animation)
	{
		timeOffset = -animation.start;
		looping = animation.isLoop();
	}



	/*************************************************************************************/

	public final double getTime(Timeline timeline, Animation animation)
	{
		/* Negative animation time switches animation off */
		final double animTime = toAnimationTime(animation, timeline.getTimeD());
		// Anything before start, including the negative offsets toAnimationTime gives for context
		// times before the track's start, reports -1.
		if(animTime < animation.start)
		{
			return -1;
		}

		/* Clamp if playback has finished */
		if(animTime > animation.end)
		{
			if(looping)
			{
				// Within loopDuration past end, the raw time falls through unchanged. Beyond that,
				// it wraps into [loopTime, loopTime + length): for start 0, end 10, loop 4 and
				// loopDuration 2, length is 8, and animTime 21 gives off = 9, 9 % 8 = 1, so the
				// result is 5.
				if(animTime > animation.end + animation.loopDuration)
				{
					final float loopTime = animation.getLoopTime();
					final float length = animation.getLengthInLoop();
					final double off = animTime - (animation.end + animation.loopDuration);
					return loopTime + (off % length);
				}
				/* Playback inside of the loop duration */
			}
			else
			{
				// A non-looping track clamps to end when less than 1e-6 past it, and otherwise
				// reports -1.
				if(animTime >= animation.end + 1e-6)  //track time != animation time -> add epsilon
				{
					return -1;
				}
				return animation.end;
			}
		}

		return animTime;
	}



	/*************************************************************************************/

	public final float getSpeed(Timeline timeline, double animTime)
	{
		final double time = timeline.getTimeD();

		final float speed;
		// The exact -1 from getTime marks the track as off.
		if(animTime == -1)
		speed = 0;
		else
		speed = this.getSpeedAt(time);

		return speed;
	}

	public final float getWeight(Timeline timeline, double animTime)
	{
		final double time = timeline.getTimeD();

		final float weight;
		if(animTime == -1) weight = 0;
		else if(weightFrames != null)
		{
			weightFrames.getKeyRange(keyRange, (float) time);
			keyRange.getValue(percent);
			weight = percent.get();
		}
		else
		weight = 1;  //default

		return weight;
	}



	/*************************************************************************************/

	public final double toAnimationTime(Animation animation, double time)
	{
		// trackTime is the context time elapsed since the track's start.
		final double trackTime = time - getStartTime(animation);	//relative to animation start time 0

		double offset = 0;
		if(trackTime > 0)
		{
			// The offset becomes the integral of the speed curve from startTime to time, walked
			// segment by segment.
			if(speedFrames != null)
			{
				final double startTime = getStartTime(animation);

				final int startIndex = speedFrames.getKeyIndexBefore((float) startTime);
				final int endIndex = speedFrames.getKeyIndexAfter((float) time);

				double timeUntil = startTime;
				float timeBefore = speedFrames.getTimeAt(startIndex);
				float speedBefore = speedFrames.getValueAt(startIndex).get();

				// Before the first key, that key's speed is held constant.
				if(startTime < timeBefore)
				{
					double delta = timeBefore - startTime;
					offset += delta * speedBefore;
					timeUntil += delta;
				}

				// Each step covers the overlap of [timeBefore, timeAfter] with the part still to
				// integrate.
				for(int index = startIndex; index < endIndex; index++)
				{
					final float timeAfter = speedFrames.getTimeAt(index + 1);
					final float speedAfter = speedFrames.getValueAt(index + 1).get();

					double tt0 = Math.max(timeBefore, timeUntil);
					double tt1 = Math.min(timeAfter, time);
					double delta = tt1 - tt0;

					// Because speed is linear inside a segment, delta multiplied by the speed at
					// the midpoint (tt0 + tt1) / 2 is the exact integral. For keys (0, speed 1)
					// and (10, speed 3) over the whole segment, the midpoint speed is 2, so the
					// offset gains 20.
					offset += delta * (speedBefore + (speedAfter - speedBefore) * (tt0 + tt1 - 2.0f * timeBefore) / (2.0f * (timeAfter - timeBefore)));

					timeUntil += delta;

					timeBefore = timeAfter;
					speedBefore = speedAfter;
				}

				//time beyond keyframes
				offset += (time - timeUntil) * speedBefore;
			}
			else offset = trackTime;
		}
		else offset = trackTime;

		// animation.speed scales the integrated offset last, which is why toContextTime divides by
		// it first.
		return animation.start + (offset * animation.speed);
	}


	public final double toContextTime(Animation animation, double animTime)
	{
		// offset is the integrated speed the walk below must accumulate; progressed tracks how
		// much has been covered so far.
		double offset = (animTime-animation.start) / animation.speed;
		double progressed = 0, time = getStartTime(animation);

		// With no speed frames, or a zero or negative offset, the mapping is a plain shift of
		// offset from the start time.
		if(speedFrames != null && offset > 0)
		{
			while(progressed < offset)
			{
				final int indexBefore = speedFrames.getKeyIndexBefore((float) time);
				int indexAfter = speedFrames.getKeyIndexAfter((float) time);

				float timeBefore = speedFrames.getTimeAt(indexBefore);
				float speedBefore = speedFrames.getValueAt(indexBefore).get();

				// Sitting exactly on a key, indexAfter is advanced to the next key so the segment
				// has a width; on the last key it stays put and the case below ends the walk.
				if (indexBefore == indexAfter && time == timeBefore)
					indexAfter = MathFunc.min(indexAfter + 1, speedFrames.size - 1);

				//Time AFTER last keyframe: finish
				if(indexBefore == indexAfter && time >= timeBefore)
				{
					// After the last key, speed is constant; a zero speed leaves time where it is.
					if(speedBefore != 0)
						time += (offset - progressed) / speedBefore;
					break;
				}

				//Time BEFORE first keyframe: jump to first keyframe time and continue
				if(indexBefore == indexAfter && time < timeBefore)
				{
					if(speedBefore != 0)
					{
						final double progressedPlusDist = progressed + ((timeBefore - time) * speedBefore);
						if(progressedPlusDist > offset)
						{
							time += (timeBefore - time) * ((offset - progressed) / (progressedPlusDist - progressed));
							break;
						}
						else
						{
							time = timeBefore;
							progressed = progressedPlusDist;
						}
						continue;
					}
					break;
				}

				float timeAfter = speedFrames.getTimeAt(indexAfter);
				float speedAfter = speedFrames.getValueAt(indexAfter).get();

				// With both ends at zero speed no progress is possible, so the walk stops.
				if(speedBefore == 0 && speedAfter == 0) break;

				//Time BETWEEN keyframes: Range check
				float change = speedAfter - speedBefore;
				// speedStart is the interpolated speed at the current time, which may lie partway
				// into the segment.
				double dist = change * (Math.max(timeBefore, time) - timeBefore) / (timeAfter - timeBefore);
				double speedStart = speedBefore + dist;

				double avgSpeed = (speedAfter + speedStart) / 2;
				// This is the progress reached by running to timeAfter; the trapezoid is exact for
				// linear speed.
				double progressedPlusDist = progressed + (timeAfter - time) * avgSpeed;

				//Jump to next keyframe?
				if(progressedPlusDist <= offset)
				{
					time = timeAfter;
					progressed = progressedPlusDist;
					continue;
				}

				//Find subframe time
				offset -= progressed;
				// Speed follows k*t + m. Integrating from time to x and setting the result to
				// offset gives x^2 + p*x + q = 0 with p = 2m/k and q as computed below; the roots
				// are (-p ± sqrt(p^2 - 4q)) / 2.
				float k = change / (timeAfter - timeBefore);
				float m = speedBefore - (k * timeBefore);

				if(k == 0)
				{
					// A flat segment has constant speed, so the remaining time is a linear share
					// of the segment.
					time += (timeAfter - time) * (offset / (progressedPlusDist - progressed));
					break;
				}

				float p = (2 * m) / k;
				float q = -(float) (time * time + (p * time) + (2 * offset) / k);
				float discriminant = (p * p) - 4 * q;

				if(discriminant == 0)
				{
					time = -p / 2;
				}
				else if(discriminant > 0)
				{
					float discriSqrt = MathFunc.sqrt(discriminant);
					float root1 = (-p - discriSqrt) / 2;
					float root2 = (-p + discriSqrt) / 2;

					//Find the root between time and timeAfter
					if(root1 > time && root1 < timeAfter)
					{
						time = root1;
					}
					else
					{
						time = root2;
					}
				}
				else
				{
					/* solve linear equation instead */
					time += (timeAfter - time) * (offset / (progressedPlusDist - progressed));
				}
				break;
			}
		}
		else time += offset;  //no speed changes

		return time;
	}


	/*************************************************************************************/

	public final float getStartTime(Animation animation)
	{
		return timeOffset + animation.start;
	}



	/*************************************************************************************/

	public final KeyFrame<Percent> getSpeed()
	{
		return speedFrames;
	}

	public final void setSpeed(KeyFrame<Percent> frames)
	{
		speedFrames = frames;
	}

	public final void setSpeed(float speed)
	{
		KeyFrame<Percent> frames;
		// A speed of 1 is stored as null, the constant-speed default; any other value becomes a
		// one-key curve holding that speed.
		if(speed == 1) frames = null;
		else
		{
			frames = new KeyFrame<Percent>(1);
			frames.insert(0, new Percent(speed));
		}
		this.speedFrames = frames;
	}

	public final float getSpeedAt(double time)
	{
		if(speedFrames != null)
		{
			speedFrames.getKeyRange(keyRange, (float) time);
			keyRange.getValue(percent);
			return percent.get();
		}

		return 1;
	}



	/*************************************************************************************/

	public final KeyFrame<Percent> getWeight()
	{
		return weightFrames;
	}

	public final void setWeight(KeyFrame<Percent> frames)
	{
		weightFrames = frames;
	}

	public final void setWeight(float weight)
	{
		KeyFrame<Percent> frames;
		// Same convention as setSpeed: a weight of 1 is stored as null.
		if(weight == 1) frames = null;
		else
		{
			frames = new KeyFrame<Percent>(1);
			frames.insert(0, new Percent(weight));
		}
		this.weightFrames = frames;
	}

	public final float getWeightAt(double time)
	{
		if(weightFrames != null)
		{
			weightFrames.getKeyRange(keyRange, (float) time);
			keyRange.getValue(percent);
			return percent.get();
		}

		return 1;
	}



	/*************************************************************************************/

	public final boolean isLoop()
	{
		return looping;
	}

	public final void setLoop(boolean looping)
	{
		this.looping = looping;
	}



	/*************************************************************************************/

	public final float getTimeOffset()
	{
		return timeOffset;
	}

	public final void setTimeOffset(float offset)
	{
		timeOffset = offset;
	}
}

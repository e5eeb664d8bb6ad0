/*
 * Animation describes a named span of animation time (start, end, loop point, loop duration,
 * playback speed) and the skeleton and morph motion names it drives. read and write use a stream
 * layout whose first byte is a format tag. The remaining methods map between absolute animation
 * time and a 0..1 progression and work out where a loop restarts and how long a loop lasts, which
 * AnimationTrack relies on for wrapping.
 */
package daldador.animation;

import java.io.IOException;
import java.util.HashSet;

import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.math.MathFunc;
import daldador.model.Model;

public class Animation implements Cloneable
{
	public String name;				//Animation name

	public float start = 0f;		//Animation start time
	public float end = 0f;			//Animation end time
	public float loop = 0f;			//Loop time
	public float loopDuration = 0f;	//Loop duration
	public float speed = 1f;		//Playback speed: 1.0f = normal speed, 2.0f = 2x faster,
									//0.5f = 2x slower, 0.0f = no animation, -1.0f = backwards, etc

	public String skeletonMotion = null;	//Skeleton motion name
	public final HashSet<String> morphMotions = new HashSet<String>();	//Morph motion names



	/**************************************************************************/

	public final static Animation read(ByteInputStream in) throws IOException
	{
		// Only format 1 carries motion names; any other tag leaves skeletonMotion null and
		// morphMotions empty.
		int format = in.readByte();

		Animation anim = new Animation();
		anim.name = Model.readString(in);
		anim.start = in.readFloat();
		anim.end = in.readFloat();
		anim.loop = in.readFloat();
		anim.loopDuration = in.readFloat();
		anim.speed = in.readFloat();

		if(format == 1)
		{
			anim.skeletonMotion = Model.readString(in);

			int numMorphs = in.readInt();
			for(int i = 0; i < numMorphs; i++)
			{
				String morphName = Model.readString(in);
				anim.morphMotions.add(morphName);
			}
		}

		return anim;
	}
	
	public final void write(ByteOutputStream out) throws IOException
	{
		// The format byte is always 1, so a written animation reads back with its motion names;
		// the field order here must match read exactly.
		out.writeByte((byte) 1);
		Model.writeString(out, name);
		out.writeFloat(start);
		out.writeFloat(end);
		out.writeFloat(loop);
		out.writeFloat(loopDuration);
		out.writeFloat(speed);
		Model.writeString(out, skeletonMotion);
		
		// The count comes before the names. HashSet iteration order is unspecified, so the order
		// of morph names in the stream is not stable, and duplicates collapse when read back into
		// the set.
		out.writeInt(morphMotions.size());
		for(String morph : morphMotions)
		{
			Model.writeString(out, morph);
		}
	}



	/**************************************************************************/

	public final String toString()
	{
		if(name == null)
		{
			return "";
		}
		return name;
	}

	public final Animation clone()
	{
		Animation anim = new Animation();
		anim.name = name;
		anim.start = start;
		anim.end = end;
		anim.loop = loop;
		anim.loopDuration = loopDuration;
		anim.speed = speed;
		anim.skeletonMotion = skeletonMotion;
		// A new set is filled, so changing the clone's morph names leaves this animation's set
		// untouched.
		anim.morphMotions.addAll(morphMotions);
		return anim;
	}


	/**************************************************************************/

	public final float getLength()
	{
		return end - start;
	}

	public final float getLengthInLoop()
	{
		// For start 0, end 10, loop 4 and loopDuration 2, this gives 10 - 4 + 2 = 8: the looped
		// part plus the hold after end.
		return end - getLoopTime() + loopDuration;
	}

	public final float getProgression(float animTime)
	{
		// For start 2, end 6 and animTime 4, this gives 2 / 4 = 0.5; times outside the span clamp
		// to 0 or 1.
		return MathFunc.clamp((animTime - start) / (end - start), 0f, 1f);
	}

	public final float getTime(float progression)
	{
		progression = MathFunc.clamp(progression, 0f, 1f);
		return start + (end - start) * progression;
	}

	public final boolean isLoop()
	{
		// A loop point at or past end means the animation plays once.
		return (loop < end);
	}

	public final float getLoopTime()
	{
		// A loop point before start, or at or past end, falls back to start, so wrapping always
		// lands inside the span.
		return (loop >= start && loop < end) ? loop : start;
	}
}

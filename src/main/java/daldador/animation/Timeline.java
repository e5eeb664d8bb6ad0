/*
 * Tracks playback time against an optional duration, where a negative duration means none, with a
 * dirty flag that changes to time or duration raise and update consumes.
 */
package daldador.animation;

public class Timeline
{
	protected double time = 0;
	private double duration = -1;
	private boolean dirty = true;
	
	@Override
	public final Timeline clone()
	{
		Timeline timeline = new Timeline();
		timeline.time = this.time;
		timeline.duration = this.duration;
		// The copy starts dirty, so its first update reports a change.
		timeline.dirty = true;
		return timeline;
	}
	
	
	public final double getDuration()
	{
		return duration;
	}
	
	public final void setDuration(double duration)
	{
		if(this.duration != duration)
		{
			this.duration = duration;
			this.dirty = true;
		}
	}
	
	
	public final void setTime(double time)
	{
		if(this.time != time)
		{
			this.time = time;
			this.dirty = true;
		}
	}
	
	public final float getTime()
	{
		return (float)getTimeD();
	}
	
	public final double getTimeD()
	{
		return time;
	}
	
	public final float getProgression()
	{
		// Returns 0 without a positive duration, otherwise time/duration capped at 1.
		if(duration <= 0.0) return 0;
		float ret = (float)(time / duration);
		if(ret > 1.0f) ret = 1.0f;
		return ret;
	}
	
	public final void setProgression(float progression)
	{
		setTime((duration <= 0.0) ? 0 : (duration * progression));
	}
	
	public final boolean isAtEnd()
	{
		return (duration > 0.0 && time >= duration);
	}
	
	
	/**
	 * Update timeline's time and check if state change.
	 * @return true if timeline state has changed.
	 */
	public final boolean update(long elapsedTime)
	{
		// elapsedTime is divided by 1000 before being added, so 250 adds 0.25; the new time is
		// capped at a non-negative duration.
		double dt = (double)elapsedTime / 1000.0;
		double newTime = time + dt;
		if(duration >= 0.0 && newTime > duration) newTime = duration;
		setTime(newTime);
		// Also reports setTime or setDuration changes made since the previous update, then clears
		// the flag.
		boolean hasChanged = dirty;
		dirty = false;
		return hasChanged;
	}
}

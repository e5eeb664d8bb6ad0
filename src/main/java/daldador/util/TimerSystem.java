/*
 * Measures the interval between successive update calls with System.nanoTime and estimates frames
 * per second. The first update after construction or reset only records a start time. The
 * getTimePassed methods flag which unit was read, and the next update feeds the part lost to that
 * unit's truncation into the following interval.
 */
package daldador.util;

public class TimerSystem
{
	public static int fpsRefreshTimeNanos = 45000000;
	
	private long passedNanos = 0L;
	private long lastNanos = -1L;
	private float fps = 60f;
	private int frameCount = 0;
	private long fpsWindowStartNanos = 0L;

	private boolean nanosRequested, microsRequested, millisRequested;
	
	public final long getTimeNanos()
	{
		return System.nanoTime();
	}
	public final long getTimeMicros()
	{
		return this.getTimeNanos()/1000;
	}
	public final long getTimeMillis()
	{
		return this.getTimeNanos()/1000000;
	}
	
	public void update()
	{
		// Update
		if(this.lastNanos == -1L)
		{
			this.lastNanos = this.getTimeNanos();
			this.passedNanos = 0L;
			this.fps = 0;
			this.frameCount = 0;
			this.fpsWindowStartNanos = this.lastNanos;
		}
		else
	    {
			// The finest unit read since the last update wins, so a nanosecond read means nothing
			// is carried over.
			int div = 1;
			if(this.nanosRequested)
				div = 1;
			else if(this.microsRequested)
				div = 1000;
			else if(this.millisRequested)
				div = 1000000;
			// E.g. 16,700,000 ns read in milliseconds gives 16; the remaining 700,000 ns is added
			// to the next interval by moving lastNanos back.
			this.lastNanos -= this.passedNanos%div;
			
			long timeNanos = this.getTimeNanos();
			this.passedNanos = timeNanos-this.lastNanos;
			this.lastNanos = timeNanos;
	        
	        this.frameCount++;
			long frameTimeNanos;
			if((frameTimeNanos = (timeNanos-this.fpsWindowStartNanos)) >= TimerSystem.fpsRefreshTimeNanos)
			{
				// Rate over the window in whole milliseconds: 3 frames in 50 ms give 1000*3/50 =
				// 60.
				this.fps = ((float)(1000*this.frameCount)/(float)(frameTimeNanos/1000000));
				this.frameCount = 0;
				this.fpsWindowStartNanos = timeNanos;
			}
		}
		this.nanosRequested = this.microsRequested = this.millisRequested = false;
	}
	
	public long getTimePassedNanos()
	{
		this.nanosRequested = true;
		return this.passedNanos;
	}
	public long getTimePassedMicros()
	{
		this.microsRequested = true;
		return this.passedNanos/1000;
	}
	public long getTimePassedMillis()
	{
		this.millisRequested = true;
		return this.passedNanos/1000000;
	}
	
	public float getFPS()
	{
		return this.fps;
	}
	
	public final void reset()
	{
		this.lastNanos = -1L;
		this.passedNanos = 0L;
		this.fps = 0;
		this.frameCount = 0;
		this.fpsWindowStartNanos = this.lastNanos;
	}
}

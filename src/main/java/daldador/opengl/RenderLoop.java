/*
 * Runs an IDisplayable on its own high-priority thread, which calls onStart once, then onDisplay
 * repeatedly, then onEnd when the loop ends. Callers and the render thread share running, paused
 * and renderThread through lock. The same monitor wakes a paused loop and signals that the thread
 * has ended. In continuous mode a paused loop blocks on lock after each frame. Otherwise it calls
 * onHidle every 100 ms until resumed.
 */
package daldador.opengl;

import daldador.io.log.Log;

public class RenderLoop
{
	public static interface IDisplayable
	{
		public void onStart();
		public void onDisplay();
		public void onHidle();
		public void onEnd();
		/** Notify if the rendering loop end must be waited */
		public boolean isWaitLoopEnd();
	}
	
	private static int threadCount = 0;
	
	private IDisplayable displayable;
	private volatile RenderThread renderThread;
	private boolean daemon = false;
	/**
	 * running is written by start, stop and the render thread. paused changes under lock so that
	 * waiters get notified.
	 */
	volatile boolean running, paused;
	final boolean continuous;
	final Object lock = new Object();
	
	public RenderLoop(IDisplayable displayable)
	{
		this(displayable, true);
	}
	
	public RenderLoop(IDisplayable displayable, boolean continuous)
	{
		this.displayable = displayable;
		this.continuous = continuous;
	}
	
	public void start()
	{
		if(displayable == null) throw new IllegalStateException();
		
		synchronized(lock)
		{
			setPaused(false);
			// A thread that is stopping is waited for, so that its onEnd runs before the next onStart.
			while(renderThread != null && renderThread.isAlive() && !running && !isCurrent())
			{
				try{ lock.wait(); }catch(InterruptedException ignore){}
			}
			if(renderThread == null || !renderThread.isAlive())
			{
				renderThread = new RenderThread("RenderLoop-"+(threadCount++));
				renderThread.setPriority(Thread.MAX_PRIORITY);
				renderThread.setDaemon(daemon);
				running = true;
				renderThread.start();
			}
		}
	}
	
	public final void setDaemon(boolean d)
	{
		daemon = d;
	}
	
	public void pause()
	{
		setPaused(true);
	}
	
	public void resume()
	{
		setPaused(false);
	}
	
	private final void setPaused(final boolean value)
	{
		// This unsynchronized check skips taking the lock when nothing changes; the value is
		// checked again under the lock before writing.
		if(paused == value) return;
		synchronized(lock)
		{
			if(paused == value) return;
			paused = value;
			lock.notifyAll();
		}
	}
	
	public void stop()
	{
		if(!running) return;
		
		synchronized(lock)
		{
			setPaused(false);
			if(running)
			{
				running = false;
				if(renderThread != null)
				{
					// The caller waits for the notifyAll sent from the render thread's finally
					// block after onEnd has run. The render thread itself must not wait, since it
					// would block on its own exit.
					if(!isCurrent() && displayable.isWaitLoopEnd())
					{
						try{ lock.wait(); }catch(InterruptedException ignore){}
					}
				}
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable{
	        stop();
	        super.finalize();
	    }
	
	public final boolean isCurrent()
	{
		if(Thread.currentThread() == renderThread) return true;
		return false;
	}
	
	public final boolean isRenderingThread()
	{
		if(!isCurrent() && displayable.isWaitLoopEnd()) return false;
		return true;
	}
	
	final class RenderThread extends Thread
	{
		private RenderLoop owner;
		
		public RenderThread(String name)
		{
			super(name);
			owner = RenderLoop.this;
		}
		
		@Override
		public final void run()
		{
			try
			{
				owner.paused = false;
				
				// onStart runs while holding lock, so start and stop callers block until it
				// returns.
				synchronized(owner.lock)
				{
					try{
						owner.displayable.onStart();
					}catch(Throwable t){ Log.printStack(t); }
				}
				
				for(;;)
				{
					if(owner.continuous) owner.displayable.onDisplay();
					else
					{
						if(!owner.paused) owner.displayable.onDisplay();
						else
						{
							if(!owner.continuous)
							{
								owner.displayable.onHidle();
								
								try{
									Thread.sleep(100); // throttle updates while paused
								}catch(InterruptedException ignore){}
							}
						}
					}
					
					synchronized(owner.lock)
					{
						// Wakes on setPaused or on the thread's end. Because stop calls
						// setPaused(false) before clearing running, the running check below ends a
						// paused loop.
						if(owner.paused && owner.continuous){
							try{
								owner.lock.wait();
							}catch(InterruptedException ignore){}
						}
						
						if(!owner.running) break;
					}
				}
			}finally{
				// Clearing renderThread and running before onEnd lets a later start create a new
				// thread; notifyAll wakes start or stop callers waiting on lock.
				synchronized(owner.lock)
				{
					owner.running = false;
					owner.paused = false;
					owner.renderThread = null;
					
					try{
						owner.displayable.onEnd();
					}catch(Throwable t){ Log.printStack(t); }
					
					owner.lock.notifyAll();
				}
			}
		}
	}
}

/*
 * Runs a minimum-priority dispatcher thread that takes pending tasks whose dependencies are ready
 * and hands each to the first free WorkerThread of a fixed pool built with the given priority.
 * queue, pause and stop change the pending set or shared flags and wake the dispatcher through its
 * thread's monitor. After stop, remaining tasks are still dispatched; then busy runners are
 * awaited and each is shut down.
 */
package daldador.engine;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import daldador.io.ParserUtils;

public final class WorkerDispatcher implements IWorker {

	private static int threadCount = 0;
	
	private volatile boolean paused = false;
	private volatile boolean running = true;
	
	private final CopyOnWriteArraySet<Task> pendingTasks = new CopyOnWriteArraySet<Task>();
	
	private final Thread thread;
	private final WorkerThread[] runners;
	/**
	 * The dispatcher resets this to zero before each search for a free runner, and its monitor is
	 * where the dispatcher waits when none is free.
	 */
	public final AtomicInteger availableThreads = new AtomicInteger();
	
	public WorkerDispatcher(int maxThreads) {
		this(maxThreads, "Dispatcher-" + (threadCount++));
	}
	public WorkerDispatcher(int maxThreads, String name) {
		this(maxThreads, name, 5);
	}
	public WorkerDispatcher(int maxThreads, String name, int threadPriority) {
		super();
		
		thread = new Thread(new Runnable() {
			@Override
			public final void run() {
				runLoop(WorkerDispatcher.this);
			}
		}, name);
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
		
		runners = new WorkerThread[maxThreads];
		for(int i = 0; i < runners.length; i++) {
			runners[i] = new WorkerThread(this, threadPriority);
		}
	}

	@Override
	public final void queue(Task taskToQueue) {
		if(!running) {
			throw new IllegalStateException("Not running");
		}
		if(taskToQueue.isComputing()) {
			throw new IllegalArgumentException("Task is already computing");
		}
		// The state is set before the add, so a duplicate queue call still marks the task Queued
		// but does not wake the dispatcher.
		taskToQueue.setState(Task.TaskState.Queued);
		if(pendingTasks.add(taskToQueue)) {
			synchronized(thread) {
				thread.notifyAll();
			}
		}
	}
	
	@Override
	public final int getQueueSize() {
		return pendingTasks.size();
	}
	
	@Override
	public final boolean isQueueEmpty() {
		return pendingTasks.isEmpty();
	}
	
	@Override
	public final boolean isWorking() {
		for(WorkerThread runner : runners) {
			// Each runner is checked under its own lock, the same lock the dispatcher holds while
			// assigning to it.
			synchronized(runner) {
				if(!runner.isAvailable()){
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public final void waitQueueEmpty() {
		// Polls every 200 ms; on interrupt it restores the flag and returns even if work remains.
		while(!isQueueEmpty() || isWorking()) {
			try {
				Thread.sleep(200);
			}catch(InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	@Override
	public final void pause(boolean p) {
		synchronized(thread) {
			paused = p;
			thread.notifyAll();
		}
	}
	
	@Override
	public final void stop() {
		synchronized(thread) {
			running = false;
			thread.notifyAll();
		}
	}
	
	@Override
	protected final void finalize() throws Throwable {
		running = false;
		super.finalize();
	}
	
	public static final void runLoop(WorkerDispatcher dispatcher) {
		// Scan direction alternates between passes
		boolean forward = true;
		// Keeps running after stop until the pending set drains.
		while(dispatcher.running || !dispatcher.pendingTasks.isEmpty()) {
			
			boolean yield = false;

			Object[] objs = dispatcher.pendingTasks.toArray();
			if(!dispatcher.paused && objs.length > 0) {

				Task next = null;
				
				// Pending tasks keep insertion order, so with three of them one pass checks 0,1,2
				// and the next 2,1,0. yield ends true only when no candidate was ready.
				for(int i = (forward ? 0 : objs.length-1); (i >= 0) && (i < objs.length); i+=(forward ? 1 : -1)) {
					Task candidate = (Task)objs[i];
					if(candidate.isDependenciesReady()) {
						next = candidate;
						yield = false;
						break;
					}
					yield = true;
				}
				forward = !forward;
				
				while(next != null) {
					dispatcher.availableThreads.set(0);
					
					for(WorkerThread run : dispatcher.runners) {
						synchronized(run) {
							if(run.isAvailable()) {
								run.assign(next);
								dispatcher.pendingTasks.remove(next);
								next = null;
								break;
							}
						}
					}
					
					if(next != null) {
						// The counter is re-read under its monitor, so the dispatcher waits only
						// while it is still zero.
						synchronized(dispatcher.availableThreads) {
							if(dispatcher.availableThreads.get() == 0) {
								try {
									dispatcher.availableThreads.wait(); //Wait for an available thread
								}catch (InterruptedException e) {
									//Do nothing
								}
							}
						}
					}
				}
				
				if(yield) {
					ParserUtils.yield();
				}
			}
			
			synchronized(dispatcher.thread) {
				// Waits while paused, or while running with nothing pending; once stopped with
				// tasks left, it loops straight back to dispatch them.
				if(dispatcher.paused || (dispatcher.running && dispatcher.pendingTasks.isEmpty())) {
					try {
						dispatcher.thread.wait();
					}catch(InterruptedException e) {
						//Do nothing
					}
				}
			}
		}
		
		// Lets each busy runner finish by waiting on its monitor before shutting it down.
		for(WorkerThread runner : dispatcher.runners) {
			synchronized(runner) {
				if(!runner.isAvailable()){
					try {
						runner.wait();
					}catch (InterruptedException e) {
						//Do nothing
					}
				}
				runner.shutdown();
			}
		}
	}
}

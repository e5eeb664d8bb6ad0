/*
 * Runs queued tasks one at a time on its own daemon thread, with no worker pool. queue, pause and
 * stop update the pending set or flags and wake the thread through its monitor, and the loop keeps
 * draining tasks after stop.
 */
package daldador.engine;

import java.util.concurrent.CopyOnWriteArraySet;

import daldador.io.ParserUtils;
import daldador.io.log.Log;

public final class WorkerQueue implements IWorker {

	private static int threadCount = 0;
	
	private volatile boolean paused = false;
	private volatile boolean running = true;
	/**
	 * True only while a task's run is in progress; waitQueueEmpty reads it together with the
	 * pending set.
	 */
	private volatile boolean working;

	private final CopyOnWriteArraySet<Task> pendingTasks = new CopyOnWriteArraySet<Task>();
	
	private final Thread thread;
	
	public WorkerQueue() {
		this("WorkerQueue-" + (threadCount++));
	}
	public WorkerQueue(String threadName) {
		this(threadName, 5);
	}
	public WorkerQueue(String threadName, int threadPriority) {
		super();
		
		thread = new Thread(new Runnable() {
			@Override
			public final void run() {
				internalRun();
			}
		}, threadName);
		thread.setDaemon(true);
		thread.setPriority(threadPriority);
		thread.start();
	}

	@Override
	public final void queue(Task taskToQueue) {
		if(!running) {
			throw new IllegalStateException("Not running");
		}
		if(taskToQueue.isComputing()) {
			throw new IllegalArgumentException("Task is already computing");
		}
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
		return working;
	}
	
	@Override
	public final void waitQueueEmpty() {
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
	
	public final void internalRun() {
		while(running || !pendingTasks.isEmpty()) {
			
			boolean yield = true;
			// The iterator walks a snapshot, so removing a task during the pass is allowed; each
			// ready task in it runs in order, and pausing ends the pass.
			for(Task task : pendingTasks) {
				if(paused) {
					break;
				}
				
				if(task.isDependenciesReady()) {
					working = true;
					pendingTasks.remove(task);
					
					try {
						task.run();
					}catch(Throwable t) {
						Log.printStack(t);
					}
					working = false;
					
					// Wakes threads waiting on the task's own monitor for its completion.
					synchronized(task) {
						task.notifyAll();
					}
					
					yield = false;
				}
			}
			
			if(yield && !pendingTasks.isEmpty() && !paused) {
				ParserUtils.yield();
			}
			
			synchronized(thread) {
				// Waits when paused or idle, unless stopped with nothing pending, in which case
				// the outer loop ends.
				if((paused || pendingTasks.isEmpty()) && (running || !pendingTasks.isEmpty())) {
					try {
						thread.wait();
					}catch(InterruptedException e) {
						//Do nothing
					}
				}
			}
		}
	}
}

/*
 * Runs tasks on a daemon thread of its own: assign stores a task and wakes the loop, which runs it
 * outside the lock, logs anything it throws, then wakes threads waiting on that task's monitor.
 * After each task it marks itself available and raises the dispatcher's availableThreads count,
 * notifying waiters on that counter.
 */
package daldador.engine;

import daldador.io.log.Log;

/**
 * One runner of a WorkerDispatcher: a daemon thread that runs the task it is assigned, then
 * reports itself available again. Callers hold this object's monitor.
 */
public final class WorkerThread implements Runnable {

	private static int threadCount = 0;
	
	private final WorkerDispatcher dispatcher;
	private final Thread thread;
	private Task task = null;
	private boolean available = true;
	private boolean running = true;
	
	public WorkerThread(WorkerDispatcher dispatcher, int priority) {
		super();
		this.dispatcher = dispatcher;
		
		thread = new Thread(this, "WorkerThread-" + (threadCount++));
		thread.setDaemon(true);
		thread.setPriority(priority);
		thread.start();
	}
	
	public final synchronized boolean isAvailable() {
		return available;
	}
	
	public final synchronized void assign(Task task) {
		this.task = task;
		available = false;
		notifyAll();
	}
	
	public final synchronized void shutdown() {
		running = false;
		notifyAll();
	}
	
	@Override
	public final void run() {
		while(true) {
			Task next;
			synchronized(this) {
				// Shutdown ends the wait, but an already assigned task still runs before the
				// thread returns; an interrupt is ignored and the wait goes on.
				while(running && task == null) {
					try {
						wait();
					}catch(InterruptedException e) {
						//Do nothing
					}
				}
				if(task == null) {
					return;
				}
				next = task;
				// Clearing the slot lets the next assign count as new work.
				task = null;
			}
			
			try {
				next.run();
			}catch(Throwable t) {
				Log.printStack(t);
			}
			
			synchronized(next) {
				next.notifyAll();
			}
			
			synchronized(this) {
				available = true;
				notifyAll();
			}
			
			synchronized(dispatcher.availableThreads) {
				dispatcher.availableThreads.incrementAndGet();
				dispatcher.availableThreads.notifyAll();
			}
		}
	}
}

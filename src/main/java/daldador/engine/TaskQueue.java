/*
 * Keeps the set of tasks handed to a worker until each reports Ready or Failed, letting a caller
 * block in waitQueueEmpty until all are finished.
 */
package daldador.engine;

import java.util.concurrent.CopyOnWriteArraySet;

import daldador.io.log.Log;

public class TaskQueue implements Task.StateChangeListener {

	private final CopyOnWriteArraySet<Task> tasks = new CopyOnWriteArraySet<Task>();
	
	/**
	 * Add a task to the queue
	 */
	public final void queue(Task task, IWorker worker) {
		// A task already in the set is neither listened to nor queued again.
		if(tasks.add(task)) {
			task.addStateChangeListener(this);
			worker.queue(task);
		}
	}
	
	/**
	 * Wait until all the tasks are done
	 */
	public final void waitQueueEmpty() {
		while(!tasks.isEmpty()) {
			synchronized(this) {
				try {
					if(!tasks.isEmpty()) wait();
				}catch(InterruptedException e) {
					Log.printStack(e);
				}
			}
		}
	}
	
	public final int getNumTasks() {
		return tasks.size();
	}

	@Override
	public final void onStateChange(Task task, Task.TaskState newState) {
		switch(newState) {
		case Failed:
		case Ready:
			// Removal happens before notifyAll, so a woken waiter sees the shrunken set.
			tasks.remove(task);
			synchronized(this) {
				notifyAll();
			}
			break;
		default:
			break;
		}
	}
	
}

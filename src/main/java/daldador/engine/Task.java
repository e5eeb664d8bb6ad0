/*
 * Models a unit of work whose process() yields a value of type T. The task moves through Waiting,
 * Queued, Computing and then Ready or Failed, firing its hook and its listeners on each change.
 * get and getException hand over the outcome once and drop the task back to Waiting. Dependencies
 * gate scheduling through isDependenciesReady.
 */
package daldador.engine;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import daldador.io.log.Log;
import daldador.util.SoftHashMap;
import daldador.util.SoftHashSet;

public abstract class Task<T> implements Runnable {

	public static enum TaskState{Waiting,Queued,Computing,Ready,Failed};
	public static interface StateChangeListener<T> {public abstract void onStateChange(Task<T> task, TaskState newState);}
	
	private volatile TaskState state;
	private volatile T result = null;
	private volatile Throwable exception;
	private volatile boolean invalidated = false;
	
	private final CopyOnWriteArraySet<StateChangeListener<T>> listeners;
	private final SoftHashSet<Task> dependencies = new SoftHashSet<Task>(
			new SoftHashMap(new ConcurrentHashMap()));
	
	public Task() {
		super();
		listeners = new CopyOnWriteArraySet<StateChangeListener<T>>();
		reset();
	}
	
	@Override
	public final void run() {
		// A task that already holds an unconsumed result is not recomputed, and its Ready state
		// and result stay as they are.
		if(isReady()) {
			return;
		}

		setState(TaskState.Computing);
		
		T value;
		Throwable error;
		boolean wasInvalidated;
		// Recompute as long as the task got invalidated while processing
		do {
			try {
				value = process();
				error = null;
			}catch(Throwable t) {
				value = null;
				error = t;
				Log.printStack(t);
			}
			
			wasInvalidated = invalidated;
			invalidated = false;
		}while(wasInvalidated);
		
		// The result or exception is stored before the state change, so listeners reacting to
		// Ready or Failed can read it.
		if(error == null) {
			result = value;
			setState(TaskState.Ready);	
		}else {
			exception = error;
			setState(TaskState.Failed);
		}
	}
	
	public void invalidate() {
		invalidated = true;
		onInvalidate();
	}
	
	//--Promise
	
	public final boolean isReady() {
		return (state == TaskState.Ready);
	}
	
	public final void reset() {
		// A running task is not moved to Waiting; it is marked invalid so that run repeats
		// process() instead.
		if(state == TaskState.Computing) {
			invalidate();
		}else {
			setState(TaskState.Waiting);
		}
		result = null;
		exception = null;
	}
	
	protected final void setState(TaskState newState) {
		// Setting the current state again fires nothing, and the subclass hook runs before the
		// external listeners.
		if(state != newState) {
			state = newState;
			onStateChange(state);
			for(StateChangeListener<T> listener : listeners) {
				listener.onStateChange(this, state);
			}
		}
	}

	public final TaskState getState() {
		return state;
	}
	
	public final boolean isComputing() {
		// Queued counts as computing, so a task cannot be queued twice and its dependents wait
		// until it leaves the queue.
		return (state == TaskState.Queued || state == TaskState.Computing);
	}
	
	public final synchronized T get() {
		if(state != TaskState.Ready) {
			throw new IllegalStateException("Not ready");
		}
		T ret = result;
		// This consumes the result: the state returns to Waiting, so a second get throws until the
		// task runs again, while peek reads without consuming.
		setState(TaskState.Waiting);
		result = null;
		
		return ret;
	}
	
	public final synchronized T peek() {
		if(state != TaskState.Ready) {
			throw new IllegalStateException("Not ready");
		}
		return result;
	}
	
	public final synchronized Throwable getException() {
		if(state != TaskState.Failed || exception == null) {
			throw new IllegalStateException("Not failed");
		}
		Throwable ret = exception;
		setState(TaskState.Waiting);
		exception = null;
		
		return ret;
	}

	//--Process
	
	public void onStateChange(TaskState newState) {

	}
	
	public final void addStateChangeListener(StateChangeListener<T> l) {
		listeners.add(l);
	}
	
	public final boolean removeStateChangeListener(StateChangeListener<T> l) {
		return listeners.remove(l);
	}
	
	public abstract T process() throws Throwable;
	public void onInvalidate() {
		
	}
	
	//--Dependency
	
	public final boolean addDependency(Task task) throws IllegalArgumentException {
		if(task == this) {
			throw new IllegalArgumentException();
		}
		return dependencies.add(task);
	}
	
	public final boolean removeDependency(Task task) {
		return dependencies.remove(task);
	}
	
	public final void removeDependencies() {
		dependencies.clear();
	}

	@SuppressWarnings("rawtypes")
	public final boolean isDependenciesReady() {
		for(Task task : dependencies) {
			if(task.isComputing() || !task.isDependenciesReady()) {
				return false;
			}
		}
		return true;
	}
	
}

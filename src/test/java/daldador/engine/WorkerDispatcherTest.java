/*
 * Runs the same sleeping tasks through two IWorker kinds, a dispatcher with three threads and a
 * single queue, first through a TaskQueue and then queued straight on the worker. It checks
 * results, a failed task's exception, and that a dependency runs first. A second test checks that
 * stop ends a worker thread that is waiting on an empty queue.
 */
package daldador.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class WorkerDispatcherTest
{
	/**
	 * Each task sleeps 20 ms so tasks overlap on the pooled worker. A negative value throws
	 * instead of recording itself. Otherwise the value is added to done and ten times it is
	 * returned, e.g. 3 gives 30.
	 */
	private static Task<Integer> task(List<Integer> done, int value)
	{
		return new Task<Integer>()
		{
			@Override
			public Integer process() throws Exception
			{
				Thread.sleep(20);
				if(value < 0) throw new IllegalStateException("failed");
				done.add(value);
				return value * 10;
			}
		};
	}

	@Test
	void runsQueuedTasksAndWaitsForThem()
	{
		for(IWorker worker : new IWorker[] {new WorkerDispatcher(3), new WorkerQueue()})
		{
			// Synchronized because up to three dispatcher threads may add to the list at once.
			List<Integer> done = Collections.synchronizedList(new ArrayList<Integer>());
			Task<Integer> first = task(done, 1), second = task(done, 2), third = task(done, 3), failing = task(done, -1);
			// the second waits for the first, queued before it
			second.addDependency(first);
			TaskQueue queue = new TaskQueue();
			for(Task<Integer> task : List.of(first, second, third, failing)) queue.queue(task, worker);
			queue.waitQueueEmpty();
			assertEquals(10, first.get());
			assertEquals(20, second.get());
			assertEquals(30, third.get());
			assertEquals("failed", failing.getException().getMessage());
			// Comparing positions in done proves the ordering even when several threads run tasks
			// concurrently.
			assertTrue(done.indexOf(1) < done.indexOf(2), done.toString());

			Task<Integer> last = task(done, 4);
			worker.queue(last);
			worker.waitQueueEmpty();
			assertEquals(40, last.get(), worker.getClass().getName());
			worker.stop();
		}
	}

	@Test
	void stopEndsTheIdleWorkerThread() throws InterruptedException
	{
		for(IWorker worker : new IWorker[] {new WorkerDispatcher(1, "stop-dispatcher"), new WorkerQueue("stop-queue")})
		{
			String name = worker instanceof WorkerQueue ? "stop-queue" : "stop-dispatcher";
			// Looks the thread up by the name given to the constructor; get() throws if no live
			// thread has that name.
			Thread thread = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).findFirst().get();
			// the thread sleeps on an empty queue before it is stopped
			while(thread.getState() != Thread.State.WAITING) Thread.onSpinWait();
			worker.stop();
			thread.join(10000);
			assertFalse(thread.isAlive(), name);
		}
	}
}

package daldador.engine;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import daldador.io.log.Log;
import daldador.io.log.LogOutputStream;

class TaskTest
{
	static final class Square extends Task<Integer>
	{
		final int n;

		Square(int n)
		{
			this.n = n;
		}

		@Override
		public Integer process() throws Throwable
		{
			if(n < 0) throw new IllegalArgumentException("negative " + n);
			Thread.sleep(5);
			return n * n;
		}
	}

	@Test
	void tasksRunOnAQueueAndOnADispatcherAndTaskQueueWaitsForTheGroup()
	{
		for(IWorker worker : new IWorker[] { new WorkerQueue(), new WorkerDispatcher(3) })
		{
			TaskQueue group = new TaskQueue();
			Square[] tasks = new Square[6];
			for(int i = 0; i < tasks.length; i++)
			{
				tasks[i] = new Square(i);
				group.queue(tasks[i], worker);
			}
			group.waitQueueEmpty();
			for(int i = 0; i < tasks.length; i++)
				assertEquals(i * i, tasks[i].get());
			worker.stop();
		}
	}

	@Test
	void aFailingTaskIsMarkedFailedAndItsErrorReachesTheAttachedLog()
	{
		StringBuilder seen = new StringBuilder();
		LogOutputStream out = new LogOutputStream()
		{
			@Override
			public void onLog()
			{
				seen.append(getAndClearLog());
			}
		};
		Log.attachOutput(out);
		try
		{
			TaskQueue group = new TaskQueue();
			Square failing = new Square(-2);
			group.queue(failing, new WorkerQueue());
			group.waitQueueEmpty();
			assertEquals(Task.TaskState.Failed, failing.getState());
			assertTrue(seen.toString().contains("negative -2"), seen.toString());
		}
		finally
		{
			Log.attachSystemOutput();
		}
	}
}

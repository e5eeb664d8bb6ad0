/*
 * Attaches a log output that gathers each logged chunk, then runs a throwing task through a
 * TaskQueue on a WorkerQueue. It checks that the task ends Failed and that its exception message
 * reached the gathered log. System output is attached again afterwards.
 */
package daldador.io.log;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import daldador.engine.Task;
import daldador.engine.TaskQueue;
import daldador.engine.WorkerQueue;

class LogTest
{
	@Test
	void theErrorOfAFailingTaskReachesTheAttachedOutput()
	{
		StringBuilder seen = new StringBuilder();
		Log.attachOutput(new LogOutputStream()
		{
			@Override
			public void onLog()
			{
				// getAndClearLog empties the buffer, so each call appends only new text.
				seen.append(getAndClearLog());
			}
		});
		try
		{
			Task<Object> failing = new Task<Object>()
			{
				@Override
				public Object process()
				{
					throw new IllegalArgumentException("no such asset");
				}
			};
			TaskQueue group = new TaskQueue();
			group.queue(failing, new WorkerQueue());
			group.waitQueueEmpty();
			assertEquals(Task.TaskState.Failed, failing.getState());
			assertTrue(seen.toString().contains("no such asset"), seen.toString());
		}
		finally
		{
			// Reattached in finally so later tests do not log into this builder.
			Log.attachSystemOutput();
		}
	}
}

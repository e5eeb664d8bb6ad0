/*
 * Contract for a background runner of Task objects, with queue inspection, waiting, pausing and
 * stopping.
 */
package daldador.engine;

public interface IWorker
{
	public void queue(Task runnable);
	public int getQueueSize();
	public boolean isQueueEmpty();
	public boolean isWorking();
	public void waitQueueEmpty();
	public void pause(boolean pause);
	public void stop();
}

/*
 * Queues GL actions from any thread and runs them later on the thread that calls update. Each
 * failure is logged, so the rest of the queued actions still run, including any actions added
 * while the queue is being drained.
 */
package daldador.opengl.helper;

import java.util.concurrent.ConcurrentLinkedQueue;

import daldador.io.log.Log;
import daldador.opengl.IGLApi;

public final class AsyncGL {
  private final ConcurrentLinkedQueue<GLAction> actions = new ConcurrentLinkedQueue<GLAction>();
  
  public final void runInGLContext(GLAction action) {
    actions.add(action);
  }
  
  public final void update(IGLApi api) {
    while(!actions.isEmpty()) {
      GLAction action = actions.poll();
      try {
        action.runInGLContext(api);
      }
      catch(Throwable e) {
        Log.printStack(e);
      }
    }
  }
}

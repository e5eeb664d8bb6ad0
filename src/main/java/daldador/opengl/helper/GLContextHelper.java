package daldador.opengl.helper;

import daldador.opengl.IGLApi;
import daldador.opengl.IGLContext;

public class GLContextHelper {
  private final IGLApi api;
  private final GLAction action;
  
  public GLContextHelper(IGLApi api, GLAction action) {
    this.api = api;
    this.action = action;
    
  }
  
  /**
   * Throws UnsupportedOperationException when makeCurrent returns 0.
   */
  public void runInContext() {
    IGLContext context = api.getGLContext();
    
    // 0: context could not be made current; 1 and 2 (a context other than the previous one) are
    // both usable, and the context is kept after use
    final int canMakeCurrent = context.makeCurrent();
    if(canMakeCurrent != 0) {
      // Failures are held until release has run, so a throwing action never leaves the context
      // current. Checked exceptions cannot occur because runInGLContext declares none.
      RuntimeException runtimeException = null;
      Error error = null;
      try {
        action.runInGLContext(api);
      }
      catch(RuntimeException e) {
        runtimeException = e;
      }
      catch(Error e) {
        error = e;
      }
      
      context.release();
      
      if(runtimeException != null) {
        throw runtimeException;
      }
      else if(error != null) {
        throw error;
      }
    }
    else {
      throw new UnsupportedOperationException("Context not current"); //$NON-NLS-1$
    }
  }
}

package daldador.opengl.helper;

import daldador.opengl.IGLApi;

/**
 * Work that needs a current GL context, handed to AsyncGL or GLContextHelper.
 */
public interface GLAction {
  /** Called in the GL context */
  void runInGLContext(IGLApi api);
}

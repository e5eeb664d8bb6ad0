/*
 * Binds the engine's GL interface to a JOGL context. The constructor picks an ES or desktop
 * profile and version, then builds the matching GL wrapper, sharing the GLc of another instance
 * when one is given. update must run with the drawable and context before makeCurrent, release or
 * destroy, since those use the stored context. The instance also serves as its own IGLContext.
 */
package daldador.opengl.jogl2;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GL2ES1;
import javax.media.opengl.GL2ES2;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLDrawable;

import daldador.memory.BufferPool;
import daldador.opengl.DisplayCapabilities;
import daldador.opengl.GLc;
import daldador.opengl.IGL;
import daldador.opengl.IGLApi;
import daldador.opengl.IGLContext;
import daldador.scene.ISceneTarget;

import app.render.GLDelegate;
import app.render.GlWrapper;
import app.render.Jogl2GL2Gl;

/**
 * JOGL2 implementation of {@link IGLApi}
 *
 */
public final class Jogl2Api implements IGLApi, IGLContext {
  private final ISceneTarget sceneTarget;
  private final IGL gl;
  
  private final boolean gles;
  private final int apiVersion;
  
  private GLDrawable drawable;
  private GLContext glContext;
  
  private final Jogl2Api sharedContext;

  public Jogl2Api(ISceneTarget sceneTarget, Jogl2Api sharedContext, DisplayCapabilities requestedCapabilities) {
    this.sceneTarget = sceneTarget;
    this.sharedContext = sharedContext;
    
    if(sharedContext == null) {
      boolean esProfile = false;
      int ver = 0;

      if(requestedCapabilities != null) {
        esProfile = requestedCapabilities.isGLEsApi();
        ver = requestedCapabilities.getGLApiVersion();
      }
      
      // ES at 20 or above keeps its version, and lower ES is raised to at least 11, so a request
      // for 10 becomes 11. Desktop below 30, or no capabilities at all, gives version 0.
      if(esProfile && ver >= 20) {
        gles = true;
        apiVersion = ver;
      }
      else if(esProfile) {
        gles = true;
        apiVersion = ver >= 11 ? ver : 11;
      }
      else if(!esProfile && ver >= 30) {
        gles = false;
        apiVersion = ver;
      }
      else {
        gles = false;
        apiVersion = 0;
      }
    }
    else {
      // A sharing instance copies the profile and version of the one it shares with and ignores
      // the requested capabilities.
      gles = sharedContext.gles;
      apiVersion = sharedContext.apiVersion;
    }
    
    GLc othergl = sharedContext != null ? sharedContext.gl.getGLc() : null;
    
    // These branches match the profile choice above and must stay in step with those in update,
    // which casts gl to the same class.
    if(gles && apiVersion >= 20) {
      gl = new GLDelegate(false, othergl);
    }
    else if(gles) {
      gl = new GlWrapper(othergl);
    }
    else if(!gles && apiVersion >= 30) {
      gl = new GLDelegate(true, othergl);
    }
    else {
      gl = new Jogl2GL2Gl(othergl);
    }
  }
  
  public final void update(GLDrawable drawable, GLContext context) {
    BufferPool.rewind();
    
    this.drawable = drawable;
    this.glContext = context;
    
    // The casts below assume the platform GL offers the interface for the chosen profile;
    // otherwise a ClassCastException is thrown.
    GL platformGl = context.getGL();
    
    if(gles && apiVersion >= 20) {
      ((GLDelegate)gl).setDelegate((GL2ES2)platformGl);
    }
    else if(gles) {
      ((GlWrapper)gl).setGl((GL2ES1)platformGl);
    }
    else if(!gles && apiVersion >= 30) {
      ((GLDelegate)gl).setDelegate((GL2ES2)platformGl);
    }
    else {
      ((Jogl2GL2Gl)gl).setGl((GL2)platformGl);
    }
  }
  
  @Override
  public final ISceneTarget getSceneTarget() {
    return sceneTarget;
  }
  
  @Override
  public final IGLContext getGLContext() {
    return this;
  }
  
  @Override
  public final IGL getGL() {
    return gl;
  }
  
  public final Jogl2Api getSharedContext() {
    return sharedContext;
  }
  
  public final GLDrawable getGLDrawable() {
	  return drawable;
  }
  
  public final GLContext getGLContext_() {
	  return glContext;
  }
  
  public final int getGLApiVersion() {
    return apiVersion;
  }
  
  public final boolean isGLEs() {
    return gles;
  }

  @Override
  public final int makeCurrent() {
	return glContext.makeCurrent();
  }

  @Override
  public final void release() {
    glContext.release();
  }

  @Override
  public final void destroy() {
	glContext.destroy();
  }
}

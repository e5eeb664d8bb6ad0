/*
 * Binds the engine's GL interface to LWJGL. The constructor picks one of two GL implementations
 * and shares another instance's GLc when one is given. setAttributes stores the pixel format,
 * drawable and context attributes. update supplies the context that getGLContext returns, which is
 * null until update has run.
 */
package daldador.opengl.lwjgl;

import daldador.memory.BufferPool;
import daldador.opengl.DisplayCapabilities;
import daldador.opengl.GLc;
import daldador.opengl.IGL;
import daldador.opengl.IGLApi;
import daldador.opengl.IGLContext;
import daldador.scene.ISceneTarget;

import org.lwjgl.opengl.ContextAttribs;
import org.lwjgl.opengl.Drawable;
import org.lwjgl.opengl.PixelFormat;

import app.render.GLBridge;
import app.render.LwjglGlAdapter;

public final class LwjglApi implements IGLApi {
  private final ISceneTarget sceneTarget;
  private final IGL gl;
  
  private final boolean gles;
  
  private IGLContext glContext;
  
  private final LwjglApi sharedContext;
  
  private PixelFormat pixelFormat;
  private Drawable drawable;
  private ContextAttribs contextAttribs;

  public LwjglApi(ISceneTarget sceneTarget, LwjglApi sharedContext, DisplayCapabilities requestedCapabilities) {
    this.sceneTarget = sceneTarget;
    this.sharedContext = sharedContext;
    
    if(sharedContext == null) {
      boolean esProfile = false;
      int ver = 0;

      if(requestedCapabilities != null) {
        esProfile = requestedCapabilities.isGLEsApi();
        ver = requestedCapabilities.getGLApiVersion();
      }
      
      // The flag is true only for a non-ES request of version 30 or more, and a true flag selects
      // LwjglGlAdapter below. With no requested capabilities it is false.
      gles = !esProfile && ver >= 30;
    }
    else {
      gles = sharedContext.gles;
      
      // A sharing instance starts with the other's pixel format, drawable and attributes, which
      // setAttributes can later replace.
      this.pixelFormat = sharedContext.pixelFormat;
      this.drawable = sharedContext.drawable;
      this.contextAttribs = sharedContext.contextAttribs;
    }
    
    GLc othergl = sharedContext != null ? sharedContext.gl.getGLc() : null;
    
    if(gles) {
      gl = new LwjglGlAdapter(othergl);
    }
    else {
      gl = new GLBridge(othergl);
    }
  }
  
  public final void setAttributes(PixelFormat pixelFormat, Drawable drawable, ContextAttribs contextAttribs) {
    this.pixelFormat = pixelFormat;
    this.drawable = drawable;
    this.contextAttribs = contextAttribs;
  }
  
  public final void update(IGLContext glContext) {
    BufferPool.rewind();
    
    this.glContext = glContext;
  }
  
  @Override
  public final IGLContext getGLContext() {
    return glContext;
  }
  
  @Override
  public final ISceneTarget getSceneTarget() {
    return sceneTarget;
  }
  
  @Override
  public final IGL getGL() {
    return gl;
  }
  
  public final LwjglApi getSharedContext() {
    return sharedContext;
  }
  
  public final PixelFormat getPixelFormat() {
    return pixelFormat;
  }
  
  public final Drawable getDrawable() {
    return drawable;
  }
  
  public final ContextAttribs getContextAttribs() {
    return contextAttribs;
  }
}

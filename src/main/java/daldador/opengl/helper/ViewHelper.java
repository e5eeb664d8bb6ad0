/*
 * Static helpers for screen-space work. beginOrtho and endOrtho switch the projection and
 * model-view stacks to a pixel-sized orthographic setup and back. Other helpers read a viewport's
 * pixels into a texture and map points between window and world coordinates. beginOrtho pushes
 * both stacks and endOrtho pops both, so the two must be called in pairs.
 */
package daldador.opengl.helper;

import java.nio.ByteBuffer;

import daldador.camera.Viewport;
import daldador.math.Mat4x4;
import daldador.math.Size;
import daldador.math.Vec3;
import daldador.math.Vec4;
import daldador.memory.BufferPool;
import daldador.opengl.IGL;
import daldador.opengl.IGLApi;
import daldador.scene.SceneView;
import daldador.texture.ITexture;
import daldador.texture.format.TextureByte;
import daldador.util.MatrixStack;

public class ViewHelper {
  /**
   * One matrix is created on first use and then reused by every later beginOrtho call.
   */
  private static Mat4x4 orthoMatrix = null;

  public static void beginOrtho(IGLApi api, Viewport viewport) {
    beginOrtho(api, viewport, -1, 1);
  }
  
  public static void beginOrtho(IGLApi api, Viewport viewport, float nearClip, float farClip) {
    IGL gl = api.getGL();
    
    int width, height;
    if(viewport != null) {
      width = viewport.getWidth();
      height = viewport.getHeight();
    }
    else {
      Size canvasSize = api.getSceneTarget().getComponent().getSize();
      width = canvasSize.getWidth();
      height = canvasSize.getHeight();
    }

    if(orthoMatrix == null) {
      orthoMatrix = new Mat4x4();
    }
    Mat4x4 ortho = orthoMatrix;
    // x runs from 0 to width and y from 0 to height, so one unit equals one pixel and the origin
    // is the bottom-left corner.
    ortho.setOrthographicProjection(0, width, 0, height, nearClip, farClip);

    MatrixStack store = gl.getGLc().getProjection();
    store.push();
    store.set(ortho);
    
    MatrixStack modelStore = gl.getGLc().getModelview();
    modelStore.push();
    // The new top is reset to identity, so drawing uses plain pixel coordinates until endOrtho
    // pops it.
    modelStore.peek().setIdentity();
  }

  public static void endOrtho(IGLApi api) {
    IGL gl = api.getGL();

    gl.getGLc().getProjection().pop();
    gl.getGLc().getModelview().pop();
  }
  
  public static ITexture takeScreenshot(IGL gl, Viewport vp, boolean withAlpha) {
    int vpX = vp.getX();
    int vpY = vp.getY();
    int vpWidth = vp.getWidth();
    int vpHeight = vp.getHeight();
    int nrChannels = withAlpha ? 4 : 3;
    
    // Opens a pool scope for the temporary read buffer; the pixels are copied into their own array
    // before pop.
    BufferPool.push();
    ByteBuffer buf = BufferPool.useByteBuffer(vpWidth * vpHeight * nrChannels);
    
    // rows are packed without padding, as the buffer is sized
    gl.glPixelStore(IGL.GL_PACK_ALIGNMENT, 1);
    // 6408 = GL_RGBA, 6407 = GL_RGB, 5121 = GL_UNSIGNED_BYTE
    gl.glReadPixels(vpX, vpY, vpWidth, vpHeight, withAlpha ? IGL.GL_RGBA : IGL.GL_RGB, IGL.GL_UNSIGNED_BYTE, buf);

    byte[] bytes = new byte[vpWidth * vpHeight * nrChannels];
    buf.get(bytes);
    
    // glReadPixels fills rows from the bottom of the viewport upward, so the texture's first row
    // is the bottom row.
    TextureByte tex = new TextureByte(nrChannels, vpWidth, vpHeight, bytes);
    BufferPool.pop();
    
    return tex;
  }
  
  public static boolean gluUnProject(SceneView view, Vec3 screen, Vec3 result) {
    Mat4x4 modelView = view.getModelView().modelView;
    Mat4x4 projection = view.getProjection().getMatrix();
    Viewport viewport = view.getViewport();
    return gluUnProject(modelView, projection, viewport, screen, result);
  }
  
  public static boolean gluUnProject(Mat4x4 modelView, Mat4x4 projection, Viewport viewport, Vec3 screen, Vec3 result) {
    Mat4x4 A = new Mat4x4();
    A.multiplyProjectionModelview(projection, modelView);
    try {
      // Inverts in place; a singular matrix throws, and that is reported as false.
      A.inverse(A);
    }
    catch(IllegalArgumentException e) {
      return false;
    }

    // Window coordinates become normalized device coordinates. For example, with viewport x 0 and
    // width 800, screen x 400 gives 2*0.5-1 = 0, and depth 0..1 becomes -1..1.
    Vec4 in = new Vec4(2f * ((screen.getX() - viewport.getX()) / viewport.getWidth()) - 1f, 2f * ((screen.getY() - viewport.getY()) / viewport.getHeight()) - 1f, 2f * screen.getZ() - 1f, 1f);

    Vec4 out = new Vec4();
    A.multiply(out, in);
    
    if(out.getW() == 0) {
      return false;
    }
    
    float w = 1f / out.getW();
    result.set(out).multiply(w);
    
    return true;
  }

  public static boolean gluProject(Vec3 worldPos, SceneView view, Vec3 result) {
    Mat4x4 modelview = view.getModelView().modelView;
    Mat4x4 projection = view.getProjection().getMatrix();
    Viewport viewport = view.getViewport();
    return gluProject(worldPos, modelview, projection, viewport, result);
  }
  
  public static boolean gluProject(Vec3 worldPos, Mat4x4 modelview, Mat4x4 projection, Viewport viewport, Vec3 result) {
    Vec4 in = new Vec4(worldPos, 1f);
    modelview.multiply(in, in);
    projection.multiply(in, in);
    
    // A zero w cannot be divided by, so the point is reported as not projectable.
    if(in.getW() == 0F) {
      return false;
    }
    
    in.divide(in.getW());
    float x = in.getX();
    float y = in.getY();
    float z = in.getZ();

    // Map x, y and z to range 0-1
    x = x * 0.5f + 0.5f;
    y = y * 0.5f + 0.5f;
    z = (z + 1f) * 0.5f;

    // Map x,y to viewport
    x = viewport.getX() + x * viewport.getWidth();
    // Continuing the example, NDC x 0 becomes 0.5 and then 0 + 0.5*800 = 400, undoing
    // gluUnProject.
    y = viewport.getY() + y * viewport.getHeight();
    result.set(x, y, z);

    return true;
  }
}

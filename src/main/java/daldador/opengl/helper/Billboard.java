/*
 * Applies a view's look-at rotation as a model-view transform at a given position. setView reduces
 * the view to an axis and an angle. Each start rebuilds the transform from that axis and angle
 * plus the translation, then pushes it onto the model-view stack. The matching end pops it, so
 * every start needs exactly one end.
 */
package daldador.opengl.helper;

import daldador.camera.IView;
import daldador.camera.ModelView;
import daldador.math.Mat4x4;
import daldador.math.Quat;
import daldador.math.Vec3;
import daldador.math.Vec4;
import daldador.opengl.IGL;
import daldador.util.MatrixStack;

public class Billboard {
  private final Mat4x4 lookAt = new Mat4x4();
  private final Quat rotation = new Quat();
  private final Vec4 axisAngle = new Vec4();
  private final Vec3 axis = new Vec3();
  private float angle;
  
  private final Mat4x4 transform;

  public Billboard() {
    transform = Mat4x4.identity();
  }

  public final void setView(IView view) {
    view.getLookAt(lookAt);

    setView(lookAt);
  }

  public final void setView(ModelView view) {
    setView(view.modelView);
  }

  public final void setView(Mat4x4 view) {
    lookAt.set(view);
    lookAt.getLookAtRotation(rotation);
    rotation.getAxisAngle(axisAngle);
    
    axis.set(axisAngle.getX(), axisAngle.getY(), axisAngle.getZ());
    angle = axisAngle.getW();
  }

  public final void start(IGL gl, Vec3 translation) {
    transform.setAxisAngle(axis, angle);
    transform.setTranslationWorld(translation);
    
    MatrixStack modelViewStack = gl.getGLc().getModelview();
    modelViewStack.push();
    modelViewStack.multiply(transform);
  }

  public final void end(IGL gl) {
    gl.getGLc().getModelview().pop();
  }
}

/*
 * Draws a spline as debug geometry: an optional box at each control point, the curve sampled 15
 * times per segment as one line batch, and optionally each point's tangent and the three axes of
 * its rotation. The same pass serves picking: when a Picker is given, boxes and curve take the
 * picker's color ids, and tangents and axes are skipped. When a camera is set, sizes are
 * multiplied by the camera's reference unit at each point. Instance fields hold the flags, the
 * camera and reused scratch vectors, so render calls on one instance must not overlap.
 */
package daldador.renderer;

import daldador.camera.ICamera;
import daldador.engine.BonzaiEngine;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.util.ModelUtil;
import daldador.opengl.GLc;
import daldador.opengl.IGL;
import daldador.scene.picking.Picker;
import daldador.spline.ControlPoint;
import daldador.spline.Spline;
import daldador.visibility.BoundingBox;

public final class SplineRenderer{

    public final RendererProfile render(final IGL GL, final Spline spline, final Picker picker){
        // The same profile object is returned by every call, so resetting it here overwrites what
        // a caller read from the previous call.
        profile.reset();

        // An empty spline returns the zeroed profile and issues no GL calls.
        if(spline.size() <= 0) return profile;

        final Batch batch = BonzaiEngine.get().getRendererPipeline().getBatch();

        final GLc GLc = GL.getGLc();
        final boolean pickingMode = (picker != null);

        final int controlPointsNum = spline.size();

        if(renderPosition){
            for(int i=0; i<controlPointsNum; ++i){
                ControlPoint point = spline.getControlPoint(i);

                point.getTransform().getPosition(position);

                // The box edge is one unit; without a camera it stays 1.0, otherwise it is
                // multiplied by the camera's reference unit at this position.
                float referenceUnit = 1.0f;
                if(camera != null) referenceUnit *= ModelUtil.getReferenceUnit(camera, position);
                boundingBox.setCenterAndSize(position, tempPosition.set(referenceUnit, referenceUnit, referenceUnit));

                // Each control point gets its own color id so a pick resolves to a single point;
                // the curve below uses the spline's id instead.
                if(pickingMode) GLc.setColor(picker.getColorId(point));
                Shapes.drawBox(GL, boundingBox);
            }
        }

        // A selected spline draws its curve at width 2.0, and the width is set back to 1.0 right
        // after the curve.
        if(selected) GL.glLineWidth(2.0f);

        // A single point has no segment, so only its box is drawn.
        if(controlPointsNum > 1){
            if(pickingMode) GLc.setColor(picker.getColorId(spline));
            // Each segment between neighbouring points gets 15 samples at t = j/14, so t=0 and t=1
            // are both included and shared points appear twice; 3 control points give 2 segments
            // and 30 vertices.
            final int steps = (controlPointsNum-1) * 15;
            batch.alloc(false, false, false, steps, steps, 1*3);
            for(int i=0; i<controlPointsNum-1; ++i){
                for(int j=0; j<15; ++j){
                    spline.getTransform(tempTransform, i, i+1, j/14.0f);
                    tempTransform.getPosition(tempPosition);
                    batch.putVertex(Batch.pos(tempPosition), null, null, null);
                }
            }
            batch.putIndices();
            batch.rewind();
            batch.render(GL, false, false);
            profile.newBatch(batch.getNumIndices(), batch.getNumVertices());
            batch.free();
        }

        if(selected) GL.glLineWidth(1.0f);

        // Tangents and axes carry no color ids, so they are drawn only outside picking.
        if(!pickingMode){
            if(renderOrientation){
                drawAxes(GL, spline, true, false, false);
                drawAxes(GL, spline, false, true, false);
                drawAxes(GL, spline, false, false, true);
            }

            if(renderTangent){
                GLc.setColor(1.0f, 1.0f, 0.0f, 1.0f);
                GL.glLineWidth(2.5f);
                // Two vertices per control point form a segment from the point to its tangent tip;
                // 4 points give 8 vertices.
                int nbVertices = controlPointsNum << 1;
                batch.alloc(false, false, false, nbVertices, nbVertices, 1);
                for(int i = 0; i < controlPointsNum; ++i){
                    ControlPoint point = spline.getControlPoint(i);
                    Vec3 position = point.getTransform().getPosition(this.position);
                    Vec3 tangent = point.getTangent();

                    float referenceUnit = 2.0f;
                    if(camera != null) referenceUnit *= ModelUtil.getReferenceUnit(camera, this.position);

                    // Tangent = Position + Tangent * Referenced unit (2.0f) * Weight.
                    tempPosition.set(tangent);
                    // Example: reference unit 2 and spline weight 0.5 put the tip exactly one
                    // tangent length from the point.
                    tempPosition.multiply(referenceUnit * spline.getWeight()).add(position);

                    batch.putVertex(Batch.pos(position), null, null, null);
                    batch.putVertex(Batch.pos(tempPosition), null, null, null);
                }
                batch.putIndices();
                batch.rewind();
                batch.render(GL, false, false);
                profile.newBatch(batch.getNumIndices(), batch.getNumVertices());
                batch.free();
            }
        }
        // Restores width 1.0 and opaque white so later drawing, including after a picking pass, is
        // not affected by the values set here.
        GL.glLineWidth(1.0f);
        GLc.setColor(1.0f, 1.0f, 1.0f, 1.0f);

        return profile;
    }

    /**
     * Draws one axis per call for every control point: the flags are checked in x, y, z order, and
     * the first one set picks both the color (red, green, blue) and the rotation axis; with none
     * set it returns before touching the batch. Each segment runs three reference units from the
     * point along the axis, and its batch is not added to the profile.
     */
    private void drawAxes(final IGL GL, final Spline spline,
                          final boolean xAxis, final boolean yAxis, final boolean zAxis){
        final GLc GLc = GL.getGLc();
        final Batch batch = BonzaiEngine.get().getRendererPipeline().getBatch();

        if(xAxis) GLc.setColor(1.0f, 0.0f, 0.0f, 1.0f);
        else if(yAxis) GLc.setColor(0.0f, 1.0f, 0.0f, 1.0f);
        else if(zAxis) GLc.setColor(0.0f, 0.0f, 1.0f, 1.0f);
        else return;
        GL.glLineWidth(2.5f);

        int nbVertices = spline.size() << 1;
        batch.alloc(false, false, false, nbVertices, nbVertices, 1);
        for(int i = 0; i < spline.size(); ++i){
            final Transform transform = spline.getControlPoints().getValueAt(i).getTransform();

            Vec3 position = transform.getPosition(this.position);

            float referenceUnit = 3.0f;
            if(camera != null) referenceUnit *= ModelUtil.getReferenceUnit(camera, this.position);

            if(xAxis) transform.getRotation(tempRotation).getAxisX(tempAxis);
            else if(yAxis) transform.getRotation(tempRotation).getAxisY(tempAxis);
            else if(zAxis) transform.getRotation(tempRotation).getAxisZ(tempAxis);
            // tempAxis is overwritten by the axis query each iteration, then scaled and offset to
            // become the segment's far end.
            tempAxis.multiply(referenceUnit).add(position);

            batch.putVertex(Batch.pos(position), null, null, null);
            batch.putVertex(Batch.pos(tempAxis), null, null, null);
        }
        batch.putIndices();
        batch.rewind();
        batch.render(GL, false, false);
        batch.free();
    }

    public final boolean isSelected(){return selected;}
    public final void setSelected(boolean selected){this.selected = selected;}

    public final boolean isRenderPosition(){return renderPosition;}
    public final void setRenderPosition(boolean renderPosition){this.renderPosition = renderPosition;}

    public final boolean isRenderTangent(){return renderTangent;}
    public final void setRenderTangent(boolean renderTangent){this.renderTangent = renderTangent;}

    public final boolean isRenderOrientation(){return renderOrientation;}
    public final void setRenderOrientation(boolean renderOrientation){this.renderOrientation = renderOrientation;}

    public final ICamera getCamera(){return camera;}
    public final void setCamera(ICamera camera){this.camera = camera;}

    private final RendererProfile profile = new RendererProfile();

    private boolean selected = false;
    private boolean renderPosition = false;
    private boolean renderTangent = false;
    private boolean renderOrientation = false;
    private final Vec3 tempPosition = new Vec3();
    private final Vec3 tempAxis = new Vec3();
    private final Quat tempRotation = new Quat();
    /**
     * Receives each control point's position; the locals named position in the loops alias this
     * same object.
     */
    private final Vec3 position = new Vec3();
    private final Transform tempTransform = new Transform();
    private final BoundingBox boundingBox = BoundingBox.create();
    /**
     * Optional; when null, every size stays at its base unit.
     */
    private ICamera camera;
}

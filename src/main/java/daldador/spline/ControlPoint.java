/*
 * Stores one spline point as a Transform and a tangent Vec3, both owned copies made in the
 * constructor, with a tangent of (1, 0, 0) when none is given. Only Spline.add sets the spline
 * back-reference. clone, set and interpolate copy just the transform and tangent, so a new point
 * from clone or interpolate reports no spline. interpolate ignores the receiver and builds a new
 * point blended between two others at t.
 */
package daldador.spline;

import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.util.IData;

public final class ControlPoint implements IData<ControlPoint>
{
    protected final Vec3 tangent;
    protected final Transform transform;
    
    protected Spline spline;
    
    public ControlPoint()
    {
        this(null, null);
    }
    public ControlPoint(Transform transform, Vec3 tangent)
    {
        this.transform = (transform == null ? new Transform() : transform.clone());
        this.tangent = (tangent == null ? new Vec3(1f, 0, 0) : tangent.clone());
    }
    
    @Override
    public final ControlPoint clone()
    {
        return new ControlPoint(this.transform, this.tangent);
    }
    
    @Override
    public final ControlPoint set(ControlPoint value)
    {
        this.tangent.set(value.tangent);
        this.transform.set(value.transform);
        return this;
    }
    
    @Override
    public final ControlPoint interpolate(ControlPoint start, ControlPoint end, float t)
    {
        Transform transform = new Transform().interpolate(start.transform, end.transform, t);
        Vec3 tangent = new Vec3().interpolate(start.tangent, end.tangent, t);
        return new ControlPoint(transform, tangent);
    }
    
    /**
     * Returns the live internal Transform, so changing it moves this point directly without going
     * through setTransform.
     */
    public final Transform getTransform()
    {
        return this.transform;
    }
    public final void setTransform(Transform value)
    {
        this.transform.set(value);
    }
    
    public final Vec3 getTangent()
    {
        return this.tangent;
    }
    public final void setTangent(Vec3 value)
    {
        this.tangent.set(value);
    }
    
    /**
     * Get the spline the control point belongs. Returns {@code null} if there is no spline this
     * control point belongs.
     */
    public final Spline getSpline()
    {
        return this.spline;
    }
}

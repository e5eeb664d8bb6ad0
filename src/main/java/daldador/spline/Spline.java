/*
 * Keeps control points in a KeyFrame keyed by a float time and turns them into a Transform for a
 * given time. getTransform(time) finds the surrounding keys and defers to the index-based
 * getTransform. That method blends the two transforms and, for Hermite or Bezier, replaces the
 * position with a cubic curve built from the points' tangents scaled by weight. computeOrientation
 * can be run after points are added to aim each point at the next one and store that direction as
 * its tangent. getBoundingVolume wraps the point positions in an axis-aligned box, or a sphere
 * around that box.
 */
package daldador.spline;

import daldador.animation.KeyData;
import daldador.animation.KeyFrame;
import daldador.animation.KeyRange;
import daldador.math.Mat4x4;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.memory.MemoryAllocator;
import daldador.visibility.BoundingBox;
import daldador.visibility.BoundingSphere;
import daldador.visibility.IBoundable;
import daldador.visibility.IBoundingVolume;

public final class Spline implements IBoundable
{
    /** Spline's type */
    private SplineType splineType;
    /** Weight applied to the tangents */
    private float weight;
    
    /** Collection of controls points */
    private final KeyFrame<ControlPoint> controlPoints;
    
    public Spline()
    {
        this(SplineType.Linear);
    }
    public Spline(SplineType splineType)
    {
        this.splineType = splineType;
        this.controlPoints = new KeyFrame<ControlPoint>();
        
        this.weight = 1f;
    }
    
    public final Spline clone()
    {
        Spline spline = new Spline();
        spline.splineType = this.splineType;
        spline.weight = this.weight;
        for(KeyData data : this.controlPoints)
        {
            // Copies are inserted directly rather than through add, so add's back-reference step
            // is not run for them.
            spline.controlPoints.insert(data.clone());
        }
        return spline;
    }
    
    public final int size()
    {
        return this.controlPoints.size();
    }
    /**
     * duration is the key the point is stored under, the same scale that getTransform(time)
     * samples; the point is also linked back to this spline.
     */
    public final Spline add(ControlPoint controlPoint, float duration)
    {
        this.controlPoints.insert(duration, controlPoint);
        controlPoint.spline = this;
        return this;
    }
    
    public final int indexOf(ControlPoint controlPoint)
    {
        for(int i = 0; i < this.controlPoints.size(); ++i)
        {
            ControlPoint c = this.controlPoints.getValueAt(i);
            // Matches by identity, not equality; returns -1 when the point is not held here.
            if(c == controlPoint)
            {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Compute orientation for each control point: rotate toward the next one.
     */
    public final void computeOrientation()
    {
        boolean last = false;
        Vec3 forward = new Vec3();
        Quat rotation = new Quat();
        Mat4x4 matrix = new Mat4x4();
        Vec3 position = new Vec3(), nextPosition = new Vec3();
        // Each pass handles the segment from point i to point i + 1, so the final point is only
        // touched by the blocks at the end of the loop and after it.
        for(int i = 0; i < (this.controlPoints.size() - 1); i++)
        {
            ControlPoint current = this.controlPoints.getValueAt(i);
            ControlPoint next = this.controlPoints.getValueAt(i + 1);
            
            current.transform.getPosition(position);
            next.transform.getPosition(nextPosition);
            
            /* Update rotation of current according to next */
            matrix.lookAt(position, nextPosition, Vec3.axisY);
            // The rotation that looks from the current position toward the next, with Y as up,
            // becomes this point's rotation.
            matrix.getLookAtRotation(rotation);
            
            current.transform.setInverseAxis(false);
            current.transform.setRotation(rotation);
            current.transform.setScale(null);
            
            /* Calculate next forward */
            forward.subtract(nextPosition, position);
            forward.normalize();
            // The tangent becomes the unit direction to the next point, e.g. from (0,0,0) to
            // (0,0,4) it is (0,0,1); the final point's tangent is left unchanged.
            current.setTangent(forward);
            
            /* Keep a copy of rotation at end */
            if(i == (this.controlPoints.size() - 2))
            {
                // With two or more points this runs once and gives the final point the last
                // segment's rotation. Setting last skips the block after the loop.
                ControlPoint firstElement = this.controlPoints.getValueAt(this.controlPoints.size() - 1);
                
                firstElement.transform.setInverseAxis(false);
                firstElement.transform.setRotation(rotation);
                firstElement.transform.setScale(null);
                
                last = true;
            }
        }
        // Reached only with a single point: the loop never runs, so that point gets the new,
        // untouched Quat.
        if(!last)
        {
            ControlPoint lastElement = this.controlPoints.getValueAt(this.controlPoints.size() - 1);
            
            lastElement.transform.setInverseAxis(false);
            lastElement.transform.setRotation(rotation);
            lastElement.transform.setScale(null);
        }
    }
    
    public final KeyFrame<ControlPoint> getControlPoints()
    {
        return this.controlPoints;
    }
    public final ControlPoint getControlPoint(int index)
    {
        return this.controlPoints.getValueAt(index);
    }
    
    public final Transform getTransform(Transform result, float time)
    {
        KeyRange<ControlPoint> keyRange = new KeyRange<ControlPoint>();
        this.controlPoints.getKeyRange(keyRange, time);
        
        // A single-value range is sampled at t = 0, which copies that one point's transform; the
        // -1 next index is never read on that path.
        if(keyRange.isSingleValue())
        {
            getTransform(result, keyRange.getSingleValueID(), -1, 0);
        }
        else
        {
            getTransform(result, keyRange.getPreviousID(), keyRange.getNextID(), keyRange.getT());
        }
        return result;
    }
    public final Transform getTransform(Transform result, int previous, int next, float t)
    {
        result.setIdentity();
        // Exact ends copy a stored transform without blending, so t = 0 and t = 1 return the
        // control points exactly.
        if(t == 0f)
        {
            result.set(getControlPoint(previous).transform);
        }
        else
        {
            if(t == 1f)
            {
                result.set(getControlPoint(next).transform);
            }
            else
            {
                ControlPoint p0 = getControlPoint(previous);
                ControlPoint p1 = getControlPoint(next);
                
                /* Orientation */
                result.interpolate(p0.transform, p1.transform, t);
                
                /* Translation */
                switch(this.splineType)
                {
                // Linear keeps the position produced by the transform blend above.
                case Linear:
                    break;
                case Hermite:
                {
                    Vec3 m0 = p0.tangent;
                    Vec3 m1 = p1.tangent;
                    Vec3 tempV0 = MemoryAllocator.allocVec3();
                    Vec3 tempV1 = MemoryAllocator.allocVec3();
                    p0.transform.getPosition(tempV0);
                    p1.transform.getPosition(tempV1);
                    // Hermite basis: at t = 0.5 the weights are h00 = 0.5, h10 = 0.125, h01 = 0.5,
                    // h11 = -0.125, so the position is the midpoint of the ends plus 0.125 *
                    // weight * (m0 - m1).
                    float tt = t * t;
                    float ttt = tt * t;
                    float h00 = 2f * ttt - 3f * tt + 1f;
                    float h10 = ttt - 2f * tt + t;
                    float h01 = -2f * ttt + 3f * tt;
                    float h11 = ttt - tt;
                    /* Tangent contributions scaled by the weight */
                    float w0 = h10 * this.weight;
                    float w1 = h11 * this.weight;
                    // tempV0 is read in all three arguments before set overwrites it, so the start
                    // position is used throughout.
                    tempV0.set(h00 * tempV0.getX() + w0 * m0.getX() + h01 * tempV1.getX() + w1 * m1.getX(),
                            h00 * tempV0.getY() + w0 * m0.getY() + h01 * tempV1.getY() + w1 * m1.getY(),
                            h00 * tempV0.getZ() + w0 * m0.getZ() + h01 * tempV1.getZ() + w1 * m1.getZ());
                    result.setPosition(tempV0);
                    
                    // The temporary vectors come from MemoryAllocator and are handed back once the
                    // position is stored.
                    MemoryAllocator.free(tempV0);
                    MemoryAllocator.free(tempV1);
                    break;
                }
                case Bezier:
                {
                    Vec3 m0 = p0.tangent;
                    Vec3 m1 = p1.tangent;
                    Vec3 tempV0 = MemoryAllocator.allocVec3();
                    Vec3 tempV1 = MemoryAllocator.allocVec3();
                    p0.transform.getPosition(tempV0);
                    p1.transform.getPosition(tempV1);
                    float tt = t * t;
                    float ttt = tt * t;
                    // These are the cubic Bernstein weights (1-t)^3, 3t(1-t)^2, 3t^2(1-t) and t^3;
                    // at t = 0.5 they are 0.125, 0.375, 0.375 and 0.125.
                    float h00 = -ttt + 3f * tt - 3f * t + 1f;
                    float h10 = 3f * ttt - 6f * tt + 3f * t;
                    float h01 = -3f * ttt + 3f * tt;
                    float h11 = ttt;
                    float w0 = this.weight;
                    // The negated weight places the second inner point behind p1 along its
                    // tangent, so the curve arrives moving along that tangent.
                    float w1 = -this.weight;
                    /* Inner control points: ends pushed along their tangents */
                    float c0x = tempV0.getX() + m0.getX() * w0;
                    float c0y = tempV0.getY() + m0.getY() * w0;
                    float c0z = tempV0.getZ() + m0.getZ() * w0;
                    float c1x = tempV1.getX() + m1.getX() * w1;
                    float c1y = tempV1.getY() + m1.getY() * w1;
                    float c1z = tempV1.getZ() + m1.getZ() * w1;
                    // Unlike the Hermite case, h10 and h01 here weight the inner points c0 and c1,
                    // and h11 weights the end position.
                    tempV0.set(h00 * tempV0.getX() + h10 * c0x + h01 * c1x + h11 * tempV1.getX(),
                            h00 * tempV0.getY() + h10 * c0y + h01 * c1y + h11 * tempV1.getY(),
                            h00 * tempV0.getZ() + h10 * c0z + h01 * c1z + h11 * tempV1.getZ());
                    result.setPosition(tempV0);
                    
                    MemoryAllocator.free(tempV0);
                    MemoryAllocator.free(tempV1);
                    break;
                }
                }
            }
        }
        return result;
    }
    
    public final SplineType getType()
    {
        return this.splineType;
    }
    public final void setType(SplineType splineType)
    {
        this.splineType = splineType;
    }
    
    public final float getWeight()
    {
        return this.weight;
    }
    public final void setWeight(float weight)
    {
        this.weight = weight;
    }
    
    @Override
    public final IBoundingVolume getBoundingVolume(int boundType)
    {
        // Bit 2 of boundType selects a sphere; when it is clear, the box itself is returned.
        boolean useSphere = ((boundType & 2) != 0);
        
        Vec3 temp = new Vec3();
        BoundingBox boundingBox = BoundingBox.create();
        Vec3 min = boundingBox.getMin();
        Vec3 max = boundingBox.getMax();
        for(int i = 0; i < this.controlPoints.size(); ++i)
        {
            ControlPoint controlPoint = this.controlPoints.getValueAt(i);
            controlPoint.transform.getPosition(temp);
            // The box grows to cover each control point's position, starting from whatever bounds
            // BoundingBox.create gives.
            min.min(min, temp);
            max.max(max, temp);
        }
        if(useSphere)
        {
            boundingBox.getSize(temp);
            // The radius is half the box diagonal, e.g. a 2 x 2 x 1 box gives 3 * 0.5 = 1.5, so
            // the sphere about the center reaches every corner.
            float radius = temp.magnitude() * 0.5f;
            boundingBox.getCenter(temp);
            return new BoundingSphere(temp, radius);
        }
        return boundingBox;
    }
    
    public enum SplineType
    {
        Linear, Hermite, Bezier
    }
}

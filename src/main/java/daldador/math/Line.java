package daldador.math;

import java.io.Serializable;

public class Line implements Serializable// 3D
{
	private static final long serialVersionUID = 65795L;
	
	protected final Vec3 origin = new Vec3();
	/**
	 * Starts as a unit vector, so distance and project work before any setter runs.
	 */
	protected final Vec3 direction = new Vec3(1f, 0f, 0f);

	public final Line setDirection(Vec3 origin, Vec3 direction)
	{
		this.origin.set(origin);
		this.direction.set(direction);
		// distance, project and distancePointOnLine rely on a unit direction.
		this.direction.normalize();
		return this;
	}

	public final Line setPoints(Vec3 start, Vec3 end)
	{
		origin.set(start);
		direction.subtract(end, start);
		direction.normalize();
		return this;
	}

	/**
	 * Returns the internal vector; changing it moves the line and can break the unit-length rule.
	 */
	public final Vec3 getOrigin()
	{
		return origin;
	}

	public final Vec3 getDirection()
	{
		return direction;
	}

	//Check a point is close enough
	public final float distance(Vec3 point)
	{
		Vec3 projectionPoint = new Vec3();
		//Position of point on the line by projection
		projectionPoint.subtract(point, origin);

	    // Signed length along the line; removing that component leaves the perpendicular part.
	    float distance = projectionPoint.dot(direction);
	    projectionPoint.addScale(projectionPoint, direction, -distance);
	    return projectionPoint.magnitude();
	}

	public final float distancePointOnLine(Vec3 point)
	{
		Vec3 v = new Vec3();
		v.subtract(point, origin);
		// Signed: negative for points behind origin.
		return v.dot(direction);
	}

	//Return the closest point on each line if they are not parallel: translate of given origin using : o + k.u
	public final boolean closestDistance(Line other, Vec3 self_point, Vec3 other_point)
	{
		Vec3 u1 = this.direction;
		Vec3 u2 = other.direction;
		float a = u1.dot(u1);
		float b = u1.dot(u2);
		float c = u2.dot(u2);

		// Zero only for exactly parallel directions; nearly parallel lines give very large k1 and
		// k2.
		float denom = a*c - b*b;
	    if(denom == 0f) return false;//Parallels

		Vec3 tmp = new Vec3();
        tmp.subtract(origin, other.origin);

        float p = u1.dot(tmp);
        float q = u2.dot(tmp);

        // E.g. origin (0,0,0), direction (1,0,0) against origin (0,1,1), direction (0,1,0): k1 = 0
        // and k2 = -1, giving points (0,0,0) and (0,0,1).
        float k1 = (b*q - c*p) / denom;
        float k2 = (a*q - b*p) / denom;

        // Either output may be null to skip it.
        if(self_point != null) self_point.addScale(origin, direction, k1);
        if(other_point != null) other_point.addScale(other.origin, other.direction, k2);

        return true;
	}

	public final Vec3 project(Vec3 result, Vec3 point)
	{
		Vec3 v = new Vec3();

		// Position of point on the line by projection
		v.subtract(point, origin);
	    float k = v.dot(direction);

	    result.addScale(origin, direction, k);
	    return result;
	}
}

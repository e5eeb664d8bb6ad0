/*
 * Describes a circle in 3D as a center, a radius and a plane normal. The getters copy into
 * caller-supplied results instead of allocating new vectors.
 */
package daldador.math;

import java.io.Serializable;

public class Circle implements Serializable
{
	private static final long serialVersionUID = 65795L;
	
	final private Vec3 center;
	final private float radius;
	final private Vec3 normal;

	public Circle(Vec3 center, float radius, Vec3 normal)
	{
		// Keeps the given vector objects themselves, so a caller who later changes center or
		// normal also changes this circle.
		this.center = center;
		this.radius = radius;
		this.normal = normal;
	}

	//Constant access
	public final Vec3 projectPoint(Vec3 result, Vec3 point)
	{
		// Takes the point's offset from the center, applies magnitude with the radius, then adds
		// the center back.
		result.subtract(point, this.center);
		result.magnitude(this.radius);
		result.add(this.center);
		return result;
	}

	public final Plane getPlane(Plane result)
	{
		result.setFromNormal(this.normal, center);
		return result;
	}

	public final Vec3 getCenter(Vec3 result)
	{
		result.set(center);
		return result;
	}

	public final float getRadius()
	{
		return radius;
	}

	public final Vec3 getNormal(Vec3 result)
	{
		result.set(normal);
		return result;
	}
}

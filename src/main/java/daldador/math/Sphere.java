/*
 * Models a sphere as a mutable center vector plus a radius and answers volume, clamping, overlap,
 * and intersection queries against another sphere or a line. The center field is final, so set and
 * setCenter copy values into that same object instead of replacing it. Most queries allocate fresh
 * vectors for their results, while getCenter and limitInVolume write into a caller-supplied vector
 * and return it.
 */
package daldador.math;

import java.io.Serializable;

public class Sphere implements Serializable
{
	private static final long serialVersionUID = 65795L;
	
    //********************************************************
	//***                                                  ***
	//***                       FIELDS                     ***
	//***                                                  ***
	//********************************************************
    
	protected final Vec3 center;
	protected float radius;
    
    //********************************************************
	//***                                                  ***
	//***                     CONSTRUCTOR                  ***
	//***                                                  ***
	//********************************************************
	
	public Sphere(Vec3 center, float radius)
	{
		this.center = center.clone();
		this.radius = radius;
	}
	
	//********************************************************
	//***                                                  ***
	//***                      METHODS                     ***
	//***                                                  ***
	//********************************************************
    
    @Override
    public final String toString()
    {
    	String str = new StringBuilder("Sphere(")
                .append(center.getX()).append(", ")
                .append(center.getY()).append(", ")
                .append(center.getZ()).append("; ")
                .append(radius).append(")").toString();
        
        return str;
    }
	
	public final float getVolume()
	{
		// Multiplies the cube of the radius by a fixed factor, so a radius of 2 gives 8 ×
		// 4.1887903 ≈ 33.51.
		return (4.1887903f) * (radius * radius * radius);
	}

	/**
	 * Within this sphere, make sure the values do not exceed the radius.
	 * @param result the place to put the limited point
	 * @param point the value to limit
	 * @return result
	 */
	public final Vec3 limitInVolume(Vec3 result, Vec3 point)
	{
		Vec3 offset;
		offset = new Vec3();
        offset.subtract(point, center);

		// Comparing squared lengths avoids a square root; with the center at the origin, a radius
		// of 2 and the point (3, 0, 0), 9 > 4, so the clamped branch is taken, and a point exactly
		// on the surface is copied unchanged.
		if(offset.magnitudeSqr() > (radius * radius))
		{
			offset.magnitude(radius);
            result.add(center, offset);
		}
        else
        {
            result.set(point);
        }

		return result;
	}
	
	public final boolean collideWith(Sphere sphere)
	{
        // The test is strict, so spheres that only touch do not count as colliding: radii 1 and 2
        // with centers 3 apart give false.
        if (center.distance(sphere.center) < radius + sphere.radius)
        {
            return true;
        }
        return false;
	}

    public final Circle intersection(Sphere sphere)
	{
		float r0 = radius;
		float r1 = sphere.radius;
		float d = this.center.distance(sphere.center);

		//a: distance from this center to the circle's plane, h: radius of the circle
		float a = ((d * d) - (r1 * r1) + (r0 * r0)) / (2 * d);
		float h = (MathFunc.sqrt((-d + r1 - r0) * (-d - r1 + r0) * (-d + r1 + r0) * (d + r1 + r0))) / (2 * d);

		Vec3 vec = sphere.center.clone();
        vec.subtract(this.center);
		vec.normalize();
		// The unit vector is cloned before scaling, so vec stays of unit length when it is passed
		// as the circle's normal, and this.center is cloned so the sphere itself does not move.
		Vec3 circleCenter = this.center.clone().add(vec.clone().multiply(a));
		return new Circle(circleCenter, h, vec);
	}
    
    public final Vec3[] intersection(Line line)
    {
        Vec3 posToCentre;
        posToCentre = new Vec3();
        posToCentre.subtract(this.center, line.origin);

        float lineDist = line.direction.dot(posToCentre);
        // This is the discriminant of the line–sphere quadratic, and it is only valid when
        // line.direction has unit length. For example, with the origin at (0, 0, 0), direction (1,
        // 0, 0), center (5, 0, 0) and radius 1, lineDist = 5 and form = 25 - 25 + 1 = 1.
        float form = (lineDist * lineDist) - posToCentre.dot(posToCentre) + (this.radius * this.radius);
        if(form < 0)
        {
            return new Vec3[0];
        }
        else
        {
            float root = MathFunc.sqrt(form);
        	// A positive root gives two hits, the farther one first; in the example above these
        	// are (6, 0, 0) and (4, 0, 0). A root of exactly zero means the line is tangent and
        	// yields a single point.
        	if(root > 0)
            {	
                return new Vec3[]
                {
                    new Vec3().addScale(line.origin, line.direction, lineDist + root),
                    new Vec3().addScale(line.origin, line.direction, lineDist - root)
                };
            }
            else
            {
                return new Vec3[]
                {
                    new Vec3().addScale(line.origin, line.direction, lineDist)
                };
            }
        }
    }
    
    //********************************************************
	//***                                                  ***
	//***                  GETTERS / SETTERS               ***
	//***                                                  ***
	//********************************************************
	
    public final void set(Vec3 newCenter, float newRadius)
    {
    	center.set(newCenter);
        radius = newRadius;
    }
    
    public final Vec3 getCenter(Vec3 result)
	{
        // Copies the center into the caller's vector rather than returning the field, so the
        // caller cannot move the sphere through the result.
        result.set(center);
        return result;
	}
	
    public final void setCenter(Vec3 newCenter)
	{
		center.set(newCenter);
	}
    
    public final float getRadius()
    {
    	return radius;
    }
    
    public final void setRadius(float radius)
	{
		this.radius = radius;
	}
}

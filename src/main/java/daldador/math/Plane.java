package daldador.math;

import java.io.Serializable;

/**
 * Infinite plane A·x + B·y + C·z + D = 0, with (A, B, C) in normal and D in offset. distance()
 * gives true lengths only while normal has unit length.
 */
public class Plane implements Serializable
{	
	private static final long serialVersionUID = 65795L;
	
    //********************************************************
	//***                                                  ***
	//***                       FIELDS                     ***
	//***                                                  ***
	//********************************************************
	
	private final Vec3 normal;
	private float offset; //defines the distance of the plane from the origin
    
    //********************************************************
	//***                                                  ***
	//***                     CONSTRUCTOR                  ***
	//***                                                  ***
	//********************************************************
	
    public Plane()
    {
        // Default is the z = 0 plane: unit normal (0, 0, 1) and offset 0.
        this(0, 0, 1, 0);
    }
	
    //(A, B, C, D) describes the plane equation Ax + By + Cz + D = 0
	public Plane(float x, float y, float z, float offset)
	{
        // The given coefficients are stored as they are, not normalized, so D keeps the same scale
        // as (x, y, z).
        normal = new Vec3(x, y, z);
		this.offset = offset;
	}
	
	//********************************************************
	//***                                                  ***
	//***                      METHODS                     ***
	//***                                                  ***
	//********************************************************
	
	public final Plane setFromNormal(Vec3 normalVec, Vec3 point)
	{
		normal.set(normalVec);
		normal.normalize(); //done so "offset" can store the distance from the origin easily
        // Chosen so that normal·point + offset = 0. Example: normal (0, 0, 2) and point (0, 0, 3)
        // give normal (0, 0, 1) and offset -3, the plane z = 3.
        offset = -normal.dot(point);
		return this;
	}
	
	public final Plane setFromDirections(Vec3 dir1, Vec3 dir2)
	{
		// The plane passes through the origin, so offset becomes 0.
		setFromDirections(dir1, dir2, Vec3.zero);
		return this;
	}

	public final Plane setFromDirections(Vec3 dir1, Vec3 dir2, Vec3 point)
	{
        // Parallel directions give a zero cross product, which leaves no defined normal.
        normal.cross(dir1, dir2); 
        normal.normalize(); //done so "offset" can store the distance from the origin easily
		offset = -normal.dot(point);
		return this;
	}
	public final Plane set(Plane plane)
	{
        normal.set(plane.normal);
		offset = plane.offset;
		return this;
	}
	
	//shortest signed distance from the plane to the vector
	public final float distance(Vec3 point)
	{
		 return point.dot(normal) + offset;
	}
	
    //find the point at which the line intersects the plane
	public final boolean intersect(Vec3 result, Line line)
	{
		// Signed distance of the line origin from the plane.
		float numerator = normal.dot(line.origin) + offset;
		float denominator;
		// Only an exactly zero dot counts as parallel. A nearly parallel line gives a very large
		// parameter and a far-off point.
		if((denominator = -normal.dot(line.direction)) == 0.0f) //line runs parralel the plane and will never intersect
		{
			return false;
		}
		// The parameter's sign is not checked, so points behind line.origin are returned too.
		result.addScale(line.origin, line.direction, numerator / denominator);
        
		return true;
	}
	public final Vec3 projectPoint(Vec3 result, Vec3 point)
	{
		float distance = distance(point);
        // Moves the point by its signed distance against the normal. This is the exact foot of the
        // perpendicular only with a unit normal.
        result.addScale(point, normal, -distance);

        return result;
	}

    public final Vec3 projectVector(Vec3 result, Vec3 vector)
	{
		float dot = vector.dot(normal);
        // Removes the component along the normal. The offset plays no part because a vector has no
        // position.
        result.addScale(vector, normal, -dot);
        return result;
	}
	public final Vec3 projectAlongDirection(Vec3 point, Vec3 direction)
	{
		return projectAlongDirection(point, direction, false);
	}
	
	public final Vec3 projectAlongDirection(Vec3 point, Vec3 direction, boolean nudge) //uses the plane equation and dot products to find a vector along the direction relative to the plane.
	{
		float dot = direction.dot(normal);
		// Without nudge, a zero dot divides by zero below.
		if(nudge && dot == 0.0f)
		{
            //slightly tilt a direction parallel to the plane so it can hit it
			Vec3 Nudge = new Vec3(0.001f, 0.001f, 0.001f);
			direction = Nudge.add(direction);
			// The nudge can still leave the dot at zero when normal.x + normal.y + normal.z = 0,
			// for example with normal (1, -1, 0).
			dot = direction.dot(normal);
		}
        
		float y;
		y = -distance(point) / dot;
		
		// Always a new vector: point + direction · t, with t = -distance / dot.
		return new Vec3().addScale(point, direction, y);
	}
	
	public final Vec3 mirrorPoint(Vec3 result, Vec3 point)
	{
		Vec3 offset;
		offset = new Vec3();

		// The distance is read before result is written, so result may be the same object as
		// point.
		offset.set(normal);
		// Example on the default z = 0 plane: point (1, 2, 3) has distance 3, so the result is (1,
		// 2, -3).
		offset.multiply(2.0f * distance(point));
		
        result.set(point);
        result.subtract(offset);
        return result;
	}
	public final Vec3 mirrorVector(Vec3 result, Vec3 vector)
	{
		Vec3 offset;
		offset = new Vec3();
		
		// v - 2(v·n)n. The offset is computed before result.set, so result may be the same object
		// as vector.
		offset.set(normal);
		offset.multiply(2.0f * vector.dot(normal));
		
        result.set(vector);
        result.subtract(offset);
        return result;
	}
	
	public final void mirrorOrientation(Quat result, Quat source)
	{
        Vec3 x, y, z;
        x = new Vec3();
        y = new Vec3();
        z = new Vec3();
        
        //get source vectors
        source.getAxisX(x);
        source.getAxisY(y);
        
        //mirror them
        mirrorVector(x, x);
        mirrorVector(y, y);
        
        //generate third
        x.normalize();
        y.normalize();
        // Mirroring all three axes would give a left-handed basis, which is not a rotation.
        // Rebuilding z from the mirrored x and y keeps the frame right-handed.
        z.cross(x, y);
        z.normalize();
        
        result.setAxis(x, y, z);
	}
	
	public final Vec3 getRandomVectorOnPlane()
	{
		Vec3 point = null;
		Vec3 other = null;
		
		point = getRandomPointOnPlane();
		other = getRandomPointOnPlane();
		
		// Both points lie on the plane, so their difference is parallel to it.
		return other.subtract(point);
	}
	public final Vec3 getRandomPointOnPlane()
	{
		float x = (float)Math.random();
		float y = (float)Math.random();
		// Solves the plane equation for z, with x and y in [0, 1). A zero C, as for a vertical
		// plane, gives an infinite or NaN z.
		float z = (-(offset + (getA() * x) + (getB() * y))) / getC();
		return new Vec3(x, y, z);
	}
	
    //********************************************************
	//***                                                  ***
	//***                  GETTERS / SETTERS               ***
	//***                                                  ***
	//********************************************************
	
	public final Vec3 getNormal()
	{
		// Returns the internal vector itself, so changing it moves the plane.
		return normal;
	}

	public final void setNormal(Vec3 newNormal)
	{
        // Copies the vector without normalizing it and leaves the offset unchanged.
        normal.set(newNormal);
	}
	
	public final float getA()
	{
		return normal.x;
	}
	
	public final float getB()
	{
		return normal.y;
	}
	
	public final float getC()
	{
		return normal.z;
	}
	
	public final float getD()
	{
		return offset;
	}
	
	public float setABC(float x, float y, float z)
	{
		// The offset is left unchanged, so D is not rescaled along with the normal.
		normal.set(x, y, z);
		return normal.normalize();
	}
	
	public void setD(float offset)
	{
		this.offset = offset;
	}
	
}

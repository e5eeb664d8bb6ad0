/*
 * Axis-aligned box kept as min and max corners, with merging, interpolation, matrix
 * transformation, overlap and containment tests, and frustum classification. Mutating methods
 * write into this box and return it for chaining. Because they take their sources as arguments, a
 * box can be recomputed from itself. Scratch vectors come from MemoryAllocator and are freed
 * before each method returns.
 */
package daldador.visibility;

import daldador.math.Mat4x4;
import daldador.math.Plane;
import daldador.math.Vec3;
import daldador.memory.MemoryAllocator;

public final class BoundingBox implements IBoundingVolume<BoundingBox>
{
	/**
	 * Flag words built from bits, passed as keys to getBoundingVolume; the Visible variants add
	 * bit 64 and the ObjectOnly variants leave out bit 128.
	 */
	public static final int BoundingBox_AABB = 1 | 16 | 128;
	public static final int BoundingBox_AABB_Visible = BoundingBox_AABB | 64;
	public static final int BoundingBox_OBB = 1 | 32 | 128;
	public static final int BoundingBox_OBB_Visible = BoundingBox_OBB | 64;

	public static final int BoundingBox_AABB_ObjectOnly = 1 | 16;
	public static final int BoundingBox_AABB_Visible_ObjectOnly = BoundingBox_AABB_ObjectOnly | 64;
	public static final int BoundingBox_OBB_Visible_ObjectOnly = 1 | 32 | 64;

	public static BoundingBox create()
	{
		// min is seeded from Vec3.maxPoint and max from Vec3.minPoint, the reverse of the field
		// names.
		return new BoundingBox(Vec3.maxPoint.clone(), Vec3.minPoint.clone());
	}

	//Attributes
	private final Vec3 min, max;

	//Constructor
	public BoundingBox(Vec3 min, Vec3 max)
	{
		// Keeps the given vectors themselves, so the caller's Vec3 objects change whenever this
		// box is modified.
		this.min = min;
		this.max = max;
	}

	//Methods
	public final String toString()
	{
		return new StringBuilder("Box(").append(min.getX()).append(", ").append(min.getY()).append(", ").append(min.getZ()).append("; ").append(max.getX()).append(", ").append(max.getY()).append(", ").append(max.getZ()).append(")").toString();
	}

	public final BoundingBox clone()
	{
		return new BoundingBox(min.clone(), max.clone());
	}

	public final BoundingBox set(BoundingBox v2)
	{
		this.min.set(v2.min);
		this.max.set(v2.max);

		return this;
	}

	public final BoundingBox setCenterAndSize(Vec3 center, Vec3 size)
	{
		// max holds the half size before min is derived, so the order matters. For example, center
		// (0,0,0) and size (2,4,6) give half (1,2,3), then min (-1,-2,-3), then max (1,2,3).
		this.max.set(size).divide(2f);
		this.min.set(center).subtract(max);
		this.max.add(center);

		return this;
	}

	public final float getVolume()
	{
		// With max below min on exactly one axis, the product comes out negative.
		return (max.getX() - min.getX()) * (max.getY() - min.getY()) * (max.getZ() - min.getZ());
	}

	public final BoundingBox transform(BoundingBox myBox, Mat4x4 mat)
	{
		// Center and half size of myBox are captured before min and max are overwritten, so myBox
		// may be this box. The center goes through mat.multiply and the half size through
		// mat.absTransform; the result spans center minus to center plus that half size.
		Vec3 center = MemoryAllocator.allocVec3();
		Vec3 size = MemoryAllocator.allocVec3();
		myBox.getCenter(center);
		myBox.getSize(size);
		size.divide(2f);
		mat.multiply(center, center);
		mat.absTransform(size, size);
		min.subtract(center, size);
		max.add(center, size);
		MemoryAllocator.free(center);
		MemoryAllocator.free(size);

		return this;
	}

	public final BoundingBox concatenate(BoundingBox box1, BoundingBox box2)
	{
		min.min(box1.min, box2.min);
		max.max(box1.max, box2.max);

		return this;
	}

	public final BoundingBox interpolate(BoundingBox box1, BoundingBox box2, float t)
	{
		min.interpolate(box1.min, box2.min, t);
		max.interpolate(box1.max, box2.max, t);

		return this;
	}

	public final BoundingBox addScale(BoundingBox box, BoundingBox dir, float scale)
	{
		min.addScale(box.min, dir.min, scale);
		max.addScale(box.max, dir.max, scale);

		return this;
	}

	public final boolean collideWith(BoundingBox box2)
	{
		// Using 6 Separating Axes to find the intersection
		Vec3 box2min = box2.min;
		Vec3 box2max = box2.max;

		// Both comparisons are inclusive, so touching faces count as a collision.
		return (this.min.getX() <= box2max.getX()) &&
				(this.max.getX() >= box2min.getX()) &&
				(this.min.getY() <= box2max.getY()) &&
				(this.max.getY() >= box2min.getY()) &&
				(this.min.getZ() <= box2max.getZ()) &&
				(this.max.getZ() >= box2min.getZ());
	}

	public final boolean isIncludedIn(BoundingBox box2)
	{
		// Compare both boxes along the 3 axes
		Vec3 box2min = box2.min;
		Vec3 box2max = box2.max;

		// Inclusive on every axis, so a box counts as included in an equal box.
		return (this.min.getX() >= box2min.getX()) &&
				(this.max.getX() <= box2max.getX()) &&
				(this.min.getY() >= box2min.getY()) &&
				(this.max.getY() <= box2max.getY()) &&
				(this.min.getZ() >= box2min.getZ()) &&
				(this.max.getZ() <= box2max.getZ());
	}

	public final boolean collideWith(BoundingSphere sphere)
	{
		// Each axis adds the squared gap from the center to the nearer face, or nothing when the
		// center lies inside that slab. For box [0,1]^3 and center (3, 0.5, 0.5), only x adds
		// (3-1)^2 = 4, so a radius of 2 still touches.
		Vec3 sphereCenter = sphere.getCenter(MemoryAllocator.allocVec3());
		float sx = sphereCenter.getX();
		float sy = sphereCenter.getY();
		float sz = sphereCenter.getZ();
		MemoryAllocator.free(sphereCenter);
		float sr = sphere.getRadius();
		float dmin = 0.0f;
		float difference;

		// Find min for X Axis
		if ((difference = sx - min.getX()) < 0)
		{
			dmin += (difference * difference);
		} else
		{
			if ((difference = sx - max.getX()) > 0)
			{
				dmin += (difference * difference);
			}
		}

		// Find min for Y Axis
		if ((difference = sy - min.getY()) < 0)
		{
			dmin += (difference * difference);
		} else
		{
			if ((difference = sy - max.getY()) > 0)
			{
				dmin += (difference * difference);
			}
		}

		// Find min for Z Axis
		if ((difference = sz - min.getZ()) < 0)
		{
			dmin += (difference * difference);
		} else
		{
			if ((difference = sz - max.getZ()) > 0)
			{
				dmin += (difference * difference);
			}
		}

		// Is that min less than the radius squared?
		return (dmin <= sr * sr);
	}

	public final Vec3 limitInVolume(Vec3 p, Vec3 v)
	{
		// Copies v first and then clamps per axis, so p and v may be the same vector.
		p.set(v);

		// Find x value
		float x = p.getX();
		float maxX = max.getX();
		float minX = min.getX();
		if (x > maxX)
		{
			p.setX(maxX);
		} else if (x < minX)
		{
			p.setX(minX);
		}

		// Find y value
		float y = p.getY();
		float maxY = max.getY();
		float minY = min.getY();
		if (y > maxY)
		{
			p.setY(maxY);
		} else if (y < minY)
		{
			p.setY(minY);
		}

		// Find z value
		float z = p.getZ();
		float maxZ = max.getZ();
		float minZ = min.getZ();
		if (z > maxZ)
		{
			p.setZ(maxZ);
		} else if (z < minZ)
		{
			p.setZ(minZ);
		}

		return p;
	}

	public final boolean insideFrustum(Frustum user)
	{
		// Cull
		Plane plane;
		for (int i = 0; i < Frustum.NUM_PLANES; i++)
		{
			plane = user.getPlane(i);
			float A = plane.getA();
			float B = plane.getB();
			float C = plane.getC();
			float D = plane.getD();

			// Is the AABB fully outside the frustum?
			if ((A) * ((A >= 0.0f) ? max : min).getX() + (B) * ((B >= 0.0f) ? max : min).getY() + (C) * ((C >= 0.0f) ? max : min).getZ() + (D) <= 0.0f)
			{
				return false;
			}
		}
		return true;
	}

	public final IBoundingVolume.VolumeIntersection intersectFrustum(Frustum user)
	{
		// Cull
		Plane plane;
		VolumeIntersection result = VolumeIntersection.Inside;
		for (int i = 0; i < 6; i++)
		{
			plane = user.getPlane(i);
			float A = plane.getA();
			float B = plane.getB();
			float C = plane.getC();
			float D = plane.getD();

			// Is the AABB fully outside the frustum?
			if ((A) * ((A >= 0.0f) ? max : min).getX() + (B) * ((B >= 0.0f) ? max : min).getY() + (C) * ((C >= 0.0f) ? max : min).getZ() + (D) <= 0.0f)
			{
				return VolumeIntersection.Outside;
			}

			//Test if the AABB surround the plane
			if ((A) * ((A >= 0.0f) ? min : max).getX() + (B) * ((B >= 0.0f) ? min : max).getY() + (C) * ((C >= 0.0f) ? min : max).getZ() + (D) <= 0.0f)
			{
				result = VolumeIntersection.Intersect;
			}
		}

		return result;
	}

	public final float distanceToNearPlane(Frustum user)
	{
		Plane plane = user.getPlane(Frustum.NEAR_PLANE);
		float A = plane.getA();
		float B = plane.getB();
		float C = plane.getC();
		float D = plane.getD();

		// Smallest signed distance of any corner to the near plane; a negative value means part of
		// the box lies behind it.
		return (A) * ((A >= 0.0f) ? min : max).getX() + (B) * ((B >= 0.0f) ? min : max).getY() + (C) * ((C >= 0.0f) ? min : max).getZ() + (D);
	}

	public final Vec3 getMin()
	{
		return min;
	}

	public final void setMin(Vec3 min)
	{
		this.min.set(min);
	}

	public final Vec3 getMax()
	{
		return max;
	}

	public final void setMax(Vec3 max)
	{
		this.max.set(max);
	}

	public final Vec3 getCenter(Vec3 out)
	{
		out.add(max, min);
		out.divide(2f);

		return out;
	}

	public final Vec3 getSize(Vec3 out)
	{
		return out.subtract(max, min);
	}
}

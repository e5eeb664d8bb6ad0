/*
 * Sphere with the bounding-volume operations used for culling: matrix transformation, merging two
 * spheres into one that encloses both, interpolation, and frustum tests by signed plane distance.
 * Methods write into this sphere and return it. Scratch vectors come from MemoryAllocator and are
 * freed before returning.
 */
package daldador.visibility;

import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.math.Plane;
import daldador.math.Sphere;
import daldador.math.Vec3;
import daldador.memory.MemoryAllocator;

public final class BoundingSphere extends Sphere implements IBoundingVolume<BoundingSphere>
{
	public static final int BoundingSphere_AA = 2 | 16 | 128;
	public static final int BoundingSphere_AA_Visible = BoundingSphere_AA | 64;
	public static final int BoundingSphere_O = 2 | 32 | 128;
	public static final int BoundingSphere_O_Visible = BoundingSphere_O | 64;

	public static final int BoundingSphere_AA_Visible_ObjectOnly = 2 | 16 | 64;
	public static final int BoundingSphere_O_Visible_ObjectOnly = 2 | 32 | 64;

	public static BoundingSphere create()
	{
		// A radius of -Float.MAX_VALUE marks an empty sphere, which insideFrustum rejects for any
		// finite plane distance.
		return new BoundingSphere(new Vec3(), -Float.MAX_VALUE);
	}

	//Constructor
	public BoundingSphere(Vec3 center, float radius)
	{
		super(center, radius);
	}

	//Methods
	public final BoundingSphere clone()
	{
		return new BoundingSphere(center.clone(), radius);
	}

	public final BoundingSphere set(BoundingSphere s2)
	{
		this.center.set(s2.center);
		this.radius = s2.radius;

		return this;
	}

	public final BoundingSphere transform(BoundingSphere sphere, Mat4x4 mat)
	{
		// The radius is read before the center is written, so sphere may be this object. The
		// vector (r, r, r) goes through mat.transform, and its largest component becomes the new
		// radius.
		float radius = sphere.getRadius();
		Vec3 vRadius;
		(vRadius = MemoryAllocator.allocVec3()).set(radius, radius, radius);
		mat.multiply(this.center, sphere.center);
		mat.transform(vRadius, vRadius);
		this.radius = MathFunc.max(vRadius.getX(), MathFunc.max(vRadius.getY(), vRadius.getZ()));

		MemoryAllocator.free(vRadius);

		return this;
	}

	public final BoundingSphere concatenate(BoundingSphere sphere1, BoundingSphere sphere2)
	{
		Vec3 dir = MemoryAllocator.allocVec3();
		dir.set(sphere2.center).subtract(sphere1.center);
		float dist;
		// When the centers coincide, the larger radius wins; otherwise one of three cases follows.
		if ((dist = dir.magnitudeSqr()) == 0.0f)
		{ //No difference between sphere1 and sphere2
			this.radius = MathFunc.max(sphere1.radius, sphere2.radius);
			this.center.set(sphere1.center);
		} else
		{
			dist = MathFunc.sqrt(dist);
			if (dist > sphere1.radius + sphere2.radius)
			{
				// Disjoint case: centers (0,0,0) and (4,0,0) with radius 1 each give dist 4 and
				// distance (4+1-1)/2 = 2. The center moves 2 toward sphere2, to (2,0,0), and the
				// radius becomes 3.
				float distance = (dist + sphere2.radius - sphere1.radius) / 2.0f;
				dir.multiply(distance / dist);
				this.center.add(sphere1.center, dir);
				this.radius = sphere1.radius + distance;
			} else if (sphere1.radius >= sphere2.radius)
			{ //Overlap between sphere1 and sphere2
				float distance = (dist + sphere2.radius - sphere1.radius) / 2.0f;
				// A non-positive distance means sphere1 already contains sphere2, e.g. radii 3 and
				// 1 at dist 1 give (1+1-3)/2 = -0.5, so sphere1 is kept.
				if (distance > 0.0f)
				{
					dir.multiply(distance / dist);
					this.center.add(sphere1.center, dir);
					this.radius = sphere1.radius + distance;
				} else
				{
					this.center.set(sphere1.center);
					this.radius = sphere1.radius;
				}
			} else
			{
				float distance = (dist + sphere1.radius - sphere2.radius) / 2.0f;
				if (distance > 0.0f)
				{
					dir.multiply(distance / dist);
					// The roles of the two spheres are swapped here. dir points from sphere1 to
					// sphere2, so subtracting moves the center from sphere2 back toward sphere1.
					this.center.subtract(sphere2.center, dir);
					this.radius = sphere2.radius + distance;
				} else
				{
					this.center.set(sphere2.center);
					this.radius = sphere2.radius;
				}
			}
		}

		MemoryAllocator.free(dir);

		return this;
	}

	public final boolean collideWith(BoundingSphere sphere)
	{
		//Use equation of Sphere for detections of collisions.
		return super.collideWith(sphere);
	}

	public final boolean collideWith(BoundingBox box)
	{
		//Use equation of BoundingBox for detections of collisions.
		return box.collideWith(this);
	}

	public final BoundingSphere interpolate(BoundingSphere sphere1, BoundingSphere sphere2, float t)
	{
		this.center.interpolate(sphere1.center, sphere2.center, t);
		this.radius = MathFunc.interpolate(sphere1.radius, sphere2.radius, t);

		return this;
	}

	public final BoundingSphere addScale(BoundingSphere sphere1, BoundingSphere sphere2, float scale)
	{
		this.center.addScale(sphere1.center, sphere2.center, scale);
		// The radius becomes sphere1's radius plus sphere2's radius times scale.
		radius = sphere1.radius + sphere2.radius * scale;

		return this;
	}

	public final boolean insideFrustum(Frustum user)
	{
		// Cull
		float distance;
		Plane plane;
		for (int i = 0; i < Frustum.NUM_PLANES; i++)
		{
			plane = user.getPlane(i);
			// Rejects the sphere when its center lies at least one radius on the outer side of any
			// plane.
			if ((distance = plane.distance(this.center)) + this.radius <= 0)
			{
				return false;
			}
		}

		return true;
	}

	public final IBoundingVolume.VolumeIntersection intersectFrustum(Frustum user)
	{
		// Cull
		float distance;
		Plane plane;
		VolumeIntersection result = VolumeIntersection.Inside;
		for (int i = 0; i < Frustum.NUM_PLANES; i++)
		{
			plane = user.getPlane(i);
			// Is the Sphere fully outside the frustum?
			if ((distance = plane.distance(this.center)) + this.radius <= 0)
			{
				return VolumeIntersection.Outside;
			} else if (distance - this.radius < 0)
			{
				result = VolumeIntersection.Intersect;
			}
		}

		return result;
	}

	public final float distanceToNearPlane(Frustum user)
	{
		// Signed distance from the near plane to the sphere's closest point along the plane
		// normal.
		return user.getPlane(Frustum.NEAR_PLANE).distance(this.center) - this.radius;
	}
}

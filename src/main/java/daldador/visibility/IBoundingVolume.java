package daldador.visibility;

import daldador.math.Mat4x4;
import daldador.math.Vec3;
import daldador.util.IData;

/**
 * A visual bounding volume.
 */
public interface IBoundingVolume<T extends IBoundingVolume<T>> extends IData<T>
{
	/**
	 * The different bounding volume options, to indicate what kind of bounding volume you want.
	 * The options are bit flags and can be combined with |.
	 */
	public interface BoundingVolumeOptions
	{
		    /* Volume type: */
	    public static final int BoundingVolume_Box                    = 0x01; // Get Bounding-Box for the world
	    /**
	     * Type bits use the low nibble, space bits 0x10/0x20 and mask bits 0x40 to 0x100, so one
	     * value can carry a choice from every group.
	     */
	    public static final int BoundingVolume_Sphere                 = 0x02; // Get Bounding-Sphere for the world

	    /* Volume space: */
	    public static final int BoundingVolume_AxisAligned            = 0x10; // Get Axis-Aligned Volume
	    /**
	     * AxisAligned and Oriented are separate bits, so both can be set together.
	     * World.getBoundingVolume turns on AxisAligned and clears Oriented, so Box|Oriented (0x21)
	     * becomes Box|AxisAligned (0x11).
	     */
	    public static final int BoundingVolume_Oriented               = 0x20; // Get Volume oriented with model

	    /* Mask */
	    public static final int BoundingVolume_Visible                = 0x40; // All visible objects
	    public static final int BoundingVolume_SubObjects             = 0x80; // Include sub-models
	    /**
	     * Visible, SubObjects and NonCulled are independent filter bits. Any mix of them can be
	     * set at once.
	     */
	    public static final int BoundingVolume_NonCulled              = 0x100; // The cull flags should be ignored

	    /**
	     * Accurate is bit 28, far above the other groups, so OR-ing it in never overlaps a type,
	     * space or mask bit.
	     */
	    public static final int BoundingVolume_Accurate                    = 0x10000000; // The most accurate algorithms as possible
	}

	/**
	 * Type of intersection between bounding volume and frustum
	 */
    public enum VolumeIntersection
    { Outside, Inside, Intersect }


    /**
     * Get the volume of the bounding volume.
     * @return the volume of the current object.
     */
    public float getVolume();

    /**
     * Get the distance to the frustum near plane.
     * @param frustum the frustum representing the view
     * @return the distance to the near plane
     */
    public float distanceToNearPlane(Frustum frustum);

    /**
     * Check collision with frustum
     * @param frustum the frustum representing the view
     * @return true if the object is visible (inside the frustum), else false.
     */
    public boolean insideFrustum(Frustum frustum);

    /**
     * Check intersection with frustum.
     * @param frustum the frustum representing the view
     * @return type of clip
     */
    public VolumeIntersection intersectFrustum(Frustum frustum);

    /**
     * Check collision with other volume
     * @param other the other object
     * @return true if the object collide, else false.
     */
    public boolean collideWith(T other);

    /**
     * Get a clone of the current volume.
     * @return a clone of the current object.
     */
    public T clone();

    /**
     * Return the limited position according to the current volume.
     */
    public Vec3 limitInVolume(Vec3 position, Vec3 outPosition);

    /**
     * Transform the volume by this matrix
     * @param out the volume to transform
     * @param trs the transformation matrix
     * @return the transformed volume
     */
    public T transform(T out, Mat4x4 trs);

    /**
     * Concatenate two volumes
     * @param out the first volume to concatenate
     * @param other the other volume to concatenate
     * @return the new volume concatenated
     */
    public T concatenate(T out, T other);

    /**
     * Linear interpolation between two volumes
     *
     * @param out the first volume to interpolate
     * @param other the other volume to interpolate
     * @param t interpolation between out and other
     * @return the new volume interpolated
     */
    public T interpolate(T out, T other, float t);

    /**
     * Scale and add the other volume
     * @param out the first volume to add
     * @param other the other volume to add
     * @param scale the scale to apply on the other volume
     * @return the resulting volume
     */
    public T addScale(T out, T other, float scale);
}

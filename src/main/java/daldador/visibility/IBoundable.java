/*
 * Looks up a bounding volume by a flag key such as BoundingBox_AABB.
 */
package daldador.visibility;

public interface IBoundable
{
	IBoundingVolume getBoundingVolume(int volumeKey);
}

/*
 * Culls a transformed box against a view frustum: the box's local center and half-size are read
 * once, then each of the six planes is tested with the box corner lying farthest along that
 * plane's normal. boundingVolume must hold a BoundingBox, and one scratch vector is reused for
 * every step.
 */
package app.render;

import daldador.math.Mat4x4;
import daldador.math.Plane;
import daldador.math.Vec3;
import daldador.visibility.BoundingBox;
import daldador.visibility.Frustum;
import daldador.visibility.IBoundingVolume;

public final class FrustumBoxTest {

	public IBoundingVolume boundingVolume;
	public Mat4x4 transform;
	private final Vec3 scratchVector = new Vec3();

	public boolean isBoxVisible(Frustum frustum) {
		BoundingBox box = (BoundingBox)boundingVolume;
		Vec3 center = scratchVector;
		box.getCenter(center);
		float cx = center.getX();
		float cy = center.getY();
		float cz = center.getZ();
		Vec3 halfSize = scratchVector;
		box.getSize(halfSize);
		halfSize.divide(2.0f);
		float hx = halfSize.getX();
		float hy = halfSize.getY();
		float hz = halfSize.getZ();

		for(int i = 0; i < 6; i++) {
			Plane plane = frustum.sides[i];

			Vec3 normal = scratchVector;
			transform.transformTransposed(normal, plane.getNormal());
			// Each component is already copied into floats, so reusing the vector is harmless. For
			// half-size (2,3,4) and local normal (1,-1,0) the moves are (2,-3,4); if even that
			// corner has a distance of zero or less, the whole box is outside.
			float moveX = normal.getX() >= 0 ?  hx : -hx;
			float moveY = normal.getY() >= 0 ?  hy : -hy;
			float moveZ = normal.getZ() >= 0 ?  hz : -hz;

			Vec3 localCorner = scratchVector;
			localCorner.set(cx + moveX, cy + moveY, cz + moveZ);

			Vec3 worldCorner = localCorner;
			transform.multiply(worldCorner, localCorner);

			if(plane.distance(worldCorner) <= 0) {
				return false;
			}
		}
		return true;
	}
}

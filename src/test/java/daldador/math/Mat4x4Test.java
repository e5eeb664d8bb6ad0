/*
 * Checks Mat4x4 and Transform against each other using one rotation, position and non-uniform
 * scale. It covers inversion and determinant, look-at views and the perspective clip matrix, and
 * splitting a matrix back into position, rotation and scale, including mirrored and stretched
 * cases. It also checks that a Transform product matches the matrix product. Float comparisons use
 * small tolerances.
 */
package daldador.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class Mat4x4Test
{
	private static final Quat ROTATION = new Quat().setAxisAngle(new Vec3(1, 2, 3), 0.7f);
	private static final Vec3 POSITION = new Vec3(3, -2, 5);
	private static final Vec3 SCALE = new Vec3(2, 3, 0.5f);

	private static void assertVec(Vec3 expected, Vec3 actual, float eps)
	{
		assertEquals(expected.getX(), actual.getX(), eps, actual.toString());
		assertEquals(expected.getY(), actual.getY(), eps, actual.toString());
		assertEquals(expected.getZ(), actual.getZ(), eps, actual.toString());
	}

	private static void assertMat(Mat4x4 expected, Mat4x4 actual, float eps)
	{
		for(int i = 0; i < 16; i++)
		{
			assertEquals(expected.m[i], actual.m[i], eps, "m[" + i + "]");
		}
	}

	/**
	 * q and -q are the same rotation, so the absolute dot product of the unit quaternions is
	 * compared with 1.
	 */
	private static void assertSameRotation(Quat expected, Quat actual)
	{
		float dot = expected.getX()*actual.getX() + expected.getY()*actual.getY()
				+ expected.getZ()*actual.getZ() + expected.getW()*actual.getW();
		assertEquals(1f, Math.abs(dot), 1e-5f, actual.toString());
	}

	private static Transform trs()
	{
		return new Transform().setPosition(POSITION).setRotation(ROTATION).setScale(SCALE);
	}

	@Test
	void matrixTimesInverseIsIdentity()
	{
		Mat4x4 m = trs().getMatrix(new Mat4x4());
		// column-major: translation in m[12..14], point = R*S*v + t
		assertVec(POSITION, m.getTranslationWorld(new Vec3()), 0f);
		// Scale (2, 3, 0.5) turns (1, -1, 2) into (2, -3, 1), which is then rotated and offset by
		// POSITION.
		Vec3 expected = ROTATION.rotate(new Vec3(), new Vec3(2, -3, 1)).add(POSITION);
		assertVec(expected, m.multiply(new Vec3(), new Vec3(1, -1, 2)), 1e-5f);

		Mat4x4 inv = new Mat4x4().inverse(m);
		assertMat(Mat4x4.identity(), new Mat4x4().multiply(m, inv), 1e-5f);
		assertMat(Mat4x4.identity(), new Mat4x4().multiply3x4(inv, m), 1e-5f);
		// The rotation has determinant 1, so m has 2 * 3 * 0.5 = 3 and its inverse 1/3.
		assertEquals(1f/3f, inv.determinant(), 1e-5f);
		// A freshly constructed matrix cannot be inverted and throws.
		assertThrows(IllegalArgumentException.class, () -> new Mat4x4().inverse(new Mat4x4()));
	}

	@Test
	void lookAtPutsEyeAtOriginAndTargetOnMinusZ()
	{
		Vec3 eye = new Vec3(4, 3, -2);
		Vec3 target = new Vec3(-1, 0.5f, 6);
		// The view must place the target on -Z at this eye-to-target distance.
		float distance = new Vec3().subtract(target, eye).magnitude();
		Mat4x4 view = new Mat4x4().lookAt(eye, target, Vec3.axisY);

		assertVec(Vec3.zero, view.multiply(new Vec3(), eye), 1e-5f);
		assertVec(new Vec3(0, 0, -distance), view.multiply(new Vec3(), target), 1e-4f);
		assertVec(eye, view.getLookAtPosition(new Vec3()), 1e-4f);

		// camera pose through Transform, back into the same view matrix
		Transform camera = new Transform().setLookAtMatrix(view);
		assertVec(eye, camera.getPosition(new Vec3()), 1e-4f);
		assertMat(view, camera.getLookAtMatrix(new Mat4x4()), 1e-5f);

		// the renderers' clip matrix: the target lands in the screen centre, within the depth range
		Mat4x4 projection = new Mat4x4().setPerspectiveProjection(60f, 1.5f, 0.5f, 100f);
		Mat4x4 clip = new Mat4x4().multiplyProjectionModelview(projection, view);
		Vec4 c = clip.multiply(new Vec4(), new Vec4(target, 1f));
		// Dividing by w gives normalized coordinates; the target lands at x = y = 0.
		assertEquals(0f, c.getX()/c.getW(), 1e-5f);
		assertEquals(0f, c.getY()/c.getW(), 1e-5f);
		assertTrue(Math.abs(c.getZ()/c.getW()) < 1f);
		Vec4 near = projection.multiply(new Vec4(), new Vec4(0, 0, -0.5f, 1));
		// A point on the near plane, 0.5 in front, gets depth -1.
		assertEquals(-1f, near.getZ()/near.getW(), 1e-5f);
	}

	@Test
	void translateRotateScaleMatrixDecomposesIntoItsParts()
	{
		// Translate, rotate, then scale, in the same order as trs.
		Mat4x4 m = Mat4x4.identity().translateLocal(POSITION).rotate(ROTATION).scale3x3(SCALE);
		Transform t = new Transform().setMatrix(m);
		assertVec(POSITION, t.getPosition(new Vec3()), 1e-5f);
		assertSameRotation(ROTATION, t.getRotation(new Quat()));
		assertVec(SCALE, t.getScale(new Vec3()), 1e-4f);
		assertFalse(t.isInverseAxis());

		// a mirrored matrix keeps its rotation and flags the axis inversion
		Transform mirrored = new Transform().setMatrix(trs().setInverseAxis(true).getMatrix(new Mat4x4()));
		assertTrue(mirrored.isInverseAxis());
		assertSameRotation(ROTATION, mirrored.getRotation(new Quat()));
		assertVec(SCALE, mirrored.getScale(new Vec3()), 1e-4f);

		// a stretch along rotated axes comes back through the scale rotation
		Transform stretched = trs().setScaleRotate(new Quat().setAxisAngle(new Vec3(0, 1, 1), 0.4f));
		Mat4x4 sm = stretched.getMatrix(new Mat4x4());
		// Compared as whole matrices rather than parts.
		assertMat(sm, new Transform().setMatrix(sm).getMatrix(new Mat4x4()), 1e-4f);
	}

	@Test
	void mirroredTransformTimesPlainOneMatchesTheMatrixProduct()
	{
		Transform first = new Transform().setPosition(POSITION).setRotation(ROTATION).setInverseAxis(true);
		Transform second = new Transform().setPosition(new Vec3(1, 2, 3)).setRotation(new Quat().setAxisAngle(Vec3.axisY, 0.3f));
		Mat4x4 expected = new Mat4x4().multiply(first.getMatrix(new Mat4x4()), second.getMatrix(new Mat4x4()));
		Transform product = new Transform().multiply(first, second);
		// The mirrored flag carries over from first into the product.
		assertTrue(product.isInverseAxis());
		assertMat(expected, product.getMatrix(new Mat4x4()), 1e-5f);
	}
}

/*
 * Checks frustum culling and bounding-volume maths. A root model gets two one-triangle children,
 * placed 10 units in front of and behind a camera at the origin, and only the one behind must be
 * culled and counted. Two further tests check that merging a sphere into one that contains it
 * gives the larger sphere, and that a sphere hits a box only when its radius reaches the box.
 */
package daldador.visibility;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import daldador.math.Mat4x4;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.FaceData;
import daldador.model.Faces;
import daldador.model.GeometryData;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.VertexData;
import daldador.model.asset.AssetManager;

class FrustumCullingTest
{
	/**
	 * Builds a model holding one mesh with a single triangle in the z = 0 plane, then moves it
	 * along z, so that its bounds lie entirely at that depth.
	 */
	private static Model triangleAt(AssetManager assets, float z)
	{
		Model model = new Model(assets);
		VertexData vertices = new VertexData();
		vertices.positions = new Vec3Array(new float[] {-1, -1, 0, 1, -1, 0, 0, 1, 0});
		Mesh mesh = new Mesh();
		mesh.geometries.add(new GeometryData(new FaceData(new Faces(1).set(0, new int[] {0, 1, 2}), vertices), -1));
		model.meshes.add(mesh);
		model.transform(new Transform().setPosition(new Vec3(0, 0, z)));
		return model;
	}

	@Test
	void cullsTheNodeBehindTheCamera()
	{
		AssetManager assets = new AssetManager();
		Model root = new Model(assets), front = triangleAt(assets, -10), behind = triangleAt(assets, 10);
		root.addChild(front);
		root.addChild(behind);
		// Initializes the hierarchy before culling, which the test relies on to set up the bounds
		// that processVisibility tests.
		root.initialize();
		// camera at the origin looking down -Z
		Frustum frustum = new Frustum();
		// A 60-degree perspective with aspect 1 and near and far planes at 0.5 and 100: the child
		// at z = -10 lies inside, and the one at z = 10 lies behind.
		frustum.update(new Mat4x4().setPerspectiveProjection(60, 1, 0.5f, 100), Mat4x4.identity());
		FrustumCulling culling = new FrustumCulling();
		culling.processVisibility(frustum, root);
		assertTrue(front.isRendered());
		assertFalse(behind.isRendered());
		assertTrue(behind.isCulled());
		// Only the child behind the camera counts as culled.
		assertEquals(1, culling.getNodesCulled());
	}

	@Test
	void mergingASphereIntoOneThatContainsIt()
	{
		BoundingSphere merged = new BoundingSphere(new Vec3(1, 0, 0), 1);
		// The unit sphere at (1,0,0) reaches at most x = 2, inside the radius-3 sphere at the
		// origin, so the merge keeps the larger sphere unchanged.
		merged.concatenate(merged, new BoundingSphere(new Vec3(0, 0, 0), 3));
		assertEquals(0f, merged.getCenter(new Vec3()).getX());
		assertEquals(3f, merged.getRadius());
	}

	@Test
	void aSphereCollidesWithABoxOnlyWhenItReachesIt()
	{
		BoundingBox box = new BoundingBox(new Vec3(0, 0, 0), new Vec3(1, 1, 1));
		assertFalse(new BoundingSphere(new Vec3(10, 10, 10), 1).collideWith(box));
		// 3 beyond max x, 4 below min y: 5 away
		assertTrue(new BoundingSphere(new Vec3(4, -4, 0.5f), 5).collideWith(box));
		// The distance to the box is 5, so a radius of 4.9 falls just short.
		assertFalse(new BoundingSphere(new Vec3(4, -4, 0.5f), 4.9f).collideWith(box));
	}
}

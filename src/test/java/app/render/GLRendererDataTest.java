/*
 * Checks that clearing a model's renderer data also resets the renderer data held by a morph
 * target's vertices, even when the base vertices carry none. One triangle gets a single morph
 * target, and only the target is given a buffer and an update stamp. After the clear, both must be
 * reset.
 */
package app.render;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import daldador.math.Vec3Array;
import daldador.model.FaceData;
import daldador.model.Faces;
import daldador.model.GeometryData;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.MorphTargets;
import daldador.model.VertexData;
import daldador.model.asset.AssetManager;

class GLRendererDataTest
{
	@Test
	void clearingModelDataReachesAMorphTargetWhoseBaseVerticesHaveNoRendererData()
	{
		VertexData vertices = new VertexData();
		vertices.positions = new Vec3Array(new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0});
		VertexData smile = new VertexData();
		smile.positions = new Vec3Array(new float[] {0, 0, 1, 1, 0, 1, 0, 1, 1});
		vertices.morphTargets = new MorphTargets();
		vertices.morphTargets.addTarget("smile", smile);
		// only the target was drawn, through its own buffer
		GLRendererData drawn = new GLRendererData(null);
		drawn.vertexBuffer = new FloatVertexBuffer();
		// The stamp is set to something other than -1, so the assertion below can show that the
		// clear reset it.
		drawn.lastVtxUpdate = 3;
		smile.rendererData = drawn;
		Mesh mesh = new Mesh();
		mesh.geometries.add(new GeometryData(new FaceData(new Faces(1).set(0, new int[] {0, 1, 2}), vertices), -1));
		Model model = new Model(new AssetManager());
		model.meshes.add(mesh);

		GLRendererData.clearModelData(model);
		assertNull(drawn.vertexBuffer);
		assertEquals(-1L, drawn.lastVtxUpdate);
	}
}

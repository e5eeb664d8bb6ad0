/*
 * Reads an ASE scene with one material, one triangle mesh and one shape line, through the engine's
 * reader registry with extra data switched on. The mesh and material are checked on the model,
 * while the shape becomes a Spline in the asset manager's spline library rather than a mesh.
 */
package daldador.model.reader.ase;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.engine.BonzaiEngine;
import daldador.math.Vec3;
import daldador.model.GeometryData;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.model.asset.SplineLibrary;
import daldador.model.material.Map;
import daldador.model.reader.BinaryWriter;
import daldador.model.reader.ModelReaderSettings;
import daldador.spline.Spline;

class AseReaderTest
{
	@TempDir
	Path dir;

	@Test
	void readsMaterialMeshAndShape() throws Exception
	{
		// The bitmap path uses a backslash directory, and the map is expected to be named just
		// wood.png.
		String ase = "*3DSMAX_ASCIIEXPORT 200\n"
			+ "*MATERIAL_LIST {\n*MATERIAL_COUNT 1\n*MATERIAL 0 {\n*MATERIAL_NAME \"Wood\"\n*MATERIAL_DIFFUSE 0.5 0.25 1\n"
			+ "*MAP_DIFFUSE {\n*BITMAP \"maps\\wood.png\"\n}\n}\n}\n"
			+ "*GEOMOBJECT {\n*NODE_NAME \"Box\"\n*MESH {\n*MESH_NUMVERTEX 3\n*MESH_NUMFACES 1\n"
			+ "*MESH_VERTEX_LIST {\n*MESH_VERTEX 0 0 0 0\n*MESH_VERTEX 1 1 0 0\n*MESH_VERTEX 2 0 1 0\n}\n"
			+ "*MESH_FACE_LIST {\n*MESH_FACE 0: A: 0 B: 1 C: 2 AB: 1 BC: 1 CA: 1 *MESH_SMOOTHING 1 *MESH_MTLID 0\n}\n"
			+ "*MESH_NUMTVERTEX 3\n*MESH_TVERTLIST {\n*MESH_TVERT 0 0 0 0\n*MESH_TVERT 1 1 0 0\n*MESH_TVERT 2 0 1 0\n}\n"
			+ "*MESH_NUMTVFACES 1\n*MESH_TFACELIST {\n*MESH_TFACE 0 0 1 2\n}\n}\n*MATERIAL_REF 0\n}\n"
			+ "*SHAPEOBJECT {\n*NODE_NAME \"Path\"\n*SHAPE_LINECOUNT 1\n*SHAPE_LINE 0 {\n*SHAPE_VERTEXCOUNT 2\n"
			+ "*SHAPE_VERTEX_KNOT 0 0 0 0\n*SHAPE_VERTEX_KNOT 1 10 0 0\n}\n}\n";
		Path file = Files.writeString(dir.resolve("scene.ase"), ase);
		AssetManager assets = new AssetManager();
		assets.splineLibrary = new SplineLibrary();
		// Extra data is switched on for this read only and switched off in finally, so later reads
		// in the JVM see the setting off again.
		BonzaiEngine.get().setReaderReadExtraData(true);
		Model model;
		try
		{
			// BinaryWriter.read adds a TextureList to the assets when they have none.
			model = BinaryWriter.read(assets, new ModelReaderSettings(), file);
		}
		finally
		{
			BonzaiEngine.get().setReaderReadExtraData(false);
		}

		// Only the geometry object is a mesh; the shape object is not counted.
		assertEquals(1, model.meshes.size());
		assertEquals("Box", model.meshes.get(0).name);
		GeometryData geometry = model.meshes.get(0).geometries.get(0);
		assertEquals(3, geometry.getVertices().positions.length);
		assertEquals("Wood", model.materials.get(geometry.getMaterialID()).name);
		assertEquals(0.25f, model.materials.get(0).diffuse.getG());
		assertEquals("wood.png", model.materials.get(0).maps.get(Map.MapType.Diffuse).getName());

		Spline path = assets.splineLibrary.get("Path");
		assertEquals(2, path.size());
		// The second knot at x = 10 becomes the spline's second control point.
		assertEquals(10f, path.getControlPoint(1).getTransform().getPosition(new Vec3()).getX());
	}
}

/*
 * Writes OBJ and MTL text files, reads them through ModelFiles and checks how faces are grouped by
 * material and how material colours and maps are read. A second test switches on the engine-wide
 * removal of degenerate triangles for one read and restores the setting afterwards.
 */
package daldador.model.reader.obj;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.engine.BonzaiEngine;
import daldador.model.GeometryData;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.model.reader.ModelFiles;

class ObjReaderTest
{
	@Test
	void readsMeshesSplitByMaterial(@TempDir Path dir) throws Exception
	{
		// Two materials: red has diffuse 1 0 0 and a diffuse map, and blue has diffuse 0 0 1 and
		// no map.
		Files.writeString(dir.resolve("quad.mtl"), "newmtl red\nKd 1 0 0\nmap_Kd red.png\n\nnewmtl blue\nKd 0 0 1\n");
		// One group, quad, changes material between its two triangles. The reader is expected to
		// keep a single mesh and split it into two geometries of one face each.
		Files.writeString(dir.resolve("quad.obj"), "mtllib quad.mtl\n"
				+ "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nvn 0 0 1\n"
				+ "g quad\nusemtl red\nf 1/1/1 2/2/1 3/3/1\nusemtl blue\nf 1/1/1 3/3/1 4/4/1\n");
		Model model = ModelFiles.read(dir.resolve("quad.obj"));

		assertEquals(2, model.materials.size());
		Mesh mesh = model.meshes.get(0);
		assertEquals("quad", mesh.name);
		assertEquals(2, mesh.geometries.size());
		for(GeometryData geometry : mesh.geometries)
		{
			Material material = model.materials.get(geometry.getMaterialID());
			assertEquals(1, geometry.getFaceData().faces.getNumFaces());
			assertNotNull(geometry.getVertices().texCoords);
			if(material.name.equals("red"))
			{
				assertEquals(1f, material.diffuse.getR());
				assertEquals("red.png", material.maps.get(Map.MapType.Diffuse).getName());
			}
			else
			{
				assertEquals(1f, material.diffuse.getB());
				assertNull(material.maps.get(Map.MapType.Diffuse));
			}
		}
	}

	@Test
	void dropsAFaceWithTwoCornersAtOnePosition(@TempDir Path dir) throws Exception
	{
		// The first face repeats vertex 1, so two of its corners share a position; the second face
		// is a proper triangle.
		Files.writeString(dir.resolve("tri.obj"), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 1 2\nf 1 2 3\n");
		// The setting is global to the engine. It is saved first and restored in finally, so later
		// tests see the old value even if reading throws.
		boolean remove = BonzaiEngine.get().isModelReaderRemoveDegeneratedTriangles();
		BonzaiEngine.get().setModelReaderRemoveDegeneratedTriangles(true);
		Model model;
		try
		{
			model = ModelFiles.read(dir.resolve("tri.obj"));
		}
		finally
		{
			BonzaiEngine.get().setModelReaderRemoveDegeneratedTriangles(remove);
		}

		GeometryData geometry = model.meshes.get(0).geometries.get(0);
		assertEquals(1, geometry.getFaceData().faces.getNumFaces());
	}
}

/*
 * Reads a small AC3D file with one material and a three-level object tree, and checks the material
 * name, mesh names, nesting, face count and the trunk's location.
 */
package daldador.model.reader.ac3d;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.math.Vec3;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.reader.ModelFiles;

class Ac3dReaderTest
{
	/**
	 * Three vertices and one surface whose three refs each give a vertex index followed by a
	 * texture coordinate pair.
	 */
	private static final String TRIANGLE = "numvert 3\n0 0 0\n1 0 0\n0 1 0\nnumsurf 1\nSURF 0x10\nmat 0\nrefs 3\n0 0 0\n1 1 0\n2 0 1\n";

	@Test
	void readsHierarchy(@TempDir Path dir) throws Exception
	{
		// world holds trunk and trunk holds leaf, as the kids counts say; trunk's loc 1 2 3 is
		// checked through its Y of 2.
		Files.writeString(dir.resolve("tree.ac"), "AC3Db\n"
				+ "MATERIAL \"red\" rgb 1 0 0 amb 0.2 0.2 0.2 emis 0 0 0 spec 0.5 0.5 0.5 shi 10 trans 0\n"
				+ "OBJECT world\nkids 1\n"
				+ "OBJECT poly\nname \"trunk\"\nloc 1 2 3\n" + TRIANGLE + "kids 1\n"
				+ "OBJECT poly\nname \"leaf\"\n" + TRIANGLE + "kids 0\n");
		Model model = ModelFiles.read(dir.resolve("tree.ac"));

		assertEquals("red", model.materials.get(0).name);
		Mesh world = model.meshes.get(0);
		Mesh trunk = world.childs.get(0);
		assertEquals("trunk", trunk.name);
		assertEquals(2f, trunk.getTransform().getPosition(new Vec3()).getY());
		assertEquals(1, trunk.getNumFaces());
		assertEquals(0, trunk.geometries.get(0).getMaterialID());
		assertEquals("leaf", trunk.childs.get(0).name);
	}
}

/*
 * Writes small X3D scenes and reads them through ModelFiles. The checks cover how Transform
 * attributes reach the mesh transform, how IndexedFaceSet polygons become triangles, and how
 * Appearance gives the material colour and a diffuse ImageTexture map.
 */
package daldador.model.reader.x3d;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.math.Quat;
import daldador.math.Vec3;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.material.Map;
import daldador.model.reader.ModelFiles;

class X3dReaderTest
{
	@Test
	void readsTransformAndIndexedFaceSet(@TempDir Path dir) throws Exception
	{
		// The Transform's DEF becomes the mesh name and its translation the mesh position. The
		// four-corner face ends as two triangles.
		Files.writeString(dir.resolve("quad.x3d"), "<?xml version=\"1.0\"?>\n<X3D><Scene>"
				+ "<Transform DEF=\"quad\" translation=\"1 2 3\"><Shape>"
				+ "<Appearance><Material diffuseColor=\"0 1 0\"/></Appearance>"
				+ "<IndexedFaceSet coordIndex=\"0 1 2 3 -1\"><Coordinate point=\"0 0 0, 1 0 0, 1 1 0, 0 1 0\"/></IndexedFaceSet>"
				+ "</Shape></Transform></Scene></X3D>");
		Model model = ModelFiles.read(dir.resolve("quad.x3d"));

		Mesh mesh = model.meshes.get(0);
		assertEquals("quad", mesh.name);
		assertEquals(2f, mesh.getTransform().getPosition(new Vec3()).getY());
		assertEquals(2, mesh.getNumFaces());
		assertEquals(1f, model.materials.get(mesh.geometries.get(0).getMaterialID()).diffuse.getG());
	}

	@Test
	void scaleOrientationKeepsTheRotation(@TempDir Path dir) throws Exception
	{
		// The rotation is an axis and an angle in radians, so 1.5708 about x is a quarter turn.
		// The scaleOrientation is a zero-angle turn and must leave that rotation in place.
		Files.writeString(dir.resolve("turned.x3d"), "<?xml version=\"1.0\"?>\n<X3D><Scene>"
				+ "<Transform DEF=\"turned\" rotation=\"1 0 0 1.5708\" scaleOrientation=\"0 1 0 0\"><Shape>"
				+ "<IndexedFaceSet coordIndex=\"0 1 2 -1\"><Coordinate point=\"0 0 0, 1 0 0, 1 1 0\"/></IndexedFaceSet>"
				+ "</Shape></Transform></Scene></X3D>");
		Model model = ModelFiles.read(dir.resolve("turned.x3d"));

		// a quarter turn about x: the quaternion's x is sin(pi/4)
		assertEquals(Math.sqrt(0.5), model.meshes.get(0).getTransform().getRotation(new Quat()).getX(), 1e-4);
	}

	@Test
	void readsAnImageTextureThatSetsItsRepeatFlags(@TempDir Path dir) throws Exception
	{
		// The texture sets repeatS to true and repeatT to false, and the asserts below expect a
		// tile of 1 on both axes.
		Files.writeString(dir.resolve("wood.x3d"), "<?xml version=\"1.0\"?>\n<X3D><Scene><Shape>"
				+ "<Appearance><Material diffuseColor=\"1 1 1\"/><ImageTexture url=\"wood.png\" repeatS=\"true\" repeatT=\"false\"/></Appearance>"
				+ "<IndexedFaceSet coordIndex=\"0 1 2 -1\"><Coordinate point=\"0 0 0, 1 0 0, 1 1 0\"/></IndexedFaceSet>"
				+ "</Shape></Scene></X3D>");
		Model model = ModelFiles.read(dir.resolve("wood.x3d"));

		Map map = model.materials.get(model.meshes.get(0).geometries.get(0).getMaterialID()).maps.get(Map.MapType.Diffuse);
		assertEquals("wood.png", map.texture.name);
		assertEquals(1f, map.uTile);
		assertEquals(1f, map.vTile);
	}
}

/*
 * Turns small greyscale images into heightmap meshes with the generic model reader. The height and
 * grid settings scale pixel values and spacing, and the test checks the face count and the
 * position of chosen vertices.
 */
package daldador.model.reader.heightmap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.reader.ModelFiles;
import daldador.model.reader.ModelReaderSettings;

class HeightmapReaderTest
{
	@Test
	void readsImageAsHeightmap(@TempDir Path dir) throws Exception
	{
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY);
		// Only pixel (2, 0) is set to 255; every other pixel stays 0.
		image.getRaster().setSample(2, 0, 0, 255);
		ImageIO.write(image, "png", dir.resolve("hill.png").toFile());
		ModelReaderSettings settings = ModelFiles.settings(dir.resolve("hill.png"));
		// Height 10 scales a full-white pixel to y = 10. Grid width 2 and depth 1 space the
		// columns 2 apart and the rows 1 apart, so vertex 2 (row 0, column 2) is (4, 10, 0) and
		// vertex 5 (row 1, column 2) is (4, 0, 1).
		settings.heightmapHeight = 10;
		settings.heightmapGridWidth = 2;
		settings.heightmapGridDepth = 1;
		Model model = ModelFiles.read(settings);

		Mesh mesh = model.meshes.get(0);
		assertEquals("heightmap", mesh.name);
		// A 3 by 2 image has 2 by 1 cells with two triangles each, giving 4 faces on 6 vertices.
		assertEquals(4, mesh.getNumFaces());
		Vec3Array positions = mesh.geometries.get(0).getVertices().positions;
		assertEquals(6, positions.length);
		Vec3 v = new Vec3();
		assertEquals(new Vec3(4, 10, 0).toString(), positions.get(2, v).toString());
		assertEquals(new Vec3(4, 0, 1).toString(), positions.get(5, v).toString());
	}

	@Test
	void readsASmallImageWithAFaceLimit(@TempDir Path dir) throws Exception
	{
		ImageIO.write(new BufferedImage(3, 3, BufferedImage.TYPE_BYTE_GRAY), "png", dir.resolve("flat.png").toFile());
		ModelReaderSettings settings = ModelFiles.settings(dir.resolve("flat.png"));
		settings.heightmapGridWidth = 1;
		settings.heightmapGridDepth = 1;
		settings.heightmapOctreeMaxFaces = 2048;
		Model model = ModelFiles.read(settings);

		// A 3 by 3 image has 2 by 2 cells with two faces each, so 8 faces, far below the 2048 face
		// limit.
		assertEquals(8, model.meshes.get(0).getNumFaces());
	}
}

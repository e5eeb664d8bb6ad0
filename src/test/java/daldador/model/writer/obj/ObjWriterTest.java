/*
 * Checks the OBJ writer by writing a model read from OBJ and MTL text and reading the written file
 * back. The first test reads from one folder and writes to another, so a texture found beside the
 * output must have been copied there by the writer. The second turns on the engine-wide normals
 * export, puts back the previous value in a finally block, moves the model 5 along x and checks
 * that the second geometry still carries the move.
 */
package daldador.model.writer.obj;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.engine.BonzaiEngine;
import daldador.io.Stream;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.GeometryData;
import daldador.model.Model;
import daldador.model.material.Map;
import daldador.model.reader.LightingMode;
import daldador.model.reader.ModelFiles;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.writer.ModelWriterSettings;

class ObjWriterTest
{
	@Test
	void writesModelThatReadsBack(@TempDir Path dir) throws Exception
	{
		Path in = Files.createDirectory(dir.resolve("in")), out = Files.createDirectory(dir.resolve("out"));
		// A 2 by 2 image is enough: red.png only has to exist and be readable as the red
		// material's diffuse map.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", in.resolve("red.png").toFile());
		Files.writeString(in.resolve("quad.mtl"), "newmtl red\nKd 1 0 0\nmap_Kd red.png\nnewmtl blue\nKd 0 0 1\n");
		Files.writeString(in.resolve("quad.obj"), "mtllib quad.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\n"
				+ "g quad\nusemtl red\nf 1/1 2/2 3/3\nusemtl blue\nf 1/1 3/3 4/4\n");
		ModelWriterSettings settings = new ModelWriterSettings();
		settings.stream = new Stream(out.resolve("copy.obj").toString());
		new ObjWriter().write(ModelFiles.read(in.resolve("quad.obj")), settings);

		assertTrue(Files.exists(out.resolve("red.png")));
		Model model = ModelFiles.read(out.resolve("copy.obj"));
		assertEquals(2, model.materials.size());
		assertEquals(1, model.meshes.size());
		assertEquals("quad", model.meshes.get(0).name);
		for(GeometryData geometry : model.meshes.get(0).geometries)
		{
			assertEquals(1, geometry.getFaceData().faces.getNumFaces());
			String name = model.materials.get(geometry.getMaterialID()).name;
			Map diffuse = model.materials.get(geometry.getMaterialID()).maps.get(Map.MapType.Diffuse);
			// Only the red material names a map_Kd, so blue must come back with no diffuse map.
			assertEquals(name.equals("red") ? "red.png" : null, diffuse == null ? null : diffuse.getName());
		}
	}

	@Test
	void exportingNormalsKeepsTheMatrixForLaterGeometries(@TempDir Path dir) throws Exception
	{
		Files.writeString(dir.resolve("two.mtl"), "newmtl a\nKd 1 0 0\nnewmtl b\nKd 0 0 1\n");
		Files.writeString(dir.resolve("two.obj"), "mtllib two.mtl\nv 0 0 0\nv 1 0 0\nv 0 1 0\nvn 0 0 1\n"
				+ "g two\nusemtl a\nf 1//1 2//1 3//1\nusemtl b\nf 1//1 3//1 2//1\n");
		ModelReaderSettings read = ModelFiles.settings(dir.resolve("two.obj"));
		read.lighting = LightingMode.PerVertex;
		Model model = ModelFiles.read(read);
		model.transform(new Transform().setPosition(new Vec3(5, 0, 0)));
		ModelWriterSettings settings = new ModelWriterSettings();
		settings.stream = new Stream(dir.resolve("moved.obj").toString());
		// The setting belongs to the engine as a whole, so the old value is kept here and put back
		// even if the write throws, leaving later tests unaffected.
		boolean exportNormals = BonzaiEngine.get().isWriterExportNormals();
		BonzaiEngine.get().setWriterExportNormals(true);
		try
		{
			new ObjWriter().write(model, settings);
		}
		finally
		{
			BonzaiEngine.get().setWriterExportNormals(exportNormals);
		}

		Vec3 v = new Vec3();
		// Geometry 1 holds material b's face, written after the first geometry's normals; every
		// source x is 0 or 1, so each must be at least 5 after the move.
		Vec3Array positions = ModelFiles.read(dir.resolve("moved.obj")).meshes.get(0).geometries.get(1).getVertices().positions;
		for(int i = 0; i < positions.length; i++)
			assertTrue(positions.get(i, v).getX() >= 5, v.toString());
	}
}

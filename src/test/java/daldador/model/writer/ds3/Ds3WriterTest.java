/*
 * Checks the 3DS writer by building models from small OBJ and MTL texts, writing them out and
 * reading the written file back through ModelFiles. The write helper first fills the target with
 * zero bytes, and the first test compares the length stored in the file with the file's real size,
 * so leftover bytes would show. The tests cover two materials split across one mesh's geometries,
 * a transform set on a mesh that must end up in the written positions, and a mesh whose faces
 * differ in having texture coordinates.
 */
package daldador.model.writer.ds3;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.io.Stream;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.GeometryData;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.reader.ModelFiles;
import daldador.model.writer.ModelWriterSettings;

class Ds3WriterTest
{
	/** Writes the model over a longer file, so the writer must cut it to its own length. */
	private static Path write(Model model, Path file) throws Exception
	{
		// 4096 zero bytes are far more than these small models need, so any bytes the writer
		// leaves behind stay as trailing zeros.
		Files.write(file, new byte[4096]);
		ModelWriterSettings settings = new ModelWriterSettings();
		settings.stream = new Stream(file.toString());
		new Ds3Writer().write(model, settings);
		return file;
	}

	@Test
	void writesModelThatReadsBack(@TempDir Path dir) throws Exception
	{
		Files.writeString(dir.resolve("quad.mtl"), "newmtl red\nKd 1 0 0\nnewmtl blue\nKd 0 0 1\n");
		Files.writeString(dir.resolve("quad.obj"), "mtllib quad.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\n"
				+ "g quad\nusemtl red\nf 1 2 3\nusemtl blue\nf 1 3 4\n");
		Path file = write(ModelFiles.read(dir.resolve("quad.obj")), dir.resolve("quad.3ds"));

		byte[] data = Files.readAllBytes(file);
		// A 3DS chunk starts with a two-byte id followed by its length as a little-endian int at
		// byte 2; this matches the file size only if the helper's leftover zeros were cut off.
		assertEquals(data.length, ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(2));
		Model model = ModelFiles.read(file);
		assertEquals("red", model.materials.get(0).name);
		assertEquals(1f, model.materials.get(1).diffuse.getB());
		Mesh mesh = model.meshes.get(0);
		assertEquals("quad", mesh.name);
		assertEquals(2, mesh.getNumFaces());
		for(GeometryData geometry : mesh.geometries)
		{
			// red (0 0, 1 0, 1 1) sums its x to 2, blue (0 0, 1 1, 0 1) to 1
			float sumX = 0;
			for(int i = 0; i < geometry.getVertices().positions.length; i++) sumX += geometry.getVertices().positions.get(i, new Vec3()).getX();
			// The expected sum is picked by the geometry's material name, so the check holds
			// whatever order the two geometries are read back in.
			assertEquals(model.materials.get(geometry.getMaterialID()).name.equals("red") ? 2f : 1f, sumX);
		}
	}

	@Test
	void bakesTheMeshOwnTransform(@TempDir Path dir) throws Exception
	{
		Files.writeString(dir.resolve("tri.obj"), "v 0 0 0\nv 1 0 0\nv 1 1 0\ng tri\nf 1 2 3\n");
		Model source = ModelFiles.read(dir.resolve("tri.obj"));
		source.meshes.get(0).transform(new Transform().setPosition(new Vec3(5, 0, 0)));
		source.update(0);
		Path file = write(source, dir.resolve("tri.3ds"));

		// each of the three vertices is moved 5 along x: 0 + 1 + 1 becomes 17
		float sumX = 0;
		for(GeometryData geometry : ModelFiles.read(file).meshes.get(0).geometries)
			for(int i = 0; i < geometry.getVertices().positions.length; i++) sumX += geometry.getVertices().positions.get(i, new Vec3()).getX();
		assertEquals(17f, sumX);
	}

	@Test
	void writesMeshWhoseGeometriesMixTextureCoordinates(@TempDir Path dir) throws Exception
	{
		Files.writeString(dir.resolve("quad.mtl"), "newmtl red\nKd 1 0 0\nnewmtl blue\nKd 0 0 1\n");
		// Only the red face uses vt indices, so one geometry has texture coordinates and the other
		// has none; the check is that both faces are still there.
		Files.writeString(dir.resolve("quad.obj"), "mtllib quad.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 1 1\n"
				+ "g quad\nusemtl red\nf 1/1 2/2 3/3\nusemtl blue\nf 1 3 4\n");
		Path file = write(ModelFiles.read(dir.resolve("quad.obj")), dir.resolve("quad.3ds"));

		assertEquals(2, ModelFiles.read(file).meshes.get(0).getNumFaces());
	}
}

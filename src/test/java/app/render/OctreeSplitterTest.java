/*
 * Loads small OBJ files, written to a temporary directory, with space partitioning on and at most
 * two octree subdivisions. It checks how the faces end up spread over meshes, and that the split
 * leaves the face count unchanged.
 */
package app.render;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.io.Stream;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.model.reader.ModelReaderSettings;

class OctreeSplitterTest
{
	@TempDir
	Path dir;

	@Test
	void spacePartitioningSplitsFarApartFacesIntoOctants() throws IOException
	{
		Path obj = dir.resolve("two.obj");
		// One triangle lies near the origin and the other near (9, 9, 9), far enough apart for the
		// test to expect them in different octants.
		Files.writeString(obj, "v 0 0 0\nv 1 0 0\nv 0 1 0\nv 9 9 9\nv 10 9 9\nv 9 10 9\nf 1 2 3\nf 4 5 6\n");
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(obj.toString());
		settings.spacePartitioning = true;
		settings.octreeMaxSubdivisions = 2;
		Model model = new AssetManager().loadModel(settings);
		assertEquals(2, model.getNumFaces());
		assertTrue(model.meshes.size() >= 2);
		// Every mesh the split produced, not just one, must have a name starting with "[1-"; the
		// name itself is the failure message.
		for(Mesh mesh : model.meshes)
			assertTrue(mesh.name.startsWith("[1-"), mesh.name);
	}

	@Test
	void faceAcrossOctantsThatStayIsKeptOnceAtTheNode() throws IOException
	{
		// Three faces fill one octant and move there; the last face touches three other octants,
		// none of which gets enough faces to move, so it stays at the node.
		Path obj = dir.resolve("four.obj");
		Files.writeString(obj, "v 0 0 0\nv 1 0 0\nv 0 1 0\nv 0 0 1\nv 1 9 1\nv 1 1 9\nv 10 10 10\n"
			+ "f 1 2 3\nf 1 3 4\nf 1 4 2\nf 5 6 7\n");
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(obj.toString());
		settings.spacePartitioning = true;
		settings.octreeMaxSubdivisions = 2;
		settings.octreeMaxFaces = 2;
		Model model = new AssetManager().loadModel(settings);
		// Four faces go in and four come out, so the face that touches several octants is counted
		// once, not once for each octant it touches.
		assertEquals(4, model.getNumFaces());
	}
}

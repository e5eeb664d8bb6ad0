/*
 * Tests ModelLibraryIO: reads one library from XML and JSON files with the same content, checks
 * the parsed ModelReaderSettings, and loads the model through an AssetManager. It then writes a
 * library built from settings in both formats and reads it back to equal settings. The triangle
 * helper writes the OBJ also used by the world test in AssetLibrariesIOTest.
 */
package daldador.model.io;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.io.Stream;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.model.asset.AsyncModel;
import daldador.model.asset.ModelLibrary;
import daldador.model.reader.LightingMode;
import daldador.model.reader.ModelReaderSettings;

class ModelLibraryIOTest
{
	@TempDir
	Path dir;

	/** Writes a one-triangle OBJ and returns its path. */
	static String triangle(Path dir) throws IOException
	{
		// The fixed name means a second call in the same directory overwrites the file.
		Path obj = dir.resolve("tri.obj");
		Files.writeString(obj, "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
		return obj.toString();
	}

	@Test
	void readsXmlAndJsonLibrariesAndLoadsTheirModels() throws IOException
	{
		String obj = triangle(dir);
		// heightmap maxFaces fills heightmapOctreeMaxFaces and octree maxFaces fills
		// octreeMaxFaces; spacePartitioning is asserted true though neither file names it.
		Files.writeString(dir.resolve("city.model.xml"), "<model_library name='city'><model name='tri'><modelStream value='" + obj
				+ "'/><lighting value='PerFace'/><heightmap><maxFaces value='500'/></heightmap><octree><maxSubdivisions value='2'/><maxFaces value='9'/></octree></model></model_library>");
		Files.writeString(dir.resolve("city.model.json"), "{\"model_library\":{\"name\":\"city\",\"model\":{\"name\":\"tri\",\"modelStream\":{\"value\":\"" + obj
				+ "\"},\"lighting\":{\"value\":\"PerFace\"},\"heightmap\":{\"maxFaces\":{\"value\":\"500\"}},\"octree\":{\"maxSubdivisions\":{\"value\":\"2\"},\"maxFaces\":{\"value\":\"9\"}}}}}");
		for(String name : new String[] { "city.model.xml", "city.model.json" })
		{
			ModelLibraryIO library = ModelLibraryIO.read(new Stream(dir.resolve(name).toString()));
			assertEquals("city", library.getName());
			ModelReaderSettings settings = library.find("tri");
			assertEquals(obj, settings.stream.getPath());
			assertEquals(LightingMode.PerFace, settings.lighting);
			assertEquals(500, settings.heightmapOctreeMaxFaces);
			assertEquals(9, settings.octreeMaxFaces);
			assertTrue(settings.spacePartitioning);

			AssetManager assets = new AssetManager();
			assets.modelLibrary = new ModelLibrary();
			// load registers the settings in the model library, so loadModel's result is then
			// returned by getIfLoaded, and the model takes the library name "tri" rather than the
			// file's.
			library.load(assets);
			Model model = assets.loadModel(settings);
			assertSame(model, assets.modelLibrary.get("tri").getIfLoaded());
			assertEquals("tri", model.name);
			assertEquals(1, model.getNumFaces());
			assertEquals(3, model.getNumVertices());
		}
	}

	@Test
	void writtenLibraryReadsBackTheSame() throws IOException
	{
		// Settings with non-default values; the paths are never opened, since this test only
		// writes and reads the library text.
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.id = "tri";
		settings.stream = new Stream("models/tri.obj");
		settings.animated = true;
		settings.animationStream = new Stream("a1.bvh");
		settings.animationAdditional = new Stream[] { new Stream("a2.bvh") };
		settings.heightmapHeight = 10;
		settings.heightmapOctreeMaxFaces = 500;
		settings.lighting = LightingMode.SmoothAngle;
		settings.lightingSmoothAngle = 45;
		ModelLibrary models = new ModelLibrary();
		// The AsyncModel is built from the settings without loading a model.
		models.add(settings, new AsyncModel(new AssetManager(), settings));
		for(String ext : new String[] { ModelLibraryIO.XML_EXT, ModelLibraryIO.JSON_EXT })
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ModelLibraryIO.create(models).write(out, ext);
			ModelLibraryIO back = ModelLibraryIO.read(new Stream(new ByteArrayInputStream(out.toByteArray()), "lib." + ext));
			// Relies on ModelReaderSettings.equals; the written text is the failure message, and
			// heightmapOctreeMaxFaces is also checked on its own.
			assertEquals(settings, back.find("tri"), out.toString(UTF_8));
			assertEquals(500, back.find("tri").heightmapOctreeMaxFaces);
		}
	}
}

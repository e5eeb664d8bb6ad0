/*
 * Tests the library IO classes for textures, splines, animation graphs and worlds. Each test reads
 * a library from in-memory text, checks the parsed values, loads it into an AssetManager and then
 * round-trips it in XML and JSON. The Write and Read interfaces let each IO class's static methods
 * be passed to the one round-trip helper. The world test first loads a model library, since the
 * world names that library and its instances load models from it.
 */
package daldador.model.io;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.animation.AnimationTrack;
import daldador.animation.graph.AnimGraph;
import daldador.animation.graph.AnimNode;
import daldador.animation.graph.BlendNode;
import daldador.engine.BonzaiEngine;
import daldador.engine.WorkerQueue;
import daldador.io.Stream;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.asset.AssetManager;
import daldador.model.asset.ModelLibrary;
import daldador.model.asset.SplineLibrary;
import daldador.model.asset.TextureLibrary;
import daldador.model.instance.ModelInstance;
import daldador.spline.Spline;
import daldador.texture.TextureList;
import daldador.texture.TextureLoader;
import daldador.texture.TextureParam;
import daldador.world.World;

class AssetLibrariesIOTest
{
	@TempDir
	Path dir;

	/**
	 * Shape of the IO classes' static write methods, used as method references.
	 */
	interface Write<T>
	{
		void write(T library, OutputStream os, String ext) throws IOException;
	}

	interface Read<T>
	{
		T read(Stream stream) throws IOException;
	}

	/**
	 * Wraps text as a Stream with a name; the round trip names its streams lib.<ext> so they end
	 * in the format's extension.
	 */
	static Stream text(String text, String name)
	{
		return new Stream(new ByteArrayInputStream(text.getBytes(UTF_8)), name);
	}

	static <T> String written(T library, Write<T> write, String ext) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write.write(library, out, ext);
		// Decoded as UTF-8 so whole outputs compare as strings.
		return out.toString(UTF_8);
	}

	/** Writing, reading that back and writing again gives the same text, in XML and in JSON. */
	static <T> void sameAfterRoundTrip(T library, Write<T> write, Read<T> read, String... exts) throws IOException
	{
		for(String ext : exts)
		{
			String first = written(library, write, ext);
			// Compares the second write with the first rather than with the input text, so input
			// notation, such as hex with or without 0x, need not match the writer's.
			assertEquals(first, written(read.read(text(first, "lib." + ext)), write, ext));
		}
	}

	static void assertNear(float x, float y, float z, Vec3 v)
	{
		// Passes when the vector lies within 1e-4 of the expected point, printing the vector on
		// failure.
		assertTrue(v.distance(new Vec3(x, y, z)) < 1e-4f, v.toString());
	}

	@Test
	void textureLibraryReadsWritesAndReachesTheTextureList() throws IOException
	{
		// Hex values are accepted with or without a 0x prefix: wrapS '812F' reads as 0x812F.
		TextureLibraryIO library = TextureLibraryIO.read(text("<texture_library name='t'><texture name='wall.png'><mipmap value='false'/>"
				+ "<anisotropicDegree value='4'/><minFilter value='0x2601'/><wrapS value='812F'/><numChannelBits value='8'/>"
				+ "<alphaTestThreshold value='20'/><compression value='0x83F1'/></texture></texture_library>", "t.texture.xml"));
		TextureParam param = library.find("wall.png").value;
		assertFalse(param.isMipmap());
		assertEquals(4f, param.getAnisotropicDegree());
		assertEquals(0x2601, param.getMinFilter());
		assertEquals(0x812F, param.getWrapS());
		assertEquals(8, param.getNumChannelBits());
		assertEquals(20, param.getAlphaTestThreshold());
		assertEquals(0x83F1, param.getCompression());

		AssetManager assets = new AssetManager();
		assets.textureLibrary = new TextureLibrary();
		assets.textures = new TextureList(new TextureLoader());
		// Loading puts the same TextureParam instance into the texture library under its name and
		// links the texture list to that library.
		library.load(assets);
		assertSame(param, assets.textureLibrary.get("wall.png"));
		assertSame(assets.textureLibrary, assets.textures.getTextureLibrary());
		sameAfterRoundTrip(library, TextureLibraryIO::write, TextureLibraryIO::read, TextureLibraryIO.XML_EXT, TextureLibraryIO.JSON_EXT);
	}

	@Test
	void splineLibraryReadsAndWrites() throws IOException
	{
		// The JSON repeats the control_point key and both points are kept (size 2); scale uses
		// spaces while other vectors use semicolons.
		SplineLibraryIO library = SplineLibraryIO.read(text("{\"spline_library\":{\"name\":\"p\",\"spline\":{\"name\":\"p1\",\"type\":{\"value\":\"Hermite\"},"
				+ "\"weight\":{\"value\":\"0.5\"},\"control_point\":{\"time\":\"0\",\"tangent\":{\"value\":\"1;0;0\"}},"
				+ "\"control_point\":{\"time\":\"2\",\"transform\":{\"pos\":{\"value\":\"4;0;0\"},\"rot\":{\"type\":\"axisangle_degree\",\"value\":\"0;1;0;90\"},"
				+ "\"scl\":{\"value\":\"2 2 2\"}}}}}}", "p.spline.json"));
		Spline spline = library.find("p1").value;
		assertEquals(Spline.SplineType.Hermite, spline.getType());
		assertEquals(0.5f, spline.getWeight());
		assertEquals(2, spline.size());
		assertEquals(2f, spline.getControlPoints().getTimeAt(1));
		// The first control point has only a tangent.
		assertNear(1, 0, 0, spline.getControlPoint(0).getTangent());
		Transform t = spline.getControlPoint(1).getTransform();
		assertNear(4, 0, 0, t.getPosition(new Vec3()));
		assertNear(2, 2, 2, t.getScale(new Vec3()));
		// 90 degrees about Y takes (1, 0, 0) to (0, 0, -1), and rotate also applies the scale of
		// 2, giving (0, 0, -2).
		assertNear(0, 0, -2, t.rotate(new Vec3(), new Vec3(1, 0, 0)));

		AssetManager assets = new AssetManager();
		assets.splineLibrary = new SplineLibrary();
		library.load(assets);
		assertSame(spline, assets.splineLibrary.get("p1"));
		sameAfterRoundTrip(library, SplineLibraryIO::write, SplineLibraryIO::read, SplineLibraryIO.XML_EXT, SplineLibraryIO.JSON_EXT);
	}

	@Test
	void animGraphReadBuildsTheNodesAndBlendsOfTheFile() throws IOException
	{
		// The blend's first input refers to the keyframe node by id 0, so both are one instance;
		// the second input is declared inline by type and name.
		AnimGraphLibraryIO library = AnimGraphLibraryIO.read(text("<animGraphs><animGraph name='walk'>"
				+ "<keyframe id='0' type='daldador.animation.graph.AnimNode'><field name='track' type='daldador.animation.AnimationTrack'>"
				+ "<field name='loop' value='true'/><field name='speed' type='daldador.animation.KeyFrame'><times value='2:0;1'/><values value='2:1;3'/></field>"
				+ "</field></keyframe><skeleton id='1' type='daldador.animation.graph.BlendNode'><field name='amount' value='0.25'/>"
				+ "<input index='0' id='0'/><input index='1' type='daldador.animation.graph.AnimNode' name='run'/></skeleton>"
				+ "</animGraph></animGraphs>", "g.anim.xml"));
		AnimGraph graph = library.getAnimGraph("walk");
		AnimNode walk = graph.getKeyFrameNode();
		AnimationTrack track = walk.getTrack();
		assertTrue(track.isLoop());
		assertEquals(2, track.getSpeed().size());
		// The speed track has two entries, and the second value is 3.
		assertEquals(3f, track.getSpeed().getValueAt(1).get());
		BlendNode blend = (BlendNode) graph.getSkeletonGraph();
		assertEquals(0.25f, blend.getAmount());
		assertSame(walk, blend.getInput(0));
		assertEquals("run", blend.getInput(1).getName());
		assertInstanceOf(AnimNode.class, blend.getInput(1));
		sameAfterRoundTrip(library, AnimGraphLibraryIO::write, AnimGraphLibraryIO::read, AnimGraphLibraryIO.XML_EXT, AnimGraphLibraryIO.JSON_EXT);
	}

	@Test
	void worldReadWithItsModelLibraryLoadsItsInstancesAtTheirTransforms() throws IOException
	{
		// Installs a WorkerQueue only when the engine has none.
		if(BonzaiEngine.get().getWorker() == null) BonzaiEngine.get().setWorker(new WorkerQueue());
		String obj = ModelLibraryIOTest.triangle(dir);
		AssetManager assets = new AssetManager();
		assets.modelLibrary = new ModelLibrary();
		// The city model library must be loaded before the world, because the world refers to it
		// by name.
		ModelLibraryIO.read(text("<model_library name='city'><model name='tri'><modelStream value='" + obj + "'/></model></model_library>", "c.model.xml")).load(assets);

		WorldLibraryIO library = WorldLibraryIO.read(text("<worlds><world name='w1'><model_library value='city'/>"
				+ "<instance name='h1'><model value='tri'/><transform><pos value='5;0;0'/><rot type='eulerangles_degree' value='0;90;0'/></transform></instance>"
				+ "<instance name='h2' from='h1'><transform><pos value='9;0;0'/></transform></instance></world></worlds>", "w.world.xml"));
		assertEquals("city", library.find("w1").getModelLibraries().get(0));
		World world = library.find("w1").load(assets);
		ModelInstance h1 = world.getInstance("h1"), h2 = world.getInstance("h2");
		assertEquals(1, h1.getModelSync().getNumFaces());
		assertEquals(1, h2.getModelSync().getNumFaces());
		assertSame(h1, h2.getFromInstance());
		Transform t1 = h1.getTransform(new Transform());
		assertNear(5, 0, 0, t1.getPosition(new Vec3()));
		// Euler angles 0;90;0 in degrees turn (1, 0, 0) to (0, 0, -1), a quarter turn about Y.
		assertNear(0, 0, -1, t1.rotate(new Vec3(), new Vec3(1, 0, 0)));
		assertNear(9, 0, 0, h2.getTransform(new Transform()).getPosition(new Vec3()));

		WorldLibraryIO saved = new WorldLibraryIO();
		saved.addWorld(WorldLibraryIO.create(world));
		// A world rebuilt from the loaded World writes h2's source back as a from attribute.
		assertTrue(written(saved, WorldLibraryIO::write, WorldLibraryIO.XML_EXT).contains("from=\"h1\""));
		sameAfterRoundTrip(saved, WorldLibraryIO::write, WorldLibraryIO::read, WorldLibraryIO.XML_EXT, WorldLibraryIO.JSON_EXT);
	}
}

/*
 * Tests World with triangle instances loaded from a one-face OBJ file. One test moves an instance
 * along a linear spline through World.update and checks its transform at the start and halfway
 * through. It also checks that an unanimated instance reports the identity. The other test opens a
 * 16x16 LWJGL display, renders the world and reads pixels back to find the triangle drawn in the
 * middle with the top corner left black.
 */
package daldador.world;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

import daldador.io.Stream;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.asset.AssetManager;
import daldador.model.asset.AsyncModel;
import daldador.model.instance.ModelInstance;
import daldador.model.reader.ModelReaderSettings;
import daldador.opengl.IGLApi;
import daldador.opengl.lwjgl.LwjglApi;
import daldador.spline.ControlPoint;
import daldador.spline.Spline;
import daldador.spline.SplineAnimator;

/** Needs a display: run under xvfb-run (Mesa). */
class WorldTest
{
	/**
	 * JUnit supplies a fresh temporary directory for the OBJ files.
	 */
	@TempDir
	Path dir;

	/**
	 * Each call rewrites tri.obj in the same directory, instances the model into the world, and
	 * blocks in getModelSync until the asynchronous load has finished.
	 */
	ModelInstance triangle(World world, String name) throws Exception
	{
		Path obj = dir.resolve("tri.obj");
		Files.writeString(obj, "v -1 -1 0\nv 1 -1 0\nv 0 1 0\nf 1 2 3\n");
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(obj.toString());
		ModelInstance instance = new ModelInstance(name);
		world.instanciate(instance, new AsyncModel(world.assets, settings));
		world.addInstance(instance);
		instance.getModelSync();
		return instance;
	}

	@Test
	void updateMovesAnimatedInstances() throws Exception
	{
		World world = new World(new AssetManager());
		ModelInstance still = triangle(world, "still"), moving = triangle(world, "moving");
		// Linear path from the origin at time 0 to x = 10 at time 1000, so halfway through the
		// instance should be between the two.
		Spline path = new Spline(Spline.SplineType.Linear);
		path.add(new ControlPoint(new Transform(), new Vec3()), 0);
		path.add(new ControlPoint(new Transform().setPosition(new Vec3(10, 0, 0)), new Vec3()), 1000);
		moving.setAnimator(new SplineAnimator(path));
		// At the spline's start the transform is the identity: an empty root key frame.
		world.update(0);
		assertNull(moving.getTransform(new Transform()));
		// The test expects update to return true once an animated instance has moved.
		assertTrue(world.update(500));
		float x = moving.getTransform(new Transform()).getPosition(new Vec3()).getX();
		assertTrue(x > 0 && x < 10, "x=" + x);
		// Starts from a non-identity transform, so the identity check below only passes if
		// getTransform overwrites it for the still instance.
		Transform t = new Transform().setPosition(new Vec3(1, 1, 1));
		still.getTransform(t);
		assertTrue(t.isIdentity());
	}

	@Test
	void renderDrawsTheInstancesOnTheGl() throws Exception
	{
		// A 16x16 window gives a small framebuffer to read back; the finally block destroys it
		// even when the test fails.
		Display.setDisplayMode(new DisplayMode(16, 16));
		Display.create();
		try
		{
			IGLApi api = new LwjglApi(null, null, null);
			World world = new World(new AssetManager());
			triangle(world, "t");
			world.update(0);
			GL11.glClearColor(0, 0, 0, 1);
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
			world.render(api, null);
			// Waits for drawing to finish before the read-back.
			GL11.glFinish();
			ByteBuffer pixels = BufferUtils.createByteBuffer(16 * 16 * 4);
			GL11.glReadPixels(0, 0, 16, 16, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
			// The triangle covers the middle of the view and leaves the top corners black.
			assertNotEquals(0, pixels.get((8 * 16 + 8) * 4) & 0xff);
			// Rows are read bottom-up, so row 15, column 0 is the top-left corner, which must stay
			// black.
			assertEquals(0, pixels.get((15 * 16 + 0) * 4) & 0xff);
		}
		finally
		{
			Display.destroy();
		}
	}
}

/*
 * Starts real GL applications on a display and checks what they draw and which scene target each
 * combination of settings yields. GreenScene clears to green, counts frames on a latch, and reads
 * back a region on its first frame. ExitScene holds its first frame to see whether exit leaves the
 * GL reachable. Their static fields are shared with the drawing thread, so they are volatile and
 * set afresh before each app is created.
 */
package daldador.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import daldador.camera.Viewport;
import daldador.math.Size;
import daldador.opengl.DisplayCapabilities;
import daldador.opengl.GLApiName;
import daldador.opengl.IGL;
import daldador.opengl.IGLApi;
import daldador.opengl.helper.ViewHelper;
import daldador.scene.ISceneTarget;
import daldador.scene.Scene;
import daldador.scene.target.jogl2.NativeWindow_jogl2;
import daldador.texture.format.TextureByte;

import app.render.DefaultGui;

/** Needs a display: run under xvfb-run (Mesa). */
class ApplicationSettingsTest
{
	/** Clears to green; the first frame reads the picture back through ViewHelper. */
	public static class GreenScene extends Scene
	{
		/**
		 * Counts frames down from the count set by reset; assertGreen waits on it.
		 */
		static volatile CountDownLatch frames;
		static volatile byte[] picture;
		/**
		 * The region to read back, set before the app starts and read on the drawing thread.
		 */
		static volatile Viewport area;

		public GreenScene(ISceneTarget target)
		{
			super(target);
		}

		@Override
		public void init(IGLApi api)
		{
			super.init(api);
			getMainSceneView().setRenderable((a, view) -> {
				IGL gl = a.getGL();
				gl.glClearColor(0f, 1f, 0f, 1f);
				gl.glClear(IGL.GL_COLOR_BUFFER_BIT);
				// Only the first frame reads back; later frames only count down, so the
				// three-frame latch also shows that drawing goes on.
				if(picture == null) picture = ((TextureByte)ViewHelper.takeScreenshot(gl, area, false)).getTexels();
				frames.countDown();
			});
		}
	}

	/** Its first frame holds on until exit has returned, or for two seconds, then asks its target for the GL. */
	public static class ExitScene extends Scene
	{
		static volatile CountDownLatch drawing, exited, checked;
		static volatile boolean glKept;

		public ExitScene(ISceneTarget target)
		{
			super(target);
		}

		@Override
		public void init(IGLApi api)
		{
			super.init(api);
			getMainSceneView().setRenderable((a, view) -> {
				// Only the first frame waits; later frames return at once, so they do not hold up
				// the loop.
				if(drawing.getCount() == 0) return;
				drawing.countDown();
				try
				{
					exited.await(2, SECONDS);
					// An exception from this call, or from the wait, records the GL as not kept.
					getSceneTarget().getGLApi();
					glKept = true;
				}
				catch(Exception e)
				{
					glKept = false;
				}
				checked.countDown();
			});
		}
	}

	static void assertGreen(String what) throws Exception
	{
		assertTrue(GreenScene.frames.await(30, SECONDS), what + " draws");
		assertEquals(GreenScene.area.getWidth() * GreenScene.area.getHeight() * 3, GreenScene.picture.length, what);
		// Each texel is R, G, B: green at 255 reads as the byte -1, and red and blue as 0.
		for(int i = 0; i < GreenScene.picture.length; i++)
			assertEquals(i % 3 == 1 ? -1 : 0, GreenScene.picture[i], what);
	}

	static void reset()
	{
		// Three frames: the first reads the picture, and two more show that the scene keeps
		// drawing.
		GreenScene.frames = new CountDownLatch(3);
		GreenScene.picture = null;
		// A 4 by 2 corner, read back as 24 bytes.
		GreenScene.area = new Viewport(0, 0, 4, 2);
	}

	@Test
	void createAppPicksEachSceneTarget() throws Exception
	{
		Object[][] cases = {
			{GLApiName.JOGL2, DefaultGui.class, false, "NativeCanvas_jogl2"},
			{GLApiName.JOGL2, null, false, "NativeWindow_jogl2"},
			{GLApiName.JOGL2, DefaultGui.class, true, "GLCanvas_jogl2"},
			{GLApiName.LWJGL, DefaultGui.class, false, "GLCanvasDisplay_lwjgl"},
			{GLApiName.LWJGL, DefaultGui.class, true, "GLCanvas_lwjgl"}};
		for(Object[] c : cases)
		{
			reset();
			ApplicationSettings settings = new ApplicationSettings((GLApiName)c[0])
				.setApplicationGui((Class<? extends ApplicationGui>)c[1]).setScene(GreenScene.class)
				.setUseMultipleContext((Boolean)c[2]).setSceneSize(new Size(64, 48));
			IApplication[] app = new IApplication[1];
			// The app is created and run on the Swing event thread; invokeAndWait returns only
			// after run has returned.
			SwingUtilities.invokeAndWait(() -> (app[0] = settings.createApp()).run());
			assertEquals(c[3], app[0].getSceneTarget().getClass().getSimpleName());
			assertGreen((String)c[3]);
			// The bare NEWT window ends the process once it is destroyed: only hide it.
			if(app[0] instanceof NativeWindow_jogl2) NativeWindow_jogl2.getWindowOf((NativeWindow_jogl2)app[0]).setVisible(false);
			else app[0].destroy();
		}
	}

	@Test
	void createAppOffscreenRendersIntoAPbuffer() throws Exception
	{
		// Mesa's pbuffer configs under Xvfb all have alpha: LWJGL finds none without it.
		DisplayCapabilities caps = new DisplayCapabilities();
		caps.setNumAlphaBits(8);
		for(GLApiName api : new GLApiName[]{GLApiName.JOGL2, GLApiName.LWJGL})
		{
			reset();
			// the whole picture, its rows not a multiple of 4 bytes long
			GreenScene.area = new Viewport(0, 0, 50, 30);
			// The scene size equals the region, so the whole 50 by 30 picture is read back in rows
			// of 150 bytes.
			IApplication app = new ApplicationSettings(api, caps, null).setScene(GreenScene.class)
				.setSceneSize(new Size(50, 30)).createAppOffscreen();
			app.run();
			assertGreen(api.name());
			assertEquals(api, app.getSceneTarget().getGLApiName());
			app.getSceneTarget().getRenderLoop().stop();
		}
	}

	@Test
	void exitingAnOffscreenAppLetsTheFrameBeingDrawnEndFirst() throws Exception
	{
		DisplayCapabilities caps = new DisplayCapabilities();
		caps.setNumAlphaBits(8);
		for(GLApiName api : new GLApiName[]{GLApiName.JOGL2, GLApiName.LWJGL})
		{
			ExitScene.drawing = new CountDownLatch(1);
			ExitScene.exited = new CountDownLatch(1);
			ExitScene.checked = new CountDownLatch(1);
			IApplication app = new ApplicationSettings(api, caps, null).setScene(ExitScene.class)
				.setSceneSize(new Size(50, 30)).createAppOffscreen();
			app.run();
			assertTrue(ExitScene.drawing.await(30, SECONDS), api + " draws");
			app.exit();
			// Counted down only after exit has returned, so the first frame, still waiting, goes
			// on to ask for the GL after exit.
			ExitScene.exited.countDown();
			assertTrue(ExitScene.checked.await(30, SECONDS));
			assertTrue(ExitScene.glKept, api.name());
		}
	}
}

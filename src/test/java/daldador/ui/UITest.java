/*
 * Drives UI in two ways. First, a popup that hides itself during update must be dropped. Second, a
 * widget tree styled by the shipped theme and drawn on a JOGL canvas must leave the expected
 * colours in the read-back framebuffer. The render test installs a renderable on the scene's main
 * view that clears to blue, loads pending textures, and updates and renders the UI each frame. On
 * frame 30 it copies the pixels and releases a latch that the test thread waits on.
 */
package daldador.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import daldador.camera.Viewport;
import daldador.engine.BonzaiEngine;
import daldador.engine.WorkerQueue;
import daldador.io.Stream;
import daldador.math.Size;
import daldador.model.asset.AssetManager;
import daldador.opengl.DisplayCapabilities;
import daldador.opengl.IGL;
import daldador.opengl.IGLApi;
import daldador.opengl.jogl2.Jogl2Api;
import daldador.scene.Scene;
import daldador.scene.target.jogl2.GLCanvas_jogl2;
import daldador.scene.target.jogl2.Offscreen_jogl2;
import daldador.texture.TextureList;
import daldador.texture.TextureLoader;
import daldador.ui.io.ThemeIO;
import daldador.ui.widget.Button;
import daldador.ui.widget.Label;
import daldador.ui.widget.LinearLayout;
import daldador.ui.widget.Panel;
import daldador.ui.widget.Widget;

class UITest
{
	@Test
	void popupThatHidesItselfDuringUpdate()
	{
		Widget popup = new Panel()
		{
			public void update(UI ui, long delta)
			{
				super.update(ui, delta);
				// Hides the popup while the UI is still inside its own update pass; the assertion
				// below expects the UI to clear its popup as a result.
				setVisible(false);
			}
		};
		UI ui = new UI(new Theme(), new AssetManager());
		ui.setPopup(popup);
		// An offscreen JOGL target of the same 100x100 size as the viewport is enough for update;
		// nothing is drawn.
		ui.update(new Jogl2Api(new Offscreen_jogl2(new Size(100, 100)), null, null), new Viewport(0, 0, 100, 100), 16);
		assertNull(ui.getPopup());
	}

	@Test
	void rendersOverAGlScene() throws Exception
	{
		// The canvas needs a real window, so the test is skipped rather than failed on a headless
		// machine.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		// The theme's assets are loaded through the engine worker, so one must be set before
		// ThemeIO.read.
		BonzaiEngine.get().setWorker(new WorkerQueue());
		AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		Theme theme = new Theme();
		ThemeIO.read(new Stream("/ui/default.theme.xml"), assets, theme);
		Panel root = new Panel();
		root.setLayout(new LinearLayout());
		Button button = new Button();
		button.setMinSize(40, 30);
		Label label = new Label("WWW");
		Button faded = new Button();
		faded.setMinSize(40, 30);
		faded.setEnabled(false);
		root.add(button);
		root.add(label);
		root.add(faded);
		root.setLocation(10, 10);
		UI ui = new UI(theme, assets);
		ui.setContents(root);

		// A one-element array, so that the render lambda can count frames in a captured variable.
		int[] frame = new int[1];
		// 200 x 100 pixels at 4 bytes each, matching the glReadPixels call and the indexing in
		// rgb.
		ByteBuffer pixels = ByteBuffer.allocateDirect(200 * 100 * 4);
		CountDownLatch done = new CountDownLatch(1);
		Scene scene = new Scene();
		scene.getMainSceneView().setRenderable((IGLApi api, daldador.scene.SceneView view) -> {
			IGL gl = api.getGL();
			gl.glClearColor(0f, 0f, 1f, 1f);
			gl.glClear(0x4100);
			// Uploads textures queued by the theme load; running every frame lets late-loading
			// sprites and fonts appear before frame 30.
			assets.textures.loadTextures(gl);
			Viewport vp = view.getViewport();
			ui.update(api, vp, 16);
			ui.render(api, vp);
			// Reads back on the 30th frame, giving asynchronous loads time to finish and the UI
			// time to settle its layout.
			if(++frame[0] == 30)
			{
				gl.glReadPixels(0, 0, 200, 100, 0x1908, 0x1401, pixels);
				done.countDown();
			}
		});
		GLCanvas_jogl2 canvas = new GLCanvas_jogl2(null);
		canvas.init(scene, new DisplayCapabilities(), (IGLApi)null);
		ui.registerListeners(canvas.getComponent());
		Frame window = new Frame();
		window.add((java.awt.Component)canvas.getComponent().getAwtComponent());
		window.setSize(320, 240);
		window.setVisible(true);
		try
		{
			// Fails if 30 frames are not rendered within 30 seconds.
			assertTrue(done.await(30, TimeUnit.SECONDS));
		}
		finally
		{
			// Stops the render loop before the window is disposed, so no frame runs against a
			// destroyed canvas.
			canvas.getRenderLoop().stop();
			window.dispose();
		}
		// The button draws its style's background (dark grey 0x37373e) inside its insets.
		Viewport b = button.getViewport();
		// Widget viewports are used directly as read-back coordinates, sampling the middle of each
		// widget.
		assertEquals(0x37373e, rgb(pixels, b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2));
		// A disabled button's background is faded by its disable fade (0.4) over the blue clear
		// colour, not darkened.
		Viewport f = faded.getViewport();
		int fadedRgb = rgb(pixels, f.getX() + f.getWidth() / 2, f.getY() + f.getHeight() / 2);
		// Blending at 0.4 over the clear colour: red and green are 0x37 (55) * 0.4 = 22 = 0x16,
		// and blue is 0x3e (62) * 0.4 + 255 * 0.6 = 177.8, which gives 0xb2.
		assertEquals(0x1616b2, fadedRgb, Integer.toHexString(fadedRgb));
		// The font draws white glyphs inside the label, over the blue clear colour.
		Viewport l = label.getViewport();
		int white = 0;
		for(int y = l.getY(); y < l.getY() + l.getHeight(); y++)
			for(int x = l.getX(); x < l.getX() + l.getWidth(); x++)
				if(rgb(pixels, x, y) >> 16 > 128) white++;
		assertTrue(white > 10, "white text pixels: " + white);
	}

	/**
	 * Packs the first three bytes of the pixel at (x, y) into 0xRRGGBB, assuming 200-pixel rows of
	 * 4 bytes each and dropping the fourth byte.
	 */
	static int rgb(ByteBuffer pixels, int x, int y)
	{
		int i = (y * 200 + x) * 4;
		return ((pixels.get(i) & 255) << 16) | ((pixels.get(i + 1) & 255) << 8) | (pixels.get(i + 2) & 255);
	}
}

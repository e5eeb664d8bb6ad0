/*
 * Starts the viewer on a textured cube written to a temporary directory and checks what reaches
 * the screen: the path through the settings dialog, picking, keys and drags, the aspect of a drawn
 * quad, and lighting. A Robot drives mouse and keys and reads the screen, where model finds the
 * cube by its red pixels. open wraps the scene's renderable to count frames and adds listeners
 * that count mouse events. act uses both counts to wait until an action has reached the scene and
 * frames have been drawn after it.
 */
package daldador.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.app.Main.ModelScene;
import daldador.io.event.MouseEvent;
import daldador.io.event.MouseListener;
import daldador.io.event.MouseMotionListener;
import daldador.io.input.IInput;
import daldador.math.Color4;
import daldador.math.Size;
import daldador.opengl.GLApiName;
import daldador.opengl.IGLApi;
import daldador.opengl.helper.ViewHelper;
import daldador.scene.IComponent;
import daldador.scene.ISceneTarget;
import daldador.scene.ISceneViewRenderable;
import daldador.scene.SceneView;
import daldador.shader.IShader;
import daldador.texture.format.TextureByte;

import app.render.DefaultGui;

/** The start and what it shows. Needs a display: run under xvfb-run (Mesa). */
class MainTest
{
	@TempDir
	static Path dir;
	/**
	 * Path of cube.obj, written once for all tests.
	 */
	static String cube;
	static Robot robot;
	/**
	 * The app the current test opened; close destroys it after each test and before open starts
	 * another.
	 */
	IApplication app;

	/** A white cube with a red texture. */
	@BeforeAll
	static void writeCube() throws Exception
	{
		BufferedImage red = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		// Red 255 against blue 32 gives a gap of 223, well past the 40 that model looks for.
		for(int i = 0; i < 4; i++) red.setRGB(i % 2, i / 2, 0xff2020);
		ImageIO.write(red, "png", dir.resolve("red.png").toFile());
		Files.writeString(dir.resolve("cube.mtl"), "newmtl m\nKd 1 1 1\nmap_Kd red.png\n");
		StringBuilder obj = new StringBuilder("mtllib cube.mtl\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nusemtl m\n");
		// Vertex i, numbered i + 1 in the file, takes x, y and z from bits 0, 1 and 2 of i, so
		// vertex 8 is (1, 1, 1).
		for(int i = 0; i < 8; i++) obj.append("v ").append(i & 1).append(' ').append(i >> 1 & 1).append(' ').append(i >> 2).append('\n');
		for(String f : new String[]{"1 3 4 2", "5 6 8 7", "1 2 6 5", "3 7 8 4", "1 5 7 3", "2 4 8 6"})
		{
			String[] v = f.split(" ");
			// The four corners of each face get texture coordinates 1 to 4, which span the whole
			// texture.
			obj.append("f ").append(v[0]).append("/1 ").append(v[1]).append("/2 ").append(v[2]).append("/3 ").append(v[3]).append("/4\n");
		}
		cube = dir.resolve("cube.obj").toString();
		Files.writeString(Path.of(cube), obj);
		robot = new Robot();
		robot.setAutoDelay(40);
	}

	@AfterEach
	void close()
	{
		if(app != null) app.destroy();
		app = null;
	}

	static boolean within(int seconds, BooleanSupplier ok) throws InterruptedException
	{
		// Polls every 100 ms for up to the given number of seconds, then checks once more, so a
		// condition met during the last sleep still counts.
		for(int i = 0; i < 10 * seconds && !ok.getAsBoolean(); i++) Thread.sleep(100);
		return ok.getAsBoolean();
	}

	static void await(BooleanSupplier ok, String what) throws InterruptedException
	{
		assertTrue(within(30, ok), what);
	}

	/**
	 * Where the model shows on screen: the middle of the red pixels, null while none show. Without
	 * a window manager AWT may lose track of where a window is, so the screen itself is read.
	 */
	static Point model()
	{
		// Samples every second pixel in each direction and averages the positions of the reddish
		// ones.
		BufferedImage screen = robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
		long x = 0, y = 0, n = 0;
		for(int j = 0; j < screen.getHeight(); j += 2)
			for(int i = 0; i < screen.getWidth(); i += 2)
			{
				Color c = new Color(screen.getRGB(i, j));
				// Red must exceed blue by more than 40; the clear colour (51, 51, 76) fails this
				// test.
				if(c.getRed() > c.getBlue() + 40)
				{
					x += i;
					y += j;
					n++;
				}
			}
		return n == 0 ? null : new Point((int)(x / n), (int)(y / n));
	}

	static int[] picture(Point p)
	{
		// A 120 by 120 square centred on p, as packed RGB ints, so a drag can be compared before
		// and after.
		return robot.createScreenCapture(new Rectangle(p.x - 60, p.y - 60, 120, 120)).getRGB(0, 0, 120, 120, null, 0, 120);
	}

	/** Opens the model as Main does, without the dialog. */
	IApplication open(GLApiName api) throws Exception
	{
		close();
		// Reads the cube afresh for each app, as the quad test does, since its shaders belong to a
		// GL context.
		Main.model = Main.read(cube);
		ApplicationSettings settings = new ApplicationSettings(api).setApplicationGui(DefaultGui.class)
			.setScene(ModelScene.class).setSceneSize(new Size(320, 240));
		SwingUtilities.invokeAndWait(() -> (app = settings.createApp()).run());
		// The listeners and the frame counter go in only once the model shows, so they count
		// nothing from the start-up frames.
		await(() -> model() != null, "model drawn with " + api);
		IComponent component = app.getSceneTarget().getComponent();
		component.addMouseListener(events);
		component.addMouseMotionListener(events);
		SceneView view = ((ModelScene)app.getSceneTarget().getScene()).getMainSceneView();
		ISceneViewRenderable draw = view.getRenderable();
		// The frame is counted after the original drawing, so frames counts finished frames.
		view.setRenderable((a, v) -> {
			draw.render(a, v);
			frames.incrementAndGet();
		});
		return app;
	}

	@Test
	void startShowsTheModelAfterTheSettingsDialog() throws Exception
	{
		// Main.main runs on its own thread while the test finds its dialog and answers it.
		new Thread(() -> Main.main(new String[]{cube})).start();
		JDialog[] dialog = new JDialog[1];
		// The assignment inside the predicate keeps the dialog that was found; the null check only
		// turns it into true.
		await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing() && (dialog[0] = (JDialog)w) != null), "settings dialog");
		AbstractButton save = find(dialog[0], "Save");
		SwingUtilities.invokeAndWait(save::doClick);
		GLFrame[] frame = new GLFrame[1];
		await(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof GLFrame && f.isShowing() && (frame[0] = (GLFrame)f) != null), "window");
		assertTrue(frame[0].getSceneTarget().getScene() instanceof ModelScene);
		app = frame[0];
		await(() -> model() != null, "model drawn");
	}

	/** The start's scene, reading its picture back after each frame. */
	public static class ReadBackScene extends ModelScene
	{
		static volatile CountDownLatch frames;
		static volatile byte[] picture;

		public ReadBackScene(ISceneTarget target)
		{
			super(target);
		}

		@Override
		public void init(IGLApi api)
		{
			super.init(api);
			// an offscreen target takes no mouse listeners
			getMainSceneView().removePickers();
			ISceneViewRenderable draw = getMainSceneView().getRenderable();
			getMainSceneView().setRenderable((a, view) -> {
				draw.render(a, view);
				picture = ((TextureByte)ViewHelper.takeScreenshot(a.getGL(), view.getViewport(), false)).getTexels();
				frames.countDown();
			});
		}
	}

	@Test
	void theStartDrawsASquareQuadSquareInAWideAndATallView() throws Exception
	{
		Path quad = dir.resolve("square.obj");
		Files.writeString(quad, "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nf 1 2 3 4\n");
		for(Size size : new Size[]{new Size(80, 40), new Size(40, 60)})
		{
			// read anew: the shaders belong to each GL context
			Main.model = Main.read(quad.toString());
			ReadBackScene.frames = new CountDownLatch(2);
			IApplication offscreen = new ApplicationSettings(GLApiName.JOGL2).setScene(ReadBackScene.class).setSceneSize(size).createAppOffscreen();
			offscreen.run();
			assertTrue(ReadBackScene.frames.await(30, SECONDS), "drawn at " + size);
			offscreen.getSceneTarget().getRenderLoop().stop();
			// the extent of the pixels that are not the clear colour (51, 51, 76)
			int left = size.getWidth(), right = -1, bottom = size.getHeight(), top = -1;
			byte[] p = ReadBackScene.picture;
			// The picture holds R, G, B byte triples; a pixel counts as drawn when its summed
			// distance from the clear colour exceeds 12.
			for(int i = 0; i < p.length; i += 3)
				if(Math.abs((p[i] & 255) - 51) + Math.abs((p[i + 1] & 255) - 51) + Math.abs((p[i + 2] & 255) - 76) > 12)
				{
					// For texel index i / 3, x is the index modulo the width and y is the index
					// divided by it.
					int x = i / 3 % size.getWidth(), y = i / 3 / size.getWidth();
					left = Math.min(left, x); right = Math.max(right, x);
					bottom = Math.min(bottom, y); top = Math.max(top, y);
				}
			assertTrue(top - bottom > 10, "quad drawn at " + size);
			// Equal extents in x and y, within one pixel, in both the wide 80 by 40 view and the
			// tall 40 by 60 view, show that the quad keeps its shape.
			assertEquals(top - bottom, right - left, 1, "square at " + size);
		}
	}

	@Test
	void noArgumentOrAnUnreadableFileGivesTheEmptyScene()
	{
		assertNull(Main.read(null));
		assertNull(Main.read(dir.resolve("missing.obj").toString()));
		// cube.mtl exists but is not a model, so reading it also yields null.
		assertNull(Main.read(dir.resolve("cube.mtl").toString()));
	}

	/** Counts the mouse events that reach the scene after its own listeners. */
	static final class Events implements MouseListener, MouseMotionListener
	{
		final AtomicInteger count = new AtomicInteger();

		public void mouseEntered(MouseEvent event) { count.incrementAndGet(); }
		public void mouseExited(MouseEvent event) { count.incrementAndGet(); }
		public void mouseClicked(MouseEvent event) { count.incrementAndGet(); }
		public void mousePressed(MouseEvent event) { count.incrementAndGet(); }
		public void mouseReleased(MouseEvent event) { count.incrementAndGet(); }
		public void mouseDragged(MouseEvent event) { count.incrementAndGet(); }
		public void mouseMoved(MouseEvent event) { count.incrementAndGet(); }
	}

	/**
	 * Shared by open, act and click; every kind of mouse event counts alike.
	 */
	final Events events = new Events();
	/** Frames drawn by the scene that open shows. */
	final AtomicInteger frames = new AtomicInteger();

	/** Does the robot's action, then waits until it reaches the scene and a whole frame is drawn after it. */
	void act(Runnable action) throws InterruptedException
	{
		int seen = events.count.get();
		action.run();
		await(() -> events.count.get() > seen, "mouse event");
		// The target is two past the current count, so a frame already underway counts as only the
		// first, and at least one whole frame is drawn after the event.
		int drawn = frames.get() + 2;
		await(() -> frames.get() >= drawn, "frames drawn");
	}

	/** A click that the picking, which drops events while one waits for a frame, sees whole. */
	void click(int x, int y) throws InterruptedException
	{
		// Moves only when needed: a move to where the pointer already is may give no event, and
		// act would then wait for one in vain.
		if(!MouseInfo.getPointerInfo().getLocation().equals(new Point(x, y))) act(() -> robot.mouseMove(x, y));
		act(() -> robot.mousePress(InputEvent.BUTTON1_DOWN_MASK));
		// The release is not waited for; the press has already reached the scene and frames have
		// followed it.
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	/**
	 * Clicks the scene, quick enough for a click (NEWT: within 300 ms), and holds shift till the
	 * key reaches the scene. Without a window manager AWT may take the keyboard back after a
	 * click, so the key itself shows that the scene has it.
	 */
	void pressShift(IInput input, Point p, GLApiName api) throws InterruptedException
	{
		// Up to five rounds of clicking the model and pressing shift, each round waiting up to six
		// seconds for the key to show.
		for(int tries = 0; input.isKeyPressed(KeyEvent.VK_SHIFT) == 0; tries++)
		{
			assertTrue(tries < 5, "shift key with " + api);
			// Releases any shift still held from the last round, so the next press is a fresh
			// key-down.
			robot.keyRelease(KeyEvent.VK_SHIFT);
			act(() -> {
				robot.mouseMove(p.x, p.y);
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			});
			robot.keyPress(KeyEvent.VK_SHIFT);
			// Its result is not asserted; the loop condition checks again and starts another round
			// if needed.
			within(6, () -> input.isKeyPressed(KeyEvent.VK_SHIFT) > 0);
		}
	}

	static AbstractButton find(Component c, String text)
	{
		// Searches the component tree depth first for the first button whose text matches exactly.
		if(c instanceof AbstractButton && text.equals(((AbstractButton)c).getText())) return (AbstractButton)c;
		if(c instanceof java.awt.Container)
			for(Component child : ((java.awt.Container)c).getComponents())
				if(find(child, text) != null) return find(child, text);
		return null;
	}

	@Test
	void clickOnTheModelPicksItAndBesideItDoesNot() throws Exception
	{
		open(GLApiName.JOGL2);
		ModelScene scene = (ModelScene)app.getSceneTarget().getScene();
		Point p = model();
		click(p.x, p.y);
		await(() -> scene.picked == Main.model, "model picked");
		// 150 pixels left of and 110 above the model's centre, where a click picks nothing.
		click(p.x - 150, p.y - 110);
		await(() -> scene.picked == null, "nothing picked");
	}

	@Test
	void keysAndDragsReachTheInputAndTurnTheCamera() throws Exception
	{
		for(GLApiName api : new GLApiName[]{GLApiName.LWJGL, GLApiName.JOGL2})
		{
			open(api);
			IInput input = ((ModelScene)app.getSceneTarget().getScene()).getInput();
			Point p = model();
			pressShift(input, p, api);
			robot.keyRelease(KeyEvent.VK_SHIFT);
			// shift fades over some frames: till then a drag rolls the camera
			await(() -> input.isKeyPressed(KeyEvent.VK_SHIFT) == 0, "shift released with " + api);
			int[] before = picture(p);
			act(() -> robot.mousePress(InputEvent.BUTTON1_DOWN_MASK));
			// Twenty steps of 3 right and 1 down drag the pointer 60 by 20 pixels while the button
			// is held.
			for(int i = 1; i <= 20; i++) robot.mouseMove(p.x + 3 * i, p.y + i);
			// Any change in the square round the model passes; no direction is checked.
			await(() -> !Arrays.equals(before, picture(p)), "camera turned with " + api);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
	}

	@Test
	void generatedShadersLinkAndTheLightManagerLightsTheModel() throws Exception
	{
		open(GLApiName.JOGL2);
		ModelScene scene = (ModelScene)app.getSceneTarget().getScene();
		int shaders = 0;
		for(IShader shader : Main.model.assets.shaders)
		{
			assertTrue(shader.isLoaded(), shader.getName());
			shaders++;
		}
		assertTrue(shaders > 0);
		Point p = model();
		// The red at the model's centre with the light on; black diffuse and specular must more
		// than halve it.
		int lit = robot.getPixelColor(p.x, p.y).getRed();
		scene.lights.getLight(0).setDiffuse(Color4.black);
		scene.lights.getLight(0).setSpecular(Color4.black);
		await(() -> robot.getPixelColor(p.x, p.y).getRed() < lit / 2, "light off darkens the model");
	}
}

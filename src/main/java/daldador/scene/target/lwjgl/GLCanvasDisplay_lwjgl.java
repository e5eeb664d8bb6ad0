/*
 * Drives LWJGL's static Display, embedded in an AWT Canvas, as a scene target that is also its own
 * IGLContext. Adding the canvas to a displayable hierarchy starts the render loop, and removing it
 * stops the loop. onStart creates the Display as a child of the canvas, taking the pixel format,
 * drawable and context attributes from a shared LwjglApi when there is one and building them from
 * DisplayCapabilities otherwise, records them on the GL API and calls initGL. Each onDisplay
 * applies any display mode requested from another thread, polls input, paints, updates and
 * throttles the Display, and onEnd destroys it. Fullscreen switches flip FullscreenWrapper, so the
 * component reports the screen's size instead of the canvas's.
 */
package daldador.scene.target.lwjgl;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import daldador.app.IApplication;
import daldador.io.log.Log;
import daldador.math.Point;
import daldador.math.Size;
import daldador.opengl.DisplayCapabilities;
import daldador.opengl.IGLApi;
import daldador.opengl.IGLContext;
import daldador.opengl.lwjgl.LwjglApi;
import daldador.scene.DisplayMode;
import daldador.scene.IComponent;
import daldador.scene.IScene;
import daldador.util.awt.ComponentWrapper;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.ContextAttribs;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.Drawable;
import org.lwjgl.opengl.PixelFormat;

import app.render.GLSceneTarget;
import app.render.InputManager;

public final class GLCanvasDisplay_lwjgl extends GLSceneTarget implements IGLContext {

	private final Canvas canvas;
	private final FullscreenWrapper wrapper;
	private final InputManager visibilityTracker;
	/**
	 * Written together under the lock by setDisplayMode from any thread and consumed by onDisplay
	 * on the loop thread; volatile lets onDisplay test the flag without locking.
	 */
	private volatile boolean displayModeChanged;
	private volatile DisplayMode pendingDisplayMode;

	public GLCanvasDisplay_lwjgl(IApplication application) {
		super(application, false);

		canvas = new ResizeCanvas();
		canvas.setFocusable(true);
		canvas.setIgnoreRepaint(true);

		wrapper = new FullscreenWrapper(canvas);
		visibilityTracker = new InputManager(wrapper);
		displayModeChanged = false;
		pendingDisplayMode = null;
	}

	@Override
	public final void init(IScene scene, DisplayCapabilities capabilities, IGLApi api) {
		// LWJGL has one static Display, so init is refused once it exists; a non-LWJGL api is
		// passed on as null, meaning no context sharing.
		if (Display.isCreated())
			throw new IllegalStateException();
		super.init(scene, capabilities, (api instanceof LwjglApi) ? (LwjglApi) api : null);
	}

	@Override
	public final int makeCurrent() {
		// Returns 1 when the Display context is current afterwards and 0 when either exception
		// occurs.
		try {
			if (!Display.isCurrent())
				Display.makeCurrent();
			return 1;
		} catch (LWJGLException e) {
			return 0;
		} catch (IllegalStateException e) {
			return 0;
		}
	}

	@Override
	public final void release() {
		try {
			// Releases only when this thread holds the context; failures are swallowed.
			if (!Display.isCurrent())
				return;
			Display.releaseContext();
		} catch (LWJGLException e) {
		} catch (IllegalStateException e) {
		}
	}

	@Override
	public final void destroy() {
		// The Display itself is destroyed in onEnd, not here.
		return;
	}

	// -----------------------------------------------------------
	// Implement methods of 'GLSceneTarget'
	// -----------------------------------------------------------

	@Override
	protected final IGLContext getGLContext() {
		return this;
	}

	@Override
	public final void onStart() {
		// A restarted loop finds the Display already created and skips setup.
		if (!Display.isCreated()) {

			LwjglApi sharedApi = getGLApi().getSharedContext();
			PixelFormat pixelFormat;
			Drawable sharedDrawable;
			ContextAttribs contextAttribs;

			if (sharedApi != null) {
				// Extract informations about context
				pixelFormat = sharedApi.getPixelFormat();

				sharedDrawable = sharedApi.getDrawable();
				contextAttribs = sharedApi.getContextAttribs();
			} else {
				// Create informations, for creation
				pixelFormat = GLCanvas_lwjgl.createPixelFormat(capabilities);
				sharedDrawable = null;
				contextAttribs = GLCanvas_lwjgl.createContextAttribs(capabilities);
			}

			try {
				// The parent must be set before create, so the Display is embedded in the canvas
				// rather than opened as its own window.
				Display.setParent(canvas);
				Display.create(pixelFormat, sharedDrawable, contextAttribs);

				// Without a shared API, the new Display's own drawable is what setAttributes
				// records below, instead of null.
				if (sharedApi == null)
					sharedDrawable = Display.getDrawable();
			} catch (LWJGLException e) {
				Log.printStack(e);
				// On failure the error is logged and the loop stopped. initGL is skipped and the
				// Display stays uncreated.
				getRenderLoop().stop();
				return;
			}

			getGLApi().setAttributes(pixelFormat, sharedDrawable, contextAttribs);
			// VSync is changed only when the capabilities force it.
			if ((capabilities != null) && capabilities.isForceVSync())
				Display.setVSyncEnabled(capabilities.isVSync());

			initGL();
		}
	}

	@Override
	public final void onDisplay() {
		// The request is taken and cleared under the lock but applied outside it; a second request
		// made before this point replaces the first.
		if (displayModeChanged) {
			final DisplayMode displayMode;
			synchronized (this) {
				displayModeChanged = false;
				displayMode = pendingDisplayMode;
				pendingDisplayMode = null;
			}

			applyDisplayMode(displayMode);
		}

		// Painting happens only while the Display exists and is visible; the input manager is told
		// each frame whether it is hidden.
		boolean isShowing = Display.isCreated() && Display.isVisible();

		visibilityTracker.poll(!isShowing);

		// Render scene
		if (isShowing)
			paintGL();

		// The Display is absent when onStart failed, so update and the close check are skipped.
		if (!Display.isCreated())
			return;

		Display.update();

		// A close request ends the loop; otherwise the frame rate is capped at 75 when no
		// capabilities are set or VSync is forced on.
		if (Display.isCloseRequested()) {
			getRenderLoop().stop();
		} else if ((capabilities == null) || (capabilities.isForceVSync() && capabilities.isVSync()))
			// Setup application loop
			Display.sync(75);
	}

	@Override
	public final void onHidle() {
		// With nothing to render, input is still polled and the Display still updated, so it keeps
		// handling window events.
		boolean isShowing = Display.isCreated() && Display.isVisible();

		visibilityTracker.poll(!isShowing);

		if (Display.isCreated())
			Display.update();
	}

	@Override
	public final void onEnd() {
		if (Display.isCreated())
			Display.destroy();
	}

	@Override
	public final boolean isWaitLoopEnd() {
		// True when the calling thread does not hold the Display context, so a stop from another
		// thread waits; false when it does, or when the check fails.
		try {
			if (!Display.isCurrent())
				return true;
			else
				return false;
		} catch (LWJGLException e) {
			Log.printStack(e);
			return false;
		}
	}

	/**
	 * Null requests windowed mode; the mode is only recorded here and applied by the next
	 * onDisplay on the loop thread.
	 */
	public final void setDisplayMode(DisplayMode displayMode) {
		synchronized (this) {
			pendingDisplayMode = displayMode;
			displayModeChanged = true;
		}
	}

	private void applyDisplayMode(DisplayMode displayMode) {
		boolean fullscreen = displayMode != null;

		try {
			if (Display.isCreated()) {
				org.lwjgl.opengl.DisplayMode lwjglDisplayMode = null;

				if (fullscreen) {
					// All four fields must match an available mode exactly, e.g. 1920x1080, 32
					// bits, 60 Hz; if none does, the request is dropped without change.
					for (org.lwjgl.opengl.DisplayMode tmp : Display.getAvailableDisplayModes())
						if ((displayMode.width == tmp.getWidth()) && (displayMode.height == tmp.getHeight())
								&& (displayMode.bitDepth == tmp.getBitsPerPixel())
								&& (displayMode.refreshRate == tmp.getFrequency())) {
							lwjglDisplayMode = tmp;
							break;
						}

					if (lwjglDisplayMode == null)
						return;
				} else if (Display.isFullscreen())
					lwjglDisplayMode = new org.lwjgl.opengl.DisplayMode(canvas.getWidth(), canvas.getHeight());
				else
					return;

				if (fullscreen)
					Display.setDisplayModeAndFullscreen(lwjglDisplayMode);
				else {
					Display.setFullscreen(false);
					Display.setDisplayMode(lwjglDisplayMode);
				}

				// The wrapper flag changes only after the switch succeeds, and the scene is
				// reshaped to the Display's actual size.
				wrapper.fullscreen = fullscreen;
				reshapeDelayed(0, 0, Display.getWidth(), Display.getHeight());
			}
		} catch (LWJGLException e) {
			Log.printStack(e);
		}
	}

	@Override
	public final IComponent getComponent() {
		return wrapper;
	}

// =======================================================
// Internal Wrapper classes

	final class ResizeCanvas extends Canvas implements ComponentListener {
		private static final long serialVersionUID = 1L;

		/**
		 * Listens to its own resize events, so each size change schedules a reshape covering the
		 * whole canvas.
		 */
		public ResizeCanvas() {
			addComponentListener(this);
		}

		@Override
		public final void addNotify() {
			// The loop starts only after the native peer exists, since onStart parents the Display
			// to this canvas.
			super.addNotify();
			getRenderLoop().start();
		}

		@Override
		public final void removeNotify() {
			// The loop is stopped while the peer still exists, before AWT removes it.
			getRenderLoop().stop();
			super.removeNotify();
		}

		/*
		 * Custom component's listener
		 */

		@Override
		public final void componentHidden(ComponentEvent e) {}

		@Override
		public final void componentMoved(ComponentEvent e) {}

		@Override
		public final void componentShown(ComponentEvent e) {}

		@Override
		public final void componentResized(ComponentEvent e) {
			reshapeDelayed(0, 0, getWidth(), getHeight());
		}
	}

	static final class FullscreenWrapper extends ComponentWrapper {
		/**
		 * Set only by applyDisplayMode, after a switch succeeds.
		 */
		boolean fullscreen = false;

		public FullscreenWrapper(Component component) {
			super(component);
		}

		@Override
		public final Point getLocation() {
			if (fullscreen)
				return new Point(0, 0);
			return super.getLocation();
		}

		@Override
		public final Size getSize() {
			// In fullscreen the component reports the Display's size instead of the canvas's.
			if (fullscreen)
				return new Size(Display.getWidth(), Display.getHeight());
			return super.getSize();
		}
	}
}

/*
 * Scene target that renders through an LWJGL AWTGLCanvas and is its own IGLContext. Unlike
 * GLCanvasDisplay_lwjgl, all setup happens in init. The canvas is created with a pixel format,
 * drawable and context attributes taken from a shared LwjglApi or built from DisplayCapabilities,
 * and these are recorded on the GL API. The canvas's initGL and paintGL callbacks forward to the
 * scene target's initGL and paintGL, so onDisplay only requests a repaint and throttles the loop,
 * and the frame is painted when AWT services that repaint. The two static helpers turn
 * DisplayCapabilities into LWJGL settings and are also used by GLCanvasDisplay_lwjgl.
 */
package daldador.scene.target.lwjgl;

import java.awt.event.ComponentEvent;

import javax.swing.SwingUtilities;

import daldador.app.IApplication;
import daldador.io.log.Log;
import daldador.math.MathFunc;
import daldador.opengl.DisplayCapabilities;
import daldador.opengl.IGLApi;
import daldador.opengl.IGLContext;
import daldador.opengl.lwjgl.LwjglApi;
import daldador.scene.IComponent;
import daldador.scene.IScene;
import daldador.util.awt.ComponentWrapper;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.AWTGLCanvas;
import org.lwjgl.opengl.ContextAttribs;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.Drawable;
import org.lwjgl.opengl.PixelFormat;

import app.render.GLSceneTarget;

public final class GLCanvas_lwjgl extends GLSceneTarget implements IGLContext {

	/**
	 * Null until init succeeds, and reset to null when creation fails; a second init after success
	 * throws.
	 */
	private AWTGLCanvas glCanvas;
	private ComponentWrapper wrapper;

	public GLCanvas_lwjgl(IApplication application) {
		super(application, true);
	}

	@Override
	public final void init(IScene scene, DisplayCapabilities capabilities, IGLApi api) {
		if (glCanvas != null)
			throw new IllegalStateException();

		LwjglApi sharedApi;
		final PixelFormat pixelFormat;
		final ContextAttribs contextAttribs;
		Drawable sharedDrawable;

		// A shared context reuses the other API's pixel format, drawable and attributes as they
		// are.
		if (api instanceof LwjglApi) {
			sharedApi = (LwjglApi) api;

			// Extract informations about context
			pixelFormat = ((LwjglApi) api).getPixelFormat();

			sharedDrawable = ((LwjglApi) api).getDrawable();
			contextAttribs = ((LwjglApi) api).getContextAttribs();
		} else {
			sharedApi = null;

			// Create informations, for creation
			pixelFormat = GLCanvas_lwjgl.createPixelFormat(capabilities);
			sharedDrawable = null;
			contextAttribs = GLCanvas_lwjgl.createContextAttribs(capabilities);
		}

		// Runs before the canvas is built and even if building it fails below.
		super.init(scene, capabilities, sharedApi);

		try {
			glCanvas = new AWTGLCanvas(null/* configuration */, pixelFormat, sharedDrawable, contextAttribs) {

				private static final long serialVersionUID = 1L;

				@Override
				protected final void initGL() {
					if ((GLCanvas_lwjgl.this.capabilities != null) && GLCanvas_lwjgl.this.capabilities.isForceVSync())
						setVSyncEnabled(GLCanvas_lwjgl.this.capabilities.isVSync());
					// Reshaping in initGL gives the first frame the canvas's current size.
					reshapeToComponent();

					GLCanvas_lwjgl.this.initGL();
				}

				@Override
				public final void paintGL() {
					GLCanvas_lwjgl.this.paintGL();
					try {
						// Buffers are swapped after every paint; a failed swap is ignored and the
						// frame is dropped.
						swapBuffers();
					} catch (LWJGLException e) {}
				}

				@Override
				public final void componentResized(ComponentEvent e) {
					super.componentResized(e);
					// Each resize schedules a reshape to the new canvas size on top of the
					// superclass handling.
					reshapeToComponent();
				}

				private final void reshapeToComponent() {
					GLCanvas_lwjgl.this.reshapeDelayed(0, 0, getWidth(), getHeight());
				}
			};

			// Keys such as Tab are delivered as key events instead of moving focus.
			glCanvas.setFocusTraversalKeysEnabled(false);
			wrapper = new ComponentWrapper(glCanvas);

			// Without a shared API, the canvas itself is the drawable recorded below.
			if (sharedApi == null)
				sharedDrawable = glCanvas;
		} catch (LWJGLException exception) {
			// On failure the error is logged and glCanvas and wrapper stay null, so no attributes
			// are recorded.
			Log.printStack(exception);
			glCanvas = null;
			return;
		}

		getGLApi().setAttributes(pixelFormat, sharedDrawable, contextAttribs);
	}

	@Override
	public final int makeCurrent() {
		try {
			// Returns 1 on success and 0 on failure, the same convention as the Display target.
			glCanvas.makeCurrent();
			return 1;
		} catch (LWJGLException e) {
			return 0;
		}
	}

	@Override
	public final void release() {
		try {
			glCanvas.releaseContext();
		} catch (LWJGLException e) {}
	}

	@Override
	public final void destroy() {
		return;
	}

	protected static PixelFormat createPixelFormat(DisplayCapabilities capabilities) {
		if (capabilities != null) {
			try {
				// Software OpenGL is allowed exactly when hardware acceleration is not requested;
				// this is set only when capabilities exist.
				System.setProperty("org.lwjgl.opengl.Display.allowSoftwareOpenGL",
						Boolean.toString(!capabilities.getHardwareAcceleration()));
			} catch (Throwable t) {
				Log.printStack(t);
			}

			// Bits per pixel takes the widest colour channel, e.g. red 8, green 8, blue 5 gives 8,
			// and the accumulation size is chosen the same way.
			return new PixelFormat().withDepthBits(capabilities.getNumDepthBits()).withStencilBits(capabilities.getNumStencilBits())
					.withBitsPerPixel(
							MathFunc.max(MathFunc.max(capabilities.getNumRedBits(), capabilities.getNumGreenBits()),
									capabilities.getNumBlueBits())).withAlphaBits(capabilities.getNumAlphaBits())
					.withAccumulationBitsPerPixel(
							MathFunc.max(MathFunc.max(capabilities.getNumAccumRedBits(), capabilities.getNumAccumGreenBits()),
									capabilities.getNumAccumBlueBits())).withAccumulationAlpha(capabilities.getNumAccumAlphaBits())
					.withSamples(capabilities.getNumSamples());
		} else {
			// Without capabilities LWJGL's default pixel format is used.
			return new PixelFormat();
		}
	}

	protected static ContextAttribs createContextAttribs(DisplayCapabilities capabilities) {
		ContextAttribs contextAttribs = null;

		// Without capabilities no context attributes are requested.
		if (capabilities == null)
			return contextAttribs;

		if (capabilities.isGLEsApi()) {
			// ES versions below 20 yield no attributes; 20 and above always ask for an ES 2.0
			// context.
			if (capabilities.getGLApiVersion() >= 20)
				contextAttribs = new ContextAttribs(2, 0).withProfileES(capabilities.isGLEsApi());
		} else {
			final int requestMajor, requestMinor;
			final int version = capabilities.getGLApiVersion();
			// The version is two decimal digits: 33 gives 3.3, forward compatible and core; 30
			// gives 3.0, forward compatible only; 21 gives 2.1; below 10 gives null.
			if (version >= 10) {
				requestMajor = (version) / 10;
				requestMinor = (version) % 10;

				contextAttribs = new ContextAttribs(requestMajor, requestMinor);
				if (version >= 30)
					contextAttribs = contextAttribs.withForwardCompatible(true);
				if (version >= 32)
					contextAttribs = contextAttribs.withProfileCore(true);
			}
		}
		return contextAttribs;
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
		// The canvas creates its own context, so the loop has nothing to set up.
		return;
	}

	@Override
	public final void onDisplay() {
		// A repaint is requested only when the canvas exists and is shown.
		if (glCanvas != null)
			if (glCanvas.isDisplayable() && glCanvas.isVisible())
				glCanvas.repaint();

		// Same 75-frame cap as the Display target, when no capabilities are set or VSync is forced
		// on.
		if ((capabilities == null) || (capabilities.isForceVSync() && capabilities.isVSync()))
			// Setup application loop
			Display.sync(75);
	}

	@Override
	public final void onHidle() {
		return;
	}

	@Override
	public final void onEnd() {
		return;
	}

	@Override
	public final boolean isWaitLoopEnd() {
		// A stop issued on the AWT event thread never waits for the loop; any other thread waits.
		if (SwingUtilities.isEventDispatchThread())
			return false;
		else
			return true;
	}

	@Override
	public final IComponent getComponent() {
		return wrapper;
	}

}

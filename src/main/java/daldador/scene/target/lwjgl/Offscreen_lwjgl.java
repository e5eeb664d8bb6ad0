/*
 * Renders a scene into a fixed-size off-screen LWJGL Pbuffer, driven by a RenderLoop that calls
 * back onStart, onDisplay, onHidle and onEnd. init(scene, capabilities, api) must come before run,
 * which otherwise throws. onStart builds the Pbuffer and LwjglApi on first use, sharing the given
 * LwjglApi's context when there is one, makes it current, fits the scene's viewport to the whole
 * buffer and initialises the scene; onDisplay then renders each frame. Window, GUI and input calls
 * from the application, component and scene-target roles do nothing, return empty values or throw
 * UnsupportedOperationException. destroy stops the loop and frees the Pbuffer, and a later onStart
 * rebuilds both.
 */
package daldador.scene.target.lwjgl;

import daldador.app.ApplicationGui;
import daldador.app.IApplication;
import daldador.camera.Viewport;
import daldador.io.event.FocusListener;
import daldador.io.event.KeyListener;
import daldador.io.event.MouseListener;
import daldador.io.event.MouseMotionListener;
import daldador.io.event.MouseWheelListener;
import daldador.math.Point;
import daldador.math.Size;
import daldador.opengl.DisplayCapabilities;
import daldador.opengl.GLApiName;
import daldador.opengl.IGLApi;
import daldador.opengl.RenderLoop;
import daldador.opengl.lwjgl.LwjglApi;
import daldador.scene.DisplayMode;
import daldador.scene.IComponent;
import daldador.scene.IScene;
import daldador.scene.ISceneTarget;
import daldador.util.IterableEmpty;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.ContextAttribs;
import org.lwjgl.opengl.Drawable;
import org.lwjgl.opengl.Pbuffer;
import org.lwjgl.opengl.PixelFormat;

public class Offscreen_lwjgl implements IApplication, RenderLoop.IDisplayable, IComponent, ISceneTarget {
	/**
	 * Fixed at construction; setSize and setAppSize throw, so the buffer size never changes.
	 */
	private final int width, height;
	private final RenderLoop renderLoop;
	
	// Gl
	private Pbuffer pbuffer;
	private LwjglApi glApi;
	// Initial parameters
	private IScene scene;
	private DisplayCapabilities capabilities;
	/**
	 * Null unless init received an LwjglApi, which decides whether onStart shares a context or
	 * builds its own format.
	 */
	private LwjglApi sharedApi;
	
	
	public Offscreen_lwjgl(Size size) {
		this.width = size.getWidth();
		this.height = size.getHeight();
		// The loop gets this object as its displayable, so its callbacks come back to this class.
		this.renderLoop = new RenderLoop(this);
	}
	
	public final void run() {
		// scene is only set by init(IScene, ...), so this check makes init a precondition of run.
		if(scene==null) throw new IllegalStateException("Not initialized");
		renderLoop.start();
	}
	
	private static void throwGpuError(final Throwable e)
	throws RuntimeException {
		throw new RuntimeException("GPU Hardware error: OpenGL driver not available or Graphic card does not support PBuffer", e);
	}
	public final void onStart() {
		if(pbuffer==null) {
			try {
				// Bitmask test on the driver's Pbuffer capabilities; throwing LWJGLException sends
				// it through the same catch and error message.
				if(!((Pbuffer.getCapabilities() & Pbuffer.PBUFFER_SUPPORTED)!=0)) throw new LWJGLException("PBuffer not supported");
				final PixelFormat pixelFormat;
				final Drawable sharedDrawable;
				final ContextAttribs contextAttribs;
				// Reusing the shared api's pixel format, drawable and attributes lets the Pbuffer
				// share that context's GL objects.
				if(sharedApi!=null) {
					pixelFormat = sharedApi.getPixelFormat();
					sharedDrawable = sharedApi.getDrawable();
					contextAttribs = sharedApi.getContextAttribs();
				} else {
					// Without a shared api, format and attributes come from capabilities and no
					// drawable is shared.
					pixelFormat = GLCanvas_lwjgl.createPixelFormat(capabilities);
					sharedDrawable = null;
					contextAttribs = GLCanvas_lwjgl.createContextAttribs(capabilities);
				}
				pbuffer = new Pbuffer(width, height, pixelFormat, null, sharedDrawable, contextAttribs);
				glApi = new LwjglApi(this, sharedApi, capabilities);
				glApi.setAttributes(pixelFormat, sharedDrawable, contextAttribs);
			} catch(LWJGLException e) {
				throwGpuError(e);
			}
		}
		try {
			// Runs on every start, even when the Pbuffer already exists, so a restarted loop binds
			// the context again.
			pbuffer.makeCurrent();
			if(pbuffer.isBufferLost()) {
				// destroy drops the Pbuffer and api so the next onStart rebuilds them; the
				// exception then aborts this start.
				destroy();
				throw new LWJGLException("PBuffer lost");
			}
		} catch(LWJGLException e) {
			throwGpuError(e);
		}
		
		glApi.update(null);
		init(this);
		// The viewport always covers the whole buffer, e.g. a 640x480 Size gives
		// Viewport(0,0,640,480), and it is set before scene.init.
		scene.reshape(glApi, new Viewport(0,0, width,height));
		scene.init(glApi);
	}
	
	public final void onDisplay() {
		scene.render(glApi);
	}
	
	public final void onHidle() {/*Nothing*/}
	
	/**
	 * Only releases the context; the Pbuffer is kept so a later start can make it current again.
	 */
	public final void onEnd() {
		if(pbuffer!=null)
			try {
				pbuffer.releaseContext();
			} catch(LWJGLException e) {
				throwGpuError(e);
			}
	}
	
	public final boolean isWaitLoopEnd() {
		// Called from another thread, stop waits until the loop's last frame and onEnd are done.
		return true;
	}
	
	/**
	 * Stops the render loop first. After this, getGLApi throws until onStart builds a new Pbuffer
	 * and api.
	 */
	public final void destroy() {
		// Stopping first waits for the last frame and onEnd (isWaitLoopEnd returns true) before
		// the buffer is freed under them.
		renderLoop.stop();
		if(pbuffer!=null) {
			pbuffer.destroy();
			pbuffer = null;
		}
		glApi = null;
	}
	
	public final void exit() {
		destroy();
	}
	
	public final void init(IScene scene, DisplayCapabilities capabilities, IGLApi glApi) {
		this.scene = scene;
		this.capabilities = capabilities;
		// Any other api type yields null, so onStart creates an independent context.
		this.sharedApi = (glApi instanceof LwjglApi)? (LwjglApi)glApi: null;
	}
	public final void init(ISceneTarget target) {/* Nothing */}
	
	
	public void setAppLocation(Point location) {
		throw new UnsupportedOperationException();
	}
	public Point getAppLocation() {
		throw new UnsupportedOperationException();
	}
	
	public void setAppSize(Size size) {
		throw new UnsupportedOperationException();
	}
	public Size getAppSize() {
		return new Size(width,height);
	}
	
	public final void setDisplayMode(DisplayMode displayMode) {
		// Null is accepted as a no-op; any real mode throws.
		if(displayMode!=null) throw new UnsupportedOperationException();
	}
	
	public final IGLApi getGLApi() {
		// glApi is null before the first onStart and after destroy.
		if(glApi==null) throw new IllegalStateException();
		return glApi;
	}
	public final RenderLoop getRenderLoop() {
		return renderLoop;
	}
	public final IScene getScene() {
		return scene;
	}
	public final GLApiName getGLApiName() {
		return GLApiName.LWJGL;
	}
	public final ISceneTarget getSceneTarget() {
		return this;
	}
	public final IComponent getComponent() {
		return this;
	}
	public final IApplication getApplication() {
		return this;
	}
	// This is a virtual application
	public final void setTitle(String title) {/*Nothing*/}
	public final void attachGui(ApplicationGui gui) {
		throw new UnsupportedOperationException();
	}
	public final ApplicationGui getApplicationGui() {
		return null;
	}
	
	public final DisplayCapabilities getCapabilities() {
		return null;
	}
	
	public final void addKeyListener(KeyListener listener) {
		throw new UnsupportedOperationException();
	}
	public final void removeKeyListener(KeyListener listener) {/*Nothing*/}
	/**
	 * Adding listeners throws, so these getters always return empty iterables and the removers
	 * have nothing to remove.
	 */
	public Iterable<KeyListener> getKeyListeners() {
		return new IterableEmpty<KeyListener>();
	}
	public final void addMouseListener(MouseListener listener) {
		throw new UnsupportedOperationException();
	}
	public final void removeMouseListener(MouseListener listener) {/*Nothing*/}
	public Iterable<MouseListener> getMouseListeners() {
		return new IterableEmpty<MouseListener>();
	}
	public final void addMouseMotionListener(MouseMotionListener listener) {
		throw new UnsupportedOperationException();
	}
	public final void removeMouseMotionListener(MouseMotionListener listener) {/*Nothing*/}
	public Iterable<MouseMotionListener> getMouseMotionListeners() {
		return new IterableEmpty<MouseMotionListener>();
	}
	public final void addMouseWheelListener(MouseWheelListener listener) {
		throw new UnsupportedOperationException();
	}
	public final void removeMouseWheelListener(MouseWheelListener listener) {/*Nothing*/}
	public Iterable<MouseWheelListener> getMouseWheelListeners() {
		return new IterableEmpty<MouseWheelListener>();
	}
	
	public final void addFocusListener(FocusListener listener) {
		throw new UnsupportedOperationException();
	}
	public final void removeFocusListener(FocusListener listener) {/*Nothing*/}
	public Iterable<FocusListener> getFocusListeners() {
		return new IterableEmpty<FocusListener>();
	}
	
	
	public final void setSize(int width, int height) { throw new UnsupportedOperationException(); }
	public final Point getLocation() { return new Point(0,0); }
	public final Size getSize() { return new Size(width,height); }
	public final void requestFocus() {/*Nothing*/}
	public final Object getAwtComponent() {
		return null;
	}
}

/*
 * Renders a scene into a fixed-size offscreen JOGL pbuffer, and one object serves as the
 * application, the component, the scene target and the render-loop callback. init(scene,
 * capabilities, api) must come before run(), which starts the RenderLoop. onStart then creates the
 * pbuffer on first use, sharing the GL context of a passed Jogl2Api when there is one, makes its
 * context current, and reshapes and initializes the scene. Each onDisplay renders through the same
 * Jogl2Api. onEnd only releases the context, while destroy stops the loop and frees the pbuffer.
 * There is no window, so adding listeners, resizing, placing and attaching a GUI throw, and
 * removing listeners does nothing.
 */
package daldador.scene.target.jogl2;

import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLPbuffer;
import javax.media.opengl.GLProfile;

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
import daldador.opengl.jogl2.Jogl2Api;
import daldador.scene.DisplayMode;
import daldador.scene.IComponent;
import daldador.scene.IScene;
import daldador.scene.ISceneTarget;
import daldador.util.IterableEmpty;

public class Offscreen_jogl2 implements IApplication, RenderLoop.IDisplayable, IComponent, ISceneTarget {

	/**
	 * Fixed at construction; they size the pbuffer and the scene viewport, and both getSize and
	 * getAppSize report them.
	 */
	private final int width, height;
	private GLPbuffer pbuffer;
	private Jogl2Api glApi;
	private DisplayCapabilities capabilities;
	/**
	 * GL API whose context the pbuffer shares; null when init received anything other than a
	 * Jogl2Api, so the pbuffer then gets its own context.
	 */
	private Jogl2Api sourceApi;
	private IScene scene;
	private RenderLoop renderLoop;

	public Offscreen_jogl2(Size size) {
		width = size.getWidth();
		height = size.getHeight();

		// This object receives the loop's callbacks through RenderLoop.IDisplayable.
		renderLoop = new RenderLoop(this);
	}

	@Override
	public final void run() {
		// scene is set only by init(IScene, ...), and onStart calls into it right away.
		if (scene == null)
			throw new IllegalStateException();
		renderLoop.start();
	}

	/**
	 * Always throws, so callers need no return after it; the cause is kept for diagnosis.
	 */
	private static void throwHardwareError(Throwable t) throws RuntimeException {
		throw new RuntimeException(
				"GPU Hardware error: OpenGL driver not available or Graphic card does not support PBuffer", t);
	}

	@Override
	public final void onStart() {
		// The pbuffer is built once and kept across onEnd, so a restarted loop only makes its
		// context current again; destroy sets it to null, so it is built anew after that.
		if (pbuffer == null)
			try {
				GLDrawableFactory factory = GLDrawableFactory.getFactory(GLProfile.getDefault());
				if (!factory.canCreateGLPbuffer(null))
					throw new RuntimeException("PBuffer not supported");

				// glApi must exist before the next line, because getGLApi throws
				// IllegalStateException while it is null.
				glApi = new Jogl2Api(this, sourceApi, capabilities);
				GLCapabilities caps = GLCanvas_jogl2.createGLCapabilities(getGLApi(), capabilities);
				// Single-buffered, as onDisplay renders without any buffer swap.
				caps.setDoubleBuffered(false);
				GLContext sharedContext = (sourceApi != null) ? sourceApi.getGLContext_() : null;
				pbuffer = factory.createGLPbuffer(null/* device */, caps, null, width, height, sharedContext);
			} catch (Throwable t) {
				throwHardwareError(t);
			}

		GLContext context = pbuffer.getContext();
		// The context must be current on this thread before glApi.update and the scene calls below
		// issue GL commands.
		if (context.makeCurrent() == GLContext.CONTEXT_NOT_CURRENT) {
			throwHardwareError(new RuntimeException("Context not current"));
		}

		glApi.update(context.getGLDrawable(), context);

		// Calls the ISceneTarget overload, which does nothing here.
		init(this);
		// The viewport spans the whole pbuffer, e.g. Size(640, 480) gives Viewport(0, 0, 640,
		// 480); reshape runs before scene.init.
		scene.reshape(glApi, new Viewport(0, 0, width, height));
		scene.init(glApi);
	}

	@Override
	public final void onDisplay() {
		scene.render(glApi);
	}

	@Override
	public final void onHidle() {}

	@Override
	public final void onEnd() {
		if (pbuffer != null)
			pbuffer.getContext().release();
	}

	@Override
	public final boolean isWaitLoopEnd() {
		// Called from another thread, stop waits until the loop's last frame and onEnd are done.
		return true;
	}

	@Override
	public final void destroy() {
		// The loop is stopped first, so no frame renders while the pbuffer and its context are
		// torn down.
		renderLoop.stop();
		if (pbuffer != null) {
			pbuffer.getContext().destroy();
			pbuffer.destroy();
			pbuffer = null;
		}
		// getGLApi throws from here on until onStart builds a new API.
		glApi = null;
	}

	@Override
	public final void exit() {
		destroy();
	}

	@Override
	public final void init(IScene scene, DisplayCapabilities displayCapabilities, IGLApi api) {
		this.scene = scene;
		capabilities = displayCapabilities;
		sourceApi = (api instanceof Jogl2Api) ? (Jogl2Api) api : null;
	}

	@Override
	public final void init(ISceneTarget resizeManager) {
		return;
	}

	@Override
	public void setAppLocation(Point appLocation) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Point getAppLocation() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setAppSize(Size size) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Size getAppSize() {
		return new Size(width, height);
	}

	@Override
	public final void setDisplayMode(DisplayMode displayMode) {
		// Null means windowed, which is what this target already is, so it is accepted as a no-op;
		// any real mode is rejected.
		if (displayMode != null)
			throw new UnsupportedOperationException();
	}

	@Override
	public final Jogl2Api getGLApi() {
		if (glApi == null)
			throw new IllegalStateException();
		return glApi;
	}

	@Override
	public final RenderLoop getRenderLoop() {
		return renderLoop;
	}

	@Override
	public final IScene getScene() {
		return scene;
	}

	@Override
	public final GLApiName getGLApiName() {
		return GLApiName.JOGL2;
	}

	@Override
	public final ISceneTarget getSceneTarget() {
		return this;
	}

	@Override
	public final IComponent getComponent() {
		return this;
	}

	@Override
	public final IApplication getApplication() {
		return this;
	}

	@Override
	public final void setTitle(String title) {}

	@Override
	public final void attachGui(ApplicationGui gui) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final ApplicationGui getApplicationGui() {
		return null;
	}

	@Override
	public final DisplayCapabilities getCapabilities() {
		return null;
	}

	@Override
	public final void addKeyListener(KeyListener l) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void removeKeyListener(KeyListener l) {
		return;
	}

	@Override
	public Iterable<KeyListener> getKeyListeners() {
		// Adding listeners always throws, so each listener getter returns an empty iterable.
		return new IterableEmpty<KeyListener>();
	}

	@Override
	public final void addMouseListener(MouseListener l) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void removeMouseListener(MouseListener l) {
		return;
	}

	@Override
	public Iterable<MouseListener> getMouseListeners() {
		return new IterableEmpty<MouseListener>();
	}

	@Override
	public final void addMouseMotionListener(MouseMotionListener l) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void removeMouseMotionListener(MouseMotionListener l) {
		return;
	}

	@Override
	public Iterable<MouseMotionListener> getMouseMotionListeners() {
		return new IterableEmpty<MouseMotionListener>();
	}

	@Override
	public final void addMouseWheelListener(MouseWheelListener l) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void removeMouseWheelListener(MouseWheelListener l) {
		return;
	}

	@Override
	public Iterable<MouseWheelListener> getMouseWheelListeners() {
		return new IterableEmpty<MouseWheelListener>();
	}

	@Override
	public final void addFocusListener(FocusListener l) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void removeFocusListener(FocusListener l) {
		return;
	}

	@Override
	public Iterable<FocusListener> getFocusListeners() {
		return new IterableEmpty<FocusListener>();
	}

	@Override
	public final void setSize(int width, int height) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final Point getLocation() {
		// No window exists, so the origin is fixed at (0, 0).
		return new Point(0, 0);
	}

	@Override
	public final Size getSize() {
		return new Size(width, height);
	}

	@Override
	public final void requestFocus() {
		return;
	}

	@Override
	public final Object getAwtComponent() {
		return null;
	}
}

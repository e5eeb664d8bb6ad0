/*
 * Connects JOGL's GL callbacks to a scene: the scene receives init, reshape and render calls with
 * a wrapped GL API, and input listeners go to the component. The two-argument init must run once
 * before any GL callback, because every callback dereferences the scene and the wrapped API. Each
 * callback first calls update on the wrapped API with the drawable and context it received, so the
 * scene always uses the current ones. The GL init callback also applies forced vsync, reports
 * context loss on re-inits, sizes the viewport and starts the render loop.
 */
package app.render;

import java.awt.Component;

import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;

import daldador.app.IApplication;
import daldador.camera.Viewport;
import daldador.io.event.KeyListener;
import daldador.io.event.MouseListener;
import daldador.io.event.MouseMotionListener;
import daldador.io.log.Log;
import daldador.math.Size;
import daldador.opengl.DisplayCapabilities;
import daldador.opengl.GLApiName;
import daldador.opengl.RenderLoop;
import daldador.opengl.jogl2.Jogl2Api;
import daldador.scene.IScene;
import daldador.scene.ISceneTarget;

public abstract class AbstractGLRenderer<T extends Component>
        implements GLEventListener, RenderLoop.IDisplayable, ISceneTarget {

    /**
     * Fixed at construction; every other piece of state is set later by the two-argument init.
     */
    private final IApplication application;
    private IScene scene;
    private DisplayCapabilities capabilities;
    private Jogl2Api glApi;
    protected final RenderLoop renderingLoop;
    /**
     * Starts true so the first GL init is never treated as a lost context.
     */
    private boolean firstInit = true;

    public AbstractGLRenderer(IApplication application) {
        this.application = application;
        // The loop is given this renderer so it can call back into it as a
        // RenderLoop.IDisplayable.
        this.renderingLoop = new RenderLoop(this);
    }

    public void init(IScene scene, DisplayCapabilities capabilities, Jogl2Api glApi) {
        // A second call throws, because the scene is already set; the scene, capabilities and API
        // are assigned only once.
        if (this.scene != null) {
            throw new IllegalStateException();
        }
        this.scene = scene;
        this.capabilities = capabilities;
        // The caller's API is wrapped in a new Jogl2Api tied to this renderer and the
        // capabilities, so getGLApi returns the wrapper and not the object passed in.
        this.glApi = new Jogl2Api(this, glApi, capabilities);
    }

    public void reshape(GLAutoDrawable glDrawable, int x, int y, int width, int height) {
        this.glApi.update(glDrawable, glDrawable.getContext());
        this.scene.reshape(this.glApi, new Viewport(x, y, width, height));
    }
    
    public final void dispose(GLAutoDrawable glDrawable) {
    }

    public void init(GLAutoDrawable glDrawable) {
        this.glApi.update(glDrawable, glDrawable.getContext());

        // Capabilities may be null here, and then the swap interval is left as the drawable has
        // it; a swap interval of 1 waits for one vertical refresh per buffer swap and 0 does not
        // wait.
        if ((this.capabilities != null)
                && (this.capabilities.isForceVSync())) {
            glDrawable.getGL().setSwapInterval(this.capabilities.isVSync() ? 1 : 0);
        }

        // A re-init without a shared context means the GL context was lost
        if ((!this.firstInit)
                && (this.glApi.getSharedContext() == null)) {
            this.glApi.getGL().getGLc().onContextLost();
            this.scene.onContextLost(this.glApi);
        }

        this.firstInit = false;

        // The first reshape covers the whole component from origin 0,0, so the scene already has a
        // viewport when its init runs.
        Size canvasSize = getComponent().getSize();
        reshape(glDrawable, 0, 0, canvasSize.getWidth(), canvasSize.getHeight());

        this.scene.init(this.glApi);

        // Rendering starts only after the scene has been initialised, and this runs again on every
        // later GL init.
        this.renderingLoop.start();
    }

    public void display(GLAutoDrawable glDrawable) {
        this.glApi.update(glDrawable, glDrawable.getContext());
        // Any Throwable from the scene, including Errors, is logged and dropped, so one failed
        // frame does not escape into JOGL's display call.
        try {
            this.scene.render(this.glApi);
        } catch (Throwable e) {
            Log.printStack(e);
        }
    }

    /**
     * The listener methods forward directly to the component returned by getComponent, with no
     * state kept here.
     */
    public void addKeyListener(KeyListener keyListener) {
        getComponent().addKeyListener(keyListener);
    }

    public void removeKeyListener(KeyListener keyListener) {
        getComponent().removeKeyListener(keyListener);
    }

    public void addMouseListener(MouseListener mouseListener) {
        getComponent().addMouseListener(mouseListener);
    }

    public void removeMouseListener(MouseListener mouseListener) {
        getComponent().removeMouseListener(mouseListener);
    }

    public void addMouseMotionListener(MouseMotionListener mouseMotionListener) {
        getComponent().addMouseMotionListener(mouseMotionListener);
    }

    public void removeMouseMotionListener(MouseMotionListener mouseMotionListener) {
        getComponent().removeMouseMotionListener(mouseMotionListener);
    }

    @Override
    public final Jogl2Api getGLApi() {
        return this.glApi;
    }

    @Override
    public final IScene getScene() {
        return this.scene;
    }

    @Override
    public IApplication getApplication() {
        return this.application;
    }

    @Override
    public final DisplayCapabilities getCapabilities() {
        return this.capabilities;
    }

    @Override
    public final GLApiName getGLApiName() {
        return GLApiName.JOGL2;
    }

    @Override
    public final RenderLoop getRenderLoop() {
        return this.renderingLoop;
    }
}

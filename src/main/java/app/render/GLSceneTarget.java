/*
 * Connects a scene to an OpenGL surface through an LWJGL-backed GL API; a subclass supplies the
 * live context through getGLContext. init must run first, because it stores the scene and creates
 * the GL API that every later step uses. initGL and paintGL both refresh the API's context and
 * apply any stored reshape first. initGL then reports context loss when needed, initialises the
 * scene and starts the render loop, while paintGL renders one frame. Reshapes requested before a
 * context exists are held in the pending fields until the next initGL or paintGL.
 */
package app.render;

import daldador.app.IApplication;
import daldador.camera.Viewport;
import daldador.io.log.Log;
import daldador.opengl.DisplayCapabilities;
import daldador.opengl.GLApiName;
import daldador.opengl.IGLContext;
import daldador.opengl.RenderLoop;
import daldador.opengl.lwjgl.LwjglApi;
import daldador.scene.IScene;
import daldador.scene.ISceneTarget;

public abstract class GLSceneTarget implements RenderLoop.IDisplayable, ISceneTarget
{

    private final IApplication application;
    private IScene             scene;
    private LwjglApi           glApi;
    protected DisplayCapabilities capabilities;
    protected final RenderLoop renderingLoop;

    /**
     * Filled by reshapeDelayed and consumed once by applyPendingReshape; the flag marks that the
     * four values are waiting to be applied.
     */
    private boolean reshapePending = false;
    private int     pendingX       = 0,
                    pendingY       = 0,
                    pendingWidth   = 0,
                    pendingHeight  = 0;

    /**
     * Only the first initGL skips the context-loss step; any later call means the surface got a
     * new context.
     */
    private boolean firstInit = true;

    public GLSceneTarget(final IApplication application, final boolean singleBuffered)
    {
        this.application = application;

        // create runloop
        this.renderingLoop = new RenderLoop(this, singleBuffered);
    }

    /**
     * Must precede initGL, paintGL and reshape, which all dereference the scene and the GL API
     * created here.
     */
    public void init(final IScene scene, final DisplayCapabilities capabilities, final LwjglApi sharedApi)
    {
        this.scene        = scene;
        this.capabilities = capabilities;

        // create default GL API
        this.glApi = new LwjglApi(this, sharedApi, this.capabilities);
    }

    public void reshape(final int x, final int y, final int width, final int height)
    {
        this.scene.reshape(this.glApi, new Viewport(x, y, width, height));
    }
    /** Stores a reshape that is applied on the next initGL or paintGL. */
    public void reshapeDelayed(final int x, final int y, final int width, final int height)
    {
        this.pendingX      = x;
        this.pendingY      = y;
        this.pendingWidth  = width;
        this.pendingHeight = height;
        this.reshapePending = true;
    }

    protected void initGL()
    {
        // update GL context
        this.glApi.update(getGLContext());

        // On a repeat initialisation without a shared context, the old GL handles belong to the
        // previous context, so they are released and the scene is told before it initialises
        // again; with a shared context this step is skipped.
        if ((!this.firstInit) && this.glApi.getSharedContext() == null)
        {
            this.glApi.getGL().getGLc().onContextLost(); // release GL handles
            this.scene.onContextLost(this.glApi);
        }

        this.firstInit = false;
        // apply pending reshape if any
        applyPendingReshape();

        // init scene
        this.scene.init(this.glApi);

        // start run loop
        this.renderingLoop.start();
    }

    protected void paintGL()
    {
        // update GL context
        this.glApi.update(getGLContext());

        // apply pending reshape if any
        applyPendingReshape();

        // render scene
        try { this.scene.render(this.glApi); }
        catch (final Throwable t) { Log.printStack(t); }
    }

    private void applyPendingReshape()
    {
        if (this.reshapePending)
        {
            // Cleared before reshaping, so each stored request is applied once; several
            // reshapeDelayed calls between frames overwrite each other and only the last values
            // reach the scene.
            this.reshapePending = false;
            reshape(this.pendingX, this.pendingY, this.pendingWidth, this.pendingHeight);
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Stops the render loop when the target is collected, in case it was never stopped
        // explicitly.
        getRenderLoop().stop();

        super.finalize();
    }

    protected abstract IGLContext getGLContext();

    @Override
    public final LwjglApi getGLApi()
    {
        return this.glApi;
    }

    @Override
    public final IScene getScene()
    {
        return this.scene;
    }

    @Override
    public final IApplication getApplication()
    {
        return this.application;
    }

    @Override
    public final DisplayCapabilities getCapabilities()
    {
        return this.capabilities;
    }

    @Override
    public final RenderLoop getRenderLoop()
    {
        return this.renderingLoop;
    }

    @Override
    public final GLApiName getGLApiName()
    {
        return GLApiName.LWJGL;
    }

}

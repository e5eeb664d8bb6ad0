/*
 * Runs the scene in a standalone NEWT window and serves as its own IApplication. getWindow builds
 * the GLWindow lazily and caches it, so init, run, setTitle, setAppSize and the display-mode calls
 * all use one window. onEnd destroys it and clears component, after which a further getWindow call
 * builds a new one. Closing the window stops the render loop through windowDestroyNotify and then
 * ends the process through exit.
 */
package daldador.scene.target.jogl2;

import com.jogamp.newt.NewtFactory;
import com.jogamp.newt.Window;
import com.jogamp.newt.event.WindowEvent;
import com.jogamp.newt.event.WindowListener;
import com.jogamp.newt.event.WindowUpdateEvent;
import com.jogamp.newt.opengl.GLWindow;

import java.awt.Component;

import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.swing.SwingUtilities;

import daldador.app.ApplicationGui;
import daldador.app.IApplication;
import daldador.io.log.Log;
import daldador.math.Point;
import daldador.math.Size;
import daldador.opengl.DisplayCapabilities;
import daldador.opengl.IGLApi;
import daldador.opengl.jogl2.Jogl2Api;
import daldador.scene.DisplayMode;
import daldador.scene.IComponent;
import daldador.scene.IScene;
import daldador.scene.ISceneTarget;

import app.render.NewtComponent;
import app.render.AbstractGLRenderer;

public final class NativeWindow_jogl2 extends AbstractGLRenderer<Component> implements WindowListener, IApplication {
	
	private ISceneTarget sceneTarget;
	private GLWindow glWindow;
	private ApplicationGui applicationGui;
	
	public NativeWindow_jogl2() {
		super(null);
		renderingLoop.setDaemon(false);
	}
	
	public final void init(IScene scene, DisplayCapabilities capabilities, IGLApi api) {
		final Jogl2Api jogl2Api;
		if(api instanceof Jogl2Api) jogl2Api = (Jogl2Api) api; else jogl2Api = null;
		
		super.init(scene, capabilities, jogl2Api);
		// getWindow creates the window here if needed, so the listener lands on the same window
		// that run later shows.
		getWindow().addGLEventListener(this);
	}
	
	public final void onStart() {
		
	}
	public final void onDisplay() {
		GLWindow glWindow = getWindow();
		if(glWindow != null) glWindow.display();
		else {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
	}
	public final void onHidle() {
		
	}
	/**
	 * Clearing component too makes getComponent, getAppLocation and getAppSize report no window.
	 */
	public final void onEnd() {
		if(glWindow != null) {
			glWindow.destroy();
			glWindow = null;
			component = null;
		}
	}
	
	/**
	 * Also answers false on NEWT's own event thread; an error while asking is logged and counts as
	 * not being on that thread.
	 */
	public final boolean isWaitLoopEnd() {
		boolean glEdtCurrent = false;
		GLWindow glWindow = getWindow();
		if(glWindow != null)
			try {
				glEdtCurrent = glWindow.getScreen().getDisplay().getEDTUtil().isCurrentThreadEDT();
			} catch (Throwable e) {
				Log.printStack(e);
			}
		return GLContext.getCurrent() == null && !SwingUtilities.isEventDispatchThread() && !glEdtCurrent;
	}
	
	private IComponent component;
	public final IComponent getComponent() {
		return component;
	}
	
	public final IApplication getApplication() {
		return this;
	}
	
	public final void attachGui(ApplicationGui applicationGui) {
		this.applicationGui = applicationGui;
	}
	public final ApplicationGui getApplicationGui() {
		return this.applicationGui;
	}
	
	/**
	 * Turns on NEWT's event thread before creating the display, screen 0 and window. A non-opaque
	 * background request makes the window undecorated, and the api's shared context, when present,
	 * is shared with it.
	 */
	private GLWindow getWindow() {
		if(glWindow == null) {
			NewtFactory.setUseEDT(true);
			GLCapabilities glCaps = GLCanvas_jogl2.createGLCapabilities(getGLApi(), getCapabilities());
			Window window = NewtFactory.createWindow(NewtFactory.createScreen(NewtFactory.createDisplay(null), 0), glCaps);
			window.setUndecorated(!glCaps.isBackgroundOpaque());
			glWindow = GLWindow.create(window);
			Jogl2Api sharedContext = getGLApi().getSharedContext();
			if(sharedContext != null) glWindow.setSharedContext(sharedContext.getGLContext_());
			glWindow.addWindowListener(this);
			// There is no AWT host here, so NewtComponent gets null for it.
			component = new NewtComponent(glWindow, null);
		}
		return glWindow;
	}
	
	public final void setDisplayMode(final DisplayMode displayMode) {
		// From the render loop thread the change runs later on the Swing event thread, as in
		// NativeCanvas_jogl2.
		if(getRenderLoop().isCurrent())
			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					NativeCanvas_jogl2.setDisplayMode(getWindowOf(NativeWindow_jogl2.this), displayMode);
				}
			});
		else
			NativeCanvas_jogl2.setDisplayMode(getWindow(), displayMode);
	}
	
	/**
	 * Stores the target and builds the window at once.
	 */
	public final void init(ISceneTarget sceneTarget) {
		this.sceneTarget = sceneTarget;
		getWindow();
	}
	
	public final ISceneTarget getSceneTarget() {
		return this.sceneTarget;
	}
	
	public final void run() {
		getWindow().setVisible(true);
	}
	public final void destroy() {
		getRenderLoop().stop();
	}
	
	/**
	 * Always ends the process with status 0.
	 */
	public final void exit() {
		getRenderLoop().stop();
		System.exit(0);
	}
	
	public final void setTitle(String title) {
		getWindow().setTitle(title);
	}
	
	public final void windowResized(WindowEvent e) {
		
	}
	public final void windowRepaint(WindowUpdateEvent e) {
		
	}
	public final void windowMoved(WindowEvent e) {
		
	}
	public final void windowLostFocus(WindowEvent e) {
		
	}
	public final void windowGainedFocus(WindowEvent e) {
		
	}
	/**
	 * Once NEWT reports the window gone, exit stops the loop and ends the process.
	 */
	public final void windowDestroyed(WindowEvent e) {
		exit();
	}
	public final void windowDestroyNotify(WindowEvent e) {
		getRenderLoop().stop();
	}
	
	public final void setAppLocation(Point point) {
		getWindow().setPosition(point.getX(), point.getY());
	}
	public final Point getAppLocation() {
		// Without a window this returns a new Point and, unlike the setters, does not create one.
		if(component != null)
			return component.getLocation();
		return new Point();
	}
	
	public final void setAppSize(Size size) {
		getWindow();	// getWindow() before because it creates component if null
		component.setSize(size.getWidth(), size.getHeight());
	}
	public final Size getAppSize() {
		if(component != null)
			return component.getSize();
		return new Size();
	}
	
	public static GLWindow getWindowOf(NativeWindow_jogl2 nativeWindow) {
		return nativeWindow.getWindow();
	}
	
}

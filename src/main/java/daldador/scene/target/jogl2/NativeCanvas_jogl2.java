/*
 * Embeds a NEWT GLWindow in an AWT layout through NewtCanvasAWT. init runs once: it builds
 * capabilities with GLCanvas_jogl2.createGLCapabilities, shares the api's GL context with the
 * window, and registers this object as GL listener on the window rather than on the AWT canvas.
 * The AWT component and focus callbacks do nothing, so drawing happens only when the render loop
 * calls onDisplay. setDisplayMode switches fullscreen and the screen mode.
 */
package daldador.scene.target.jogl2;

import com.jogamp.newt.Screen;
import com.jogamp.newt.ScreenMode;
import com.jogamp.newt.awt.NewtCanvasAWT;
import com.jogamp.newt.opengl.GLWindow;
import com.jogamp.newt.util.ScreenModeUtil;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;

import javax.media.nativewindow.util.Dimension;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.swing.SwingUtilities;

import daldador.app.IApplication;
import daldador.opengl.DisplayCapabilities;
import daldador.opengl.IGLApi;
import daldador.opengl.jogl2.Jogl2Api;
import daldador.scene.DisplayMode;
import daldador.scene.IComponent;
import daldador.scene.IScene;

import app.render.NewtComponent;
import app.render.AbstractGLRenderer;

public final class NativeCanvas_jogl2 extends AbstractGLRenderer<NewtCanvasAWT> implements ComponentListener, FocusListener {
	
	private NewtCanvasAWT canvas;
	private GLWindow glWindow;
	
	public NativeCanvas_jogl2(IApplication application) {
		super(application);
	}
	
	public final void init(IScene scene, DisplayCapabilities capabilities, IGLApi api) {
		if(canvas != null)
			throw new IllegalStateException();
		
		final Jogl2Api jogl2Api;
		if(api instanceof Jogl2Api) jogl2Api = (Jogl2Api) api; else jogl2Api = null;
		
		super.init(scene, capabilities, jogl2Api);
		GLCapabilities glCaps = GLCanvas_jogl2.createGLCapabilities(getGLApi(), capabilities);
		glWindow = GLWindow.create(glCaps);
		// Without a Jogl2Api the window keeps its own context.
		if(jogl2Api != null) glWindow.setSharedContext(jogl2Api.getGLContext_());
		glWindow.addGLEventListener(this);
		
		canvas = new NewtCanvasAWT(glWindow);
		canvas.setFocusTraversalKeysEnabled(false);
		canvas.addComponentListener(this);
		canvas.addFocusListener(this);
		
		// NewtComponent wraps both the window and its AWT host; getComponent returns it, and it is
		// null before init.
		componentWrapper = new NewtComponent(glWindow, canvas);
	}
	private NewtComponent componentWrapper;
	
	public final void setDisplayMode(final DisplayMode displayMode) {
		// Calls from the render loop thread are queued on the Swing event thread instead of
		// running inline.
		if(getRenderLoop().isCurrent())
			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					setDisplayMode(glWindow, displayMode);
				}
			});
		else
			setDisplayMode(glWindow, displayMode);
	}
	
	/**
	 * Static so NativeWindow_jogl2 can reuse it; a null mode means leaving fullscreen.
	 */
	public static final void setDisplayMode(GLWindow glWindow, DisplayMode displayMode) {
		boolean fullscreen = displayMode != null;
		
		Screen screen = glWindow.getScreen();
		if(displayMode != null) {
			List<ScreenMode> list = screen.getScreenModes();
			// Filtering happens only when several modes exist. The first survivor is applied; if
			// none survive, the current mode stays while fullscreen is still entered.
			if(list.size() > 1) {
				list = ScreenModeUtil.filterByResolution(list, new Dimension(displayMode.width, displayMode.height));
				list = ScreenModeUtil.filterByBpp(list, displayMode.bitDepth);
				list = ScreenModeUtil.filterByRate(list, displayMode.refreshRate);
				list = ScreenModeUtil.filterByRotation(list, 0);
			}
			if(!list.isEmpty())
				screen.setCurrentScreenMode(list.get(0));
			
			glWindow.setFullscreen(fullscreen);
		} else {
			// Fullscreen is dropped before the original screen mode is restored, the reverse of
			// the entering order.
			glWindow.setFullscreen(fullscreen);
			ScreenMode screenMode = screen.getOriginalScreenMode();
			if(screenMode != null)
				screen.setCurrentScreenMode(screenMode);
		}
	}
	
	public final void onStart() {
		
	}
	
	public final void onDisplay() {
		glWindow.display();
	}
	
	public final void onHidle() {
		
	}
	
	public final void onEnd() {
		
	}
	
	public final boolean isWaitLoopEnd() {
		return GLContext.getCurrent() == null && !SwingUtilities.isEventDispatchThread();
	}
	
	public final IComponent getComponent() {
		return componentWrapper;
	}
	
	
	public final void componentShown(ComponentEvent e) {
		
	}
	public final void componentResized(ComponentEvent e) {
		
	}
	public final void componentMoved(ComponentEvent e) {
		
	}
	public final void componentHidden(ComponentEvent e) {
		
	}
	
	public final void focusGained(FocusEvent e) {
		
	}
	public final void focusLost(FocusEvent e) {
		
	}
	
	
	/**
	 * Gives static access to the window, null until init.
	 */
	public static GLWindow getWindow(NativeCanvas_jogl2 canvas) {
		return canvas.glWindow;
	}
	
}

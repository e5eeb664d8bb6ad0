/*
 * Renders the scene into an AWT GLCanvas through JOGL 2. init may run once: it builds GL
 * capabilities from the renderer's Jogl2Api and the DisplayCapabilities, creates the canvas
 * sharing that api's context, and registers this object for component, focus and GL events. The
 * render loop's onDisplay and the AWT show, resize, move and focus-gain events all draw through
 * canvas.display(). The static createGLCapabilities is also used by the NEWT targets.
 */
package daldador.scene.target.jogl2;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLProfile;
import javax.media.opengl.awt.GLCanvas;
import javax.swing.SwingUtilities;

import daldador.app.IApplication;
import daldador.opengl.DisplayCapabilities;
import daldador.opengl.IGLApi;
import daldador.opengl.jogl2.Jogl2Api;
import daldador.scene.IComponent;
import daldador.scene.IScene;
import daldador.util.awt.ComponentWrapper;

import app.render.AbstractGLRenderer;

public final class GLCanvas_jogl2 extends AbstractGLRenderer<GLCanvas> implements ComponentListener, FocusListener {
	
	private GLCanvas canvas;
	
	public GLCanvas_jogl2(IApplication application) {
		super(application);
	}
	
	public final void init(IScene scene, DisplayCapabilities capabilities, IGLApi api) {
		if(canvas != null)
			throw new IllegalStateException();
		
		final Jogl2Api jogl2Api;
		// Any other api type is passed on as null, and the canvas then gets no shared context.
		if(api instanceof Jogl2Api) jogl2Api = (Jogl2Api) api; else jogl2Api = null;
		
		super.init(scene, capabilities, jogl2Api);
		GLCapabilities glCaps = createGLCapabilities(getGLApi(), capabilities);
		canvas = new GLCanvas(glCaps, null, jogl2Api != null ? jogl2Api.getGLContext_() : null, null);
		// Keeps Tab and similar keys from moving focus, so they arrive as key events.
		canvas.setFocusTraversalKeysEnabled(false);
		canvas.addComponentListener(this);
		canvas.addFocusListener(this);
		canvas.addGLEventListener(this);
		
		componentWrapper = new ComponentWrapper(canvas);
	}
	/**
	 * Exposes the canvas as an IComponent through getComponent; null until init.
	 */
	private ComponentWrapper componentWrapper;
	
	
	public final void onStart() {
		
	}
	
	public final void onDisplay() {
		canvas.display();
	}
	
	public final void onHidle() {
		
	}
	
	public final void onEnd() {
		
	}
	
	public final boolean isWaitLoopEnd() {
		// True only when the calling thread has no current GL context and is not the Swing event
		// thread.
		return GLContext.getCurrent() == null && !SwingUtilities.isEventDispatchThread();
	}
	
	public final IComponent getComponent() {
		return componentWrapper;
	}
	
	
	public final void componentShown(ComponentEvent e) {
		canvas.display();
	}
	public final void componentResized(ComponentEvent e) {
		canvas.display();
	}
	public final void componentMoved(ComponentEvent e) {
		canvas.display();
	}
	public final void componentHidden(ComponentEvent e) {
		
	}
	
	
	public final void focusGained(FocusEvent e) {
		canvas.display();
	}
	public final void focusLost(FocusEvent e) {
		
	}
	
	
	/**
	 * The api's ES flag and version choose the profile: ES at 20 or more gives GL2ES2, lower ES
	 * gives GL2ES1, desktop at 40 or more gives GL4, 30 to 39 gives GL3, and anything lower gives
	 * GL2.
	 */
	protected static final GLCapabilities createGLCapabilities(Jogl2Api jogl2Api, DisplayCapabilities dispCaps) {
		if(jogl2Api == null)
			throw new IllegalStateException("ISceneTarget not initialized");
		
		String profile;
		boolean es = jogl2Api.isGLEs();
		int apiVersion = jogl2Api.getGLApiVersion();
		if(es && apiVersion >= 20)
			profile = GLProfile.GL2ES2;
		else if(es)
			profile = GLProfile.GL2ES1;
		else if(!es && apiVersion >= 40)
			profile = GLProfile.GL4;
		else if(!es && apiVersion >= 30)
			profile = GLProfile.GL3;
		else
			profile = GLProfile.GL2;
		
		// With null dispCaps, the profile's default capabilities are returned unchanged.
		GLCapabilities glCaps = new GLCapabilities(GLProfile.get(profile));
		if(dispCaps != null) {
			glCaps.setDepthBits(dispCaps.getNumDepthBits());
			glCaps.setStencilBits(dispCaps.getNumStencilBits());
			glCaps.setRedBits(dispCaps.getNumRedBits());
			glCaps.setGreenBits(dispCaps.getNumGreenBits());
			glCaps.setBlueBits(dispCaps.getNumBlueBits());
			glCaps.setAlphaBits(dispCaps.getNumAlphaBits());
			glCaps.setAccumRedBits(dispCaps.getNumAccumRedBits());
			glCaps.setAccumGreenBits(dispCaps.getNumAccumGreenBits());
			glCaps.setAccumBlueBits(dispCaps.getNumAccumBlueBits());
			glCaps.setAccumAlphaBits(dispCaps.getNumAccumAlphaBits());
			glCaps.setHardwareAccelerated(dispCaps.getHardwareAcceleration());
			// A sample count of zero or less turns sample buffers off rather than requesting them.
			if(dispCaps.getNumSamples() > 0) {
				glCaps.setNumSamples(dispCaps.getNumSamples());
				glCaps.setSampleBuffers(true);
			} else {
				glCaps.setNumSamples(0);
				glCaps.setSampleBuffers(false);
			}
			glCaps.setBackgroundOpaque(dispCaps.isOpaque());
		}
		return glCaps;
	}
	
}

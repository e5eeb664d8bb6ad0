/*
 * Hosts an OpenGL scene inside a Swing applet. init reads the renderer name, the scene class, an
 * optional GUI class and capability options from the applet parameters, builds
 * ApplicationSettings, and on the Swing event thread runs whatever application initApp returns for
 * this applet. init(ISceneTarget) and run both use the GUI given to attachGui, so attachGui must
 * come first. A display mode requested before run is only stored and is reapplied once run marks
 * the applet as started. Fullscreen goes through the scene target's own setDisplayMode when it
 * declares one, and otherwise through an undecorated JFrame that borrows the GUI as its content
 * pane.
 */
package daldador.app;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import daldador.io.event.MouseEvent;
import daldador.io.event.MouseListener;
import daldador.io.log.Log;
import daldador.math.Point;
import daldador.math.Size;
import daldador.opengl.DisplayCapabilities;
import daldador.opengl.GLApiName;
import daldador.opengl.RenderLoop;
import daldador.scene.DisplayMode;
import daldador.scene.IComponent;
import daldador.scene.IScene;
import daldador.scene.ISceneTarget;
import daldador.util.FastVector;
import daldador.util.awt.AwtInterface;

public class GLApplet extends JApplet implements IApplication, MouseListener {
	private static final long serialVersionUID = 1L;
	
	public static final String RENDERER_PARAMETER = "renderer";
	public static final String CAPABILTIES_PARAMETER = "capabilities";
	public static final String CAPABILTIES_FSAA_PARAMETER = "-fsaa=";
	public static final String CAPABILTIES_VSYNC_PARAMETER = "-vsync=";
	public static final String GLSCENE_PARAMETER = "glScene";
	public static final String GUIAPP_PARAMETER = "appGui";
	
	/**
	 * True only when both the renderer and scene parameters are given; without them init sets
	 * nothing up.
	 */
	private boolean inBrowser = true;
	
	/**
	 * Set by run; until then setDisplayMode only records the requested mode.
	 */
	private boolean starten;
	/**
	 * Marks a mode recorded before start, so that run reapplies it.
	 */
	private boolean displayModeChanged;
	private DisplayMode displayMode;
	/**
	 * Undecorated frame that holds the GUI while fullscreen; null while windowed.
	 */
	private JFrame fullscrenFrame;
	
	public void init()
	{
		String Renderer = getParameter(RENDERER_PARAMETER);
		String GlScene = getParameter(GLSCENE_PARAMETER);
		String GuiApp = getParameter(GUIAPP_PARAMETER);
		inBrowser = Renderer != null && GlScene != null;
		if(inBrowser) {
			DisplayCapabilities capabilities = new DisplayCapabilities();
			String capp;
			if((capp = getParameter(CAPABILTIES_PARAMETER)) != null)
			{
				// Options are whitespace-separated tokens; for example "-fsaa=4 -vsync=off" calls
				// setNumSamples(4) and setVSyncMode(true, false), and unrecognised tokens are
				// ignored.
				StringTokenizer tokenizer = new StringTokenizer(capp);
				String token;
				while(tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					if(token.startsWith(CAPABILTIES_FSAA_PARAMETER)) {
						String fsaa = token.substring(CAPABILTIES_FSAA_PARAMETER.length());
						try{
							// A non-numeric sample count is logged and skipped, and the remaining
							// tokens are still read.
							int num = Integer.parseInt(fsaa);
							capabilities.setNumSamples(num);
						}catch(Throwable e){ Log.printStack(e, "Wrong parameter"); }
					}
					else if(token.startsWith(CAPABILTIES_VSYNC_PARAMETER)) {
						String onoff = token.substring(CAPABILTIES_VSYNC_PARAMETER.length());
						if(onoff.equals("on")) capabilities.setVSyncMode(true, true);
						else if(onoff.equals("off")) capabilities.setVSyncMode(true, false);
					}
				}
			}
			try{
				// valueOf throws on an unknown renderer name and forName on an unknown class;
				// either case ends setup with only a log entry.
				GLApiName name = GLApiName.valueOf(Renderer);
				Class<?> scene = Class.forName(GlScene);
				Class<?> gui = null;
				if(GuiApp != null) gui = Class.forName(GuiApp);
				
				// An unsupported API is replaced by the first available one; if none is available,
				// the requested name is kept and only logged.
				if(!GLApiName.isSupported(name)) {
					FastVector apiAvailables = GLApiName.getApiAvailables();
					if(!apiAvailables.isEmpty()) {
						name = (GLApiName)apiAvailables.get(0);
						Log.println("OpenGL API: "+name);
					}
					else {
						Log.printf("OpenGL API not supported: %s\n", name);
					}
				}
				
				final ApplicationSettings settings = new ApplicationSettings(name, capabilities, null);
				// asSubclass throws when a named class is not an ApplicationGui or IScene subtype,
				// which the catch below logs.
				settings.setApplicationGui(gui==null?null:gui.asSubclass(ApplicationGui.class));
				settings.setScene(scene.asSubclass(IScene.class));
				settings.setUseMultipleContext(true);
				SwingUtilities.invokeLater(new Runnable() {

					public final void run() {
						settings.initApp(GLApplet.this).run();
					}});
				
			}catch(Exception e){
				Log.printStack(e);
			}
		}
	}
    /** {@inheritDoc} */
	public void start()
	{
    }
    /** {@inheritDoc} */
	public void run()
	{
		this.setVisible(true);
		// Sizing the GUI to the applet makes it fill the area the page gives the applet.
		gui.setSize(getWidth(), getHeight());
		validate();    	
		starten = true;
		// Applies a display mode that was requested before the applet started.
		if(displayModeChanged)
			setDisplayMode(displayMode);
    }
    public void stop()
    {
		// Releases fullscreen, the GUI and the render loop; start does nothing, so none of these
		// are rebuilt afterwards.
		releaseResources();
    }

    public void destroy()
    {
    	exit();
    }
	/** {@inheritDoc} */
	public void exit()
	{
		ShutdownTask shutdownTask = new ShutdownTask();
		
		RenderLoop renderLoop = null;
		if(glSceneTarget != null)
			renderLoop = glSceneTarget.getRenderLoop();
		// When called on the rendering thread, cleanup is posted to the Swing thread so that the
		// render loop is not stopped from its own thread.
		if(renderLoop != null && renderLoop.isRenderingThread())
			SwingUtilities.invokeLater(shutdownTask);
		else
			shutdownTask.run();
	}
	final class ShutdownTask implements Runnable {
		public final void run(){
			releaseResources();
		}
	}
    private final void releaseResources()
	{
		// Leaving fullscreen first hands the GUI back before it is destroyed.
		if(displayMode != null) setDisplayMode(null);
		if(gui != null) gui.destroy();
    	if(glSceneTarget != null) {
    		RenderLoop renderLoop = glSceneTarget.getRenderLoop();
    		renderLoop.stop();
    	}
	}
	/** {@inheritDoc} */
	public void setAppLocation(Point point) {
		this.setLocation(point.getX(), point.getY());
	}
	/** {@inheritDoc} */
	public Point getAppLocation() {
		return new Point(getX(), getY());
	}
	/** {@inheritDoc} */
	public void setAppSize(Size size) {
		this.setSize(size.getWidth(), size.getHeight());
	}
	/** {@inheritDoc} */
	public Size getAppSize() {
		return new Size(getWidth(), getHeight());
	}
	/** {@inheritDoc} */
	public void setDisplayMode(DisplayMode displayMode)
	{
		// Clearing the flag first means only a call made before start leaves it set.
		displayModeChanged = false;
		this.displayMode = displayMode;
		if(!starten) {
			displayModeChanged = true;
			return;
		}
		try{
			ISceneTarget target = getSceneTarget();
			// getDeclaredMethod only finds a method declared on the target's own class. Any
			// failure in the lookup or the call is swallowed, and the frame-based toggle below is
			// used instead.
			Method mSetDisplayMode = target.getClass().getDeclaredMethod("setDisplayMode", DisplayMode.class);
			if(mSetDisplayMode != null) {
				mSetDisplayMode.invoke(target, displayMode);
				return;
			}
		}catch(Throwable t){ }
		SwingUtilities.invokeLater(new Runnable() {
			public final void run()
			{
				toggleFullscreen(GLApplet.this);
			}
		});
	}
	/** {@inheritDoc} */
	public void setTitle(String title) {
	}
	
	private ISceneTarget glSceneTarget;
	private ApplicationGui gui;
	/** {@inheritDoc} */
	public void attachGui(ApplicationGui gui) {
		this.gui = gui;
	}
	/** {@inheritDoc} */
	public void init(ISceneTarget glSceneTarget) {
		// The GUI becomes the content pane, and the scene's AWT component fills the centre of the
		// GUI's GL panel.
		this.glSceneTarget = glSceneTarget;
		
		gui.init();
		gui.setSize(getWidth(), getHeight());
		setContentPane(gui);
		
		IComponent component = this.glSceneTarget.getComponent();
		if(component != null) {
			Component awtComponent = (Component)component.getAwtComponent();
			if(awtComponent != null)
			{
				// A zero minimum size lets the layout shrink the GL panel rather than keep it at
				// the component's size.
				getGLPanel().setMinimumSize(new Dimension(0, 0));
				getGLPanel().add(awtComponent, BorderLayout.CENTER);
			}
			component.requestFocus();
			// Mouse events from the scene are used to pull keyboard focus into it.
			component.addMouseListener(this);
		}
		validate();
	}
    protected JPanel getGLPanel() {
    	return gui.getGLPanel();
    }
	/** {@inheritDoc} */
	public ISceneTarget getSceneTarget() {
		return glSceneTarget;
	}
	/** {@inheritDoc} */
	public ApplicationGui getApplicationGui() {
		return gui;
	}
	/** {@inheritDoc} */
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		IComponent component;
		if(visible && glSceneTarget != null && (component = glSceneTarget.getComponent()) != null)
		{
			component.requestFocus();
		}
	}
	public void mouseEntered(MouseEvent e) {
		// Entering the scene gives it focus only when the GUI enables auto focus; clicking always
		// gives it focus.
		if(gui.isAutoFocus3D() && glSceneTarget != null) glSceneTarget.getComponent().requestFocus();
	}
	public void mouseClicked(MouseEvent e) {
		if(glSceneTarget != null) glSceneTarget.getComponent().requestFocus();
	}
	public void mouseExited(MouseEvent e) { }
	public void mousePressed(MouseEvent e) { }
	public void mouseReleased(MouseEvent e) { }

	public static void toggleFullscreen(final GLApplet applet)
	{
		// A non-null mode enters fullscreen, reusing the frame built and sized on first entry;
		// null exits fullscreen.
		if(applet.displayMode != null)
		{
			if(applet.fullscrenFrame == null) {
				applet.fullscrenFrame = new JFrame();
				applet.fullscrenFrame.setUndecorated(true);
				applet.fullscrenFrame.setSize(applet.displayMode.width, applet.displayMode.height);
				applet.fullscrenFrame.setContentPane(applet.gui);
				applet.fullscrenFrame.setResizable(false);
			}
			AwtInterface.enterFullscreen(applet.fullscrenFrame, applet.displayMode);
			applet.fullscrenFrame.setVisible(true);
			applet.fullscrenFrame.validate();
			applet.getGLPanel().requestFocus();
		}
		else {
			AwtInterface.exitFullscreen();
			if(applet.fullscrenFrame != null)
			{
				// The GUI can have only one parent, so it is placed back in the applet before the
				// fullscreen frame is disposed.
				applet.setContentPane(applet.gui);
				applet.validate();
				applet.fullscrenFrame.dispose();
				applet.fullscrenFrame = null;
			}
		}
	}
}

/*
 * Hosts an OpenGL scene in a desktop Swing window that closes only through its own logic. init
 * installs the attached GUI as the content pane, adds the scene's AWT component to the GUI's GL
 * panel, then packs and centres the window, and run shows it. Close requests go to the GUI, and
 * minimising pauses the render loop until the window is restored. destroy and exit share ExitTask,
 * which leaves fullscreen, destroys the GUI, stops the render loop and then either disposes the
 * window or ends the JVM. A display mode requested before run is stored and reapplied once run
 * starts the window.
 */
package daldador.app;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import daldador.io.event.MouseEvent;
import daldador.io.event.MouseListener;
import daldador.math.Point;
import daldador.math.Size;
import daldador.opengl.RenderLoop;
import daldador.scene.DisplayMode;
import daldador.scene.IComponent;
import daldador.scene.ISceneTarget;
import daldador.util.awt.AwtInterface;

public final class GLFrame extends JFrame implements WindowListener, IApplication, MouseListener {
	private static final long serialVersionUID = 1L;
	
	private ISceneTarget sceneTarget;
	private ApplicationGui gui;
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
	
	/** {@inheritDoc} */
	public final void run()
	{
		// The flag is set before the window is shown, so a mode requested from this point on is
		// applied at once.
		starten = true;
		setVisible(true);
		if(displayModeChanged)
			setDisplayMode(displayMode);
    }
	/** {@inheritDoc} */
	public final void destroy()
	{
		new ExitTask(false).executeSafely();
    }
	/** {@inheritDoc} */
	public final void exit()
	{
		new ExitTask(true).executeSafely();
	}
	/**
	 * Shared teardown for destroy and exit, and runnable on the Swing thread when posted there.
	 */
	final class ExitTask implements Runnable {
		
		/**
		 * True ends the JVM with status 0; false only disposes this window.
		 */
		private final boolean exitProcess;
		private GLFrame frame = GLFrame.this;
		public ExitTask(boolean exitProcess)
		{
			this.exitProcess = exitProcess;
		}
		public final void executeSafely()
		{
			RenderLoop renderLoop = null;
			if(frame.sceneTarget != null)
				renderLoop = frame.sceneTarget.getRenderLoop();
			// When called on the rendering thread, the task is posted to the Swing thread so that
			// the render loop is not stopped from its own thread.
			if(renderLoop != null && renderLoop.isRenderingThread())
				SwingUtilities.invokeLater(this);
			else
				run();
		}
		public final void run(){
	    	if(frame.displayMode != null) {
	    		// With the fullscreen frame open, the mode is cleared and toggled directly so the
	    		// window is restored now; otherwise setDisplayMode(null) is used.
	    		if(frame.fullscrenFrame != null) {
	    			frame.displayMode = null;
	    			toggleFullscreen(frame);
	    		}
	    		else frame.setDisplayMode(null);
	    	}
			if(frame.gui != null) frame.gui.destroy();
	    	if(frame.sceneTarget != null) frame.sceneTarget.getRenderLoop().stop();
	    	if(exitProcess) System.exit(0);
	    	else frame.dispose();
		}
	}
	/** {@inheritDoc} */
	public final void setAppLocation(Point point) {
		this.setLocation(point.getX(), point.getY());
	}
	/** {@inheritDoc} */
	public final Point getAppLocation() {
		return new Point(getX(), getY());
	}
	/** {@inheritDoc} */
	public final void setAppSize(Size size) {
		this.setSize(size.getWidth(), size.getHeight());
	}
	/** {@inheritDoc} */
	public final Size getAppSize() {
		return new Size(getWidth(), getHeight());
	}
	/** {@inheritDoc} */
	public final void setDisplayMode(DisplayMode displayMode)
	{
		displayModeChanged = false;
		this.displayMode = displayMode;
		if(!starten) {
			displayModeChanged = true;
			return;
		}
		try{
			ISceneTarget target = getSceneTarget();
			Method mSetDisplayMode = target.getClass().getDeclaredMethod("setDisplayMode", DisplayMode.class);
			if(mSetDisplayMode != null) {
				mSetDisplayMode.invoke(target, displayMode);
				return;
			}
		}catch(Throwable t){ }
		SwingUtilities.invokeLater(new Runnable() {
			public final void run()
			{
				toggleFullscreen(GLFrame.this);
			}
		});
	}
	/** {@inheritDoc} */
	public final void attachGui(ApplicationGui gui) {
		this.gui = gui;
	}
	/** {@inheritDoc} */
	public final void init(ISceneTarget sceneTarget) {
		this.sceneTarget = sceneTarget;
		
		gui.init();
		setContentPane(gui);
		addWindowListener(GLFrame.this);
		// The window never closes by itself; windowClosing passes the request to the GUI.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		IComponent component = this.sceneTarget.getComponent();
		if(component != null) {
			Component awtComponent = (Component)component.getAwtComponent();
			if(awtComponent != null)
			{
				getGLPanel().setMinimumSize(new Dimension(0, 0));
				getGLPanel().add(awtComponent, BorderLayout.CENTER);
			}
			// pack sizes the window from the preferred sizes of its contents, and
			// setLocationRelativeTo(null) centres it on the screen.
			pack();
			setLocationRelativeTo(null);
			component.requestFocus();
			component.addMouseListener(this);
		}
	}
    protected final JPanel getGLPanel() {
    	return gui.getGLPanel();
    }
	/** {@inheritDoc} */
	public final ISceneTarget getSceneTarget() {
		return sceneTarget;
	}
	/** {@inheritDoc} */
	public final ApplicationGui getApplicationGui() {
		return gui;
	}
	/** {@inheritDoc} */
	public final void setVisible(boolean visible)
	{
		super.setVisible(visible);
		IComponent component;
		if(visible && sceneTarget != null && (component = sceneTarget.getComponent()) != null)
		{
			component.requestFocus();
		}
	}
	// ***********************************
	//  Event management
	// ***********************************
	/* MouseListener */
	public final void mouseEntered(MouseEvent e) {
		if(gui.isAutoFocus3D() && sceneTarget != null) sceneTarget.getComponent().requestFocus();
	}
	public final void mouseClicked(MouseEvent e) {
		if(sceneTarget != null) sceneTarget.getComponent().requestFocus();
	}
	public final void mouseExited(MouseEvent e) { }
	public final void mousePressed(MouseEvent e) { }
	public final void mouseReleased(MouseEvent e) { }

	/* WindowListener */
	public final void windowOpened(WindowEvent e) { }
	public final void windowClosed(WindowEvent e) { }
	public final void windowIconified(WindowEvent e) {
		// Rendering pauses while the window is minimised and resumes when it is restored.
		if(sceneTarget != null) sceneTarget.getRenderLoop().pause();
	}
	public final void windowDeiconified(WindowEvent e) {
		if(sceneTarget != null) sceneTarget.getRenderLoop().resume();
	}
	public final void windowActivated(WindowEvent e) { }
	public final void windowDeactivated(WindowEvent e) { }

    public final void windowClosing(WindowEvent e)
    {
    	gui.windowClosing(e);
    }

	/**
	 * A non-null mode enters fullscreen, reusing the frame built and sized on first entry; null
	 * exits fullscreen and moves the GUI back into this window.
	 */
	public static void toggleFullscreen(final GLFrame frame)
	{
		boolean isVisible;
		if(frame.displayMode != null)
		{
			if(frame.fullscrenFrame == null) {
				frame.fullscrenFrame = new JFrame();
				frame.fullscrenFrame.setUndecorated(true);
				frame.fullscrenFrame.setSize(frame.displayMode.width, frame.displayMode.height);
				frame.fullscrenFrame.setContentPane(frame.gui);
				frame.fullscrenFrame.setResizable(false);
			}
			AwtInterface.enterFullscreen(frame.fullscrenFrame, frame.displayMode);
			frame.fullscrenFrame.setVisible(true);
			frame.fullscrenFrame.validate();
			frame.getGLPanel().requestFocus();
		}
		else {
			AwtInterface.exitFullscreen();
			if(frame.fullscrenFrame != null)
			{
				// The window is hidden while the GUI moves back and is then returned to its
				// earlier visibility.
				isVisible = frame.isVisible();
				frame.setVisible(false);
				frame.setContentPane(frame.gui);
				frame.validate();
				frame.fullscrenFrame.dispose();
				frame.fullscrenFrame = null;
				frame.setVisible(isVisible);
			}
		}
	}

}

/*
 * Static helpers that connect the library to AWT. A lazily created Robot moves the mouse, and the
 * cached system clipboard serves copy and paste. The unwrap methods wrap library listeners in AWT
 * listeners that rebuild each AWT event as a library event tagged with the given IComponent. Every
 * wrapper's equals also matches the library listener it wraps, so a caller can find the AWT
 * registration again from the library listener alone. enterFullscreen and exitFullscreen share the
 * saved display mode and are synchronized on the class.
 */
package daldador.util.awt;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;
import java.rmi.Remote;

import daldador.io.log.Log;
import daldador.scene.IComponent;

public class AwtInterface
{
	private AwtInterface() {}
	
	private static Robot robot = null;
	/**
	 * Creation failures, such as in a headless environment, are logged and leave the field null,
	 * so the next call tries again; callers must handle a null result.
	 */
	private static Robot getRobot() {
		if(robot == null) {
			try {
				robot = new Robot();
			} catch (Exception e) {
				robot = null;
				Log.printStack(e);
			}
		}
		return robot;
	}
	/**
	 * Returns false without moving the pointer when no Robot could be created.
	 */
	public static boolean mouseMove(int x, int y) {
		boolean valid = (robot = AwtInterface.getRobot()) != null;
		if(valid)
			robot.mouseMove(x, y);
		return valid;
	}

	private static Clipboard clipboard = null;
    private static Clipboard getClipboard() {
    	if(clipboard == null) {
    		clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    	}
    	return clipboard;
    }
	/**
	 * The Transferable keeps a reference to the object and builds the data only when a reader
	 * requests it, so the string form is the object's toString at paste time.
	 */
	public static void copy(Object content) {
		Clipboard clipboard = AwtInterface.getClipboard();
		final Object object = content;
        clipboard.setContents(
        	new Transferable() {
        		// Offered in this order: the object as Object, as Remote, and as a String.
        		private DataFlavor[] flavors = new DataFlavor[] {new DataFlavor(Object.class, null), new DataFlavor(Remote.class, null), DataFlavor.stringFlavor};
        			        			
		        public boolean isDataFlavorSupported(DataFlavor flavor) {
		            for(DataFlavor df : this.flavors) {
		            	if(df.equals(flavor))
		            		return true;
		            }
		            return false;
		        }
		        public DataFlavor[] getTransferDataFlavors() {
		            return this.flavors;
		        }
		        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		            // All three offered flavors share the serialized-object MIME type, so this
		            // check accepts each of them and the representation class picks the result:
		            // the String flavor gets toString, the others get the object itself; any other
		            // type yields null.
		            String mt = flavor.getPrimaryType()+"/"+flavor.getSubType();
		            if(mt.equals("application/x-java-serialized-object")) {
		            	if(String.class.isAssignableFrom(flavor.getRepresentationClass()))
		            		return object.toString();
		            	else if(Remote.class.isAssignableFrom(flavor.getRepresentationClass()) && object instanceof Remote)
		            		return object;
		            	else
		            		return object;
		            }
		            return null;
		        }
		        
			}, 
			new ClipboardOwner() {
			    // Nothing happens when another owner replaces these contents.
			    public void lostOwnership(Clipboard clip, Transferable trans) {}
			}
		);
	}
	/**
	 * Tries the Object, Remote and String flavors in turn, moving on whenever one throws, and
	 * returns null when all three fail.
	 */
	public static Object paste() {
		Clipboard clipboard = AwtInterface.getClipboard();
		try {
			return clipboard.getData(new DataFlavor(Object.class, null));
		} catch(Exception e1) {
			try {
				return clipboard.getData(new DataFlavor(Remote.class, null));
			} catch(Exception e2) {
				try {
					return clipboard.getData(DataFlavor.stringFlavor);
				} catch(Exception e3) {
					return null;
				}
			}
		}
	}

	/********
	 * KEY LISTENER
	 *******/
	public static java.awt.event.KeyListener unwrapKeyListener(final IComponent comp, final daldador.io.event.KeyListener listener) {
		// AWT key events become library key events carrying comp, the event ID, timestamp,
		// extended modifiers, key code and key char.
		java.awt.event.KeyListener l = new java.awt.event.KeyListener() {
			public void keyTyped(KeyEvent e) {
				listener.keyTyped(toLibraryEvent(e));
			}
			public void keyReleased(KeyEvent e) {
				listener.keyReleased(toLibraryEvent(e));
			}
			public void keyPressed(KeyEvent e) {
				listener.keyPressed(toLibraryEvent(e));
			}
			private daldador.io.event.KeyEvent toLibraryEvent(KeyEvent e) {
				return new daldador.io.event.KeyEvent(comp, e.getID(), e.getWhen(), e.getModifiersEx(), e.getKeyCode(), e.getKeyChar());
			}
			// ComponentWrapper's remove methods rely on this match to find the adapter among the
			// component's AWT listeners; the mouse, motion, wheel and focus adapters below do the
			// same.
			@Override
			public boolean equals(Object other) {
				return other == listener || other == this;
			}
		};
		return l;
	}
	
	/********
	 * MOUSE LISTENER
	 *******/
	public static java.awt.event.MouseListener unwrapMouseListener(final IComponent comp, final daldador.io.event.MouseListener listener) {
		// Each mouse callback passes on the position relative to the source component, click
		// count, popup flag and button.
		java.awt.event.MouseListener l = new java.awt.event.MouseListener() {
			public void mouseReleased(MouseEvent e) {
				listener.mouseReleased(toLibraryEvent(e));
			}
			public void mousePressed(MouseEvent e) {
				listener.mousePressed(toLibraryEvent(e));
			}
			public void mouseExited(MouseEvent e) {
				listener.mouseExited(toLibraryEvent(e));
			}
			public void mouseEntered(MouseEvent e) {
				listener.mouseEntered(toLibraryEvent(e));
			}
			public void mouseClicked(MouseEvent e) {
				listener.mouseClicked(toLibraryEvent(e));
			}
			private daldador.io.event.MouseEvent toLibraryEvent(MouseEvent e) {
				return new daldador.io.event.MouseEvent(comp, e.getID(), e.getWhen(), e.getModifiersEx(), e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
			}
			@Override
			public boolean equals(Object other) {
				return other == listener || other == this;
			}
		};
		return l;
	}
	
	
	/********
	 * MOUSE_MOTION LISTENER
	 *******/
	public static java.awt.event.MouseMotionListener unwrapMouseMotionListener(final IComponent comp, final daldador.io.event.MouseMotionListener listener) {
		// Motion events are converted into the same library MouseEvent type as button events.
		java.awt.event.MouseMotionListener l = new java.awt.event.MouseMotionListener() {
			public void mouseMoved(MouseEvent e) {
				listener.mouseMoved(toLibraryEvent(e));
			}
			public void mouseDragged(MouseEvent e) {
				listener.mouseDragged(toLibraryEvent(e));
			}
			private daldador.io.event.MouseEvent toLibraryEvent(MouseEvent e) {
				return new daldador.io.event.MouseEvent(comp, e.getID(), e.getWhen(), e.getModifiersEx(), e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
			}
			@Override
			public boolean equals(Object other) {
				return other == listener || other == this;
			}
		};
		return l;
	}
	
	
	/********
	 * MOUSE_WHEEL LISTENER
	 *******/
	public static java.awt.event.MouseWheelListener unwrapMouseWheelListener(final IComponent comp, final daldador.io.event.MouseWheelListener listener) {
		java.awt.event.MouseWheelListener l = new java.awt.event.MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Adds scroll type, scroll amount and wheel rotation to the mouse fields.
				listener.mouseWheelMoved(
					new daldador.io.event.MouseWheelEvent(comp, e.getID(), e.getWhen(), e.getModifiersEx(), e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton(), e.getScrollType(), e.getScrollAmount(), e.getWheelRotation())
				);
			}
			@Override
			public boolean equals(Object other) {
				return other == listener || other == this;
			}
		};
		return l;
	}
	
	
	/********
	 * FOCUS LISTENER
	 *******/
	public static java.awt.event.FocusListener unwrapFocusListener(final IComponent comp, final daldador.io.event.FocusListener listener) {
		java.awt.event.FocusListener l = new java.awt.event.FocusListener() {
			public void focusLost(FocusEvent e) {
				listener.focusLost(toLibraryEvent(e));
			}
			public void focusGained(FocusEvent e) {
				listener.focusGained(toLibraryEvent(e));
			}
			private daldador.io.event.FocusEvent toLibraryEvent(FocusEvent e) {
				// Only the component and event ID are carried over.
				return new daldador.io.event.FocusEvent(comp, e.getID());
			}
			@Override
			public boolean equals(Object other) {
				return other == listener || other == this;
			}
		};
		return l;
	}
	
	
	/********
	 * MISC
	 *******/
	public static boolean isPopupTrigger(MouseEvent e) {
		// Decides by its own rule, a single right-button click with neither Alt nor Control held,
		// instead of asking the event's platform-dependent isPopupTrigger.
		return (e.getButton() == MouseEvent.BUTTON3 
			&& e.getClickCount() == 1 
			&& !e.isAltDown() 
			&& !e.isControlDown()
		);
	}
	
	
	
	/********
	 * FULLSCREEN
	 *******/
	private static DisplayMode previousDisplayMode;
	
	/**
	 * Enables full screen mode using specified display mode
	 */
	public static synchronized void enterFullscreen(Window window, daldador.scene.DisplayMode mode) {
		// Converts the library mode field by field; if the device does not support this exact
		// mode, setDisplayMode throws and the error is only logged.
		DisplayMode dm = new DisplayMode(mode.width, mode.height, mode.bitDepth, mode.refreshRate);
		try {
			GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice(); 
			// Saved before anything changes so exitFullscreen can restore it. A second call
			// without exitFullscreen keeps the mode saved by the first call.
			if(AwtInterface.previousDisplayMode == null)
				AwtInterface.previousDisplayMode = device.getDisplayMode();
			// Full screen is entered first because display changes are generally only allowed
			// while a window holds full-screen mode; if setDisplayMode then fails, the window
			// stays full screen in the current mode.
			device.setFullScreenWindow(window);
			device.setDisplayMode(dm);
		} catch(Exception e) {
			Log.printStack(e);
		}
	}
	
	/**
	 * Exits the full screen mode after enterFullscreen is called
	 * and restores the previous display mode
	 */
	public static synchronized void exitFullscreen() {
		try {
			GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			// Clears the saved mode and restores it while still full screen, so that repeat calls
			// only leave full screen.
			try {
				if(AwtInterface.previousDisplayMode != null) {
					DisplayMode dm = AwtInterface.previousDisplayMode;
					AwtInterface.previousDisplayMode = null;
					device.setDisplayMode(dm);
				}
			} finally {
				// Runs even when restoring the mode throws, so the window is released from full
				// screen before the error is logged.
				device.setFullScreenWindow(null);
			}
		} catch(Exception e) {
			Log.printStack(e);
		}
	}
	

}

/*
 * Adapts an AWT Component to the library's IComponent. Each listener kind is tracked twice: the
 * library listener in a list here, and an adapter from AwtInterface registered on the component.
 * The list blocks duplicate registration, and the adapter's equals lets remove find the matching
 * AWT listener. Location and size are returned in objects owned by the wrapper and overwritten on
 * every call, and equality and hashing follow the wrapped component.
 */
package daldador.util.awt;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.SwingUtilities;

import daldador.io.event.FocusListener;
import daldador.io.event.KeyListener;
import daldador.io.event.MouseListener;
import daldador.io.event.MouseMotionListener;
import daldador.io.event.MouseWheelListener;
import daldador.math.Point;
import daldador.math.Size;
import daldador.scene.IComponent;
import daldador.util.FastVector;

public class ComponentWrapper implements IComponent
{
	private final Component component;

	private final FastVector<KeyListener> keyListeners;
	private final FastVector<MouseListener> mouseListeners;
	private final FastVector<MouseMotionListener> mouseMotionListeners;
	private final FastVector<MouseWheelListener> mouseWheelListeners;
	private final FastVector<FocusListener> focusListeners;
	
	/**
	 * Two wrappers built around the same component are equal and hash alike, but each keeps its
	 * own listener lists and registers its own adapters.
	 */
	public ComponentWrapper(Component component) {
		this.component = component;

        this.location = new Point();
        this.size = new Size();

		this.keyListeners = new FastVector<KeyListener>();
		this.mouseListeners = new FastVector<MouseListener>();
		this.mouseMotionListeners = new FastVector<MouseMotionListener>();
		this.mouseWheelListeners = new FastVector<MouseWheelListener>();
		this.focusListeners = new FastVector<FocusListener>();
	}

	@Override
	public final int hashCode() {
		return this.component.hashCode();
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		
		if (obj != null && this.getClass() == obj.getClass())
		{
			final ComponentWrapper other = (ComponentWrapper) obj;
			
			return this.component.equals(other.component);
		}
		
		return false;
	}

	public final Component getAwtComponent() {
		return this.component;
	}
	
	/**
	 * Skips listeners already in the list, so through this wrapper one library listener maps to
	 * one AWT adapter on the component.
	 */
	public final void addFocusListener(FocusListener listener) {
		if(this.focusListeners.contains(listener))
			return;

		this.focusListeners.add(listener);
		this.component.addFocusListener(AwtInterface.unwrapFocusListener(this, listener));
	}
	/**
	 * Scans the AWT listeners for the first one whose equals matches the library listener, as the
	 * AwtInterface adapters do, and unregisters only that one; if none matches, only the list
	 * entry is removed.
	 */
	public final void removeFocusListener(FocusListener listener) {
		this.focusListeners.remove(listener);
		for(java.awt.event.FocusListener l : this.component.getFocusListeners()) {
			if(l.equals(listener)) {
				this.component.removeFocusListener(l);
				return; 
			}
		}
	}
	/**
	 * Returns the internal list itself, so it reflects later adds and removes.
	 */
	public final Iterable<FocusListener> getFocusListeners() {
		return this.focusListeners;
	}
		
	
	public final void addKeyListener(KeyListener listener) {
		if(this.keyListeners.contains(listener))
			return;

		this.keyListeners.add(listener);
		this.component.addKeyListener(AwtInterface.unwrapKeyListener(this, listener));
	}
	public final void removeKeyListener(KeyListener listener) {
		this.keyListeners.remove(listener);
		for(java.awt.event.KeyListener l : this.component.getKeyListeners()) {
			if(l.equals(listener)) {
				component.removeKeyListener(l);
				return; 
			}
		}
	}
	public final Iterable<KeyListener> getKeyListeners() {
		return this.keyListeners;
	}
		
	
	public final void addMouseListener(MouseListener listener) {
		if(this.mouseListeners.contains(listener))
			return;

		this.mouseListeners.add(listener);
		this.component.addMouseListener(AwtInterface.unwrapMouseListener(this, listener));
	}
	public final void removeMouseListener(MouseListener listener) {
		this.mouseListeners.remove(listener);
		for(java.awt.event.MouseListener l : this.component.getMouseListeners()) {
			if(l.equals(listener)) {
				component.removeMouseListener(l);
				return; 
			}
		}
	}
	public final Iterable<MouseListener> getMouseListeners() {
		return this.mouseListeners;
	}
		
	
	public final void addMouseMotionListener(MouseMotionListener listener) {
		if(this.mouseMotionListeners.contains(listener))
			return;

		this.mouseMotionListeners.add(listener);
		this.component.addMouseMotionListener(AwtInterface.unwrapMouseMotionListener(this, listener));
	}
	public final void removeMouseMotionListener(MouseMotionListener listener) {
		this.mouseMotionListeners.remove(listener);
		for(java.awt.event.MouseMotionListener l : this.component.getMouseMotionListeners()) {
			if(l.equals(listener)) {
				component.removeMouseMotionListener(l);
				return; 
			}
		}
	}
	public final Iterable<MouseMotionListener> getMouseMotionListeners() {
		return this.mouseMotionListeners;
	}
		
	
	public final void addMouseWheelListener(MouseWheelListener listener) {
		if(this.mouseWheelListeners.contains(listener))
			return;

		this.mouseWheelListeners.add(listener);
		this.component.addMouseWheelListener(AwtInterface.unwrapMouseWheelListener(this, listener));
	}
	public final void removeMouseWheelListener(MouseWheelListener listener) {
		this.mouseWheelListeners.remove(listener);
		for(java.awt.event.MouseWheelListener l : this.component.getMouseWheelListeners()) {
			if(l.equals(listener)) {
				component.removeMouseWheelListener(l);
				return; 
			}
		}
	}
	public final Iterable<MouseWheelListener> getMouseWheelListeners() {
		return this.mouseWheelListeners;
	}
		
	
	/**
	 * Only queues the request on the event dispatch thread, so focus has not moved yet when this
	 * returns.
	 */
	public final void requestFocus() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				component.requestFocus();
			}
		});
	}

    /**
     * Reused by every getLocation call; a caller keeping the returned Point sees it change on the
     * next call.
     */
    private final Point location;
    @Override
    public Point getLocation() {
    	// Screen coordinates, not relative to the parent; AWT throws
    	// IllegalComponentStateException if the component is not showing on screen.
    	java.awt.Point p = this.component.getLocationOnScreen();
    	this.location.set(p.x, p.y);
        return this.location;
    }

    private final Size size;
    @Override
    public Size getSize() {
    	// Reads the current width and height into the shared Size each time, so the result
    	// reflects resizes made by layout.
    	this.size.set(this.component.getWidth(), this.component.getHeight());
        return this.size;
    }
    @Override
    public void setSize(int width, int height) {
    	// Setting the preferred size as well keeps layout managers that honour it from resizing
    	// the component back on the next layout.
    	Dimension d = new Dimension(width, height);
        this.component.setSize(d);
        this.component.setPreferredSize(d);
    }

}

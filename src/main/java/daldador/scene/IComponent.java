/*
 * Abstraction of an input-capable display component: listener registration per event kind, size
 * and location, focus requests, and access to the underlying toolkit object. Scene attaches its
 * input handler through it, and SceneView's picking handler attaches and detaches mouse, motion
 * and focus listeners on demand.
 */
package daldador.scene;

import daldador.io.event.FocusListener;
import daldador.io.event.KeyListener;
import daldador.io.event.MouseListener;
import daldador.io.event.MouseMotionListener;
import daldador.io.event.MouseWheelListener;
import daldador.math.Point;
import daldador.math.Size;

public interface IComponent {
	public abstract void addKeyListener(KeyListener keyListener);
	public abstract void removeKeyListener(KeyListener keyListener);
	public abstract Iterable<KeyListener> getKeyListeners();

	public abstract void addMouseListener(MouseListener mouseListener);
	public abstract void removeMouseListener(MouseListener mouseListener);
	public abstract Iterable<MouseListener> getMouseListeners();

	public abstract void addMouseMotionListener(MouseMotionListener mouseMotionListener);
	public abstract void removeMouseMotionListener(MouseMotionListener mouseMotionListener);
	public abstract Iterable<MouseMotionListener> getMouseMotionListeners();

	public abstract void addMouseWheelListener(MouseWheelListener mouseWheelListener);
	public abstract void removeMouseWheelListener(MouseWheelListener mouself);
	public abstract Iterable<MouseWheelListener> getMouseWheelListeners();

	public abstract void addFocusListener(FocusListener focusListener);
	public abstract void removeFocusListener(FocusListener focusListener);
	public abstract Iterable<FocusListener> getFocusListeners();

	/**
	 * Size is set from two ints but read back as a Size; picking reads its height to flip y.
	 */
	public abstract void setSize(int width, int height);
	public abstract Point getLocation();
	public abstract Size getSize();

	public abstract void requestFocus();

	/**
	 * Returned as Object, so callers must cast it to the toolkit type they expect.
	 */
	public abstract Object getAwtComponent();
}

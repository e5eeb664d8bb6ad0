/*
 * Each add checks the local list, then registers a new adapter on the window that holds the
 * original listener in a public field. Each remove drops the listener from the list, then scans
 * the window's listeners for an adapter of the matching kind whose field is the same object.
 * Motion and wheel adapters are registered as NEWT mouse listeners, because NEWT sends every mouse
 * event through one listener interface. Size and location are read from the window on each call.
 * Focus listeners are accepted and ignored.
 */
package app.render;

import com.jogamp.newt.opengl.GLWindow;

import java.awt.Component;

import daldador.io.event.FocusListener;
import daldador.io.event.KeyListener;
import daldador.io.event.MouseListener;
import daldador.io.event.MouseMotionListener;
import daldador.io.event.MouseWheelListener;
import daldador.math.Point;
import daldador.math.Size;
import daldador.scene.IComponent;
import daldador.util.FastVector;
import daldador.util.IterableEmpty;

/**
 * Adapts a NEWT GLWindow to IComponent. Each daldador listener is wrapped in its own adapter on
 * the window. The local lists keep the originals to refuse duplicates and to answer the getters.
 */
public final class NewtComponent
        implements IComponent {

    private final GLWindow window;
    private final Component awtComponent;

    /**
     * The contains check in the add methods uses these lists, so an adapter is created only for a
     * listener not already in the list.
     */
    private final FastVector<KeyListener> keyListeners;
    private final FastVector<MouseListener> mouseListeners;
    private final FastVector<MouseMotionListener> mouseMotionListeners;
    private final FastVector<MouseWheelListener> mouseWheelListeners;

    public NewtComponent(GLWindow window, Component awtComponent) {
        this.window = window;
        this.awtComponent = awtComponent;
        this.keyListeners = new FastVector();
        this.mouseListeners = new FastVector();
        this.mouseMotionListeners = new FastVector();
        this.mouseWheelListeners = new FastVector();
    }

    @Override
    public final Point getLocation() {
        // A new Point is built on each call from the window's current position.
        return new Point(this.window.getX(), this.window.getY());
    }

    @Override
    public final Size getSize() {
        return new Size(this.window.getWidth(), this.window.getHeight());
    }

    @Override
    public final void setSize(int widht, int height) {
        this.window.setSize(widht, height);
    }

    @Override
    public final void addKeyListener(daldador.io.event.KeyListener keyListener) {
        // A repeated add is ignored, so the window holds at most one adapter per listener and one
        // remove takes it off.
        if (!this.keyListeners.contains(keyListener)) {
            this.keyListeners.add(keyListener);
            this.window.addKeyListener(new NewtKeyAdapter(keyListener, this));
        }
    }

    @Override
    public final void removeKeyListener(daldador.io.event.KeyListener listener) {
        // The match is by identity on the adapter's listener field; window listeners of other
        // classes are skipped, and removing a listener that was never added changes nothing.
        this.keyListeners.remove(listener);
        for (com.jogamp.newt.event.KeyListener kl : this.window.getKeyListeners()) {
            if (!(kl instanceof NewtKeyAdapter))
                continue;

            NewtKeyAdapter ok = (NewtKeyAdapter) kl;
            if (ok.listener == listener) {
                this.window.removeKeyListener(kl);
                break;
            }
        }
    }

    @Override
    public final Iterable<daldador.io.event.KeyListener> getKeyListeners() {
        // The internal list itself is returned, so later adds and removes show up in it.
        return this.keyListeners;
    }

    @Override
    public final void addMouseListener(daldador.io.event.MouseListener mouseListener) {
        if (!this.mouseListeners.contains(mouseListener)) {
            this.mouseListeners.add(mouseListener);
            this.window.addMouseListener(new NewtMouseAdapter(mouseListener, this));
        }
    }

    @Override
    public final void removeMouseListener(daldador.io.event.MouseListener listener) {
        this.mouseListeners.remove(listener);
        // The window's mouse listeners also include motion and wheel adapters, and the instanceof
        // check leaves them in place.
        for (com.jogamp.newt.event.MouseListener kl : this.window.getMouseListeners()) {
            if (!(kl instanceof NewtMouseAdapter))
                continue;

            NewtMouseAdapter ok = (NewtMouseAdapter) kl;
            if (ok.listener == listener) {
                this.window.removeMouseListener(kl);
                return;
            }
        }
    }

    @Override
    public final Iterable<daldador.io.event.MouseListener> getMouseListeners() {
        return this.mouseListeners;
    }

    @Override
    public final void addMouseMotionListener(daldador.io.event.MouseMotionListener mouseListener) {
        if (!this.mouseMotionListeners.contains(mouseListener)) {
            this.mouseMotionListeners.add(mouseListener);
            // A NEWT mouse listener is used because NEWT delivers moved and dragged events through
            // that interface; the adapter ignores the other callbacks.
            this.window.addMouseListener(new NewtMouseMotionAdapter(mouseListener, this));
        }
    }

    @Override
    public final void removeMouseMotionListener(daldador.io.event.MouseMotionListener listener) {
        this.mouseMotionListeners.remove(listener);
        for (com.jogamp.newt.event.MouseListener kl : this.window.getMouseListeners()) {
            if (!(kl instanceof NewtMouseMotionAdapter))
                continue;

            NewtMouseMotionAdapter ok = (NewtMouseMotionAdapter) kl;
            if (ok.listener == listener) {
                this.window.removeMouseListener(kl);
                return;
            }
        }
    }

    @Override
    public final Iterable<daldador.io.event.MouseMotionListener> getMouseMotionListeners() {
        return this.mouseMotionListeners;
    }

    @Override
    public final void addMouseWheelListener(daldador.io.event.MouseWheelListener mouseListener) {
        if (!this.mouseWheelListeners.contains(mouseListener)) {
            this.mouseWheelListeners.add(mouseListener);
            this.window.addMouseListener(new NewtMouseWheelAdapter(mouseListener, this));
        }
    }

    @Override
    public final void removeMouseWheelListener(daldador.io.event.MouseWheelListener listener) {
        this.mouseWheelListeners.remove(listener);
        for (com.jogamp.newt.event.MouseListener kl : this.window.getMouseListeners()) {
            if (!(kl instanceof NewtMouseWheelAdapter))
                continue;

            NewtMouseWheelAdapter ok = (NewtMouseWheelAdapter) kl;
            if (ok.listener == listener) {
                this.window.removeMouseListener(kl);
                return;
            }
        }
    }

    @Override
    public final Iterable<daldador.io.event.MouseWheelListener> getMouseWheelListeners() {
        return this.mouseWheelListeners;
    }

    @Override
    public final void addFocusListener(FocusListener focusListener) {
    }

    @Override
    public final void removeFocusListener(FocusListener focusListener) {
    }

    @Override
    public final Iterable<FocusListener> getFocusListeners() {
        return new IterableEmpty();
    }

    @Override
    public final void requestFocus() {
        this.window.requestFocus();
    }

    @Override
    public final Object getAwtComponent() {
        // Returns the object given to the constructor, whatever it was.
        return this.awtComponent;
    }
}

package app.render;

import com.jogamp.newt.event.MouseEvent;
import com.jogamp.newt.event.MouseListener;

import daldador.io.event.MouseMotionListener;
import daldador.scene.IComponent;

/**
 * Registered as a NEWT mouse listener but forwards only drag and move callbacks to a daldador
 * motion listener. The other callbacks are left empty, because clicks and wheel movement go to
 * their own adapters. Event conversion matches NewtMouseAdapter and uses the NewtKeyAdapter
 * helpers.
 */
final class NewtMouseMotionAdapter implements MouseListener {

    private final IComponent component;
    /**
     * Public so NewtComponent can find and remove this adapter by comparing it with the listener
     * it was given.
     */
    public final MouseMotionListener listener;

    NewtMouseMotionAdapter(MouseMotionListener listener, IComponent component) {
        this.component = component;
        this.listener = listener;
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
    }

    @Override
    public final void mouseExited(MouseEvent e) {
    }

    @Override
    public final void mousePressed(MouseEvent e) {
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
    }

    @Override
    public final void mouseWheelMoved(MouseEvent e) {
    }

    @Override
    public final void mouseDragged(MouseEvent e) {
        // The converted type is the AWT-style dragged id from the shared mapping, so the listener
        // can tell drags from moves by the event as well as by the callback.
        listener.mouseDragged(convert(e));
    }

    @Override
    public final void mouseMoved(MouseEvent e) {
        listener.mouseMoved(convert(e));
    }

    /**
     * Position, click count and button come straight from the NEWT event; the modifiers include
     * any mouse buttons held during the drag.
     */
    private daldador.io.event.MouseEvent convert(MouseEvent e) {
        int type = NewtKeyAdapter.toEventType(e.getEventType());
        int mod = NewtKeyAdapter.toModifiers(e);

        return new daldador.io.event.MouseEvent(
                this.component,
                type,
                e.getWhen(),
                mod,
                e.getX(),
                e.getY(),
                e.getClickCount(),
                false,
                e.getButton());
    }
}

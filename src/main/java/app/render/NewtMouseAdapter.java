package app.render;

import com.jogamp.newt.event.MouseEvent;
import com.jogamp.newt.event.MouseListener;

import daldador.scene.IComponent;

/**
 * Forwards NEWT click, enter, exit, press and release callbacks to a daldador mouse listener.
 * Drag, move and wheel callbacks do nothing here, because NewtComponent registers separate
 * adapters for those listener kinds.
 */
final class NewtMouseAdapter implements MouseListener {

    private final IComponent component;
    /**
     * Public so NewtComponent can match this adapter to the listener by identity when removing it.
     */
    public final daldador.io.event.MouseListener listener;

    NewtMouseAdapter(daldador.io.event.MouseListener listener, IComponent component) {
        this.component = component;
        this.listener = listener;
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        this.listener.mouseClicked(convert(e));
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
        this.listener.mouseEntered(convert(e));
    }

    @Override
    public final void mouseExited(MouseEvent e) {
        this.listener.mouseExited(convert(e));
    }

    @Override
    public final void mousePressed(MouseEvent e) {
        this.listener.mousePressed(convert(e));
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        this.listener.mouseReleased(convert(e));
    }

    @Override
    public final void mouseDragged(MouseEvent e) {
    }

    @Override
    public final void mouseMoved(MouseEvent e) {
    }

    @Override
    public final void mouseWheelMoved(MouseEvent e) {
    }

    /**
     * Type and modifiers come from the shared helpers in NewtKeyAdapter; the position, click count
     * and button are copied from the NEWT event.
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

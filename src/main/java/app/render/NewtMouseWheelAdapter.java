package app.render;

import com.jogamp.newt.event.MouseEvent;
import com.jogamp.newt.event.MouseListener;

import daldador.io.event.MouseWheelEvent;
import daldador.io.event.MouseWheelListener;
import daldador.scene.IComponent;

/**
 * Registered as a NEWT mouse listener, it forwards only wheel movement to a daldador wheel
 * listener and ignores all other mouse callbacks. Conversion uses the shared NewtKeyAdapter
 * helpers and adds the wheel amount.
 */
final class NewtMouseWheelAdapter implements MouseListener {

    private final IComponent component;
    /**
     * Public so NewtComponent can match the adapter to the listener by identity when removing it.
     */
    public final MouseWheelListener listener;

    NewtMouseWheelAdapter(MouseWheelListener listener, IComponent component) {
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
    public final void mouseDragged(MouseEvent e) {
    }

    @Override
    public final void mouseMoved(MouseEvent e) {
    }

    /**
     * This still implements the NEWT interface method even without the annotation, so NEWT calls
     * it for wheel events.
     */
    public final void mouseWheelMoved(MouseEvent e) {
        this.listener.mouseWheelMoved(convert(e));
    }

    private MouseWheelEvent convert(MouseEvent e) {
        int type = NewtKeyAdapter.toEventType(e.getEventType());
        int mod = NewtKeyAdapter.toModifiers(e);

        return new MouseWheelEvent(
                this.component,
                type,
                e.getWhen(),
                mod,
                e.getX(),
                e.getY(),
                e.getClickCount(),
                false,
                e.getButton(),
                0,
                0,
                -e.getWheelRotation());
    }
}

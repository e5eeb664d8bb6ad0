/*
 * Each NEWT key callback builds a daldador key event with the owning component as source and
 * passes it to the listener of the same name. The two static helpers turn NEWT event types and
 * modifier state into AWT-style ids and flags. The mouse, motion and wheel adapters call the same
 * helpers.
 */
package app.render;

import com.jogamp.newt.event.InputEvent;
import com.jogamp.newt.event.KeyEvent;
import com.jogamp.newt.event.KeyListener;
import com.jogamp.newt.event.MouseEvent;

import daldador.scene.IComponent;

/**
 * Forwards NEWT key events to a daldador key listener, with the owning component as the event
 * source.
 */
final class NewtKeyAdapter implements KeyListener {

    private final IComponent component;
    /**
     * Public so NewtComponent can find this adapter by listener identity when it removes a
     * listener.
     */
    public final daldador.io.event.KeyListener listener;

    NewtKeyAdapter(daldador.io.event.KeyListener listener, IComponent component) {
        this.component = component;
        this.listener = listener;
    }

    @Override
    public final void keyPressed(KeyEvent event) {
        listener.keyPressed(convert(event));
    }

    @Override
    public final void keyReleased(KeyEvent event) {
        listener.keyReleased(convert(event));
    }

    @Override
    public final void keyTyped(KeyEvent event) {
        listener.keyTyped(convert(event));
    }

    private daldador.io.event.KeyEvent convert(KeyEvent e) {
        // The timestamp, key code and key character are passed through without change; only the
        // type and the modifiers are converted.
        int type = toEventType(e.getEventType());
        int mod = toModifiers(e);

        return new daldador.io.event.KeyEvent(
                component,
                type,
                e.getWhen(),
                mod,
                e.getKeyCode(),
                e.getKeyChar());
    }

    // Maps NEWT event type ids to AWT-style event ids
    protected static int toEventType(int type) {
        // One switch covers both mouse and key types because the mouse adapters call it too; key
        // typed, pressed and released map to 400, 401 and 402, and any type not listed gives 0.
        switch (type) {
            case MouseEvent.EVENT_MOUSE_PRESSED:
                return daldador.io.event.MouseEvent.MOUSE_PRESSED;
            case MouseEvent.EVENT_MOUSE_RELEASED:
                return daldador.io.event.MouseEvent.MOUSE_RELEASED;
            case MouseEvent.EVENT_MOUSE_MOVED:
                return daldador.io.event.MouseEvent.MOUSE_MOVED;
            case MouseEvent.EVENT_MOUSE_CLICKED:
                return daldador.io.event.MouseEvent.MOUSE_CLICKED;
            case MouseEvent.EVENT_MOUSE_DRAGGED:
                return daldador.io.event.MouseEvent.MOUSE_DRAGGED;
            case MouseEvent.EVENT_MOUSE_WHEEL_MOVED:
                return daldador.io.event.MouseWheelEvent.MOUSE_WHEEL;
            case KeyEvent.EVENT_KEY_TYPED:
                return 400;
            case KeyEvent.EVENT_KEY_PRESSED:
                return 401;
            case KeyEvent.EVENT_KEY_RELEASED:
                return 402;
            case MouseEvent.EVENT_MOUSE_EXITED:
                return daldador.io.event.MouseEvent.MOUSE_EXITED;
            case MouseEvent.EVENT_MOUSE_ENTERED:
                return daldador.io.event.MouseEvent.MOUSE_ENTERED;
        }

        return 0;
    }

    // Builds AWT-style extended modifier flags
    protected static int toModifiers(InputEvent event) {
        // The flags are ORed together; for example Shift and Ctrl with button 1 held give 64 | 128
        // | 1024 = 1216. Button state comes from the InputEvent, so key events can carry button
        // bits too.
        int mods = event.isAltDown() ? 512 : 0;
        if (event.isAltGraphDown())
            mods |= 8192;
        if (event.isControlDown())
            mods |= 128;
        if (event.isMetaDown())
            mods |= 256;
        if (event.isShiftDown())
            mods |= 64;
        if (event.isButtonDown(com.jogamp.newt.event.MouseEvent.BUTTON1))
            mods |= 1024;
        if (event.isButtonDown(com.jogamp.newt.event.MouseEvent.BUTTON2))
            mods |= 2048;
        if (event.isButtonDown(com.jogamp.newt.event.MouseEvent.BUTTON3))
            mods |= 4096;
        return mods;
    }
}

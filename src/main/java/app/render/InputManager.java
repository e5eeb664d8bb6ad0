/*
 * Turns LWJGL keyboard and mouse input into key, mouse, motion and wheel events for the listeners
 * registered on one component. poll is meant to be called repeatedly. Each call drains the LWJGL
 * event queues, updates the held-key and held-button state, and builds extra events that LWJGL
 * does not deliver directly: typed keys, single and double clicks, whole wheel notches, pointer
 * moves while the pointer is not grabbed, and timed key repeats. Every event goes through
 * dispatch, which picks the listener method from the event's class and ID. State carried between
 * polls includes press positions, the double-click deadline, the leftover wheel amount and the
 * last pointer position.
 */
package app.render;

import java.util.Arrays;

import daldador.io.event.InputEvent;
import daldador.io.event.KeyEvent;
import daldador.io.event.KeyListener;
import daldador.io.event.MouseEvent;
import daldador.io.event.MouseListener;
import daldador.io.event.MouseMotionListener;
import daldador.io.event.MouseWheelEvent;
import daldador.io.event.MouseWheelListener;
import daldador.math.MathFunc;
import daldador.scene.IComponent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

/**
 * Not thread-aware: all state is plain fields, changed only inside poll.
 */
public final class InputManager
{

    /**
     * Receives every event as its source, provides the listener lists, and supplies the height
     * used to flip y coordinates.
     */
    private final IComponent component;
    /**
     * Character recorded at each key's press, reused when repeat events are generated for that
     * key.
     */
    private char[]    keyChars;
    private boolean[] keyDown,
                      buttonDown;
    /**
     * Time after which the next repeat of a held key fires; 0 means no repeat is scheduled.
     */
    private long[]    keyReleaseTimes;
    /**
     * lastClickX and lastClickY hold the position of the last button press, or -1 when no press is
     * waiting for its release; lastClickButton is the button of the last single click.
     */
    private int       lastClickButton,
                      lastClickX, lastClickY,
                      wheelRemainder,
                      lastMouseX, lastMouseY;
    /**
     * Time by which a second release of the same button must arrive to count as a double click; 0
     * means no first click is pending.
     */
    private long      clickDeadline;
    /**
     * Indexed by LWJGL key index; indices without an entry hold 0.
     */
    private final int[] keyCodes;

    public InputManager(IComponent component)
    {
        this.component = component;

        // map LWJGL key indices to virtual key codes
        final int[] codes =
        keyCodes = new int[256];
        // codes and keyCodes name the same array, so these assignments fill the field.
        codes[1]     = 27;
        codes[2]     = 49;
        codes[3]     = 50;
        codes[4]     = 51;
        codes[5]     = 52;
        codes[6]     = 53;
        codes[7]     = 54;
        codes[8]     = 55;
        codes[9]     = 56;
        codes[10]    = 57;
        codes[11]    = 48;
        codes[12]    = 45;
        codes[13]    = 61;
        codes[14]    = 8;
        codes[15]    = 9;
        codes[16]    = 81;
        codes[17]    = 87;
        codes[18]    = 69;
        codes[19]    = 82;
        codes[20]    = 84;
        codes[21]    = 89;
        codes[22]    = 85;
        codes[23]    = 73;
        codes[24]    = 79;
        codes[25]    = 80;
        codes[26]    = 91;
        codes[27]    = 93;
        codes[28]    = 10;
        codes[29]    = 17;
        codes[30]    = 65;
        codes[31]    = 83;
        codes[32]    = 68;
        codes[33]    = 70;
        codes[34]    = 71;
        codes[35]    = 72;
        codes[36]    = 74;
        codes[37]    = 75;
        codes[38]    = 76;
        codes[39]    = 59;
        codes[42]    = 16;
        codes[43]    = 92;
        codes[44]    = 90;
        codes[45]    = 88;
        codes[46]    = 67;
        codes[47]    = 86;
        codes[48]    = 66;
        codes[49]    = 78;
        codes[50]    = 77;
        codes[51]    = 44;
        codes[52]    = 46;
        codes[53]    = 47;
        codes[54]    = 16;
        codes[55]    = 106;
        codes[56]    = 18;
        codes[57]    = 32;
        codes[58]    = 20;
        codes[59]    = 112;
        codes[60]    = 113;
        codes[61]    = 114;
        codes[62]    = 115;
        codes[63]    = 116;
        codes[64]    = 117;
        codes[65]    = 118;
        codes[66]    = 119;
        codes[67]    = 120;
        codes[68]    = 121;
        codes[69]    = 144;
        codes[70]    = 145;
        codes[71]    = 103;
        codes[72]    = 104;
        codes[73]    = 105;
        codes[74]    = 109;
        codes[75]    = 100;
        codes[76]    = 101;
        codes[77]    = 102;
        codes[78]    = 107;
        codes[79]    = 97;
        codes[80]    = 98;
        codes[81]    = 99;
        codes[82]    = 96;
        codes[83]    = 110;
        codes[87]    = 122;
        codes[88]    = 123;
        codes[141]   = 61;
        codes[144]   = 514;
        codes[145]   = 512;
        codes[146]   = 513;
        codes[147]   = 523;
        codes[156]   = 10;
        codes[157]   = 17;
        codes[179]   = 44;
        codes[181]   = 111;
        codes[184]   = 18;
        codes[197]   = 19;
        codes[199]   = 36;
        codes[200]   = 38;
        codes[201]   = 33;
        codes[203]   = 37;
        codes[205]   = 39;
        codes[207]   = 35;
        codes[208]   = 40;
        codes[209]   = 34;
        codes[210]   = 155;
        codes[211]   = 127;
        codes[219]   = 157;
        codes[220]   = 157;
    }

    /**
     * With flush set, queued events are discarded without dispatching anything; otherwise every
     * queued event is translated and the synthetic events are added.
     */
    public final void poll(final boolean flush)
    {
        // State arrays are allocated on the first poll; a null buttonDown marks that this has not
        // happened yet. The -1 positions mean that no press is pending.
        if (this.buttonDown == null)
        {
            this.keyChars        = new char[256];
            this.keyDown         = new boolean[256];
            this.keyReleaseTimes = new long[256];
            this.buttonDown      = new boolean[Mouse.getButtonCount()];

            this.lastClickX      = -1;
            this.lastClickY      = -1;
        }

        final boolean active = Display.isActive();
        // Clearing held keys and buttons when flushing or when the window is inactive stops
        // repeats and drags for keys and buttons whose release may never be seen.
        if (flush || !active)
        {
            Arrays.fill(this.keyDown, false);
            Arrays.fill(this.buttonDown, false);
        }

        if (flush)
        {
            while (Keyboard.next());
            while (Mouse.next());
        }
        else
        {
            // An expired deadline is cleared first, so a late second click starts a new single
            // click instead of completing a double click.
            if ((this.clickDeadline != 0) && (System.currentTimeMillis() > this.clickDeadline))
                this.clickDeadline = 0;

            while (Keyboard.next())
            {
                final int keyCode
                        = Keyboard.getEventKey();
                final int vk_keyCode
                        = this.keyCodes[keyCode];
                final char keyChar
                       = Keyboard.getEventCharacter();
                final char typedChar
                       = (keyChar != '\0') ? keyChar
                                           : '\uffff';

                final long when
                         = System.currentTimeMillis();

                if (Keyboard.getEventKeyState())
                {
                    this.keyChars[keyCode]        = typedChar;
                    this.keyDown[keyCode]         = true;
                    // The first automatic repeat becomes due 500 ms after the press.
                    this.keyReleaseTimes[keyCode] = when + 500;

                    dispatch(new KeyEvent(this.component,
                                          401,
                                          when,
                                          getModifiers(),
                                          vk_keyCode,
                                          typedChar));
                    // The typed event (400) always follows its pressed event (401) and is skipped
                    // for keys without a character.
                    if (typedChar != '\uffff')
                        dispatch(new KeyEvent(this.component,
                                              400,
                                              System.currentTimeMillis(),
                                              getModifiers(),
                                              vk_keyCode,
                                              typedChar));
                }
                else
                {
                    // A zero time is what keeps the repeat loop below from firing for this key
                    // after release.
                    this.keyReleaseTimes[keyCode] = 0;

                    dispatch(new KeyEvent(this.component,
                                          402,
                                          when,
                                          getModifiers(),
                                          vk_keyCode,
                                          typedChar));
                }
            }

            // Read once per poll and used to flip every y coordinate in this call.
            final int height = this.component.getSize().getHeight();

            while (Mouse.next())
            {
                final int x = Mouse.getEventX();
                // Flips y so it grows downward from the top, as LWJGL counts from the bottom; with
                // height 600 an event y of 100 becomes 500.
                final int y = height
                            - Mouse.getEventY();
                final int ev_button
                        = Mouse.getEventButton();
                // LWJGL buttons 0, 1, 2 become buttons 1, 3, 2; anything else is no button
                final int button    = ((ev_button == 1) ? 3
                                    : ((ev_button == 2) ? 2
                                    : ((ev_button == 0) ? 1
                                    : 0)));
                // A negative button index means the event changed no button, that is motion or
                // wheel; indices above 2 map to button 0 and are ignored.
                if (ev_button >= 0)
                {
                    if (button != 0)
                    {
                        final long when = System.currentTimeMillis();

                        if (Mouse.getEventButtonState())
                        {
                            // buttonDown is indexed by LWJGL button index, not by the mapped
                            // button number.
                            this.buttonDown[ev_button] = true;
                            this.lastClickX            = x;
                            this.lastClickY            = y;

                            dispatch(new MouseEvent(this.component,
                                                    MouseEvent.MOUSE_PRESSED,
                                                    when,
                                                    getModifiers(),
                                                    x, y,
                                                    1,
                                                    false,
                                                    button));
                        }
                        else
                        {
                            this.buttonDown[ev_button] = false;

                            boolean singleClick = false;
                            int clickCount = 1;
                            // A release counts as a click only if a press position is recorded and
                            // the pointer moved less than 5 pixels on each axis; a press at
                            // (100,100) and release at (103,98) qualifies, a release at (106,100)
                            // does not.
                            if ((this.lastClickX != -1) && (this.lastClickY != -1)
                             && MathFunc.abs(this.lastClickX - x) < 5
                             && MathFunc.abs(this.lastClickY - y) < 5)
                            {
                                // fire single click event, if there hasn't been two valid clicks yet.
                                // a single click is always fired before a double click.
                                if ((this.clickDeadline == 0) || (this.lastClickButton != button))
                                {
                                    singleClick = true;
                                    this.lastClickButton = button;
                                    // Example: a first release at t=1000 sets the deadline to
                                    // 1500; a second release of the same button at t=1400 becomes
                                    // a double click, while one at t=1600 finds the deadline
                                    // already cleared and becomes a new single click.
                                    this.clickDeadline   = (when + 500);
                                }
                                else if ((this.lastClickButton == button)
                                    &&   (when < this.clickDeadline))
                                {
                                    // we've got two valid clicks, so fire double click event.
                                    singleClick = true;
                                    // The double click is reported with count 2 on both the
                                    // released and the clicked event, and the deadline is cleared
                                    // so a third click starts over.
                                    clickCount = 2;
                                    this.clickDeadline = 0;
                                }

                                // Clearing the press position means a later release without a new
                                // press cannot produce a click.
                                this.lastClickX = -1;
                                this.lastClickY = -1;
                            }

                            dispatch(new MouseEvent(this.component,
                                                    MouseEvent.MOUSE_RELEASED,
                                                    when,
                                                    getModifiers(),
                                                    x, y,
                                                    clickCount,
                                                    false,
                                                    button));
                            // The clicked event always comes after released; its popup flag is set
                            // only for a single click of mapped button 3.
                            if (singleClick)
                                dispatch(new MouseEvent(this.component,
                                                        MouseEvent.MOUSE_CLICKED,
                                                        System.currentTimeMillis(),
                                                        getModifiers(),
                                                        x, y,
                                                        clickCount,
                                                        (clickCount == 1 && button == 3),
                                                        button));
                        }
                    }
                }
                else
                {
                    // Motion from the queue is only used while the pointer is grabbed and the
                    // window is active; ungrabbed motion is found by comparing positions after the
                    // loop.
                    if (Mouse.isGrabbed() && active)
                        if (((Mouse.getEventDX() != 0)            || (Mouse.getEventDY() != 0)))
                            dispatch(new MouseEvent(this.component,
                                                    (heldButton() != 0)
                                                        ? MouseEvent.MOUSE_DRAGGED
                                                        : MouseEvent.MOUSE_MOVED,
                                                    System.currentTimeMillis(),
                                                    getModifiers(),
                                                    x, y,
                                                    0,
                                                    false,
                                                    heldButton()));
                    // Wheel deltas build up with their sign reversed, and each whole 120 becomes
                    // one rotation step; Java's % keeps the sign. Example: two deltas of 60 leave
                    // -60 and then give rotation -1 with remainder 0.
                    this.wheelRemainder -= Mouse.getEventDWheel();
                    int rotation = this.wheelRemainder / 120;
                    this.wheelRemainder %= 120;
                    // In this branch button is always 0, because the event's button index was
                    // negative.
                    if (rotation != 0)
                        dispatch(new MouseWheelEvent(this.component,
                                                     MouseWheelEvent.MOUSE_WHEEL,
                                                     System.currentTimeMillis(),
                                                     getModifiers(),
                                                     x, y,
                                                     0,
                                                     false,
                                                     button,
                                                     0,
                                                     0,
                                                     rotation));
                }
            }

            // make sure we receive mouse move events even when not dragging
            final int currentMouseX = Mouse.getX();
            // Current pointer position, flipped in the same way as event coordinates.
            final int currentMouseY = height
                                    - Mouse.getY();
            // A move or drag is reported only when the position differs from the previous poll, so
            // a still pointer produces no events.
            if (active && !Mouse.isGrabbed() && (this.lastMouseX != currentMouseX || this.lastMouseY != currentMouseY))
            {
                final int button = heldButton();
                dispatch(new MouseEvent(this.component,
                                        (button != 0)
                                            ? MouseEvent.MOUSE_DRAGGED
                                            : MouseEvent.MOUSE_MOVED,
                                        System.currentTimeMillis(),
                                        getModifiers(),
                                        currentMouseX, currentMouseY,
                                        0,
                                        false,
                                        button));
            }
            // Stored on every non-flushing poll, even when inactive or grabbed, so the next
            // comparison always uses the latest position.
            this.lastMouseX = currentMouseX;
            this.lastMouseY = currentMouseY;

            // key repeat for held keys
            for (int i = 0; i < this.keyDown.length; i++)
            {
                // Read per key, so a slow listener delays the following keys' checks instead of
                // making them miss.
                final long time = System.currentTimeMillis();
                if ((this.keyDown[i])
                 && (this.keyReleaseTimes[i] != 0)
                 && (time > this.keyReleaseTimes[i]))
                {
                    // After the first repeat, further repeats fire every 31 ms: a key pressed at
                    // t=0 repeats after t>500, then after t>531, and so on. The events are pressed
                    // events carrying the stored code and character, with no typed event.
                    this.keyReleaseTimes[i] = time + 31;
                    dispatch(new KeyEvent(this.component,
                                          401,
                                          time,
                                          getModifiers(),
                                          this.keyCodes[i],
                                          this.keyChars[i]));
                }
            }
        }
    }

    /**
     * Routes an event to the component's listeners by its class and ID; IDs not listed here reach
     * no listener.
     */
    private void dispatch(final InputEvent event)
    {
        if (event instanceof KeyEvent)
        {
            final KeyEvent keyEvent = (KeyEvent)event;

            switch (keyEvent.getID())
            {
                case 401: // key pressed
                {
                    for (final KeyListener listener : this.component.getKeyListeners())
                        listener.keyPressed(keyEvent);
                    break;
                }
                case 402: // key released
                {
                    for (final KeyListener listener : this.component.getKeyListeners())
                        listener.keyReleased(keyEvent);
                    break;
                }
                case 400: // key typed
                {
                    for (final KeyListener listener : this.component.getKeyListeners())
                        listener.keyTyped(keyEvent);
                    break;
                }
            }
        }
        else if (event instanceof MouseWheelEvent)
        {
            // Wheel events are tested before plain mouse events, so a wheel event that is also a
            // MouseEvent still reaches the wheel listeners.
            final MouseWheelEvent mouseWheelEvent = (MouseWheelEvent)event;

            switch (mouseWheelEvent.getID())
            {
                case MouseWheelEvent.MOUSE_WHEEL:
                {
                    for (final MouseWheelListener listener : this.component.getMouseWheelListeners())
                        listener.mouseWheelMoved(mouseWheelEvent);
                }
            }
        }
        else if (event instanceof MouseEvent)
        {
            final MouseEvent mouseEvent = (MouseEvent)event;

            switch (mouseEvent.getID())
            {
                case MouseEvent.MOUSE_CLICKED:
                {
                    for (final MouseListener listener : this.component.getMouseListeners())
                        listener.mouseClicked(mouseEvent);
                    break;
                }
                case MouseEvent.MOUSE_ENTERED:
                {
                    for (final MouseListener listener : this.component.getMouseListeners())
                        listener.mouseEntered(mouseEvent);
                    break;
                }
                case MouseEvent.MOUSE_EXITED:
                {
                    for (final MouseListener listener : this.component.getMouseListeners())
                        listener.mouseExited(mouseEvent);
                    break;
                }
                case MouseEvent.MOUSE_PRESSED:
                {
                    for (final MouseListener listener : this.component.getMouseListeners())
                        listener.mousePressed(mouseEvent);
                    break;
                }
                case MouseEvent.MOUSE_RELEASED:
                {
                    for (final MouseListener listener : this.component.getMouseListeners())
                        listener.mouseReleased(mouseEvent);
                    break;
                }
                case MouseEvent.MOUSE_MOVED:
                {
                    for (final MouseMotionListener listener : this.component.getMouseMotionListeners())
                        listener.mouseMoved(mouseEvent);
                    break;
                }
                case MouseEvent.MOUSE_DRAGGED:
                {
                    for (final MouseMotionListener listener : this.component.getMouseMotionListeners())
                        listener.mouseDragged(mouseEvent);
                    break;
                }
            }
        }
    }

    /**
     * The button a drag is reported with: LWJGL button 0 (left, 1) takes precedence over button 1
     * (right, 3) when both are held; 0 when neither is.
     */
    private int heldButton()
    {
        return this.buttonDown[0] ? 1
             : (this.buttonDown[1] ? 3
             : 0);
    }

    /**
     * Builds the modifier bits from live keyboard and mouse state at the moment of the call, not
     * at the moment the queued event happened. Each condition sets its own bit, and the bits
     * combine: shift held with LWJGL button 0 gives 0x40 | 0x400 = 0x440.
     */
    private static int getModifiers()
    {
        int ret = 0;

        if (Keyboard.isKeyDown(Keyboard.KEY_LMENU) || Keyboard.isKeyDown(Keyboard.KEY_RMENU))
            ret |=  512;
        if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL))
            ret |=  0x80;
        // left and right meta keys
        if (Keyboard.isKeyDown(219) || Keyboard.isKeyDown(220))
            ret |=  0x100;
        if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT))
            ret |=  0x40;
        if (Mouse.isButtonDown(0))
            ret |=  0x400;
        if (Mouse.isButtonDown(1))
            ret |=  0x1000;
        if (Mouse.isButtonDown(2))
            ret |=  0x800;

        return ret;
    }

}

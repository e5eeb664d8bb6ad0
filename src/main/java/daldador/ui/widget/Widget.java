package daldador.ui.widget;

import java.util.HashSet;

import daldador.camera.Viewport;
import daldador.font.Anchor;
import daldador.font.IFont;
import daldador.io.ParserUtils;
import daldador.io.event.ActionEvent;
import daldador.io.event.ActionListener;
import daldador.io.event.ChangeEvent;
import daldador.io.event.ChangeListener;
import daldador.io.event.FocusEvent;
import daldador.io.event.FocusListener;
import daldador.io.event.InputEvent;
import daldador.io.event.KeyEvent;
import daldador.io.event.KeyListener;
import daldador.io.event.MouseEvent;
import daldador.io.event.MouseListener;
import daldador.io.event.MouseMotionListener;
import daldador.io.event.MouseWheelEvent;
import daldador.io.event.MouseWheelListener;
import daldador.io.log.Log;
import daldador.math.MathFunc;
import daldador.math.Point;
import daldador.math.Size;
import daldador.texture.TextureID;
import daldador.ui.Sprite;
import daldador.ui.SpriteRenderer;
import daldador.ui.Style;
import daldador.ui.Theme;
import daldador.ui.UI;
import daldador.util.FastVector;

/**
 * Base class for all widgets in the toolkit. This class is internally
 * responsible for managing key and mouse events, and drawing the widget's
 * background.
 */
public class Widget {
    /**
     * If false, background sprite isn't shown for widgets drawing a background.
     */
    protected static boolean RENDER_BACKGROUND = true;

    /**
     * If false, foreground sprites aren't shown.
     */
    protected static boolean RENDER_FOREGROUND = true;

    /** Temporary Point */
    private static final Point tempPoint = new Point();
    /** Temporary Point */
    private static final Point tempOffset = new Point();
    /** Temporary Size */
    private static final Size tempSize = new Size();
    /** Temporary Viewport */
    private static final Viewport tempViewport = new Viewport();

    /**
     * Events handled by notifyEvent, either at once or queued through notifyEventDelay for the
     * next update. The ...Sync values recompute state from the parent or from sizes.
     */
    public enum NotifyEvent {
        // -----------------------------sync
        parentSync, parent, child,

        // -----------------------------resize
        resizeSync, resized,

        // -----------------------------move
        moveSync, moved,

        // -----------------------------visible/enabled
        visibleSync, visible, enabledSync, enabled,

        // -----------------------------layout
        minSync, ensureVisible, constraint,

        // -----------------------------focus
        acquireFocus,
    }

    /** Widget user name, can be null */
    private String name;

    /** style name of this widget, looked up in the theme */
    private String styleName;

    /** Tells if this widget need to refresh its style values */
    private int lastStyleChangeId = 0;

    /** style that was applied to this widget */
    private Style appliedStyle;

    /** Font to use in thoses widgets showing text */
    protected String fontName;
    /**
     * Null until the theme has the named font loaded; update() keeps retrying while fontName is
     * set and this is null.
     */
    protected IFont lastFont;
    /**
     * Theme font change id seen on the last update; a different id triggers a font lookup.
     */
    protected int fontChangeId = 0;

    /** Pop-up to display on top of all other widgets (can be null). */
    private Widget popup;

    /** Menu pop-up of this widget (can be null). */
    private MenuPopup menuPopup;

    /**
     * Parent, if any.
     */
    private Panel parent;

    /**
     * Location is absolute or relative to locationRef widget / parent according
     * to locationAnchor(preserve size)
     */
    private final Point location;

    /**
     * Location anchor, tell if this widget location is absolute (BotLeft) or
     * relative (Mid, Left, ...) to parent or to locationRef
     */
    private Anchor locationAnchor = Anchor.BotLeft;

    /**
     * Point on the reference viewport (reference widget, else the parent's content area) from
     * which location is measured.
     */
    private Anchor locationRefAnchor = Anchor.BotLeft;

    /** Location reference by widget name, if any */
    private String locationRef;
    /**
     * Reference widget object; when set it takes priority over the locationRef name lookup.
     */
    private Widget locationRef2;

    /** Widget whose dependents currently hold this widget, if any */
    private Widget dependentRef;

    /** Size is computed internally or can be provided if a Layout is setup */
    private final Size size;

    /** Min size limit */
    private final Size minSize;

    /** Min size provided by layouts */
    private final Size minSizeLayout;

    /** Max size limit */
    private final Size maxSize;

    /** Viewport of this widget on screen */
    private final Viewport viewport;

    /** Viewport for content after all borders have been calculated */
    private final Viewport viewportInternal;

    /** Widget position in its parent, only relevant if it uses a Layout */
    private final Constraint constraint;

    /** Insets define borders */
    private final Insets insets;

    /** Compute automatically the width of the widget */
    private boolean autoPackWidth;

    /** Compute automatically the height of the widget */
    private boolean autoPackHeight;

    /** Own enabled flag */
    private boolean enabled = true;

    /** Own visible flag */
    private boolean visible = true;

    // Real states
    /** true if no widget parent is not enabled */
    private volatile boolean enabledHerited = true;

    /** true if no widget parent is not visible */
    private volatile boolean visibleHerited = true;

    /** Focus state, internally if widget got focus */
    private boolean lastFocus;

    /** Focus can be get */
    private boolean focusable;

    /** Widget holding the focus on behalf of this one, if any */
    private Widget focusOwner;

    /** Drag can be performed outside mouse over */
    private boolean supportDrag;

    /** Mouse is over this widget */
    private boolean mouseOver;

    /** mouse press-move-release Sequence */
    private boolean mouseDown;
    /**
     * Screen point of the press that started the current click count; a click fires only when
     * released on this exact point.
     */
    private final Point pressPoint;

    /** mouse clicks number on press-move-release Sequence */
    private int clickCount;
    /**
     * A deadline rather than a press time: press time plus 250 ms, before which a press on the
     * same point continues the click count.
     */
    private long lastPressTime;

    /** Up == false, down == true */
    private boolean down;

    /** Drags that this widget doesn't handle are forwarded as mouse moves */
    protected boolean moveOnExternalDrag;

    /** Opacity when disabled */
    private float disableFade = 0.4f;

    /* --------------------------- Custom Styling --------------------------- */

    /** Normal widget background */
    private Sprite background;

    /** Mouse Over border */
    private Sprite backgroundBorder;

    /** Background when button is press/down */
    private Sprite backgroundPress;

    /** Background when mouse is over */
    private Sprite backgroundOver;

    /** Background when button has focus */
    private Sprite backgroundFocus;

    /** Background rendering follows RENDER_BACKGROUND when set */
    private boolean backgroundFlag = true;

    /** Keep track of texture modification */
    private TextureID lastTextureId;

    /** border size */
    private int borderSize = 1;
    /**
     * Applied around the whole widget rendering when not 1.0; see render().
     */
    private float opacity = 1f;

    /* --------------------------- Listeners ------------------------------ */

    /**
     * Events deferred to the next update, each pending at most once
     */
    private final FastVector<NotifyEvent> pendingEvents;

    /** If widget layout has changed, this is for notifyEvent */
    private boolean layoutChanged;

    /* --------------------------- References ------------------------------ */

    private final FastVector<KeyListener> keyListeners;
    private final FastVector<MouseListener> mouseListeners;
    private final FastVector<MouseMotionListener> mouseMotionListeners;
    private final FastVector<MouseWheelListener> mouseWheelListeners;
    private final FastVector<FocusListener> focusListeners;
    private final FastVector<FocusListener> mouseFocusListeners;
    private final FastVector<ChangeListener> changeListeners;
    private final FastVector<ActionListener> actionListeners;
    private final HashSet<Widget> dependents;
    private final FastVector<WidgetAnimator> animators;

    /* -------------------------------------------------------------------- */

    public Widget() {
        viewport = new Viewport();
        viewportInternal = new Viewport();

        // Initialize size to 0 for each, don't ever set to null
        location = new Point();
        size = new Size();
        minSize = new Size();
        minSizeLayout = new Size();
        maxSize = new Size();

        pressPoint = new Point();
        constraint = new Constraint();
        // Default border of 2 on every side, so the hit area and the background are inset from the
        // viewport.
        insets = new Insets(2, 2, 2, 2);

        keyListeners = new FastVector<KeyListener>(1);
        mouseListeners = new FastVector<MouseListener>(1);
        mouseMotionListeners = new FastVector<MouseMotionListener>(1);
        mouseWheelListeners = new FastVector<MouseWheelListener>(1);
        focusListeners = new FastVector<FocusListener>(1);
        mouseFocusListeners = new FastVector<FocusListener>(1);
        changeListeners = new FastVector<ChangeListener>(1);
        actionListeners = new FastVector<ActionListener>(1);
        dependents = new HashSet<Widget>();
        animators = new FastVector<WidgetAnimator>(1);

        pendingEvents = new FastVector<NotifyEvent>(5);
        backgroundFlag = true;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        buffer.append("widget:");
        buffer.append(name);

        return buffer.toString();
    }

    /**
     * A widget can be update without visibility/enability flags. Most of the
     * widget code if composed of pure observers/listeners (property
     * registration).
     * @param delta
     */
    public void update(final UI ui, long delta) {
        final Theme theme = ui.getTheme();
        final int fontChangeId = theme.getFontChangeId();
        final int styleChangeId = theme.getStyleChangeId();

        // Process style application
        if (lastStyleChangeId != styleChangeId) {
            // Any change of the theme's style id triggers a lookup; setStyle() resets this to 0 to
            // request one.
            lastStyleChangeId = styleChangeId;

            if (styleName != null) {
                final Style style = theme.getStyle(styleName);

                // Make extra sure that we effectively apply this same style
                if (appliedStyle != style) {
                    // Both the change id and appliedStyle are recorded before apply() runs. A
                    // style whose apply() throws is therefore not retried while the theme keeps
                    // returning the same Style object.
                    appliedStyle = style;

                    // remove null, nothing to do in this case
                    if (appliedStyle != null) {
                        try {
                            appliedStyle.apply(theme, this);
                        } catch (Throwable ex) {
                            Log.printStack(ex);
                        }
                    }
                }
            }
        }

        // Process change in font
        if ((this.fontChangeId != fontChangeId) || (fontName != null && lastFont == null)) {
            // Runs on a new theme font id, and also on every update while fontName is set but no
            // font is loaded yet, since lastFont stays null until getFontIfLoaded returns one.
            this.fontChangeId = fontChangeId;

            if (fontName != null) {
                final IFont font = theme.getFontIfLoaded(fontName);

                // Make extra sure that lastFont has not to be reloaded
                if (lastFont != font) {
                    lastFont = font;

                    // Only called when the font object actually differs, not on every theme font
                    // change.
                    onFontChanged();
                }
            }
        }

        // Focus event
        final boolean lastFocus = ui.hasFocus(this);

        // Focus is polled from the UI each update. The stored state changes even while disabled,
        // so a focus change made while disabled is never reported later.
        if (this.lastFocus != lastFocus) {
            this.lastFocus = lastFocus;

            if (isEnabledHerited()) {
                // 1004 = focus gained, 1005 = focus lost
                FocusEvent event = new FocusEvent(this, this.lastFocus ? 1004 : 1005);
                // The widget's own hook runs before the registered listeners.
                onFocusChanged(ui, event);

                // A throwing listener is logged and does not stop the remaining ones.
                for (int i = 0; i < focusListeners.size(); i++) {
                    FocusListener l = focusListeners.get(i);
                    try {
                        if (lastFocus) {
                            l.focusGained(event);
                        } else {
                            l.focusLost(event);
                        }
                    } catch (Throwable ex) {
                        Log.printStack(ex);
                    }
                }
            }
        }

        // ------------------------- Popup menu management
        if (isVisibleAndEnabledHerited()) {
            // menuPopup wins over popup; only one of them is handed to the UI per update.
            if ((menuPopup != null) && menuPopup.isVisible()) {
                ui.setPopup(menuPopup);
            } else if ((popup != null) && popup.isVisible()) {
                // Priority on menuPopup
                ui.setPopup(popup);
            }
        } else {
            // Hide popups
            if ((menuPopup != null) && menuPopup.isVisible()) {
                // Only one popup is hidden per update. When both are shown, popup is hidden on a
                // later update.
                menuPopup.setVisible(false);
            } else if (popup != null && popup.isVisible()) {
                popup.setVisible(false);
            }
        }

        // Update viewport if background changed: size to fit sprite
        final Sprite background = getRefBackground();
        // The reference background, not the state-dependent one, drives sizing. A texture change
        // on it re-derives the minimum size and the size of a free widget.
        final TextureID textureID = (background != null) ? background.getTextureID() : null;

        if (lastTextureId != textureID) {
            lastTextureId = textureID;

            // Borders come from the background's scale9, so the content area is recomputed first.
            updateViewport(true);
            notifyEvent(NotifyEvent.minSync);
            notifyEvent(NotifyEvent.resizeSync);
        }

        // ------------------------------------- Process pending events
        layoutChanged = false;
        // Only events queued before this loop starts are sure to run in this update. The loop
        // stops after index mark, so at most mark + 1 events are taken. With 3 queued at the
        // start, events 0 to 3 run, where the fourth may have been queued while the first three
        // ran, and anything further waits for the next update.
        int mark = pendingEvents.size();

        // isEmpty() is checked without the lock, so it is checked again inside it before removing.
        for (int i = 0; !pendingEvents.isEmpty(); i++) {
            final NotifyEvent event;

            // Critical section
            synchronized (pendingEvents) {
                if (pendingEvents.isEmpty()) {
                    break;
                }
                event = pendingEvents.remove(0);
            }

            // Processed outside the lock, so handlers can queue further events through
            // notifyEventDelay.
            notifyEvent(event);

            // Protect against misbehaving widget method:
            // - layoutChanged = true to loop indefinitely
            // - notifyEvent(sync) multiple times a frame
            if (layoutChanged || (i >= mark)) {
                // A minSync that moved the widget sets layoutChanged. Stopping here leaves the
                // remaining events queued for the next update.
                break;
            }
        }

        // ---------------------- update/fire other Widget stuff like animator
        fireAnimator(delta);
    }

    protected void onFontChanged() {

    }

    /**
     * True when no parent layout controls this widget, so it sizes and places itself; a widget
     * without a parent counts as free.
     */
    protected final boolean isFree() {
        final Panel parent = getParent();
        return ((parent == null) || (parent.getLayout() == null));
    }

    /**
     * Screen location = reference origin - reference anchor offset + own anchor offset + location.
     * Example with offsets as returned by the anchors: a reference at (100, 50), reference offset
     * (-40, 0), own offset (10, 0) and location (5, 5) give (155, 55).
     */
    private final void updatePosition() {
        Widget refLocation = null;
        boolean parent = false;

        if (locationRef2 != null) {
            // Priority on Ref widget
            refLocation = locationRef2;

            if ((refLocation != null) && (refLocation != this.parent)) {
                // The reference keeps this widget in its dependents, so its moves and resizes send
                // moveSync here. The HashSet ignores repeated adds, since this runs on every
                // position update.
                refLocation.dependents.add(this);
            }
        } else if (locationRef != null) {
            // Update refLocation widget (or parent if null)
            refLocation = getRoot().find(locationRef);

            // The name lookup starts at the root each time, so the reference can be anywhere in
            // the tree. A name that is not found falls back to the parent.
            if ((refLocation != null) && (refLocation != this.parent)) {
                // Listen for position change
                refLocation.dependents.add(this);
            }
        }

        final Widget newDependentRef = ((refLocation != null) && (refLocation != this.parent)) ? refLocation : null;

        if ((dependentRef != null) && (dependentRef != newDependentRef)) {
            dependentRef.dependents.remove(this);
        }

        dependentRef = newDependentRef;

        // 1)Find reference point according to locationRefAnchor
        Widget refPoint = refLocation;

        // Without a reference widget the parent is used. A widget with neither starts from 0,0, so
        // the location is taken as screen coordinates.
        if (refPoint == null) {
            refPoint = this.parent;
            parent = true;
        }

        int _xpos = 0;
        int _ypos = 0;

        if (refPoint != null) {
            // The parent is used through its content area, inside its borders; a reference widget
            // is used through its full viewport.
            final Viewport parentViewport = parent ? refPoint.getViewportInternal() : refPoint.viewport;

            // bottom left corner in coordinate
            locationRefAnchor.getPositioningOffset(tempOffset, parentViewport.getSize(tempSize));
            parentViewport.getLocation(tempPoint);

            _xpos += tempPoint.getX() - tempOffset.getX();
            _ypos += tempPoint.getY() - tempOffset.getY();
        }

        // 2)Offset based on viewport anchor (or self location)
        locationAnchor.getPositioningOffset(tempOffset, viewport.getSize(tempSize));

        // The own anchor offset uses this widget's current size, which is why resized re-runs this
        // for anchors other than BotLeft.
        _xpos += tempOffset.getX();
        _ypos += tempOffset.getY();

        // 3)Add local offset
        _xpos += location.getX();
        _ypos += location.getY();

        // Fires moved only if the screen location actually changes.
        setViewportLocation(_xpos, _ypos);
    }

    /**
     * Tell widget depending on this widget (registered listener)
     */
    protected final void updateListenersForPosition() {
        // mark any related widget as dirty as well
        if (!dependents.isEmpty()) {
            // Each dependent recomputes its position at once. Its own move then reaches its own
            // dependents, stopping at widgets whose location does not change.
            for (Widget s : dependents.toArray(new Widget[dependents.size()])) {
                s.notifyEvent(NotifyEvent.moveSync);
            }
        }
    }

    /**
     * Returns min size given the background sprite
     * @param viewport
     */
    protected void updateMinViewport(final Viewport viewport) {
        // Subclass is responsible for updating minimal size of content
        int minWidth = 0;
        int minHeight = 0;

        final Sprite sprite = getRefBackground();

        // Only auto-packed axes take a minimum from the background: the sprite size minus its
        // scale9 borders, since minSync adds those borders back. Example: a 64 x 32 sprite with
        // scale9 width 16 and height 8 gives a 48 x 24 content minimum. The location stays 0,0; a
        // subclass may report an offset, which minSync moves the widget by.
        if (sprite != null) {
            if (isAutoPackWidth()) {
                minWidth = sprite.getWidth() - sprite.scale9.getWidth();
            }

            if (isAutoPackHeight()) {
                minHeight = sprite.getHeight() - sprite.scale9.getHeight();
            }
        }

        viewport.set(0, 0, minWidth, minHeight);
    }

    /**
     * Recomputes the internal viewport from the viewport and its borders.
     */
    private final void updateViewport(boolean changeSize) {
        // Position of content inside viewport
        final int _x = viewport.getX() + getViewportBorderLeft();
        final int _y = viewport.getY() + getViewportBorderBottom();

        // Compared before the internal viewport is overwritten below.
        final boolean changeLocation = (_x != viewportInternal.getX()) || (_y != viewportInternal.getY());

        // Content size = viewport minus insets and scale9 borders. Example: viewport (10, 20, 100,
        // 50), insets 2 on each side and scale9 left/right 4, bottom/top 3 give content (16, 25,
        // 88, 40).
        int _w = viewport.getWidth() - getViewportBorderWidth();
        int _h = viewport.getHeight() - getViewportBorderHeight();

        if ((_w != viewportInternal.getWidth()) || (_h != viewportInternal.getHeight())) {
        }

        viewportInternal.set(_x, _y, _w, _h);

        // With changeSize false, no moved event is sent from here; setViewportLocation sends its
        // own.
        if (changeSize && changeLocation) {
            // Widget has moved, notify listeners if any
            notifyEventInUiThread(NotifyEvent.moved);
        }
    }

    /**
     * Borders here are the insets plus the scale9 of the reference background, matching
     * updateViewport.
     */
    protected int getViewportBorderLeft() {
        int _x = insets.left;
        final Sprite bg = getRefBackground();

        if (bg != null) {
            _x += bg.scale9.left;
        }

        return _x;
    }

    protected int getViewportBorderBottom() {
        int _y = insets.bottom;
        final Sprite bg = getRefBackground();

        if (bg != null) {
            _y += bg.scale9.bottom;
        }

        return _y;
    }

    protected int getViewportBorderWidth() {
        int _w = insets.getWidth();
        final Sprite bg = getRefBackground();

        if (bg != null) {
            _w += bg.scale9.getWidth();
        }

        return _w;
    }

    protected int getViewportBorderHeight() {
        int _h = insets.getHeight();
        final Sprite bg = getRefBackground();

        if (bg != null) {
            _h += bg.scale9.getHeight();
        }

        return _h;
    }

    /**
     * Renders the widget if visible, applying its opacity around renderGL.
     * @param ui
     */
    public final void render(final UI ui) {
        final SpriteRenderer renderer = ui.getSpriteRenderer();

        // Hidden widgets, and widgets the renderer reports as not visible, draw nothing, including
        // subclass content in renderGL.
        if (!isVisibleHerited() || !renderer.isVisible(this)) {
            return;
        }

        // Opacity is applied around renderGL, which subclasses override
        final boolean custom = opacity != 1.0f;

        // beginOpacity and endOpacity are always paired, and both are skipped for the opaque
        // default of 1.0.
        if (custom) {
            renderer.beginOpacity(opacity);
        }

        renderGL(ui);

        if (custom) {
            renderer.endOpacity();
        }
    }

    /**
     * RenderGL(normal) is the default widget display list to apply.
     * @param ui
     */
    protected void renderGL(final UI ui) {
        // With backgroundFlag set and RENDER_BACKGROUND off, the hover border is skipped as well.
        if (backgroundFlag) {
            if (!RENDER_BACKGROUND) {
                return;
            }
        }

        final SpriteRenderer renderer = ui.getSpriteRenderer();

        final Sprite background = getCurrentBackground();

        if (background != null) {
            // Drawn inside the insets and faded by disableFade when disabled. Example: viewport
            // (10, 10, 100, 30) with insets 2 gives (12, 12, 96, 26).
            renderer.renderSprite(getLocationXOnScreen() + insets.left, getLocationYOnScreen() + insets.bottom, getWidthOnScreen() - insets.getWidth(), getHeightOnScreen() - insets.getHeight(), background, isEnabledHerited() ? 1.0f : getDisableFade());
        }

        // Render border, if any, only when the mouse is over
        final Sprite backgroundBorder = getBackgroundBorder();

        if (backgroundBorder != null && isEnabledHerited() && mouseOver) {
            // Grows the inset rectangle by borderSize on each side: with the example above and
            // borderSize 1 it gives (11, 11, 98, 28).
            renderer.renderSprite(getLocationXOnScreen() + insets.left - borderSize,
                getLocationYOnScreen() + insets.bottom - borderSize,
                getWidthOnScreen() - insets.getWidth() + 2 * borderSize,
                getHeightOnScreen() - insets.getHeight() + 2 * borderSize,
                backgroundBorder,
                isEnabledHerited() ? 1.0f : getDisableFade());
        }
    }

    protected final boolean getIsBackground() {
        return backgroundFlag;
    }

    protected final void setIsBackground(boolean backgroundFlag) {
        this.backgroundFlag = backgroundFlag;
    }

    /**
     * Processes an event, called directly or from update() for deferred events.
     * @param event
     */
    protected void notifyEvent(final NotifyEvent event) {
        switch (event) {
            // -----------------------------sync

            case parentSync: {
                // Used to avoid two enabledHerited/visibleHerited concurrent access
                notifyEvent(NotifyEvent.enabledSync);
                // Both herited flags are recomputed immediately, so they match the new parent
                // before anything else runs.
                notifyEvent(NotifyEvent.visibleSync);

                // Position and size depend on the parent's viewport and layout. They run at once
                // only when a UI is current, else on the next update.
                notifyEventInUiThread(NotifyEvent.moveSync);
                notifyEventInUiThread(NotifyEvent.resizeSync);
                break;
            }

            case parent: {
                break;
            }

            case child: {
                break;
            }

            // -----------------------------------resize
            case resizeSync: {
                // Only a free widget sizes itself; under a layout the parent sets the viewport.
                if (isFree()) {
                    // Force size of this widget
                    setSizeOnScreen(getPreferredWidthWidget(), getPreferredHeightWidget());
                }

                // Deferred, so repeated size requests in one frame lead to a single queued
                // minSync.
                notifyEventDelay(NotifyEvent.minSync);
                break;
            }

            case resized: {
                // Anchored location depends on the size
                if (locationAnchor != Anchor.BotLeft) {
                    updatePosition();
                }

                // mark any related widget as dirty as well
                updateListenersForPosition();

                notifyEventDelay(NotifyEvent.minSync);

                // A resized child can change the parent's layout, so the parent is asked to resize
                // on its next update.
                if (parent != null) {
                    parent.notifyEventDelay(NotifyEvent.resizeSync);
                }

                break;
            }

            case visible: {
                // Leaving the visible-and-enabled state clears hover and press, so the widget does
                // not come back looking hovered or pressed.
                if (!isVisibleAndEnabledHerited()) {
                    mouseOver = false;
                    mouseDown = false;
                    down = false;
                }

                if (parent != null) {
                    parent.notifyEventDelay(NotifyEvent.resizeSync);
                }

                break;
            }

            case enabledSync: {
                // Enabled only if this widget and its parent are both enabled; the parent's
                // herited flag already folds in its own ancestors.
                final boolean enabledChanged = parent != null ? (enabled && parent.isEnabledHerited()) : enabled;

                if (enabledHerited != enabledChanged) {
                    enabledHerited = enabledChanged;

                    // The enabled event fires only when the herited value actually changes.
                    notifyEvent(NotifyEvent.enabled);
                }

                break;
            }

            case enabled: {
                if (!isVisibleAndEnabledHerited()) {
                    mouseOver = false;
                    mouseDown = false;
                    down = false;
                }

                break;
            }

            case visibleSync: {
                // Visible only if this widget and its parent are both visible; the parent's
                // herited flag already folds in its own ancestors.
                final boolean visibilityChanged = parent != null ? (visible && parent.isVisibleHerited()) : visible;

                if (visibleHerited != visibilityChanged) {
                    visibleHerited = visibilityChanged;

                    notifyEvent(NotifyEvent.visible);
                }

                break;
            }

            case moveSync: {
                updatePosition();
                break;
            }

            case moved: {
                // mark any related widget as dirty as well
                updateListenersForPosition();

                // Only a free widget's move affects the parent's size; under a layout the parent
                // placed it.
                if (isFree()) {
                    notifyEventDelay(NotifyEvent.minSync);

                    if (parent != null) {
                        parent.notifyEventDelay(NotifyEvent.resizeSync);
                    }
                }

                break;
            }

            case minSync: {
                // Subclass: when size is changed(content change)
                // Mainly used with AutoPack as we work on viewport for accurately
                // adjusting the size of the widget
                final Viewport tempViewport = Widget.tempViewport;

                // Get minimum size for this widget (possibly 0)
                this.updateMinViewport(tempViewport);

                // Adjust the widget dynamically here
                boolean zero = (tempViewport.getWidth() == 0) || (tempViewport.getHeight() == 0);

                // Auto-pack only moves free widgets, and not while the content minimum is empty on
                // either axis.
                if ((isAutoPackWidth() || isAutoPackHeight()) && isFree() && !zero) {
                    int _xpos = location.getX();
                    int _ypos = location.getY();

                    // Calibrate location if min content size is offset
                    if (isAutoPackWidth()) {
                        // Shift the location by the content offset so the content lands at the
                        // widget's origin. Example: offset (-5, 0) with location (20, 10) moves
                        // the widget to (15, 10).
                        _xpos += tempViewport.getX();
                    }

                    if (isAutoPackHeight()) {
                        _ypos += tempViewport.getY();
                    }

                    setLocation(_xpos, _ypos);

                    // Adjust viewport size and location accordingly
                    this.updateMinViewport(tempViewport);

                    if (isAutoPackWidth()) {
                        // A remaining offset means the content is still not at the origin.
                        // layoutChanged then makes update() stop processing the queue for this
                        // frame.
                        layoutChanged |= tempViewport.getX() != 0;
                    }

                    if (isAutoPackHeight()) {
                        layoutChanged |= tempViewport.getY() != 0;
                    }

                    // The offset is now part of the location, so it must not also count toward the
                    // min size. Example for the min size below: content 40 x 10 at offset 0,
                    // insets 2 on each side and no background give 44 x 14.
                    tempViewport.setLocation(0, 0);
                }

                // Add Other size(border, scale, ...)
                setMinSizeLayout(tempViewport.getX() + tempViewport.getWidth() + getViewportBorderWidth(), tempViewport.getY() + tempViewport.getHeight() + getViewportBorderHeight());
                break;
            }

            case ensureVisible: {
                break;
            }

            case constraint: {
                // Layout information has changed and needs new layout computation
                if (parent != null) {
                    parent.notifyEventDelay(NotifyEvent.resizeSync);
                }

                break;
            }

            case acquireFocus: {
                // Request UI focus if possible
                if (this.isFocusable()) {
                    // Widgets that are not focusable ignore the request.
                    UI.current().setFocus(this);
                }

                break;
            }
        }
    }

    /**
     * Processes the event now when a current UI exists, else defers it.
     */
    protected final void notifyEventInUiThread(NotifyEvent event) {
        // Runs the event now when a UI is current, else queues it; queued copies are merged by
        // notifyEventDelay.
        final UI current = UI.current();

        if (current != null) {
            // no delay
            notifyEvent(event);
        } else {
            // Deferred this event for the next UI cycle
            notifyEventDelay(event);
        }
    }

    /**
     * Processes the event immediately.
     * @param event
     */
    protected final void notifyEventNow(NotifyEvent event) {
        notifyEvent(event);
    }

    /**
     * Put event into pending loop for next UI cycle.
     * @param event
     */
    protected final void notifyEventDelay(NotifyEvent event) {
        // Deferred this event for the next UI cycle
        synchronized (pendingEvents) {
            // Removing first keeps each event queued at most once and moves it to the end, behind
            // those queued earlier. Example: [minSync, resizeSync] plus minSync becomes
            // [resizeSync, minSync].
            pendingEvents.remove(event);
            pendingEvents.add(event);
        }
    }

    public void addAnimator(WidgetAnimator animator) {
        animators.add(animator);
    }

    public final void removeAnimator(WidgetAnimator animator) {
        animators.remove(animator);
    }

    protected final void fireAnimator(long delta) {
        // Animators stop advancing while hidden or disabled; the delta of those frames is not
        // accumulated.
        if (!isVisibleAndEnabledHerited()) {
            return;
        }

        for (int i = 0; i < animators.size(); i++) {
            try {
                animators.get(i).update(this, delta);
            } catch (Throwable ex) {
                Log.printStack(ex);
            }
        }
    }

    protected boolean addActionListener(ActionListener l) {
        return actionListeners.add(l);
    }

    protected boolean removeActionListener(ActionListener l) {
        return actionListeners.remove(l);
    }

    public final void uiFireAction(UI ui, InputEvent anchor) {
        fireAction(ui, anchor);
    }

    /**
     * User action, like press-mouse-release
     * @param ui
     * @param source
     */
    protected final void fireAction(UI ui, InputEvent source) {
        // Nothing fires when this widget or any ancestor is disabled.
        if (!isEnabledHerited()) {
            return;
        }

        // ------------------------ Public api, normal order
        // 1001 = action performed
        ActionEvent event = new ActionEvent(this, 1001, source.getWhen(), "", source.getModifiersEx());
        // The event takes the time and modifiers of the input that triggered it; the widget's hook
        // runs before the listeners.
        onActionPerformed(ui, event);

        for (int i = 0; i < actionListeners.size(); i++) {
            ActionListener l = actionListeners.get(i);

            try {
                l.actionPerformed(event);
            } catch (Throwable ex) {
                Log.printStack(ex);
            }
        }
    }

    protected void onActionPerformed(UI ui, ActionEvent e) {

    }

    protected boolean addChangeListener(final ChangeListener l) {
        return changeListeners.add(l);
    }

    protected boolean removeChangeListener(final ChangeListener l) {
        return changeListeners.remove(l);
    }

    /**
     * Notifies a state change to this widget and its change listeners
     */
    protected final void fireChange() {
        if (!isEnabledHerited()) {
            return;
        }

        // ------------------------ Public api, normal order
        ChangeEvent event = new ChangeEvent(this);
        onStateChanged(event);

        for (int i = 0; i < changeListeners.size(); i++) {
            ChangeListener l = changeListeners.get(i);

            try {
                l.stateChanged(event);
            } catch (Throwable ex) {
                Log.printStack(ex);
            }
        }
    }

    /**
     * Called on a state change, before the change listeners
     * @param event
     */
    protected void onStateChanged(ChangeEvent event) {

    }

    /**
     * Keyboard focus listener
     * @param l
     */
    public final void addFocusListener(FocusListener l) {
        focusListeners.add(l);
    }

    public final boolean removeFocusListener(FocusListener l) {
        return focusListeners.remove(l);
    }

    protected void onFocusChanged(UI ui, FocusEvent e) {

    }

    /**
     * Mouse over/out listener
     * @param l
     */
    public final void addMouseFocusListener(FocusListener l) {
        mouseFocusListeners.add(l);
    }

    public final boolean removeMouseFocusListener(FocusListener l) {
        return mouseFocusListeners.remove(l);
    }

    protected void onMouseFocusChanged(UI ui, FocusEvent e) {

    }

    /**
     * @param ui
     * @param event
     * @return true if event consumed
     */
    protected boolean onKeyPressed(UI ui, KeyEvent event) {
        return false;
    }

    /**
     * @param ui
     * @param event
     * @return true if event consumed
     */
    protected boolean onKeyReleased(UI ui, KeyEvent event) {
        return false;
    }

    /**
     * @param ui
     * @param event
     * @return true if event consumed
     */
    protected boolean onMouseClicked(UI ui, MouseEvent event) {
        boolean consumed = false;

        // Right button shows the menu pop-up unless it is already shown
        if ((menuPopup != null) && (event.getButton() == 3) && !hasMenuPopup()) {
            // Shown at the click point. hasMenuPopup() keeps a right click from reopening a menu
            // that is already shown.
            menuPopup.showPopup(event.getPoint());
            consumed = true;
        }

        return consumed;
    }

    /**
     * @param ui
     * @param event
     */
    protected void onMouseEntered(UI ui, MouseEvent event) {

    }

    /**
     * @param ui
     * @param event
     */
    protected void onMouseExited(UI ui, MouseEvent event) {

    }

    /**
     * @param ui
     * @param event
     * @return true if event consumed by subclass
     */
    protected boolean onMousePressed(UI ui, MouseEvent event) {
        // isDefaultCatchEvents decides whether presses, releases and moves are consumed by
        // default; drags and the wheel are not.
        return isDefaultCatchEvents();
    }

    /**
     * @param ui
     * @param event
     */
    protected boolean onMouseReleased(UI ui, MouseEvent event) {
        return isDefaultCatchEvents();
    }

    /**
     * @param ui
     * @param event
     * @return true if event consumed by subclass
     */
    protected boolean onMouseMoved(UI ui, MouseEvent event) {
        return isDefaultCatchEvents();
    }

    /**
     * @param ui
     * @param event
     * @return true if event consumed by subclass
     */
    protected boolean onMouseDragged(UI ui, MouseEvent event) {
        return false;
    }

    protected boolean onMouseWheelMoved(UI ui, MouseWheelEvent event) {
        return false;
    }

    /**
     * Subclasses override this to stop consuming mouse presses, releases and moves by default.
     */
    protected boolean isDefaultCatchEvents() {
        return true;
    }

    protected boolean hasMenuPopup() {
        return ((menuPopup != null) && menuPopup.isVisible());
    }

    public void addKeyListener(KeyListener l) {
        keyListeners.add(l);
    }

    public final void removeKeyListener(KeyListener l) {
        keyListeners.remove(l);
    }

    public final void addMouseListener(MouseListener l) {
        mouseListeners.add(l);
    }

    public final void removeMouseListener(MouseListener l) {
        mouseListeners.remove(l);
    }

    public void addMouseMotionListener(MouseMotionListener l) {
        mouseMotionListeners.add(l);
    }

    public final void removeMouseMotionListener(MouseMotionListener l) {
        mouseMotionListeners.remove(l);
    }

    public void addMouseWheelListener(MouseWheelListener l) {
        mouseWheelListeners.add(l);
    }

    public final void removeMouseWheelListener(MouseWheelListener l) {
        mouseWheelListeners.remove(l);
    }

    private void dispatchKeyEvent(KeyEvent event) {
        if (!isVisibleAndEnabledHerited()) {
            return;
        }

        for (int i = 0; i < keyListeners.size(); i++) {
            KeyListener l = keyListeners.get(i);

            try {
                switch (event.getID()) {
                    case 401: {
                        // key pressed
                        l.keyPressed(event);
                        break;
                    }

                    case 402: {
                        // key released
                        l.keyReleased(event);
                        break;
                    }

                    case 400: {
                        // key typed
                        l.keyTyped(event);
                        break;
                    }
                }
            } catch (Throwable ex) {
                Log.printStack(ex);
            }
        }
    }

    private void dispatchMouseEvent(MouseEvent event) {
        if (!isVisibleAndEnabledHerited()) {
            return;
        }

        for (int i = 0; i < mouseListeners.size(); i++) {
            MouseListener l = mouseListeners.get(i);

            try {
                switch (event.getID()) {
                    case MouseEvent.MOUSE_PRESSED: {
                        // mouse pressed
                        l.mousePressed(event);
                        break;
                    }

                    case MouseEvent.MOUSE_RELEASED: {
                        // mouse released
                        l.mouseReleased(event);
                        break;
                    }

                    case MouseEvent.MOUSE_ENTERED: {
                        // mouse entered
                        l.mouseEntered(event);
                        break;
                    }

                    case MouseEvent.MOUSE_EXITED: {
                        // mouse exited
                        l.mouseExited(event);
                        break;
                    }

                    case MouseEvent.MOUSE_CLICKED: {
                        // mouse clicked
                        l.mouseClicked(event);
                        break;
                    }
                }
            } catch (Throwable ex) {
                Log.printStack(ex);
            }
        }
    }

    private void dispatchMouseMotionEvent(MouseEvent event) {
        if (!isVisibleAndEnabledHerited()) {
            return;
        }

        for (int i = 0; i < mouseMotionListeners.size(); i++) {
            MouseMotionListener l = mouseMotionListeners.get(i);

            try {
                switch (event.getID()) {
                    case MouseEvent.MOUSE_MOVED: {
                        // mouse moved
                        l.mouseMoved(event);
                        break;
                    }

                    case MouseEvent.MOUSE_DRAGGED: {
                        // mouse dragged
                        l.mouseDragged(event);
                        break;
                    }
                }
            } catch (Throwable ex) {
                Log.printStack(ex);
            }
        }
    }

    /**
     * Entry point from Driver, then forward to internal method: onKeyPressed
     * @param ui
     * @param event
     * @return true if event consumed
     */
    public boolean keyPressed(final UI ui, final KeyEvent event) {
        // The hook's return value decides whether the event is consumed; listeners are called
        // either way.
        if (canAcceptInput() && isVisibleAndEnabledHerited()) {
            boolean consumed = onKeyPressed(ui, event);
            dispatchKeyEvent(event);

            return consumed;
        }

        return false;
    }

    /**
     * Entry point from Driver, then forward to internal method: onKeyReleased.
     * @param ui
     * @param event
     * @return true if event consumed
     */
    public boolean keyReleased(final UI ui, final KeyEvent event) {
        if (canAcceptInput() && isVisibleAndEnabledHerited()) {
            boolean consumed = onKeyReleased(ui, event);
            dispatchKeyEvent(event);

            return consumed;
        }

        return false;
    }

    /**
     * Entry point from Driver(or by child). Forward event to onMouseEntered
     * @param event
     */
    public void mouseEntered(final UI ui, final MouseEvent event) {
        if (!isVisibleAndEnabledHerited()) {
            return;
        }

        // mouseOver is set before onMouseEntered, so the hook sees the new state.
        setMouseOver(ui, true);
        onMouseEntered(ui, event);
        dispatchMouseEvent(event.withID(MouseEvent.MOUSE_ENTERED));
    }

    /**
     * Entry point from Driver(or by child). Forward event to onMouseExited
     * @param event
     */
    public void mouseExited(final UI ui, final MouseEvent event) {
        if (!isVisibleAndEnabledHerited()) {
            return;
        }

        setMouseOver(ui, false);
        // Leaving ends the press, so no drag or click follows once the mouse comes back.
        mouseDown = false;
        onMouseExited(ui, event);
        dispatchMouseEvent(event.withID(MouseEvent.MOUSE_EXITED));
    }

    /**
     * Entry point from Driver(or by child). Forward event to onMousePressed
     * @param event
     */
    public boolean mousePressed(final UI ui, final MouseEvent event) {
        // Presses outside the content area (inside the insets) are ignored.
        if (!isOver(event) || !isVisibleAndEnabledHerited()) {
            return false;
        }

        mouseDown = true;
        boolean consumed = false;
        final long time = System.currentTimeMillis();

        // Click count restarts on another location or after 250 ms
        if ((pressPoint.getX() != event.getX()) || (pressPoint.getY() != event.getY()) || (time >= lastPressTime)) {
            pressPoint.set(event.getX(), event.getY());
            // The deadline is set 250 ms after the first press of a sequence. Later presses on the
            // same point before it keep the count without extending it. Example: presses at 1000,
            // 1200 and 1300 ms on one pixel keep the deadline at 1250, so the third press starts
            // over at 0.
            lastPressTime = time + 250;
            clickCount = 0;
        }

        // Left button press takes the focus when no other widget owns it
        if (isFocusable() && (focusOwner == null) && (event.getButton() == 1)) {
            // Only the left button (1) takes the focus, and only when the focus is not delegated
            // to a focusOwner.
            ui.setFocus(this);
        }

        consumed = onMousePressed(ui, event);
        dispatchMouseEvent(event.withID(MouseEvent.MOUSE_PRESSED));

        return consumed;
    }

    /**
     * Entry point from Driver(or child). Forward event to onMouseReleased and
     * fires a click when released where it was pressed.
     * @param event
     */
    public boolean mouseReleased(final UI ui, final MouseEvent event) {
        if (!isOver(event) || !isVisibleAndEnabledHerited()) {
            return false;
        }

        // Cleared before the hook, so subclasses see the widget as released.
        final boolean wasDown = mouseDown;
        mouseDown = false;
        boolean consumed = onMouseReleased(ui, event);
        dispatchMouseEvent(event.withID(MouseEvent.MOUSE_RELEASED));

        if (wasDown) {
            // A click needs the release on the exact press pixel. The count grows with each click
            // of the sequence: 1 for a single click, 2 for a double.
            if ((pressPoint.getX() == event.getX()) && (pressPoint.getY() == event.getY())) {
                clickCount++;
                final int count = clickCount;
                // Goes through mouseClicked, so the click is checked and dispatched like one from
                // the driver.
                consumed |= mouseClicked(ui, event.withID(MouseEvent.MOUSE_CLICKED).withClickCount(count));
            }
        }

        return consumed;
    }

    /**
     * Entry point from Driver(or by child). Forward event to onMouseClicked
     * @param event
     */
    public final boolean mouseClicked(final UI ui, final MouseEvent event) {
        if (!isOver(event) || !isVisibleAndEnabledHerited()) {
            return false;
        }

        final MouseEvent forward = event.withID(MouseEvent.MOUSE_CLICKED);
        boolean consumed = onMouseClicked(ui, forward);
        dispatchMouseEvent(forward);

        return consumed;
    }

    /**
     * Entry point from Driver(or by child). Forward event to onMouseMoved and
     * handles mouse enter/exit.
     * @param event
     * @return true if event consumed
     */
    public boolean mouseMoved(final UI ui, final MouseEvent event, final boolean consumed) {
        if (!isVisibleAndEnabledHerited()) {
            return consumed;
        }

        boolean _consumed = consumed;

        // An event already consumed by another widget is treated as the mouse leaving this one.
        if (isOver(event) && !_consumed) {
            _consumed |= onMouseMoved(ui, event);
            dispatchMouseMotionEvent(event.withID(MouseEvent.MOUSE_MOVED));

            if (!mouseOver) {
                // The enter notification follows the move handling, so the first move over the
                // widget is handled before onMouseEntered.
                mouseEntered(ui, event);
            }
        } else if (mouseOver) {
            mouseExited(ui, event);
        }

        return _consumed;
    }

    /**
     * Entry point from Driver(or by child). Drag can be move outside mouse over
     * area when supportDrag is set
     * @param event
     */
    public boolean mouseDragged(final UI ui, final MouseEvent event, final boolean consumed) {
        // Drags belong to the widget that received the press.
        if (consumed || !isVisibleAndEnabledHerited() || !mouseDown) {
            // Drag not handled by this widget, optionally seen as a move
            if (moveOnExternalDrag) {
                // Passed with consumed false so the move can update hover state.
                mouseMoved(ui, event, false);
            }

            return consumed;
        }

        // With supportDrag the drag continues outside the area. Without it, leaving ends hover and
        // the press through mouseExited, so later drags stop here.
        if (isOver(event) || supportDrag) {
            boolean _consumed = onMouseDragged(ui, event);
            dispatchMouseMotionEvent(event.withID(MouseEvent.MOUSE_DRAGGED));

            return _consumed;
        } else {
            if (mouseOver) {
                mouseExited(ui, event);
            }
        }

        // Drag not handled by this widget, optionally seen as a move
        if (moveOnExternalDrag) {
            mouseMoved(ui, event, false);
        }

        return consumed;
    }

    public boolean mouseWheelMoved(final UI ui, final MouseWheelEvent event) {
        if (!canAcceptInput() || !isVisibleAndEnabledHerited()) {
            return false;
        }

        boolean consumed = onMouseWheelMoved(ui, event);

        MouseWheelEvent e = event;
        Widget w = this;

        if (!w.isVisibleAndEnabledHerited()) {
            return consumed;
        }

        for (int i = 0; i < w.mouseWheelListeners.size(); i++) {
            MouseWheelListener l = w.mouseWheelListeners.get(i);

            try {
                switch (e.getID()) {
                    case MouseWheelEvent.MOUSE_WHEEL: {
                        // mouse wheel
                        l.mouseWheelMoved(e);
                        break;
                    }
                }
            } catch (Throwable ex) {
                Log.printStack(ex);
            }
        }

        return consumed;
    }

    /**
     * @param ui
     * @param mouseOver
     */
    private final void setMouseOver(final UI ui, final boolean mouseOver) {
        // Mouse-over changes are reported as focus events on mouseFocusListeners, separate from
        // the keyboard focus listeners.
        if (this.mouseOver != mouseOver) {
            this.mouseOver = mouseOver;

            if (isVisibleAndEnabledHerited()) {
                // 1004 = focus gained, 1005 = focus lost
                FocusEvent event = new FocusEvent(this, this.mouseOver ? 1004 : 1005);
                onMouseFocusChanged(ui, event);

                for (int i = 0; i < mouseFocusListeners.size(); i++) {
                    FocusListener l = mouseFocusListeners.get(i);

                    try {
                        if (mouseOver) {
                            l.focusGained(event);
                        } else {
                            l.focusLost(event);
                        }
                    } catch (Throwable ex) {
                        Log.printStack(ex);
                    }
                }
            }
        }
    }

    public boolean isOver(final MouseEvent event) {
        // The hit area is the viewport minus the insets, and half-open. With viewport x 10, width
        // 100 and insets 2, x from 12 up to 107 is inside.
        final int _xpos = viewport.getX() + insets.left;
        final int _ypos = viewport.getY() + insets.bottom;
        final int _width = getWidthOnScreen() - insets.getWidth();
        final int _height = getHeightOnScreen() - insets.getHeight();
        int _mouseX = event.getX();
        int _mouseY = event.getY();

        return (_mouseX >= _xpos) && (_mouseX < _xpos + _width) && (_mouseY >= _ypos) && (_mouseY < _ypos + _height);
    }

    public final boolean isMouseOver() {
        return mouseOver;
    }

    protected boolean isOverOrMouseOver() {
        return mouseOver;
    }

    protected final boolean isMouseDown() {
        return mouseDown;
    }

    protected final boolean isDownOrMouseDown() {
        return (mouseDown || down);
    }

    protected final void setDown(boolean down) {
        this.down = down;
    }

    public final void setFocusOwner(Widget focusOwner) {
        this.focusOwner = focusOwner;
    }

    protected final boolean hasFocus() {
        Widget w = this;

        // Follows the delegation chain to its end. The chain must not form a cycle, or this never
        // returns.
        while (w.focusOwner != null) {
            w = w.focusOwner;
        }

        return w.lastFocus;
    }

    public void requestFocus() {
        // Notify wants to acquire focus, if possible
        notifyEventInUiThread(NotifyEvent.acquireFocus);
    }

    /**
     * Allow key and wheel events if has focus or if the widget is not
     * focusable and the mouse is over
     * @return
     */
    private final boolean canAcceptInput() {
        // Focusable widgets need the focus. Widgets that are not focusable take key and wheel
        // input while the mouse is over them.
        return hasFocus() || (!isFocusable() && isOverOrMouseOver());
    }

    public final Widget focusTraversal(final boolean previous) {
        // Explore down only if this widget is visible, enabled and doesn't
        // already have the focus to avoid looping to itself
        if (isVisibleAndEnabledHerited()) {
            // Skipping a widget that already has the focus keeps traversal from returning the
            // starting widget again.
            if (isFocusable() && !hasFocus()) {
                return this;
            } else {
                Widget w = focusableTraversalDown(previous);

                if (w != null) {
                    return w;
                }
            }
        }

        // Else explore up
        return focusableTraversalUp(previous);
    }

    /**
     * Asks the parent for the next focusable widget.
     * @param previous
     */
    protected final Widget focusableTraversalUp(boolean previous) {
        // Only apply if visible
        if (isVisibleAndEnabledHerited() && (parent != null)) {
            // The parent picks the widget after this one, or before it when previous is set.
            return parent.focusableTraversal(this, previous);
        }

        return null;
    }

    /**
     * For widget parent with sub-focus traversal
     * @param previous
     */
    protected Widget focusableTraversalDown(boolean previous) {
        return null;
    }

    protected final Widget getFocusable() {
        Widget w = this;

        // Returns the end of the focusOwner chain, or null if any widget along it is not focusable
        // or not visible and enabled.
        while (w.focusable && w.isVisibleAndEnabledHerited()) {
            if (w.focusOwner == null) {
                return w;
            } else {
                w = w.focusOwner;
            }
        }

        return null;
    }

    /* ------------------------------------------------------------------ */

    public final String getName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final String getStyle() {
        return styleName;
    }

    public final void setStyle(final String styleName) {
        // Setting the same name again does nothing.
        if (!ParserUtils.isObjectEquals(this.styleName, styleName)) {
            this.styleName = styleName;

            // Re-apply style at next update cycle
            this.lastStyleChangeId = 0;
        }
    }

    public final Widget getPopup() {
        return popup;
    }

    public void setPopup(Widget popup) {
        this.popup = popup;
    }

    public final MenuPopup getMenuPopup() {
        return menuPopup;
    }

    public void setMenuPopup(MenuPopup menuPopup) {
        this.menuPopup = menuPopup;
    }

    public final Panel getParent() {
        return parent;
    }

    protected final void setParent(Panel parent) {
        if (this.parent != parent) {
            // parentSync runs immediately, so the herited flags match the new parent at once.
            this.parent = parent;

            // Force update of enabled and visibility for this Widget
            notifyEvent(NotifyEvent.parentSync);
            notifyEventInUiThread(NotifyEvent.parent);

            if ((parent == null) && (dependentRef != null)) {
                dependentRef.dependents.remove(this);
                dependentRef = null;
            }
        }
    }

    public Widget find(final String name) {
        // name must not be null. Only this widget and its popups are searched here.
        if (name.equals(this.name)) {
            return this;
        }

        Widget widget;

        if (((popup) != null) && ((widget = popup.find(name)) != null)) {
            return widget;
        }

        if ((menuPopup != null) && ((widget = menuPopup.find(name)) != null)) {
            return widget;
        }

        return null;
    }

    public boolean find(final Widget search) {
        if (this == search) {
            return true;
        }

        if ((popup != null) && popup.find(search)) {
            return true;
        }

        return (menuPopup != null) && menuPopup.find(search);
    }

    public final Widget getRoot() {
        Widget w = this;

        while (w.parent != null) {
            w = w.parent;
        }

        return w;
    }

    public final void setAutoPack(boolean autoPack) {
        // Repacks only if either axis changes.
        if ((autoPackWidth != autoPack) || (autoPackHeight != autoPack)) {
            autoPackWidth = autoPack;
            autoPackHeight = autoPack;

            // Force run repack
            notifyEventInUiThread(NotifyEvent.resizeSync);
        }
    }

    public final void setAutoPackWidth(boolean autoPackWidth) {
        if (this.autoPackWidth != autoPackWidth) {
            this.autoPackWidth = autoPackWidth;

            // Force run repack
            notifyEventInUiThread(NotifyEvent.resizeSync);
        }
    }

    public final void setAutoPackHeight(boolean autoPackHeight) {
        if (this.autoPackHeight != autoPackHeight) {
            this.autoPackHeight = autoPackHeight;

            // Force run repack
            notifyEventInUiThread(NotifyEvent.resizeSync);
        }
    }

    public final boolean isAutoPackWidth() {
        return autoPackWidth;
    }

    public final boolean isAutoPackHeight() {
        return autoPackHeight;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;

            // Recompute inherited enabled state
            notifyEvent(NotifyEvent.enabledSync);

            notifyEvent(NotifyEvent.enabled);
        }
    }

    public final boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;

            // Recompute inherited visibility
            notifyEvent(NotifyEvent.visibleSync);
        }
    }

    public final boolean isFocusable() {
        return focusable;
    }

    public final void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public final boolean isVisibleAndEnabledHerited() {
        return visibleHerited && enabledHerited;
    }

    public final boolean isVisibleHerited() {
        return visibleHerited;
    }

    public final boolean isEnabledHerited() {
        return enabledHerited;
    }

    public final void getLocation(final Point location) {
        location.set(this.location);
    }

    public final void setLocation(final Point location) {
        setLocation(location.getX(), location.getY());
    }

    public final void setLocation(int lx, int ly) {
        final int locationX = this.location.getX();
        final int locationY = this.location.getY();

        if ((locationX != lx) || (locationY != ly)) {
            // On affect les deux en meme temps
            location.set(lx, ly);

            // Subclasses get the delta through onMove; the base ignores it and recomputes the full
            // position.
            final int dx = lx - locationX;
            final int dy = ly - locationY;

            this.onMove(dx, dy);
        }
    }

    protected void onMove(int dx, int dy) {
        notifyEventInUiThread(NotifyEvent.moveSync);
    }

    /**
     * Shifts the viewport directly without recomputing the position.
     */
    protected void doMoveOpti(int dx, int dy) {
        // Shifts the screen viewport by the delta without updatePosition and without sending
        // moved, so dependents are not told.
        viewport.setLocation(viewport.getX() + dx, viewport.getY() + dy);
        updateViewport(false);
    }

    /**
     * Anchor of this widget used for its location. Size is preserved.
     */
    public final Anchor getLocationAnchor() {
        return locationAnchor;
    }

    public final void setLocationAnchor(Anchor locationAnchor) {
        if (this.locationAnchor != locationAnchor) {
            this.locationAnchor = locationAnchor;
            this.notifyEventInUiThread(NotifyEvent.moveSync);
        }
    }

    /**
     * Name of the reference widget for relative location. getLocationRef2 has
     * priority over it.
     */
    public final String getLocationRef() {
        return this.locationRef;
    }

    public final void setLocationRef(final String locationRef) {
        if (!ParserUtils.isObjectEquals(this.locationRef, locationRef)) {
            // Update ref path
            this.locationRef = locationRef;
            this.notifyEventInUiThread(NotifyEvent.moveSync);
        }
    }

    /**
     * Reference widget for relative location.
     */
    public final Widget getLocationRef2() {
        return this.locationRef2;
    }

    public final void setLocationRef2(final Widget locationRef2) {
        if (this.locationRef2 != locationRef2) {
            this.locationRef2 = locationRef2;
            this.notifyEventInUiThread(NotifyEvent.moveSync);
        }
    }

    /**
     * Position reference to use by anchor.
     */
    public final Anchor getLocationRefAnchor() {
        return locationRefAnchor;
    }

    public final void setLocationRefAnchor(Anchor locationRefAnchor) {
        if (this.locationRefAnchor != locationRefAnchor) {
            this.locationRefAnchor = locationRefAnchor;
            this.notifyEventInUiThread(NotifyEvent.moveSync);
        }
    }

    /**
     * According to anchor, position in screen coordinate
     * @param location
     */
    public final Point getLocationOnScreen(final Point location) {
        location.set(getLocationXOnScreen(), getLocationYOnScreen());

        return location;
    }

    private final void setViewportLocation(int lx, int ly) {
        final int locationX = viewport.getX();
        final int locationY = viewport.getY();

        if ((locationX != lx) || (locationY != ly)) {
            viewport.setLocation(lx, ly);
            updateViewport(false);
            notifyEventInUiThread(NotifyEvent.moved);
        }
    }

    public final int getLocationX() {
        return location.getX();
    }

    public final int getLocationY() {
        return location.getY();
    }

    public final int getLocationXOnScreen() {
        return viewport.getX();
    }

    public final int getLocationYOnScreen() {
        return viewport.getY();
    }

    /**
     * @return max(width, min width), capped by the max width when positive.
     */
    public final int getPreferredWidth() {
        // Example: width 80, min width 100 and max width 90 give 90. A max of 0 or less means no
        // cap, which would give 100.
        int _size = MathFunc.max(getWidth(), getMinWidth());

        final int maxWidth = getMaxWidth();

        if (maxWidth > 0) {
            if (_size > maxWidth) {
                _size = maxWidth;
            }
        }

        return _size;
    }

    /**
     * @return max(height, min height), capped by the max height when positive.
     */
    public final int getPreferredHeight() {
        int _size = MathFunc.max(getHeight(), getMinHeight());

        final int maxWidth = getMaxHeight();

        if (maxWidth > 0) {
            if (_size > maxWidth) {
                _size = maxWidth;
            }
        }

        return _size;
    }

    /**
     * @return max(width, min width, layout min width), capped by the max width
     * when positive.
     */
    public final int getPreferredWidthWidget() {
        int _size = MathFunc.max(getWidth(), getMinWidth());
        _size = MathFunc.max(_size, getMinWidthLayout());

        final int maxWidth = getMaxWidth();

        if (maxWidth > 0) {
            if (_size > maxWidth) {
                _size = maxWidth;
            }
        }

        return _size;
    }

    /**
     * @return max(height, min height, layout min height), capped by the max
     * height when positive.
     */
    public final int getPreferredHeightWidget() {
        int _size = MathFunc.max(getHeight(), getMinHeight());
        _size = MathFunc.max(_size, getMinHeightLayout());

        final int maxHeight = getMaxHeight();

        if (maxHeight > 0) {
            if (_size > maxHeight) {
                _size = maxHeight;
            }
        }

        return _size;
    }

    /**
     * @return min widget width, taking the layout min width into account.
     */
    public final int getMinWidthWidget() {
        return MathFunc.max(getMinWidth(), getMinWidthLayout());
    }

    /**
     * @return min widget height, taking the layout min height into account.
     */
    public final int getMinHeightWidget() {
        return MathFunc.max(getMinHeight(), getMinHeightLayout());
    }

    /**
     * Resize the widget (including max size and viewport size)
     * @param size
     */
    public final void forceSize(final Size size) {
        forceSize(size.getWidth(), size.getHeight());
    }

    /**
     * Resize the widget (including max size and viewport size)
     * @param width width
     * @param height height
     */
    public final void forceSize(final int width, final int height) {
        // Max size, preferred size and viewport all take the same values, so the preferred size
        // cannot grow past this afterward.
        boolean changed = false;

        if ((maxSize.getWidth() != width) || (maxSize.getHeight() != height)) {
            maxSize.set(width, height);
            changed = true;
        }

        if ((size.getWidth() != width) || (size.getHeight() != height)) {
            size.set(width, height);
            changed = true;
        }

        // Update widget size only if different to avoid unecessary update
        boolean resized = false;

        if ((viewport.getWidth() != width) || (viewport.getHeight() != height)) {
            viewport.setSize(width, height);
            updateViewport(false);

            changed = true;
            resized = true;
        }

        // resizeSync follows any change; resized follows only a change of the on-screen size.
        if (changed) {
            notifyEventInUiThread(NotifyEvent.resizeSync);
        }

        if (resized) {
            notifyEventInUiThread(NotifyEvent.resized);
        }
    }

    /**
     * In most cases this method should not be used, but you should rather rely
     * on the resize events.
     * @param size
     */
    public final void setSize(final Size size) {
        setSize(size.getWidth(), size.getHeight());
    }

    /**
     * In most cases this method should not be used, but you should rather rely
     * on the resize events.
     * @param width width or -1 to keep the current one
     * @param height height or -1 to keep the current one
     */
    public final void setSize(int width, int height) {
        // Only -1 keeps a dimension. Another negative value is stored as given when the other
        // dimension is not negative, and nothing happens when both are negative.
        if (width < 0 && height < 0) {
            return;
        }
        if (width == -1) {
            width = size.getWidth();
        }
        if (height == -1) {
            height = size.getHeight();
        }

        // Only set size if it will result in different size
        if ((size.getWidth() != width) || (size.getHeight() != height)) {
            size.set(width, height);
            notifyEventInUiThread(NotifyEvent.resizeSync);
        }
    }

    /**
     * Preferred size for widget.
     * @return widget width
     */
    public final int getWidth() {
        return size.getWidth();
    }

    /**
     * Preferred size for widget.
     * @return widget height
     */
    public final int getHeight() {
        return size.getHeight();
    }

    /**
     * Force the viewport to the preferred width and/or height.
     * @param packWidth
     * @param packHeight
     */
    public final void forceLayoutResize(boolean packWidth, boolean packHeight) {
        setSizeOnScreen(packWidth ? getPreferredWidthWidget() : -1, packHeight ? getPreferredHeightWidget() : -1);
    }

    /**
     * @return The widget minimum width manually set (no layout configuration
     * taken into account)
     */
    public final int getMinWidth() {
        return minSize.getWidth();
    }

    /**
     * @return The widget minimum height manually set (no layout configuration
     * taken into account)
     */
    public final int getMinHeight() {
        return minSize.getHeight();
    }

    /**
     * @param size width and height minimum size.
     */
    public final void setMinSize(final Size size) {
        setMinSize(size.getWidth(), size.getHeight());
    }

    /**
     * @param width minimum width or -1 to keep the current one
     * @param height minimum height or -1 to keep the current one
     */
    public final void setMinSize(int width, int height) {
        // Only -1 keeps a dimension; any other value, negative included, is stored as given.
        if (width == -1) {
            width = minSize.getWidth();
        }
        if (height == -1) {
            height = minSize.getHeight();
        }

        if ((minSize.getWidth() != width) || (minSize.getHeight() != height)) {
            minSize.set(width, height);

            notifyEventInUiThread(NotifyEvent.resizeSync);
        }
    }

    /**
     * @return minimum width provided by the layout.
     */
    protected final int getMinWidthLayout() {
        return minSizeLayout.getWidth();
    }

    /**
     * @return minimum height provided by the layout.
     */
    protected final int getMinHeightLayout() {
        return minSizeLayout.getHeight();
    }

    /**
     * @param width layout minimum width or -1 to keep the current one
     * @param height layout minimum height or -1 to keep the current one
     */
    protected final void setMinSizeLayout(int width, int height) {
        if (width == -1) {
            width = minSizeLayout.getWidth();
        }
        if (height == -1) {
            height = minSizeLayout.getHeight();
        }

        if ((minSizeLayout.getWidth() != width) || (minSizeLayout.getHeight() != height)) {
            minSizeLayout.set(width, height);

            notifyEventInUiThread(NotifyEvent.resizeSync);

            // An auto-packed widget changes its size, so the parent must relayout
            if ((autoPackHeight || autoPackWidth) && (parent != null)) {
                parent.notifyEventDelay(NotifyEvent.resizeSync);
            }
        }
    }

    /**
     * @return widget maximum width
     */
    public final int getMaxWidth() {
        return maxSize.getWidth();
    }

    /**
     * @return widget maximum height
     */
    public final int getMaxHeight() {
        return maxSize.getHeight();
    }

    /**
     * @param size width and height max size allowed. Values <= 0 mean no limit.
     */
    public final void setMaxSize(final Size size) {
        setMaxSize(size.getWidth(), size.getHeight());
    }

    /**
     * @param width maximum width or -1 to keep the current one
     * @param height maximum height or -1 to keep the current one
     */
    public final void setMaxSize(int width, int height) {
        if (width == -1) {
            width = maxSize.getWidth();
        }
        if (height == -1) {
            height = maxSize.getHeight();
        }

        if ((maxSize.getWidth() != width) || (maxSize.getHeight() != height)) {
            maxSize.set(width, height);

            notifyEventInUiThread(NotifyEvent.resizeSync);
        }
    }

    /**
     * Resize the viewport size. Use forceLayoutResize for setting preferredSize.
     * @param width width or -1 to keep the current one
     * @param height height or -1 to keep the current one
     */
    protected final void setSizeOnScreen(int width, int height) {
        // Works on the viewport only; the preferred size and the min/max limits stay as they are.
        if (width == -1) {
            width = viewport.getWidth();
        }
        if (height == -1) {
            height = viewport.getHeight();
        }

        final int previousWidth = viewport.getWidth();
        final int previousHeight = viewport.getHeight();

        if ((previousWidth != width) || (previousHeight != height)) {
            viewport.setSize(width, height);
            updateViewport(true);

            notifyEventInUiThread(NotifyEvent.resized);
        }
    }

    /**
     * Widget total width on screen.
     * @return
     */
    public final int getWidthOnScreen() {
        return viewport.getWidth();
    }

    /**
     * Widget total height on screen.
     * @return
     */
    public final int getHeightOnScreen() {
        return viewport.getHeight();
    }

    /**
     * Widget viewport, including all borders and scale region
     * @return
     */
    public final Viewport getViewport() {
        return viewport;
    }

    /**
     * Widget content viewport, without borders and scale region
     * @return
     */
    public final Viewport getViewportInternal() {
        return viewportInternal;
    }

    /**
     * Drag keeps going when the mouse leaves the widget once pressed.
     * @param supportDrag
     */
    public final void setSupportDrag(boolean supportDrag) {
        this.supportDrag = supportDrag;
    }

    public final boolean isSupportDrag() {
        return supportDrag;
    }

    /**
     * Constraint holder
     * @return
     */
    public final Constraint getConstraint() {
        return constraint;
    }

    /**
     * Insets holder
     * @return insets
     */
    public final Insets getInsets() {
        return insets;
    }

    /** same method using parameters in order */
    public final void setInsets(Insets insets) {
        setInsets(insets.top, insets.left, insets.bottom, insets.right);
    }

    public final void setInsets(int top, int left, int bottom, int right) {
        if ((insets.top == top) && (insets.left == left) && (insets.bottom == bottom) && (insets.right == right)) {
            return;
        }

        // Change position and size to keep the content inside the viewport
        final int deltaWidth = (insets.getWidth() - (left + right));
        final int deltaHeight = (insets.getHeight() - (top + bottom));

        // Base on left,bot positionning
        final int deltaX = (insets.left - left);
        final int deltaY = (insets.bottom - bottom);

        // 1)Update internal insets
        insets.set(top, left, bottom, right);

        // 2)Update minSize
        int _minXLayout = getMinWidthLayout();
        int _minYLayout = getMinHeightLayout();

        // Only a layout minimum that is already set (above 0) is adjusted: with the example 44
        // becomes 50, and 0 stays 0.
        if (_minXLayout > 0) {
            _minXLayout -= deltaWidth;
        }

        if (_minYLayout > 0) {
            _minYLayout -= deltaHeight;
        }

        setMinSizeLayout(_minXLayout, _minYLayout);

        // 3)Update viewport
        setViewportLocation(viewport.getX() + deltaX, viewport.getY() + deltaY);
        // With the example, the call above moves viewport x from 10 to 7, and this one takes the
        // width from 100 to 106.
        setSizeOnScreen(viewport.getWidth() - deltaWidth, viewport.getHeight() - deltaHeight);

        // 4)Notify event
        notifyEventInUiThread(NotifyEvent.moveSync);
        notifyEventInUiThread(NotifyEvent.resizeSync);
    }

    /* ------------------------------------------------------------------ */

    /**
     * Opacity applied when rendering, 1.0f means opaque
     * @return
     */
    public final float getOpacity() {
        return opacity;
    }

    public final void setOpacity(float opacity) {
        // Any value other than exactly 1.0 goes through the renderer's opacity pass.
        this.opacity = opacity;
    }

    /**
     * Fade used to render the background when disabled
     * @param disableFade
     */
    public void setDisableFade(float disableFade) {
        this.disableFade = disableFade;
    }

    public final float getDisableFade() {
        return this.disableFade;
    }

    /* ------------------------------------------------------------------ */

    public final void setBackground(Sprite background) {
        this.background = background;
    }

    public final Sprite getBackground() {
        return background;
    }

    public final void setBackgroundPress(Sprite backgroundPress) {
        this.backgroundPress = backgroundPress;
    }

    public final Sprite getBackgroundPress() {
        return backgroundPress;
    }

    public final void setBackgroundOver(Sprite backgroundOver) {
        this.backgroundOver = backgroundOver;
    }

    public final Sprite getBackgroundOver() {
        return backgroundOver;
    }

    public final void setBackgroundBorder(Sprite backgroundBorder) {
        this.backgroundBorder = backgroundBorder;
    }

    public final Sprite getBackgroundBorder() {
        return this.backgroundBorder;
    }

    public final void setBorderSize(int borderSize) {
        this.borderSize = borderSize;
    }

    public final int getBorderSize() {
        return this.borderSize;
    }

    public final void setBackgroundFocus(Sprite backgroundFocus) {
        this.backgroundFocus = backgroundFocus;
    }

    public final Sprite getBackgroundFocus() {
        return backgroundFocus;
    }

    /* ------------------------------------------------------------------ */

    /**
     * Background to display for the current state: press, then focus, then
     * mouse-over, else the normal background.
     * @return
     */
    protected final Sprite getCurrentBackground() {
        Sprite backgroundToDraw = background;

        if (isDownOrMouseDown() && (backgroundPress != null)) {
            backgroundToDraw = backgroundPress;
        } else if (hasFocus() && (backgroundFocus != null)) {
            backgroundToDraw = backgroundFocus;
        } else if (isOverOrMouseOver() && (backgroundOver != null)) {
            backgroundToDraw = backgroundOver;
        }

        return backgroundToDraw;
    }

    /**
     * Can return null
     */
    protected final Sprite getRefBackground() {
        // The order is fixed (normal, focus, over, press) and does not depend on state, so borders
        // and the min size do not change when the widget is hovered, focused or pressed.
        Sprite bg = background;

        if (bg == null) {
            bg = backgroundFocus;
        }

        if (bg == null) {
            bg = backgroundOver;
        }

        if (bg == null) {
            bg = backgroundPress;
        }

        return bg;
    }
}

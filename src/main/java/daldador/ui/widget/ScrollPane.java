/*
 * Shows one content widget through a clipping inner container, with a vertical and a horizontal
 * scroll bar placed on a fixed grid around it. Each update sizes the pane, copies the content and
 * container sizes into the bars' ranges, and places the content from the bars' percentages. It
 * then runs the base update. When the dirty flag is set, it also recomputes the bar sizes, the
 * container's minimum size, the content's fill size and which bars are shown. The flag is set by
 * enabling or disabling a bar and by resize notifications the container receives. Keys, the mouse
 * wheel and button-1 drags are turned into changes of the bars' values.
 */
package daldador.ui.widget;

import daldador.camera.Viewport;
import daldador.font.Anchor;
import daldador.io.event.KeyEvent;
import daldador.io.event.MouseEvent;
import daldador.io.event.MouseWheelEvent;
import daldador.math.MathFunc;
import daldador.ui.UI;

/**
 * The grid layout is fixed and setLayout throws, while add only replaces the single content widget
 * inside the container.
 */
public class ScrollPane extends Panel
{
    /** Contents of this widget. */
    private Widget contents;
    /** Scroll's inner container. */
    private final ScrollPaneContainer container = new ScrollPaneContainer(this);

    /** Vertical scroll bar. */
    private final ScrollBar verticalScrollBar;
    /** Horizontal scroll bar. */
    private final ScrollBar horizontalScrollBar;

    /** Indicates if scroll pane's state is dirty. */
    protected boolean dirty;
    /** Vertical scroll bar's width. */
    private int verticalScrollWidth;
    /** Horizontal scroll bar's height. */
    private int horizontalScrollHeight;
    /** Scroll pane's container minimal width. */
    protected int containerMinW;
    /** Scroll pane's container minimal height. */
    protected int containerMinH;

    /**
     * True from a button-1 press until a release or exit; lastDragX/lastDragY keep the previous
     * pointer position so that each drag event scrolls by the difference only.
     */
    private boolean dragging;
    private float lastDragX, lastDragY;

    /**
     * Create an empty scroll area.
     */
    public ScrollPane()
    {
        // The container gets all the spare room, with weight 1 and fill on both axes, while each
        // bar gets weight only along its own length.
        Constraint c = container.getConstraint();
        c.gridX = 0;
        c.gridY = 0;
        c.fillWidth = true;
        c.fillHeight = true;
        c.weightX = 1;
        c.weightY = 1;

        horizontalScrollBar = new ScrollBar();
        horizontalScrollBar.setOrientation(Orientation.horizontal);
        horizontalScrollBar.setInsets(0, 0, 0, 0);
        c = horizontalScrollBar.getConstraint();
        c.gridX = 0;
        c.gridY = -1;
        c.fillWidth = true;
        c.fillHeight = true;
        c.weightX = 1;

        verticalScrollBar = new ScrollBar();
        verticalScrollBar.setOrientation(Orientation.vertical);
        verticalScrollBar.setInsets(0, 0, 0, 0);
        c = verticalScrollBar.getConstraint();
        c.gridX = 1;
        c.gridY = 0;
        c.fillWidth = true;
        c.fillHeight = true;
        c.weightY = 1;

        // The layout and children are set through super because this class's setLayout throws and
        // its add is redirected to setContents.
        setInsets(0, 0, 0, 0);
        super.setLayout(new GridLayout());
        super.add(container);
        super.add(verticalScrollBar);
        super.add(horizontalScrollBar);

        setContents(null);

        setAccurateMouseOver(false);

        // Starts dirty so the first update measures the bars, the container minimum and the bar
        // visibility.
        this.dirty = true;
    }

    /**
     * Update this widget.
     * @param ui user-interface.
     * @param delta time elapsed since last update.
     */
    @Override
    public void update(UI ui, long delta)
    {
        if(contents != null)
        {
            // Update contents' size before using it
            Constraint c = contents.getConstraint();

            // Set width if is should fill and is not scrollable
            int width = -1;
            // A size is forced only when the contents fill an axis that cannot scroll, so the pane
            // is at least the content minimum plus the other bar. For example, a min width of 200
            // with a visible 12-pixel vertical bar gives 212; otherwise the value stays -1.
            if(c.fillWidth && !horizontalScrollBar.isEnabled())
            {
                width = contents.getMinWidthWidget();
                // Add vertical scroll bar's width
                if(verticalScrollBar.isVisible()) width += verticalScrollBar.getWidthOnScreen();
            }

            // Set height if is should fill and is not scrollable
            int height = -1;
            if(c.fillHeight && !verticalScrollBar.isEnabled())
            {
                height = contents.getMinHeightWidget();
                // Add horizontal scroll bar's height
                if(horizontalScrollBar.isVisible()) height += horizontalScrollBar.getHeightOnScreen();
            }

            setSize(width, height);

            // Synchronize ScrollBars
            {
                // These locals shadow the fields: they are the container and content viewports.
                // Each visible bar's range becomes the content size and its visible portion
                // becomes the container size.
                Viewport container = this.container.getViewportInternal();
                Viewport contents = this.contents.getViewport();

                if(horizontalScrollBar.isVisibleHerited())
                {
                    horizontalScrollBar.setMaxValue(contents.getWidth());
                    horizontalScrollBar.setVisiblePortion(container.getWidth());
                }
                if(verticalScrollBar.isVisibleHerited())
                {
                    verticalScrollBar.setMaxValue(contents.getHeight());
                    verticalScrollBar.setVisiblePortion(container.getHeight());
                }
            }

            {
                // Right-anchored contents use the horizontalLeft orientation and top-anchored
                // contents use verticalDown, so the bars count from the side the contents are
                // anchored to.
                Anchor locationAnchor = contents.getLocationAnchor();
                boolean rightLocation = locationAnchor.isRightAlign();
                boolean downLocation = locationAnchor.isTopAlign();

                // Update scroll bars orientation to be on right side when contents is on right
                horizontalScrollBar.setOrientation(rightLocation ? Orientation.horizontalLeft : Orientation.horizontal);
                verticalScrollBar.setOrientation(downLocation ? Orientation.verticalDown : Orientation.vertical);
            }

            // Calc theorical client location
            {
                Viewport containerViewport = this.container.getViewportInternal();
                Viewport contentsViewport = this.contents.getViewport();
                final boolean horizontalVisible = horizontalScrollBar.isVisible();
                final boolean verticalVisible = verticalScrollBar.isVisible();

                final Anchor l = this.contents.getLocationAnchor();
                final boolean rightAligned = l.isRightAlign();
                final boolean topAligned = l.isTopAlign();

                int newX = 0;
                int newY = 0;

                // The offset is the percent times (container size minus content size), which is
                // negative when the contents are larger. For example, container 100, content 300
                // and percent 0.5 give -100, or +100 when right-aligned. A hidden bar leaves the
                // axis at 0.
                if(horizontalVisible)
                {
                    newX = (int)(horizontalScrollBar.getPercent() * (containerViewport.getWidth() - contentsViewport.getWidth()));
                    if(rightAligned) newX = -newX;
                }

                if(verticalVisible)
                {
                    newY = (int)(verticalScrollBar.getPercent() * (containerViewport.getHeight() - contentsViewport.getHeight()));
                    if(topAligned) newY = -newY;
                }

                this.contents.setLocation(newX, newY);
            }
        }

        // Update normally
        super.update(ui, delta);

        if(dirty)
        {
            // The flag is cleared before the work, so a resize notification that reaches the
            // container during it sets the flag again for the next update.
            dirty = false;

            final boolean verticalEnabled = verticalScrollBar.isEnabled();
            final boolean horizontalEnabled = horizontalScrollBar.isEnabled();
            final boolean verticalVisible = verticalScrollBar.isVisible();
            final boolean horizontalVisible = horizontalScrollBar.isVisible();

            // Refresh the scrollbar sizes + container sizes
            {
                // Fully recompute dimensions
                if(!horizontalEnabled)
                {
                    // A disabled bar reserves no space. An enabled but hidden bar matches neither
                    // branch and keeps its last measured size.
                    horizontalScrollHeight = 0;
                }
                else if(horizontalVisible)
                {
                    // FIXME: stored dimensions should be taken when not visible
                    horizontalScrollHeight = horizontalScrollBar.getMinHeightWidget();
                    horizontalScrollBar.getMinWidthWidget(); // not used after
                }

                if(!verticalEnabled)
                {
                    verticalScrollWidth = 0;
                }
                else if(verticalVisible)
                {
                    // FIXME: stored dimensions should be taken when not visible
                    verticalScrollWidth = verticalScrollBar.getMinWidthWidget();
                    verticalScrollBar.getMinHeightWidget(); // not used after
                }

                int containerMinW = 0;
                int containerMinH = 0;

                if(contents != null)
                {
                    // Compute contents sizes
                    int contentsWidth = contents.getWidthOnScreen();
                    int contentsHeight = contents.getHeightOnScreen();

                    int currentVW = verticalScrollWidth;
                    int currentHH = horizontalScrollHeight;
                    // While an enabled bar is hidden, the reserved sizes are clamped to the
                    // content's on-screen size. For example, a 12-pixel bar width with
                    // 8-pixel-wide contents gives 8.
                    if(horizontalEnabled && !horizontalVisible)
                    {
                        currentVW = MathFunc.min(currentVW, contentsWidth);
                        currentHH = MathFunc.min(currentHH, contentsHeight);
                    }
                    if(verticalEnabled && !verticalVisible)
                    {
                        currentVW = MathFunc.min(currentVW, contentsWidth);
                        currentHH = MathFunc.min(currentHH, contentsHeight);
                    }

                    // On an axis that can scroll, the container's minimum is only the reserved bar
                    // size, so the pane can shrink below the contents and scroll. On an axis that
                    // cannot scroll, filling contents raise it to their layout minimum.
                    Constraint contentsConstraint = contents.getConstraint();

                    // When not scrollable and filling, the container min size follows the contents' min layout size
                    containerMinW = isHorizontalScrollEnabled()
                        ? currentVW
                        : (contentsConstraint.fillWidth
                            ? MathFunc.max(contents.getMinWidthLayout(), currentVW)
                            : currentVW);
                    containerMinH = isVerticalScrollEnabled()
                        ? currentHH
                        : (contentsConstraint.fillHeight
                            ? MathFunc.max(contents.getMinHeightLayout(), currentHH)
                            : currentHH);
                }

                // Update
                if(containerMinW != this.containerMinW || containerMinH != this.containerMinH)
                {
                    // ScrollPaneContainer.updateMinViewport reads these fields, and minSync is
                    // sent only when one of them actually changed.
                    this.containerMinW = containerMinW;
                    this.containerMinH = containerMinH;
                    this.container.notifyEvent(NotifyEvent.minSync);
                }
            }

            // Update contents' size
            if(contents != null)
            {
                Constraint contentsConst = contents.getConstraint();
                boolean fillWidth = contentsConst.fillWidth;
                boolean fillHeight = contentsConst.fillHeight;

                // A filled axis gets the container's viewport size but never less than the content
                // minimum, and an unfilled axis is passed as -1. For example, container 300x200,
                // min 400x100 and fill on both axes give 400x200.
                if(fillWidth || fillHeight)
                {
                    Viewport containerViewport = this.container.getViewportInternal();
                    int minWidth = contents.getMinWidth();
                    int minHeight = contents.getMinHeight();

                    int contentsWidth = -1;
                    int contentsHeight = -1;

                    if(fillWidth && fillHeight)
                    {
                        contentsWidth = MathFunc.max(containerViewport.getWidth(), minWidth);
                        contentsHeight = MathFunc.max(containerViewport.getHeight(), minHeight);
                    }
                    else if(fillWidth)
                    {
                        contentsWidth = MathFunc.max(containerViewport.getWidth(), minWidth);
                    }
                    else if(fillHeight)
                    {
                        contentsHeight = MathFunc.max(containerViewport.getHeight(), minHeight);
                    }

                    contents.setSize(contentsWidth, contentsHeight);
                }
            }

            // Make scroll bars visible when needed
            {
                // Filling contents are measured by their minimum and others by their on-screen
                // size, then compared with the pane's size. The available height is capped by the
                // container's requested height when that is positive.
                boolean horizontalResult = false;
                boolean verticalResult = false;
                if(contents != null)
                {
                    int contentsW = contents.getConstraint().fillWidth ? contents.getMinWidthWidget() : contents.getWidthOnScreen();
                    int contentsH = contents.getConstraint().fillHeight ? contents.getMinHeightWidget() : contents.getHeightOnScreen();
                    int availableW = getWidthOnScreen();
                    int availableH = getHeightOnScreen();

                    if(container.requestedHeight > 0)
                    {
                        availableH = MathFunc.min(availableH, container.requestedHeight);
                    }

                    horizontalResult = horizontalScrollBar.isEnabled() && contentsW > availableW;
                    verticalResult = verticalScrollBar.isEnabled() && contentsH > availableH;

                    // Make sure content fits despite of the other scroll bar
                    boolean horizontalFits = !horizontalResult && horizontalScrollBar.isEnabled();
                    boolean verticalFits = !verticalResult && verticalScrollBar.isEnabled();
                    // When exactly one enabled axis fits, the other axis's bar still takes room,
                    // so that axis is checked again. For example, width 200, contents 195 and a
                    // 12-pixel vertical bar leave 188, so the horizontal bar is shown too.
                    if(horizontalFits && !verticalFits)
                    {
                        if(verticalScrollBar.isEnabled()) availableW -= verticalScrollWidth;
                        horizontalResult = contentsW > availableW;
                    }
                    if(verticalFits && !horizontalFits)
                    {
                        if(horizontalScrollBar.isEnabled()) availableH -= horizontalScrollHeight;
                        verticalResult = contentsH > availableH;
                    }
                }

                // Visibility set here is what the first block of the next update reads when
                // syncing ranges and placing the contents.
                horizontalScrollBar.setVisible(horizontalResult);
                verticalScrollBar.setVisible(verticalResult);
            }
        }
    }

    // Events management

    @Override
    protected boolean onKeyPressed(UI ui, KeyEvent event)
    {
        // The keys are forwarded only while neither bar has focus, so a focused bar is not driven
        // a second time from here. Page and up/down keys go to the vertical bar and left/right go
        // to the horizontal bar.
        boolean handled = super.onKeyPressed(ui, event);

        // Scroll when no scroll bar has focus
        if(!horizontalScrollBar.hasFocus() && !verticalScrollBar.hasFocus()) switch(event.getKeyCode())
        {
        case 33: // page up
        case 34: // page down
        case 38: // up
        case 40: // down
            handled |= verticalScrollBar.onKeyPressed(ui, event);
            break;

        case 37: // left
        case 39: // right
            handled |= horizontalScrollBar.onKeyPressed(ui, event);
            break;
        }

        return handled;
    }

    @Override
    protected boolean onMouseWheelMoved(UI ui, MouseWheelEvent event)
    {
        boolean handled = super.onMouseWheelMoved(ui, event);

        // wheel should be propagated only to scrollbar children
        if(!horizontalScrollBar.hasFocus() && !verticalScrollBar.hasFocus())
        {
            // A wheel event over the horizontal bar scrolls it. Every other wheel event goes to
            // the vertical bar.
            if(horizontalScrollBar.isOver(event)) handled |= horizontalScrollBar.onMouseWheelMoved(ui, event);
            else handled |= verticalScrollBar.onMouseWheelMoved(ui, event);
        }

        return handled;
    }

    @Override
    protected boolean onMousePressed(UI ui, MouseEvent event)
    {
        boolean handled = super.onMousePressed(ui, event);

        // Begin drag on first button press
        if(event.getButton() == 1)
        {
            // Only button 1 starts a drag, and the press position is the origin for the first
            // delta.
            dragging = true;
            lastDragX = event.getX();
            lastDragY = event.getY();
        }

        return handled;
    }

    @Override
    protected boolean onMouseReleased(UI ui, MouseEvent event)
    {
        // Ending the drag on release here and on exit below means a later drag without a new press
        // does not scroll.
        dragging = false;
        return super.onMouseReleased(ui, event);
    }

    @Override
    protected void onMouseExited(UI ui, MouseEvent event)
    {
        dragging = false;
        super.onMouseExited(ui, event);
    }

    @Override
    protected boolean onMouseDragged(UI ui, MouseEvent event)
    {
        boolean handled = super.onMouseDragged(ui, event);

        // Each axis's value moves opposite to the pointer so the contents follow it, with the sign
        // flipped for the reversed orientations. For example, a 10-pixel drag right on a
        // horizontal bar at 50 gives 40. The event counts as handled whenever a bar is visible and
        // enabled, even with no movement.
        if(!dragging) return handled;

        int currentX = event.getX();
        int currentY = event.getY();
        float deltaX = currentX - lastDragX;
        float deltaY = currentY - lastDragY;
        lastDragX = currentX;
        lastDragY = currentY;

        boolean horizontalVisible = horizontalScrollBar.isVisibleAndEnabledHerited();
        boolean verticalVisible = verticalScrollBar.isVisibleAndEnabledHerited();
        boolean canMoveHorizontally = horizontalVisible && deltaX != 0;
        boolean canMoveVertically = verticalVisible && deltaY != 0;

        if(canMoveHorizontally || canMoveVertically)
        {
            if(canMoveHorizontally)
            {
                final int factor = horizontalScrollBar.getOrientation() == Orientation.horizontalLeft ? -1 : 1;
                horizontalScrollBar.setValue(horizontalScrollBar.getValue() - factor * deltaX);
            }

            if(canMoveVertically)
            {
                final int factor = verticalScrollBar.getOrientation() == Orientation.verticalDown ? -1 : 1;
                verticalScrollBar.setValue(verticalScrollBar.getValue() - factor * deltaY);
            }

            return true;
        }
        else
        {
            return horizontalVisible || verticalVisible;
        }
    }

    // Utils

    /**
     * Ensure that a contents' widget is visible on screen.
     * @param widget widget to display.
     */
    public final void ensureVisible(Widget widget)
    {
        // The bars' visible portions, not the viewport's size, give the view's extent.
        if(contents == null) return;

        Viewport container = this.container.getViewportInternal();
        int containerW = horizontalScrollBar.getVisiblePortion();
        int containerH = verticalScrollBar.getVisiblePortion();

        int containerX = container.getX();
        int containerMaxx = containerX + containerW;
        int containerY = container.getY();
        int containerMaxy = containerY + containerH;

        Viewport vw = widget.getViewport();
        int widgetX = vw.getX();
        int widgetMaxx = widgetX + vw.getWidth();
        int widgetY = vw.getY();
        int widgetMaxy = widgetY + vw.getHeight();

        // left is how far the widget starts before the view and right is how far it ends past it.
        // Scrolling forward by min(right, -left) keeps a widget wider than the view aligned to its
        // start. For example, view 0..100 and widget 150..180 scroll by 80, while widget 120..300
        // scrolls by 120.
        int left = containerX - widgetX;
        int right = widgetMaxx - containerMaxx;
        int fix = MathFunc.min(right, -left);
        if(left > 0) horizontalScrollBar.setValue(horizontalScrollBar.getValue() - left);
        else if(fix > 0) horizontalScrollBar.setValue(horizontalScrollBar.getValue() + fix);

        int top = containerY - widgetY;
        int bottom = widgetMaxy - containerMaxy;
        fix = MathFunc.min(bottom, -top);
        if(top > 0) verticalScrollBar.setValue(verticalScrollBar.getValue() - top);
        else if(fix > 0) verticalScrollBar.setValue(verticalScrollBar.getValue() + fix);
    }

    /**
     * Makes sure a given y coordinate is in view.
     * @param value value to be moved in view.
     */
    protected final void ensureValueVisible(int value)
    {
        // A value on or beyond either edge scrolls to the nearer edge. Nearer the top, the new
        // value equals value, so it sits at the top. Nearer the bottom, the view moves past it by
        // one step but never further than value. For example, top 100, portion 50, step 5 and
        // value 160 give min(115, 160) = 115, while value 90 gives 90.
        int screenTop = (int)verticalScrollBar.getValue();
        int screenBot = screenTop + verticalScrollBar.getVisiblePortion();

        if (value <= screenTop || value >= screenBot)
        {
            int currentY = (int)verticalScrollBar.getValue();
            int newY;
            int deltaTop = MathFunc.abs(value - screenTop);
            int deltaBot = MathFunc.abs(value - screenBot);
            newY = deltaTop < deltaBot ? (currentY + (value - screenTop)) : MathFunc.min(currentY + (value - screenBot + verticalScrollBar.getStep()), value);
            verticalScrollBar.setValue(newY);
        }
    }

    /**
     * Returns the viewport visible in this scroll pane.
     * @param viewport viewport where to store visible viewport.
     */
    public final void getVisibleViewport(Viewport viewport)
    {
        // Fills the caller's viewport with the container's origin and the bars' visible portions
        // as its size.
        Viewport container = this.container.getViewportInternal();
        final int horizontalPortion = horizontalScrollBar.getVisiblePortion();
        final int verticalPortion = verticalScrollBar.getVisiblePortion();

        viewport.set(container.getX(), container.getY(), horizontalPortion, verticalPortion);
    }

    // Management

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean add(Widget widget)
    {
        // Every add replaces the previous contents, so the result is always true.
        setContents(widget);
        return true;
    }

    /**
     * Set the contents to be contained in this widget.
     * @param widget contents to set.
     */
    public final void setContents(Widget widget)
    {
        // The old contents leave the container before the new ones join, and null simply empties
        // it.
        if(contents != null) container.remove(contents);
        contents = widget;
        if(contents != null) container.add(contents);
    }

    /**
     * @return this scroll pane's container.
     */
    protected final ScrollPaneContainer getContainter() { return container; }

    /**
     * @return contents of this widget.
     */
    public final Widget getContents() { return contents; }

    /**
     * @param percent vertical scroll percent.
     */
    public final void setVerticalScrollPercent(float percent)
    {
        verticalScrollBar.setPercent(percent);
    }

    public final float getVerticalScrollPercent()
    {
        return verticalScrollBar.getPercent();
    }

    public final void setHorizontalScrollPercent(float percent)
    {
        horizontalScrollBar.setPercent(percent);
    }

    public final float getHorizontalScrollPercent()
    {
        return horizontalScrollBar.getPercent();
    }

    public final void setVerticalScrollStep(int value)
    {
        verticalScrollBar.setStep(value);
    }

    public final float getVerticalScrollStep()
    {
        return verticalScrollBar.getStep();
    }

    public final void setHorizontalScrollStep(int value)
    {
        horizontalScrollBar.setStep(value);
    }

    public final float getHorizontalScrollStep()
    {
        return horizontalScrollBar.getStep();
    }

    /**
     * Marking dirty only on a real change avoids a needless recomputation of sizes and bar
     * visibility on the next update.
     */
    public final void setVerticalScrollEnabled(boolean enabled)
    {
        // Only get set size dirty when scrolling state will be changed
        if(verticalScrollBar.isEnabled() != enabled)
        {
            verticalScrollBar.setEnabled(enabled);
            dirty = true;
        }
    }

    public final boolean isVerticalScrollEnabled()
    {
        return verticalScrollBar.isEnabled();
    }

    /**
     * Same rule as the vertical setter: only a change of the enabled state marks the pane dirty.
     */
    public final void setHorizontalScrollEnabled(boolean enabled)
    {
        // Only get set size dirty when scrolling state will be changed
        if(horizontalScrollBar.isEnabled() != enabled)
        {
            horizontalScrollBar.setEnabled(enabled);
            dirty = true;
        }
    }

    public final boolean isHorizontalScrollEnabled()
    {
        return horizontalScrollBar.isEnabled();
    }

    public final ScrollBar getVerticalScroll()
    {
        return verticalScrollBar;
    }

    public final ScrollBar getHorizontalScroll()
    {
        return horizontalScrollBar;
    }

    /**
     * Scroll has its own layout that can't be changed.
     */
    @Override
    public void setLayout(ILayout layout)
    {
        // Any layout change is rejected because the constructor's grid positions are what update
        // relies on.
        throw new IllegalStateException();
    }
}

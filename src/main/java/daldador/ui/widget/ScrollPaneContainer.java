package daldador.ui.widget;

import daldador.camera.Viewport;
import daldador.math.MathFunc;
import daldador.ui.SpriteRenderer;
import daldador.ui.UI;

/**
 * Inner panel holding the contents. It clips their rendering to its viewport and takes its minimum
 * size from the owning scroll pane.
 */
class ScrollPaneContainer extends Panel
{
    /** Scroll pane that contains this container. */
    protected final ScrollPane scrollPane;

    /** Height requested through requestHeight. */
    protected int requestedHeight;

    /**
     * @param scrollPane Scroll pane that contains this container.
     */
    public ScrollPaneContainer(ScrollPane scrollPane)
    {
        this.scrollPane = scrollPane;
        setAutoPack(true);
        setInsets(0, 0, 0, 0);
    }

    @Override
    protected void renderGL(UI ui)
    {
        SpriteRenderer renderer = ui.getSpriteRenderer();

        // Begin clipping
        renderer.scissorBegin(getViewport());

        // Children are drawn between scissorBegin and scissorEnd so nothing shows outside this
        // viewport.
        super.renderGL(ui);

        // End clipping
        renderer.scissorEnd();
    }

    /**
     * Update container's min size.
     * @param viewport viewport in which store container's min size.
     */
    @Override
    protected void updateMinViewport(Viewport viewport)
    {
        // The minimum height is at least the requested height.
        viewport.set(0, 0, scrollPane.containerMinW, MathFunc.max(scrollPane.containerMinH, requestedHeight));
    }

    @Override
    protected void notifyEvent(NotifyEvent event)
    {
        super.notifyEvent(event);
        // This only ever sets dirty; the scroll pane clears it during its update.
        scrollPane.dirty |= event == NotifyEvent.resized | event == NotifyEvent.resizeSync;
    }

    // Actions

    protected final void requestHeight(int height)
    {
        // requestedHeight is both this container's max height and a floor in its minimum. A
        // positive value also caps the scroll pane's available height. resizeSync is one of the
        // events that mark the pane dirty.
        if(requestedHeight != height)
        {
            requestedHeight = height;

            // Limit container's max height to the requested height
            setMaxSize(-1, requestedHeight);

            notifyEventInUiThread(NotifyEvent.resizeSync);
        }
    }
}

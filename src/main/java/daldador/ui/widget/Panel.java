/*
 * A Widget container that keeps an ordered list of child widgets and forwards update, move,
 * render, lookup, notification and input calls to them. Adding or removing a child queues a child
 * notification, which marks the layout as pending. The next update runs the layout once, after the
 * children and the panel itself have been updated. Key events go to children in list order before
 * the panel, while mouse events walk the list from last to first, so the last-drawn child is tried
 * first.
 */
package daldador.ui.widget;

import daldador.camera.Viewport;
import daldador.font.Anchor;
import daldador.io.event.KeyEvent;
import daldador.io.event.MouseEvent;
import daldador.io.event.MouseWheelEvent;
import daldador.math.MathFunc;
import daldador.ui.Sprite;
import daldador.ui.UI;
import daldador.util.FastVector;

public class Panel extends Widget
{
	/**
	 * Children in paint order. getWidget returns null for an index at or past the current size,
	 * and every loop checks for that null before using a child.
	 */
	private final FastVector<Widget> widgets = new FastVector<Widget>();
	private ILayout layout = null;
	/**
	 * Set by setLayout and by resizeSync or resized notifications, then cleared and acted on in
	 * update, so several changes between two updates cost one layout pass.
	 */
	private boolean layoutPending;
	/**
	 * When true and no background sprite is set, the panel counts as under the mouse only where
	 * one of its children is (see isOver).
	 */
	private boolean accurateMouseOver;
	/**
	 * When true, mouse release, move, drag and wheel events continue to the remaining children
	 * after one child consumes them, instead of stopping at that child.
	 */
	protected boolean dispatchEventsToAll;
	
	public Panel()
	{
		super();
		
		setSupportDrag(true);
		accurateMouseOver = true;
		dispatchEventsToAll = false;
	}
	
	//////// PHYSICS ////////
	
	public void update(UI ui, long delta)
	{
		if(!isVisibleHerited()) return;
		
		updateChilds(ui, delta);
		super.update(ui, delta);
		// The flag is cleared before resolve runs, so a notification raised during resolve
		// schedules another pass for the next update rather than being lost.
		if(layout != null && layoutPending)
		{
			layoutPending = false;
			layout.resolve(this);
		}
	}
	
	protected void updateChilds(UI ui, long delta)
	{
		for(int i = 0 ; i < widgets.size() ; i++)
		{
			Widget widget;
			if((widget = getWidget(i)) != null)
				widget.update(ui, delta);
		}
	}
	
	protected void doMoveOpti(int dx, int dy)
	{
		// The same dx, dy is applied to each child recursively, so children keep their offset
		// relative to the panel.
		super.doMoveOpti(dx, dy);
		for(int i = 0 ; i < widgets.size() ; i++)
		{
			Widget widget;
			if((widget = getWidget(i)) != null)
				widget.doMoveOpti(dx, dy);
		}
	}
	
	//////// DRAW ////////
	
	protected void renderGL(UI ui)
	{
		// The background is drawn by super first, then children from index 0 upward, so later
		// children paint over earlier ones.
		super.renderGL(ui);
		for(int i = 0 ; i < widgets.size() ; i++)
		{
			Widget widget;
			if((widget = getWidget(i)) != null)
				widget.render(ui);
		}
	}
	
	//////// UTILS ////////
	
	public Widget find(String name)
	{
		Widget widget;
		// Depth-first: the panel itself is checked first, then each child's subtree in list order.
		// The first match wins, and null comes back when nothing matches.
		if((widget = super.find(name)) != null) return widget;
		for(int i = 0 ; i < widgets.size() ; i++)
		{
			Widget widget2;
			if((widget2 = getWidget(i)) != null && (widget = widget2.find(name)) != null) return widget;
		}
		return widget;
	}
	
	public boolean find(Widget w)
	{
		if(super.find(w)) return true;
		for(int i = 0 ; i < widgets.size() ; i++)
		{
			Widget widget;
			if((widget = getWidget(i)) != null && widget.find(w)) return true;
		}
		return false;
	}
	
	protected boolean hasMenuPopup()
	{
		if(super.hasMenuPopup()) return true;
		for(int i = 0 ; i < widgets.size() ; i++)
		{
			Widget widget;
			if((widget = getWidget(i)) != null && widget.hasMenuPopup()) return true;
		}
		return false;
	}
	
	protected void notifyEvent(NotifyEvent evt)
	{
		super.notifyEvent(evt);
		// A child notification becomes resizeSync, which only marks the layout pending. Moved,
		// visible and enabled are passed to direct children as their Sync variants.
		switch(evt)
		{
		    case child:
		    	notifyEvent(NotifyEvent.resizeSync);
		        break;
		        
			case resizeSync:
		    	layoutPending = true;
		    	break;
		    	
		    case resized:
		    	// Every child not anchored bottom-left gets moveSync so its position is recomputed
		    	// against the new size.
		    	layoutPending = true;
		    	// children anchored bottom-left keep their place on resize
		    	for(int i = 0 ; i < widgets.size() ; i++)
		    	{
		    		Widget widget;
		    		if((widget = getWidget(i)) != null && widget.getLocationAnchor() != Anchor.BotLeft)
		    			widget.notifyEvent(NotifyEvent.moveSync);
		    	}
		    	break;
		    	
		    case moved:
		    	notifyChildren(NotifyEvent.moveSync);
		    	break;
		    	
		    case visible:
		    	notifyChildren(NotifyEvent.visibleSync);
		    	break;
		    	
		    case enabled:
		    	notifyChildren(NotifyEvent.enabledSync);
		    	break;
		}
	}
	
	private final void notifyChildren(Widget.NotifyEvent n)
	{
		for(int i = 0 ; i < widgets.size() ; i++)
		{
			Widget w;
			if((w = getWidget(i)) != null)
				w.notifyEvent(n);
		}
	}
	
	protected void updateMinViewport(Viewport minViewport)
	{
		// There are three cases: a layout computes the minimum itself; a free panel takes the
		// union of its visible children's viewports; otherwise the minimum is empty.
		if(layout != null)
		{
			layout.resolveMinViewport(this, minViewport);
		}else 
		if(isFree())
		{
			int minWidth = 0;
			int minHeight = 0;
		    
			Sprite backSprite;
			if((backSprite = getRefBackground()) != null)
			{
				// With auto-pack, the background's border outside its scale9 area sets a floor.
				// For example, a 40-wide sprite with a 30-wide scale9 gives a minimum width of 10.
				if(isAutoPackWidth()) minWidth += (backSprite.getWidth()-backSprite.scale9.getWidth());
				if(isAutoPackHeight()) minHeight += (backSprite.getHeight()-backSprite.scale9.getHeight());
			}
			// Reset so the result keeps nothing from the caller's previous value before the
			// children are merged in.
			minViewport.set(0, 0, 0, 0);
		    	
			for(int i = 0 ; i < widgets.size() ; i++)
			{
				Widget widget;
				if((widget = getWidget(i)) != null && widget.isVisibleHerited())
					minViewport.concatenate(minViewport, widget.getViewport());
			}
				
			minViewport.setSize(MathFunc.max(minViewport.getWidth(), minWidth), MathFunc.max(minViewport.getHeight(), minHeight));
			Viewport tmp = getViewportInternal();
			// Shifted by minus the panel's internal origin, so the union is expressed relative to
			// the panel.
			minViewport.translate(-tmp.getX(), -tmp.getY());
		}else
		{
			minViewport.set(0, 0, 0, 0);
		}
	}
	
	//////// EVENTS ////////
	
	public boolean isOver(final MouseEvent e)
	{
		Sprite backSprite = getRefBackground();
		// In accurate mode with no background, the panel's rectangle is only a first filter: the
		// mouse counts as over only where a child reports it, so gaps between children let events
		// through.
		if(accurateMouseOver && backSprite == null)
		{
			if(!super.isOver(e)) return false;
			for(int i = 0 ; i < getNumWidgets() ; i++)
			{
				Widget widget;
				if((widget = getWidget(i)) != null && widget.isOver(e)) return true;
			}
			return false;
		}else
			return super.isOver(e);
	}
	
	/**
	 * Scans the siblings after w in the given direction, descending into each one's subtree. If
	 * this panel is focusable, hidden or disabled, or nothing is found, the search climbs through
	 * focusableTraversalUp.
	 */
	protected final Widget focusableTraversal(Widget w, boolean forward)
	{
		if(!isFocusable() && isVisibleAndEnabledHerited())
		{
			int i = indexOf(w);
			int n = getNumWidgets();
			int inc = (forward ? 1 : -1);
			
			for(i+=inc; 0<=i && i<n; i+=inc)
			{
				Widget child_i;
				// A null child ends the scan instead of being skipped.
				if((child_i = getWidget(i)) == null) break;
				Widget tmp;
				if((tmp = child_i.getFocusable()) != null) return tmp;
				if((tmp = child_i.focusableTraversalDown(forward)) != null) return tmp;
			}
		}
		
		return focusableTraversalUp(forward);
	}
	
	protected final Widget focusableTraversalDown(boolean forward)
	{
		if(!isFocusable() && isVisibleAndEnabledHerited())
		{
			int n = getNumWidgets();
			int inc = (forward ? 1 : -1);
			
			// Starts at the first child going forward or the last going backward, and returns the
			// first focusable widget found depth-first, or null.
			for(int i = (forward ? 0 : n-1); 0<=i && i<n; i+=inc)
			{
				Widget child_i;
				if((child_i = getWidget(i)) == null) break;
				Widget tmp;
				if((tmp = child_i.getFocusable()) != null) return tmp;
				if((tmp = child_i.focusableTraversalDown(forward)) != null) return tmp;
			}
		}
		return null;
	}
	
	protected void onMouseExited(UI ui, MouseEvent e)
	{
		super.onMouseExited(ui, e);
		// Passes the exit on to each child that still reports the mouse over it.
		for(int i = 0 ; i < widgets.size() ; i++)
		{
			Widget widget;
			if( (widget = getWidget(i)) != null && widget.isMouseOver())
				widget.mouseExited(ui, e);
		}
	}
	
	protected boolean isDefaultCatchEvents()
	{
		return getCurrentBackground() != null;
	}
	
	public boolean keyPressed(UI ui, KeyEvent e)
	{
		if(!isVisibleAndEnabledHerited()) return false;
		
		// Children get the key first, in list order. The first one that returns true consumes it,
		// and the panel's own handler is skipped.
		for(int i = 0 ; i < widgets.size() ; i++)
		{
			Widget widget;
			if((widget = getWidget(i)) != null && widget.keyPressed(ui, e))
				return true;
		}
		return super.keyPressed(ui, e);
	}
	
    public boolean keyReleased(UI ui, KeyEvent e)
	{
    	if(!isVisibleAndEnabledHerited()) return false;
		
		for(int i = 0 ; i < widgets.size() ; i++)
		{
			Widget widget;
			if((widget = getWidget(i)) != null && widget.keyReleased(ui, e))
				return true;
		}
		return super.keyReleased(ui, e);
	}
	
	public boolean mousePressed(UI ui, MouseEvent e)
	{
		if(!isVisibleAndEnabledHerited()) return false;
		boolean motionEvents = false;
		
		// Children are tried only while the pointer is over the panel, topmost first. The panel's
		// own handler still runs after a child accepts, because | does not short-circuit.
		if(isOver(e))
		{
			for(int i = widgets.size()-1 ; i >= 0 ; i--)
			{
				Widget widget;
				if((widget = getWidget(i)) != null && widget.mousePressed(ui, e))
				{
					motionEvents = true;
					break;
				}
			}
		}
		return motionEvents | super.mousePressed(ui, e);
	}
	
	public boolean mouseReleased(UI ui, MouseEvent e)
	{
		if(!isVisibleAndEnabledHerited()) return false;
		boolean motionEvents = false;
		
		if(isOver(e))
		{
			for(int i = widgets.size()-1 ; i >= 0 ; i--)
			{
				Widget widget;
				if((widget = getWidget(i)) != null && widget.mouseReleased(ui, e))
				{
					motionEvents = true;
					// With dispatchEventsToAll, the release reaches every accepting child, so two
					// overlapping children can both handle it.
					if(!dispatchEventsToAll) break;
				}
			}
		}
		return motionEvents | super.mouseReleased(ui, e);
	}
	
	public boolean mouseMoved(UI ui, MouseEvent e, boolean motionEvents)
	{
		if(!isVisibleAndEnabledHerited()) return motionEvents;
		boolean childMotionEvents = motionEvents;
	
		// ignore drag events (id 506)
		if(isOver(e) && e.getID() != 506)
		{
			for(int i = widgets.size()-1 ; i >= 0 ; i--)
			{
				Widget widget;
				// Without dispatchEventsToAll, the running flag is passed down, so once a higher
				// child has claimed the motion, the lower children see it as already handled. With
				// it, each child gets the original value.
				if((widget = getWidget(i)) != null) childMotionEvents |= widget.mouseMoved(ui, e, (!dispatchEventsToAll) ? childMotionEvents : motionEvents);
			}
		}
		return childMotionEvents | super.mouseMoved(ui, e, motionEvents);
	}
	
	public boolean mouseDragged(UI ui, MouseEvent e, boolean motionEvents)
	{
		if(!isVisibleAndEnabledHerited()) return motionEvents;
		boolean childMotionEvents = motionEvents;
		// Unlike moves, drags reach children even when the pointer is outside the panel.
		for(int i = widgets.size()-1 ; i >= 0 ; i--)
		{
			Widget widget;
			if((widget = getWidget(i)) != null) childMotionEvents |= widget.mouseDragged(ui, e, (!dispatchEventsToAll) ? childMotionEvents : motionEvents);
		}
		return childMotionEvents | super.mouseDragged(ui, e, childMotionEvents);
	}
	
    public boolean mouseWheelMoved(UI ui, MouseWheelEvent e)
    {
		if(!isVisibleAndEnabledHerited()) return false;
		boolean motionEvents = false;
		
		for(int i = widgets.size()-1 ; i >= 0 ; i--)
		{
			Widget widget;
			if((widget = getWidget(i)) != null && widget.mouseWheelMoved(ui, e))
			{
				motionEvents = true;
				// The panel's own wheel handler runs only when no child consumed the event.
				if(!dispatchEventsToAll) return true;
			}
		}
		if(motionEvents) return true;
		return super.mouseWheelMoved(ui, e);
	}
    
    //////// SUB WIDGETS ////////
    
    public boolean add(Widget w)
    { return add(w, true); }
    
    public boolean remove(Widget w)
    {
    	// The parent link is cleared and a child notification is queued whatever the outcome. The
    	// return value tells whether w was a child.
    	w.setParent(null);
    	boolean b = widgets.remove(w);
    	notifyEventInUiThread(Widget.NotifyEvent.child);
    	return b;
    }
    
    protected final Widget remove(int index)
    {
    	Widget w = widgets.get(index);
    	w.setParent(null);
    	widgets.remove(index);
    	notifyEventInUiThread(Widget.NotifyEvent.child);
    	return w;
    }
    
    public final void removeAll()
    { removeAll(true); }
    
    protected final boolean add(Widget w, boolean sendNotifyEventChild)
    {
    	// Passing false lets a caller batch several adds and raise a single notification through
    	// sendNotifyEventChild.
    	if(w == null) return false;
    	
    	w.setParent(this);
    	widgets.add(w);
    	if(sendNotifyEventChild) notifyEventInUiThread(Widget.NotifyEvent.child);
    	return true;
    }
    
    protected final void removeAll(boolean sendNotifyEventChild)
    {
    	while(true)
    	{
    		if(widgets.isEmpty()) break;
    		// Each child is taken from the front until the list is empty, and its parent link is
    		// cleared.
    		widgets.remove(0).setParent(null);
    	}
    	if(sendNotifyEventChild) notifyEventInUiThread(Widget.NotifyEvent.child);
    }
    
    protected final void sendNotifyEventChild()
    { notifyEventInUiThread(Widget.NotifyEvent.child); }
    
    public final int getNumWidgets()
    { return widgets.size(); }
    
    /**
     * An index past the end gives null instead of throwing.
     */
    public final Widget getWidget(int index)
    { if(index >= widgets.size()) return null; else return widgets.get(index); }
    
    public final Widget getWidget(String name)
    {
    	for(int i = 0 ; i < widgets.size() ; i++)
    	{
    		Widget widget;
    		// Only direct children are searched, unlike find(String), which descends.
    		if((widget = getWidget(i)) != null && widget.getName().equals(name)) return widget;
    	}
		return null;
    }
    
    protected final int indexOf(Widget widget)
    { return widgets.indexOf(widget); }
    
    //////// LAYOUT ////////
    
    public void setLayout(ILayout layout)
    {
    	// Marks the layout pending so the next update resolves it. With null, updateMinViewport
    	// falls back to the children's bounds.
    	this.layout = layout;
    	layoutPending = true;
    }
    
    public final ILayout getLayout()
    { return layout; }
    
    //////// MISC ////////
    
    public final void setAccurateMouseOver(boolean accurateMouseOver)
	{ this.accurateMouseOver = accurateMouseOver; }
    
    public final boolean isAccurateMouseOver()
	{ return accurateMouseOver; }
}

/*
 * Root of the widget system: listener callbacks push input events onto a concurrent queue, and
 * each update call drains that queue on its own thread, routing every event to the topmost layer
 * (popup, then the active dialog, then the contents). Shared state on the instance ties this
 * together: focus, the popup, the dialog stack with its active entry, and the last mouse position
 * used for synthetic move events. After event processing, update refreshes focus and updates
 * contents, the active dialog and the popup. The render method draws contents, then every dialog
 * in list order, then the popup, flushing the sprite renderer between layers.
 */
package daldador.ui;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import daldador.camera.Viewport;
import daldador.io.event.InputEvent;
import daldador.io.event.KeyEvent;
import daldador.io.event.KeyListener;
import daldador.io.event.MouseEvent;
import daldador.io.event.MouseListener;
import daldador.io.event.MouseMotionListener;
import daldador.io.event.MouseWheelEvent;
import daldador.io.event.MouseWheelListener;
import daldador.io.log.Log;
import daldador.model.asset.AssetManager;
import daldador.opengl.IGLApi;
import daldador.renderer.RendererProfile;
import daldador.scene.IComponent;
import daldador.scene.ISceneTarget;
import daldador.ui.widget.Widget;

/**
 * This is the root of the Ui system.<br>
 * current() only returns it on the thread running update().
 */
public class UI implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener
{
	/**
	 * Both are written at the start of update and cleared at its end, so current() returns this
	 * instance only on the updating thread and only while update runs; volatile makes the writes
	 * visible to other threads.
	 */
	private static volatile UI instance;
	private static volatile Thread updateThread;

	public static final UI current()
	{
		if (Thread.currentThread() != updateThread)
			return null;
		return instance;
	}
	
	/**
	 * Filled by the listener callbacks, possibly from another thread, and drained in processEvents
	 * during update.
	 */
	private final ConcurrentLinkedQueue<InputEvent> eventQueue;
	/**
	 * Last mouse position in UI coordinates, recorded after the viewport conversion, used for
	 * synthetic move events.
	 */
	private int mouseX, mouseY;

	private final SpriteRenderer spriteRenderer;
	private final Theme theme;
	private final AssetManager assets;
	private Widget contents, popup;
	/**
	 * The last element is the topmost dialog; copy-on-write lets render index through it while
	 * update adds or removes entries.
	 */
	private final CopyOnWriteArrayList<Widget> dialogs;
	private Widget activeDialog;
	/**
	 * dialogActivated is set when a new non-null dialog becomes active; update turns it into
	 * hoverPending after that dialog's first update, and flushHoverMove then sends it a move
	 * event.
	 */
	private boolean dialogActivated, hoverPending;
	private Widget focus;

	public UI(Theme theme, AssetManager assets)
	{
		this.theme = theme;
		this.assets = assets;
		
		this.spriteRenderer = new SpriteRenderer(this);
		this.eventQueue = new ConcurrentLinkedQueue<InputEvent>();
		this.dialogs = new CopyOnWriteArrayList<Widget>();
	}

	public final Theme getTheme()
	{
		return theme;
	}

	public final SpriteRenderer getSpriteRenderer()
	{
		return spriteRenderer;
	}
	
	public final void registerListeners(IComponent component)
	{
		component.addKeyListener(this);
		component.addMouseListener(this);
		component.addMouseMotionListener(this);
		component.addMouseWheelListener(this);
	}

	// --- CONTENTS
	
	public final void setContents(Widget contents)
	{
		if(this.contents != contents)
		{
			//Ensures that no events queued for the previous contents are processed on the new one.
			eventQueue.clear();
			
			// Popup and focus are reset so neither keeps pointing into the replaced widget tree;
			// calling setPopup(null) when no popup is set does nothing.
			this.setPopup(null);
			this.setFocus(null);
		}
		this.contents = contents;
	}
	
	public final Widget getContents()
	{
		return contents;
	}

	// --- POPUP 
	//Transient widget that is displayed on top of everything else.
	
	public final void setPopup(Widget popup)
	{
		// An invisible popup is treated exactly like null.
		if (popup != null && !popup.isVisible())
			popup = null;

		if (this.popup != popup)
		{
			if (popup != null)
			{
				// While a dialog is active, a popup must lie inside it (find); otherwise it is
				// hidden and dropped, which keeps interaction confined to the dialog.
				final Widget currentDialog = updateActiveDialog();
				if (currentDialog != null && !currentDialog.find(popup))
				{
					popup.setVisible(false);
					popup = null;
				}
			}

			// Checked again because the popup may have been dropped just above.
			if (this.popup != popup)
			{
				this.popup = popup;
				// Focus moves to whatever popup.focusTraversal(true) returns; null clears focus,
				// and a non-focusable result makes setFocus throw.
				if (popup != null)
					setFocus(popup.focusTraversal(true));
			}
		}
	}

	public final Widget getPopup()
	{
		Widget popup = this.popup;
		// A popup that has turned invisible is cleared here, so callers of getPopup never see a
		// hidden popup.
		if(popup != null && !popup.isVisible())
		{
			popup = null;
			setPopup(null);
		}
		return popup;
	}

	// --- DIALOGS
	//Should only be used when you don't want the user to be able to interact with anything else.
	
	public final void addDialog(Widget dialog)
	{
		dialogs.add(dialog);
		// Clearing activeDialog forces updateActiveDialog to search again from the top, so the new
		// dialog becomes active if it is visible.
		activeDialog = null;
		updateActiveDialog();
	}

	public final int getNumDialogs()
	{
		return dialogs.size();
	}

	/** Return value will be null if there are no visible dialogs in the list. */
	private final Widget updateActiveDialog()
	{
		Widget dialog = activeDialog;

		// Dialog ceased to be visible
		if (dialog != null && !dialog.isVisible())
		{
			dialogs.remove(dialog);
			dialog = null;
		}

		// Find the topmost visible dialog or null
		while (dialog == null && !dialogs.isEmpty())
		{
			Widget top = dialogs.get(dialogs.size() - 1);
			if (!top.isVisible())
				dialogs.remove(top);
			else
				dialog = top;
		}

		// When the active dialog changes, a popup outside it is dropped and focus is cleared.
		if (activeDialog != dialog)
		{
			activeDialog = dialog;
			dialogActivated = dialog != null;

			Widget popup = getPopup();
			if (popup != null && dialog != null && !dialog.find(popup))
				setPopup(null);

			setFocus(null);
		}

		return activeDialog;
	}

	// --- FOCUS
	
	public final void setFocus(Widget newFocus)
	{
		// null is always accepted; a non-focusable widget throws IllegalArgumentException.
		if (newFocus != null)
		{
			if (!newFocus.isFocusable())
				throw new IllegalArgumentException();
		}
		this.focus = newFocus;
	}

	public final Widget getFocus()
	{
		return focus;
	}

	public final boolean hasFocus(Widget widget)
	{
		// Identity comparison; hasFocus(null) is true when nothing has focus.
		if (focus == widget)
			return true;
		else
			return false;
	}

	// --- UPDATE
	
	public final void update(IGLApi api, Viewport viewport, long timestamp)
	{
		// Publishes this instance for current() for the duration of this call.
		instance = this;
		updateThread = Thread.currentThread();

		processEvents(api, viewport);

		// Update focus
		if (focus != null && !focus.isVisibleAndEnabledHerited())
			focus = null;

		// Update the widgets
		Widget contents = this.contents;
		// Contents are updated even while a dialog is on top of them.
		if(contents != null)
			contents.update(this, timestamp);
		
		Widget activeDialog = updateActiveDialog();
		if(activeDialog != null)
		{
			// The active dialog is sized to the whole viewport before its update.
			activeDialog.forceSize(viewport.getWidth(), viewport.getHeight());
			activeDialog.update(this, timestamp);
			// After the first update of a newly activated dialog, a hover move is scheduled for
			// the next event pass at the last mouse position.
			if(dialogActivated)
			{
				dialogActivated = false;
				this.hoverPending = true;
			}
		}
		
		Widget popup = getPopup();
		if(popup != null)
		{
			// Updating a popup can replace it with another; the new popup is updated in the same
			// frame, with the counter allowing at most four updates in total (the first plus three
			// replacements).
			Widget lastPopup;
			int updateCount = 0;
			do
			{
				lastPopup = popup;
				popup.update(this, timestamp);
				popup = getPopup();
			}
			while(popup != null && popup != lastPopup && ++updateCount <= 3);
		}

		instance = null;
		updateThread = null;
	}

	// --- RENDER

	/** Returns the profile of the sprite renderer. */
	public final RendererProfile render(IGLApi api, Viewport viewport)
	{
		// Fields are read directly rather than through getPopup, so rendering does not change
		// popup or dialog state.
		final Widget contents = this.contents;
		final Widget popup = this.popup;
		boolean hasContent = contents != null || activeDialog != null || popup != null;

		// Reset every frame, even when nothing is drawn, so the returned profile covers only this
		// frame.
		this.spriteRenderer.profile.reset();
		if(hasContent)
		{
			spriteRenderer.start(api, viewport);
			// Any Throwable from a widget is logged and swallowed, so end() is still called after
			// a failed render.
			try
			{
				if(contents != null)
				{
					contents.render(this);
					spriteRenderer.flush();
				}
				// Every dialog in the list is drawn, bottom to top, not just the active one.
				for(int i = 0; i < dialogs.size(); i++)
				{
					dialogs.get(i).render(this);
					spriteRenderer.flush();
				}
				// Drawn last so the popup appears above contents and dialogs.
				if(popup != null)
					popup.render(this);
				
			}
			catch(Throwable ex)
			{
				Log.printStack(ex);
			}
			spriteRenderer.end();
		}
		return spriteRenderer.profile;
	}

	// --- ASSETS
	
	public final AssetManager getAssets()
	{
		return assets;
	}
	
	// --- EVENTS
	
	protected void processEvents(IGLApi api, Viewport viewport)
	{
		Widget contents = this.contents;
		Widget dialog = updateActiveDialog();
		Widget popup = getPopup();
		// With neither contents nor a dialog, queued events are discarded, even if a popup is set.
		if (contents == null && dialog == null)
		{
			eventQueue.clear();
			return;
		}

		// A null viewport means no offset.
		int viewportX = 0, viewportY = 0;
		if(viewport != null)
		{
			viewportX = viewport.getX();
			viewportY = viewport.getY();
		}
		final ISceneTarget target = api.getSceneTarget();
		// Used to flip Y from window coordinates to UI coordinates: with windowHeight 600,
		// viewport at (50, 0) and an event at (120, 100), the widgets see (70, 500).
		final int windowHeight = target.getComponent().getSize().getHeight();

		//Sends a pending hover move to a newly activated dialog
		flushHoverMove();

		//JOGL native targets need their key events translated
		final boolean needTranslateEvents = target.getClass().getSimpleName().equals("NativeWindow_jogl2")
				|| target.getClass().getSimpleName().equals("NativeCanvas_jogl2");

		//Not using a for loop because events can be added on the event Queue while runtime
		InputEvent event;
		int eventID;
		while((event = eventQueue.poll()) != null)
		{
			//Change the mouse event to be all relative to this component and not to the Window
			//it is important to set back the event's position as it was as it may be processed by some other components later on.
			int oldX = 0, oldY = 0;
			// The original coordinates are saved so they can be restored after dispatch.
			if(event instanceof MouseEvent)
			{
				MouseEvent mouseEvent = (MouseEvent) event;
				oldX = mouseEvent.getX();
				oldY = mouseEvent.getY();
				
				mouseEvent.setX(oldX - viewportX);
				mouseEvent.setY(windowHeight - oldY - viewportY);
			}

			dispatch:
			{
				switch(eventID = event.getID())
				{
				// ID 400 is dropped unless translating, in which case it is rewritten to 401 and
				// handled below as a key press.
				case 400:
					if(needTranslateEvents)
					{
						event = ((KeyEvent) event).withID(401);
						break;
					}
					break dispatch;
				// ID 401 leaves the switch and continues to the key-press handling after it.
				case 401:
					break;
				case 402:
				{
					final KeyEvent keyEvent = (KeyEvent) event;

					// Escape key
					if(keyEvent.getKeyCode() == 27)
					{
						// Escape clears focus; if a popup is open it is hidden, the layer beneath
						// gets a move at the last mouse position so its hover state updates, and
						// the release goes no further.
						setFocus(null);
						if(popup != null)
						{
							popup.setVisible(false);
							popup = getPopup();
							MouseEvent moveEvent = new MouseEvent(null, MouseEvent.MOUSE_MOVED, 0, 0, mouseX, mouseY, 0, false, 0);
							if(dialog != null)
								dialog.mouseMoved(this, moveEvent, false);
							else if(contents != null)
								contents.mouseMoved(this, moveEvent, false);
							break dispatch;
						}
					}

					// Otherwise the release goes only to the topmost layer present.
					if(popup != null)
						popup.keyReleased(this, keyEvent);
					else if(dialog != null)
						dialog.keyReleased(this, keyEvent);
					else if(contents != null)
						contents.keyReleased(this, keyEvent);
					break dispatch;
				}
				case MouseEvent.MOUSE_PRESSED: {
					final MouseEvent mouseEvent = (MouseEvent) event;
					recordMouse(mouseEvent);

					// A button-1 press outside the popup closes it and is passed on as a move to
					// the layer below, never as a press, so the dismissing click does not also act
					// on that layer.
					if(popup != null && mouseEvent.getButton() == 1 && !popup.isOver(mouseEvent))
					{
						popup.setVisible(false);
						popup = getPopup();
						MouseEvent moveEvent = mouseEvent.withID(MouseEvent.MOUSE_MOVED);
						if(dialog != null)
							dialog.mouseMoved(this, moveEvent, false);
						else if(contents != null)
							contents.mouseMoved(this, moveEvent, false);
						break dispatch;
					}

					if(popup != null)
						popup.mousePressed(this, mouseEvent);
					else if(dialog != null)
						dialog.mousePressed(this, mouseEvent);
					else if(contents != null)
						contents.mousePressed(this, mouseEvent);
					break dispatch;
				}
				case MouseEvent.MOUSE_RELEASED: {
					final MouseEvent mouseEvent = (MouseEvent) event;
					recordMouse(mouseEvent);

					if(popup != null)
						popup.mouseReleased(this, mouseEvent);
					else if(dialog != null)
						dialog.mouseReleased(this, mouseEvent);
					else if(contents != null)
						contents.mouseReleased(this, mouseEvent);
					break dispatch;
				}
				case MouseEvent.MOUSE_MOVED: {
					final MouseEvent mouseEvent = (MouseEvent) event;
					recordMouse(mouseEvent);

					if(popup != null)
						popup.mouseMoved(this,mouseEvent, false);
					else if(dialog != null)
						dialog.mouseMoved(this,mouseEvent, false);
					else if(contents != null)
						contents.mouseMoved(this, mouseEvent, false);
					break dispatch;
				}
				case MouseEvent.MOUSE_DRAGGED: {
					final MouseEvent mouseEvent = (MouseEvent) event;
					recordMouse(mouseEvent);

					if(popup != null)
						popup.mouseDragged(this, mouseEvent, false);
					else if(dialog != null)
						dialog.mouseDragged(this, mouseEvent, false);
					else if(contents != null)
						contents.mouseDragged(this, mouseEvent, false);
					break dispatch;
				}
				// Wheel events do not update the recorded mouse position.
				case MouseWheelEvent.MOUSE_WHEEL: {
					final MouseWheelEvent mouseWheelEvent = (MouseWheelEvent) event;
					if(popup != null)
						popup.mouseWheelMoved(this, mouseWheelEvent);
					else if(dialog != null)
						dialog.mouseWheelMoved(this, mouseWheelEvent);
					else if(contents != null)
						contents.mouseWheelMoved(this, mouseWheelEvent);
					break dispatch;
				}
				// Any ID not listed is consumed without dispatch.
				default:
					break dispatch;
				}

				//When translating, only the arrow keys of the original key events are kept
				if(needTranslateEvents && eventID == 401)
				{
					switch (((KeyEvent) event).getKeyCode())
					{
					case 37:
					case 38:
					case 39:
					case 40:
						break;
					default:
						break dispatch;
					}
				}

				// Only ID 401 and translated 400 events get here, so the event is a KeyEvent.
				final KeyEvent keyEvent = (KeyEvent) event;
				int keyCode = keyEvent.getKeyCode();
				// Tab key moves the focus
				if (keyCode == 9)
				{
					// Shift reverses direction; traversal starts from the current focus, and when
					// focusTraversal returns null, moveFocus restarts from the topmost layer.
					if (keyEvent.isShiftDown())
					{
						if (focus == null)
							moveFocus(false);
						else
						{
							Widget next = focus.focusTraversal(false);
							if (next == null)
								moveFocus(false);
							else
								setFocus(next);
						}
					}
					else
					{
						if (focus == null)
							moveFocus(true);
						else
						{
							Widget next = focus.focusTraversal(true);
							if (next == null)
								moveFocus(true);
							else
								setFocus(next);
						}
					}
				}
				else
				{
					// Any other key goes only to the topmost layer present.
					if (popup != null)
						popup.keyPressed(this, keyEvent);
					else if (dialog != null)
						dialog.keyPressed(this, keyEvent);
					else if (contents != null)
						contents.keyPressed(this, keyEvent);
				}
			}

			//some events will trigger or remove the dialog and actives Widgets.
			dialog = updateActiveDialog();
			popup = getPopup();
			
			// Runs after every event as well, but only sends a move when update left hoverPending
			// set and a dialog is active.
			flushHoverMove();

			//set the MouseEvent to its original state
			if(event instanceof MouseEvent)
			{
				MouseEvent mouseEvent = (MouseEvent) event;
				mouseEvent.setX(oldX);
				mouseEvent.setY(oldY);
			}
		}
	}
	
	/**
	 * Sends the pending move once and clears the flag; with no active dialog the flag stays set
	 * for a later call.
	 */
	private final void flushHoverMove()
	{
		Widget dialog = this.activeDialog;
		if(hoverPending && dialog != null)
		{
			hoverPending = false;
			dialog.mouseMoved(this, new MouseEvent(null, MouseEvent.MOUSE_MOVED, 0, 0, mouseX, mouseY, 0, false, 0), false);
		}
	}

	private final void recordMouse(MouseEvent event)
	{
		//Remembers the last mouse position, used for synthetic move events
		mouseX = event.getX();
		mouseY = event.getY();
	}

	/**
	 * Asks the topmost layer for its first or last focus target depending on the direction; with
	 * no layers, focus is left as it is.
	 */
	private final void moveFocus(boolean next)
	{
		Widget contents = this.contents;
		Widget dialog = updateActiveDialog();
		Widget popup = getPopup();
		if (popup != null)
			setFocus(popup.focusTraversal(next));
		else if (dialog != null)
			setFocus(dialog.focusTraversal(next));
		else if (contents != null)
			setFocus(contents.focusTraversal(next));
	}

	//Input Events
	private final void enqueueEvent(InputEvent event)
	{
		// Called from input threads; the add does not block and the event waits for the next
		// update.
		eventQueue.add(event);
	}
	
	@Override
	public final void keyPressed(KeyEvent event)
	{
		enqueueEvent(event);
	}

	@Override
	public final void keyReleased(KeyEvent event)
	{
		enqueueEvent(event);
	}

	@Override
	public final void keyTyped(KeyEvent event)
	{
		enqueueEvent(event);
	}

	@Override
	public final void mouseClicked(MouseEvent event)
	{
		enqueueEvent(event);
	}

	/**
	 * Enter and exit events are ignored and never queued.
	 */
	@Override
	public final void mouseEntered(MouseEvent event)
	{
	}

	@Override
	public final void mouseExited(MouseEvent event)
	{
	}

	@Override
	public final void mousePressed(MouseEvent event)
	{
		enqueueEvent(event);
	}

	@Override
	public final void mouseReleased(MouseEvent event)
	{
		enqueueEvent(event);
	}

	@Override
	public final void mouseDragged(MouseEvent event)
	{
		enqueueEvent(event);
	}

	@Override
	public final void mouseMoved(MouseEvent event)
	{
		enqueueEvent(event);
	}

	@Override
	public final void mouseWheelMoved(MouseWheelEvent event)
	{
		enqueueEvent(event);
	}

	// --- UI ACTIONS
	
	public final void performAction(Widget source, InputEvent event)
	{
		// Not queued: the action runs at once on the caller's thread.
		source.uiFireAction(this, event);
	}
}

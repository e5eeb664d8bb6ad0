/*
 * Sends mouse, wheel and keyboard events to a UI the way its listeners receive them, then runs
 * several update frames so that the UI dispatches them to the widgets. There is no GL rendering,
 * only an offscreen JOGL API for update. Widget viewports are laid out bottom-up, so mouse flips
 * their y into top-down window coordinates before the events are built. The main test follows one
 * shared widget tree from click to focus, keys, dragging, popups, scrolling and menus, so each
 * step relies on the state the earlier steps left behind.
 */
package daldador.ui.widget;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import daldador.camera.Viewport;
import daldador.engine.BonzaiEngine;
import daldador.engine.WorkerQueue;
import daldador.io.Stream;
import daldador.io.event.KeyEvent;
import daldador.io.event.MouseEvent;
import daldador.io.event.MouseWheelEvent;
import daldador.io.input.Clipboard;
import daldador.math.Size;
import daldador.model.asset.AssetManager;
import daldador.opengl.jogl2.Jogl2Api;
import daldador.scene.target.jogl2.Offscreen_jogl2;
import daldador.texture.TextureList;
import daldador.texture.TextureLoader;
import daldador.ui.Theme;
import daldador.ui.UI;
import daldador.ui.io.ThemeIO;
import daldador.util.Tree;

/** Input sent to the UI as its listeners get it, dispatched by update (no GL needed for that). */
class WidgetEventsTest
{
	/**
	 * The window size; H is also used to flip y in mouse.
	 */
	static final int W = 400, H = 600;
	UI ui;
	final Jogl2Api api = new Jogl2Api(new Offscreen_jogl2(new Size(W, H)), null, null);
	final Viewport viewport = new Viewport(0, 0, W, H);

	/**
	 * Eight 16 ms updates, enough for queued events to be dispatched and for layout and popup
	 * changes to take effect.
	 */
	void frames()
	{
		for(int i = 0; i < 8; i++) ui.update(api, viewport, 16);
	}

	/** Window coordinates (y down) of the middle of the widget, or of its left part. */
	MouseEvent mouse(int id, Widget w, float fx, int button)
	{
		Viewport v = w.getViewport();
		int y = H - (v.getY() + v.getHeight() / 2);
		// fx picks a point as a fraction of the widget's width; 0.5 is the centre and 0.05 is near
		// the left edge.
		return new MouseEvent(null, id, 0, 0, v.getX() + (int)(v.getWidth() * fx), y, 1, false, button);
	}

	void click(Widget w)
	{
		// A press and release at the same point counts as a click; frames() then lets the UI
		// dispatch it.
		ui.mousePressed(mouse(501, w, 0.5f, 1));
		ui.mouseReleased(mouse(502, w, 0.5f, 1));
		frames();
	}

	void key(int code, char c, int modifiers)
	{
		ui.keyPressed(new KeyEvent(null, 401, 0, modifiers, code, c));
		frames();
	}

	@Test
	void eventsReachTheWidgets() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "the clipboard keys need a display");
		BonzaiEngine.get().setWorker(new WorkerQueue());
		AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		Theme theme = new Theme();
		ThemeIO.read(new Stream("/ui/default.theme.xml"), assets, theme);
		while(!theme.getFont(Theme.fontDefault).isLoaded()) Thread.sleep(10);

		Panel root = new Panel();
		root.setLayout(new LinearLayout(Orientation.verticalDown));
		Button button = new Label("Press");
		TextField text = new TextField();
		text.setMinSize(100, 0);
		text.setFocusable(true);
		Slider slider = new Slider();
		slider.setFocusable(true);
		ComboBox combo = new ComboBox();
		combo.setElements(new Object[] { "one", "two" });
		List list = new List();
		list.setElements(new Object[] { "a", "b" });
		TreeWidget<String> tree = new TreeWidget<String>();
		Tree<String> nodes = new Tree<String>("root");
		Tree<String> folder = nodes.add("folder");
		folder.add("leaf");
		tree.set(nodes);
		TabPanel tabs = new TabPanel();
		tabs.addTab(new Label("page 1"), "first");
		tabs.addTab(new Label("page 2"), "second");
		ScrollPane scroll = new ScrollPane();
		scroll.setContents(new Label("1\n2\n3\n4\n5\n6"));
		scroll.setMinSize(60, 50);
		// Fixes the height at 50, which is shorter than the six-line label, so there is something
		// to scroll.
		scroll.setMaxSize(0, 50);
		Menu menu = new Menu("File");
		Label quit = new Label("Quit");
		menu.add(quit);
		for(Widget w : new Widget[] { menu, button, text, slider, combo, list, tree, tabs, scroll }) root.add(w);
		ui = new UI(theme, assets);
		ui.setContents(root);
		// Lays the tree out first, so that widget viewports are valid before mouse builds any
		// event from them.
		frames();

		AtomicInteger actions = new AtomicInteger(), changes = new AtomicInteger(), quits = new AtomicInteger();
		button.addActionListener(e -> actions.incrementAndGet());
		click(button);
		assertEquals(1, actions.get());

		click(text);
		assertSame(text, ui.getFocus());
		key(65, 'a', 0);
		key(66, 'b', 0);
		assertEquals("ab", text.getText());
		// With modifier 128, 'a' selects all and 'c' copies the selection to the OS clipboard, so
		// "ab" becomes the clipboard text.
		key(65, 'a', 128);
		key(67, 'c', 128);
		assertEquals("ab", Clipboard.pasteOs());
		Clipboard.copyOs("xyz");
		// Selecting all before pasting makes 'v' replace "ab" with the clipboard's "xyz" rather
		// than appending.
		key(65, 'a', 128);
		key(86, 'v', 128);
		assertEquals("xyz", text.getText());
		key(9, '\t', 0);
		// Tab is expected to move focus from the text field to the slider.
		assertSame(slider, ui.getFocus());

		slider.addChangeListener(e -> changes.incrementAndGet());
		Widget slide = slider.getWidget(1);
		// Drags the slider's second child from 5% to 60% of its width; the value must rise above
		// 30 and fire at least one change.
		ui.mousePressed(mouse(501, slide, 0.05f, 1));
		ui.mouseDragged(mouse(506, slide, 0.6f, 1));
		ui.mouseReleased(mouse(502, slide, 0.6f, 1));
		frames();
		assertTrue(slider.getValue() > 30, "value " + slider.getValue());
		assertTrue(changes.get() > 0);

		click(combo);
		assertNotNull(ui.getPopup());
		// The combo's popup is a ScrollPane around a Panel of entries; clicking entry 1 ("two")
		// selects index 1.
		click(((Panel)((ScrollPane)ui.getPopup()).getContents()).getWidget(1));
		assertEquals(1, combo.getSelectedIndex());

		click(list.getWidget(1));
		assertEquals(1, list.getSelectedIndex());

		tree.select(tree.findNode("folder"), true);
		// Moves the pointer over the tree before the key press, with button 0 since no button is
		// held.
		ui.mouseMoved(mouse(503, tree, 0.5f, 0));
		key(39, '\uffff', 0);
		assertTrue(tree.isExpanded(tree.findNode("folder")));

		// The tab headers sit in a Panel that is the TabPanel's first child; clicking header 1
		// selects the second tab.
		click(((Panel)tabs.getWidget(0)).getWidget(1));
		assertEquals(1, tabs.getSelectedTabIndex());

		MouseEvent over = mouse(503, scroll, 0.3f, 0);
		ui.mouseMoved(over);
		float percent = scroll.getVerticalScrollPercent();
		// One wheel step of -1 at the hover point; the test only checks that the scroll position
		// changed.
		ui.mouseWheelMoved(new MouseWheelEvent(null, 507, 0, 0, over.getX(), over.getY(), 0, false, 0, 0, 1, -1));
		frames();
		assertNotEquals(percent, scroll.getVerticalScrollPercent());

		quit.addActionListener(e -> quits.incrementAndGet());
		click(menu);
		assertNotNull(ui.getPopup());
		click(quit);
		assertEquals(1, quits.get());
		// Activating the menu item both fires its listener once and closes the menu's popup.
		assertNull(ui.getPopup());
	}

	@Test
	void removingTabsByTheirContent()
	{
		// Removal works by page content through both remove and removeTab; with the first and
		// third pages gone, the second must remain and be selected.
		TabPanel tabs = new TabPanel();
		Label first = new Label("page 1"), second = new Label("page 2"), third = new Label("page 3");
		tabs.addTab(first, "first");
		tabs.addTab(second, "second");
		tabs.addTab(third, "third");
		assertTrue(tabs.remove(third));
		assertTrue(tabs.removeTab(first));
		assertEquals(1, tabs.getNumTabs());
		assertSame(second, tabs.getSelectedTab());
	}
}

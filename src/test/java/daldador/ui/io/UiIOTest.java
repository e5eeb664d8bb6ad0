/*
 * Reads the shipped default theme and UI layouts through ThemeIO and UiIO, then checks the objects
 * they build. The first test writes an XML layout into a temporary directory that covers most
 * widget kinds and element types: layout, constraint, field, method, popup, menupopup and a nested
 * include by path. It then looks widgets up by name and checks the values each element set. The
 * second test gives the same root element as JSON and picks the format from the double file
 * extension.
 */
package daldador.ui.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.engine.BonzaiEngine;
import daldador.engine.WorkerQueue;
import daldador.font.BmfFont;
import daldador.io.Stream;
import daldador.model.asset.AssetManager;
import daldador.texture.TextureList;
import daldador.texture.TextureLoader;
import daldador.ui.Theme;
import daldador.ui.widget.*;

class UiIOTest
{
	@Test
	void readsTheShippedThemeAndALayout(@TempDir Path dir) throws Exception
	{
		// The theme load queues work on the engine worker, which must exist before ThemeIO.read
		// runs.
		BonzaiEngine.get().setWorker(new WorkerQueue());
		AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		Theme theme = new Theme();
		ThemeIO.read(new Stream("/ui/default.theme.xml"), assets, theme);
		// Reads every public field whose name starts with "style" as a static String key; each key
		// must resolve to a style in the loaded theme.
		for(Field f : Theme.class.getFields())
			if(f.getName().startsWith("style")) assertNotNull(theme.getStyle((String)f.get(null)), f.getName());
		assertEquals(4, theme.getSprite(Theme.spriteWhite).getWidth());
		assertEquals("/ui/skin.png", theme.getSprite(Theme.spriteWhite).texture.name);
		assertTrue(theme.getFont(Theme.fontDefault) instanceof BmfFont);

		Path layout = dir.resolve("form.ui.xml");
		// Field and method values that take several arguments separate them with ';', as in
		// "60;20", "0;One" and "a;b;c".
		Files.writeString(layout, "<ui_xml><widget classId='daldador.ui.widget.Panel' name='root'>"
			+ "<layout classId='daldador.ui.widget.GridLayout'/>"
			+ "<widget classId='daldador.ui.widget.Button' name='ok'><constraint name='gridX' value='1'/><constraint name='fillWidth' value='true'/>"
			+ "<field name='minSize' value='60;20'/><popup classId='daldador.ui.widget.Label' name='tip' value='Tip'/>"
			+ "<menupopup><widget classId='daldador.ui.widget.Label' name='copy' value='Copy'/></menupopup></widget>"
			+ "<widget classId='daldador.ui.widget.Label' name='label' value='Name'><field name='color' value='red'/></widget>"
			+ "<widget classId='daldador.ui.widget.TextField' name='text'><field name='text' value='abc'/></widget>"
			+ "<widget classId='daldador.ui.widget.CheckBox' name='check'><field name='selected' value='true'/></widget>"
			+ "<widget classId='daldador.ui.widget.RadioButton' name='radio'/>"
			+ "<widget classId='daldador.ui.widget.Slider' name='slider'><field name='orientation' value='vertical'/><field name='value' value='40'/></widget>"
			+ "<widget classId='daldador.ui.widget.ComboBox' name='combo'><field name='elements' value='a;b;c'/></widget>"
			+ "<widget classId='daldador.ui.widget.List' name='list'><method name='addElement' value='x'/></widget>"
			+ "<widget classId='daldador.ui.widget.Table' name='table'/><widget classId='daldador.ui.widget.TreeWidget' name='tree'/>"
			+ "<widget classId='daldador.ui.widget.TabPanel' name='tabs'><widget classId='daldador.ui.widget.Panel' name='page'/>"
			+ "<method name='setTabTitle' value='0;One'/></widget>"
			+ "<widget classId='daldador.ui.widget.ScrollPane' name='scroll'><widget classId='daldador.ui.widget.Label' name='inside'/></widget>"
			+ "<widget classId='daldador.ui.widget.Menu' name='menu' value='File'><widget classId='daldador.ui.widget.Label' name='quit' value='Quit'/></widget>"
			+ "<widget xml='" + dir.resolve("part.ui.xml") + "'/>"
			+ "</widget></ui_xml>");
		// Written after the layout that names it, but before UiIO.read at the next step, where the
		// include is resolved.
		Files.writeString(dir.resolve("part.ui.xml"), "<ui_xml><widget classId='daldador.ui.widget.Label' name='included'/></ui_xml>");
		Panel root = (Panel)UiIO.read(new Stream(layout.toString()));

		assertEquals("root", root.getName());
		assertTrue(root.getLayout() instanceof GridLayout);
		Button ok = (Button)root.find("ok");
		assertEquals(1, ok.getConstraint().gridX);
		assertTrue(ok.getConstraint().fillWidth);
		// The first part of "60;20" became the minimum width.
		assertEquals(60, ok.getMinWidth());
		assertEquals("Tip", ((Label)ok.getPopup()).getText());
		// A menupopup read from XML is not attached to any Menu, so its menu stays null.
		assertNull(ok.getMenuPopup().menu);
		assertEquals("Copy", ((Label)ok.getMenuPopup().find("copy")).getText());
		// The colour name "red" is stored as RGBA floats 1, 0, 0, 1.
		assertArrayEquals(new float[] { 1, 0, 0, 1 }, ((Label)root.find("label")).getColor());
		assertEquals("abc", ((TextField)root.find("text")).getText());
		assertTrue(((CheckBox)root.find("check")).isSelected());
		assertTrue(root.find("radio") instanceof RadioButton);
		Slider slider = (Slider)root.find("slider");
		assertEquals(Orientation.vertical, slider.getOrientation());
		assertEquals(40f, slider.getValue());
		assertEquals(3, ((ComboBox)root.find("combo")).getNumElements());
		// The method element called addElement once with "x".
		assertEquals(1, ((List)root.find("list")).getNumElements());
		assertTrue(root.find("table") instanceof Table);
		assertTrue(root.find("tree") instanceof TreeWidget);
		// "0;One" was split into the tab index 0 and the title "One".
		assertEquals("One", ((TabPanel)root.find("tabs")).getTabTitle(0));
		assertSame(root.find("inside"), ((ScrollPane)root.find("scroll")).getContents());
		assertEquals("Quit", ((Label)root.find("menu").find("quit")).getText());
		// The widget from part.ui.xml is found under root, so the included file's widget joins the
		// tree at the include's place.
		assertNotNull(root.find("included"));
	}

	@Test
	void readsJsonByItsDoubleExtension(@TempDir Path dir) throws Exception
	{
		File json = dir.resolve("small.ui.json").toFile();
		// The JSON mirrors the XML: the ui_xml root becomes a key, and the widget's attributes
		// become string properties.
		Files.writeString(json.toPath(), "{\"ui_xml\":{\"widget\":{\"classId\":\"daldador.ui.widget.Label\",\"name\":\"hello\",\"value\":\"Hi\"}}}");
		Label label = (Label)UiIO.read(new Stream(json.getPath()));
		assertEquals("hello", label.getName());
		assertEquals("Hi", label.getText());
	}
}

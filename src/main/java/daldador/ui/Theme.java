/*
 * Keeps three name-keyed registries, for fonts, sprites and styles, each a HashMap in which adding
 * under an existing key replaces the old entry. Every change to a registry bumps that registry's
 * change counter, so a caller can keep the last counter it saw and compare it later to learn
 * whether anything was added or replaced. The add method merges a whole other theme into this one
 * and bumps all three counters. The public constants are the standard names under which fonts,
 * sprites and styles are looked up.
 */
package daldador.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import daldador.font.IFont;

/**
 * Holds references to all the IFonts, Sprites, and Styling Object in a UI skin file.
 */
public class Theme
{
	//Standard Font's names
	public static final String fontDefault = "default";
	//Standard Sprite's names
	public static final String spriteWhite = "white-default";
	//Standard style's names
	public static final String styleButton = "button-default";
	public static final String styleButtonDown = "buttonDown-default";
	public static final String styleButtonLeft = "buttonLeft-default";
	public static final String styleButtonRight = "buttonRight-default";
	public static final String styleButtonUp = "buttonUp-default";
	public static final String styleButtonPin = "buttonPin-default";
	public static final String styleCheckButtonCheck = "checkButton-default";
	public static final String styleCheckButtonRadio = "radioButton-default";
	public static final String styleComboBox = "comboBox-default";
	public static final String styleLabel = "label-default";
	public static final String styleLabelWithBorder = "labelWithBorder-default";
	public static final String styleLabelWithButton = "labelWithButton-default";
	public static final String stylePanelWithBorder = "panelWithBorder-default";
	public static final String stylePanelWithBackground = "panelWithBackground-default";
	public static final String styleList = "list-default";
	public static final String styleLabelList = "labelList-default";
	public static final String styleLabelListPreSelected = "labelListPreSelected-default";
	public static final String styleLabelListSelected = "labelListSelected-default";
	public static final String styleScrollBarH = "scrollBarH-default";
	public static final String styleScrollBarV = "scrollBarV-default";
	public static final String styleSliderHorizontal = "sliderHorizontal-default";
	public static final String styleSliderVertical = "sliderVertical-default";
	public static final String styleTabPaneTabs = "tabPaneTabs-default";
	public static final String styleTabPaneContents = "tabPaneContents-default";
	public static final String styleTabPaneTitle  = "tabPaneTitle-default";
	public static final String styleTabPaneTitleSelected  = "tabPaneTitleSelected-default";
	public static final String styleTextField  = "textField-default";
	public static final String styleMenuBack  = "menuBack-default";
	public static final String styleMenuBackOff  = "menuBackOff-default";
	public static final String styleMenuText  = "menuText-default";
	public static final String styleMenuSubmenu  = "menuSubmenu-default";
	public static final String styleMenuNoSubmenu  = "menuNoSubmenu-default";
	public static final String styleMenuSeparator  = "menuSeparator-default";
	public static final String styleMenuCheckButton  = "menuCheckButton-default";
	public static final String styleMenuRadioButton  = "menuRadioButton-default";
	public static final String styleTree  = "tree-default";
	public static final String styleLabelTree  = "labelTree-default";
	public static final String styleLabelTreeSelected  = "labelTreeSelected-default";
	public static final String styleTreeFile  = "treeFile-default";
	public static final String styleTreeFolderOpen  = "treeFolderOpen-default";
	public static final String styleTreeFolderClose  = "treeFolderClose-default";
	public static final String styleTreeNode  = "treeNode-default";
	public static final String styleTreeNodeSelected  = "treeNodeSelected-default";
	
	/**
	 * HashMap permits a null key and null values, so a null id is stored like any other name.
	 */
	private final HashMap<String, IFont> fonts = new HashMap<String, IFont>();
	private final HashMap<String, Sprite> sprites = new HashMap<String, Sprite>();
	private final HashMap<String, Style> styles = new HashMap<String, Style>();
	/** These are incremented whenever the matching entries change. */
	private int styleChangeId, fontChangeId, spriteChangeId;

	/**
	 * Merges the other theme's entries into this one; on a clash the other theme's entry replaces
	 * this one's.
	 */
	public final void add(Theme other)
	{
		fonts.putAll(other.fonts);
		sprites.putAll(other.sprites);
		styles.putAll(other.styles);

		// All three counters rise even when the other theme is empty, so anyone polling them will
		// treat any merge as a change.
		styleChangeId++;
		fontChangeId++;
		spriteChangeId++;
	}

	// --- FONTS

	public final void addFont(String id, IFont font)
	{
		// Replaces any font already under this id; the counter rises either way.
		fonts.put(id, font);
		fontChangeId++;
	}

	public final IFont getFont(String id)
	{
		// An unknown id yields null from the map, which is passed straight back.
		IFont font = fonts.get(id);
		if(font != null) return font;
		return null;
	}

	public final IFont getFontIfLoaded(String id)
	{
		// Returns null both when the id is unknown and when the font exists but is not yet loaded,
		// so callers cannot tell the two apart from the result.
		IFont font = fonts.get(id);
		if(font != null && font.isLoaded())
			return font;
		return null;
	}

	public final Iterable<IFont> getFonts()
	{
		// Returns the live values view of the map, so later additions show through; adding while
		// iterating over it can throw ConcurrentModificationException.
		return fonts.values();
	}

	// --- SPRITES

	public final void addSprite(String id, Sprite sprite)
	{
		sprites.put(id, sprite);
		spriteChangeId++;
	}

	public final Sprite getSprite(String id)
	{
		return sprites.get(id);
	}

	public final String getSpriteName(Sprite sprite)
	{
		// Reverse lookup by linear scan using identity (==), not equals; it costs one pass over
		// all sprites, and if one sprite is stored under several names, whichever HashMap iterates
		// first is returned.
		Iterator<Map.Entry<String, Sprite>> iterator = sprites.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry<String, Sprite> entry = iterator.next();
			if(entry.getValue() == sprite)
				return entry.getKey();
		}
		return null;
	}

	public final Iterable<Sprite> getSprites()
	{
		return sprites.values();
	}

	// --- STYLES

	public final void addStyle(Style style)
	{
		// Styles are keyed by their own getName(), so a second style with the same name replaces
		// the first.
		styles.put(style.getName(), style);
		styleChangeId++;
	}

	public final Style getStyle(String id)
	{
		return styles.get(id);
	}

	public final Iterable<Style> getStyles()
	{
		return styles.values();
	}

	// --- CHANGEIDS
	
	public final int getSpriteChangeId()
	{
		// The counters are plain ints that wrap on overflow, so compare them for inequality rather
		// than order.
		return spriteChangeId;
	}
	
	public final int getFontChangeId()
	{
		return fontChangeId;
	}
	
	public final int getStyleChangeId()
	{
		return styleChangeId;
	}
}

package daldador.ui.widget;

import daldador.font.Anchor;
import daldador.io.event.MouseEvent;
import daldador.math.Point;
import daldador.ui.Theme;
import daldador.ui.UI;

/**
 * The item list of a menu: its items top to bottom. Pointing at a Menu item opens its submenu;
 * clicking any other item runs it and closes the menu. Without an owning menu it is a context
 * menu, hidden until showPopup.
 */
public class MenuPopup extends Panel
{
	public final Menu menu;
	private int selectedIndex = -1;

	public MenuPopup(Menu menu)
	{
		super();
		this.menu = menu;
		setStyle(Theme.styleMenuBackOff);
		setLayout(new LinearLayout(Orientation.verticalDown));
		setLocationAnchor(Anchor.TopLeft);
		setAutoPack(true);
		setVisible(menu != null);
	}

	public final void setSelectedIndex(int index)
	{
		selectedIndex = index;
		final Widget item = (index >= 0) ? getWidget(index) : null;
		if(menu != null)
			menu.setSubMenu((item instanceof Menu) ? (Menu)item : null);
	}

	public final void addSeparator()
	{
		final Widget separator = new Widget();
		separator.setStyle(Theme.styleMenuSeparator);
		separator.getConstraint().fillWidth = true;
		add(separator);
	}

	public final boolean hasSubmenu()
	{
		return getNumWidgets() > 0;
	}

	/** Shows this context menu with its top left corner at the point. */
	public final void showPopup(Point point)
	{
		setLocation(point.getX(), point.getY());
		setVisible(true);
	}

	@Override
	protected boolean onMouseMoved(UI ui, MouseEvent event)
	{
		for(int i = 0; i < getNumWidgets(); i++)
		{
			if(i != selectedIndex && getWidget(i).isOver(event))
				setSelectedIndex(i);
		}
		return super.onMouseMoved(ui, event);
	}

	@Override
	protected boolean onMouseClicked(UI ui, MouseEvent event)
	{
		boolean consumed = super.onMouseClicked(ui, event);
		for(int i = 0; i < getNumWidgets(); i++)
		{
			final Widget item = getWidget(i);
			if(item.isOver(event) && !(item instanceof Menu && ((Menu)item).hasSubmenu()))
			{
				close();
				return true;
			}
		}
		return consumed;
	}

	/** Hides the whole chain of menus this popup belongs to. */
	private final void close()
	{
		Menu top = menu;
		if(top == null)
		{
			setVisible(false);
			return;
		}
		while(top.getParentMenu() != null)
			top = top.getParentMenu();
		top.setSubMenu(null);
		top.menuContainer.setVisible(false);
	}
}

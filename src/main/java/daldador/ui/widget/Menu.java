/*
 * Acts as a menu title label that owns a popup of items inside a hidden container panel. Its role
 * depends on the parent: a Menu whose parent is exactly a MenuPopup acts as a submenu, otherwise
 * as a top-level menu. Top-level menus attach the container as their popup, anchor it bottom-left
 * and accept key actions. Submenus have no popup of their own, anchor top-right and are shown by
 * the parent menu through setSubMenu.
 */
package daldador.ui.widget;

import daldador.font.Anchor;
import daldador.io.event.ActionEvent;
import daldador.io.event.MouseEvent;
import daldador.ui.UI;

public class Menu extends Label
{
	protected final Panel menuContainer;
	protected final MenuPopup menuPopup;
	
	public Menu()
	{
		this("");
	}
	public Menu(String text)
	{
		super(text);
		setStyle("menuText-default");
		{
			Constraint c = getConstraint();
			c.fillWidth = true;
			c.fillHeight = true;
		}
		menuPopup = new MenuPopup(this);
		{
			menuPopup.setLocationRef2(this);
		}
		menuContainer = new Panel();
		menuContainer.add(menuPopup);
		{
			menuContainer.setAutoPack(true);
			menuContainer.setVisible(false);
			menuContainer.setInsets(0, 0, 0, 0);
		}
		{
			// Mouse presses open the menu through onMousePressed; key actions are recomputed by
			// updatePosition.
			mouseActionEnabled = false;
			keyActionEnabled = true;
		}
	}
	
	@Override
	protected void notifyEvent(NotifyEvent nfe)
	{
		super.notifyEvent(nfe);
		switch(nfe)
		{
			case parent:
			{
				// A new parent can switch the role between top-level and submenu, so the popup,
				// anchor and key handling are recomputed.
				updatePosition();
			}
			break;
		}
	}
	
	@Override
	protected boolean onMousePressed(UI ui, MouseEvent me)
	{
		boolean handled = super.onMousePressed(ui, me);
		showMenu();
		return handled;
	}
	@Override
	protected void onActionPerformed(UI ui, ActionEvent e)
	{
		super.onActionPerformed(ui, e);
		showMenu();
	}
	
	public final void showMenu()
	{
		if(!canAcceptInput())
			return;
		updatePosition();
		{
			// The container is shown only if hasSubmenu is true; the popup's selection is reset so
			// no item starts highlighted.
			menuContainer.setVisible(hasSubmenu());
			menuPopup.setSelectedIndex(-1);
			menuPopup.requestFocus();
		}
	}
	
	private final void updatePosition()
	{
		{
			super.setPopup(canAcceptInput() ? menuContainer : null);
			menuPopup.setLocationRefAnchor(canAcceptInput() ? Anchor.BotLeft : Anchor.TopRight);
			keyActionEnabled = canAcceptInput();
		}
	}
	
	public Widget find(String name)
	{
		Widget w;
		if(null != (w = super.find(name)))
			return w;
		return menuContainer.find(name);
	}
	
	public boolean find(Widget wg)
	{
		if(super.find(wg))
			return true;
		return menuContainer.find(wg);
	}
	
	public final boolean add(Widget wg)
	{
		return menuPopup.add(wg);
	}
	
	public final void addSeparator()
	{
		menuPopup.addSeparator();
	}
	
	private final boolean canAcceptInput()
	{
		Panel p = getParent();
		// The check is on the exact class, so a parent that subclasses MenuPopup still counts as
		// top-level.
		return !(null != p && p.getClass() == MenuPopup.class);
	}
	protected final Menu getParentMenu()
	{
		return canAcceptInput() ? null : ((MenuPopup)getParent()).menu;
	}
	protected final boolean hasSubmenu()
	{
		return menuPopup.hasSubmenu();
	}
	
	protected final void setSubMenu(Menu menu)
	{
		{
			// An empty submenu is treated as none, which hides any open submenu.
			if(null != menu && menu.menuPopup.getNumWidgets() <= 0)
				menu = null;
		}
		if(null != menu)
		{
			// Closes the child's own nested submenus before showing it.
			menu.setSubMenu(null);
			menu.menuPopup.setSelectedIndex(-1);
			// Slot 0 holds this menu's own popup; later slots hold an opened submenu's container.
			if(menuContainer.getWidget(1) != menu.menuContainer)
			{
				for(int i = 1; i < menuContainer.getNumWidgets(); i++)
					menuContainer.remove(i);
				menuContainer.add(menu.menuContainer);
			}
			menu.menuContainer.setVisible(true);
		}
		else
		{
			for(int i = 1; i < menuContainer.getNumWidgets(); i++)
			{
				Widget wg = menuContainer.getWidget(i);
				if(null != wg)
				{
					wg.setVisible(false);
					menuContainer.remove(wg);
				}
			}
		}
	}
}

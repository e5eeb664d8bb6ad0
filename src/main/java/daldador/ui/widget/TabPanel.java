/*
 * Tabbed container that stacks a horizontal bar of clickable title labels above a content panel
 * holding only the selected tab's widget. The tabs list runs parallel to the bar's children, and
 * selectedIndex points into it, with -1 meaning none. Adding or removing children on this panel
 * creates or drops tabs. Each change of selection rebuilds the content panel, restyles the titles
 * and fires a change event. Widgets of unselected tabs are not children, so find walks them
 * separately.
 */
package daldador.ui.widget;

import daldador.io.event.ActionEvent;
import daldador.io.event.ChangeListener;
import daldador.ui.UI;
import daldador.util.FastVector;

public class TabPanel extends Panel{
	private final FastVector<Tab> tabs=new FastVector<Tab>();
	private int selectedIndex=-1;

	private final Panel tabBar=new Panel();
	private final Panel contents;


	class Tab extends Label{
		private TabPanel owner=TabPanel.this;
		Widget content;

		public Tab(String title, Widget content){
			super(title);
			setAutoPackWidth(true);

			Constraint c=getConstraint();
			c.fillWidth=true;
			c.fillHeight=true;
			c.weightY=1;

			this.content=content;
		}

		protected void onActionPerformed(UI ui, ActionEvent e){
			super.onActionPerformed(ui, e);

			// The index is looked up on each click because removing an earlier tab shifts the
			// positions.
			owner.setSelectedTab(owner.tabs.indexOf(this));
		}

		public final void setTitle(String title){
			setText(title);
		}

		/**
		 * Returns the title; getTabTitle reads titles through this.
		 */
		public final String updatePosition(){
			return getText();
		}
	}


	public TabPanel(){
		tabBar.setStyle("tabPaneTabs-default");
		tabBar.setLayout(new LinearLayout(Orientation.horizontal));
		tabBar.getConstraint().fillHeight=true;

		// super.add is used because add on this panel is redirected to addTab and would turn the
		// bar into a tab.
		super.add(tabBar);

		contents=new Panel();
		contents.setStyle("tabPaneContents-default");
		contents.setLayout(new LinearLayout());

		Constraint c=contents.getConstraint();
		c.fillWidth=true;
		c.fillHeight=true;
		c.weightX=1;
		c.weightY=1;

		super.add(contents);
		setLayout(new LinearLayout(Orientation.verticalDown));
	}

	/**
	 * Keeps a selection whenever tabs exist: an empty list selects -1, and otherwise the first tab
	 * is picked if none is selected.
	 */
	private final void updatePosition(){
		if(tabs.isEmpty()){
			setSelectedTab(-1);
			return;
		}

		if(selectedIndex<0) setSelectedTab(0);
	}

	private void refreshContents(){
		contents.removeAll();

		if(selectedIndex>=0){
			Tab tab=tabs.get(selectedIndex);

			Widget content=tab.content;

			if(content!=null){
				Constraint c=content.getConstraint();
				c.fillWidth=true;
				c.fillHeight=true;
				c.weightX=1;
				c.weightY=1;

				contents.add(tab.content);
			}
		}

		updateTabStyles();
	}


	private void updateTabStyles(){
		for(int i=0;i<tabs.size();i++){
			Tab tab=tabs.get(i);

			if(i==selectedIndex){
				tab.setStyle("tabPaneTitleSelected-default");
			}else tab.setStyle("tabPaneTitle-default");
		}
	}

	public Widget find(String name){
		Widget w=super.find(name);
		if(w!=null) return w;

		// The selected tab's content is already a child and was covered by super.find, so only the
		// other tabs' contents are searched here.
		for(int i=0;i<tabs.size();i++) if(i!=selectedIndex && tabs.get(i).content!=null && (w=tabs.get(i).content.find(name))!=null) return w;
		return w;
	}

	public boolean find(Widget child){
		if(super.find(child)) return true;

		for(int i=0;i<tabs.size();i++) if(i!=selectedIndex && tabs.get(i).content!=null && tabs.get(i).content.find(child)) return true;
		return false;
	}

	public boolean add(Widget child){
		return addTab(child);
	}

	public final boolean addTab(Widget child){
		return addTab(child, null);
	}

	public final boolean addTab(Widget content, String title){
		Tab tab=new Tab(title, content);
		tabs.add(tab);
		tabBar.add(tab);
		updateTabStyles();

		// The first tab added to an empty panel becomes selected, which fires a change event.
		if(selectedIndex<0) updatePosition();

		return true;
	}

	public boolean remove(Widget child){
		return removeTab(indexOfTab(child));
	}

	public boolean removeTab(Widget child){
		return removeTab(indexOfTab(child));
	}

	private int indexOfTab(Widget content){
		for(int i=0;i<tabs.size();i++) if(tabs.get(i).content==content) return i;
		return -1;
	}

	public final boolean removeTab(int index){
		Tab tab=tabs.remove(index);
		if(tab!=null){
			tabBar.remove(tab);
		}
		// When the selected tab goes, selectedIndex is reset so that updatePosition picks tab 0.
		// If no tabs remain, the content is cleared and the event is fired here, because
		// setSelectedTab(-1) would return early with selectedIndex already -1.
		if(tab!=null && selectedIndex==index){
			selectedIndex=-1;
			if(tabs.isEmpty()){
				refreshContents();
				fireChange();
			}
			updatePosition();
		}

		return tab!=null;
	}

	public final boolean addChangeListener(ChangeListener changeListener){
		return super.addChangeListener(changeListener);
	}

	public final boolean removeChangeListener(ChangeListener changeListener){
		return super.removeChangeListener(changeListener);
	}


	public final int getNumTabs(){
		return tabs.size();
	}

	public final int getSelectedTabIndex(){
		return selectedIndex;
	}

	public final Widget getSelectedTab(){
		return getTab(getSelectedTabIndex());
	}

	public final void setSelectedTab(int index){
		// Returning early on an unchanged index avoids a redundant rebuild and change event.
		if(selectedIndex==index) return;

		selectedIndex=index;
		refreshContents();

		fireChange();
	}

	public final Widget getTab(int index){
		return tabs.get(index).content;
	}

	public final void setTab(int index, Widget tab){
		tabs.get(index).content=tab;
		refreshContents();
	}

	public final String getTabTitle(int index){
		return tabs.get(index).updatePosition();
	}

	public final void setTabTitle(int index, String title){
		tabs.get(index).setTitle(title);
	}

}

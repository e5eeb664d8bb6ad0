/*
 * Base row for one tree node: a panel whose top grid row holds an expand toggle, an icon button
 * and a label showing the node's value. The item listens to its own parts. Toggle changes call
 * setExpanded, double clicks on the icon or label flip expansion, and actionPerformed is left to
 * subclasses. Expansion state is kept only as the toggle's selected state.
 */
package daldador.ui.widget;

import daldador.font.Anchor;
import daldador.io.event.ActionListener;
import daldador.io.event.ChangeEvent;
import daldador.io.event.ChangeListener;
import daldador.io.event.MouseEvent;
import daldador.io.event.MouseListener;
import daldador.util.Tree;

abstract class TreeItem<T> extends Panel implements ActionListener, ChangeListener, MouseListener{
	protected final Tree<T> tree;
	protected final Panel row;

	private final CheckButton expandToggle;
	private final Button iconButton;
	private final Label label;
	private boolean selected;


	public TreeItem(Tree<T> tree){
		this.tree=tree;


		expandToggle=new CheckButton();
		expandToggle.setStyle(null);
		expandToggle.addChangeListener(this);

		Constraint c=expandToggle.getConstraint();
		c.gridX=0;
		c.fillWidth=true;
		c.fillHeight=true;
		c.anchor=Anchor.Center;


		iconButton=new Button();
		iconButton.setStyle(null);
		iconButton.setInsets(0, 0, 0, 0);
		iconButton.setAutoPack(true);
		iconButton.addActionListener(this);
		iconButton.addMouseListener(this);

		Constraint c2=iconButton.getConstraint();
		c2.gridX=1;
		c2.fillWidth=true;
		c2.fillHeight=true;
		c2.anchor=Anchor.Center;

		label=new Label();
		// The label's text object is this item, so it shows toString, which is the node value's
		// text.
		label.setTextObject(this);
		label.addActionListener(this);
		label.addMouseListener(this);

		Constraint c3=label.getConstraint();
		c3.gridX=2;
		c3.anchor=Anchor.Left;


		row=new Panel();
		row.setLayout(new GridLayout());
		row.setInsets(0, 0, 0, 0);
		row.add(expandToggle);
		row.add(iconButton);
		row.add(label);

		Constraint c4=row.getConstraint();
		c4.gridY=0;

		setInsets(0, 0, 0, 0);
		setLayout(new GridLayout());
		add(row);
		label.setStyle("labelTree-default");
		// setSelected returns early when the value is unchanged, and selected starts false, so the
		// default label style is set directly above.
		setSelected(false);
		updateStyles();
	}


	public final boolean equals(Object obj){
		if(this==obj) return true;
		if(obj!=null && getClass()==obj.getClass()){
			// Two items are equal when they are of the same class and wrap the same Tree instance;
			// hashCode hashes that node to match.
			if(tree==((TreeItem<T>)obj).tree) return true;
		}else return false;
		return false;
	}

	public String toString(){
		return tree.get().toString();
	}

	public final int hashCode(){
		return tree.hashCode();
	}

	protected final void setSelected(boolean selected){
		if(this.selected==selected) return;
		this.selected=selected;

		label.setStyle(selected?"labelTreeSelected-default":"labelTree-default");
	}

	protected final boolean isSelected(){
		return selected;
	}

	/**
	 * This only moves the toggle; the icon catches up only when updateStyles runs.
	 */
	protected void setExpanded(boolean expanded){
		expandToggle.setSelected(expanded);
	}

	protected final boolean isExpanded(){
		return expandToggle.isSelected();
	}

	protected final void updateStyles(){
		// Any child makes the node a folder. A node with 0 children gets the file icon; one with 2
		// children that is expanded gets the open-folder icon.
		boolean isDir=(tree.getNumChilds()>0);
		expandToggle.setStyle(isDir?"treeNodeSelected-default":"treeNode-default");
		iconButton.setStyle((!isDir)?"treeFile-default":isExpanded()?"treeFolderOpen-default":"treeFolderClose-default");
	}

	public final void stateChanged(ChangeEvent event){
		// Only toggle changes flagged as adjusting reach setExpanded, so overrides of setExpanded
		// see clicks on the toggle.
		if(expandToggle.isValueAdjusting()){
			setExpanded(expandToggle.isSelected());
		}
	}

	public final void mouseEntered(MouseEvent event){}
	public final void mouseExited(MouseEvent event){}
	public final void mousePressed(MouseEvent event){}

	public void mouseClicked(MouseEvent event){
		// Single clicks are ignored here; this method is not final, so subclasses can extend it.
		if(event.getClickCount()==2) setExpanded(!isExpanded());
	}

	public final void mouseReleased(MouseEvent event){}
}

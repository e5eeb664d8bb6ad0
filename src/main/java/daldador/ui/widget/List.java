/*
 * Shows one label per element and tracks two indices: the committed selection and an uncommitted
 * highlight. Arrow keys and mouse presses move only the highlight; Enter or a label's action
 * commits it through setSelectedIndex, which fires a change event, followed by an action event,
 * with valueAdjusting true throughout. Rebuilding or adding elements re-applies the old selected
 * index to the new labels.
 */
package daldador.ui.widget;

import daldador.io.event.ActionEvent;
import daldador.io.event.ActionListener;
import daldador.io.event.ChangeListener;
import daldador.io.event.KeyEvent;
import daldador.io.event.MouseEvent;
import daldador.math.MathFunc;
import daldador.ui.UI;

public class List extends Panel
{
	private int selectedIndex;
	/**
	 * Highlighted but uncommitted row, -1 when none; reset whenever the committed selection
	 * changes.
	 */
	private int preSelectedIndex;
	/**
	 * True only while a user commit fires its change and action events; direct setSelectedIndex
	 * calls see false.
	 */
	private boolean valueAdjusting;
	
	public List()
	{
		super();
		setStyle("list-default");
		selectedIndex = preSelectedIndex = -1;
		valueAdjusting = false;
		// verticalDown puts slot i at row n-1-i, so slot order is reversed along the column.
		setLayout(new LinearLayout(Orientation.verticalDown));
		setElements(new Object[]{});
	}
	
	@Override
	protected boolean onKeyReleased(UI ui, KeyEvent e)
	{
		boolean handled = super.onKeyReleased(ui, e);
		int idx;
		
		switch(e.getKeyCode())
		{
			// Commits the highlight if there is one; with no highlight it re-fires the action for
			// the current selection. Nothing fires when both indices are -1.
			case 10: // enter
				valueAdjusting = true;
				if(preSelectedIndex != -1)
				{
					setSelectedIndex(preSelectedIndex);
					fireAction(ui, e);
				}
				else if(selectedIndex != -1)
					fireAction(ui, e);
				valueAdjusting = false;
				handled = true;
			break;
			
			case 38: // up arrow
				// Movement starts from the selection when nothing is highlighted.
				// setPreSelectedIndex clamps, so with no selection, up gives -2, which becomes 0.
				idx = preSelectedIndex < 0 ? selectedIndex - 1 : preSelectedIndex - 1;
				setPreSelectedIndex(idx);
				handled = true;
			break;
			
			case 40: // down arrow
				idx = preSelectedIndex < 0 ? selectedIndex + 1 : preSelectedIndex + 1;
				setPreSelectedIndex(idx);
				handled = true;
			break;
		}
		return handled;
	}
	
	public final boolean addActionListener(ActionListener l){return super.addActionListener(l);}
	public final boolean removeActionListener(ActionListener l){return super.removeActionListener(l);}
	public final boolean addChangeListener(ChangeListener l){return super.addChangeListener(l);}
	public final boolean removeChangeListener(ChangeListener l){return super.removeChangeListener(l);}
	
	private final void updatePosition()
	{
		int numWidgets = getNumWidgets();
		Label label;
		for(int i = 0; i < numWidgets; i++)
		{
			// The cast relies on every child being a Label built by createItem.
			label = (Label)getWidget(i);
			// Selected styling wins when the selection and highlight are the same row.
			if(i == selectedIndex)
				label.setStyle("labelListSelected-default");
			else if(i == preSelectedIndex)
				label.setStyle("labelListPreSelected-default");
			else
				label.setStyle("labelList-default");
		}
	}
	
	public final void setElements(Object[] array)
	{
		removeAll(false);
		for(int i = 0; i < array.length; i++)
			add(createItem(i, array[i]), false);
		sendNotifyEventChild();
		// reselect resets selectedIndex to -1 first, so a non-empty list always fires a change
		// event, even when the index ends up the same.
		reselect();
	}
	
	public final void setElements(Iterable<? extends Object> it)
	{
		removeAll(false);
		int idx = 0;
		for(Object obj: it)
		{
			add(createItem(idx, obj), false);
			idx++;
		}
		sendNotifyEventChild();
		reselect();
	}
	
	public final void addElement(Object obj)
	{
		add(createItem(getNumWidgets(), obj));
		reselect();
	}
	
	/**
	 * The slot index is captured at creation, so this label's clicks always refer to that slot.
	 */
	private final Widget createItem(final int index, final Object obj)
	{
		Label wg;
		{
			wg = new Label()
			{
				@Override
				protected void onActionPerformed(UI ui, ActionEvent e)
				{
					super.onActionPerformed(ui, e);
					List.this.valueAdjusting = true;
					// A label action commits its row, then re-fires the action on the list.
					List.this.setSelectedIndex(index);
					List.this.fireAction(ui, e);
					List.this.valueAdjusting = false;
				}
				@Override
				protected boolean onMousePressed(UI ui, MouseEvent me)
				{
					boolean handled = super.onMousePressed(ui, me);
					// A press only highlights; committing happens through the label's action.
					List.this.setPreSelectedIndex(index);
					return handled;
				}
			};
			wg.setTextObject(obj);
		}
		Constraint c = wg.getConstraint();
		c.fillWidth = true;
		c.weightX = 1;
		return wg;
	}
	
	private final void reselect()
	{
		int sidx = selectedIndex;
		selectedIndex = -1;
		setSelectedIndex(sidx);
		updatePosition();
	}
	
	/**
	 * Matches by reference, not equals, so an equal but distinct object returns -1; the first
	 * matching slot wins.
	 */
	public final int indexOf(Object obj)
	{
		int numWidgets = getNumWidgets();
		for(int i = 0; i < numWidgets; i++)
			if(((Label)getWidget(i)).getTextObject() == obj)
				return i;
		return -1;
	}
	public final Object getSelectedElement()
	{
		int idx = selectedIndex;
		List list = this;
		int numWidgets = list.getNumWidgets();
		if(idx >= 0 && idx < numWidgets)
			return ((Label)list.getWidget(idx)).getTextObject();
		else
			return null;
	}
	public final int getNumElements(){return getNumWidgets();}
	
	public final void setSelectedElement(Object obj)
	{
		int idx = indexOf(obj);
		if(idx >= 0)
			setSelectedIndex(idx);
	}
	public final void setSelectedIndex(int idx)
	{
		int numWidgets = getNumWidgets();
		boolean changed;
		if(idx >= 0 && idx < numWidgets)
		{
			changed = selectedIndex != idx;
			selectedIndex = idx;
		}
		else
		{
			// An out-of-range index, including -1, does not clear the selection: it falls back to
			// the first item, and gives -1 only for an empty list. For example, 7 on 3 items
			// selects 0.
			idx = numWidgets > 0 ? 0 : -1;
			changed = selectedIndex != idx;
			selectedIndex = idx;
		}
		if(changed)
		{
			// Dropping the highlight on a real change stops Enter from committing a stale row.
			preSelectedIndex = -1;
			updatePosition();
			fireChange();
		}
	}
	
	public final void ensureVisible(int idx)
	{
		int bounds = getNumWidgets();
		if(idx >= 0 && idx < bounds)
			ensureVisible(getWidget(idx));
	}
	public final void ensureVisible(Object obj)
	{
		int idx = indexOf(obj);
		if(idx >= 0)
			ensureVisible(getWidget(idx));
		
	}
	protected final void ensureVisible(Widget w)
	{
		Panel p = getParent();
		// Scrolls only when the direct parent is a ScrollPaneContainer; otherwise it does nothing.
		if(!(p instanceof ScrollPaneContainer))
			return;
		((ScrollPaneContainer)p).scrollPane.ensureVisible(w);
	}
	
	private final void setPreSelectedIndex(int val)
	{
		int numWidgets = getNumWidgets();
		// Clamps to [0, n-1]: with 4 items, 5 becomes 3 and -2 becomes 0.
		if(numWidgets > 0)
			val = MathFunc.clamp(val,0, numWidgets - 1);
		else
			val = -1;
		if(preSelectedIndex != val)
		{
			preSelectedIndex = val;
			updatePosition();
		}
	}
	protected final int getPreSelectedIndex(){return preSelectedIndex;}
	
	public final int getSelectedIndex(){return selectedIndex;}
	public final boolean isValueAdjusting(){return valueAdjusting;}
	
}

/*
 * Coordinates a set of radio buttons around one selected button and notifies change listeners when
 * the selection moves. Adding or removing a button also sets or clears the button's reference to
 * this group. setSelected is where every member's selection is rewritten and the change is fired,
 * and add and remove route their selection updates through it.
 */
package daldador.ui.widget;

import daldador.io.event.ChangeEvent;
import daldador.io.event.ChangeListener;
import daldador.io.log.Log;
import daldador.util.FastVector;

public class RadioGroup
{
	private final FastVector<RadioButton> buttons = new FastVector<RadioButton>();
	private RadioButton selectedButton;
    
    private final FastVector<ChangeListener> changeListeners = new FastVector<ChangeListener>();
    
    public final boolean add(RadioButton button)
    {
    	if(button == null) return false;
    	if(buttons.contains(button)) return true;
    	
    	boolean b;
    	if((b = buttons.add(button)))
        {
    		if(button.isSelected())
            {
            	// An already selected newcomer becomes the selection only if none is held yet;
            	// otherwise it is deselected, so the earlier selection wins.
            	if(selectedButton == null) setSelected(button);
            	else button.setSelected(false);
            }
    		button.setGroup(this);
        }
    	return b;
    }
    
    public final boolean remove(RadioButton button)
    {
    	if(button == null) return false;
    	
    	boolean b;
    	if((b = buttons.remove(button)))
        {
            // When the selected button leaves, the first remaining button still marked selected
            // takes over. If there is none, a change is fired with a null selection.
            if(selectedButton == button)
            {
            	selectedButton = null;
            	for(int i = 0 ; i < buttons.size() ; i++)
                {
    				RadioButton b2 = buttons.get(i);
    				if(b2.isSelected())
                    {
    					setSelected(b2);
    					break;
                    }
                }
            	if(selectedButton == null) fireChange();
            }
            button.setGroup(null);
        }
    	return b;
    }
    
    public final RadioButton getSelected()
    { return selectedButton; }
    
    public final void setSelected(RadioButton button)
    {
        if(!buttons.contains(button)) throw new IllegalArgumentException();
        
        // Computed before the assignment, so reselecting the current button resyncs every member
        // but fires no change.
        boolean changed = selectedButton != button;
        selectedButton = button;
        
    	for(int i = 0 ; i < buttons.size() ; i++)
        {
    		RadioButton b2 = buttons.get(i);
    		b2.setSelected(b2 == selectedButton);
        }
        if(changed) fireChange();
    }
    
    public final void clear()
    {
    	// Clears the group references and the selection without firing a change.
    	for(int i = buttons.size() - 1 ; i >= 0 ; i--)
    		buttons.get(i).setGroup(null);
    	buttons.clear();
    	selectedButton = null;
    }
    
    public boolean addChangeListener(ChangeListener l)
	{ return changeListeners.add(l); }
    
    public boolean removeChangeListener(ChangeListener l)
	{ return changeListeners.remove(l); }
    
    protected void fireChange()
	{
		ChangeEvent e = new ChangeEvent(selectedButton);
		// The subclass hook runs before the listeners. Each listener runs in its own try, so one
		// that throws is logged and the rest are still called.
		onStateChanged(e);
		for(int i = 0 ; i < changeListeners.size() ; i++)
		{
			ChangeListener l = changeListeners.get(i);
			try {
				l.stateChanged(e);
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
	}
	
	protected void onStateChanged(ChangeEvent e) {}
}

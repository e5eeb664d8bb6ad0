/*
 * A CheckBox restyled as a radio button that listens to its own change events. Whenever it becomes
 * selected while belonging to a RadioGroup, it asks that group to select it, and the group then
 * deselects the other buttons.
 */
package daldador.ui.widget;

import daldador.io.event.ChangeEvent;
import daldador.io.event.ChangeListener;

public class RadioButton extends CheckBox implements ChangeListener
{
    private RadioGroup group;
    
    public RadioButton()
    {
        super();
        
        getCheckButton().setStyle("radioButton-default");
        getCheckButton().setUnselectable(false);
        
        addChangeListener(this);
    }
    
    public RadioButton(Widget widget)
    {
    	this();
        setAdditionalWidget(widget);
    }
    
    public final void stateChanged(ChangeEvent e)
    {
        RadioGroup group;
        if((group=getGroup())!=null && isSelected()) group.setSelected(this);
    }
    
    public final void setGroup(RadioGroup group)
    { this.group = group; }
    
    public final RadioGroup getGroup()
    { return group; }
}

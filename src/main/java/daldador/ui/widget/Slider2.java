/*
 * Slider that mirrors its value in an editable text field and an optional label showing the
 * maximum. Edits in the field set the slider, and onSet and onMaxSet refresh both texts.
 */
package daldador.ui.widget;

import daldador.font.Anchor;
import daldador.io.event.ChangeEvent;
import daldador.io.event.ChangeListener;

public class Slider2 extends Slider{
	private final TextField valueField=new TextField();
	private final Label maxValueLabel;


	public Slider2(){
		valueField.setAutoPack(true);
		valueField.setFocusOwner(this);
		valueField.addChangeListener(new ChangeListener(){
			public final void stateChanged(ChangeEvent e){
				// Only changes that the field flags as adjusting are pushed back into the slider.
				if(valueField.isValueAdjusting()) setValue(valueField.getTextAsFloatOrSet(0));
			}
		});

		Constraint c=valueField.getConstraint();
		c.anchor=Anchor.Center;

		maxValueLabel=new Label();
		maxValueLabel.setAutoPack(true);

		Constraint c2=maxValueLabel.getConstraint();
		c2.anchor=Anchor.Left;

		add(valueField);
		add(maxValueLabel);
		setShowMaxValue(false);

		onSet();
		onMaxSet();
	}


	protected void onSet(){
		super.onSet();
		int value=(int)getValue();
		// The value is cut to an int, so 3.7 shows as "3"; a negative value shows as "-".
		valueField.setText((value<0)?"-":Integer.toString(value));
	}

	protected void onMaxSet(){
		super.onSet();
		int maxValue=getMaxValue();
		// A max of 10 reads "/10"; a negative max reads "/-".
		maxValueLabel.setText((maxValue<0)?"/-":"/"+maxValue);
	}

	public final boolean isShowMaxValue(){
		return maxValueLabel.isVisible();
	}

	public final void setShowMaxValue(boolean showMaxValue){
		maxValueLabel.setVisible(showMaxValue);
	}

}

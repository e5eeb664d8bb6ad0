/*
 * Panel that pairs a CheckButton with one optional extra widget laid out in a horizontal row.
 * Selection, change listeners and the adjusting flag are all delegated to the inner button. A
 * click anywhere in the box except on the button toggles it by passing it a synthetic action. The
 * text accessors work only when the extra widget is a Label.
 */
package daldador.ui.widget;

import daldador.font.Anchor;
import daldador.io.event.ActionEvent;
import daldador.io.event.ChangeListener;
import daldador.io.event.MouseEvent;
import daldador.ui.UI;

public class CheckBox extends Panel {

	public CheckBox() {
		// The check button goes in through super.add because this class's add is rerouted to
		// replace the extra widget.
		super.add(checkButton);
		setLayout(new LinearLayout(Orientation.horizontal));
	}
	public CheckBox(Widget additionalWidget) {
		this();
		setAdditionalWidget(additionalWidget);
	}

	@Override
	public final boolean addChangeListener(ChangeListener listener) {
		return checkButton.addChangeListener(listener);
	}

	@Override
	public final boolean removeChangeListener(ChangeListener listener) {
		return checkButton.removeChangeListener(listener);
	}

	public boolean isSelected() {
		return checkButton.isSelected();
	}

	public void setSelected(boolean b) {
		checkButton.setSelected(b);
	}

	// get the check button
	public final CheckButton getCheckButton() {
		return checkButton;
	}
	public final void setCheckStyle(String checkStyle) {
		checkButton.setStyle(checkStyle);
	}
	public final Widget getAdditionalWidget() {
		return additionalWidget;
	}

	/**
	 * A child added from outside replaces the single extra widget instead of joining it, and the
	 * call always reports success.
	 */
	@Override
	public boolean add(Widget child) {
		setAdditionalWidget(child);
		return true;
	}
	/**
	 * Removes the previous extra widget first, and null leaves only the check button. The new
	 * widget's own constraint is changed in place to anchor left and fill the width beside the
	 * button.
	 */
	public final void setAdditionalWidget(Widget additionalWidget) {
		Widget a;
		if((a = this.additionalWidget) != null) {
			remove(a);
		}
		this.additionalWidget = additionalWidget;
		if(additionalWidget != null) {
			Constraint c = additionalWidget.getConstraint();
			c.anchor = Anchor.Left;
			c.fillWidth = true;
			super.add(additionalWidget);
		}
	}


	public final void setText(String text) {
		getLabel().setText(text);
	}
	public final String getText() {
		return getLabel().getText();
	}
	public final void setTextObject(Object text) {
		getLabel().setTextObject(text);
	}
	public final Object getTextObject() {
		return getLabel().getTextObject();
	}
	/**
	 * Throws when there is no extra widget or when it is not a Label, so setText on a bare
	 * CheckBox fails.
	 */
	private final Label getLabel() {
		if(additionalWidget != null && additionalWidget instanceof Label) {
			return (Label) additionalWidget;
		}
		throw new IllegalStateException("additional widget is not a Label");
	}

	public final boolean isValueAdjusting() {
		return checkButton.isValueAdjusting();
	}

	@Override
	protected void onActionPerformed(UI ui, ActionEvent event) {
		super.onActionPerformed(ui, event);
		// An action on the box is forwarded to the check button, which toggles only if it is
		// editable.
		checkButton.onActionPerformed(ui, event);
	}

	@Override
	protected boolean onMouseClicked(UI ui, MouseEvent event) {
		boolean b = super.onMouseClicked(ui, event);
		// click on all but the checkButton (we keep CheckButton's own clicks)
		if(!checkButton.isOver(event)) {
			(checkButton).onActionPerformed(ui, new ActionEvent(this, 1001, 0, "", 0));
			// Reported as handled even when the base handler did not consume the click.
			b = true;
		}
		return b;
	}

	private final CheckButton checkButton = new CheckButton();
	// you can personalize the checkBox with an additional widget (Label, etc)
	private Widget additionalWidget;
}

/*
 * Lets a table model supply the widget for each cell.
 */
package daldador.ui.widget;

public interface TableModelExt{

	public Widget createWidget(int y, int x);

}

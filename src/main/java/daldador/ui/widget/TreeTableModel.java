/*
 * Supplies TreeTable's titles, column count and cell values, and receives edits to columns other
 * than 0.
 */
package daldador.ui.widget;

public interface TreeTableModel<T>
{
	public abstract Object getTitle(int col);
	
	public abstract int getNumColumns();
	
	public abstract Object getElement(int row, int col, T obj);
	public abstract void setElement(int row, int col, String value);
	
	public abstract boolean isElementEditable(int row, int col);
}

package daldador.ui.widget;

/**
 * Rows are y in 0..getNumRows()-1 and columns are x in 0..getNumColumns()-1.
 */
public interface TableModel{

	public int getNumRows();
	public int getNumColumns();

	public Object getTitle(int x);
	public Object getElement(int y, int x);

	/**
	 * Update the element from the edited text
	 */
	public void setElement(int y, int x, String value);

	public boolean isElementEditable(int y, int x);

}

/*
 * Callbacks fired by TreeWidget and TreeTable after selection changes or node clicks.
 */
package daldador.ui.widget;

import daldador.io.event.MouseEvent;
import daldador.util.Tree;

public interface TreeListener<T>
{
	public abstract void onSelectionChanged();
	public abstract void onNodeClick(MouseEvent evt, Tree<T> node);
}

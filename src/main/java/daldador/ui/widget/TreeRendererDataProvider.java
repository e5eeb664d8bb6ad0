/*
 * Turns a node's value into the label that TreeWidgetItem.toString shows.
 */
package daldador.ui.widget;

public interface TreeRendererDataProvider
{
	public abstract String getDisplayText(Object value);
}

/*
 * A named styling rule whose apply method configures a widget using a theme.
 */
package daldador.ui;

import daldador.ui.widget.Widget;

public abstract class Style
{
	private final String name;
	
	public Style(String name)
	{
		this.name = name;
	}

	public abstract void apply (Theme theme, Widget widget);
	
	public final String getName()
	{
		return name;
	}
}

/*
 * Pairs a name with a value in final fields; toString returns the name.
 */
package daldador.model.io;

public final class XmlEntry<T>
{
	public final String name;
	public final T value;
	
	public XmlEntry(String name, T value)
	{
		super();
		this.name = name;
		this.value = value;
	}
	
	@Override
	public final String toString()
	{
		return name;
	}
}

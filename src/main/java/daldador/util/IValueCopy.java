package daldador.util;

/**
 * Interface which allows an object to create a cloned object
 * which will have the same values
 *
 * @see IData<T>
 *
 */
public interface IValueCopy<T extends IValueCopy<T>> extends Cloneable
{
	/**
	 * Create a clone object with the same values (creates a new instance)
	 * @return a clone object with the same values
	 */
	public T clone();

	/**
	 * Modify this object's values, with the clone', returns this object
	 * @param clone of which we want to have the values
	 * @return this object with the given object's values
	 */
	T set(T clone);
}

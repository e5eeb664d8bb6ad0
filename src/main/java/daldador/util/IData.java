package daldador.util;

import daldador.math.IInterpolable;

/**
 * Interface for defining data types
 *
 * @see IValueCopy<T>
 *
 */
public interface IData<T extends IData<T>> extends IInterpolable<T>, IValueCopy<T>
{
}

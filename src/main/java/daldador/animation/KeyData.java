/*
 * KeyData pairs a key time with a value of type T; clone builds a new KeyData from the value's own
 * clone().
 */
package daldador.animation;

import daldador.util.IData;
import daldador.util.IValueCopy;

public class KeyData<T extends IData<T>> implements Cloneable
{
	public final float time;
	public final T value;

	public KeyData(float time, T value)
	{
		this.time = time;
		this.value = value;
	}

	@SuppressWarnings("unchecked")
	public final KeyData<T> clone()
	{
		// The cast requires value to implement IValueCopy; otherwise clone throws
		// ClassCastException.
		return new KeyData<T>(time, (T) ((IValueCopy) value).clone());
	}
}

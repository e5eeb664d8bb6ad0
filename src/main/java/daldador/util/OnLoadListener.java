package daldador.util;

/**
 * Interface used to notify when an element is loaded
 * @param <T>
 */
public interface OnLoadListener<T>
{
	/**
	 * Called with the element that was loaded.
	 */
	public void onLoad(T arg);
}

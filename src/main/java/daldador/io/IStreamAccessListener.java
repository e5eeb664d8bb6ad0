/*
 * Callback that is handed a Stream whose access is reported.
 */
package daldador.io;

public interface IStreamAccessListener {
	public void onStreamAccess(Stream stream);
}

/*
 * Callback handed a Stream with its open or close state; open returns a Stream.
 */
package daldador.io;

public interface IStreamCallback {
	Stream open(StreamOpenState state, Stream stream);

	void close(StreamCloseState state, Stream stream);

	public enum StreamCloseState {
		Closed, CloseFailed
	}

	public enum StreamOpenState {
		Opening, NotFound, OpenFailed, Opened;
	}
}

/*
 * Base reading options: the source stream, an optional id and key, and listeners that are told
 * when a stream is accessed. getId falls back to the stream's path when no id is set.
 */
package daldador.model.reader;

import daldador.io.IStreamAccessListener;
import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.util.FastVector;

public class ReaderSettings implements Cloneable {
	/* File origin */
	public String id;
	public Stream stream;
	public byte[] key;
	
	/* Listeners */
	protected final FastVector<IStreamAccessListener> streamListeners;
	{
		// The instance initializer runs for both constructors, so streamListeners is never null.
		this.streamListeners = new FastVector<IStreamAccessListener>(0);
	}
	
	protected ReaderSettings(){}
	public ReaderSettings(Stream stream){
		this.stream = stream;
	}
	
	@Override
	public ReaderSettings clone(){
		final ReaderSettings clone = new ReaderSettings(this.stream);
		clone.id = this.id;
		clone.key = this.key;
		// The clone gets its own listener list, filled with the same listeners.
		clone.streamListeners.addAll(this.streamListeners);
		return clone;
	}
	
	@Override
	public boolean equals(Object obj){
		if(this == obj){
			return true;
		} else if(obj != null && getClass() == obj.getClass()){
			final ReaderSettings other = (ReaderSettings)obj;
			// Only stream and key are compared, key by reference, so id plays no part.
			return (ParserUtils.isObjectEquals(this.stream, other.stream)
			&& this.key == other.key);
		} else {
			return false;
		}
	}
	
	public final void addStreamListener(IStreamAccessListener listener){
		this.streamListeners.add(listener);
	}
	
	public final void fireStreamAccess_(Stream stream){
		for(IStreamAccessListener listener : this.streamListeners){
			listener.onStreamAccess(stream);
		}
	}
	
	public final String getId(){
		// Without an id, stream must be non-null.
		return ((this.id != null) ? (this.id) : (this.stream.getPath()));
	}
}

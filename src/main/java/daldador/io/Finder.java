/*
 * Resolves a path to a Stream by first trying the path as given and then asking each registered
 * FinderCallback in turn. The first candidate that exists is returned, or its real stream if it
 * has one. Folder callbacks build a candidate from their folder and the requested path. Callbacks
 * live in a HashSet, so the order in which they are tried is not fixed and equal callbacks are
 * stored once. An optional IStreamCallback is attached to each candidate before its existence is
 * checked.
 */
package daldador.io;

import java.util.HashSet;

public class Finder {
	private final HashSet<FinderCallback> callbacks = new HashSet<FinderCallback>();
	protected IStreamCallback streamCallback;

	public boolean addFolder(String folderPath) {
		// The "zip:", "gz:" and "lzma:" markers are removed anywhere in the path, so "zip:assets"
		// and "assets" name the same folder and adding the second returns false.
		folderPath = folderPath.replace("zip:", "").replace("gz:", "").replace("lzma:", "");
		FolderCallback callback = new FolderCallback(folderPath);
		return addCallback(callback);
	}

	public boolean removeFolder(String folderPath) {
		// Stripped the same way as in addFolder, so a path given with a marker still matches the
		// stored folder.
		folderPath = folderPath.replace("zip:", "").replace("gz:", "").replace("lzma:", "");
		FolderCallback toRemove = null;
		for(FinderCallback callback : callbacks) {
			if(callback instanceof FolderCallback) {
				FolderCallback folder = (FolderCallback) callback;
				if(folder.folderPath.equals(folderPath)) {
					toRemove = folder;
					break;
				}
			}
		}
		// False when no folder matched or when the set removal failed.
		boolean ok = toRemove != null;
		if(toRemove != null) {
			ok = ok & removedCallback(toRemove);
		}
		return ok;
	}

	public boolean addCallback(FinderCallback callback) {
		return callbacks.add(callback);
	}

	public boolean removedCallback(FinderCallback toRemove) {
		return callbacks.remove(toRemove);
	}

	public IStreamCallback getStreamCallback() {
		return streamCallback;
	}

	public void setStreamCallback(IStreamCallback streamCallback) {
		this.streamCallback = streamCallback;
	}

	public Stream find(String path) {
		Stream res = new Stream(path);
		// A path that exists on its own wins before any callback is asked, and no stream callback
		// is attached to it.
		if(res.exists()) {
			return res;
		}
		for(FinderCallback callback : callbacks) {
			Stream cbs = callback.find(res);
			// Passed to every candidate, including ones that turn out not to exist.
			if(streamCallback != null) {
				cbs.addStreamCallback(streamCallback);
			}
			if(cbs.exists()) {
				return cbs.getRealStream() != null ? cbs.getRealStream() : cbs;
			}
		}
		// Null when neither the plain path nor any callback yields an existing stream.
		return null;
	}

	public interface FinderCallback {
		public Stream find(Stream stream);
	}

	static final class FolderCallback implements FinderCallback {
		protected final String folderPath;

		FolderCallback(String folderPath) {
			this.folderPath = folderPath;
		}

		@Override
		public final Stream find(Stream stream) {
			Stream res = new Stream(folderPath, stream.getPath());
			return res;
		}

		/**
		 * Equality by folder path lets the HashSet reject a folder that is already registered.
		 */
		@Override
		public final int hashCode() {
			return folderPath.hashCode();
		}

		@Override
		public final boolean equals(Object obj) {
			if(this == obj) return true;
			if(obj == null || getClass() != obj.getClass()) return false;
			FolderCallback other = (FolderCallback) obj;
			if(!folderPath.equals(other.folderPath)) return false;
			return true;
		}
	}
}

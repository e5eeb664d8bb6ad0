/*
 * Wraps a path, or an already open InputStream, and turns it into a readable stream on demand.
 * open() first asks the registered IStreamCallback list for a substitute Stream, then tries each
 * compatible protocol from Protocols in order, then asks the callbacks again with NotFound, and
 * finally reports Opened or OpenFailed to every callback. The winning stream's size, position,
 * time stamp and name are cached in the is* fields until close() resets them. openOut(),
 * buildURL() and getExpectedName() go through the same protocol list, while the copy, name and
 * separator helpers work on the path string or on whatever open() returned. Two static settings,
 * position tracking and a cache callback, are read when a Stream is built or opened.
 */
package daldador.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;

import daldador.io.log.Log;
import daldador.math.MathFunc;
import daldador.util.FastVector;

public final class Stream implements Closeable
{
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Default used by open(boolean); it is read at each open, so a change affects only streams
	 * opened afterwards.
	 */
	private static boolean trackStreamPosition = false;
	/**
	 * Added by the constructor to every Stream built while it is set; streams built earlier keep
	 * the list they already had.
	 */
	private static IStreamCallback cacheStreamCallback = null;

	public static final boolean isTrackStreamPosition()
	{
		return trackStreamPosition;
	}
	public static final void setTrackStreamPosition(final boolean trackStreamPosition)
	{
		Stream.trackStreamPosition = trackStreamPosition;
	}
	public static final void setCacheStreamCallback(final IStreamCallback cacheStreamCallback)
	{
		Stream.cacheStreamCallback = cacheStreamCallback;
	}

	/**
	 * Open stream, or null when closed; a value given to the InputStream constructor makes open()
	 * return it at once, without callbacks or protocols.
	 */
	protected InputStream is;

	/**
	 * Metadata of the open stream; -1 or null means unknown, and is the value whenever the stream
	 * is closed.
	 */
	protected long isSize;
	/**
	 * Volatile, so a thread other than the reader sees the count that the tracking wrapper in
	 * open() updates.
	 */
	public volatile long isPosition;
	protected long isTimeStamp;
	protected String isName;

	protected final String path;
	protected final FastVector<IStreamCallback> streamCallbacks;
	/**
	 * Substitute Stream that actually supplied the data in the last open(); it is null when this
	 * Stream opened itself or the open failed.
	 */
	protected Stream realStream;

	public Stream(final InputStream is, final String path)
	{
		this.is = is;
		this.isSize = -1;
		this.isPosition = -1;
		this.isTimeStamp = -1;
		this.isName = null;
		this.path = path;
		this.streamCallbacks = new FastVector<IStreamCallback>();
		if(Stream.cacheStreamCallback != null) addStreamCallback(Stream.cacheStreamCallback);
	}
	public Stream(final String path)
	{
		this((InputStream) null, path);
	}
	public Stream(final String parent, final String child)
	{
		// Joins with exactly one separator, e.g. "a/b" and "/c.txt" give "a/b/c.txt".
		this(appendsSeparator(parent) + removeFirstSeparator(child));
	}
	public Stream(final InputStream is)
	{
		this(is, null);
	}

	@Override
	/** This clone won't have the same underlying stream, but won't be closed by the cloned Stream */
	public final Stream clone()
	{
		// The constructor has already added the cache callback; clearing first makes the clone's
		// list an exact copy of this one, with no duplicate.
		final Stream clone = new Stream(path);
		clone.streamCallbacks.clear();
		clone.streamCallbacks.addAll(streamCallbacks);
		return clone;
	}
	@Override
	public final boolean equals(final Object obj)
	{
		if(this == obj) return true;
		if(obj != null && getClass() == obj.getClass())
		{
			final Stream other = (Stream) obj;
			// Equality and hashCode depend on the path only, whether or not either Stream is open.
			return path.equals(other.path);
		}
		return false;
	}
	@Override
	public final String toString()
	{
		return "stream:" + path;
	}
	@Override
	public final int hashCode()
	{
		return path.hashCode();
	}

	public final void addStreamCallback(final IStreamCallback streamCallback)
	{
		this.streamCallbacks.add(streamCallback);
	}
	public final void removeStreamCallback(final IStreamCallback streamCallback)
	{
		this.streamCallbacks.remove(streamCallback);
	}
	public final void removeCacheStreamCallback()
	{
		if(Stream.cacheStreamCallback != null)
		{
			this.streamCallbacks.remove(Stream.cacheStreamCallback);
		}
	}

	public final Stream getRealStream()
	{
		return realStream;
	}

	public final InputStream open() throws IOException
	{
		return open(false);
	}
	/** Always call {@link #close()} to close stream, even if IOException is thrown */
	public final InputStream open(final boolean inputStream) throws IOException
	{
		return open(inputStream, Stream.trackStreamPosition);
	}
	/** Always call {@link #close()} to close stream, even if IOException is thrown */
	public final InputStream open(final boolean inputStream, final boolean trackPosition) throws IOException
	{
		// Already open: the existing stream is returned, and metadata and callbacks are left
		// untouched.
		if(this.is != null) return this.is;

		IOException exception = null;
		InputStream is = null;
		long isSize = -1;
		long isPosition = -1;
		long isTimeStamp = -1;
		String isName = null;
		// Starts as this Stream; callbacks may replace it with a substitute, whose path the
		// protocol step then uses.
		realStream = this;

		// Opening phase: each callback returns this Stream or a substitute. The loop stops at the
		// first substitute, or at the first result that already holds an open stream, whose
		// metadata is taken over.
		for(final IStreamCallback streamCallback: this.streamCallbacks)
		{
			realStream = streamCallback.open(IStreamCallback.StreamOpenState.Opening, this);
			if(realStream == null) throw new RuntimeException(
					"A non null value is expected by IStreamCallback.open");
			if(realStream.is != null)
			{
				is = realStream.is;
				isSize = realStream.isSize;
				isTimeStamp = realStream.isTimeStamp;
				isPosition = realStream.isPosition;
				isName = realStream.isName;
			}
			if(is != null) break;
			if(realStream != this) break;
		}

		String path = realStream.getPath();
		if(is == null && path != null)
		{
			final FastVector<Protocols.Protocol> protocols = Protocols.get().protocols;
			// The first compatible protocol that returns a non-null stream wins. An IOException
			// does not stop the search, and only the first one is kept to report if nothing opens.
			for(int a = 0; a < protocols.size(); ++a)
			{
				final Protocols.Protocol protocol = protocols.get(a);
				if(protocol.isCompatible(path)) try
				{
					Protocols.ProtocolStream protocolStream = protocol.openStream(path, inputStream);
					is = protocolStream.is;
					isSize = protocolStream.size;
					isName = protocolStream.name;
					isTimeStamp = protocolStream.timeStamp;
					if(is != null) break;
				}
				catch(final IOException e)
				{
					if(exception == null) exception = e;
				}
			}
		}

		if(is == null)
		{
			// NotFound phase: a callback may offer another substitute, which is opened recursively
			// with the global tracking setting. Results equal to the current substitute or to this
			// are skipped.
			for(final IStreamCallback streamCallback: this.streamCallbacks)
			{
				final Stream realStream2 = streamCallback.open(IStreamCallback.StreamOpenState.NotFound,
						this);
				if(realStream2 == null) throw new RuntimeException(
						"A non null value is expected by IStreamCallback.open");
				if(realStream2 == realStream || realStream2 == this) continue;
				realStream = realStream2;
				try
				{
					is = realStream.open(inputStream);
					isSize = realStream.getInputStreamSize();
					isPosition = realStream.getInputStreamPosition();
					isName = realStream.getInputStreamName();
					isTimeStamp = realStream.getInputStreamTimeStamp();
					// A substitute that opened without error discards any earlier protocol
					// failure.
					exception = null;
				}
				catch(final IOException e)
				{
					if(exception == null) exception = e;
				}
				if(is != null) break;
			}
		}

		this.is = is;
		this.isSize = isSize;
		this.isPosition = isPosition;
		this.isTimeStamp = isTimeStamp;
		this.isName = isName;
		if(is != null)
		{
			if(this.isName == null) this.isName = getName();
			if(trackPosition)
			{
				// Tracking counts from 0 when the source reported no position; the wrapper adds
				// every byte read or skipped and sets -1 on close.
				if(this.isPosition < 0) this.isPosition = 0;
				final InputStream source = is;
				this.is = new InputStream()
				{
					@Override
					public final int read() throws IOException
					{
						final int read = source.read();
						// a single byte was read unless the end of stream is reached
						if(read != -1)
						{
							Stream.this.isPosition++;
						}
						return read;
					}
					@Override
					public final int read(final byte[] b) throws IOException
					{
						final int read = source.read(b);
						if(read > 0)
						{
							Stream.this.isPosition += read;
						}
						return read;
					}
					@Override
					public final int read(final byte[] b, final int off, final int len) throws IOException
					{
						final int read = source.read(b, off, len);
						if(read > 0)
						{
							Stream.this.isPosition += read;
						}
						return read;
					}
					@Override
					public final long skip(final long n) throws IOException
					{
						final long read = source.skip(n);
						if(read > 0)
						{
							Stream.this.isPosition += read;
						}
						return read;
					}
					@Override
					public final int available() throws IOException
					{
						return source.available();
					}
					@Override
					public final void close() throws IOException
					{
						Stream.this.isPosition = -1;
						source.close();
					}
					@Override
					public final synchronized void reset() throws IOException
					{
						source.reset();
					}
					@Override
					public final synchronized void mark(final int readlimit)
					{
						source.mark(readlimit);
					}
					@Override
					public final boolean markSupported()
					{
						return source.markSupported();
					}
				};
			}
		}
		else
		{
			// On failure, metadata picked up from a substitute is cleared, so the Stream looks
			// closed.
			this.isSize = -1;
			this.isPosition = -1;
			this.isTimeStamp = -1;
			this.isName = null;
			this.realStream = null;
		}

		// With realStream equal to this, close() would null this.is in its first branch and skip
		// the close notification, so only a distinct substitute is kept.
		if(realStream == this) realStream = null;

		// Every callback hears the outcome, including a failure, before any exception is thrown.
		final IStreamCallback.StreamOpenState openState = is != null ? IStreamCallback.StreamOpenState.Opened
				: IStreamCallback.StreamOpenState.OpenFailed;
		for(final IStreamCallback streamCallback: this.streamCallbacks)
		{
			streamCallback.open(openState, this);
		}

		if(is == null)
		{
			// The first protocol or substitute error is preferred; otherwise the path is reported
			// as not found.
			if(exception != null) throw exception;
			throw new FileNotFoundException(this.path);
		}

		return this.is;
	}

	public final OutputStream openOut() throws IOException
	{
		// Unlike open(), no callbacks are consulted, and the path is always this Stream's own.
		final String path = getPath();
		IOException exception = null;
		final FastVector<Protocols.Protocol> protocols = Protocols.get().protocols;
		for(int a = 0; a < protocols.size(); ++a)
		{
			final Protocols.Protocol protocol = protocols.get(a);
			if(protocol.isCompatible(path)) try
			{
				OutputStream os = protocol.openOut(path);
				// A compatible protocol that returns null passes the turn to the next one.
				if(os == null) continue;
				return os;
			}
			catch(final IOException e)
			{
				// A compatible protocol that fails ends the search, so that no later protocol, such
				// as the file one, writes the name elsewhere and hides the failure.
				exception = e;
				break;
			}
		}
		if(exception != null) throw exception;
		throw new IOException("Not supported: " + path);
	}

	public final URL buildURL() throws IOException
	{
		// After a substitute opened the data, the URL is built for the substitute's path.
		final String path = this.realStream != null ? this.realStream.getPath() : getPath();
		final FastVector<Protocols.Protocol> protocols = Protocols.get().protocols;
		for(int a = 0; a < protocols.size(); ++a)
		{
			final Protocols.Protocol protocol = protocols.get(a);
			// Errors are ignored and the next compatible protocol is tried, unlike openOut().
			if(protocol.isCompatible(path)) try
			{
				return protocol.openURL(path, false);
			}
			catch(final IOException e)
			{
			}
		}
		throw new IOException("Invalid protocol for URL");
	}

	public final long getInputStreamSize()
	{
		// Each metadata getter is valid only while open; -1 or null means the source did not
		// report the value.
		if(this.is == null) throw new IllegalStateException();
		return this.isSize;
	}
	public final long getInputStreamPosition()
	{
		if(this.is == null) throw new IllegalStateException();
		return this.isPosition;
	}
	public final String getInputStreamName()
	{
		if(this.is == null) throw new IllegalStateException();
		return this.isName;
	}
	public final long getInputStreamTimeStamp()
	{
		if(this.is == null) throw new IllegalStateException();
		return this.isTimeStamp;
	}

	public final InputStream getStream()
	{
		return this.is;
	}

	@Override
	public final void close()
	{
		// A substitute that supplied the data is closed first and forgotten; its close result does
		// not change the state sent to callbacks.
		if(this.realStream != null && this.realStream.is != null)
		{
			try
			{
				this.realStream.is.close();
			}
			catch(IOException ignore)
			{
			}
			this.realStream.is = null;
		}

		// Callbacks are told Closed or CloseFailed only when this.is was open, and only its own
		// close result decides which.
		if(this.is != null)
		{
			boolean failed = false;
			try
			{
				this.is.close();
			}
			catch(IOException ignore)
			{
				failed = true;
			}
			final IStreamCallback.StreamCloseState closeState = failed ? IStreamCallback.StreamCloseState.CloseFailed
					: IStreamCallback.StreamCloseState.Closed;
			for(final IStreamCallback streamCallback: this.streamCallbacks)
			{
				streamCallback.close(closeState, this);
			}
			this.is = null;
		}

		this.isSize = -1;
		this.isPosition = -1;
		this.isTimeStamp = -1;
		this.isName = null;
	}

	/** Require a valid path name */
	public final boolean exists()
	{
		// Opens with inputStream=true and closes only on success; any IOException simply means
		// false.
		InputStream open = null;
		try
		{
			open = open(true);
		}
		catch(IOException ignore)
		{
		}
		boolean exists = open != null;
		if(exists)
		{
			close(); // must not fail
		}
		return exists;
	}

	public final File copyTo(final File dest, boolean keepName) throws FileNotFoundException, IOException
	{
		boolean isDirectory = dest.isDirectory();
		File destFile = !isDirectory ? dest.getParentFile() : dest;

		// Opens only if needed and closes only what it opened, so a stream the caller already
		// opened stays open.
		boolean alreadyOpen = is != null;
		if(!alreadyOpen) open();

		// A file dest with keepName uses dest's own name; without keepName, a substitute's name
		// wins; otherwise this path's name is used. E.g. dest "out/a.bin", keepName false and path
		// "res/b.bin" give "out/b.bin".
		String name = null;
		if(!isDirectory && keepName) name = dest.getName();
		else if(!keepName && realStream != null && realStream.path != null) name = realStream.getName();
		else name = getName();
		destFile = new File(destFile, name);

		OutputStream os = new FileOutputStream(destFile);
		// Saved before close() resets it to -1; a value of 0 or less leaves the new file's date as
		// written.
		long isTimeStamp = this.isTimeStamp;
		try
		{
			copy(this.is, os);
		}
		finally
		{
			os.close();
			if(!alreadyOpen) close();
		}
		if(isTimeStamp > 0) destFile.setLastModified(isTimeStamp);
		return destFile;
	}

	public final void copyTo(final OutputStream os) throws IOException
	{
		boolean alreadyOpen = this.is != null;
		if(!alreadyOpen) open();
		// A failure is held until the stream is closed, then rethrown as an IOException that
		// carries only the message.
		Exception e = null;
		try
		{
			copy(this.is, os);
		}
		catch(Exception e2)
		{
			e = e2;
		}
		if(!alreadyOpen) close();
		if(e != null) throw new IOException(e.getMessage());
	}

	public final void copyTo(final Stream stream) throws IOException
	{
		boolean alreadyOpen = this.is != null;
		if(!alreadyOpen) open();
		OutputStream os = stream.openOut();
		try
		{
			copy(this.is, os);
		}
		finally
		{
			os.close();
			if(!alreadyOpen) close();
		}
	}

	public final byte[] readFully() throws IOException
	{
		// Reads whatever stream is currently open, so open() must be called first.
		return ByteInputStream.readFully(this.is);
	}

	public final String getName()
	{
		// Both separator kinds count, e.g. "a/b\c.txt" gives "c.txt"; a path without any separator
		// is its own name.
		int i = MathFunc.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
		if(i != -1)
		{
			return path.substring(i + 1);
		}
		return path;
	}
	public final String getNameWithoutExtension()
	{
		String name = getName();
		// Drops the extension and its dot, e.g. "x.tar.gz" gives "x.tar"; a name ending in a dot
		// has an empty extension and comes back unchanged.
		int index = getExtension().length();
		if(index > 0)
		{
			name = name.substring(0, name.length() - index - 1);
		}
		return name;
	}

	public final String getExtension()
	{
		// Text after the last dot in the name, e.g. "x.tar.gz" gives "gz"; "" when the name has no
		// dot.
		String name = getName();
		int index = name.lastIndexOf(".");
		if(index != -1) return name.substring(index + 1);
		return "";
	}

	public final String getLocation()
	{
		// Everything before the last separator, e.g. "a/b/c.txt" gives "a/b".
		int i = MathFunc.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
		if(i != -1) return path.substring(0, i);
		return "";
	}
	public final String getPath()
	{
		return this.path;
	}

	public final String getExpectedName()
	{
		final FastVector<Protocols.Protocol> protocols = Protocols.get().protocols;
		for(int a = 0; a < protocols.size(); ++a)
		{
			final Protocols.Protocol protocol = protocols.get(a);
			// The first compatible protocol decides; with none, the plain file name is used.
			if(protocol.isCompatible(path)) return protocol.getExpectedName(path);
		}
		return getName();
	}

	public final Stream withExtension(final String ext)
	{
		String path = this.path;
		// Cuts only the old extension and keeps the dot, e.g. "a/b.txt" with "xml" gives
		// "a/b.xml"; a name without a dot gets ext appended to the whole path.
		String basePath = path.substring(0, path.length() - getExtension().length());
		String nextPath = basePath + ext;
		return new Stream(nextPath);
	}

	/** Make this stream relative to given file */
	public final Stream relativize(final File file)
	{
		String location = getLocation();
		String name = getName();

		try
		{
			// Both sides are made canonical, so their common prefix can be compared directly.
			location = new File(location).getCanonicalPath();
			String otherLocation = file.getCanonicalPath();
			int size = Math.min(location.length(), otherLocation.length());

			// compare the common part of both paths
			if(location.substring(0, size).equals(otherLocation.substring(0, size)))
			{
				// same location
				if(size == location.length()) return new Stream(name);
				// sub location
				String newLocation = location.substring(size + 1);
				// The part of this location below file's becomes a "/"-separated relative
				// location, e.g. file "/p" and location "/p/q/r" give "q/r".
				newLocation = removeFirstSeparator(removeLastSeparator(newLocation));
				newLocation = newLocation.replace("\\", "/");
				return new Stream(newLocation, name);
			}
		}
		catch(IOException e)
		{
			// A canonicalisation failure is logged, and the Stream is returned unchanged.
			Log.printStack(e);
		}

		return this;
	}

	public static void copy(InputStream is, OutputStream os) throws IOException
	{
		// Copies in 128 KiB chunks until end of stream; neither stream is closed.
		byte[] buff = new byte[128 * 1024];
		int read = 0;
		while((read = is.read(buff)) != -1)
		{
			if(read > 0) os.write(buff, 0, read);
		}
	}

	/**
	 * @param dest
	 *            If <d>dest</d> is directory, <d>src</d> name is kept and file
	 *            copied in <d>dest</d>.<br>
	 *            Else <d>dest</d> is, at least part, of the future file's name.
	 * @throws FileNotFoundException
	 */
	public static void copy(File src, File dest) throws FileNotFoundException, IOException
	{
		boolean isDirectory = dest.isDirectory();
		if(isDirectory)
		{
			dest = new File(dest, src.getName());
		}
		// Create channel on the source
		FileInputStream is = new FileInputStream(src);
		// Create channel on the destination
		FileOutputStream os = new FileOutputStream(dest);
		FileChannel srcChannel = is.getChannel();
		FileChannel dstChannel = os.getChannel();
		// One transferFrom call for src.length() bytes, written from offset 0 of dest.
		try
		{
			// Copy file contents from source to destination
			dstChannel.transferFrom(srcChannel, 0, src.length());
		}
		finally
		{
			// Close the channels
			srcChannel.close();
			dstChannel.close();
			is.close();
			os.close();
		}
		dest.setLastModified(src.lastModified());
	}

	public static String appendsSeparator(String path)
	{
		// An empty path, or one already ending in a separator, is unchanged. Otherwise the
		// separator kind already in the path is reused, e.g. "a\b" gives "a\b\", with
		// File.separator used only when the path has none.
		if(path.length() > 0 && !path.endsWith("/") && !path.endsWith("\\"))
		{
			if(path.indexOf("/") >= 0)
			{
				path += "/";
			}
			else if(path.indexOf("\\") >= 0)
			{
				path += "\\";
			}
			else
			{
				// no separator detected
				path += File.separator;
			}
		}
		return path;
	}
	public static String removeLastSeparator(String path)
	{
		// Strips any number of trailing separators, e.g. "a//" gives "a".
		while(path.endsWith("/") || path.endsWith("\\"))
		{
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}
	public static String removeFirstSeparator(String path)
	{
		// Strips any number of leading separators, e.g. "\/x" gives "x".
		while(path.startsWith("/") || path.startsWith("\\"))
		{
			path = path.substring(1);
		}
		return path;
	}
}

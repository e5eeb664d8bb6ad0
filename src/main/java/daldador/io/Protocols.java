package daldador.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import daldador.io.log.Log;
import daldador.util.FastVector;

/**
 * Stream protocols handler
 * @see Stream
 */
public final class Protocols
{	public final static String FILE_PROTOCOL = "file:";
	public final static String HTTP_PROTOCOL = "http://";
	public final static String HTTPS_PROTOCOL= "https://";
	public final static String FTP_PROTOCOL = "ftp://";
	
	public final static String JAR_PROTOCOL = "jar:";
	public final static String ZIP_PROTOCOL = "zip:";
	public final static String JARZIP_PROTOCOL_SPEARATOR = "!/";
	
	public final static String GZ_PROTOCOL = "gz:";
	protected final static String GZ_EXT = ".gz";
	
	public final static String LZMA_PROTOCOL = "lzma:";
	protected final static String LZMA_EXT = ".lzma";

	
	
	/**
	 * volatile lets get() read the instance without a lock. initialize() checks again under the
	 * lock, so only one instance is ever built.
	 */
	private static volatile Protocols instance;

	public static final Protocols get()
	{	if(instance==null)
			initialize();
		return instance;
	}
	
	private static final synchronized void initialize()
	{	if(instance==null)
		{	Protocols i = new Protocols();
			i.registerAllProtocols();
			// The instance is published only after every protocol is registered, so other threads
			// never see a partly filled list.
			instance = i;
		}
	}
	
	private Protocols()
	{	super();
	}

	
	
	/**
	 * {@link FastVector} with all streams {@link Protocol}s
	 */
	protected final FastVector<Protocol> protocols = new FastVector<Protocol>();
	
	/**
	 * Register all protocols :
	 * <P>file: http: ftp: jar:file.jar!/res/a.txt
	 * <P>zip:file.zip\!res/a.txt
	 * <P>gz:file.gz
	 * <P>lzma:file.lzma (needs lzma.jar)
	 * <P>filename.ext
	 */
	public final void registerAllProtocols()
	{	registerFileProtocol();
		registerHttpProtocol();
		registerHttpsProtocol();
		registerFtpProtocol();
		registerJarProtocol();
		registerZipProtocol();
		registerGzProtocol();
		registerLzmaProtocol();
		// ClasspathFileProtocol accepts every name, so it is added after every protocol that
		// checks for a prefix.
		registerClasspathAndFileSystemProtocol();
	}

	/**
	 * Unregister all protocols
	 */
	public final void unregisterAllProtocols()
	{	protocols.clear();
	}


	/**
	 * Register a new stream protocol
	 * <P><B>NB:</B> If the protocol is not {@link ClasspathFileProtocol}, 
	 * then it is inserted just before {@link ClasspathFileProtocol}
	 */
	public final void register(Protocol protocol)
	{	int size = protocols.size();
		int index = size;
		if(size>0 && !(protocol instanceof ClasspathFileProtocol))
			if(protocols.get(index-1) instanceof ClasspathFileProtocol)
				index--;
		protocols.insertElementAt(protocol, index);
	}
	
	/**
	 * Unregister a stream protocol
	 */
	public final boolean unregister(Protocol protocol)
	{	return protocols.remove(protocol);
	}

	/**
	 * Register File stream protocol : <I>file:filename.ext</I>
	 */
	public final void registerFileProtocol()
	{	protocols.add(new UrlProtocol(FILE_PROTOCOL));
	}

	/**
	 * Register HTTP stream protocol : <I>http://website/filename.ext</I>
	 */
	public final void registerHttpProtocol()
	{	protocols.add(new UrlProtocol(HTTP_PROTOCOL));
	}
	
	/**
	 * Register HTTPS stream protocol : <I>https://website/filename.ext</I>
	 */
	public final void registerHttpsProtocol()
	{	protocols.add(new UrlProtocol(HTTPS_PROTOCOL));
	}
	
	/**
	 * Register FTP stream protocol : <I>ftp://website/filename.ext</I>
	 */
	public final void registerFtpProtocol()
	{	protocols.add(new UrlProtocol(FTP_PROTOCOL));
	}
	
	/**
	 * Register JAR stream protocol : <I>jar:file1.ext\!/file2.ext</I>
	 */
	public final void registerJarProtocol()
	{	protocols.add(new ZipProtocol(JAR_PROTOCOL));
	}

	/**
	 * Register ZIP stream protocol : <I>zip:file1.ext\!/file2.ext</I>
	 */
	public final void registerZipProtocol()
	{	protocols.add(new ZipProtocol(ZIP_PROTOCOL));
	}

	/**
	 * Register GZ stream protocol : <I>gz:file.ext.gz</I>
	 */
	public final void registerGzProtocol()
	{	protocols.add(new GzProtocol());
	}

	/**
	 * Register LZMA stream protocol : <I>lzma:file.ext.lzma</I>
	 */
	public final void registerLzmaProtocol()
	{	protocols.add(new LzmaProtocol());
	}

	/**
	 * Register classpath and filesystem stream protocol : 
	 * <I>/relative/path/to/filename.ext</I> or <I>absolute/path/to/filename.ext</I>
	 */
	public final void registerClasspathAndFileSystemProtocol()
	{	protocols.add(new ClasspathFileProtocol());
	}

	
	
	protected final static String openUrlNotSupported = "openURL not available";
	
	/**
	 * Opens a connection on the given URL
	 * @return a ProtocolStream reading this URL
	 */
	protected final static ProtocolStream urlToStream(final URL url, final boolean metaDataOnly) throws IOException
	{	URLConnection urlConnection = url.openConnection();
		// For metadata only, HTTP connections send HEAD, so the body is not transferred. Other URL
		// kinds still fetch normally.
		if(metaDataOnly && urlConnection instanceof HttpURLConnection)
			((HttpURLConnection)urlConnection).setRequestMethod("HEAD");
		// URLConnection reports -1 for an unknown length and 0 for an unknown modification time.
		// Both values are passed on unchanged.
		long size = urlConnection.getContentLength();
		long timeStamp = urlConnection.getLastModified();
		InputStream is = urlConnection.getInputStream();
		// A null name makes Stream keep its own name.
		return new ProtocolStream(is, size, timeStamp, null/* continue to use stream name */);
	}


	protected final static IOException notSupported(final String name)
	{	return new IOException("Not supported: "+name);
	}


	
	/*
	 * --- Protocols ---
	 */
	
	/**
	 * Stream protocol (file, http, zip, gzip, lzma, classpath...) 
	 */
	public static interface Protocol
	{	
		/**
		 * Check if this protocol is compatible with this name
		 * @param expectedName is the name to check
		 * @return true if this protocol can be used on this name
		 */
		public boolean isCompatible(String expectedName);

		/**
		 * Opens a stream with the given name
		 * @param name is the name of the stream to be open
		 * @return ProtocolStream on the given stream
		 * @see #openURL(String, boolean)
		 */
		public ProtocolStream openStream(String name, boolean metaDataOnly) throws IOException;

		/**
		 * Create absolute URL on the given stream name
		 * @param name is the name of the stream to be open
		 * @return the URL of this stream
         * @see #openStream(String, boolean)
		 */
		public URL openURL(String name, boolean metaDataOnly) throws IOException;

		/**
		 * Creates a new stream to write to it
		 * @param name is the name of the stream to open
		 * @return the new stream
		 * @see #openStream(String, boolean)
		 */
		public OutputStream openOut(String name) throws IOException;
		
		/**
		 * Returns a cleaned name without protocol
		 * @param name is the name to clean
		 * @return the cleaned name
		 */
		public String getExpectedName(String name);
	}

	/**
	 * Informations on an opened Stream, can be a ZipEntry from a jar file, ...
	 */
	public static class ProtocolStream
	{	/**
		 * InputStream opened on this stream
		 */
		public final InputStream is;

		/**
		 * Size of this stream, can be compressed if 
		 * the stream is a ZipEntry for example
		 */
		public final long size;

		/**
		 * Time Stamp of this stream
		 */
		public final long timeStamp;

		/**
		 * Name of the stream, if null {@link Stream} will use its own name
		 */
		public final String name;

		
		
		/**
		 * Protocol stream constructor
		 * @param is may be a simple stream or an uncompressed ZipInputStream (GZIPInputStream, LzmaInputStream, ...)
		 * @param size of the stream
		 * @param timeStamp of the stream
		 * @param name of the stream
		 */
		public ProtocolStream(final InputStream is, final long size, final long timeStamp, final String name)
		{	super();
			this.is = is;
			this.size = size;
			this.timeStamp = timeStamp;
			this.name = name;
		}
	}

	
	/*
	 * --- Protocol implementations ---
	 */
	
	/**
	 * Implements classpath and filesystem protocol : <I>/relative/path/to/filename.ext</I> or <I>absolute/path/to/filename.ext</I>
	 */
	static final class ClasspathFileProtocol implements Protocol
	{	public final boolean isCompatible(String expectedName)
		{	return true;
		}

		public final URL openURL(String name, final boolean notUsed) throws IOException
		{	URL url = this.getClass().getResource(name);
			if(url==null)
				url = new File(name).toURI().toURL();
			return url;
		}
		
		public final ProtocolStream openStream(final String name, final boolean metaDataOnly) throws IOException
		{	URL url = this.getClass().getResource(name);
			if(url!=null)
			{	// Load stream from classpath URL
				return urlToStream(url, metaDataOnly);
			} else
			{	// Try to load stream from FileSystem
				File file = new File(name);
				// File.length and lastModified return 0 for a missing file, then FileInputStream
				// throws FileNotFoundException.
				long timeStamp, size = file.length();;
				timeStamp = file.lastModified();
				return new ProtocolStream(new FileInputStream(file), size, timeStamp, file.getName());
			}
		}
		
		public final OutputStream openOut(final String name) throws IOException
		{	URL url = this.getClass().getResource(name);
			// A name found on the classpath is refused for writing, even if a file with that path
			// exists on disk.
			if(url!=null)
				throw notSupported(name);// This stream is in the classpath, this is not writable
			File file = new File(name);
			File parent = file.getParentFile();
			if(parent!=null)
				parent.mkdirs();// Eventually create parent dirs
			return new FileOutputStream(file);
		}
		
		public final String getExpectedName(final String name)
		{	return new Stream(name).getName();
		}
	}
	
	/**
	 * Implements GZip protocol : <I>gz:file.ext.gz</I>
	 */
	static final class GzProtocol implements Protocol
	{	public final boolean isCompatible(String expectedName)
		{	return expectedName.startsWith(GZ_PROTOCOL);
		}

		public final URL openURL(String name, final boolean notUsed) throws IOException
		{	throw new IOException(openUrlNotSupported);
		}

		public final ProtocolStream openStream(final String streamName, final boolean metaDataOnly) throws IOException
		{	String name = streamName.substring(GZ_PROTOCOL.length());
			Stream stream = new Stream(name);
			stream.removeCacheStreamCallback();
			try
			{	InputStream is = stream.open(metaDataOnly);
				long timeStamp = stream.getInputStreamTimeStamp();
				long size = stream.getInputStreamSize();
				name = stream.getInputStreamName();
				// The reported name loses a trailing ".gz" in any case, so "a.txt.gz" becomes
				// "a.txt".
				if(name.toLowerCase().endsWith(GZ_EXT))
					name = name.substring(0, name.length()-GZ_EXT.length());
				// For metadata the stream is returned undecompressed, and the size is always that
				// of the compressed data.
				if(metaDataOnly)
					return new ProtocolStream(is, size, timeStamp, name);
				// GZIPInputStream reads the header here, so a corrupt header throws inside the try
				// and closes the stream.
				return new ProtocolStream(new GZIPInputStream(is), size, timeStamp, name);
			} catch(IOException e)
			{	stream.close();
				throw e;
			}
		}

		public final OutputStream openOut(String streamName) throws IOException
		{	String name = streamName.substring(GZ_PROTOCOL.length());
			Stream stream = new Stream(name);
			return new GZIPOutputStream(stream.openOut());
		}

		public final String getExpectedName(String name)
		{	if(name.toLowerCase().startsWith(GZ_PROTOCOL))
				name = name.substring(GZ_PROTOCOL.length());
			if(name.toLowerCase().endsWith(GZ_EXT))
				name = name.substring(0, name.length()-GZ_EXT.length());
			return new Stream(name).getExpectedName();
		}
	}

	/**
	 * Implements LZMA protocol : <I>lzma:file.ext.lzma</I>
	 */
	static final class LzmaProtocol implements Protocol
	{	public final boolean isCompatible(String expectedName)
		{	return expectedName.startsWith(LZMA_PROTOCOL);
		}

		public final URL openURL(String name, final boolean notUsed) throws IOException
		{	throw new IOException(openUrlNotSupported);
		}

		@SuppressWarnings("unchecked")
		public final ProtocolStream openStream(final String streamName, final boolean metaDataOnly) throws IOException
		{	String name = streamName.substring(LZMA_PROTOCOL.length());
			Stream stream = new Stream(name);
			stream.removeCacheStreamCallback();
			try
			{	Class lzmaInputStream = Class.forName("LZMA.LzmaInputStream");
				Constructor constructor = lzmaInputStream.getDeclaredConstructor(InputStream.class);
				InputStream is = stream.open(metaDataOnly);
				long timeStamp = stream.getInputStreamTimeStamp();
				long size = stream.getInputStreamSize();
				name = stream.getInputStreamName();
				if(name.toLowerCase().endsWith(LZMA_EXT))
					name = name.substring(0, name.length()-LZMA_EXT.length());
				if(metaDataOnly)
					return new ProtocolStream(is, size, timeStamp, name);
				return new ProtocolStream((InputStream)constructor.newInstance(is), size, timeStamp, name);
			} catch(Throwable t)
			{	stream.close();
				throw ParserUtils.toIOException(t);
			}
		}

		@SuppressWarnings("unchecked")
		public final OutputStream openOut(final String streamName) throws IOException
		{	String name = streamName.substring(LZMA_PROTOCOL.length());
			try
			{	Class lzmaOutputStream = Class.forName("net.contrapunctus.lzma.LzmaOutputStream");
				Constructor constructor = lzmaOutputStream.getDeclaredConstructor(OutputStream.class);
				Stream stream = new Stream(name);
				return (OutputStream)constructor.newInstance(stream.openOut());
			} catch(Throwable t)
			{	throw ParserUtils.toIOException(t);
			}
		}

		public final String getExpectedName(String name)
		{	if(name.toLowerCase().startsWith(LZMA_PROTOCOL))
				name = name.substring(LZMA_PROTOCOL.length());
			if(name.toLowerCase().endsWith(LZMA_EXT))
				name = name.substring(0, name.length()-LZMA_EXT.length());
			return new Stream(name).getExpectedName();
		}
	}

	/**
	 * Implements Http, FTP and File protocols
	 */
	static final class UrlProtocol implements Protocol
	{	private String prefix;
		UrlProtocol(final String prefix)
		{	super();
			this.prefix = prefix;
		}
		public final boolean isCompatible(String expectedName)
		{	return expectedName.startsWith(prefix);
		}

		public final URL openURL(String name, final boolean metaDataOnly) throws IOException
		{	return new URL(name);
		}

		public final ProtocolStream openStream(String name, final boolean metaDataOnly) throws IOException
		{	return urlToStream(openURL(name, metaDataOnly), metaDataOnly);
		}

		public final OutputStream openOut(String name) throws IOException
		{	throw notSupported(name);
		}

		public final String getExpectedName(String name)
		{	return new Stream(name).getName();
		}
	}

	/**
	 * Implements Jar and Zip protocols : <I>jar:archive.ext!/entry1/entry2.ext</I>
	 */
	static final class ZipProtocol implements Protocol
	{	private String prefix;
		ZipProtocol(final String prefix)
		{	super();
			this.prefix = prefix;
		}

		public final boolean isCompatible(String expectedName)
		{	return expectedName.startsWith(prefix) && expectedName.contains(JARZIP_PROTOCOL_SPEARATOR);
		}

		public final URL openURL(String name, final boolean notUsed) throws IOException
		{	throw new IOException(openUrlNotSupported);
		}

		public final ProtocolStream openStream(final String jarStreamName, final boolean metaDataOnly) throws IOException
		{	final int separatorIndex = jarStreamName.lastIndexOf(JARZIP_PROTOCOL_SPEARATOR);
			String name = jarStreamName.substring(prefix.length(),separatorIndex);
			String zipEntryName = jarStreamName.substring(separatorIndex+JARZIP_PROTOCOL_SPEARATOR.length());
			
			Stream stream = new Stream(name);
			stream.removeCacheStreamCallback();

			long timeStamp, size;
			InputStream is;
			try
			{	is = stream.open();
				timeStamp = stream.getInputStreamTimeStamp();
				stream.getInputStreamSize();
			} catch(Throwable t)
			{	stream.close();
				throw ParserUtils.toIOException(t);
			}

			// Try to find ZipEntry
			ZipInputStream zis = new ZipInputStream(is);
			ZipEntry zipEntry;
			// Entries are scanned in order until the name matches exactly. The stream is then left
			// at that entry's data, so reads return only that entry.
			try
			{	while((zipEntry = zis.getNextEntry())!=null)
					if(zipEntry.getName().equals(zipEntryName))
						break;
			} catch(IOException e)
			{	zis.close();
				throw e;
			}
			if(zipEntry==null)
			{	zis.close();
				throw new IOException("File not found ["+zipEntryName+"] from jar ["+name+"]");
			}
			// This is the compressed size. ZipInputStream reports -1 when the local header does
			// not hold it.
			size = zipEntry.getCompressedSize();
			long zipTimeStamp = zipEntry.getTime();
			// getTime is -1 when the entry has no time, and then the archive's own timestamp is
			// kept.
			if(zipTimeStamp > 0)
				timeStamp = zipTimeStamp;

			return new ProtocolStream(zis, size, timeStamp, zipEntryName);
		}

		public final OutputStream openOut(final String jarStreamName) throws IOException
		{	final int separatorIndex = jarStreamName.lastIndexOf(JARZIP_PROTOCOL_SPEARATOR);
			String name = jarStreamName.substring(prefix.length(),separatorIndex);
			String zipEntryName = jarStreamName.substring( separatorIndex+JARZIP_PROTOCOL_SPEARATOR.length());

			Stream stream = new Stream(name);
			File archive = null;
			// An existing archive is copied to a temp file first, because the output below is
			// opened on the same name.
			if(stream.exists())
			{	archive = File.createTempFile("extract_for_append",".zip");
				try
				{	stream.copyTo(archive, true);
				} catch(Throwable t)
				{	Log.printStack(t);
					// If the copy fails, the old entries are not carried over and the new archive
					// holds only the new entry.
					archive.delete();
					archive = null;
				}
			}

			ZipOutputStream zos = new ZipOutputStream(stream.openOut());
			// Level 9 is the maximum deflate compression.
			zos.setLevel(9);

			if(archive!=null)
			{	ZipInputStream zis = new ZipInputStream(new FileInputStream(archive));
				try
				{	ZipEntry zipEntry;
					// Every entry except the target name is copied, so writing an existing entry
					// replaces it.
					while((zipEntry = zis.getNextEntry())!=null)
						if(!zipEntry.getName().equals(zipEntryName))
						{	zos.putNextEntry( zipEntry);
							Stream.copy(zis, zos);
						}
				} catch(Exception e)
				{	// The caller learns that the old entries are not all in the new archive.
					zos.close();
					throw new IOException("Entries of "+name+" not copied", e);
				} finally
				{	zis.close();
					// The temp copy is deleted even if copying the entries fails.
					archive.delete();
				}
			}

			// The new entry is opened last and the stream is returned positioned inside it. The
			// caller must close it so ZipOutputStream writes the central directory.
			zos.putNextEntry(new ZipEntry(zipEntryName));
			return zos;
		}

		public final String getExpectedName(String name)
		{	return new Stream(name).getName();
		}
	}
}

/*
 * Downloads remote streams into a file cache under the system temporary directory and serves later
 * opens from that local copy. A static initializer installs a Stream callback that, when a stream
 * opens and its path is not an existing local file, takes the shared AsyncStream task for it,
 * queues it on the download worker and blocks until it finishes, retrying on failure. Each task
 * reuses a cached file when present, checks its timestamp against the remote one unless already
 * validated, and otherwise downloads into a .part file that is then renamed into place. The single
 * Cache is configured from system properties, and shared byte counters report download progress.
 */
package daldador.engine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import daldador.io.Finder;
import daldador.io.IStreamCallback;
import daldador.io.Stream;
import daldador.io.log.Log;

public final class Cache
{
	public static final String CACHE_NAME_PROPERTY = "daldador.cache.name";
	public static final String CACHE_BASE_PROPERTY = "daldador.cache.base";
	public static final String CACHE_CLEAR_PROPERTY = "daldador.cache.clear";
	public static final String CACHE_NUMTHREADS_PROPERTY = "daldador.cache.numThreads";
	public static final String CACHE_NUMRETRY_PROPERTY = "daldador.cache.numRetry";
	public static final String CACHE_EXPIRACY_PROPERTY = "daldador.cache.expiracy";
	
	static{
		// Registered when the class is initialized, so the callback is active only once Cache has
		// been loaded.
		Stream.setCacheStreamCallback(new IStreamCallback(){
			public Stream open(StreamOpenState state, Stream stream)
			{
				switch(state){
					case Opening:
						//Check in cache
						File expectedFile = new File(stream.getPath());
						// A path that already names an existing local file is returned as is, with
						// no download.
						if(expectedFile.exists())
						{
							return stream;
						}
						
						//Download in a background thread
						Cache cache;
						// Tasks are shared per stream through get(Stream), so concurrent opens of
						// the same stream wait on one task.
						AsyncStream asyncStream = (cache = Cache.get()).get(stream);
						int retry;
						// Runs numRetries + 1 times; with the default numRetry of 1 a stream gets
						// two download attempts.
						for(retry=0; retry <= cache.numRetries; retry++)
						{
							cache.queue(asyncStream);
							// Blocks on the task's monitor while it reports computing; if it is
							// ready afterwards the cached stream is returned, otherwise the loop
							// queues it again.
							synchronized(asyncStream)//Blocking
							{
								// On interruption the interrupt flag is restored and the original
								// stream is returned with no cached copy.
								if(asyncStream.isComputing())
									try {asyncStream.wait();}
									catch(InterruptedException e){Thread.currentThread().interrupt(); return stream;}
							}
							if(asyncStream.isReady())
								return asyncStream.get();
						}
						
						// Reached after every attempt failed, since a ready task returns from
						// inside the loop.
						if(retry > cache.numRetries)
							Log.printf("Cache: Stream not found\n", stream);
					break;
					// Failure and post-open states need no cache work; the stream passes through
					// unchanged.
					case NotFound: 
					case OpenFailed:
						//Do nothing
					break;
					case Opened:
						//Do nothing
					break;
				}
				return stream;
			}
			public void close(StreamCloseState state, Stream stream)
			{
				//Do nothing
			}
		});
	}

	private static Cache instance = null;
	/**
	 * Built on first call from system properties: folder name, base path, expiry flag, worker
	 * count and retry count, defaulting to bonzaiengine_cache, empty, true, 1 and 1.
	 */
	public static synchronized Cache get()
	{
		if(instance == null)
		{
			String cacheName = System.getProperty(CACHE_NAME_PROPERTY, "bonzaiengine_cache");
			String cacheBase = System.getProperty(CACHE_BASE_PROPERTY, "");
			boolean cacheExpiracy = Boolean.valueOf(System.getProperty(CACHE_EXPIRACY_PROPERTY, Boolean.TRUE.toString()));
			// Integer.valueOf throws NumberFormatException on a non-numeric property, which makes
			// this call fail.
			int numWorkers = Integer.valueOf(System.getProperty(CACHE_NUMTHREADS_PROPERTY, "1"));
			int numRetry = Integer.valueOf(System.getProperty(CACHE_NUMRETRY_PROPERTY, "1"));
			instance = new Cache(cacheName, cacheBase, cacheExpiracy, numWorkers, numRetry);
			// When the clear property is true the existing cache folder is emptied once, at
			// creation.
			if(Boolean.valueOf(System.getProperty(CACHE_CLEAR_PROPERTY, Boolean.FALSE.toString())))
				instance.clear();
		}
		return instance;
	}

	
	protected final File cacheDir;
	protected final String cacheBase;
	protected final boolean cacheExpiracy;
	public final int numRetries;
	protected final IWorker worker;
	
	protected Finder.FinderCallback finderCallback;
	
	/**
	 * Maps each stream, after the finder is applied, to its single task; guarded by synchronizing
	 * on the map itself.
	 */
	protected final HashMap<Stream, AsyncStream> asyncStreamMap;
	/**
	 * Paths whose cached copy passed the timestamp check; synchronized because download threads
	 * add to it concurrently.
	 */
	protected final Set<String> streamValid;
	
	/**
	 * Volatile for lock-free reads by the getters; written only through synchronized addBytes.
	 */
	protected volatile long bytesDownloaded;
	protected volatile long bytesToDownload;
	
    private Cache(String cacheName, String cacheBase, boolean cacheExpiracy, int numWorkers, int numRetry)
    {
    	// Every cache file lives under tmpdir/cacheName/; mkdirs creates it when missing.
    	String cacheDirPath = System.getProperty("java.io.tmpdir")+File.separator+cacheName+File.separator;
		this.cacheDir = new File(cacheDirPath);
		this.cacheDir.mkdirs();
		// Lower-cased because getCacheFile matches it against a lower-cased location.
		this.cacheBase = cacheBase.toLowerCase();
		this.cacheExpiracy = cacheExpiracy;
		this.numRetries = numRetry;
		this.finderCallback = null;
		this.bytesDownloaded = 0;
		this.bytesToDownload = 0;
		this.asyncStreamMap = new HashMap<Stream, AsyncStream>();
		this.streamValid = Collections.synchronizedSet(new HashSet<String>());
		// A positive count gets a dispatcher with that many download threads; zero or a negative
		// count falls back to a queue worker.
		if(numWorkers > 0)
			worker = new WorkerDispatcher(numWorkers, "DownloadThread");
		else
			worker = new WorkerQueue("DownloadThread");
	}
    
    /**
     * Returns the previous callback so the caller can restore it.
     */
    public final Finder.FinderCallback setFinderCallback(Finder.FinderCallback finderCallback)
    {
    	Finder.FinderCallback old = this.finderCallback;
    	this.finderCallback = finderCallback;
    	return old;
    }
	
	public final void clear()
	{
		clearDirectory(cacheDir);
	}
	/**
	 * Depth-first: a subdirectory is emptied before delete is called on it, since a non-empty
	 * directory cannot be deleted. The cache directory itself is kept.
	 */
	private final void clearDirectory(File dir)
	{
		for(File file : dir.listFiles())
		{
			if(file.isDirectory())
				clearDirectory(file);
			file.delete();
		}
	}
	
	protected final Stream getFromCache(Stream stream)
	{
		final File file = getCacheFile(stream);
		if(file.exists()){
			Stream s = new Stream(file.getAbsolutePath());
			// Without this, opening the cached file would run the cache callback again.
			s.removeCacheStreamCallback();//Avoid recursive download
			return s;
		}
		return null;
	}
	
	protected final boolean invalidateCache(Stream stream)
	{
		final File file = getCacheFile(stream);
		return file.delete();
	}
	public final boolean isCacheExpiracy()
	{
		return cacheExpiracy;
	}
	
	/**
	 * Deletes a leftover part file from an earlier attempt so each download starts from an empty
	 * file.
	 */
	protected final File requestCacheFileFor(Stream stream)
	{
		final File file = getPartFile(stream);
		if(file.exists())
			file.delete();
		return file;
	}
	protected final Stream storeInCache(Stream stream, long lastModified, File fileTmp)
	{
		// The temporary file must be the part file for this very stream; any other file is
		// rejected.
		if(getPartFile(stream).compareTo(fileTmp) != 0)
			throw new IllegalArgumentException("File did not match the stream to cache.");
		
		File file = getCacheFile(stream);
		
		//If exists, delete old first
		if(file.exists())
			file.delete();
		file.getParentFile().mkdirs();//then create directory
		if(!fileTmp.renameTo(file))
			throw new RuntimeException("Fail to store in cache: "+fileTmp+" in "+file);
		// With -1 the file keeps its own modification time; any other value is copied onto it so
		// the expiry check in process can compare it with the remote timestamp.
		if(lastModified != -1)
			file.setLastModified(lastModified);
		
		//return cached stream
		return new Stream(file.getAbsolutePath());
	}
	private final File getPartFile(Stream stream)
	{
		// Part files are named from the path's hash code as <hash>.part at the top of the cache
		// directory.
		int id = stream.getPath().hashCode();
		return new File(cacheDir, id+".part");
	}
	/**
	 * Mirrors the folders below cacheBase: when the lower-cased location contains cacheBase, the
	 * text after it becomes a sub-path. E.g. base "assets/" and location "x/assets/models/car"
	 * give "models/car" plus a separator, then the expected name is appended. With no base or no
	 * match the file sits directly in the cache directory.
	 */
	private final File getCacheFile(Stream stream)
	{
		//Compute relative path to stream
		String relativePath = "";
		if(cacheBase.length() > 0){
			String location = stream.getLocation();
			int idx;
			if(cacheBase.length() > 0 && (idx = location.toLowerCase().indexOf(cacheBase)) != -1){
				relativePath = location.substring(idx+cacheBase.length());
				relativePath = relativePath.replace("/", File.separator);
				if(relativePath.length() > 0 && !relativePath.endsWith(File.separator))
					relativePath += File.separator;
			}
		}
		
		//Returns the associate file in the cache
		File file = new File(cacheDir, relativePath+stream.getExpectedName());
		// Rejects names that resolve outside the cache folder, for example through .. segments in
		// the relative path.
		if(!isInCacheDir(file))
			throw new IllegalArgumentException("Cache file outside of cache directory: "+file);
		return file;
	}
	private final boolean isInCacheDir(File file)
	{
		try {
			// Canonical paths resolve .. segments; the trailing separator keeps a sibling folder
			// whose name merely starts with the cache name from matching. A failure to
			// canonicalize counts as outside.
			String base = cacheDir.getCanonicalPath();
			if(!base.endsWith(File.separator))
				base += File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch(IOException e) {
			return false;
		}
	}
	
	private final Stream applyFinder(Stream stream)
	{
		//Find the right stream
		if(finderCallback != null)
			stream = finderCallback.find(stream);
		return stream;
	}
	/**
	 * Returns the same AsyncStream for equal streams, creating it on first request under the map
	 * lock.
	 */
	public final AsyncStream get(Stream stream)
	{
		//Find the right stream
		stream = applyFinder(stream);
		
		//Compute async stream
		synchronized(asyncStreamMap){
			AsyncStream asyncStream = asyncStreamMap.get(stream);
			if(asyncStream == null){
				asyncStream = new AsyncStream(stream);
				asyncStreamMap.put(stream, asyncStream);
			}
			return asyncStream;
		}
	}
	public final AsyncStream queue(Stream stream)
	{
		//Compute async stream
		AsyncStream asyncStream = get(applyFinder(stream));
		queue(asyncStream);
		return asyncStream;
	}
	/**
	 * Does not hand a task to the worker while it reports computing.
	 */
	public final void queue(AsyncStream asyncStream)
	{
		if(!asyncStream.isComputing())
			worker.queue(asyncStream);
	}
	public final int getQueueSize()
	{
		return worker.getQueueSize();
	}
	public final boolean isQueueEmpty()
	{
		return worker.isQueueEmpty();
	}
	public final boolean isWorking()
	{
		return worker.isWorking();
	}
	/**
	 * Download task for one source stream; equality and hash follow the source, so tasks for equal
	 * sources compare equal.
	 */
	public final class AsyncStream extends Task<Stream>
	{
		private final Stream source;
		private Cache owner;
		
		private AsyncStream(Stream source){
			owner = Cache.this;
			this.source = source;
		}
		@Override
		public final String toString()
		{
			return source.getPath();
		}
		@Override
		public final boolean equals(Object obj)
		{
			if(this == obj) return true;
			if(obj != null && getClass() == obj.getClass())
			{
				AsyncStream stream = (AsyncStream)obj;
				return source.equals(stream.source);
			}
			return false;
		}
		@Override
		public final int hashCode()
		{
			return source.hashCode();
		}
		
		@Override
		public final Stream process() throws Throwable
		{
			// Uses the shared cache for storage, while owner, the enclosing instance, holds the
			// validation set and byte counters.
			Cache cache = Cache.get();
			
			//Make a clone of the stream without callback
			final Stream stream = source.clone();
			stream.removeCacheStreamCallback();
			
			//Got from cache if present
			Stream ret = cache.getFromCache(stream);
			
			//Check timestamp to invalidate cache
			if(cache.isCacheExpiracy() && ret != null)
			{
				// Each path is checked at most once per cache instance; later requests trust the
				// cached copy.
				if(!owner.streamValid.contains(stream.getPath()))
				{
					long tdownloaded = new File(ret.getPath()).lastModified();
					long texpected = fetchTimestamp(stream);
					// A remote timestamp of 0, which fetchTimestamp returns when it cannot get
					// one, keeps the cached copy; any mismatch deletes it and forces a download.
					if(texpected == 0 || tdownloaded == texpected)
						owner.streamValid.add(stream.getPath());
					else
					{
						cache.invalidateCache(stream);
						ret = null;
					}
				}
			}
			
			if(ret == null)//Not available, download here then store in cache
			{
				Log.printf("DL: %s [%s]\n", stream.getName(), Thread.currentThread().getName());
				
				//Invalid cache or not downloaded
				File tmp = cache.requestCacheFileFor(stream);
				// Downloads into the part file, then moves it into the cache stamped with the
				// remote time.
				final long timestamp = downloadToFile(stream, tmp);
				ret = cache.storeInCache(stream, timestamp, tmp);
			}
			
			return ret;
		}
		private final long downloadToFile(Stream stream, File file) throws FileNotFoundException, IOException
		{
			InputStream in = stream.open();
			long lastModified = stream.getInputStreamTimeStamp();
			long size = stream.getInputStreamSize();
			boolean knowSize = size > 0;
			long count = 0;
			// With a known size the whole size is added to the remaining count up front, and each
			// read subtracts from it.
			if(knowSize)
				owner.addBytes(0, size);
			// If the output file cannot be opened the input stream is closed before the exception
			// propagates.
			OutputStream out = null;
			try {
				out = new FileOutputStream(file);
			} finally {
				if(out == null)
					stream.close();
			}
			
			byte[] b = new byte[8192];
			int read;
			try {
				while((read = in.read(b)) != -1)
				{
					if(read > 0)
					{
						out.write(b, 0, read);
						owner.addBytes(read, 0);
						if(knowSize){
							owner.addBytes(0, -read);
							count += read;
						}
					}
				}
			} finally {
				if(knowSize)
				{
					// Removes whatever was never read, e.g. size 1000 with 600 read adds -400, so
					// the remaining total returns to its earlier value even after a failed
					// download.
					owner.addBytes(0, count-size);
				}
				stream.close();
				out.close();
			}
			
			return lastModified;
		}
		/**
		 * Returns 0 when opening or reading the timestamp throws; the stream is closed in every
		 * case.
		 */
		private static final long fetchTimestamp(Stream stream)
		{
			long texpected = 0;
			//try to know the stream timestamp
			try {
				stream.open(true);
				texpected = stream.getInputStreamTimeStamp();
			} catch(ConnectException e){
				//Do nothing
			} catch(Exception e){//FileNotFoundException, IOException
				//Do nothing
			} finally {
				stream.close();
			}
			return texpected;
		}
	}
	/**
	 * Stops the download worker when the cache object is collected.
	 */
	@Override
	protected final void finalize() throws Throwable
	{
		//Stop the worker
		worker.stop();
		super.finalize();
	}
	
	public final long getNumBytesDownloaded()
	{
		return bytesDownloaded;
	}
	public final long getNumBytesToDownload()
	{
		return bytesToDownload;
	}
	/**
	 * Synchronized because += on a volatile long is not atomic across download threads.
	 */
	private synchronized void addBytes(long downloaded, long toDownload)
	{
		bytesDownloaded += downloaded;
		bytesToDownload += toDownload;
	}
}

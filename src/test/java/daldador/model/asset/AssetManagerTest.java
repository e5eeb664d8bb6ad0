/*
 * Tests AssetManager model loading from a local OBJ file, both directly and through the engine's
 * worker, and through the download Cache from a LocalHttp server. Async loads are started, then
 * get() is called and the worker queue is waited on before results are asserted. The cache test
 * gives the cache a unique name through a system property, so its directory is that name under
 * java.io.tmpdir. It counts HTTP GETs and clears the cache and the stream callback in finally.
 */
package daldador.model.asset;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.engine.BonzaiEngine;
import daldador.engine.Cache;
import daldador.engine.IWorker;
import daldador.engine.WorkerQueue;
import daldador.io.LocalHttp;
import daldador.io.Stream;
import daldador.model.Model;
import daldador.model.reader.ModelReaderSettings;

class AssetManagerTest
{
	/**
	 * A one-triangle OBJ: three vertices and one face using 1-based indices.
	 */
	static final String TRIANGLE = "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n";

	@TempDir
	Path dir;

	static ModelReaderSettings settings(String id, String path)
	{
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(path);
		settings.id = id;
		return settings;
	}

	@Test
	void loadsModelsSynchronouslyAndAsynchronouslyAndWaitsForThem() throws Exception
	{
		// Installs a WorkerQueue only when the engine has none, so the engine-wide worker is
		// reused across tests.
		if(BonzaiEngine.get().getWorker() == null) BonzaiEngine.get().setWorker(new WorkerQueue());
		IWorker worker = BonzaiEngine.get().getWorker();
		String obj = dir.resolve("tri.obj").toString();
		Files.writeString(Path.of(obj), TRIANGLE);
		AssetManager assets = new AssetManager();
		assets.modelLibrary = new ModelLibrary();

		Model model = assets.loadModel(settings("sync", obj));
		assertEquals(1, model.getNumFaces());
		assertFalse(new AsyncModel(model).isFailed());

		AsyncModel async = assets.loadModelAsync(settings("async", obj));
		AsyncModel missing = assets.loadModelAsync(settings("missing", dir.resolve("none.obj").toString()));
		// get on the model whose file doesn't exist returns null.
		assertNull(missing.get());
		async.get();
		// Waiting for the queue to empty before the second get is what makes the face count below
		// reliable.
		worker.waitQueueEmpty();
		assertEquals(1, async.get().getNumFaces());
		// Asking again with the same id returns the same AsyncModel instance rather than starting
		// a new load.
		assertSame(async, assets.loadModelAsync(settings("async", obj)));
		assertTrue(assets.hasAsyncModelLoaded());
		assertTrue(missing.isFailed());
	}

	@Test
	void loadsThroughTheDownloadCacheAndRenewsAStaleCopy() throws Exception
	{
		if(BonzaiEngine.get().getWorker() == null) BonzaiEngine.get().setWorker(new WorkerQueue());
		IWorker worker = BonzaiEngine.get().getWorker();
		AssetManager assets = new AssetManager();
		assets.modelLibrary = new ModelLibrary();
		// nanoTime keeps each run's cache directory apart from earlier runs.
		String cacheName = "daldador-test-cache-" + System.nanoTime();
		System.setProperty(Cache.CACHE_NAME_PROPERTY, cacheName);
		File cacheDir = new File(System.getProperty("java.io.tmpdir"), cacheName);
		try(LocalHttp http = new LocalHttp(Map.of("/web.obj", TRIANGLE.getBytes(UTF_8))))
		{
			// README's order: the stream is made before the Cache class has loaded.
			AsyncModel cached = assets.loadModelAsyncWithCache(settings("web", http.url("/web.obj")));
			cached.get();
			worker.waitQueueEmpty();
			assertEquals(1, cached.get().getNumFaces());
			assertTrue(new File(cacheDir, "web.obj").exists());
			// The reader got the cached file: the model was downloaded once.
			assertEquals(1, http.gets.get());

			// A stream that fails to download is reported missing rather than waited for.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
				for(int i = 0; i < 20; i++)
					assertFalse(new Stream(dir.resolve("missing" + i).toString()).exists());
			});

			Path local = dir.resolve("local.obj");
			Files.writeString(local, TRIANGLE);
			// Two modification times in milliseconds; each pass queues a copy and waits, then
			// checks that the cached file carries the source's time, so the second, newer time
			// must replace the first copy.
			for(long time : new long[] { 1000000000000L, 1500000000000L })
			{
				local.toFile().setLastModified(time);
				Cache.AsyncStream copy = Cache.get().queue(new Stream(local.toString()));
				while(copy.isComputing()) Thread.sleep(5);
				// Copying into the cache leaves the source file in place.
				assertTrue(Files.exists(local));
				assertEquals(time, new File(cacheDir, "local.obj").lastModified());
			}
		}
		finally
		{
			// Runs even when an assertion fails, so other tests in the JVM don't read through this
			// cache or callback.
			Cache.get().clear();
			Stream.setCacheStreamCallback(null);
		}
	}
}

/*
 * Writes a one-joint motion named idle as a JAF file, serves it from LocalHttp and loads it
 * through AssetManager.loadMotionAsyncWithCache. The test calls get(), waits for the worker queue
 * to empty, then checks the animation name, the cached file under java.io.tmpdir, and that the
 * server saw exactly one GET.
 */
package daldador.model.asset;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.animation.Animation;
import daldador.engine.BonzaiEngine;
import daldador.engine.Cache;
import daldador.engine.WorkerQueue;
import daldador.io.LocalHttp;
import daldador.io.Stream;
import daldador.math.Transform;
import daldador.model.Joint;
import daldador.model.JointMotion;
import daldador.model.Motion;
import daldador.model.reader.ReaderSettings;
import daldador.model.writer.WriterSettings;
import daldador.model.writer.be.JafWriter;

/** In a JVM of its own: the Cache class is first loaded here, after the motion's stream is made. */
class MotionCacheTest
{
	@Test
	void aCachedMotionIsDownloadedOnce(@TempDir Path dir) throws Exception
	{
		// A fresh WorkerQueue is installed unconditionally, replacing any worker already on the
		// engine.
		BonzaiEngine.get().setWorker(new WorkerQueue());
		Joint hip = new Joint("hip");
		// A single identity key at time 0 is enough to make a valid motion file.
		hip.keys.insert(0, new Transform());
		Animation animation = new Animation();
		animation.name = "idle";
		WriterSettings out = new WriterSettings();
		out.stream = new Stream(dir.resolve("idle.jaf").toString());
		new JafWriter().write(new Motion(animation, new JointMotion("idle", new Joint[]{hip})), out);
		AssetManager assets = new AssetManager();
		assets.motionLibrary = new MotionLibrary();
		String cacheName = "daldador-test-cache-" + System.nanoTime();
		System.setProperty(Cache.CACHE_NAME_PROPERTY, cacheName);
		try(LocalHttp http = new LocalHttp(Map.of("/idle.jaf", Files.readAllBytes(dir.resolve("idle.jaf")))))
		{
			ReaderSettings settings = new ReaderSettings(new Stream(http.url("/idle.jaf")));
			AsyncMotion cached = assets.loadMotionAsyncWithCache(settings);
			// get() starts the load; waiting on the queue before the next get() lets the
			// assertions see the finished motion.
			cached.get();
			BonzaiEngine.get().getWorker().waitQueueEmpty();
			assertEquals("idle", cached.get().animation.name);
			assertTrue(new File(new File(System.getProperty("java.io.tmpdir"), cacheName), "idle.jaf").exists());
			assertEquals(1, http.gets.get());
		}
		finally
		{
			// Clears the cache even when an assertion above fails.
			Cache.get().clear();
		}
	}
}

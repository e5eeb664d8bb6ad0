/*
 * Keeps shaders keyed by name and loads them into a GL context, counting in pendingCount how many
 * still await a load attempt. A newly added unloaded shader adds one; each load attempt, success
 * or failure, takes one off, and failed shaders are remembered so later passes skip them.
 * Unloading a loaded shader puts it back on the count, and reloadOnContextLost marks every loaded
 * shader pending before loading all again. The map, failed set and counter are concurrent or
 * synchronized structures, so single operations on them can come from several threads.
 */
package daldador.shader;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import daldador.io.log.Log;
import daldador.opengl.IGL;

public class ShaderList implements Iterable<IShader> {
	private final ConcurrentHashMap<String, IShader> shaders;
	private final Set<IShader> failedShaders;
	private final AtomicInteger pendingCount;
	
	public ShaderList() {
		this.shaders = new ConcurrentHashMap<String, IShader>();
		this.failedShaders = Collections.synchronizedSet(new HashSet<IShader>());
		this.pendingCount = new AtomicInteger();
	}
	
	public boolean addShader(final IShader shader) {
		final boolean contains;
		// contains is true only when putIfAbsent found the name free; a second shader with the
		// same name is neither stored nor counted.
		if(contains = shaders.putIfAbsent(shader.getName(), shader) == null) {
			if(!shader.isLoaded()) pendingCount.incrementAndGet();
		}
		return contains;
	}
	
	public boolean addAndLoadShader(final IGL gl, final IShader shader) {
		final boolean contains;
		// Only a newly added shader is loaded; a duplicate name leaves the list unchanged.
		if(contains = addShader(shader)) loadShader(gl, shader);
		return contains;
	}
	
	
	public final boolean hasPendingLoading(final IGL gl) {
		return pendingCount.get() > 0;
	}
		
	public int loadShaders(final IGL gl) {
		return loadShaders(gl, -1);
	}
	/**
	 * maxLoad zero or below means no limit, and only successful loads count, e.g. maxLoad 2 stops
	 * after the second success however many failures came before.
	 */
	public int loadShaders(final IGL gl, final int maxLoad) {
		int nbMaxLoad = 0;
		for(final IShader shader: shaders.values()) {
			if(!loadShader(gl, shader)) continue;
			nbMaxLoad++;
			if(maxLoad>0 && nbMaxLoad>=maxLoad) break;
		}
		return nbMaxLoad;
	}
	/* Return if shader has been loaded or not */
	private final boolean loadShader(final IGL gl, final IShader shader) {
		// Returning false here keeps loaded or failed shaders from being taken off the pending
		// count twice.
		if(shader.isLoaded() || failedShaders.contains(shader)) return false;
		final boolean result;
		if(result = shader.load(gl)) {
			pendingCount.decrementAndGet();
			Log.printf("Shader loaded: %s\n", shader.getName());
		} else {
			Log.printf("Shader fail to load: %s\n", shader.getName());
			failedShaders.add(shader);
			// A failure also leaves the pending count, so the count only tracks shaders that can
			// still be tried.
			pendingCount.decrementAndGet();
		}
		return result;
	}
	
	
	public void unloadShaders(final IGL gl) {
		for(final IShader shader: shaders.values())
			unloadShader(gl, shader);
	}
	
	public void unloadAndRemoveShaders(final IGL gl) {
		// Removing during iteration is allowed because ConcurrentHashMap iterators are weakly
		// consistent and do not throw.
		for(final IShader shader: shaders.values())
			removeAndUnload(gl, shader);
	}
	
	/**
	 * Only empties the map and resets the pending count; no shader is unloaded.
	 */
	public final void onContextLost() {
		shaders.clear();
		pendingCount.set(0);
	}
	
	public boolean removeAndUnload(final IGL gl, final IShader shader) {
		final boolean contains;
		if(contains = shaders.containsValue(shader)) {
			if(shaders.remove(shader.getName()) != shader)
				throw new RuntimeException("ShaderList#106");
			unloadShader(gl, shader);
			// For a loaded shader, unloadShader adds one and this takes it back off, so removal
			// leaves the count unchanged.
			if(!failedShaders.contains(shader)) pendingCount.decrementAndGet();
		}
		return contains;
	}
	
	private void unloadShader(final IGL gl, final IShader shader) {
		if(shader.isLoaded()) {
			shader.unload(gl);
			// An unloaded shader needs loading again, so it rejoins the pending count.
			pendingCount.incrementAndGet();
			Log.printf("Unload shader: %s\n", shader.getName());
		}
	}
	
	
	
	public void reloadOnContextLost(final IGL gl) {
		// Every loaded shader is counted as pending again before the reload.
		for(final IShader shader: shaders.values()) {
			// Unloaded shaders are already counted; failed ones stay in failedShaders and
			// loadShaders skips them.
			if(shader.isLoaded()) pendingCount.incrementAndGet();
			shader.onContextLost();
		}
		loadShaders(gl);
	}
	
	
	public IShader get(final String name) {
		return shaders.get(name);
	}
	public boolean contains(final String name) {
		return shaders.containsKey(name);
	}
	public boolean contains(final IShader shader) {
		return shaders.containsValue(shader);
	}
	
	public int getNumShaders() {
		return shaders.size();
	}
	
	public Iterator<IShader> iterator() {
		return shaders.values().iterator();
	}
}

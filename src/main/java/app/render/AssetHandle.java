/*
 * Holds one asset of type T that is either given up front or produced by a loader Task, and hands
 * it out by three routes: get() may queue the task on an engine worker, getIfLoaded() only polls
 * it, and getSync() runs it on the calling thread when needed. Every store goes through setAsset,
 * which calls the subclass hook notifyLoad when the value changes to a non-null instance. A
 * typical asynchronous use is to call get() once to queue the task, then call it again later to
 * pick up the result once the task reports Ready.
 */
package app.render;

import java.io.IOException;

import daldador.engine.BonzaiEngine;
import daldador.engine.Task;
import daldador.io.ParserUtils;

public abstract class AssetHandle<T> {

    protected final String id;

    public Task<T> loader;

    /**
     * Volatile because getters on one thread read it without locking while setAsset may write it
     * from another.
     */
    protected volatile T asset;

    public AssetHandle(final T instance, final String id) {
        this.id = id;
        loader = null;
        asset = instance;
    }

    public AssetHandle(final String id, final Task<T> loaderInput) {
        this.id = id;
        loader = loaderInput;
    }

    public AssetHandle(final String id) {
        this.id = id;
    }

    public final String getID() {
        return id;
    }

    /**
     * A handle built from a ready instance has no loader, so it is never reported as failed.
     */
    public final boolean isFailed() {
        return loader != null && loader.getState() == Task.TaskState.Failed;
    }

    /**
     * Never queues work: if the task is already Ready its result is copied in, otherwise the
     * current value, possibly null, is returned.
     */
    public final T getIfLoaded() {
        if (asset == null) load(false);
        return asset;
    }

    /**
     * Only queues the task when it is Waiting, so this returns null until a later call finds the
     * task Ready.
     */
    public final T get() {
        if (asset == null) load(true);
        return asset;
    }

    public final T getSync() throws IOException {
        getIfLoaded();
        if (asset == null) {
            // Wait for a running task to finish before processing it synchronously
            if (loader.isComputing()) while (loader.isComputing()) { ParserUtils.yield(); }

            // Rechecked because another thread calling a getter may have stored the result during
            // the wait; otherwise the task is processed right here, and any Throwable it throws
            // reaches the caller as an IOException.
            if (asset == null) {
                try {
                    setAsset(loader.process());
                } catch (Throwable e) {
                    throw ParserUtils.toIOException(e);
                }
            }
        }
        return asset;
    }

    private final void load(final boolean worker) {
        switch (loader.getState()) {
        case Waiting:
            if (worker) {
                if (asset == null) {
                    // The task is reset before it is handed to a worker taken from the engine.
                    loader.reset();
                    BonzaiEngine.get().requestWorker().queue(loader);
                }
            }
            break;
        case Queued:
        case Computing:
        case Failed:
            break;
        case Ready:
            // Picking up a Ready result goes through setAsset so notifyLoad fires for it.
            setAsset(loader.get());
            break;
        default:
            break;
        }
    }

    /**
     * Compares by identity, so storing the same instance twice notifies only once, and clearing to
     * null notifies nothing.
     */
    private void setAsset(final T asset) {
        if (this.asset != asset) {
            this.asset = asset;
            if (asset != null) notifyLoad(asset);
        }
    }

    protected abstract void notifyLoad(T asset);
}

package daldador.model.asset;

import daldador.engine.Task;
import daldador.model.Motion;
import daldador.model.reader.ReaderSettings;
import daldador.model.reader.be.JafReader;

import app.render.AssetHandle;

/**
 * Represents a model motion that can be loaded asynchronously.
 */
public final class AsyncMotion extends AssetHandle<Motion> {

	private final AssetManager assetManager;



	/**
	 * Creates an instance of a model motion which can be asynchronously loaded. 
	 * Use {@link AsyncMotion#get()} to get it, or {@link AsyncMotion#getSync()} to force it synchronous loading.
	 * By default ID is taken out of {@code settings.getId()}.
	 * @param assetManager the asset manager
	 * @param settings the settings used to read the motion
	 */
	public AsyncMotion(AssetManager assetManager, ReaderSettings settings){
		// The ID is fixed at construction, but the settings are only read once the loader task
		// runs.
		super(settings.getId());
		this.assetManager = assetManager;

		this.loader = new Task() {
			@Override
			public final Object process() throws Throwable {
				return new JafReader().read(settings);
			}
		};
	}

	/**
	 * Creates an instance of a model motion which can be asynchronously loaded. 
	 * Use {@link AsyncMotion#get()} to get it, or {@link AsyncMotion#getSync()} to force it synchronous loading.
	 * The reader settings are looked up in the motion library of the asset manager.
	 * @param assetManager the asset manager
	 * @param ID the ID of the motion
	 */
	public AsyncMotion(AssetManager assetManager, String ID) {
		super(ID);
		this.assetManager = assetManager;

		this.loader = new Task() {
			@Override
			public final Object process() throws Throwable {
				// The settings are looked up when the task runs, not at construction. This motion
				// must therefore already be registered in the asset manager's motion library when
				// loading starts.
				ReaderSettings settings = assetManager.motionLibrary.getKey(AsyncMotion.this);
				return new JafReader().read(settings);
			}
		};
	}

	/**
	 * Creates an instance of a model motion which is already loaded (it won't be asynchronously loaded).
	 * @param motion the loaded motion
	 * @param ID the motion ID
	 */
	public AsyncMotion(Motion motion, String ID) {
		super(motion, ID);
		// A preloaded motion has no asset manager, so notifyLoad sends no notification for it.
		assetManager = null;
	}

	/** Creates an instance of a model motion loaded by the given task */
	public AsyncMotion(AssetManager assetManager, String id, Task<Motion> loader) {
		super(id, loader);
		this.assetManager = assetManager;
	}

	@Override
	public final String toString(){
		return "async-model:"+id;
	}

	@Override
	protected final void notifyLoad(Motion motion) {
		// The manager is null only for the preloaded constructor.
		if(assetManager != null) assetManager.notifyMotionLoad(motion);
	}

}

package daldador.model.asset;

import daldador.engine.BonzaiEngine;
import daldador.engine.Task;
import daldador.model.Model;
import daldador.model.reader.ModelReaderSettings;

import app.render.AssetHandle;
import app.render.AssetRegistry;

/**
 * Asynchronously loaded model handle; notifies the asset manager
 * once the model has been loaded.
 */
public final class AsyncModel extends AssetHandle<Model> {

	private final AssetManager assetManager;
	
	public AsyncModel(final AssetManager assetManager, final ModelReaderSettings settings){
		super(settings.getId());
		this.assetManager = assetManager;
		// Reads with the given settings and names the model after the handle id.
		this.loader = new Task<Model>(){
			@Override
			public final Model process()
			throws Throwable {
				Model model = BonzaiEngine.get().read(assetManager, settings);
				model.name = AsyncModel.this.id;
				return model;
			}
		};
	}

	public AsyncModel(final AssetManager assetManager, final String id){
		super(id);
		this.assetManager = assetManager;
		this.loader = new Task<Model>(){
			@Override
			public final Model process()
			throws Throwable {
				//Reader settings are the library key of this model
				ModelReaderSettings settings = (ModelReaderSettings) ((AssetRegistry)
					assetManager.modelLibrary).getKey(AsyncModel.this);
				Model model = BonzaiEngine.get().read(assetManager, settings);
				model.name = id;
				return model;
			}
		};
	}

	/**
	 * Wraps an already loaded model.
	 */
	public AsyncModel(Model model){
		// No manager, so notifyLoad reports nothing for a wrapped model.
		super(model, model.name);
		this.assetManager=null;
	}
	/**
	 * Creates the handle with given model fetch task
	 */
	public AsyncModel(AssetManager assetManager, String id, Task<Model> task) {
		super(id, task);
		this.assetManager = assetManager;
	}

	@Override
	public final String toString() {
		return new StringBuilder("async-model:").append(id).toString();
	}

	@Override
	protected final void notifyLoad(Model model) {
		if( this.assetManager != null )
			this.assetManager.notifyModelLoad(model);
	}
	
}

package daldador.model.asset;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import daldador.engine.BonzaiEngine;
import daldador.engine.Cache;
import daldador.engine.IWorker;
import daldador.engine.Task;
import daldador.engine.TaskQueue;
import daldador.io.Finder;
import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.io.log.Log;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.Motion;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.reader.ReaderSettings;
import daldador.model.util.ModelUtil;
import daldador.opengl.IGL;
import daldador.renderer.RendererPipeline;
import daldador.shader.ShaderList;
import daldador.shader.glsl.ShaderGenerator;
import daldador.texture.Texture;
import daldador.texture.TextureList;
import daldador.texture.TextureParam;
import daldador.util.ConcurrentHashSet;
import daldador.util.FastVector;
import daldador.util.OnLoadListener;

/**
 * <p>Asset manager aggregates/controls loading, caching
 * and unloading of the rendering assets.</p> 
 */
public class AssetManager implements OnLoadListener<Texture> {

	/**
	 * Maintained texture list
	 */
	public TextureList textures;
	private final Finder textureFinder = new Finder();
	/* Flag to queue reading of a model's textures asynchronously
	 * once the model is loaded. */
	private boolean readTextureAsync; 
	private final TaskQueue taskQueue = new TaskQueue();

	/**
	 * Maintained shader list
	 */
	public ShaderList shaders;
	private final Finder shaderFinder = new Finder();
	private ShaderGenerator shaderGenerator;
	private final ShaderGenTask shaderTask = new ShaderGenTask();

	/**
	 * Maintained asset libraries
	 */
	public ModelLibrary modelLibrary;
	public MotionLibrary motionLibrary;
	public TextureLibrary textureLibrary;
	public SplineLibrary splineLibrary;
	/**
	 * Atomic so that increments and the getAndSet reset in the has*Loaded methods lose no counts.
	 */
	private final AtomicInteger modelLoadCount = new AtomicInteger();
	private final AtomicInteger motionLoadCount = new AtomicInteger();
	
	//--- TEXTURE ---

	public final void setReadTextureAsync(boolean on) {
		this.readTextureAsync = on;
	}

	public final boolean isReadTextureAsync() {
		return readTextureAsync;
	}

	//--- SHADER ---

	public final void setShaderGenerator(ShaderGenerator shaderGenerator) {
		// Listens for texture loads only while a generator is set, so each load can requeue shader
		// generation. textures must be non-null here.
		this.shaderGenerator = shaderGenerator;
		if( shaderGenerator != null )
			this.textures.addOnLoadListener(this);
		else this.textures.removeOnLoadListener(this);
	}

	private final boolean hasShaderGenerator() {
		return (shaderGenerator != null);
	}

	//---------------------------
	//--- MODEL LIB
	//---------------------------

	//--- LOAD SYNC ---

	public final Model loadModel(ModelReaderSettings settings)
	throws IOException {
		return loadModelAsync(settings).getSync();
	}

	//--- LOAD ASYNC ---

	public final AsyncModel loadModelAsync(ModelReaderSettings settings){
		// With a library, a handle already stored under this id is reused. A new handle reads its
		// settings back from the library, which is why it is added right away. Without a library,
		// every call makes an independent, uncached handle.
		AsyncModel amodel = null;
		String modelId = settings.getId();
		if( modelLibrary != null ){
			amodel = modelLibrary.get(modelId);
			if( amodel == null ){
				amodel = new AsyncModel(this, modelId);
				modelLibrary.add(settings, amodel);
			}
		}
		else {
			amodel = new AsyncModel(this, settings);
		}
		return amodel;
	}

	/**
	 * <p>Retrieves the existing model, or, queues reading of this model
	 * after its stream has been cached.</p>
	 */
	public final AsyncModel loadModelAsyncWithCache(ModelReaderSettings settings)
	throws IllegalStateException {
		this.checkModelLibrary();
		AsyncModel amodel = null;
		String modelId = settings.getId();
		amodel = modelLibrary.get(modelId);
		if( amodel == null ){
			// The stream is queued in the cache and made a dependency, so reading starts only
			// after the stream is cached.
			Cache.AsyncStream stream = Cache.get().get(settings.stream);
			Cache.get().queue(stream);
			// Made again now that Cache has loaded, so the reader's stream has the cache callback
			// and reads the cached copy.
			settings.stream = new Stream(settings.stream.getPath());
			//-- create model task
			amodel = new AsyncModel(this, settings);
			//-- dependent on stream retrieval/caching
			amodel.loader.addDependency(stream);
			modelLibrary.add(settings, amodel);
		}
		return amodel;
	}

	protected final void notifyModelLoad(Model model) {
		modelLoadCount.incrementAndGet();
		if( this.readTextureAsync ){
			this.readTexturesAsync(model);
		}
		if( this.hasShaderGenerator() ){
			this.generateShadersAsync(model);
		}
	}

	public final boolean hasAsyncModelLoaded(){
		// Reports and clears at once: true once after any number of loads, then false until the
		// next load.
		return (modelLoadCount.getAndSet(0)>0);
	}

	//---------------------------
	//--- MOTION LIB
	//---------------------------

	//--- LOAD SYNC ---

	public final Motion loadMotion(ReaderSettings settings)
	throws IOException {
		return loadMotionAsync(settings).getSync();
	}

	//--- LOAD ASYNC ---

	public final AsyncMotion loadMotionAsync(ReaderSettings settings){
		AsyncMotion amotion = null;
		String motionId = settings.getId();
		if( motionLibrary != null ){
			amotion = motionLibrary.get(motionId);
			if( amotion == null ){
				amotion = new AsyncMotion(this, motionId);
				motionLibrary.add(settings, amotion);
			}
		}
		else {
			amotion = new AsyncMotion(this, settings);
		}
		return amotion;
	}

	/**
	 * <p>Retrieves the existing motion, or, queues reading of this source
	 * after its stream has been cached.</p>
	 * <p>Motion library must be not null in the implementation.</p> 
	 */
	public final AsyncMotion loadMotionAsyncWithCache(ReaderSettings settings)
	throws IllegalStateException {
		if( motionLibrary == null ) throw new IllegalStateException("motionLibrary is null");
		AsyncMotion amotion = null;
		String motionId = settings.getId();
		amotion = motionLibrary.get(motionId);
		if( amotion == null ){
			Cache.AsyncStream stream = Cache.get().get(settings.stream);
			Cache.get().queue(stream);
			// Made again now that Cache has loaded, as for models.
			settings.stream = new Stream(settings.stream.getPath());
			//-- create motion task
			amotion = new AsyncMotion(this, settings);
			//-- dependent on stream retrieval/caching
			amotion.loader.addDependency(stream);
			motionLibrary.add(settings, amotion);
		}
		return amotion;
	}

	protected final void notifyMotionLoad(Motion content) {
		motionLoadCount.incrementAndGet();
	}

	public final boolean hasAsyncMotionLoaded(){
		return (motionLoadCount.getAndSet(0)>0);
	}

	//---------------------------
	//--- TEXTURE LOADING
	//---------------------------

	public final void readAndLoadTextures(IGL gl, Model model) {
		//List all materials
		HashSet<Material> materials = ModelUtil.listMaterials(model, true);
		//Read and load all map textures
		for( Iterator<Material> it=materials.iterator(); it.hasNext(); ){
			Material triggered = it.next();
			for( Map map : triggered.maps ){
				this.textures.readAndLoadTexture(gl, textureFinder, map.texture, null);
			}
		}
	}

	/**
	 * Reads all textures of this model synchronously.
	 */
	public final void readTextures(Model model) {
		//Create textures read/decoding tasks
		FastVector<TextureReadTask> tasks = createTextureTasks(model);
		//Read all pending textures
		for( TextureReadTask task : tasks ){
			// A failing texture is logged and the remaining textures are still read.
			try {
				task.ensureTextureLoaded();
			}
			catch( Throwable exc ){
				Log.printStack(exc);
				continue;
			}
		}
	}

	/**
	 * <p>Asynchronously reads textures of all models within this manager.</p>
	 * <p>Loaded models in {@link #modelLibrary} are iterated to read all materials
	 * then textures used by the materials.</p>
	 */
	public final void readTexturesAsync()
	throws IllegalStateException {
		this.checkModelLibrary();
		HashSet<Material> materials = new HashSet<Material>();
		// Only models already loaded contribute; handles still loading are skipped.
		for( java.util.Map.Entry entry: modelLibrary ){
			AsyncModel amodel = (AsyncModel) entry.getValue();
			Model model = amodel.getIfLoaded();
			if( model != null ){
				//Get all unique materials
				HashSet<Material> mats = ModelUtil.listMaterials(model, true);
				materials.addAll(mats);
			}
		}
		FastVector<TextureReadTask> tasks = createTextureTasksForMaterials(materials);
		queueTextureTasks(tasks);
	}

	/**
	 * Creates reading tasks for all textures within this model.
	 * Tasks are queued for their retrieval and to be decoded.
	 */
	public final void readTexturesAsync(Model model) {
		//Create textures read/decoding tasks
		FastVector<TextureReadTask> tasks = createTextureTasks(model);
		//Read all pending textures
		queueTextureTasks(tasks);
	}

	public final void readTextureAsync(Texture texture) {
		this.readTextureAsync(texture, null);
	}

	public final void readTextureAsync(Texture texture, TextureParam texParam){
		FastVector<TextureReadTask> tasks = new FastVector<TextureReadTask>(1);
		tasks.add(new TextureReadTask(this, texture, texParam));
		queueTextureTasks(tasks);
	}

	private final FastVector<TextureReadTask> createTextureTasks(Model model) {
		HashSet<Material> materials = ModelUtil.listMaterials(model, true);
		return createTextureTasksForMaterials(materials);
	}

	/**
	 * Diffuse maps are listed first so they are queued ahead of other maps. A texture shared by
	 * several maps gets one task, since tasks compare by texture.
	 */
	private final FastVector<TextureReadTask> createTextureTasksForMaterials(HashSet<Material> materials){
		FastVector<TextureReadTask> tasks = new FastVector<TextureReadTask>(materials.size());
		//Read diffuse maps first
		for( Map map : ModelUtil.listDiffuseMaps(materials) ){
			TextureReadTask task = new TextureReadTask(this, map.texture);
			if( !tasks.contains(task) ) tasks.add(task);
		}
		for( Map map : ModelUtil.listExceptDiffuseMaps(materials) ){
			TextureReadTask task = new TextureReadTask(this, map.texture);
			if( !tasks.contains(task) ) tasks.add(task);
		}
		return tasks;
	}

	private final void queueTextureTasks(FastVector<TextureReadTask> tasks){
		if( tasks.isEmpty() ) return;
		//Queue tasks
		final IWorker worker = BonzaiEngine.get().requestWorker();
		for( TextureReadTask task : tasks ){
			this.taskQueue.queue(task, worker);
		}
	}
	
	@Override
	public final void onLoad(Texture texture) {
		// Each loaded model and its nested models requeue only the meshes that use this texture.
		if( this.hasShaderGenerator() ){
			//Force re-gen all mesh shaders using this texture
			if( modelLibrary == null ) return;
			HashSet<Model> models = new HashSet<Model>();
			for( java.util.Map.Entry entry: modelLibrary ){
				AsyncModel amodel = (AsyncModel) entry.getValue();
				Model model = amodel.getIfLoaded();
				if( model != null ){
					FastVector<Model> candidates = ModelUtil.listModels(model);
					models.addAll(candidates);
				}
			}
			for( Model model : models ){
				FastVector<Mesh> meshes = new FastVector<Mesh>();
				for( Mesh mesh : ModelUtil.listMeshes(model, false) ){
					if( ModelUtil.isMeshUsingTexture(model, mesh, texture) ){
						meshes.add(mesh);
					}
				}
				shaderTask.queueMeshes(model, meshes);
			}
		}
	}

	public final void unloadAll(IGL gl) {
		if( textures != null ) textures.unloadTextures(gl);
		if( shaders != null ) shaders.unloadShaders(gl);
	}

	public final void onContextLost(){
		if( textures != null ) textures.onContextLost();
		if( shaders != null ) shaders.onContextLost();
	}

	/**
	 * Re-notifies as if freshly loaded: the load counter increments and async texture reads and
	 * shader generation are queued again.
	 */
	public final void onContextLost(Model model){
		//Clean renderer extensions
		RendererPipeline.onContextLost(model);
		//Notify model load to asset manager
		this.notifyModelLoad(model);
	}

	public final Finder getTextureFinder(){
		return this.textureFinder;
	}

	public final Finder getShaderFinder(){
		return this.shaderFinder;
	}

	//--- HELPERS ---

	private final void checkModelLibrary()
	throws IllegalStateException {
		if( modelLibrary==null ) throw new IllegalStateException("modelLibrary is null");
	}

	/**
	 * Queues shader generation for all meshes of this model
	 * and of its nested models.
	 */
	public final void generateShadersAsync(Model model)
	throws IllegalStateException {
		FastVector<Model> models = ModelUtil.listModels(model);
		//queue for per-mesh async shader generation
		for( Model m : models ){
			shaderTask.queueMeshes(m, ModelUtil.listMeshes(m, false));
		}
	}

	/**
	 * Pending shader generation entry; equality is by mesh identity.
	 */
	static final class ModelMeshKey {
		final Model model;
		final Mesh mesh;
		public ModelMeshKey(Model model, Mesh mesh){
			this.model = model;
			this.mesh = mesh;
		}
		@Override
		public final int hashCode() {
			return mesh.hashCode();
		}
		@Override
		public final boolean equals(Object obj) {
			if( this == obj ) return true;
			if( obj != null && getClass() == obj.getClass() ){
				ModelMeshKey other = (ModelMeshKey) obj;
				if( this.mesh == other.mesh ) return true;
			}
			return false;
		}
	};

	final class ShaderGenTask extends Task {

		private final ConcurrentHashSet<ModelMeshKey> pendingMeshes = new ConcurrentHashSet<ModelMeshKey>();
		private final AtomicBoolean running = new AtomicBoolean();
		private AssetManager manager = AssetManager.this;

		public final void queueMeshes(Model model, Collection<Mesh> meshes){
			for( Iterator<Mesh> it=meshes.iterator(); it.hasNext(); ){
				ModelMeshKey key = new ModelMeshKey(model, it.next());
				this.pendingMeshes.add(key);
			}
			// Not queued again while running; meshes added meanwhile are picked up by the outer
			// loop in generateShaders().
			if( this.pendingMeshes.isEmpty() || !this.running.compareAndSet(false, true) ) return;
			BonzaiEngine.get().requestWorker().queue(this);
		}

		private Boolean generateShaders()
		throws Throwable {
			ShaderGenerator generator = this.manager.shaderGenerator;
			// With no generator, pending meshes stay queued and FALSE is returned.
			if( generator == null ) return Boolean.FALSE;
			// Re-checked because meshes may be added while iterating.
			while( !this.pendingMeshes.isEmpty() ){
				for( Iterator<ModelMeshKey> it=this.pendingMeshes.iterator(); it.hasNext(); ){
					ModelMeshKey key = it.next();
					// Removed before generating, so a mesh whose generation throws is dropped, not
					// retried.
					it.remove();
					try {
						generator.generate(key.model, key.mesh);
					}
					catch( Throwable exc ){
						Log.printStack(exc);
						continue;
					}
				}
			}
			return Boolean.TRUE;
		}

		@Override
		public final void onStateChange(TaskState newState) {
			// Released only once the task has left Computing, so it can be queued again; meshes
			// queued after the last pass are picked up here.
			if( newState != TaskState.Ready && newState != TaskState.Failed ) return;
			this.running.set(false);
			if( this.manager.shaderGenerator != null && !this.pendingMeshes.isEmpty() && this.running.compareAndSet(false, true) )
				BonzaiEngine.get().requestWorker().queue(this);
		}

		@Override
		public final Object process()
		throws Throwable {
			return this.generateShaders();
		}

	};

	/**
	 * Texture reader task
	 */
	@SuppressWarnings("rawtypes")
	static final class TextureReadTask extends Task {

		private final AssetManager manager;
		private final Texture texture;
		private TextureParam param;

		public TextureReadTask(AssetManager manager, Texture texture){
			this(manager, texture, null);
		}

		public TextureReadTask(AssetManager manager, Texture texture, TextureParam param){
			this.manager = manager;
			this.texture = texture;
			this.param = param;
		}

		/**
		 * Equality by texture lets duplicate tasks collapse into one in
		 * createTextureTasksForMaterials().
		 */
		@Override
		public final int hashCode() {
			return this.texture.hashCode();
		}

		@Override
		public final boolean equals(Object obj) {
			if( this == obj ) return true;
			if( obj != null && this.getClass() == obj.getClass() ){
				TextureReadTask other = (TextureReadTask) obj;
				return (this.texture.equals(other.texture));
			} else return false;
		}

		private Boolean readTexture()
		throws Throwable {
			return this.manager.textures.readTexture(this.manager.getTextureFinder(), this.texture, this.param);
		}

		/**
		 * Does nothing if the texture is present. Otherwise waits while this task is computing and
		 * reads only if the texture is still missing; failures surface as IOException.
		 */
		public final void ensureTextureLoaded()
		throws IOException {
			if( this.texture.get() == null ){
				//Wait for concurrent read of this texture
				while( this.isComputing() ){
					ParserUtils.yield();
				}
				if( this.texture.get() == null ){
					//Read texture
					try {
						this.readTexture();
					}
					catch( Throwable exc ){
						throw ParserUtils.toIOException(exc);
					}
				}
			}
		}

		@Override
		public final Object process()
		throws Throwable {
			return this.readTexture();
		}

	};//TextureReadTask

}

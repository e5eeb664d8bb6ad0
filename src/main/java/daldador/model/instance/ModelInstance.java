package daldador.model.instance;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import daldador.animation.KeyFrame;
import daldador.io.log.Log;
import daldador.math.ITransformable;
import daldador.math.Mat4x4;
import daldador.math.Transform;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.model.asset.AsyncModel;
import daldador.opengl.IGLApi;
import daldador.renderer.RenderOptions;
import daldador.renderer.RendererPipeline;
import daldador.renderer.RendererProfile;
import daldador.spline.SplineAnimator;
import daldador.util.OnLoadListener;
import daldador.visibility.IBoundingVolume;
import daldador.visibility.ICullableNode;

/**
 * Wraps a root model whose single child is a duplicate of either a source model or another
 * instance's child. The duplication is deferred until update, isLoaded or getModelSync runs.
 */
public class ModelInstance implements Cloneable, Comparable<ModelInstance>, ITransformable, ICullableNode {
	

	private String instanceName;
	private AsyncModel sourceModel;
	private ModelInstance sourceInstance;
	private final CopyOnWriteArrayList<OnLoadListener<ModelInstance>> loadListeners;
	private final Model model;
	private SplineAnimator animator;
	public RenderOptions renderOptions;

	/**
	 * This is cleared only in attachModel, once a child has actually been attached.
	 */
	private volatile boolean pendingInstantiation; //any thread can set it to true


	public ModelInstance(String instanceName) {
		this.instanceName = instanceName;

		loadListeners = new CopyOnWriteArrayList<OnLoadListener<ModelInstance>>();
		// The root gets its own asset manager just for initialization. Its assets are cleared
		// afterwards until a child's assets are attached.
		model = new Model(new AssetManager());
		model.name = instanceName;
		Transform t = new Transform();
		// A single keyframe holding an identity transform gives initialize and update(0) a
		// transform to work with.
		KeyFrame transforms = new KeyFrame<Transform>(1);
		transforms.insert(0, t);
		model.setTransforms(transforms);
		model.initialize();
		model.update(0);
		model.assets = null;
	}


	/**
	 * Only records the source and clears the other one, so at most one source is set. The model is
	 * duplicated on the next instantiation attempt.
	 */
	public final void instanciate(AsyncModel source){
		sourceInstance = null;
		this.sourceModel = source;
		pendingInstantiation = true;
	}

	public final void instanciate(ModelInstance source) {
		this.sourceInstance = source;
		sourceModel = null;
		pendingInstantiation = true;
	}

	/**
	 * Adds a listener to this instance. Listener will be notified when the instance
	 * is completely instantiated. If the model is already instantiated at the time it is added,
	 * the listener will be notified immediately.
	 * @param listener The listener to notify when this instance is completely loaded.
	 */
	public final void onLoad(OnLoadListener<ModelInstance> listener) {
		// isLoaded may itself finish instantiation and drain the queued listeners. A listener
		// added here is notified on a later call that completes loading.
		if(isLoaded()) listener.onLoad(this);
		else loadListeners.add(listener);
	}

	@Override
	public final String toString(){
		return instanceName+"@"+getModelID();
	}

	@Override
	public final int compareTo(ModelInstance instance) {
		// Ordering uses only the instance name, so two instances with equal names compare as 0.
		return instanceName.compareTo(instance.instanceName);
	}

	public boolean update(long elapsed) {
		ensureInstantiated();

		// The animator replaces the whole root keyframe on every update. An identity transform
		// leaves the keyframe empty.
		if(animator != null) {
			animator.update(elapsed);
			Transform t = new Transform();
			animator.getTransform(t);
			KeyFrame transforms = model.getTransforms();
			transforms.clear();
			if(!t.isIdentity()) transforms.insert(0, t);
			model.setTransforms(transforms);
		}

		// An instance-derived copy has its hierarchy refreshed every update and is updated with
		// zero elapsed time, so its own animation clock never advances.
		if(isCreatedFromInstance()){
			model.onHierarchyChanged();
			elapsed = 0;
		}
		return model.update(elapsed);
	}

	private final void ensureInstantiated() {
		
		// If the source is not ready yet, no child is attached and instantiation stays pending, so
		// every later call clears the children and tries again.
		if(pendingInstantiation){
			model.childs.clear();
			model.assets = null;
			Model instance = null;
			
			if(sourceModel != null){
				Model source = sourceModel.get();
				if(source != null) instance = source.duplicate(true, true, true);
			}else if(sourceInstance != null){
				if(!sourceInstance.model.childs.isEmpty()){
					instance = sourceInstance.model.childs.get(0).duplicate(false, false, false);
				}
			}
			
			if(instance != null) attachModel(instance);
		}
		// Listeners are drained only after instantiation has succeeded.
		notifyLoadListeners();
	}

	private final void ensureInstantiatedSync() {
		if(pendingInstantiation){
			model.childs.clear();
			model.assets = null;
			Model instance = null;
			
			if(sourceModel != null){
				try {
					// This blocks until the model is loaded. On an I/O error the stack is logged
					// and the instance stays pending.
					instance = sourceModel.getSync();
				} catch (IOException e) {
					Log.printStack(e);
				}
				if(instance != null) instance = instance.duplicate(true, true, true);
			}else if(sourceInstance != null){
				// Forces the whole chain of source instances to load first.
				sourceInstance.ensureInstantiatedSync();
				if(sourceInstance.isLoaded()){
					// Child 0 exists here because isLoaded has just checked that the children are
					// not empty.
					instance = sourceInstance.model.childs.get(0).duplicate(false, false, false);
				}
			}

			if(instance != null) attachModel(instance);
		}
		notifyLoadListeners();
	}
	
	private final void attachModel(Model instance) {
		// The root shares the child's assets instead of owning its own.
		model.assets = instance.assets;
		model.addChild(instance);
		model.onAnimationChanged();
		model.onHierarchyChanged();
		model.update(0);
		// The flag is cleared last, so a thread that sees it false also sees the attached and
		// updated hierarchy.
		pendingInstantiation = false;
	}
	
	private final void notifyLoadListeners() {
		if(!pendingInstantiation) {
			// Listeners are removed one at a time, so each is notified once, even if more are
			// added while notification is running.
			while(!loadListeners.isEmpty()) {
				for(OnLoadListener<ModelInstance> listener : loadListeners) {
					if(loadListeners.remove(listener)) listener.onLoad(this);
				}
			}
		}
	}

	public final Model getModel() {
		return model;
	}
	public final Model getModelSync() {
		ensureInstantiatedSync();
		return model;
	}
	
	public final Model getModelIfLoaded(){
		if(isLoaded()) return model;
		return null;
	}

	/**
	 * Checks whether this instance is loaded.
	 * @return {@code true} if this instance has been loaded completely and {@code false} if it
	 * has not been loaded or if loading is still in progress.
	 */
	public final boolean isLoaded() {
		ensureInstantiated();
		// A root with no child counts as not loaded, even when nothing is pending.
		if(pendingInstantiation || model.childs.isEmpty()) return false;
		return true;
	}
	
	public final boolean isLoadingFailed(){
		// Only a direct source model can report failure. Instance-derived copies always return
		// false.
		return sourceModel != null && sourceModel.isFailed();
	}

	/**
	 * Renders the model of this instance and returns the rendering profile.
	 * @param gl the OpenGL API
	 * @return the rendering profile
	 */
	public final RendererProfile render(IGLApi gl) {
		return RendererPipeline.render(gl, model, renderOptions);
	}
	public final void release(IGLApi gl) {
		RendererPipeline.release(gl, model);
	}

	/**
	 * Prepares the model to run on a new OpenGL context.
	 * @see #render(IGLApi)
	 */
	public final void onContextLost() {
		RendererPipeline.onContextLost(model);
	}

	/**
	 * Gets this instance name
	 * @return this instance name
	 */
	public final String getInstanceName() {
		return instanceName;
	}

	/**
	 * Sets this instance name
	 * @param name this instance name
	 */
	public final void setInstanceName(String name) {
		this.instanceName = name;
		// The root model name is kept in step with the instance name.
		model.name = name;
	}

	/**
	 * Checks if this instance was created from another instance.
	 * @return {@code true} if this instance was created from another instance, and {@code false} otherwise
	 */
	public final boolean isCreatedFromInstance() {
		if(sourceInstance != null) return true;
		else return false;
	}

	/**
	 * Checks if this instance was created from the specified instance ID.
	 * @param instanceName the ID of the instance.
	 * @return {@code true} if this instance was created from the instance ID, and {@code false} otherwise
	 */
	public final boolean isCreatedFromInstance(String instanceName) {
		if(sourceInstance != null && sourceInstance.instanceName.equals(instanceName)) return true;
		else return false;
	}

	/**
	 * Gets the source model instance.
	 * @return the source model instance, or {@code null} if this model was not created from a model instance
	 */
	public final ModelInstance getFromInstance() {
		return sourceInstance;
	}

	/**
	 * Checks if this instance was created from a model.
	 * @return {@code true} if this instance was created from a model, and {@code false} otherwise
	 */
	public final boolean isCreatedFromModel() {
		if(sourceModel != null) return true;
		else return false;
	}

	/**
	 * Checks if this instance was created from a specified source model ID.
	 * @param modelID the model ID.
	 * @return {@code true} if this instance was created from the specified source model ID, and {@code false} otherwise
	 */
	public final boolean isCreatedFromModel(String modelID) {
		if(sourceModel != null && sourceModel.getID().equals(modelID)) return true;
		else return false;
	}

	/**
	 * Gets the source model used to create this instance.
	 * @return the source model, or {@code null} if this instance was not created from a model
	 */
	public final AsyncModel getFromModel() {
		return sourceModel;
	}

	/**
	 * Gets the source model ID used to create this instance, following the chain of source instances.
	 * @return the source model ID, or {@code null} if no model is found in the chain of source instances
	 */
	public final String getModelID() {
		AsyncModel source = this.sourceModel;
		ModelInstance instance = this;
		// Follows the chain of source instances up to the first one built from a model. Returns
		// null if the chain ends without one.
		while(source == null){
			instance = instance.sourceInstance;
			if(instance == null) return null;
			source = instance.sourceModel;
		}
		return source.getID();
	}

	/**
	 * Gets the animator for this model.
	 * @return The animator for this model or null if no animator is available
	 */
	public SplineAnimator getAnimator() {
		return animator;
	}

	/**
	 * Sets the animator for this model.
	 * @param animator Animator to set for this model
	 */
	public void setAnimator(SplineAnimator animator) {
		this.animator = animator;
	}

	// Wrapping methods to model :
	public final boolean isRendered() {
		return model.isRendered();
	}
	@Override
	public final boolean isVisible() {
		return model.isVisible();
	}
	public final void setVisible(boolean visible) {
		model.setVisible(visible);
	}
	@Override
	public final boolean isCulled() {
		return model.isCulled();
	}
	@Override
	public final void setCulled(boolean culled) {
		model.setCulled(culled);
	}
	@Override
	public final IBoundingVolume getBoundingVolume(int id) {
		return model.getBoundingVolume(id);
	}
	@Override
	public final Iterable<? extends ICullableNode> getCullableNodes() {
		return model.getCullableNodes();
	}
	@Override
	public final Mat4x4 getMatrix(Mat4x4 outMat) {
		return model.getMatrix(outMat);
	}
	@Override
	public Transform getTransform(Transform out) {
		return model.getTransform(out);
	}
}

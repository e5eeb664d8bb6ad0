package daldador.world;

import java.util.HashSet;
import java.util.Iterator;

import daldador.engine.BonzaiEngine;
import daldador.math.Mat4x4;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.model.asset.AsyncModel;
import daldador.model.instance.ModelInstance;
import daldador.opengl.GLc;
import daldador.opengl.IGLApi;
import daldador.renderer.RenderOptions;
import daldador.renderer.RendererPipeline;
import daldador.renderer.RendererProfile;
import daldador.scene.picking.Picker;
import daldador.util.FastVector;
import daldador.visibility.IBoundingVolume;
import daldador.visibility.ICullableNode;

/**
 * The <code>World</code> class represent the scene loaded in OpenGL.
 * <p>
 * It holds the {@link ModelInstance} placements of models, updates them with {@link #update(long)}
 * and renders them with {@link #render(IGLApi, RenderOptions)}.
 */
public class World implements Cloneable, Comparable<World>, ICullableNode
{
	/**
	 * One options object is reused for every picking render. Its settings are copied from the
	 * caller's options on each call.
	 */
	private final RenderOptions pickingOptions;


	private String worldName; // Name describing the world
    public final AssetManager assets;


    /* Model instances placed in the world */
    private FastVector<ModelInstance> instances;


	/* State options */
	private int stateFlags;
	private static final int State_Visible             = 0x01; // Object is visible
	private static final int State_Culled              = 0x02; // Object has been culled

	/**
	 * These two are set only when the matching state actually flips, not on every setter call.
	 */
	private static final int State_VolumeChanged      = 0x10; // Visibility has changed
	private static final int State_CullFlagsChanged   = 0x20; // A cull flag has changed



    /**
     * Create an empty world.<br>
     * @param assets asset manager used by the world
     */
    public World(AssetManager assets)
    {
    	this.assets = assets;
        instances = new FastVector<ModelInstance>();
        // A new world starts visible and not culled, so it is rendered at once.
        this.stateFlags = State_Visible;
        
        pickingOptions = new RenderOptions();
        pickingOptions.setPicking(true);
    }


    @Override
    public final String toString()
    {
        // Null until setName is called.
        return worldName;
    }

    /**
     * Get the name of the world.
     * @return the name of the world
     */
    public final String getName()
    {
        return worldName;
    }

    /**
     * Set the name of the world.
     * @param worldName name to set
     */
    public final void setName(String worldName)
    {
        this.worldName = worldName;
    }

    /**
     * Compare worlds by name.
     * @param other
     * @return result
     */
    @Override
    public final int compareTo(World other)
    {
        // The name is null until setName, so comparing an unnamed world throws
        // NullPointerException.
        return this.worldName.compareTo(other.worldName);
    }


    /**
     * Calculate a bounding volume for this world.<br>
     * The volume contains all volume requested of every instance.
     * @return the concatenated volume, or null if no instance has one.
     */
    @Override
    public final IBoundingVolume getBoundingVolume(int volumeOptions)
    {
        // Every instance is asked for an axis-aligned volume, even if the caller asked for an
        // oriented one.
        volumeOptions |= IBoundingVolume.BoundingVolumeOptions.BoundingVolume_AxisAligned;
        volumeOptions &= ~IBoundingVolume.BoundingVolumeOptions.BoundingVolume_Oriented;

        /* Combine the volumes to the result */
        IBoundingVolume result = null;
        for(int i=0;i<instances.size();i++)
        {
        	IBoundingVolume volume;
        	if((volume = instances.get(i).getBoundingVolume(volumeOptions)) != null)
        	{
        		// The first volume is cloned because later concatenations write into result.
        		// Without the clone they would grow the object the instance returned.
        		if(result == null)
        			result = volume.clone();
        		else
        			result.concatenate(result, volume);
        	}
        }

        // Null when there are no instances or none of them returns a volume.
        return result;
    }


    /**
     * Calculate the max distinct index when creating picking nameStack for this world.<br>
     * @param numSubNames number of names needed per instance besides the instance itself
     * @return the size needed for the picking name stack.
     */
    public final int getNameStackSize(int numSubNames)
    {
    	/* One name per instance plus its sub names */
        return getNumInstances()*(numSubNames + 1);
    }


	/**
	 * Push an instance without any copy of its datas. You should instanciate it using an AsyncModel or another ModelInstance as seen below.<br>
	 * Can be used with {@link #instanciate(ModelInstance, AsyncModel)} and {@link #instanciate(ModelInstance, ModelInstance)} to instanciate the instance.
	 */
    public final boolean addInstance(ModelInstance instance)
    {
        // Duplicates are not checked, and the instance is not instantiated here.
        return instances.add(instance);
    }

    /**
     * Get the <code>index</code><sup>th</sup> instance of the world.
     * @param index the index of the intance to return.
     * @return the instance if the <code>index</code><sup>th</sup> instance exists, else <b>null</b>.
     */
    public final ModelInstance getInstance(int index)
    {
    	// An out-of-range index gives null instead of an exception.
    	if(index < 0 || index >= instances.size())
    		return null;

        return instances.get(index);
    }

    /**
     * Get the number of instances in the world.
     * @return the number of instances in the current world.
     */
    public final int getNumInstances()
    {
        return instances.size();
    }

    /**
     * Get all the instances in the world.
     * @return instances of the world.
     */
    public final FastVector<ModelInstance> getInstances()
    {
        // This is the live list, not a copy. Removing through its iterator changes the world.
        return instances;
    }

    /**
     * Remove the specify instance and its derived instances.
     * @param instance the instance to remove
     * @return a collection of instances removed.
     */
    public final FastVector<ModelInstance> removeInstances(ModelInstance instance)
    {
    	FastVector<ModelInstance> res = new FastVector<ModelInstance>();

    	// The instance itself is removed first, then its direct derivations. Instances derived
    	// from those derivations stay in the world.
    	if(this.instances.remove(instance))
    		res.add(instance);

    	for(Iterator<ModelInstance> it = this.getInstances().iterator();it.hasNext();)
    	{
    		ModelInstance instanceDerived;
    		// Matched by identity (==), not by equals.
    		if((instanceDerived = it.next()).getFromInstance() == instance)
    		{
    			it.remove();
    			res.add(instanceDerived);
    		}
    	}
    	
    	return res;
    }

    /**
     * Remove all instances in the world.
     * @return all instances removed.
     */
    public final FastVector<ModelInstance> removeInstances()
    {
    	FastVector<ModelInstance> res = new FastVector<ModelInstance>();
    	
    	while(!instances.isEmpty())
    	{
    		// Removing from the front keeps the result in the world's original order.
    		res.add(this.instances.remove(0));
    	}
    	
    	return res;
    }

    /**
     * Remove all instances with the given id.
     * @return all instances removed.
     */
    public final FastVector<ModelInstance> removeInstances(String modelID)
    {
    	FastVector<ModelInstance> res = new FastVector<ModelInstance>();

    	for(Iterator<ModelInstance> it = this.getInstances().iterator();it.hasNext();)
    	{
    		ModelInstance instance;
    		// A null modelID throws here. Instances with a null model ID never match.
    		if(modelID.equals((instance = it.next()).getModelID()))
    		{
    			it.remove();
    			res.add(instance);
    		}
    	}

    	return res;
    }


	/**
	 * Instanciate from an async model.
	 * @param instance instance to instanciate.
	 * @param model model to instanciate from.
	 * @return true if the instance is well created.
	 */
	public final boolean instanciate(ModelInstance instance, AsyncModel model)
    {
    	// Always reports true; failures inside instanciate are not detected here.
    	instance.instanciate(model);
    	instanciateDerived(instance);
    	return true;
    }

	/**
	 * Instanciate instance from another instance already instanciated.
	 * @param instance instance to instanciate.
	 * @param from instance to instanciate from.
	 * @return true if the instance is well created.
	 */
	public final boolean instanciate(ModelInstance instance, ModelInstance from)
    {
		/* Refuse if other instances are already derived from this instance */
		if(getNumInstances(instance) > 0)
			return false;

		/* Instanciate this instance*/
    	instance.instanciate(from);

    	/* Instanciate also all derived instances */
    	instanciateDerived(instance);

    	return true;
    }

    /**
     * The instance must be instantiated before this runs, so derived instances copy its new state.
     * Only direct derivations are refreshed.
     */
    private final void instanciateDerived(ModelInstance instance)
    {
    	/* Instanciate also all derived instances */
    	for(ModelInstance instanceDerived: getInstances())
    	{
    		if(instanceDerived.getFromInstance() == instance)
    		{
    			instanceDerived.instanciate(instance);
    		}
    	}
    }


    /**
     * Despite its name, regexModelID is compared with equals, so it must match a model ID exactly.
     * Null selects every instance.
     */
    public final boolean reloadInstances(String regexModelID)
    {
    	FastVector<ModelInstance> usedInstanceToIgnore = new FastVector<ModelInstance>();
    	FastVector<ModelInstance> instancesToReload = new FastVector<ModelInstance>();

    	/* Find all instances to reload */
    	for(ModelInstance instance: this.getInstances())
    	{
    		if(regexModelID != null &&
    		  !regexModelID.equals(instance.getModelID()))
    			continue;

    		// Instances are split into derived ones and ones built from a model. Model-based ones
    		// are reloaded first so derived ones copy fresh data.
    		if(instance.isCreatedFromInstance())
    			instancesToReload.add(instance);
    		else
    			usedInstanceToIgnore.add(instance);
    	}

    	int errorCount = 0;

    	/* Reload all instances created from a model */
    	for(ModelInstance instance: usedInstanceToIgnore)
    	{
    		AsyncModel asyncModel;
    		// A model missing from the library leaves the instance as it was and is not counted as
    		// an error.
    		if((asyncModel = this.assets.modelLibrary.get(instance.getModelID())) != null)
    		{
    			instance.instanciate(asyncModel);
    		}
    	}

    	/* Reload instances using instances */
    	for(ModelInstance instance: instancesToReload)
    	{
    		boolean instanciated = false;

    		for(ModelInstance instanceUsedInstance: usedInstanceToIgnore)
    		{
    			// A derived instance can only be reloaded from a source chosen in this same pass.
    			// If the ID filter excluded its source, it counts as an error.
    			if(instance.isCreatedFromInstance(instanceUsedInstance.getInstanceName()))
    			{
    				instance.instanciate(instanceUsedInstance);
    				instanciated = true;
    				break;
    			}
    		}

    		if(!instanciated)
    			errorCount++;
    	}

    	// True only if every derived instance found its source.
    	return errorCount == 0 ? true : false;
    }


    /**
     * Update the world before rendering the frame.
     * @param frameTime the time between the last frame
     * @return true if any instance was updated
     */
    public final boolean update(long frameTime)
    {
    	boolean updated = false;

        /* Update explicitly all instances */
        for(int i=0;i<instances.size();i++)
        {
        	// Uses |= rather than ||, so every instance is updated even after one reports a
        	// change.
        	updated |= instances.get(i).update(frameTime);
        }

        return updated;
    }

    /**
     * Render the world
     * @param gl the OpenGL api
     * @param renderOptions options to draw with, or null to use those of each instance
     */
    public final RendererProfile render(IGLApi gl, RenderOptions renderOptions)
    {
    	RendererPipeline rendererPipeline = BonzaiEngine.get().getRendererPipeline();

    	// When not rendered, the pipeline is neither started nor ended; a reset profile is
    	// returned instead.
    	if(this.isRendered())
		{
    		rendererPipeline.start(gl);

			// Picking requires non-null options with the picking flag set.
			final boolean picking = (renderOptions != null && renderOptions.isPicking());
			Picker picker = (renderOptions != null ? renderOptions.getPickingPicker() : null);

	    	if(picking)
			{
				// Only shader use, render mode and volume options are copied; the picking flag
				// stays true.
				pickingOptions.setUseShader(renderOptions.isUseShader());
				pickingOptions.setRenderMode(renderOptions.getRenderMode());
				pickingOptions.setBoundingVolumeOptions(renderOptions.getBoundingVolumeOptions());
			}

			GLc glc = gl.getGL().getGLc();

			for(int i=0;i<instances.size();i++)
			{
				ModelInstance instance;
				Model model = (instance = instances.get(i)).getModel();

				RenderOptions options;
	    		if(picking)
				{
	    			options = pickingOptions;
					// Each instance is drawn in its own colour id so the picker can identify it.
					if(picker != null)
						glc.setColor(picker.getColorId(instance));
				}
				else
				{
					// Null options fall back to each instance's own options.
					options = (renderOptions != null ? renderOptions : instance.renderOptions);
				}

				rendererPipeline.render(model, options);
			}

			// Restores white so drawing after picking is not tinted with the last instance's id.
			if(picking && picker != null)
				glc.setColor(1.0f, 1.0f, 1.0f, 1.0f);

			return rendererPipeline.end();
		}
    	else
    	{
    		RendererProfile profile = rendererPipeline.getProfile();
    		profile.reset();
    		return profile;
    	}
	}

    /**
     * Release the world.<br>
     * Releases the resources of all instances.
     * @param gl
     */
    public final void release(IGLApi gl)
    {
        for(int i=0;i<instances.size();i++)
            instances.get(i).release(gl);
    }

    /**
     * Receive when the context is lost.
     */
    public final void onContextLost()
    {
        for(int i=0;i<instances.size();i++)
            instances.get(i).onContextLost();
    }


    /* Rendered when visible and not culled */
    public final boolean isRendered()
    {
    	// Needs the visible bit set and the culled bit clear: flags 0x01 render, 0x03 and 0x00 do
    	// not.
    	return (stateFlags & (State_Visible | State_Culled)) == State_Visible;
    }

    @Override
    public final boolean isVisible()
    {
    	return ((stateFlags & State_Visible) != 0);
    }

    public final void setVisible(boolean isVisible)
    {
    	// Reads as ((flags & Visible) != 0) != isVisible, so the body runs only on a real change.
    	if((stateFlags & State_Visible) != 0 != isVisible)
    	{
    		if(isVisible)
    			stateFlags |= State_Visible;
    		else
    			stateFlags &= ~State_Visible;

            stateFlags |= State_VolumeChanged;
    	}
    }

    @Override
	public final boolean isCulled()
    {
    	return ((stateFlags & State_Culled) != 0);
    }

    @Override
	public final void setCulled(boolean isCulled)
    {
    	if((stateFlags & State_Culled) != 0 != isCulled)
    	{
    		if(isCulled)
    			stateFlags |= State_Culled;
    		else
    			stateFlags &= ~State_Culled;

            stateFlags |= State_CullFlagsChanged;
    	}
    }


    @Override
	public final Iterable<? extends ICullableNode> getCullableNodes()
    {
    	// Exposes the live instance list to culling.
    	return this.instances;
    }
    @Override
	public final Mat4x4 getMatrix(Mat4x4 m)
    {
    	// Always null; m is not written.
    	return null;
    }


    /**
     * Valid means non-null, non-empty and unused by any instance. The comparison is
     * case-sensitive.
     */
    public boolean isInstanceNameValid(String instanceName)
    {
    	if(instanceName == null) return false;
    	if(instanceName.length() <= 0) return false;

    	for(ModelInstance instance: instances)
    	{
    		if(instance.getInstanceName().equals(instanceName))
    			return false;
    	}

    	return true;
    }

    public final ModelInstance getInstance(String instanceName)
    {
    	for(ModelInstance instance: instances)
    	{
    		// Returns the first match. A null name matches nothing.
    		if(instance.getInstanceName().equals(instanceName))
    			return instance;
    	}

    	return null;
    }

    public final int getNumInstances(String modelID)
    {
    	int count = 0;

    	for(ModelInstance instance: instances)
    	{
    		// A null modelID throws NullPointerException.
    		if(modelID.equals(instance.getModelID()))
    			count++;
    	}

    	return count;
    }

    public final FastVector<ModelInstance> getInstances(String modelID)
    {
    	FastVector<ModelInstance> res = new FastVector<ModelInstance>();

    	for(ModelInstance instance: instances)
    	{
    		if(modelID.equals(instance.getModelID()))
    			res.add(instance);
    	}

    	return res;
    }

    public final int getNumInstances(ModelInstance modelInstance)
    {
    	int count = 0;

    	for(ModelInstance instance: instances)
    	{
    		// An instance derived from itself is not counted here, but getInstances(ModelInstance)
    		// does include it.
    		if(instance != modelInstance && instance.getFromInstance() == modelInstance)
    			count++;
    	}

    	return count;
    }

    public final FastVector<ModelInstance> getInstances(ModelInstance modelInstance)
    {
    	FastVector<ModelInstance> res = new FastVector<ModelInstance>();

    	for(ModelInstance instance: instances)
    	{
    		if(instance.getFromInstance() == modelInstance)
    			res.add(instance);
    	}

    	return res;
    }

    public final HashSet<AsyncModel> getAsyncModelUsed()
    {
    	// A set, so a model shared by many instances appears once.
    	HashSet<AsyncModel> res = new HashSet<AsyncModel>();

    	for(int i=0;i<this.getNumInstances();i++)
    	{
    		AsyncModel asyncModel;
    		if((asyncModel = this.getInstance(i).getFromModel()) != null)
    		{
    			res.add(asyncModel);
    		}
    	}

		return res;
    }
}

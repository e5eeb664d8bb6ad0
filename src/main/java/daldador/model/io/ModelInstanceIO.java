/*
 * Describes one model instance in a form that can be stored: its name, the model ID or other
 * instance it was built from, and an optional transform. create captures these from a live
 * ModelInstance, and instanciate rebuilds a ModelInstance inside a World from them. When both are
 * set, the source-instance name takes priority over the model ID.
 */
package daldador.model.io;

import daldador.io.log.Log;
import daldador.math.Transform;
import daldador.model.asset.AsyncModel;
import daldador.model.instance.ModelInstance;
import daldador.world.World;

public final class ModelInstanceIO
{
	private final String instanceName;
	private String instancedFromModel;
	private String instancedFromInstance;
	private Transform transform;
	
	public ModelInstanceIO(String instanceName)
	{
		super();
		
		this.instanceName = instanceName;
		this.instancedFromModel = null;
		this.instancedFromInstance = null;
		
		this.instancedFromModel = null;
		this.instancedFromInstance = null;
		this.transform = null;
	}
	
	@Override
	public final String toString()
	{
		return instanceName;
	}
	
	public final String getInstanceName()
	{
		return instanceName;
	}
	
	public final void setInstancedFromModel(String modelName)
	{
		this.instancedFromModel = modelName;
	}
	
	public final String getInstancedFromModel()
	{
		return instancedFromModel;
	}
	
	public final void setInstancedFromInstance(String instanceName)
	{
		this.instancedFromInstance = instanceName;
	}
	
	public final String getInstancedFromInstance()
	{
		return instancedFromInstance;
	}
	
	public final void setTransform(Transform transform)
	{
		this.transform = transform;
	}
	
	public final Transform getTransform()
	{
		return transform;
	}
	
	
	protected static ModelInstanceIO create(ModelInstance modelInstance)
	{
		ModelInstanceIO instance = new ModelInstanceIO(modelInstance.getInstanceName());
		// Only one source is recorded; if the instance reports neither origin, both fields stay
		// null.
		if(modelInstance.isCreatedFromModel()) instance.instancedFromModel = modelInstance.getFromModel().getID();
		else if(modelInstance.isCreatedFromInstance()) instance.instancedFromInstance = modelInstance.getFromInstance().getInstanceName();
		instance.transform = modelInstance.getTransform(new Transform());
		return instance;
	}
	
	public final ModelInstance instanciate(World world)
	{
		ModelInstance modelInstance = new ModelInstance(instanceName);
		
		// The source instance must already be returned by world.getInstance. WorldIO.load adds
		// instances in list order, so a derived instance should come after its source in that
		// list.
		if(instancedFromInstance != null)
		{
			ModelInstance instance = world.getInstance(instancedFromInstance);
			if(instance == null)
			{
				Log.printf("Instance not found: %s\n", instancedFromInstance);
				return null;
			}
			modelInstance.instanciate(instance);
		}
		else
		{
			// This branch runs whenever no source instance is named, so a null model ID is passed
			// to the library lookup as it is.
			AsyncModel model = world.assets.modelLibrary.get(instancedFromModel);
			if(model == null)
			{
				Log.printf("Model not found: %s\n", instancedFromModel);
				return null;
			}
			modelInstance.instanciate(model);
		}
		// A null transform leaves the model as instanciate produced it.
		if(transform != null) modelInstance.getModel().transform(transform);
		
		return modelInstance;
	}
}

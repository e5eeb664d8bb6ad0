/*
 * Describes one world as a name, its model instance descriptions and the names of linked model,
 * texture and spline libraries. load turns it into a live World by instantiating each description
 * in list order and then updating the world once.
 */
package daldador.model.io;

import daldador.model.asset.AssetManager;
import daldador.model.instance.ModelInstance;
import daldador.util.FastVector;
import daldador.world.World;

public final class WorldIO
{
	public String name;
	
	public final FastVector<ModelInstanceIO> modelInstances = new FastVector<ModelInstanceIO>();
	public final FastVector<String> modelLibraries = new FastVector<String>();
	public final FastVector<String> textureLibraries = new FastVector<String>();
	public final FastVector<String> splineLibraries = new FastVector<String>();
	
	@Override
	public final String toString()
	{
		return name;
	}
	
	public final String getName()
	{
		return name;
	}
	
	public final void setName(String name)
	{
		this.name = name;
	}
	
	public final FastVector<ModelInstanceIO> getModelInstances()
	{
		return modelInstances;
	}
	
	public final ModelInstanceIO getModelInstance(String instanceName)
	{
		for(ModelInstanceIO instanceLoader : getModelInstances())
		{
			if(instanceLoader.getInstanceName().equals(instanceName)) return instanceLoader;
		}
		return null;
	}
	
	public final FastVector<String> getModelLibraries()
	{
		return modelLibraries;
	}
	
	public final FastVector<String> getTextureLibraries()
	{
		return textureLibraries;
	}
	
	public final FastVector<String> getSplineLibraries()
	{
		return splineLibraries;
	}
	
	
	public final void link(ModelLibraryIO modelLibIO)
	{
		// Only the library's name is stored, and nothing stops the same name being linked twice.
		modelLibraries.add(modelLibIO.getName());
	}
	
	public final void link(TextureLibraryIO textureLibIO)
	{
		textureLibraries.add(textureLibIO.getName());
	}
	
	public final void link(SplineLibraryIO splineLibIO)
	{
		splineLibraries.add(splineLibIO.getName());
	}
	
	
	/**
	 * Models and source instances must already be reachable through the assets and the world; the
	 * linked library names are not read here.
	 */
	public final World load(AssetManager assets)
	{
		World world = new World(assets);
		world.setName(name);
		for(ModelInstanceIO instanceLoader : modelInstances)
		{
			ModelInstance instance = instanceLoader.instanciate(world);
			// Instances that fail to resolve come back null and are left out, and the world is
			// still returned.
			if(instance != null) world.addInstance(instance);
		}
		
		// Update world states
		world.update(0L);
		
		return world;
	}
	
}

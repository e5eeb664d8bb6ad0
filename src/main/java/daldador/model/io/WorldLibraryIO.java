/*
 * Holds a list of world descriptions and moves it to and from tag files. read lets
 * WorldLibraryParser build the worlds and copies them into a new library, and write passes the
 * list to TagW. create turns a live World into a single WorldIO description.
 */
package daldador.model.io;

import java.io.IOException;
import java.io.OutputStream;

import daldador.io.JsonTagParser;
import daldador.io.Stream;
import daldador.io.XmlTagParser;
import daldador.model.instance.ModelInstance;
import daldador.util.FastVector;
import daldador.world.World;
import app.render.WorldLibraryParser;

public class WorldLibraryIO
{
	public static final String XML_EXT = "world.xml";
	public static final String JSON_EXT = "world.json";
	
	private final FastVector<WorldIO> worlds = new FastVector<WorldIO>();
	
	public WorldLibraryIO()
	{
		super();
	}
	
	public final void addWorld(WorldIO world)
	{
		worlds.add(world);
	}
	
	public final FastVector<WorldIO> getWorlds()
	{
		return worlds;
	}
	
	public final WorldIO find(String worldName)
	{
		for(WorldIO world : getWorlds())
		{
			// The first world with a matching name wins; null if none match.
			if(world.name.equals(worldName)) return world;
		}
		return null;
	}
	
	
	public static final WorldLibraryIO read(Stream stream) throws IOException
	{
		WorldLibraryParser loader = new WorldLibraryParser();
		try
		{
			// ".world.json" in any letter case selects JSON and anything else XML; the stream is
			// closed even if parsing throws.
			if(stream.getPath().toLowerCase().endsWith("." + JSON_EXT)) JsonTagParser.parse(loader, stream.open());
			else XmlTagParser.parse(loader, stream.open());
		}
		finally
		{
			stream.close();
		}
		
		WorldLibraryIO worldLibIO = new WorldLibraryIO();
		worldLibIO.worlds.addAll(loader.getWorlds());
		
		return worldLibIO;
	}
	
	public final void write(OutputStream os, String ext) throws IOException
	{
		boolean xml;
		// The extension must match one of the two constants exactly, case included; anything else
		// throws IllegalArgumentException.
		if(XML_EXT.equals(ext)) xml = true;
		else if(JSON_EXT.equals(ext)) xml = false;
		else throw new IllegalArgumentException("Bad format: " + ext);
		
		TagW.writeWorldLibrary(os, xml, this);
	}
	
	
	public static WorldIO create(World world)
	{
		// Only the name and the instances are captured; the library name lists stay empty, and the
		// result is not added to any library.
		WorldIO worldIO = new WorldIO();
		worldIO.name = world.getName();
		for(ModelInstance modelInstance : world.getInstances())
		{
			worldIO.modelInstances.add(ModelInstanceIO.create(modelInstance));
		}
		return worldIO;
	}
	
	
	public static enum WorldTag
	{
		worlds,
			world,
			model_library,
			spline_library,
			texture_library,
			instance,
				model,
					transform,
						pos,
						rot,
						scl,
					animation,
	
;
		
		public static WorldTag find(String str)
		{
			try
			{
				return valueOf(str);
			}
			catch(Throwable t)
			{
				return null;
			}
		}
	}
	
}

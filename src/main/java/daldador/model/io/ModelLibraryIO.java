/*
 * Describes a model library as a list of reader settings, one per model, and moves it between tag
 * files and the asset manager. read parses a file with ModelLibraryParser and write serializes
 * through TagW. load registers an AsyncModel for each settings entry, and create rebuilds the list
 * from a live ModelLibrary. streamToFormat recovers the two-part extension that write expects, and
 * the nested enums map attribute and tag names.
 */
package daldador.model.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import daldador.io.JsonTagParser;
import daldador.io.Stream;
import daldador.io.XmlTagParser;
import daldador.model.asset.AssetManager;
import daldador.model.asset.AsyncModel;
import daldador.model.asset.ModelLibrary;
import daldador.model.reader.ModelReaderSettings;
import daldador.util.FastVector;
import app.render.ModelLibraryParser;

public class ModelLibraryIO
{
	public static final String XML_EXT = "model.xml";
	public static final String JSON_EXT = "model.json";
	
	private String name;
	private final FastVector<ModelReaderSettings> models = new FastVector<ModelReaderSettings>();
	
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
	
	public final FastVector<ModelReaderSettings> getModels()
	{
		return models;
	}
	
	public final void addModel(ModelReaderSettings readerSettings)
	{
		models.add(readerSettings);
	}
	
	public ModelReaderSettings find(String modelID)
	{
		for(ModelReaderSettings reader : getModels())
		{
			// Because the comparison is modelID.equals(...), settings with a null ID never match.
			if(modelID.equals(reader.getId())) return reader;
		}
		return null;
	}
	
	public final void load(AssetManager assets)
	{
		// There is no duplicate check here: every settings entry adds a new AsyncModel keyed by
		// that settings object.
		for(ModelReaderSettings readerSettings : getModels())
		{
			AsyncModel model = new AsyncModel(assets, readerSettings.getId());
			assets.modelLibrary.add(readerSettings, model);
		}
	}
	
	
	public static ModelLibraryIO read(Stream stream) throws IOException
	{
		ModelLibraryParser loader = new ModelLibraryParser();
		try
		{
			// A case-insensitive ".model.json" suffix selects JSON and anything else XML; the
			// stream is closed in every case.
			if(stream.getPath().toLowerCase().endsWith("." + JSON_EXT)) JsonTagParser.parse(loader, stream.open());
			else XmlTagParser.parse(loader, stream.open());
		}
		finally
		{
			stream.close();
		}
		return loader.getModelLibrary();
	}
	
	public void write(OutputStream os, String ext) throws IOException
	{
		boolean xml;
		if(XML_EXT.equals(ext)) xml = true;
		else if(JSON_EXT.equals(ext)) xml = false;
		else throw new IllegalArgumentException("Bad format: " + ext);
		
		TagW.writeModelLibrary(os, xml, this);
	}
	
	
	public static ModelLibraryIO create(ModelLibrary modelLibrary)
	{
		ModelLibraryIO modelLibIO = new ModelLibraryIO();
		for(Map.Entry<ModelReaderSettings, AsyncModel> modelEntry : modelLibrary)
		{
			ModelReaderSettings reader = modelEntry.getKey();
			// Writes the model's ID into the settings object taken from the library itself, so the
			// live key is updated as well as the entry added here.
			reader.id = modelEntry.getValue().getID();
			modelLibIO.getModels().add(reader);
		}
		return modelLibIO;
	}
	
	
	public static final String streamToFormat(Stream stream)
	{
		final String streamName = stream.getName();
		// Example: "city.model.xml" gives withoutLast "city.model", withoutEnd "city" and the
		// result "model.xml". A name with fewer than two dots makes lastIndexOf return -1, and
		// substring then throws.
		final String withoutLast = streamName.substring(0, streamName.lastIndexOf("."));
		final String withoutEnd = withoutLast.substring(0, withoutLast.lastIndexOf("."));
		return streamName.substring(withoutEnd.length() + 1);
	}
	
	
	public static enum Attrib
	{
		type,
		from,
		name,
		value,
		time,
		index,
		param,
		id,
				;
		
		public static Attrib findAttrib(String str)
		{
			try
			{
				// Unknown or null names return null.
				return valueOf(str);
			}
			catch(Throwable t)
			{
				return null;
			}
		}
		
	}
	
	public static enum ModelTag
	{
		model_library,
			model,
			modelStream,
				modelId,
				modelFormatExt,
				weaponStream,
				animated,
				animationStream,
				textureStream,
				character,
					qualityName,
					skinName,
					heightmap,
					height,
					gridWidth,
					gridDepth,
				scale,
				optimizerParam,
					lighting,
						lightingSmoothAngle,
					octree,
						maxSubdivisions,
						maxFaces,
						minVolume,
					optimize,
					addPathInTextureFinder,
					prependTexturePath,
					useDiffuseAlpha,
						forceAlphaTest,
				;
		
		public static ModelTag find(String str)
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

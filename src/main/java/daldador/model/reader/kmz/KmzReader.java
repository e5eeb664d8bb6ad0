/*
 * Reads a KMZ archive by passing its embedded COLLADA file, models/model.dae, to ColladaReader,
 * addressed through a zip: path built from the archive's path.
 */
package daldador.model.reader.kmz;

import java.io.IOException;

import daldador.io.Stream;
import daldador.model.Model;
import daldador.model.reader.IModelReader;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.reader.dae.ColladaReader;

/**
 * A KMZ model reader.
 */
public final class KmzReader implements IModelReader
{
	/** Constructor. */
	public KmzReader()
	{
	}

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException
	{
		Stream stream = settings.stream;

		String pathPrefix = "zip:" + stream.getPath() + "!/";
		model.name = settings.getId();

		// Read the COLLADA model.
		Stream collada = new Stream(pathPrefix + "models/model.dae");
		// A clone is changed so the caller's settings stay as they were; textures are looked up
		// under the archive's images folder and the archive path is not added to the texture
		// finder.
		ModelReaderSettings colladaSettings = settings.clone();
		colladaSettings.stream = collada;
		colladaSettings.addPathInTextureFinder = false;
		colladaSettings.prependTexturePath = pathPrefix + "images";
		IModelReader reader = new ColladaReader();
		reader.read(model, colladaSettings);
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings)
	{
		return settings.getFormatExtension().toUpperCase().endsWith("KMZ");
	}
}

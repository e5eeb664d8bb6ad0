/*
 * Parses a COLLADA file by streaming its XML tags into a ColladaModelReader tied to the model's
 * assets. The collected data is then copied into the model and post-processed. The stream is
 * closed in a finally block before applyModel runs.
 */
package daldador.model.reader.dae;

import java.io.IOException;
import java.io.InputStream;

import daldador.io.Stream;
import daldador.io.XmlTagParser;
import daldador.model.Model;
import daldador.model.reader.IModelReader;
import daldador.model.reader.ModelReaderSettings;

import app.render.ColladaModelReader;

public final class ColladaReader implements IModelReader
{
	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException
	{
		Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		
		ColladaModelReader reader = new ColladaModelReader(settings, model.assets);
		InputStream is = stream.open();
		settings.fireStreamAccess_(stream);
		
		try
		{
			XmlTagParser.parse(reader, is);
		}
		finally
		{
			stream.close();
		}
		
		reader.applyModel(model);
		settings.postProcess(model);
	}
	
	@Override
	public final boolean isSupported(ModelReaderSettings settings)
	{
		// The suffix match ignores the case of the extension.
		return settings.getFormatExtension().toUpperCase().endsWith("DAE");
	}
}

/*
 * Reads an LWO object file: the stream is opened as a chunk reader, the FORM header and its
 * four-byte format version are checked, and for LWO2 the loader parses the chunks and builds them
 * into the model, optionally with animation channels from a separate scene stream. The chunk
 * reader is closed in the finally block whether or not reading fails. settings.postProcess runs
 * only when reading ends without an exception.
 */
package daldador.model.reader.lwo;

import java.io.IOException;

import daldador.io.Stream;
import daldador.model.Model;
import daldador.model.reader.IModelReader;
import daldador.model.reader.ModelReaderSettings;
import app.render.ChunkReader;
import app.render.LwoLoader;
import app.render.LwoModelLoader;
import app.render.LwoTypes;
import app.render.LwsSceneReader;
import app.render.SceneAnim;

/**
 * A LWO model reader.
 */
public final class LwoReader implements IModelReader
{
	protected static final boolean DEBUG = false;

	/** Constructor. */
	public LwoReader()
	{
	}

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException
	{
		Stream stream = settings.stream;

		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());

		LwoLoader loader = new LwoLoader();
		loader.reader = new ChunkReader(stream);
		try
		{
			loader.reader.open();
			settings.fireStreamAccess_(stream);
			loader.name = settings.stream.getName();

			/*
			 * Read the FORM chunk.
			 */

			ChunkReader.ChunkHeader head = loader.reader.readChunkHeader();

			// Chunk identifier.
			LwoTypes.FormTag formTag;
			try
			{
				// An unknown chunk identifier makes valueOf throw, which is reported as an
				// IOException.
				formTag = LwoTypes.FormTag.valueOf(head.id);
			}
			catch(Throwable t)
			{
				throw new IOException("Unable to read FORM chunk.");
			}
			if(formTag != LwoTypes.FormTag.FORM) throw new RuntimeException();

			// Format version.
			byte[] versionData = new byte[4];
			loader.reader.readBytes(head, versionData);
			LwoTypes.FormVersion version;
			try
			{
				// The four version bytes become an enum name using the platform charset; any name
				// not in FormVersion is reported as unsupported.
				version = LwoTypes.FormVersion.valueOf(new String(versionData));
			}
			catch(Throwable t)
			{
				throw new IOException("LWO format not supported: "
						+ new String(versionData));
			}

			// Read the LWO model structure into these objects.
			switch(version)
			{
			case LWO2:
				LwoModelLoader modelLoader = loader.read(head);

				// The animation data that is optionally read from the LWS file.
				SceneAnim.ChannelSet channels = null;

				// Read the associated scene file for animation data.
				if(settings.animated && settings.animationStream != null)
				{
					Stream sceneStream = settings.animationStream;
					channels = new LwsSceneReader().readScene(sceneStream, settings);
				}

				// Copy the model structure into the Scene objects.
				modelLoader.build(channels, model, settings);

				break;

			default:
			{
			}
			}

		}
		finally
		{
			// Clearing the loader's fields after closing drops its references to the stream.
			loader.reader.close();
			loader.reader = null;
			loader.name = null;
		}

		settings.postProcess(model);
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings)
	{
		return settings.getFormatExtension().toUpperCase().endsWith("LWO");
	}
}

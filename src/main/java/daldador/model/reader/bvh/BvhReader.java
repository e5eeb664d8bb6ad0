/*
 * Reads a BVH model by tokenizing the stream and tracking brace depth, so that only ROOT and
 * MOTION tokens found outside any braces are passed to a BvhLoader. The loader then builds the
 * model, and the settings' post-processing runs last. The tokenizer is closed in a finally block
 * before buildModel, so a failed parse still releases the stream.
 */
package daldador.model.reader.bvh;

import java.io.IOException;

import daldador.io.Stream;
import daldador.model.Model;
import daldador.model.reader.FileTokenizer;
import daldador.model.reader.IModelReader;
import daldador.model.reader.ModelReaderSettings;

import app.render.BvhLoader;

public class BvhReader implements IModelReader
{
	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException
	{
		Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		
		FileTokenizer tokenizer = new FileTokenizer(stream);
		tokenizer.open();
		settings.fireStreamAccess_(stream);
		
		BvhLoader loader = new BvhLoader();
		try
		{
			FileTokenizer t = tokenizer;
			BvhLoader bvhLoader = loader;
			int bracketsCount = 0;
			while (t.hasMoreTokens())
			{
				String token = t.nextString();
				if(token.equals("#"))
				{
					t.ignoreLine();
				}
				else if(token.equals("{"))
				{
					bracketsCount++;
				}
				else if(token.equals("}"))
				{
					// The count is decremented before the test, so a stray closing brace at depth
					// zero makes it -1 and aborts the read.
					if(--bracketsCount < 0)
					{
						throw new IOException("Non closing bracket");
					}
				}
				else
				{
					if(bracketsCount == 0)
					{
						if("ROOT".equals(token))
						{
							bvhLoader.parseJoint(t, null, t.nextString(), false);
						}
						else if("MOTION".equals(token))
						{
							bvhLoader.readMotion(t);
						}
					}
				}
			}
		}
		finally
		{
			tokenizer.close();
		}
		
		loader.buildModel(model, settings);
		settings.postProcess(model);
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings)
	{
		// Upper-casing the extension makes the suffix match ignore case, so both bvh and BVH are
		// accepted.
		return settings.getFormatExtension().toUpperCase().endsWith("BVH");
	}
}

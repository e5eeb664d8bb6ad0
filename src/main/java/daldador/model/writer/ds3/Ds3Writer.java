/*
 * Exports a model through Writer3ds. It runs the settings' pre-texture hook, starts texture
 * writing, runs the post-texture hook, writes the model, and then blocks until texture writing
 * finishes.
 */
package daldador.model.writer.ds3;

import java.io.IOException;

import daldador.model.Model;
import daldador.model.writer.IModelWriter;
import daldador.model.writer.ModelWriterSettings;
import daldador.model.writer.TextureWriter;

import app.render.Writer3ds;

public class Ds3Writer implements IModelWriter
{
	@Override
	public void write(Model model, ModelWriterSettings settings) throws IOException
	{
		settings.preProcessBeforeTexture(model);
		TextureWriter textureWriters = TextureWriter.create(settings, model, true, 12);
		settings.preProcessAfterTexture(model);
		
		Writer3ds writer = new Writer3ds();
		writer.write(model, settings);
		
		// Wait textures are written
		textureWriters.waitAsync();
	}
}

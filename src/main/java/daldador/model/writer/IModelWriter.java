/*
 * Contract for writers that save a Model according to ModelWriterSettings.
 */
package daldador.model.writer;

import java.io.IOException;

import daldador.model.Model;

public interface IModelWriter
{
	public void write(final Model model, final ModelWriterSettings settings) throws IOException;
}

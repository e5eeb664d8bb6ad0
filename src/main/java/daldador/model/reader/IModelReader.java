/*
 * Contract for format readers: check whether the given settings are supported, then fill a Model
 * from them.
 */
package daldador.model.reader;

import java.io.IOException;

import daldador.model.Model;

public interface IModelReader {
	boolean isSupported(ModelReaderSettings settings);
	void read(Model model, ModelReaderSettings settings) throws IOException;
}

/*
 * Reads an X3D XML stream by feeding it through XmlTagParser into an X3dModelParser, which
 * collects the scene. The collected scene is built into the model only after the stream is closed,
 * and postProcess runs last.
 */
package daldador.model.reader.x3d;

import java.io.IOException;
import java.io.InputStream;

import daldador.io.Stream;
import daldador.io.XmlTagParser;
import daldador.model.Model;
import daldador.model.reader.IModelReader;
import daldador.model.reader.ModelReaderSettings;

import app.render.X3dModelParser;

/**
 * X3D XML 3D model file reader.
 */
public final class X3dReader implements IModelReader{
	public X3dReader(){
	}

	public final boolean isSupported(ModelReaderSettings settings){
		// Upper-casing makes the suffix test ignore case.
		String formatExtension = settings.getFormatExtension().toUpperCase();
		return formatExtension.endsWith("X3D");
	}

	public final void read(Model model, ModelReaderSettings settings)
			throws IOException{

		Stream file = settings.stream;

		model.name = settings.getId();

		settings.registerPath(model.assets, file.getLocation());

		X3dModelParser parser = new X3dModelParser(settings, model.assets);

		InputStream input = file.open();

		settings.fireStreamAccess_(file);

		// The stream is closed even if parsing throws; in that case build and postProcess are
		// skipped.
		try{
			XmlTagParser.parse(parser, input);
		}finally{
			file.close();
		}

		parser.build(model);

		settings.postProcess(model);
	}

}

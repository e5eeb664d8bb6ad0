/*
 * Reads a 3DS binary file through a little-endian reader into the model, and keeps the lights and
 * cameras the loader found so they can be fetched later. Before post-processing, it can reorient
 * animated models. getLights and getCameras return null until read has run, and afterwards hold
 * only the results of the latest read.
 */
package daldador.model.reader.ds3;

import java.io.IOException;

import daldador.engine.BonzaiEngine;
import daldador.io.Stream;
import daldador.light.Light;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.Model;
import daldador.model.reader.IModelReader;
import daldador.model.reader.ModelReaderSettings;

import app.render.LittleEndianReader;
import app.render.Max3dsModelReader;

public final class Ds3Reader implements IModelReader
{
	protected Light[] lights;
	protected Transform[] cameras;
	
	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException
	{
		Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		
		LittleEndianReader reader = new LittleEndianReader(stream);
		reader.open();
		settings.fireStreamAccess_(stream);
		
		Max3dsModelReader loader = new Max3dsModelReader(settings);
		try
		{
			loader.read(reader, model);
		}
		finally
		{
			reader.close();
		}
		
		// Each read copies the loader's lists into newly sized arrays, which replace the results
		// of any earlier read.
		lights = new Light[loader.lights.size()];
		loader.lights.toArray(lights);
		cameras = new Transform[loader.cameras.size()];
		loader.cameras.toArray(cameras);
		
		// Rotate -90 degrees around X to swap the up axis
		if(settings.animated && BonzaiEngine.get().isReader3dsSwapPosition())
		{
			// The rotation applies only when the settings request animation and the engine option
			// is enabled; other models keep the axes stored in the file.
			Transform tr = new Transform();
			tr.setRotation(new Quat().setAxisAngle(Vec3.axisX, -(float)Math.PI/2));
			model.transform(tr);
		}
		
		settings.postProcess(model);
	}
	
	public final Light[] getLights()
	{
		return lights;
	}
	
	public final Transform[] getCameras()
	{
		return cameras;
	}
	
	@Override
	public final boolean isSupported(ModelReaderSettings settings)
	{
		return settings.getFormatExtension().toUpperCase().endsWith("3DS");
	}
}

/*
 * Builds reader settings from a file path and an AssetManager holding a TextureList, then loads
 * through AssetManager.loadModel. Each read makes a fresh AssetManager, so nothing loaded is
 * shared between reads.
 */
package daldador.model.reader;

import java.nio.file.Path;

import daldador.io.Stream;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.texture.TextureList;
import daldador.texture.TextureLoader;

/** Test helper: reads a model file as an application does, through AssetManager.loadModel and the engine's reader registry. */
public final class ModelFiles
{
	public static ModelReaderSettings settings(Path file)
	{
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(file.toString());
		return settings;
	}

	public static AssetManager assets()
	{
		AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		return assets;
	}

	public static Model read(ModelReaderSettings settings) throws Exception
	{
		return assets().loadModel(settings);
	}

	public static Model read(Path file) throws Exception
	{
		return read(settings(file));
	}
}

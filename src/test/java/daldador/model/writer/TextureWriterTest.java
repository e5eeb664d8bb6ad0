/*
 * Drives TextureWriter over models whose material maps name images in an input folder, then reads
 * back what it writes to the output folder beside the model stream. One test folds an opacity mask
 * into the diffuse alpha, resizes to 2x2, converts to tga and gets no file for an unreadable
 * image. Another packs six cube faces into one dds, and the third enlarges a 3x3 image to a power
 * of two. Each test adds the input folder to the texture finder before it creates maps, because
 * the maps take their texture by file name from the model's texture list.
 */
package daldador.model.writer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.io.Stream;
import daldador.math.Size;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.model.material.Map;
import daldador.model.material.Map.MapType;
import daldador.model.material.Material;
import daldador.texture.ITexture;
import daldador.texture.TextureIO;
import daldador.texture.TextureList;
import daldador.texture.TextureLoader;
import daldador.texture.TextureWriterParam;
import daldador.texture.format.TextureByte;

class TextureWriterTest
{
	@TempDir
	Path dir;

	/**
	 * The map's texture is taken by file name from the model's texture list, so the folder must
	 * already be known to the texture finder.
	 */
	private Map map(Model model, MapType type, String name)
	{
		Map map = new Map();
		map.type = type;
		map.texture = model.assets.textures.getTexture(name);
		return map;
	}

	@Test
	void exportsAModelsTexturesWithTheWriterOptions() throws Exception
	{
		Path in = Files.createDirectory(dir.resolve("in")), out = Files.createDirectory(dir.resolve("out"));
		// colour has four channels, and every pixel is 0x80204060. mask has one channel: rows 0
		// and 1 (i below 8) are 0 and rows 2 and 3 are 200.
		TextureByte colour = new TextureByte(4, 4, 4, true, 1), mask = new TextureByte(1, 4, 4);
		for(int i = 0; i < 16; i++)
		{
			colour.setColor(0, i % 4, i / 4, 0x80204060);
			mask.setColor(0, i % 4, i / 4, i < 8 ? 0 : 200);
		}
		for(String name : new String[]{ "wood.png", "mask.png", "spec.png" })
			TextureIO.get().writeTexture(new TextureWriterParam(new Stream(in.resolve(name).toString())), name.startsWith("mask") ? mask : colour);
		// bad.png holds three bytes that are no image; the Height map using it must produce no
		// output file.
		Files.write(in.resolve("bad.png"), new byte[]{ 1, 2, 3 });

		AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		assets.getTextureFinder().addFolder(in.toString());
		Model model = new Model(assets);
		Material material = new Material();
		material.maps.put(map(model, MapType.Diffuse, "wood.png"));
		material.maps.put(map(model, MapType.Opacity, "mask.png"));
		material.maps.put(map(model, MapType.Specular, "spec.png"));
		material.maps.put(map(model, MapType.Height, "bad.png"));
		model.materials.add(material);

		ModelWriterSettings settings = new ModelWriterSettings();
		settings.stream = new Stream(out.resolve("car.obj").toString());
		// Targets tga at a 2x2 size. With these options the opacity map is folded into the diffuse
		// alpha, as the asserts below check.
		settings.setTextureWriterOptions("tga", false, false, new Size(2, 2), true, true, null, null, false);
		TextureWriter writer = TextureWriter.create(settings, model, true, 0);
		writer.waitAsync();
		// Two outputs are expected: the merged diffuse and the specular map. The opacity map is
		// merged away and the unreadable Height image yields nothing.
		int outputs = 0;
		for(java.util.Map.Entry<String, Stream> entry : writer.getTextures()) outputs++;
		assertEquals(2, outputs);
		writer.waitAsync();

		assertTrue(material.useDiffuseAlpha);
		assertNull(material.maps.get(MapType.Opacity));
		assertEquals("wood_da.tga", material.maps.get(MapType.Diffuse).getName());
		ITexture merged = TextureIO.get().readTexture(new Stream(out.resolve("wood_da.tga").toString()));
		assertEquals(2, merged.getWidth());
		// Pixel (0,0) falls in the mask's zero rows, so its alpha byte is 0. After the 4 to 2
		// resize, pixel (1,1) covers source rows 2 and 3 where the mask is 200, or 0xC8, and the
		// colour bytes 0x204060 are kept.
		assertEquals(0x00204060, merged.getColor(0, 0, 0));
		assertEquals(0xC8204060, merged.getColor(0, 1, 1));
		ITexture spec = TextureIO.get().readTexture(new Stream(out.resolve("spec.tga").toString()));
		// The specular output has three channels although its source had four.
		assertEquals(3, spec.getNumChannels());
		assertFalse(Files.exists(out.resolve("bad.tga")));
	}

	@Test
	void exportsACubeMapOfImageFilesTopRowFirst() throws Exception
	{
		Path in = Files.createDirectory(dir.resolve("in")), out = Files.createDirectory(dir.resolve("out"));
		TextureByte face = new TextureByte(3, 4, 4);
		// Each 4x4 face gets one marked pixel at x 1, y 3.
		face.setColor(0, 1, 3, 0xFF0000FF);
		// The same face is written once per cube suffix as sky plus suffix .png, and the map
		// refers to the set as sky.png plus CUBEMAP_EXT.
		for(String suffix : TextureList.CUBEMAP_SUFFIXE)
			TextureIO.get().writeTexture(new TextureWriterParam(new Stream(in.resolve("sky" + suffix + ".png").toString())), face);
		AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		assets.getTextureFinder().addFolder(in.toString());
		Model model = new Model(assets);
		Material material = new Material();
		material.maps.put(map(model, MapType.Reflect, "sky.png" + TextureList.CUBEMAP_EXT));
		model.materials.add(material);
		ModelWriterSettings settings = new ModelWriterSettings();
		settings.stream = new Stream(out.resolve("car.obj").toString());
		settings.setTextureWriterOptions("dds", false, false, null, false, false, null, null, false);
		TextureWriter.create(settings, model, true, 0).waitAsync();
		// The output name is taken from the map, because the writer renames it when it exports.
		ITexture cube = TextureIO.get().readTexture(new Stream(out.resolve(material.maps.get(MapType.Reflect).getName()).toString()));
		assertEquals(6, cube.getNumTextures());
		// The marked pixel written at row 3 is read back at row 0 of the first face, so rows are
		// flipped on export.
		assertEquals(0xFF0000FF, cube.getColor(0, 1, 0));
	}

	@Test
	void resizesToAPowerOfTwoWhenThatIsTheOnlyOption() throws Exception
	{
		Path in = Files.createDirectory(dir.resolve("in")), out = Files.createDirectory(dir.resolve("out"));
		TextureIO.get().writeTexture(new TextureWriterParam(new Stream(in.resolve("wood.png").toString())), new TextureByte(3, 3, 3));
		AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		assets.getTextureFinder().addFolder(in.toString());
		Model model = new Model(assets);
		Material material = new Material();
		material.maps.put(map(model, MapType.Diffuse, "wood.png"));
		model.materials.add(material);
		ModelWriterSettings settings = new ModelWriterSettings();
		settings.stream = new Stream(out.resolve("car.obj").toString());
		// Only the power-of-two option is set, with no format or size.
		settings.setTextureWriterOptions(null, false, true, null, false, false, null, null, false);
		TextureWriter.create(settings, model, true, 0).waitAsync();

		ITexture written = TextureIO.get().readTexture(new Stream(out.resolve(material.maps.get(MapType.Diffuse).getName()).toString()));
		// The 3x3 image comes out 4x4, the next power of two on both axes.
		assertEquals(4, written.getWidth());
		assertEquals(4, written.getHeight());
	}
}

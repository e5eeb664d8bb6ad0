/*
 * Checks TextureList against a live GL context opened through TextureLoaderTest: images are
 * written once as TGA files and found through one Finder, then named, read into software textures,
 * uploaded and unloaded. Suffixes on a name pick a cube map made from six face files or a DOT3
 * texture made from a one-channel image. A second test writes a texture library as XML and as
 * JSON, loads each into a fresh AssetManager and asks GL for the parameters of the uploaded
 * texture.
 */
package daldador.texture;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;

import daldador.io.Finder;
import daldador.io.Stream;
import daldador.model.asset.AssetManager;
import daldador.model.asset.TextureLibrary;
import daldador.model.io.TextureLibraryIO;
import daldador.opengl.IGL;

/** Needs a display: run under xvfb-run (Mesa). */
class TextureListTest
{
	@TempDir
	static Path dir;
	static final Finder finder = new Finder();

	@BeforeAll
	static void writeImages() throws Exception
	{
		TextureLoaderTest.createContext();
		String[] names = { "a.tga", "h.tga", "sky_posx.tga", "sky_negx.tga", "sky_posy.tga", "sky_negy.tga", "sky_posz.tga", "sky_negz.tga" };
		for(String name : names)
			TextureIO.get().writeTexture(new TextureWriterParam(new Stream(dir.resolve(name).toString())), TextureLoaderTest.image(name.equals("h.tga") ? 1 : 3, 4, 4, 1));
		finder.addFolder(dir.toString());
	}

	@AfterAll
	static void destroyContext()
	{
		TextureLoaderTest.destroyContext();
	}

	@Test
	void readsLoadsAndUnloadsTextures()
	{
		TextureList list = new TextureList(new TextureLoader());
		Texture plain = list.getTexture("a.tga");
		// A second Texture under an already registered name is refused.
		assertFalse(list.registerTexture(new Texture("a.tga")));
		Texture cube = list.getTexture("sky.tga" + TextureList.CUBEMAP_EXT);
		Texture dot3 = list.getTexture("h.tga" + TextureList.DOT3_EXT);
		for(Texture t : new Texture[]{ plain, cube, dot3 }) assertTrue(list.readTexture(finder, t, null), t.name);
		assertFalse(list.readTexture(finder, list.getTexture("none.tga"), null));
		// The cube map gets one software texture per face, and the first face's row 0 equals the
		// source image's row 3, so the faces keep the top row first.
		assertEquals(6, list.getTextureSw(cube).length);
		// Cube map faces from image files go top row first, as a .dds cube map's do
		assertEquals(TextureLoaderTest.image(3, 4, 4, 1).getColor(0, 1, 3), list.getTextureSw(cube)[0].getColor(0, 1, 0));
		// The one-channel height image comes back with three channels.
		assertEquals(3, list.getTextureSw(dot3)[0].getNumChannels());

		// Three textures load, none.tga having failed to read.
		assertEquals(3, list.loadTextures(TextureLoaderTest.gl));
		assertEquals(IGL.GL_TEXTURE_CUBE_MAP, cube.get().target);
		assertTrue(GL11.glIsTexture(plain.get().id));
		int id = plain.get().id;
		list.unloadTextures(TextureLoaderTest.gl);
		assertEquals(0, list.getNumLoadedTextures());
		// The id kept from before unloading no longer names a GL texture.
		assertFalse(GL11.glIsTexture(id));
	}

	@Test
	void libraryFileSetsTheParametersOfItsTextures() throws Exception
	{
		TextureLibrary library = new TextureLibrary();
		library.add("a.tga", new TextureParam().setMinFilter(IGL.GL_LINEAR).setWrapS(IGL.GL_CLAMP_TO_EDGE));
		TextureLibraryIO io = TextureLibraryIO.create(library);
		io.setName("lib");
		for(String ext : new String[]{ TextureLibraryIO.XML_EXT, TextureLibraryIO.JSON_EXT })
		{
			String path = dir.resolve("lib." + ext).toString();
			try(OutputStream os = new FileOutputStream(path))
			{
				io.write(os, ext);
			}
			AssetManager assets = new AssetManager();
			assets.textureLibrary = new TextureLibrary();
			assets.textures = new TextureList(new TextureLoader());
			// Each library file is read into a fresh TextureLibrary and TextureList, so the
			// parameters can only come from what was written.
			TextureLibraryIO.read(new Stream(path)).load(assets);

			Texture a = assets.textures.getTexture("a.tga");
			assets.textures.readTexture(finder, a, null);
			assets.textures.loadTextures(TextureLoaderTest.gl);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, a.get().id);
			// The format name is the failure message, showing whether XML or JSON lost the
			// setting.
			assertEquals(GL11.GL_LINEAR, GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER), ext);
			assertEquals(IGL.GL_CLAMP_TO_EDGE, GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S), ext);
			assets.textures.unloadTextures(TextureLoaderTest.gl);
		}
	}
}

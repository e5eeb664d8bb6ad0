/*
 * Keeps named texture parameters in a list and moves them between tag files and the asset
 * manager's TextureLibrary. read fills the list through TextureLibraryParser, and write serializes
 * it through TagW. load registers the entries with the assets, and create turns a live library
 * back into entries. TextureTag maps the tag names used by the files.
 */
package daldador.model.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import daldador.io.JsonTagParser;
import daldador.io.Stream;
import daldador.io.XmlTagParser;
import daldador.model.asset.AssetManager;
import daldador.model.asset.TextureLibrary;
import daldador.texture.TextureParam;
import daldador.util.FastVector;
import app.render.TextureLibraryParser;

public class TextureLibraryIO
{
	public static final String XML_EXT = "texture.xml";
	public static final String JSON_EXT = "texture.json";
	
	private String name;
	private final FastVector<XmlEntry<TextureParam>> textures = new FastVector<XmlEntry<TextureParam>>();
	
	@Override
	public final String toString()
	{
		return name;
	}
	
	public final String getName()
	{
		return name;
	}
	
	public final void setName(String name)
	{
		this.name = name;
	}
	
	public final FastVector<XmlEntry<TextureParam>> getTextures()
	{
		return textures;
	}
	
	public final XmlEntry<TextureParam> find(String entryName)
	{
		for(XmlEntry<TextureParam> entry : getTextures())
		{
			// Linear scan that returns the first entry with that name, or null.
			if(entry.name.equals(entryName)) return entry;
		}
		return null;
	}
	
	
	/**
	 * Names already in the asset library keep their existing parameters; entries with those names
	 * are skipped. The texture list then reads its parameters from that library.
	 */
	public final void load(AssetManager assets)
	{
		TextureLibrary textureLibrary = assets.textureLibrary;
		for(XmlEntry<TextureParam> entry : getTextures())
		{
			if(!textureLibrary.contains(entry.name)) textureLibrary.add(entry.name, entry.value);
		}
		// Skipped when the asset manager holds no texture list.
		if(assets.textures != null) assets.textures.setTextureLibrary(textureLibrary);
	}
	
	
	public static TextureLibraryIO read(Stream stream) throws IOException
	{
		TextureLibraryParser loader = new TextureLibraryParser();
		try
		{
			// A case-insensitive ".texture.json" suffix selects JSON and any other path XML; the
			// finally block closes the stream even when parsing throws.
			if(stream.getPath().toLowerCase().endsWith("." + JSON_EXT)) JsonTagParser.parse(loader, stream.open());
			else XmlTagParser.parse(loader, stream.open());
		}
		finally
		{
			stream.close();
		}
		return loader.getTextureLibrary();
	}
	
	public void write(OutputStream os, String ext) throws IOException
	{
		boolean xml;
		// Only the exact strings "texture.xml" and "texture.json" are accepted; a leading dot or a
		// different case throws IllegalArgumentException.
		if(XML_EXT.equals(ext)) xml = true;
		else if(JSON_EXT.equals(ext)) xml = false;
		else throw new IllegalArgumentException("Bad format: " + ext);
		
		TagW.writeTextureLibrary(os, xml, this);
	}
	
	
	public static final TextureLibraryIO create(TextureLibrary textureLibrary)
	{
		TextureLibraryIO textureLib = new TextureLibraryIO();
		for(Map.Entry<String, TextureParam> textureEntry : textureLibrary)
		{
			// Entries hold the library's own TextureParam objects, so changes to them show in both
			// places.
			XmlEntry<TextureParam> texture = new XmlEntry<TextureParam>(textureEntry.getKey(), textureEntry.getValue());
			textureLib.textures.add(texture);
		}
		return textureLib;
	}
	
	
	public static enum TextureTag
	{
		texture_library,
			texture,
				mipmap,
				anisotropicDegree,
				minFilter,
				magFilter,
				wrapS,
				wrapT,
				target,
				numChannelBits,
				alphaTestThreshold,
				compression,
				swizzling,
				;
		
		public static TextureTag find(String str)
		{
			try
			{
				// The match is case-sensitive; unknown or null names give null.
				return valueOf(str);
			}
			catch(Throwable t)
			{
				return null;
			}
		}
	}
}

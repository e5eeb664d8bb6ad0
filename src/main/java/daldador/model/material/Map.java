/*
 * Describes one texture map of a material: its kind, the texture it uses and the UV tiling and
 * offset applied to it. read and write handle the same layout in the same order: a version byte,
 * the type's ordinal, the texture name, then the four UV floats. read turns the name back into a
 * texture through the asset manager's texture store. Ordering and toString go by texture name,
 * while equals compares every field. MapType keeps one shared copy of its values, so decoding an
 * ordinal and sizing arrays per type reuse a single array.
 */
package daldador.model.material;

import java.io.IOException;

import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.io.ParserUtils;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.texture.Texture;
import daldador.texture.TextureID;

public final class Map implements Cloneable, Comparable<Map>
{
	public MapType type;
	public Texture texture;
	public float uTile = 1f;
	public float vTile = 1f;
	public float uOffset = 0f;
	public float vOffset = 0f;


	protected static final Map read(ByteInputStream bis, AssetManager assetManager) throws IOException
	{
		// The version byte is consumed so the fields after it line up, but its value does not
		// change how the rest is parsed.
		int version = bis.readByte();

		Map map = new Map();
		// The stored int is an ordinal in declaration order, so reordering the MapType constants
		// changes what existing data decodes to, and an out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		map.type = MapType.valuesCached()[bis.readInt()];
		map.texture = assetManager.textures.getTexture(Model.readString(bis));
		map.uTile = bis.readFloat();
		map.vTile = bis.readFloat();
		map.uOffset = bis.readFloat();
		map.vOffset = bis.readFloat();
		return map;
	}

	protected final void write(ByteOutputStream bos) throws IOException
	{
		byte version = 0;
		bos.writeByte(version);

		bos.writeInt(type.ordinal());
		// A missing texture is written as an empty name so the record always has the same field
		// layout.
		Model.writeString(bos, texture != null ? texture.name : "");
		bos.writeFloat(uTile);
		bos.writeFloat(vTile);
		bos.writeFloat(uOffset);
		bos.writeFloat(vOffset);
	}

	public final Map clone()
	{
		// Shallow copy: the clone and the original share the same Texture instance.
		Map map = new Map();
		map.type = type;
		map.texture = texture;
		map.uTile = uTile;
		map.vTile = vTile;
		map.uOffset = uOffset;
		map.vOffset = vOffset;
		return map;
	}

	public final String toString()
	{
		return getName();
	}

	public final boolean equals(Object object)
	{
		if(this == object)
			return true;
		if(object == null || getClass() != object.getClass())
			return false;

		final Map m = (Map)object;
		if(type != m.type) return false;
		if(!ParserUtils.isObjectEquals(texture, m.texture)) return false;
		// Floats are compared with !=, so a map holding NaN in any UV field never equals another
		// instance.
		if(uTile !=	m.uTile) return false;
		if(vTile !=	m.vTile) return false;
		if(uOffset != m.uOffset) return false;
		if(vOffset != m.vOffset) return false;
		return true;
	}

	public final int compareTo(Map map)
	{
		String name1 = getName();
		String name2 = map.getName();
		// The XOR is true only when exactly one map has no name; that map sorts after the named
		// one, so null versus "a" gives 1.
		if(name1 == null ^ name2 == null)
		{
			if(name1 == null)
				return 1;
			return -1;
		}
		if(name1 == null && name2 == null)
			return 0;
		else
			return name1.compareTo(name2);
	}

	public final String getName()
	{
		if(texture == null)
			return null;
			
		return texture.name;
	}

	public final TextureID getTextureID()
	{
		if(texture == null)
			return null;
			
		// With no texture this returns null rather than asking the texture for an ID.
		return texture.get();
	}

	
	/**
	 * Enumeration that specifies how the texture must interact with 3D objects' material.
	 */
	public static enum MapType
	{
		Diffuse, Diffuse2,
	    Normal, Height,
	    Opacity,
	    Reflect, Refract,
	    Specular, Shininess,
	    Glossiness;

		/**
		 * Built once when the class loads and handed out directly by valuesCached, so any write
		 * into the returned array changes every later lookup.
		 */
		protected static final MapType[] cache = values();
		protected static final int cacheSize = cache.length;

		public static final int size()
		{
			return cacheSize;
		}

		public static final MapType[] valuesCached()
		{
			return cache;
		}
	}
}

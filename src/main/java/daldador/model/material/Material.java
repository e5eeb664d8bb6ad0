/*
 * Holds a material's lighting colors, shininess, transparency, alpha flags and texture maps. read
 * mirrors write field by field, ending with a map count and that many maps. clone gives the copy
 * its own color values and MapList but shares the Map instances. equals compares exactly, while
 * equalsForMerge lets each color channel differ by less than 1/255. getMapAlphaMode picks an alpha
 * handling, first from the opacity map and then from the diffuse map. The setters clamp shininess
 * and snap transparency, which also drives the diffuse alpha.
 */
package daldador.model.material;

import java.io.IOException;

import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.io.ParserUtils;
import daldador.math.Color3;
import daldador.math.Color4;
import daldador.math.MathFunc;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.texture.TextureID;

public class Material implements Cloneable, Comparable<Material>
{
	public String name;

	public final Color3 ambient = new Color3();
	public final Color4 diffuse = new Color4(1, 1, 1, 1);
	public final Color3 emission = new Color3();
	public final Color3 specular = new Color3();
	/**
	 * read assigns this directly, bypassing the clamp in setShininess, so loaded values outside
	 * 0..128 are kept.
	 */
	protected float shininess = 128;
	/**
	 * read sets this directly without touching diffuse alpha; that alpha comes from the stored
	 * diffuse color instead.
	 */
	protected float transparency = 0;

	public boolean useDiffuseAlpha = false;
	public boolean forceAlphaTest = false;

	public MapList maps = new MapList();


	public static final Material read(ByteInputStream bis, AssetManager assetManager) throws IOException
	{
		int version = bis.readByte();
		
		Material material = new Material();
		material.name = Model.readString(bis);
		material.ambient.set(bis.readFloat(), bis.readFloat(), bis.readFloat());
		material.diffuse.set(bis.readFloat(), bis.readFloat(), bis.readFloat(), bis.readFloat());
		material.emission.set(bis.readFloat(), bis.readFloat(), bis.readFloat());
		material.specular.set(bis.readFloat(), bis.readFloat(), bis.readFloat());
		material.shininess = bis.readFloat();
		material.transparency = bis.readFloat();
		material.useDiffuseAlpha = Model.readBoolean(bis);
		material.forceAlphaTest = Model.readBoolean(bis);
		int thisMapsCount = bis.readInt();
		for(int j=0; j<thisMapsCount; j++)
			material.maps.put(Map.read(bis, assetManager));
		return material;
	}

	public final void write(ByteOutputStream bos) throws IOException
	{
		byte version = 0;
		bos.writeByte(version);
		
		Model.writeString(bos, name);
		bos.writeFloat(ambient.getR());
		bos.writeFloat(ambient.getG());
		bos.writeFloat(ambient.getB());
		bos.writeFloat(diffuse.getR());
		bos.writeFloat(diffuse.getG());
		bos.writeFloat(diffuse.getB());
		bos.writeFloat(diffuse.getA());
		bos.writeFloat(emission.getR());
		bos.writeFloat(emission.getG());
		bos.writeFloat(emission.getB());
		bos.writeFloat(specular.getR());
		bos.writeFloat(specular.getG());
		bos.writeFloat(specular.getB());
		bos.writeFloat(shininess);
		bos.writeFloat(transparency);
		Model.writeBoolean(bos, useDiffuseAlpha);
		Model.writeBoolean(bos, forceAlphaTest);
		// count equals the number of non-null slots, which is exactly how many maps the loop below
		// writes; read depends on that match.
		bos.writeInt(maps.count);
		for(Map mapx : maps)
			mapx.write(bos);
	}

	public final String toString()
	{
		if(name == null)
			return "";
		return name;
	}

	public final Material clone()
	{
		Material material = new Material();
		material.name = name;
		material.ambient.set(ambient);
		material.diffuse.set(diffuse);
		material.emission.set(emission);
		material.specular.set(specular);
		material.shininess = shininess;
		material.transparency = transparency;
		material.useDiffuseAlpha = useDiffuseAlpha;
		material.forceAlphaTest = forceAlphaTest;

		// The copy gets its own MapList, so put or remove on it leaves the original alone, but
		// changing a shared Map's fields affects both.
		material.maps = maps.clone();

		return material;
	}

	public final boolean equals(Object object)
	{
		if(this == object)
			return true;
		if(object == null || getClass() != object.getClass())
			return false;

		final Material m = (Material)object;
		if(!ParserUtils.isObjectEquals(name, m.name)) return false;
		if(!ambient.equals(m.ambient)) return false;
		if(!diffuse.equals(m.diffuse)) return false;
		if(!specular.equals(m.specular)) return false;
		if(!emission.equals(m.emission)) return false;
		if(shininess != m.shininess) return false;
		if(transparency != m.transparency) return false;
		if(useDiffuseAlpha != m.useDiffuseAlpha) return false;
		if(forceAlphaTest != m.forceAlphaTest) return false;
		if(!ParserUtils.isObjectEquals(maps, m.maps)) return false;
		return true;
	}

	public final boolean equalsForMerge(Material m)
	{
		// One 8-bit color step. Each channel of the diffuse distance must be strictly below it, so
		// a channel distance of 0.003 passes and 0.005 fails.
		float maxError = 1f/255;

		Color3 distance3 = new Color3();
		Color4 distance4 = new Color4();

		if(!isNearBlack(distance3.distance(ambient, m.ambient))) return false;
		Color4 diffuseDistance = distance4.distance(diffuse, m.diffuse);
		if(!(diffuseDistance.getR() < maxError
			&& diffuseDistance.getG() < maxError
			&& diffuseDistance.getB() < maxError
			&& diffuseDistance.getA() < maxError)) return false;
		if(!isNearBlack(distance3.distance(specular, m.specular))) return false;
		if(!isNearBlack(distance3.distance(emission, m.emission))) return false;

		// Unlike the colors, the scalar values, flags and maps must match exactly to merge.
		if(shininess != m.shininess) return false;
		if(transparency != m.transparency) return false;
		if(useDiffuseAlpha != m.useDiffuseAlpha) return false;
		if(forceAlphaTest != m.forceAlphaTest) return false;

		if(!ParserUtils.isObjectEquals(maps, m.maps)) return false;
		return true;
	}

	private static boolean isNearBlack(Color3 difference)
	{
		float maxError = 1f/255;
		if(!(difference.getR() < maxError
			&& difference.getG() < maxError
			&& difference.getB() < maxError))
			return false;
		
		return true;
	}

	public final int compareTo(Material mat)
	{
		// Unnamed materials sort first, the opposite of Map.compareTo, which puts unnamed maps
		// last.
		if(name == null && mat.name == null)
			return 0;
		if(name == null)
			return -1;
		if(mat.name == null)
			return 1;
		return name.compareTo(mat.name);
	}

	public final boolean hasMap(Map.MapType mapType)
	{
		Map map = maps.get(mapType);
		if(map == null)
			return false;

		return true;
	}

	public final boolean hasActiveMap(Map.MapType mapType)
	{
		Map map = maps.get(mapType);
		// Stricter than hasMap: the map must also resolve to a texture ID.
		if(map == null || map.getTextureID() == null)
			return false;

		return true;
	}

	public final boolean hasAlpha()
	{
		// Looks only at transparency; diffuse alpha and the texture maps do not count here.
		if(transparency > 0)
			return true;

		return false;
	}

	public final TextureID.AlphaChannelMode getMapAlphaMode(boolean checkOpacity)
	{

		// The opacity map's RGB mode decides first: No gives No, BlackWhite gives AlphaTest, and
		// Rgb gives AlphaBlend unless forceAlphaTest is set. Any other mode falls through to the
		// diffuse check.
		if(checkOpacity)
		{
			Map map = maps.get(Map.MapType.Opacity);
			if(map != null)
			{
				TextureID texture = map.getTextureID();
				if(texture != null)
				{

					switch(texture.getRgbChannelMode())
					{
						case No:
							return TextureID.AlphaChannelMode.No;

						case BlackWhite:
							return TextureID.AlphaChannelMode.AlphaTest;
	
						case Rgb:
							if(forceAlphaTest == true)
								return TextureID.AlphaChannelMode.AlphaTest;
	
							else
								return TextureID.AlphaChannelMode.AlphaBlend;

						default:
							break;
					}
				}
			}
		}


		// The diffuse texture's alpha is consulted only when useDiffuseAlpha is set. Unlisted
		// modes map to No, and AlphaBlend becomes AlphaTest under forceAlphaTest.
		if(useDiffuseAlpha)
		{
			Map map = maps.get(Map.MapType.Diffuse);
			if(map != null)
			{
				TextureID texture = map.getTextureID();
				if(texture != null)
				{

					switch(texture.getAlphaChannelMode())
					{
						default:
						case No:
							return TextureID.AlphaChannelMode.No;

						case AlphaTest:
							return TextureID.AlphaChannelMode.AlphaTest;
	
						case AlphaBlend:
							if(forceAlphaTest == true)
								return TextureID.AlphaChannelMode.AlphaTest;
	
							else
								return TextureID.AlphaChannelMode.AlphaBlend;
					}
				}
			}
		}

		// Reached when neither map settles the mode, for example when no texture is attached.
		return TextureID.AlphaChannelMode.No;
	}

	public final void setShininess(float shininess)
	{
		// Keeps shininess within 0..128, so 200 becomes 128.
		this.shininess = MathFunc.clamp(shininess, 0, 128);
	}

	public final float getShininess()
	{
		return shininess;
	}

	public final void setTransparency(float transparency)
	{
		// Values near the ends snap to them: 0.99 becomes 1, 0.01 becomes 0 and 0.5 is kept.
		// Diffuse alpha then follows as 1 - transparency, so 0.99 gives alpha 0.
		if(transparency > 0.98f)
			transparency = 1f;
		if(transparency < 0.02f)
			transparency = 0f;
		this.transparency = transparency;
		diffuse.setA(1f - transparency);
	}

	public final float getTransparency()
	{
		return transparency;
	}
}

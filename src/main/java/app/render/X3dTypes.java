/*
 * Holds the tag and attribute name enums and the plain data objects that X3dModelParser fills
 * while reading tags and reads back in build.
 */
package app.render;

import daldador.math.Transform;
import daldador.model.material.Material;
import daldador.util.FastVector;

final class X3dTypes
{
	static enum NodeType
	{
		X3D,
		Scene,
		Group,
		Transform,
		OrientationInterpolator,
		TimeSensor,
		PositionInterpolator,
		Shape,
		Appearance,
		ImageTexture,
		Material,
		IndexedFaceSet,
		Coordinate,
		TextureCoordinate;
		
		/**
		 * valueOf needs an exact, case-sensitive constant name; any other name, including null, is
		 * caught and gives null.
		 */
		static NodeType fromName(String name)
		{
			try
			{
				return valueOf(name);
			}
			catch(Throwable th) { return null; }
		}
	}
	
	static enum AttributeName
	{
		DEF,
		USE,
		center,
		translation,
		rotation,
		scale,
		scaleOrientation,
		key,
		keyValue,
		coordIndex,
		texCoordIndex,
		normalPerVertex,
		point,
		url,
		repeatS,
		repeatT,
		ambientIntensity,
		diffuseColor,
		emissiveColor,
		shininess,
		specularColor,
		transparency,
		cycleInterval,
		loop;
		
		static AttributeName fromName(String name)
		{
			try
			{
				return valueOf(name);
			}
			catch(Throwable th) { return null; }
		}
	}
	
	static final class ShapeData
	{
		Material material;
		/**
		 * Starts true, so shapes get smoothed normals unless their IndexedFaceSet sets
		 * normalPerVertex to false.
		 */
		boolean smoothNormals = true;
		
		int[] coordIndex = null;
		int[] texCoordIndex = null;
		
		float[] points = null;
		float[] texCoords = null;
		
		/**
		 * Created on first use, so the several tags of one shape share a single material.
		 */
		void ensureMaterial()
		{
			if(material == null)
				material = new Material();
		}
	}
	
	static final class Timer
	{
		
	}
	
	static final class Interpolator
	{
		
	}
	
	static final class GroupNode
	{
		String name;
		
		Transform transform;
		final FastVector<Interpolator> interpolators = new FastVector<Interpolator>();
		final FastVector<Timer> timers = new FastVector<Timer>();
		final FastVector<ShapeData> shapes = new FastVector<ShapeData>();
		final FastVector<GroupNode> children = new FastVector<GroupNode>();
		
		/**
		 * Created on first use, so a group whose Transform tag had no transform fields keeps a
		 * null transform.
		 */
		void ensureTransform()
		{
			if(transform == null)
				transform = new Transform();
		}
	}
}

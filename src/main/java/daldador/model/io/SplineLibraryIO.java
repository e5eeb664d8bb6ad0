/*
 * Keeps named splines in a list and converts them between tag files and the asset manager's
 * SplineLibrary. read uses SplineLibraryParser and write uses TagW, with the format chosen by path
 * suffix or extension string. load copies entries into the asset library without replacing
 * existing names, and create does the reverse. QuatValue turns a rotation string in one of five
 * notations into a Quat, and SplineTag maps tag names.
 */
package daldador.model.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import daldador.io.JsonTagParser;
import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.io.XmlTagParser;
import daldador.io.log.Log;
import daldador.math.MathFunc;
import daldador.math.Quat;
import daldador.math.Vec3;
import daldador.math.Vec4;
import daldador.model.asset.AssetManager;
import daldador.model.asset.SplineLibrary;
import daldador.spline.Spline;
import daldador.util.FastVector;
import app.render.SplineLibraryParser;

public final class SplineLibraryIO
{
	public static final String XML_EXT = "spline.xml";
	public static final String JSON_EXT = "spline.json";
	
	private String name;
	private final FastVector<XmlEntry<Spline>> splines = new FastVector<XmlEntry<Spline>>();
	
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
	
	public final FastVector<XmlEntry<Spline>> getSplines()
	{
		return splines;
	}
	
	public final XmlEntry<Spline> find(String entryName)
	{
		for(XmlEntry<Spline> entry : getSplines())
		{
			// The first entry with a matching name wins; null when none match.
			if(entry.name.equals(entryName)) return entry;
		}
		return null;
	}
	
	
	public final void load(AssetManager assets)
	{
		SplineLibrary splineLibrary = assets.splineLibrary;
		for(XmlEntry<Spline> entry : getSplines())
		{
			// Names already in the asset library keep their current spline, so loading the same
			// file twice adds nothing.
			if(!splineLibrary.contains(entry.name)) splineLibrary.add(entry.name, entry.value);
		}
	}
	
	
	
	public static SplineLibraryIO read(Stream stream) throws IOException
	{
		SplineLibraryParser loader = new SplineLibraryParser();
		try
		{
			// A case-insensitive ".spline.json" suffix selects JSON and anything else XML; the
			// stream is closed even if parsing fails.
			if(stream.getPath().toLowerCase().endsWith("." + JSON_EXT)) JsonTagParser.parse(loader, stream.open());
			else XmlTagParser.parse(loader, stream.open());
		}
		finally
		{
			stream.close();
		}
		return loader.getSplineLibrary();
	}
	
	public final void write(OutputStream os, String ext) throws IOException
	{
		boolean xml;
		if(XML_EXT.equals(ext)) xml = true;
		else if(JSON_EXT.equals(ext)) xml = false;
		else throw new IllegalArgumentException("Bad format: " + ext);
		
		TagW.writeSplineLibrary(os, xml, this);
	}
	
	
	public static final SplineLibraryIO create(SplineLibrary splineLibrary)
	{
		SplineLibraryIO splineLibIO = new SplineLibraryIO();
		for(Map.Entry<String, Spline> splineEntry : splineLibrary)
		{
			// Each entry holds the same Spline object the library holds, not a separate one.
			XmlEntry<Spline> spline = new XmlEntry<Spline>(splineEntry.getKey(), splineEntry.getValue());
			splineLibIO.splines.add(spline);
		}
		return splineLibIO;
	}
	
	
	public static enum QuatValue
	{
		quaternion,
		eulerangles_radian,
		eulerangles_degree,
		
		axisangle_radian,
		axisangle_degree,
				;
		
		public static final Quat parseRot(String str, String type)
		{
			Quat qRot = null;
			// valueOf throws IllegalArgumentException for a type outside the five constants and
			// NullPointerException for null, so only recognised types reach a branch.
			switch(valueOf(type))
			{
				case quaternion:
				{
					qRot = ParserUtils.parseQuat(str);
					break;
				}
				case eulerangles_radian:
				{
					Vec3 eulerangles = ParserUtils.parseVec3(str);
					qRot = new Quat().setAnglesXYZ(eulerangles.getX(), eulerangles.getY(), eulerangles.getZ());
					break;
				}
				case eulerangles_degree:
				{
					// Each angle is converted from degrees before setAnglesXYZ; for example, (0,
					// 90, 0) becomes (0, π/2, 0).
					Vec3 eulerangles = ParserUtils.parseVec3(str);
					qRot = new Quat().setAnglesXYZ(MathFunc.toRadians(eulerangles.getX()), MathFunc.toRadians(eulerangles.getY()), MathFunc.toRadians(eulerangles.getZ()));
					break;
				}
				
				case axisangle_radian:
				{
					Vec4 axisangle = ParserUtils.parseVec4(str);
					// The first three components give the axis and w gives the angle, already in
					// radians.
					qRot = new Quat().setAxisAngle(new Vec3().set(axisangle), axisangle.getW());
					break;
				}
				case axisangle_degree:
				{
					Vec4 axisangle = ParserUtils.parseVec4(str);
					// w is converted in place before use, so 180 becomes π; the axis components
					// are left unchanged.
					axisangle.setW(MathFunc.toRadians(axisangle.getW()));
					qRot = new Quat().setAxisAngle(new Vec3().set(axisangle), axisangle.getW());
					break;
				}
				
				default:
				{
					Log.println("Type not recognized: " + type);
					break;
				}
			}
			return qRot;
		}
	}
	
	public static enum SplineTag
	{
		spline_library,
			spline,
				type,
				weight,
				
				control_point,
					pos,
					tangent,
					transform,
						rot,
						scl,
			
;
		
		public static SplineTag find(String str)
		{
			try
			{
				return valueOf(str);
			}
			catch(Throwable t)
			{
				return null;
			}
		}
	}
}

/*
 * Holds a named list of animation graphs and moves it to and from tag files. read picks the JSON
 * or XML tag parser from the stream path, feeds it an AnimGraphParser and returns the library that
 * parser built. write checks the extension and passes the XML or JSON choice to TagW. AnimGraphTag
 * maps tag names to constants.
 */
package daldador.model.io;

import java.io.IOException;
import java.io.OutputStream;

import daldador.animation.graph.AnimGraph;
import daldador.io.JsonTagParser;
import daldador.io.Stream;
import daldador.io.XmlTagParser;
import daldador.util.FastVector;
import app.render.AnimGraphParser;

public class AnimGraphLibraryIO
{
	public static final String XML_EXT = "anim.xml";
	public static final String JSON_EXT = "anim.json";
	
	private final FastVector<XmlEntry<AnimGraph>> animGraphs = new FastVector<XmlEntry<AnimGraph>>();
	
	public AnimGraphLibraryIO()
	{
		super();
	}
	
	public final void add(String name, AnimGraph animGraph)
	{
		this.animGraphs.add(new XmlEntry<AnimGraph>(name, animGraph));
	}
	
	public final FastVector<XmlEntry<AnimGraph>> getAnimGraphs()
	{
		return animGraphs;
	}
	
	public final AnimGraph getAnimGraph(String name)
	{
		// Linear scan; with duplicate names the first added entry wins, and a miss returns null.
		for(XmlEntry<AnimGraph> entry : getAnimGraphs())
		{
			if(entry.name.equals(name))
			{
				return entry.value;
			}
		}
		return null;
	}
	
	
	public static final AnimGraphLibraryIO read(Stream stream) throws IOException
	{
		AnimGraphParser loader = new AnimGraphParser();
		try
		{
			// The suffix test is case-insensitive, so "walk.ANIM.JSON" is read as JSON and every
			// other path goes to the XML parser. The finally block closes the stream even when
			// parsing throws.
			if(stream.getPath().toLowerCase().endsWith("." + JSON_EXT)) JsonTagParser.parse(loader, stream.open());
			else XmlTagParser.parse(loader, stream.open());
		}
		finally
		{
			stream.close();
		}
		return loader.getGraphLibrary();
	}
	
	public final void write(OutputStream os, String ext) throws IOException
	{
		boolean xml;
		// The format must equal a constant exactly: "anim.json" works, while ".anim.json" or
		// "ANIM.XML" throw IllegalArgumentException.
		if(XML_EXT.equals(ext)) xml = true;
		else if(JSON_EXT.equals(ext)) xml = false;
		else throw new IllegalArgumentException("Bad format: " + ext);
		
		TagW.writeAnimGraphLibrary(os, xml, this);
	}
	
	
	public static enum AnimGraphTag
	{
		animGraphs,
			animGraph,
				keyframe,
				
				skeleton,
				morph,
				
				field,
					input,
					track,
					animation,
						times,
						values;
		
		
		public static AnimGraphTag find(String str)
		{
			try
			{
				// valueOf is case-sensitive; an unknown name or null gives null instead of an
				// exception.
				return valueOf(str);
			}
			catch(Throwable t)
			{
				return null;
			}
		}
	}
}

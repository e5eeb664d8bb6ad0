/*
 * Collects the worlds described in a world XML stream as WorldIO objects, built by parseTag one
 * opening tag at a time. A world tag starts a new WorldIO, which receives the library references
 * and model instances that follow. An instance tag becomes the target of the model and transform
 * tags after it. A transform under an instance then becomes the target of pos, scl and rot.
 * Several worlds can appear in one stream, and all of them are kept in order. Closing tags,
 * content and parseEnd do nothing.
 */
package app.render;

import daldador.io.ITagParser;
import daldador.io.ParserUtils;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.io.ModelInstanceIO;
import daldador.model.io.ModelLibraryIO;
import daldador.model.io.SplineLibraryIO;
import daldador.model.io.WorldIO;
import daldador.model.io.WorldLibraryIO;
import daldador.util.FastVector;

/**
 * A parser for world xml files.
 * @see WorldLibraryIO
 */
@SuppressWarnings("serial")
public final class WorldLibraryParser implements ITagParser
{
	/**
	 * Created up front, so getWorlds returns an empty list rather than null when no world tag was
	 * seen.
	 */
	private FastVector<WorldIO> worlds = new FastVector<WorldIO>();
	private WorldIO currentWorld = null;
	private ModelInstanceIO currentInstance = null;
	/**
	 * Set only by a transform tag; pos, scl and rot write into whichever transform was set last.
	 */
	private Transform currentTransform = null;

	@Override
	public final void parseEnd()
	{

	}

	public final FastVector<WorldIO> getWorlds()
	{
		return worlds;
	}

	@Override
	public final void parseTagContains(Object tagValue, ITagParser.TagContains content)
	{

	}

	@Override
	public final Object getTab(String tabName)
	{
		return WorldLibraryIO.WorldTag.find(tabName);
	}

	@Override
	public final Object getAttrib(String attribName)
	{
		return ModelLibraryIO.Attrib.findAttrib(attribName);
	}

	@Override
	public final void parseTagEnd(Object tagValue, ITagParser.TagAttributes attributes)
	{

	}

	@Override
	public final void parseTag(Object tagValue, ITagParser.TagAttributes attributes)
	{
		WorldLibraryIO.WorldTag tag = (WorldLibraryIO.WorldTag)tagValue;
		ITagParser.TagAttributes attrib = attributes;
		String s;
		Vec3 v;
		Quat quat;

		switch(tag)
		{
			case world:
				currentWorld = new WorldIO();
				currentWorld.name = attrib.findAttrib(ModelLibraryIO.Attrib.name);
				worlds.add(currentWorld);
			break;

			case model_library:
				// Library references are the names in the value attribute; a tag without that
				// attribute adds nothing.
				if((s = attrib.findAttrib(ModelLibraryIO.Attrib.value)) != null)
					currentWorld.modelLibraries.add(s);
			break;
			case spline_library:
				if((s = attrib.findAttrib(ModelLibraryIO.Attrib.value)) != null)
					currentWorld.splineLibraries.add(s);
			break;
			case texture_library:
				if((s = attrib.findAttrib(ModelLibraryIO.Attrib.value)) != null)
					currentWorld.textureLibraries.add(s);
			break;
			case instance:
				// The instance takes its name from the name attribute and records the from
				// attribute as its source instance. A later model tag sets its source model.
				currentInstance = new ModelInstanceIO(attrib.findAttrib(ModelLibraryIO.Attrib.name));
				currentInstance.setInstancedFromInstance(attrib.findAttrib(ModelLibraryIO.Attrib.from));
				currentWorld.modelInstances.add(currentInstance);
			break;
			case model:
				s = attrib.findAttrib(ModelLibraryIO.Attrib.value);
				currentInstance.setInstancedFromModel(s);
			break;
			case transform:
				// The enclosing tag decides what the transform belongs to
				tag = (WorldLibraryIO.WorldTag)attrib.getTagAt(1);
				// Only an instance parent gets a fresh Transform, which is attached to the
				// instance at once so later pos, scl and rot edit it in place. Any other parent
				// clears currentTransform.
				switch(tag)
				{
					case instance:
						currentTransform = new Transform();
						currentInstance.setTransform(currentTransform);
					break;
					default: currentTransform = null; break;
				}
			break;
			case pos:
				// Pos, scl and rot each apply only when the parsed value is non-null; a null
				// result leaves the transform unchanged.
				if((v = ParserUtils.parseVec3(attrib.findAttrib(ModelLibraryIO.Attrib.value))) != null)
					currentTransform.setPosition(v);
			break;
			case scl:
				if((v = ParserUtils.parseVec3(attrib.findAttrib(ModelLibraryIO.Attrib.value))) != null)
					currentTransform.setScale(v);
			break;
			case rot:
				if((quat = SplineLibraryIO.QuatValue.parseRot(attrib.findAttrib(ModelLibraryIO.Attrib.value), attrib.findAttrib(ModelLibraryIO.Attrib.type))) != null)
					currentTransform.setRotation(quat);
			break;
		}
	}
}

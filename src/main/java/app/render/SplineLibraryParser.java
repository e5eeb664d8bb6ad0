/*
 * Builds a SplineLibraryIO from spline XML tags, which parseTag receives one opening tag at a
 * time. getTab and getAttrib turn raw tag and attribute names into the enum values that parseTag
 * switches on and looks up. State carries from one call to the next, so tags must arrive in
 * document order. The latest spline receives later type, weight and control_point tags, and the
 * latest control point receives pos, tangent, rot and scl. The end-tag, content and parseEnd
 * callbacks do nothing.
 */
package app.render;

import daldador.io.ITagParser;
import daldador.io.ParserUtils;
import daldador.math.Quat;
import daldador.model.io.ModelLibraryIO;
import daldador.model.io.SplineLibraryIO;
import daldador.model.io.XmlEntry;
import daldador.spline.ControlPoint;
import daldador.spline.Spline;

/**
 * A parser for spline xml files.
 * @see SplineLibraryIO
 */
@SuppressWarnings("serial")
public final class SplineLibraryParser implements ITagParser
{
	/**
	 * Null until a spline_library tag is parsed, so getSplineLibrary returns null before that and
	 * a spline tag needs this library to exist.
	 */
	private SplineLibraryIO splineLibrary;
	/**
	 * The most recently opened spline and control point; each new tag replaces the previous one,
	 * so child tags always attach to the latest.
	 */
	private XmlEntry<Spline> currentSpline = null;
	private ControlPoint currentControlPoint = null;

	@Override
	public final void parseEnd()
	{

	}

	public final SplineLibraryIO getSplineLibrary()
	{
		return splineLibrary;
	}

	@Override
	public final void parseTagContains(Object tagValue, ITagParser.TagContains content)
	{

	}

	@Override
	public final Object getTab(String tabName)
	{
		return SplineLibraryIO.SplineTag.find(tabName);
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
		// The cast relies on the tag object having come from getTab, which resolves names to
		// SplineTag values.
		SplineLibraryIO.SplineTag tag = (SplineLibraryIO.SplineTag)tagValue;
		ITagParser.TagAttributes attrib = attributes;
		String s;

		switch(tag)
		{
			case spline_library:
				splineLibrary = new SplineLibraryIO();
				splineLibrary.setName(attrib.findAttrib(ModelLibraryIO.Attrib.name));
				break;

			case spline:
				s = attrib.findAttrib(ModelLibraryIO.Attrib.name);
				currentSpline = new XmlEntry<Spline>(s, new Spline());
				splineLibrary.getSplines().add(currentSpline);
				break;
			case type:
				currentSpline.value.setType(Spline.SplineType.valueOf(attrib.findAttrib(ModelLibraryIO.Attrib.value)));
				break;
			case weight:
				currentSpline.value.setWeight(ParserUtils.parseFloat(attrib.findAttrib(ModelLibraryIO.Attrib.value)));
				break;
			case control_point:
				final float time = ParserUtils.parseFloat(attrib.findAttrib(ModelLibraryIO.Attrib.time));
				// The control point is added to the spline at its parsed time right away. The pos,
				// tangent, rot and scl tags that follow then fill in its transform and tangent.
				currentControlPoint = new ControlPoint(null, null);
				currentSpline.value.add(currentControlPoint, time);
				break;
			case pos:
				currentControlPoint.getTransform().setPosition(ParserUtils.parseVec3(attrib.findAttrib(ModelLibraryIO.Attrib.value)));
				break;
			case tangent:
				currentControlPoint.setTangent(ParserUtils.parseVec3(attrib.findAttrib(ModelLibraryIO.Attrib.value)));
				break;

			case rot:
				// Both the value and type attributes go to parseRot, which builds the quaternion
				// from the pair.
				final Quat rotation = SplineLibraryIO.QuatValue.parseRot(attrib.findAttrib(ModelLibraryIO.Attrib.value), attrib.findAttrib(ModelLibraryIO.Attrib.type));
				currentControlPoint.getTransform().setRotation(rotation);
				break;
			case scl:
				currentControlPoint.getTransform().setScale(ParserUtils.parseVec3(attrib.findAttrib(ModelLibraryIO.Attrib.value)));
				break;
			default: break;
		}
	}
}

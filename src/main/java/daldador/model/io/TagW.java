/*
 * Serializes model, texture, spline, animation-graph and world libraries to an output stream as
 * nested tags, using an ITagWriter whose format (XML or JSON) is picked by a flag. Each public
 * write method creates one writer, opens a root tag, walks the library's entries and pairs every
 * writeTag with an endTag, closing the writer in a finally block. Attributes are always written
 * straight after the tag they belong to is opened and before any child tag. writeTransform is
 * shared by spline control points and world instances. writeGraphNode and writeFields recursively
 * serialize animation graph nodes, using a node-to-id map that spans the whole call.
 */
package daldador.model.io;

import static daldador.io.ParserUtils.writeBool;
import static daldador.io.ParserUtils.writeFloat;
import static daldador.io.ParserUtils.writeHexInt;
import static daldador.io.ParserUtils.writeInt;
import static daldador.io.ParserUtils.writeQuat;
import static daldador.io.ParserUtils.writeVec3;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import daldador.animation.AnimationTrack;
import daldador.animation.KeyData;
import daldador.animation.KeyFrame;
import daldador.animation.graph.AnimGraph;
import daldador.animation.graph.AnimNode;
import daldador.animation.graph.GraphNode;
import daldador.io.ITagWriter;
import daldador.io.JsonWriter;
import daldador.io.Stream;
import daldador.io.XmlWriter;
import daldador.math.Percent;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.io.AnimGraphLibraryIO.AnimGraphTag;
import daldador.model.io.ModelLibraryIO.Attrib;
import daldador.model.io.ModelLibraryIO.ModelTag;
import daldador.model.io.SplineLibraryIO.QuatValue;
import daldador.model.io.SplineLibraryIO.SplineTag;
import daldador.model.io.TextureLibraryIO.TextureTag;
import daldador.model.io.WorldLibraryIO.WorldTag;
import daldador.model.reader.LightingMode;
import daldador.model.reader.ModelReaderSettings;
import daldador.spline.ControlPoint;
import daldador.spline.Spline;
import daldador.texture.TextureParam;

import app.render.SetterIntrospector;

public class TagW {

	
	/**
	 * Both writer kinds wrap the same caller-supplied stream: true gives XML and false gives JSON.
	 * The public methods therefore produce the same tag tree in either format.
	 */
	private static final ITagWriter createWriter(OutputStream output, boolean xml) throws IOException {
		return (xml) ? new XmlWriter(output) : new JsonWriter(output);
	}
	
	/**
	 * Writes one model tag per ModelReaderSettings, named by getId(). Most settings become a child
	 * tag with a single value attribute, and most are emitted only when they differ from null,
	 * false or zero, so a reader must apply its own defaults for any tag that is absent.
	 */
	public static final void writeModelLibrary(OutputStream output, boolean xml, ModelLibraryIO library) throws IOException {
		ITagWriter writer = createWriter(output, xml);
	// Closing in finally means the writer is closed even when a write throws partway through the
	// library.
	try{
		writer.writeTag(ModelTag.model_library);
		writer.writeTagAttribute(Attrib.name, library.getName());
		for (ModelReaderSettings settings : library.getModels()) {
			writer.writeTag(ModelTag.model);
				writer.writeTagAttribute(Attrib.name, settings.getId());
				
				if (settings.stream != null) {
					writer.writeTag(ModelTag.modelStream);
						writer.writeTagAttribute(Attrib.value, settings.stream.getPath());
					writer.endTag();
				}
				
				if (settings.modelFormatExt != null) {
					writer.writeTag(ModelTag.modelFormatExt);
						writer.writeTagAttribute(Attrib.value, settings.modelFormatExt);
					writer.endTag();
				}
				if (settings.id != null) {
					writer.writeTag(ModelTag.modelId);
						writer.writeTagAttribute(Attrib.value, settings.id);
					writer.endTag();
				}
				if (settings.weaponStream != null) {
					writer.writeTag(ModelTag.weaponStream);
						writer.writeTagAttribute(Attrib.value, settings.weaponStream.getPath());
					writer.endTag();
				}
				
				// The animation streams are nested under the animated check. When animated is
				// false, no stream is written even if animationStream is set.
				if (settings.animated) {
					writer.writeTag(ModelTag.animated);
						writer.writeTagAttribute(Attrib.value, writeBool(settings.animated));
					writer.endTag();
					if (settings.animationStream != null) {
					writer.writeTag(ModelTag.animationStream);
						writer.writeTagAttribute(Attrib.value, settings.animationStream.getPath());
					writer.endTag();
					}
					if (settings.animationAdditional != null) {
						// Extra animation streams reuse the animationStream tag, so a reader sees
						// them as repeated tags of the same name. Null entries in the array are
						// skipped rather than written as empty values.
						for (Stream animationAdditional : settings.animationAdditional) {
							if (animationAdditional != null) {
							writer.writeTag(ModelTag.animationStream);
								writer.writeTagAttribute(Attrib.value, animationAdditional.getPath());
							writer.endTag();
							}
						}
					}
				}
				if (settings.textureStream != null) {
					writer.writeTag(ModelTag.textureStream);
						writer.writeTagAttribute(Attrib.value, settings.textureStream.getPath());
					writer.endTag();
				}
				// Quality and skin names are written only for character models; a non-character
				// model drops them.
				if (settings.character) {
					writer.writeTag(ModelTag.character);
						writer.writeTagAttribute(Attrib.value, writeBool(settings.character));
					writer.endTag();
					
					if (settings.qualityName != null) {
						writer.writeTag(ModelTag.qualityName);
							writer.writeTagAttribute(Attrib.value, settings.qualityName);
						writer.endTag();
					}
					if (settings.skinName != null) {
						writer.writeTag(ModelTag.skinName);
							writer.writeTagAttribute(Attrib.value, settings.skinName);
						writer.endTag();
					}
				}
				
				// The heightmap group is opened only if at least one of its four values is set.
				// Each child is then omitted at its zero value. For example, height 0 with grid
				// width 64 writes a heightmap tag whose only child is gridWidth. maxFaces is
				// written only when positive, so a negative count is treated like zero.
				if (settings.heightmapHeight != 0.0f || settings.heightmapGridWidth != 0.0f || settings.heightmapGridDepth != 0.0f || settings.heightmapOctreeMaxFaces > 0) {
					writer.writeTag(ModelTag.heightmap);
						if (settings.heightmapHeight != 0.0f) {
							writer.writeTag(ModelTag.height);
								writer.writeTagAttribute(Attrib.value, writeFloat(settings.heightmapHeight));
							writer.endTag();
						}
						if (settings.heightmapGridWidth != 0.0f) {
							writer.writeTag(ModelTag.gridWidth);
								writer.writeTagAttribute(Attrib.value, writeFloat(settings.heightmapGridWidth));
							writer.endTag();
						}
						if (settings.heightmapGridDepth != 0.0f) {
							writer.writeTag(ModelTag.gridDepth);
								writer.writeTagAttribute(Attrib.value, writeFloat(settings.heightmapGridDepth));
							writer.endTag();
						}
						if (settings.heightmapOctreeMaxFaces > 0) {
							writer.writeTag(ModelTag.maxFaces);
								writer.writeTagAttribute(Attrib.value, writeInt(settings.heightmapOctreeMaxFaces));
							writer.endTag();
						}
					writer.endTag();
				}
				
				// Unlike the heightmap group, all four octree children are written whenever space
				// partitioning is on, even when their values are zero.
				if (settings.spacePartitioning) {
					writer.writeTag(ModelTag.octree);
						writer.writeTag(ModelTag.maxSubdivisions);
							writer.writeTagAttribute(Attrib.value, writeInt(settings.octreeMaxSubdivisions));
						writer.endTag();
						writer.writeTag(ModelTag.maxFaces);
							writer.writeTagAttribute(Attrib.value, writeInt(settings.octreeMaxFaces));
						writer.endTag();
						writer.writeTag(ModelTag.minVolume);
							writer.writeTagAttribute(Attrib.value, writeFloat(settings.octreeMinVolume));
						writer.endTag();
						writer.writeTag(ModelTag.optimize);
							writer.writeTagAttribute(Attrib.value, writeBool(settings.octreeOptimizeMesh));
						writer.endTag();
					writer.endTag();
				}
				
				if (settings.optimizer != null) {
					writer.writeTag(ModelTag.optimizerParam);
						// The optimization flags are written as one hex integer rather than as
						// separate tags.
						writer.writeTagAttribute(Attrib.value, writeHexInt(settings.optimizer.getOptimizations()));
					writer.endTag();
				}
				if (settings.lighting != null) {
					writer.writeTag(ModelTag.lighting);
						writer.writeTagAttribute(Attrib.value, settings.lighting.toString());
					writer.endTag();
					
					// The smoothing angle is written only for the three modes tested here, and
					// only when it is positive. Other lighting modes write the mode name alone.
					if (settings.lighting == LightingMode.Default || settings.lighting == LightingMode.SmoothAngle || settings.lighting == LightingMode.SmoothGroupAndAngle) {
						if (settings.lightingSmoothAngle > 0.0f) {
							writer.writeTag(ModelTag.lightingSmoothAngle);
								writer.writeTagAttribute(Attrib.value, writeFloat(settings.lightingSmoothAngle));
							writer.endTag();
						}
					}
				}
				
				// This flag is always written, whether true or false, unlike the boolean tags
				// around it.
				writer.writeTag(ModelTag.addPathInTextureFinder);
					writer.writeTagAttribute(Attrib.value, writeBool(settings.addPathInTextureFinder));
				writer.endTag();
				
				if (settings.prependTexturePath != null) {
					writer.writeTag(ModelTag.prependTexturePath);
						writer.writeTagAttribute(Attrib.value, settings.prependTexturePath);
					writer.endTag();
				}
				
				if (settings.useDiffuseAlpha) {
					writer.writeTag(ModelTag.useDiffuseAlpha);
						writer.writeTagAttribute(Attrib.value, writeBool(settings.useDiffuseAlpha));
					writer.endTag();
				}
				if (settings.forceAlphaTest) {
					writer.writeTag(ModelTag.forceAlphaTest);
						writer.writeTagAttribute(Attrib.value, writeBool(settings.forceAlphaTest));
					writer.endTag();
				}
			writer.endTag();
		}
		writer.endTag();
	}finally{
		writer.close();
	}
	}
	/**
	 * Writes one texture tag per entry, with its sampling parameters as child tags. Mipmap, the
	 * filters, the wraps, target and alpha-test threshold are always present; the remaining
	 * parameters are conditional.
	 */
	public static final void writeTextureLibrary(OutputStream output, boolean xml, TextureLibraryIO library) throws IOException {
		ITagWriter writer = createWriter(output, xml);
	try{
		writer.writeTag(TextureTag.texture_library);
		writer.writeTagAttribute(Attrib.name, library.getName());
		
		for (XmlEntry textureEntry : library.getTextures()) {
			writer.writeTag(TextureTag.texture);
				writer.writeTagAttribute(Attrib.name, textureEntry.name);
				// Each entry's value must be a TextureParam; any other type fails here with a
				// ClassCastException.
				TextureParam param = (TextureParam) textureEntry.value;
				
				writer.writeTag(TextureTag.mipmap);
					writer.writeTagAttribute(Attrib.value, writeBool(param.isMipmap()));
				writer.endTag();
				
				float anisotropicDegree = param.getAnisotropicDegree();
				// Degrees at or below 1.0 are not written, so only values above 1.0 reach the
				// output.
				if (anisotropicDegree > 1.0f) {
					writer.writeTag(TextureTag.anisotropicDegree);
						writer.writeTagAttribute(Attrib.value, writeFloat(anisotropicDegree));
					writer.endTag();
				}
				
				// Filter, wrap and target codes are written as hex integers through writeHexInt.
				writer.writeTag(TextureTag.minFilter);
					writer.writeTagAttribute(Attrib.value, writeHexInt(param.getMinFilter()));
				writer.endTag();
				
				writer.writeTag(TextureTag.magFilter);
					writer.writeTagAttribute(Attrib.value, writeHexInt(param.getMagFilter()));
				writer.endTag();
				
				writer.writeTag(TextureTag.wrapS);
					writer.writeTagAttribute(Attrib.value, writeHexInt(param.getWrapS()));
				writer.endTag();
				
				writer.writeTag(TextureTag.wrapT);
					writer.writeTagAttribute(Attrib.value, writeHexInt(param.getWrapT()));
				writer.endTag();
				
				writer.writeTag(TextureTag.target);
					writer.writeTagAttribute(Attrib.value, writeHexInt(param.getTarget()));
				writer.endTag();
				
				// A negative bit count is omitted, while zero is still written.
				if (param.getNumChannelBits() >= 0) {
					writer.writeTag(TextureTag.numChannelBits);
						writer.writeTagAttribute(Attrib.value, writeInt(param.getNumChannelBits()));
					writer.endTag();
				}
				
				writer.writeTag(TextureTag.alphaTestThreshold);
					writer.writeTagAttribute(Attrib.value, writeInt(param.getAlphaTestThreshold()));
				writer.endTag();
				
				// Swizzling is nested under the compression check, so it is dropped whenever
				// compression is 0, even if it is non-zero itself.
				if (param.getCompression() != 0) {
					writer.writeTag(TextureTag.compression);
						writer.writeTagAttribute(Attrib.value, writeHexInt(param.getCompression()));
					writer.endTag();
					
					if (param.getCompressionSwizzling() != 0) {
						writer.writeTag(TextureTag.swizzling);
							writer.writeTagAttribute(Attrib.value, writeHexInt(param.getCompressionSwizzling()));
						writer.endTag();
					}
				}
			
			writer.endTag();
		}
		writer.endTag();
	}finally{
		writer.close();
	}
	}
	
	/**
	 * Writes each spline's type name and weight, then one control_point tag per key carrying its
	 * time as an attribute. Each control point holds a tangent tag and an optional transform tag.
	 */
	public static final void writeSplineLibrary(OutputStream output, boolean xml, SplineLibraryIO library) throws IOException {
		ITagWriter writer = createWriter(output, xml);
	try{
		writer.writeTag(SplineTag.spline_library);
		writer.writeTagAttribute(Attrib.name, library.getName());
		
		for (XmlEntry splineEntry : library.getSplines()) {
			writer.writeTag(SplineTag.spline);
				writer.writeTagAttribute(Attrib.name, splineEntry.name);
				// Each entry's value must be a Spline, otherwise the cast throws.
				Spline spline = (Spline) splineEntry.value;
				
				writer.writeTag(SplineTag.type);
					writer.writeTagAttribute(Attrib.value, spline.getType().name());
				writer.endTag();
				writer.writeTag(SplineTag.weight);
					writer.writeTagAttribute(Attrib.value, writeFloat(spline.getWeight()));
				writer.endTag();
				
				for (KeyData<ControlPoint> controlPoint : spline.getControlPoints()) {
					writer.writeTag(SplineTag.control_point);
						writer.writeTagAttribute(Attrib.time, writeFloat(controlPoint.time));
						
						writer.writeTag(SplineTag.tangent);
							writer.writeTagAttribute(Attrib.value, writeVec3(controlPoint.value.getTangent()));
						writer.endTag();
						
						// An identity transform writes nothing here, so the control point then has
						// only its tangent child.
						writeTransform(writer, controlPoint.value.getTransform());
					writer.endTag();
				}
			writer.endTag();
		}
		writer.endTag();
	}finally{
		writer.close();
	}
	}
	/**
	 * Shared by spline control points and world instances. An identity transform returns before
	 * any tag is opened; otherwise each component is written only if the transform reports it
	 * present.
	 */
	private static final void writeTransform(ITagWriter writer, Transform transform) throws IOException {
		if (transform.isIdentity()) return;
		
		// One Vec3 is reused for position and scale. This works because each getter refills it
		// just before its value is formatted.
		Vec3 v = new Vec3();
		Quat q = new Quat();
		
		writer.writeTag(SplineTag.transform);
		if (transform.hasPosition()) {
			writer.writeTag(SplineTag.pos);
				transform.getPosition(v);
				writer.writeTagAttribute(Attrib.value, writeVec3(v));
			writer.endTag();
		}
		if (transform.hasRotation()) {
			writer.writeTag(SplineTag.rot);
				// The rotation is tagged with the quaternion value type, so its value attribute
				// holds a formatted Quat.
				writer.writeTagAttribute(Attrib.type, QuatValue.quaternion.toString());
				transform.getRotation(q);
				writer.writeTagAttribute(Attrib.value, writeQuat(q));
			writer.endTag();
		}
		if (transform.hasScale()) {
			writer.writeTag(SplineTag.scl);
				transform.getScale(v);
				writer.writeTagAttribute(Attrib.value, writeVec3(v));
			writer.endTag();
		}
		writer.endTag();
	}

	/**
	 * Writes an animGraphs root with one animGraph tag per entry. Each graph's keyframe, skeleton
	 * and morph roots are wrapped in their own tags, and a root that is null is skipped.
	 */
	public static final void writeAnimGraphLibrary(OutputStream output, boolean xml, AnimGraphLibraryIO library) throws IOException {
		ITagWriter writer = createWriter(output, xml);
	try{
		// The map lives for the whole library, so a node shared by several graphs, or several
		// times within one graph, is written in full once. Every later occurrence carries only its
		// id.
		HashMap<GraphNode, Integer> graphNodes = new HashMap<GraphNode, Integer>();
		
		writer.writeTag(AnimGraphTag.animGraphs);
		
		for (XmlEntry animGraphEntry : library.getAnimGraphs()) {
			writer.writeTag(AnimGraphTag.animGraph);
			writer.writeTagAttribute(Attrib.name, animGraphEntry.name);
			
			AnimGraph animGraph = (AnimGraph) animGraphEntry.value;
			
			AnimNode keyFrameNode = animGraph.getKeyFrameNode();
			if (keyFrameNode != null) {
				writer.writeTag(AnimGraphTag.keyframe);
					writeGraphNode(writer, keyFrameNode, graphNodes);
				writer.endTag();
			}
			GraphNode skeletonGraph = animGraph.getSkeletonGraph();
			if (skeletonGraph != null) {
				writer.writeTag(AnimGraphTag.skeleton);
					writeGraphNode(writer, skeletonGraph, graphNodes);
				writer.endTag();
			}
			GraphNode morphGraph = animGraph.getMorphGraph();
			if (morphGraph != null) {
				writer.writeTag(AnimGraphTag.morph);
					writeGraphNode(writer, morphGraph, graphNodes);
				writer.endTag();
			}
			writer.endTag();
		}
		
		writer.endTag();
	}finally{
		writer.close();
	}
	}
	
	/**
	 * Writes attributes onto the tag the caller has already opened, then nests the node's fields
	 * and inputs inside it. A node already in the map gets only an id attribute, which a reader
	 * must resolve against the node first written with that id.
	 */
	private static final void writeGraphNode(ITagWriter writer, GraphNode graphNode, HashMap<GraphNode, Integer> graphNodes) throws IOException {
		Integer graphNodeId = graphNodes.get(graphNode);
		if (graphNodeId != null) {
			writer.writeTagAttribute(Attrib.id, writeInt(graphNodeId));
			return;
		}
		
		writer.writeTagAttribute(Attrib.type, graphNode.getClass().getName());
		
		String name = graphNode.getName();
		if (name != null) {
			writer.writeTagAttribute(Attrib.name, name);
		}
		
		// Ids are the map size before insertion, so they run 0, 1, 2 in first-visit order. The
		// node is registered before its inputs are visited, so an input that leads back to it
		// writes an id reference instead of recursing again.
		graphNodeId = graphNodes.size();
		graphNodes.put(graphNode, graphNodeId);
		writer.writeTagAttribute(Attrib.id, writeInt(graphNodeId));
		
		SetterIntrospector introspector = new SetterIntrospector(graphNode);
		writeFields(writer, introspector);
		
		int numInputs = graphNode.getNumInputs();
		// Null inputs are skipped but the index attribute keeps the real slot. For example, inputs
		// set at 0 and 2 produce two input tags with index 0 and index 2.
		for (int i =0; i < numInputs; i++) {
			GraphNode inputNode = graphNode.getInput(i);
			if (inputNode == null) {
				continue;
			}
			
			String inputName = graphNode.getInputName(i);
			writer.writeTag(AnimGraphTag.input);
				writer.writeTagAttribute(Attrib.index, writeInt(i));
				if (inputName != null) {
					writer.writeTagAttribute(Attrib.name, inputName);
				}
				writeGraphNode(writer, inputNode, graphNodes);
			writer.endTag();
		}
	}
	/**
	 * Writes one field tag per introspected property whose name and value are both non-null. Only
	 * strings, booleans, integers, floats, animation tracks and key frames are written; properties
	 * of any other type are skipped without error.
	 */
	private static final void writeFields(ITagWriter writer, SetterIntrospector introspector) throws IOException {
		int nbProperties = introspector.getPropertyCount();
		for (int i = 0; i < nbProperties; i++) {
			String name = introspector.getPropertyName(i);
			Object value = introspector.getPropertyValue(i);
			if (name == null || value == null) {
				continue;
			}
			
			boolean serialize = value != null && (value instanceof String || value instanceof Boolean || value instanceof Integer || value instanceof Float || value instanceof AnimationTrack || value instanceof KeyFrame);
			if (serialize) {
				writer.writeTag(AnimGraphTag.field);
				writer.writeTagAttribute(Attrib.name, name);
				
				if (value == null) {
					writer.writeTagAttribute(Attrib.value, "null");
				}else if (value instanceof String) {
					writer.writeTagAttribute(Attrib.value, (String) value);
				}else if (value instanceof Boolean) {
					writer.writeTagAttribute(Attrib.value, writeBool((Boolean) value));
				}else if (value instanceof Integer) {
					writer.writeTagAttribute(Attrib.value, writeInt((Integer) value));
				}else if (value instanceof Float) {
					writer.writeTagAttribute(Attrib.value, writeFloat((Float) value));
				}else if (value instanceof AnimationTrack) {
					// An animation track is written as its class name plus its own introspected
					// fields, nested inside this field tag. This recursion has no id map, so a
					// track is written in full every time it appears.
					SetterIntrospector mBase = new SetterIntrospector(value);
					writer.writeTagAttribute(Attrib.type, value.getClass().getName());
					writeFields(writer, mBase);
				}else if (value instanceof KeyFrame) {
					// A key frame becomes two child tags, times and values, each holding a float
					// array of keyFrame.size() entries in index order.
					KeyFrame keyFrame = (KeyFrame) value;
					writer.writeTagAttribute(Attrib.type, keyFrame.getClass().getName());
					
					writer.writeTag(AnimGraphTag.times);
						float[] times = new float[keyFrame.size()];
						for (int j = 0; j < times.length; j++) {
							times[j] = keyFrame.getTimeAt(j);
						}
						writer.writeTagAttribute(Attrib.value, writeFloatArray(times));
					writer.endTag();
					
					writer.writeTag(AnimGraphTag.values);
						float[] values = new float[keyFrame.size()];
						for (int j = 0; j < values.length; j++) {
							// Every value in the key frame must be a Percent; any other type
							// throws a ClassCastException here.
							values[j] = ((Percent) keyFrame.getValueAt(j)).get();
						}
						writer.writeTagAttribute(Attrib.value, writeFloatArray(values));
					writer.endTag();
				}else{
					throw new IllegalStateException();
				}
				writer.endTag();
			}
		}
	}
	/**
	 * Formats a count, a colon, then the writeFloat results joined by semicolons. For example, two
	 * values a and b give "2:" followed by a, a semicolon, then b. An empty array gives the count
	 * 0 and a colon with nothing after it.
	 */
	private static final String writeFloatArray(float[] values) {
    	String c = writeInt(values.length)+":";
    	boolean first = true;
		for (float f : values) {
			if (!first) {
				c+=";";
			}
			c+=writeFloat(f);
			first = false;
		}
    	return c;
	}
	
	/**
	 * Writes a worlds root with one world tag per WorldIO. Each world lists its model, texture and
	 * spline library references in that order, then its model instances.
	 */
	public static final void writeWorldLibrary(OutputStream output, boolean xml, WorldLibraryIO library) throws IOException {
		ITagWriter writer = createWriter(output, xml);
	try{
		writer.writeTag(WorldTag.worlds);
		for (WorldIO world : library.getWorlds()) {
			writer.writeTag(WorldTag.world);
				writer.writeTagAttribute(Attrib.name, world.name);
				
				for (String modelLibrary : world.modelLibraries) {
					writer.writeTag(WorldTag.model_library);
						writer.writeTagAttribute(Attrib.value, modelLibrary);
					writer.endTag();
				}
				for (String textureLibrary : world.textureLibraries) {
					writer.writeTag(WorldTag.texture_library);
						writer.writeTagAttribute(Attrib.value, textureLibrary);
					writer.endTag();
				}
				for (String splineLibrary : world.splineLibraries) {
					writer.writeTag(WorldTag.spline_library);
						writer.writeTagAttribute(Attrib.value, splineLibrary);
					writer.endTag();
				}
				
				for (ModelInstanceIO modelInstance : world.modelInstances) {
					writer.writeTag(WorldTag.instance);
						writer.writeTagAttribute(Attrib.name, modelInstance.getInstanceName());
						// The from attribute is written only when the instance was copied from
						// another instance, using that object's toString form.
						if (modelInstance.getInstancedFromInstance() != null) writer.writeTagAttribute(Attrib.from, modelInstance.getInstancedFromInstance().toString());
						writer.writeTag(WorldTag.model);
							writer.writeTagAttribute(Attrib.value, modelInstance.getInstancedFromModel());
						writer.endTag();
						// A null transform is skipped here, and an identity transform writes
						// nothing inside writeTransform. In both cases the instance has only its
						// model child.
						if (modelInstance.getTransform() != null) writeTransform(writer, modelInstance.getTransform());
					writer.endTag();
				}
			writer.endTag();
		}
		writer.endTag();
	}finally{
		writer.close();
	}
	}

}

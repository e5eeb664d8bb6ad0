/*
 * Reads a COLLADA document through tag callbacks and turns it into engine meshes, materials, a
 * skeleton and animations. While parsing, parseTag opens a record for each element and attaches it
 * to a list or to the node stack, parseTagContains fills the newest record with decoded text, and
 * parseTagEnd finishes text builders and pops nodes. parseEnd then resolves effects into
 * materials, builds the bind-pose skin from skin controllers, and converts each geometry into a
 * Mesh with faces, skin weights and morph targets. applyModel must run after parseEnd: it walks
 * the scene nodes, instances those meshes per node, attaches keyframes, builds the skeleton and
 * bakes bind-shape matrices into vertex data. State accumulates in the instance's lists, so one
 * reader serves one document.
 */
package app.render;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Stack;
import java.util.TreeSet;

import app.render.ColladaElements.Accessor;
import app.render.ColladaElements.AttributeName;
import app.render.ColladaElements.Axis;
import app.render.ColladaElements.Binding;
import app.render.ColladaElements.Channel;
import app.render.ColladaElements.Controller;
import app.render.ColladaElements.EffectParams;
import app.render.ColladaElements.ElementTag;
import app.render.ColladaElements.FloatData;
import app.render.ColladaElements.FloatsBuilder;
import app.render.ColladaElements.Geometry;
import app.render.ColladaElements.Image;
import app.render.ColladaElements.Input;
import app.render.ColladaElements.Instance;
import app.render.ColladaElements.IntArrayBuilder;
import app.render.ColladaElements.IntMatrixBuilder;
import app.render.ColladaElements.JointAnimation;
import app.render.ColladaElements.Library;
import app.render.ColladaElements.NamesBuilder;
import app.render.ColladaElements.Node;
import app.render.ColladaElements.NodeInstance;
import app.render.ColladaElements.Param;
import app.render.ColladaElements.Polygons;
import app.render.ColladaElements.Primitive;
import app.render.ColladaElements.Reference;
import app.render.ColladaElements.Sampler;
import app.render.ColladaElements.Semantic;
import app.render.ColladaElements.Skin;
import app.render.ColladaElements.Source;
import app.render.ColladaElements.SourcePair;
import app.render.ColladaElements.Target;
import app.render.ColladaElements.Triangles;
import app.render.ColladaElements.VertexInputs;
import app.render.ColladaElements.VertexWeightsBuilder;
import app.render.ColladaElements.Vertices;
import app.render.ColladaElements.WeightIndexBuilder;
import app.render.ColladaElements.XmlElement;
import daldador.animation.Animation;
import daldador.animation.KeyData;
import daldador.animation.KeyFrame;
import daldador.animation.KeyFrameTransform;
import daldador.engine.BonzaiEngine;
import daldador.io.ITagParser;
import daldador.io.ParserUtils;
import daldador.io.log.Log;
import daldador.math.Color3;
import daldador.math.Color4;
import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec2;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.GeometryData;
import daldador.model.Joint;
import daldador.model.JointMotion;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.Skeleton;
import daldador.model.SkinData;
import daldador.model.SkinVertex;
import daldador.model.VertexData;
import daldador.model.asset.AssetManager;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.model.reader.GeometryIndexed;
import daldador.model.reader.GeometryIndexed.FaceIndexed;
import daldador.model.reader.GeometryIndexed.FaceStorage;
import daldador.model.reader.GeometryIndexed.VertexIndexed;
import daldador.model.reader.LightingMode;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.reader.Triangulation;
import daldador.util.FastVector;

/**
 * References between records are kept as id strings and resolved by linear search only after
 * parsing, in parseEnd and applyModel, so a referenced element may appear before or after the
 * element that refers to it.
 */
public final class ColladaModelReader implements ITagParser
{
	private final ModelReaderSettings	settings;
	private final AssetManager			assets;

	/**
	 * Copied from the settings at construction; when false, skin weights, joint setup and all
	 * keyframe building are skipped.
	 */
	private final boolean				animated;
	/**
	 * Set from the authoring_tool text; parseEnd uses it to invert an effect's transparency value
	 * when that effect has no opaque mode.
	 */
	private boolean						sketchUpExported	= false;

	/**
	 * Open node elements with the innermost on top; parseTag pushes and parseTagEnd pops, so
	 * transform and instance elements attach to the innermost open node.
	 */
	private final Stack<Node>			nodeStack			= new Stack<Node>();
	/**
	 * Image records in parse order; each url arrives later from init_from text and is written to
	 * the last entry.
	 */
	private final FastVector<Reference>	images				= new FastVector<Reference>();
	/**
	 * Material records (id, name, effect url) in document order; parseEnd turns each into one
	 * Material at the same index in finalMaterials.
	 */
	private final FastVector<Image>		materials			= new FastVector<Image>();
	private final FastVector<EffectParams>	effects				= new FastVector<EffectParams>();
	private final FastVector<Geometry>	geometries			= new FastVector<Geometry>();
	/**
	 * Top-level nodes under library_nodes, reached only through instance_node urls in buildNodes.
	 */
	private final FastVector<Node>		libraryNodes		= new FastVector<Node>();
	/**
	 * Root nodes of the scene, the starting point for buildNodes and for the joint path search in
	 * buildSkeleton.
	 */
	private final FastVector<Node>		visualSceneNodes	= new FastVector<Node>();
	/**
	 * Every source element in the document whatever its parent; lastSource lets accessor and array
	 * elements fill the one opened most recently.
	 */
	private final FastVector<Source>	sources				= new FastVector<Source>();
	private final FastVector<Library>	animations			= new FastVector<Library>();
	private final FastVector<Controller> controllers		= new FastVector<Controller>();
	/**
	 * Bind-pose joints gathered from all skin controllers, or null when there are none; built in
	 * parseEnd and later given parents, transforms and keyframes by buildNodes.
	 */
	private JointAnimation				skinData			= null;

	/**
	 * Null until parseEnd; materialIndex returns -1 while it is null.
	 */
	private FastVector<Material>		finalMaterials;

	public ColladaModelReader(ModelReaderSettings settings, AssetManager assets)
	{
		this.settings = settings;
		this.assets = assets;
		this.animated = settings.animated;
	}

	/**
	 * Returns null for a null or unparsable string so callers keep their defaults; any exception
	 * from the parse is swallowed.
	 */
	private static final Integer parseIntOrNull(String string)
	{
		if(string != null)
		{
			try
			{
				return ParserUtils.parseInt(string);
			}
			catch(Throwable ignore)
			{}
		}
		return null;
	}

	private static final Vec3 toVec3(float[] values)
	{
		return new Vec3(values[0], values[1], values[2]);
	}

	/**
	 * The fourth value is an angle in degrees; a zero angle returns null so callers drop the
	 * rotation instead of storing it.
	 */
	private static final Quat toQuat(float[] values)
	{
		Vec3 axis = new Vec3(values[0], values[1], values[2]);
		float angle;
		if((angle = MathFunc.toRadians(values[3])) == 0.0f) return null;
		return new Quat().setAxisAngle(axis, angle);
	}

	/**
	 * Returns the transpose of the matrix built from the 16 floats; both the skin inverse-bind
	 * data and node matrix elements pass through here.
	 */
	private static final Mat4x4 toMat4x4(float[] values)
	{
		return new Mat4x4(values).clone().transpose();
	}

	/**
	 * Folds a node's transform elements into one Transform. Consecutive elements of the same kind
	 * merge: translations add, rotations multiply, scales multiply and matrices multiply. A
	 * rotation with zero angle is dropped without updating lastTag, so translate, rotate 0,
	 * translate still merges the two translations into one entry.
	 */
	private static final Transform buildTransform(Node node)
	{
		FastVector<Object> values = new FastVector<Object>(node.sources.size());
		FastVector<ElementTag> tags = new FastVector<ElementTag>(node.sources.size());
		Object last = null;
		ElementTag lastTag = null;
		for(FloatData s : node.sources)
		{
			// count carries the ElementTag ordinal that parseTagContains passed to addSource, not
			// an element count.
			ElementTag tag = ElementTag.values()[s.count];
			if(lastTag == tag)
			{
				switch(tag)
				{
				case translate:
				{
					((Vec3)last).add(toVec3(s.values));
				}
				break;
				case rotate:
				{
					Quat q;
					if((q = toQuat(s.values)) != null)
					{
						((Quat)last).multiply((Quat)last, q);
					}
				}
				break;
				case scale:
				{
					((Vec3)last).multiply(toVec3(s.values));
				}
				break;
				case matrix:
				{
					((Mat4x4)last).multiply((Mat4x4)last, toMat4x4(s.values));
				}
				break;
				}
			}
			else
			{
				switch(tag)
				{
				case translate:
				case scale:
					last = toVec3(s.values);
					break;
				case rotate:
				{
					Quat q;
					if((q = toQuat(s.values)) != null)
					{
						last = q;
					}
					else continue;
				}
				break;
				case matrix:
					last = toMat4x4(s.values);
					break;
				default:
					continue;
				}
				lastTag = tag;
				values.add(last);
				tags.add(lastTag);
			}
		}

		// The transform counts as simple when its tags appear in the order translate, scale,
		// rotate, each at most once: uniq is consumed from the front, so [translate, rotate]
		// passes while [rotate, translate] or any matrix fails. An empty tag list is also simple
		// and yields a default Transform.
		final boolean simpleTranform;
		{
			boolean allPresent = true;
			FastVector<ElementTag> uniq = new FastVector<ElementTag>(3);
			uniq.add(ElementTag.translate);
			uniq.add(ElementTag.scale);
			uniq.add(ElementTag.rotate);
			search: for(ElementTag t : tags)
			{
				while(!uniq.isEmpty())
				{
					if(uniq.remove(0) == t)
					{
						continue search;
					}
				}
				allPresent = false;
				break;
			}
			simpleTranform = allPresent;
		}

		final Transform tfm;
		if(simpleTranform)
		{
			tfm = new Transform();
			for(int i = 0; i < tags.size(); i++)
			{
				Object nextData = values.get(i);
				switch(tags.get(i))
				{
				case translate:
					tfm.setPosition((Vec3)nextData);
					break;
				case rotate:
					tfm.setRotation((Quat)nextData);
					break;
				case scale:
					tfm.setScale((Vec3)nextData);
					break;
				default:
					break;
				}
			}
		}
		else
		{
			// A non-simple list with a single entry can only be a matrix, because any lone
			// translate, scale or rotate passes the check above.
			if(values.size() == 1)
			{
				Mat4x4 matrix = (Mat4x4)values.get(0);
				tfm = new Transform().setMatrix(matrix);
			}
			else
			{
				// Several mixed elements are composed in document order onto an identity matrix
				// and stored as a matrix transform.
				Mat4x4 matrix = Mat4x4.identity();
				for(int i = 0; i < tags.size(); i++)
				{
					Object nextData = values.get(i);
					switch(tags.get(i))
					{
					case translate:
						matrix.translateLocal((Vec3)nextData);
						break;
					case rotate:
						matrix.rotate((Quat)nextData);
						break;
					case scale:
						matrix.scale((Vec3)nextData);
						break;
					case matrix:
						matrix.multiply(matrix, (Mat4x4)nextData);
						break;
					default:
						break;
					}
				}
				tfm = new Transform().setMatrix(matrix);
			}
		}

		// A scale whose distance from (1,1,1) is under 1e-5 is cleared with setScale(null).
		if(tfm.hasScale())
		{
			Vec3 scale = tfm.getScale(new Vec3());
			if(scale.distance(Vec3.one) < 1e-5)
			{
				tfm.setScale(null);
			}
		}
		return tfm;
	}

	/**
	 * Each of these helpers returns the newest record of its kind; nested elements rely on
	 * parseTag having already opened the enclosing record.
	 */
	private final EffectParams lastEffect()
	{
		return this.effects.get(this.effects.size() - 1);
	}

	private final Geometry lastGeometry()
	{
		return this.geometries.get(this.geometries.size() - 1);
	}

	private final Library lastAnimation()
	{
		return this.animations.get(this.animations.size() - 1);
	}

	private final Sampler lastSampler()
	{
		Library animation;
		return (animation = lastAnimation()).samplers.get(animation.samplers.size() - 1);
	}

	private final Source lastSource()
	{
		return this.sources.get(this.sources.size() - 1);
	}

	private final Controller lastController()
	{
		return this.controllers.get(this.controllers.size() - 1);
	}

	/**
	 * Newest primitive of the newest geometry, that is the triangles, polygons or polylist element
	 * currently being read.
	 */
	private final Primitive lastPrimitives()
	{
		Geometry horse;
		return (horse = lastGeometry()).primitives.get(horse.primitives.size() - 1);
	}

	private final Binding lastParam()
	{
		EffectParams ep;
		return (ep = lastEffect()).bindings.get(ep.bindings.size() - 1);
	}

	/**
	 * Innermost open node; transform and instance elements are read only inside a node.
	 */
	private final Node currentNode()
	{
		return this.nodeStack.peek();
	}

	/**
	 * Runs once after the document is read. The order matters: materials first, then skinData,
	 * which readGeometry needs to map joint names to indices, then controller geometries, then
	 * plain geometries that no controller filled, and last the normalization of material names.
	 */
	@Override
	public final void parseEnd()
	{
		finalMaterials = new FastVector<Material>();
		Image mat;
		EffectParams effect;
		for(int i = 0; i < this.materials.size(); i++)
		{
			mat = this.materials.get(i);
			// An effect is matched by comparing its id with the material's instance_effect url
			// stripped of '#'; a material with no matching effect gets a default Material.
			String e = stripHash(mat.url);
			effect = null;
			for(int j = 0; j < this.effects.size(); j++)
			{
				EffectParams ej = this.effects.get(j);
				if(ej.name.equals(e))
				{
					effect = ej;
					break;
				}
			}

			Material material;
			if(effect != null)
			{
				material = effect.material.clone();

				// For the flagged authoring tool and no opaque mode, the stored transparency is
				// inverted in place on the effect before the getters below run.
				if(effect.transparency != null)
				{
					if(this.sketchUpExported && effect.index == null)
					{
						effect.transparency = 1.0f - effect.transparency;
					}
				}
				float transparency;
				// ti is the opaque mode set in parseTag: 1 for A_ONE or none, 2 RGB_ZERO, 3
				// A_ZERO, 4 RGB_ONE. The chosen value acts as opacity and its complement is
				// stored, e.g. getOpacity 0.25 stores 0.75 under mode 1 and 0.25 under mode 3.
				final int ti = effect.index != null ? effect.index : 1;
				switch(ti)
				{
				default:
				case 1:
					transparency = effect.getOpacity();
					break;
				case 2:
					transparency = 1.0f - effect.getLuminance();
					break;
				case 3:
					transparency = 1.0f - effect.getOpacity();
					break;
				case 4:
					transparency = effect.getLuminance();
					break;
				}
				material.setTransparency(1.0f - transparency);

				Map map;

				// The texture names recorded per color channel become maps: sid gives Diffuse,
				// type gives Height plus Normal, image gives Specular and texture gives Shininess.
				if(effect.sid != null && (map = createMap(effect, effect.sid)) != null)
				{
					map.type = Map.MapType.Diffuse;
					material.maps.put(map);
				}

				if(effect.type != null && (map = createMap(effect, effect.type)) != null)
				{
					{
						// The bump texture is kept twice: a Height map with the original texture,
						// and a Normal map whose texture is requested from the settings under
						// map.getName() with a '#DOT3#' suffix.
						Map mapHeight = map.clone();
						mapHeight.type = Map.MapType.Height;
						material.maps.put(mapHeight);
					}
					map.type = Map.MapType.Normal;
					map.texture = settings.createTexture(this.assets, map.getName() + "#DOT3#");
					material.maps.put(map);
				}

				if(effect.image != null && (map = createMap(effect, effect.image)) != null)
				{
					map.type = Map.MapType.Specular;
					material.maps.put(map);
				}

				if(effect.texture != null && (map = createMap(effect, effect.texture)) != null)
				{
					map.type = Map.MapType.Shininess;
					material.maps.put(map);
				}
			}
			else
			{
				material = new Material();
			}
			// The id names the material, falling back to the name attribute when no id was given.
			material.name = mat.id;
			if(material.name == null) material.name = mat.name;
			this.finalMaterials.add(material);
		}

		// Counts materials at exactly 0 and those at neither 0 nor 1. When both counts are zero,
		// every material sits at exactly 1 or there are none, and all are flipped, e.g. three
		// materials at 1.0 all become 0.0.
		int zeros = 0;
		int nonzeros = 0;
		for(Material m : this.finalMaterials)
		{
			float opacity;
			if((opacity = m.getTransparency()) == 0.0f)
			{
				zeros++;
			}
			else if(opacity != 1.0f)
			{
				nonzeros++;
			}
		}
		if(zeros + nonzeros == 0)
		{
			Log.println("Fix transparency");
			for(Material m : this.finalMaterials)
			{
				m.setTransparency(1.0f - m.getTransparency());
			}
		}

		// Only skin controllers with both a JOINT and an INV_BIND_MATRIX source, the latter with
		// 16 floats per entry, contribute joints.
		FastVector<SourcePair> sourcesFromSkin = new FastVector<SourcePair>();
		for(Controller controller : this.controllers)
		{
			if(controller.hasSkin())
			{
				Skin skin = controller.skin;
				Source joints = findInputSource(skin.params, skin.joints, Semantic.JOINT);
				Source invBind = findInputSource(skin.params, skin.joints, Semantic.INV_BIND_MATRIX);
				if(joints != null && invBind != null)
				{
					if(invBind.primitive.stride == 16)
					{
						sourcesFromSkin.add(new SourcePair(joints, invBind));
					}
				}
			}
		}

		this.skinData = buildSkin(sourcesFromSkin);

		for(Controller controller : this.controllers)
		{
			Geometry geometry = null;
			if(controller.hasSkin())
			{
				// Skin controllers reach their geometry through the skin source and morph
				// controllers through the morph source; the controller is passed along so weights
				// or targets can be attached.
				geometry = findGeometry(controller.skin.id);
			}
			else if(controller.hasVertices())
			{
				geometry = findGeometry(controller.vertices.id);
			}
			if(geometry != null)
			{
				readGeometry(geometry, controller);
			}
		}

		// Geometries still without a mesh, either used by no controller or left empty by an
		// earlier attempt, are read without controller data.
		for(Geometry geometry : this.geometries)
		{
			if(geometry.mesh == null)
			{
				readGeometry(geometry, null);
			}
		}

		for(Material mat2 : this.finalMaterials)
		{
			mat2.name = ModelReaderSettings.materialName(mat2.name);
		}
	}

	/**
	 * Creates one Joint per distinct joint name across all skin sources, holding at time 0 the
	 * inverse of its transposed inverse-bind matrix. nameSet doubles as a not-yet-taken set:
	 * remove succeeds only the first time a name is met, so a joint shared by several controllers
	 * keeps the first controller's matrix. Returns null without names and throws when the joint
	 * arrays carry different tags.
	 */
	private static JointAnimation buildSkin(FastVector<SourcePair> sources)
	{
		HashSet<String> nameSet = new HashSet<String>();
		for(SourcePair p : sources)
		{
			for(String s : p.first.node.names.getStrings())
			{
				nameSet.add(s);
			}
		}

		final int skinJoints;
		if((skinJoints = nameSet.size()) <= 0)
		{
			return null;
		}

		Joint[] joints = new Joint[skinJoints];
		String[] skinNames = new String[skinJoints];
		HashSet<ElementTag> tfmTags = new HashSet<ElementTag>();
		int jointCount = 0;
		float[] inverseMatrixBuffer = new float[16];
		Mat4x4 bind = new Mat4x4();
		for(SourcePair p : sources)
		{
			int cnt = p.first.primitive.count;

			String[] names = p.first.node.names.getStrings();
			float[] inversed = p.second.node.matrix.getFloats();
			tfmTags.add(p.first.node.tag);

			for(int j = 0; j < cnt; j++)
			{
				String inverseName = names[j];
				if(nameSet.remove(inverseName))
				{
					// j << 4 is j * 16, the start of joint j's matrix, e.g. joint 2 reads floats
					// 32 to 47.
					System.arraycopy(inversed, j << 4, inverseMatrixBuffer, 0, 16);

					bind.inverse(toMat4x4(inverseMatrixBuffer));
					Transform tfm = new Transform();
					tfm.setMatrix(bind);
					Joint joint = new Joint(names[j]);
					joint.keys.insert(0.0f, tfm);
					joints[jointCount] = joint;
					skinNames[jointCount] = joint.getName();
					jointCount++;
				}
			}
		}

		if(tfmTags.size() > 1)
		{
			throw new RuntimeException("Unsupported multiple skin controller with different tag");
		}
		// The single array tag is kept so scene nodes are later matched with getId, getName and
		// getIdOrName for the same kind of array.
		final ElementTag tfmTag = tfmTags.iterator().next();
		return new JointAnimation(new JointMotion("bind-pose", joints), skinNames, tfmTag);
	}

	/**
	 * Turns one geometry into a Mesh: faces and vertex data from readFaces, skin weights from a
	 * skin controller, morph targets from a morph controller. The mesh is stored on the geometry
	 * and true returned only when at least one GeometryData was produced; loaded records whether
	 * skin weights were attached.
	 */
	@SuppressWarnings("unchecked")
	private boolean readGeometry(Geometry geometry, Controller controller)
	{
		boolean filled = false;

		VertexData vd = new VertexData();
		FaceStorage fs = readFaces(geometry, vd);

		if(this.animated)
		{
			if(controller != null && controller.hasSkin())
			{
				if(this.skinData != null)
				{
					Skin skin = controller.skin;
					Source skinJoints = findInputSource(skin.params, skin.joints, Semantic.JOINT);
					VertexWeightsBuilder weights;
					if((weights = skin.weights) != null && weights.hasData() && skinJoints != null)
					{
						final int vertexCount = weights.count;
						final int[] vcount;
						// Weights are read only when the vcount array holds exactly one entry per
						// weighted vertex.
						if((vcount = weights.vcount.getInts()).length == vertexCount)
						{
							int jointsOffset = -1;
							int weightOffset = -1;
							Source weigthSource = null;
							// Finds the JOINT and WEIGHT column offsets within each v tuple;
							// inputs whose source has no data are passed over.
							for(Input input : weights.inputs)
							{
								Source src;
								if((src = findSource(controller.skin.joints, input.source)).hasData())
								{
									if(input.semantic == Semantic.JOINT)
									{
										jointsOffset = input.offset;
									}
									else if(input.semantic == Semantic.WEIGHT)
									{
										weightOffset = input.offset;
										weigthSource = src;
									}
								}
							}
							if(jointsOffset != -1 && weightOffset != -1 && weigthSource != null)
							{
								String[] names = skinJoints.node.names.getStrings();
								// nameMap turns a controller-local joint index into the index of
								// the same name in skinData, so controllers with different joint
								// lists share one index space.
								int[] nameMap = new int[names.length];
								for(int i = 0; i < names.length; i++)
								{
									nameMap[i] = this.skinData.indexOf(names[i]);
								}

								final int[] vValues = ((IntArrayBuilder)weights.v).getInts();
								final int[] vCounts = weights.vcount.getInts();
								final int stride = weights.inputs.size();
								final float[] weightData = weigthSource.node.matrix.getFloats();

								final SkinData skinData = new SkinData(vertexCount);
								SkinVertex vertex;
								// Each vertex reads vCounts[i] tuples of stride ints, with k
								// running across all vertices. Example with JOINT at offset 0,
								// WEIGHT at offset 1, vcount [2, 1] and v [3,0, 5,1, 3,2]: vertex
								// 0 gets joints nameMap[3] and nameMap[5] with weightData[0] and
								// weightData[1]; vertex 1 gets nameMap[3] with weightData[2].
								for(int i = 0, k = 0; i < vCounts.length; i++)
								{
									int skinsPerVetex = vCounts[i];
									vertex = new SkinVertex(skinsPerVetex);
									for(int j = 0; j < skinsPerVetex; j++)
									{
										vertex.ids[j] = nameMap[vValues[k + jointsOffset]];
										vertex.weights[j] = weightData[vValues[k + weightOffset]];
										k += stride;
									}
									vertex.weld();
									skinData.skinVertices.set(i, vertex);
								}
								vd.skin = skinData;
							}
						}
					}
				}
			}
		}

		HashMap<String, VertexData> morphTargets = null;
		// A morph controller's MORPH_TARGET names are geometry ids; each target is read into its
		// own VertexData, kept only if it has positions, and its face layout is discarded. An
		// empty result becomes null, so fillGeometry gets true and fillTargets is skipped.
		if(controller != null && controller.hasVertices())
		{
			Vertices morph = controller.vertices;
			Source targets;
			if((targets = findInputSource(morph.params, morph.inputs, Semantic.MORPH_TARGET)) != null)
			{
				String[] names = targets.node.names.getStrings();
				morphTargets = new HashMap<String, VertexData>();
				for(String name : names)
				{
					Geometry target;
					if((target = findGeometry(name)) != null)
					{
						VertexData tvd = new VertexData();
						readFaces(target, tvd);
						if(tvd.positions != null)
						{
							morphTargets.put(name, tvd);
						}
					}
				}
				if(morphTargets.isEmpty())
				{
					morphTargets = null;
				}
			}
		}

		Mesh mesh;
		mesh = new Mesh();
		mesh.name = geometry.name != null ? geometry.name : geometry.id;

		LightingMode lightingMode;
		// Default lighting resolves to SmoothAngle when a positive smooth angle is set, otherwise
		// PerVertex.
		if((lightingMode = this.settings.lighting) == LightingMode.Default)
		{
			if(this.settings.lightingSmoothAngle > 0.0f)
			{
				lightingMode = LightingMode.SmoothAngle;
			}
			else
			{
				lightingMode = LightingMode.PerVertex;
			}
		}

		GeometryIndexed geom;
		geom = new GeometryIndexed(lightingMode, false);
		geom.setFaces(fs);

		if(lightingMode == LightingMode.SmoothAngle || lightingMode == LightingMode.SmoothGroupAndAngle)
		{
			geom.setSmoothAngle(this.settings.lightingSmoothAngle);
		}

		// Decided before filling, from whether readFaces kept any normals and the engine's reader
		// flag.
		final boolean fixNormals = vd.normals != null && BonzaiEngine.get().isReaderDaeFixBadsidedNormals();
		geom.fillGeometry(mesh, vd, morphTargets == null);
		if(morphTargets != null)
		{
			geom.fillTargets(mesh, morphTargets);
		}
		if(fixNormals)
		{
			GeometryIndexed.fixNormalOrientation(mesh);
		}

		filled = vd.skin != null;
		// Each filled GeometryData's material ID is used as an index into the geometry's
		// primitives; that primitive's material symbol is stored in nameByIndex under the
		// GeometryData's position, and the ID is reset to -1 for instantiateMesh to resolve per
		// scene instance.
		if(!mesh.geometries.isEmpty())
		{
			for(int i = 0; i < mesh.geometries.size(); i++)
			{
				GeometryData geometryData = mesh.geometries.get(i);
				Primitive primitive = geometry.primitives.get(geometryData.getMaterialID());
				geometry.nameByIndex.put(i, primitive.material);
				geometryData.setMaterialID(-1);
			}

			geometry.mesh = mesh;
			geometry.loaded = filled;
			return true;
		}
		return false;
	}

	/**
	 * Reads positions, texture coordinates and normals of one geometry into vd and builds triangle
	 * faces into a FaceStorage requested per primitive index. Each attribute comes from the first
	 * usable source; a later input naming a different source gets no offset, and a primitive
	 * without a position offset adds no faces.
	 */
	private static FaceStorage readFaces(Geometry geometry, VertexData vd)
	{
		String posSrc = null;
		String nrmSrc = null;
		String texSrc = null;

		final boolean readNormals = BonzaiEngine.get().isReaderDaeNormals();
		final FaceStorage fs = new FaceStorage();

		for(int primitiveIndex = 0; primitiveIndex < geometry.primitives.size(); primitiveIndex++)
		{
			Primitive primitive;
			if((primitive = geometry.primitives.get(primitiveIndex)).hasData())
			{
				int posOffset = -1;
				int texOffset = -1;
				int nrmOffset = -1;

				FastVector<Input> inputs = new FastVector<Input>();
				{
					// A VERTEX input stands for the inputs of the geometry's vertices element,
					// which replace it when the ids match after '#' is removed.
					for(Input input : primitive.inputs)
					{
						if(input.semantic == Semantic.VERTEX)
						{
							String accessSource = stripHash(input.source);
							if(geometry.accessor != null)
							{
								if(geometry.accessor.source.equals(accessSource))
								{
									inputs.addAll(geometry.accessor.params);
								}
							}
						}
						else
						{
							inputs.add(input);
						}
					}
				}
				for(Input input : inputs)
				{
					Source source = null;
					String inputName = input.source;
					// Inputs whose source is absent from this geometry's sources, or has no data,
					// are skipped.
					if((source = findSource(geometry.sources, inputName)) != null && source.hasData())
					{
						if(input.semantic == Semantic.POSITION)
						{
							if(vd.positions == null)
							{
								// toVec3Array returns null for strides other than 2 or 3; such a
								// source is skipped and a later POSITION input can still be tried.
								if((vd.positions = toVec3Array(source)) == null)
								{
									continue;
								}
								posSrc = input.source;
							}
							if(posSrc != null)
							{
								if(posSrc.equals(input.source))
								{
									posOffset = input.offset;
								}
							}
						}
						else if(input.semantic == Semantic.TEXCOORD)
						{
							if(vd.texCoords == null)
							{
								Vec2 tempVec = new Vec2();
								float[] floatData = source.node.matrix.getFloats();

								// count is the larger of the accessor count and the float count
								// divided by stride. Stride 3 keeps the first two values, e.g.
								// [u0,v0,w0,u1,v1,w1] becomes (u0,v0),(u1,v1); any other stride
								// leaves no texture coordinates.
								int count = MathFunc.max(source.primitive.count, floatData.length / source.primitive.stride);
								switch(source.primitive.stride)
								{
								case 2:
									Vec2Array uvs = new Vec2Array(count);
									uvs.setElements(floatData);
									vd.texCoords = uvs;
									break;
								case 3:
								{
									uvs = new Vec2Array(count);
									for(int i = 0; i < count; i++)
									{
										uvs.set(i, tempVec.set(floatData[(i * 3)], floatData[(i * 3) + 1]));
									}
									vd.texCoords = uvs;
								}
								break;
								default:
									vd.texCoords = null;
									break;
								}
								if(vd.texCoords == null)
								{
									continue;

								}
								texSrc = input.source;
							}
							if(texSrc != null)
							{
								if(texSrc.equals(input.source))
								{
									texOffset = input.offset;
								}
							}
						}
						else if(input.semantic == Semantic.NORMAL && readNormals)
						{
							// Normals are read only when the engine flag allows; a set in which
							// every normal equals the Z axis, or an empty set, is dropped as if
							// absent and leaves nrmSrc unset.
							if(vd.normals == null)
							{
								if((vd.normals = toVec3Array(source)) != null)
								{
									Vec3 temp = new Vec3();
									boolean zAxis = true;
									for(int i = 0; i < vd.normals.length; i++)
									{
										vd.normals.get(i, temp);
										if(!temp.equals(Vec3.axisZ))
										{
											zAxis = false;
											break;
										}
									}
									if(zAxis)
									{
										vd.normals = null;
									}
								}
								if(vd.normals == null)
								{
									continue;

								}
								nrmSrc = input.source;
							}
							if(nrmSrc != null)
							{
								if(nrmSrc.equals(input.source))
								{
									nrmOffset = input.offset;
								}
							}
						}
					}
				}

				if(posOffset != -1)
				{
					VertexIndexed vertexStorage = new VertexIndexed();

					// Flat index buffers come from triangles and polylist; inputsPerVertex is the
					// number of input elements on the primitive and sets the width of each index
					// tuple.
					if(primitive.buffer instanceof IntArrayBuilder)
					{
						int[] indices = ((IntArrayBuilder)primitive.buffer).getInts();
						int inputsPerVertex = primitive.inputs.size();
						FastVector<FaceIndexed> storage = fs.getStorage(primitiveIndex, primitive.stride);
						// Polylist: each vcount entry is one polygon of vc vertices using vc *
						// inputsPerVertex ints; it is triangulated against the positions and every
						// triangle gets smoothing group 1. With 2 inputs and vcount [4, 3], the
						// first polygon reads ints 0 to 7 and the second starts at 8.
						if(primitive.vcount != null)
						{
							int idx = 0;
							for(int vc : primitive.vcount.getInts())
							{
								FastVector<VertexIndexed> poly = new FastVector<VertexIndexed>();
								for(int i = 0; i < vc; i++)
								{
									final int offset = idx + (i * inputsPerVertex);
									// The position index is passed as both the first and the
									// fourth argument.
									final VertexIndexed v = new VertexIndexed(indices[offset + posOffset], texOffset != -1 ? indices[offset + texOffset] : -1, nrmOffset != -1 ? indices[offset + nrmOffset] : -1, indices[offset + posOffset]);
									poly.add(v);
								}
								for(FaceIndexed f : Triangulation.triangulate(poly, vd.positions))
								{
									f.setSmoothGroups(1);
									storage.add(f);
								}
								idx += inputsPerVertex * vc;
							}
						}
						else
						{
							// Triangles: stride holds the count attribute, so that many triangles
							// are read, each using 3 * inputsPerVertex ints, e.g. 2 triangles with
							// 3 inputs read 18 ints.
							int idx = 0;
							for(int vc = 0; vc < primitive.stride; vc++)
							{
								FaceIndexed face = new FaceIndexed(true);
								for(int i = 0; i < 3; i++)
								{
									final int offset = idx + posOffset;
									final int vIndex = indices[offset];
									face.setVertex(i, vertexStorage.set(vIndex, texOffset != -1 ? indices[idx + texOffset] : -1, nrmOffset != -1 ? indices[idx + nrmOffset] : -1, indices[offset]));
									idx += inputsPerVertex;
								}
								storage.add(face);
							}
						}
					}
					else if(primitive.buffer instanceof IntMatrixBuilder)
					{
						// Polygons: each row is one polygon, fanned from its first vertex into vc
						// - 2 triangles, e.g. a five-vertex row gives (0,1,2), (0,2,3), (0,3,4).
						final int[][] m = ((IntMatrixBuilder)primitive.buffer).getRows();
						final int inputsPerVertex = primitive.inputs.size();
						final FastVector<FaceIndexed> storage = fs.getStorage(primitiveIndex, m.length);

						int offset;
						for(int[] idx : m)
						{
							final int vc = idx.length / inputsPerVertex;
							for(int i = 0; i < vc - 2; i++)
							{
								offset = (0 * inputsPerVertex);
								int offset2 = ((i + 1) * inputsPerVertex);
								int offset3 = ((i + 2) * inputsPerVertex);

								FaceIndexed face = new FaceIndexed(true);
								face.setVertex(0, vertexStorage.set(idx[offset + posOffset], texOffset != -1 ? idx[offset + texOffset] : -1, nrmOffset != -1 ? idx[offset + nrmOffset] : -1, idx[offset + posOffset]));
								face.setVertex(1, vertexStorage.set(idx[offset2 + posOffset], texOffset != -1 ? idx[offset2 + texOffset] : -1, nrmOffset != -1 ? idx[offset2 + nrmOffset] : -1, idx[offset2 + posOffset]));
								face.setVertex(2, vertexStorage.set(idx[offset3 + posOffset], texOffset != -1 ? idx[offset3 + texOffset] : -1, nrmOffset != -1 ? idx[offset3 + nrmOffset] : -1, idx[offset3 + posOffset]));
								storage.add(face);
							}
						}
					}
				}
			}
		}

		return fs;
	}

	/**
	 * Builds the scene into the model; parseEnd must have run, since instanced meshes come from
	 * geometry.mesh and material indices from finalMaterials.
	 */
	public final void applyModel(Model model)
	{
		// One-element arrays let the recursive buildNodes report the latest key time and whether
		// any instanced geometry carries skin weights.
		float[] maxTime = new float[1];
		boolean[] hasSkin = new boolean[1];
		HashMap<Mesh, Mat4x4> transforms = new HashMap<Mesh, Mat4x4>();
		this.buildNodes(model.meshes, null, this.visualSceneNodes, maxTime, hasSkin, transforms);
		HashMap<Integer, Integer> sort = null;
		if(hasSkin[0])
		{
			sort = buildSkeleton(model);
		}
		// Without a skeleton, any keyframed node yields one animation spanning 0 to the latest key
		// time.
		if(model.skeleton == null && maxTime[0] > 0.0f)
		{
			Animation anim = new Animation();
			anim.name = "anim";
			anim.start = 0.0f;
			anim.end = maxTime[0];
			model.addAnimation(anim);
		}

		// When more than one animation exists the second is made current, otherwise the first.
		if(model.getNumAnimations() > 0) model.getAnimationContext().setAnimation(model.getAnimation(model.getNumAnimations() > 1 ? 1 : 0));
		// A model without meshes returns here, before materials, joint sorting and bind-shape
		// baking.
		if(model.meshes.isEmpty()) return;

		if(this.finalMaterials != null)
		{
			model.materials.addAll(this.finalMaterials);
		}

		// The joint order computed by buildSkeleton is applied to the model here.
		if(sort != null)
		{
			model.skeleton.applySort(model, sort);
		}

		// Bind-shape matrices are baked into vertices. VertexData reached by more than one
		// GeometryData is collected first so applyTransform clones it rather than changing data
		// another geometry uses; processed starts fresh for each top-level mesh, so reuse is found
		// within each top-level subtree.
		if(!transforms.isEmpty())
		{
			HashSet<VertexData> shared = new HashSet<VertexData>();
			for(Mesh mesh : model.meshes)
			{
				collectSharedData(mesh, shared, new HashSet<VertexData>());
			}
			for(Entry<Mesh, Mat4x4> e : transforms.entrySet())
			{
				applyTransform(e.getKey(), e.getValue(), shared);
			}
		}
	}

	/**
	 * Multiplies the vertices of the mesh and all its children by the bind-shape matrix combined
	 * with the mesh's first transform key, which is then removed from the mesh. Children receive
	 * the combined matrix.
	 */
	private static final void applyTransform(Mesh mesh, Mat4x4 mat4x4, HashSet<VertexData> shared)
	{
		Mat4x4 tm = new Mat4x4();
		tm.set(mat4x4);

		KeyFrame trans = mesh.getTransforms();
		if(trans != null && trans.size() > 0)
		{
			Transform t = (Transform)trans.getValueAt(0);
			mesh.setTransforms(null);
			Transform.multiply(tm, tm, t);
		}

		for(int i = 0; i < mesh.geometries.size(); i++)
		{
			GeometryData geom = mesh.geometries.get(i);
			VertexData vtx = geom.getVertices();
			final boolean shtd;
			// Shared vertex data is cloned and swapped in through withVertices so other users keep
			// the original; onVerticesChanged runs only when multiply reports a change.
			if(shtd = shared.contains(vtx))
			{
				vtx = vtx.clone();
			}

			if(vtx.multiply(tm))
			{
				geom.onVerticesChanged(true);
			}
			if(shtd)
			{
				mesh.geometries.set(i, geom.withVertices(vtx));
			}
		}
		for(Mesh m : mesh.childs)
		{
			applyTransform(m, tm, shared);
		}
	}

	/**
	 * Adds to duplicates every VertexData met a second time while walking the mesh tree; processed
	 * holds those met once.
	 */
	private static final void collectSharedData(Mesh mesh, HashSet<VertexData> duplicates, HashSet<VertexData> processed)
	{
		for(GeometryData geom : mesh.geometries)
		{
			VertexData vtx = geom.getVertices();
			if(processed.contains(vtx))
			{
				duplicates.add(vtx);
			}
			else
			{
				processed.add(vtx);
			}
		}
		for(Mesh m : mesh.childs)
		{
			collectSharedData(m, duplicates, processed);
		}
	}

	/**
	 * Creates the skeleton from the bind-pose motion and, when animated, a default animation whose
	 * joints carry the keyframes or static transforms stored by buildNodes. Ends by sorting
	 * joints, converting the bind pose from absolute to relative and building bind-pose matrices
	 * in that order; the sort map is returned for applyModel.
	 */
	private HashMap<Integer, Integer> buildSkeleton(Model model)
	{
		final JointMotion skinningMotion = this.skinData.motion;
		Skeleton skeleton = new Skeleton(skinningMotion);
		model.skeleton = skeleton;
		model.addAnimationBindPose();

		if(this.animated)
		{
			JointMotion defaultMotion;
			{
				final int jointCount = this.skinData.count;
				defaultMotion = skinningMotion.duplicateHierarchy(this.settings.getDefaultSkinAnimName());
				boolean skip = false;
				float duration = 0.0f;
				// Each joint takes its keyframes, else its static transform at time 0; a joint
				// with neither sets skip, which drops the whole default animation. duration
				// becomes the latest key end time over all joints.
				for(int i = 0; i < jointCount; i++)
				{
					Joint j = defaultMotion.joints[i];
					Transform transform = this.skinData.transforms[i];

					KeyFrame kframe = this.skinData.keyFrames[i];
					if(kframe != null && kframe.size() > 0)
					{
						for(KeyData e : (Iterable<KeyData>)kframe)
						{
							Transform t = ((Transform)e.value).clone();
							j.keys.insert(e.time, t);
						}
					}
					else if(transform != null)
					{
						Transform t = transform.clone();
						j.keys.insert(0, t);
					}
					else
					{
						skip = true;
					}
					duration = MathFunc.max(duration, j.keys.getEndTime());
				}

				if(!skip)
				{
					final JointMotion joinzMotion = defaultMotion;

					// For each joint without a parent, the scene path above it decides either a
					// new parent joint or transforms to fold into its keys.
					FastVector<Joint> roots = new FastVector<Joint>();
					for(int i = 0; i < joinzMotion.joints.length; i++)
					{
						Joint j;
						if((j = joinzMotion.joints[i]).getParent() < 0)
						{
							roots.add(j);
						}
					}
					for(int n = 0; n < roots.size(); n++)
					{
						Joint rootJoint = roots.get(n);
						FastVector<Node> path = new FastVector<Node>();
						this.findJointPath(this.visualSceneNodes, rootJoint.getName(), path);
						if(!path.isEmpty())
						{
							// findJointPath lists the found joint first, then its joint ancestors
							// from nearest to farthest; the joint itself is removed.
							path.remove(0);
							int parentIdx = -1;
							Joint parent;
							int offset;
							offset = -1;
							for(int i = 0; i < path.size(); i++)
							{
								final Node NODE = path.get(i);
								// The nearest ancestor present in the motion becomes the parent in
								// both the bind-pose and default motions, and offset is the number
								// of nearer ancestors below it.
								if((parent = joinzMotion.getJoint(NODE.getIdOrName(this.skinData.tag))) != null)
								{
									parentIdx = joinzMotion.indexOf(parent);
									offset = i;
									break;
								}
							}
							if(parentIdx != -1)
							{
								skinningMotion.getJoint(rootJoint.getName()).setParent(parentIdx);
								rootJoint.setParent(parentIdx);
							}
							else
							{
								// With no such ancestor, every ancestor on the path is folded in.
								offset = path.size();
							}

							// Each ancestor below the parent is multiplied into the root's keys,
							// as keyframes when animated, otherwise as its static transform when
							// that is not identity.
							for(int i = 0; i < offset; i++)
							{
								final Node NODE = path.get(i);
								KeyFrame<Transform> fr;
								if((fr = buildKeyFrames(new float[1], NODE)) != null)
								{
									KeyFrameTransform.multiply(rootJoint.keys, fr, rootJoint.keys);
								}
								else
								{
									Transform t;
									if((t = nodeTransform(NODE)) != null)
									{
										KeyFrameTransform.multiply(rootJoint.keys, t, false);
									}
								}
							}
						}
					}

					Animation anim = new Animation();
					anim.end = duration;
					model.addAnimation(anim, defaultMotion);
				}
			}
		}

		HashMap<Integer, Integer> sort = skeleton.sort();
		skinningMotion.absoluteToRelative();
		skeleton.makeBindPoseMatrices();
		return sort;
	}

	/**
	 * Depth-first search for a joint node whose id or name, as chosen by the skin tag, equals id.
	 * On success the match is added to list, then each joint ancestor as the recursion unwinds,
	 * and the match is returned; non-joint ancestors are not listed.
	 */
	private final Node findJointPath(FastVector<Node> nodeList, String id, FastVector<Node> list)
	{
		Node result;
		Node n;
		for(Iterator<Node> it = nodeList.iterator(); it.hasNext();)
		{
			n = it.next();
			if(n.isJoint() && n.getIdOrName(this.skinData.tag).equals(id))
			{
				list.add(n);
				return n;
			}
			result = findJointPath(n.children, id, list);
			if(result != null)
			{
				if(n.isJoint())
				{
					list.add(n);
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * Turns each scene node into a Mesh under meshes, recursing into children and into library
	 * nodes referenced by instance_node. A node instancing a geometry or controller gets a copy of
	 * that geometry's mesh; other nodes become empty grouping meshes kept only when they gain
	 * children. Nodes matching skin joints receive parent index, transform and keyframes, and
	 * non-identity bind-shape matrices are queued in transforms.
	 */
	private final void buildNodes(FastVector<Mesh> meshes, Node parent, FastVector<Node> childs, float[] maxTime, boolean[] hasSkin, HashMap<Mesh, Mat4x4> transforms)
	{
		for(Node node : childs)
		{
			Mesh mesh = null;
			// a missing geometry or controller leaves the node without mesh and skips the joint setup
			instance:
			{
				if(node.animation != null)
				{
					Geometry geometry;
					if((geometry = findGeometry(node.animation.name)) == null)
					{
						break instance;
					}
					mesh = instantiateMesh(node, node.animation.channels, geometry);
				}
				else if(node.parentAnimation != null)
				{
					Controller controller;
					if((controller = findController(node.parentAnimation.name)) == null)
					{
						break instance;
					}
					Geometry geometry = null;
					if(controller.hasSkin())
					{
						Controller morphController;
						// A skin whose source names a morph controller rather than a geometry uses
						// that morph's base geometry.
						if((geometry = findGeometry(controller.skin.id)) == null && (morphController = findController(controller.skin.id)) != null && morphController.hasVertices())
						{
							geometry = findGeometry(morphController.vertices.id);
						}
					}
					else if(controller.hasVertices())
					{
						geometry = findGeometry(controller.vertices.id);
					}

					if(geometry == null)
					{
						break instance;
					}
					mesh = instantiateMesh(node, node.parentAnimation.channels, geometry);
					Mat4x4 mat;
					Transform t;
					if(controller.hasSkin())
					{
						// A non-identity bind-shape matrix is queued for applyModel to bake into
						// this mesh's vertices.
						float[] bindShape = controller.skin.bindShapeMatrix.getFloats();
						mat = (bindShape == null) ? null : toMat4x4(bindShape);
						(t = new Transform()).setMatrix(mat);
						if(!t.isIdentity())
						{
							transforms.put(mesh, mat);
						}
					}

					// loaded is true only when readGeometry attached skin weights, and that is
					// what later triggers buildSkeleton.
					if(geometry.loaded)
					{
						hasSkin[0] = true;
					}
				}

				if(this.animated && this.skinData != null)
				{
					// Joints are matched by id first; a node without id is matched by name and
					// then only fills a parent or transform the joint lacks, so a name match never
					// replaces data already stored.
					String ac = node.getId(this.skinData.tag);
					boolean boundsTest = false;
					if(ac == null)
					{
						boundsTest = true;
						ac = node.getName(this.skinData.tag);
					}

					int ai;
					if((ai = this.skinData.indexOf(ac)) >= 0)
					{
						node.isJoint();

						int parentIdx = -1;
						if(parent != null)
						{
							// The parent index is looked up by the parent node's name and stays -1
							// when there is no parent or it is not a joint in skinData.
							String parentId = parent.getName(this.skinData.tag);
							parentIdx = this.skinData.indexOf(parentId);
						}

						final JointMotion motion = this.skinData.motion;
						if(!boundsTest || motion.joints[ai].getParent() == -1)
						{
							motion.joints[ai].setParent(parentIdx);
						}

						// The static transform is built before buildKeyFrames, which writes key
						// values into the node's transform arrays in place.
						final Transform jt = buildTransform(node);
						final KeyFrame<Transform> kf = buildKeyFrames(maxTime, node);
						if(!boundsTest || (this.skinData.transforms[ai] == null && this.skinData.keyFrames[ai] == null))
						{
							this.skinData.transforms[ai] = jt;
							this.skinData.keyFrames[ai] = kf;
						}
					}
				}
			}

			final boolean fake;
			// A node with neither mesh, children nor instance_node is dropped entirely.
			if(fake = (mesh == null))
			{
				if(!node.children.isEmpty() || node.hasController())
				{
					mesh = new Mesh();
					mesh.name = node.getDisplayName();
				}
				else
				{
					continue;
				}
			}

			// Keyframes take precedence; otherwise a non-identity static transform becomes a
			// single key at time 0, and an identity transform leaves the mesh with none.
			Transform jt = nodeTransform(node);
			KeyFrame<Transform> kf = buildKeyFrames(maxTime, node);
			if(kf == null)
			{
				if(jt != null)
				{
					(kf = new KeyFrame<Transform>()).insert(0, jt);
				}
			}

			mesh.setTransforms(kf);
			buildNodes(mesh.childs, node, node.children, maxTime, hasSkin, transforms);
			if(node.hasController())
			{
				Node controllerNode = null;
				{
					// The instance_node url is resolved against library_nodes by id, and the match
					// is built as an extra child with this node as parent.
					String id = stripHash(node.controller.url);
					for(Node cn : this.libraryNodes)
					{
						if(id.equals(cn.id))
						{
							controllerNode = cn;
							break;
						}
					}
				}
				if(controllerNode != null)
				{
					FastVector<Node> stub = new FastVector<Node>(1);
					stub.add(controllerNode);
					buildNodes(mesh.childs, node, stub, maxTime, hasSkin, transforms);
				}
			}
			// Grouping meshes are kept only when something was built under them.
			if(!fake || !mesh.childs.isEmpty())
			{
				meshes.add(mesh);
			}
		}
	}

	/**
	 * Returns a per-instance copy of the geometry's mesh with new GeometryData entries built from
	 * each original's face data and material ID, or null when readGeometry produced no mesh. Each
	 * entry's material symbol from nameByIndex is resolved first through the node's
	 * instance_material bindings, whose target names the material, then, if no binding matched, by
	 * the symbol itself as a material name; unresolved entries keep -1.
	 */
	private Mesh instantiateMesh(Node node, FastVector<Channel> channels, Geometry geometry)
	{
		Mesh mesh;
		if((mesh = geometry.mesh) == null) return null;
		mesh = mesh.duplicate(false, false);
		mesh.childs = mesh.childs.clone();
		FastVector<GeometryData> geometries = mesh.geometries;
		mesh.geometries = new FastVector<GeometryData>(geometries.size());
		for(GeometryData geom : geometries)
		{
			GeometryData gd;
			{
				gd = new GeometryData(geom.getFaceData(), geom.getMaterialID());
			}
			mesh.geometries.add(gd);
		}
		mesh.name = node.getDisplayName();

		Channel ch;
		String matName;
		for(int i = 0; i < mesh.geometries.size(); i++)
		{
			GeometryData gd = mesh.geometries.get(i);
			if((matName = geometry.nameByIndex.get(i)) != null)
			{
				Iterator<Channel> it = channels.iterator();
				while(it.hasNext())
				{
					ch = it.next();
					int matIdx = materialIndex(ch.target);
					if(matName.equals(ch.source))
					{
						gd.setMaterialID(matIdx);
						break;
					}
				}
			}
		}
		for(GeometryData gd : mesh.geometries)
		{
			if((matName = geometry.nameByIndex.get(mesh.geometries.indexOf(gd))) != null)
			{
				if(gd.getMaterialID() == -1)
				{
					gd.setMaterialID(materialIndex(matName));
				}
			}
		}
		return mesh;
	}

	/**
	 * Samples every animation channel aimed at this node at the union of their key times and
	 * returns one Transform per time, or null when not animated or when no channel targets the
	 * node. duration[0] is raised to the last key time.
	 */
	@SuppressWarnings("unchecked")
	private KeyFrame<Transform> buildKeyFrames(float[] duration, Node node)
	{
		if(!this.animated) return null;

		TreeSet<Float> keyTimes = new TreeSet<Float>();
		for(Library a : this.animations)
		{
			for(Target t : a.channels)
			{
				if(t.getDirectory().equals(node.id))
				{
					Sampler sampler;
					if((sampler = findSampler(a, t)) != null)
					{
						Source input = findSource(a.sources, sampler.input.source);
						Source output = findSource(a.sources, sampler.output.source);

						if(input != null && output != null)
						{
							float[] data = input.node.matrix.getFloats();
							for(float f : data)
							{
								keyTimes.add(f);
							}
						}
					}
				}
			}
		}
		if(keyTimes.size() <= 0) return null;

		duration[0] = MathFunc.max(duration[0], keyTimes.last());

		KeyFrame<Transform> kframe = new KeyFrame<Transform>(keyTimes.size());
		for(float kt : keyTimes)
		{
			for(Library a : this.animations)
			{
				for(Target t : a.channels)
				{
					if(t.getDirectory().equals(node.id))
					{
						Sampler sampler;
						if((sampler = findSampler(a, t)) != null)
						{
							Source input = findSource(a.sources, sampler.input.source);
							Source output = findSource(a.sources, sampler.output.source);
							if(input != null && output != null)
							{
								Target tt = t;
								// targetName is the text between the last '/' and the last '.', or
								// to the end without a '.', e.g. 'Bone1/rotateZ.ANGLE' gives
								// 'rotateZ'; without a '/' it is null.
								int fn = tt.target.lastIndexOf("/");
								String targetName;
								int l = tt.target.lastIndexOf(".");
								if(fn >= 0)
								{
									if(l >= 0)
									{
										targetName = tt.target.substring(fn + 1, l);
									}
									else
									{
										targetName = tt.target.substring(fn + 1);
									}
								}
								else
								{
									targetName = null;
								}
								FloatData fd;
								if((fd = node.findSource(targetName)) != null)
								{
									float[] outputVector = output.node.matrix.getFloats();
									int stride = output.primitive.stride;
									// No interpolation: a time missing from this channel's inputs
									// uses the next key, clamped to the last, e.g. inputs [0, 1,
									// 2] at time 1.5 give -3 from binarySearch and index 2.
									int idx = Arrays.binarySearch(input.node.matrix.getFloats(), kt);
									if(idx < 0)
									{
										idx = MathFunc.clamp(-idx - 1, 0, input.node.matrix.getFloats().length - 1);
									}
									// Values are written into the node's own arrays, so each key
									// sees the latest value of every channel. ALL copies up to
									// min(stride, array length) components; X, Y, Z and ANGLE set
									// component 0, 1, 2 or 3 from the first value of the output
									// entry.
									Axis axis = Axis.fromString(t.getExtension());
									switch(axis)
									{
									case ALL:
									{
										final float[] values = fd.values;
										for(int xx = 0; xx < MathFunc.min(stride, values.length); xx++)
										{
											values[xx] = outputVector[(idx * stride) + xx];
										}
										break;
									}
									case X:
										fd.values[0] = outputVector[idx * stride];
										break;
									case Y:
										fd.values[1] = outputVector[idx * stride];
										break;
									case Z:
										fd.values[2] = outputVector[idx * stride];
										break;
									case ANGLE:
										fd.values[3] = outputVector[idx * stride];
										break;
									default:
										Log.println("Unknown field: " + axis + " [" + t.getExtension() + "]");
										break;
									}
								}
							}
						}
					}
				}
			}

			kframe.insert(kt, buildTransform(node));
		}

		return kframe;
	}

	/**
	 * Null stands for an identity transform so callers can skip storing it.
	 */
	private static final Transform nodeTransform(Node node)
	{
		Transform t = buildTransform(node);
		return t.isIdentity() ? null : t;
	}

	/**
	 * Removes one leading '#' from a fragment reference; other strings pass through.
	 */
	private static String stripHash(String string)
	{
		return (string.startsWith("#")) ? string.substring(1) : string;
	}

	private static Source findSource(FastVector<Source> list, String id)
	{
		String id2 = stripHash(id);
		for(int i = 0; i < list.size(); i++)
		{
			Source source = list.get(i);
			if(source.name.equals(id2))
			{
				return source;
			}
		}
		return null;
	}

	/**
	 * Returns the first source among inputs that has data and the requested semantic.
	 */
	private static Source findInputSource(FastVector<Input> inputs, FastVector<Source> sources, Semantic semantic)
	{
		Source source;
		for(Input in : inputs)
		{
			source = findSource(sources, in.source);
			if(source.hasData())
			{
				if(in.semantic == semantic)
				{
					return source;
				}
			}
		}
		return null;
	}

	/**
	 * Only samplers with id, input and output can match the channel's source id.
	 */
	private static Sampler findSampler(Library library, Target target)
	{
		String id = stripHash(target.id);
		for(Sampler s : library.samplers)
		{
			if(s.id != null && s.input != null && s.output != null)
			{
				if(s.id.equals(id)) return s;
			}
		}
		return null;
	}

	/**
	 * Stride 2 data gets z = 0, stride 3 is copied as is, and any other stride returns null.
	 */
	private static Vec3Array toVec3Array(Source source)
	{
		Vec3 tmp = new Vec3();
		float[] data = source.node.matrix.getFloats();
		int count = source.primitive.count;
		switch(source.primitive.stride)
		{
		case 2:
		{
			Vec3Array vec = new Vec3Array(count);
			for(int i = 0; i < count; i++)
			{
				vec.set(i, tmp.set(data[(i * 2)], data[(i * 2) + 1], 0));
			}
			return vec;
		}
		case 3:
		{
			Vec3Array vec = new Vec3Array(count);
			vec.setElements(data);
			return vec;
		}
		}
		return null;
	}

	/**
	 * Resolves a texture name to an image path: newparam bindings are followed through sampler
	 * targets until one holds a surface value, which is looked up as an image id or used as a
	 * path. Example: 'tex-sampler' targets 'tex-surface', whose value 'img1' matches an image
	 * whose url is used. When no binding yields a value, the name itself is tried as an image id;
	 * null when nothing resolves.
	 */
	private Map createMap(EffectParams effect, String sid)
	{
		final String id = sid;
		Binding binding = findParam(effect, id);
		String uri = null;
		while(binding != null)
		{
			if(binding.value != null)
			{
				String currentID = binding.value;
				Reference imgRef = null;
				for(Reference r : this.images)
				{
					if(r.id.equals(currentID))
					{
						imgRef = r;
						break;
					}

				}
				if(imgRef != null)
				{
					uri = imgRef.url;
				}
				else
				{
					uri = binding.value;
				}
				break;
			}
			else if(binding.target != null)
			{
				binding = findParam(effect, binding.target);
			}
			else
			{
				break;
			}
		}
		if(uri == null)
		{
			String match = id;
			for(Reference r : this.images)
			{
				if(r.id != null && r.id.equals(match))
				{
					if((uri = r.url) != null)
					{
						break;
					}
				}
			}
		}
		if(uri != null)
		{
			// Only two escapes are decoded: %20 to a space and %5C to a forward slash.
			uri = uri.replace("%20", " ");
			uri = uri.replace("%5C", "/");
			Map map = new Map();
			map.texture = this.settings.createTexture(this.assets, uri);
			return map;
		}
		return null;
	}

	private static Binding findParam(EffectParams effect, String sid)
	{
		for(Binding p : effect.bindings)
		{
			if(p.name.equals(sid))
			{
				return p;
			}
		}
		return null;
	}

	private Geometry findGeometry(String id)
	{
		id = stripHash(id);
		for(Geometry g : this.geometries)
		{
			if(id.equals(g.id)) return g;
		}
		return null;
	}

	private Controller findController(String id)
	{
		id = stripHash(id);
		for(Controller g : this.controllers)
		{
			if(g.id.equals(id)) return g;
		}
		return null;
	}

	/**
	 * Returns the index in finalMaterials of the name without '#', or -1 when absent or before
	 * parseEnd.
	 */
	private int materialIndex(String mat)
	{
		if(finalMaterials != null)
		{
			mat = stripHash(mat);

			for(int i = 0; i < finalMaterials.size(); i++)
			{
				if(finalMaterials.get(i).name.equals(mat))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Handles element text. getTagAt(1) gives the parent element, which decides the destination,
	 * e.g. float_array text is stored only under a source. Array and index texts go to builders
	 * begun in parseTag and finished in parseTagEnd; colors and floats go to the newest effect;
	 * transform texts become node sources tagged with the element's ordinal.
	 */
	@Override
	public final void parseTagContains(Object p, ITagParser.TagContains parser)
	{
		ElementTag tag = (ElementTag)p;
		TagContains tc = parser;
		String string;
		switch(tag)
		{
		case authoring_tool:
		{
			if((string = tc.decodeString()) != null)
			{
				String tool = string.toLowerCase();
				// The lower-cased tool text is checked for either of two substrings; the flag
				// feeds parseEnd's transparency handling.
				this.sketchUpExported = tool.contains("google") || tool.contains("sketchup");
			}
		}
		break;
		case float_array:
		{
			switch((ElementTag)tc.getTagAt(1))
			{
			case source:
			{
				XmlElement node = lastSource().node;
				string = tc.decodeStringNoTrim();
				node.matrix.parseTokens(string);
				break;
			}
			}

		}
		break;
		case Name_array:
		case IDREF_array:
		{
			switch((ElementTag)tc.getTagAt(1))
			{
			case source:
			{
				XmlElement node = lastSource().node;
				string = tc.decodeStringNoTrim();
				node.names.parseTokens(string);
				break;
			}
			}
		}
		break;
		case p:
		case v:
		{
			switch((ElementTag)tc.getTagAt(1))
			{
			case triangles:
			case polygons:
			case polylist:
			{
				Primitive pd = lastPrimitives();
				string = tc.decodeStringNoTrim();
				pd.buffer.parseTokens(string);
			}
			break;
			case vertex_weights:
			{
				VertexWeightsBuilder builder = lastController().skin.weights;
				string = tc.decodeStringNoTrim();
				builder.v.parseTokens(string);
			}
			break;
			}
		}
		break;
		case vcount:
		{
			switch((ElementTag)tc.getTagAt(1))
			{
			case polylist:
			{
				// vcount under polylist belongs to a WeightIndexBuilder, the primitive type
				// parseTag creates for polylist.
				WeightIndexBuilder primitive = (WeightIndexBuilder)lastPrimitives();
				string = tc.decodeStringNoTrim();
				primitive.vcount.parseTokens(string);
			}
			break;
			case vertex_weights:
			{
				VertexWeightsBuilder builder = lastController().skin.weights;
				string = tc.decodeStringNoTrim();
				builder.vcount.parseTokens(string);
			}
			break;
			}
		}
		break;
		case bind_shape_matrix:
		{
			Controller controller = lastController();
			string = tc.decodeStringNoTrim();
			controller.skin.bindShapeMatrix.parseTokens(string);
		}
		break;
		case Float:
			switch((ElementTag)tc.getTagAt(1))
			{
			case shininess:
				Float f;
				// Undecodable values return early and leave the effect as it was.
				if((f = tc.decodeFloat()) != null)
				{
					lastEffect().material.setShininess(f);
				}
				else return;
				break;
			case transparency:
				if((f = tc.decodeFloat()) != null)
				{
					lastEffect().transparency = f;
				}
				else return;
				break;
			}
			break;
		case color:
			switch((ElementTag)tc.getTagAt(1))
			{
			case emission:
			{
				float[] values;
				if((values = tc.decodeFloatArray(3)) != null)
				{
					lastEffect().material.emission.set(new Color3(values[0], values[1], values[2]));
				}
				else return;
			}
			break;
			case ambient:
			{
				float[] values;
				if((values = tc.decodeFloatArray(3)) != null)
				{
					lastEffect().material.ambient.set(new Color3(values[0], values[1], values[2]));
				}
				else return;
			}
			break;
			case diffuse:
			{
				float[] values;
				if((values = tc.decodeFloatArray(4)) != null)
				{
					lastEffect().material.diffuse.set(new Color4(values[0], values[1], values[2], values[3]));
				}
				else return;
			}
			break;
			case specular:
			{
				float[] values;
				if((values = tc.decodeFloatArray(3)) != null)
				{
					lastEffect().material.specular.set(new Color3(values[0], values[1], values[2]));
				}
				else return;
			}
			break;
			case transparent:
			{
				float[] values;
				if((values = tc.decodeFloatArray(4)) != null)
				{
					EffectParams p2;
					(p2 = lastEffect()).color = new Color4();
					p2.color.set(values);
				}
				else return;
			}
			break;
			}
			break;
		case source:
			switch((ElementTag)tc.getTagAt(1))
			{
			case sampler2D:
			{
				if((string = tc.decodeString()) != null)
				{
					// A sampler2D source names the newparam it samples; createMap follows this
					// target.
					lastParam().target = string;
				}
				else return;
			}
			break;
			}
			break;
		case init_from:
			switch((ElementTag)tc.getTagAt(1))
			{
			case surface:
			{
				if((string = tc.decodeString()) != null)
				{
					// A surface init_from value is read by createMap as an image id or a path.
					lastParam().value = string;
				}
				else return;
			}
			break;
			case image:
			{
				if((string = tc.decodeString()) != null)
				{
					final Reference r = this.images.get(this.images.size() - 1);
					r.url = string;
				}
				else return;
			}
			break;
			}
			break;
		case translate:
		case scale:
		{
			float[] tmp;
			if((tmp = tc.decodeFloatArray(3)) != null)
			{
				// The tag ordinal is stored as the source's count; buildTransform decodes it with
				// ElementTag.values().
				this.currentNode().addSource(tag.ordinal(), tmp);
			}
		}
		break;
		case rotate:
		{
			float[] tmp;
			if((tmp = tc.decodeFloatArray(4)) != null)
			{
				this.currentNode().addSource(tag.ordinal(), tmp);
			}
		}
		break;
		case matrix:
		{
			float[] values;
			if((values = tc.decodeFloatArray(16)) != null)
			{
				this.currentNode().addSource(tag.ordinal(), values);
			}
		}
		break;
		}
	}

	/**
	 * Maps element names to ElementTag keys that the parser hands back to the callbacks.
	 */
	@Override
	public final Object getTab(String tag)
	{
		return ElementTag.fromTag(tag);
	}

	@Override
	public final Object getAttrib(String attrib)
	{
		return AttributeName.fromName(attrib);
	}

	/**
	 * Finishes the builder the matching parseTag began, and pops the node stack when a node closes
	 * so later transform elements attach to the right node.
	 */
	@Override
	public final void parseTagEnd(Object p, ITagParser.TagAttributes parser)
	{
		ElementTag tag = (ElementTag)p;
		TagAttributes attributes = parser;
		switch(tag)
		{
		case float_array:
		case Name_array:
		case IDREF_array:
		{
			XmlElement node = lastSource().node;
			switch((ElementTag)attributes.getTagAt(1))
			{
			case source:
			{
				switch(tag)
				{
				case Name_array:
				case IDREF_array:
					node.names.finish();
					return;
				case float_array:
					node.matrix.finish();
					return;
				}
			}
			break;
			}
		}
		break;
		case p:
		case v:
		{
			switch((ElementTag)attributes.getTagAt(1))
			{
			case triangles:
			case polygons:
			case polylist:
			{
				Primitive primitive = lastPrimitives();
				if(primitive.buffer != null)
				{
					primitive.buffer.finish();
					return;
				}
			}
			break;
			case vertex_weights:
			{
				VertexWeightsBuilder builder = lastController().skin.weights;
				if(builder.v != null)
				{
					builder.v.finish();
					return;
				}
			}
			break;
			}

		}
		break;
		case vcount:
		{
			switch((ElementTag)attributes.getTagAt(1))
			{
			case polylist:
			{
				WeightIndexBuilder primitive = (WeightIndexBuilder)lastPrimitives();
				if(primitive.vcount != null)
				{
					primitive.vcount.finish();
					return;
				}
			}
			break;
			case vertex_weights:
			{
				VertexWeightsBuilder builder = lastController().skin.weights;
				if(builder.vcount != null)
				{
					builder.vcount.finish();
					return;
				}
			}
			break;
			}

		}
		break;
		case bind_shape_matrix:
		{
			Controller controller = lastController();
			controller.skin.bindShapeMatrix.finish();
		}
		break;
		case node:
		{
			this.nodeStack.pop();
		}
		break;
		}
	}

	/**
	 * Handles element start: creates a record for container elements, appends it to its list or to
	 * the newest record of its parent, and reads attributes. The newest-record helpers depend on
	 * this, since each nested element attaches to the most recently opened record of the expected
	 * kind.
	 */
	@Override
	public final void parseTag(Object p, ITagParser.TagAttributes parser)
	{
		ElementTag tag = (ElementTag)p;
		final TagAttributes attributes = parser;
		switch(tag)
		{
		case image:
		{
			Reference image = new Reference();
			image.id = attributes.findAttrib(AttributeName.id);
			this.images.add(image);
		}
		return;
		case animation:
		{
			Library library = new Library();
			this.animations.add(library);
		}
		return;
		case sampler:
		{
			switch((ElementTag)attributes.getTagAt(1))
			{
			case animation:
			{
				Sampler _sampler;
				{
					_sampler = new Sampler();
					_sampler.id = attributes.findAttrib(AttributeName.id);
					lastAnimation().samplers.add(_sampler);
				}
			}
			break;
			}
		}
		return;
		case channel:
		{
			Target channel;
			{
				channel = new Target();
				channel.id = attributes.findAttrib(AttributeName.source);
				channel.target = attributes.findAttrib(AttributeName.target);
				lastAnimation().channels.add(channel);
			}
		}
		return;
		case material:
		{
			Image material = new Image();
			material.id = attributes.findAttrib(AttributeName.id);
			material.name = attributes.findAttrib(AttributeName.name);
			this.materials.add(material);
		}
		return;
		case instance_effect:
		{
			this.materials.get(this.materials.size() - 1).url = attributes.findAttrib(AttributeName.url);
		}
		return;
		case effect:
		{
			EffectParams effect = new EffectParams();
			effect.name = attributes.findAttrib(AttributeName.id);
			this.effects.add(effect);
		}
		return;
		case newparam:
		{
			Binding binding = new Binding();
			binding.name = attributes.findAttrib(AttributeName.sid);
			lastEffect().bindings.add(binding);
		}
		return;
		case transparent:
		{
			String opaque;
			if((opaque = attributes.findAttrib(AttributeName.opaque)) != null)
			{
				EffectParams effect = lastEffect();
				// An unknown opaque value leaves index null, which parseEnd treats like A_ONE.
				if(opaque.equals("A_ONE"))
				{
					effect.index = 1;
				}
				else if(opaque.equals("RGB_ZERO"))
				{
					effect.index = 2;
				}
				else if(opaque.equals("A_ZERO"))
				{
					effect.index = 3;
				}
				else if(opaque.equals("RGB_ONE"))
				{
					effect.index = 4;
				}
			}
		}
		return;
		case geometry:
		{
			Geometry geometry = new Geometry();
			geometry.id = attributes.findAttrib(AttributeName.id);
			geometry.name = attributes.findAttrib(AttributeName.name);
			this.geometries.add(geometry);
		}
		return;
		case accessor:
		{
			Source src = lastSource();
			src.primitive = new Accessor();
			attributes.findAttrib(AttributeName.source);
			Integer count;
			if((count = parseIntOrNull(attributes.findAttrib(AttributeName.count))) != null)
			{
				src.primitive.count = count;
			}
			Integer stride;
			// A missing stride defaults to 1; count keeps its default when absent.
			if((stride = parseIntOrNull(attributes.findAttrib(AttributeName.stride))) != null)
			{
				src.primitive.stride = stride;
			}
			else
			{
				src.primitive.stride = 1;
			}
		}
		return;
		case param:
		{
			switch((ElementTag)attributes.getTagAt(1))
			{
			case accessor:
			{
				FastVector<Param> params = lastSource().primitive.params;
				attributes.findAttrib(AttributeName.name);
				attributes.findAttrib(AttributeName.type);
				params.add(new Param());
			}
			break;
			}
		}
		return;
		case vertices:
		{
			VertexInputs vertexInputs = new VertexInputs();
			vertexInputs.source = attributes.findAttrib(AttributeName.id);
			lastGeometry().accessor = vertexInputs;
		}
		return;
		case polylist:
		{
			WeightIndexBuilder polylist = new WeightIndexBuilder();
			polylist.material = attributes.findAttrib(AttributeName.material);
			Integer count;
			// For polylist, triangles and polygons the count attribute is stored in stride;
			// readFaces and the vcount builder read it from there.
			if((count = parseIntOrNull(attributes.findAttrib(AttributeName.count))) != null)
			{
				polylist.stride = count;
			}
			lastGeometry().primitives.add(polylist);
		}
		return;
		case input:
		{
			Input input = new Input();
			input.semantic = Semantic.fromString(attributes.findAttrib(AttributeName.semantic));
			input.source = attributes.findAttrib(AttributeName.source);
			Integer offset;
			if((offset = parseIntOrNull(attributes.findAttrib(AttributeName.offset))) != null)
			{
				input.offset = offset;
			}
			// The parent element decides the owner: sampler inputs are kept only for INPUT and
			// OUTPUT semantics, others go to vertices, primitives, morph targets, joints or vertex
			// weights.
			switch((ElementTag)attributes.getTagAt(1))
			{
			case sampler:
				if(input.semantic == Semantic.INPUT)
				{
					lastSampler().input = input;
				}
				else if(input.semantic == Semantic.OUTPUT)
				{
					lastSampler().output = input;
				}
				break;
			case vertices:
				lastGeometry().accessor.params.add(input);
				break;
			case polylist:
			case triangles:
			case polygons:
				lastPrimitives().inputs.add(input);
				break;
			case targets:
				lastController().vertices.params.add(input);
				break;
			case joints:
				lastController().skin.params.add(input);
				break;
			case vertex_weights:
				lastController().skin.weights.inputs.add(input);
				break;
			}
		}
		return;
		case vcount:
		{
			switch((ElementTag)attributes.getTagAt(1))
			{
			case polylist:
			{
				WeightIndexBuilder primitive = (WeightIndexBuilder)lastPrimitives();
				if(primitive.vcount == null)
				{
					// The vcount builder is created once with the polygon count and begun again
					// for each vcount element.
					primitive.vcount = new IntArrayBuilder(primitive.stride);
				}
				primitive.vcount.begin();
			}
			break;
			case vertex_weights:
			{
				VertexWeightsBuilder builder = lastController().skin.weights;
				if(builder.vcount == null)
				{
					builder.vcount = new IntArrayBuilder(builder.count);
				}
				builder.vcount.begin();
			}
			break;
			}
		}
		return;
		case p:
		{
			Primitive primitive = lastPrimitives();
			primitive.prepareBuffer();
			if(primitive.buffer != null)
			{
				primitive.buffer.begin();
			}
		}
		return;
		case v:
		{
			VertexWeightsBuilder builder = lastController().skin.weights;
			builder.prepareBuffer();
			if(builder.v != null)
			{
				builder.v.begin();
			}
		}
		return;
		case triangles:
		case polygons:
		{
			Primitive primitive;
			if(tag == ElementTag.polygons)
			{
				primitive = new Polygons();
			}
			else
			{
				primitive = new Triangles();
			}
			primitive.material = attributes.findAttrib(AttributeName.material);
			Integer count;
			if((count = parseIntOrNull(attributes.findAttrib(AttributeName.count))) != null)
			{
				primitive.stride = count;
			}
			lastGeometry().primitives.add(primitive);
		}
		return;
		case controller:
		{
			Controller controller = new Controller();
			controller.id = attributes.findAttrib(AttributeName.id);
			this.controllers.add(controller);
		}
		return;
		case morph:
		{
			Vertices morph = new Vertices();
			morph.id = attributes.findAttrib(AttributeName.source);
			lastController().vertices = morph;
		}
		return;
		case skin:
		{
			Skin skin = new Skin();
			skin.id = attributes.findAttrib(AttributeName.source);
			lastController().skin = skin;
		}
		return;
		case IDREF_array:
		case Name_array:
		case float_array:
		{
			XmlElement element = new XmlElement(tag);
			attributes.findAttrib(AttributeName.id);
			Integer count;
			if((count = parseIntOrNull(attributes.findAttrib(AttributeName.count))) != null)
			{
				element.count = count;
			}
			// Array elements replace the newest source's node; names and floats get separate
			// builders sized from count.
			lastSource().node = element;
			switch((ElementTag)attributes.getTagAt(1))
			{
			case source:
				switch(tag)
				{
				case IDREF_array:
				case Name_array:
					if(element.names == null)
					{
						element.names = new NamesBuilder(element.count);
					}
					element.names.begin();
					return;
				case float_array:
					if(element.matrix == null)
					{
						element.matrix = new FloatsBuilder(element.count);
					}
					element.matrix.begin();
					return;
				}
				break;
			}
		}
		return;
		case bind_shape_matrix:
		{
			Controller controller = lastController();
			if(controller.skin.bindShapeMatrix == null)
			{
				controller.skin.bindShapeMatrix = new FloatsBuilder(16);
			}
			controller.skin.bindShapeMatrix.begin();
		}
		return;
		case vertex_weights:
		{
			VertexWeightsBuilder weights = new VertexWeightsBuilder();
			weights.count = parseIntOrNull(attributes.findAttrib(AttributeName.count));
			lastController().skin.weights = weights;
		}
		return;
		case node:
		{
			Node node = new Node();
			node.id = attributes.findAttrib(AttributeName.id);
			node.sid = attributes.findAttrib(AttributeName.sid);
			node.name = attributes.findAttrib(AttributeName.name);
			node.type = attributes.findAttrib(AttributeName.type);
			// Nested nodes become children of the open node; top-level ones go to libraryNodes or
			// visualSceneNodes by parent, and every node is pushed so parseTagEnd can pop it.
			if(!this.nodeStack.isEmpty())
			{
				this.nodeStack.peek().children.add(node);
			}
			else
			{
				switch((ElementTag)attributes.getTagAt(1))
				{
				case library_nodes:
					this.libraryNodes.add(node);
					break;
				default:
					this.visualSceneNodes.add(node);
					break;
				}
			}
			this.nodeStack.push(node);
		}
		return;
		case translate:
		case rotate:
		case scale:
		case matrix:
		{
			// Only the sid of the latest transform element is kept on the node.
			currentNode().transformSid = attributes.findAttrib(AttributeName.sid);
		}
		return;
		case instance_node:
		{
			NodeInstance instance = new NodeInstance();
			instance.url = attributes.findAttrib(AttributeName.url);
			currentNode().controller = instance;
		}
		return;
		case instance_geometry:
		{
			Instance instance = new Instance();
			instance.name = attributes.findAttrib(AttributeName.url);
			currentNode().animation = instance;
		}
		return;
		case instance_material:
		{
			Channel channel = new Channel();
			channel.source = attributes.findAttrib(AttributeName.symbol);
			channel.target = attributes.findAttrib(AttributeName.target);
			// getTagAt(3) skips bind_material and technique_common to reach the instance element;
			// the binding goes to the geometry or controller instance on the current node.
			switch((ElementTag)attributes.getTagAt(3))
			{
			case instance_geometry:
				currentNode().animation.channels.add(channel);
				break;
			case instance_controller:
				currentNode().parentAnimation.channels.add(channel);
				break;
			}
		}
		return;
		case instance_controller:
		{
			Instance instance = new Instance();
			instance.name = attributes.findAttrib(AttributeName.url);
			currentNode().parentAnimation = instance;
		}
		return;
		case texture:
		{
			String texture;
			if((texture = attributes.findAttrib(AttributeName.texture)) != null)
			{
				// The parent color channel decides which effect field keeps the texture name;
				// parseEnd maps these to Diffuse, Specular, Shininess and Normal plus Height maps.
				switch((ElementTag)attributes.getTagAt(1))
				{
				case diffuse:
					lastEffect().sid = texture;
					break;
				case specular:
					lastEffect().image = texture;
					break;
				case shininess:
					lastEffect().texture = texture;
					break;
				case bump:
					lastEffect().type = texture;
					break;
				}
			}
		}
		return;
		case source:
		{
			Source src = new Source();
			src.name = attributes.findAttrib(AttributeName.id);
			// Every source joins the global list, for lastSource, and its parent's list, which the
			// lookups by id search.
			this.sources.add(src);
			switch((ElementTag)attributes.getTagAt(1))
			{
			case animation:
				lastAnimation().sources.add(src);
				break;
			case mesh:
				lastGeometry().sources.add(src);
				break;
			case morph:
				lastController().vertices.inputs.add(src);
				break;
			case skin:
				lastController().skin.joints.add(src);
				break;
			}
		}
		return;
		}
	}
}

package app.render;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;
import java.util.TreeSet;
import java.util.zip.InflaterInputStream;

import daldador.animation.Animation;
import daldador.animation.KeyFrame;
import daldador.animation.KeyFrameTransform;
import daldador.engine.BonzaiEngine;
import daldador.io.ByteInputStream;
import daldador.io.Stream;
import daldador.io.log.Log;
import daldador.math.Color3;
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
import daldador.model.SkinVertices;
import daldador.model.VertexData;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.model.reader.GeometryIndexed;
import daldador.model.reader.LightingMode;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.reader.Triangulation;
import daldador.texture.ITexture;
import daldador.texture.Texture;
import daldador.texture.TextureList;
import daldador.texture.TextureParam;
import daldador.util.FastVector;

public final class FbxParser {

	/**
	 * FbX header.
	 */
	public final Header header;

	public final class Header {
		public byte	type;
		public int	size;
		public byte	flags;
		public int	count;
		public int	offset;
		public byte	mode;

		Header() { }
	}

	/**
	 * Current position in the input stream.
	 */
	public int position;

	/**
	 * True to load animation.
	 */
	public boolean readAnimation = false;

	/**
	 * Reader settings.
	 */
	public ModelReaderSettings settings = null;

	public boolean embedTextures = false;

	//Next token to read.
	public TokenType objectType = TokenType.IGNORE,
			nodeType = TokenType.IGNORE,
			propertyType = TokenType.IGNORE;

	//All templates.
	public final FastVector<Template> templates = new FastVector<Template>();
	//All model nodes.
	public final FastVector<ModelNode> modelNodes = new FastVector<ModelNode>();
	//Embedded geometries.
	public final FastVector<MeshGeometry> geometries = new FastVector<MeshGeometry>();
	//All materials.
	public final FastVector<MaterialData> materials = new FastVector<MaterialData>();

	//All texture references.
	public final FastVector<TextureRef> fileRefs = new FastVector<TextureRef>();
	//All embedded textures.
	public final FastVector<EmbeddedTexture> embeddedTextures = new FastVector<EmbeddedTexture>();

	//All object connections.
	public final FastVector<Connection> connections = new FastVector<Connection>();

	//All skin bindings.
	public final FastVector<SkinCluster> skinClusters = new FastVector<SkinCluster>();

	//All animation stacks.
	public final FastVector<AnimationStack> animationStacks = new FastVector<AnimationStack>();

	//All animation layers.
	public final FastVector<AnimationLayer> animationLayers = new FastVector<AnimationLayer>();

	//All channel definitions.
	public final FastVector<CurveSet> curveSets = new FastVector<CurveSet>();

	//All track definitions.
	public final FastVector<BoneChannel> channels = new FastVector<BoneChannel>();

	//All key track definitions.
	public final FastVector<KeyTrack> keyTracks = new FastVector<KeyTrack>();

	public FbxParser() {
		header = new Header();
	}

	/**
	 * Is the current object of the given type.
	 */
	public final boolean isObjectType(final TokenType type) {
		return objectType == type;
	}


	public final MeshGeometry currentObject() {
		if (nodeType == TokenType.Model) {
			return lastModelNode();
		} else if (nodeType == TokenType.Geometry) {
			return lastGeometry();
		}
		return null;
	}

	public final Template currentTemplate() {
		return templates.get(templates.size() - 1);
	}

	public final ModelNode lastModelNode() {
		return modelNodes.get(modelNodes.size() - 1);
	}

	public final MeshGeometry lastGeometry() {
		return geometries.get(geometries.size() - 1);
	}

	public final LayerElement currentLayerElement() {
		final FastVector<LayerElement> layerElements = currentObject().layerElements;
		return layerElements.get(layerElements.size() - 1);
	}

	public final SkinCluster lastCluster() {
		return skinClusters.get(skinClusters.size() - 1);
	}

	public final MaterialData lastMaterial() {
		return materials.get(materials.size() - 1);
	}

	public final TextureRef lastTextureRef() {
		return fileRefs.get(fileRefs.size() - 1);
	}

	public final EmbeddedTexture lastEmbeddedTexture() {
		return embeddedTextures.get(embeddedTextures.size() - 1);
	}

	public final AnimationStack lastAnimationStack() {
		return animationStacks.get(animationStacks.size() - 1);
	}

	public final CurveNode lastCurveNode() {
		final AnimationStack stack;
		if ((stack = lastAnimationStack()).curveNodes.isEmpty()) return null;
		return stack.curveNodes.get(stack.curveNodes.size() - 1);
	}

	public final CurveValue lastCurveValue() {
		final CurveNode node;
		if ((node = lastCurveNode()) == null) return null;
		return node.valueStack.peek();
	}

	public final KeyTrack lastKeyTrack() {
		return keyTracks.get(keyTracks.size() - 1);
	}

	/**
	 * Search a model node by name in the tree and detach it from the list holding it.
	 */
	private final ModelNode findNodeInList(final FastVector<ModelNode> list, final String name) {
		ModelNode result;
		for (final ModelNode node : list) {
			if (name.equals(node.lookupKey())) {
				list.remove(node);
				return node;
			} else if ((result = findNodeInList(node.children, name)) != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Find an object by name.
	 */
	final NamedObject findByName(final String name) {
		if (name == null) return null;

		NamedObject result;

		for (final ModelNode node : modelNodes) {
			if ((result = searchNodeByName(node, name)) != null) return result;
		}

		for (final MeshGeometry node : geometries) {
			if (name.equals(node.lookupKey())) return node;
		}

		for (final SkinCluster node : skinClusters) {
			if (name.equals(node.lookupKey())) return node;
		}

		for (final AnimationLayer node : animationLayers) {
			if (name.equals(node.lookupKey())) return node;
		}

		for (final CurveSet node : curveSets) {
			if (name.equals(node.lookupKey())) return node;
		}

		for (final BoneChannel node : channels) {
			if (name.equals(node.lookupKey())) return node;
		}

		for (final KeyTrack node : keyTracks) {
			if (name.equals(node.lookupKey())) return node;
		}

		for (final MaterialData node : materials) {
			if (name.equals(node.lookupKey())) return node;
		}

		for (final TextureRef node : fileRefs) {
			if (name.equals(node.lookupKey())) return node;
		}

		for (final Template node : templates) {
			if (name.equals(node.lookupKey())) return node;
		}

		for (final AnimationStack node : animationStacks) {
			if (name.equals(node.lookupKey())) return node;
		}

		return null;
	}

	/**
	 * Find the cluster binded to a node.
	 */
	private final SkinCluster findClusterFor(final ModelNode node) {
		for (final SkinCluster cluster : skinClusters) {
			if (cluster.boneNode == node) return cluster;
		}
		return null;
	}

	/**
	 * Search a node by name.
	 */
	private final ModelNode searchNodeByName(final ModelNode node, final String name) {
		ModelNode result;
		if (name.equals(node.lookupKey())) return node;
		for (final ModelNode child : node.children) {
			if ((result = searchNodeByName(child, name)) != null) return result;
		}
		return null;
	}

	/**
	 * Find the parent of a model node.
	 */
	private final ModelNode findParentNode(final ModelNode node) {
		ModelNode result;
		for (final ModelNode model : modelNodes) {
			if ((result = findParentIn(model, node)) != null) return result;
		}
		return null;
	}
	private final ModelNode findParentIn(final ModelNode container, final ModelNode node) {
		ModelNode result;
		if (container.children.contains(node)) return container;
		for (final ModelNode child : container.children) {
			if ((result = findParentIn(child, node)) != null) return result;
		}
		return null;
	}

	public final Object readValue(final ByteInputStream stream) throws IOException {
		final char type = (char)readByte(stream);
		switch (type) {

		//String type.
		case 'S': {
			return readString(stream, readInt(stream));
		}

			//Integer.
		case 'I': {
			return readInt(stream);
		}

			//Long.
		case 'L': {
			return readLong(stream);
		}

			//Float.
		case 'F': {
			return readFloat(stream);
		}

			//Double.
		case 'D': {
			return readDouble(stream);
		}

			//Char.
		case 'C': {
			return (char)readByte(stream);
		}

			//Binary data.
		case 'R': {
			return readBytes(stream, readInt(stream));
		}

			//Float array.
		case 'f': {
			final int length = readInt(stream),
			encoding = readInt(stream),
			compressedLength = readInt(stream);
			if (encoding == 0) {
				final float[] data = new float[length];
				for (int i = 0; i < length; i++) data[i] = readFloat(stream);
				return data;
			}
			return stream.toFloats(new ZlibDecoder(readBytes(stream, compressedLength), 4, length).inflate());
		}

			//Double array.
		case 'd': {
			final int length = readInt(stream),
			encoding = readInt(stream),
			compressedLength = readInt(stream);
			if (encoding == 0) {
				final double[] data = new double[length];
				for (int i = 0; i < length; i++) data[i] = readDouble(stream);
				return data;
			}
			return stream.toDoubles(new ZlibDecoder(readBytes(stream, compressedLength), 8, length).inflate());
		}

			//Long array.
		case 'l': {
			final int length = readInt(stream),
			encoding = readInt(stream),
			compressedLength = readInt(stream);
			if (encoding == 0) {
				final long[] data = new long[length];
				for (int i = 0; i < length; i++) data[i] = readLong(stream);
				return data;
			}
			return stream.toLongs(new ZlibDecoder(readBytes(stream, compressedLength), 8, length).inflate());
		}

			//Integer array.
		case 'i': {
			final int length = readInt(stream),
			encoding = readInt(stream),
			compressedLength = readInt(stream);
			if (encoding == 0)
			{
				final int[] data = new int[length];
				for (int i = 0; i < length; i++) data[i] = readInt(stream);
				return data;
			}
			return stream.toInts(new ZlibDecoder(readBytes(stream, compressedLength), 4, length).inflate());
		}

		default:
			throw new IOException("Unknown format: " + type + " [" + Integer.toHexString(type) + "]");

		//Nothing.
		case 'Y': {
			readByte(stream);
			readByte(stream);
			return new Object();
		}

		}
	}

	/**
	 * Decode object names.
	 */
	public final void readObjectNames(final ByteInputStream stream, final int end, final NamedObject object) throws IOException {
		while (end > position) {
			final Object data = readValue(stream);
			if (data instanceof String) {
				if (object.label == null) object.label = (String)data;
			} else if (data instanceof Long) {
				if (object.uid == null) object.uid = ((Long)data).toString();
			}
		}
	}

	/**
	 * Read a long value from a property list.
	 */
	public final Long readLongValue(final ByteInputStream stream) throws IOException {
		Object data;
		while (!((data = readValue(stream)) instanceof Long)) {}
		return (Long)data;
	}

	/**
	 * Read a color in the property list.
	 */
	public final Color3 readColor(final ByteInputStream stream) throws IOException {
		Object data;
		while (!((data = readValue(stream)) instanceof Double)) {}
		return new Color3(
				((Double)data).floatValue(),
				((Double)readValue(stream)).floatValue(),
				((Double)readValue(stream)).floatValue());
	}

	/**
	 * Read a vector in the property list.
	 */
	public final Vec3 readVector3(final ByteInputStream stream) throws IOException {
		Object data;
		while (!((data = readValue(stream)) instanceof Double)) {}
		return new Vec3(
				((Double)data).floatValue(),
				((Double)readValue(stream)).floatValue(),
				((Double)readValue(stream)).floatValue());
	}

	/**
	 * Read a float in the property list.
	 */
	public final float readFloatValue(final ByteInputStream stream) throws IOException {
		Object data;
		while (!((data = readValue(stream)) instanceof Double)) {}
		return ((Double)data).floatValue();
	}

	/**
	 * Read a matrix.
	 */
	public final Mat4x4 readMatrix(final ByteInputStream stream, final int maxLength) throws IOException {
		final float[] data;
		if ((data = readFloatArray(stream, maxLength)) != null) {
			return new Mat4x4(data);
		}
		return null;
	}

	/**
	 * Read an integer array.
	 */
	public final int[] readIntArray(final ByteInputStream stream, final int maxLength) throws IOException {
		if (maxLength == 0) return null;
		final Object data;
		if ((data = readValue(stream)) instanceof Integer) {
			final int[] result = new int[maxLength];
			result[0] = ((Integer)data).intValue();

			for (int i = 1; i < maxLength; i++) {
				readByte(stream);
				result[i] = readInt(stream);
			}
			return result;
		} else if (data instanceof int[]) {
			return (int[])data;
		} else if (data instanceof long[]) {
			final long[] longData;
			final int[] result = new int[(longData = (long[])data).length];
			for (int i = 0; i < longData.length; i++)
				result[i] = (int)longData[i];
			return result;
		}
		return null;
	}

	/**
	 * Read an float array.
	 */
	public final float[] readFloatArray(final ByteInputStream stream, final int maxLength) throws IOException {
		if (maxLength == 0) return null;
		final Object data;
		if ((data = readValue(stream)) instanceof Double) {
			final float[] result = new float[maxLength];
			result[0] = ((Double)data).floatValue();
			for (int i = 1; i < maxLength; i++) {
				readByte(stream);
				result[i] = (float)readDouble(stream);
			}
			return result;
		} else if (data instanceof float[]) {
			return (float[])data;
		} else if (data instanceof double[]) {
			final double[] doubleData;
			final float[] result = new float[(doubleData = (double[])data).length];
			for (int i = 0; i < doubleData.length; i++)
				result[i] = (float)doubleData[i];
			return result;
		}
		return null;
	}

	/**
	 * Read a long array.
	 */
	public final long[] readLongArray(final ByteInputStream stream, final int maxLength) throws IOException {
		if (maxLength == 0) return null;
		final Object data;
		if ((data = readValue(stream)) instanceof Long) {
			final long[] result = new long[maxLength];
			result[0] = ((Long)data).longValue();

			for (int i = 1; i < maxLength; i++) {
				readByte(stream);
				result[i] = readLong(stream);
			}
			return result;
		} else if (data instanceof long[]) {
			return (long[])data;
		}
		return null;
	}

	/* Primitive type input methods. */

	public final String readString(final ByteInputStream stream, final int length) throws IOException {
		final byte[] data = new byte[length];
		stream.readBytes(data, 0, data.length);
		position += length;
		return	new String(data);
	}

	public final int readInt(final ByteInputStream stream) throws IOException {
		final int data = stream.readInt();
		position += 4;
		return data;
	}

	private final long readLong(final ByteInputStream stream) throws IOException {
		final long data = stream.readLong();
		position += 8;
		return data;
	}

	private final float readFloat(final ByteInputStream stream) throws IOException {
		final float data = stream.readFloat();
		position += 4;
		return data;
	}

	private final double readDouble(final ByteInputStream stream) throws IOException {
		final double data = stream.readDouble();
		position += 8;
		return data;
	}

	public final int readByte(final ByteInputStream stream) throws IOException {
		final int i = stream.readByte();
		position++;
		return i;
	}

	public final byte[] readBytes(final ByteInputStream stream, final int length) throws IOException {
		final byte[] data = new byte[length];
		stream.readBytes(data, 0, data.length);
		position += length;
		return data;
	}

	/*
	 * Common model creation.
	 */

	public final void populateModel(final Model model) {
		//Link collected data.
		for (final Connection connection : connections) {
			final NamedObject
			first	= findByName(connection.fromName),
			second	= findByName(connection.toName);
			if (first == null || second == null) {
				//Skip these invalid connections.
			} else if (second instanceof ModelNode) {
				final ModelNode node = (ModelNode)second;
				if (first instanceof ModelNode) {
					node.children.add(findNodeInList(modelNodes, connection.fromName));
				} else if (first instanceof Template) {
					if (node.subType == null)
						node.subType = ((Template)first).templateType;
				} else if (first instanceof MeshGeometry) {
					node.geometries.add((MeshGeometry)first);
				} else if (first instanceof SkinCluster) {
					if (node.skinCluster != null) throw new RuntimeException();
					node.skinCluster = (SkinCluster)first;
				} else if (first instanceof MaterialData) {
					node.materials.add((MaterialData)first);
				} else if (first instanceof TextureRef) {
					node.textureRefs.add((TextureRef)first);
				} else if (first instanceof BoneChannel) {
					((BoneChannel)first).owner = node;
				}
			} else if (second instanceof MeshGeometry) {
				final MeshGeometry geometry = (MeshGeometry)second;
				if (first instanceof SkinCluster) {
					if (geometry.skinCluster != null && geometry.skinCluster != first)
						throw new RuntimeException();
					geometry.skinCluster = (SkinCluster)first;
				}
			} else if (second instanceof SkinCluster) {
				final SkinCluster cluster = (SkinCluster)second;
				if (first instanceof ModelNode) {
					final ModelNode node = (ModelNode)first;
					if (cluster.boneNode != null && cluster.boneNode != node)
						throw new RuntimeException();
					cluster.boneNode = node;
				} else if (first instanceof SkinCluster) {
					cluster.childClusters.add((SkinCluster)first);
				}
			} else if (second instanceof BoneChannel) {
				final BoneChannel channel = (BoneChannel)second;
				if (first instanceof KeyTrack) {
					boolean done = false;
					for (int i = 0; i < channel.components.length; i++) {
						if (channel.components[i] == null) {
							channel.components[i] = (KeyTrack)first;
							done = true;
							break;
						}
					}
				}
			} else if (second instanceof MaterialData) {
				final MaterialData material = (MaterialData)second;
				if (first instanceof TextureRef) {
					material.textures.add((TextureRef)first);
				}
			} else if (second instanceof AnimationLayer) {
				final AnimationLayer layer = (AnimationLayer)second;
				if (first instanceof CurveSet) {
					layer.curveGroups.add((CurveSet)first);
				}
			} else if (second instanceof CurveSet) {
				final CurveSet channel = (CurveSet)second;
				if (first instanceof BoneChannel) {
					channel.curves.add((BoneChannel)first);
				}
			}
		}

		//Complete bone data.
		for (final SkinCluster cluster : skinClusters) {
			if (cluster.boneNode != null)
				cluster.boneNode.subType = "Skeleton";
		}

		//Extract / load textures.
		final boolean fbxExtractTexture = BonzaiEngine.get().isReaderFbxExtractTexture();
		final TextureList textures = model.assets.textures;
		final HashMap<String, Texture> textureFileMap = new HashMap<String, Texture>();
		for (final EmbeddedTexture embedded : embeddedTextures) {
			final String fileName = embedded.textureName();
			final byte[] content = embedded.content; embedded.content = null;
			if (content != null && fileName != null) {
				if (fbxExtractTexture) {
					final String folder = settings.stream.getLocation();
					final Stream s = new Stream(folder, fileName);
					if (isLocalName(fileName) && !s.exists()) {
						try {
							OutputStream out = null;
							try {
								out = s.openOut();
								out.write(content);
							} finally {
								if (out != null) {
									out.close();
								}
							}
						} catch (final Throwable e) {
							Log.printStack(e);
						}
					}
				} else {
					if (textures != null) {
						final ByteArrayInputStream in = new ByteArrayInputStream(content);
						final Stream s = new Stream(in, fileName);
						final ITexture texture = BonzaiEngine.get().getTextureIO().readTexture(s);
						if (texture != null) {
							embedded.texture = textures.readTexture(texture, new TextureParam());
							textureFileMap.put(fileName, embedded.texture);
						}
					}
				}
			}
		}

		//Create skeleton.
		if (readAnimation)
			buildSkeleton(model);

		//Create geometry data.
		final HashSet<MaterialSlot> materialMap = new HashSet<MaterialSlot>();

		for (final ModelNode node : modelNodes)
			buildMeshTree(model, node, model.meshes, materialMap, null);

		//Bind skeleton.
		if (readAnimation) {
			if (model.skeleton != null) bindSkin(model);
			if (model.getNumAnimations() == 0) {
				final float[] limit = { 0 };
				computeMaxEndTime(model, limit);
				if (limit[0] > 0) {
					final Animation animation = new Animation();
					animation.start = 0;
					animation.end = limit[0];
					animation.loop = (animation.start);
					model.addAnimation(animation);
					model.getAnimationContext().setAnimation(animation);
				}
			}
		}

		//Fill materials.
		model.materials.setSize(materialMap.size());

		for (final MaterialSlot slot : materialMap) {
			final MaterialData materialData = slot.material;
			final TextureRef textureRef = slot.texture;

			final Material material = new Material();

			if (materialData != null) {
				material.name = cleanName(materialData.displayName());
				if (materialData.ambientColor != null)
					material.ambient.set(materialData.ambientColor);
				if (materialData.diffuseColor != null) {
					material.diffuse.set(
							materialData.diffuseColor.getR(),
							materialData.diffuseColor.getG(),
							materialData.diffuseColor.getB(), 1f);
				}
				if (materialData.specularColor != null)
					material.specular.set(materialData.specularColor);
				if (materialData.emissiveColor != null)
					material.emission.set(materialData.emissiveColor);
				if (materialData.shininess > 0.0f)
					material.setShininess(materialData.shininess);
				material.setTransparency(1f - materialData.opacity);

				//Apply maps.
				for (final TextureRef ref : materialData.textures) {
					final String fileName = ref.textureName();
					if (fileName != null) {
						final Map map = new Map();
						map.type = Map.MapType.Diffuse;

						//Use embedded.
						map.texture = textureFileMap.get(fileName);

						//Or load the texture.
						if (map.texture == null)
							map.texture = settings.createTexture(model.assets, fileName);
						if (	map.texture != null &&
								material.maps.get(map.type) == null)
						{
							material.maps.put(map);
						}
					}
				}
			}

			if (textureRef != null) {
				if (material.name == null)
					material.name = cleanName(textureRef.displayName());
				final String fileName = textureRef.textureName();
				if (fileName != null) {
					final Map map = new Map();
					map.type = Map.MapType.Diffuse;

					//Use embedded.
					map.texture = textureFileMap.get(fileName);

					//Or load the texture.
					if (map.texture == null)
						map.texture = settings.createTexture(model.assets, fileName);
					if (	map.texture != null &&
							material.maps.get(map.type) == null)
					{
						material.maps.put(map);
					}
				}
			}

			//Add the material.
			model.materials.set(slot.index, material);
		}
	}

	/**
	 * Bone name to joint index.
	 */
	private final HashMap<String, Integer> boneIndices = new HashMap<String, Integer>();

	/**
	 * Register the skeleton nodes as bones.
	 */
	private void registerBoneNames(final ModelNode node) {
		if (node.isSkeleton()) {
			//Register the bone in the bone set.
			final String boneName = node.lookupKey();
			if (!boneIndices.containsKey(boneName))
				boneIndices.put(boneName, boneIndices.size());
		}
		for (final ModelNode child : node.children)
			registerBoneNames(child);
	}

	/**
	 * Build the actual mesh for the 3D engine.
	 */
	private final Mesh buildMesh(final Model model, final ModelNode node, final MeshGeometry geometry, final HashSet<MaterialSlot> materialMap) {
		final Mesh mesh = new Mesh();
		mesh.name = cleanName(geometry.displayName());

		if (geometry.vertices == null || geometry.vertexIndices == null) return mesh;

		//Geometry features present.
		final boolean
		addSkin				= model.skeleton != null && geometry.skinCluster != null,
				addUV				= geometry.uvs != null,
				addSmoothGroups		= geometry.smoothGroups != null,
				multipleMaterials	= geometry.materialIndices != null && geometry.materialIndices.length > 1,
				multipleTextures	= geometry.textureIndices != null && geometry.textureIndices.length > 1;

		LightingMode lighting;
		if ((lighting = settings.lighting) == LightingMode.Default) {
			if (addSmoothGroups) {
				if (settings.lightingSmoothAngle > 0f) {
					lighting = LightingMode.SmoothGroupAndAngle;
				} else {
					lighting = LightingMode.SmoothGroup;
				}
			} else if (settings.lightingSmoothAngle > 0f) {
				lighting = LightingMode.SmoothAngle;
			} else {
				lighting = LightingMode.PerVertex;
			}
		}

		final boolean addLighting = lighting != LightingMode.None;

		final VertexData data = new VertexData();
		data.positions = new Vec3Array(geometry.vertices);
		if (addUV)
			data.texCoords = new Vec2Array(geometry.uvs);

		//Morph data.
		HashMap<String, VertexData> morphs = new HashMap<String, VertexData>();
		for (final LayerElement layer : geometry.layerElements)
		{
			if (layer != null && layer.polygonIndices != null && layer.positions != null) {
				final VertexData morphData = new VertexData();
				morphData.positions = data.positions.clone();
				if (addUV && layer.uvs != null)
					morphData.texCoords = data.texCoords.clone();

				final Vec3 pos = new Vec3();
				final Vec2 uv  = new Vec2();
				for (int i = 0; i < layer.polygonIndices.length; i++)
				{
					final int index = layer.polygonIndices[i];

					//New vertex - update data.
					pos.set(
							layer.positions[3 * i],
							layer.positions[3 * i + 1],
							layer.positions[3 * i + 2]);
					morphData.positions.add(index, pos);

					if (addUV && layer.uvs != null) {
						uv.set(
								layer.uvs[2 * i],
								layer.uvs[2 * i + 1]);
						morphData.texCoords.add(index, uv);
					}
				}
				morphs.put(layer.lookupKey(), morphData);
			}
		}

		//Remove empty list.
		if (morphs.isEmpty()) morphs = null;

		//Apply geometric transform if any.
		final Transform transform;
		if (	!(transform = node.geometricTransform.toTransform()).isIdentity())
		{
			final Mat4x4 matrix = new Mat4x4();
			transform.getMatrix(matrix);

			data.multiply(matrix);
			if (morphs != null) for (final VertexData morphData : morphs.values())
				morphData.multiply(matrix);
		}

		//Apply skinned vertices if any.
		if (addSkin) {
			final SkinVertex[] skinned = new SkinVertex[data.positions.length];
			for (int i = 0; i < skinned.length; i++)
				skinned[i] = new SkinVertex(0);

			for (final SkinCluster cluster : geometry.skinCluster.childClusters) {

				if (cluster.boneNode != null) {
					final String boneName	= cluster.boneNode.lookupKey();
					final int boneIndex		= boneIndices.get(boneName).intValue();

					final SkinCluster subCluster = cluster;
					final int length = subCluster.indexes != null && subCluster.weights != null
							&& subCluster.indexes.length == subCluster.weights.length ?
									subCluster.indexes.length : 0;

					for (int i = 0; i < length; i++)
					{
						final int vertexID	= cluster.indexes[i];
						final float weight	= cluster.weights[i];

						final SkinVertex vertex = skinned[vertexID];
						final SkinVertex next = new SkinVertex(vertex.ids.length + 1);

						//Create new entry, old one is deleted immediatly.
						System.arraycopy(vertex.ids, 0, next.ids, 0, vertex.ids.length);
						System.arraycopy(vertex.weights, 0, next.weights, 0, vertex.ids.length);

						next.ids[vertex.ids.length] = boneIndex;
						next.weights[vertex.ids.length] = weight;

						skinned[vertexID] = next;
					}
				}
			}

			//Create engine structure.
			final SkinData skinData = new SkinData(skinned.length);
			for (int i = 0; i < skinned.length; i++) {
				final SkinVertex vertex = skinned[i];
				vertex.weld();
				skinData.skinVertices.set(i, vertex);
			}

			data.skin = skinData;
		}

		//Collect material and texture indexes.
		final int materialIndex =
				geometry.materialIndices != null && geometry.materialIndices.length == 1 ?
						geometry.materialIndices[0] : -1;

		final int textureIndex =
				geometry.textureIndices != null && geometry.textureIndices.length == 1 ?
						geometry.textureIndices[0] : -1;

		final GeometryIndexed.FaceStorage indices = new GeometryIndexed.FaceStorage();
		//Find faces and triangulate them.
		int currentPoly = 0;
		FastVector<GeometryIndexed.VertexIndexed> polyLoop = new FastVector<GeometryIndexed.VertexIndexed>();
		for (int i = 0; i < geometry.vertexIndices.length; i++) {
			int uvPointer, normalPointer, skinPointer;

			int entry = geometry.vertexIndices[i];
			boolean polyEnds = false;
			if (polyEnds = entry < 0) entry = -entry - 1;

			//Use references into buffer to optimize
			//and let the indexing do the job.
			uvPointer = addUV			? (geometry.uvIndices != null ?
					geometry.uvIndices[i] : entry) : 0;
					normalPointer = addLighting	? entry : 0;
					skinPointer = addSkin		? entry : 0;

					//Accumulate indices until the full poly is identified.
					polyLoop.add(new GeometryIndexed.VertexIndexed(entry, uvPointer, normalPointer, skinPointer));

					if (polyEnds || i >= geometry.vertexIndices.length - 1) {

						//Material and texture index has the same range as poly count.
						final int materialSlotIndex =
								multipleMaterials ? geometry.materialIndices[currentPoly] :
									materialIndex;
						final MaterialData materialData =	materialSlotIndex < 0 ? null : (
								materialSlotIndex >= node.materials.size() ? null :
									node.materials.get(materialSlotIndex));

								final int textureSlotIndex =
										multipleTextures ? geometry.textureIndices[currentPoly] :
											textureIndex;
										final TextureRef textureRef = textureSlotIndex < 0 ? null : (
												textureSlotIndex >= node.textureRefs.size() ? null :
													node.textureRefs.get(textureSlotIndex));

										int fakedMaterialIndex = -1;
										if (materialData != null || textureRef != null) {
											final MaterialSlot slot = new MaterialSlot(materialData, textureRef);

											//Make a fake material ID.
											if (!materialMap.contains(slot)) {
												slot.index = materialMap.size();
												materialMap.add(slot);
												fakedMaterialIndex = slot.index;
											} else {
												for (final MaterialSlot currentSlot: materialMap)
													if (currentSlot.equals(slot)) { fakedMaterialIndex = currentSlot.index; break; }
											}
										}

										GeometryIndexed.FaceIndexed[] polyFaces;
										//Triangulate the poly at once.
										if ((polyFaces = Triangulation.triangulate(polyLoop, data.positions)).length > 0) {
											final FastVector<GeometryIndexed.FaceIndexed> storage = indices.getStorage(fakedMaterialIndex);

											for (final GeometryIndexed.FaceIndexed face : polyFaces) {
												//Assign smooth groups if any.
												if (addSmoothGroups) {
													face.setSmoothGroups(geometry.smoothGroups[currentPoly]);
												} else {
													face.setSmoothGroups(1L);
												}

												//Push results to face indices.
												storage.add(face);
											}
										}

										//Reset loop for the next poly to be read in.
										polyLoop.clear();
										currentPoly++;
					}
		}

		//Clean the source, no more needed.
		if (node == geometry) {
			geometry.vertexIndices =
					geometry.smoothGroups =
					geometry.materialIndices =
					geometry.textureIndices =
					geometry.uvIndices = null;
			geometry.vertices =
					geometry.normals =
					geometry.uvs = null;
		}

		//Create the result geometry.
		final GeometryIndexed geom = new GeometryIndexed(lighting, true);
		geom.setFaces(indices);
		if (lighting == LightingMode.SmoothAngle || lighting == LightingMode.SmoothGroupAndAngle) {
			geom.setSmoothAngle(settings.lightingSmoothAngle);
		}
		geom.fillGeometry(mesh, data, morphs == null);
		if (morphs != null)
			geom.fillTargets(mesh, morphs);

		return mesh;
	}

	private final void computeMaxEndTime(final Model model, final float[] max) {
		for (final Mesh child : model.meshes)
			computeMeshEndTime(child, max);
		for (final Model child : model.childs)
			computeMaxEndTime(child, max);
	}

	/**
	 * Update the max time with the end time of this mesh and its children.
	 */
	private final void computeMeshEndTime(final Mesh node, final float[] max)
	{
		final KeyFrame<Transform> keys;
		if ((keys = node.getTransforms()) != null) {
			max[0] = MathFunc.max(max[0], keys.getEndTime());
		}

		for (final Mesh child : node.childs)
			computeMeshEndTime(child, max);
	}

	/**
	 * Create the actual mesh for the 3D engine.
	 */
	private final void buildMeshTree(final Model model, final ModelNode node, final FastVector<Mesh> meshes, final HashSet<MaterialSlot> materialMap, final String parentJoint) {
		//Skip lights, we got no lights.
		if (node.subType != null && node.subType.equals("Light")) {
			return;
		}

		//Translate materials and textures if not done in connections.
		if (connections.isEmpty()) {
			node.materials.addAll(materials);
			node.textureRefs.addAll(fileRefs);
		}

		Mesh current = null;
		String skinName = null;
		if (node.isSkeleton()) {
			//Part of the skeleton - remove this node and push to parent.
			skinName = cleanName(node.displayName());
		} else {
			//Create the mesh.
			current = buildMesh(model, node, node, materialMap);
			current.linkToJoint = parentJoint;

			//Attach geometries if any.
			for (final MeshGeometry geometry : node.geometries) {
				final Mesh subMesh = buildMesh(model, node, geometry, materialMap);
				if (!subMesh.geometries.isEmpty())
					current.addChild(subMesh);
			}

			/*
			 * Update transform.
			 */
			Transform localTransform;
			KeyFrame<Transform> keys;
			if (!(localTransform = node.localTransform.toTransform()).isIdentity()) {
				keys = new KeyFrame<Transform>();
				keys.insert(0f, localTransform);
			} else {
				keys = null;
			}

			current.setTransforms(keys);
		}

		//Attach sub nodes if any.
		for (final ModelNode child : node.children)
			buildMeshTree(model, child, current == null ? meshes : current.childs, materialMap, skinName);

		//Add the mesh
		//only if it contains geometry somewhere in its subtree
		if (current != null && hasGeometryTree(current))
			meshes.add(current);
	}

	private final static boolean hasGeometryTree(final Mesh mesh) {
		if (!mesh.geometries.isEmpty()) return true;
		for (final Mesh child : mesh.childs)
			if (hasGeometryTree(child)) return true;
		return false;
	}

	private void bakeTransforms(final Mesh node, final Transform parent) {
		Transform transform = null;

		//If not a abstract node.
		if (node.linkToJoint == null) {
			KeyFrame<Transform> keys;
			if ((keys = node.getTransforms()) != null || parent != null) {
				transform = new Transform();
				if (parent != null) transform.set(parent);
				if (keys != null) {
					//Collapse to their first components.
					transform.multiply(transform, keys.getValueAt(0));
					node.setTransforms(null);
				}

				if (!transform.isIdentity()) {
					final Mat4x4 matrix = new Mat4x4();
					transform.getMatrix(matrix);

					for (final GeometryData geometry : node.geometries) {
						geometry.getVertices().multiply(matrix);
					}
				} else {
					transform = null;
				}
			}
		}

		for (final Mesh child : node.childs)
			bakeTransforms(child, transform);
	}

	private final HashMap<String, ModelNode> boneNodes						= new HashMap<String, ModelNode>();
	private final HashMap<Integer, FastVector<ModelNode>> boneChains		= new HashMap<Integer, FastVector<ModelNode>>();

	/**
	 * Create bones.
	 */
	private final void buildSkeleton(final Model model)
	{
		for (final ModelNode node : modelNodes)
			registerBoneNames(node);

		if (boneIndices.isEmpty()) return;

		final JointMotion motion;

		//Create the joints using the bone name map.
		final Joint[] joints = new Joint[boneIndices.size()];
		for (final java.util.Map.Entry<String, Integer> entry : boneIndices.entrySet()) {

			final String boneName = entry.getKey();
			final int boneID = entry.getValue().intValue();

			final ModelNode node = (ModelNode)findByName(boneName);
			Joint joint = new Joint(cleanName(node.displayName()));

			boneNodes.put(joint.getName(), node);
			final FastVector<ModelNode> chain = new FastVector<ModelNode>();

			//Try to find a parent in all previous bones
			//since maybe some node is not assigned to a cluster.
			Integer parentID = null;
			ModelNode parentNode = findParentNode(node);

			while (parentNode != null) {
				if ((parentID = boneIndices.get(parentNode.lookupKey())) != null) {
					break;
				} else {
					chain.add(parentNode);
				}

				//Jump again into the target node.
				parentNode = findParentNode(parentNode);
			}

			if (parentID != null) {
				joint.setParent(parentID.intValue());
			}

			if (!chain.isEmpty()) {
				boneChains.put(boneID, chain);
			}

			//Combine the local transform with the
			//intermediate non-bone nodes.
			final Transform localTransform = node.localTransform.toTransform();

			for (int i = 0; i < chain.size(); i++) {
				localTransform.multiply(chain.get(i).localTransform.toTransform(), localTransform);
			}

			//Insert the transform itself.
			joint.keys.insert(0f, localTransform);

			//Add in the order of ID since the name map is not ordered.
			joints[boneID] = joint;
		}

		//We collected the bone names before, now build the joint motion.
		motion = new JointMotion("bind-pose", joints);
		model.skeleton = new Skeleton(motion);

		//Add the bind pose as an animation.
		model.addAnimationBindPose();

		if (animationLayers.isEmpty()) {
			for (final AnimationStack stack : animationStacks) {

				//Make from stack.
				final JointMotion bindPose = model.skeleton.getBindPose();
				final HashMap<ModelNode, KeyFrame<Transform>> frames = new HashMap<ModelNode, KeyFrame<Transform>>();

				for (final CurveNode curve : stack.curveNodes) {
					final ModelNode node;
					if ((node = curve.ownerNode(this)) != null && !frames.containsKey(node)) {
						KeyFrame<Transform> frame;
						if ((frame = curve.buildKeyFrame(this)) != null) {
							frames.put(node, frame);
						}
					}
				}

				addPoseAnimation(model, bindPose, stack.displayName(), frames);
			}
		} else {
			//Apply layers
			for (final AnimationLayer layer : animationLayers)
				applyAnimationLayer(model, layer);
		}

		final Animation anim = model.getAnimation(model.getNumAnimations() > 1 ? 1 : 0);
		model.getAnimationContext().setAnimation(anim);

		//Sort the joints and compute the bind pose matrices.
		final HashMap indices = model.skeleton.sort();
		model.skeleton.makeBindPoseMatrices();
		if (indices != null)
			model.skeleton.applySort(model, indices);
	}

	private final boolean applyAnimationLayer(final Model model, final AnimationLayer layer) {

		final JointMotion bindPose = model.skeleton.getBindPose();

		//Map the key frames to the bone.
		final HashMap<ModelNode, KeyFrame<Transform>> frames = new HashMap<ModelNode, KeyFrame<Transform>>();

		for (int i = 0; i < bindPose.joints.length; i++) {
			final Joint joint = bindPose.joints[i];
			ModelNode node;

			if ((node = boneNodes.get(joint.getName())) != null) {
				BUILD:
					for (final CurveSet data : layer.curveGroups) {
						final TransformTrack track;
						KeyFrame<Transform> keys;

						if ((track = data.buildTransformTrack(node)) != null) {
							if ((keys = track.buildKeyFrames(node.localTransform)) != null) {
								frames.put(node, keys);
								break BUILD;
							}
						}
					}
			}
		}

		return addPoseAnimation(model, bindPose, cleanName(layer.displayName()), frames);
	}

	private final boolean addPoseAnimation(final Model model, final JointMotion base, final String name, final HashMap<ModelNode, KeyFrame<Transform>> frames) {
		final JointMotion motion = base.duplicateHierarchy(name);

		/*
		 * Reassign transforms.
		 */
		float endTime = 0f;
		for (int i = 0; i < motion.joints.length; i++)
		{
			final Joint joint = motion.joints[i];
			KeyFrame<Transform> keys;
			final ModelNode node = boneNodes.get(joint.getName());

			//Copy the existing key frames for this joint.
			//local transform included.
			if ((keys = frames.get(node)) == null) {
				keys = base.joints[i].keys.clone();

				//There is an animation for this bone: combine it
				//with the intermediate nodes of its chain.
			} else {
				final FastVector<ModelNode> chain;
				if ((chain = boneChains.get(Integer.valueOf(i))) != null) {
					for (final ModelNode child : chain)
					{
						final KeyFrame<Transform> childKeys = frames.get(child);

						KeyFrame<Transform> result = null;
						if (childKeys == null) {
							result = keys;
						} else if (keys == null) {
							result = childKeys;
						} else {
							result = new KeyFrame<Transform>();
							KeyFrameTransform.multiply(result, childKeys, keys);
						}

						keys = result;
					}
				}
			}

			endTime = MathFunc.max(endTime, keys.getEndTime());
			joint.keys = keys;
		}

		//Add a single animation for this motion.
		final Animation anim = new Animation();
		anim.start = 0f;
		anim.end = endTime;
		anim.loop = 0f;
		anim.loopDuration = 0;

		model.addAnimation(anim, motion);
		return true;
	}

	/**
	 * Finish the bind operation of skin meshes.
	 */
	private final void bindSkin(final Model model) {

		//Transform mesh into vertex space, now also the 3D model has
		//a visual pose / bind pose for the vertices.
		for (final Mesh mesh : model.meshes)
			bakeTransforms(mesh, null);

		final JointMotion motion = model.skeleton.getBindPose();
		final int numJoints = motion.joints.length;

		Mat4x4
		transform	= null;
		boolean allMatrixEqual = true;

		/*
		 * Test if all bones are using the same transform matrix.
		 */
		for (int i = 0; i < numJoints; i++)
		{
			final Joint joint = motion.joints[i];
			final SkinCluster controller;

			if ((controller = findClusterFor(boneNodes.get(joint.getName()))) != null && controller.transformMatrix != null)
			{
				if (transform == null) {
					transform = controller.transformMatrix.clone();
				} else if (!transform.equals(controller.transformMatrix)) {
					allMatrixEqual = false;
					break;
				}
			}
		}

		final boolean matrixFromLink = !allMatrixEqual;

		/*
		 * Complete bind pose matrix.
		 */
		final Mat4x4[] start = new Mat4x4[numJoints],
		initial = new Mat4x4[numJoints],
		offsets = new Mat4x4[numJoints];

		for (int i = 0; i < numJoints; i++)
		{
			start[i] = new Mat4x4();

			final Joint joint = motion.joints[i];
			final SkinCluster controller;

			if ((controller = findClusterFor(boneNodes.get(joint.getName()))) != null &&
					(matrixFromLink ? controller.transformMatrix : controller.linkMatrix) != null)
			{
				initial[i] = (matrixFromLink ? controller.transformMatrix : controller.linkMatrix).clone();
			}
		}

		motion.getAbsoluteMatrices(start, 0f);

		/*
		 * Compute relative (offset) transform for each joint, this is our new bind pose.
		 */
		motion.relativeToAbsolute();
		for (int i = 0; i < numJoints; i++) {
			final Mat4x4 matrix = initial[i];
			if (matrix != null) {
				final Transform localTransform = new Transform();
				localTransform.setMatrix(matrix);

				//Replace the bone keys by the bind transform.
				final Joint target = motion.joints[i];

				target.keys.clear();
				target.keys.insert(0f, localTransform);
			}
		}
		motion.absoluteToRelative();

		/*
		 * Compute matrix difference between bind pose transform (where a mesh is in world space)
		 * and current pose transform (bind pose matrices relative to a mesh) to get delta transform.
		 */
		model.skeleton.makeBindPoseMatrices();

		//Compute delta matrices between bind / pose matrix.
		int changed = 0; final Mat4x4 startInverse = new Mat4x4();
		for (int i = 0; i < numJoints; i++) {
			final Mat4x4 absolute = start[i], matrix;
			if ((matrix = initial[i]) != null)
			{
				startInverse.inverse(absolute);
				final Mat4x4 offset = new Mat4x4();
				offset.multiply(matrix, startInverse);

				//Try reduction.
				boolean zero = offset.isIdentity();

				if (!zero) {
					final Transform t = new Transform();
					t.setMatrix(offset);

					if (BonzaiEngine.get().isMerge(
							1, t,
							new Transform()))
					{
						offset.setIdentity();
						zero = true;
					}
				}

				if (!zero) {
					offsets[i] = offset;
					changed++;
				}
			}
		}

		/*
		 * Fix the mesh transform, the original mesh must remain unmodified!
		 * We need also to apply the local transform to all joints.
		 */
		if (changed > 0) {
			for (final Mesh mesh : model.meshes) {
				applySkinToMesh(mesh, motion, offsets, initial, true);
			}
		}
	}

	private final void applySkinToMesh(final Mesh mesh, final JointMotion motion, final Mat4x4[] offsets, final Mat4x4[] bindPose, final boolean transformVertices) {
		//Abstract node means by definition bind pose matrices are offsets.
		if (mesh.linkToJoint != null) {
			final Mat4x4 matrix;
			if ((matrix = bindPose[motion.indexOf(motion.getJoint(mesh.linkToJoint))]) != null) {
				final Transform transform = new Transform();
				transform.setMatrix(matrix);

				mesh.transform(transform);
			}
		}

		if (transformVertices) for (final GeometryData geometry : mesh.geometries)
		{
			if (!geometry.getVertices().hasSkinning()) continue;

			final VertexData data = geometry.getVertices();
			final Vec3Array positions	= data.positions;
			final SkinVertices skin			= data.skin.skinVertices;
			final int vertexCount		= positions.length;
			final int boneCount			= motion.joints.length;

			/*
			 * Transform vertices.
			 */
			//Most simple root found algorithm.
			final Vec3 position			= new Vec3();
			final Mat4x4 scratchMatrix	= Mat4x4.identity();

			//Detect the roots. A bound bone having a bound
			//ancestor is not a root.
			final boolean[] bonesInMotion = new boolean[boneCount];
			for (int i = 0; i < vertexCount; i++)
			{
				final int weightCount = skin.getNumWeights(i);
				for (int t = 0; t < weightCount; t++) {
					final int remoteBone = skin.getMatrixID(i, t);
					bonesInMotion[remoteBone] = true;
				}
			}

			int availRoots = 0;
			for (int i = boneCount - 1; i >= 0; i--) {
				if (bonesInMotion[i]) {
					availRoots++;
					Joint joint = motion.joints[i];
					while (true) {
						if (joint.getParent() == -1) {
							break;
						}
						joint = motion.joints[joint.getParent()];
						if (bonesInMotion[motion.indexOf(joint)]) {
							bonesInMotion[i] = false;
							break;
						}
					}
				}
			}

			//Has to be relative to offsets only.
			if (availRoots > 1) {
				Mat4x4 rootOffset = null;

				final HashSet<Integer> roots = new HashSet<Integer>();
				for (int i = boneCount - 1; i >= 0; i--) {
					if (bonesInMotion[i]) {
						roots.add(i);
					}
				}

				if (roots.size() != 1) {
					Log.println("Multiple root for " + mesh.name);
				} else {
					final int rootID = roots.iterator().next();
					if (offsets[rootID] != null) {
						rootOffset = new Mat4x4();
						rootOffset.inverse(offsets[rootID]);
					}

					for (int i = 0; i < vertexCount; i++) {

						final SkinVertex list = skin.get(i);
						final int length = list.weights.length;

						//Sum the weighted modifications.
						if (length > 0) {
							final Mat4x4 matrix = new Mat4x4();
							int boneOffsets = 0;
							for (int s = 0; s < length; s++) {
								final int boneID = list.ids[s];
								final float weight = list.weights[s];

								//Get the offset for the matrix.
								final Mat4x4 offset = offsets[boneID];

								if (offset != null) {
									boneOffsets++;
									addWeightedMatrix(matrix, offset, weight);
								} else {
									addWeightedMatrix(matrix, scratchMatrix, weight);
								}
							}

							//Rebase to root.
							if (boneOffsets != 0) {
								if (rootOffset != null) {
									matrix.multiply(matrix, rootOffset);
								}
								positions.get(i, position);
								matrix.multiply(position, position);
								positions.set(i, position);
							}
						}
					}
				}
			}
		}

		for (final Mesh child : mesh.childs)
			applySkinToMesh(child, motion, offsets, bindPose, transformVertices);
	}

	/**
	 * Multiply a matrix by factor and add to result.
	 */
	private static final void addWeightedMatrix(final Mat4x4 result, final Mat4x4 matrix, final float factor)
	{
		result.m[	0] += matrix.m[	0] * factor;
		result.m[	4] += matrix.m[	4] * factor;
		result.m[	8] += matrix.m[	8] * factor;
		result.m[	12] += matrix.m[	12] * factor;

		result.m[	1] += matrix.m[	1] * factor;
		result.m[	5] += matrix.m[	5] * factor;
		result.m[	9] += matrix.m[	9] * factor;
		result.m[	13] += matrix.m[13] * factor;

		result.m[	2] += matrix.m[	2] * factor;
		result.m[	6] += matrix.m[	6] * factor;
		result.m[	10] += matrix.m[10] * factor;
		result.m[	14] += matrix.m[14] * factor;

		result.m[	3] += matrix.m[	3] * factor;
		result.m[	7] += matrix.m[	7] * factor;
		result.m[	11] += matrix.m[11] * factor;
		result.m[	15] += matrix.m[15] * factor;
	}

	/**
	 * True if the file name is relative and stays within its folder.
	 */
	private static boolean isLocalName(final String fileName) {
		if (fileName.startsWith("/") || fileName.startsWith("\\") || fileName.indexOf(':') >= 0) return false;
		for (final String part : fileName.split("[/\\\\]")) {
			if (part.equals("..")) return false;
		}
		return true;
	}

	static final String cleanName(String name)
	{
		int index;
		if ((index = name.indexOf("\0\u0001")) >= 0) {
			name = name.substring(0, index).trim();
		}
		return name;
	}

	/**
	 * Inflates zlib compressed array data.
	 */
	static final class ZlibDecoder {

		private byte[] data;
		private int elementSize, elementCount;

		ZlibDecoder(final byte[] data, final int elementSize, final int elementCount) {
			this.data = data;
			this.elementSize = elementSize;
			this.elementCount = elementCount;
		}

		final byte[] inflate() throws IOException {
			final ByteArrayOutputStream out = new ByteArrayOutputStream(elementSize * elementCount);
			final InputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
			int read;
			final byte[] buffer = new byte[8192];
			while (in.available() != 0) {
				if ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
			}
			in.close();
			return out.toByteArray();
		}
	}

	/**
	 * FbX token types.
	 */
	public enum TokenType {
		FBXVersion,
		Objects, NodeAttribute,
		Geometry,
		Models, Model, TypeFlags,
		P, Property,
		Vertices, PolygonVertexIndex, Edges, GeometryVersion,
		Visibility,
		LayerElementColor,
		Colors, ColorIndex,
		LayerElementNormal,
		LayerElementTangent, LayerElementBinormal,
		Normals,
		LayerElementUV,
		UV, TextureUV,
		UVIndex,
		LayerElementTransparentUV,
		LayerElementMaterial,
		Materials,
		LayerElementTexture,
		BlendMode, TextureAlpha, TextureId,
		LayerElementTransparentTextures,
		LayerElementSmoothing,
		Smoothing,
		Children,
		Shape,
		SubDeformer,
		Deformer,
		Indexes,
		Weights,
		Transform, TransformLink,
		Takes, Current, Take, Channel, Default, KeyCount, Key,
		Material, Video, Texture, Type,
		FileName, Filename, RelativeFilename,
		Relations, Connections, C, Connect,
		AnimationStack,
		AnimationLayer,
		AnimationCurveNode,
		AnimationCurve,
		KeyTime, KeyValueFloat,
		SceneInfo,
		Content,
		IGNORE;

		public static final TokenType fromTokenName(final String tokenName) {
			try {
				return Enum.valueOf(TokenType.class, tokenName);
			} catch (final Exception e) {
				return IGNORE;
			}
		}
	}

	public enum PropertyType {
		Lcl_Translation,
		Lcl_Rotation,
		Lcl_Scaling,
		RotationPivot, RotationOffset,
		ScalingPivot, ScalingOffset,
		PreRotation, PostRotation,
		GeometricTranslation, GeometricRotation, GeometricScaling,
		EmissiveColor,
		AmbientColor,
		DiffuseColor,
		SpecularColor,
		ShininessExponent,
		Opacity,
		IGNORE;

		public static final PropertyType fromPropertyName(final String propertyName) {
			try {
				return Enum.valueOf(PropertyType.class, propertyName.replace("|", "_").replace(" ", "_"));
			} catch (final Exception e) {
				return IGNORE;
			}
		}
	}

	static class NamedObject {
		String uid,
		label;

		public final String lookupKey() {
			return uid != null ? uid : label;
		}

		public final String displayName() {
			return label != null && label.length() > 0 ? label : uid;
		}
	}

	public final static class Template extends NamedObject {
		public String templateType;
	}

	public static final class Connection {
		final String
		fromName,
		toName;
		public Connection(final String fromName, final String toName){
			this.fromName = fromName; this.toName = toName;
		}
	}

	/* Objects. */

	public static final class TransformData
	{
		/**
		 * Translate X,Y,Z, Rotate X,Y,Z, Scale X,Y,Z.
		 */
		public final float[] values = { 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f };

		public Vec3 preRotation, postRotation;

		public Vec3 rotationPivot, rotationOffset, scalingPivot, scalingOffset;

		public boolean inheritsScale;

		public boolean newFormat;

		TransformData() { }

		public final TransformData copy() {
			final TransformData copy = new TransformData();

			System.arraycopy(values, 0, copy.values, 0, values.length);
			copy.preRotation = preRotation == null ? null : preRotation.clone();
			copy.postRotation = postRotation == null ? null : postRotation.clone();

			copy.rotationPivot = rotationPivot == null ? null : rotationPivot.clone();
			copy.rotationOffset = rotationOffset == null ? null : rotationOffset.clone();
			copy.scalingPivot = scalingPivot == null ? null : scalingPivot.clone();
			copy.scalingOffset = scalingOffset == null ? null : scalingOffset.clone();

			copy.inheritsScale = inheritsScale;
			return copy;
		}

		final Transform toTransform() {
			final Quat rotation	= new Quat();
			final Vec3 position = new Vec3(values[0], values[1], values[2]);
			rotation.setAnglesZYX(
					MathFunc.toRadians(values[3]),
					MathFunc.toRadians(values[4]),
					MathFunc.toRadians(values[5]));
			final Vec3 scaling		= new Vec3(values[6], values[7], values[8]);

			if (preRotation != null) {
				final Quat q = new Quat();
				q.setAnglesZYX(
						MathFunc.toRadians(preRotation.getX()),
						MathFunc.toRadians(preRotation.getY()),
						MathFunc.toRadians(preRotation.getZ()));
				rotation.multiply(q, rotation);
			}

			if (postRotation != null) {
				final Quat q = new Quat();
				q.setAnglesZYX(
						MathFunc.toRadians(postRotation.getX()),
						MathFunc.toRadians(postRotation.getY()),
						MathFunc.toRadians(postRotation.getZ()));
				rotation.multiply(rotation, q);
			}

			final Transform transform = new Transform();
			if (	rotationPivot != null ||
					scalingOffset != null ||
					scalingPivot != null)
			{
				/*
				 * Build the matrix
				 * from offsets & pivots.
				 */
				final Vec3 translation = new Vec3();
				final Mat4x4 accTransform = Mat4x4.identity();

				//Apply translation,
				//and add offsets.
				accTransform.translateLocal(position);
				if (rotationOffset != null) {
					accTransform.translateLocal(rotationOffset);
				}
				if (rotationPivot != null) {
					accTransform.translateLocal(rotationPivot);
				}

				//Apply rotation
				accTransform.rotate(rotation);

				if (rotationPivot != null) {
					translation.set(rotationPivot);
					translation.multiply(-1.0f);
					accTransform.translateLocal(translation);
				}

				//Apply scaling offset / pivot.
				if (scalingOffset != null) {
					accTransform.translateLocal(scalingOffset);
				}
				if (scalingPivot != null) {
					accTransform.translateLocal(scalingPivot);
				}

				//Apply scaling
				accTransform.scale3x3(scaling);

				//Untranslate scaling pivot.
				if (scalingPivot != null) {
					translation.set(scalingPivot);
					translation.multiply(-1.0f);
					accTransform.translateLocal(translation);
				}

				transform.setMatrix(accTransform);
			} else {
				if (rotationOffset != null) {
					final Vec3 translation = new Vec3();
					translation.add(position);
					translation.add(rotationOffset);
					transform.setPosition(translation);
				} else {
					transform.setPosition(position);
				}
				transform.setRotation(rotation);
				transform.setScale(scaling);
			}

			return transform;
		}

		@Override
		public final Object clone() throws CloneNotSupportedException {
			return copy();
		}
	}

	public static final class MaterialData extends NamedObject    {
		public Color3 ambientColor,
		diffuseColor,
		specularColor,
		emissiveColor;

		public float shininess		= -1.0f,
				opacity			= 1f;

		final FastVector<TextureRef> textures = new FastVector<TextureRef>();
	};

	public static class TextureRef extends NamedObject
	{
		public String
		relativeFileName,
		fileName;

		final String textureName() {
			String name = null;
			if (fileName != null) {
				if ((name = ModelReaderSettings.materialName(fileName, true, false)).length() <= 0) {
					name = null;
				}
			}
			if (name == null && relativeFileName != null)
			{
				if ((name = ModelReaderSettings.materialName(relativeFileName, true, false)).length() <= 0) {
					name = null;
				}
			}
			if (name != null && name.length() <= 1) {
				name = null;
			}
			return name;
		}
	}

	public static final class EmbeddedTexture extends TextureRef
	{
		public byte[] content;

		//Internal.
		Texture texture;
	}

	public static class MeshGeometry extends NamedObject
	{
		public int[]	vertexIndices,
		smoothGroups,
		materialIndices,
		textureIndices,
		uvIndices;

		public float[]	vertices,
		normals,
		uvs;

		public final FastVector<LayerElement> layerElements = new FastVector<LayerElement>();

		SkinCluster skinCluster;
	}

	public static final class ModelNode extends MeshGeometry
	{
		final FastVector<ModelNode> children		= new FastVector<ModelNode>();

		/**
		 * All geometries based on the same transform, linked as
		 * abstract nodes.
		 */
		final FastVector<MeshGeometry> geometries			= new FastVector<MeshGeometry>();

		/**
		 * Materials of this node.
		 */
		final FastVector<MaterialData> materials			= new FastVector<MaterialData>();

		/**
		 * Texture references of this node.
		 */
		final FastVector<TextureRef> textureRefs	= new FastVector<TextureRef>();

		public final TransformData
		localTransform		= new TransformData(),
		geometricTransform	= new TransformData();

		/**
		 * Node type, such as Skeleton or Light.
		 */
		public String subType;

		final boolean isSkeleton() {
			return	subType != null && subType.equals("Skeleton");
		}
	}

	public static final class LayerElement extends NamedObject
	{
		public int[] polygonIndices;
		public float[] positions,
		normals,
		uvs;
	}

	public static final class SkinCluster extends NamedObject
	{
		public int[] indexes;
		public float[] weights;

		/**
		 * Bind matrices of the cluster.
		 */
		public Mat4x4	linkMatrix,
		transformMatrix;

		final FastVector<SkinCluster> childClusters = new FastVector<SkinCluster>();
		ModelNode boneNode;
	}

	/*
	 * Animation objects.
	 */

	public static final class KeyTrack extends NamedObject
	{
		public long[] times;
		public float[] values;
	}

	public static final class BoneChannel extends NamedObject
	{
		final KeyTrack[] components = new KeyTrack[3];
		ModelNode owner;
	}

	public static final class CurveSet extends NamedObject
	{
		FastVector<BoneChannel> curves= new FastVector<BoneChannel>();

		public final TransformTrack buildTransformTrack(final ModelNode node) {
			boolean assigned = false;
			final TransformTrack tracks = new TransformTrack();
			String channelName;
			for (final BoneChannel curve : curves) {
				if (curve.owner == node) {
					if ((channelName = cleanName(curve.displayName())).equals("T")) {
						assigned = true;
						tracks.tracks[0] = curve;
					} else if (channelName.equals("R")) {
						assigned = true;
						tracks.tracks[1] = curve;
					} else if (channelName.equals("S")) {
						assigned = true;
						tracks.tracks[2] = curve;
					}
				}
			}
			return !assigned ? null : tracks;
		}
	}

	/**
	 * Contains the curve sets of an animation layer.
	 */
	public static final class AnimationLayer extends NamedObject
	{
		FastVector<CurveSet> curveGroups = new FastVector<CurveSet>();
	}

	/**
	 * Linked values.
	 */
	public static final class CurveValue extends NamedObject
	{
		public int index;
		public float value;

		public KeyTrack track;
	}

	/**
	 * Contains the curve nodes animating the model nodes.
	 */
	public static final class AnimationStack extends NamedObject
	{
		public final FastVector<CurveNode> curveNodes = new FastVector<CurveNode>();
	}

	public static final class CurveNode extends NamedObject
	{
		public final CurveValue channelValues[][] = new CurveValue[3][3];
		public final Stack<CurveValue> valueStack = new Stack<CurveValue>();

		final KeyFrame<Transform> buildKeyFrame(final FbxParser reader) {
			final TransformTrack curves = new TransformTrack();
			final TransformData copy = ownerNode(reader).localTransform.copy();

			BoneChannel channel;
			for (int cgc = 0; cgc < channelValues.length; cgc++) {
				for (int cvc = 0; cvc < channelValues[cgc].length; cvc++) {
					final CurveValue r;
					if ((r = channelValues[cgc][cvc]) != null) {
						if ((channel = curves.tracks[cgc]) == null) {
							channel = new BoneChannel();
							channel.owner = ownerNode(reader);
							curves.tracks[cgc] = channel;
						}

						channel.components[cvc] = r.track;
						copy.values[cgc * 3 + cvc] = r.value;
					}
				}
			}

			KeyFrame<Transform> keys;
			if ((keys = curves.buildKeyFrames(copy)) == null) {
				keys = new KeyFrame<Transform>(1);
				keys.insert(0f, copy.toTransform());
			}

			return keys;
		}

		final ModelNode ownerNode(final FbxParser reader) {
			final NamedObject node = reader.findByName(lookupKey());
			return (node instanceof ModelNode) ? (ModelNode)node : null;
		}

		/**
		 * Check if the value is already assigned.
		 */
		public final boolean containsValue(final CurveValue value) {
			for (int cgc = 0; cgc < channelValues.length; cgc++)
				for (int cvc = 0; cvc < channelValues[cgc].length; cvc++)
					if (channelValues[cgc][cvc] == value) return true;
			return false;
		}

		public final int axisIndex() {
			if (valueStack.isEmpty()) return -1;
			final String key = valueStack.peek().lookupKey();
			if (key.equals("X")) {
				return 0;
			} else if (key.equals("Y")) {
				return 1;
			} else if (key.equals("Z")) {
				return 2;
			} else {
				return -1;
			}
		}
	}

	static final class TransformTrack extends NamedObject
	{
		BoneChannel tracks[] = new BoneChannel[3];

		/**
		 * Build the key frames from all key times of the channels.
		 */
		final KeyFrame<Transform> buildKeyFrames(final TransformData initialKeys)
		{
			final TreeSet<Long> timeKeys = new TreeSet<Long>();
			BoneChannel channel = null; KeyTrack track;
			for (final BoneChannel track2 : tracks) {
				if ((channel = track2) != null) {
					for (final KeyTrack component : channel.components) {
						if ((track = component) != null) {
							for (final long time2 : track.times)
								timeKeys.add(time2);
						}
					}
				}
			}

			if (timeKeys.isEmpty()) return null;

			float factor, axisValue;
			final float[] acc = initialKeys.values;
			long start, end;
			int index1;

			final TransformData data = new TransformData();
			data.preRotation = initialKeys.preRotation;
			data.postRotation = initialKeys.postRotation;

			final KeyFrame<Transform> keys = new KeyFrame<Transform>(timeKeys.size());
			for (final long time2 : timeKeys) {
				for (index1 = 0; index1 < 3; index1++) {

					channel = tracks[index1];
					for (int index2 = 0; index2 < 3; index2++) {
						int idx = index1 * 3 + index2;

						if (channel != null && channel.components[index2] != null) {
							track = channel.components[index2];

							final int index3 = Arrays.binarySearch(track.times, time2);
							float value = 0;

							//Process all componets at current time.
							if (index3 >= 0) {
								value = track.values[index3];
							} else if (track.times.length > 1 && index3 <= -2) {

								if (index3 < -track.times.length) {
									value = track.values[track.times.length - 1];
								} else {
									//Sample.
									final int index4 = -index3 - 1;

									start = track.times[index4 - 1];
									end = track.times[index4];

									axisValue = track.values[index4 - 1];
									factor = (float)((double)(time2 - start) / (end - start));
									value = axisValue + (track.values[index4] - axisValue) * factor;
								}
							} else {
								value = track.values[0];
							}

							data.values[idx] = value;
						} else {
							//Use the initial value when the axis is not animated.
							data.values[idx] = acc[idx];
						}
					}
				}

				//Update the key frame.
				keys.insert(time2 / 46186158000f, data.toTransform());
			}

			return keys;
		}
	}

	/**
	 * Material and texture pair used as a material slot.
	 */
	static final class MaterialSlot
	{
		final MaterialData material;
		final TextureRef texture;

		int index;

		public MaterialSlot(final MaterialData material, final TextureRef texture) { this.material = material; this.texture = texture; }

		@Override
		public final boolean equals(final Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			final MaterialSlot alt = (MaterialSlot)o;
			return alt.material == material && alt.texture == texture;
		}

		@Override
		public final int hashCode() {
			long hash = 31L + (material == null ? 0 : material.hashCode());
			return (int)((hash = (hash * 31 + (texture == null ? 0 : texture.hashCode()))) ^ (hash >> 32));
		}
	}
}

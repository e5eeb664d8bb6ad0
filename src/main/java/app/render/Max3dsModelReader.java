/*
 * Parses a chunked little-endian 3DS stream into a Model with materials, meshes, lights, cameras
 * and a keyframed hierarchy. read checks the main chunk, then readChunks passes the editor section
 * to readEditor, which feeds readMaterial and readObject, and passes the keyframer section to
 * readKeyframer, which feeds readNode and the track readers. Every parsing loop reads a child
 * header, checks it against its parent, dispatches on type, then lets endChunk skip unread bytes
 * and charge the child's size to the parent. One HashMap from Mesh to NodeInfo spans both
 * sections: it holds each mesh's matrix, pivot and parent id, which linkNodes and applyTransforms
 * consume after the keyframer. The reader field is set only during read, and the public lights and
 * cameras lists are refilled on each call.
 */
package app.render;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.StringTokenizer;

import daldador.animation.Animation;
import daldador.engine.BonzaiEngine;
import daldador.light.Light;
import daldador.math.Color3;
import daldador.math.Color4;
import daldador.math.Mat4x4;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.math.Vec4;
import daldador.model.GeometryData;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.VertexData;
import daldador.model.material.Map;
import daldador.model.material.Map.MapType;
import daldador.model.material.Material;
import daldador.model.reader.GeometryIndexed;
import daldador.model.reader.KeyFramer;
import daldador.model.reader.LightingMode;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.util.ModelUtil;
import daldador.util.FastVector;

/**
 * Reads a 3DS binary file into a {@link Model}: materials, meshes, lights,
 * cameras and the keyframer section (hierarchy and animation).
 */
public final class Max3dsModelReader {

	/** Per-mesh parent / pivot info collected during hierarchy parsing. */
	private static final class NodeInfo {
		/**
		 * -1 means no parent; otherwise a keyframer node id, resolved through the id map in
		 * linkNodes.
		 */
		int parentId = -1;
		/**
		 * Inverted mesh matrix from the object chunk; applyMeshTransform multiplies vertices by it
		 * and then sets it to null.
		 */
		Mat4x4 matrix;
		/**
		 * Node pivot from the keyframer, subtracted from positions after the matrix is applied,
		 * then cleared.
		 */
		Vec3 pivot;
	}

	/**
	 * Filled from light chunks only when the engine's extra-data flag is on; cleared at the start
	 * of each read.
	 */
	public final FastVector<Light> lights = new FastVector<Light>();
	/**
	 * One position and look-at rotation per camera chunk, under the same flag and clearing rule as
	 * lights.
	 */
	public final FastVector<Transform> cameras = new FastVector<Transform>();

	/**
	 * When true, keyframes become mesh transforms and matrices and pivots are baked into vertices;
	 * when false, mesh positions may be axis-swapped and empty top-level meshes are pruned.
	 */
	private final boolean animated;
	private final ModelReaderSettings settings;
	private final boolean readExtraData;
	/**
	 * When set, light and camera vectors are swapped, mesh positions are swapped in static reads,
	 * and the camera up axis becomes Y instead of Z.
	 */
	private final boolean swapPosition;

	/**
	 * Every helper reads through this field, so they only work during a read call.
	 */
	private LittleEndianReader reader;

	public Max3dsModelReader(ModelReaderSettings settings) {
		// Engine flags are sampled once here; later changes to them do not affect this reader.
		this.readExtraData = BonzaiEngine.get().isReaderReadExtraData();
		this.swapPosition = BonzaiEngine.get().isReader3dsSwapPosition();
		this.settings = settings;
		this.animated = settings.animated;
	}

	public final void read(LittleEndianReader reader, Model model) throws IOException {
		// Clearing first means the lists hold only what the latest call found.
		lights.clear();
		cameras.clear();

		this.reader = reader;
		final LittleEndianReader.Chunk chunk = reader.readChunkHeader();
		// 0x4D4D = Main chunk
		if (chunk.type != 0x4D4D)
			throw new IOException("Wrong header:0x" + Integer.toHexString(chunk.type));
		// The main chunk's children are parsed until its limit is reached.
		readChunks(model, chunk);
		this.reader = null;
	}

	private void readChunks(Model model, LittleEndianReader.Chunk parent) throws IOException {
		// The editor stores each mesh's matrix here and the keyframer adds parents and pivots;
		// keyframer name lookups only find meshes the editor has already added, so file order
		// matters.
		final HashMap<Mesh, NodeInfo> nodeMap = new HashMap<Mesh, NodeInfo>();
		while (parent.consumed < parent.limit) {
			final LittleEndianReader.Chunk chunk = reader.readChunkHeader();
			validateChunk(parent, chunk);
			switch (chunk.type) {
			// 0x0002 HEX = M3D version
			case 0x0002: {
				final int ver = reader.readInt(chunk);
				if (ver > 3) {
					break;
				}
				break;
			}
			// 0x3D3D HEX = Editor
			case 0x3D3D:
				readEditor(model, chunk, nodeMap);
				break;
			// 0xB000 HEX = Keyframer chunk Info
			case 0xB000:
				readKeyframer(model, chunk, nodeMap);
				// Drops any bytes of the keyframer chunk its parser left unread.
				skipChunk(chunk);
				break;
			case 0x2100:
				// Color chunk, read and discarded
				readColor(chunk, new Color3());
				break;
			default:
				skipChunk(chunk);
				break;
			}
			endChunk(parent, chunk);
		}
	}

	private void readEditor(Model model, LittleEndianReader.Chunk parent, HashMap<Mesh, NodeInfo> nodeMap) throws IOException {
		while (parent.consumed < parent.limit) {
			final LittleEndianReader.Chunk chunk = reader.readChunkHeader();
			validateChunk(parent, chunk);
			switch (chunk.type) {
			// 0xAFFF Material chunk
			case 0xAFFF: {
				final Material material = new Material();
				// Added before it is filled, so materials sit in the model list in file order.
				model.materials.add(material);
				readMaterial(model, chunk, material);
				break;
			}
			// 0x4000 Named object
			case 0x4000: {
				// The object name is read from the 0x4000 chunk itself, so readObject's loop
				// starts on the sub-chunks after it.
				readObject(model, reader.readString(chunk), chunk, nodeMap);
				break;
			}
			default:
				skipChunk(chunk);
				break;
			}
			endChunk(parent, chunk);
		}
	}

	/**
	 * Reads one material chunk (chunk.type = 0xAFFF) into {@code material}.
	 */
	private void readMaterial(Model model, LittleEndianReader.Chunk chunk, Material material) throws IOException {
		// Defaults to 1 so specular stays unchanged without a strength chunk; it is applied after
		// the loop because strength and color may come in either order.
		float specularMultiplier = 1.0F;
		while (chunk.consumed < chunk.limit) {
			final LittleEndianReader.Chunk child = reader.readChunkHeader();
			validateChunk(chunk, child);
			switch (child.type) {
			// Material Name chunk
			case 0xA000:
				material.name = ModelReaderSettings.materialName(reader.readString(child));
				break;
			// Ambiant color chunk
			case 0xA010:
				readColor(child, material.ambient);
				break;
			// Diffuse color chunk
			case 0xA020: {
				final Color3 diffuse = new Color3();
				readColor(child, diffuse);
				// Diffuse gets alpha 1; transparency is set separately through setTransparency.
				material.diffuse.set(new Color4(diffuse.getR(), diffuse.getG(), diffuse.getB(), 1.0F));
				break;
			}
			// Specular color chunk
			case 0xA030:
				readColor(child, material.specular);
				break;
			// Shininess
			case 0xA040:
				// Maps the percent p to 2^(p*100/8): p = 0.5 gives 2^6.25, about 76.1, and p = 0
				// gives 1.
				material.setShininess((float) Math.exp(readPercent(child) * 100.0F * Math.log(2.0) / 8.0));
				break;
			// Shininess strength
			case 0xA041:
				specularMultiplier = readPercent(child);
				break;
			// Transparency
			case 0xA050:
				material.setTransparency(readPercent(child));
				break;
			// Texture 1
			case 0xA200:
				readMap(child, model, material, MapType.Diffuse);
				break;
			// Specular Map
			case 0xA204:
				readMap(child, model, material, MapType.Specular);
				break;
			// Opacity Map
			case 0xA210:
				readMap(child, model, material, MapType.Opacity);
				break;
			// Reflection Map
			case 0xA220:
				readMap(child, model, material, MapType.Reflect);
				break;
			// Bump Map
			case 0xA230: {
				// A bump map also yields a DOT3 normal map
				Map height = readMap(child, model, material, MapType.Height);
				if (height != null) {
					// Only a bump map that produced a texture yields a normal map; the clone keeps
					// its tiling and offsets.
					Map normal = height.clone();
					normal.type = MapType.Normal;
					// The texture name is the bump map's name with #DOT3# appended.
					normal.texture = settings.createTexture(model.assets, normal.getName() + "#DOT3#");
					material.maps.put(normal);
				}
				break;
			}
			// Texture 2
			case 0xA33A:
				readMap(child, model, material, MapType.Diffuse2);
				break;
			// Shininess Map
			case 0xA33C:
				readMap(child, model, material, MapType.Shininess);
				break;
			default:
				skipChunk(child);
				break;
			}
			endChunk(chunk, child);
		}
		// Example: specular 0.8 with strength 2.0 gives 1.6, clamped to 1.0.
		material.specular.multiply(specularMultiplier).clamp(0.0F, 1.0F);
	}

	private void readObject(Model model, String name, LittleEndianReader.Chunk parent, HashMap<Mesh, NodeInfo> nodeMap)
			throws IOException {
		while (parent.consumed < parent.limit) {
			LittleEndianReader.Chunk chunk = reader.readChunkHeader();
			validateChunk(parent, chunk);
			switch (chunk.type) {
			// Triangular mesh
			case 0x4100: {
				Mesh mesh = new Mesh();
				mesh.name = name;

				LightingMode lighting = settings.lighting;
				// Default mode picks SmoothGroupAndAngle for a positive smooth angle such as 30,
				// and SmoothGroup otherwise.
				if (lighting == LightingMode.Default)
					lighting = (settings.lightingSmoothAngle > 0.0F) ? LightingMode.SmoothGroupAndAngle : LightingMode.SmoothGroup;
				GeometryIndexed geometry = new GeometryIndexed(lighting, true, false);
				VertexData vertices = new VertexData();

				while (chunk.consumed < chunk.limit) {
					final LittleEndianReader.Chunk child = reader.readChunkHeader();
					validateChunk(chunk, child);
					switch (child.type) {
					// Vertices list
					case 0x4110: {
						// The count is an unsigned short, so at most 65535 vertices of three
						// floats each.
						final float[] positions = new float[reader.readUnsignedShort(child) * 3];
						reader.readFloats(child, positions);
						vertices.positions = new Vec3Array(positions);
						// Mesh positions are swapped only in static reads.
						if (! animated && swapPosition) {
							vertices.positions.swapAxis();
						}
						skipChunk(child);
						break;
					}
					// Faces description
					case 0x4120: {
						// Each face is four unsigned shorts: three vertex indices and a flag that
						// is discarded.
						final int facesCount = reader.readUnsignedShort(child);
						final int[] faces = new int[3 * facesCount];

						for (int i=0; i<facesCount; i++) {
							faces[i*3] = reader.readUnsignedShort(child);
							faces[i*3+1] = reader.readUnsignedShort(child);
							faces[i*3+2] = reader.readUnsignedShort(child);
							reader.readUnsignedShort(child); // face flag
						}

						long[] smoothGroups = null;
						// Maps a material index to the faces using it; a second group with the
						// same index replaces the first.
						HashMap<Integer,int[]> matGroups = new HashMap<Integer,int[]>();

						while (child.consumed < child.limit) {
							final LittleEndianReader.Chunk subChild = reader.readChunkHeader();
							validateChunk(child, subChild);
							switch (subChild.type) {
							case 0x4130: {
								int matIndex = ModelUtil.getMaterialID(model, reader.readString(subChild));
								int count = reader.readUnsignedShort(subChild);
								// Groups with zero faces are not stored.
								if (count > 0) {
									int[] mfaces = new int[count];
									reader.readUnsignedShorts(subChild, mfaces);
									matGroups.put(matIndex, mfaces);
								}
								skipChunk(subChild);
								break;
							}
							case 0x4150: {
								smoothGroups = new long[facesCount];
								// One smoothing-group mask per face.
								reader.readInts(subChild, smoothGroups);
								skipChunk(subChild);
								break;
							}
							default:
								skipChunk(subChild);
								break;
							}
							endChunk(child, subChild);
						}

						// If there is faces with no materials, create a group for them
						int matCount = facesCount;
						// Worked case: 10 faces with groups of 4 and 3 leave matCount 3, and those
						// three unassigned faces go into a group keyed -1.
						for (Entry<Integer, int[]> en : matGroups.entrySet()) {
							matCount -= en.getValue().length;
						}
						if (matCount > 0) {
							final boolean[] isMapped = new boolean[facesCount];
							for (Entry<Integer, int[]> en : matGroups.entrySet()) {
								final int[] mfaces = en.getValue();
								for (int i=0, len=mfaces.length; i<len; i++) {
									// Face indices are range-checked only on this path, when some
									// faces are unassigned.
									if (mfaces[i] < 0 || mfaces[i] >= facesCount)
										throw new IOException("Face index out of range:" + mfaces[i]);
									isMapped[mfaces[i]] = true;
								}
							}
							final int[] nmfaces = new int[matCount];
							// The offset bound keeps writes inside nmfaces even when more faces
							// are unmapped than matCount predicts.
							for (int i=0, offset=0; i<facesCount && offset<nmfaces.length; i++) {
								if (! isMapped[i])
									nmfaces[offset++] = i;
							}
							matGroups.put(-1, nmfaces);
						}
						// The same index array serves positions and texture coordinates, so
						// texture coordinates are indexed per vertex.
						geometry.setFaces(faces, faces, null, smoothGroups, matGroups);

						skipChunk(child);
						break;
					}
					// Texture vertices
					case 0x4140: {
						final float[] texCoords = new float[reader.readUnsignedShort(child) * 2];
						reader.readFloats(child, texCoords);
						vertices.texCoords = new Vec2Array(texCoords);
						skipChunk(child);
						break;
					}
					case 0x4160: {
						// Four rows of three floats fill the first three columns; the fourth
						// column is zero except m[15] = 1, and the matrix is inverted in place
						// before it is saved for the mesh.
						Mat4x4 matrix = new Mat4x4();
						for (int i=0; i<4; i++) {
							matrix.m[i*4 + 0] = reader.readFloat(child);
							matrix.m[i*4 + 1] = reader.readFloat(child);
							matrix.m[i*4 + 2] = reader.readFloat(child);
							matrix.m[i*4 + 3] = 0.0F;
						}
						matrix.m[15] = 1.0F;
						matrix.inverse(matrix);

						setMeshMatrix(nodeMap, mesh, matrix);
						break;
					}
					default:
						skipChunk(child);
						break;
					}
					endChunk(chunk, child);
				}
				// The smooth angle is passed on only to modes that use it.
				if (lighting == LightingMode.SmoothAngle || lighting == LightingMode.SmoothGroupAndAngle) {
					geometry.setSmoothAngle(settings.lightingSmoothAngle);
				}
				// Runs after all sub-chunks, so vertices, faces and texture coordinates read in
				// any order are combined here.
				geometry.fillGeometry(mesh, vertices);

				// Add the mesh to the model.
				model.meshes.add(mesh);
				break;
			}
			// Lights
			case 0x4600:
				// With extra data off, the whole light chunk is skipped.
				if (readExtraData) {
					final Light light = new Light(0);
					// The first three floats are the position; nested light chunks follow and go
					// to readLight.
					final Vec3 position = new Vec3(reader.readFloat(chunk), reader.readFloat(chunk), reader.readFloat(chunk));
					if (swapPosition) {
						position.swapAxis();
					}
					// readLight reads this position back to turn a spot target into a direction.
					light.setPositionOrDirection(new Vec4(position, 1.0F));
					readLight(chunk, light);
					lights.add(light);
				}
				skipChunk(chunk);
				break;
			// Camera
			case 0x4700:
				if (readExtraData) {
					Vec3 cameraPosition = new Vec3(reader.readFloat(chunk), reader.readFloat(chunk), reader.readFloat(chunk));
					Vec3 cameraTarget = new Vec3(reader.readFloat(chunk), reader.readFloat(chunk), reader.readFloat(chunk));
					if (swapPosition) {
						cameraPosition.swapAxis();
						cameraTarget.swapAxis();
					}
					// Two trailing values, read and ignored
					reader.readFloat(chunk);
					reader.readFloat(chunk);

					Mat4x4 matrix = new Mat4x4();
					// The up axis follows the swap flag: Y when swapped, Z otherwise.
					matrix.lookAt(cameraPosition, cameraTarget, swapPosition ? Vec3.axisY : Vec3.axisZ);

					Quat rotation = new Quat();
					matrix.getLookAtRotation(rotation);
					Transform camera = new Transform();
					camera.setPosition(cameraPosition);
					camera.setRotation(rotation);
					cameras.add(camera);
				}
				skipChunk(chunk);
				break;
			default:
				skipChunk(chunk);
			}
			endChunk(parent, chunk);
		}
	}

	private final void readLight(LittleEndianReader.Chunk parent, Light light) throws IOException {
		while (parent.consumed < parent.limit) {
			LittleEndianReader.Chunk chunk = reader.readChunkHeader();
			validateChunk(parent, chunk);
			switch (chunk.type) {
			case 0x0010: {
				// Light color
				final Color4 color = new Color4(reader.readFloat(chunk), reader.readFloat(chunk), reader.readFloat(chunk), 1.0F);
				light.setAmbient(color);
				light.setDiffuse(color);
				light.setSpecular(color);
				break;
			}
			case 0x4610: {
				// Spot direction
				final Vec3 spotDirection = new Vec3(reader.readFloat(chunk), reader.readFloat(chunk), reader.readFloat(chunk));
				if (swapPosition) {
					spotDirection.swapAxis();
				}

				Vec4 lightPositionAndType = new Vec4();
				light.getPositionOrDirection(lightPositionAndType);
				Vec3 lightPosition = lightPositionAndType.get(new Vec3());

				// The chunk holds a target point; subtracting the light position gives the
				// direction, so a light at (0,0,10) with target (0,0,0) yields (0,0,-10).
				spotDirection.subtract(lightPosition);

				light.setSpotDirection(spotDirection);

				float hotspot = reader.readFloat(chunk);
				float falloff = reader.readFloat(chunk);
				// The cutoff is the mean of hotspot and falloff: 30 and 40 give 35.
				float angle = (hotspot + falloff) / 2.0F;
				light.setSpotCutoff(angle);
				// falls through: skip the rest of the chunk
			}
			default:
				skipChunk(chunk);
				break;
			}
			endChunk(parent, chunk);
		}
	}

	/**
	 * Returns null and leaves the material untouched when no file-name chunk produced a texture;
	 * otherwise the map is put into the material.
	 */
	private Map readMap(LittleEndianReader.Chunk parent, Model model, Material material, MapType type) throws IOException {
		Map map = new Map();
		map.type = type;

		while (parent.consumed < parent.limit) {
			final LittleEndianReader.Chunk chunk = reader.readChunkHeader();
			validateChunk(parent, chunk);
			switch (chunk.type) {
			// Mapping file name chunk
			case 0xA300:
				String filePath = reader.readString(chunk);
				map.texture = settings.createTexture(model.assets, filePath);
				break;
			// V texture scale
			case 0xA354:
				// Tile is the reciprocal of the stored scale: 0.5 gives 2.0.
				map.vTile = 1.0F/reader.readFloat(chunk);
				break;
			// U texture scale
			case 0xA356:
				map.uTile = 1.0F/reader.readFloat(chunk);
				break;
			// U texture offset
			case 0xA358:
				map.uOffset = reader.readFloat(chunk);
				break;
			// V texture offset
			case 0xA35A:
				map.vOffset = reader.readFloat(chunk);
				break;
			default:
				skipChunk(chunk);
				break;
			}
			endChunk(parent, chunk);
		}

		if (map.texture == null) {
			return null;
		}

		// Add the map to the material
		material.maps.put(map);

		return map;
	}

	/** Reads a color chunk into {@code color}. */
	private void readColor(LittleEndianReader.Chunk parent, Color3 color) throws IOException {
		// Only the first sub-chunk is parsed; anything after it in the parent is dropped by
		// skipContent below.
		final LittleEndianReader.Chunk chunk = reader.readChunkHeader();
		validateChunk(parent, chunk);
		switch (chunk.type) {
		// Color with float
		case 0x0010:
		// Both float type ids are read the same way.
		case 0x0013: {
			color.setR(reader.readFloat(chunk));
			color.setG(reader.readFloat(chunk));
			color.setB(reader.readFloat(chunk));
			break;
		}
		// Color with char
		case 0x0011:
		case 0x0012: {
			// Byte channels scale to 0..1: 128 becomes about 0.502.
			color.setR(reader.readUnsignedByte(chunk)/255.0F);
			color.setG(reader.readUnsignedByte(chunk)/255.0F);
			color.setB(reader.readUnsignedByte(chunk)/255.0F);
			break;
		}
		default:
			skipChunk(chunk);
			break;
		}
		endChunk(parent, chunk);

		// drain content unknown to the reader
		skipContent(parent);
	}

	/**
	 * Reads a percentage value (int or float chunk variant). Used for
	 * shininess, transparency, and strength fields.
	 */
	private float readPercent(LittleEndianReader.Chunk parent) throws IOException {
		final LittleEndianReader.Chunk chunk = reader.readChunkHeader();
		validateChunk(parent, chunk);
		// Stays 0 when the sub-chunk type is not one of the two percent forms.
		float result = 0.0F;
		switch (chunk.type) {
		// Int percentage
		case 0x0030:
			// An integer 75 becomes 0.75.
			result = reader.readUnsignedShort(chunk) / 100.0F;
			break;
		// Float percentage
		case 0x0031:
			// The float form is used as stored, without dividing by 100.
			result = reader.readFloat(chunk);
			break;
		default:
			skipChunk(chunk);
			break;
		}
		endChunk(parent, chunk);

		// drain content unknown to the reader
		skipContent(parent);
		return result;
	}

	private void readKeyframer(Model model, LittleEndianReader.Chunk parent, HashMap<Mesh, NodeInfo> nodeMap) throws IOException {
		// Maps node ids to meshes; readNode fills it and linkNodes resolves parent ids through it,
		// for this keyframer chunk only.
		final HashMap<Integer, Mesh> idMap = new HashMap<Integer, Mesh>();

		while (parent.consumed < parent.limit) {
			final LittleEndianReader.Chunk chunk = reader.readChunkHeader();
			validateChunk(parent, chunk);

			switch (chunk.type) {
			// Mesh information block
			case 0xB002:
				readNode(model, chunk, idMap, nodeMap);
				break;
			// Animation time range
			case 0xB008:
				int start = reader.readInt(chunk);
				int end = reader.readInt(chunk);
				// Skipped only when start and end are both 0.
				if (end != start || end != 0) {
					if (animated) {
						Animation anim = new Animation();
						anim.name = "anim";
						// Times are divided by 16 like the track keys, so 0 to 160 gives 0.0 to
						// 10.0.
						anim.start = (float) start / 16.0F;
						anim.end = (float) end / 16.0F;
						anim.loop = anim.start;
						anim.loopDuration = 0.0F;
						model.addAnimation(anim);
						// Each range chunk adds an animation and makes it the current one.
						model.getAnimationContext().setAnimation(anim);
					}
				}
				break;
			default:
				skipChunk(chunk);
				break;
			}
			endChunk(parent, chunk);
		}

		// Linking must come first because applyTransforms walks the tree from model.meshes down
		// through children.
		linkNodes(model, idMap, nodeMap);
		if (animated) {
			applyTransforms(model, nodeMap);
		}
	}

	/**
	 * Links the meshes according to a previously constructed nodeMap
	 *
	 * Note that this method has to be executed before {@link #applyTransforms(Model, HashMap)}, or it won't work.
	 */
	private void linkNodes(Model model, HashMap<Integer, Mesh> idMap, HashMap<Mesh, NodeInfo> nodeMap) throws IOException {
		// Add child meshes to the parents
		for (Entry<Mesh, NodeInfo> en : nodeMap.entrySet()) {
			final int parentID = en.getValue().parentId;
			final Mesh mesh = en.getKey();

			// A parented mesh is removed wherever it sits in the tree and attached under the mesh
			// idMap gives for its parent id.
			if (parentID != -1) {
				// Child
				Mesh parentMesh = idMap.get(parentID);

				// Remove from parent (the meshes array)
				removeMesh(model.meshes, mesh);

				// Add to parent
				parentMesh.addChild(mesh);
			}
		}

		// If static, cleanup the tree
		if (! animated) {
			// Backward iteration keeps unvisited indices stable during removal; only top-level
			// meshes with no children and no geometry, such as empty dummies, are dropped.
			for (int i=model.meshes.size()-1; i>=0; i--) {
				Mesh mesh = model.meshes.get(i);
				if (mesh.childs.isEmpty() && mesh.geometries.size() <= 0) {
					model.meshes.remove(mesh);
				}
			}
		}
	}

	private void applyTransforms(Model model, HashMap<Mesh, NodeInfo> nodeMap) {
		// Each top-level mesh starts a recursion that covers its whole subtree.
		for ( final Mesh mesh : model.meshes ) {
			applyMeshTransform(model, mesh, nodeMap);
		}
		if (!model.childs.isEmpty()) {
			throw new IllegalStateException("#689");
		}
	}

	private void applyMeshTransform(Model model, Mesh mesh, HashMap<Mesh, NodeInfo> nodeMap) {
		// The mesh must have a map entry; readNode makes one for every node it resolves through
		// setMeshPivot.
		final NodeInfo nodeInfo = nodeMap.get(mesh);
		final Mat4x4 matrix = nodeInfo.matrix;

		final Vec3 pivot = nodeInfo.pivot;

		// Translate all vertices (note: Uses VertexData of this mesh's geometry)
		for (final GeometryData geometry : mesh.geometries) {
			final VertexData vertices = geometry.getVertices();
			// Matrix first, pivot second: with an identity matrix and pivot (1,2,3), vertex
			// (5,5,5) ends at (4,3,2).
			if (matrix != null) {
				vertices.positions.multiply(matrix, false);
				if (vertices.normals != null) {
					// Normals take the same matrix but with the flag set to true, unlike
					// positions.
					vertices.normals.transform(matrix, true);
				}
			}
			if (pivot != null) {
				final Vec3 inv = new Vec3();
				inv.set(-pivot.getX(), -pivot.getY(), -pivot.getZ());
				vertices.positions.add(inv);
			}
		}

		// Reset the mesh transform and pivot (as they have been applied)
		setMeshMatrix(nodeMap, mesh, null);

		// reset pivot
		setMeshPivot(nodeMap, mesh, null);

		// Apply the transformations to all the children
		for (final Mesh child : mesh.childs) {
			// Children are processed after their parent's matrix and pivot are cleared.
			applyMeshTransform(model, child, nodeMap);
		}
	}

	private void readNode(Model model, LittleEndianReader.Chunk parent, HashMap<Integer, Mesh> idMap, HashMap<Mesh, NodeInfo> nodeMap) throws IOException {
		// The name chunk stores whatever id holds at that moment, so a node id chunk must come
		// before it to be mapped; otherwise the mesh is stored under -1.
		int id = -1;
		Mesh mesh = null;
		KeyFramer keyFramer = new KeyFramer();

		while (parent.consumed < parent.limit) {
			final LittleEndianReader.Chunk chunk = reader.readChunkHeader();
			validateChunk(parent, chunk);

			switch (chunk.type) {
			// Object name
			case 0xB010:
				String nodeName = reader.readString(chunk);
				if (nodeName.equals("$$$DUMMY")) {
					// A dummy node gets a new geometry-less mesh added at top level.
					mesh = new Mesh();
					mesh.name = "$$$DUMMY";
					model.meshes.add(mesh);
				} else {
					mesh = ModelUtil.getMesh(model, nodeName);
					if (mesh == null) {
						// An unknown name skips the rest of the name chunk and leaves mesh null,
						// so the node is not mapped.
						skipContent(chunk);
						break;
					}

					// if this mesh has a parent, split it
					if (nodeMap.get(mesh) != null && nodeMap.get(mesh).parentId != -1) {
						final Mesh split = new Mesh();
						split.name = "$$$DUMMY";
						split.geometries = mesh.geometries;
						split.childs = mesh.childs;
						setMeshMatrix(nodeMap, split, nodeMap.get(mesh).matrix);
						mesh = split;
						model.meshes.add(split);
					}
				}
				// Clears any pivot left from an earlier node; a later pivot chunk sets it again.
				setMeshPivot(nodeMap, mesh, null);
				// Add to idMap ID translator
				idMap.put(id, mesh);

				reader.readUnsignedShort(chunk); // unknown
				reader.readUnsignedShort(chunk); // unknown
				int parentID = reader.readUnsignedShort(chunk); // parent ID
				// 0xFFFF means no parent; other values stay unsigned and must match ids stored in
				// idMap.
				if (parentID != 0xFFFF) {
					final NodeInfo nodeInfo = nodeMap.get(mesh);
					if (nodeInfo != null) {
						nodeInfo.parentId = parentID;
					}
					else {
						final NodeInfo newInfo = new NodeInfo();
						newInfo.parentId = parentID;
						nodeMap.put(mesh, newInfo);
					}
				}
				break;
			// Instance name
			case 0xB011:
				String instanceName = reader.readString(chunk);
				if (instanceName.startsWith("#")) {
					// Tokens are consumed, the name is kept as read
					StringTokenizer st = new StringTokenizer(instanceName, " #-,");
					st.nextToken();
					st.nextToken();
					st.nextToken();
				}
				// Only dummies take the instance name; named meshes keep their editor name.
				if (mesh.name.equals("$$$DUMMY")) {
					mesh.name = instanceName;
				}
				break;
			// Node pivot
			case 0xB013: {
				float x = reader.readFloat(chunk);
				float y = reader.readFloat(chunk);
				float z = reader.readFloat(chunk);

				final Vec3 pivot = new Vec3(x, y, z);
				setMeshPivot(nodeMap, mesh, pivot);

				break;
			}
			// Position track
			case 0xB020:
				readPosTrack(chunk, keyFramer);
				break;
			// Rotation track
			case 0xB021:
				readRotTrack(chunk, keyFramer);
				break;
			// Scale track
			case 0xB022:
				readSclTrack(chunk, keyFramer);
				break;
			// Node id
			case 0xB030:
				id = reader.readUnsignedShort(chunk);
				// Mapped to -1 to match the default for a node without an id.
				if (id == 0xFFFF) id = -1;
				break;
			default:
				skipChunk(chunk);
				break;
			}
			endChunk(parent, chunk);
		}

		if (animated && mesh != null) {
			// Keys from the three tracks become the mesh's transforms only in animated mode.
			mesh.setTransforms(keyFramer.buildKeyFrame());
		}
	}

	private void readPosTrack(LittleEndianReader.Chunk parent, KeyFramer keyFramer) throws IOException {
		// Track header, unused
		reader.readUnsignedShort(parent);
		reader.readUnsignedShort(parent);
		reader.readUnsignedShort(parent);
		reader.readUnsignedShort(parent);
		reader.readUnsignedShort(parent);
		int keyFrameNumber = reader.readInt(parent); // number of pos keyframe
		for (int i = 0; i < keyFrameNumber; i++) {
			int time = reader.readInt(parent); // Time key
			// Each of the five low flag bits that is set adds one float before the value: flags 5
			// skips two floats.
			int flags = reader.readUnsignedShort(parent); // Flags
			// Optional per-key values, skipped
			if ((flags&1) != 0) {
				reader.readFloat(parent);
			}
			if ((flags&2) != 0) {
				reader.readFloat(parent);
			}
			if ((flags&4) != 0) {
				reader.readFloat(parent);
			}
			if ((flags&8) != 0) {
				reader.readFloat(parent);
			}
			if ((flags&16) != 0) {
				reader.readFloat(parent);
			}
			float x = reader.readFloat(parent); // Position X
			float y = reader.readFloat(parent); // Position Y
			float z = reader.readFloat(parent); // Position Z

			Vec3 position = new Vec3(x, y, z);
			// Keyed by time / 16, so time 160 maps to 10.0.
			keyFramer.posMap.put((float) time / 16.0F, position);
		}
	}

	private void readRotTrack(LittleEndianReader.Chunk parent, KeyFramer keyFramer) throws IOException {
		// Track header, unused
		reader.readUnsignedShort(parent);
		reader.readUnsignedShort(parent);
		reader.readUnsignedShort(parent);
		reader.readUnsignedShort(parent);
		reader.readUnsignedShort(parent);
		int keyFrameNumber = reader.readInt(parent); // Number of rot keyframe

		Vec3 axis = new Vec3();
		Quat lastRotation = null;

		for (int i = 0; i < keyFrameNumber; i++) {
			int time = reader.readInt(parent); // Time key
			int flags = reader.readUnsignedShort(parent); // Flags
			// Optional per-key values, skipped
			if ((flags&1) != 0) {
				reader.readFloat(parent);
			}
			if ((flags&2) != 0) {
				reader.readFloat(parent);
			}
			if ((flags&4) != 0) {
				reader.readFloat(parent);
			}
			if ((flags&8) != 0) {
				reader.readFloat(parent);
			}
			if ((flags&16) != 0) {
				reader.readFloat(parent);
			}

			// The angle is negated before the quaternion is built.
			float angle = -reader.readFloat(parent); // angle
			float x = reader.readFloat(parent); // Axis X
			float y = reader.readFloat(parent); // Axis Y
			float z = reader.readFloat(parent); // Axis Z

			// Create rotation
			axis.set(x, y, z);
			// The axis vector is reused, but each key gets a new Quat, so stored keys stay
			// independent.
			Quat rotation = new Quat().setAxisAngle(axis, angle);

			// Makes the rotation cumulative
			if (lastRotation != null) {
				// Each key is combined with the previous accumulated one, so keys store running
				// totals rather than per-key steps.
				rotation.multiply(rotation, lastRotation);
			}
			lastRotation = rotation;

			keyFramer.rotMap.put((float) time / 16.0F, rotation);
		}
	}

	private void readSclTrack(LittleEndianReader.Chunk parent, KeyFramer keyFramer) throws IOException {
		// Track header, unused
		reader.readUnsignedShort(parent);
		reader.readUnsignedShort(parent);
		reader.readUnsignedShort(parent);
		reader.readUnsignedShort(parent);
		reader.readUnsignedShort(parent);
		int keyFrameNumber = reader.readInt(parent); // number of scale keyframe
		for (int i = 0; i < keyFrameNumber; i++) {
			int time = reader.readInt(parent); // Time key
			int flags = reader.readUnsignedShort(parent); // Flags
			// Optional per-key values, skipped
			if ((flags&1) != 0) {
				reader.readFloat(parent);
			}
			if ((flags&2) != 0) {
				reader.readFloat(parent);
			}
			if ((flags&4) != 0) {
				reader.readFloat(parent);
			}
			if ((flags&8) != 0) {
				reader.readFloat(parent);
			}
			if ((flags&16) != 0) {
				reader.readFloat(parent);
			}
			float x = reader.readFloat(parent); // Scale X
			float y = reader.readFloat(parent); // Scale Y
			float z = reader.readFloat(parent); // Scale Z

			Vec3 scale = new Vec3(x, y, z);
			// Uses the same time scaling as the position track.
			keyFramer.sclMap.put((float) time / 16.0F, scale);
		}
	}

	// Remove a mesh from all parents (recursive)
	private void removeMesh(FastVector<Mesh> children, Mesh mesh) {
		// Descends into children only when the mesh was not found at this level.
		if (! children.remove(mesh)) {
			for ( final Mesh child : children ) {
				removeMesh(child.childs, mesh);
			}
		}
	}

	private void skipChunk(LittleEndianReader.Chunk parent) throws IOException {
		skipContent(parent);
	}

	private void skipContent(LittleEndianReader.Chunk parent) throws IOException {
		// Skips whatever the chunk has not yet consumed; it does nothing once consumed reaches
		// limit.
		reader.skipBytes(parent, parent.limit - parent.consumed);
	}

	private void endChunk(LittleEndianReader.Chunk parent, LittleEndianReader.Chunk last) throws IOException {
		skipContent(last);
		// Reads on a child advance only the child's count, so the parent learns of them here,
		// which lets the parent's loop reach its limit.
		parent.consumed += last.consumed;
	}

	// Saves a NodeInfo for a mesh
	private static void setMeshMatrix(HashMap<Mesh, NodeInfo> nodeMap, Mesh mesh, Mat4x4 matrix) {
		// Creates the entry when it is missing, so even a null matrix leaves an entry behind.
		final NodeInfo ni = nodeMap.get(mesh);
		if (ni != null) {
			ni.matrix = matrix;
		}
		else {
			final NodeInfo newInfo = new NodeInfo();
			newInfo.matrix = matrix;
			nodeMap.put(mesh, newInfo);
		}
	}

	// Saves a NodeInfo for a mesh
	private static void setMeshPivot(HashMap<Mesh, NodeInfo> nodeMap, Mesh mesh, Vec3 pivot) {
		// Creates the entry when it is missing, so even a null pivot leaves an entry behind.
		final NodeInfo ni = nodeMap.get(mesh);
		if (ni != null) {
			ni.pivot = pivot;
		}
		else {
			final NodeInfo newInfo = new NodeInfo();
			newInfo.pivot = pivot;
			nodeMap.put(mesh, newInfo);
		}
	}

	private static void validateChunk(LittleEndianReader.Chunk parent, LittleEndianReader.Chunk last) throws IOException {
		// A child chunk must fit in what remains of its parent
		if (last.limit < last.consumed || last.limit > parent.limit - parent.consumed)
			throw new IOException("Invalid chunk size for chunk 0x" + Integer.toHexString(last.type));
	}
}

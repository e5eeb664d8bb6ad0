/*
 * Converts parsed LWO layer data (layers, polygon records, vertex maps and tag strings) into a
 * Model's materials, mesh hierarchy and, when bone polygons exist, a skeleton with an optional
 * baked animation. The caller fills nodes and textureNames and then calls build. build runs
 * loadSkeleton first, because that fills the bones list that createMesh later checks to decide
 * whether to emit skin weights. It then links layers to parents by number, registers one material
 * per surface, and records per-material projection layers and smoothing angles in two maps keyed
 * by material index. Last, it builds meshes from the root layers only.
 */
package app.render;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeSet;

import daldador.animation.Animation;
import daldador.animation.KeyData;
import daldador.io.Stream;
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
import daldador.model.material.Map;
import daldador.model.material.Map.MapType;
import daldador.model.material.Material;
import daldador.model.reader.GeometryIndexed;
import daldador.model.reader.GeometryIndexed.FaceIndexed;
import daldador.model.reader.GeometryIndexed.FaceStorage;
import daldador.model.reader.GeometryIndexed.VertexIndexed;
import daldador.model.reader.LightingMode;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.reader.Triangulation;
import daldador.util.FastVector;
import app.render.LwoTypes.*;
import app.render.SceneAnim.*;

public final class LwoModelLoader {
	private Model model;
	private ModelReaderSettings settings;
	private final String fileName;
	/**
	 * Layers to convert, filled by the caller; build replaces this list with the root layers only.
	 */
	FastVector<Layer> nodes;
	/**
	 * Tag string table: lookupName turns a polygon tag's stored value into an index here, so bone,
	 * weight-map, up-vector and surface names all come from it.
	 */
	FastVector<String> textureNames;
	/**
	 * Created in loadSkeleton and left null when no bone polygons exist; createMesh treats null as
	 * "no skin data".
	 */
	private FastVector<BoneRecord> bones;
	private Skeleton skeleton;
	/**
	 * Keyed by the index a material gets in model.materials; holds the first texture layer with
	 * blend mode 0 to 3, used after geometry is built to regenerate texture coordinates.
	 */
	private final HashMap<Integer, TextureLayer> projections = new HashMap<Integer, TextureLayer>();
	/**
	 * Same keys as projections; each surface's smoothing angle, handed per material to the face
	 * storage.
	 */
	private final HashMap<Integer, Float> smoothAngles = new HashMap<Integer, Float>();
	
	/**
	 * fileName is used only to find this model's bone animation in the channel set.
	 */
	LwoModelLoader(String fileName) {
		this.fileName = fileName;
		this.nodes = new FastVector<Layer>();
	}

	/**
	 * Order matters: loadSkeleton runs first because createMesh reads bones, and all materials are
	 * added before any mesh is built because findMaterialIndex searches model.materials by name.
	 */
	public final void build(ChannelSet animations, Model model, ModelReaderSettings settings) throws IOException {
		this.model = model;
		this.settings = settings;
		skeleton = loadSkeleton(animations);

		// Rebuild parent-child relations
		FastVector<Layer> rootNodes = nodes;
		// rootNodes keeps every layer for the surface pass below; newNodes ends up holding only
		// the layers that have no parent.
		FastVector<Layer> newNodes = nodes.clone();
		Iterator<Layer> it = rootNodes.iterator();
		while (it.hasNext()) {
			Layer node = it.next();
			// Each layer with a parent index is attached to the first other layer whose number
			// matches. Example: layers numbered 1 and 2, where 2 has parentIndex 1; layer 2 joins
			// layer 1's children and leaves newNodes, so only layer 1 stays a root.
			if (node.parentIndex != -1) {
				boolean connected = false;
				Iterator<Layer> it2 = rootNodes.iterator();
				while (it2.hasNext()) {
					Layer node2 = it2.next();
					if (node == node2) continue;
					if (node.parentIndex == node2.number) {
						node2.children.add(node);
						newNodes.remove(node);
						connected = true;
						break;
					}
				}
				// An unmatched parent index is reset to -1, so the layer stays in newNodes as a
				// root.
				if (!connected)
					node.parentIndex = -1;
			}
		}

		// copy fast vector without unused elements
		FastVector<Layer> fixedNodes = new FastVector<Layer>(newNodes.size());
		it = newNodes.iterator();
		while (it.hasNext()) {
			fixedNodes.add(it.next());
		}
		this.nodes = fixedNodes;
		newNodes.clear();

		// Walks every layer, children included, so each surface of every layer becomes one
		// material.
		it = rootNodes.iterator();
		while (it.hasNext()) {
			Layer node = it.next();
			Iterator<SurfaceData> it2 = node.surfaces.iterator();
			while (it2.hasNext()) {
				SurfaceData quads = it2.next();

				TextureLayer foundLayer = null;
				Material material = quads.material;
				Iterator<TextureLayer> it3 = quads.textureLayers.iterator();
				while (it3.hasNext()) {
					TextureLayer layer = it3.next();
					// Tag indices out of range are skipped rather than failing.
					if (layer.index < 0 || layer.index >= node.tags.size()) continue;

					Map map = layer.map;
					String textureName = node.tags.get(layer.index).name;
					if (textureName == null) continue;
					map.texture = settings.createTexture(model.assets, textureName);
					material.maps.put(map);

					// A height map also yields a normal map. For a path like "rock_d.png", the
					// tags are searched for "rock_n.png"; if none matches, a texture named after
					// the height map plus "#DOT3#" is requested instead.
					if (map.type == MapType.Height) {
						String normalsName = null;
						String relativePath = node.tags.get(layer.index).name;
						String extension = new Stream(relativePath).getExtension();
						if (extension.length() > 0) {
							String path = relativePath.substring(0, relativePath.length() - extension.length() - 1);
							if (path.endsWith("_d")) {
								normalsName = path.substring(0, path.length() - 2) + "_n." + extension;
							}
						}
						Tag normalsTag = null;
						Iterator<Tag> it5 = node.tags.iterator();
						while (it5.hasNext()) {
							Tag tag = it5.next();
							// normalsName stays null when the path has no extension or no "_d"
							// suffix; equals(null) is then false for every tag, so the fallback
							// branch is taken.
							if (tag.name.equals(normalsName)) {
								normalsTag = tag;
								break;
							}
						}

						Map normal = map.clone();
						normal.type = MapType.Normal;
						if (normalsTag != null) {
							normal.texture = settings.createTexture(model.assets, normalsTag.name);
						} else {
							normal.texture = settings.createTexture(model.assets, map.getName() + "#DOT3#");
						}
						material.maps.put(normal);
					}

					// Only the first texture layer with blend mode 0 to 3 is kept; the projection
					// switch in createMesh acts on modes 0 (planar) and 1 (cylindrical).
					if (foundLayer == null && layer.blendMode >= 0 && layer.blendMode <= 3) {
						foundLayer = layer;
					}
				}

				if (foundLayer != null) {
					// model.materials.size() is the index this material is about to receive, since
					// it is added just below.
					projections.put(model.materials.size(), foundLayer);
				}
				smoothAngles.put(model.materials.size(), quads.smoothing);
				model.materials.add(material);
			}
		}
		rootNodes.clear();

		// Only root layers are built here; their children are reached through the buildMesh
		// recursion.
		it = nodes.iterator();
		while (it.hasNext()) {
			Layer node = it.next();
			Mesh mesh = buildMesh(node);
			if (mesh != null) {
				model.meshes.add(mesh);
			}
		}


		Iterator<Material> it2 = model.materials.iterator();
		while (it2.hasNext()) {
			Material material = it2.next();
			// Remove path from material names
			int index = material.name.lastIndexOf("/");
			if (index > 0) {
				material.name = material.name.substring(index + 1);
			}
		}
	
	}

	/**
	 * Returns null when there is no channel set or no bone polygon. Otherwise it builds joints
	 * from bone-polygon points, fills bones, and attaches the skeleton and bind pose to the model.
	 * When a bone channel set matches, it bakes one animation. It then converts every motion to
	 * parent-relative form.
	 */
	private Skeleton loadSkeleton(ChannelSet animations) throws IOException {
		if (animations == null) return null;

		BoneAnim ba = animations.findBone(fileName);
		// If no bone entry matches the file name, an entry found with ".lwo" is tried, but only
		// when the set holds any bones.
		if (ba == null) {
			if (!animations.bones.isEmpty())
				ba = animations.findBone(".lwo");
		}

		// One temporary Bone per distinct point index used by bone polygons, named by creation
		// order ("0", "1", ...) and placed at that point's position.
		HashMap<Integer, Bone> tmpBones = new HashMap<Integer, Bone>();
		Iterator<Layer> it1 = nodes.iterator();
		while (it1.hasNext()) {
			Layer node = it1.next();
			Iterator<PolygonRecord> it2 = node.polygons.iterator();
			while (it2.hasNext()) {
				PolygonRecord pols = it2.next();
				if (pols.parentType != ParentType.BONE) continue;
				Iterator<Polygon> it3 = pols.polygons.iterator();
				while (it3.hasNext()) {
					Polygon polygon = it3.next();
					for (int i = 0; i < polygon.vertices.length; i++) {
						int index = polygon.vertices[i];
						if (!tmpBones.containsKey(index)) {
							Vec3 position = node.vmapData.positions.value.get(index, new Vec3());
							tmpBones.put(index, new Bone(Integer.toString(tmpBones.size()), position));
						}
					}
				}
			}
		}
		// With no bone polygons, bones stays null, so meshes are built without skin.
		if (tmpBones.size() <= 0) return null;

		bones = new FastVector<BoneRecord>();
		it1 = nodes.iterator();
		while (it1.hasNext()) {
			Layer node = it1.next();
			Iterator<PolygonRecord> it2 = node.polygons.iterator();
			while (it2.hasNext()) {
				PolygonRecord pols = it2.next();
				if (pols.parentType != ParentType.BONE) continue;

				// Each bone polygon record may carry three tag lists: bone names (BONE),
				// weight-map names (BNWT) and up-vector strings (BNUP). Only the first list of
				// each kind is used.
				PolyVertex verts = null;
				Iterator<PolyVertex> it3 = pols.vertices.iterator();
				while (it3.hasNext()) {
					PolyVertex pv = it3.next();
					if (pv.tagType == PolyTagType.BONE) {
						verts = pv;
						break;
					}
				}
				PolyVertex weights = null;
				it3 = pols.vertices.iterator();
				while (it3.hasNext()) {
					PolyVertex pv = it3.next();
					if (pv.tagType == PolyTagType.BNWT) {
						weights = pv;
						break;
					}
				}
				PolyVertex eulers = null;
				it3 = pols.vertices.iterator();
				while (it3.hasNext()) {
					PolyVertex pv = it3.next();
					if (pv.tagType == PolyTagType.BNUP) {
						eulers = pv;
						break;
					}
				}

				for (int u = 0; u < pols.polygons.size(); u++) {
					Polygon polygon = pols.polygons.get(u);

					// u is the polygon's position within the record; lookupIndex matches it
					// against the point references' indices.
					String boneName = lookupName(verts, u);
					String weightName = lookupName(weights, u);
					String eulerName = lookupName(eulers, u);

					NamedValue<Float[]> weightMap = findVertexMap(node, weightName);

					// The parsed orientation is not used
					try {
						LwsSceneReader.parseVec3(eulerName);
					} catch (Exception e) {
					}

					boolean foundName = false;
					Iterator<BoneRecord> it4 = bones.iterator();
					while (it4.hasNext()) {
						BoneRecord record = it4.next();
						if (record.name == boneName) {
							foundName = true;
							break;
						}
					}
					if (foundName) continue;

					// Vertex 0 of a bone polygon becomes the record's bone, and vertex 1, if
					// present, its parentBone. The vertex-1 Bone gets the vertex-0 Bone as its
					// parent, which later becomes the joint parent link.
					Bone parent = tmpBones.get(Integer.valueOf(polygon.vertices[0]));
					Bone child = polygon.vertices.length < 2 ? null: tmpBones.get(Integer.valueOf(polygon.vertices[1]));
					if (child != null) {
						child.parent = parent;
						if (child.parent == null) throw new IOException("Unexpected error: Joint not found.");
					}
					BoneRecord record = new BoneRecord();
					record.name = boneName;
					record.index = bones.size();
					record.bone = parent;
					record.parentBone = child;
					record.weightMap = weightMap;

					// A channel is chosen by bone name, else by the record's position in the bones
					// list. A channel also supplies the weight map name when the BNWT tag gave
					// none.
					if (ba != null) {
						AnimChannel channel = ba.findChannel(record.name);
						if (channel == null)
							channel = ba.channels.get(record.index);
						if (channel != null) {
							record.channel = channel;
							if (record.weightMap == null) {
								record.weightMap = findVertexMap(node, channel.weightMapName);
							}
						}
					}
					bones.add(record);
				}
			}
		}

		// Bind-pose joint order follows HashMap iteration over tmpBones, not point order. Parents
		// are linked in a second pass because indexOf needs every joint placed first.
		JointMotion bindPose = new JointMotion("bind-pose", new Joint[tmpBones.size()]);
		int index = 0;
		Iterator<Bone> it1b = tmpBones.values().iterator();
		while (it1b.hasNext()) {
			Bone bone = it1b.next();
			bindPose.joints[index++] = bone.joint;
		}
		it1b = tmpBones.values().iterator();
		while (it1b.hasNext()) {
			Bone bone = it1b.next();
			if (bone.parent != null)
				bone.joint.setParent(bindPose.indexOf(bone.parent.joint));
		}
		Skeleton skeleton = new Skeleton(bindPose);
		this.model.skeleton = skeleton;
		this.model.addAnimationBindPose();
		skeleton.sort();
		// Record joint indices are looked up only after sort, so they match the bind pose order at
		// that point.
		Iterator<BoneRecord> it2b = bones.iterator();
		while (it2b.hasNext()) {
			BoneRecord s = it2b.next();
			s.jointIndex = bindPose.indexOf(s.bone.joint);
			if (s.parentBone != null) {
				s.parentJointIndex = bindPose.indexOf(s.parentBone.joint);
			} else {
				s.parentJointIndex = -1;
			}
		}

		int numJoints = bindPose.joints.length;
		// The frame range is inclusive: start 0 and end 29 give 30 frames.
		int numAnimFrames = animations.endFrame - animations.startFrame + 1;

		if (ba != null && numJoints > 0 && numAnimFrames > 0) {
			JointMotion m = bindPose.duplicateHierarchy(settings.getDefaultSkinAnimName());
			Joint[] destBones = m.joints;
			// Keys are copied before offsetChildJoints, so only joints that stay without keys get
			// derived ones.
			copyAnimationKeys(destBones, animations.startIndex);
			offsetChildJoints(destBones);

			Joint[] bindPoseBones = bindPose.joints;
			Joint[] bakedBones = m.joints;
			// The first pass sets a rotation on each record's first bind-pose joint that has none;
			// the second also sets one on its second joint.
			orientBones(bindPoseBones, bakedBones, false);
			orientBones(bindPoseBones, bakedBones, true);

			TreeSet<Float> times = new TreeSet<Float>();
			m.listKeyTimes(times);
			float[] keyTimes = MathFunc.timeSetToArray(times);
			// a is the first key time, b the last and c the one before the last. Example: times 0,
			// 1, 2, 3 give start 0, end 3 and loop duration 1; with a single key, c equals a and
			// the duration is 0.
			float a = keyTimes[0];
			float b = keyTimes[keyTimes.length - 1];
			float c = keyTimes.length > 1 ? keyTimes[keyTimes.length - 2] : a;

			Animation anim = new Animation();
			anim.start = a;
			anim.end = b;
			anim.loop = anim.start;
			anim.loopDuration = b - c;
			model.addAnimation(anim, m);
		}

		// Runs after all baking, for the bind pose and every motion, before the bind-pose matrices
		// are built.
		skeleton.getBindPose().absoluteToRelative();
		for (int i = 0; i < skeleton.getNumMotions(); i++) {
			skeleton.getMotion(i).absoluteToRelative();
		}
		skeleton.makeBindPoseMatrices();
		int numAnim = model.getNumAnimations();
		if (numAnim > 0) {
			// With two or more animations the second is made active; index 0 is chosen only when
			// it is the only animation.
			int animIndex = numAnim > 1 ? 1 : 0;
			Animation anim = model.getAnimation(animIndex);
			model.getAnimationContext().setAnimation(anim);
		}
		return skeleton;
	}

	/**
	 * Joint i takes the keys of the entry whose getJointIndex() is i, starting at key index
	 * animationStart. Joints without such an entry keep no keys.
	 */
	private void copyAnimationKeys(Joint[] bones2, int animationStart) {
		for (int i = 0; i < bones2.length; i++) {
			Joint joint = bones2[i];
			BoneRecord bone = null;
			Iterator<BoneRecord> it = bones.iterator();
			while (it.hasNext()) {
				BoneRecord b = it.next();
				if (b.getJointIndex() == i) {
					bone = b;
					break;
				}
			}
			if (bone == null) continue;

			AnimChannel channel = bone.channel;
			int numKeys = channel.outFrame.size();
			// Keys before animationStart are dropped; if animationStart is at least the key count,
			// the joint gets no keys.
			for (int index = animationStart; index < numKeys; index++) {
				KeyData state = channel.outFrame.getIndex(index);
				joint.keys.insert(state.clone());
			}
		}
	}

	/**
	 * For each record whose second joint has no keys yet, that joint gets a copy of each key of
	 * the first joint. The copy's position is moved to the point (0, 0, -channel.weight)
	 * transformed by that key. Example: weight 2 places it at the key's transform applied to (0,
	 * 0, -2).
	 */
	private void offsetChildJoints(Joint[] bones2) {
		Vec3 position = new Vec3();
		Iterator<BoneRecord> it1 = bones.iterator();
		while (it1.hasNext()) {
			BoneRecord bone = it1.next();
			float value = -bone.channel.weight;
			int parent = bone.getJointIndex();
			int child = bone.getParentJointIndex();
			if (child < 0) continue;

			Joint parentBone = bones2[parent];
			Joint childBone = bones2[child];
			int nk = parentBone.keys.size();
			// A second joint that is already keyed, from copied animation or an earlier record,
			// keeps its own keys.
			if (childBone.keys.size() != 0) continue;

			for (int index = 0; index < nk; index++) {
				KeyData key = parentBone.keys.getIndex(index);
				position.set(0, 0, value);
				((Transform)key.value).multiply(position, position);
				key = key.clone();
				((Transform)key.value).setPosition(position);
				childBone.keys.insert(key);
			}
		}
	}

	/**
	 * For each record, p1 is key 0's Z axis of the first joint in destinationBones. p2 is the
	 * direction from the second joint's bind position to the first's. The rotation that turns p1
	 * onto p2, applied on top of the destination rotation, is written into key 0 of the source
	 * joints.
	 */
	private void orientBones(Joint[] sourceBones, Joint[] destinationBones, boolean orientChildren) {
		Vec3 p1 = new Vec3();
		Vec3 p2 = new Vec3();
		Vec3 dir = new Vec3();
		Quat rotation = new Quat();
		Quat srotation = new Quat();
		Vec3 tmp1 = new Vec3();
		Vec3 tmp2 = new Vec3();

		Iterator<BoneRecord> it1 = bones.iterator();
		while (it1.hasNext()) {
			BoneRecord bone = it1.next();
			int parent = bone.getJointIndex();
			int child = bone.getParentJointIndex();

			Transform destTransform = destinationBones[parent].keys.getValueAt(0);
			Transform sourceTransform = sourceBones[parent].keys.getValueAt(0);
			sourceTransform.getPosition(tmp1);

			destTransform.rotate(p1, Vec3.axisZ);
			if (child >= 0) {
				sourceBones[child].keys.getValueAt(0).getPosition(tmp2);
				// p2 = -(second - first), normalized, so it points from the second joint toward
				// the first.
				p2.set(tmp2).subtract(tmp1);
				p2.multiply(-1);
				p2.normalize();

				dir.cross(p1, p2);
				float angle = p1.angleOriented(p2, dir);
				destTransform.getRotation(srotation);
				// A zero angle means p1 already lies along p2, so the destination rotation is used
				// unchanged.
				if (angle != 0.0f) {
					rotation.setAxisAngle(dir, angle);
					rotation.multiply(rotation, srotation);
				} else {
					rotation.set(srotation);
				}

				// Existing rotations are kept; setValueAt writes the changed transform back into
				// the key list.
				if (!sourceTransform.hasRotation()) {
					sourceTransform.setRotation(rotation);
					sourceBones[parent].keys.setValueAt(0, sourceTransform);
				}

				if (orientChildren && child >= 0) {
					Transform sourceChild = sourceBones[child].keys.getValueAt(0);
					if (!sourceChild.hasRotation()) {
						sourceChild.setRotation(rotation);
						sourceBones[child].keys.setValueAt(0, sourceChild);
					}
				}
			}
		}
	}

	/**
	 * Exact-name linear search of the layer's float vertex maps; a null name or no match gives
	 * null.
	 */
	private static NamedValue<Float[]> findVertexMap(Layer node, String name) {
		if (name == null) return null;

		Iterator<NamedValue<Float[]>> it = node.vmapData.floatValues.iterator();
		while (it.hasNext()) {
			NamedValue<Float[]> map = it.next();
			if (map.name.equals(name)) return map;
		}
		return null;
	}

	/**
	 * A root mesh with neither geometry nor children is dropped by returning null, which build
	 * skips.
	 */
	private Mesh buildMesh(Layer node) throws IOException {
		Mesh mesh = createMesh(node);
		Iterator<Layer> it = node.children.iterator();
		while (it.hasNext()) {
			Layer child = it.next();
			buildChildMesh(child, mesh);
		}
		return (mesh.geometries != null || !mesh.childs.isEmpty()) ? mesh: null;
	}
 
	/**
	 * The same pruning applies at every depth: a subtree with no geometry anywhere is not
	 * attached.
	 */
	private void buildChildMesh(Layer node, Mesh parent) throws IOException {
		Mesh child = createMesh(node);
		Iterator<Layer> it = node.children.iterator();
		while (it.hasNext()) {
			Layer childNode = it.next();
			buildChildMesh(childNode, child);
		}
		if (child.geometries != null || !child.childs.isEmpty()) {
			parent.addChild(child);
		}
	}

	/**
	 * Each FACE or PTCH polygon record is triangulated into per-material face lists and filled
	 * into the mesh. Afterwards, any geometry piece whose material has a projection layer gets its
	 * texture coordinates replaced.
	 */
	private Mesh createMesh(Layer node) throws IOException {
		Mesh mesh = new Mesh();
		mesh.name = node.name;
		if (mesh.name == null || mesh.name.length() == 0)
			mesh.name = "object" + (Math.random() * 100);
		// Bit 0 of the layer flags hides the mesh.
		if ((node.flags & 1) != 0) {
			mesh.setVisible(false);
		}
		
		Iterator<PolygonRecord> it1 = node.polygons.iterator();
		while (it1.hasNext()) {
			PolygonRecord pols = it1.next();
			if (pols.parentType != ParentType.FACE && pols.parentType != ParentType.PTCH)
				continue;

			PolyVertex surfaceTag = null;
			PolyVertex smoothingTag = null;
			Iterator<PolyVertex> it2 = pols.vertices.iterator();
			while (it2.hasNext()) {
				PolyVertex entry = it2.next();
				// Only the first SURF and the first SMGP tag list are used.
				if (entry.tagType == PolyTagType.SURF && surfaceTag == null) {
					surfaceTag = entry;
				} else if (entry.tagType == PolyTagType.SMGP && smoothingTag == null) {
					smoothingTag = entry;
				}
			}

			// Checked per face record, so a layer with no face records never needs positions.
			if (node.vmapData == null || node.vmapData.positions == null) throw new IOException("PNTS chunk not found.");

			final VertexData vertices = new VertexData();
			vertices.positions = node.vmapData.positions.value;

			final HashMap<IntPair, Integer> texMap;
			int texCoordType = 0; // 0 = none; 1 = per-vertex texture mapping; 2 = uv-mapping; 3 = vmad mapping
			if (node.uvMap == null || node.uvMap.entries.isEmpty()) {
				if (node.vmapData.uvs != null) {
					texCoordType = 1;		
					vertices.texCoords = node.vmapData.uvs.value;
					texMap = null;
				} else {
					texMap = null;
				}
			} else {
				int index;
				if (node.vmapData.uvs != null) {
					// Type 3 appends discontinuous UVs after the per-point UVs. With 8 per-point
					// UVs and 3 discontinuous entries the array has 11 slots, and the entries take
					// slots 8, 9 and 10.
					texCoordType = 3;
					index = node.vmapData.uvs.value.length;
				} else {
					texCoordType = 2;
					index = 0;
				}
				int numTexCoords = index;
				Iterator<KeyedValues<Vec2>> it3 = node.uvMap.entries.iterator();
				while (it3.hasNext()) {
					KeyedValues uvs = it3.next();
					numTexCoords += uvs.values.size();
				}
				vertices.texCoords = new Vec2Array(numTexCoords);
				if (node.vmapData.uvs != null) {
					vertices.texCoords.setElements(node.vmapData.uvs.value, 0, 0);
				}

				// Maps each (polygon, point) key to the slot its UV received, in iteration order
				// of the entry maps.
				texMap = new HashMap<IntPair, Integer>();
				it3 = node.uvMap.entries.iterator();
				while (it3.hasNext()) {
					KeyedValues uvs = it3.next();
					Iterator<Entry<IntPair, Vec2>> it4 = uvs.values.entrySet().iterator();
					while (it4.hasNext()) {
						Entry<IntPair, Vec2> uvMap = it4.next();
						IntPair key = uvMap.getKey();
						Vec2 uv = uvMap.getValue();
						vertices.texCoords.set(index, uv);
						texMap.put(key, index);
						index++;
					}
				}
			}

			final boolean hasSkin = bones != null; 
			final int numVertices = vertices.positions.length;
			final IntPair texLookup = new IntPair(0, 0);
			final FaceStorage storage = new FaceStorage();
			for (int i = 0; i < pols.polygons.size(); i++) {
				Polygon polygon = pols.polygons.get(i);
				// materialIndex is -1 when the polygon has no surface tag or no material has that
				// name.
				polygon.materialIndex = this.findMaterialIndex(surfaceTag, i);

				int smoothingGroup = lookupIndex(smoothingTag, i);
				// Polygons without a smoothing-group tag go into group 1.
				polygon.smoothingGroup = (smoothingGroup == -1 ? 1: smoothingGroup);
				// Points and lines get a material and group but produce no faces.
				if (polygon.vertices.length < 3) continue;

				final FastVector<FaceIndexed> triangles = storage.getStorage(polygon.materialIndex);
				Float smoothAngle = smoothAngles.get(polygon.materialIndex);
				if (smoothAngle != null) {
					storage.setSmoothAngle(polygon.materialIndex, smoothAngle);
				}

				final FastVector<VertexIndexed> poly = new FastVector<VertexIndexed>();
				for (int u = 0; u < polygon.vertices.length; u++) {
					int index = polygon.vertices[u];
					int uvIndex = -1;
					// Type 1 uses the point's own UV. Type 2 uses the discontinuous entry for (i,
					// point), else slot 0. Type 3 uses that entry, else the per-point UV at the
					// point's index. i is the polygon's index within this record.
					if (texCoordType == 1) {
						uvIndex = index;
					} else if (texCoordType == 2) {
						Integer it = texMap.get(texLookup.set(i, index));
						uvIndex = it == null ? 0: it.intValue();
					} else if (texCoordType == 3) {
						Integer it = texMap.get(texLookup.set(i, index));
						uvIndex = it == null ? index: it.intValue();
					}

					int weightMapVertex = -1;
					// With a skeleton, each vertex refers to its own point's weights, which the
					// SkinData below indexes by point.
					if (hasSkin) weightMapVertex = index;

					VertexIndexed vertex = new VertexIndexed(index, uvIndex, -1, weightMapVertex);
					poly.add(vertex);
				}

				// Splits the polygon into triangle faces using the point positions; each face
				// takes the polygon's smoothing group.
				final FaceIndexed[] quads = Triangulation.triangulate(poly, vertices.positions);
				int numTriangles = quads.length;
				for (int p = 0; p < numTriangles; p++) {
					FaceIndexed quad = quads[p];
					storage.addSmoothGroup(quad, polygon.smoothingGroup);
					triangles.add(quad);
				}
			}

			LightingMode shadingMode = settings.lighting;
			// Default lighting becomes smoothing by angle, which uses the per-material angles set
			// above.
			if (shadingMode == LightingMode.Default) shadingMode = LightingMode.SmoothAngle;
			final GeometryIndexed geometry = new GeometryIndexed(shadingMode, true);
			geometry.setFaces(storage);

			if (hasSkin) {
				// Two passes per point: first count bones whose weight map has a value there, then
				// fill ids and weights. Points with no weights get no SkinVertex. Example: a point
				// weighted by bones at joints 2 and 4 gets a SkinVertex of size 2.
				SkinData skin = new SkinData(numVertices);
				for (int i = 0; i < numVertices; i++) {
					int nw = 0;
					Iterator<BoneRecord> it3 = bones.iterator();
					while (it3.hasNext()) {
						BoneRecord bone = it3.next();
						if (bone.weightMap == null) continue;
						Float weight = bone.weightMap.value[i];
						if (weight != null) nw++;
					}
					
					if (nw != 0) {
						SkinVertex vert = new SkinVertex(nw);
						int index = 0;
						it3 = bones.iterator();
						while (it3.hasNext()) {
							BoneRecord bone = it3.next();
							if (bone.weightMap == null) continue;
							Float weight = bone.weightMap.value[i];
							if (weight == null) continue;
							vert.ids[index] = bone.getJointIndex();
							vert.weights[index] = weight;
							index++;
						}
						vert.weld();
						skin.skinVertices.set(i, vert);
					}
				}
				vertices.skin = skin;
				model.skeleton = skeleton;
			}

			geometry.fillGeometry(mesh, vertices);
			Iterator<GeometryData> it5 = mesh.geometries.iterator();
			while (it5.hasNext()) {
				GeometryData piece = it5.next();
				TextureLayer layer = projections.get(piece.getMaterialID());
				if (layer == null) continue;

				final VertexData vd = piece.getVertices();
				final Vec3Array v = vd.positions;
				final Vec2Array uv = new Vec2Array(v.length);
				final Vec3 p = new Vec3();
				final Vec3 q = new Vec3();
				final Vec2 texCoord = new Vec2();

				switch (layer.blendMode) {
				// Planar: u is the position along the layer direction and v the position along the
				// chosen axis, each scaled between the projected bounding-box corners. Example:
				// direction X with the box from x = -1 to 3 gives a point at x = 1 the value (1 +
				// 1) / (3 + 1) = 0.5, times scaleX.
				case 0: // planar
					final Vec3 direction = layer.getDirection();
					final Vec3 axis;
					switch (layer.direction) {
					case 0:
						axis = Vec3.axisZ;
						break;
					case 1:
						axis = Vec3.axisZ;
						break;
					case 2:
						axis = Vec3.axisY;
						break;
					default:
						axis = null;
						break;
					}

					// The bounding box is computed separately for each geometry piece from its own
					// positions.
					final Vec3 mi = new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
					final Vec3 ma = new Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
					for (int i = 0; i < v.length; i++) {
						v.get(i, p);
						mi.min(mi, p);
						ma.max(ma, p);
					}
					float mind = mi.dot(direction);
					float maxd = ma.dot(direction);
					float minp = mi.dot(axis);
					float maxp = ma.dot(axis);

					for (int i = 0; i < v.length; i++) {
						v.get(i, p);

						float lp = (p.dot(direction) - mind) / (maxd - mind);
						float up = (p.dot(axis) - minp) / (maxp - minp);
						texCoord.set(lp * layer.scaleX, up * layer.scaleY);
						uv.set(i, texCoord);
					}
					vd.texCoords = uv;
					break;
				// Cylindrical: u is the angle around axisu of the point's part perpendicular to
				// the axis, measured from the layer direction and divided by 2π. v is the height
				// along the axis, normalized to the box range. Example: an angle of -π/2 gives
				// -0.25, which wraps to 0.75.
				case 1: // cylindrical
					final Vec3 axisu;
					switch (layer.direction) {
					case 0:
						axisu = Vec3.axisX;
						break;
					case 1:
						axisu = Vec3.axisY;
						break;
					case 2:
						axisu = Vec3.axisZ;
						break;
					default:
						axisu = null;
						break;
					}
					final Vec3 axisv = layer.getDirection();

					final Vec3 mi2 = new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
					final Vec3 ma2 = new Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
					for (int i = 0; i < v.length; i++) {
						v.get(i, p);
						mi2.min(mi2, p);
						ma2.max(ma2, p);
					}
					float minAxisv = mi2.dot(axisu);
					float maxAxisv = ma2.dot(axisu);

					for (int i = 0; i < v.length; i++) {
						v.get(i, p);

						float axisup = p.dot(axisu);
						q.set(axisu).multiply(axisup);
						// q = p minus its projection onto the axis, leaving the component
						// perpendicular to the axis.
						q.subtract(p, q);

						float _u = axisv.angleOriented(q, axisu) / 6.2831855f;
						if (_u < 0) _u = 1 + _u; 
						float _v = (axisup - minAxisv) / (maxAxisv - minAxisv);
						texCoord.set(_u * layer.scaleX, _v * layer.scaleY);
						uv.set(i, texCoord);
					}
					vd.texCoords = uv;
					break;
				}
			}
		}
		return mesh;
	}

 
	/**
	 * Returns the weight of the point reference whose index equals polygonIndex, or -1 when there
	 * is none or tags is null. Position polygonIndex is tried first for lists stored one reference
	 * per polygon, then all references are scanned. Example: references (0, 4) and (2, 7) with
	 * polygonIndex 2 find 7 by scanning.
	 */
	private static int lookupIndex(PolyVertex tags, int polygonIndex) {
		if (tags == null) return -1;

		if (tags.pointRefs.size() > polygonIndex) {
			PointRef ref = tags.pointRefs.get(polygonIndex);
			if (ref.index == polygonIndex) return ref.weight;
		}
		Iterator<PointRef> it2 = tags.pointRefs.iterator();
		while (it2.hasNext()) {
			PointRef x = it2.next();
			if (x.index == polygonIndex) return x.weight;
		}
		return -1;
	}

	/**
	 * A found value is used as an index into textureNames; -1 gives null.
	 */
	private String lookupName(PolyVertex tags, int index) {
		index = lookupIndex(tags, index);
		if (index == -1) return null;
		return textureNames.get(index);
	}

	/**
	 * Returns the first material whose full name equals the surface name, or -1. This must run
	 * before build strips paths from material names.
	 */
	private int findMaterialIndex(PolyVertex surfaceTags, int triSurfInd) {
		String surface = this.lookupName(surfaceTags, triSurfInd);
		if (surface == null) return -1;

		for (int i = 0; i < this.model.materials.size(); i++) {
			if (model.materials.get(i).name.equals(surface)) {
				return i;
			}
		}
		return -1;
	}
}

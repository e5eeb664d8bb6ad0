/*
 * Serializes a Model into a nested binary block file: a version block, an editor block holding
 * every material followed by one object block per mesh, and, when the hierarchy calls for it, a
 * keyframe block with one node track per mesh. Each block is begun, filled, ended, and then its
 * size is added to its enclosing block, so a parent's size includes all of its children. Mesh
 * objects are numbered in the order they are written, walking models and then nested meshes
 * depth-first, and the resulting MeshEntry list is passed to the keyframe phase so that node ids
 * and parent ids match the objects. Vertices are baked with the accumulated transforms unless the
 * whole model tree is animated, in which case they stay local and the transforms are written as
 * key tracks instead. The writer field is set only for the duration of write, so the private
 * methods must be called from inside it.
 */
package app.render;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.TreeSet;

import daldador.animation.Animation;
import daldador.animation.KeyData;
import daldador.animation.KeyFrame;
import daldador.animation.KeyRange;
import daldador.engine.BonzaiEngine;
import daldador.io.Stream;
import daldador.math.Color3;
import daldador.math.Color4;
import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec2;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec4;
import daldador.model.Face;
import daldador.model.Faces;
import daldador.model.GeometryData;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.VertexData;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.model.writer.ModelWriterSettings;
import daldador.util.FastVector;

public class Writer3ds {

	/**
	 * Set at the start of write and reset to null in its finally clause; every private writing
	 * method dereferences it, so they fail outside a write call.
	 */
	private BlockWriter writer = null;
	/**
	 * Material name written for geometries whose material ID is negative.
	 */
	static private String emptyName = "";

	public final void write(Model model, ModelWriterSettings settings) throws IOException {
		Stream stream = settings.stream;
		File f = new File(stream.getPath());
		try {
			// Called before the file is opened, with the same stream whose path names the output
			// file.
			settings.fireStreamAccess_(stream);

			writer = new BlockWriter(new RandomAccessFile(f, "rw"));
			// Truncates the file so that bytes from an earlier, longer file at the same path do
			// not remain after the new content.
			writer.file.setLength(0);
			// Outermost block; its size grows through the addBlockSize calls for the version,
			// editor and keyframe blocks, and it has no parent of its own.
			BlockWriter.Block mainBlock = new BlockWriter.Block(0x4D4D);
			writer.beginBlock(mainBlock);
			{
				BlockWriter.Block versionBloc = new BlockWriter.Block(0x0002);
				writer.beginBlock(versionBloc);
				{
					writer.writeInt(versionBloc, 3);
					assert(versionBloc.size == 6 + 4); // the size counts the 6-byte block header
				}
				writer.endBlock(versionBloc);
				BlockWriter.addBlockSize(mainBlock, versionBloc);
			}

			BlockWriter.Block editor3dBlock = new BlockWriter.Block(0x3D3D);
			writer.beginBlock(editor3dBlock);
			// Writes the material blocks and all mesh object blocks into the editor block; a null
			// result means no mesh was written.
			FastVector<MeshEntry> listEntry = writeMaterials(model, editor3dBlock);
			writer.endBlock(editor3dBlock);
			BlockWriter.addBlockSize(mainBlock, editor3dBlock);

			// Keyframes are written when there are meshes and any mesh has a parent or the whole
			// model tree is animated.
			if (listEntry != null && (hasRootMesh(listEntry) || isAnimatedHierarchy(model))) {
				BlockWriter.Block keyFrameBlock = new BlockWriter.Block(0xB000);
				writer.beginBlock(keyFrameBlock);
				writeKeyFrames(model, listEntry, keyFrameBlock);
				writer.endBlock(keyFrameBlock);
				BlockWriter.addBlockSize(mainBlock, keyFrameBlock);
			}

			writer.endBlock(mainBlock);
		} finally {
			// The file is closed even when a step throws, for example on an over-long map name or
			// a face index above 0xFFFF, so the output is left with whatever was written before
			// the failure.
			if (writer != null) {
				writer.file.close();
			}
			writer = null;
		}
	}

	/**
	 * Writes one block per material, then walks the model tree to write the mesh objects into the
	 * same parent block, returning the collected entries or null when there are none.
	 */
	private FastVector<MeshEntry> writeMaterials(Model model, BlockWriter.Block parent) throws IOException {
		for (Material material : model.materials) {
			BlockWriter.Block materialBloc = new BlockWriter.Block(0xAFFF);
			this.writer.beginBlock(materialBloc);
			{
				BlockWriter.Block matnameBloc = new BlockWriter.Block(0xA000);
				this.writer.beginBlock(matnameBloc);
				this.writer.writeString(matnameBloc, material.name);
				this.writer.endBlock(matnameBloc);
				BlockWriter.addBlockSize(materialBloc, matnameBloc);

				BlockWriter.Block matambientBloc = new BlockWriter.Block(0xA010);
				this.writer.beginBlock(matambientBloc);
				writeColor(material.ambient, matambientBloc);
				this.writer.endBlock(matambientBloc);
				BlockWriter.addBlockSize(materialBloc, matambientBloc);

				BlockWriter.Block matdiffuseBloc = new BlockWriter.Block(0xA020);
				this.writer.beginBlock(matdiffuseBloc);
				writeColor(material.diffuse, matdiffuseBloc);
				this.writer.endBlock(matdiffuseBloc);
				BlockWriter.addBlockSize(materialBloc, matdiffuseBloc);

				BlockWriter.Block specglossBloc = new BlockWriter.Block(0xA030);
				this.writer.beginBlock(specglossBloc);
				writeColor(material.specular, specglossBloc);
				this.writer.endBlock(specglossBloc);
				BlockWriter.addBlockSize(materialBloc, specglossBloc);

				BlockWriter.Block glossBloc = new BlockWriter.Block(0xA040);
				this.writer.beginBlock(glossBloc);
				// Shininess is scaled by 1/128, so a shininess of 64 is stored as 0.5.
				writeFloatChunk(material.getShininess() / 128.f, glossBloc);
				this.writer.endBlock(glossBloc);
				BlockWriter.addBlockSize(materialBloc, glossBloc);

				BlockWriter.Block transparencyBloc = new BlockWriter.Block(0xA050);
				this.writer.beginBlock(transparencyBloc);
				writeFloatChunk(material.getTransparency(), transparencyBloc);
				this.writer.endBlock(transparencyBloc);
				BlockWriter.addBlockSize(materialBloc, transparencyBloc);

				// Maps of type Normal, or of any type not listed in the switch, leave mapBloc null
				// and are left out of the file.
				for (Map map : material.maps) {
					BlockWriter.Block mapBloc = null;
					switch (map.type) {
						case Diffuse:
							mapBloc = new BlockWriter.Block(0xA200);
							break;
						case Diffuse2:
							mapBloc = new BlockWriter.Block(0xA33A);
							break;
						case Height:
							mapBloc = new BlockWriter.Block(0xA230);
							break;
						case Opacity:
							mapBloc = new BlockWriter.Block(0xA210);
							break;
						case Reflect:
							mapBloc = new BlockWriter.Block(0xA220);
							break;
						case Specular:
							mapBloc = new BlockWriter.Block(0xA204);
							break;
						case Shininess:
							mapBloc = new BlockWriter.Block(0xA33C);
							break;
						case Normal:
							break;
						default:
							break;
					}
					if (mapBloc != null) {
						this.writer.beginBlock(mapBloc);
						{
							BlockWriter.Block percentBloc = new BlockWriter.Block(0x0030);
							this.writer.beginBlock(percentBloc);
							// The map strength is always written as 100, whatever the map holds.
							this.writer.writeShort(percentBloc, 100);
							this.writer.endBlock(percentBloc);
							BlockWriter.addBlockSize(mapBloc, percentBloc);

							BlockWriter.Block mapname = new BlockWriter.Block(0xA300);
							this.writer.beginBlock(mapname);
							// A map name longer than 12 characters aborts the entire write with an
							// IOException rather than being shortened.
							if (map.getName().length() > 12) {
								throw new IOException("3DS: map must be 12 length");
							}
							this.writer.writeString(mapname, map.getName());
							this.writer.endBlock(mapname);
							BlockWriter.addBlockSize(mapBloc, mapname);

							// uScale and vScale
							if (map.uTile != 0) {
								BlockWriter.Block utile = new BlockWriter.Block(0xA356);
								this.writer.beginBlock(utile);
								this.writer.writeFloat(utile, 1.f / map.uTile);
								this.writer.endBlock(utile);
								BlockWriter.addBlockSize(mapBloc, utile);
							}

							if (map.vTile != 0) {
								BlockWriter.Block vtile = new BlockWriter.Block(0xA354);
								this.writer.beginBlock(vtile);
								this.writer.writeFloat(vtile, 1.f / map.vTile);
								this.writer.endBlock(vtile);
								BlockWriter.addBlockSize(mapBloc, vtile);
							}

							BlockWriter.Block uoffset = new BlockWriter.Block(0xA358);
							this.writer.beginBlock(uoffset);
							this.writer.writeFloat(uoffset, map.uOffset);
							this.writer.endBlock(uoffset);
							BlockWriter.addBlockSize(mapBloc, uoffset);

							BlockWriter.Block voffset = new BlockWriter.Block(0xA35A);
							this.writer.beginBlock(voffset);
							this.writer.writeFloat(voffset, map.vOffset);
							this.writer.endBlock(voffset);
							BlockWriter.addBlockSize(mapBloc, voffset);
						}
						this.writer.endBlock(mapBloc);
						BlockWriter.addBlockSize(materialBloc, mapBloc);
					}
				}
			}
			this.writer.endBlock(materialBloc);
			BlockWriter.addBlockSize(parent, materialBloc);
		}

		FastVector<MeshEntry> listEntry = new FastVector<MeshEntry>();
		// The walk starts from the root model with no parent matrix and node index 0.
		writeNodes(model, isAnimatedHierarchy(model), null, 0, listEntry, parent);

		if (listEntry.size() <= 0) {
			return null;
		}

		return listEntry;
	}

	/**
	 * Combines the parent matrix with this model's transform, writes this model's meshes and then
	 * recurses into child models, passing the next free node index through each call so that
	 * indices stay consecutive across the whole tree; it returns that next free index.
	 */
	private int writeNodes(Model model, final boolean localCoords, Mat4x4 parentMatrix, int nodeIndex, FastVector<MeshEntry> listEntry, BlockWriter.Block parent) throws IOException {
		Transform tr = new Transform();
		model.getTransform(tr);
		Mat4x4 matrix = Transform.multiply(new Mat4x4(), parentMatrix, tr);

		for (Mesh mesh : model.meshes) {
			// Meshes that belong directly to a model get parent -1, so only mesh-in-mesh nesting
			// becomes a parent link in the keyframe data.
			nodeIndex = writeMesh(model, mesh, localCoords, matrix, listEntry, nodeIndex, -1, parent);
		}

		for (Model mdl : model.childs) {
			nodeIndex = writeNodes(mdl, localCoords, matrix, nodeIndex, listEntry, parent);
		}

		return nodeIndex;
	}

	/**
	 * Writes one object block for the mesh (a triangle mesh when it has geometry, otherwise just
	 * the dummy name), records a MeshEntry, then recurses into child meshes with this mesh's index
	 * as their parent; it returns the next free node index.
	 */
	private int writeMesh(Model model, Mesh mesh, final boolean localCoords, Mat4x4 parentMatrix, FastVector<MeshEntry> listEntry, int nodeIndex, int nodeParent, BlockWriter.Block parent) throws IOException {
		Mat4x4 matrix = Transform.multiply(new Mat4x4(), parentMatrix, mesh.getTransform(new Transform()));

		boolean hasGeometry = !mesh.geometries.isEmpty();
		BlockWriter.Block object = new BlockWriter.Block(0x4000);
		writer.beginBlock(object);
		{
			// Names are sanitized and cut to 10 characters, so two meshes whose names share the
			// same first 10 characters end up with the same object name.
			writer.writeString(object, hasGeometry ? sanitizeName(mesh.toString()) : "$$$DUMMY");

			if (hasGeometry) {
				BlockWriter.Block trianglemesh = new BlockWriter.Block(0x4100);
				writer.beginBlock(trianglemesh);
				{
					int numVertex = 0;
					int numUV = 0;
					{
						BlockWriter.Block vertexlist = new BlockWriter.Block(0x4110);
						Vec3 position = new Vec3();
						Vec3 lastPosition = new Vec3();
						Vec3 nextPosition = new Vec3();
						writer.beginBlock(vertexlist);

						for (GeometryData vertexData : mesh.geometries) {
							// Vertex and UV counts come from each geometry's previous key, which
							// is the key whose position count the writing loop below iterates
							// over.
							VertexData vda = vertexData.getVertexDataRange().getPrevious();
							numVertex += vda.positions.length;
							if (vda.texCoords != null) {
								numUV += vda.texCoords.length;
							}
						}
						// All geometries of the mesh share one vertex list, so the count covers
						// every geometry.
						writer.writeShort(vertexlist, numVertex);

						for (GeometryData vertexData : mesh.geometries) {
							KeyRange<VertexData> tsm = vertexData.getVertexDataRange();
							VertexData lastVda = tsm.getPrevious();
							VertexData nextVda = tsm.getNext();
							float t = tsm.getT();
							for (int i = 0; i < lastVda.positions.length; i++) {
								// With a next key, the position is interpolated between the two
								// keys by t; without one, the previous key is used as is.
								if (nextVda != null) {
									position.interpolate(lastVda.positions.get(i, lastPosition), nextVda.positions.get(i, nextPosition), t);
								} else {
									lastVda.positions.get(i, position);
								}

								// Only when the hierarchy is not animated are vertices baked with
								// the accumulated matrix of the enclosing nodes and this mesh.
								if (!localCoords && matrix != null) {
									matrix.multiply(position, position);
								}

								// Swapped output writes (x, -z, y), so a position (1, 2, 3) is
								// stored as (1, -3, 2).
								if (BonzaiEngine.get().isWriter3dsSwapPosition()) {
									writer.writeFloat(vertexlist, position.getX());
									writer.writeFloat(vertexlist, -position.getZ());
									writer.writeFloat(vertexlist, position.getY());
								} else {
									writer.writeFloat(vertexlist, position.getX());
									writer.writeFloat(vertexlist, position.getY());
									writer.writeFloat(vertexlist, position.getZ());
								}
							}
						}

						writer.endBlock(vertexlist);
						BlockWriter.addBlockSize(trianglemesh, vertexlist);
					}
					{
						BlockWriter.Block matrix44 = new BlockWriter.Block(0x4160);
						writer.beginBlock(matrix44);
						{
							// The local matrix is always identity; only the first three entries of
							// each group of four are written, which gives 12 floats.
							Mat4x4 mtx = Mat4x4.identity();
							for (int i = 0; i < 4; i++) {
								writer.writeFloat(matrix44, mtx.m[i * 4]);
								writer.writeFloat(matrix44, mtx.m[i * 4 + 1]);
								writer.writeFloat(matrix44, mtx.m[i * 4 + 2]);
							}
						}
						writer.endBlock(matrix44);
						BlockWriter.addBlockSize(trianglemesh, matrix44);
					}
					{
						// The UV block is written only when at least one geometry has texture
						// coordinates.
						if (numUV > 0) {
							BlockWriter.Block u0 = new BlockWriter.Block(0x4140);
							Vec2 uva = new Vec2();
							Vec2 uvb = new Vec2();
							Face face = new Face();

							// one texture coordinate per vertex
							Vec2Array uvs = new Vec2Array(numVertex);
							int vertexOffset = 0;
							for (GeometryData vertexData : mesh.geometries) {
								KeyRange<VertexData> tsm = vertexData.getVertexDataRange();
								VertexData lastVda = tsm.getPrevious();
								VertexData nextVda = tsm.getNext();
								float t = tsm.getT();
								if (lastVda.texCoords == null) {
									// The offset is still advanced for geometries without UVs,
									// which keeps later geometries aligned with the vertex list.
									vertexOffset += lastVda.positions.length;
									continue;
								}
								Faces faces = vertexData.getFaceData().faces;
								for (int i = 0; i < faces.getNumFaces(); i++) {
									faces.get(i, face);
									for (int j = 0; j < 3; j++) {
										int f = face.getIndice(j);
										Vec2 uv = lastVda.texCoords.get(f, uva);
										if (nextVda != null) {
											uv.interpolate(uv, nextVda.texCoords.get(f, uvb), t);
										}
										// A vertex shared by several faces is assigned the same UV
										// again each time, since its value depends only on its
										// index.
										uvs.set(vertexOffset + f, uv);
									}
								}
								vertexOffset += lastVda.positions.length;
							}

							writer.beginBlock(u0);
							{
								writer.writeShort(u0, numVertex);
								for (int numuv = 0; numuv < numVertex; numuv++) {
									Vec2 uc = uvs.get(numuv, uva);
									writer.writeFloat(u0, uc.getX());
									writer.writeFloat(u0, uc.getY());
								}
							}
							writer.endBlock(u0);
							BlockWriter.addBlockSize(trianglemesh, u0);
						}
					}
					{
						int numFaces = 0;
						for (GeometryData vertexData : mesh.geometries) {
							numFaces += vertexData.getFaceData().faces.getNumFaces();
						}

						BlockWriter.Block facelist = new BlockWriter.Block(0x4120);
						writer.beginBlock(facelist);
						{
							writer.writeShort(facelist, numFaces);
							Face face = new Face();
							int vertexOffset = 0;
							for (GeometryData vertexData : mesh.geometries) {
								Faces faces = vertexData.getFaceData().faces;
								for (int i = 0; i < faces.getNumFaces(); i++) {
									faces.get(i, face);
									// Every face is written with the same flags value.
									int flags = 0x7;
									for (int j = 0; j < 3; j++) {
										// Face indices are shifted by the number of vertices in
										// the earlier geometries; for example, a second geometry
										// after a 100-vertex one turns index 5 into 105.
										int value = vertexOffset + face.getIndice(j);
										// Indices above 0xFFFF cannot fit the short fields, so the
										// write fails with an unchecked exception.
										if (value > 0xFFFF) {
											throw new RuntimeException("Too much faces. Contact support.");
										} else {
											writer.writeShort(facelist, value);
										}
									}
									writer.writeShort(facelist, flags);
								}
								// Each geometry's vertices follow the previous ones in the vertex list.
								vertexOffset += vertexData.getVertexDataRange().getPrevious().positions.length;
							}
						}

						// Material groups are nested inside the face list and are written before
						// it ends, so the face list's size includes them.
						writeFaceMaterials(model, mesh, facelist);

						writer.endBlock(facelist);
						BlockWriter.addBlockSize(trianglemesh, facelist);
					}
				}

				writer.endBlock(trianglemesh);
				BlockWriter.addBlockSize(object, trianglemesh);
			}
		}

		writer.endBlock(object);
		BlockWriter.addBlockSize(parent, object);

		// The entry keeps this mesh's index and its parent's index for the keyframe node blocks
		// written later.
		listEntry.add(new MeshEntry(mesh, nodeIndex, nodeParent, hasGeometry));
		// Children receive the pre-increment index as their parent: a root mesh gets 0, its first
		// child gets 1 with parent 0, and that child's own child gets 2 with parent 1.
		int parent_ = nodeIndex++;

		for (Mesh meshChild : mesh.childs) {
			nodeIndex = writeMesh(model, meshChild, localCoords, matrix, listEntry, nodeIndex, parent_, parent);
		}

		return nodeIndex;
	}

	private void writeColor(Color3 color, BlockWriter.Block parent) throws IOException {
		BlockWriter.Block colorblock = new BlockWriter.Block(0x0010);
		this.writer.beginBlock(colorblock);
		this.writer.writeFloat(colorblock, color.getR());
		this.writer.writeFloat(colorblock, color.getG());
		this.writer.writeFloat(colorblock, color.getB());
		this.writer.endBlock(colorblock);
		BlockWriter.addBlockSize(parent, colorblock);
	}

	/**
	 * Only the RGB components are written; alpha is not stored.
	 */
	private void writeColor(Color4 color, BlockWriter.Block parent) throws IOException {
		BlockWriter.Block colorblock = new BlockWriter.Block(0x0010);
		this.writer.beginBlock(colorblock);
		this.writer.writeFloat(colorblock, color.getR());
		this.writer.writeFloat(colorblock, color.getG());
		this.writer.writeFloat(colorblock, color.getB());
		this.writer.endBlock(colorblock);
		BlockWriter.addBlockSize(parent, colorblock);
	}

	private void writeFloatChunk(float value, BlockWriter.Block parent) throws IOException {
		BlockWriter.Block floatBloc = new BlockWriter.Block(0x0031);
		this.writer.beginBlock(floatBloc);
		this.writer.writeFloat(floatBloc, value);
		this.writer.endBlock(floatBloc);
		BlockWriter.addBlockSize(parent, floatBloc);
	}

	/**
	 * Writes one material group per geometry, naming its material and listing its faces by their
	 * position in the mesh's combined face list; for example, a geometry with 3 faces followed by
	 * one with 2 faces gets 0,1,2 and then 3,4.
	 */
	private void writeFaceMaterials(Model model, Mesh mesh, BlockWriter.Block parent) throws IOException {
		Face face = new Face();
		int index = 0;
		for (GeometryData vertexData : mesh.geometries) {
			BlockWriter.Block materialmap = new BlockWriter.Block(0x4130);
			this.writer.beginBlock(materialmap);
			{
				if (vertexData.getMaterialID() >= 0) {
					// Assumes the ID is a valid index into model.materials.
					String nomMat = model.materials.get(vertexData.getMaterialID()).name;

					this.writer.writeString(materialmap, nomMat);
				} else {
					this.writer.writeString(materialmap, emptyName);
				}

				this.writer.writeShort(materialmap, vertexData.getFaceData().faces.getNumFaces());

				Faces faces = vertexData.getFaceData().faces;
				for (int i = 0; i < faces.getNumFaces(); i++) {
					faces.get(i, face);
					this.writer.writeShort(materialmap, index++);
				}
			}
			this.writer.endBlock(materialmap);
			BlockWriter.addBlockSize(parent, materialmap);
		}
	}

	/**
	 * Collects the distinct key times of every mesh's transform track into a sorted set, writes
	 * the segment and current-frame headers, then writes one node block per entry in the same
	 * order as the object blocks.
	 */
	private void writeKeyFrames(Model model, FastVector<MeshEntry> listEntry, BlockWriter.Block parent) throws IOException {
		Animation animation = model.getAnimationContext().getKeyFrameAnimation();

		TreeSet<Float> tSet = new TreeSet<Float>();

		// Without a keyframe animation, no times are collected and the segment end is 0.
		if (animation != null) {
			KeyFrame<Transform> keyTrack;
			for (MeshEntry entry : listEntry) {
				if ((keyTrack = entry.mesh.getTransforms()) != null) {
					for (KeyData<Transform> kd : keyTrack) {
						tSet.add(Float.valueOf(kd.time));
					}
				}
			}
		}

		// writeTrack looks up key times with a binary search, which relies on this array being
		// sorted ascending.
		float[] keyTimes = MathFunc.timeSetToArray(tSet);
		
		BlockWriter.Block kfseg = new BlockWriter.Block(0xB008);
		writer.beginBlock(kfseg);
		{
			// The segment runs from 0 to the number of distinct key times.
			writer.writeInt(kfseg, 0);
			writer.writeInt(kfseg, keyTimes.length);
		}
		writer.endBlock(kfseg);
		BlockWriter.addBlockSize(parent, kfseg);
		
		BlockWriter.Block kfframe = new BlockWriter.Block(0xB009);
		writer.beginBlock(kfframe);
		{
			writer.writeInt(kfframe, 0);
		}
		writer.endBlock(kfframe);
		BlockWriter.addBlockSize(parent, kfframe);

		for (MeshEntry entry : listEntry) {
			BlockWriter.Block object = new BlockWriter.Block(0xB002);
			writer.beginBlock(object);
			{
				writeTrack(animation, entry, keyTimes, object);
			}

			writer.endBlock(object);
			BlockWriter.addBlockSize(parent, object);
		}
	}

	/**
	 * Writes the node id and header for one entry and, when both an animation and a transform
	 * track exist, its position, scale and rotation tracks over the keys that cover the animation
	 * range.
	 */
	private void writeTrack(Animation animation, MeshEntry entry, float[] keyTimes, BlockWriter.Block parent) throws IOException {
		BlockWriter.Block objectNumber = new BlockWriter.Block(0xB030);
		writer.beginBlock(objectNumber);
		{
			writer.writeShort(objectNumber, entry.index);
		}
		writer.endBlock(objectNumber);
		BlockWriter.addBlockSize(parent, objectNumber);

		BlockWriter.Block header = new BlockWriter.Block(0xB010);
		writer.beginBlock(header);
		{
			writer.writeString(header, entry.hasGeometry ? sanitizeName(entry.mesh.toString()) : "$$$DUMMY");
			writer.writeShort(header, 0);
			writer.writeShort(header, 0);
			// A mesh with no parent is given parent 0xffff.
			writer.writeShort(header, entry.parent == -1 ? 0xffff : entry.parent);
		}
		writer.endBlock(header);
		BlockWriter.addBlockSize(parent, header);

		// A node without geometry is written under the dummy object name, so its real sanitized
		// name goes into an instance-name block.
		if (!entry.hasGeometry) {
			BlockWriter.Block instance = new BlockWriter.Block(0xB011);
			writer.beginBlock(instance);
			{
				writer.writeString(instance, sanitizeName(entry.mesh.toString()));
			}
			writer.endBlock(instance);
			BlockWriter.addBlockSize(parent, instance);
		}

		KeyFrame<Transform> keyTrack = entry.mesh.getTransforms();
		if (animation != null && keyTrack != null) {
			KeyRange<Transform> startTSM = new KeyRange<Transform>();
			KeyRange<Transform> endTSM = new KeyRange<Transform>();

			keyTrack.getKeyRange(startTSM, animation.start);
			keyTrack.getKeyRange(endTSM, animation.end);

			// The count covers every key from the one at or before the start up to the one after
			// the end, inclusive; with a previous ID of 2 and a next ID of 5, keys 2 through 5 are
			// written, which makes 4.
			int count = endTSM.getNextID() - startTSM.getPreviousID() + 1;

			Vec3 position = new Vec3();
			Quat rotation = new Quat();
			Quat lastRotation = null;

			BlockWriter.Block pos_block = new BlockWriter.Block(0xB020);
			writer.beginBlock(pos_block);
			{
				writer.writeShort(pos_block, 0); // flags
				writer.writeShort(pos_block, 0); // unknown
				writer.writeShort(pos_block, 0); // unknown
				writer.writeShort(pos_block, 0); // unknown
				writer.writeShort(pos_block, 0); // unknown
				writer.writeInt(pos_block, count);
				for (int i = 0; i < count; ++i) {
					KeyData<Transform> kd = entry.mesh.getTransforms().getIndex(startTSM.getPreviousID() + i);
					// Keys without a position are written at the origin.
					Vec3 kf_pos = kd.value.hasPosition() ? kd.value.getPosition(position) : Vec3.zero;

					// The time is always present in keyTimes, because keyTimes was built from
					// these same tracks when an animation exists, so the index written is the
					// key's rank among all distinct times.
					int timeIndex = Arrays.binarySearch(keyTimes, kd.time);
					writer.writeInt(pos_block, timeIndex);

					writer.writeShort(pos_block, 0); // key status
					writer.writeFloat(pos_block, kf_pos.getX());
					writer.writeFloat(pos_block, kf_pos.getY());
					writer.writeFloat(pos_block, kf_pos.getZ());
				}
			}
			writer.endBlock(pos_block);
			BlockWriter.addBlockSize(parent, pos_block);

			BlockWriter.Block scale_block = new BlockWriter.Block(0xB022);
			writer.beginBlock(scale_block);
			{
				writer.writeShort(scale_block, 0); // flags
				writer.writeShort(scale_block, 0); // unknown
				writer.writeShort(scale_block, 0); // unknown
				writer.writeShort(scale_block, 0); // unknown
				writer.writeShort(scale_block, 0); // unknown
				writer.writeInt(scale_block, count);
				for (int i = 0; i < count; i++) {
					KeyData<Transform> kd = entry.mesh.getTransforms().getIndex(startTSM.getPreviousID() + i);
					// The position temporary is reused for scale, since the position block has
					// already been written; keys without a scale are written as one.
					Vec3 kf_scl = kd.value.hasScale() ? kd.value.getScale(position) : Vec3.one;

					int timeIndex = Arrays.binarySearch(keyTimes, kd.time);
					writer.writeInt(scale_block, timeIndex);

					writer.writeShort(scale_block, 0); // key status
					writer.writeFloat(scale_block, kf_scl.getX());
					writer.writeFloat(scale_block, kf_scl.getY());
					writer.writeFloat(scale_block, kf_scl.getZ());
				}
			}
			writer.endBlock(scale_block);
			BlockWriter.addBlockSize(parent, scale_block);

			BlockWriter.Block rot_block = new BlockWriter.Block(0xB021);
			writer.beginBlock(rot_block);
			{
				writer.writeShort(rot_block, 0); // flags
				writer.writeShort(rot_block, 0); // unknown
				writer.writeShort(rot_block, 0); // unknown
				writer.writeShort(rot_block, 0); // unknown
				writer.writeShort(rot_block, 0); // unknown
				writer.writeInt(rot_block, count);
				Vec4 axisAngle = new Vec4();
				Quat qfake_cur = new Quat();
				Quat rot_diff = null;
				for (int i = 0; i < count; i++) {
					KeyData<Transform> kd = entry.mesh.getTransforms().getIndex(startTSM.getPreviousID() + i);
					// Keys without a rotation fall back to a default-constructed quaternion.
					Quat rot_cur = kd.value.hasRotation() ? kd.value.getRotation(rotation) : qfake_cur;
					int timeIndex = Arrays.binarySearch(keyTimes, kd.time);

					// rotation keys are stored relative to the previous key
					if (lastRotation != null) {
						if (rot_cur.distance(lastRotation) < 0.00001) {
							rot_diff = new Quat();
						} else {
							rot_diff = rot_cur.clone().divide(rot_cur, lastRotation);
						}
					} else {
						rot_diff = rot_cur.clone();
					}
					// A copy is kept because rot_cur may be the reused rotation object, which the
					// next getRotation call overwrites.
					lastRotation = rot_cur.clone();

					rot_diff.getAxisAngle(axisAngle);

					// An angle within 0.001 of zero, or any NaN component, is replaced by the
					// axis-angle of a default quaternion.
					if ((axisAngle.getW() < 0.001f && axisAngle.getW() > -0.001f)
							|| Float.isNaN(axisAngle.getX())
							|| Float.isNaN(axisAngle.getY())
							|| Float.isNaN(axisAngle.getZ())
							|| Float.isNaN(axisAngle.getW())) {
						new Quat().getAxisAngle(axisAngle);
					}

					writer.writeInt(rot_block, timeIndex);
					writer.writeShort(rot_block, 0); // key status
					// The angle is written negated, ahead of the axis components.
					writer.writeFloat(rot_block, -axisAngle.getW());
					writer.writeFloat(rot_block, axisAngle.getX());
					writer.writeFloat(rot_block, axisAngle.getY());
					writer.writeFloat(rot_block, axisAngle.getZ());
				}
			}
			writer.endBlock(rot_block);
			BlockWriter.addBlockSize(parent, rot_block);

		}
	}

	/**
	 * Returns true as soon as any entry has a parent mesh; a null or empty list, or one where
	 * every mesh hangs directly off a model, gives false.
	 */
	static private boolean hasRootMesh(FastVector<MeshEntry> listMeshEntry) {
		if (listMeshEntry != null) {
			for (MeshEntry meshEntry : listMeshEntry) {
				if (meshEntry.parent != -1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True only when this model has a keyframe track, is not md3, and every descendant model
	 * recursively meets the same test; a root with a track whose only child has no track gives
	 * false.
	 */
	private boolean isAnimatedHierarchy(Model model) {
		if (model.getAnimationContext().getKeyFrameTrack() != null && !model.md3) {
			for (Model child : model.childs) {
				if (!isAnimatedHierarchy(child)) {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Replaces brackets with underscores and keeps at most 10 characters; "mesh[0][1]" becomes
	 * "mesh[0_1]", then "mesh_0_1]", then "mesh_0_1_".
	 */
	static private String sanitizeName(final String memnode) {
		String name = memnode.replace("][", "_");
		name = name.replace("[", "_");
		name = name.replace("]", "_");

		if (name.length() > 10) {
			name = name.substring(0, 10);
		}

		return name;
	}

	/**
	 * Links an object block to its keyframe node: index is the node id assigned in write order,
	 * parent is the parent mesh's index or -1, and hasGeometry selects between the real name and
	 * the dummy name.
	 */
	final static class MeshEntry {

		Mesh mesh;
		int index;
		int parent;
		boolean hasGeometry;

		MeshEntry(Mesh mesh, int index, int parent, boolean hasGeometry) {
			this.mesh = mesh;
			this.index = index;
			this.parent = parent;
			this.hasGeometry = hasGeometry;
		}
	}
}

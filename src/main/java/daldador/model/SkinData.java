/*
 * Holds the skin influences of a mesh, four packed matrix-ID and weight bytes per vertex in
 * SkinVertices, plus optional per-joint bounding boxes and spheres. read and write move this data
 * through a byte stream. trim, clone, applySkeletonSort and replaceJointInfluence produce or
 * rewrite the influences. getBoneBoxes and getBoneSpheres fill the bounding volumes lazily through
 * precomputeBoundingVolumes, which asks BoundingVolumes for each joint's volume. skinVerticesCpu
 * blends bind-pose positions, normals and tangents by the weighted joint matrices into destination
 * vertex data.
 */
package daldador.model;

import java.io.IOException;
import java.util.HashMap;

import daldador.animation.KeyFrame;
import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.math.Mat4x4;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.memory.MemoryAllocator;
import daldador.visibility.BoundingBox;
import daldador.visibility.BoundingSphere;

import app.render.BoundingVolumes;

public class SkinData implements Cloneable {

	public final SkinVertices skinVertices;

	/**
	 * Indexed by joint ID, with one entry per joint once computed. Stays null until it is read,
	 * computed or shared by trim.
	 */
	private BoundingBox[] boneBoxes;
	private BoundingSphere[] boneSpheres;

	public SkinData(int numVerts) {
		this(new SkinVertices(numVerts));
	}

	protected SkinData(SkinVertices skin) {
		this.skinVertices = skin;
	}

	// ===== I/O

	protected static final SkinData read(ByteInputStream stream) throws IOException {
		// Selects the layout of the data after the skin vertices. write always emits 1, so only
		// that layout round-trips. Any other value reads just the skin vertices and leaves both
		// volume arrays null.
		int type = stream.readByte();

		SkinVertices skinVerts = SkinVertices.read(stream);
		SkinData skinData = new SkinData(skinVerts);

		switch (type) {
		case 0: // animated bounding boxes and spheres
			int m, n, i;
			// Type 0 layout: a track count, and for each track a key count followed by that many
			// (time, box) pairs; the same follows for spheres. It is parsed here, but boneBoxes
			// and boneSpheres stay null, so the getters compute them on demand.
			int n1 = stream.readInt();
			for (m = 0; m < n1; m++) {
				if ((n = stream.readInt()) > 0) {
					KeyFrame<BoundingBox> keyFrames = new KeyFrame<BoundingBox>(n);
					for (i = 0; i < n; i++) {
						float time = stream.readFloat();
						BoundingBox box = Model.readBox(stream);
						keyFrames.insertOrdered(time, box, i);
					}
				}
			}

			int n2 = stream.readInt();
			for (m = 0; m < n2; m++) {
				if ((n = stream.readInt()) > 0) {
					KeyFrame<BoundingSphere> keyFrames = new KeyFrame<BoundingSphere>(n);
					for (i = 0; i < n; i++) {
						float time = stream.readFloat();
						BoundingSphere sphere = Model.readSphere(stream);
						keyFrames.insertOrdered(time, sphere, i);
					}
				}
			}
			break;

		case 1:
			// bone boxes
			int n3;
			// A zero count leaves the array null rather than empty, which matches what write emits
			// for a null array.
			if ((n3 = stream.readInt()) > 0) {
				skinData.boneBoxes = new BoundingBox[n3];
				for (int k = 0; k < n3; k++) {
					skinData.boneBoxes[k] = Model.readBox(stream);
				}
			}

			// bone spheres
			int n4;
			if ((n4 = stream.readInt()) > 0) {
				skinData.boneSpheres = new BoundingSphere[n4];
				for (int k = 0; k < n4; k++) {
					skinData.boneSpheres[k] = Model.readSphere(stream);
				}
			}
			break;
		}

		return skinData;
	}

	protected final void write(ByteOutputStream stream) throws IOException {
		// A null bone array is written as count 0, which read turns back into null.
		stream.writeByte((byte) 1); // type

		skinVertices.write(stream);

		int n = 0;

		// bounding boxes
		if (boneBoxes != null) {
			n = boneBoxes.length;
		}
		stream.writeInt(n);
		for (int i = 0; i < n; i++) {
			Model.writeBox(stream, boneBoxes[i]);
		}

		// bounding spheres
		n = 0;
		if (boneSpheres != null) {
			n = boneSpheres.length;
		}
		stream.writeInt(n);
		for (int i = 0; i < n; i++) {
			Model.writeSphere(stream, boneSpheres[i]);
		}
	}

	// ===== Cloning

	@Override protected final SkinData clone() {
		// Only the skin vertices are copied. The bone volumes start null in the copy and are
		// recomputed by the getters when first asked for.
		return new SkinData(skinVertices.clone());
	}

	/**
	 * selectedVerts must cover every vertex, and numSelectedVerts must be at least the number of
	 * true entries, or set goes out of bounds. For example, selection {true, false, true} copies
	 * vertices 0 and 2 into slots 0 and 1. The bone arrays are per joint rather than per vertex,
	 * so they are shared by reference.
	 */
	protected final SkinData trim(boolean[] selectedVerts, int numSelectedVerts) {
		SkinData skinData = new SkinData(numSelectedVerts);

		for (int v1 = 0, v2 = 0; v1 < skinVertices.length; ++v1) {
			if (selectedVerts[v1]) {
				SkinVertex skinVert = skinVertices.get(v1);
				skinData.skinVertices.set(v2++, skinVert);
			}
		}

		skinData.boneBoxes = boneBoxes;
		skinData.boneSpheres = boneSpheres;

		return skinData;
	}

	// ===== Misc

	protected final void applySkeletonSort(Skeleton skeleton,
			HashMap<Integer, Integer> oldIDMap) {
		// reassign the IDs of the matrices used to skin each vertex
		byte[] ids = skinVertices.ids;
		byte[] weights = skinVertices.weights;
		// Walks every weight slot of every vertex. Slots with zero weight are skipped because
		// their ID byte is only padding. Every ID used with a nonzero weight must be a key of
		// oldIDMap, since the result is unboxed into an int.
		for (int i = 0; i < ids.length; ++i) {
			int w = weights[i] & 0xFF;
			if (w != 0) {
				int id = ids[i] & 0xFF;
				int idNew = oldIDMap.get(id);
				ids[i] = (byte) idNew;
			}
		}

		// reallocate the array of bone boxes
		int numJoints = skeleton.getBindPose().getNumJoints();

		if (boneBoxes != null) {
			int numMatrices = boneBoxes.length;
			BoundingBox[] sortedBoxes = new BoundingBox[numJoints];
			for (int id = 0; id < numMatrices; ++id) {
				Integer newID = oldIDMap.get(id);
				if (newID != null) {
					sortedBoxes[newID] = boneBoxes[id];
				}
			}
			boneBoxes = sortedBoxes;
		}

		// reallocate the array of bone spheres
		if (boneSpheres != null) {
			int numMatrices = boneSpheres.length;
			BoundingSphere[] sortedSpheres = new BoundingSphere[numJoints];
			for (int id = 0; id < numMatrices; ++id) {
				Integer newID = oldIDMap.get(id);
				if (newID != null) {
					sortedSpheres[newID] = boneSpheres[id];
				}
			}
			boneSpheres = sortedSpheres;
		}
	}

	/**
	 * A negative jointID drops the influence entirely instead of redirecting it. k addresses slot
	 * i of vertex v in the packed arrays of four bytes per vertex.
	 */
	protected final void replaceJointInfluence(int jointIDOld, int jointID) {
		byte[] ids = skinVertices.ids;
		byte[] weights = skinVertices.weights;

		for (int v = 0; v < skinVertices.length; ++v) {
			boolean weld = false;

			for (int i = 0; i < SkinVertices.MAX_NUM_WEIGHTS; ++i) {
				final int k = (v << 2) + i;
				final int id = ids[k] & 0xFF;
				final int w = weights[k] & 0xFF;

				if (id == jointIDOld && w != 0) {
					if (jointID < 0) {
						ids[k] = 0;
						weights[k] = 0;
					} else {
						ids[k] = (byte) jointID;
					}
					weld = true;
				}
			}

			// Redirecting can leave duplicate IDs. For example, IDs {3,5} with weights {0.5,0.5},
			// after replacing 3 with 5, become {5,5}; weld merges them into one influence of
			// weight 1 and renormalizes and requantizes the result.
			if (weld) {
				SkinVertex skinVert = skinVertices.get(v);
				skinVert.weld();
				skinVertices.set(v, skinVert);
			}
		}
	}

	// ===== Bounding handling

	protected final BoundingBox[] getBoneBoxes(Skeleton bind, GeometryData srcMesh) {
		// Type 1 asks for boxes only, so an existing sphere array is left alone.
		if (boneBoxes == null) {
			precomputeBoundingVolumes(1, bind, srcMesh);
		}
		return boneBoxes;
	}

	protected final BoundingSphere[] getBoneSpheres(Skeleton bind, GeometryData srcMesh) {
		if (boneSpheres == null) {
			precomputeBoundingVolumes(2, bind, srcMesh);
		}
		return boneSpheres;
	}

	/**
	 * Precompute bone-specific bounding volumes for this Skin. The resulting
	 * bounding volumes are stored in the Skin.
	 * @param type -Which bounding volumes to compute (1: boxes, 2: spheres).
	 * @param bind -Skeleton with which the Skin was bound.
	 * @param srcMesh -Original geometry of the unskinned mesh.
	 */
	public final void precomputeBoundingVolumes(int type, Skeleton bind, GeometryData srcMesh) {
		VertexData srcVerts = srcMesh.getVertices();
		// Without skinning in the source the method returns early, so the getters then return
		// null.
		if (!srcVerts.hasSkinning()) {
			return;
		}

		int numJoints = bind.getBindPose().getNumJoints();
		// type is a bit mask, so 3 computes both kinds. An array is rebuilt only when it is
		// missing or its length differs from the current joint count.
		boolean useBoneBoxes = (type & 1) != 0;
		boolean useBoneSpheres = (type & 2) != 0;

		if (useBoneBoxes) {
			useBoneBoxes &= boneBoxes == null || boneBoxes.length != numJoints;
		}

		if (useBoneSpheres) {
			useBoneSpheres &= boneSpheres == null || boneSpheres.length != numJoints;
		}

		if (!useBoneBoxes && !useBoneSpheres) {
			return;
		}

		// The results go into fresh arrays and are assigned only after the loop, because
		// BoundingVolumes receives this skin while the loop runs.
		BoundingBox[] newBoxes = null;
		if (useBoneBoxes) {
			newBoxes = new BoundingBox[numJoints];
		}

		BoundingSphere[] newSpheres = null;
		if (useBoneSpheres) {
			newSpheres = new BoundingSphere[numJoints];
		}

		for (int i = 0; i < numJoints; i++) {
			if (useBoneBoxes) {
				newBoxes[i] = BoundingVolumes.getSkinBox(srcVerts, this, i);
			}
			if (useBoneSpheres) {
				newSpheres[i] = BoundingVolumes.getSkinSphere(srcVerts, this, i);
			}
		}

		if (useBoneBoxes) {
			boneBoxes = newBoxes;
		}
		if (useBoneSpheres) {
			boneSpheres = newSpheres;
		}
	}

	// ===== Quantizing and welding

	public final void reduce(int maxNumWeights) {
		// SkinVertex.reduce returns true only when it changed the vertex, so unchanged vertices
		// are not repacked.
		for (int v = 0; v < skinVertices.length; v++) {
			SkinVertex skinVert = skinVertices.get(v);
			if (skinVert.reduce(maxNumWeights)) {
				skinVertices.set(v, skinVert);
			}
		}
	}

	public final void reduce(float tolerance) {
		for (int v = 0; v < skinVertices.length; v++) {
			SkinVertex skinVert = skinVertices.get(v);
			if (skinVert.reduce(tolerance)) {
				skinVertices.set(v, skinVert);
			}
		}
	}

	// ===== Deforming

	protected final void skinVerticesCpu(VertexData srcVerts, VertexData dstVerts,
			Mat4x4[] matrices, boolean skinNormals, boolean skinTangents) {
		// Every scratch vector allocated here is released by the matching free calls at the end of
		// the method.
		Vec3 temp = MemoryAllocator.allocVec3();

		Vec3 newPos, newNorm, newTan;
		newPos = MemoryAllocator.allocVec3();
		newNorm = MemoryAllocator.allocVec3();
		newTan = MemoryAllocator.allocVec3();

		Vec3 bindPos, bindNorm, bindTan;
		bindPos = MemoryAllocator.allocVec3();
		bindNorm = MemoryAllocator.allocVec3();
		bindTan = MemoryAllocator.allocVec3();

		SkinVertices skinVerts = this.skinVertices;
		Vec3Array srcBindPos = srcVerts.getBindPosePos();
		Vec3Array srcBindNorms = srcVerts.getBindPoseNrm();
		Vec3Array srcBindTans = srcVerts.getBindPoseTan();

		// Normals and tangents are blended only when asked for and when both the bind-pose array
		// and the source attribute exist. Each of the three loops below writes only the attributes
		// it blends.
		boolean doNorms = skinNormals && srcBindNorms != null && srcVerts.normals != null;
		boolean doTans = skinTangents && srcBindTans != null && srcVerts.tangents != null;

		if (doNorms && doTans) {
			for (int v = 0; v < skinVerts.length; v++) {
				float w;
				srcBindPos.get(v, bindPos);
				srcBindNorms.get(v, bindNorm);
				srcBindTans.get(v, bindTan);

				int numWeights = skinVerts.getNumWeights(v);

				// A single influence uses its matrix directly and skips the accumulation. A vertex
				// with no nonzero weight takes the other branch and ends at the zero vector.
				if (numWeights == 1) {
					final int matrixID = skinVerts.getMatrixID(v, 0);
					Mat4x4 matrix = matrices[matrixID];
					matrix.multiply(newPos, bindPos);
					matrix.transform(newNorm, bindNorm);
					matrix.transform(newTan, bindTan);
				} else {
					newPos.setZero();
					newNorm.setZero();
					newTan.setZero();

					for (int i = 0; i < numWeights; i++) {
						// The weight is the stored byte divided by 255, so for example a byte of
						// 128 gives about 0.502. Since weights are quantized to sum to 255, the
						// blended sum uses a total weight of 1.
						w = skinVerts.getWeight(v, i);

						final int matrixID = skinVerts.getMatrixID(v, i);
						Mat4x4 matrix = matrices[matrixID];
						matrix.multiply(temp, bindPos);
						temp.multiply(w);
						newPos.add(temp);

						matrix.transform(temp, bindNorm);
						temp.multiply(w);
						newNorm.add(temp);

						matrix.transform(temp, bindTan);
						temp.multiply(w);
						newTan.add(temp);
					}
				}

				dstVerts.positions.set(v, newPos);
				dstVerts.normals.set(v, newNorm);
				dstVerts.tangents.set(v, newTan);
			}
		} else if (doNorms) {
			// Same blend as the loop above, but tangents are left untouched in dstVerts.
			for (int v = 0; v < skinVerts.length; v++) {
				float w;
				srcBindPos.get(v, bindPos);
				srcBindNorms.get(v, bindNorm);

				int numWeights = skinVerts.getNumWeights(v);

				if (numWeights == 1) {
					final int matrixID = skinVerts.getMatrixID(v, 0);
					Mat4x4 matrix = matrices[matrixID];
					matrix.multiply(newPos, bindPos);
					matrix.transform(newNorm, bindNorm);
				} else {
					newPos.setZero();
					newNorm.setZero();

					for (int i = 0; i < numWeights; i++) {
						w = skinVerts.getWeight(v, i);

						final int matrixID = skinVerts.getMatrixID(v, i);
						Mat4x4 matrix = matrices[matrixID];
						matrix.multiply(temp, bindPos);
						temp.multiply(w);
						newPos.add(temp);

						matrix.transform(temp, bindNorm);
						temp.multiply(w);
						newNorm.add(temp);
					}
				}

				dstVerts.positions.set(v, newPos);
				dstVerts.normals.set(v, newNorm);
			}
		} else {
			// Positions only: the destination normals and tangents are not written.
			for (int v = 0; v < skinVerts.length; v++) {
				float w;
				srcBindPos.get(v, bindPos);

				int numWeights = skinVerts.getNumWeights(v);

				if (numWeights == 1) {
					final int matrixID = skinVerts.getMatrixID(v, 0);
					Mat4x4 matrix = matrices[matrixID];
					matrix.multiply(newPos, bindPos);
				} else {
					newPos.setZero();

					for (int i = 0; i < numWeights; i++) {
						w = skinVerts.getWeight(v, i);

						final int matrixID = skinVerts.getMatrixID(v, i);
						Mat4x4 matrix = matrices[matrixID];
						matrix.multiply(temp, bindPos);
						temp.multiply(w);
						newPos.add(temp);
					}
				}

				dstVerts.positions.set(v, newPos);
			}
		}

		MemoryAllocator.free(temp);

		MemoryAllocator.free(newPos);
		MemoryAllocator.free(newNorm);
		MemoryAllocator.free(newTan);

		MemoryAllocator.free(bindPos);
		MemoryAllocator.free(bindNorm);
		MemoryAllocator.free(bindTan);
	}

}

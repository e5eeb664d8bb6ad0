/*
 * Splits a skinned mesh's faces into partitions that each use at most 32 bone matrices. Faces are
 * chosen greedily: take the first remaining face whose new matrices still fit, adopt those
 * matrices, then sweep in every remaining face whose matrices are all already known. When no face
 * fits, the partition is closed and a new one starts. Each finished partition gets its own faces,
 * vertex weights remapped to local matrix indices, and a table from local index back to the skin's
 * matrix ids.
 */
package app.render;

import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;

import daldador.math.MathFunc;
import daldador.model.Face;
import daldador.model.Faces;
import daldador.model.SkinVertices;
import daldador.util.FastVector;

final class SkinPartitioner
{
	static FastVector<Partition> partitionSkin(Partition skin) {
		// Extract all remaining faces
		FacePool facePool = new FacePool(skin.vertices);
		Faces faces = skin.faces;
		for(int i = 0; i < faces.getNumFaces(); ++i) {
			Face face = faces.get(i, new Face());
			facePool.remainingFaces.add(face);
		}

		// The partition building
		FastVector<PartitionBuilder> builders = new FastVector<PartitionBuilder>();

		// Extract all partitions from skin faces
		while(facePool.hasRemainingFaces()) {
			PartitionBuilder builder = new PartitionBuilder();
			byte maxBonesPerPartition = 32;

			// A face references at most 12 distinct matrices (3 vertices × 4 weights), so an empty
			// builder always accepts one, and every pass of the outer loop removes at least one
			// face.
			while(builder.matrixIds.size() <= maxBonesPerPartition && facePool.hasRemainingFaces()) {
				HashSet<Integer> addedBoneIndices = takeFaceWithUnknowMatrices(facePool, builder, maxBonesPerPartition);
				if(addedBoneIndices == null) {
					break;
				}
				builder.addMatrices(addedBoneIndices);
				// The face picked just above is not removed there; after `addMatrices` all of its
				// matrices are known, so this sweep moves it, along with any other fully covered
				// face.
				takeFacesWithKnownMatrices(facePool, builder);
			}

			builders.add(builder);
		}

		// Build sub-skins from partitions
		FastVector<Partition> partitions = new FastVector<Partition>();
		for(int i = 0; i < builders.size(); ++i) {
			// Compute used matrices
			PartitionBuilder partition = builders.get(i);
			int[] usedMatrices = MathFunc.indiceSetToArray(partition.matrixIds);
			int[] usedMatrixIds = new int[usedMatrices.length]; // The partition matrices (translated from skin matrices)
			HashMap<Integer, Integer> invMatrixIds = new HashMap<Integer, Integer>(); // Map a skin matrix index to a partition index
			for(int j = 0; j < usedMatrices.length; ++j) {
				invMatrixIds.put(usedMatrices[j], j);
				usedMatrixIds[j] = skin.matrixIds[usedMatrices[j]];
			}

			// Create the faces and vertices
			Faces partitionFaces = new Faces(partition.faces.size());
			// Sized to the whole skin, so face indices stay valid without renumbering; only the
			// vertices used by this partition's faces are written.
			SkinVertices partitionVertices = new SkinVertices(skin.vertices.length);
			for(int j = 0; j < partitionFaces.getNumFaces(); ++j) {
				// Add the face
				Face face = partition.faces.get(j);
				partitionFaces.set(j, face);

				// Add face vertices
				for(int u = 0; u < 3; ++u) {
					int indice = face.getIndice(u);
					for(int k = 0; k < 4; ++k) {
						float weight = skin.vertices.getWeight(indice, k);
						// Example: if the used matrices are {3, 7, 12}, a weight on skin matrix 7
						// gets local bone 1, and `usedMatrixIds[1]` holds `skin.matrixIds[7]`. A
						// zero weight keeps bone 0.
						int boneId = 0;
						if(weight != 0.0f) {
							Integer id = invMatrixIds.get(skin.vertices.getMatrixID(indice, k));
							if(id != null)
								boneId = id;
						}

						partitionVertices.set(indice, k, boneId, weight);
					}
				}
			}

			partitions.add(new Partition(partitionFaces, partitionVertices, usedMatrixIds));
		}

		return partitions;
	}

	/**
	 * Returns the matrices new to the partition for the first face that fits in the remaining
	 * room, or null when none does. It does not remove that face from the pool.
	 */
	private static HashSet<Integer> takeFaceWithUnknowMatrices(FacePool pool, PartitionBuilder partition, byte maxBonesPerPartition)
	{
		for(Face face : pool.remainingFaces) {
			HashSet<Integer> boneIndices = new HashSet<Integer>();

			// Add unknow bone matrix used to know if the face can be added
			for(int i = 0; i < 3; ++i) {
				int indice = face.getIndice(i);
				for(int j = 0; j < 4; ++j) {
					if(pool.skinVertices.getWeight(indice, j) != 0.0f) {
						partition.addMatrixIfNew(boneIndices, pool.skinVertices.getMatrixID(indice, j));
					}
				}
			}

			if(boneIndices.size() <= maxBonesPerPartition - partition.matrixIds.size()) {
				return boneIndices;
			}
		}
		return null;
	}

	private static int takeFacesWithKnownMatrices(FacePool pool, PartitionBuilder partition)
	{
		int addedFaces = 0;

		// Extract all faces with known matrixId in current partition
		for(int i = pool.remainingFaces.size() - 1; i >= 0; --i) {
			Face face = pool.remainingFaces.get(i);
			HashSet<Integer> boneIndices = new HashSet<Integer>();

			// Add unknow bone matrix used to know if the face can be added
			for(int j = 0; j < 3; ++j) {
				int indice = face.getIndice(j);
				for(int k = 0; k < 4; ++k) {
					if(pool.skinVertices.getWeight(indice, k) != 0.0f) {
						partition.addMatrixIfNew(boneIndices, pool.skinVertices.getMatrixID(indice, k));
					}
				}
			}

			// Add face in partition if all matrix used are known
			if(boneIndices.isEmpty()) {
				partition.faces.add(face);
				pool.remainingFaces.remove(i);
				addedFaces++;
			}
		}

		return addedFaces;
	}

	final static class Partition
	{
		public final Faces faces;
		public final SkinVertices vertices;
		public final int[] matrixIds; // Translatte vertex matrix indice to skin matrix indice

		public Partition(Faces faces, SkinVertices vertices, int[] matrixIds) {
			this.faces = faces;
			this.vertices = vertices;
			this.matrixIds = matrixIds;
		}
	}

	final static class FacePool
	{
		public final SkinVertices skinVertices;
		public final FastVector<Face> remainingFaces = new FastVector<Face>();

		public FacePool(SkinVertices vertices) {
			this.skinVertices = vertices;
		}

		public final boolean hasRemainingFaces() {
			return !remainingFaces.isEmpty();
		}
	}

	final static class PartitionBuilder
	{
		public final FastVector<Face> faces = new FastVector<Face>();
		public final TreeSet<Integer> matrixIds = new TreeSet<Integer>();

		private PartitionBuilder() {
		}

		/**
		 * Collects into `boneIndices` only the matrix ids this partition does not have yet, so the
		 * set's size is the extra room a face would need.
		 */
		public final void addMatrixIfNew(HashSet<Integer> boneIndices, int matrixId) {
			if(!matrixIds.contains(matrixId)) {
				boneIndices.add(matrixId);
			}
		}

		public final void addMatrices(Iterable<Integer> matrices) {
			for(Integer matrixId : matrices) {
				matrixIds.add(matrixId);
			}
		}
	}
}

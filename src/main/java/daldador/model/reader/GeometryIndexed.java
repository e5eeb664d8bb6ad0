package daldador.model.reader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import daldador.engine.BonzaiEngine;
import daldador.io.log.Log;
import daldador.math.MathFunc;
import daldador.math.Plane;
import daldador.math.Vec2;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.FaceData;
import daldador.model.Faces;
import daldador.model.GeometryData;
import daldador.model.Mesh;
import daldador.model.MorphTargets;
import daldador.model.SkinData;
import daldador.model.VertexData;
import daldador.util.FastVector;

public final class GeometryIndexed
{
	/**
	 * Lighting mode
	 */
	protected final LightingMode lighting;

	/**
	 * Vertex attributes mapping mode
	 */
	protected final boolean remapAttribIndex;
	protected final boolean remapAttribIndexForNormals;
	protected final boolean removeDegeneratedTriangles;

	protected final FaceMaterials facesByMaterials;

	/**
	 * Temporary mapper to remap vertex attributes
	 */
	protected VertexAttribMapper vertexAttribMapper;



	public GeometryIndexed(LightingMode lighting, boolean remapAttribIndex)
	{
		// The same remapping choice applies to normal grouping.
		this(lighting, remapAttribIndex, remapAttribIndex);
	}

	public GeometryIndexed(LightingMode lighting, boolean remapAttribIndex, boolean remapAttribIndexForNormals)
	{
		// Callers must resolve Default to a concrete mode before building geometry.
		if(lighting == LightingMode.Default) throw new IllegalArgumentException();

		final boolean isFastLoading = BonzaiEngine.get().fastLoading;

		this.lighting = lighting;
		// Fast loading turns off attribute remapping and degenerate triangle removal.
		this.remapAttribIndex = remapAttribIndex && !isFastLoading;
		this.remapAttribIndexForNormals = remapAttribIndexForNormals && !isFastLoading;
		this.removeDegeneratedTriangles = BonzaiEngine.get().isModelReaderRemoveDegeneratedTriangles() && !isFastLoading;

		this.facesByMaterials = new FaceMaterials();
		this.vertexAttribMapper = null;
	}



	/**
	 * Set limit angle for face normals averaging
	 *
	 * @param smoothAngle Limit angle
	 */
	public final void setSmoothAngle(float smoothAngle)
	{
		// Only batches already set are affected, so call this after setFaces. Before that, batches
		// is null and iterating throws.
		for(FaceBatch batch : this.facesByMaterials.batches)
		{
			batch.smoothAngle = smoothAngle;
		}
	}

	/**
	 * Set a faces storage previously filled
	 *
	 * @param storage FaceStorage instance
	 */
	public final void setFaces(FaceStorage storage)
	{
		// Each setFaces call replaces the previous batches.
		storage.store(this);
	}

	/**
	 * Set a faces storage previously filled
	 *
	 * @param storage FaceDescription instance
	 */
	public final void setFaces(FaceDescription storage)
	{
		storage.store(this);
	}

	/**
	 * Set generic faces batches (each face is triangular)
	 *
	 * @param indexIds Faces indices to position arrays
	 * @param indexTc Faces indices to tex coord arrays
	 * @param indexNm Faces indices to normal arrays (or null)
	 * @param smoothGroups Smooth groups by face (or null)
	 * @param faceIds Face indices by material identifier
	 */
	public final void setFaces(int[] indexIds,
		int[] indexTc,
		int[] indexNm,
		long[] smoothGroups,
		HashMap<Integer, int[]> faceIds
		)
	{
		final FaceBatch[] flatBatches = new FaceBatch[faceIds.size()];
		int batchIdx = 0;
		for(Map.Entry<Integer, int[]> m : faceIds.entrySet())
		{
			final int matId = m.getKey();
			final int[] batchFaceIds = m.getValue();

			flatBatches[batchIdx++] = new FaceBatch(
				indexIds,
				indexTc,
				indexNm,
				smoothGroups,
				matId,
				batchFaceIds
				);
		}
		facesByMaterials.setBatches(flatBatches);
	}

	/**
	 * Set faces
	 *
	 * @param indexIds Faces indices to 'position indexed' arrays
	 * @param indexTc Faces indices to tex coord arrays (or null)
	 * @param indexNm Faces indices to normal arrays (or null)
	 * @param indexSkin Faces indices to skin arrays (or null)
	 * @param faceIsSmooth Put every face in the default smooth group
	 * @param matId Material group identifier
	 */
	public final void setFaces(int[] indexIds,
		int[] indexTc,
		int[] indexNm,
		int[] indexSkin,
		boolean faceIsSmooth,
		int matId
		)
	{
		facesByMaterials.setBatch(new FaceBatch(indexIds, indexTc, indexNm, indexSkin, faceIsSmooth, matId));
	}

	/**
	 * Set faces
	 *
	 * @param indexIds Faces indices to 'position indexed' arrays
	 * @param indexTc Faces indices to tex coord arrays
	 * @param indexNm Faces indices to normal arrays (or null)
	 * @param indexSkin Faces indices to skin arrays
	 * @param smoothGroups Smooth groups by face
	 * @param matId Material group identifier
	 */
	public final void setFaces(int[] indexIds,
		int[] indexTc,
		int[] indexNm,
		int[] indexSkin,
		long[] smoothGroups,
		int matId
		)
	{
		facesByMaterials.setBatch(new FaceBatch(indexIds, indexTc, indexNm, indexSkin, smoothGroups, matId));
	}


	/**
	 * Emit geometry from input VertexData and set as new geometry data in output Mesh.
	 * <p>
	 * VertexData attributes may be remapped.
	 * </p>
	 * <p>
	 * VertexData inputs are intended for single use, and thus, may be modified or destroyed.
	 * </p>
	 * <p>
	 * WARNING: This method also releases inputs.
	 * </p>
	 *
	 * @param outputMesh Output generated geometry
	 * @param vertex VertexData (reader/lightbaked)
	 */
	public final void fillGeometry(Mesh outputMesh, VertexData vertex)
	{
		fillGeometry(outputMesh, vertex, true);
	}

	/**
	 * Emit geometry from input VertexData and set as new geometry data in output Mesh.
	 * <p>
	 * VertexData attributes may be remapped.
	 * </p>
	 * <p>
	 * VertexData inputs are intended for single use, and thus, may be modified or destroyed.
	 * </p>
	 * <p>
	 * WARNING: If release is true, this method also releases inputs.
	 * </p>
	 *
	 * @param outputMesh Output generated geometry
	 * @param vertex VertexData (reader/lightbaked)
	 * @param release If true, release source data to free up RAM
	 */
	public final void fillGeometry(Mesh outputMesh, VertexData vertex, boolean release)
	{
		// Nothing is emitted without positions or without faces; the output mesh is left
		// unchanged.
		if(vertex == null || vertex.positions == null) return;
		if(this.facesByMaterials.batches == null || this.facesByMaterials.batches.length <= 0) return;

		// The remapped flag stays set after the first remapAttributes call. Later calls, such as
		// the morph target passes from fillTargets, skip remapping and reuse the face indices and
		// vertex tables already built. This keeps their output vertex order identical to the base
		// mesh.
		final boolean needIndexRemap = !this.facesByMaterials.remapped;
		if(needIndexRemap)
		{
			this.vertexAttribMapper = (this.remapAttribIndex) ? new VertexAttribMapper(vertex) : null;
		}

		// Normals are computed before attributes are remapped, so face normals read the original
		// position indices. With remapAttribIndexForNormals, corners are grouped by remapped
		// position. Corners whose positions have equal coordinates but different indices are then
		// smoothed together.
		final boolean hasComputedNormals = this.facesByMaterials.computeNormals(
			this.lighting, vertex, (this.remapAttribIndexForNormals) ? this.vertexAttribMapper : null, release
			);

		if(needIndexRemap)
		{
			// When normals are computed, index them so identical normals are re-used
			if(hasComputedNormals && this.vertexAttribMapper != null)
			{
				// The mapper was built while vertex.normals was still null, so its normal indexer
				// is null. Rebuilding it now lets identical computed normals merge into one index.
				this.vertexAttribMapper.buildNormalIndex(vertex);
			}
			this.facesByMaterials.remapAttributes(this.vertexAttribMapper, this.removeDegeneratedTriangles);
		}
		// On release the mapper is dropped. Otherwise it is kept for later passes over other
		// vertex data with the same layout.
		if(release) this.vertexAttribMapper = null;


		FastVector<GeometryData> build = this.facesByMaterials.buildGeometries(vertex, release);
		outputMesh.geometries.addAll(build);


		// Free up all references
		if(release) this.facesByMaterials.clear();
	}

	/**
	 * Add morph targets to the base mesh geometries
	 *
	 * @param baseMesh Base geometry (reader/lightbaked)
	 * @param morphMeshInputs Morph target input geometries from model file (reader/lightbaked)
	 */
	public final void fillTargets(Mesh baseMesh, HashMap<String, VertexData> morphMeshInputs)
	{
		for(int g = 0; g < baseMesh.geometries.size(); g++)
		{
			// Any existing morph targets on the base geometries are replaced.
			baseMesh.geometries.get(g).getVertices().morphTargets = new MorphTargets();
		}

		for(Map.Entry<String, VertexData> morphEntry : morphMeshInputs.entrySet())
		{
			// Morph mesh geometries is built to keep vertex indices matching base mesh.
			final Mesh morphMesh = new Mesh();
			// Release is false so the batches, vertex tables and cached corner map survive for the
			// next target. The base mesh must also have been filled with release set to false.
			// Otherwise the batches are cleared, fillGeometry returns early and the morph mesh
			// holds no geometry at index m.
			fillGeometry(morphMesh, morphEntry.getValue(), false);

			// Create morph target vertex data and add it to the base mesh vertex data.
			final String morphLabel = morphEntry.getKey();
			for(int m = 0; m < baseMesh.geometries.size(); m++)
			{
				GeometryData baseGeometry = baseMesh.geometries.get(m);
				GeometryData morphGeometry = morphMesh.geometries.get(m);
				VertexData baseVert = baseGeometry.getVertices();
				VertexData morphVert = morphGeometry.getVertices();
				// Tex coords are dropped; the target keeps only position and normal deltas from
				// the base.
				morphVert.texCoords = null;
				morphVert.subtract(baseVert);
				baseVert.morphTargets.addTarget(morphLabel, morphVert);
			}
		}
	}


	/**
	 * This method can be useful when dealing with models that use a mixed convention of vertex winding.
	 * Normals may be flipped the wrong way when using the default counter-clockwise ordering.
	 * This method flips each vertex normal facing away from any triangle using it.
	 *
	 * @param mesh Generated geometry
	 */
	public final static void fixNormalOrientation(Mesh mesh)
	{
		final int[] triangle = new int[3];

		final Vec3 a = new Vec3();
		final Vec3 b = new Vec3();
		final Vec3 c = new Vec3();

		// edge1 and edge2 alias b and c, so after the subtractions b and c no longer hold
		// positions.
		final Vec3 edge1 = b;
		final Vec3 edge2 = c;
		final Vec3 normal = new Vec3();
		final Vec3 n2 = new Vec3();

		for(int g = 0; g < mesh.geometries.size(); g++)
		{
			final GeometryData geometry = mesh.geometries.get(g);
			final Faces faces = geometry.getFaceData().faces;
			final VertexData vertex = geometry.getVertices();
			final boolean[] compiledNormals = new boolean[vertex.normals.length];

			for(int t = 0; t < faces.numFaces; t++)
			{
				faces.get(t, triangle);
				vertex.positions.get(triangle[0], a);
				vertex.positions.get(triangle[1], b);
				vertex.positions.get(triangle[2], c);

				edge1.subtract(a, b);
				edge2.subtract(a, c);
				normal.cross(edge1, edge2);
				normal.normalize();

				for(int v = 0; v < 3; v++)
				{
					// Normals are looked up by position index, so this assumes the normals array
					// runs parallel to positions.
					final int nidx = triangle[v];
					vertex.normals.get(nidx, n2);
					final float dot = n2.dot(normal);
					// One opposing face is enough to flip a normal, even if the other faces using
					// it agree. It is flipped at most once.
					compiledNormals[nidx] |= (dot < 0f);
				}
			}

			for(int n = 0; n < compiledNormals.length; n++)
			{
				if(compiledNormals[n])
				{
					vertex.normals.get(n, n2);
					n2.multiply(-1.0f);
					vertex.normals.set(n, n2);
				}
			}
		}
	}



	/**
	 * Description for storage of 'face like' data arrays and interleaved indices with a material identifier.
	 * <p>
	 * Face vertex arrays must have same length.
	 * </p>
	 * <p>
	 * This type is designed for written, then read by GeometryIndexed.
	 * </p>
	 */
	public static final class FaceDescription extends SmoothGroupHelper
	{
		protected final int numFaces;

		protected final int[] positions;
		protected final int[] texCoords;
		protected final long[] smoothGroups;

		protected final HashMap<Integer, FastVector<Integer>> facesByMaterials;

		protected boolean skinned;


		public FaceDescription(int faces)
		{
			this.numFaces = faces;
			this.positions = new int[faces * 3];
			// Tex coord indices not written by setFaceTexCoords stay 0.
			this.texCoords = new int[faces * 3];
			this.smoothGroups = new long[faces];
			this.facesByMaterials = new HashMap<Integer, FastVector<Integer>>();
		}


		/**
		 * Write face data
		 *
		 * @param faceIndex Face index
		 * @param indexVertex0 Position index of the first corner
		 * @param indexVertex1 Position index of the second corner
		 * @param indexVertex2 Position index of the third corner
		 * @param smoothGroup Smooth group bit set
		 * @param matId Material identifier
		 */
		public final void setFace(int faceIndex,
			int indexVertex0,
			int indexVertex1,
			int indexVertex2,
			long smoothGroup,
			int matId
			)
		{
			// Copy vertex indices
			int faceOffset = faceIndex * 3;
			this.positions[faceOffset] = indexVertex0;
			this.positions[faceOffset + 1] = indexVertex1;
			this.positions[faceOffset + 2] = indexVertex2;
			this.smoothGroups[faceIndex] = smoothGroup;

			FastVector<Integer> matFaces = this.facesByMaterials.get(matId);
			// The capacity guess splits the face count over the materials seen so far. For
			// example, 1200 faces with a third material gives 400.
			if(matFaces == null) this.facesByMaterials.put(matId, matFaces = new FastVector<Integer>(this.numFaces / (this.facesByMaterials.size() + 1)));
			// Calling setFace twice for the same face index lists it twice for its material.
			matFaces.add(faceIndex);
		}

		/**
		 * Write face tex coords
		 *
		 * @param faceIndex Face index
		 * @param indexTc0 Tex coord index of the first corner
		 * @param indexTc1 Tex coord index of the second corner
		 * @param indexTc2 Tex coord index of the third corner
		 */
		public final void setFaceTexCoords(int faceIndex, int indexTc0, int indexTc1, int indexTc2)
		{
			// Copy texture coordinates indices
			int texOffset = faceIndex * 3;
			this.texCoords[texOffset] = indexTc0;
			this.texCoords[texOffset + 1] = indexTc1;
			this.texCoords[texOffset + 2] = indexTc2;
		}

		/**
		 * Set whether faces are skinned
		 *
		 * @param skinned True if faces are skinned
		 */
		public final void setSkinned(boolean skinned)
		{
			this.skinned = skinned;
		}

		/**
		 * Normalize then feed GeometryIndexed to generate actual faces and vertex data
		 *
		 * @param geometry Target GeometryIndexed
		 */
		protected final void store(GeometryIndexed geometry)
		{
			verifySmoothGroups();
			final FaceBatch[] flatBatches = new FaceBatch[this.facesByMaterials.size()];
			int batchIdx = 0;
			for(Map.Entry<Integer, FastVector<Integer>> m : this.facesByMaterials.entrySet())
			{
				final int matId = m.getKey();
				final FastVector<Integer> batchFaceIds = m.getValue();

				flatBatches[batchIdx++] = new FaceBatch(
					this.positions,
					this.texCoords,
					(this.skinned) ? this.positions : null, // Skin IDs are not stored, position indices are used as skin IDs
					this.smoothGroups,
					matId,
					batchFaceIds
					);
			}
			geometry.facesByMaterials.setBatches(flatBatches);
		}
	}

	/**
	 * Description for storage of interleaved indices with a material identifier.
	 * <p>
	 * This type is designed for written, then read by GeometryIndexed.
	 * </p>
	 */
	public static final class FaceIndexed
	{
		public final static int NO_SMOOTH_GROUP = 0;
		public final static int DEFAULT_SMOOTH_GROUP = 1;



		// Indices of 3 corners, 4 attributes each, may be stored at an offset in a shared array.

		protected final int[] verticesIndexed;
		protected final int verticesIndexedOffset;

		protected long smoothGroups;



		protected FaceIndexed(int[] verticesIndexed, int verticesIndexedOffset, long smoothGroup)
		{
			this.verticesIndexed = verticesIndexed;
			this.verticesIndexedOffset = verticesIndexedOffset;
			this.smoothGroups = smoothGroup;
		}

		/**
		 * Public constructor
		 */
		public FaceIndexed(boolean defaultSmoothGroup)
		{
			// Room for 3 corners with 4 attributes each, starting at offset 0.
			this(new int[12], 0, 0);
			this.smoothGroups = (defaultSmoothGroup) ? DEFAULT_SMOOTH_GROUP : NO_SMOOTH_GROUP;
		}



		/**
		 * Set smooth groups
		 *
		 * @param smoothGroups Smooth group bit set
		 */
		public final void setSmoothGroups(long smoothGroups)
		{
			this.smoothGroups = smoothGroups;
		}



		/**
		 * Get vertex position index for a corner
		 *
		 * @param cornerIdx Corner index (0, 1, 2)
		 * @return Position index entry
		 */
		public final int getPositionID(int cornerIdx)
		{
			return getVertexAttrib(cornerIdx, VertexIndexed.ATTRIB_V);
		}

		public final int getTexCoordID(int cornerIdx)
		{
			return getVertexAttrib(cornerIdx, VertexIndexed.ATTRIB_T);
		}

		public final int getNormalID(int cornerIdx)
		{
			return getVertexAttrib(cornerIdx, VertexIndexed.ATTRIB_N);
		}

		public final int getSkinnedID(int cornerIdx)
		{
			return getVertexAttrib(cornerIdx, VertexIndexed.ATTRIB_S);
		}

		public final void setPositionID(int cornerIdx, int id)
		{
			setVertexAttrib(cornerIdx, VertexIndexed.ATTRIB_V, id);
		}

		public final void setTexCoordID(int cornerIdx, int id)
		{
			setVertexAttrib(cornerIdx, VertexIndexed.ATTRIB_T, id);
		}

		public final void setNormalID(int cornerIdx, int id)
		{
			setVertexAttrib(cornerIdx, VertexIndexed.ATTRIB_N, id);
		}

		public final void setSkinnedID(int cornerIdx, int id)
		{
			setVertexAttrib(cornerIdx, VertexIndexed.ATTRIB_S, id);
		}

		protected final int getVertexAttrib(int cornerIdx, int attribIdx)
		{
			// Corner c, attribute a lives at offset + c*4 + a. For example, corner 2's normal is
			// at offset + 10.
			final int idx = this.verticesIndexedOffset + (cornerIdx << 2) + attribIdx;
			return this.verticesIndexed[idx];
		}

		protected final void setVertexAttrib(int cornerIdx, int attribIdx, int value)
		{
			final int idx = this.verticesIndexedOffset + (cornerIdx << 2) + attribIdx;
			this.verticesIndexed[idx] = value;
		}

		public final void setVertex(int cornerIdx, VertexIndexed vertexIndex)
		{
			final int offset = this.verticesIndexedOffset + (cornerIdx << 2);
			this.verticesIndexed[offset] = vertexIndex.positionID;
			this.verticesIndexed[offset + 1] = vertexIndex.texCoordID;
			this.verticesIndexed[offset + 2] = vertexIndex.normalID;
			this.verticesIndexed[offset + 3] = vertexIndex.skinID;
		}

		protected final void getVertex(int cornerIdx, VertexIndexed vertexIndex)
		{
			final int offset = this.verticesIndexedOffset + (cornerIdx << 2);
			vertexIndex.set(
				this.verticesIndexed[offset],
				this.verticesIndexed[offset + 1],
				this.verticesIndexed[offset + 2],
				this.verticesIndexed[offset + 3]
				);
		}
	}



	/**
	 * Description for storage of 'face like' data with arrays and interleaved indices
	 */
	public static final class FaceStorage extends SmoothGroupHelper
	{
		protected final HashMap<Integer, FastVector<FaceIndexed>> facesByMaterials;
		protected final HashMap<Integer, Float> smoothAngleByMaterials;



		public FaceStorage()
		{
			this.facesByMaterials = new HashMap<Integer, FastVector<FaceIndexed>>();
			this.smoothAngleByMaterials = new HashMap<Integer, Float>();
		}



		/**
		 * Create or pick an existing face storage
		 *
		 * @param matId A unique identifier for faces to belong to
		 * @return Faces storage instance. Add FaceIndexed entries to it.
		 */
		public final FastVector<FaceIndexed> getStorage(int matId)
		{
			return getStorage(matId, 50);
		}

		/**
		 * Create or pick an existing face storage
		 *
		 * @param matId A unique identifier for faces to belong to
		 * @param growEstimate Number of elements to be able to store without grow (may still be full)
		 * @return Faces storage instance. Add FaceIndexed entries to it.
		 */
		public final FastVector<FaceIndexed> getStorage(int matId, int growEstimate)
		{
			FastVector<FaceIndexed> matFaces = this.facesByMaterials.get(matId);
			if(matFaces == null)
			{
				matFaces = new FastVector<FaceIndexed>(growEstimate);
				this.facesByMaterials.put(matId, matFaces);
			}
			return matFaces;
		}

		/**
		 * Normalize then feed GeometryIndexed to generate actual faces and vertex data
		 *
		 * @param geometry Target GeometryIndexed
		 */
		protected final void store(GeometryIndexed geometry)
		{
			verifySmoothGroups();

			// Purge empty materials
			final Iterator<Map.Entry<Integer, FastVector<FaceIndexed>>> iter = this.facesByMaterials.entrySet().iterator();
			while(iter.hasNext())
			{
				// Empty materials are dropped so no batch with zero faces reaches buildFaces,
				// which throws on that.
				if(iter.next().getValue().isEmpty()) iter.remove();
			}

			// Build batches with indexed faces and vertices
			final FaceBatch[] flatBatches = new FaceBatch[this.facesByMaterials.size()];
			int batchIdx = 0;
			for(Map.Entry<Integer, FastVector<FaceIndexed>> m : this.facesByMaterials.entrySet())
			{
				FaceBatch batch = new FaceBatch(m.getValue(), m.getKey());
				final Float smoothAngle = this.smoothAngleByMaterials.get(m.getKey());
				// Without an entry, the batch keeps the default smoothAngle of 0, which smooths
				// regardless of angle.
				if(smoothAngle != null) batch.smoothAngle = smoothAngle;
				flatBatches[batchIdx++] = batch;
			}

			geometry.facesByMaterials.setBatches(flatBatches);
		}

		/**
		 * Smooth angle limit for specific face list
		 *
		 * @param matId Unique face list ID
		 * @param smoothAngle Angle limit
		 */
		public final void setSmoothAngle(int matId, float smoothAngle)
		{
			this.smoothAngleByMaterials.put(matId, smoothAngle);
		}
	}

	/**
	 * Smooth group creation helper
	 */
	public static class SmoothGroupHelper
	{
		private final HashMap<Integer, Long> smoothGroupIds = new HashMap<Integer, Long>();



		protected final long add(int name)
		{
			// Name 0 means no smooth group and takes no bit.
			if(name == 0) return FaceIndexed.NO_SMOOTH_GROUP;
			Long groupBit = this.smoothGroupIds.get(name);
			if(groupBit != null) return groupBit;

			// Each new name takes the next bit: 1, 2, 4 and so on. Java masks long shift counts to
			// 6 bits, so a 65th name would reuse bit 0. verifySmoothGroups rejects that at store
			// time.
			groupBit = (long)1 << this.smoothGroupIds.size();
			this.smoothGroupIds.put(name, groupBit);
			return groupBit;
		}

		/**
		 * Assertion that there are not more than 64 smooth groups
		 */
		public void verifySmoothGroups()
		{
			if(this.smoothGroupIds.size() > 64) throw new RuntimeException("Too many smooth groups: " + this.smoothGroupIds.size());
		}



		/**
		 * Add to internal table and return a smooth group bit set
		 *
		 * @param name Smooth group name
		 */
		public final long addSmoothGroup(int name)
		{
			return add(name);
		}

		/**
		 * Add to internal table and merge the smooth group bit set into a face definition
		 *
		 * @param dst Internal face definition which offset is tracked
		 * @param name Smooth group name
		 */
		public final void addSmoothGroup(FaceIndexed dst, int name)
		{
			dst.smoothGroups |= add(name);
		}
	}



	/**
	 * Vertex indices for a face
	 */
	public final static class VertexIndexed
	{
		protected static final int ATTRIB_V = 0, ATTRIB_T = 1, ATTRIB_N = 2, ATTRIB_S = 3;
		protected static final int ATTRIB_NUM = 4;



		protected int positionID;
		protected int texCoordID;
		protected int normalID;
		protected int skinID;

		protected int hashCode;



		public VertexIndexed()
		{
			this(0, 0, 0, 0);
		}

		public VertexIndexed(int ID, int TC, int N, int S)
		{
			set(ID, TC, N, S);
		}

		/**
		 * Copies the cached hash as is, so a clone hashes equal without recomputing.
		 */
		protected VertexIndexed(int ID, int TC, int N, int S, int hashCode)
		{
			this.positionID = ID;
			this.texCoordID = TC;
			this.normalID = N;
			this.skinID = S;
			this.hashCode = hashCode;
		}



		public final VertexIndexed set(int ID, int TC, int N, int S)
		{
			this.positionID = ID;
			this.texCoordID = TC;
			this.normalID = N;
			this.skinID = S;

			// The hash is computed only here and cached. Fields changed any other way leave a
			// stale hash and break lookups in VertexTable. Example: (0, 0, 0, 0) gives 31, 961,
			// 29791 and then 923521.
			long result = 31 + this.positionID;
			result = 31 * result + this.texCoordID;
			result = 31 * result + this.normalID;
			result = 31 * result + this.skinID;
			this.hashCode = (int)(result ^ (result >> 32));
			return this;
		}



		public final int getPositionID()
		{
			return this.positionID;
		}

		public final int getTexCoordID()
		{
			return this.texCoordID;
		}

		public final int getNormalID()
		{
			return this.normalID;
		}

		public final int getSkinID()
		{
			return this.skinID;
		}



		@Override
		public final boolean equals(Object other)
		{
			if(this == other) return true;
			if(other == null || getClass() != other.getClass()) return false;
			final VertexIndexed obj = (VertexIndexed)other;
			return (this.positionID == obj.positionID &&
				this.texCoordID == obj.texCoordID &&
				this.normalID == obj.normalID &&
				this.skinID == obj.skinID
				);
		}

		@Override
		public final int hashCode()
		{
			return this.hashCode;
		}

		@Override
		public final VertexIndexed clone()
		{
			return new VertexIndexed(this.positionID, this.texCoordID, this.normalID, this.skinID, this.hashCode);
		}
	}

	/**
	 * A group of faces (triangular) with internally generated attribute grouping
	 */
	final static class FaceBatch
	{
		public final int materialId;

		private int[] vertexIndices; // 4 ints per face corner: position, texCoord, normal, skin
		long[] smoothGroups;

		protected Vec3Array faceNormals;
		Vec3Array cornerNormals;
		VertexTable vertexTable;
		protected Faces faces;

		boolean texCoordsIndexed;
		boolean normalsIndexed;

		public final int faceCount;
		protected float smoothAngle;



		FaceBatch(int[] indexIds, int[] indexTc, int[] indexNm, int[] indexMat, boolean faceIsSmooth, int matId)
		{
			this.materialId = matId;
			// Indices beyond the last multiple of 3 are ignored.
			this.faceCount = indexIds.length / 3;
			this.texCoordsIndexed = (indexTc != null);
			this.normalsIndexed = (indexNm != null);

			// Add a vertex entry for each face's vertices
			this.vertexIndices = new int[(this.faceCount * 3) << 2];
			this.smoothGroups = new long[this.faceCount];

			// Skin indices are optional
			boolean hasSkin = (indexMat != null);

			int rawFace = 0;
			for(int f = 0; f < this.faceCount; f++)
			{
				for(int i = 0; i < 3; i++)
				{
					int bi = ((f * 3) + i) << 2;
					this.vertexIndices[bi] = indexIds[rawFace];
					// Absent attributes are stored as 0 and the batch is flagged not indexed, so
					// the 0 is never read as data.
					this.vertexIndices[bi + VertexIndexed.ATTRIB_T] = (this.texCoordsIndexed) ? indexTc[rawFace] : 0;
					this.vertexIndices[bi + VertexIndexed.ATTRIB_N] = (this.normalsIndexed) ? indexNm[rawFace] : 0;
					this.vertexIndices[bi + VertexIndexed.ATTRIB_S] = hasSkin ? indexMat[rawFace] : 0;

					rawFace++;
				}
				if(faceIsSmooth) this.smoothGroups[f] = FaceIndexed.DEFAULT_SMOOTH_GROUP;
			}
		}

		FaceBatch(int[] indexIds, int[] indexTc, int[] indexNm, int[] indexMat, long[] smoothGroups, int matId)
		{
			this.materialId = matId;
			this.faceCount = indexIds.length / 3;
			this.texCoordsIndexed = true;
			this.normalsIndexed = (indexNm != null);

			// Add a vertex entry for each face's vertices
			this.vertexIndices = new int[(this.faceCount * 3) << 2];
			this.smoothGroups = new long[this.faceCount];

			int rawFace = 0;
			for(int f = 0; f < this.faceCount; f++)
			{
				for(int i = 0; i < 3; i++)
				{
					int bi = ((f * 3) + i) << 2;
					this.vertexIndices[bi] = indexIds[rawFace];
					this.vertexIndices[bi + VertexIndexed.ATTRIB_T] = indexTc[rawFace];
					this.vertexIndices[bi + VertexIndexed.ATTRIB_N] = (this.normalsIndexed) ? indexNm[rawFace] : 0;
					this.vertexIndices[bi + VertexIndexed.ATTRIB_S] = indexMat[rawFace];

					rawFace++;
				}
				this.smoothGroups[f] = smoothGroups[f];
			}
		}

		FaceBatch(int[] indexIds, int[] indexTc, int[] indexNm,
			long[] faceSmooth,
			int matId,
			int[] faceIds
			)
		{
			this.materialId = matId;
			this.faceCount = faceIds.length;
			this.texCoordsIndexed = true;
			this.normalsIndexed = indexNm != null;
			boolean hasSmoothGroups = faceSmooth != null;

			// Add a vertex entry for each face's vertices
			this.vertexIndices = new int[(this.faceCount * 3) << 2];
			this.smoothGroups = new long[this.faceCount];

			for(int f = 0; f < this.faceCount; f++)
			{
				int fidx = faceIds[f];
				int indi0 = fidx * 3;

				int bi;
				for(int info = 0; info < 3; info++)
				{
					bi = ((f * 3) + info) << 2;
					this.vertexIndices[bi] = indexIds[indi0 + info];
					this.vertexIndices[bi + VertexIndexed.ATTRIB_T] = indexTc[indi0 + info];
					this.vertexIndices[bi + VertexIndexed.ATTRIB_N] = (this.normalsIndexed) ? indexNm[indi0 + info] : 0;
				}
				if(hasSmoothGroups) this.smoothGroups[f] = faceSmooth[fidx];
			}
			// Without smooth groups every face goes into the default group, so neighbours smooth
			// together.
			if(!hasSmoothGroups) Arrays.fill(this.smoothGroups, FaceIndexed.DEFAULT_SMOOTH_GROUP);
		}

		FaceBatch(int[] indexIds, int[] indexTc, int[] indexNm,
			long[] faceSmooth,
			int matId,
			FastVector<Integer> faceIds
			)
		{
			this.materialId = matId;
			this.faceCount = faceIds.size();
			this.texCoordsIndexed = true;
			this.normalsIndexed = false;
			boolean hasSkin = indexNm != null;
			boolean hasSmoothGroups = faceSmooth != null;

			// Add a vertex entry for each face's vertices
			this.vertexIndices = new int[(this.faceCount * 3) << 2];
			this.smoothGroups = new long[this.faceCount];

			for(int f = 0; f < this.faceCount; f++)
			{
				int fidx = faceIds.get(f);
				int indi0 = fidx * 3;

				int bi;
				for(int info = 0; info < 3; info++)
				{
					bi = ((f * 3) + info) << 2;
					this.vertexIndices[bi] = indexIds[indi0 + info];
					this.vertexIndices[bi + VertexIndexed.ATTRIB_T] = indexTc[indi0 + info];
					this.vertexIndices[bi + VertexIndexed.ATTRIB_N] = (this.normalsIndexed) ? indexTc[indi0 + info] : 0;
					this.vertexIndices[bi + VertexIndexed.ATTRIB_S] = hasSkin ? indexNm[indi0 + info] : 0;
				}
				if(hasSmoothGroups) this.smoothGroups[f] = faceSmooth[fidx];
			}
			if(!hasSmoothGroups) Arrays.fill(this.smoothGroups, FaceIndexed.DEFAULT_SMOOTH_GROUP);
		}

		FaceBatch(FastVector<FaceIndexed> source, int matId)
		{
			this.materialId = matId;
			this.faceCount = source.size();

			// Add a vertex entry for each face's vertices
			this.vertexIndices = new int[(this.faceCount * 3) << 2];
			this.smoothGroups = new long[this.faceCount];

			int countNoTc = 0;
			int countNoNm = 0;
			int cornersTc = 0;
			int cornersNm = 0;
			for(int f = 0; f < this.faceCount; f++)
			{
				final FaceIndexed face = source.get(f);
				for(int info = 0; info < 3; info++)
				{
					final int bi = (face.verticesIndexedOffset + (info << 2));
					final int vertexId = face.verticesIndexed[bi + VertexIndexed.ATTRIB_V];
					final int texCoordId = face.verticesIndexed[bi + VertexIndexed.ATTRIB_T];
					final int normalId = face.verticesIndexed[bi + VertexIndexed.ATTRIB_N];
					final int skinId = face.verticesIndexed[bi + VertexIndexed.ATTRIB_S];

					int idx = ((f * 3) + info) << 2;
					this.vertexIndices[idx] = vertexId;
					this.vertexIndices[idx + VertexIndexed.ATTRIB_T] = texCoordId;
					this.vertexIndices[idx + VertexIndexed.ATTRIB_N] = normalId ;
					this.vertexIndices[idx + VertexIndexed.ATTRIB_S] = skinId;


					// A negative id marks a missing attribute. One missing corner marks the whole
					// batch as not indexed for that attribute. buildGeometries then leaves that
					// attribute out of the batch's vertex data.
					if(texCoordId < 0) { countNoTc++; } else { cornersTc++; }
					if(normalId < 0) { countNoNm++; } else { cornersNm++; }
				}
				this.smoothGroups[f] = face.smoothGroups;
			}

			if(countNoTc > 0 && cornersTc > 0 || countNoNm > 0 && cornersNm > 0)
			{
				Log.printf("Loose of vertex data on %d faces. Contact support.", cornersTc);
			}
			this.texCoordsIndexed = (countNoTc == 0);
			this.normalsIndexed = (countNoNm == 0);
		}



		protected final void getVertex(int face, int info, VertexIndexed vertex)
		{
			final int bi = ((face * 3) + info) << 2;
			vertex.set(
				this.vertexIndices[bi],
				this.vertexIndices[bi + VertexIndexed.ATTRIB_T],
				this.vertexIndices[bi + VertexIndexed.ATTRIB_N],
				this.vertexIndices[bi + VertexIndexed.ATTRIB_S]
				);
		}

		protected final int getPositionId(int face, int info)
		{
			return this.vertexIndices[((face * 3) + info) << 2];
		}

		private int getNormalId(int face, int info)
		{
			return this.vertexIndices[(((face * 3) + info) << 2) + VertexIndexed.ATTRIB_N];
		}

		private void setNormalId(int face, int info, int normalId)
		{
			this.vertexIndices[(((face * 3) + info) << 2) + VertexIndexed.ATTRIB_N] = normalId;
		}

		protected final void addCornerNormal(int face, int info, Vec3 outNormal)
		{
			this.cornerNormals.add(((face * 3) + info), outNormal);
		}

		protected final void normalizeCornerNormal(int face, int info)
		{
			this.cornerNormals.normalize(((face * 3) + info));
		}



		protected final void computeFaceNormals(Vec3Array vertexPositions)
		{
			final Vec3 a = new Vec3();
			final Vec3 b = new Vec3();
			final Vec3 c = new Vec3();
			final Vec3 normal = new Vec3();
			final Vec3 edge1 = b;
			final Vec3 edge2 = c;

			// Face normals are cached per batch; a batch that already holds them keeps them.
			if(this.faceNormals != null) return;
			this.faceNormals = new Vec3Array(this.faceCount);

			for(int f = 0; f < this.faceCount; f++)
			{
				int indexA = getPositionId(f, 0);
				int indexB = getPositionId(f, 1);
				int indexC = getPositionId(f, 2);
				vertexPositions.get(indexA, a);
				vertexPositions.get(indexB, b);
				vertexPositions.get(indexC, c);

				// The result is (a-b)x(a-c), which equals (b-a)x(c-a): the normal of
				// counter-clockwise winding.
				edge1.subtract(a, b);
				edge2.subtract(a, c);
				normal.cross(edge1, edge2);
				normal.normalize();

				this.faceNormals.set(f, normal);
			}
		}

		protected final int assignNormalIds(Vec3Indexer indexer)
		{
			final Vec3 normal = new Vec3();
			int maxNmId = 0;
			for(int f = 0; f < this.faceCount; f++)
			{
				this.faceNormals.get(f, normal);
				int nmId = indexer.indexOf(normal);
				maxNmId = MathFunc.max(maxNmId, nmId);
				for(int i = 0; i < 3; i++)
				{
					setNormalId(f, i, nmId);
				}
			}
			// All three corners of a face share one id. The caller sizes buffers as the highest id
			// plus one.
			this.normalsIndexed = true;
			this.faceNormals = null;
			return maxNmId;
		}

		protected final void writeFaceNormals(Vec3Array normalsBuffer)
		{
			final Vec3 normal = new Vec3();
			for(int f = 0; f < this.faceCount; f++)
			{
				this.faceNormals.get(f, normal);
				// Only corner 0's id is used; assignNormalIds gave all three corners the same id.
				normalsBuffer.set(getNormalId(f, 0), normal);
			}
			this.normalsIndexed = true;
			this.faceNormals = null;
		}

		protected final void initCornerNormals()
		{
			final Vec3 normal = new Vec3();
			// Each corner starts with its own face normal; smoothing then adds neighbour normals
			// onto it.
			this.cornerNormals = new Vec3Array(this.faceCount * 3);
			int i = 0;
			for(int f = 0; f < this.faceCount; f++)
			{
				this.faceNormals.get(f, normal);
				for(int info = 0; info < 3; info++)
				{
					this.cornerNormals.set(i++, normal);
				}
			}
		}

		protected final int assignCornerNormalIds(Vec3Indexer indexer)
		{
			this.faceNormals = null;
			int maxNmId = 0;
			int i = 0;
			final Vec3 normal = new Vec3();
			for(int f = 0; f < this.faceCount; f++)
			{
				for(int c = 0; c < 3; c++)
				{
					this.cornerNormals.get(i++, normal);
					int nmId = indexer.indexOf(normal);
					maxNmId = MathFunc.max(maxNmId, nmId);
					setNormalId(f, c, nmId);
				}
			}
			this.normalsIndexed = true;
			this.cornerNormals = null;
			return maxNmId;
		}

		/**
		 * Write corner normals into the buffer at their assigned normal indices
		 *
		 * @param normalsBuffer Output normals
		 */
		protected final void writeCornerNormals(Vec3Array normalsBuffer)
		{
			this.faceNormals = null;
			int i = 0;
			final Vec3 normal = new Vec3();
			for(int f = 0; f < this.faceCount; f++)
			{
				for(int info = 0; info < 3; info++)
				{
					this.cornerNormals.get(i++, normal);
					normalsBuffer.set(getNormalId(f, info), normal);
				}
			}
			this.normalsIndexed = true;
			this.cornerNormals = null;
		}

		protected final void buildFaces(VertexAttribMapper vertexAttribMapper, boolean removeDegeneratedFaces)
		{
			this.vertexTable = new VertexTable(this.faceCount * 3);
			Faces faces = new Faces(this.faceCount);
			int[] indices = new int[3];
			int faceStoreIndex = 0;

			// Remap vertex format to index of unique vertex definitions
			if(removeDegeneratedFaces)
			{
				VertexIndexed originFace[] = new VertexIndexed[3];
				for(int c = 0; c < 3; c++) originFace[c] = new VertexIndexed();

				final VertexIndexed faceCorners[];
				if(vertexAttribMapper != null)
				{
					faceCorners = new VertexIndexed[3];
					for(int c = 0; c < 3; c++) faceCorners[c] = new VertexIndexed();
				}
				else
				{
					faceCorners = originFace;
				}

				facesLoop:
				for(int f = 0; f < this.faceCount; f++)
				{
					for(int c = 0; c < 3; c++)
					{
						getVertex(f, c, originFace[c]);
						if(vertexAttribMapper != null)
						{
							vertexAttribMapper.remapVertex(originFace[c], faceCorners[c]);
						}
					}

					// Do not export a face with two corners at the same position
					for(int c = 0; c < 3; c++)
					{
						final VertexIndexed a = faceCorners[c];
						for(int i = c + 1; i < 3; i++)
						{
							final VertexIndexed b = faceCorners[i];
							if(a.positionID == b.positionID) continue facesLoop;
						}
					}


					// The table is keyed by the remapped corner but stores the original ids.
					// Corners that remap equal share one output vertex, while attribute data is
					// still copied from the original arrays.
					for(int c = 0; c < 3; c++) indices[c] = this.vertexTable.getOrAdd(originFace[c], faceCorners[c]);

					faces.set(faceStoreIndex++, indices);
				}
				if(removeDegeneratedFaces && faceStoreIndex != this.faceCount)
				{
					Log.printf("Found %d degenerated triangles\n", this.faceCount - faceStoreIndex);
					faces = faces.subRegion(0, faceStoreIndex);
				}
			}
			else
			{
				final VertexIndexed originFace = new VertexIndexed();
				final VertexIndexed faceCorners;
				if(vertexAttribMapper != null)
				{
					faceCorners = new VertexIndexed();
				}
				else
				{
					faceCorners = originFace;
				}

				for(int f = 0; f < this.faceCount; f++)
				{
					for(int c = 0; c < 3; c++)
					{
						getVertex(f, c, originFace);
						if(vertexAttribMapper != null)
						{
							vertexAttribMapper.remapVertex(originFace, faceCorners);
						}
						indices[c] = this.vertexTable.getOrAdd(originFace, faceCorners);
					}

					faces.set(faceStoreIndex++, indices);
				}
			}
			// After this, getOrAdd can no longer be called; only vertexData and count remain.
			this.vertexTable.indexByVertex = null; // No longer used


			// Sanity test
			if(faces.getNumFaces() <= 0) throw new RuntimeException("No face #1020");

			this.faces = faces;
		}
	}

	/**
	 *  Face definitions. Faces may be generated from data.
	 *  <p>
	 *  Vertex data must be rebuilt upon content change to remain coherent.
	 *  </p>
	 */
	static final class FaceMaterials
	{
		protected FaceBatch batches[] = null;
		/**
		 * Face corners grouped by vertex position
		 */
		private VertexFaceMap cornerMap;

		boolean remapped;

		private int batchCount = 0;
		private int maxNormalCount;



		public FaceMaterials()
		{
		}



		public final void clear()
		{
			batches = null;
		}

		public final void setBatches(FaceBatch []batches)
		{
			this.batches = batches;
			this.batchCount = this.batches.length;
		}

		public final void setBatch(FaceBatch batch)
		{
			this.batches = new FaceBatch[1];
			this.batches[0] = batch;
			this.batchCount = this.batches.length;
		}

		/**
		 * Compute missing surface normals
		 *
		 * @param lightingMode Lighting mode
		 * @param vertex Vertex data receiving the normals
		 * @param remap Position remapping used to group face corners (or null)
		 * @param unloadData If true, release the corner map afterwards
		 * @return True if normals were computed
		 */
		public final boolean computeNormals(LightingMode lightingMode,
			VertexData vertex,
			VertexAttribMapper remap,
			boolean unloadData
			)
		{
			if(lightingMode == LightingMode.None) return false;
			if(vertex.positions == null) return false;
			// Normals supplied with the input are never overwritten; false tells the caller
			// nothing was computed.
			if(vertex.normals != null) return false; // Normals already present

			// Build per/face normals to assign per-vertex face normal,...
			final Vec3Array posBuf = vertex.positions;
			for(FaceBatch batch : this.batches)
			{
				batch.computeFaceNormals(posBuf);
			}

			// Assign lighting normals
			switch(lightingMode)
			{
				case PerFace:
				{
					// Remapped means normal ids were already assigned by an earlier pass. The new
					// normals are written at those same ids, so a morph target's normals line up
					// slot for slot with the base mesh.
					if(this.remapped)
					{
						Vec3Array normalsBuffer = new Vec3Array(this.maxNormalCount + 1);
						for(FaceBatch batch : this.batches)
						{
							batch.writeFaceNormals(normalsBuffer);
						}
						vertex.normals = normalsBuffer;
					}
					else
					{
						// Initial capacity only; the map grows as needed.
						Vec3Indexer indexer = new Vec3Indexer(this.batchCount);
						int maxNmId = 0;
						for(FaceBatch batch : this.batches)
						{
							maxNmId = MathFunc.max(maxNmId, batch.assignNormalIds(indexer));
						}
						this.maxNormalCount = MathFunc.max(this.maxNormalCount, maxNmId);
						vertex.normals = indexer.toArray();
					}
				}
				return true;
				case PerVertex:
				case SmoothGroup:
				case SmoothAngle:
				case SmoothGroupAndAngle:
				break;
				default: return false;
			}

			// The corner map is built once and reused by later calls unless unloadData drops it.
			// Morph target passes therefore smooth with the base mesh adjacency.
			if(this.cornerMap == null)
			{
				this.cornerMap = new VertexFaceMap();
				for(int b = 0; b < this.batches.length; b++)
				{
					FaceBatch batch = this.batches[b];
					for(int f = 0; f < batch.faceCount; f++)
					{
						for(int i = 0; i < 3; i++)
						{
							int pi;
							pi = batch.getPositionId(f, i);
							if(remap != null) pi = VertexAttribMapper.remapIndex(pi, remap.positionIndexer);
							// Keyed by remapped position when a mapper is given, so corners split
							// across duplicated positions are still averaged together.
							this.cornerMap.add(pi, new FaceCorner(b, f, i));
						}
					}
				}
				// A position used by a single corner keeps the face normal written by
				// initCornerNormals.
				this.cornerMap.removeSingles();
			}

			// Assign faces per-vertex normals
			if(lightingMode == LightingMode.PerVertex)
			{
				// Map faces by vertex
				final Vec3 currentNormal = new Vec3();
				final Vec3 faceNormal = new Vec3();
				for(FaceBatch batch : this.batches) batch.initCornerNormals();
				for(FastVector<FaceCorner> list : this.cornerMap)
				{
					// Compute vertex normal
					faceNormal.setZero();
					for(int i = 0, m = list.size(); i < m; i++)
					{
						final FaceCorner corner = list.get(i);
						final FaceBatch batch = this.batches[corner.batchIndex];
						batch.faceNormals.get(corner.faceIndex, currentNormal);
						faceNormal.add(currentNormal);
					}
					faceNormal.normalize();

					// Assign vertex normal
					for(int i = 0, m = list.size(); i < m; i++)
					{
						final FaceCorner corner = list.get(i);
						final FaceBatch batch = this.batches[corner.batchIndex];
						batch.cornerNormals.set(((corner.faceIndex * 3) + corner.cornerIndex), faceNormal);
					}
				}
			}
			else if(lightingMode == LightingMode.SmoothAngle)
			{
				// Map faces by vertex
				final Vec3 currentNormal = new Vec3();
				final Vec3 neighbourNormal = new Vec3();
				final Vec3 vertexPos = new Vec3();
				final Plane facePlane = new Plane();
				for(FaceBatch batch : this.batches) batch.initCornerNormals();
				for(FastVector<FaceCorner> list : this.cornerMap)
				{
					for(int i = 0, m = list.size(); i < m; i++)
					{
						final FaceCorner corner = list.get(i);
						final FaceBatch batch = this.batches[corner.batchIndex];
						batch.faceNormals.get(corner.faceIndex, currentNormal);
						vertex.positions.get(batch.getPositionId(corner.faceIndex, 0), vertexPos);
						facePlane.setFromNormal(currentNormal, vertexPos);

						for(int j = i + 1; j < m; j++)
						{
							final FaceCorner neighbour = list.get(j);
							final FaceBatch neighbourBatch = this.batches[neighbour.batchIndex];
							neighbourBatch.faceNormals.get(neighbour.faceIndex, neighbourNormal);
							// Compare the angle between both face normals
							float limit;
							boolean addNormal;
							// The limit is the mean of both batches' smoothAngle. For example, 40
							// and 20 give 30. A limit of zero or less smooths every pair.
							if((limit = ((batch.smoothAngle + neighbourBatch.smoothAngle) / 2.0F)) > 0.0F)
							{
								addNormal = (currentNormal.angle(neighbourNormal) < limit);
							}
							else
							{
								addNormal = true;
							}

							if(addNormal)
							{
								batch.addCornerNormal(corner.faceIndex, corner.cornerIndex, neighbourNormal);
								neighbourBatch.addCornerNormal(neighbour.faceIndex, neighbour.cornerIndex, currentNormal);
							}
						}

						batch.normalizeCornerNormal(corner.faceIndex, corner.cornerIndex);
					}
				}
			}
			else if(lightingMode == LightingMode.SmoothGroup)
			{
				// Map faces by vertex
				final Vec3 currentNormal = new Vec3();
				final Vec3 neighbourNormal = new Vec3();
				for(FaceBatch batch : this.batches) batch.initCornerNormals();
				for(FastVector<FaceCorner> list : this.cornerMap)
				{
					for(int i = 0, m = list.size(); i < m; i++)
					{
						final FaceCorner corner = list.get(i);
						final FaceBatch batch = this.batches[corner.batchIndex];
						batch.faceNormals.get(corner.faceIndex, currentNormal);

						for(int j = i + 1; j < m; j++)
						{
							final FaceCorner neighbour = list.get(j);
							final FaceBatch neighbourBatch = this.batches[neighbour.batchIndex];
							// Faces are smoothed only if their bit sets share a bit. For example,
							// 0b0101 and 0b0100 share bit 2. A face with no group, value 0, never
							// shares.
							boolean addNormal = ((batch.smoothGroups[corner.faceIndex] & neighbourBatch.smoothGroups[neighbour.faceIndex]) != 0);
							if(addNormal)
							{
								neighbourBatch.faceNormals.get(neighbour.faceIndex, neighbourNormal);
								batch.addCornerNormal(corner.faceIndex, corner.cornerIndex, neighbourNormal);
								neighbourBatch.addCornerNormal(neighbour.faceIndex, neighbour.cornerIndex, currentNormal);
							}
						}

						batch.normalizeCornerNormal(corner.faceIndex, corner.cornerIndex);
					}
				}
			}
			else if(lightingMode == LightingMode.SmoothGroupAndAngle)
			{
				// Map faces by vertex
				final Vec3 currentNormal = new Vec3();
				final Vec3 neighbourNormal = new Vec3();
				for(FaceBatch batch : this.batches) batch.initCornerNormals();
				for(FastVector<FaceCorner> list : this.cornerMap)
				{
					for(int i = 0, m = list.size(); i < m; i++)
					{
						final FaceCorner corner = list.get(i);
						final FaceBatch batch = this.batches[corner.batchIndex];
						batch.faceNormals.get(corner.faceIndex, currentNormal);

						for(int j = i + 1; j < m; j++)
						{
							final FaceCorner neighbour = list.get(j);
							final FaceBatch neighbourBatch = this.batches[neighbour.batchIndex];
							neighbourBatch.faceNormals.get(neighbour.faceIndex, neighbourNormal);
							// Both rules must pass: a shared smooth group bit, then the angle
							// limit if that limit is positive.
							boolean addNormal = ((batch.smoothGroups[corner.faceIndex] & neighbourBatch.smoothGroups[neighbour.faceIndex]) != 0);

							if(addNormal)
							{
								float limit;
								if((limit = ((batch.smoothAngle + neighbourBatch.smoothAngle) / 2.0F)) > 0.0F)
								{
									addNormal = (currentNormal.angle(neighbourNormal) < limit);
								}
							}
							if(addNormal)
							{
								batch.addCornerNormal(corner.faceIndex, corner.cornerIndex, neighbourNormal);
								neighbourBatch.addCornerNormal(neighbour.faceIndex, neighbour.cornerIndex, currentNormal);
							}
						}

						batch.normalizeCornerNormal(corner.faceIndex, corner.cornerIndex);
					}
				}
			}

			if(unloadData) this.cornerMap = null;

			// Assign lighting normals
			if(this.remapped)
			{
				// ids run from 0 to maxNormalCount, so the buffer holds one more than the highest
				// id.
				Vec3Array normalsBuffer = new Vec3Array(this.maxNormalCount + 1);
				for(FaceBatch batch : this.batches)
				{
					batch.writeCornerNormals(normalsBuffer);
				}
				vertex.normals = normalsBuffer;
			}
			else
			{
				Vec3Indexer indexer = new Vec3Indexer(this.batchCount * 3);
				int maxNmId = 0;
				for(FaceBatch batch : this.batches)
				{
					maxNmId = MathFunc.max(maxNmId, batch.assignCornerNormalIds(indexer));
				}
				this.maxNormalCount = MathFunc.max(this.maxNormalCount, maxNmId);
				vertex.normals = indexer.toArray();
			}

			return true;
		}

		public final void remapAttributes(VertexAttribMapper attribMap, boolean removeDegenerated)
		{
			for(FaceBatch batch : this.batches)
			{
				batch.buildFaces(attribMap, removeDegenerated);
			}
			this.remapped = true;
		}

		public final FastVector<GeometryData> buildGeometries(VertexData vertexSrc, boolean unloadSrc)
		{
			final FastVector<GeometryData> result = new FastVector<GeometryData>();

			for(int b = 0; b < this.batches.length; b++)
			{
				final FaceBatch batch = this.batches[b];

				// Slots are cleared one at a time so each batch's memory can be freed as soon as
				// its geometry is built.
				if(unloadSrc) this.batches[b] = null;

				final boolean assignTc = !batch.texCoordsIndexed;
				final boolean assignNm = !batch.normalsIndexed;
				final VertexTable vertexTable = batch.vertexTable;
				// With no vertex table, one output vertex is emitted per face corner.
				final int vertexCount = (vertexTable != null) ? vertexTable.count : (batch.faceCount * 3);
				final boolean hasTexCoords = (vertexSrc.texCoords != null && !assignTc);
				final boolean hasNormals = (vertexSrc.normals != null && !assignNm);
				// Skin is copied whenever the source is skinned, regardless of the batch's own
				// flags.
				final boolean hasSkin = vertexSrc.hasSkinning();

				final VertexData vertexData = new VertexData();
				vertexData.positions = new Vec3Array(vertexCount);
				if(hasTexCoords) vertexData.texCoords = new Vec2Array(vertexCount);
				if(hasNormals) vertexData.normals = new Vec3Array(vertexCount);
				if(hasSkin) vertexData.skin = new SkinData(vertexCount);


				if(vertexTable != null)
				{
					final VertexIndexed vi = new VertexIndexed();
					for(int v = 0; v < vertexCount; v++)
					{
						vi.set(
							vertexTable.vertexData[(v * VertexTable.NUM_ATTRIB) + 0],
							vertexTable.vertexData[(v * VertexTable.NUM_ATTRIB) + 1],
							vertexTable.vertexData[(v * VertexTable.NUM_ATTRIB) + 2],
							vertexTable.vertexData[(v * VertexTable.NUM_ATTRIB) + 3]
							);
						// Slot 4 holds the output index that getOrAdd assigned in insertion order.
						final int indexVertex = vertexTable.vertexData[(v * VertexTable.NUM_ATTRIB) + 4];
						vertexData.positions.set(vertexSrc.positions, vi.positionID, indexVertex);
						if(hasTexCoords)
						{
							vertexData.texCoords.set(vertexSrc.texCoords, vi.texCoordID, indexVertex);
						}
						if(hasNormals)
						{
							vertexData.normals.set(vertexSrc.normals, vi.normalID, indexVertex);
						}
						if(hasSkin)
						{
							vertexData.skin.skinVertices.set(vertexSrc.skin.skinVertices, vi.skinID, indexVertex);
						}
					}
				}
				else
				{
					// No vertex table: emit one vertex per face corner
					int indexVertex = 0;
					final VertexIndexed vi = new VertexIndexed();
					for(int f = 0; f < batch.faceCount; f++)
					{
						for(int i = 0; i < 3; i++)
						{
							batch.getVertex(f, i, vi);
							vertexData.positions.set(vertexSrc.positions, vi.positionID, indexVertex);
							if(hasTexCoords)
							{
								vertexData.texCoords.set(vertexSrc.texCoords, vi.texCoordID, indexVertex);
							}
							if(hasNormals)
							{
								vertexData.normals.set(vertexSrc.normals, vi.normalID, indexVertex);
							}
							if(hasSkin)
							{
								vertexData.skin.skinVertices.set(vertexSrc.skin.skinVertices, vi.skinID, indexVertex);
							}

							indexVertex++;
						}
					}
				}

				final FaceData faceVertex = new FaceData(batch.faces, vertexData);

				result.add(new GeometryData(faceVertex, batch.materialId));
			}

			return result;
		}
	}

	/**
	 * A location to a face corner in geometry data
	 */
	final static class FaceCorner
	{
		public final int batchIndex;
		public final int faceIndex;
		public final int cornerIndex;



		FaceCorner(int batchIndex, int faceIndex, int cornerIndex)
		{
			this.batchIndex = batchIndex;
			this.faceIndex = faceIndex;
			this.cornerIndex = cornerIndex;
		}
	}

	/**
	 * Face corners grouped by vertex position index
	 */
	final static class VertexFaceMap implements Iterable<FastVector<FaceCorner>>
	{
		/**
		 * Map position indices to corner definitions
		 */
		private HashMap<Integer, FastVector<FaceCorner>> facesByVertex;



		public VertexFaceMap()
		{
			this.facesByVertex = new HashMap<Integer, FastVector<FaceCorner>>();
		}



		public final void add(int vertexId, FaceCorner corner)
		{
			FastVector<FaceCorner> list = this.facesByVertex.get(vertexId);
			if(list == null)
			{
				list = new FastVector<FaceCorner>(5);
				this.facesByVertex.put(vertexId, list);
			}
			list.add(corner);
		}

		public final void removeSingles()
		{
			// Vertices referenced by a single corner need no normal averaging.
			final Iterator<FastVector<FaceCorner>> iter = this.facesByVertex.values().iterator();
			while(iter.hasNext())
				if(iter.next().size() <= 1) iter.remove();
		}



		@Override
		public final Iterator<FastVector<FaceCorner>> iterator()
		{
			return this.facesByVertex.values().iterator();
		}
	}

	final static class VertexAttribMapper
	{
		/**
		 * Map position to index
		 */
		ValueIndexer<Vec3> positionIndexer;

		/**
		 * Map texCoord to index
		 */
		private ValueIndexer<Vec2> texCoordIndexer;

		/**
		 * Map normal to index
		 */
		private ValueIndexer<Vec3> normalIndexer;



		/**
		 * Create all mappers
		 *
		 * @param vertex VertexData
		 */
		public VertexAttribMapper(VertexData vertex)
		{
			buildPositionIndex(vertex);
			buildTexCoordIndex(vertex);
			buildNormalIndex(vertex);
		}



		private void buildPositionIndex(VertexData vertex)
		{
			if(vertex.positions == null) { this.positionIndexer = null; return; }

			final int length = vertex.positions.length;
			final ValueIndexer<Vec3> indexer = new ValueIndexer<Vec3>(length);
			for(int i = 0; i < length; i++)
			{
				final Vec3 p = new Vec3();
				vertex.positions.get(i, p);
				indexer.indexOf(p);
			}
			// Every value was unique, so remapping would be the identity. A null indexer signals
			// that to remapIndex.
			if(indexer.count == length)
			{
				this.positionIndexer = null;
				return;
			}
			indexer.finish();
			this.positionIndexer = indexer;
		}

		private void buildTexCoordIndex(VertexData vertex)
		{
			if(vertex.texCoords == null) { this.texCoordIndexer = null; return; }

			final int length = vertex.texCoords.length;
			final ValueIndexer<Vec2> indexer = new ValueIndexer<Vec2>(length);
			for(int i = 0; i < length; i++)
			{
				final Vec2 t = new Vec2();
				vertex.texCoords.get(i, t);
				indexer.indexOf(t);
			}
			if(indexer.count == length)
			{
				this.texCoordIndexer = null;
				return;
			}
			indexer.finish();
			this.texCoordIndexer = indexer;
		}

		protected final void buildNormalIndex(VertexData vertex)
		{
			if(vertex.normals == null) { this.normalIndexer = null; return; }

			final int length = vertex.normals.length;
			final ValueIndexer<Vec3> indexer = new ValueIndexer<Vec3>(length);
			for(int i = 0; i < length; i++)
			{
				final Vec3 p = new Vec3();
				vertex.normals.get(i, p);
				indexer.indexOf(p);
			}
			if(indexer.count == length)
			{
				this.normalIndexer = null;
				return;
			}
			indexer.finish();
			this.normalIndexer = indexer;
		}



		/**
		 * Remap vertex attribute indices to new indices.
		 *
		 * @param src Original vertex data entries
		 * @param dst Wanted output data entries
		 */
		protected final void remapVertex(VertexIndexed src, VertexIndexed dst)
		{
			dst.set(remapIndex(src.positionID, this.positionIndexer),
				remapIndex(src.texCoordID, this.texCoordIndexer),
				remapIndex(src.normalID, this.normalIndexer),
				src.skinID
				);
		}

		static int remapIndex(int srcIndex, ValueIndexer<?> indexer)
		{
			// Negative ids mean "absent" and pass through unchanged. A null indexer means there
			// were no duplicates, so ids are kept as is.
			if(indexer == null || srcIndex < 0) return srcIndex;
			return indexer.indices[srcIndex];
		}
	}

	static final class ValueIndexer<T>
	{
		private HashMap<T, Integer> indexMap;
		int count;

		int[] indices;
		private int cursor;



		/**
		 * Create index builder for N elements
		 * @param initialCount Number of elements
		 */
		public ValueIndexer(int initialCount)
		{
			this.indexMap = new HashMap<T, Integer>(initialCount);
			this.indices = new int[initialCount];
			this.count = 0;
			this.cursor = 0;
		}



		/**
		 * Call once when input data set is known.
		 */
		protected final void finish()
		{
			// indexOf must be called exactly once per source element and in order, because
			// indices[i] maps element i to its shared index. Example: [p0, p1, p0] gives indices
			// [0, 1, 0] and count 2.
			if(this.cursor != this.indices.length) throw new IllegalStateException("Missing element");
			this.indexMap = null;
		}



		/**
		 * Get index of input value. If the value was unknown, a new index is assigned to it.
		 * <p>
		 * Call 'finish' once all values were indexed to free the lookup map.
		 * </p>
		 *
		 * @param shared Input value
		 * @return Index of input value
		 */
		public final int indexOf(T shared)
		{
			Integer idx = this.indexMap.get(shared);
			if(idx != null)
			{
				this.indices[this.cursor++] = idx;
				return idx;
			}
			// New indices are handed out densely from 0 in first-seen order.
			idx = this.count++;

			this.indices[this.cursor++] = idx;
			this.indexMap.put(shared, idx);

			return idx;
		}
	}

	/**
	 * A vertex indexer implementation designed with hash map
	 */
	static final class VertexTable
	{
		public final static int NUM_ATTRIB = 5;



		// Use HashMap as vertex pool to identify matching vertices for re-use.
		// Hash map key is VertexIndexed, the value is the actual index used.
		HashMap<VertexIndexed, Integer> indexByVertex;

		int[] vertexData;
		int count;



		public VertexTable(int numVertices)
		{
			this.indexByVertex = new HashMap<VertexIndexed, Integer>(numVertices);
			this.vertexData = new int[numVertices * NUM_ATTRIB];
			this.count = 0;
		}



		/**
		 * Get the index of a vertex definition, adding it if unknown
		 *
		 * @param newVertex Original attribute indices stored for a new vertex
		 * @param vertexCandidate Remapped attribute indices used as lookup key
		 * @return Vertex index
		 */
		public final int getOrAdd(VertexIndexed newVertex, VertexIndexed vertexCandidate)
		{
			final Integer vIdx = this.indexByVertex.get(vertexCandidate);
			if(vIdx != null) return vIdx;

			// Put new unique vertex definition
			final int idx = this.indexByVertex.size();
			// The key is cloned because callers reuse the candidate instance and change it with
			// set, which would corrupt a stored key.
			this.indexByVertex.put(vertexCandidate.clone(), idx);

			// Store
			final int vOffset = this.count++ * NUM_ATTRIB;
			this.vertexData[vOffset + VertexIndexed.ATTRIB_V] = newVertex.positionID;
			this.vertexData[vOffset + VertexIndexed.ATTRIB_T] = newVertex.texCoordID;
			this.vertexData[vOffset + VertexIndexed.ATTRIB_N] = newVertex.normalID;
			this.vertexData[vOffset + VertexIndexed.ATTRIB_S] = newVertex.skinID;
			this.vertexData[vOffset + NUM_ATTRIB - 1] = idx;
			return idx;
		}
	}



	static final class Vec3Indexer
	{
		private final HashMap<Vec3, Integer> vectorIndices;



		public Vec3Indexer(int vectorCount)
		{
			this.vectorIndices = new HashMap<Vec3, Integer>(vectorCount);
		}



		public final int indexOf(Vec3 vector)
		{
			Integer idx = this.vectorIndices.get(vector);
			if(idx != null) return idx;

			// Since the vector instance may be modified later on, use a different instance
			// that isn't going to be modified.
			final int nIdx = this.vectorIndices.size();
			// Ids come from map size, so they run 0..n-1 with no gaps and toArray fills every
			// slot.
			this.vectorIndices.put(vector.clone(), nIdx);
			return nIdx;
		}

		public final Vec3Array toArray()
		{
			final Vec3Array result = new Vec3Array(this.vectorIndices.size());
			for(Map.Entry<Vec3, Integer> v : this.vectorIndices.entrySet())
				result.set(v.getValue(), v.getKey());
			return result;
		}
	}
}

package daldador.model;

import java.io.IOException;
import java.nio.ByteBuffer;

import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;

public class SkinVertices implements Cloneable {

	/** Maximum number of weights per vertex */
	public static final int MAX_NUM_WEIGHTS = 4;
	/** Maximum number of matrices */
	public static final int MAX_NUM_MATRICES = 32;

	/** Number of vertices currently represented in the arrays. */
	public final int length;

	/** Matrix IDs to use for skinning the vertices */
	protected final byte[] ids;
	/** Blend weights for skinning the vertices */
	protected final byte[] weights;

	public SkinVertices(int numVerts) {
		this.length = numVerts;
		ids = new byte[numVerts << 2];
		weights = new byte[numVerts << 2];
	}

	// ===== I/O

	protected static final SkinVertices read(ByteInputStream stream) throws IOException {
		stream.readByte(); // type, ignored

		int n = stream.readInt();
		if (n < 0 || n > (Integer.MAX_VALUE >> 2)) {
			throw new IOException("Invalid number of skin vertices: " + n);
		}
		SkinVertices skinVertices = new SkinVertices(n);
		stream.readBytes(skinVertices.ids, 0, skinVertices.ids.length);
		stream.readBytes(skinVertices.weights, 0, skinVertices.weights.length);
		return skinVertices;
	}

	protected final void write(ByteOutputStream stream) throws IOException {
		stream.writeByte((byte) 0);

		// number of vertices
		stream.writeInt(length);

		// matrix IDs
		stream.writeBytes(ids, 0, ids.length);

		// weights
		stream.writeBytes(weights, 0, weights.length);
	}

	// ===== Cloning

	@Override
	public final SkinVertices clone() {
		SkinVertices cloned = new SkinVertices(length);
		System.arraycopy(ids, 0, cloned.ids, 0, ids.length);
		System.arraycopy(weights, 0, cloned.weights, 0, weights.length);
		return cloned;
	}

	// ===== Element access

	/**
	 * Determines the number of significant weights for a given vertex.
	 * @param i -Index of the vertex to inspect.
	 * @return Number of significant weights for the specified vertex.
	 */
	public final int getNumWeights(int i) {
		int k = 4 * i;
		int numWeights = 0;

		for (int j = 0; j < MAX_NUM_WEIGHTS; j++) {
			if (weights[k + j] != 0) {
				++numWeights;
			} else {
				break;
			}
		}
		return numWeights;
	}

	/**
	 * Replaces the IDs and weights for a given vertex.
	 * @param i -Index of the vertex to set.
	 * @param skinVert -IDs and weights to assign to the vertex.
	 */
	public final void set(int i, SkinVertex skinVert) {
		final int k = i << 2;
		skinVert.packIDs(ids, k);
		skinVert.packWeights(weights, k);
	}

	/**
	 * Retrieves a Skin - Vertex for a given vertex.
	 * @param i -Index of the vertex to fetch.
	 */
	public final SkinVertex get(int i) {
		int numWeights = getNumWeights(i);
		SkinVertex skinVert = new SkinVertex(numWeights);
		for (int j = 0; j < numWeights; ++j) {
			skinVert.ids[j] = getMatrixID(i, j);
			skinVert.weights[j] = getWeight(i, j);
		}
		return skinVert;
	}

	/**
	 * Sets skinned vertex using values from another vertex
	 * @param i -Vertex ID to be read.
	 * @param j -Vertex ID to be changed.
	 */
	public final void set(SkinVertices skinVerts, int i, int j) {
		int srcIndex = (i << 2);
		int dstIndex = (j << 2);
		this.ids[dstIndex] = skinVerts.ids[srcIndex];
		this.ids[dstIndex + 1] = skinVerts.ids[srcIndex + 1];
		this.ids[dstIndex + 2] = skinVerts.ids[srcIndex + 2];
		this.ids[dstIndex + 3] = skinVerts.ids[srcIndex + 3];
		this.weights[dstIndex] = skinVerts.weights[srcIndex];
		this.weights[dstIndex + 1] = skinVerts.weights[srcIndex + 1];
		this.weights[dstIndex + 2] = skinVerts.weights[srcIndex + 2];
		this.weights[dstIndex + 3] = skinVerts.weights[srcIndex + 3];
	}

	/**
	 * Sets vertex values using values from many other vertices
	 * @param skinVerts -the source vertices.
	 * @param srcIndex -the first vertex in {@code skinVerts} to be copied to
	     this buffer.
	 * @param dstIndex -the first vertex in this buffer to be written.
	 */
	public final void setElements(SkinVertices skinVerts, int srcIndex, int dstIndex) {
		// get raw vertex indices
		int indexL = srcIndex << 2;
		int indexR = dstIndex << 2;
		// determine number of elements to be copied
		int numCopyElements = Math.min(skinVerts.length - srcIndex, this.length - dstIndex) << 2;
		// copy values to arrays
		System.arraycopy(skinVerts.ids, indexL, this.ids, indexR, numCopyElements);
		System.arraycopy(skinVerts.weights, indexL, this.weights, indexR, numCopyElements);
	}

	public final void getMatrixIDs(ByteBuffer out) {
		out.put(ids);
	}

	public final void getWeights(ByteBuffer out) {
		out.put(weights);
	}

	/**
	 * Retrieves the ID of a matrix which influences a given vertex. Each vertex
	 * can hold references to up to four matrices which influence its
	 * deformation.
	 * @param i -Index of the vertex, [0...this.length[.
	 * @param j -Index of the influencing matrix, [0..3].
	 */
	public final int getMatrixID(int i, int j) {
		return ids[(4 * i) + j] & 0xFF;
	}

	/**
	 * Retrieves the blend weight of a matrix which influences a given vertex.
	 * Each vertex can hold references to up to four matrices which influence
	 * its deformation.
	 * @param i -Index of the vertex, [0...this.length[.
	 * @param j -Index of the influencing matrix, [0..3].
	 */
	public final float getWeight(int i, int j) {
		return (float) (weights[(4 * i) + j] & 0xFF) / 255.0f;
	}

	/**
	 * Replaces the matrix ID that influences a given vertex. Each vertex can
	 * reference up to four bones.
	 * @param i -Index of the vertex, [0...this.length[.
	 * @param j -Index of the reference in the vertex, [0..3].
	 * @param matrixID -New matrix ID to set.
	 */
	public final void setMatrixID(int i, int j, int matrixID) {
		ids[(4 * i) + j] = (byte) matrixID;
	}

	/**
	 * Replaces the weight of a given matrix ID for a given vertex.
	 * @param i -Index of the vertex, [0...this.length[.
	 * @param j -Index of the reference in the vertex, [0..3].
	 * @param w -New weight, in the range [0...1].
	 */
	public final void setWeight(int i, int j, float w) {
		weights[(4 * i) + j] = (byte) (w * 255.0f);
	}

	/**
	 * Replaces both matrix ID and the weight of a given reference for a given
	 * vertex.
	 * @param i -Index of the vertex, [0...this.length[.
	 * @param j -Index of the reference in the vertex, [0..3].
	 * @param matrixID -New matrix ID to set.
	 * @param w -New weight, in the range [0...1].
	 */
	public final void set(int i, int j, int matrixID, float w) {
		final int k = (4 * i) + j;
		ids[k] = (byte) matrixID;
		weights[k] = (byte) (w * 255.0f);
	}

}

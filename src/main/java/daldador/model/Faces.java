/*
 * Stores numFaces triangles in one flat int array, three consecutive indices per triangle, so face
 * i occupies entries 3i to 3i+2. read and write use a binary layout: a version byte, the face
 * count, then every index. Single triangles are copied in and out through a Face or an int[3], and
 * subRegion copies a range of faces into a new instance.
 */
package daldador.model;

import java.io.IOException;
import java.nio.IntBuffer;

import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;

public class Faces
{
	public static final int NUM_VERTICES = 3;

	public final int numFaces;
	private final int indices[];

	public Faces(int numFaces)
	{
		this.numFaces = numFaces;
		indices = new int[numFaces * NUM_VERTICES];
	}

	/*******************************************************************************************************************************************/
	protected static final Faces read(ByteInputStream is) throws IOException
	{
		// The layout must match write: a version byte, the face count, then numFaces*3 ints.
		int version = is.readByte();
		int numFaces = is.readInt();

		Faces faces = new Faces(numFaces);
		is.readInts(faces.indices, 0, faces.indices.length);
		return faces;
	}

	protected final void write(ByteOutputStream os) throws IOException
	{
		byte version = 0;
		os.writeByte(version);
		os.writeInt(numFaces);
		os.writeInts(indices, 0, indices.length);
	}

	/*******************************************************************************************************************************************/
	public final int getNumFaces()
	{
		return numFaces;
	}

	public final int getNumIndices()
	{
		return indices.length;
	}

	/*******************************************************************************************************************************************/
	public int get(IntBuffer buffer)
	{
		// Puts every index at the buffer's current position and advances it. The buffer needs room
		// for getNumIndices ints, otherwise BufferOverflowException is thrown.
		buffer.put(indices);

		return indices.length;
	}

	/*******************************************************************************************************************************************/
	public Faces set(int indice, int value[])
	{
		// The face number becomes an array offset. For example, face 2 writes entries 6, 7 and 8.
		indice *= NUM_VERTICES;
		indices[indice + 2] = value[2];
		indices[indice + 1] = value[1];
		indices[indice + 0] = value[0];
		return this;
	}

	public Faces set(Faces faces)
	{
		// Copies as many indices as this instance holds, so the source must have at least as many
		// faces.
		System.arraycopy(faces.indices, 0, indices, 0, indices.length);
		return this;
	}

	public Faces set(int indice, Face face)
	{
		return set(indice, face.indices);
	}

	public Face get(int indice, Face face)
	{
		indice *= NUM_VERTICES;
		return face.set(indices[indice + 0], indices[indice + 1], indices[indice + 2]);
	}

	public int[] get(int indice, int value[])
	{
		indice *= NUM_VERTICES;
		value[0] = indices[indice + 0];
		value[1] = indices[indice + 1];
		value[2] = indices[indice + 2];
		return value;
	}

	/*******************************************************************************************************************************************/
	public Faces subRegion(int firstFace, int numFaces)
	{
		Faces subFaces = new Faces(numFaces);
		// For example, firstFace 2 with numFaces 3 copies entries 6 to 14 into entries 0 to 8 of
		// the new instance.
		System.arraycopy(indices, firstFace * NUM_VERTICES, subFaces.indices, 0, numFaces * NUM_VERTICES);
		return subFaces;
	}
}

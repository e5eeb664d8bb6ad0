package daldador.model;

import java.io.IOException;

import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;

/** Class used to set faceData for a geometry.<br>
 * It contains 2 components: Faces and VertexData.
 */
public class FaceData
{
	public final Faces faces;
	/** Vertex data corresponding to a geometry.<br><b>(for internal use only)</b>*/
	protected final VertexData vertices;
	/**
	 * If tangents spaces are computed, this field correspond to their orientation.
	 */
	public int tangentOrientation;
	
	
	public IRendererData rendererData;
	
	/*******************************************************************************************************************************************/
	/** Constructor using parameters method.<br>As they are no default initialization, faces and vertices must not be null.<br>
	 * @param faces Faces to use for the FaceData.
	 * @param vertices Vertices to use for the FaceData.
	 */
	public FaceData(Faces faces, VertexData vertices)
	{
		// There is no null check, and both arguments are returned directly by the getters.
		this.faces = faces;
		this.vertices = vertices;
	}
	
	/*******************************************************************************************************************************************/
	/** Static named constructor used to construct the object from a file.
	 * @param is ByteInputStream to read.
	 * @return The constructed object.
	 * @throws IOException Throwed if there were something wrong while reading the stream.
	 */
	protected static final FaceData read(ByteInputStream is) throws IOException
	{
		// Field order must mirror write: version byte, faces, vertices, then tangentOrientation.
		// The version is read only to keep the stream aligned.
		int version = is.readByte();
		Faces faces = Faces.read(is);
		VertexData vtxData = VertexData.read(is);
		
		FaceData faceData = new FaceData(faces, vtxData);
		// Stored as a float and truncated back to int here.
		faceData.tangentOrientation = (int)is.readFloat();
		return faceData;
	}
	
	/** Method used to save the object in a file.
	 * @param os ByteOuputStream to write.
	 * @throws IOException Throwed if there were something wrong while writing the stream.
	 */
	protected final void write(ByteOutputStream os) throws IOException
	{
		byte version = 0;
		os.writeByte(version);
		faces.write(os);
		vertices.write(os);
		os.writeFloat(tangentOrientation);
	}
	
	/*******************************************************************************************************************************************/
	protected final FaceData withVertices(VertexData newVertices)
	{
		// The new object shares this faces instance; only the vertex data differs.
		FaceData faceData = new FaceData(faces, newVertices);
		faceData.tangentOrientation = tangentOrientation;
		return faceData;
	}
	
	/*******************************************************************************************************************************************/
	public final int getNumFaces()
	{
		return faces.getNumFaces();
	}
	public final int getNumIndices()
	{
		return faces.getNumIndices();
	}
	public final int getNumVertices()
	{
		return vertices.getNumVertices();
	}
	
	public final VertexData getVertices()
	{
		return vertices;
	}
}

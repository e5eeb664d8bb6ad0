/*
 * Holds one triangle as three mutable vertex indices, in an array of length Faces.NUM_VERTICES.
 * Faces copies triangles into and out of its flat index array through instances of this class.
 */
package daldador.model;

public final class Face
{
	protected final int indices[];
	
	public Face()
	{
		this(0, 0, 0);
	}
	
	public Face(int i0, int i1, int i2)
	{
		indices = new int[Faces.NUM_VERTICES];
		indices[0] = i0;
		indices[1] = i1;
		indices[2] = i2;
	}
	
	public final Face set(int i0, int i1, int i2)
	{
		indices[0] = i0;
		indices[1] = i1;
		indices[2] = i2;
		return this;
	}
	
	/**
	 * Valid positions are 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public final int getIndice(int indice)
	{
		return indices[indice];
	}
	
	public final void setIndice(int indice, int value)
	{
		indices[indice] = value;
	}
	
	@Override
	public final String toString()
	{
		return new StringBuilder(getClass().getSimpleName()).append("@").append(hashCode()).append("(")
			.append(indices[0]).append(",").append(indices[1]).append(",").append(indices[2])
			.append(")").toString();
	}
}

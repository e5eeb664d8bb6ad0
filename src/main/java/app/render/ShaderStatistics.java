/*
 * Holds the resource counts of a generated shader: attributes, uniform floats and texture units
 * for each stage, varyings and total texture units. toString prints every count on one line.
 */
package app.render;

/**
 * Resource counts of a generated shader, filled by ShaderBuilder.computeStats.
 */
public final class ShaderStatistics
{
	public int attributeCount;
	public int uvAttributeCount;
	public int vertexUniformFloats;
	public int vertexTextureUnits;
	public int fragmentUniformFloats;
	public int fragmentTextureUnits;
	public int varyingFloats;
	public int textureUnits;

	@Override
	public String toString()
	{
		return "attributes=" + attributeCount + " (uv " + uvAttributeCount + ")"
				+ " vertexUniformFloats=" + vertexUniformFloats + " vertexTextureUnits=" + vertexTextureUnits
				+ " fragmentUniformFloats=" + fragmentUniformFloats + " fragmentTextureUnits=" + fragmentTextureUnits
				+ " varyingFloats=" + varyingFloats + " textureUnits=" + textureUnits;
	}
}

/*
 * Lists the per-vertex attributes a generated shader can declare, each with its GLSL value type
 * and a precision token; the constant's name() is the attribute identifier, as ShaderGenerator
 * uses when it rebuilds the tangent declaration text.
 */
package daldador.shader.glsl;

public enum ShaderAttribute
{
	vertex(ShaderType.vec3, "HIGHP"),
	vertex2(ShaderType.vec3, "HIGHP"),
	uv(ShaderType.vec2, "MEDIUMP"),
	uv2(ShaderType.vec2, "MEDIUMP"),
	normal(ShaderType.vec3, "LOWP"),
	normal2(ShaderType.vec3, "LOWP"),
	tangent(ShaderType.vec3, "LOWP"),
	tangent2(ShaderType.vec3, "LOWP"),
	color(ShaderType.vec4, "LOWP"),
	
	// skin
	skinIDs(ShaderType.vec4, "HIGHP"),
	skinWeights(ShaderType.vec4, "HIGHP"),
	
	// morph targets
	targetPos0(ShaderType.vec3, "HIGHP"),
	targetPos1(ShaderType.vec3, "HIGHP"),
	targetPos2(ShaderType.vec3, "HIGHP"),
	targetPos3(ShaderType.vec3, "HIGHP"),
	targetNrm0(ShaderType.vec3, "LOWP"),
	targetNrm1(ShaderType.vec3, "LOWP"),
	targetNrm2(ShaderType.vec3, "LOWP"),
	targetNrm3(ShaderType.vec3, "LOWP"),
	targetTan0(ShaderType.vec3, "LOWP"),
	targetTan1(ShaderType.vec3, "LOWP"),
	targetTan2(ShaderType.vec3, "LOWP"),
	targetTan3(ShaderType.vec3, "LOWP");
	
	public final ShaderType type;
	/**
	 * Precision token placed in the attribute declaration: HIGHP for positions, skin data and
	 * target positions, MEDIUMP for texture coordinates, LOWP for directions and color.
	 */
	public final String precision;
	
	private ShaderAttribute(ShaderType type, String precision)
	{
		this.type = type;
		this.precision = precision;
	}

}

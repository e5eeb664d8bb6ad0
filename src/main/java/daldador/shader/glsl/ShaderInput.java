/*
 * Enumerates skin, opacity map and morph-target position, normal and tangent inputs.
 */
package daldador.shader.glsl;

public enum ShaderInput
{

	Skin,
	OpacityMap,
	Target,
	TargetN,
	TargetT;
	
}

/*
 * Maps GLSL uniform and attribute types to float sizes, GLSL type names and the matching glUniform
 * upload for a ShaderUniform's value; LightMaterial is the single struct type.
 */
package daldador.shader.glsl;

import daldador.math.Int;
import daldador.math.Mat4x4;
import daldador.math.Percent;
import daldador.math.Vec2;
import daldador.math.Vec3;
import daldador.math.Vec4;
import daldador.opengl.GLc;
import daldador.opengl.IGL;
import daldador.util.IValueCopy;

public enum ShaderType
{

	Int, Float, vec2, vec3, vec4, mat3, mat4, sampler2D, samplerCube,
	LightMaterial;
	
	/**
	 * Sampler types have no float size and throw; LightMaterial counts as 6 * 4 = 24 floats.
	 */
	public final int sizeInFloats() {
		switch( this ) {
		case Int:
		case Float:
			return 1;
		case vec2:
			return 2;
		case vec3:
			return 3;
		case vec4:
			return 4;
		case mat3:
			return 3 * 3;
		case mat4:
			return 4 * 4;
		case LightMaterial: return 6 * 4;
		}
		throw new RuntimeException();
	}
	
	public final boolean isTextureUnit() {
		return this == sampler2D || this == samplerCube;
	}
	
	public final boolean isStruct() {
		switch( this ) {
		case Int:
		case Float:
		case vec2:
		case vec3:
		case vec4:
		case mat3:
		case mat4:
		case sampler2D:
		case samplerCube:
			return false;
		}
		return true;
	}
	
	/**
	 * Int and Float map to lowercase int and float; every other type returns its constant name
	 * unchanged, such as vec3 or LightMaterial.
	 */
	public final String getGlslsType() {
		switch( this ) {
		case Int: return "int";
		case Float: return "float";
		}
		return name();
	}
	
	protected final void send(IGL igl, ShaderUniform<?> uniform) {
		final IValueCopy val = uniform.getValue();
		// Struct values upload themselves and skip the location check below.
		if( val instanceof ShaderStructValue ) {
			((ShaderStructValue)val).send(igl);
			return;
		}
		
		final int loc = uniform.getLocation();
		// A negative location sends nothing.
		if( loc < 0 ) return;
		
		final GLc gl = igl.getGLc();
		Vec2 vec2;
		Vec3 vec3;
		Vec4 vec4;
		Mat4x4 mat4;
		
		switch( this )
		{
		case Int:
		// Samplers upload their texture unit number as an int value.
		case sampler2D: case samplerCube:
			igl.glUniform(loc, ((Int)val).get());
			break;
		case Float:
			igl.glUniform(loc, ((Percent)val).get());
			break;
		case vec2:
			vec2 = (Vec2)val;
			igl.glUniform(loc, vec2.getX(), vec2.getY());
			break;
		case vec3:
			vec3 = (Vec3)val;
			igl.glUniform(loc, vec3.getX(), vec3.getY(), vec3.getZ());
			break;
		case vec4:
			vec4 = (Vec4)val;
			igl.glUniform(loc, vec4.getX(), vec4.getY(), vec4.getZ(), vec4.getW());
			break;
		case mat3:
			// mat3 values are held as Mat4x4 and converted by wrapMat3 before upload.
			mat4 = (Mat4x4)val;
			igl.glUniformMatrix3(loc, 1, false, gl.wrapMat3(mat4));
			break;
		case mat4:
			mat4 = (Mat4x4)val;
			igl.glUniformMatrix4(loc, 1, false, gl.wrapMat4(mat4));
			break;
		}
	}
}

/*
 * Struct-like uniform value that binds its own locations and uploads itself.
 */
package daldador.shader.glsl;

import daldador.opengl.IGL;

public interface ShaderStructValue
{

	public void reset();
	
	public void syncLocation(IGL igl, ShaderUniform<?> uniform, int index);
	
	public void send(IGL igl);

}

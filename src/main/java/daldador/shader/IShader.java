package daldador.shader;

import daldador.opengl.IGL;

public interface IShader extends Comparable<IShader> {
	public String getName();
	
	public String getVertexCode();
	public void setVertexCode(String src);
	public String getFragmentCode();
	public void setFragmentCode(String src);
	
	/**
	 * ShaderList calls this only when isLoaded is false; false means loading failed.
	 */
	public boolean load(IGL gl);
	public String loadError();
	public void unload(IGL gl);
	public boolean isLoaded();
	
	
	/** Notify that OpenGL context has been lost and created again; to be reloaded! */
	public void onContextLost();
}

package daldador.opengl;

public interface IGLContext
{
	/**
	 * makeCurrent returns one of these three codes. CONTEXT_CURRENT_NEW means the context differs
	 * from the previous one.
	 */
	static final int CONTEXT_NOT_CURRENT = 0;
	/** contexts is the same as the previous */
	static final int CONTEXT_CURRENT = 1;
	/** contexts is not the same as the previous */
	static final int CONTEXT_CURRENT_NEW = 2;
	
	/**
	 * Make OpenGL context current
	 */
	public int makeCurrent();

	/**
	 * Release OpenGL context if it is current
	 */
	public void release();
	
	/**
	 * Destroy OpenGL context
	 */
	public void destroy();
}

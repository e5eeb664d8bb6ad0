/*
 * Adapts a JOGL GL2ES1 context to the IGL interface, mostly by forwarding each call unchanged to
 * the gl field, which setGl must supply before any GL method runs. Calls that return or take a
 * single object name share the one-element intScratch buffer instead of allocating a buffer per
 * call. Feature support comes from a fixed table that isSupported builds lazily, not from querying
 * the driver. The glc-prefixed methods map the interface's matrix, lighting, material and colour
 * calls onto fixed-function GL entry points.
 */
package app.render;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.media.opengl.GL2ES1;

import daldador.io.log.Log;
import daldador.memory.BufferPool;
import daldador.memory.MemoryAllocator;
import daldador.opengl.GLApiExt;
import daldador.opengl.GLc;
import daldador.opengl.IGL;

public final class GlWrapper implements IGL {
	/**
	 * Set only through setGl; every forwarding method dereferences it, so none of them may run
	 * before setGl has supplied a context.
	 */
	private GL2ES1 gl;
	/**
	 * Null until the first isSupported call; after that it holds one flag per GLApiExt constant,
	 * indexed by ordinal.
	 */
	private boolean[] extensionSupported;
	/**
	 * Single-slot buffer reused by glGetInteger, glGenBuffer, glDeleteBuffer and glGenTexture;
	 * each of those calls overwrites slot 0, so they must not overlap across threads, and a caller
	 * has to take the returned int before the next such call.
	 */
	private final IntBuffer intScratch = MemoryAllocator.newIntBuffer(1);
	private final GLc glc;
	
	public GlWrapper(GLc pGLc) {
		// Builds its own GLc from pGLc, so getGLc hands out this new instance, not the object the
		// caller passed in.
		glc = new GLc(pGLc);
	}

	/**
	 * Can be called again to swap in another context; it does not rebuild the cached extension
	 * table or glc.
	 */
	public final void setGl(GL2ES1 gl) {
		this.gl = gl;
	}

	@Override
	public final boolean isSupported(GLApiExt extension) {
		// The table is built on the first call only; extensionSupported is assigned after the
		// whole loop, so if the default branch throws, the field stays null and the next call
		// starts the build over.
		if (extensionSupported == null) {
			final boolean[] supported = new boolean[GLApiExt.values().length];

			for (GLApiExt impl : GLApiExt.values()) {
				final boolean support;
				// Answers are fixed here rather than read from the driver; a GLApiExt constant
				// with no case reaches default and throws, so each constant added to the enum
				// needs a case here too.
				switch (impl) {
				case fixedPipeline:
					support = true;
					break;
				case vbo:
					support = true;
					break;
				case vao:
					support = false;
					break;
				case va:
					support = true;
					break;
				case vbo_map:
					support = false;
					break;
				case shaderGlsl:
					support = false;
					break;
				case textureCubeMap:
					support = true;
					break;
				case textureNpod:
					support = false;
					break;
				case textureClampToEdge:
					support = true;
					break;
				case textureHwMipmap:
					support = true;
					break;
				case textureLuminanceAlpha:
					support = true;
					break;
				case textureFloat:
					support = false;
					break;
				case textureCompressed:
					support = true;
					break;
				case textureCompressedS3tc:
					support = false;
					break;
				case textureCompressed3dc:
					support = false;
					break;
				case textureCompressedLatc:
					support = false;
					break;
				case textureCompressedRgtc:
					support = false;
					break;
				case textureCompressedEtc1:
					support = false;
					break;
				case textureAlphaToCoverage:
					support = true;
					break;
				case textureAnisotropic:
					support = false;
					break;
				case multiTexturing:
					support = true;
					break;
				default:
					throw new RuntimeException();
				}
				// Example: for vbo, support is true, so supported[vbo.ordinal()] becomes true and
				// "Extension:vbo" is logged; vao is stored as false and logs nothing.
				supported[impl.ordinal()] = support;
				if (support) {
					// Logging happens once per supported entry, and only while the table is first
					// built.
					Log.println("Extension:" + impl.name());
				}
			}
			extensionSupported = supported;
		}

		// extension must be non-null, since calling ordinal() on null throws NullPointerException.
		return extensionSupported[extension.ordinal()];
	}

	@Override
	public final int glGetError() {
		return gl.glGetError();
	}

	@Override
	public final void glEnable(int cap) {
		gl.glEnable(cap);
	}

	@Override
	public final void glDisable(int cap) {
		gl.glDisable(cap);
	}

	@Override
	public final boolean glIsEnabled(int cap) {
		return gl.glIsEnabled(cap);
	}

	@Override
	public final int glGetInteger(int pName) {
		// Reads into slot 0 of the shared scratch buffer and returns that slot, so only the first
		// value the query writes reaches the caller.
		final IntBuffer buffer = intScratch;
		gl.glGetIntegerv(pName, buffer);
		return buffer.get(0);
	}

	@Override
	public final void glGetFloat(int pName, FloatBuffer buffer) {
		// Writes straight into the caller's buffer, which needs room for every value the queried
		// parameter returns.
		gl.glGetFloatv(pName, buffer);
	}

	@Override
	public final void glClear(int mask) {
		gl.glClear(mask);
	}

	@Override
	public final void glReadPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels) {
		gl.glReadPixels(x, y, width, height, format, type, pixels);
	}

	@Override
	public final void glReadPixels(int x, int y, int width, int height, int format, int type, FloatBuffer pixels) {
		gl.glReadPixels(x, y, width, height, format, type, pixels);
	}

	@Override
	public final void glDepthMask(boolean flag) {
		gl.glDepthMask(flag);
	}

	@Override
	public final void glClearColor(float red, float green, float blue, float alpha) {
		gl.glClearColor(red, green, blue, alpha);
	}

	@Override
	public final void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
		gl.glColorMask(red, green, blue, alpha);
	}

	@Override
	public final void glClearDepth(double depth) {
		gl.glClearDepth(depth);
	}

	@Override
	public final void glDepthFunc(int zFunc) {
		gl.glDepthFunc(zFunc);
	}

	@Override
	public final void glClearStencil(int s) {
		gl.glClearStencil(s);
	}

	@Override
	public final void glStencilFunc(int func, int ref, int mask) {
		gl.glStencilFunc(func, ref, mask);
	}

	@Override
	public final void glStencilOp(int fail, int zFail, int zPass) {
		gl.glStencilOp(fail, zFail, zPass);
	}

	@Override
	public final void glBlendFunc(int srcfactor, int dstfactor) {
		gl.glBlendFunc(srcfactor, dstfactor);
	}

	@Override
	public final void glAlphaFunc(int func, float ref) {
		gl.glAlphaFunc(func, ref);
	}

	@Override
	public final void glFog(int pName, int value) {
		// The int value is widened to float and sent through glFogf, so 2 arrives as 2.0f; ints up
		// to 2^24 in magnitude convert exactly.
		gl.glFogf(pName, value);
	}

	@Override
	public final void glFog(int pName, float param) {
		gl.glFogf(pName, param);
	}

	@Override
	public final void glFog(int pName, FloatBuffer params) {
		gl.glFogfv(pName, params);
	}

	@Override
	public final void glClipPlane(int plane, float[] equation) {
		throw new RuntimeException();
	}

	@Override
	public final void glPolygonMode(int face, int mode) {
		// Ignored
	}

	@Override
	public final void glCullFace(int mode) {
		gl.glCullFace(mode);
	}

	@Override
	public final void glLineWidth(float width) {
		gl.glLineWidth(width);
	}

	@Override
	public final GLc getGLc() {
		return glc;
	}

	@Override
	public final void glcLoadModelview(FloatBuffer matrix) {
		// Leaves the matrix mode at GL_MODELVIEW after loading, so later fixed-function matrix
		// calls that rely on the current mode act on the modelview matrix.
		gl.glMatrixMode(GL2ES1.GL_MODELVIEW);
		gl.glLoadMatrixf(matrix);
	}

	@Override
	public final void glcLoadProjection(FloatBuffer matrix) {
		// The same two steps for the projection matrix; the mode has to be switched first, or
		// glLoadMatrixf would overwrite whichever matrix was current.
		gl.glMatrixMode(GL2ES1.GL_PROJECTION);
		gl.glLoadMatrixf(matrix);
	}

	@Override
	public final void glcLight(int light, int pname, float param) {
		gl.glLightf(light, pname, param);
	}

	@Override
	public final void glcLight(int light, int pname, FloatBuffer params) {
		gl.glLightfv(light, pname, params);
	}

	@Override
	public final void glcLightModel(int pname, float param) {
		gl.glLightModelf(pname, param);
	}

	@Override
	public final void glcLightModel(int pname, FloatBuffer params) {
		gl.glLightModelfv(pname, params);
	}

	@Override
	public final void glcMaterial(int face, int pname, FloatBuffer params) {
		gl.glMaterialfv(face, pname, params);
	}

	@Override
	public final void glcMaterial(int face, int pname, float param) {
		gl.glMaterialf(face, pname, param);
	}

	@Override
	public final void glViewport(int x, int y, int width, int height) {
		gl.glViewport(x, y, width, height);
	}

	@Override
	public final void glScissor(int x, int y, int width, int height) {
		gl.glScissor(x, y, width, height);
	}

	@Override
	public final void glcColor(byte r, byte g, byte b, byte a) {
		// GL reads these bytes as unsigned, so a Java byte of -1 gives the full channel value 255
		// and -128 gives 128.
		gl.glColor4ub(r, g, b, a);
	}

	@Override
	public final void glPolygonOffset(float factor, float units) {
		gl.glPolygonOffset(factor, units);
	}

	@Override
	public final void glEnableClientState(int array) {
		gl.glEnableClientState(array);
	}

	@Override
	public final void glDisableClientState(int array) {
		gl.glDisableClientState(array);
	}

	@Override
	public final void glEnableVertexAttribArray(int index) {
		throw new RuntimeException();
	}

	@Override
	public final void glDisableVertexAttribArray(int index) {
		throw new RuntimeException();
	}

	@Override
	public final void glVertexPointer(int size, int type, int stride, long pointer) {
		// The long overloads pass a byte offset into the buffer currently bound to the
		// array-buffer target, not a client memory address.
		gl.glVertexPointer(size, type, stride, pointer);
	}

	@Override
	public final void glNormalPointer(int type, int stride, long pointer) {
		gl.glNormalPointer(type, stride, pointer);
	}

	@Override
	public final void glTexCoordPointer(int size, int type, int stride, long pointer) {
		gl.glTexCoordPointer(size, type, stride, pointer);
	}

	@Override
	public final void glColorPointer(int size, int type, int stride, long pointer) {
		gl.glColorPointer(size, type, stride, pointer);
	}

	@Override
	public final void glVertexPointer(int size, int type, int stride, FloatBuffer pointer) {
		// The buffer overloads point GL at client-side memory, which GL reads at draw time, so the
		// buffer must stay alive and unchanged until the draw call that uses it.
		gl.glVertexPointer(size, type, stride, pointer);
	}

	@Override
	public final void glNormalPointer(int type, int stride, FloatBuffer pointer) {
		gl.glNormalPointer(type, stride, pointer);
	}

	@Override
	public final void glTexCoordPointer(int size, int type, int stride, FloatBuffer pointer) {
		gl.glTexCoordPointer(size, type, stride, pointer);
	}

	@Override
	public final void glColorPointer(int size, int type, int stride, ByteBuffer pointer) {
		gl.glColorPointer(size, type, stride, pointer);
	}

	@Override
	public final void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, ByteBuffer pointer) {
		throw new RuntimeException();
	}

	@Override
	public final void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, FloatBuffer pointer) {
		throw new RuntimeException();
	}

	@Override
	public final void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long pointer) {
		throw new RuntimeException();
	}

	@Override
	public final void glDrawElements(int mode, int count, int type, IntBuffer indices) {
		gl.glDrawElements(mode, count, type, indices);
	}

	@Override
	public final void glDrawElements(int mode, int count, int type, ShortBuffer indices) {
		gl.glDrawElements(mode, count, type, indices);
	}

	@Override
	public final void glDrawElements(int mode, int count, int type, int indices_buffer_offset) {
		// This int is a byte offset into the bound element array buffer, not a count or an index
		// value.
		gl.glDrawElements(mode, count, type, indices_buffer_offset);
	}

	@Override
	public final int glGenBuffer() {
		final IntBuffer buffer = intScratch;
		// Slot 0 is cleared first so that, if glGenBuffers writes nothing, the method returns 0
		// rather than a name left over from an earlier call that used the scratch buffer.
		buffer.put(0, 0);
		gl.glGenBuffers(1, buffer);
		return buffer.get(0);
	}

	@Override
	public final void glDeleteBuffer(int buffer) {
		final IntBuffer pbuffer = intScratch;
		// The name is written into the scratch slot because glDeleteBuffers takes a buffer of
		// names; the count here is always 1.
		pbuffer.put(0, buffer);
		gl.glDeleteBuffers(1, pbuffer);
	}

	@Override
	public final void glBindBuffer(int target, int buffer) {
		gl.glBindBuffer(target, buffer);
	}

	@Override
	public final void glBufferData(int target, int size, ByteBuffer data, int usage) {
		// size is passed separately from data, so the caller decides the byte count, not data's
		// remaining bytes.
		gl.glBufferData(target, size, data, usage);
	}

	@Override
	public final ByteBuffer glMapBuffer(int target, int access) {
		throw new RuntimeException();
	}

	@Override
	public final void glUnmapBuffer(int target) {
		throw new RuntimeException();
	}

	@Override
	public final void glBufferSubData(int target, int offset, ByteBuffer data) {
		// The size comes from data.remaining(): with position 4 and limit 16, 12 bytes are
		// uploaded starting at offset in the bound buffer.
		gl.glBufferSubData(target, offset, data.remaining(), data);
	}

	@Override
	public final int glGenVertexArray() {
		return 0;
	}

	@Override
	public final void glBindVertexArray(int array) {
		throw new RuntimeException();
	}

	@Override
	public final void glDeleteVertexArray(int array) {
		throw new RuntimeException();
	}

	@Override
	public final int glCreateShader(int type) {
		return 0;
	}

	@Override
	public final void glShaderSource(int shader, String source) {
		throw new RuntimeException();

	}

	@Override
	public final void glCompileShader(int shader) {
		throw new RuntimeException();
	}

	@Override
	public final void glGetShader(int shader, int pName, IntBuffer params) {
		params.put(0, 0);
		throw new RuntimeException();
	}

	@Override
	public final String glGetShaderInfoLog(int shader) {
		throw new RuntimeException();
	}

	@Override
	public final void glDeleteShader(int shader) {
		throw new RuntimeException();
	}

	@Override
	public final int glCreateProgram() {
		throw new RuntimeException();
	}

	@Override
	public final void glAttachShader(int program, int shader) {
		throw new RuntimeException();
	}

	@Override
	public final void glLinkProgram(int program) {
		throw new RuntimeException();
	}

	@Override
	public final void glGetProgram(int program, int pName, IntBuffer params) {
		throw new RuntimeException();
	}

	@Override
	public final String glGetProgramInfoLog(int program) {
		throw new RuntimeException();
	}

	@Override
	public final void glValidateProgram(int program) {
		throw new RuntimeException();
	}

	@Override
	public final void glDeleteProgram(int program) {
		throw new RuntimeException();
	}

	@Override
	public final void glUseProgram(int program) {
		throw new RuntimeException();
	}

	@Override
	public final void glGetActiveAttrib(int program, int index, int size, IntBuffer length, IntBuffer size_type, IntBuffer type, ByteBuffer name) {
		throw new RuntimeException();

	}

	@Override
	public final int glGetAttribLocation(int program, String name) {
		throw new RuntimeException();
	}

	@Override
	public final void glBindAttribLocation(int program, int index, String name) {
		throw new RuntimeException();

	}

	@Override
	public final int glGetUniformLocation(int program, String name) {
		throw new RuntimeException();
	}

	@Override
	public final void glUniform(int location, int val) {
		throw new RuntimeException();
	}

	@Override
	public final void glUniform(int location, float val) {
		throw new RuntimeException();
	}

	@Override
	public final void glUniform(int location, float val1, float val2) {
		throw new RuntimeException();
	}

	@Override
	public final void glUniform(int location, float val1, float val2, float val3) {
		throw new RuntimeException();
	}

	@Override
	public final void glUniform(int location, float val1, float val2, float val3, float val4) {
		throw new RuntimeException();
	}

	@Override
	public final void glUniformMatrix3(int location, int count, boolean transpose, FloatBuffer value) {
		throw new RuntimeException();
	}

	@Override
	public final void glUniformMatrix4(int location, int count, boolean transpose, FloatBuffer value) {
		throw new RuntimeException();
	}

	@Override
	public final void glVertexAttrib(int location, float val) {
		throw new RuntimeException();
	}

	@Override
	public final void glVertexAttrib(int location, float val1, float val2) {
		throw new RuntimeException();
	}

	@Override
	public final void glVertexAttrib(int location, float val1, float val2, float val3) {
		throw new RuntimeException();
	}

	@Override
	public final void glVertexAttrib(int location, float val1, float val2, float val3, float val4) {
		throw new RuntimeException();

	}

	@Override
	public final boolean glIsTexture(int texture) {
		return gl.glIsTexture(texture);
	}

	@Override
	public final void glActiveTexture(int texture) {
		gl.glActiveTexture(texture);
	}

	@Override
	public final void glBindTexture(int target, int texture) {
		gl.glBindTexture(target, texture);
	}

	@Override
	public final int glGenTexture() {
		final IntBuffer buffer = intScratch;
		// Returns whatever name glGenTextures left in slot 0 of the shared scratch buffer.
		gl.glGenTextures(1, buffer);
		return buffer.get(0);
	}

	@Override
	public final void glGenerateMipmap(int target) {
		gl.glGenerateMipmap(target);
	}

	@Override
	public final void glDeleteTexture(int textureId) {
		// Builds the name buffer through BufferPool.wrap instead of the scratch buffer; only one
		// name is deleted.
		gl.glDeleteTextures(1, BufferPool.wrap(textureId));
	}

	@Override
	public final void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, ByteBuffer pixels) {
		gl.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
	}

	@Override
	public final void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, ByteBuffer data) {
		gl.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, data);
	}

	@Override
	public final void glCopyTexImage2D(int target, int level, int internalFormat, int x, int y, int width, int height, int border) {
		gl.glCopyTexImage2D(target, level, internalFormat, x, y, width, height, border);
	}

	@Override
	public final void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height) {
		gl.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height);
	}

	@Override
	public final void glPixelStore(int pName, int param) {
		// The int variant of the pixel-store call is used, so param reaches GL unchanged.
		gl.glPixelStorei(pName, param);
	}

	@Override
	public final void glTexParameter(int target, int pName, int parameter) {
		gl.glTexParameteri(target, pName, parameter);
	}

	@Override
	public final void glTexParameter(int target, int pName, float parameter) {
		// The float overload goes to glTexParameterf, while the int overload above goes to
		// glTexParameteri, so the Java argument type picks the GL entry point.
		gl.glTexParameterf(target, pName, parameter);
	}

	@Override
	public final void glTexEnv(int target, int pName, int parameter) {
		// The int parameter is widened to float for glTexEnvf; enum values such as GL_MODULATE
		// (0x2100) lie far below 2^24 and convert exactly.
		gl.glTexEnvf(target, pName, parameter);
	}

	@Override
	public final String glGetString(int name) {
		return gl.glGetString(name);
	}

	@Override
	public final void glPointSize(float size) {
		gl.glPointSize(size);
	}
}

/*
 * Implements IGL on top of a JOGL GL2 object. Most calls are forwarded unchanged; a few adapt
 * their arguments: single names go through a one-int scratch buffer, float arrays become double
 * buffers, and for client-memory buffers the count, size and element type come from the buffer
 * itself. A GL2 must be handed in through setGl before any GL method runs, since every call
 * dereferences that field. Extension support is probed lazily on the first isSupported call and
 * the resulting array is reused afterwards. The scratch buffer is shared by every single-name
 * method, so each reads its result back before returning and calls must not overlap.
 */
package app.render;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.media.opengl.GL2;

import daldador.memory.BufferPool;
import daldador.memory.MemoryAllocator;
import daldador.opengl.GLApiExt;
import daldador.opengl.GLc;
import daldador.opengl.IGL;

/**
 * Passes IGL calls through to a JOGL 2 GL2 object, the default JOGL2 GL (desktop, fixed pipeline
 * and ARB shader objects). It follows GLBridge, its LWJGL twin, call for call: where LWJGL takes a
 * count, size or type from the buffer, the same value is taken from the buffer here.
 */
public final class Jogl2GL2Gl implements IGL {
	public Jogl2GL2Gl(GLc glc) {
		// getGLc hands out this newly built GLc, not the instance passed in.
		this.glc = new GLc(glc);
		// One-int scratch buffer, only touched with absolute put/get.
		this.scratchInts = MemoryAllocator.newIntBuffer(1);
		// Null marks support as not yet probed; probing waits for the first isSupported call,
		// which normally comes after setGl has supplied a GL2.
		extensionSupport = null;
	}

	/**
	 * Must be called, by Jogl2Api.update, before any GL call.
	 */
	public final void setGl(GL2 gl) {
		// Every other method uses this field directly, so calling any of them before setGl throws
		// NullPointerException. A later call simply replaces the GL2 and leaves the extension
		// cache untouched.
		this.gl = gl;
	}

	@Override
	public final boolean isSupported(GLApiExt extension) {
		// The check runs once per object and is handed this wrapper itself. Its result is indexed
		// by enum ordinal and is never refreshed, even if setGl later swaps the GL2.
		if (extensionSupport == null)
			extensionSupport = GLApiExt.checkOpenGLSupport(this, false);
		return extensionSupport[extension.ordinal()];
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
	public final int glGetInteger(int pname) {
		IntBuffer buffer = this.scratchInts;
		// GL writes at the buffer's position, which absolute put/get keep at 0, so exactly one int
		// comes back; this suits pnames that return a single value.
		gl.glGetIntegerv(pname, buffer);
		return buffer.get(0);
	}

	@Override
	public final void glGetFloat(int pname, FloatBuffer params) {
		gl.glGetFloatv(pname, params);
	}

	@Override
	public final GLc getGLc() {
		return this.glc;
	}

	@Override
	public final void glcLoadModelview(FloatBuffer matrix) {
		// The matrix mode stays MODELVIEW afterwards, so callers expecting a different current
		// mode must set it themselves.
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadMatrixf(matrix);
	}

	@Override
	public final void glcLoadProjection(FloatBuffer matrix) {
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadMatrixf(matrix);
	}

	@Override
	public final void glcColor(byte r, byte g, byte b, byte a) {
		// GL reads these bytes as unsigned, so (byte) -1 gives full intensity 255 and (byte) 0x80
		// gives 128.
		gl.glColor4ub(r, g, b, a);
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
	public final void glcMaterial(int face, int pname, FloatBuffer param) {
		gl.glMaterialfv(face, pname, param);
	}

	@Override
	public final void glcMaterial(int face, int pname, float param) {
		gl.glMaterialf(face, pname, param);
	}

	@Override
	public final void glClear(int mask) {
		gl.glClear(mask);
	}

	@Override
	public final void glReadPixels(int x, int y, int width, int height,
			int format, int type, ByteBuffer pixels) {
		gl.glReadPixels(x, y, width, height, format, type, pixels);
	}

	@Override
	public final void glReadPixels(int x, int y, int width, int height,
			int format, int type, FloatBuffer pixels) {
		gl.glReadPixels(x, y, width, height, format, type, pixels);
	}

	@Override
	public final void glDepthMask(boolean flag) {
		gl.glDepthMask(flag);
	}

	@Override
	public final void glClearColor(float red, float green, float blue,
			float alpha) {
		gl.glClearColor(red, green, blue, alpha);
	}

	@Override
	public final void glColorMask(boolean red, boolean green, boolean blue,
			boolean alpha) {
		gl.glColorMask(red, green, blue, alpha);
	}

	@Override
	public final void glClearDepth(double depth) {
		gl.glClearDepth(depth);
	}

	@Override
	public final void glDepthFunc(int func) {
		gl.glDepthFunc(func);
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
	public final void glStencilOp(int fail, int zfail, int zpass) {
		gl.glStencilOp(fail, zfail, zpass);
	}

	@Override
	public final void glBlendFunc(int sfactor, int dfactor) {
		gl.glBlendFunc(sfactor, dfactor);
	}

	@Override
	public final void glAlphaFunc(int func, float ref) {
		gl.glAlphaFunc(func, ref);
	}

	@Override
	public final void glFog(int pname, int param) {
		gl.glFogi(pname, param);
	}

	@Override
	public final void glFog(int pname, float param) {
		gl.glFogf(pname, param);
	}

	@Override
	public final void glFog(int pname, FloatBuffer params) {
		gl.glFogfv(pname, params);
	}

	@Override
	public final void glClipPlane(int plane, float[] equation) {
		// glClipPlane takes doubles, so the float plane equation is widened into a pooled double
		// buffer; GL reads four coefficients from it.
		gl.glClipPlane(plane, BufferPool.wrapToDouble(equation));
	}

	@Override
	public final void glPolygonMode(int face, int mode) {
		gl.glPolygonMode(face, mode);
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
	public final void glViewport(int x, int y, int width, int height) {
		gl.glViewport(x, y, width, height);
	}

	@Override
	public final void glScissor(int x, int y, int width, int height) {
		gl.glScissor(x, y, width, height);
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
	public final void glVertexPointer(int size, int type, int stride,
			long pointer) {
		// The long form is a byte offset into the currently bound array buffer, not a client
		// pointer.
		gl.glVertexPointer(size, type, stride, pointer);
	}

	@Override
	public final void glNormalPointer(int type, int stride, long pointer) {
		gl.glNormalPointer(type, stride, pointer);
	}

	@Override
	public final void glTexCoordPointer(int size, int type, int stride,
			long pointer) {
		gl.glTexCoordPointer(size, type, stride, pointer);
	}

	@Override
	public final void glColorPointer(int size, int type, int stride,
			long pointer) {
		gl.glColorPointer(size, type, stride, pointer);
	}

	@Override
	public final void glVertexPointer(int size, int type, int stride,
			FloatBuffer pointer) {
		// The type argument is ignored and GL_FLOAT is sent, because the data is a FloatBuffer;
		// the same holds for the other FloatBuffer pointer overloads below.
		gl.glVertexPointer(size, GL2.GL_FLOAT, stride, pointer);
	}

	@Override
	public final void glNormalPointer(int type, int stride, FloatBuffer pointer) {
		gl.glNormalPointer(GL2.GL_FLOAT, stride, pointer);
	}

	@Override
	public final void glTexCoordPointer(int size, int type, int stride,
			FloatBuffer pointer) {
		gl.glTexCoordPointer(size, GL2.GL_FLOAT, stride, pointer);
	}

	@Override
	public final void glColorPointer(int size, int type, int stride,
			ByteBuffer pointer) {
		// Any type other than GL_UNSIGNED_BYTE collapses to GL_BYTE, so passing GL_FLOAT here
		// sends GL_BYTE; the ByteBuffer holds bytes either way.
		gl.glColorPointer(size, type == GL2.GL_UNSIGNED_BYTE ? GL2.GL_UNSIGNED_BYTE : GL2.GL_BYTE, stride, pointer);
	}

	@Override
	public final void glDrawElements(int mode, int count, int type,
			IntBuffer indices) {
		// count and type are ignored: every remaining index is drawn. A buffer at position 3 with
		// limit 9 draws 6 indices starting at the fourth.
		gl.glDrawElements(mode, indices.remaining(), GL2.GL_UNSIGNED_INT, indices);
	}

	@Override
	public final void glDrawElements(int mode, int count, int type,
			ShortBuffer indices) {
		gl.glDrawElements(mode, indices.remaining(), GL2.GL_UNSIGNED_SHORT, indices);
	}

	@Override
	public final void glDrawElements(int mode, int count, int type, int indices) {
		// In this overload indices is a byte offset into the bound element buffer, and count and
		// type are passed through as given.
		gl.glDrawElements(mode, count, type, indices);
	}

	@Override
	public final int glGenBuffer() {
		// Without VBO support the method returns 0, GL's reserved "no buffer" name, so callers can
		// check the result instead of the extension.
		if (isSupported(GLApiExt.vbo)) {
			IntBuffer buffer = this.scratchInts;
			// Zeroing the slot first means 0 is returned if GL writes nothing, rather than a value
			// left over from an earlier scratch use.
			buffer.put(0, 0);
			gl.glGenBuffers(1, buffer);
			return buffer.get(0);
		} else {
			return 0;
		}
	}

	@Override
	public final void glDeleteBuffer(int buffer) {
		IntBuffer buffers = this.scratchInts;
		// GL silently ignores name 0, so deleting what a failed glGenBuffer returned is harmless.
		buffers.put(0, buffer);
		gl.glDeleteBuffers(1, buffers);
	}

	@Override
	public final void glBindBuffer(int target, int buffer) {
		gl.glBindBuffer(target, buffer);
	}

	@Override
	public final void glBufferData(int target, int size, ByteBuffer data,
			int usage) {
		// With null data, GL only reserves size bytes. Otherwise data.remaining() sets the size.
		gl.glBufferData(target, data == null ? size : data.remaining(), data, usage);
	}

	@Override
	public final ByteBuffer glMapBuffer(int target, int access) {
		// The returned buffer views GL-owned memory and is valid only until glUnmapBuffer is
		// called on the same target.
		return gl.glMapBuffer(target, access);
	}

	@Override
	public final void glUnmapBuffer(int target) {
		// GL's boolean result, which reports whether the contents survived while mapped, is
		// discarded.
		gl.glUnmapBuffer(target);
	}

	@Override
	public final void glBufferSubData(int target, int offset, ByteBuffer data) {
		// The byte count is data.remaining(), written starting at byte offset within the bound
		// buffer.
		gl.glBufferSubData(target, offset, data.remaining(), data);
	}

	@Override
	public final int glGenVertexArray() {
		// Mirrors glGenBuffer: 0 when VAOs are unsupported, and the slot is cleared before GL
		// fills it.
		if (isSupported(GLApiExt.vao)) {
			IntBuffer buffer = this.scratchInts;
			buffer.put(0, 0);
			gl.glGenVertexArrays(1, buffer);
			return buffer.get(0);
		} else {
			return 0;
		}
	}

	@Override
	public final void glBindVertexArray(int array) {
		gl.glBindVertexArray(array);
	}

	@Override
	public final void glDeleteVertexArray(int array) {
		IntBuffer buffer = this.scratchInts;
		buffer.put(0, array);
		gl.glDeleteVertexArrays(1, buffer);
	}

	@Override
	public final int glCreateShader(int type) {
		// ARB shader-object calls are used throughout, and glGetObjectParameterivARB works on
		// shaders and programs alike, which lets getInfoLog serve both.
		return gl.glCreateShaderObjectARB(type);
	}

	@Override
	public final void glShaderSource(int shader, String source) {
		// The single source is wrapped in a one-element array; a null length array tells GL to
		// read each string whole.
		gl.glShaderSourceARB(shader, 1, new String[] { source }, null);
	}

	@Override
	public final void glCompileShader(int shader) {
		gl.glCompileShaderARB(shader);
	}

	@Override
	public final void glGetShader(int shader, int pname, IntBuffer params) {
		gl.glGetObjectParameterivARB(shader, pname, params);
	}

	@Override
	public final String glGetShaderInfoLog(int shader) {
		return getInfoLog(shader);
	}

	/**
	 * The reported log length includes the terminator; the written length, read back into the
	 * same scratch buffer, excludes it.
	 */
	private String getInfoLog(int object) {
		IntBuffer buffer = this.scratchInts;
		gl.glGetObjectParameterivARB(object, GL2.GL_OBJECT_INFO_LOG_LENGTH_ARB, buffer);
		int size = buffer.get(0);
		BufferPool.push();
		// With a reported length of 12 (11 characters plus terminator), 13 bytes are allocated, GL
		// writes the 11 characters and a terminator and stores 11 in the scratch buffer, and the
		// String covers bytes 0 to 10. A reported length of 0 yields a 1-byte buffer and an empty
		// string.
		ByteBuffer buff = BufferPool.useByteBuffer(size + 1);
		gl.glGetInfoLogARB(object, buff.remaining(), buffer, buff);
		String data = MemoryAllocator.toString(buff, 0, buffer.get(0));
		// The String is built before pop releases the pooled buffer; push and pop must stay paired
		// around the use.
		BufferPool.pop();
		return data;
	}

	@Override
	public final void glDeleteShader(int shader) {
		gl.glDeleteObjectARB(shader);
	}

	@Override
	public final int glCreateProgram() {
		return gl.glCreateProgramObjectARB();
	}

	@Override
	public final void glAttachShader(int program, int shader) {
		gl.glAttachObjectARB(program, shader);
	}

	@Override
	public final void glLinkProgram(int program) {
		gl.glLinkProgramARB(program);
	}

	@Override
	public final void glGetProgram(int program, int pname, IntBuffer params) {
		gl.glGetObjectParameterivARB(program, pname, params);
	}

	@Override
	public final String glGetProgramInfoLog(int program) {
		return getInfoLog(program);
	}

	@Override
	public final void glValidateProgram(int program) {
		gl.glValidateProgramARB(program);
	}

	@Override
	public final void glDeleteProgram(int program) {
		gl.glDeleteObjectARB(program);
	}

	@Override
	public final void glUseProgram(int program) {
		gl.glUseProgramObjectARB(program);
	}

	@Override
	public final void glGetActiveAttrib(int program, int index, int bufSize,
			IntBuffer length, IntBuffer size, IntBuffer type, ByteBuffer name) {
		// bufSize is ignored; GL is told the name buffer's remaining capacity instead.
		gl.glGetActiveAttrib(program, index, name.remaining(), length, size, type, name);
	}

	@Override
	public final int glGetAttribLocation(int program, String name) {
		return gl.glGetAttribLocation(program, name);
	}

	@Override
	public final void glBindAttribLocation(int program, int index, String name) {
		gl.glBindAttribLocation(program, index, name);
	}

	@Override
	public final int glGetUniformLocation(int program, String name) {
		// GL returns -1 for names that are unknown or not active in the linked program.
		return gl.glGetUniformLocationARB(program, name);
	}

	@Override
	public final void glUniform(int location, int v0) {
		// The integer form is the one used to point sampler uniforms at a texture unit.
		gl.glUniform1iARB(location, v0);
	}

	@Override
	public final void glUniform(int location, float v0) {
		gl.glUniform1fARB(location, v0);
	}

	@Override
	public final void glUniform(int location, float v0, float v1) {
		gl.glUniform2fARB(location, v0, v1);
	}

	@Override
	public final void glUniform(int location, float v0, float v1, float v2) {
		gl.glUniform3fARB(location, v0, v1, v2);
	}

	@Override
	public final void glUniform(int location, float v0, float v1, float v2,
			float v3) {
		gl.glUniform4fARB(location, v0, v1, v2, v3);
	}

	@Override
	public final void glUniformMatrix3(int location, int count,
			boolean transpose, FloatBuffer value) {
		// The count argument is ignored; matrices are counted from the buffer, so 18 floats give
		// 2, and 20 floats also give 2 because integer division drops the extra floats.
		gl.glUniformMatrix3fvARB(location, value.remaining() / 9, transpose, value);
	}

	@Override
	public final void glUniformMatrix4(int location, int count,
			boolean transpose, FloatBuffer value) {
		// Same as above with 16 floats per matrix: 32 floats send 2 matrices.
		gl.glUniformMatrix4fvARB(location, value.remaining() / 16, transpose, value);
	}

	@Override
	public final void glVertexAttrib(int index, float v0) {
		gl.glVertexAttrib1fARB(index, v0);
	}

	@Override
	public final void glVertexAttrib(int index, float v0, float v1) {
		gl.glVertexAttrib2fARB(index, v0, v1);
	}

	@Override
	public final void glVertexAttrib(int index, float v0, float v1, float v2) {
		gl.glVertexAttrib3fARB(index, v0, v1, v2);
	}

	@Override
	public final void glVertexAttrib(int index, float v0, float v1, float v2,
			float v3) {
		gl.glVertexAttrib4fARB(index, v0, v1, v2, v3);
	}

	@Override
	public final void glEnableVertexAttribArray(int index) {
		gl.glEnableVertexAttribArrayARB(index);
	}

	@Override
	public final void glDisableVertexAttribArray(int index) {
		gl.glDisableVertexAttribArrayARB(index);
	}

	@Override
	public final void glVertexAttribPointer(int index, int size, int type,
			boolean normalized, int stride, ByteBuffer pointer) {
		// As in glColorPointer, any type but GL_UNSIGNED_BYTE becomes GL_BYTE.
		gl.glVertexAttribPointerARB(index, size,
				type == GL2.GL_UNSIGNED_BYTE ? GL2.GL_UNSIGNED_BYTE : GL2.GL_BYTE, normalized, stride, pointer);
	}

	@Override
	public final void glVertexAttribPointer(int index, int size, int type,
			boolean normalized, int stride, FloatBuffer pointer) {
		gl.glVertexAttribPointerARB(index, size, GL2.GL_FLOAT, normalized, stride, pointer);
	}

	@Override
	public final void glVertexAttribPointer(int index, int size, int type,
			boolean normalized, int stride, long pointer) {
		gl.glVertexAttribPointerARB(index, size, type, normalized, stride, pointer);
	}

	@Override
	public final boolean glIsTexture(int texture) {
		return gl.glIsTexture(texture);
	}

	@Override
	public final void glActiveTexture(int unit) {
		gl.glActiveTexture(unit);
	}

	@Override
	public final void glBindTexture(int target, int texture) {
		gl.glBindTexture(target, texture);
	}

	@Override
	public final int glGenTexture() {
		IntBuffer buffer = this.scratchInts;
		// Unlike glGenBuffer, the slot is not cleared first; the result is whatever GL writes
		// there.
		gl.glGenTextures(1, buffer);
		return buffer.get(0);
	}

	@Override
	public final void glGenerateMipmap(int target) {
		gl.glGenerateMipmap(target);
	}

	@Override
	public final void glDeleteTexture(int texture) {
		// This method wraps the name with BufferPool rather than using the scratch buffer.
		gl.glDeleteTextures(1, BufferPool.wrap(texture));
	}

	@Override
	public final void glTexImage2D(int target, int level, int internalformat,
			int width, int height, int border, int format, int type,
			ByteBuffer pixels) {
		gl.glTexImage2D(target, level, internalformat, width, height, border,
				format, type, pixels);
	}

	@Override
	public final void glCompressedTexImage2D(int target, int level,
			int internalformat, int width, int height, int border,
			int imageSize, ByteBuffer data) {
		// imageSize is ignored; the byte count sent is data.remaining().
		gl.glCompressedTexImage2D(target, level, internalformat, width, height,
				border, data.remaining(), data);
	}

	@Override
	public final void glCopyTexImage2D(int target, int level,
			int internalformat, int x, int y, int width, int height, int border) {
		gl.glCopyTexImage2D(target, level, internalformat, x, y, width,
				height, border);
	}

	@Override
	public final void glCopyTexSubImage2D(int target, int level, int xoffset,
			int yoffset, int x, int y, int width, int height) {
		gl.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width,
				height);
	}

	@Override
	public final void glPixelStore(int pname, int param) {
		gl.glPixelStorei(pname, param);
	}

	@Override
	public final void glTexParameter(int target, int pname, int param) {
		gl.glTexParameteri(target, pname, param);
	}

	@Override
	public final void glTexParameter(int target, int pname, float param) {
		gl.glTexParameterf(target, pname, param);
	}

	@Override
	public final void glTexEnv(int target, int pname, int param) {
		gl.glTexEnvi(target, pname, param);
	}

	@Override
	public final String glGetString(int name) {
		return gl.glGetString(name);
	}

	@Override
	public final void glPointSize(float size) {
		gl.glPointSize(size);
	}

	/**
	 * Returned by getGLc; set once in the constructor.
	 */
	private final GLc glc;
	/**
	 * Shared by glGetInteger, the glGen and glDelete single-name methods, and getInfoLog; only
	 * index 0 is used.
	 */
	private final IntBuffer scratchInts;
	/**
	 * Indexed by GLApiExt ordinal; null until isSupported first runs.
	 */
	private boolean[] extensionSupport;
	/**
	 * Supplied by setGl and used by every GL call.
	 */
	private GL2 gl;
}

/*
 * Implements the IGL rendering interface by forwarding each call to LWJGL's core GL11 and GL13
 * entry points or to the ARB and EXT extension classes, and reshapes arguments where the LWJGL
 * signature differs. Some overloads drop the count, type or size arguments because LWJGL takes
 * them from the NIO buffer's class and remaining elements. One single-int scratch buffer is shared
 * by the methods that generate or delete names and read info-log lengths. Each of these reads or
 * overwrites index 0, so a value left there must be used before the next such call. Extension
 * support is probed once, on the first isSupported call, and cached for the bridge's lifetime.
 */
package app.render;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import daldador.memory.BufferPool;
import daldador.memory.MemoryAllocator;
import daldador.opengl.GLApiExt;
import daldador.opengl.GLc;
import daldador.opengl.IGL;

import org.lwjgl.opengl.ARBShaderObjects;
import org.lwjgl.opengl.ARBTextureCompression;
import org.lwjgl.opengl.ARBVertexArrayObject;
import org.lwjgl.opengl.ARBVertexBufferObject;
import org.lwjgl.opengl.ARBVertexProgram;
import org.lwjgl.opengl.ARBVertexShader;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

public final class GLBridge implements Cloneable, IGL {
	/**
	 * Builds the bridge's own GLc from the argument, and that object is what getGLc returns. The
	 * extension table is left null, so building the bridge issues no GL queries; the first
	 * isSupported call fills it.
	 */
	public GLBridge(GLc glc) {
		this.glc = new GLc(glc);
		this.scratchInts = MemoryAllocator.newIntBuffer(1);
		extensionSupport = null;
	}

	@Override
	public final boolean isSupported(GLApiExt extension) {
		// The first call builds the table by passing this bridge to GLApiExt.checkOpenGLSupport.
		// Later calls reuse the cached array, indexed by the constant's ordinal, so the array
		// needs one entry per GLApiExt constant.
		if (extensionSupport == null)
			extensionSupport = GLApiExt.checkOpenGLSupport(this, false);
		return extensionSupport[extension.ordinal()];
	}

	/**
	 * Returns a pooled byte buffer holding the string's bytes followed by a zero terminator, which
	 * the ARB name-lookup calls below take as their name argument.
	 */
	private static ByteBuffer toCString(String string) {
		ByteBuffer buffer = BufferPool.useByteBuffer(string.length() + 1);
		buffer.put(string.getBytes());
		buffer.put((byte) 0);
		// The two puts advance the position past the terminator, and rewinding returns it to 0.
		// Without it the GL call would see no remaining bytes.
		buffer.rewind();
		return buffer;
	}

	@Override
	public final int glGetError() {
		return GL11.glGetError();
	}

	@Override
	public final void glEnable(int cap) {
		GL11.glEnable(cap);
	}

	@Override
	public final void glDisable(int cap) {
		GL11.glDisable(cap);
	}

	@Override
	public final boolean glIsEnabled(int cap) {
		return GL11.glIsEnabled(cap);
	}

	@Override
	public final int glGetInteger(int pname) {
		return GL11.glGetInteger(pname);
	}

	@Override
	public final void glGetFloat(int pname, FloatBuffer params) {
		GL11.glGetFloat(pname, params);
	}

	@Override
	public final GLc getGLc() {
		return this.glc;
	}

	@Override
	public final void glcLoadModelview(FloatBuffer matrix) {
		// The matrix mode is switched and left as modelview, so any later matrix call also acts on
		// modelview until a mode is set again; glcLoadProjection does the same for projection.
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadMatrix(matrix);
	}

	@Override
	public final void glcLoadProjection(FloatBuffer matrix) {
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadMatrix(matrix);
	}

	@Override
	public final void glcColor(byte r, byte g, byte b, byte a) {
		GL11.glColor4ub(r, g, b, a);
	}

	@Override
	public final void glcLight(int light, int pname, float param) {
		GL11.glLightf(light, pname, param);
	}

	@Override
	public final void glcLight(int light, int pname, FloatBuffer params) {
		GL11.glLight(light, pname, params);
	}

	@Override
	public final void glcLightModel(int pname, float param) {
		GL11.glLightModelf(pname, param);
	}

	@Override
	public final void glcLightModel(int pname, FloatBuffer params) {
		GL11.glLightModel(pname, params);
	}

	@Override
	public final void glcMaterial(int face, int pname, FloatBuffer param) {
		GL11.glMaterial(face, pname, param);
	}

	@Override
	public final void glcMaterial(int face, int pname, float param) {
		GL11.glMaterialf(face, pname, param);
	}

	@Override
	public final void glClear(int mask) {
		GL11.glClear(mask);
	}

	@Override
	public final void glReadPixels(int x, int y, int width, int height,
			int format, int type, ByteBuffer pixels) {
		GL11.glReadPixels(x, y, width, height, format, type, pixels);
	}

	@Override
	public final void glReadPixels(int x, int y, int width, int height,
			int format, int type, FloatBuffer pixels) {
		GL11.glReadPixels(x, y, width, height, format, type, pixels);
	}

	@Override
	public final void glDepthMask(boolean flag) {
		GL11.glDepthMask(flag);
	}

	@Override
	public final void glClearColor(float red, float green, float blue,
			float alpha) {
		GL11.glClearColor(red, green, blue, alpha);
	}

	@Override
	public final void glColorMask(boolean red, boolean green, boolean blue,
			boolean alpha) {
		GL11.glColorMask(red, green, blue, alpha);
	}

	@Override
	public final void glClearDepth(double depth) {
		GL11.glClearDepth(depth);
	}

	@Override
	public final void glDepthFunc(int func) {
		GL11.glDepthFunc(func);
	}

	@Override
	public final void glClearStencil(int s) {
		GL11.glClearStencil(s);
	}

	@Override
	public final void glStencilFunc(int func, int ref, int mask) {
		GL11.glStencilFunc(func, ref, mask);
	}

	@Override
	public final void glStencilOp(int fail, int zfail, int zpass) {
		GL11.glStencilOp(fail, zfail, zpass);
	}

	@Override
	public final void glBlendFunc(int sfactor, int dfactor) {
		GL11.glBlendFunc(sfactor, dfactor);
	}

	@Override
	public final void glAlphaFunc(int func, float ref) {
		GL11.glAlphaFunc(func, ref);
	}
	
	@Override
	public final void glFog(int pname, int param) {
		GL11.glFogi(pname, param);
	}

	@Override
	public final void glFog(int pname, float param) {
		GL11.glFogf(pname, param);
	}
	
	@Override
	public final void glFog(int pname, FloatBuffer params) {
		GL11.glFog(pname, params);
	}

	@Override
	public final void glClipPlane(int plane, float[] equation) {
		// GL11.glClipPlane takes double coefficients, so the float plane equation is widened into
		// a double buffer before the call.
		GL11.glClipPlane(plane, BufferPool.wrapToDouble(equation));
	}

	@Override
	public final void glPolygonMode(int face, int mode) {
		GL11.glPolygonMode(face, mode);
	}

	@Override
	public final void glCullFace(int mode) {
		GL11.glCullFace(mode);
	}

	@Override
	public final void glLineWidth(float width) {
		GL11.glLineWidth(width);
	}

	@Override
	public final void glViewport(int x, int y, int width, int height) {
		GL11.glViewport(x, y, width, height);
	}

	@Override
	public final void glScissor(int x, int y, int width, int height) {
		GL11.glScissor(x, y, width, height);
	}

	@Override
	public final void glPolygonOffset(float factor, float units) {
		GL11.glPolygonOffset(factor, units);
	}

	@Override
	public final void glEnableClientState(int array) {
		GL11.glEnableClientState(array);
	}

	@Override
	public final void glDisableClientState(int array) {
		GL11.glDisableClientState(array);
	}

	@Override
	public final void glVertexPointer(int size, int type, int stride,
			long pointer) {
		GL11.glVertexPointer(size, type, stride, pointer);
	}

	@Override
	public final void glNormalPointer(int type, int stride, long pointer) {
		GL11.glNormalPointer(type, stride, pointer);
	}

	@Override
	public final void glTexCoordPointer(int size, int type, int stride,
			long pointer) {
		GL11.glTexCoordPointer(size, type, stride, pointer);
	}

	@Override
	public final void glColorPointer(int size, int type, int stride,
			long pointer) {
		GL11.glColorPointer(size, type, stride, pointer);
	}

	@Override
	public final void glVertexPointer(int size, int type, int stride,
			FloatBuffer pointer) {
		// The type argument is not passed on: LWJGL's FloatBuffer overload implies GL_FLOAT. The
		// same holds for the normal and texture-coordinate overloads below.
		GL11.glVertexPointer(size, stride, pointer);
	}

	@Override
	public final void glNormalPointer(int type, int stride, FloatBuffer pointer) {
		GL11.glNormalPointer(stride, pointer);
	}

	@Override
	public final void glTexCoordPointer(int size, int type, int stride,
			FloatBuffer pointer) {
		GL11.glTexCoordPointer(size, stride, pointer);
	}

	@Override
	public final void glColorPointer(int size, int type, int stride,
			ByteBuffer pointer) {
		// LWJGL takes a signedness flag instead of a type. GL_UNSIGNED_BYTE gives true, and any
		// other type, such as GL_BYTE, gives false and is sent as signed bytes.
		GL11.glColorPointer(size, type == GL11.GL_UNSIGNED_BYTE, stride, pointer);
	}

	@Override
	public final void glDrawElements(int mode, int count, int type,
			IntBuffer indices) {
		// Count and type are dropped; LWJGL takes the index count from the buffer's remaining
		// elements and the type from its class. The buffer's position and limit must therefore
		// frame exactly the indices to draw, for example 36 remaining ints for 12 triangles.
		GL11.glDrawElements(mode, indices);
	}

	@Override
	public final void glDrawElements(int mode, int count, int type,
			ShortBuffer indices) {
		GL11.glDrawElements(mode, indices);

	}

	@Override
	public final void glDrawElements(int mode, int count, int type, int indices) {
		// Here indices is a byte offset into the bound element-array buffer, so count and type are
		// passed explicitly.
		GL11.glDrawElements(mode, count, type, indices);
	}

	@Override
	public final int glGenBuffer() {
		// With no VBO support the method returns 0, the name OpenGL reserves for no buffer, so a
		// caller can test for it.
		if (isSupported(GLApiExt.vbo)) {
			IntBuffer buffer = this.scratchInts;
			// Clearing index 0 first means a stale value from an earlier scratch use is not
			// returned if generation writes nothing. The absolute put leaves the position at 0, so
			// LWJGL generates exactly one name.
			buffer.put(0, 0);
			ARBVertexBufferObject.glGenBuffersARB(buffer);
			return buffer.get(0);
		} else {
			return 0;
		}
	}

	@Override
	public final void glDeleteBuffer(int buffer) {
		// The scratch buffer carries the single name to delete, which avoids allocating a buffer
		// for each call.
		IntBuffer buffers = this.scratchInts;
		buffers.put(0, buffer);
		ARBVertexBufferObject.glDeleteBuffersARB(buffers);
	}

	@Override
	public final void glBindBuffer(int target, int buffer) {
		ARBVertexBufferObject.glBindBufferARB(target, buffer);
	}

	@Override
	public final void glBufferData(int target, int size, ByteBuffer data,
			int usage) {
		// A null buffer selects the size-only overload, which allocates size bytes with undefined
		// contents. Otherwise size is ignored and the store is sized to the buffer's remaining
		// bytes.
		if (data == null) {
			ARBVertexBufferObject.glBufferDataARB(target, size, usage);
		} else {
			ARBVertexBufferObject.glBufferDataARB(target, data, usage);
		}
	}

	@Override
	public final ByteBuffer glMapBuffer(int target, int access) {
		// Passing null as the earlier mapping tells LWJGL not to reuse an earlier ByteBuffer, so
		// each call returns a buffer that the caller must stop using after glUnmapBuffer.
		return ARBVertexBufferObject.glMapBufferARB(target, access, null);
	}

	@Override
	public final void glUnmapBuffer(int target) {
		ARBVertexBufferObject.glUnmapBufferARB(target);
	}

	@Override
	public final void glBufferSubData(int target, int offset, ByteBuffer data) {
		ARBVertexBufferObject.glBufferSubDataARB(target, offset, data);
	}

	@Override
	public final int glGenVertexArray() {
		// Returns 0 when vertex arrays are unsupported, the same reserved no-object value
		// glGenBuffer uses.
		if (isSupported(GLApiExt.vao)) {
			return ARBVertexArrayObject.glGenVertexArrays();
		} else {
			return 0;
		}
	}

	@Override
	public final void glBindVertexArray(int array) {
		ARBVertexArrayObject.glBindVertexArray(array);
	}

	@Override
	public final void glDeleteVertexArray(int array) {
		ARBVertexArrayObject.glDeleteVertexArrays(array);
	}

	@Override
	public final int glCreateShader(int type) {
		return ARBShaderObjects.glCreateShaderObjectARB(type);
	}

	@Override
	public final void glShaderSource(int shader, String source) {
		// The source string is converted through BufferPool before it reaches the ARB call, which
		// takes a buffer instead of a String.
		ARBShaderObjects.glShaderSourceARB(shader, BufferPool.wrap(source));
	}

	@Override
	public final void glCompileShader(int shader) {
		ARBShaderObjects.glCompileShaderARB(shader);
	}

	@Override
	public final void glGetShader(int shader, int pname, IntBuffer params) {
		ARBShaderObjects.glGetObjectParameterARB(shader, pname, params);
	}

	@Override
	public final String glGetShaderInfoLog(int shader) {
		// The first query writes the log length into scratchInts. glGetInfoLogARB then overwrites
		// the same slot with the number of bytes it wrote, and that second value bounds the
		// returned string.
		IntBuffer buffer = this.scratchInts;
		ARBShaderObjects.glGetObjectParameterARB(shader,
				ARBShaderObjects.GL_OBJECT_INFO_LOG_LENGTH_ARB, buffer);
		int size = buffer.get(0);
		// push and pop bracket the pooled log buffer, and the string is built before pop. The one
		// extra byte leaves room for the terminator; for a 40-byte log, 41 bytes are requested.
		BufferPool.push();
		ByteBuffer buff = BufferPool.useByteBuffer(size + 1);
		ARBShaderObjects.glGetInfoLogARB(shader, buffer, buff);
		String data = MemoryAllocator.toString(buff, 0, buffer.get(0));
		BufferPool.pop();
		return data;
	}

	@Override
	public final void glDeleteShader(int shader) {
		ARBShaderObjects.glDeleteObjectARB(shader);
	}

	@Override
	public final int glCreateProgram() {
		return ARBShaderObjects.glCreateProgramObjectARB();
	}

	@Override
	public final void glAttachShader(int program, int shader) {
		ARBShaderObjects.glAttachObjectARB(program, shader);
	}

	@Override
	public final void glLinkProgram(int program) {
		ARBShaderObjects.glLinkProgramARB(program);
	}

	@Override
	public final void glGetProgram(int program, int pname, IntBuffer params) {
		ARBShaderObjects.glGetObjectParameterARB(program, pname, params);
	}

	@Override
	public final String glGetProgramInfoLog(int program) {
		// Same two-step read as glGetShaderInfoLog: length query, pooled buffer of length plus
		// one, then a string of the length the log call reports.
		IntBuffer buffer = this.scratchInts;
		ARBShaderObjects.glGetObjectParameterARB(program,
				ARBShaderObjects.GL_OBJECT_INFO_LOG_LENGTH_ARB, buffer);
		int size = buffer.get(0);
		BufferPool.push();
		ByteBuffer buff = BufferPool.useByteBuffer(size + 1);
		ARBShaderObjects.glGetInfoLogARB(program, buffer, buff);
		String data = MemoryAllocator.toString(buff, 0, buffer.get(0));
		BufferPool.pop();
		return data;
	}

	@Override
	public final void glValidateProgram(int program) {
		ARBShaderObjects.glValidateProgramARB(program);
	}

	@Override
	public final void glDeleteProgram(int program) {
		ARBShaderObjects.glDeleteObjectARB(program);
	}

	@Override
	public final void glUseProgram(int program) {
		ARBShaderObjects.glUseProgramObjectARB(program);
	}

	@Override
	public final void glGetActiveAttrib(int program, int index, int bufSize,
			IntBuffer length, IntBuffer size, IntBuffer type, ByteBuffer name) {
		ARBVertexShader.glGetActiveAttribARB(program, index, length, size, type,
				name);
	}

	@Override
	public final int glGetAttribLocation(int program, String name) {
		return ARBVertexShader
				.glGetAttribLocationARB(program, toCString(name));
	}

	@Override
	public final void glBindAttribLocation(int program, int index, String name) {
		ARBVertexShader.glBindAttribLocationARB(program, index,
				toCString(name));
	}

	@Override
	public final int glGetUniformLocation(int program, String name) {
		return ARBShaderObjects
				.glGetUniformLocationARB(program, toCString(name));
	}

	@Override
	public final void glUniform(int location, int v0) {
		ARBShaderObjects.glUniform1iARB(location, v0);
	}

	@Override
	public final void glUniform(int location, float v0) {
		ARBShaderObjects.glUniform1fARB(location, v0);
	}

	@Override
	public final void glUniform(int location, float v0, float v1) {
		ARBShaderObjects.glUniform2fARB(location, v0, v1);
	}

	@Override
	public final void glUniform(int location, float v0, float v1, float v2) {
		ARBShaderObjects.glUniform3fARB(location, v0, v1, v2);
	}

	@Override
	public final void glUniform(int location, float v0, float v1, float v2,
			float v3) {
		ARBShaderObjects.glUniform4fARB(location, v0, v1, v2, v3);
	}

	@Override
	public final void glUniformMatrix3(int location, int count,
			boolean transpose, FloatBuffer value) {
		// The count argument is dropped; LWJGL derives the number of matrices from the remaining
		// floats, nine per 3x3 matrix. For example, 18 remaining floats upload two matrices.
		ARBShaderObjects.glUniformMatrix3ARB(location, transpose, value);
	}

	@Override
	public final void glUniformMatrix4(int location, int count,
			boolean transpose, FloatBuffer value) {
		// LWJGL divides the remaining floats by sixteen for 4x4 matrices, so 32 floats upload two.
		ARBShaderObjects.glUniformMatrix4ARB(location, transpose, value);
	}

	@Override
	public final void glVertexAttrib(int index, float v0) {
		ARBVertexProgram.glVertexAttrib1fARB(index, v0);
	}

	@Override
	public final void glVertexAttrib(int index, float v0, float v1) {
		ARBVertexProgram.glVertexAttrib2fARB(index, v0, v1);
	}

	@Override
	public final void glVertexAttrib(int index, float v0, float v1, float v2) {
		ARBVertexProgram.glVertexAttrib3fARB(index, v0, v1, v2);
	}

	@Override
	public final void glVertexAttrib(int index, float v0, float v1, float v2,
			float v3) {
		ARBVertexProgram.glVertexAttrib4fARB(index, v0, v1, v2, v3);
	}

	@Override
	public final void glEnableVertexAttribArray(int index) {
		ARBVertexProgram.glEnableVertexAttribArrayARB(index);
	}

	@Override
	public final void glDisableVertexAttribArray(int index) {
		ARBVertexProgram.glDisableVertexAttribArrayARB(index);
	}

	@Override
	public final void glVertexAttribPointer(int index, int size, int type,
			boolean normalized, int stride, ByteBuffer pointer) {
		// As in glColorPointer, the type becomes an unsigned flag: GL_UNSIGNED_BYTE gives true and
		// any other type is read as signed bytes.
		ARBVertexProgram.glVertexAttribPointerARB(index, size,
				type == GL11.GL_UNSIGNED_BYTE, normalized, stride, pointer);
	}

	@Override
	public final void glVertexAttribPointer(int index, int size, int type,
			boolean normalized, int stride, FloatBuffer pointer) {
		// The type is not passed; the FloatBuffer overload implies float components.
		ARBVertexProgram.glVertexAttribPointerARB(index, size, normalized,
				stride, pointer);
	}

	@Override
	public final void glVertexAttribPointer(int index, int size, int type,
			boolean normalized, int stride, long pointer) {
		// This overload treats pointer as a byte offset into the currently bound array buffer and
		// keeps the explicit type.
		ARBVertexProgram.glVertexAttribPointerARB(index, size, type, normalized,
				stride, pointer);
	}

	@Override
	public final boolean glIsTexture(int texture) {
		return GL11.glIsTexture(texture);
	}

	@Override
	public final void glActiveTexture(int unit) {
		GL13.glActiveTexture(unit);
	}

	@Override
	public final void glBindTexture(int target, int texture) {
		GL11.glBindTexture(target, texture);
	}

	@Override
	public final int glGenTexture() {
		// The scratch buffer's single remaining slot makes glGenTextures produce exactly one name,
		// which is read back from index 0.
		IntBuffer buffer = this.scratchInts;
		GL11.glGenTextures(buffer);
		return buffer.get(0);
	}

	@Override
	public final void glGenerateMipmap(int target) {
		EXTFramebufferObject.glGenerateMipmapEXT(target);
	}

	@Override
	public final void glDeleteTexture(int texture) {
		// The name is wrapped by BufferPool instead of using scratchInts, and passed to the
		// buffer-based delete call.
		GL11.glDeleteTextures(BufferPool.wrap(texture));
	}

	@Override
	public final void glTexImage2D(int target, int level, int internalformat,
			int width, int height, int border, int format, int type,
			ByteBuffer pixels) {
		GL11.glTexImage2D(target, level, internalformat, width, height, border,
				format, type, pixels);
	}

	@Override
	public final void glCompressedTexImage2D(int target, int level,
			int internalformat, int width, int height, int border,
			int imageSize, ByteBuffer data) {
		// imageSize is not passed; LWJGL uses the data buffer's remaining bytes as the compressed
		// image size.
		ARBTextureCompression.glCompressedTexImage2DARB(target, level,
				internalformat, width, height, border, data);
	}

	@Override
	public final void glCopyTexImage2D(int target, int level,
			int internalformat, int x, int y, int width, int height, int border) {
		GL11.glCopyTexImage2D(target, level, internalformat, x, y, width,
				height, border);
	}

	@Override
	public final void glCopyTexSubImage2D(int target, int level, int xoffset,
			int yoffset, int x, int y, int width, int height) {
		GL11.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width,
				height);

	}

	@Override
	public final void glPixelStore(int pname, int param) {
		GL11.glPixelStorei(pname, param);
	}

	@Override
	public final void glTexParameter(int target, int pname, int param) {
		GL11.glTexParameteri(target, pname, param);
	}

	@Override
	public final void glTexParameter(int target, int pname, float param) {
		GL11.glTexParameterf(target, pname, param);
	}

	@Override
	public final void glTexEnv(int target, int pname, int param) {
		GL11.glTexEnvi(target, pname, param);
	}

	@Override
	public final String glGetString(int name) {
		return GL11.glGetString(name);
	}

	@Override
	public final void glPointSize(float size) {
		GL11.glPointSize(size);
	}

	/**
	 * Built from the constructor argument and returned by getGLc.
	 */
	private final GLc glc;
	/**
	 * One-int buffer shared by the name-generating, deleting and info-log methods; its contents
	 * are only valid until the next of those calls.
	 */
	private final IntBuffer scratchInts;
	/**
	 * Null until the first isSupported call, then one flag per GLApiExt ordinal.
	 */
	private boolean[] extensionSupport;
}

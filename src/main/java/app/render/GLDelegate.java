/*
 * Adapts the IGL rendering interface onto a JOGL GL2ES2 context and forwards most calls unchanged.
 * Fixed-function calls are accepted and discarded: matrix loads, lighting, material, fog, alpha
 * test, clip planes, client arrays and texture environment. Calls that exist only on GL3 are cast
 * to GL3 when useGl3 is set; otherwise they do nothing or return null or 0. One shared single-int
 * native buffer serves object generation, deletion, integer queries and info-log lookups, so each
 * of those calls overwrites what the previous one left there. setDelegate must run before any
 * forwarding method, because the delegate field starts out null.
 */
package app.render;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.media.opengl.GL2ES2;
import javax.media.opengl.GL3;

import daldador.io.log.Log;
import daldador.memory.BufferPool;
import daldador.memory.MemoryAllocator;
import daldador.opengl.GLApiExt;
import daldador.opengl.GLc;
import daldador.opengl.IGL;

/**
 * The useGl3 flag fixed at construction decides two things: how extension support is determined,
 * and whether GL3-only entry points are reached.
 */
public final class GLDelegate implements IGL {

	/**
	 * When true, extension support is queried from the live context and the GL3-only calls are
	 * cast and invoked. When false, a fixed table is used and those calls are skipped.
	 */
	private final boolean useGl3;
	/**
	 * Built in the constructor from the argument; getGLc returns this instance, not the object
	 * that was passed in.
	 */
	private final GLc glc;
	/**
	 * One-element native buffer reused as the out-parameter for several GL calls; a value read
	 * from it is only valid until the next method that uses it.
	 */
	private final IntBuffer intScratch;

	public GLDelegate(boolean useGl3, GLc glc) {
		this.useGl3 = useGl3;
		this.glc = new GLc(glc);
		intScratch = MemoryAllocator.newIntBuffer(1);
	}

	/**
	 * Null until setDelegate is called; every forwarding method dereferences it directly.
	 */
	private GL2ES2 delegate;

	/**
	 * Replaces the context used by all later calls on this object.
	 */
	public final void setDelegate(GL2ES2 delegate) {
		this.delegate = delegate;
	}

	/**
	 * Lazily filled on the first isSupported call and indexed by GLApiExt ordinal.
	 */
	private boolean[] extensionSupport;

	@Override
	public final boolean isSupported(GLApiExt extension) {
		// Only the first call builds the table; later calls just index into the cached array.
		if (extensionSupport == null) {
			// Without GL3 the answers come from the hard-coded switch below and the context is
			// never queried.
			if (!useGl3) {
				// Fixed support table for the non-GL3 context
				boolean[] support = new boolean[GLApiExt.values().length];
				for (GLApiExt ext : GLApiExt.values()) {
					boolean value;
					switch (ext) {
					case fixedPipeline:
						value = false;
						break;
					case textureCubeMap:
						value = true;
						break;
					case textureClampToEdge:
						value = true;
						break;
					case textureNpod:
						value = false;
						break;
					case textureHwMipmap:
						value = true;
						break;
					case textureLuminanceAlpha:
						value = true;
						break;
					case textureFloat:
						value = false;
						break;
					case textureCompressed:
						value = true;
						break;
					case textureCompressedS3tc:
						value = false;
						break;
					case textureCompressed3dc:
						value = false;
						break;
					case textureCompressedLatc:
						value = false;
						break;
					case textureCompressedRgtc:
						value = false;
						break;
					case textureCompressedEtc1:
						value = false;
						break;
					case textureAlphaToCoverage:
						value = true;
						break;
					case textureAnisotropic:
						value = false;
						break;
					case multiTexturing:
						value = true;
						break;
					case va:
						value = true;
						break;
					case vbo:
						value = true;
						break;
					case vao:
						value = false;
						break;
					case vbo_map:
						value = false;
						break;
					case shaderGlsl:
						value = true;
						break;
					// Every GLApiExt constant needs a case here, otherwise the first isSupported
					// call on a non-GL3 adapter throws.
					default:
						throw new RuntimeException();
					}
					support[ext.ordinal()] = value;
					// Only the capabilities marked true are logged.
					if (value) {
						Log.println("Extension:" + ext.name());
					}
				}
				// Assigned only after the loop completes, so if the switch throws, the cache stays
				// null and the next call rebuilds it.
				extensionSupport = support;
			} else {
				// On GL3 the support array comes from GLApiExt.checkOpenGLSupport, called with
				// this adapter and true.
				extensionSupport = GLApiExt.checkOpenGLSupport(this, true);
			}
		}
		return extensionSupport[extension.ordinal()];
	}

	@Override
	public final int glGetError() {
		return delegate.glGetError();
	}

	@Override
	public final void glEnable(int cap) {
		delegate.glEnable(cap);
	}

	@Override
	public final void glDisable(int cap) {
		delegate.glDisable(cap);
	}

	@Override
	public final boolean glIsEnabled(int cap) {
		return delegate.glIsEnabled(cap);
	}

	@Override
	public final int glGetInteger(int pname) {
		// The value is read back at once because any later scratch-using call overwrites index 0.
		IntBuffer buffer = intScratch;
		delegate.glGetIntegerv(pname, buffer);
		return buffer.get(0);
	}

	@Override
	public final void glGetFloat(int pname, FloatBuffer params) {
		delegate.glGetFloatv(pname, params);
	}

	@Override
	public final GLc getGLc() {
		return glc;
	}

	/**
	 * Fixed-function matrix loading has no counterpart on this path, so the call has no effect and
	 * raises no error; the glc* lighting, material and color methods below behave the same way.
	 */
	@Override
	public final void glcLoadModelview(

	FloatBuffer modelviewMatrix) {
		// ignore
	}

	@Override
	public final void glcLoadProjection(

	FloatBuffer projectionMatrix) {
		// ignore
	}

	@Override
	public final void glcColor(

	byte red,
			byte green,
			byte blue,
			byte alpha) {
		// ignore
	}

	@Override
	public final void glcLight(

	int light,
			int pname,
			float param) {
		// ignore
	}

	@Override
	public final void glcLight(

	int light,
			int pname,
			FloatBuffer params) {
		// ignore
	}

	@Override
	public final void glcLightModel(

	int pname,
			float param) {
		// ignore
	}

	@Override
	public final void glcLightModel(

	int pname,
			FloatBuffer params) {
		// ignore
	}

	@Override
	public final void glcMaterial(

	int face,
			int pname,
			FloatBuffer params) {
		// ignore
	}

	@Override
	public final void glcMaterial(

	int face,
			int pname,
			float params) {
		// ignore
	}

	@Override
	public final void glClear(

	int mask) {
		delegate.glClear(mask);
	}

	@Override
	public final void glReadPixels(

	int x,
			int y,
			int width,
			int height,
			int format,
			int type,
			ByteBuffer pixels) {
		delegate.glReadPixels(x, y, width, height, format, type, pixels);
	}

	@Override
	public final void glReadPixels(

	int x,
			int y,
			int width,
			int height,
			int format,
			int type,
			FloatBuffer pixels) {
		delegate.glReadPixels(x, y, width, height, format, type, pixels);
	}

	@Override
	public final void glDepthMask(

	boolean flag) {
		delegate.glDepthMask(flag);
	}

	@Override
	public final void glClearColor(

	float red,
			float green,
			float blue,
			float alpha) {
		delegate.glClearColor(red, green, blue, alpha);
	}

	@Override
	public final void glColorMask(

	boolean red,
			boolean green,
			boolean blue,
			boolean alpha) {
		delegate.glColorMask(red, green, blue, alpha);
	}

	@Override
	public final void glClearDepth(

	double depth) {
		delegate.glClearDepth(depth);
	}

	@Override
	public final void glDepthFunc(

	int func) {
		delegate.glDepthFunc(func);
	}

	@Override
	public final void glClearStencil(

	int s) {
		delegate.glClearStencil(s);
	}

	@Override
	public final void glStencilFunc(

	int func,
			int ref,
			int mask) {
		delegate.glStencilFunc(func, ref, mask);
	}

	@Override
	public final void glStencilOp(

	int fail,
			int zfail,
			int zpass) {
		delegate.glStencilOp(fail, zfail, zpass);
	}

	@Override
	public final void glBlendFunc(

	int sfactor,
			int dfactor) {
		delegate.glBlendFunc(sfactor, dfactor);
	}

	/**
	 * Alpha test, fog and user clip planes are likewise accepted and ignored.
	 */
	@Override
	public final void glAlphaFunc(

	int func,
			float ref) {
		// ignore
	}

	@Override
	public final void glFog(
			int pname,
			int param) {
		// ignore
	}

	@Override
	public final void glFog(
			int pname,
			float param) {
		// ignore
	}

	@Override
	public final void glFog(
			int pname,
			FloatBuffer params) {
		// ignore
	}

	@Override
	public final void glClipPlane(
			int plane,
			float[] equation) {
		// ignore
	}

	@Override
	public final void glPolygonMode(

	int face,
			int mode) {
		// Polygon mode is only issued on a GL3 context; otherwise the call is silently dropped.
		if (useGl3) {
			((GL3) delegate).glPolygonMode(face, mode);
		}
	}

	@Override
	public final void glCullFace(

	int mode) {
		delegate.glCullFace(mode);
	}

	@Override
	public final void glLineWidth(

	float width) {
		delegate.glLineWidth(width);
	}

	@Override
	public final void glViewport(

	int x,
			int y,
			int width,
			int height) {
		delegate.glViewport(x, y, width, height);
	}

	@Override
	public final void glScissor(

	int x,
			int y,
			int width,
			int height) {
		delegate.glScissor(x, y, width, height);
	}

	@Override
	public final void glPolygonOffset(

	float factor,
			float units) {
		delegate.glPolygonOffset(factor, units);
	}

	/**
	 * Client-state toggles and the legacy pointer calls below are ignored, so vertex data only
	 * reaches the GPU through glVertexAttribPointer.
	 */
	@Override
	public final void glEnableClientState(

	int array) {
		// ignore
	}

	@Override
	public final void glDisableClientState(

	int array) {
		// ignore
	}

	@Override
	public final void glVertexPointer(

	int size,
			int type,
			int stride,
			long offset) {
		// ignore
	}

	@Override
	public final void glNormalPointer(

	int type,
			int stride,
			long offset) {
		// ignore
	}

	@Override
	public final void glTexCoordPointer(

	int size,
			int type,
			int stride,
			long offset) {
		// ignore
	}

	@Override
	public final void glColorPointer(

	int size,
			int type,
			int stride,
			long offset) {
		// ignore
	}

	@Override
	public final void glVertexPointer(

	int size,
			int type,
			int stride,
			FloatBuffer pointer) {
		// ignore
	}

	@Override
	public final void glNormalPointer(

	int type,
			int stride,
			FloatBuffer pointer) {
		// ignore
	}

	@Override
	public final void glTexCoordPointer(

	int size,
			int type,
			int stride,
			FloatBuffer pointer) {
		// ignore
	}

	@Override
	public final void glColorPointer(

	int size,
			int type,
			int stride,
			ByteBuffer pointer) {
		// ignore
	}

	@Override
	public final void glDrawElements(

	int mode,
			int count,
			int type,
			IntBuffer indices) {
		delegate.glDrawElements(mode, count, type, indices);
	}

	@Override
	public final void glDrawElements(

	int mode,
			int count,
			int type,
			ShortBuffer indices) {
		delegate.glDrawElements(mode, count, type, indices);
	}

	/**
	 * With an int offset the indices are read from the element buffer currently bound, starting at
	 * that byte offset.
	 */
	@Override
	public final void glDrawElements(

	int mode,
			int count,
			int type,
			int indices_buffer_offset) {
		delegate.glDrawElements(mode, count, type, indices_buffer_offset);
	}

	@Override
	public final int glGenBuffer() {
		IntBuffer buffer = intScratch;
		// Zeroed first, so a call that writes nothing yields 0 rather than the value left by an
		// earlier scratch user.
		buffer.put(0, 0);
		delegate.glGenBuffers(1, buffer);
		return buffer.get(0);
	}

	@Override
	public final void glDeleteBuffer(

	int buffer) {
		IntBuffer bb = intScratch;
		// The id is staged in the shared scratch, overwriting whatever a previous call left there.
		bb.put(0, buffer);
		delegate.glDeleteBuffers(1, bb);
	}

	@Override
	public final void glBindBuffer(

	int target,
			int buffer) {
		delegate.glBindBuffer(target, buffer);
	}

	@Override
	public final void glBufferData(

	int target,
			int size,
			ByteBuffer data,
			int usage) {
		delegate.glBufferData(target, size, data, usage);
	}

	@Override
	public final ByteBuffer glMapBuffer(

	int target,
			int access) {
		// Without GL3 this returns null, which matches vbo_map being false in the fixed support
		// table; callers must check for null before writing.
		if (useGl3) {
			return ((GL3) delegate).glMapBuffer(target, access);
		} else {
			return null;
		}
	}

	@Override
	public final void glUnmapBuffer(

	int target) {
		if (useGl3) {
			((GL3) delegate).glUnmapBuffer(target);
		}
	}

	@Override
	public final void glBufferSubData(

	int target,
			int offset,
			ByteBuffer data) {
		// The byte count comes from data.remaining(), so the buffer's position and limit set the
		// uploaded range. For example, position 4 and limit 20 upload 16 bytes at the given
		// offset.
		delegate.glBufferSubData(target, offset, data.remaining(), data);
	}

	@Override
	public final int glGenVertexArray() {
		// Without GL3 this returns 0, consistent with vao being false in the fixed table.
		if (useGl3) {
			IntBuffer bb = intScratch;
			bb.put(0, 0);
			((GL3) delegate).glGenVertexArrays(1, bb);
			return bb.get(0);
		} else {
			return 0;
		}
	}

	/**
	 * Unlike glGenVertexArray, this method casts without checking useGl3, so it requires a GL3
	 * delegate.
	 */
	@Override
	public final void glBindVertexArray(

	int array) {
		((GL3) delegate).glBindVertexArray(array);
	}

	@Override
	public final void glDeleteVertexArray(

	int array) {
		IntBuffer bb = intScratch;
		// The id is staged in the scratch buffer and the cast is unconditional, as in
		// glBindVertexArray.
		bb.put(0, array);
		((GL3) delegate).glDeleteVertexArrays(1, bb);
	}

	@Override
	public final int glCreateShader(

	int shader_type) {
		return delegate.glCreateShader(shader_type);
	}

	@Override
	public final void glShaderSource(

	int shader,
			String source) {
		// The source is wrapped as a one-element array and the length array is null, so the string
		// is used whole.
		String[] sources = new String[] { source };
		delegate.glShaderSource(shader, 1, sources, null);
	}

	@Override
	public final void glCompileShader(

	int shader) {
		delegate.glCompileShader(shader);
	}

	@Override
	public final void glGetShader(

	int shader,
			int pname,
			IntBuffer params) {
		delegate.glGetShaderiv(shader, pname, params);
	}

	@Override
	public final String glGetShaderInfoLog(

	int shader) {
		IntBuffer buffer = intScratch;
		// First pass writes the log length into the scratch buffer. Per the GL specification,
		// GL_INFO_LOG_LENGTH includes the terminating null.
		glGetShader(shader, GL2ES2.GL_INFO_LOG_LENGTH, buffer);
		int infoLength = buffer.get(0);
		// push and pop bracket the pooled allocation, so the temporary bytes are handed back to
		// the pool once the string is built.
		BufferPool.push();
		// One extra byte beyond the reported length. For example, a reported length of 42 gives a
		// 43-byte buffer.
		ByteBuffer bb = BufferPool.useByteBuffer(infoLength + 1);
		// The same scratch buffer receives the number of characters actually written, which
		// excludes the terminator. In the example above that is 41, and it becomes the byte count
		// for the string conversion.
		delegate.glGetShaderInfoLog(shader, infoLength, buffer, bb);
		String info = MemoryAllocator.toString(bb, 0, buffer.get(0));
		BufferPool.pop();
		return info;
	}

	@Override
	public final void glDeleteShader(

	int shader) {
		delegate.glDeleteShader(shader);
	}

	@Override
	public final int glCreateProgram() {
		return delegate.glCreateProgram();
	}

	@Override
	public final void glAttachShader(

	int program,
			int shader) {
		delegate.glAttachShader(program, shader);
	}

	@Override
	public final void glLinkProgram(

	int program) {
		delegate.glLinkProgram(program);
	}

	@Override
	public final void glGetProgram(

	int program,
			int pname,
			IntBuffer params) {
		delegate.glGetProgramiv(program, pname, params);
	}

	@Override
	public final String glGetProgramInfoLog(

	int program) {
		IntBuffer buffer = intScratch;
		// Same two-step query as the shader info log: the length goes into scratch, a pooled
		// buffer of length plus one is used, and the written count is read back from scratch.
		glGetProgram(program, GL2ES2.GL_INFO_LOG_LENGTH, buffer);
		int infoLength = buffer.get(0);
		BufferPool.push();
		ByteBuffer bb = BufferPool.useByteBuffer(infoLength + 1);
		delegate.glGetProgramInfoLog(program, infoLength, buffer, bb);
		String info = MemoryAllocator.toString(bb, 0, buffer.get(0));
		BufferPool.pop();
		return info;
	}

	@Override
	public final void glValidateProgram(

	int program) {
		delegate.glValidateProgram(program);
	}

	@Override
	public final void glDeleteProgram(

	int program) {
		delegate.glDeleteProgram(program);
	}

	@Override
	public final void glUseProgram(

	int program) {
		delegate.glUseProgram(program);
	}

	@Override
	public final void glGetActiveAttrib(
			int program,
			int index,
			int bufSize,
			IntBuffer length,
			IntBuffer size,
			IntBuffer type,
			ByteBuffer name) {
		delegate.glGetActiveAttrib(
				program,
				index,
				bufSize,
				length,
				size,
				type,
				name);
	}

	@Override
	public final int glGetAttribLocation(

	int program,
			String name) {
		return delegate.glGetAttribLocation(program, name);
	}

	@Override
	public final void glBindAttribLocation(

	int program,
			int index,
			String name) {
		delegate.glBindAttribLocation(program, index, name);
	}

	@Override
	public final int glGetUniformLocation(

	int program,
			String name) {
		return delegate.glGetUniformLocation(program, name);
	}

	/**
	 * The overloads pick glUniform1i, 1f, 2f, 3f or 4f by argument type and count; an int value
	 * goes through glUniform1i.
	 */
	@Override
	public final void glUniform(

	int location,
			int v0) {
		delegate.glUniform1i(location, v0);
	}

	@Override
	public final void glUniform(

	int location,
			float v0) {
		delegate.glUniform1f(location, v0);
	}

	@Override
	public final void glUniform(

	int location,
			float v0,
			float v1) {
		delegate.glUniform2f(location, v0, v1);
	}

	@Override
	public final void glUniform(

	int location,
			float v0,
			float v1,
			float v2) {
		delegate.glUniform3f(location, v0, v1, v2);
	}

	@Override
	public final void glUniform(

	int location,
			float v0,
			float v1,
			float v2,
			float v3) {
		delegate.glUniform4f(location, v0, v1, v2, v3);
	}

	/**
	 * count is the number of matrices read from the buffer, and transpose is passed through
	 * unchanged.
	 */
	@Override
	public final void glUniformMatrix3(

	int location,
			int count,
			boolean transpose,
			FloatBuffer value) {
		delegate.glUniformMatrix3fv(location, count, transpose, value);
	}

	@Override
	public final void glUniformMatrix4(

	int location,
			int count,
			boolean transpose,
			FloatBuffer value) {
		delegate.glUniformMatrix4fv(location, count, transpose, value);
	}

	/**
	 * The glVertexAttrib overloads set a constant attribute value, choosing the 1f to 4f variant
	 * by argument count.
	 */
	@Override
	public final void glVertexAttrib(
			int indx,
			float v0) {
		delegate.glVertexAttrib1f(indx, v0);
	}

	@Override
	public final void glVertexAttrib(
			int indx,
			float v0,
			float v1) {
		delegate.glVertexAttrib2f(indx, v0, v1);
	}

	@Override
	public final void glVertexAttrib(
			int indx,
			float v0,
			float v1,
			float v2) {
		delegate.glVertexAttrib3f(indx, v0, v1, v2);
	}

	@Override
	public final void glVertexAttrib(
			int indx,
			float v0,
			float v1,
			float v2,
			float v3) {
		delegate.glVertexAttrib4f(indx, v0, v1, v2, v3);
	}

	@Override
	public final void glEnableVertexAttribArray(
			int index) {
		delegate.glEnableVertexAttribArray(index);
	}

	@Override
	public final void glDisableVertexAttribArray(
			int index) {
		delegate.glDisableVertexAttribArray(index);
	}

	@Override
	public final void glVertexAttribPointer(int indx, int size, int type,
			boolean normalized, int stride, ByteBuffer ptr) {
		delegate.glVertexAttribPointer(indx, size, type, normalized, stride, ptr);
	}

	@Override
	public final void glVertexAttribPointer(int indx, int size, int type,
			boolean normalized, int stride, FloatBuffer ptr) {
		delegate.glVertexAttribPointer(indx, size, type, normalized, stride, ptr);
	}

	/**
	 * The long overload passes a byte offset into the array buffer currently bound, instead of a
	 * client-side buffer.
	 */
	@Override
	public final void glVertexAttribPointer(int indx, int size, int type,
			boolean normalized, int stride, long buffer_offset) {
		delegate.glVertexAttribPointer(indx, size, type, normalized, stride, buffer_offset);
	}

	@Override
	public final boolean glIsTexture(

	int texture) {
		return delegate.glIsTexture(texture);
	}

	@Override
	public final void glActiveTexture(

	int texture) {
		delegate.glActiveTexture(texture);
	}

	@Override
	public final void glBindTexture(

	int target,
			int texture) {
		delegate.glBindTexture(target, texture);
	}

	@Override
	public final int glGenTexture() {
		IntBuffer buffer = intScratch;
		// The generated name is read from the shared scratch immediately after the call.
		delegate.glGenTextures(1, buffer);
		return buffer.get(0);
	}

	@Override
	public final void glGenerateMipmap(

	int target) {
		delegate.glGenerateMipmap(target);
	}

	@Override
	public final void glDeleteTexture(

	int texture) {
		// The id buffer here comes from BufferPool.wrap rather than from the scratch buffer.
		delegate.glDeleteTextures(1, BufferPool.wrap(texture));
	}

	@Override
	public final void glTexImage2D(

	int target,
			int level,
			int internalformat,
			int width,
			int height,
			int border,
			int format,
			int type,
			ByteBuffer pixels) {
		delegate.glTexImage2D(
				target,
				level,
				internalformat,
				width,
				height,
				border,
				format,
				type,
				pixels);
	}

	@Override
	public final void glCompressedTexImage2D(

	int target,
			int level,
			int internalformat,
			int width,
			int height,
			int border,
			int imageSize,
			ByteBuffer data) {
		delegate.glCompressedTexImage2D(
				target,
				level,
				internalformat,
				width,
				height,
				border,
				imageSize,
				data);
	}

	@Override
	public final void glCopyTexImage2D(

	int target,
			int level,
			int internalFormat,
			int x,
			int y,
			int width,
			int height,
			int border) {
		delegate.glCopyTexImage2D(
				target,
				level,
				internalFormat,
				x,
				y,
				width,
				height,
				border);
	}

	@Override
	public final void glCopyTexSubImage2D(
			int target,
			int level,
			int xoffset,
			int yoffset,
			int x,
			int y,
			int width,
			int height) {
		delegate.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height);
	}

	@Override
	public final void glPixelStore(

	int pname,
			int param) {
		// Integer pixel-store parameters go to glPixelStorei; there is no float overload.
		delegate.glPixelStorei(pname, param);
	}

	@Override
	public final void glTexParameter(

	int target,
			int pname,
			int param) {
		delegate.glTexParameteri(target, pname, param);
	}

	@Override
	public final void glTexParameter(

	int target,
			int pname,
			float param) {
		delegate.glTexParameterf(target, pname, param);
	}

	/**
	 * Texture environment is fixed-function state and is ignored.
	 */
	@Override
	public final void glTexEnv(
			int target,
			int pname,
			int param) {
		// ignore
	}

	@Override
	public final String glGetString(

	int name) {
		// GL3 core: the extension list must be queried one entry at a time
		if (useGl3 && name == GL2ES2.GL_EXTENSIONS) {
			// The extension count is read first, then each name is fetched by index and the names
			// are joined. For example, three entries X, Y, Z give "X Y Z", and a count of 0
			// returns an empty string.
			int num = glGetInteger(GL3.GL_NUM_EXTENSIONS);
			String s = "";
			for (int i = 0; i < num; i++) {
				// The separator is added only before entries after the first, so there is no
				// leading or trailing space.
				if (i != 0) {
					s += " ";
				}
				s += ((GL3) delegate).glGetStringi(GL2ES2.GL_EXTENSIONS, i);
			}
			return s;
		} else {
			// All other names, and every name on a non-GL3 context, use the single-string query.
			return delegate.glGetString(name);
		}
	}

	@Override
	public final void glPointSize(

	float size) {
		// Point size is only set on a GL3 context; otherwise the call is dropped.
		if (useGl3) {
			((GL3) delegate).glPointSize(size);
		}
	}

}

/*
 * Implements the IGL rendering interface on top of LWJGL's static OpenGL bindings. Most calls go
 * straight to GL11, GL13 or GL30, or to ARB and EXT extension entry points. Buffer, vertex-array,
 * shader and texture-name calls share one single-int scratch buffer, and string arguments and info
 * logs pass through pooled byte buffers. Extension support is checked once, on the first
 * isSupported call, and cached by enum ordinal; the VBO and VAO generators consult it and return 0
 * when the extension is absent. Every forwarded call needs an OpenGL context current on the
 * calling thread, as LWJGL's static bindings require.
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
import org.lwjgl.opengl.GL30;

public final class LwjglGlAdapter implements Cloneable, IGL
{
    /**
     * Built from the given GLc in the constructor and returned unchanged by getGLc.
     */
    private final GLc glc;
    /**
     * One-int buffer reused by glGenBuffer, glDeleteBuffer, glGenTexture and the two info-log
     * readers. Each of them writes element 0 and reads it back within the same call, so no value
     * carries over from one call to the next.
     */
    private final IntBuffer intScratch;
    /**
     * Per-extension support flags indexed by GLApiExt.ordinal(); null until the first isSupported
     * call fills it.
     */
    private boolean[] extensionSupport;

    public LwjglGlAdapter(GLc other)
    {
        this.glc = new GLc(other);
        this.intScratch = MemoryAllocator.newIntBuffer(1);
        // Leaving this null defers the support check to the first isSupported call, so the
        // constructor runs no extension check.
        this.extensionSupport = null;
    }

    @Override
    public final boolean isSupported(GLApiExt extension)
    {
        // This one-time check is given this adapter as its IGL, and its result is reused for every
        // later query.
        if (this.extensionSupport == null) {
            this.extensionSupport = GLApiExt.checkOpenGLSupport(this, true);
        }
        // The array must hold an entry for each GLApiExt constant; a constant without one would
        // throw ArrayIndexOutOfBoundsException here.
        return this.extensionSupport[extension.ordinal()];
    }

    // Copies the string into a pooled, zero-terminated byte buffer.
    private static ByteBuffer toCString(String text)
    {
        // One slot beyond the character count is reserved for the terminator; for example, "uv"
        // becomes the bytes u, v, 0 in a 3-byte buffer.
        ByteBuffer buffer = BufferPool.useByteBuffer(text.length() + 1);
        buffer.put(text.getBytes());
        buffer.put((byte)0);
        // Rewinding resets the position to 0, so the LWJGL call reads the name from its first byte
        // instead of from past the terminator.
        buffer.rewind();
        return buffer;
    }

    @Override public final int glGetError() { return GL11.glGetError(); }

    @Override
    public final void glEnable(int cap) { GL11.glEnable(cap); }

    @Override
    public final void glDisable(int cap) { GL11.glDisable(cap); }

    @Override
    public final boolean glIsEnabled(int cap) { return GL11.glIsEnabled(cap); }

    @Override
    public final int glGetInteger(int pname) { return GL11.glGetInteger(pname); }

    @Override
    public final void glGetFloat(int pname, FloatBuffer params) { GL11.glGetFloat(pname, params); }

    @Override public final GLc getGLc() { return this.glc; }

    @Override public final void glcLoadModelview(FloatBuffer matrix) { }
    @Override public final void glcLoadProjection(FloatBuffer matrix) { }
    @Override public final void glcColor(byte r, byte g, byte b, byte a) { }
    @Override public final void glcLight(int light, int pname, float param) { }
    @Override public final void glcLight(int light, int pname, FloatBuffer params) { }
    @Override public final void glcLightModel(int pname, float param) { }
    @Override public final void glcLightModel(int pname, FloatBuffer params) { }
    @Override public final void glcMaterial(int face, int pname, FloatBuffer params) { }
    @Override public final void glcMaterial(int face, int pname, float param) { }

    @Override
    public final void glClear(int mask) { GL11.glClear(mask); }

    @Override
    public final void glReadPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels)
    {
        GL11.glReadPixels(x, y, width, height, format, type, pixels);
    }

    @Override
    public final void glReadPixels(int x, int y, int width, int height, int format, int type, FloatBuffer pixels)
    {
        GL11.glReadPixels(x, y, width, height, format, type, pixels);
    }

    @Override
    public final void glDepthMask(boolean mask) { GL11.glDepthMask(mask); }

    @Override
    public final void glClearColor(float red, float green, float blue, float alpha)
    {
        GL11.glClearColor(red, green, blue, alpha);
    }

    @Override
    public final void glColorMask(boolean red, boolean green, boolean blue, boolean alpha)
    {
        GL11.glColorMask(red, green, blue, alpha);
    }

    @Override
    public final void glClearDepth(double depth) { GL11.glClearDepth(depth); }

    @Override
    public final void glDepthFunc(int func) { GL11.glDepthFunc(func); }

    @Override
    public final void glClearStencil(int s) { GL11.glClearStencil(s); }

    @Override
    public final void glStencilFunc(int func, int ref, int mask) { GL11.glStencilFunc(func, ref, mask); }

    @Override
    public final void glStencilOp(int fail, int zfail, int zpass) { GL11.glStencilOp(fail, zfail, zpass); }

    @Override
    public final void glBlendFunc(int sfactor, int dfactor) { GL11.glBlendFunc(sfactor, dfactor); }

    @Override public final void glAlphaFunc(int func, float ref) { }
    @Override public final void glFog(int pname, int param) { }
    @Override public final void glFog(int pname, float param) { }
    @Override public final void glFog(int pname, FloatBuffer params) { }
    @Override public final void glClipPlane(int plane, float[] equation) { }

    @Override
    public final void glPolygonMode(int face, int mode) { GL11.glPolygonMode(face, mode); }

    @Override
    public final void glCullFace(int mode) { GL11.glCullFace(mode); }

    @Override
    public final void glLineWidth(float width) { GL11.glLineWidth(width); }

    @Override
    public final void glViewport(int x, int y, int width, int height)
    {
        GL11.glViewport(x, y, width, height);
    }

    @Override
    public final void glScissor(int x, int y, int width, int height)
    {
        GL11.glScissor(x, y, width, height);
    }

    @Override
    public final void glPolygonOffset(float factor, float units)
    {
        GL11.glPolygonOffset(factor, units);
    }

    @Override public final void glEnableClientState(int array) { }
    @Override public final void glDisableClientState(int array) { }
    @Override public final void glVertexPointer(int size, int type, int stride, long offset) { }
    @Override public final void glNormalPointer(int type, int stride, long offset) { }
    @Override public final void glTexCoordPointer(int size, int type, int stride, long offset) { }
    @Override public final void glColorPointer(int size, int type, int stride, long offset) { }
    @Override public final void glVertexPointer(int size, int type, int stride, FloatBuffer pointer) { }
    @Override public final void glNormalPointer(int type, int stride, FloatBuffer pointer) { }
    @Override public final void glTexCoordPointer(int size, int type, int stride, FloatBuffer pointer) { }
    @Override public final void glColorPointer(int size, int type, int stride, ByteBuffer pointer) { }

    /**
     * LWJGL takes the index count from the buffer's remaining elements and the index type from the
     * buffer class (unsigned int here), so count and type are not passed on. To draw a subset, set
     * the buffer's position and limit.
     */
    @Override
    public final void glDrawElements(int mode, int count, int type, IntBuffer indices)
    {
        GL11.glDrawElements(mode, indices);
    }

    /**
     * Works like the IntBuffer overload but with unsigned short indices: 6 remaining shorts draw 6
     * indices.
     */
    @Override
    public final void glDrawElements(int mode, int count, int type, ShortBuffer indices)
    {
        GL11.glDrawElements(mode, indices);
    }

    /**
     * With an element buffer bound, offset is a byte offset into it, and count and type are passed
     * through as given.
     */
    @Override
    public final void glDrawElements(int mode, int count, int type, int offset)
    {
        GL11.glDrawElements(mode, count, type, offset);
    }

    @Override
    public final int glGenBuffer()
    {
        // Without VBO support this returns 0, which OpenGL never hands out as a buffer name, so
        // callers can test for it.
        if (!this.isSupported(GLApiExt.vbo)) return 0;
        final IntBuffer buffers = this.intScratch;
        // Clearing element 0 first means a value left by an earlier use of the scratch buffer is
        // not returned if no name is written.
        buffers.put(0, 0);
        ARBVertexBufferObject.glGenBuffersARB(buffers);
        return buffers.get(0);
    }

    @Override
    public final void glDeleteBuffer(int buffer)
    {
        final IntBuffer buffers = this.intScratch;
        // The ARB delete call takes a buffer of names, so the name goes through the shared scratch
        // buffer; only one name is deleted per call.
        buffers.put(0, buffer);
        ARBVertexBufferObject.glDeleteBuffersARB(buffers);
    }

    @Override
    public final void glBindBuffer(int target, int buffer)
    {
        ARBVertexBufferObject.glBindBufferARB(target, buffer);
    }

    @Override
    public final void glBufferData(int target, int size, ByteBuffer data, int usage)
    {
        // A null data argument allocates size bytes of uninitialized storage. Otherwise the
        // buffer's remaining bytes set both the size and the contents, and the size argument is
        // not used.
        if (data == null) {
            ARBVertexBufferObject.glBufferDataARB(target, size, usage);
        } else {
            ARBVertexBufferObject.glBufferDataARB(target, data, usage);
        }
    }

    @Override
    public final ByteBuffer glMapBuffer(int target, int access)
    {
        // No existing ByteBuffer is given for LWJGL to reuse. The returned buffer is valid only
        // until glUnmapBuffer is called on the same target.
        return ARBVertexBufferObject.glMapBufferARB(target, access, null);
    }

    @Override
    public final void glUnmapBuffer(int target)
    {
        ARBVertexBufferObject.glUnmapBufferARB(target);
    }

    @Override
    public final void glBufferSubData(int target, int offset, ByteBuffer data)
    {
        // offset is in bytes, and the upload length is data's remaining bytes.
        ARBVertexBufferObject.glBufferSubDataARB(target, offset, data);
    }

    @Override
    public final int glGenVertexArray()
    {
        // Returns 0 without calling GL when vertex array objects are unsupported, matching
        // glGenBuffer.
        if (!this.isSupported(GLApiExt.vao)) return 0;
        return ARBVertexArrayObject.glGenVertexArrays();
    }

    @Override
    public final void glBindVertexArray(int array)
    {
        ARBVertexArrayObject.glBindVertexArray(array);
    }

    @Override
    public final void glDeleteVertexArray(int array)
    {
        ARBVertexArrayObject.glDeleteVertexArrays(array);
    }

    @Override
    public final int glCreateShader(int type)
    {
        return ARBShaderObjects.glCreateShaderObjectARB(type);
    }

    @Override
    public final void glShaderSource(int shader, String source)
    {
        ARBShaderObjects.glShaderSourceARB(shader, BufferPool.wrap(source));
    }

    @Override
    public final void glCompileShader(int shader)
    {
        ARBShaderObjects.glCompileShaderARB(shader);
    }

    @Override
    public final void glGetShader(int shader, int pname, IntBuffer params)
    {
        ARBShaderObjects.glGetObjectParameterARB(shader, pname, params);
    }

    @Override
    public final String glGetShaderInfoLog(int shader)
    {
        // size is the shared scratch buffer. It first receives the log length, then
        // glGetInfoLogARB overwrites it with the number of characters actually written, and the
        // string is built from that count.
        final IntBuffer size = this.intScratch;
        ARBShaderObjects.glGetObjectParameterARB(shader, IGL.GL_INFO_LOG_LENGTH, size);
        final int length = size.get(0);
        // The pooled buffer is used only between this push and the pop below; the log is copied
        // into a String before pop.
        BufferPool.push();
        // One byte beyond the reported length is allocated, so a reported length of 0 still gets a
        // 1-byte buffer.
        final ByteBuffer info = BufferPool.useByteBuffer(length + 1);
        ARBShaderObjects.glGetInfoLogARB(shader, size, info);
        // Only the written characters are converted, which leaves out the terminator: a
        // 12-character log yields a 12-character string.
        final String log = MemoryAllocator.toString(info, 0, size.get(0));
        BufferPool.pop();
        return log;
    }

    @Override
    public final void glDeleteShader(int shader)
    {
        ARBShaderObjects.glDeleteObjectARB(shader);
    }

    @Override
    public final int glCreateProgram()
    {
        return ARBShaderObjects.glCreateProgramObjectARB();
    }

    @Override
    public final void glAttachShader(int program, int shader)
    {
        ARBShaderObjects.glAttachObjectARB(program, shader);
    }

    @Override
    public final void glLinkProgram(int program)
    {
        ARBShaderObjects.glLinkProgramARB(program);
    }

    @Override
    public final void glGetProgram(int program, int pname, IntBuffer params)
    {
        ARBShaderObjects.glGetObjectParameterARB(program, pname, params);
    }

    @Override
    public final String glGetProgramInfoLog(int program)
    {
        // Follows the same sequence as glGetShaderInfoLog, because the ARB object model uses the
        // same parameter and log calls for programs as for shaders.
        final IntBuffer size = this.intScratch;
        ARBShaderObjects.glGetObjectParameterARB(program, IGL.GL_INFO_LOG_LENGTH, size);
        final int length = size.get(0);
        BufferPool.push();
        final ByteBuffer info = BufferPool.useByteBuffer(length + 1);
        ARBShaderObjects.glGetInfoLogARB(program, size, info);
        final String log = MemoryAllocator.toString(info, 0, size.get(0));
        BufferPool.pop();
        return log;
    }

    @Override
    public final void glValidateProgram(int program)
    {
        ARBShaderObjects.glValidateProgramARB(program);
    }

    @Override
    public final void glDeleteProgram(int program)
    {
        // Programs and shaders are both ARB handle objects, so one delete call serves both.
        ARBShaderObjects.glDeleteObjectARB(program);
    }

    @Override
    public final void glUseProgram(int program)
    {
        ARBShaderObjects.glUseProgramObjectARB(program);
    }

    @Override
    public final void glGetActiveAttrib(int program, int index, int bufSize, IntBuffer length, IntBuffer size, IntBuffer type, ByteBuffer name)
    {
        // bufSize is not forwarded; the name buffer's remaining space limits how many name bytes
        // are written.
        ARBVertexShader.glGetActiveAttribARB(program, index, length, size, type, name);
    }

    @Override
    public final int glGetAttribLocation(int program, String name)
    {
        // The name goes through toCString's pooled buffer, which the ARB call reads as a
        // zero-terminated string.
        return ARBVertexShader.glGetAttribLocationARB(program, LwjglGlAdapter.toCString(name));
    }

    @Override
    public final void glBindAttribLocation(int program, int index, String name)
    {
        // The binding takes effect at the program's next glLinkProgram.
        ARBVertexShader.glBindAttribLocationARB(program, index, LwjglGlAdapter.toCString(name));
    }

    @Override
    public final int glGetUniformLocation(int program, String name)
    {
        // A return of -1 means the name is not an active uniform; OpenGL silently ignores uniform
        // uploads to that location.
        return ARBShaderObjects.glGetUniformLocationARB(program, LwjglGlAdapter.toCString(name));
    }

    @Override
    public final void glUniform(int location, int v0)
    {
        // The int overload also sets sampler uniforms to a texture unit index, for example 0 for
        // the first unit.
        ARBShaderObjects.glUniform1iARB(location, v0);
    }

    @Override
    public final void glUniform(int location, float v0)
    {
        ARBShaderObjects.glUniform1fARB(location, v0);
    }

    @Override
    public final void glUniform(int location, float v0, float v1)
    {
        ARBShaderObjects.glUniform2fARB(location, v0, v1);
    }

    @Override
    public final void glUniform(int location, float v0, float v1, float v2)
    {
        ARBShaderObjects.glUniform3fARB(location, v0, v1, v2);
    }

    @Override
    public final void glUniform(int location, float v0, float v1, float v2, float v3)
    {
        ARBShaderObjects.glUniform4fARB(location, v0, v1, v2, v3);
    }

    @Override
    public final void glUniformMatrix3(int location, int count, boolean transpose, FloatBuffer values)
    {
        // count is not forwarded. LWJGL takes the matrix count from the buffer's remaining floats,
        // nine per 3x3 matrix, so 18 floats upload two matrices.
        ARBShaderObjects.glUniformMatrix3ARB(location, transpose, values);
    }

    @Override
    public final void glUniformMatrix4(int location, int count, boolean transpose, FloatBuffer values)
    {
        // count is not forwarded. LWJGL takes the matrix count from the remaining floats, sixteen
        // per 4x4 matrix, so 32 floats upload two matrices.
        ARBShaderObjects.glUniformMatrix4ARB(location, transpose, values);
    }

    @Override
    public final void glVertexAttrib(int index, float x)
    {
        ARBVertexProgram.glVertexAttrib1fARB(index, x);
    }

    @Override
    public final void glVertexAttrib(int index, float x, float y)
    {
        ARBVertexProgram.glVertexAttrib2fARB(index, x, y);
    }

    @Override
    public final void glVertexAttrib(int index, float x, float y, float z)
    {
        ARBVertexProgram.glVertexAttrib3fARB(index, x, y, z);
    }

    @Override
    public final void glVertexAttrib(int index, float x, float y, float z, float w)
    {
        ARBVertexProgram.glVertexAttrib4fARB(index, x, y, z, w);
    }

    @Override
    public final void glEnableVertexAttribArray(int index)
    {
        ARBVertexProgram.glEnableVertexAttribArrayARB(index);
    }

    @Override
    public final void glDisableVertexAttribArray(int index)
    {
        ARBVertexProgram.glDisableVertexAttribArrayARB(index);
    }

    @Override
    public final void glVertexAttribPointer(int index, int lengthOf, int type, boolean normalized, int stride, ByteBuffer pointer)
    {
        // Only an unsigned flag is passed, derived from type: GL_UNSIGNED_BYTE gives true, and any
        // other type, such as GL_BYTE, is sent as signed bytes.
        ARBVertexProgram.glVertexAttribPointerARB(index, lengthOf, type == GL11.GL_UNSIGNED_BYTE, normalized, stride, pointer);
    }

    @Override
    public final void glVertexAttribPointer(int index, int lengthOf, int type, boolean normalized, int stride, FloatBuffer pointer)
    {
        // The float overload sends GL_FLOAT data, so type is not forwarded.
        ARBVertexProgram.glVertexAttribPointerARB(index, lengthOf, normalized, stride, pointer);
    }

    @Override
    public final void glVertexAttribPointer(int index, int lengthOf, int type, boolean normalized, int stride, long offset)
    {
        // With an array buffer bound, offset is a byte offset into it, and type is passed through.
        ARBVertexProgram.glVertexAttribPointerARB(index, lengthOf, type, normalized, stride, offset);
    }

    @Override
    public final boolean glIsTexture(int texture) { return GL11.glIsTexture(texture); }

    /**
     * target is a unit enum such as GL_TEXTURE0 plus n, not a bare index.
     */
    @Override
    public final void glActiveTexture(int target) { GL13.glActiveTexture(target); }

    @Override
    public final void glBindTexture(int target, int texture) { GL11.glBindTexture(target, texture); }

    @Override
    public final int glGenTexture()
    {
        final IntBuffer textures = this.intScratch;
        // LWJGL fills the scratch buffer's remaining slots, here one, so exactly one texture name
        // is generated and read back from element 0.
        GL11.glGenTextures(textures);
        return textures.get(0);
    }

    @Override
    public final void glGenerateMipmap(int target)
    {
        // Mipmaps are generated through the EXT framebuffer-object entry point.
        EXTFramebufferObject.glGenerateMipmapEXT(target);
    }

    @Override
    public final void glDeleteTexture(int texture)
    {
        GL11.glDeleteTextures(BufferPool.wrap(texture));
    }

    @Override
    public final void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, ByteBuffer pixels)
    {
        GL11.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
    }

    @Override
    public final void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, ByteBuffer data)
    {
        // imageSize is not forwarded; the compressed size is taken from data's remaining bytes.
        ARBTextureCompression.glCompressedTexImage2DARB(target, level, internalformat, width, height, border, data);
    }

    @Override
    public final void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height, int border)
    {
        GL11.glCopyTexImage2D(target, level, internalformat, x, y, width, height, border);
    }

    @Override
    public final void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height)
    {
        GL11.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height);
    }

    /**
     * Maps to glPixelStorei. For instance, an alignment of 1 lets rows of 3-byte RGB pixels with
     * odd widths be read or uploaded without padding.
     */
    @Override
    public final void glPixelStore(int pname, int param) { GL11.glPixelStorei(pname, param); }

    @Override
    public final void glTexParameter(int target, int pname, int param) { GL11.glTexParameteri(target, pname, param); }

    @Override
    public final void glTexParameter(int target, int pname, float param) { GL11.glTexParameterf(target, pname, param); }

    @Override public final void glTexEnv(int target, int pname, int param) { }

    @Override
    public final String glGetString(int pname)
    {
        // The extension list is built from the indexed strings, separated by spaces.
        if (pname == IGL.GL_EXTENSIONS) {
            // The integer returned for this enum is used as the number of indexed extension
            // strings; a count of 0 yields an empty string.
            final int count = this.glGetInteger(0x821D);
            String extensions = "";
            for (int i = 0; i < count; ++i) {
                if (i != 0) extensions += " ";
                // For example, with two entries A and B the loop builds "A" and then "A B", adding
                // a separator only before entries after the first.
                extensions += GL30.glGetStringi(IGL.GL_EXTENSIONS, i);
            }
            return extensions;
        }
        // Every other name is read with the single-string glGetString.
        return GL11.glGetString(pname);
    }

    @Override
    public final void glPointSize(float size) { GL11.glPointSize(size); }
}

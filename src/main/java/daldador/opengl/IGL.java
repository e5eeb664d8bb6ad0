package daldador.opengl;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * <b style="color:red">DO NOT USE DIRECTLY THIS CLASS</b>
 */
public interface IGL
{	
	/**
	 * This class only provide a GL subset for a common use
	 */
	
	/********************
	 * GENERAL INFO
	 ********************/
	public final static int GL_VENDOR=0x1F00;
	public final static int GL_RENDERER=0x1F01;
	public final static int GL_VERSION=0x1F02;
	/**
	 * glGetError returns this when no error is pending. Errors can queue up, so call it until it
	 * returns 0 to drain them all.
	 */
	public final static int GL_NO_ERROR=0;
	public final static int GL_EXTENSIONS=0x1F03;
	/**
	 * Read with glGetFloat into a buffer with room for 4 floats (R, G, B, A).
	 */
	public final static int GL_CLEAR_COLOR_VALUE=0x0C22;
	
	/********************
	 * LIGHTING / FOG / CLIPPING
	 ********************/
	public final static int GL_LIGHTING=0x0B50;
	/**
	 * Light i is GL_LIGHT0 + i, e.g. the third light is 0x4002. 0x4000 is also
	 * GL_COLOR_BUFFER_BIT. The meaning depends on the parameter the value is passed to, so never
	 * compare constants from different groups.
	 */
	public final static int GL_LIGHT0=0x4000;
	public final static int GL_LIGHT_MODEL_TWO_SIDE=0x0B52;
	public final static int GL_FOG=0x0B60;
	/**
	 * GL_FOG_MODE takes GL_EXP or GL_EXP2 through the int glFog overload. GL_FOG_DENSITY affects
	 * only those exponential modes.
	 */
	public final static int GL_FOG_MODE=0x0B65;
	public final static int GL_FOG_DENSITY=0x0B62;
	/**
	 * GL_FOG_COLOR needs 4 floats and goes through the FloatBuffer glFog overload.
	 */
	public final static int GL_FOG_COLOR=0x0B66;
	public final static int GL_FOG_START=0x0B63;
	public final static int GL_FOG_END=0x0B64;
	public final static int GL_EXP=0x0800;
	public final static int GL_EXP2=0x0801;
	/**
	 * Plane i is GL_CLIP_PLANE0 + i. It clips only after glEnable on that value.
	 */
	public final static int GL_CLIP_PLANE0=0x3000;
	/**
	 * Material parameters for glcMaterial.
	 */
	public final static int GL_AMBIENT=0x1200;
	public final static int GL_DIFFUSE=0x1201;
	public final static int GL_SPECULAR=0x1202;
	public final static int GL_EMISSION=0x1600;
	public final static int GL_SHININESS=0x1601;
	/**
	 * Read with glGetFloat into a buffer with room for 16 floats.
	 */
	public final static int GL_MODELVIEW_MATRIX=0x0BA6;
	public final static int GL_PROJECTION_MATRIX=0x0BA7;
	
	/********************
	 * STENCIL / BLENDING
	 ********************/
	public final static int GL_KEEP=0x1E00;
	/**
	 * GL_REPLACE writes the glStencilFunc reference value into the stencil buffer.
	 */
	public final static int GL_REPLACE=0x1E01;
	/**
	 * GL_INCR and GL_DECR clamp at the buffer maximum and at 0 rather than wrapping.
	 */
	public final static int GL_INCR=0x1E02;
	public final static int GL_DECR=0x1E03;
	public final static int GL_BLEND=0x0BE2;
	/**
	 * GL_ZERO and GL_ONE are the plain values 0 and 1. GL_ZERO is also a valid stencil operation.
	 */
	public final static int GL_ZERO=0;
	public final static int GL_FALSE=0;
	public final static int GL_ONE=1;
	public final static int GL_SRC_COLOR=0x0300;
	public final static int GL_ONE_MINUS_SRC_COLOR=0x0301;
	public final static int GL_SRC_ALPHA=0x0302;
	public final static int GL_ONE_MINUS_SRC_ALPHA=0x0303;
	public final static int GL_DST_ALPHA=0x0304;
	public final static int GL_ONE_MINUS_DST_ALPHA=0x0305;
	public final static int GL_DST_COLOR=0x0306;
	public final static int GL_ONE_MINUS_DST_COLOR=0x0307;
	public final static int GL_SRC_ALPHA_SATURATE=0x0308;
	
	/********************
	 * FACES / PRIMITIVES
	 ********************/
	public final static int GL_FRONT=0x0404;
	public final static int GL_BACK=0x0405;
	public final static int GL_FRONT_AND_BACK=0x0408;
	public final static int GL_CULL_FACE=0x0B44;
	/**
	 * GL_POINTS is 0, so a mode left at zero draws points instead of failing.
	 */
	public final static int GL_POINTS=0x0000;
	public final static int GL_LINES=0x0001;
	public final static int GL_LINE_LOOP=0x0002;
	public final static int GL_LINE_STRIP=0x0003;
	public final static int GL_TRIANGLES=0x0004;
	public final static int GL_TRIANGLE_STRIP=0x0005;
	public final static int GL_TRIANGLE_FAN=0x0006;
	/**
	 * GL_POLYGON_MODE is only a query name. glPolygonMode itself takes GL_POINT, GL_LINE or
	 * GL_FILL.
	 */
	public final static int GL_POLYGON_MODE=0x0B40;
	public final static int GL_POINT=0x1B00;
	public final static int GL_LINE=0x1B01;
	public final static int GL_FILL=0x1B02;
	
	/********************
	 * TEXTURE CONSTANTS
	 ********************/
	public final static int GL_TEXTURE0=0x84C0;
	public final static int GL_TEXTURE_2D=0x0DE1;
	/**
	 * Set through the float glTexParameter overload. Keep it within the maximum read with
	 * glGetFloat on the next constant.
	 */
	public final static int GL_TEXTURE_MAX_ANISOTROPY=0x84FE;
	public final static int GL_MAX_TEXTURE_MAX_ANISTROPY=0x84FF;
	public final static int GL_REFLECTION_MAP=0x8512;
	public final static int GL_SPHERE_MAP=0x2402;
	public final static int GL_TEXTURE_CUBE_MAP=0x8513;
	/**
	 * The six faces run consecutively from 0x8515 to 0x851A in the order +X, -X, +Y, -Y, +Z, -Z,
	 * so face i is GL_TEXTURE_CUBE_MAP_POSITIVE_X + i.
	 */
	public final static int GL_TEXTURE_CUBE_MAP_POSITIVE_X=0x8515;
	public final static int GL_TEXTURE_CUBE_MAP_NEGATIVE_X=0x8516;
	public final static int GL_TEXTURE_CUBE_MAP_POSITIVE_Y=0x8517;
	public final static int GL_TEXTURE_CUBE_MAP_NEGATIVE_Y=0x8518;
	public final static int GL_TEXTURE_CUBE_MAP_POSITIVE_Z=0x8519;
	public final static int GL_TEXTURE_CUBE_MAP_NEGATIVE_Z=0x851A;
	public final static int GL_TEXTURE_WRAP_S=0x2802;
	public final static int GL_TEXTURE_WRAP_T=0x2803;
	/**
	 * The magnification filter accepts only GL_NEAREST or GL_LINEAR. The mipmap filters are for
	 * GL_TEXTURE_MIN_FILTER and need every mip level present.
	 */
	public final static int GL_TEXTURE_MAG_FILTER=0x2800;
	public final static int GL_TEXTURE_MIN_FILTER=0x2801;
	public final static int GL_TEXTURE_ENV=0x2300;
	public final static int GL_TEXTURE_ENV_MODE=0x2200;
	public final static int GL_DECAL=0x2101;
	public final static int GL_MODULATE=0x2100;
	public final static int GL_REPEAT=0x2901;
	/**
	 * GL_CLAMP can blend the border color in at the edges. GL_CLAMP_TO_EDGE samples only texels
	 * inside the image.
	 */
	public final static int GL_CLAMP=0x2900;
	public final static int GL_CLAMP_TO_EDGE=0x812F;
	public final static int GL_NEAREST=0x2600;
	public final static int GL_LINEAR=0x2601;
	/**
	 * Values do not follow declaration order: NEAREST_MIPMAP_LINEAR is 0x2702 and
	 * LINEAR_MIPMAP_NEAREST is 0x2701.
	 */
	public final static int GL_NEAREST_MIPMAP_NEAREST=0x2700;
	public final static int GL_NEAREST_MIPMAP_LINEAR=0x2702;
	public final static int GL_LINEAR_MIPMAP_NEAREST=0x2701;
	public final static int GL_LINEAR_MIPMAP_LINEAR=0x2703;
	/**
	 * Row alignment in bytes: 1, 2, 4 or 8, default 4. A 3-pixel RGB row of unsigned bytes is 9
	 * bytes and is padded to 12 at alignment 4. Use 1 for tightly packed data.
	 */
	public final static int GL_UNPACK_ALIGNMENT=0x0CF5;
	public final static int GL_PACK_ALIGNMENT=0x0D05;
	
	/********************
	 * PIXEL FORMATS
	 ********************/
	public final static int GL_RGB=0x1907;
	public final static int GL_RGBA=0x1908;
	public final static int GL_ALPHA=0x1906;
	public final static int GL_LUMINANCE=0x1909;
	public final static int GL_LUMINANCE_ALPHA=0x190A;
	public final static int GL_DEPTH_COMPONENT=0x1902;
	/**
	 * Compressed formats are uploaded with glCompressedTexImage2D, not glTexImage2D.
	 */
	public final static int GL_COMPRESSED_RGB_S3TC_DXT1=0x83F0;
	public final static int GL_COMPRESSED_RGBA_S3TC_DXT1=0x83F1;
	public final static int GL_COMPRESSED_RGBA_S3TC_DXT3=0x83F2;
	public final static int GL_COMPRESSED_RGBA_S3TC_DXT5=0x83F3;
	public final static int GL_COMPRESSED_LUMINANCE_ALPHA_3DC=0x8837;
	public final static int GL_COMPRESSED_RED_RGTC1=0x8DBB;
	public final static int GL_COMPRESSED_RED_GREEN_RGTC2=0x8DBD;
	public final static int GL_COMPRESSED_LUMINANCE_LATC1=0x8C70;
	public final static int GL_COMPRESSED_LUMINANCE_ALPHA_LATC2=0x8C72;
	public final static int GL_COMPRESSED_ETC1_RGB8=0x8D64;
	public final static int GL_RGB4=0x804F;
	public final static int GL_RGB5=0x8050;
	public final static int GL_RGB8=0x8051;
	/**
	 * Float internal formats. Supply their data with type GL_FLOAT or GL_HALF_FLOAT.
	 */
	public final static int GL_RGB16F=0x881B;
	public final static int GL_RGB32F=0x8815;
	public final static int GL_RGBA2=0x8055;
	public final static int GL_RGBA4=0x8056;
	public final static int GL_RGBA8=0x8058;
	public final static int GL_RGBA16F=0x881A;
	public final static int GL_RGBA32F=0x8814;
	public final static int GL_RGB5_A1=0x8057;
	public final static int GL_LUMINANCE4=0x803F;
	public final static int GL_LUMINANCE8=0x8040;
	public final static int GL_LUMINANCE16F=0x881E;
	public final static int GL_LUMINANCE32F=0x8818;
	public final static int GL_ALPHA4=0x803B;
	public final static int GL_ALPHA8=0x803C;
	public final static int GL_ALPHA16F=0x881C;
	public final static int GL_ALPHA32F=0x8816;
	public final static int GL_LUMINANCE4_ALPHA4=0x8043;
	public final static int GL_LUMINANCE8_ALPHA8=0x8045;
	public final static int GL_LUMINANCE_ALPHA16F=0x881F;
	public final static int GL_LUMINANCE_ALPHA32F=0x8819;
	/**
	 * Depth internal formats pair with format GL_DEPTH_COMPONENT.
	 */
	public final static int GL_DEPTH_COMPONENT16=0x81A5;
	public final static int GL_DEPTH_COMPONENT32=0x81A7;
	
	/********************
	 * LISTS / ARRAYS / BUFFERS
	 ********************/
	public final static int GL_COMPILE=0x1300;
	public final static int GL_COMPILE_AND_EXECUTE=0x1301;
	/**
	 * Client arrays are switched on with glEnableClientState. Each needs its matching pointer call
	 * before drawing.
	 */
	public final static int GL_VERTEX_ARRAY=0x8074;
	public final static int GL_NORMAL_ARRAY=0x8075;
	public final static int GL_COLOR_ARRAY=0x8076;
	public final static int GL_TEXTURE_COORD_ARRAY=0x8078;
	/**
	 * Usage hints for glBufferData: STATIC for data written once, DYNAMIC for data rewritten
	 * often.
	 */
	public final static int GL_STATIC_DRAW=0x88E4;
	public final static int GL_ARRAY_BUFFER=0x8892;
	public final static int GL_ELEMENT_ARRAY_BUFFER=0x8893;
	public final static int GL_DYNAMIC_DRAW=0x88E8;
	/**
	 * Access mode for glMapBuffer.
	 */
	public final static int GL_WRITE_ONLY=0x88B9;
	
	/********************
	 * DATA TYPES
	 ********************/
	public final static int GL_BYTE=0x1400;
	public final static int GL_UNSIGNED_BYTE=0x1401;
	public final static int GL_UNSIGNED_SHORT=0x1403;
	public final static int GL_UNSIGNED_INT=0x1405;
	public final static int GL_FLOAT=0x1406;
	public final static int GL_HALF_FLOAT=0x140B;
	/**
	 * GL_NORMALIZE is a glEnable capability, not a data type. It rescales normals to unit length
	 * after transformation.
	 */
	public final static int GL_NORMALIZE=0x0BA1;
	
	/********************
	 * SHADER CONSTANTS
	 ********************/
	public final static int GL_FRAGMENT_SHADER=0x8B30;
	public final static int GL_VERTEX_SHADER=0x8B31;
	/**
	 * Query names for glGetShader and glGetProgram. A status of 0 means failure, and the info log
	 * gives the reason. GL_INFO_LOG_LENGTH counts the terminating null.
	 */
	public final static int GL_COMPILE_STATUS=0x8B81;
	public final static int GL_INFO_LOG_LENGTH=0x8B84;
	public final static int GL_LINK_STATUS=0x8B82;
	public final static int GL_VALIDATE_STATUS=0x8B83;
	public final static int GL_ACTIVE_ATTRIBUTES=0x8B89;
	public final static int GL_ACTIVE_ATTRIBUTE_MAX_LENGTH=0x8B8A;
	/**
	 * Implementation limits, read with glGetInteger.
	 */
	public final static int GL_MAX_VERTEX_ATTRIBS=0x8869;
	public final static int GL_MAX_TEXTURE_COORDS=0x8871;
	public final static int GL_MAX_VERTEX_UNIFORM_COMPONENTS=0x8B4A;
	public final static int GL_MAX_FRAGMENT_UNIFORM_COMPONENTS=0x8B49;
	public final static int GL_MAX_VARYING_FLOATS=0x8B4B;
	public final static int GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS=0x8B4C;
	public final static int GL_MAX_TEXTURE_IMAGE_UNITS=0x8872;
	public final static int GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS=0x8B4D;
	
	/********************
	 * BUFFER BITS / STATES
	 ********************/
	public final static int GL_COLOR_BUFFER_BIT=0x4000;
	public final static int GL_DEPTH_BUFFER_BIT=0x0100;
	public final static int GL_STENCIL_BUFFER_BIT=0x0400;
	public final static int GL_ACCUM_BUFFER_BIT=0x0200;
	public final static int GL_DITHER=0x0BD0;
	public final static int GL_MULTISAMPLE=0x809D;
	public final static int GL_FLAT=0x1D00;
	public final static int GL_SMOOTH=0x1D01;
	/**
	 * Comparison functions for glDepthFunc, glStencilFunc and glAlphaFunc. GL_NEVER shares 0x0200
	 * with GL_ACCUM_BUFFER_BIT.
	 */
	public final static int GL_NEVER=0x0200;
	public final static int GL_LESS=0x0201;
	public final static int GL_EQUAL=0x0202;
	public final static int GL_LEQUAL=0x0203;
	public final static int GL_GREATER=0x0204;
	public final static int GL_NOTEQUAL=0x0205;
	public final static int GL_GEQUAL=0x0206;
	public final static int GL_ALWAYS=0x0207;
	public final static int GL_ALPHA_TEST=0x0BC0;
	public final static int GL_DEPTH_TEST=0x0B71;
	public final static int GL_STENCIL_TEST=0x0B90;
	public final static int GL_SCISSOR_TEST=0x0C11;
	public final static int GL_SAMPLE_ALPHA_TO_COVERAGE=0x809E;
	public final static int GL_COLOR_WRITEMASK=0x0C23;
	public final static int GL_DEPTH_WRITEMASK=0x0B72;
	public final static int GL_STENCIL_WRITEMASK=0x0B98;
	public final static int GL_STENCIL_BACK_WRITEMASK=0x8CA5;
	public final static int GL_INDEX_WRITEMASK=0x0C21;
	/**
	 * Capabilities that make glPolygonOffset apply to line and fill rasterization.
	 */
	public final static int GL_POLYGON_OFFSET_LINE=0x2A02;
	public final static int GL_POLYGON_OFFSET_FILL=0x8037;
	public final static int GL_DONT_CARE=0x1100;
	public final static int GL_FASTEST=0x1101;
	public final static int GL_NICEST=0x1102;
	
	public GLc getGLc();
	
	/********************
	 * OTHER
	 ********************/
	/** Loads a matrix to GL_MODELVIEW and GL_PROJECTION */
	public void glcLoadProjection(FloatBuffer M);
	public void glcLoadModelview(FloatBuffer M);
	/** Set value for the current color (used for example when lighting is off) */
	public void glcColor(byte r, byte g, byte b, byte a);
	/** Changes the global ambient intensity */
	public void glcLightModel(int pname, float param);
	public void glcLightModel(int pname, FloatBuffer params);
	/** Sets a light source parameter */
	public void glcLight(int light, int pname, float param);
	public void glcLight(int light, int pname, FloatBuffer params);
	/** Sets a material parameter */
	public void glcMaterial(int mode, int pname, float param);
	public void glcMaterial(int mode, int pname, FloatBuffer params);
	
	/** Get the current error code */
	public int glGetError();
	
	/********************
	 * CAPABILITY SETTING
	 ********************/
	/** Enables a flag */
	public void glEnable(int cap);
	/** Disables a flag */
	public void glDisable(int cap);
	public boolean glIsEnabled(int cap);
	
	/**
	 * Returns a single value. For pnames that yield several values, use glGetFloat with a buffer.
	 */
	public int glGetInteger(int pname);
	/**
	 * params must have room for every value pname yields, e.g. 4 for GL_CLEAR_COLOR_VALUE.
	 */
	public void glGetFloat(int pname, FloatBuffer params);	
	
	/********************
	 * REDRAW
	 ********************/
	/** Clear the buffer */
	public void glClear(int mask);
	/** Reads pixels from the color buffer into host's memory, in the specified format */
	public void glReadPixels(int x, int y, int width, int height, int format, int type, ByteBuffer data);
	/**
	 * Use type GL_FLOAT with this overload. Rows are packed by GL_PACK_ALIGNMENT, and y counts up
	 * from the bottom of the window.
	 */
	public void glReadPixels(int x, int y, int width, int height, int format, int type, FloatBuffer data);
	/** Enables / disables writing into the depth buffer */
	public void glDepthMask(boolean flag);
	
	/** Specifies the R, G, B and A values used by glClear when clearing the color buffers */
	public void glClearColor(float red, float green, float blue, float alpha);
	/** Enables / disables writing into the color buffer */
	public void glColorMask(boolean red, boolean green, boolean blue, boolean alpha);
	/** Specifies the depth value used by glClear when clearing the depth buffer */
	public void glClearDepth(double param);
	/** Specifies the depth comparison function */
	public void glDepthFunc(int func);

	/** Specifies the stencil value used by glClear when clearing the stencil buffer */
	public void glClearStencil(int s);
	/**
	 * Specifies how to test the stencil
	 * @param func : Specifies the test: GL_NEVER/GL_LESS/GL_EQUAL/GL_LEQUAL/GL_GREATER/GL_NOTEQUAL/GL_GEQUAL or GL_ALWAYS
	 * @param param : Reference value for the test: ref&mask op pixel&mask
	 * @param mask : Used to only consider selected bits
	 */
	public void glStencilFunc(int func, int param, int mask);
	/**
	 * Specifies what happens in the stencil buffer
	 * @param sfail : Action when the stencil test fails: GL_KEEP/GL_ZERO/GL_REPLACE/GL_INCR/GL_DECR/GL_INVERT
	 * @param spass : Action when the stencil test succeeds and the depth test fails: GL_KEEP/GL_ZERO/GL_REPLACE/GL_INCR/GL_DECR/GL_INVERT
	 * @param dpass : Action when both the stencil test and the depth test succeed: GL_KEEP/GL_ZERO/GL_REPLACE/GL_INCR/GL_DECR/GL_INVERT
	 */
	public void glStencilOp(int sfail, int spass, int dpass);
	
	/**
	 * Specifies the function for blending with source and destination colors
	 * @param sfactor : How the red, green, blue and alpha sources blending factors are computed: GL_ZERO/GL_ONE/GL_SRC_COLOR/GL_ONE_MINUS_SRC_COLOR/GL_DST_COLOR/
	 *  GL_ONE_MINUS_DST_COLOR/GL_SRC_ALPHA/GL_ONE_MINUS_SRC_ALPHA/GL_DST_ALPHA/GL_ONE_MINUS_DST_ALPHA/GL_SRC_ALPHA_SATURATE
	 * @param dfactor : How the red, green, blue and alpha destination blending factors are computed: GL_ZERO/GL_ONE/GL_SRC_COLOR/GL_DST_COLOR/GL_SRC_ALPHA/GL_DST_ALPHA
	 */
	public void glBlendFunc(int sfactor, int dfactor);
	/** Specifies how pixels can pass alpha test */
	public void glAlphaFunc(int func, float ref);
	/**
	 * The int overload is for GL_FOG_MODE, the float one for density, start and end, and the
	 * buffer one for the 4-float GL_FOG_COLOR.
	 */
	public void glFog(int pname, int param);
	public void glFog(int pname, float param);
	public void glFog(int pname, FloatBuffer param);
	/**
	 * equation holds a, b, c, d of ax + by + cz + d >= 0. Points on the negative side are clipped.
	 * The plane is taken in eye space under the current modelview.
	 */
	public void glClipPlane(int plane, float[] equation);
	
	/** Sets the viewport */
	public void glViewport(int x, int y, int width, int height);
	/**
	 * Takes effect only while GL_SCISSOR_TEST is enabled.
	 */
	public void glScissor(int x, int y, int width, int height);
	/**
	 * Takes effect only while GL_POLYGON_OFFSET_FILL or GL_POLYGON_OFFSET_LINE is enabled. It
	 * keeps coplanar geometry from z-fighting.
	 */
	public void glPolygonOffset(float factor, float units);
	/** Selects the polygon rasterization mode */
	public void glPolygonMode(int face, int mode);
	public void glLineWidth(float width);
	public void glPointSize(float size);
	/** Specifies which is the front/back face for culling */
	public void glCullFace(int mode);
	
	/** Enables a capability in client states */
	public void glEnableClientState(int cap);
	/** Disables a capability in client states */
	public void glDisableClientState(int cap);
	/** Renders primitives from indices */
	public void glDrawElements(int mode, int count, int type, IntBuffer indices);
	/**
	 * ShortBuffer pairs with GL_UNSIGNED_SHORT and IntBuffer with GL_UNSIGNED_INT.
	 */
	public void glDrawElements(int mode, int count, int type, ShortBuffer indices);
	/**
	 * Reads indices from the bound GL_ELEMENT_ARRAY_BUFFER. indices_offset is in bytes, so
	 * starting at index 6 of unsigned shorts is offset 12.
	 */
	public void glDrawElements(int mode, int count, int type, int indices_offset);
	
	/** Defines an array of vertices */
	public void glVertexPointer(int size, int type, int stride, long offset);
	/**
	 * The long overloads take a byte offset into the bound GL_ARRAY_BUFFER. The buffer overloads
	 * read client memory and need GL_ARRAY_BUFFER bound to 0.
	 */
	public void glVertexPointer(int size, int type, int stride, FloatBuffer points);
	/** Defines an array of normals */
	public void glNormalPointer(int type, int stride, long offset);
	public void glNormalPointer(int type, int stride, FloatBuffer points);
	/** Defines an array of texture coords */
	public void glTexCoordPointer(int size, int type, int stride, long offset);
	public void glTexCoordPointer(int size, int type, int stride, FloatBuffer points);
	/** Defines an array of colors */
	public void glColorPointer(int size, int type, int stride, long offset);
	/**
	 * Colors as bytes, e.g. size 4 with GL_UNSIGNED_BYTE.
	 */
	public void glColorPointer(int size, int type, int stride, ByteBuffer pointer);
	
	/**
	 * Generated names are nonzero. Passing 0 to glBindBuffer unbinds the target.
	 */
	public int glGenBuffer();
	public void glDeleteBuffer(int buffer);
	public void glBindBuffer(int target, int buffer);
	/**
	 * size is in bytes, e.g. 100 vertices of 3 floats take 1200.
	 */
	public void glBufferData(int target, int size, ByteBuffer data, int usage);
	/**
	 * The returned buffer stays valid only until glUnmapBuffer on the same target. With
	 * GL_WRITE_ONLY, do not read from it.
	 */
	public ByteBuffer glMapBuffer(int target, int access);
	public void glUnmapBuffer(int target);
	/**
	 * offset is in bytes. The written range must fit inside the size given to glBufferData.
	 */
	public void glBufferSubData(int target, int offset, ByteBuffer data);
	
	/********************
	 * VERTEX ARRAY OBJECT 
	 ********************/
	/** Creates a VAO and returns the number that identify it */
	public int glGenVertexArray();
	/** Binds an existing VAO or creates a VAO and binds it: Passing 0 unbinds the current VAO */
	public void glBindVertexArray(int array);
	public void glDeleteVertexArray(int array);

	/********************
	 * SHADERS
	 ********************/
	/** Creates a shader object of the specified type */
	public int glCreateShader(int type);
	/** Replaces the source code of a shader */
	public void glShaderSource(int shader, String string);
	/**
	 * Afterwards, read GL_COMPILE_STATUS through glGetShader. If it is 0, read glGetShaderInfoLog.
	 */
	public void glCompileShader(int shader);
	public void glGetShader(int shader, int pname, IntBuffer params);
	public String glGetShaderInfoLog(int shader);
	/** Frees a shader object */
	public void glDeleteShader(int shader);
	/** Creates an empty program object */
	public int glCreateProgram();
	/**
	 * Shaders must be attached before glLinkProgram.
	 */
	public void glAttachShader(int program, int shader);
	/** Links the program */
	public void glLinkProgram(int program);
	/**
	 * Read GL_LINK_STATUS here after linking.
	 */
	public void glGetProgram(int program, int pname, IntBuffer params);
	public String glGetProgramInfoLog(int program);
	/**
	 * The result is read as GL_VALIDATE_STATUS through glGetProgram and depends on the current GL
	 * state.
	 */
	public void glValidateProgram(int program);
	/** Frees a program object */
	public void glDeleteProgram(int program);
	/** Uses a program object */
	public void glUseProgram(int program);
	/** Allow to have information about an attribute vertex */
	public void glGetActiveAttrib(int program, int location, int maxLength, IntBuffer lengthBuffer, IntBuffer sizeBuffer, IntBuffer typeBuffer, ByteBuffer nameBuffer);
	/**
	 * Returns -1 for names the linked program does not use.
	 */
	public int glGetAttribLocation(int program, String name);
	/**
	 * Takes effect only at the next glLinkProgram.
	 */
	public void glBindAttribLocation(int program, int index, String name);
	/** Returns a value representing the location of a uniform attribute (-1 if not found). */
	public int glGetUniformLocation(int program, String name);
	
	/** Specifies a single value uniform */
	public void glUniform(int location, int v0);
	/** Specifies a single value uniform */
	public void glUniform(int location, float v0);
	/**
	 * Uniform setters affect the program set by glUseProgram, so call that first. Location -1 is
	 * silently ignored.
	 */
	public void glUniform(int location, float v0, float v1);
	public void glUniform(int location, float v0, float v1, float v2);
	public void glUniform(int location, float v0, float v1, float v2, float v3);
	/**
	 * count is the number of matrices: 2 mat4 need 32 floats, and 2 mat3 need 18.
	 */
	public void glUniformMatrix3(int location, int count, boolean transpose, FloatBuffer value);
	public void glUniformMatrix4(int location, int count, boolean transpose, FloatBuffer value);
	
	/**
	 * Sets the constant used while the array for index is disabled.
	 */
	public void glVertexAttrib(int index, float v0);
	public void glVertexAttrib(int index, float v0, float v1);
	public void glVertexAttrib(int index, float v0, float v1, float v2);
	public void glVertexAttrib(int index, float v0, float v1, float v2, float v3);
	public void glEnableVertexAttribArray(int index);
	public void glDisableVertexAttribArray(int index);
	/**
	 * stride 0 means tightly packed. Interleaved position and normal floats use stride 24. The
	 * long overload is a byte offset into the bound GL_ARRAY_BUFFER.
	 */
	public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, ByteBuffer pointer);
	public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, FloatBuffer pointer);
	public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long pointer_buffer_offset);
	
	/********************
	 * TEXTURE
	 ********************/
	/** Specifies a two-dimensional texture image */
	public void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, ByteBuffer data);
	/**
	 * imageSize is the byte count of data. DXT1 stores 8 bytes per 4x4 block, so a 256x256 level
	 * takes 64*64*8 = 32768 bytes.
	 */
	public void glCompressedTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int imageSize, ByteBuffer data);
	/** Creates a 2D texture from a part of the current framebuffer */
	public void glCopyTexImage2D(int target, int level, int internalFormat, int x, int y, int width, int height, int border);
	/** Replaces a rectangular part of an existing 2D texture image */
	public void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height);
	
	/** Indicates textures pack/unpack alignment */
	public void glPixelStore(int pname, int param);
	/** Sets a texture parameter (filter, wraparound, ...) */
	public void glTexParameter(int target, int pname, int param);
	/**
	 * Float overload for values such as GL_TEXTURE_MAX_ANISOTROPY.
	 */
	public void glTexParameter(int target, int pname, float param);
	/** Sets a texture environment parameter */
	public void glTexEnv(int target, int pname, int param);

	/** Determines if the texture name is the name of a texture that has been bound */
	public boolean glIsTexture(int target);
	/** Selects which texture unit subsequent texture state calls will affect */
	public void glActiveTexture(int texture);
	/**
	 * glActiveTexture takes GL_TEXTURE0 + unit, e.g. unit 2 is 0x84C2. glBindTexture binds to the
	 * unit selected last.
	 */
	public void glBindTexture(int target, int texture);
	/**
	 * Returns a new texture name. 0 is never generated, and binding 0 restores the default
	 * texture.
	 */
	public int glGenTexture();
	public void glGenerateMipmap(int texture);
	public void glDeleteTexture(int target);
	/** Returns the strings describing the current GL connection */
	public String glGetString(int name);
	
	/** Get if the extension is supported by hardware : the extension is available for use on the current GL context */
	public boolean isSupported(GLApiExt ext);
}

/*
 * Lists OpenGL capabilities and tests each one against a live context. checkOpenGLSupport reads
 * GL_VERSION and GL_EXTENSIONS once and returns a boolean array indexed by each constant's
 * ordinal. Version-based entries compare against major times ten plus minor, extension entries
 * search the extensions string, and a core profile of 3.0 or later drops the fixed-function
 * entries. A new constant needs its own switch case, or the default case throws.
 */
package daldador.opengl;

import daldador.io.ParserUtils;
import daldador.io.log.Log;

/**
 * Opengl extension enum
 */
public enum GLApiExt
{
	/* Controllable features */
	fixedPipeline,

	/* Texturing features */
	textureCubeMap,
	textureClampToEdge,
	textureNpod,
	textureHwMipmap,
	textureLuminanceAlpha,

	/* Texture format features */
	textureFloat,
	textureCompressed,
	textureCompressedS3tc,
	textureCompressed3dc,
	textureCompressedLatc,
	textureCompressedRgtc,
	textureCompressedEtc1,

	/* Texture rendering features */
	textureAlphaToCoverage,
	textureAnisotropic,

	/* Texture features - OpenGL >= 1.3/ext */
	multiTexturing,

	/* Buffer features */
	va/*vertices and indices*/,
	vbo,
	vao,
	vbo_map,

	/* Shader features */
	shaderGlsl,
	;

	public static boolean[] checkOpenGLSupport(IGL gl, boolean isGLCore)
	{
		String version = gl.glGetString(IGL.GL_VERSION);

		// 11 is the fallback used when parsing fails, and it is logged before the checks run.
		int majorVersion = 11;
		try {
			// Only the first three characters are parsed. For example, "4.6.0 NVIDIA" gives "4.6"
			// and then 46, and "2.1 Mesa" gives 21.
			String MajorMinor = version.substring(0, 3).trim();
			majorVersion = (int) (10 * ParserUtils.parseFloat(MajorMinor));
		} catch(Exception ex) {
			Log.printStack(ex);
			Log.println("OpenGL version parse error");
		}
		Log.printf("OpenGL version: %d\n", majorVersion);
		// Asking for a core profile on a context reporting below 30 throws before any capability
		// is checked.
		if(isGLCore && majorVersion < 30) throw new IllegalStateException();
		String extensions = gl.glGetString(IGL.GL_EXTENSIONS);
		// A null extensions string is treated as empty, so every extension-only check reports
		// false.
		if(extensions == null) extensions = "";

		GLApiExt[] values = GLApiExt.values();
		boolean[] checks = new boolean[values.length];
		for(GLApiExt ext : values)
		{
			boolean check = false;
			switch(ext)
			{
				/* Controllable features */
				case fixedPipeline:			check = !isGLCore || majorVersion < 30; break;

				/* Texturing features */
				case textureCubeMap:		check = majorVersion >= 13; break;
				case textureClampToEdge:	check = majorVersion >= 12; break;
				case textureNpod:			check = extensions.contains("GL_ARB_texture_non_power_of_two"); break;
				// Hardware mipmapping is taken as supported whenever either framebuffer object
				// extension is listed.
				case textureHwMipmap:		check = extensions.contains("GL_EXT_framebuffer_object") || extensions.contains("GL_ARB_framebuffer_object"); break;
				case textureLuminanceAlpha:	check = !isGLCore || majorVersion < 30; break;

				/* Texture format features */
				case textureFloat:			check = extensions.contains("GL_ARB_texture_float"); break;
				// Compression is reported for version 13 and above, or for older versions that
				// list the ARB extension.
				case textureCompressed:		check = majorVersion >= 13 || extensions.contains("GL_ARB_texture_compression"); break;
				case textureCompressedS3tc:	check = extensions.contains("GL_EXT_texture_compression_s3tc"); break;
				case textureCompressed3dc:	check = extensions.contains("GL_ATI_texture_compression_3dc"); break;
				case textureCompressedLatc:	check = extensions.contains("GL_EXT_texture_compression_latc"); break;
				case textureCompressedRgtc:	check = extensions.contains("GL_ARB_texture_compression_rgtc") || extensions.contains("GL_EXT_texture_compression_rgtc"); break;
				case textureCompressedEtc1:	check = extensions.contains("GL_OES_compressed_ETC1_RGB8_texture"); break;

				/* Texture rendering features */
				case textureAlphaToCoverage: check = majorVersion >= 13; break;
				case textureAnisotropic:	check = extensions.contains("GL_EXT_texture_filter_anisotropic"); break;

				/* Texture features */
				case multiTexturing:		check = majorVersion >= 13; break;

				/* Buffer features */
				case va:					check = !isGLCore || majorVersion < 30; break;
				case vbo:					check = extensions.contains("GL_ARB_vertex_buffer_object"); break;
				case vao:					check = extensions.contains("GL_ARB_vertex_array_object"); break;
				// vbo_map reuses the vbo test, so the two entries always agree.
				case vbo_map:				check = extensions.contains("GL_ARB_vertex_buffer_object"); break;

				/* Shader features */
				case shaderGlsl:			check = extensions.contains("GL_ARB_shader_object") && extensions.contains("GL_ARB_shading_language_100") && extensions.contains("GL_ARB_vertex_shader") && extensions.contains("GL_ARB_fragment_shader"); break;

				default: throw new RuntimeException();
			}
			// Results are stored by ordinal, so callers read an entry as checks[ext.ordinal()].
			checks[ext.ordinal()] = check;
		}
		return checks;
	}
}

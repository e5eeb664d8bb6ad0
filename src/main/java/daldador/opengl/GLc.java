package daldador.opengl;

import java.nio.FloatBuffer;
import java.util.Arrays;

import daldador.math.Color4;
import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.math.Vec3;
import daldador.math.Vec4;
import daldador.memory.MemoryAllocator;
import daldador.util.MatrixStack;

/**
 * 
 * <h1>GLc: GlCore</h1> 
 * 
 * <p>
 *   Maintains a cache of the GL state, provides the buffers required to pass data to GL methods,
 *   and keeps track of the projection and modelview matrices.
 * </p>
 * 
 *
 * <h2>Features</h2>
 * <ul>
 *   <li>caching of the projection and modelview matrices, the color and the material</li>
 *   <li>{@link MatrixStack} encapsulation</li>
 *   <li>object caching</li>
 * </ul>
 */
public class GLc 
{
	private final boolean isPrimary;

	/**
	 * Buffer used to pass material components to GL.
	 */
	private final FloatBuffer materialBuffer;

	/**
	 * Buffer for the upper-left 3x3 part of a {@link Mat4x4}.
	 */
	private final FloatBuffer matrix3Buffer;

	/**
	 * Buffer for a {@link Mat4x4}.
	 */
	private final FloatBuffer matrix4Buffer;

	/**
	 * MatrixStack encapsulating the projection-matrix.
	 */
	private final MatrixStack projectionStack;

	/**
	 * MatrixStack encapsulating the modelview-matrix.
	 */
	private final MatrixStack modelviewStack;

	/**
	 * Light-matrix.
	 */
	private final Mat4x4 lightMatrix;

	/**
	 * Current color.
	 */
	private final byte[] color;

	/**
	 * Material ambient component.
	 */
	private final float[] materialAmbient;

	/**
	 * Material diffuse component.
	 */
	private final float[] materialDiffuse;

	/**
	 * Material specular component.
	 */
	private final float[] materialSpecular;

	/**
	 * Material emission component.
	 */
	private final float[] materialEmission;

	/**
	 * Material shininess.
	 */
	private float materialShininess;

	private boolean colorDirty;
	private boolean ambientDirty;
	private boolean diffuseDirty;
	private boolean specularDirty;
	private boolean emissionDirty;
	private boolean shininessDirty;

	/**
	 * The cached projection matrix.
	 */
	private final Mat4x4 cachedProjection;

	/**
	 * The cached modelview matrix.
	 */
	private final Mat4x4 cachedModelview;

	private final Object[] globalObjects;
	private final Object[] typedObjects;
	
	public static final int TYPE_CONTEXT_VAO = 0;
	public static final int TYPE_TEX_ANISO_MAX = 1;
	public static final int TYPE_BATCH_HW = 2;
	public static final int TYPE_SHADER_UNIFORMCOLOR = 3;
	public static final int TYPE_SHADER_VERTEXCOLOR = 4;
	public static final int TYPE_SHADER_DIFFUSE = 5;
	public static final int TYPE_SHADER_DIFFUSE_ALPHATEST = 6;




	public GLc(GLc other)
	{
		this.isPrimary = other != null;
		this.materialBuffer = MemoryAllocator.newFloatBuffer(4);
		this.matrix3Buffer = MemoryAllocator.newFloatBuffer(9);
		this.matrix4Buffer = MemoryAllocator.newFloatBuffer(16);
		this.projectionStack = new MatrixStack();
		this.modelviewStack = new MatrixStack();
		this.lightMatrix = Mat4x4.identity();

		final Mat4x4 id = Mat4x4.identity();
		// Each stack starts with one entry holding identity, so peek() works before any push.
		this.projectionStack.push();
		this.projectionStack.set(id);
		this.modelviewStack.push();
		this.modelviewStack.set(id);

		this.color = new byte[] { (byte)255, (byte)255, (byte)255, (byte)255 };

		this.materialAmbient = new float[] {  0.2f, 0.2f, 0.2f, 1f };
		this.materialDiffuse = new float[] {  0.8f, 0.8f, 0.8f, 1f };
		this.materialSpecular = new float[] { 0, 0, 0, 1 };
		this.materialEmission = new float[] { 0, 0, 0, 1 };
		this.materialShininess = 0;
		
		
		this.globalObjects = new Object[1];
		// typed objects are shared with the other context, if there is one
		this.typedObjects = !this.isPrimary ? new Object[6] : other.typedObjects;

		this.cachedProjection = new Mat4x4();
		this.cachedModelview = new Mat4x4();

		// The first flush sends color and all material components even though they equal the GL
		// defaults.
		this.setAllDirty(true);
	}








	/**
	 * Set the light matrix to the current modelview matrix.
	 *
	 * @param uploadMatrices
	 *        If this is true, the projection and modelview matrices are uploaded to the driver
	 *        as well.
	 */
	public final void setLightMatrix(IGL gl, boolean uploadMatrices)
	{
		// Takes the current top of the modelview stack. Matrices are uploaded only if they differ
		// from the cached ones.
		this.lightMatrix.set(this.modelviewStack.peek());

		if (uploadMatrices) this.uploadMatrices(gl);
	}


	public final Mat4x4 getLightMatrix() { return this.lightMatrix; }




	/**
	 * @return The {@link #projectionStack} that encapsulates the current projection matrix.
	 */
	public final MatrixStack getProjection() { return this.projectionStack; }

	/**
	 * @return The {@link #modelviewStack} that encapsulates the current modelview matrix.
	 */
	public final MatrixStack getModelview() { return this.modelviewStack; }






	/**
	 * Set the current color. It is sent to GL on the next flush.
	 *
	 * @param red
	 *        Red component.
	 * @param green
	 *        Green component.
	 * @param blue
	 *        Blue component.
	 * @param alpha
	 *        Alpha component.
	 */
	public final void setColor(float red, float green, float blue, float alpha)
	{
		this.setColor(Color4.floatToByte(red), Color4.floatToByte(green), Color4.floatToByte(blue), Color4.floatToByte(alpha));
	}


	/**
	 * Set the current color. It is sent to GL on the next flush.
	 *
	 * @param color
	 *        The color.
	 */
	public final void setColor(int color)
	{
		this.setColor(Color4.intToByte(color, 0),
					  Color4.intToByte(color, 1),
					  Color4.intToByte(color, 2),
					  Color4.intToByte(color, 3));
	}


	/**
	 * Set the current color. It is sent to GL on the next flush.
	 *
	 * @param color
	 *        The color.
	 */
	public final void setColor(Color4 color) { this.setColor(color.getR(), color.getG(), color.getB(), color.getA()); }


	/**
	 * Set the current color. It is sent to GL on the next flush.
	 *
	 * @param r
	 *        Red component.
	 * @param g
	 *        Green component.
	 * @param b
	 *        Blue component.
	 * @param a
	 *        Alpha component.
	 */
	public final void setColor(byte r, byte g, byte b, byte a)
	{
		// The component-wise compare avoids flagging an unchanged color as dirty.
		if (this.color[0] != r || this.color[1] != g || this.color[2] != b || this.color[3] != a)
		{
			this.colorDirty = true;

			this.color[0] = r;
			this.color[1] = g;
			this.color[2] = b;
			this.color[3] = a;
		}
	}

	/**
	 * This returns the live array. Writing into it does not set colorDirty, so such a change is
	 * not sent on flush.
	 */
	public final byte[] getColor() { return this.color; }


	public final Color4 getColor(Color4 color)
	{
		color.set(this.color);
		return color;
	}




	/**
	 * Set the material ambient component.
	 */
	public final void setMaterialAmbient(float r, float g, float b)
	{
		// Only RGB is compared and stored. The alpha stays at the value set in the constructor (1)
		// and is still sent as the fourth float on flush.
		if (this.materialAmbient[0] != r || this.materialAmbient[1] != g || this.materialAmbient[2] != b)
		{
			this.ambientDirty = true;

			this.materialAmbient[0] = r;
			this.materialAmbient[1] = g;
			this.materialAmbient[2] = b;
		}
	}


	public final Vec3 getMaterialAmbient(Vec3 ambient)
	{
		ambient.set(this.materialAmbient[0], this.materialAmbient[1], this.materialAmbient[2]);
		return ambient;
	}


	/**
	 * Set the material diffuse component.
	 */
	public final void setMaterialDiffuse(float r, float g, float b, float a)
	{
		if (this.materialDiffuse[0] != r || this.materialDiffuse[1] != g || this.materialDiffuse[2] != b || this.materialDiffuse[3] != a)
		{
			this.diffuseDirty = true;

			this.materialDiffuse[0] = r;
			this.materialDiffuse[1] = g;
			this.materialDiffuse[2] = b;
			this.materialDiffuse[3] = a;
		}
	}


	public final Vec4 getMaterialDiffuse(Vec4 diffuse)
	{
		diffuse.set(this.materialDiffuse[0], this.materialDiffuse[1], this.materialDiffuse[2], this.materialDiffuse[3]);
		return diffuse;
	}


	/**
	 * Set the material specular component.
	 */
	public final void setMaterialSpecular(float r, float g, float b)
	{
		if (this.materialSpecular[0] != r || this.materialSpecular[1] != g || this.materialSpecular[2] != b)
		{
			this.specularDirty = true;

			this.materialSpecular[0] = r;
			this.materialSpecular[1] = g;
			this.materialSpecular[2] = b;
		}
	}


	public final Vec3 getMaterialSpecular(Vec3 specular)
	{
		specular.set(this.materialSpecular[0], this.materialSpecular[1], this.materialSpecular[2]);
		return specular;
	}


	/**
	 * Set the material emission component.
	 */
	public final void setMaterialEmission(float r, float g, float b)
	{
		if (this.materialEmission[0] != r || this.materialEmission[1] != g || this.materialEmission[2] != b)
		{
			this.emissionDirty = true;

			this.materialEmission[0] = r;
			this.materialEmission[1] = g;
			this.materialEmission[2] = b;
		}
	}


	public final Vec3 getMaterialEmission(Vec3 emission)
	{
		emission.set(this.materialEmission[0], this.materialEmission[1], this.materialEmission[2]);
		return emission;
	}


	/**
	 * Set the material shininess component, clamped to [0, 128].
	 */
	public final void setMaterialShininess(float shininess)
	{
		// Once clamped, a value above 128 is stored as 128, so setting 200 and then 150 marks the
		// shininess dirty only once.
		shininess = MathFunc.clamp(shininess, 0f, 128f);

		this.shininessDirty |= this.materialShininess != shininess;

		this.materialShininess = shininess;
	}


	public final float getMaterialShininess() { return this.materialShininess; }







	/**
	 * Upload the projection- and modelview-matrices if they changed, and the color and material
	 * components that are dirty.
	 */
	public final void flush(IGL gl)
	{
		// Matrices are checked on every flush. Color and material are sent only when their dirty
		// flag is set.
		this.uploadMatrices(gl);

		if (this.colorDirty)
		{
			gl.glcColor(this.color[0], this.color[1], this.color[2], this.color[3]);
		}

		if (this.ambientDirty)
		{
			// All material components share one 4-float buffer, so it is rewound after each put.
			// Without the rewind, the next put would throw BufferOverflowException.
			this.materialBuffer.put(this.materialAmbient);
			this.materialBuffer.rewind();
			gl.glcMaterial(IGL.GL_FRONT_AND_BACK, IGL.GL_AMBIENT, this.materialBuffer);
		}

		if (this.diffuseDirty)
		{
			this.materialBuffer.put(this.materialDiffuse);
			this.materialBuffer.rewind();
			gl.glcMaterial(IGL.GL_FRONT_AND_BACK, IGL.GL_DIFFUSE, this.materialBuffer);
		}

		if (this.specularDirty)
		{
			this.materialBuffer.put(this.materialSpecular);
			this.materialBuffer.rewind();
			gl.glcMaterial(IGL.GL_FRONT_AND_BACK, IGL.GL_SPECULAR, this.materialBuffer);
		}

		if (this.emissionDirty)
		{
			this.materialBuffer.put(this.materialEmission);
			this.materialBuffer.rewind();
			gl.glcMaterial(IGL.GL_FRONT_AND_BACK, IGL.GL_EMISSION, this.materialBuffer);
		}

		if (this.shininessDirty)
		{
			gl.glcMaterial(IGL.GL_FRONT_AND_BACK, IGL.GL_SHININESS, this.materialShininess);
		}

		// Flags are cleared only after every upload has returned. If a GL call throws, the flags
		// stay set and the next flush sends everything again.
		this.setAllDirty(false);
	}


	/**
	 * The matrices are compared with the last uploaded copy, so an unchanged stack top costs no GL
	 * call. When the fixed pipeline is unsupported, nothing is uploaded and the cached matrices
	 * keep their old values.
	 */
	private final void uploadMatrices(IGL gl)
	{
		if (!gl.isSupported(GLApiExt.fixedPipeline)) return;

		Mat4x4 projection = this.projectionStack.peek();
		if (!this.cachedProjection.equals(projection))
		{
			this.cachedProjection.set(projection);
			gl.glcLoadProjection(this.wrapMat4(projection));
		}

		Mat4x4 modelview = this.modelviewStack.peek();
		if (!this.cachedModelview.equals(modelview))
		{
			this.cachedModelview.set(modelview);
			gl.glcLoadModelview(this.wrapMat4(modelview));
		}
	}


	/**
	 * Read the projection and modelview matrices from the GL state into the cached matrices and
	 * the matrix stacks. Does nothing if the fixed pipeline is not supported.
	 */
	public final void syncFromContext(IGL gl)
	{
		if (!gl.isSupported(GLApiExt.fixedPipeline)) return;

		gl.glGetFloat(IGL.GL_PROJECTION_MATRIX, this.matrix4Buffer);
		// glGetFloat leaves the buffer position at 0, so get reads all 16 floats. The rewind
		// afterwards prepares the buffer for the next read or wrap.
		this.matrix4Buffer.get(this.cachedProjection.m);
		this.matrix4Buffer.rewind();

		gl.glGetFloat(IGL.GL_MODELVIEW_MATRIX, this.matrix4Buffer);
		this.matrix4Buffer.get(this.cachedModelview.m);
		this.matrix4Buffer.rewind();

		// Afterwards the cached matrices equal the stack tops, so the next flush uploads no
		// matrix.
		this.syncFromMatrices(this.cachedProjection, this.cachedModelview);
	}


	/**
	 * Set the matrix stacks and the cached matrices to the given matrices. Nothing is uploaded.
	 *
	 * @see #syncFromContext(IGL)
	 */
	public final void syncFromMatrices(Mat4x4 projection, Mat4x4 modelview)
	{
		this.cachedProjection.set(projection);
		// This replaces the top entry of each stack; the stack depth is unchanged.
		this.projectionStack.set(projection);

		this.cachedModelview.set(modelview);
		this.modelviewStack.set(modelview);
	}


	public final void onContextLost()
	{
		// Marks color and material dirty so the next flush sends them all again.
		this.setAllDirty(true);

		Arrays.fill(this.globalObjects, null);
		// Only the instance that allocated typedObjects clears it; instances that share it leave
		// it alone.
		if (!this.isPrimary) Arrays.fill(this.typedObjects, null);
	}


	private final void setAllDirty(boolean dirty)
	{
		this.colorDirty = dirty;

		this.ambientDirty = dirty;
		this.diffuseDirty = dirty;
		this.specularDirty = dirty;
		this.emissionDirty = dirty;
		this.shininessDirty = dirty;
	}






	/**
	 * Wrap up the (first 3x3 elements of the) Mat4x4 into a FloatBuffer.
	 *
	 * @param mat
	 *        The matrix to wrap up.
	 * @return The FloatBuffer that's now containing the matrix.
	 */
	public final FloatBuffer wrapMat3(Mat4x4 mat)
	{
		// Mat4x4 rows (or columns) are 4 floats apart, so the 3x3 part is elements 0-2, 4-6 and
		// 8-10. Elements 3, 7 and 11-15 are dropped.
		this.matrix3Buffer.put(mat.m, 0, 3);
		this.matrix3Buffer.put(mat.m, 4, 3);
		this.matrix3Buffer.put(mat.m, 8, 3);
		this.matrix3Buffer.rewind();

		return this.matrix3Buffer;
	}


	/**
	 * The same buffer is returned on every call, so its contents are only valid until the next
	 * wrapMat4 or syncFromContext.
	 */
	public final FloatBuffer wrapMat4(Mat4x4 mat)
	{
		this.matrix4Buffer.put(mat.m);
		this.matrix4Buffer.rewind();

		return this.matrix4Buffer;
	}










	/**
	 * Get the object stored for one of the {@code TYPE_} constants.
	 */
	public final Object getObjectByType(int type)
	{
		// Type 0 goes to the per-instance globalObjects. Types 1 to 6 map to typedObjects[0..5],
		// e.g. TYPE_SHADER_DIFFUSE (5) is slot 4. A negative or larger type throws
		// ArrayIndexOutOfBoundsException.
		if(type <= 0) return this.globalObjects[type];
		return this.typedObjects[type-1];
	}




	public final void setObjectByType(int type, Object object)
	{
		if(type <= 0) this.globalObjects[type] = object;
		else this.typedObjects[type-1] = object;
	}




}

/*
 * Draws a tree of models through OpenGL in one of three modes: normally, as bounding volumes only
 * (boundingPass), or as normal and tangent gizmos (batched). renderModel sets lighting, culling
 * and the model matrix, then walks its meshes through renderMesh and its children through the
 * pipeline's renderer; renderMesh hands each mesh's geometries to renderGeometries and
 * renderGeometry. renderGeometry picks one of four draw paths (keyframe blend, morph targets,
 * skinning or plain) and builds GL buffers on first use, caching them in the rendererData slot of
 * the geometry, face or vertex data. Vertex attributes are packed planar, first all positions and
 * then all UVs, normals and tangents, and are staged through one shared scratch array. Scratch
 * vectors and arrays are fields reused by every call, so calls on one instance must not overlap.
 */
package app.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

import daldador.animation.KeyRange;
import daldador.engine.BonzaiEngine;
import daldador.io.log.Log;
import daldador.math.Color4;
import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.math.Plane;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec2;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.FaceData;
import daldador.model.Faces;
import daldador.model.GeometryData;
import daldador.model.Joint;
import daldador.model.JointMotion;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.MorphTargets;
import daldador.model.Skeleton;
import daldador.model.SkinVertices;
import daldador.model.VertexData;
import daldador.opengl.IGL;
import daldador.renderer.Batch;
import daldador.renderer.RendererPipeline;
import daldador.renderer.Shapes;
import daldador.shader.IShader;
import daldador.shader.glsl.GlslShader;
import daldador.shader.glsl.ShaderAttribute;
import daldador.shader.glsl.ShaderInput;
import daldador.util.FastVector;
import daldador.util.MatrixStack;
import daldador.visibility.BoundingBox;
import daldador.visibility.BoundingSphere;
import daldador.visibility.IBoundable;
import daldador.visibility.IBoundingVolume;

public class ModelRenderer
{
	/**
	 * Number of morph target slots; applyMorphTargets fills all of them on each call and leaves
	 * unused slots null.
	 */
	private static final int MAX_MORPH_BUFFERS = 4;

	/**
	 * Raw OpenGL enum values, passed as plain ints to the IGL wrapper.
	 */
	private static final int GL_TRIANGLES = 4;
	private static final int GL_FRONT = 1028;
	private static final int GL_BACK = 1029;
	private static final int GL_CULL_FACE = 2884;
	private static final int GL_UNSIGNED_SHORT = 5123;
	private static final int GL_UNSIGNED_INT = 5125;
	private static final int GL_FLOAT = 5126;
	private static final int GL_LINE = 6913;
	private static final int GL_VERTEX_ARRAY = 32884;
	private static final int GL_NORMAL_ARRAY = 32885;
	private static final int GL_TEXTURE_COORD_ARRAY = 32888;
	private static final int GL_ARRAY_BUFFER = 34962;
	private static final int GL_ELEMENT_ARRAY_BUFFER = 34963;
	private static final int GL_WRITE_ONLY = 35001;
	private static final int GL_STATIC_DRAW = 35044;
	private static final int GL_DYNAMIC_DRAW = 35048;

	/**
	 * These three parallel arrays are filled by applyMorphTargets for one draw; morphBuffers is
	 * nulled right after the draw, so no buffer reference outlives it.
	 */
	private final VertexData[] morphVertexData = new VertexData[MAX_MORPH_BUFFERS];
	private final FloatVertexBuffer[] morphBuffers = new FloatVertexBuffer[MAX_MORPH_BUFFERS];
	private final float[] morphWeights = new float[MAX_MORPH_BUFFERS];
	/**
	 * Staging area for vertex uploads: it is split into one region per attribute, each holding
	 * maxVerts = 16384 / floats-per-vertex entries, so for position, UV and normal (3 + 2 + 3 = 8
	 * floats) one chunk holds 2048 vertices.
	 */
	private final float[] scratch = new float[16384];
	/**
	 * Receives the three vertex indices of one triangle from Faces.get; it is shared by the gizmo
	 * loops and fillIndices.
	 */
	private final int[] faceIndices = new int[3];
	/**
	 * Reused temporaries that avoid allocation per vertex; gizmo helpers read tmpBasePos,
	 * tmpNormalA and tmpTangentA and overwrite them, so callers reload them before each use.
	 */
	private final Vec3 tmpPosA = new Vec3(), tmpPosB = new Vec3();
	private final Vec2 tmpUvA = new Vec2(), tmpUvB = new Vec2();
	private final Vec3 tmpNormalA = new Vec3(), tmpNormalB = new Vec3();
	private final Vec3 tmpTangentA = new Vec3(), tmpTangentB = new Vec3();
	private final Transform boneTransform = new Transform();
	private final Transform parentTransform = new Transform();
	private final Vec3 tmpAxisX = new Vec3(), tmpAxisY = new Vec3(), tmpAxisZ = new Vec3();
	private final Vec3 tmpPivot = new Vec3(), tmpDir = new Vec3();
	private final Vec3 tmpLineA = new Vec3(), tmpLineB = new Vec3(), tmpLineC = new Vec3();
	private final Vec3 tmpJointPos = new Vec3(), tmpParentPos = new Vec3();
	private final Vec3 tmpBasePos = new Vec3(), tmpPosR = new Vec3(), tmpBitangent = new Vec3();
	/**
	 * boundingPass replaces geometry with its bounding volume; batched replaces shaded geometry
	 * with normal and tangent gizmos. With both false, the model is drawn normally.
	 */
	private final boolean boundingPass, batched;

	public ModelRenderer(boolean boundingPass, boolean batched)
	{
		this.boundingPass = boundingPass;
		this.batched = batched;
	}

	/**
	 * Nothing is counted or drawn for a model that is not rendered, and that also skips its
	 * children. curModel is set first because renderGeometry reads its materials and skeleton
	 * through the pipeline.
	 */
	public void renderModel(final RendererPipeline pipeline, final Model curModel)
	{
		if(!curModel.isRendered()) return;
		pipeline.countModels++;
		pipeline.curModel = curModel;
		final IGL gl = pipeline.gl;
		final GlStateCache state = pipeline.state;
		final MatrixStack modelview;
		modelview = gl.getGLc().getModelview();

		// In the bounding pass the override alpha is applied once per model, before any volume is
		// drawn.
		if(boundingPass) state.applyOverrideAlpha();

		// Created on first use because the skinned path in renderGeometry reads
		// skeletonRendererData.lastAnimUpdate and would fail on null.
		if(curModel.skeleton != null && curModel.skeletonRendererData == null) curModel.skeletonRendererData = new GLRendererData(pipeline.gl);

		final Mat4x4 matrix = curModel.getMatrix();
		final Transform transform = curModel.getTransform();
		// Both matrix and transform must exist; a model with only a matrix is drawn in its
		// parent's space.
		final boolean hasMatrix = matrix != null && transform != null;
		final boolean autoNormalize = pipeline.autoNormalize;

		// A scaled transform under lighting would scale the normals too, so normalizing is forced
		// on; the caller's value is kept in autoNormalize and restored at the end.
		pipeline.autoNormalize = state.lightingEnabled && hasMatrix && transform.hasScale() ? true : autoNormalize;

		if(hasMatrix)
		{
			// The push must pair with the pop near the end; children and bounding volumes drawn in
			// between inherit this matrix.
			modelview.push();
			modelview.multiply(matrix);
		}

		if(!curModel.meshes.isEmpty()) // Has mesh !
		{
			final Model model = curModel;
			final RendererPipeline pipe = pipeline;
			final ModelRenderer self = this;
			final GlStateCache glState = pipe.state;

			// Lighting, culling and shaders are set up only in the normal pass, not in the
			// bounding or gizmo passes.
			final boolean lighting = !self.boundingPass && !self.batched;
			if(!(lighting && pipe.useMaterial && model.isUseLight())) glState.disableLighting();
			else
			{
				glState.enableLighting();
				if(model.isTwoSidedLighting()) glState.enableTwoSidedLighting();
				else glState.disableTwoSidedLighting();
				glState.setNormalize(pipe.autoNormalize);
			}

			// Override alpha is applied here only for the normal pass; the bounding pass did it
			// above.
			if(lighting) glState.applyOverrideAlpha();
			boolean cullBackFace = model.isCullBackFace();
			boolean cullFrontFace = model.isCullFrontFace();
			// Meshes are drawn only when at least one cull flag is false, so a model culling both
			// faces draws none of its own meshes, though its children are still drawn.
			if(!cullBackFace || !cullFrontFace)
			{
				if(lighting)
				{
					if(!cullBackFace && !cullFrontFace) glState.disableCullFace();
					else
					{ // BackFace or FrontFace culling (but not both!)
						// The cache field is set alongside each GL call so the cache keeps
						// matching GL state and repeated calls are skipped.
						if(!glState.cullFaceEnabled)
						{
							glState.cullFaceEnabled = true;
							glState.gl.glEnable(GL_CULL_FACE);
						}
						// For back culling GL_BACK is set only if the cache does not already hold
						// it; otherwise GL_FRONT is set only when the cache still holds back
						// culling.
						if(cullBackFace)
						{
							if(!glState.cullBackFace)
							{
								glState.cullBackFace = true;
								glState.gl.glCullFace(GL_BACK);
							}
						}
						else if(glState.cullBackFace)
						{
							glState.cullBackFace = false;
							glState.gl.glCullFace(GL_FRONT);
						}
					}

					// Shaders are allowed when the render options ask for them or when no fixed
					// pipeline exists to fall back on.
					pipe.allowShader = pipe.renderOptions.isUseShader() || !pipe.state.fixedPipeline;
				}
				else
				{
					// Outside the normal pass, culling is off and shaders are barred, so
					// renderGeometry can only use the fixed pipeline.
					glState.disableCullFace();
					pipe.allowShader = false;
				}

				for(int meshIndex = 0; meshIndex < model.meshes.size(); meshIndex++)
				{
					final Mesh mesh = model.meshes.get(meshIndex);
					self.renderMesh(pipe, mesh);
				}
			}
		}

		// Children go through pipeline.renderer rather than this instance, and they are drawn
		// while this model's matrix is still pushed.
		for(int childIndex = 0; childIndex < curModel.childs.size(); childIndex++)
		{
			final Model model = curModel.childs.get(childIndex);
			pipeline.renderer.renderModel(pipeline, model);
		}

		// The bounding volume is drawn before the pop so it uses this model's matrix; bBoxRendered
		// suppresses these per-object volumes.
		if(!boundingPass && !batched && curModel.isDrawBoundingVolume() && !pipeline.bBoxRendered) renderBoundingVolume(pipeline, curModel);
		if(hasMatrix) modelview.pop(); // revert the matrix
		pipeline.autoNormalize = autoNormalize;
		// Gizmo batches set vertex colors, so the color is reset once the batched pass of the
		// model ends.
		if(batched) state.resetColor();
	}

	/**
	 * Does the same matrix and normalize bookkeeping as renderModel at mesh level, draws either
	 * the mesh's volume or its geometries, then recurses into child meshes inside the same pushed
	 * matrix.
	 */
	public void renderMesh(final RendererPipeline pipeline, final Mesh mesh)
	{
		if(!mesh.isRendered()) return;

		final IGL gl = pipeline.gl;
		final GlStateCache state = pipeline.state;
		final MatrixStack modelview = gl.getGLc().getModelview();
		final Mat4x4 matrix = mesh.getMatrix();
		final Transform transform = mesh.getTransform();
		final boolean hasMatrix = matrix != null && transform != null;
		final boolean autoNormalize = pipeline.autoNormalize;

		pipeline.autoNormalize = state.lightingEnabled && hasMatrix && transform.hasScale() ? true : autoNormalize;

		if(hasMatrix)
		{
			modelview.push();
			modelview.multiply(matrix);
		}

		if(this.boundingPass)
		{
			final int boundingVolumeOptions = pipeline.renderOptions.getBoundingVolumeOptions();
			// The volume follows the current polygon mode, so a GL_LINE mode gives a wired box or
			// sphere.
			final boolean wireframe = state.polygonMode == GL_LINE;
			drawBoundingVolume(pipeline, mesh.getBoundingVolume(boundingVolumeOptions), boundingVolumeOptions, wireframe);
		}
		else renderGeometries(pipeline, mesh.geometries);

		for(int childIndex = 0; childIndex < mesh.childs.size(); childIndex++)
		{
			final Mesh meshObj = mesh.childs.get(childIndex);
			renderMesh(pipeline, meshObj);
		}

		if(!this.boundingPass && !this.batched && mesh.isDrawBoundingVolume() && !pipeline.bBoxRendered) renderBoundingVolume(pipeline, mesh);
		if(hasMatrix) modelview.pop(); // revert the matrix
		pipeline.autoNormalize = autoNormalize;
	}

	/**
	 * For each rendered geometry, draws it normally or, in the batched pass, builds a batch of
	 * line gizmos showing its normals or full tangent frames, then draws its bounding volume if
	 * requested.
	 */
	public void renderGeometries(final RendererPipeline pipeline, final FastVector<GeometryData> geometries)
	{
		for(int i = 0; i < geometries.size(); i++)
		{
			final GeometryData geometry = geometries.get(i);
			if(!geometry.isRendered()) continue;
			// Set per geometry because a mesh or model matrix above may have forced normalization
			// on.
			pipeline.state.setNormalize(pipeline.autoNormalize);

			if(!this.batched)
			{
				renderGeometry(pipeline, geometry);
			}
			else
			{ // batched pass: draw the normals (and tangent frames) of visible geometries
				final MaterialRenderer materialRenderer = pipeline.materialRenderer;
				// Gizmos are built only for geometries whose material is visible in the current
				// pass.
				if(MaterialRenderer.isMaterialVisible(pipeline, geometry.getMaterialID()))
				{
					final Batch batch;
					final GeometryData geo = geometry;
					RendererPipeline pipe = pipeline;
					final ModelRenderer self = this;
					// Keyframed vertex data: positions, normals and tangents are blended between
					// the previous and next keys at t.
					if(!geo.getVertexDataRange().isSingleValue())
					{
						KeyRange r = geo.getVertexDataRange();
						VertexData data0 = (VertexData) r.getPrevious();
						VertexData data1 = (VertexData) r.getNext();
						float t = r.getT();

						// Both keys must carry normals; if either lacks them, no batch is built
						// and nothing is drawn.
						if(data0.normals == null || data1.normals == null) batch = null;
						else
						{
							final Faces faces = geo.getFaceData().faces;
							final int numFaces = faces.getNumFaces();
							final int maxVertices, maxIndices;
							// Sizing example for 10 faces: normals only give 2 × 10 × 3 = 60
							// vertices and 60 indices (one line per corner); tangent frames give 4
							// × 30 = 120 vertices and 6 × 30 = 180 indices (three lines per
							// corner).
							if(data0.tangents == null || data1.tangents == null)
							{ // 2 vertices per point (to render normal)
								maxVertices = 2 * numFaces * 3;
								maxIndices = maxVertices;
							}
							else
							{ // 4 vertices per point (to render tangent,
								// bitangent and normal)
								maxVertices = 4 * numFaces * 3;
								maxIndices = 6 * numFaces * 3;
							}

							// The batch comes from the pipeline and is freed after rendering
							// further down, so it is held only for this geometry.
							batch = BonzaiEngine.get().getRendererPipeline().getBatch();
							batch.alloc(false, false, true, maxVertices, maxIndices, 1);

							if(data0.tangents == null || data1.tangents == null)
							{ // normals only
								for(int i2 = 0; i2 < numFaces; i2++)
								{
									faces.get(i2, faceIndices);

									for(int j = 0; j < 3; j++)
									{
										final int faceIndex = faceIndices[j];
										// The previous key is read into tmpBasePos and the next
										// into tmpPosR, then the blend is written back into
										// tmpBasePos for addNormalGizmo to read.
										tmpBasePos.interpolateNoCheck(data0.positions.get(faceIndex, tmpBasePos), data1.positions.get(faceIndex, tmpPosR), t);
										tmpNormalA.interpolateNoCheck(data0.normals.get(faceIndex, tmpNormalA), data1.normals.get(faceIndex, tmpNormalB), t);
										self.addNormalGizmo(batch);
									}
								}
								// The normal path lets the batch emit its indices with putIndices,
								// while the tangent path writes explicit indices through
								// addTangentGizmo.
								batch.putIndices();
							}
							else
							{ // tangents, bitangents and regular normals
								final int tangentOrientation = geo.getFaceData().tangentOrientation;
								// Base vertex index of the current gizmo; it advances by 4 because
								// each addTangentGizmo call adds four vertices.
								int index = 0;
								for(int i2 = 0; i2 < numFaces; i2++)
								{
									faces.get(i2, faceIndices);

									for(int j = 0; j < 3; j++)
									{
										final int faceIndex = faceIndices[j];
										tmpBasePos.interpolateNoCheck(data0.positions.get(faceIndex, tmpBasePos), data1.positions.get(faceIndex, tmpPosR), t);
										tmpTangentA.interpolateNoCheck(data0.tangents.get(faceIndex, tmpTangentA), data1.tangents.get(faceIndex, tmpTangentB), t);
										tmpNormalA.interpolateNoCheck(data0.normals.get(faceIndex, tmpNormalA), data1.normals.get(faceIndex, tmpNormalB), t);
										self.addTangentGizmo(batch, index, tangentOrientation);
										index += 4;
									}
								}
							}
						}
					}
					else
					{
						// Called before the single key's arrays are read, as the plain draw path
						// also does before uploading.
						geo.onVerticesAccess(true, true);
						final VertexData data0 = geo.getVertexDataRange().getPrevious();

						if(data0.normals == null) batch = null;
						else
						{
							final Faces faces = geo.getFaceData().faces;
							final int numFaces = faces.getNumFaces();
							final int maxVertices, maxIndices;
							if(data0.tangents == null)
							{ // 2 vertices per point (to render normal)
								maxVertices = 2 * numFaces * 3;
								maxIndices = maxVertices;
							}
							else
							{ // 4 vertices per point (to render tangent,
								// bitangent and normal)
								maxVertices = 4 * numFaces * 3;
								maxIndices = 6 * numFaces * 3;
							}

							batch = BonzaiEngine.get().getRendererPipeline().getBatch();
							batch.alloc(false, false, true, maxVertices, maxIndices, 1);

							if(data0.tangents == null)
							{
								for(int i2 = 0; i2 < numFaces; i2++)
								{
									faces.get(i2, faceIndices);

									for(int j = 0; j < 3; j++)
									{
										final int faceIndex = faceIndices[j];
										tmpBasePos.set(data0.positions.get(faceIndex, tmpBasePos));
										tmpNormalA.set(data0.normals.get(faceIndex, tmpNormalA));
										self.addNormalGizmo(batch);
									}
								}
								batch.putIndices();
							}
							else
							{ // tangents, bitangents and regular normals
								int index = 0;
								final int tangentOrientation = geo.getFaceData().tangentOrientation;
								for(int i2 = 0; i2 < numFaces; i2++)
								{
									faces.get(i2, faceIndices);

									for(int j = 0; j < 3; j++)
									{
										final int faceIndex = faceIndices[j];
										tmpBasePos.set(data0.positions.get(faceIndex, tmpBasePos));
										tmpTangentA.set(data0.tangents.get(faceIndex, tmpTangentA));
										tmpNormalA.set(data0.normals.get(faceIndex, tmpNormalA));
										self.addTangentGizmo(batch, index, tangentOrientation);
										index += 4;
									}
								}
							}
						}
					}
					// The batch is null when the data has no normals, and then nothing is rendered
					// or counted.
					if(batch != null)
					{
						final IGL gl = pipe.gl;
						batch.rewind();
						batch.render(gl, false, false);
						pipe.profile.newBatch(batch.getNumIndices(), batch.getNumVertices());
						batch.free();
					}
				}
			}

			if(!boundingPass && !batched && geometry.isDrawBoundingVolume() && !pipeline.bBoxRendered) renderBoundingVolume(pipeline, geometry);
		}
	}

	/**
	 * Resolves the geometry's material and shader, lets MaterialRenderer decide whether this pass
	 * draws it, picks one of four draw paths by the data's features and the shader's active
	 * inputs, then unbinds the VAO and shader and ends the material.
	 */
	protected final void renderGeometry(final RendererPipeline pipeline, final GeometryData geometry)
	{
		final MaterialRenderer materialRenderer = pipeline.materialRenderer;
		// A negative material ID means no material.
		pipeline.material = geometry.getMaterialID() >= 0 ? pipeline.curModel.materials.get(geometry.getMaterialID()) : null;
		final FaceData geometryFaceData = geometry.getFaceData();
		final VertexData geometryVertices = geometryFaceData.getVertices();
		pipeline.tbnOrientation = geometryFaceData.tangentOrientation;
		pipeline.hasTexCoords = geometryVertices.hasTexCoords();
		// These flags are cleared so the previous geometry's choices do not carry over before the
		// material is applied.
		pipeline.useTexCoords = false;
		pipeline.useNormals = false;
		pipeline.shaderIn = null;

		if(pipeline.allowShader)
		{
			final IShader s;
			if(pipeline.useMaterial) s = geometry.getShader();
			else s = geometry.getShaderNoMaterial();
			// Only a loaded GLSL shader becomes shaderIn; any other shader leaves the geometry to
			// the fixed pipeline.
			if((s instanceof GlslShader) && s.isLoaded()) pipeline.shaderIn = (GlslShader) s;
		}

		pipeline.shaderOut = null;
		// The early return happens before applyMaterial and bindShader, so there is nothing to end
		// or unbind.
		if(!MaterialRenderer.shouldRenderPass(pipeline)) return;

		MaterialRenderer.applyMaterial(pipeline);
		pipeline.bindShader();

		final IGL gl = pipeline.gl;
		int vao = pipeline.vao;
		// The pipeline's VAO is bound for the draw and unbound after it; 0 means the pipeline has
		// none.
		if(vao != 0) gl.glBindVertexArray(vao);

		final RendererPipeline pipe = pipeline;
		final ModelRenderer self = this;

		final FaceData faceData;
		// A geometry without indices draws nothing but still unbinds the shader and ends the
		// material below.
		if((faceData = geometry.getFaceData()).getNumIndices() != 0)
		{
			IGL glLocal = pipe.gl;
			VertexData faceVertices = faceData.getVertices();
			GlslShader shaderOut = pipe.shaderOut;

			boolean hasMorphing = faceVertices.hasMorphing();
			// Keyframe blending runs on the GPU only when the bound shader has an active vertex2
			// attribute to receive the second key.
			boolean morphingActive = hasMorphing && shaderOut != null && shaderOut.getActiveAttributeLocation(ShaderAttribute.vertex2) >= 0;

			boolean hasMorphTargets = faceVertices.hasMorphTargets();
			boolean morphTargetsActive = hasMorphTargets && shaderOut != null && shaderOut.isActive(ShaderInput.Target);

			boolean hasSkinning = faceVertices.hasSkinning() && pipe.curModel.skeleton != null;
			boolean skinningActive = hasSkinning && shaderOut != null && shaderOut.isActive(ShaderInput.Skin);

			// The paths are tried in this order: keyframe blend first, then morph targets without
			// skinning, then skinning (with or without morph targets), then the plain upload.
			if(morphingActive)
			{
				KeyRange r = geometry.getVertexDataRange();
				VertexData data0 = (VertexData) r.getPrevious();
				VertexData data1 = (VertexData) r.getNext();
				float t = r.getT();

				IndexBuffer indices = self.getIndexBuffer(pipe, faceData);
				FloatVertexBuffer buf0 = self.getVertexBuffer(pipe, data0);
				FloatVertexBuffer buf1 = self.getVertexBuffer(pipe, data1);
				ShaderBinder.setFloatUniform(glLocal, pipe.shaderOut, t);
				// Each key gets its own cached buffer and t goes to the shader as a uniform; when
				// both keys share one buffer, null is passed for the second so it is not bound
				// twice.
				drawIndexed(pipe, indices, buf0, buf0 != buf1 ? buf1 : null, null, null);
			}
			else if(morphTargetsActive && !skinningActive)
			{
				IndexBuffer indices = self.getIndexBuffer(pipe, faceData);
				FloatVertexBuffer vertices = self.getVertexBuffer(pipe, faceVertices);
				self.applyMorphTargets(pipe, geometry, faceVertices.morphTargets);
				drawIndexed(pipe, indices, vertices, null, self.morphBuffers, self.morphWeights);
				// Slots are cleared after the draw so stale buffers are not reused.
				Arrays.fill(self.morphBuffers, null);
			}
			else if(skinningActive) // Partitioning
			{
				FloatVertexBuffer vertices = self.getVertexBuffer(pipe, faceVertices);

				// The partitioned skin batch is cached on the face data and shared by every
				// geometry using those faces, while the matrix buffer is cached per geometry.
				GLRendererData faceRenderer = getFaceRendererData(glLocal, faceData);
				GLRendererData geometryRenderer = getRendererData(glLocal, geometry);

				final VertexBatch batch;
				final boolean init;
				// The skin is split on first use only; later draws reuse the batch stored in
				// faceRenderer.morphTargets.
				if(init = faceRenderer.morphTargets == null) // lazy init
				{
					FaceData faceData2 = faceData;
					// make a copy, since the matrix IDs get remapped below
					final SkinVertices skinVertices = faceData.getVertices().skin.skinVertices.clone();
					// Get how many and which matrices are affecting this
					// geometry
					final TreeSet<Integer> matIDs = new TreeSet<Integer>();
					// Collects, in ascending order, every matrix ID that has a nonzero weight on
					// some vertex; for example, used IDs {3, 7, 12} become 0, 1 and 2 once
					// remapped below.
					for(int i = 0; i < skinVertices.length; i++)
						for(int j = 0; j < 4; j++)
							if(skinVertices.getWeight(i, j) != 0) matIDs.add(skinVertices.getMatrixID(i, j));

					// Remap our matrix indices
					final int[] remappedMatIDs = MathFunc.indiceSetToArray(matIDs);
					Log.printf(" Num matrices: %d\n", matIDs.size());
					final HashMap<Integer, Integer> remappedIndices = new HashMap<Integer, Integer>();
					for(int i = 0; i < remappedMatIDs.length; i++)
						remappedIndices.put(remappedMatIDs[i], i);

					for(int i = 0; i < skinVertices.length; i++)
						for(int j = 0; j < 4; j++)
						{
							float weight = skinVertices.getWeight(i, j);
							int rIndex = 0;
							Integer remapped;
							// Slots with zero weight, or whose ID was not collected, get index 0.
							if(weight != 0 && (remapped = remappedIndices.get(skinVertices.getMatrixID(i, j))) != null) rIndex = remapped;
							skinVertices.setMatrixID(i, j, rIndex);
						}

					// Partition this skin !
					SkinPartitioner.Partition partition = new SkinPartitioner.Partition(faceData2.faces, skinVertices, remappedMatIDs);
					FastVector<SkinPartitioner.Partition> packets;

					// More than 32 distinct matrices are split by SkinPartitioner into several
					// packets; otherwise the whole skin is one packet.
					if(partition.matrixIds.length > 32)
					{ // Split needed
						packets = SkinPartitioner.partitionSkin(partition);
						Log.printf("Splitted in %d packets\n", packets.size());
					}
					else // No split needed
					{
						packets = new FastVector<SkinPartitioner.Partition>();
						packets.add(partition);
					}
					final FastVector<SkinPartitioner.Partition> partitions = packets;
					batch = new VertexBatch(splitPackets(partitions));
					final IGL glSkin = pipe.gl;

					int buffer;
					// An index buffer and a vertex buffer are both requested; if the second fails
					// the first is deleted, so either both IDs are stored or both stay 0 and
					// drawSkinned uses client arrays.
					if((buffer = glSkin.glGenBuffer()) != 0)
					{ // request a buffer for indices
						int vbo;
						if((vbo = glSkin.glGenBuffer()) != 0)
						{ // request a buffer for vertices
							batch.indices.glBuffer = buffer; // store the buffer
							batch.glBuffer = vbo;
						}
						else glSkin.glDeleteBuffer(buffer);
					}

					// fill and upload the packet indices, then the skin attributes
					self.fillSkinPackets(batch, partitions, pipe);
					fillSkinnedVertices(batch, partitions, pipe);
					faceRenderer.morphTargets = batch;
				}
				else batch = faceRenderer.morphTargets;

				// Alloc matrix buffer
				final MatrixBuffer buffer;
				// The matrix buffer is rebuilt when the skin was just partitioned or the geometry
				// has none, and sized from the batch's totalVertexCount.
				if(init || geometryRenderer.skinData == null)
				{
					if(geometryRenderer.skinData != null) geometryRenderer.skinData.reset();
					geometryRenderer.skinData = new MatrixBuffer();
					geometryRenderer.skinData.allocate(batch.totalVertexCount);
				}
				// Matrices are refilled only when the skeleton's lastAnimUpdate stamp differs from
				// the one saved in bufferId, so an unchanged pose is not re-sent.
				if((buffer = geometryRenderer.skinData).bufferId != pipe.curModel.skeletonRendererData.lastAnimUpdate)
				{
					buffer.bufferId = pipe.curModel.skeletonRendererData.lastAnimUpdate;
					fillSkinMatrices(batch, buffer, pipe);
				}

				// Draw !
				if(morphTargetsActive)
				{
					self.applyMorphTargets(pipe, geometry, faceVertices.morphTargets);
					drawSkinned(pipe, vertices, batch, buffer, self.morphBuffers, self.morphWeights);
					Arrays.fill(self.morphBuffers, null);
				}
				else drawSkinned(pipe, vertices, batch, buffer, null, null);
			}
			else if(shaderOut != null || pipe.state.fixedPipeline)
			{
				IndexBuffer indices = self.getIndexBuffer(pipe, faceData);
				// Data that never changes gets a GL_STATIC_DRAW buffer; skinned or morphed data
				// gets GL_DYNAMIC_DRAW (see initBuffers).
				final boolean isStatic = !hasSkinning && !hasMorphing && !hasMorphTargets;

				// create the vertex buffer if needed
				initBuffers(getRendererData(glLocal, geometry), pipe, isStatic);
				final GLRendererData rendererData = (GLRendererData) geometry.rendererData;
				FloatVertexBuffer buf = rendererData.vertexBuffer;
				// An upload is needed when an attribute now in use is missing, the vertex stamp
				// changed, or the morph or skin animation stamp changed since the last upload.
				boolean update = needsVertexUpdate(pipe, faceVertices, buf);

				// update on new vertex data, or when an attribute in use is
				// missing from the buffer
				update = update || buf.bufferHandle != rendererData.lastVtxUpdate;

				if(hasMorphing || hasMorphTargets) update = update || buf.arrayHandle != rendererData.lastAnimUpdate; // morph animation
				if(hasSkinning) update = update || (buf.arrayHandle != pipe.curModel.skeletonRendererData.lastAnimUpdate || buf.dirty); // skin animation
				if(update)
				{
					// The stamps are recorded before uploading, so the next frame skips the upload
					// unless one of them moves again.
					buf.bufferHandle = rendererData.lastVtxUpdate;
					if(hasMorphing || hasMorphTargets) buf.arrayHandle = rendererData.lastAnimUpdate;
					if(hasSkinning) buf.arrayHandle = pipe.curModel.skeletonRendererData.lastAnimUpdate;
					geometry.onVerticesAccess(true, true);
					final KeyRange r = geometry.getVertexDataRange();
					// The layout is rebuilt before each upload because the set of attributes in
					// use can change between frames.
					layoutVertexBuffer(buf, (VertexData) r.getPrevious(), pipe);
					self.uploadVertices(buf, (VertexData) r.getPrevious(), (VertexData) r.getNext(), r.getT(), false, pipe);
				}
				drawIndexed(pipe, indices, buf, null, null, null);
			}
		}

		if(vao != 0) gl.glBindVertexArray(0);
		pipeline.unbindShader();
		MaterialRenderer.endMaterial(pipeline);
	}

	/**
	 * Disables lighting and blending only if they were on, draws the object's volume wired, and
	 * restores exactly what it turned off.
	 */
	public static final void renderBoundingVolume(final RendererPipeline pipeline, final IBoundable object)
	{
		final GlStateCache state = pipeline.state;
		pipeline.countBBox++;

		final boolean lighting = state.lightingEnabled;
		final boolean blend = state.blendEnabled;
		if(lighting) state.disableLighting();
		if(blend) state.disableBlend();

		final int boundingVolumeOptions = pipeline.renderOptions.getBoundingVolumeOptions();
		state.applyOverrideAlpha();
		drawBoundingVolume(pipeline, object.getBoundingVolume(boundingVolumeOptions), boundingVolumeOptions, true);

		if(blend) state.enableBlend();
		if(lighting) state.enableLighting();
	}

	/**
	 * With no volume, an axis system is drawn instead; bit 1 of options selects a box and bit 2 a
	 * sphere, and if neither bit is set nothing is drawn and zero counts are reported. The counts
	 * given to the profile are worked out per shape: a wired box gives 12 edges × 2 = 24 indices
	 * and 8 vertices, a solid box 6 × 6 = 36; an 8 × 8 sphere gives 8 × 6 × 8 = 384 solid or 8 × 8
	 * × 4 = 256 wired indices and 9 × 3 × 3 = 81 vertices.
	 */
	private static final void drawBoundingVolume(final RendererPipeline pipeline, final IBoundingVolume<?> iBoundingVolume, final int options, boolean wireframe)
	{
		final IGL gl = pipeline.gl;

		int indices = 0, vertices = 0;
		if(iBoundingVolume == null)
		{
			Shapes.drawAxisSystem(gl, 1.0f, 4.0f);
			indices = 6;
			vertices = 6;
		}
		else if((options & 1) != 0)
		{
			final BoundingBox bbox = (BoundingBox) iBoundingVolume;
			if(wireframe)
			{
				Shapes.drawBoxWired(gl, bbox);
				indices = 12 * 2;
				vertices = 8;
			}
			else
			{
				Shapes.drawBox(gl, bbox);
				indices = 6 * 6;
				vertices = 8;
			}
		}
		else if((options & 2) != 0)
		{
			final BoundingSphere bsphere = (BoundingSphere) iBoundingVolume;
			Shapes.drawSphere(gl, bsphere, 8, 8, !wireframe, false, false);
			indices = !wireframe ? 8 * 6 * 8 : 8 * 8 * 4;
			vertices = 9 * 3 * 3;
		}
		pipeline.profile.newBatch(indices, vertices);
	}

	/**
	 * For each bind-pose joint, reads the absolute matrix with the same index from
	 * skeletonAbsoluteMatrices and draws, as options select, a point at the joint, a pyramid to
	 * its parent and colored local axes. A parent index of -1 marks a root, which gets no bone.
	 */
	public final void renderSkeleton(final RendererPipeline pipeline, final Model model, final int options)
	{
		if(!model.isRendered()) return;
		final IGL gl = pipeline.gl;
		final Skeleton skeleton = model.skeleton;
		final MatrixStack modelview;
		modelview = gl.getGLc().getModelview();

		if(skeleton != null)
		{
			final JointMotion bindpose = skeleton.getBindPose();
			final Mat4x4[] transforms = model.skeletonAbsoluteMatrices;
			if(bindpose != null && transforms != null)
			{
				final Mat4x4 matrix = model.getMatrix();
				final Transform transform = model.getTransform();
				final boolean hasMatrix = matrix != null && transform != null;

				if(hasMatrix)
				{
					modelview.push();
					modelview.multiply(matrix);
				}

				final Joint[] joints = bindpose.joints;
				for(int i = 0; i < joints.length; i++)
				{
					final Mat4x4 transform2 = transforms[i];
					final int parent = joints[i].getParent();
					final Mat4x4 parentTransform2 = parent == -1 ? null : transforms[parent];

					final Mat4x4 jointMatrix = transform2;
					final Mat4x4 parentTransform = parentTransform2;

					RendererPipeline pipe = pipeline;
					final ModelRenderer self = this;
					final boolean bone = (options & 0x2000) != 0;
					final boolean joint = (options & 0x4000) != 0;
					final boolean axes = (options & 0x8000) != 0;

					Vec3 pos = null;
					float r = 1.0f;

					final IGL glLocal = pipe.gl;
					final GlStateCache state = pipe.state;

					// A matrix that setMatrix rejects is logged and that joint is skipped.
					try
					{
						self.boneTransform.setMatrix(jointMatrix);
					}
					catch(Throwable e)
					{
						Log.printStack(e);
						continue;
					}

					self.boneTransform.getPosition(self.tmpJointPos);
					// With no rotation orient stays null, and the axes are then not drawn for this
					// joint.
					Quat orient = !self.boneTransform.hasRotation() ? null : self.boneTransform.getRotation(new Quat());
					pos = self.tmpJointPos;

					final Batch b = BonzaiEngine.get().getRendererPipeline().getBatch();

					// Point size is raised to 5 for the one-point batch and set back to 1
					// afterwards.
					if(joint)
					{
						glLocal.glPointSize(5.0f);
						b.alloc(false, false, false, 1, 1, 0);
						b.putVertex(Batch.pos(self.tmpJointPos), null, null, null);
						b.putIndex(0);
						b.rewind();
						b.render(glLocal, false, false);
						pipe.profile.newBatch(b.getNumIndices(), b.getNumVertices());
						b.free();
						glLocal.glPointSize(1.0f);
					}

					// Bone shape example: parent (0,0,0) and joint (0,0,10) give dist 10, toe 1,
					// pivot (0,0,1) and r 2, so the pyramid's base sits one unit from the parent
					// and the axes drawn later are 2 units long.
					if(bone && parentTransform != null)
					{
						try
						{
							self.parentTransform.setMatrix(parentTransform);
						}
						catch(Throwable e)
						{
							Log.printStack(e);
							continue;
						}
						self.parentTransform.getPosition(self.tmpParentPos);
						self.tmpDir.set(self.tmpJointPos).subtract(self.tmpParentPos);
						final float dist = self.tmpDir.normalize();
						final float toe = 0.1f * dist;

						final Vec3 pivot = self.tmpPivot.set(self.tmpDir).multiply(toe).add(self.tmpParentPos);
						r = 0.2f * dist;

						final Plane pivotPlane = new Plane();
						pivotPlane.setFromNormal(self.tmpDir, pivot);

						// The parent position is projected along +X onto the plane through the
						// pivot perpendicular to the bone; the result minus the pivot gives one
						// in-plane direction, and its cross product with the bone direction gives
						// the other.
						self.tmpAxisX.set(pivotPlane.projectAlongDirection(self.tmpParentPos, self.tmpAxisX.set(1, 0, 0), true)).subtract(pivot).normalize();
						final Vec3 tangentX = self.tmpAxisX;
						final Vec3 tangentY = self.tmpAxisY.cross(self.tmpDir, tangentX);
						tangentX.multiply(toe);
						tangentY.multiply(toe);

						// the four base points of the bone pyramid
						self.tmpDir.set(pivot).add(tangentX);
						self.tmpLineA.set(pivot).add(tangentY);
						self.tmpLineB.set(pivot).subtract(tangentX);
						self.tmpLineC.set(pivot).subtract(tangentY);

						// Vertex 0 is the joint, 1 the parent and 2 to 5 the base corners;
						// followed as a path, the 15 indices take each corner to both tips and
						// then walk the base ring 2-3-4-5-2.
						b.alloc(false, false, false, 6, 5 * 3, 3);
						b.putVertex(Batch.pos(self.tmpJointPos), null, null, null);
						b.putVertex(Batch.pos(self.tmpParentPos), null, null, null);
						b.putVertex(Batch.pos(self.tmpDir), null, null, null);
						b.putVertex(Batch.pos(self.tmpLineA), null, null, null);
						b.putVertex(Batch.pos(self.tmpLineB), null, null, null);
						b.putVertex(Batch.pos(self.tmpLineC), null, null, null);

						b.putIndex(0);
						b.putIndex(2);
						b.putIndex(1);
						b.putIndex(3);
						b.putIndex(0);
						b.putIndex(4);
						b.putIndex(1);
						b.putIndex(5);
						b.putIndex(0);
						b.putIndex(1);
						b.putIndex(2);
						b.putIndex(3);
						b.putIndex(4);
						b.putIndex(5);
						b.putIndex(2);
						b.rewind();
						b.render(glLocal, false, false);
						pipe.profile.newBatch(b.getNumIndices(), b.getNumVertices());
						b.free();
					}

					// r is 1 when no bone was drawn for this joint, and 20% of the bone length
					// otherwise.
					if(axes && orient != null && pos != null)
					{
						orient.rotate(self.tmpAxisX, Vec3.axisX);
						orient.rotate(self.tmpAxisY, Vec3.axisY);
						orient.rotate(self.tmpAxisZ, Vec3.axisZ);
						self.tmpAxisX.multiply(r);
						self.tmpAxisY.multiply(r);
						self.tmpAxisZ.multiply(r);
						final Vec3 endX = self.tmpAxisX.add(pos);
						final Vec3 endY = self.tmpAxisY.add(pos);
						final Vec3 endZ = self.tmpAxisZ.add(pos);

						b.alloc(false, false, true, 3 * 2, 3 * 2, 1);
						b.putVertex(Batch.pos(pos), null, null, Batch.c(Color4.red));
						b.putVertex(Batch.pos(endX), null, null, Batch.c(Color4.red));
						b.putVertex(Batch.pos(pos), null, null, Batch.c(Color4.green));
						b.putVertex(Batch.pos(endY), null, null, Batch.c(Color4.green));
						b.putVertex(Batch.pos(pos), null, null, Batch.c(Color4.blue));
						b.putVertex(Batch.pos(endZ), null, null, Batch.c(Color4.blue));
						b.putIndices();
						b.rewind();

						b.render(glLocal, false, false);
						pipe.profile.newBatch(b.getNumIndices(), b.getNumVertices());
						b.free();
						// The axis batch sets per-vertex colors, so the color is reset after it.
						state.resetColor();
					}
				}

				if(hasMatrix) modelview.pop();
			}
		}
		// Children are visited after this model's matrix is popped, so each child skeleton is
		// drawn with its own matrix only.
		for(Model child : model.childs)
			renderSkeleton(pipeline, child, options);
	}

	/**
	 * The index buffer is cached on the face data's renderer data in morphFrames and built once: a
	 * GL buffer is requested, all indices are filled and then uploaded. If glGenBuffer returns 0,
	 * glBuffer stays unset and drawIndexed draws from the CPU views.
	 */
	private final IndexBuffer getIndexBuffer(final RendererPipeline pipeline, final FaceData faceData)
	{
		GLRendererData faceRenderer;
		faceRenderer = getFaceRendererData(pipeline.gl, faceData);
		boolean realloc = faceRenderer.morphFrames == null;
		faceRenderer.morphFrames = realloc ? new IndexBuffer() : faceRenderer.morphFrames;
		if(realloc)
		{
			int buffer;
			if((buffer = pipeline.gl.glGenBuffer()) != 0) faceRenderer.morphFrames.glBuffer = buffer;
		}

		final IndexBuffer indices = ((GLRendererData) faceData.rendererData).morphFrames;
		if(realloc)
		{ // generate triangle indices buffer
			indices.indexCount = faceData.faces.getNumIndices();
			RendererPipeline pipe = pipeline;
			FaceData data = faceData;
			IndexBuffer ib = indices;
			final ModelRenderer self = this;
			final Faces faces = data.faces;
			// reallocate gets the vertex count as well as the index count; fillIndices then
			// branches on the indexType it leaves.
			ib.reallocate(ib.indexCount, data.getNumVertices());
			self.fillIndices(faces, ib);
			uploadIndices(ib, pipe);
		}
		return indices;
	}

	/**
	 * Returns the buffer cached on this vertex data, creating it through initBuffers and uploading
	 * when it is new, lacks a needed attribute, or the vertex stamp moved. Skinned data uploads
	 * its bind pose, never an interpolation.
	 */
	private final FloatVertexBuffer getVertexBuffer(final RendererPipeline pipeline, final VertexData vertexData)
	{
		final GLRendererData rdata;
		final VertexData data = vertexData;
		final IGL igl = pipeline.gl;
		if(data.rendererData != null) rdata = (GLRendererData) data.rendererData;
		else
		{
			rdata = new GLRendererData(igl);
			data.rendererData = rdata;
		}

		final boolean init = initBuffers(rdata, pipeline, true);

		final GLRendererData rendererData = ((GLRendererData) vertexData.rendererData);
		final FloatVertexBuffer vbuf = rendererData.vertexBuffer;
		boolean update = needsVertexUpdate(pipeline, vertexData, vbuf);

		// update on new vertex data, or when an attribute in use is missing
		// from the buffer
		update = init || update || vbuf.bufferHandle != rendererData.lastVtxUpdate;

		// For skinned data an upload is forced while dirty is false; fillVertices sets dirty to
		// true after a bind-pose upload, which stops this from forcing further uploads.
		if(vertexData.hasSkinning()) update = update || !vbuf.dirty;
		if(update)
		{
			vbuf.bufferHandle = rendererData.lastVtxUpdate;
			layoutVertexBuffer(vbuf, vertexData, pipeline);
			uploadVertices(vbuf, vertexData, null, 0.0f, vertexData.hasSkinning(), pipeline);
		}
		return vbuf;
	}

	/**
	 * getHwTargets fills up to MAX_MORPH_BUFFERS target data entries and their weights; each
	 * non-null target gets its own cached buffer, and empty slots stay null for the binder.
	 */
	private final void applyMorphTargets(final RendererPipeline pipeline, final GeometryData geometry, final MorphTargets morphTargets)
	{
		morphTargets.getHwTargets(geometry, morphVertexData, morphWeights);
		for(int i = 0; i < MAX_MORPH_BUFFERS; i++)
		{
			FloatVertexBuffer buffer = null;
			final VertexData morphData;
			if((morphData = morphVertexData[i]) != null) buffer = getVertexBuffer(pipeline, morphData);
			morphBuffers[i] = buffer;
		}
	}

	/**
	 * True when the buffer lacks an attribute that is now wanted (offset -1): UVs the material
	 * uses, normals in use, or tangents the shader reads.
	 */
	private static boolean needsVertexUpdate(final RendererPipeline pipeline, final VertexData vertexData, final FloatVertexBuffer vbuf)
	{
		if((pipeline.useTexCoords && pipeline.hasTexCoords && vertexData.hasTexCoords() && vbuf.cachedSecond == -1) || (pipeline.useNormals && vertexData.hasNormals() && vbuf.cachedThird == -1)
				|| (pipeline.shaderOut != null && pipeline.shaderOut.getActiveAttributeLocation(ShaderAttribute.tangent) >= 0 && vertexData.hasTangents() && vbuf.cachedFourth == -1)) return true;
		return false;
	}

	/**
	 * Creates the geometry's GLRendererData on first request and stores it on the geometry; any
	 * existing value is cast, so it must be a GLRendererData.
	 */
	private static GLRendererData getRendererData(final IGL gl, final GeometryData data)
	{
		final GLRendererData rdata;
		if(data.rendererData != null) rdata = (GLRendererData) data.rendererData;
		else
		{
			rdata = new GLRendererData(gl);
			data.rendererData = rdata;
		}
		return rdata;
	}

	/**
	 * Same lazy creation as getRendererData, but stored on the face data.
	 */
	private static GLRendererData getFaceRendererData(final IGL gl, final FaceData data)
	{
		final GLRendererData rdata;
		if(data.rendererData != null) rdata = (GLRendererData) data.rendererData;
		else
		{
			rdata = new GLRendererData(gl);
			data.rendererData = rdata;
		}
		return rdata;
	}

	/**
	 * A new buffer gets stamps one below the current ones, so the first comparison always differs
	 * and forces an upload: with lastVtxUpdate 5, bufferHandle starts at 4. The GL buffer ID is
	 * stored in componentCount and usage is set only when glGenBuffer succeeds; the method returns
	 * true only when the buffer was just created.
	 */
	private static boolean initBuffers(final GLRendererData f, final RendererPipeline pipeline, final boolean isStatic)
	{
		boolean realloc;
		realloc = f.vertexBuffer == null;
		if(realloc)
		{
			f.vertexBuffer = new FloatVertexBuffer();
			f.vertexBuffer.bufferHandle = f.lastVtxUpdate - 1; // force an
																// update
			f.vertexBuffer.arrayHandle = f.lastAnimUpdate - 1;
		}

		int buffer;
		if(realloc && (buffer = pipeline.gl.glGenBuffer()) != 0)
		{
			final FloatVertexBuffer buf;
			(buf = f.vertexBuffer).usage = !isStatic ? GL_DYNAMIC_DRAW : GL_STATIC_DRAW;
			buf.componentCount = buffer;
		}

		return realloc;
	}

	/**
	 * Computes the index, matrix and skin attribute offsets of each skin packet
	 */
	private static VertexLayout[] splitPackets(final FastVector<SkinPartitioner.Partition> packets)
	{
		int stride = 0, offset = 0, random = 0;
		final VertexLayout[] attributes = new VertexLayout[packets.size()];

		for(int i = 0; i < attributes.length; i++)
		{
			final SkinPartitioner.Partition current;
			final VertexLayout vertexLayout = new VertexLayout((current = packets.get(i)).matrixIds);
			vertexLayout.vertexCount = current.faces.getNumIndices();

			vertexLayout.stride = current.matrixIds.length;
			vertexLayout.indexCount = current.vertices.length;
			vertexLayout.sizeInBytes = stride;
			stride += vertexLayout.vertexCount;

			vertexLayout.offset = offset;
			offset += vertexLayout.stride << 4;

			vertexLayout.location = random;
			random += vertexLayout.indexCount << 2;

			// Weight offset
			vertexLayout.divisor = random;
			random += vertexLayout.indexCount << 2;

			attributes[i] = vertexLayout;
		}

		return attributes;
	}

	/**
	 * Computes the float offsets of each attribute in the vertex buffer
	 */
	private static void layoutVertexBuffer(final FloatVertexBuffer buf, final VertexData data, final RendererPipeline pipeline)
	{
		final int numVertices = data.getNumVertices();
		buf.stride = numVertices;
		boolean texCoords = pipeline.useTexCoords && data.hasTexCoords();
		boolean normales = pipeline.useNormals && data.hasNormals();
		// Tangents are laid out only along with normals, and only when the shader reads a tangent
		// attribute.
		boolean tangents = normales && pipeline.shaderOut != null && pipeline.shaderOut.getActiveAttributeLocation(ShaderAttribute.tangent) >= 0 && data.hasTangents() ? true : false;

		buf.reset();
		int capacity = 0;
		int offset = 0;
		// Positions first
		buf.cachedFirst = capacity;
		capacity += numVertices * 3;
		if(texCoords)
		{
			buf.cachedSecond = capacity;
			capacity += numVertices << 1;
			offset += 2;
		}
		if(normales)
		{
			buf.cachedThird = capacity;
			capacity += numVertices * 3;
			offset += 3;
		}
		if(tangents)
		{
			buf.cachedFourth = capacity;
			capacity += numVertices * 3;
			offset += 3;
		}
		buf.offset = offset + 3;
		buf.flags = capacity;
	}

	private void uploadVertices(final FloatVertexBuffer buf, final VertexData geo1, final VertexData geo2, final float t, final boolean bindPose, final RendererPipeline pipeline)
	{
		// flags holds the float count from layoutVertexBuffer, so size is in bytes: 800 floats
		// give 3200 bytes.
		final int size = buf.flags << 2;
		if(buf.usage == GL_STATIC_DRAW) buf.allocate(size);
		// A componentCount of 0 means no GL buffer exists; the data is then filled on the CPU for
		// client arrays, and only if vertex arrays are supported.
		if(buf.componentCount == 0)
		{ // No buffer object, send vertex arrays
			if(!pipeline.state.vertexArrays) return;
			this.interpolateVertices(buf, geo1, geo2, t, bindPose, pipeline);
		}
		else
		{
			final IGL gl;
			(gl = pipeline.gl).glBindBuffer(GL_ARRAY_BUFFER, buf.componentCount);

			// Dynamic buffers reallocate GL storage only when the CPU buffer is smaller than size,
			// then either write straight into the mapped GL buffer or fill a CPU copy and send it
			// with glBufferSubData.
			if(buf.usage == GL_DYNAMIC_DRAW)
			{
				boolean large;
				large = false;
				if(buf.byteData != null) large = buf.byteData.capacity() >= size;
				if(!large) gl.glBufferData(GL_ARRAY_BUFFER, size, null, buf.usage);
				ByteBuffer data;
				if(pipeline.state.vboMap)
				{ // Write directly
					(data = gl.glMapBuffer(GL_ARRAY_BUFFER, GL_WRITE_ONLY)).order(ByteOrder.nativeOrder());
					buf.setBuffer(data);
					this.interpolateVertices(buf, geo1, geo2, t, bindPose, pipeline);
					gl.glUnmapBuffer(GL_ARRAY_BUFFER);
				}
				else
				{
					buf.allocate(size);
					this.interpolateVertices(buf, geo1, geo2, t, bindPose, pipeline);
					gl.glBufferSubData(GL_ARRAY_BUFFER, 0, buf.byteData);
				}
			}
			else
			{
				// Static buffers are filled on the CPU, uploaded in one glBufferData, and then
				// drop the CPU copy.
				this.interpolateVertices(buf, geo1, geo2, t, bindPose, pipeline);
				gl.glBufferData(GL_ARRAY_BUFFER, buf.byteData.remaining(), buf.byteData, buf.usage);
				buf.setBuffer(null);
			}
			gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
		}
	}

	private void interpolateVertices(final FloatVertexBuffer buf, final VertexData geo1, final VertexData geo2, final float t, boolean bindPose, final RendererPipeline pipeline)
	{
		// At t 0, or with a single key, the first key is copied (keeping the bind-pose choice); at
		// t 1 the second key is copied; only values in between are blended, always from the
		// current arrays.
		if(geo1 == geo2 || t == 0) this.fillVertices(buf, geo1, pipeline, bindPose);
		else if(t == 1) this.fillVertices(buf, geo2, pipeline, false);
		else
		// interpolate
		{
			final Vec2 uv0 = tmpUvA, uv1 = tmpUvB;
			final Vec3 pos0 = tmpPosA, pos1 = tmpPosB;
			final Vec3 nrm0 = tmpNormalA, nrm1 = tmpNormalB;
			final Vec3 tgt0 = tmpTangentA, tgt1 = tmpTangentB;

			final Vec2Array coord0 = geo1.texCoords, coord1 = geo2.texCoords;
			// UVs are blended only when the keys hold different arrays; a shared array is copied
			// from the first key.
			final boolean texCoords = coord0 != coord1;
			final Vec3Array nrm = geo1.normals, nrm2 = geo2.normals;
			final Vec3Array tgts0 = geo1.tangents, tgts1 = geo2.tangents;
			final Vec3Array pos = geo1.positions, pos2 = geo2.positions;
			final float uvScaleX = pipeline.uTile, uvScaleY = pipeline.vTile;
			final float uvOffsetX = pipeline.uOffset, uvOffsetY = pipeline.vOffset;
			// Tiling and offset are applied only when they differ from identity (scale 1, offset
			// 0).
			final boolean scaleUvs = pipeline.useTexCoords && (uvScaleX != 1 || pipeline.vTile != 1 || uvOffsetX != 0 || uvOffsetY != 0);
			final boolean uvs = buf.cachedSecond != -1;
			final boolean nrms = buf.cachedThird != -1;
			final boolean tans = buf.cachedFourth != -1;

			// the scratch array holds a chunk of each attribute, one after the
			// other; full chunks are copied into the vertex buffer
			int maxVerts = scratch.length / buf.offset;
			float[] buffer = scratch;
			int ptr = 0;
			int pPtr = ptr, uvPtr = pPtr + (maxVerts * 3), nPtr = uvPtr + (maxVerts * (uvs ? 2 : 0)), tPtr = nPtr + (maxVerts * (nrms ? 3 : 0));
			final int ppPtr = pPtr, uvpPtr = uvPtr, npPtr = nPtr, tpPtr = tPtr;

			int v = 0, v2 = 0;
			for(int i = 0; i < pos.length; i++)
			{
				pos.get(i, pos0).interpolateNoCheck(pos2.get(i, pos1), t, buffer, pPtr);
				pPtr += 3;

				if(uvs)
				{
					if(texCoords)
					{
						final Vec2 uvFrom = coord0.get(i, uv0);
						final Vec2 uvTo = coord1.get(i, uv1);
						if(scaleUvs) uvFrom.interpolateScaleAddNoCheck(uvTo, t, uvScaleX, uvScaleY, uvOffsetX, uvOffsetY, buffer, uvPtr);
						else uvFrom.interpolateNoCheck(uvTo, t, buffer, uvPtr);
						uvPtr += 2;
					}
					else
					{
						final Vec2 uvFrom = coord0.get(i, uv0);
						if(scaleUvs)
						{
							buffer[uvPtr++] = (uvFrom.getX() * uvScaleX) + uvOffsetX;
							buffer[uvPtr++] = (uvFrom.getY() * uvScaleY) + uvOffsetY;
						}
						else
						{
							buffer[uvPtr++] = (uvFrom.getX());
							buffer[uvPtr++] = (uvFrom.getY());
						}
					}
				}

				if(nrms)
				{
					nrm.get(i, nrm0).interpolateNoCheck(nrm2.get(i, nrm1), t, buffer, nPtr);
					nPtr += 3;
				}

				if(tans)
				{
					tgts0.get(i, tgt0).interpolateNoCheck(tgts1.get(i, tgt1), t, buffer, tPtr);
					tPtr += 3;
				}

				// When a chunk is full each region is copied to its attribute's block at the v2
				// vertices already written, then the pointers return to the region starts.
				if(++v == maxVerts)
				{
					FloatBuffer fb = buf.floatRangeFrom(buf.cachedFirst + v2 * 3);
					fb.put(buffer, ppPtr, v * 3);
					if(uvs)
					{
						fb = buf.floatRangeFrom(buf.cachedSecond + (v2 << 1));
						fb.put(buffer, uvpPtr, v << 1);
					}
					if(nrms)
					{
						fb = buf.floatRangeFrom(buf.cachedThird + v2 * 3);
						fb.put(buffer, npPtr, v * 3);
					}
					if(tans)
					{
						fb = buf.floatRangeFrom(buf.cachedFourth + v2 * 3);
						fb.put(buffer, tpPtr, v * 3);
					}

					v2 += v;
					v = 0;
					pPtr = ppPtr;
					uvPtr = uvpPtr;
					nPtr = npPtr;
					tPtr = tpPtr;
				}
			}

			// The last, partial chunk is written the same way.
			if(v != 0)
			{
				FloatBuffer fb = buf.floatRangeFrom(buf.cachedFirst + v2 * 3);
				fb.put(buffer, ppPtr, v * 3);
				if(uvs)
				{
					fb = buf.floatRangeFrom(buf.cachedSecond + (v2 << 1));
					fb.put(buffer, uvpPtr, v << 1);
				}
				if(nrms)
				{
					fb = buf.floatRangeFrom(buf.cachedThird + v2 * 3);
					fb.put(buffer, npPtr, v * 3);
				}
				if(tans)
				{
					fb = buf.floatRangeFrom(buf.cachedFourth + v2 * 3);
					fb.put(buffer, tpPtr, v * 3);
				}
			}
		}
	}

	/**
	 * For each packet, writes the matrices it uses, looked up by the original IDs in components,
	 * into its range of the matrix buffer starting at layout.offset.
	 */
	private static void fillSkinMatrices(final VertexBatch batch, final MatrixBuffer buffer, final RendererPipeline pipeline)
	{
		final Mat4x4[] transforms = pipeline.curModel.getSkinMatrices();
		for(VertexLayout layout : batch.attributes)
		{
			FloatBuffer buf = buffer.floatRange(layout.offset, layout.stride);
			int[] indices = layout.components;
			for(int i = 0; i < indices.length; i++)
				buf.put(transforms[indices[i]].m);
		}
	}

	/**
	 * All packets share one index buffer; each packet's triangles go into a slice starting at its
	 * first index (sizeInBytes) that holds vertexCount indices, and the whole buffer is then
	 * uploaded once.
	 */
	private void fillSkinPackets(final VertexBatch batch, final FastVector<SkinPartitioner.Partition> packets, final RendererPipeline pipeline)
	{
		batch.indices.reallocate(batch.indices.indexCount, batch.totalStride);
		for(int i = 0; i < batch.attributes.length; i++)
			this.fillIndices(packets.get(i).faces, batch.indices.slice(batch.attributes[i].sizeInBytes, batch.attributes[i].vertexCount));
		uploadIndices(batch.indices, pipeline);
	}

	/**
	 * Writes each packet's matrix IDs and weights into the batch's byte storage at the offsets
	 * from splitPackets. With a GL buffer, the bytes are uploaded once as static data and the CPU
	 * copy is released; without one they are kept for client-array drawing.
	 */
	private static void fillSkinnedVertices(final VertexBatch batch, final FastVector<SkinPartitioner.Partition> packets, final RendererPipeline pipeline)
	{
		batch.allocate();
		for(int i = 0; i < batch.attributes.length; i++)
		{
			final ByteBuffer ids = batch.byteRangePrimary(batch.attributes[i].location, batch.attributes[i].indexCount);
			final ByteBuffer weight = batch.byteRangeSecondary(batch.attributes[i].divisor, batch.attributes[i].indexCount);
			packets.get(i).vertices.getMatrixIDs(ids);
			packets.get(i).vertices.getWeights(weight);
		}

		final RendererPipeline pipe = pipeline;
		final VertexBatch batch2 = batch;
		if(batch.glBuffer != 0)
		{ // hw static upload
			final int size = batch2.byteData.limit();
			final IGL gl;
			(gl = pipe.gl).glBindBuffer(GL_ARRAY_BUFFER, batch2.glBuffer);
			gl.glBufferData(GL_ARRAY_BUFFER, size, batch2.byteData, GL_STATIC_DRAW);
			gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
			batch2.release(); // don't need it anymore
		}
	}

	/**
	 * Without a buffer object the CPU views are kept for client-side drawing; otherwise the byte
	 * size is the count times 2 or 4 by type (300 shorts give 600 bytes), and the views are
	 * cleared after the upload.
	 */
	private static void uploadIndices(final IndexBuffer ib, final RendererPipeline pipeline)
	{
		if(ib.glBuffer == 0) return;
		final int size = ib.indexCount * (ib.indexType == GL_UNSIGNED_SHORT ? 2 : 4);
		final IGL gl;
		(gl = pipeline.gl).glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ib.glBuffer);
		gl.glBufferData(GL_ELEMENT_ARRAY_BUFFER, size, ib.byteView, GL_STATIC_DRAW);
		gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
		ib.clearViews(); // don't need our buffer anymore
	}

	/**
	 * Draws triangles from either CPU arrays or buffer objects, through either the shader binder
	 * or fixed-function client state. The fixed path sets only positions, UVs and normals, so the
	 * second buffer and the morph targets are used only with a shader. With no shader and no fixed
	 * pipeline, nothing is drawn.
	 */
	private static void drawIndexed(final RendererPipeline pipeline, final IndexBuffer iBuffer, final FloatVertexBuffer vBuffer, final FloatVertexBuffer nBuffer, final FloatVertexBuffer[] morphBuffers,
			final float[] morphWeights)
	{
		final IGL gl = pipeline.gl;
		final GlStateCache state = pipeline.state;
		final GlslShader shader;
		if((shader = pipeline.shaderOut) == null)
		{
			if(!state.fixedPipeline) return;
		}
		if(iBuffer.glBuffer == 0)
		{ // array fallback
			if(!state.vertexArrays) return;

			if(shader != null)
			{
				ShaderBinder.bindVertexArrays(pipeline, shader, vBuffer, nBuffer);
				if(morphBuffers != null)
				{
					ShaderBinder.bindMorphTargets(pipeline, shader, morphBuffers, morphWeights);
				}

				if(iBuffer.indexType == GL_UNSIGNED_SHORT) gl.glDrawElements(GL_TRIANGLES, iBuffer.indexCount, iBuffer.indexType, iBuffer.shortViewPrimary);
				else gl.glDrawElements(GL_TRIANGLES, iBuffer.indexCount, iBuffer.indexType, iBuffer.intViewPrimary);
				// The profile counts the index count and the vertex count held in stride.
				pipeline.profile.newBatch(iBuffer.indexCount, vBuffer.stride);

				ShaderBinder.unbindVertexArrays(pipeline, shader, nBuffer);
				if(morphBuffers != null)
				{
					ShaderBinder.unbindMorphTargets(pipeline, shader, morphBuffers);
				}
			}
			else
			{
				gl.getGLc().flush(gl);
				gl.glEnableClientState(GL_VERTEX_ARRAY);
				gl.glVertexPointer(3, GL_FLOAT, 0, vBuffer.floatRange(vBuffer.cachedFirst, 3));
				if(vBuffer.cachedSecond != -1)
				{
					gl.glEnableClientState(GL_TEXTURE_COORD_ARRAY);
					gl.glTexCoordPointer(2, GL_FLOAT, 0, vBuffer.floatRange(vBuffer.cachedSecond, 2));
				}
				if(vBuffer.cachedThird != -1)
				{
					gl.glEnableClientState(GL_NORMAL_ARRAY);
					gl.glNormalPointer(GL_FLOAT, 0, vBuffer.floatRange(vBuffer.cachedThird, 3));
				}

				if(iBuffer.indexType == GL_UNSIGNED_SHORT) gl.glDrawElements(GL_TRIANGLES, iBuffer.indexCount, iBuffer.indexType, iBuffer.shortViewPrimary);
				else gl.glDrawElements(GL_TRIANGLES, iBuffer.indexCount, iBuffer.indexType, iBuffer.intViewPrimary);
				pipeline.profile.newBatch(iBuffer.indexCount, vBuffer.stride);

				gl.glDisableClientState(GL_VERTEX_ARRAY);
				if(vBuffer.cachedThird != -1) gl.glDisableClientState(GL_NORMAL_ARRAY);
				if(vBuffer.cachedSecond != -1) gl.glDisableClientState(GL_TEXTURE_COORD_ARRAY);
			}
		}
		else
		{ // VBOs
			if(shader != null)
			{
				boolean render = ShaderBinder.bindVertexArrays(pipeline, shader, vBuffer, nBuffer);
				if(morphBuffers != null)
				{
					render |= ShaderBinder.bindMorphTargets(pipeline, shader, morphBuffers, morphWeights);
				}

				// The draw happens only if the binder reports that something was bound; unbinding
				// runs either way.
				if(render)
				{
					gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, iBuffer.glBuffer);
					gl.glDrawElements(GL_TRIANGLES, iBuffer.indexCount, iBuffer.indexType, 0);
					gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
					pipeline.profile.newBatch(iBuffer.indexCount, vBuffer.stride);
				}

				ShaderBinder.unbindVertexArrays(pipeline, shader, nBuffer);
				if(morphBuffers != null)
				{
					ShaderBinder.unbindMorphTargets(pipeline, shader, morphBuffers);
				}
			}
			else
			{
				gl.getGLc().flush(gl);
				gl.glBindBuffer(GL_ARRAY_BUFFER, vBuffer.componentCount);
				gl.glEnableClientState(GL_VERTEX_ARRAY);
				// With planar blocks and a stride of 0, each pointer is the block's float offset
				// times 4 bytes: normals at float 500 start at byte 2000.
				gl.glVertexPointer(3, GL_FLOAT, 0, vBuffer.cachedFirst << 2);
				if(vBuffer.cachedSecond != -1)
				{
					gl.glEnableClientState(GL_TEXTURE_COORD_ARRAY);
					gl.glTexCoordPointer(2, GL_FLOAT, 0, vBuffer.cachedSecond << 2);
				}
				if(vBuffer.cachedThird != -1)
				{
					gl.glEnableClientState(GL_NORMAL_ARRAY);
					gl.glNormalPointer(GL_FLOAT, 0, vBuffer.cachedThird << 2);
				}

				gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, iBuffer.glBuffer);
				gl.glDrawElements(GL_TRIANGLES, iBuffer.indexCount, iBuffer.indexType, 0);
				gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
				pipeline.profile.newBatch(iBuffer.indexCount, vBuffer.stride);

				gl.glDisableClientState(GL_VERTEX_ARRAY);
				if(vBuffer.cachedSecond != -1) gl.glDisableClientState(GL_TEXTURE_COORD_ARRAY);
				if(vBuffer.cachedThird != -1) gl.glDisableClientState(GL_NORMAL_ARRAY);
				gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
			}
		}
	}

	/**
	 * Binds the base vertices and any morph targets once, then for each packet binds its skin
	 * matrices and attributes and draws only that packet's index range. In the buffer-object path
	 * that range starts at the packet's first index times 2 or 4 bytes: a start of 300 shorts is
	 * byte 600.
	 */
	private static void drawSkinned(final RendererPipeline pipeline, final FloatVertexBuffer vertices, final VertexBatch batch, final MatrixBuffer buffer, final FloatVertexBuffer[] morphBuffers,
			final float[] morphWeights)
	{
		// draw indexed
		final IGL gl = pipeline.gl;
		final GlslShader shader = pipeline.shaderOut;

		boolean render;
		render = ShaderBinder.bindVertexArrays(pipeline, shader, vertices, null);
		if(morphBuffers != null)
		{
			render |= ShaderBinder.bindMorphTargets(pipeline, shader, morphBuffers, morphWeights);
		}
		if(render)
		{
			if(batch.indices.glBuffer == 0)
			{
				if(!pipeline.state.vertexArrays) return;
				for(VertexLayout layout : batch.attributes)
				{
					ShaderBinder.bindSkin(pipeline, shader, batch, buffer, layout);

					final int type;
					if((type = batch.indices.indexType) == GL_UNSIGNED_SHORT) gl.glDrawElements(GL_TRIANGLES, layout.vertexCount, type, batch.shortRange(layout.sizeInBytes, layout.vertexCount));
					else gl.glDrawElements(GL_TRIANGLES, layout.vertexCount, type, batch.intRange(layout.sizeInBytes, layout.vertexCount));
					pipeline.profile.newBatch(layout.vertexCount, vertices.stride);

					ShaderBinder.unbindSkin(pipeline, shader);
				}
			}
			else
			{
				gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, batch.indices.glBuffer);
				gl.glBindBuffer(GL_ARRAY_BUFFER, batch.glBuffer);
				for(VertexLayout layout : batch.attributes)
				{
					if(ShaderBinder.bindSkin(pipeline, shader, batch, buffer, layout))
					{
						if(batch.indices.indexType == GL_UNSIGNED_SHORT) gl.glDrawElements(GL_TRIANGLES, layout.vertexCount, GL_UNSIGNED_SHORT, layout.sizeInBytes << 1);
						else gl.glDrawElements(GL_TRIANGLES, layout.vertexCount, GL_UNSIGNED_INT, layout.sizeInBytes << 2);
						pipeline.profile.newBatch(layout.vertexCount, vertices.stride);
					}
					ShaderBinder.unbindSkin(pipeline, shader);
				}
				gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
			}
		}
		ShaderBinder.unbindVertexArrays(pipeline, shader, null);
		if(morphBuffers != null)
		{
			ShaderBinder.unbindMorphTargets(pipeline, shader, morphBuffers);
		}
	}

	/**
	 * Copies every triangle's three indices into the index buffer, through a 1024-entry array for
	 * 16-bit indices or in one bulk call for 32-bit ones, then rewinds the view for upload.
	 */
	private final void fillIndices(final Faces faces, final IndexBuffer ib)
	{
		if(ib.indexType == GL_UNSIGNED_SHORT)
		{
			final ShortBuffer faceIndices = ib.shortViewPrimary;
			final Faces faceSource = faces;
			final ModelRenderer self = this;
			final short[] triangleIndices = new short[1024];
			final int bufferSize = triangleIndices.length;
			int v = 0;
			int ptr = 0;

			int numFaces;
			numFaces = faceSource.getNumFaces();
			for(int i = 0; i < numFaces; i++)
			{ // copy triangle indices
				faceSource.get(i, self.faceIndices);

				for(int j = 0; j < 3; j++)
				{
					int triangleIndex = self.faceIndices[j];
					// The cast keeps the low 16 bits, which GL reads as unsigned, so indices up to
					// 65535 come through unchanged.
					triangleIndices[ptr++] = (short) triangleIndex;
					v++;

					// When the local array is full it is flushed and refilled from the start; v
					// and ptr advance together.
					if(v == bufferSize)
					{
						faceIndices.put(triangleIndices, 0, bufferSize);
						v = 0;
						ptr = 0;
					}
				}
			}

			if(v != 0) faceIndices.put(triangleIndices, 0, v);
			faceIndices.rewind();
		}
		else
		{
			final IntBuffer faceIndices = ib.intViewPrimary;
			faces.get(faceIndices);
			faceIndices.rewind();
		}
	}

	/**
	 * Copies one key into the buffer using the same chunked planar scheme as interpolateVertices.
	 * With bindPose, positions and normals come from the bind-pose arrays, while UVs and tangents
	 * always come from the data's own arrays.
	 */
	private final void fillVertices(final FloatVertexBuffer buf, final VertexData data1, final RendererPipeline pipe, boolean bindPose)
	{
		final Vec3Array pos, nrm;
		if(bindPose)
		{
			pos = data1.getBindPosePos();
			nrm = data1.getBindPoseNrm();
		}
		else
		{
			pos = data1.positions;
			nrm = data1.normals;
		}

		// Recording whether the bind pose was written lets getVertexBuffer stop forcing uploads of
		// skinned data.
		buf.dirty = bindPose;
		final boolean uvCoords = buf.cachedSecond != -1, normales = buf.cachedThird != -1, tangents = buf.cachedFourth != -1;
		final boolean texCoords = pipe.useTexCoords && (pipe.uTile != 1 || pipe.vTile != 1 || pipe.uOffset != 0 || pipe.vOffset != 0);

		int maxVerts = scratch.length / buf.offset;
		float[] buffer = scratch;
		int ptr = 0;
		int pPtr = ptr, uvPtr = pPtr + (maxVerts * 3), nPtr = uvPtr + (maxVerts * (uvCoords ? 2 : 0)), tPtr = nPtr + (maxVerts * (normales ? 3 : 0));
		int pBuffer = pPtr;
		int uvBuffer = uvPtr;
		int nBuffer = nPtr;
		int tBuffer = tPtr;

		int v = 0, v2 = 0;
		int vcount = pos.length;
		for(int i = 0; i < vcount; i++)
		{
			Vec3 vec = pos.get(i, tmpPosA);
			buffer[pPtr++] = vec.getX();
			buffer[pPtr++] = vec.getY();
			buffer[pPtr++] = vec.getZ();

			if(uvCoords)
			{
				Vec2 vec2 = data1.texCoords.get(i, tmpUvA);
				if(texCoords)
				{
					buffer[uvPtr++] = (vec2.getX() * pipe.uTile) + pipe.uOffset;
					buffer[uvPtr++] = (vec2.getY() * pipe.vTile) + pipe.vOffset;
				}
				else
				{
					buffer[uvPtr++] = (vec2.getX());
					buffer[uvPtr++] = (vec2.getY());
				}
			}

			if(normales)
			{
				vec = nrm.get(i, tmpNormalA);
				buffer[nPtr++] = vec.getX();
				buffer[nPtr++] = vec.getY();
				buffer[nPtr++] = vec.getZ();
			}

			if(tangents)
			{
				vec = data1.tangents.get(i, tmpTangentA);
				buffer[tPtr++] = vec.getX();
				buffer[tPtr++] = vec.getY();
				buffer[tPtr++] = vec.getZ();
			}

			if(++v == maxVerts)
			{
				FloatBuffer fb = buf.floatRangeFrom(buf.cachedFirst + v2 * 3);
				fb.put(buffer, pBuffer, v * 3);
				if(uvCoords)
				{
					fb = buf.floatRangeFrom(buf.cachedSecond + (v2 << 1));
					fb.put(buffer, uvBuffer, v << 1);
				}
				if(normales)
				{
					fb = buf.floatRangeFrom(buf.cachedThird + v2 * 3);
					fb.put(buffer, nBuffer, v * 3);
				}
				if(tangents)
				{
					fb = buf.floatRangeFrom(buf.cachedFourth + v2 * 3);
					fb.put(buffer, tBuffer, v * 3);
				}

				v2 += v;
				v = 0;
				pPtr = pBuffer;
				uvPtr = uvBuffer;
				nPtr = nBuffer;
				tPtr = tBuffer;
			}
		}

		if(v != 0)
		{ // insert remainders
			FloatBuffer fb = buf.floatRangeFrom(buf.cachedFirst + v2 * 3);
			fb.put(buffer, pBuffer, v * 3);
			if(uvCoords)
			{
				fb = buf.floatRangeFrom(buf.cachedSecond + (v2 << 1));
				fb.put(buffer, uvBuffer, v << 1);
			}
			if(normales)
			{
				fb = buf.floatRangeFrom(buf.cachedThird + v2 * 3);
				fb.put(buffer, nBuffer, v * 3);
			}
			if(tangents)
			{
				fb = buf.floatRangeFrom(buf.cachedFourth + v2 * 3);
				fb.put(buffer, tBuffer, v * 3);
			}
		}
	}

	/**
	 * The bitangent is the cross product of the normal and a copy of the tangent, scaled by the
	 * face data's tangentOrientation. Tangent, bitangent and normal are then made absolute by
	 * adding the base position, which overwrites the temporaries. Four vertices (white base; red,
	 * green and blue ends) and three base-to-end lines are added from the given base index.
	 */
	private final void addTangentGizmo(final Batch b, final int index, final float orientation)
	{
		tmpBitangent.set(tmpTangentA);
		tmpBitangent.cross(tmpNormalA, tmpBitangent).multiply(orientation);
		tmpTangentA.add(tmpBasePos);
		tmpBitangent.add(tmpBasePos);
		tmpNormalA.add(tmpBasePos);
		b.putVertex(Batch.pos(tmpBasePos), null, null, Batch.c(Color4.white));
		b.putVertex(Batch.pos(tmpTangentA), null, null, Batch.c(Color4.red));
		b.putVertex(Batch.pos(tmpBitangent), null, null, Batch.c(Color4.green));
		b.putVertex(Batch.pos(tmpNormalA), null, null, Batch.c(Color4.blue));

		b.putIndex(index);
		b.putIndex(index + 1);
		b.putIndex(index);
		b.putIndex(index + 2);
		b.putIndex(index);
		b.putIndex(index + 3);
	}

	/**
	 * Adds a blue line from the base position to base plus normal, at the normal's own length;
	 * tmpNormalA is overwritten with the end point.
	 */
	private final void addNormalGizmo(final Batch b)
	{
		b.putVertex(Batch.pos(tmpBasePos), null, null, Batch.c(Color4.blue));
		b.putVertex(Batch.pos(tmpNormalA.add(tmpBasePos)), null, null, Batch.c(Color4.blue));
	}
}

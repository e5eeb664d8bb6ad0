/*
 * Draws a model tree with OpenGL in a fixed sequence of steps picked by RenderOptions: world axes,
 * skeleton, mesh passes with outlines, bounding volumes, tangent frames and a user bounding
 * volume. Callers run start, then render, then end: start binds the context and VAO, and end
 * resets GL state and drops them. In between, the public fields are per-render state that
 * ModelRenderer, MaterialRenderer and ShaderBinder read and write while walking the model. Data
 * passed to recycle is freed at the next start on its own context.
 */
package daldador.renderer;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

import daldador.engine.BonzaiEngine;
import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.IRendererData;
import daldador.model.Model;
import daldador.model.material.Material;
import daldador.opengl.GLc;
import daldador.opengl.IGL;
import daldador.opengl.IGLApi;
import daldador.shader.glsl.GlslShader;
import daldador.util.MatrixStack;
import daldador.visibility.BoundingBox;
import daldador.visibility.IBoundable;

import app.render.GLRendererData;
import app.render.GlStateCache;
import app.render.MaterialRenderer;
import app.render.ModelRenderer;
import app.render.PickingRenderer;
import app.render.ShaderBinder;

public final class RendererPipeline
{
	protected static final int PASS_ALL = 0;
	protected static final int PASS_OPAQUE = 1;
	protected static final int PASS_TRANSLUCENT = 2;
	
	private final RenderOptions defaultOptions;
	
	/**
	 * Static and shared by every pipeline. alpha overrides opacity in the transparent and
	 * bounding-volume blending modes, and the two offsets go to glPolygonOffset when outlines are
	 * drawn.
	 */
	public static float alpha = 0.2f;
	public static float alphaTestThreshold = 0.5f;
	public static float polygonOffsetScale = -0.5f;
	public static float polygonOffsetUnits = -1.0f;

	public final RendererProfile profile;
 	public final GlStateCache state;
	protected final Batch batch;
	private final ModelRenderer plainRenderer;
	public final MaterialRenderer materialRenderer;
	private final ShaderBinder glslShaderRenderer;
	public ShaderBinder shaderRenderer;
	private final PickingRenderer pickingRenderer;
	private final ModelRenderer boundingVolumeRenderer;
	private final ModelRenderer tbnRenderer;
	
	protected IGLApi glApi;
	public IGL gl;
	public int vao;
	public ModelRenderer renderer;
	public RenderOptions renderOptions;
	protected Model rootModel;
	public Model curModel;
	public Material material;
	public GlslShader shaderIn;
	public GlslShader shaderOut;
	public int pass;
	public boolean useMaterial;
	public float overrideAlpha;
	public boolean hasTexCoords;
	public boolean allowShader;
	public int tbnOrientation;
	public boolean autoNormalize;
	public Material glMaterial;
	public float glMaterialAlpha;
	public boolean useNormals;
	public boolean useTexCoords;
	public float uTile;
	public float vTile;
	public float uOffset;
	public float vOffset;

	/**
	 * Nothing in this class increments these counters. They are reset in render; countTransluscent
	 * decides whether a translucent pass runs, and countBBox sets bBoxRendered in beginPass.
	 */
	public int countModels;
	public int countTransluscent;
	public int countBBox;
	public boolean bBoxRendered;
	
	private final CopyOnWriteArrayList<GLRendererData> recycledData;
	
	private final Vec3 size;
	private final Mat4x4 transformMatrix;
	private final Transform transform;

	public RendererPipeline()
	{
		super();
		this.recycledData = new CopyOnWriteArrayList<GLRendererData>();
		this.size = new Vec3();
		this.transformMatrix = new Mat4x4();
		this.transform = new Transform();
		
		this.profile = new RendererProfile();
		this.state = new GlStateCache(this);
		this.batch = new Batch(true);
		this.batch.alloc(false, false, false, 1024*64, 1024*8, 0);
		
		this.defaultOptions = new RenderOptions();
		this.plainRenderer = new ModelRenderer(false, false);
		this.renderer = new ModelRenderer(false, false);
		this.materialRenderer = new MaterialRenderer();
		this.glslShaderRenderer = new ShaderBinder();
		this.pickingRenderer = new PickingRenderer();
		this.boundingVolumeRenderer = new ModelRenderer(true, false);
		this.tbnRenderer = new ModelRenderer(false, true);
	}
	
	public final void recycle(IRendererData rendererData)
	{
		if (rendererData instanceof GLRendererData)
		{
			this.recycledData.add((GLRendererData)rendererData);
		}
	}
	
	public static final RendererProfile render(IGLApi glApi, Model model, RenderOptions options)
	{
		// Runs start, render and end on the engine's shared pipeline and returns its profile.
		RendererPipeline p = BonzaiEngine.get().getRendererPipeline();
		p.start(glApi);
		p.render(model, options);
		return p.end();
	}
	
	public final void start(IGLApi glApi)
	{
		this.glApi = glApi;
		this.gl = glApi.getGL();
		this.vao = getContextVao(this.gl);
		IGL context = this.gl;
		
		GLRendererData rd;
		// The index advances only when nothing is removed, because a removal shifts the next entry
		// into slot i. Entries from other contexts stay queued until a start on their own context.
		for (int i = 0; i < this.recycledData.size(); )
		{
			if ((rd = this.recycledData.get(i)).glContext == context)
			{
				rd.releaseGL(context);
				this.recycledData.remove(i);
			}
			else i++;
		}

		this.profile.reset();
		this.state.init(this.gl);
	}

	public final void render(Model model, RenderOptions options)
	{
		// Calling render before start or after end fails fast because there is no context. A model
		// that is not rendered, or a context with neither a VAO nor vertex-array support, draws
		// nothing.
		if (this.gl == null) throw new IllegalStateException();
		if (!model.isRendered()) return;
		if (this.vao == 0 && !this.state.vertexArrays) return;
		
		this.clearState();

		this.pass = PASS_ALL;
		this.useMaterial = true;
		this.overrideAlpha = 1.0f;
		this.hasTexCoords = false;
		this.tbnOrientation = 0;
		this.allowShader = false;
		this.autoNormalize = false;
		this.glMaterial = null;
		this.glMaterialAlpha = 0.0f;
		this.useNormals = false;
		this.useTexCoords = false;
		this.uTile = 1.0f;
		this.vTile = 1.0f;
		this.uOffset = 0.0f;
		this.vOffset = 0.0f;

		this.countModels = 0;
		this.countTransluscent = 0;
		this.countBBox = 0;
		this.bBoxRendered = false;

		this.renderOptions = (options != null? options: this.defaultOptions);
		this.rootModel = model;
		
		// Picking swaps the renderer for every later mesh pass and hands it the picker and the
		// per-model flag; clearState drops the picker again.
		this.renderer = this.plainRenderer;
		if (this.renderOptions.isPicking())
		{
			this.pickingRenderer.picker = this.renderOptions.getPickingPicker();
			this.pickingRenderer.pickPerModel = this.renderOptions.isPickingRootModelOnly();
			this.renderer = this.pickingRenderer;
		}

		RenderOptions opts = this.renderOptions;
		Model root = this.rootModel;
		
		/* Axis system */
		if (opts.isDrawWorldAxis())
		{
			BoundingBox bb = (BoundingBox)root.getBoundingVolume(209);
			if (bb != null)
			{
				bb.getSize(this.size);
				// The axes span the largest box dimension. For a 10 x 4 x 2 box, m is 10 and the
				// second argument is 0.4. The draw is then counted as one batch of 6 indices and 6
				// vertices.
				float m = MathFunc.max(MathFunc.max(this.size.getX(), this.size.getY()), this.size.getZ());
				this.state.disableLighting();
				this.state.disableBlend();
				Shapes.drawAxisSystem(this.gl, m, m/25.0f);
				this.profile.newBatch(6, 6);
				this.state.resetColor();
			}
		}

		/* Bones */
		int flags;
		int mode = opts.getRenderMode();
		if ((flags = (mode & (RenderOptions.Bone|RenderOptions.Joints|RenderOptions.JointsOrient))) != 0)
		{
			this.renderer.renderSkeleton(this, root, flags);
		}
		
		/* Mesh & Outline */
		if ((mode & (RenderOptions.Solid|RenderOptions.Wired|RenderOptions.Point)) != 0)
		{
			// When several bits are set, Solid wins over Wired and Wired wins over Point, since
			// only one polygon mode is set.
			if ((mode & RenderOptions.Solid) != 0)
			{
				this.state.setPolygonMode(6914);
			}
			else if ((mode & RenderOptions.Wired) != 0)
			{
				this.state.setPolygonMode(6913);
			}
			else
			{
				this.state.setPolygonMode(6912);
			}
			this.beginPass(PASS_OPAQUE);
			this.renderer.renderModel(this, root);
			// The translucent pass runs only when models were counted as translucent during the
			// opaque pass. enableBlending(-1) leaves overrideAlpha at 1.
			if (this.countTransluscent > 0)
			{
				this.beginPass(PASS_TRANSLUCENT);
				this.enableBlending(-1.0f);
				this.renderer.renderModel(this, root);
				this.disableBlending();
			}
			// Both bits are required: for SolidOutlined (0x11) the test passes, and for plain
			// Solid (0x1) it fails.
			if ((mode & (RenderOptions.Solid|RenderOptions.Outlining)) == (RenderOptions.Solid|RenderOptions.Outlining))
			{
				this.renderOutlines();
			}
		}
		else if ((mode & RenderOptions.Transparent) != 0)
		{
			// This branch is reached only with no Solid, Wired or Point bit set. It draws the
			// whole model in one pass at the static alpha, and outlines are drawn before blending
			// is turned off.
			this.beginPass(PASS_ALL);
			this.state.setPolygonMode(6914);
			this.enableBlending(alpha);
			this.renderer.renderModel(this, root);
			if ((mode & RenderOptions.Outlining) != 0)
			{
				this.renderOutlines();
			}
			this.disableBlending();
		}

		/* Bounding Volume */
		if ((mode & RenderOptions.BVSolid) != 0)
		{
			// This block and the two after it are independent, so several bounding-volume styles
			// can draw in one call, in the order solid, transparent, wired.
			this.beginPass(PASS_ALL);
			this.state.setPolygonMode(6914);
			this.state.resetFixedState();
			this.boundingVolumeRenderer.renderModel(this, root);
		}
		if ((mode & RenderOptions.BVTransparent) != 0)
		{
			this.beginPass(PASS_ALL);
			this.state.setPolygonMode(6914);
			this.state.resetFixedState();
			this.enableBlending(alpha);
			this.boundingVolumeRenderer.renderModel(this, root);
			this.disableBlending();
		}
		if ((mode & RenderOptions.BVWired) != 0)
		{
			this.beginPass(PASS_ALL);
			this.state.setPolygonMode(6913);
			this.state.resetFixedState();
			this.boundingVolumeRenderer.renderModel(this, root);
		}
		
		if ((mode & RenderOptions.TBN) != 0)
		{
			this.beginPass(PASS_ALL);
			this.state.resetFixedState();
			this.tbnRenderer.renderModel(this, root);
		}
		
		/* User bounding volume */
		if (opts.isDrawBoundingVolume())
		{
			MatrixStack mv = this.gl.getGLc().getModelview();
			model.getTransform(this.transform);
			// The transform is pushed only when it is not identity, and popped under the same
			// condition, so the modelview stack stays balanced.
			boolean transform = !this.transform.isIdentity();
			if (transform)
			{
				mv.push();
				mv.multiply(this.transform.getMatrix(this.transformMatrix));
			}
			ModelRenderer.renderBoundingVolume(this, (IBoundable)model);
			if (transform) mv.pop();
		}
	}
	
	public static final void release(IGLApi glApi, Model rootModel)
	{
		GLRendererData.deleteModelBuffers(glApi, rootModel);
	}
	
	public static final void onContextLost(Model rootModel)
	{
		GLRendererData.clearModelData(rootModel);
	}
	
	public final RendererProfile end()
	{
		this.state.reset();
		this.clearState();
		this.vao = 0;
		this.gl = null;
		this.glApi = null;
		
		return this.profile;
	}

	private final void clearState()
	{
		this.shaderRenderer = null;
		this.shaderOut = null;
		this.shaderIn = null;
		this.renderOptions = null;
		this.rootModel = null;
		this.curModel = null;
		this.material = null;
		this.glMaterial = null;
		this.useMaterial = true;
		this.pickingRenderer.picker = null;
	}
	
	protected final GlStateCache getState()
	{
		return this.state;
	}
	
	public final Batch getBatch()
	{
		return this.batch;
	}

	public final RendererProfile getProfile()
	{
		return this.profile;
	}
	
	/**
	 * Each pass restarts the model count and the material and alpha settings. Once any bounding
	 * box has been counted, bBoxRendered stays true for the rest of the render.
	 */
	private final void beginPass(int pass)
	{
		this.pass = pass;
		this.countModels = 0;
		this.useMaterial = true;
		this.overrideAlpha = 1.0f;
		if (this.countBBox > 0) this.bBoxRendered = true;
	}

	public final void bindShader()
	{
		if (this.shaderIn != null)
		{
			if (this.shaderIn instanceof GlslShader)
			{
				this.shaderRenderer = this.glslShaderRenderer;
			}
			else
			{
				this.shaderRenderer = null;
			}
		}
		else this.shaderRenderer = null;
		if (this.shaderRenderer != null) this.shaderRenderer.applyPipeline(this);
	}
	
	public final void unbindShader()
	{
		if (this.shaderOut != null) ShaderBinder.unbind(this);
	}
	
	private final void renderOutlines()
	{
		Model root = this.rootModel;
		
		this.beginPass(PASS_ALL);
		// Redraws the whole root as lines with materials off. With the default negative offsets,
		// line depths move toward the viewer, so the lines pass the depth test over the filled
		// surface drawn before.
		this.state.applyOverrideAlpha();
		this.useMaterial = false;
		this.state.setPolygonMode(6913);
		// 10754: polygon offset for lines
		this.gl.glEnable(IGL.GL_POLYGON_OFFSET_LINE);
		this.gl.glPolygonOffset(polygonOffsetScale, polygonOffsetUnits);
		this.renderer.renderModel(this, root);
		this.gl.glDisable(IGL.GL_POLYGON_OFFSET_LINE);
	}

	protected final void enableBlending(float alpha)
	{
		// Paired with MaterialRenderer.restoreState in disableBlending. A negative alpha means no
		// override, so overrideAlpha stays at 1.
		MaterialRenderer.disableDepthWrite(this);
		
		if (alpha >= 0.0f) this.overrideAlpha = alpha;
		else this.overrideAlpha = 1.0f;
	}
	
	protected final void disableBlending()
	{
		MaterialRenderer.restoreState(this);
		
		this.overrideAlpha = 1.0f;
	}
	

	public static final ByteBuffer duplicate(ByteBuffer buffer)
	{
		// ByteBuffer duplicate and slice return big-endian views, so the source byte order is
		// copied onto the result.
		ByteBuffer copy = buffer.duplicate();
		copy.order(buffer.order());
		return copy;
	}
	
	protected static final ByteBuffer slice(ByteBuffer buffer, int offset, int length)
	{
		// Takes a window relative to the current position without moving it. With position 4,
		// offset 2 and length 8, the slice covers bytes 6 to 13, and the source then gets back
		// position 4 and its old limit.
		int oldPosition = buffer.position();
		int oldLimit = buffer.limit();
		buffer.limit(oldPosition + offset + length);
		buffer.position(oldPosition + offset);
		ByteBuffer copy = buffer.slice();
		copy.order(buffer.order());
		buffer.position(oldPosition);
		buffer.limit(oldLimit);
		return copy;
	}
	
	
	protected static final int getContextVao(IGL gl)
	{
		GLc context = gl.getGLc();
		// The VAO is cached on the context under key 0, so each context generates one at most once
		// after succeeding. A generated 0 is not cached and is returned, which render treats as
		// having no VAO.
		Integer i = (Integer)context.getObjectByType(0);
		if (i == null)
		{
			int vao = gl.glGenVertexArray();
			if (vao != 0)
			{
				i = vao;
				context.setObjectByType(0, i);
			}
		}
		return i != null? i: 0;
	}
	
}

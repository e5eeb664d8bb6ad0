package app.render;

import daldador.model.GeometryData;
import daldador.model.IRendererData;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.VertexData;
import daldador.opengl.IGL;
import daldador.opengl.IGLApi;

/**
 * Holds the GL objects of one geometry or vertex data. They belong to the context they were
 * created in.
 */
public final class GLRendererData extends IRendererData
{
	public final Object glContext; // The binded GLContext object

	/* ******** Buffers ******** */
	protected FloatVertexBuffer vertexBuffer = null;
	protected IndexBuffer morphFrames = null;
	protected VertexBatch morphTargets = null;
	protected MatrixBuffer skinData = null;

	/* ======================================================================== */
	/* ====   NEW   =========================================================== */
	/* ======================================================================== */
	public GLRendererData(IGL gl) {
		glContext = gl;
	}

	/* ======================================================================== */
	/* ====   RELEASE   ======================================================= */
	/* ======================================================================== */
	/**
	 * Deletes any VBO from GPU memory and resets this {@link IRendererData} for later use.<br>
	 * You must ensure the GLContext of deletion is the same as the one used when creation.
	 */
	public final void releaseGL(final IGL gl) {
		// Release vertex buffer
		if(vertexBuffer != null) {
			// componentCount is passed as the buffer name to delete, and 0 means there is nothing
			// to delete.
			if(vertexBuffer.componentCount != 0)
				gl.glDeleteBuffer(vertexBuffer.componentCount);
			vertexBuffer.componentCount = 0;
			vertexBuffer.usage = IGL.GL_STATIC_DRAW;
			vertexBuffer.setBuffer(null);
		}
		vertexBuffer = null;

		// Morph frames, morph targets
		if(morphFrames != null)
			morphFrames.dispose(gl);
		morphFrames = null;
		if(morphTargets != null)
			morphTargets.dispose(gl);
		morphTargets = null;

		// Skin
		if(skinData != null)
			skinData.reset();
		skinData = null;

		// Both update stamps return to -1, the same value clearReferences sets.
		lastVtxUpdate = -1L;
		lastAnimUpdate = -1L;
	}

	/** Releases all references to OpenGL objects */
	private void clearReferences() {
		vertexBuffer = null;
		morphFrames = null;
		morphTargets = null;
		skinData = null;
		lastVtxUpdate = -1L;
		lastAnimUpdate = -1L;
	}

	/**
	 * Deletes all buffers from the given model hierarchy.<br>
	 *
	 * @param model the Model hierarchy to release
	 */
	public static final void deleteModelBuffers(final IGLApi gl, Model model) {
		if(model == null)
			return;

		for(Mesh mesh: model.meshes)
			deleteMeshBuffers(gl, mesh);

		for(Model child: model.childs)
			deleteModelBuffers(gl, child);
	}

	/**
	 * Deletes all openGL buffers from the given mesh hierarchy.
	 *
	 * @param mesh the mesh hierarchy to release
	 */
	private final static void deleteMeshBuffers(final IGLApi gl, Mesh mesh) {
		for(GeometryData geometry: mesh.geometries) {
			IGL g = gl.getGL();
			if(geometry.rendererData != null)
				((GLRendererData)geometry.rendererData).releaseGL(g);
			if(geometry.getFaceData().rendererData != null)
				((GLRendererData)geometry.getFaceData().rendererData).releaseGL(g);
			// Both the vertex data and the CPU vertex data are released, each including its morph
			// data.
			deleteVertexBuffers(g, geometry.getVertices());
			deleteVertexBuffers(g, geometry.getCpuVertices());
		}

		for(Mesh child: mesh.childs)
			deleteMeshBuffers(gl, child);
	}

	/**
	 * Recurses because morph frames and targets are vertex data that can hold their own renderer
	 * data and morph data.
	 */
	private final static void deleteVertexBuffers(IGL gl, VertexData vertices) {
		if(vertices.rendererData != null)
			((GLRendererData)vertices.rendererData).releaseGL(gl);

		// Morph frames buffers
		if(vertices.morph != null) {
			for(VertexData frame: vertices.morph.getFrameVertexDatas())
				deleteVertexBuffers(gl, frame);
		}

		// Morph targets buffers
		if(vertices.morphTargets != null) {
			for(VertexData target: vertices.morphTargets.getTargetVertexDatas())
				deleteVertexBuffers(gl, target);
		}
	}

	/**
	 * Removes all OpenGL references, but does not modify OpenGL buffers.<br>
	 * You should use this method if the current context is not the same as the one used when creation.
	 */
	public final static void clearModelData(Model model) {
		if(model == null)
			return;

		for(Mesh mesh: model.meshes)
			clearMeshData(mesh);

		for(Model child: model.childs)
			clearModelData(child);
	}

	private final static void clearMeshData(Mesh mesh) {
		for(GeometryData geometry: mesh.geometries) {
			if(geometry.rendererData != null)
				((GLRendererData)geometry.rendererData).clearReferences();
			if(geometry.getFaceData().rendererData != null)
				((GLRendererData)geometry.getFaceData().rendererData).clearReferences();
			// As in deletion, morph frames and targets are visited even when the top-level vertex
			// data has no renderer data.
			clearVertexData(geometry.getVertices());
			clearVertexData(geometry.getCpuVertices());
		}

		for(Mesh child: mesh.childs)
			clearMeshData(child);
	}

	private final static void clearVertexData(VertexData vertices) {
		if(vertices.rendererData != null)
			((GLRendererData)vertices.rendererData).clearReferences();

		// Morph frames buffers
		if(vertices.morph != null) {
			for(VertexData frame: vertices.morph.getFrameVertexDatas())
				clearVertexData(frame);
		}

		// Morph targets buffers
		if(vertices.morphTargets != null) {
			for(VertexData target: vertices.morphTargets.getTargetVertexDatas())
				clearVertexData(target);
		}
	}
}

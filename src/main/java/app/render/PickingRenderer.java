/*
 * Draws models for object picking: no materials, and flat colors taken from the picker instead of
 * shading. `renderModel` forces pass 0, turns materials off and resets the fixed state, then hands
 * the model to the base renderer. Models, meshes and geometries that are not rendered are skipped.
 * Geometries whose material is fully transparent are also skipped.
 */
package app.render;

import daldador.model.GeometryData;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.renderer.RendererPipeline;
import daldador.scene.picking.Picker;
import daldador.util.FastVector;

/**
 * Renders models without materials, coloring them with the picker's color ids.
 */
public final class PickingRenderer extends ModelRenderer
{
	/** Object picker */
	public Picker picker;
	/**
	 * When true, one color id covers the whole model, set in `renderModel`; when false, each
	 * geometry gets its own id in `renderGeometries`.
	 */
	public boolean pickPerModel = true;

	public PickingRenderer() {
		super(false, false);
		picker = null;
	}

	// -------------------------------------------------------------------------
	// Model rendering
	// -------------------------------------------------------------------------

	@Override
	public final void renderModel(final RendererPipeline pipeline, final Model model) 
	{
		if(!model.isRendered())
			return;

		// With `useMaterial` false, `MaterialRenderer.shouldRenderPass` accepts pass 0, and
		// `applyMaterial` and `endMaterial` return at once, so the picking color is not replaced
		// by a material.
		pipeline.pass = 0;
		pipeline.bBoxRendered = true;
		pipeline.useMaterial = false;
		pipeline.state.resetFixedState();

		// Picking only at model layer
		if(picker != null && pickPerModel && pipeline.countModels == 0) {
			// The color is set before `super.renderModel` so it applies to everything the base
			// renderer then draws for this model.
			pipeline.state.setColor(picker.getColorId(model));
		}

		super.renderModel(pipeline, model);
	}

	@Override
	public final void renderMesh(final RendererPipeline pipeline, final Mesh mesh) 
	{
		if(!mesh.isRendered())
			return;

		super.renderMesh(pipeline, mesh);
	}

	@Override
	public final void renderGeometries(final RendererPipeline pipeline, final FastVector<GeometryData> geometries) 
	{
		for(int i = 0; i < geometries.size(); ++i) {
			GeometryData geometry = geometries.get(i);

			if(!geometry.isRendered())
				continue;

			// Rendering geometry if material is visible
			if(MaterialRenderer.isMaterialVisible(pipeline, geometry.getMaterialID())) {
				// Picking per geometry
				if(picker != null && !pickPerModel) {
					pipeline.state.setColor(picker.getColorId(geometry));
				}
				renderGeometry(pipeline, geometry);
			}
		}
	}
}

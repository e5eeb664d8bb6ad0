package app.render;

import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.opengl.GLc;
import daldador.opengl.IGL;
import daldador.renderer.RendererPipeline;
import daldador.shader.glsl.ShaderInput;
import daldador.texture.TextureID;

public final class MaterialRenderer
{
	/**
	 * Returns true if the current pass is rendered for the current material.
	 *
	 * @param pipeline the renderer pipeline
	 */
	public static boolean shouldRenderPass(final RendererPipeline pipeline) {
		if(!pipeline.useMaterial) {
			// Render only in pass 0 and in pass 1
			if(pipeline.pass == 0 || pipeline.pass == 1)
				return true;
			return false;
		} else {
			boolean usesOpacityMap = pipeline.shaderIn != null && pipeline.shaderIn.isActive(ShaderInput.OpacityMap);
			daldador.model.material.Material material = pipeline.material;

			// An override alpha is active only below 1.
			boolean override = pipeline.overrideAlpha < 1.0f;
			boolean transluscent = ((material != null) && material.hasAlpha()) | override;
			boolean colorBlend = (material != null) && (material.getMapAlphaMode(usesOpacityMap) == TextureID.AlphaChannelMode.AlphaBlend);
			// For example, a transparency of 0.25 gives an alpha of 0.75. Geometry with alpha 0 is
			// never drawn in any pass.
			float alpha = override ? pipeline.overrideAlpha : (material != null ? (1.0f - material.getTransparency()) : 1.0f);

			if(pipeline.pass == 1 && (transluscent || colorBlend)) {
				pipeline.countTransluscent++;
				return false;
			} else if(pipeline.pass == 2 && !(transluscent || colorBlend)) {
				return false;
			} else if(alpha > 0.0f) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if given material id could be visible. Hidden materials are entirely transparent.
	 *
	 * @param pipeline the renderer pipeline
	 * @param materialID the material id
	 * @return true if given material id could be visible
	 */
	public static boolean isMaterialVisible(final RendererPipeline pipeline, final int materialID)
	{
		// A negative id means no material, which is treated as visible.
		daldador.model.material.Material material = (materialID < 0) ? null : pipeline.curModel.materials.get(materialID);

		if(material != null && material.getTransparency() >= 1.0f) {
			// Hidden material
			return false;
		}
		return true;
	}

	/**
	 * Apply the pipeline's current material and associated textures.
	 *
	 * @param pipeline the renderer pipeline
	 */
	public static void applyMaterial(final RendererPipeline pipeline)
	{
		if(!pipeline.useMaterial)
			return;

		GlStateCache state = pipeline.state;
		GLc gl_c = pipeline.gl.getGLc();
		daldador.model.material.Material material = pipeline.material;

		pipeline.useNormals = state.lightingEnabled;

		//-----------------------------------------------------------------------------
		// Use override alpha
		//-----------------------------------------------------------------------------
		boolean override = pipeline.overrideAlpha < 1.0f;
		
		//-----------------------------------------------------------------------------
		// Retrieve alphaChannelMode
		//-----------------------------------------------------------------------------
		if(material != null) {
			boolean usesOpacityMap = pipeline.shaderIn != null && pipeline.shaderIn.isActive(ShaderInput.OpacityMap);
			boolean transluscent = (material.hasAlpha()) | override;
			TextureID.AlphaChannelMode alphaChannelMode = material.getMapAlphaMode(usesOpacityMap);
	
			//-----------------------------------------------------------------------------
			// User textures
			//-----------------------------------------------------------------------------
			if(pipeline.hasTexCoords && pipeline.shaderIn == null) { // textures are bound here only without shader input
				daldador.model.material.Map diffuseMap;
				if((diffuseMap = material.maps.get(daldador.model.material.Map.MapType.Diffuse)) != null && diffuseMap.getTextureID() != null) {
					pipeline.useTexCoords = true;
	
					// Bind light map
					daldador.model.material.Map lightMap;
					if((lightMap = material.maps.get(daldador.model.material.Map.MapType.Diffuse2)) != null && lightMap.getTextureID() != null) {
						state.bindTextureUnit(lightMap.getTextureID(), 1);
					}
	
					// Bind diffuse map
					state.bindTexture(diffuseMap.getTextureID());
					// A black diffuse color would darken the texture to black under GL_MODULATE,
					// so GL_REPLACE shows the texture color as is.
					state.setTexEnvMode(material.diffuse.isBlack() ? IGL.GL_REPLACE : IGL.GL_MODULATE);
	
					// Set texture tile
					pipeline.uTile = diffuseMap.uTile;
					pipeline.vTile = diffuseMap.vTile;
	
					// Set texture offset
					pipeline.uOffset = diffuseMap.uOffset;
					pipeline.vOffset = diffuseMap.vOffset;
				}
			}
	
			//-----------------------------------------------------------------------------
			// Transluscent material. We enter here if material is transluscent, or if color blend is used for texture
			//-----------------------------------------------------------------------------
			if((transluscent || alphaChannelMode == TextureID.AlphaChannelMode.AlphaBlend) && !state.blendEnabled) {
				if(pipeline.pass != 2)
					disableDepthWrite(pipeline);
				state.setAlpha(override ? pipeline.overrideAlpha : (1.0f - material.getTransparency()));
			}
	
			//-----------------------------------------------------------------------------
			// Enable alpha testing
			//-----------------------------------------------------------------------------
			state.setAlphaTest(!transluscent && alphaChannelMode == TextureID.AlphaChannelMode.AlphaTest);
	
			//-----------------------------------------------------------------------------
			// Apply material
			//-----------------------------------------------------------------------------
			if(pipeline.glMaterial != material || (override ? pipeline.overrideAlpha : material.diffuse.getA()) != pipeline.glMaterialAlpha) {
				pipeline.glMaterial = material;
				pipeline.glMaterialAlpha = override ? pipeline.overrideAlpha : material.diffuse.getA();
	
				gl_c.setMaterialDiffuse(material.diffuse.getR(), material.diffuse.getG(), material.diffuse.getB(), pipeline.glMaterialAlpha);
				gl_c.setMaterialAmbient(material.ambient.getR(), material.ambient.getG(), material.ambient.getB());
				gl_c.setMaterialSpecular(material.specular.getR(), material.specular.getG(), material.specular.getB());
				gl_c.setMaterialShininess(material.getShininess());
				gl_c.setMaterialEmission(material.emission.getR(), material.emission.getG(), material.emission.getB());
			}
		}
		else {
			// Clearing the cached material forces the next material to be sent in full.
			pipeline.glMaterial = null;
			state.disableTextureTarget();
			state.setAlphaTest(false);
			state.applyOverrideAlpha();
			state.setMaterial(override);
		}
	}

	/**
	 * End to apply a material (just unbind any texture from OpenGL).
	 *
	 * @param pipeline the renderer pipeline
	 */
	public static void endMaterial(final RendererPipeline pipeline)
	{
		if(!pipeline.useMaterial)
			return;

		pipeline.state.unbindTextures();
	}

	/**
	 * Enables blending and disables writing in the depth buffer.
	 */
	public static final void disableDepthWrite(final RendererPipeline pipeline)
	{
		GlStateCache state = pipeline.state;
		state.enableBlend();
		// The cached depthWrite flag avoids a redundant glDepthMask call.
		if(state.depthWrite) {
			state.depthWrite = false;
			state.gl.glDepthMask(false);
		}
	}

	/**
	 * End up any special State (color, depth and blend state)
	 */
	public static final void restoreState(final RendererPipeline pipeline)
	{
		GlStateCache state = pipeline.state;
		state.disableBlend();
		state.enableDepthWrite();
		state.resetColor();
	}

}

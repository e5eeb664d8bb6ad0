/*
 * Mirrors a subset of OpenGL state in fields so that most enable and disable calls reach the
 * driver only when the cached value differs. init must run first. It stores the IGL handle, probes
 * extension support into the capability flags, and pushes a known baseline to the context so that
 * the cache and the driver agree. Most legacy toggles are guarded by fixedPipeline: without that
 * pipeline they update the cache but skip the GL call. reset restores defaults through the same
 * guarded methods and then drops the IGL handle, so init must run again before further use.
 */
package app.render;

import daldador.engine.BonzaiEngine;
import daldador.model.material.Map;
import daldador.opengl.GLApiExt;
import daldador.opengl.GLc;
import daldador.opengl.IGL;
import daldador.renderer.RendererPipeline;
import daldador.texture.TextureID;

/**
 * Tracks OpenGL state so that redundant state changes are skipped.
 */
public final class GlStateCache {
  private final RendererPipeline pipeline;
  /**
   * Set by init and cleared by reset. Every method that issues GL calls dereferences it, so those
   * methods throw NullPointerException before init or after reset.
   */
  IGL gl;

  protected boolean lightingEnabled; // @todo combine into bit-field
  
  protected boolean blendEnabled;
  
  private boolean alphaTestEnabled;

  boolean depthWrite;

  protected boolean twoSidedLighting;

  boolean cullFaceEnabled;

  boolean cullBackFace;

  boolean depthTestEnabled;

  /**
   * For each texture unit, this holds the target last enabled there, or 0 when the unit is known
   * to be clear. There is one slot per Map.MapType, indexed by unit number.
   */
  private final int[] textureTargets;

  protected int polygonMode;  

  /**
   * Starts at -1 after init, so the first setTexEnvMode call with any other mode reaches the
   * driver.
   */
  private int texEnvMode;
  
  private boolean normalizeEnabled;
  
  /** AlphaToCoverage ability boolean. */
  private boolean alphaToCoverage;
  
  private boolean multiTexturing;

  protected boolean fixedPipeline;

  /**
   * ShaderBinder reads this flag. When a buffer has no positive component count, binding continues
   * with client-side arrays only if this is true.
   */
  public boolean vertexArrays;

  protected boolean vboMap;


  public GlStateCache(RendererPipeline confRendererPipeline) {
    pipeline = confRendererPipeline;
    textureTargets = new int[Map.MapType.size()];
  }

  public final void init(IGL gl) {
    this.gl = gl;

    lightingEnabled = false;
    blendEnabled = false;
    alphaTestEnabled = false;

    // Matches the glDepthMask(true) issued below, so enableDepthWrite stays a no-op until
    // something turns depth writing off.
    depthWrite = true;
    twoSidedLighting = false; // is default OpenGL state
    cullFaceEnabled = false;
    depthTestEnabled = true;
    for(int i = 0; i < textureTargets.length; i++) {
      textureTargets[i] = 0;
    }
    polygonMode = IGL.GL_FILL;
    texEnvMode = -1;
    normalizeEnabled = false;
    
    BonzaiEngine engine = BonzaiEngine.get();
    // Alpha-to-coverage is used only when the engine setting asks for it and the context supports
    // the extension.
    alphaToCoverage = engine.isUseAlphaToCoverage()
                      && gl.isSupported(GLApiExt.textureAlphaToCoverage);
    multiTexturing = gl.isSupported(GLApiExt.multiTexturing);
    fixedPipeline = gl.isSupported(GLApiExt.fixedPipeline);
    vertexArrays = gl.isSupported(GLApiExt.va);
    gl.isSupported(GLApiExt.vbo);
    vboMap = gl.isSupported(GLApiExt.vbo_map);

    if(fixedPipeline) {
      gl.glDisable(IGL.GL_LIGHTING);
      gl.glDisable(IGL.GL_ALPHA_TEST);
      gl.glDisable(IGL.GL_NORMALIZE);
    }
    gl.glDisable(IGL.GL_BLEND);
    if(alphaToCoverage) {
      gl.glDisable(IGL.GL_SAMPLE_ALPHA_TO_COVERAGE);
    }
    gl.glDepthMask(true);

    gl.glDisable(IGL.GL_CULL_FACE);

    // Marking unit 0 as GL_TEXTURE_2D makes unbindTextures send a real disable for that unit
    // instead of skipping a state it could not know.
    textureTargets[0] = IGL.GL_TEXTURE_2D;
    unbindTextures();
    gl.glPolygonMode(IGL.GL_FRONT_AND_BACK, polygonMode);

    gl.glCullFace(IGL.GL_BACK);
    cullBackFace = true;
    gl.glBlendFunc(IGL.GL_SRC_ALPHA, IGL.GL_ONE_MINUS_SRC_ALPHA);

    // disable two sided lighting by default
    twoSidedLighting = true;
    // twoSidedLighting was set true just above, so this guarded call actually sends
    // GL_LIGHT_MODEL_TWO_SIDE 0 on a fixed pipeline.
    disableTwoSidedLighting();
    // Installs the baseline material and sets pipeline.glMaterialAlpha to 1.
    setMaterial(false);
  }

  public final void reset() {
    setPolygonMode(IGL.GL_FILL);
    disableBlend();
    setAlphaTest(false);
    disableLighting();
    disableCullFace();
    enableDepthWrite();
    unbindTextures();
    resetColor();
    setMaterial(false);
    setTexEnvMode(IGL.GL_MODULATE);
    setNormalize(false);
    // The handle is cleared only after every restore above, because each of them needs it.
    gl = null;
  }

  /**
   * Unlike the toggles, this always issues the GL call, even when mode equals the cached value.
   */
  public final void setPolygonMode(int mode){
    polygonMode = mode;
    gl.glPolygonMode(IGL.GL_FRONT_AND_BACK, polygonMode);
  }


  /**
   * The cache is updated even without a fixed pipeline, so a later disable on such a context stays
   * a no-op.
   */
  protected final void enableLighting() {
    if (fixedPipeline && !lightingEnabled) {
      gl.glEnable(IGL.GL_LIGHTING);
    }
    lightingEnabled = true;
  }

  public final void disableLighting() {
    if(fixedPipeline && lightingEnabled) {
      gl.glDisable(IGL.GL_LIGHTING);
    }
    lightingEnabled = false;
  }

  protected final void enableTwoSidedLighting() {
    if(fixedPipeline && !twoSidedLighting) {
      gl.glcLightModel(IGL.GL_LIGHT_MODEL_TWO_SIDE, 1.0f);
    }
    twoSidedLighting = true;
  }

  protected final void disableTwoSidedLighting() {
    if(fixedPipeline && twoSidedLighting) {
      gl.glcLightModel(IGL.GL_LIGHT_MODEL_TWO_SIDE, 0.0f);
    }
    twoSidedLighting = false;
  }

  protected final void enableBlend() {
    if (!blendEnabled) {
      blendEnabled = true;
      gl.glEnable(IGL.GL_BLEND);
    }
  }

  public final void disableBlend() {
    if (blendEnabled) {
      blendEnabled = false;
      gl.glDisable(IGL.GL_BLEND);
    }
  }
  
  /**
   * Uses alpha-to-coverage when available, otherwise the fixed pipeline alpha test.
   */
  protected final void setAlphaTest(final boolean enabled) {
    // Alpha-to-coverage replaces the alpha test entirely. In that case alphaTestEnabled tracks the
    // coverage sample state instead of GL_ALPHA_TEST.
    if(alphaToCoverage) {
      if(alphaTestEnabled && !enabled) {
        alphaTestEnabled = false;
        gl.glDisable(IGL.GL_SAMPLE_ALPHA_TO_COVERAGE);

      }else if(!alphaTestEnabled && enabled) {
        alphaTestEnabled = true;
        gl.glEnable(IGL.GL_SAMPLE_ALPHA_TO_COVERAGE);
      }

    }else {
      if (fixedPipeline) {
        if (alphaTestEnabled && !enabled) {
          gl.glDisable(IGL.GL_ALPHA_TEST);
        }else  if (!alphaTestEnabled && enabled) {
          gl.glEnable(IGL.GL_ALPHA_TEST);
        }
      }
      // The cache follows the request even when no fixed pipeline exists to apply it.
      alphaTestEnabled = enabled;
    }
  }

  protected final void disableCullFace() {
    if(cullFaceEnabled) {
      cullFaceEnabled = false;
      gl.glDisable(IGL.GL_CULL_FACE);
    }
  }

  protected final void enableDepthWrite() {
    if(!depthWrite) {
      depthWrite = true;
      gl.glDepthMask(true);
    }
  }


  /**
   * @param argb packed color
   */
  protected final void setColor(int argb) {
    gl.getGLc().setColor(argb);
  }

  protected final void setAlpha(final float alpha){
    // The colour changes only when the pipeline uses material colouring. Otherwise the call does
    // nothing.
    if(pipeline.useMaterial) {
      gl.getGLc().setColor(1.0f, 1.0f, 1.0f, alpha);
    }
  }

  public final void resetColor() {
    if(pipeline.useMaterial) {
      gl.getGLc().setColor(1.0f, 1.0f, 1.0f, 1.0f);
    }
  }

  public final void applyOverrideAlpha() {
    // An override of exactly 1 means opaque, so plain white is restored. For example, 0.5 sets
    // white at half alpha instead. Both paths act only when pipeline.useMaterial is set.
    if(pipeline.overrideAlpha == 1f) {
      resetColor();
    }else {
      setAlpha(pipeline.overrideAlpha);
    }
  }

  /**
   * Sets diffuse grey 0.8, ambient 0.2, no specular or emission, and shininess 128. Diffuse alpha
   * is the pipeline's override alpha when requested and 1 otherwise, and that value is mirrored
   * into pipeline.glMaterialAlpha.
   */
  protected final void setMaterial(boolean useOverrideAlpha) {
    // @todo use a model material per default, access to apply global mat?!
    GLc glc = gl.getGLc();
    final float amb = 0.2f;
    final float dif = 0.8f;
    if(useOverrideAlpha) {
      glc.setMaterialDiffuse(dif, dif, dif, pipeline.overrideAlpha);
      pipeline.glMaterialAlpha = pipeline.overrideAlpha;
    }else {
      glc.setMaterialDiffuse(dif, dif, dif, 1f);
      pipeline.glMaterialAlpha = 1f;
    }
    glc.setMaterialAmbient(amb, amb, amb);
    glc.setMaterialSpecular(0f, 0f, 0f);
    glc.setMaterialEmission(0f, 0f, 0f);
    glc.setMaterialShininess(128.0f);
  }

  /**
   * Touches only unit 0 and does not change the active texture unit.
   */
  protected final void disableTextureTarget() {
    if (fixedPipeline && (textureTargets[0] != 0)) {
      gl.glDisable(textureTargets[0]);
    }
    textureTargets[0] = 0;
  }
  
  protected final void unbindTextures() {
    if (multiTexturing) {
      // Walks the units from highest down to 0, activating only those that hold a target. Every
      // slot is cleared, and the final glActiveTexture leaves unit 0 active for single-unit calls
      // such as bindTexture.
      for (int i = Map.MapType.size() - 1; i >= 0; i--) {
        if (textureTargets[i] != 0) {
          gl.glActiveTexture(IGL.GL_TEXTURE0 + i);
          if (fixedPipeline) {
            gl.glDisable(textureTargets[i]);
          }
        }
        textureTargets[i] = 0;
      }
      gl.glActiveTexture(IGL.GL_TEXTURE0);
    }else {
      disableTextureTarget();
    }
  }

  protected final void bindTexture(TextureID texId) {
    final int target = texId.target;
    // Binds on whichever unit is currently active, but always records the target in slot 0.
    if(fixedPipeline) {
      gl.glEnable(target);
    }
    gl.glBindTexture(target, texId.id);
    textureTargets[0] = target;
  }

  /**
   * @param texId texture to bind
   * @param index texture unit index
   */
  protected final void bindTextureUnit(TextureID texId, int index) {
    // Without multitexturing only index 0 binds, and other indices are ignored. With it, unit 0 is
    // made active again afterwards, so callers never see the active unit change.
    if (multiTexturing) {
      final int target = texId.target;
      gl.glActiveTexture(IGL.GL_TEXTURE0 + index);
      if (fixedPipeline) {
        gl.glEnable(target);
      }
      gl.glBindTexture(target, texId.id);
      gl.glActiveTexture(IGL.GL_TEXTURE0);
      textureTargets[index] = target;
    } else if (index == 0) {
      bindTexture(texId);
    }
  }

  protected final void setTexEnvMode(int mode) {
    if(fixedPipeline) {
      // The mode is sent only when it differs from the cached mode. The cache still follows the
      // request without a fixed pipeline.
      if (texEnvMode != mode) {
        gl.glTexEnv(IGL.GL_TEXTURE_ENV, IGL.GL_TEXTURE_ENV_MODE, mode);
      }
    }
    texEnvMode = mode;
  }

  protected final void setNormalize(boolean normalize) {
    if (fixedPipeline) {
      if (normalizeEnabled != normalize) {
        if (normalize) {
          gl.glEnable(IGL.GL_NORMALIZE);
        } else {
          gl.glDisable(IGL.GL_NORMALIZE);
        }
      }
    }
    normalizeEnabled = normalize;
  }

  /**
   * Clears lighting and the unit 0 texture target without touching other cached state.
   */
  public final void resetFixedState() {
    disableLighting();
    disableTextureTarget();
  }




}

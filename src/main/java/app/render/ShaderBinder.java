/*
 * Connects a GLSL shader to the render pipeline. applyPipeline binds the material's textures by
 * unit, fills predefined uniforms, binds the program and records which vertex streams the shader
 * reads. The static helpers then attach per-draw data to the shader's active attribute locations:
 * base and secondary streams, up to four morph targets, and skin indices and weights. Each bind is
 * paired with an unbind that disables the same locations. Every float stream goes through
 * bindAttribute, which reads either from the bound array buffer at a byte offset or from a
 * client-side range. Matrices, colours and lights reach the shader through bindGlobalUniforms,
 * using shared static scratch objects.
 */
package app.render;

import java.nio.FloatBuffer;

import daldador.light.Light;
import daldador.light.LightManager;
import daldador.math.Color4;
import daldador.math.Int;
import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.math.Vec3;
import daldador.math.Vec4;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.opengl.GLc;
import daldador.opengl.IGL;
import daldador.renderer.RendererPipeline;
import daldador.shader.IShader;
import daldador.shader.glsl.GlslShader;
import daldador.shader.glsl.LightMaterial;
import daldador.shader.glsl.ShaderAttribute;
import daldador.shader.glsl.ShaderUniform;
import daldador.texture.TextureID;
import daldador.util.IValueCopy;
import daldador.util.MatrixStack;

public final class ShaderBinder {
   /**
    * Holds every integer uniform value set by this instance, reused across calls.
    */
   private final Int scratchInt = new Int();

   public final void applyPipeline(RendererPipeline pipeline) {
      GlslShader shader;
      // Without an input shader nothing is bound. Otherwise the shader becomes shaderOut, which
      // unbind and the tangent and skin uniform lookups read later.
      if ((shader = pipeline.shaderIn) == null) return;
      pipeline.shaderOut = shader;
      IGL gl = pipeline.gl;
      GlStateCache state = pipeline.state;
      Material material;
      Map primaryMap = null;
      if ((material = pipeline.material) != null) {
         // The diffuse map is kept to supply texture tiling and offset further down.
         primaryMap = material.maps.get(Map.MapType.Diffuse);
         Map.MapType[] mapTypes = Map.MapType.valuesCached();
         for(int index = 0; index < mapTypes.length; index++) {
            Map.MapType type = mapTypes[index];
            Map map = null;
            if ((map = material.maps.get(type)) != null) {
               TextureID texture = null;
               if ((texture = map.getTextureID()) != null) {
                  // Each map type binds to the unit equal to its ordinal. For example, the type
                  // with ordinal 2 goes to GL_TEXTURE0 + 2, through GlStateCache so the unit's
                  // target is recorded.
                  state.bindTextureUnit(texture, type.ordinal());
               }
            }
         }
         ShaderUniform mixMode;
         if ((mixMode = shader.getActiveUniform(ShaderUniform.Predefined.mixMode)) != null) {
            // mixMode is 1 when the material's diffuse colour is black and 0 otherwise.
            this.scratchInt.set(material.diffuse.isBlack() ? 1 : 0);
            mixMode.setValue(this.scratchInt);
         }
      }
      ShaderUniform settings;
      if ((settings = shader.getActiveUniform(ShaderUniform.Predefined.lightingTwoSided)) != null) {
         // The two-sided flag comes from the state cache, so it matches what the fixed pipeline
         // was told.
         this.scratchInt.set(state.twoSidedLighting ? 1 : 0);
         settings.setValue(this.scratchInt);
      }
      // Binding comes before the global uniforms and sendUniforms, so sendUniforms runs after
      // every value staged in this call.
      shader.bind(pipeline.gl);
      bindGlobalUniforms(gl, shader, pipeline.renderOptions.getLightManager());
      shader.sendUniforms(gl);
      // Texture coordinates are used only when the mesh has them and the shader reads uv. Tiling
      // and offset are copied only if a diffuse map exists, so otherwise the pipeline keeps its
      // previous values.
      if (pipeline.hasTexCoords) {
         if (shader.getActiveAttributeLocation(ShaderAttribute.uv) >= 0) {
            pipeline.useTexCoords = true;
            if (primaryMap != null) {
               pipeline.uTile = primaryMap.uTile;
               pipeline.vTile = primaryMap.vTile;
               pipeline.uOffset = primaryMap.uOffset;
               pipeline.vOffset = primaryMap.vOffset;
            }
         }
      }
      // Normals are used exactly when the shader has an active normal attribute.
      pipeline.useNormals = shader.getActiveAttributeLocation(ShaderAttribute.normal) >= 0;
   }

   /**
    * Relies on applyPipeline having set shaderOut. All texture units are cleared before the
    * program is unbound.
    */
   public static void unbind(RendererPipeline pipeline) {
      pipeline.state.unbindTextures();
      pipeline.shaderOut.unbind(pipeline.gl);
   }

   public static void setFloatUniform(IGL gl, IShader shader, float value) {
      int uniform;
      // Writes the predefined t uniform. If the shader does not have it, nothing is sent. The
      // shader must be a GlslShader.
      if ((uniform = ((GlslShader)shader).getActiveUniformLocation(ShaderUniform.Predefined.t)) != -1) {
         gl.glUniform(uniform, value);
      }

   }

   public static boolean bindVertexArrays(RendererPipeline pipeline, IShader shader, FloatVertexBuffer primaryBuffer, FloatVertexBuffer secondaryBuffer) {
      IGL gl = pipeline.gl;
      GlslShader glslShader = (GlslShader) shader;
      boolean usePrimaryBuffer;
      // A stream with no positive component count can still be drawn from client memory, but only
      // when vertex arrays are supported. Otherwise the method returns false before any GL call.
      if (!(usePrimaryBuffer = primaryBuffer.componentCount > 0) && !pipeline.state.vertexArrays)
         return false;

      // Binding 0 for a client-side stream makes the pointers below refer to client memory.
      gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, usePrimaryBuffer ? primaryBuffer.componentCount : 0);
      // Positions use 3 floats, uv 2, and normal and tangent 3 each. Normal and tangent are
      // flagged as normalized.
      bindAttribute(gl, usePrimaryBuffer, primaryBuffer, glslShader.getActiveAttributeLocation(ShaderAttribute.vertex), primaryBuffer.cachedFirst, 3, false);
      bindAttribute(gl, usePrimaryBuffer, primaryBuffer, glslShader.getActiveAttributeLocation(ShaderAttribute.uv), primaryBuffer.cachedSecond, 2, false);
      bindAttribute(gl, usePrimaryBuffer, primaryBuffer, glslShader.getActiveAttributeLocation(ShaderAttribute.normal), primaryBuffer.cachedThird, 3, true);
      // The tbnOrientation uniform is sent only when a tangent attribute was actually bound, and
      // it is looked up on pipeline.shaderOut.
      if (bindAttribute(gl, usePrimaryBuffer, primaryBuffer, glslShader.getActiveAttributeLocation(ShaderAttribute.tangent), primaryBuffer.cachedFourth, 3, true)) {
         GlslShader shaderOut = pipeline.shaderOut;
         int tbnOrientation = pipeline.tbnOrientation;
         int tangentUniform;
         if ((tangentUniform = shaderOut.getActiveUniformLocation(ShaderUniform.Predefined.tbnOrientation)) != -1) {
            gl.glUniform(tangentUniform, tbnOrientation);
         }
      }

      if (secondaryBuffer != null) {
         boolean useSecondaryBuffer;
         // Returning false here leaves the primary attributes already enabled.
         if (!(useSecondaryBuffer = secondaryBuffer.componentCount > 0) && !pipeline.state.vertexArrays)
            return false;

         gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, useSecondaryBuffer ? secondaryBuffer.componentCount : 0);
         bindAttribute(gl, useSecondaryBuffer, secondaryBuffer, glslShader.getActiveAttributeLocation(ShaderAttribute.vertex2), secondaryBuffer.cachedFirst, 3, false);
         bindAttribute(gl, useSecondaryBuffer, secondaryBuffer, glslShader.getActiveAttributeLocation(ShaderAttribute.uv2), secondaryBuffer.cachedSecond, 2, false);
         bindAttribute(gl, useSecondaryBuffer, secondaryBuffer, glslShader.getActiveAttributeLocation(ShaderAttribute.normal2), secondaryBuffer.cachedThird, 3, true);
         bindAttribute(gl, useSecondaryBuffer, secondaryBuffer, glslShader.getActiveAttributeLocation(ShaderAttribute.tangent2), secondaryBuffer.cachedFourth, 3, true);
      }

      return true;
   }

   /**
    * Disables the secondary attribute set only when a secondary buffer is passed, mirroring
    * bindVertexArrays, then unbinds the array buffer.
    */
   public static void unbindVertexArrays(RendererPipeline pipeline, IShader shader, FloatVertexBuffer secondaryBuffer) {
      IGL gl = pipeline.gl;
      GlslShader glslShader = (GlslShader) shader;
      disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.vertex));
      disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.uv));
      disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.normal));
      disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.tangent));
      if (secondaryBuffer != null) {
         disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.vertex2));
         disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.uv2));
         disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.normal2));
         disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.tangent2));
      }

      gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, 0);
   }

   /**
    * targets must hold at least four entries, because each slot is read. Each weight is read and
    * sent only when its uniform is active, independent of whether the matching target exists.
    */
   public static boolean bindMorphTargets(RendererPipeline pipeline, IShader shader, FloatVertexBuffer[] targets, float[] weights) {
      IGL gl = pipeline.gl;
      GlslShader glslShader;
      int weightUniform;
      if ((weightUniform = (glslShader = (GlslShader) shader).getActiveUniformLocation(ShaderUniform.Predefined.targetWeight0)) != -1) {
         gl.glUniform(weightUniform, weights[0]);
      }

      if ((weightUniform = glslShader.getActiveUniformLocation(ShaderUniform.Predefined.targetWeight1)) != -1) {
         gl.glUniform(weightUniform, weights[1]);
      }

      if ((weightUniform = glslShader.getActiveUniformLocation(ShaderUniform.Predefined.targetWeight2)) != -1) {
         gl.glUniform(weightUniform, weights[2]);
      }

      if ((weightUniform = glslShader.getActiveUniformLocation(ShaderUniform.Predefined.targetWeight3)) != -1) {
         gl.glUniform(weightUniform, weights[3]);
      }

      FloatVertexBuffer target;
      // Morph targets supply only position, normal and tangent streams, never uv. A null slot is
      // skipped.
      if (targets[0] != null) {
         boolean useBuffer;
         // The same rule as the base streams applies: an empty target without vertex-array support
         // aborts, leaving earlier targets enabled.
         if (!(useBuffer = (target = targets[0]).componentCount > 0) && !pipeline.state.vertexArrays) {
            return false;
         }

         gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, useBuffer ? target.componentCount : 0);
         bindAttribute(gl, useBuffer, target, glslShader.getActiveAttributeLocation(ShaderAttribute.targetPos0), target.cachedFirst, 3, false);
         bindAttribute(gl, useBuffer, target, glslShader.getActiveAttributeLocation(ShaderAttribute.targetNrm0), target.cachedThird, 3, true);
         bindAttribute(gl, useBuffer, target, glslShader.getActiveAttributeLocation(ShaderAttribute.targetTan0), target.cachedFourth, 3, true);
      }

      if (targets[1] != null) {
         boolean useBuffer;
         if (!(useBuffer = (target = targets[1]).componentCount > 0) && !pipeline.state.vertexArrays) {
            return false;
         }

         gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, useBuffer ? target.componentCount : 0);
         bindAttribute(gl, useBuffer, target, glslShader.getActiveAttributeLocation(ShaderAttribute.targetPos1), target.cachedFirst, 3, false);
         bindAttribute(gl, useBuffer, target, glslShader.getActiveAttributeLocation(ShaderAttribute.targetNrm1), target.cachedThird, 3, true);
         bindAttribute(gl, useBuffer, target, glslShader.getActiveAttributeLocation(ShaderAttribute.targetTan1), target.cachedFourth, 3, true);
      }

      if (targets[2] != null) {
         boolean useBuffer;
         if (!(useBuffer = (target = targets[2]).componentCount > 0) && !pipeline.state.vertexArrays) {
            return false;
         }

         gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, useBuffer ? target.componentCount : 0);
         bindAttribute(gl, useBuffer, target, glslShader.getActiveAttributeLocation(ShaderAttribute.targetPos2), target.cachedFirst, 3, false);
         bindAttribute(gl, useBuffer, target, glslShader.getActiveAttributeLocation(ShaderAttribute.targetNrm2), target.cachedThird, 3, true);
         bindAttribute(gl, useBuffer, target, glslShader.getActiveAttributeLocation(ShaderAttribute.targetTan2), target.cachedFourth, 3, true);
      }

      if (targets[3] != null) {
         boolean useBuffer;
         if (!(useBuffer = (target = targets[3]).componentCount > 0) && !pipeline.state.vertexArrays) {
            return false;
         }

         gl.glBindBuffer(IGL.GL_ARRAY_BUFFER, useBuffer ? target.componentCount : 0);
         bindAttribute(gl, useBuffer, target, glslShader.getActiveAttributeLocation(ShaderAttribute.targetPos3), target.cachedFirst, 3, false);
         bindAttribute(gl, useBuffer, target, glslShader.getActiveAttributeLocation(ShaderAttribute.targetNrm3), target.cachedThird, 3, true);
         bindAttribute(gl, useBuffer, target, glslShader.getActiveAttributeLocation(ShaderAttribute.targetTan3), target.cachedFourth, 3, true);
      }

      return true;
   }

   /**
    * Disables only the slots that are non-null in targets, so pass the same array given to
    * bindMorphTargets.
    */
   public static void unbindMorphTargets(RendererPipeline pipeline, IShader shader, FloatVertexBuffer[] targets) {
      IGL gl = pipeline.gl;
      GlslShader glslShader = (GlslShader) shader;
      if (targets[0] != null) {
         disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.targetPos0));
         disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.targetNrm0));
         disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.targetTan0));
      }
      if (targets[1] != null) {
         disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.targetPos1));
         disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.targetNrm1));
         disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.targetTan1));
      }
      if (targets[2] != null) {
         disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.targetPos2));
         disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.targetNrm2));
         disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.targetTan2));
      }
      if (targets[3] != null) {
         disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.targetPos3));
         disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.targetNrm3));
         disableAttribute(gl, glslShader.getActiveAttributeLocation(ShaderAttribute.targetTan3));
      }
   }

   /**
    * Returns false only when the batch has no GL buffer and vertex arrays are unsupported. A
    * shader without skinIDs returns true with nothing bound, and skinWeights is considered only
    * when skinIDs is active.
    */
   public static boolean bindSkin(RendererPipeline pipeline, IShader shader, VertexBatch batch, MatrixBuffer matrixBuffer, VertexLayout layout) {
      IGL gl = pipeline.gl;
      GlslShader glslShader = (GlslShader) shader;
      boolean useBuffer;
      if (!(useBuffer = batch.glBuffer > 0) && !pipeline.state.vertexArrays) {
         return false;
      }

      int skinIdsLocation;
      if ((skinIdsLocation = glslShader.getActiveAttributeLocation(ShaderAttribute.skinIDs)) != -1) {
         GlslShader shaderOut = pipeline.shaderOut;
         // layout.offset and layout.stride select the matrix range. stride is also the matrix
         // count passed to glUniformMatrix4.
         FloatBuffer matrices = matrixBuffer.floatRange(layout.offset, layout.stride);
         int matrixCount = layout.stride;
         int skinMatricesUniform;
         if ((skinMatricesUniform = shaderOut.getActiveUniformLocation(ShaderUniform.Predefined.skinMatrices)) != -1) {
            gl.glUniformMatrix4(skinMatricesUniform, matrixCount, false, matrices);
         }

         gl.glEnableVertexAttribArray(skinIdsLocation);
         if (useBuffer) {
            // Uses four unsigned bytes per vertex, not normalized. With a buffer, layout.location
            // is the byte offset. Without one, it selects the client range together with
            // indexCount.
            gl.glVertexAttribPointer(skinIdsLocation, 4, IGL.GL_UNSIGNED_BYTE, false, 0, layout.location);
         } else {
            gl.glVertexAttribPointer(skinIdsLocation, 4, IGL.GL_UNSIGNED_BYTE, false, 0, batch.byteRangePrimary(layout.location, layout.indexCount));
         }

         int skinWeightsLocation;
         if ((skinWeightsLocation = glslShader.getActiveAttributeLocation(ShaderAttribute.skinWeights)) != -1) {
            gl.glEnableVertexAttribArray(skinWeightsLocation);
            if (useBuffer) {
               // Weights follow the same scheme, with layout.divisor as the byte offset or the
               // start of the secondary client range.
               gl.glVertexAttribPointer(skinWeightsLocation, 4, IGL.GL_UNSIGNED_BYTE, false, 0, layout.divisor);
            } else {
               gl.glVertexAttribPointer(skinWeightsLocation, 4, IGL.GL_UNSIGNED_BYTE, false, 0, batch.byteRangeSecondary(layout.divisor, layout.indexCount));
            }
         }
      }

      return true;
   }

   public static void unbindSkin(RendererPipeline pipeline, IShader shader) {
      disableAttribute(pipeline.gl, ((GlslShader)shader).getActiveAttributeLocation(ShaderAttribute.skinIDs));
      disableAttribute(pipeline.gl, ((GlslShader)shader).getActiveAttributeLocation(ShaderAttribute.skinWeights));
   }

   // Enables a float attribute, either as an offset into the bound VBO or as a client-side buffer.
   private static boolean bindAttribute(IGL gl, boolean useBuffer, FloatVertexBuffer buffer, int location, int offset, int size, boolean normalized) {
      boolean bound;
      // Skipped when the shader lacks the attribute or the stream has no such component (offset
      // -1). The return value tells callers whether the attribute was bound.
      if (bound = location != -1 && offset != -1) {
         gl.glEnableVertexAttribArray(location);
         if (useBuffer) {
            // offset counts floats, and shifting left by 2 turns it into bytes. For example,
            // offset 3 gives byte 12.
            gl.glVertexAttribPointer(location, size, IGL.GL_FLOAT, normalized, 0, offset << 2);
         } else {
            gl.glVertexAttribPointer(location, size, IGL.GL_FLOAT, normalized, 0, buffer.floatRange(offset, size));
         }
      }

      return bound;
   }

   private static void disableAttribute(IGL gl, int location) {
      // A location of -1 marks an attribute the shader does not have, so nothing is disabled.
      if (location != -1) {
         gl.glDisableVertexAttribArray(location);
      }

   }

   /**
    * Static scratch values reused by every bindGlobalUniforms call.
    */
   private static final Mat4x4 scratchProjModelview = new Mat4x4();
   private static final Mat4x4 scratchModelview = new Mat4x4();
   private static final Mat4x4 scratchNormal = new Mat4x4();
   private static final Vec3 scratchEmission = new Vec3();
   private static final Vec4 scratchColor4 = new Vec4();
   private static final Color4 scratchColor = new Color4();

   public static final void bindGlobalUniforms(IGL gl, GlslShader shader, LightManager lightManager) {
      GLc glc = gl.getGLc();
      MatrixStack projection = glc.getProjection();
      MatrixStack modelview = glc.getModelview();
      ShaderUniform modelViewProj;
      if ((modelViewProj = shader.getActiveUniform(ShaderUniform.Predefined.modelViewProjMatrix)) != null) {
         // Combines the top of the projection stack with the top of the modelview stack.
         scratchProjModelview.multiplyProjectionModelview(projection.peek(), modelview.peek());
         modelViewProj.setValue(scratchProjModelview);
      }

      ShaderUniform modelView;
      if ((modelView = shader.getActiveUniform(ShaderUniform.Predefined.modelViewMatrix)) != null) {
         scratchModelview.set(modelview.peek());
         modelView.setValue(scratchModelview);
      }

      ShaderUniform normalMatrix;
      if ((normalMatrix = shader.getActiveUniform(ShaderUniform.Predefined.normalMatrix)) != null) {
         // The normal matrix is the modelview with its translation zeroed and the scale removed
         // from its 3x3 part.
         scratchNormal.set(modelview.peek());
         scratchNormal.setTranslationWorld(Vec3.zero);
         scratchNormal.unscale3x3();
         normalMatrix.setValue(scratchNormal);
      }

      ShaderUniform uniformColor;
      if ((uniformColor = shader.getActiveUniform(ShaderUniform.Predefined.uniformColor)) != null) {
         glc.getColor(scratchColor);
         scratchColor4.set(scratchColor.getR(), scratchColor.getG(), scratchColor.getB(), scratchColor.getA());
         uniformColor.setValue(scratchColor4);
      }

      ShaderUniform globalAmbient;
      if ((globalAmbient = shader.getActiveUniform(ShaderUniform.Predefined.globalAmbient)) != null) {
         // Global ambient is the material emission plus the light manager's global ambient, with
         // alpha 1. For example, red emission 0.1 plus ambient 0.2 gives 0.3. Without a manager,
         // emission is used alone.
         glc.getMaterialEmission(scratchEmission);
         if (lightManager != null) {
            lightManager.getAmbientGlobal(scratchColor);
            scratchColor4.set(scratchEmission.getX() + scratchColor.getR(), scratchEmission.getY() + scratchColor.getG(), scratchEmission.getZ() + scratchColor.getB(), 1.0F);
         } else {
            scratchColor4.set(scratchEmission.getX(), scratchEmission.getY(), scratchEmission.getZ(), 1.0F);
         }

         globalAmbient.setValue(scratchColor4);
      }

      if (lightManager != null) {
         int maxLights = lightManager.getNumMaxLights();

         // Fills at most four light slots, and fewer when the manager allows fewer. For example, a
         // maximum of 2 fills slots 0 and 1.
         for(int l = 0; l < MathFunc.min(4, maxLights); ++l) {
            Light light = lightManager.getLight(l);
            ShaderUniform lightUniform = shader.getActiveUniform(ShaderUniform.Predefined.lightMaterial(l));
            IValueCopy lightMat;
            // A slot is filled only when the light exists, the shader uses that slot, and the
            // slot's value is a LightMaterial.
            if (light != null && lightUniform != null && (lightMat = lightUniform.getValue()) instanceof LightMaterial) {
               LightMaterial lightMaterial;
               (lightMaterial = (LightMaterial)lightMat).set(glc, light);
               lightUniform.updateValue(lightMaterial);
            }
         }

      }
   }
}

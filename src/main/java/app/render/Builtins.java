/*
 * Builds the GLSL pieces of a generated vertex and fragment shader pair. Each Dependency constant
 * lazily builds one ShaderNode. Its function part holds vertex-stage code (it writes gl_Position
 * and reads attributes), and its unit part holds fragment-stage code (it writes gl_FragColor and
 * samples textures). Each part lists by name() the defines, uniforms, varyings and locals it
 * touches, and the other Dependency constants it requires or uses. GuardedShaderNode children
 * carry optional code such as tangent-space transforms and varying hand-offs. The per-light
 * factory methods attach the shared light struct and lighting function texts.
 */
package app.render;

import daldador.math.Int;
import daldador.math.Percent;
import daldador.math.Vec4;
import daldador.model.material.Map;
import daldador.shader.glsl.ShaderAttribute;
import daldador.shader.glsl.ShaderType;
import daldador.shader.glsl.ShaderUniform;
import daldador.util.IValueCopy;

/**
 * Holds only static tables and factories. The two GLSL strings above are plain text that the
 * lighting nodes insert through their defines and prologue lists. Both strings branch on FAST, so
 * under that define their fields and parameters shrink to ambient, diffuse, position and
 * direction. Precision is written as the tokens LOWP, MEDIUMP and HIGHP, which GLSL accepts only
 * once they are defined as macros.
 */
public final class Builtins {
    // GLSL declaration of the per-light uniform struct
    private static final String LIGHT_MATERIAL_STRUCT = "" +
            "struct LightMaterial {\n" +
            "\tLOWP vec3 ambient;\n" +
            "\tLOWP vec4 diffuse;\n" +
            "#ifndef FAST\n" +
            "\tLOWP vec3 specular;\n" +
            "\tLOWP float shininess;\n" +
            "#endif\n" +
            "\tHIGHP vec4 position;\n" +
            "#ifndef FAST\n" +
            "\tHIGHP vec3 spotDirection;\n" +
            "\tLOWP float spotExponent;\n" +
            "\tLOWP float spotCutoff;\n" +
            "\tHIGHP float spotCosCutoff;\n" +
            "\tLOWP vec3 attenuation;\n" +
            "#endif\n" +
            "};\n";

    // GLSL function emulating the OpenGL fixed-function lighting of one light
    private static final String FIXED_LIGHTING_FUNCTION = "" +
            "void openglFixedLighting(\n" +
            "\tconst in HIGHP vec3 vertex,\n" +
            "\tconst in LOWP vec3 normal,\n" +
            "\tin HIGHP vec3 lightDir,\n" +
            "#ifndef FAST\n" +
            "\tconst in HIGHP vec3 spotDir,\n" +
            "\tconst in LOWP float specFactor,\n" +
            "#endif\n" +
            "\tconst in LOWP vec3 lAmbient,\n" +
            "\tconst in LOWP vec4 lDiffuse,\n" +
            "#ifndef FAST\n" +
            "\tconst in LOWP vec3 lSpecular,\n" +
            "\tconst in LOWP float lShininess,\n" +
            "#endif\n" +
            "\tconst in bool lDirectional,\n" +
            "#ifndef FAST\n" +
            "\tconst in LOWP vec3 lAttenuation,\n" +
            "\tconst in LOWP float lSpotCutoff,\n" +
            "\tconst in LOWP float lSpotCosCutoff,\n" +
            "\tconst in LOWP float lSpotExponent,\n" +
            "#endif\n" +
            "\tinout LOWP vec4 color\n" +
            ") {\n" +
            "\tHIGHP float dist = length(lightDir);\n" +
            "\tlightDir /= dist;\n" +
            "\tHIGHP vec3 hv = normalize(lightDir - vertex);\n" +
            "\tHIGHP float NdotL = dot(normal, lightDir);\n" +
            "\tHIGHP float NdotHV = dot(normal, hv);\n" +
            "\tif(lightingTwoSided != 0) {\n" +
            "\t\tNdotL  = abs(NdotL);\n" +
            "\t\tNdotHV = abs(NdotHV);\n" +
            "\t}\n" +
            "\telse {\n" +
            "\t\tNdotL  = max(NdotL,  0.0);\n" +
            "\t\tNdotHV = max(NdotHV, 0.0);\n" +
            "\t}\n" +
            "#ifndef FAST\n" +
            "\tNdotHV = pow(NdotHV, lShininess);\n" +
            "#endif\n" +
            "\tMEDIUMP float att = 1.0;\n" +
            "#ifndef FAST\n" +
            "\tatt /= (\n" +
            "\t\tlAttenuation.x        +\n" +
            "\t\tlAttenuation.y * dist +\n" +
            "\t\tlAttenuation.z * dist * dist);\n" +
            "\tif(lSpotCutoff != 180.) {\n" +
            "\t\tMEDIUMP float spotEffect = dot(normalize(spotDir), -lightDir);\n" +
            "\t\tif(spotEffect >= lSpotCosCutoff) {\n" +
            "\t\t\tatt *= pow(spotEffect, lSpotExponent);\n" +
            "\t\t}\n" +
            "\t\telse {\n" +
            "\t\t\tatt = 0.0;\n" +
            "\t\t}\n" +
            "\t} else \n" +
            "#endif\n" +
            "\tif(lDirectional) {\n" +
            "\t\tatt = 1.0;\n" +
            "\t}\n" +
            "\tcolor.rgb += att * (\n" +
            "\t\tlAmbient + (NdotL * lDiffuse.rgb)\n" +
            "#ifndef FAST\n" +
            "\t\t+ (NdotHV * specFactor * lSpecular)\n" +
            "#endif\n" +
            "\t);\n" +
            "\tcolor.a = lDiffuse.a;\n" +
            "}\n";

    /**
     * Preprocessor defines that nodes list by name() in their uniformDecls lists. The value is the
     * text the macro expands to, and some shader code tests only whether the macro exists, not its
     * value.
     */
    static enum DefineConstant {
        /**
         * Tested with #ifndef FAST throughout, so only its presence matters. When FAST is
         * declared, the lighting code drops its specular, attenuation and spot terms, the diffuse
         * maps ignore mixMode, and morph targets blend two targets instead of four.
         */
        FAST("1"),
        /**
         * Compared with 0 to 3 in opacityMap to pick the r, g, b or a channel of the opacity map;
         * the default 0 selects red. Only those four values declare the local a, so any other
         * value leaves the opacity code without it.
         */
        ALPHA_CHANNEL("0"),
        /**
         * ALPHA_COMP is tested with #ifdef and enables a discard when alpha falls below
         * ALPHA_COMPREF. With the reference 0.4, a fragment alpha of 0.35 is discarded, while 0.4
         * is kept because the test is strictly less-than.
         */
        ALPHA_COMP("1"),
        ALPHA_COMPREF("0.4"),
        /**
         * Also tested with #ifdef, so declaring it inverts the opacity sample whatever its value:
         * a red sample of 0.2 becomes alpha 0.8.
         */
        ALPHA_MAP_INVERT("1"),
        /**
         * Every parallax variant divides the eye offset by EYE.z only when this is 0. With the
         * default 1 the offset stays EYE.xy times the bump scale, and since EYE is a unit vector
         * its length never exceeds that scale, even at grazing angles where EYE.z nears zero.
         */
        OFFSET_LIMITING("1"),
        /**
         * Loop bound of the skinning code: each vertex sums exactly this many matrix and weight
         * pairs (4), so unused slots must carry weight 0 to contribute nothing.
         * SKIN_MAXNUMMATRICES (32) is declared alongside it by the skin node.
         */
        SKIN_MAXNUMWEIGHTS(Integer.toString(4)),
        SKIN_MAXNUMMATRICES(Integer.toString(32)),
        /**
         * Empty values are enough here, because the skin code checks these only with #ifdef.
         * Declaring them through skinN and skinT switches on normal and tangent skinning.
         */
        SKIN_NORMAL(""),
        SKIN_TANGENT(""),
        /**
         * Number of averaging passes in the plain parallax node, read with >= 1 and >= 2: 2 runs
         * both passes and 0 keeps the single offset. PARALLAX_UPWARD, PARALLAX_INVERT and
         * PARALLAX_SILHOUETTE are compared with 1, so their default 0 leaves those branches out.
         */
        PARALLAX_MULTIPLE_ITERATIONS("2"),
        PARALLAX_UPWARD("0"),
        PARALLAX_INVERT("0"),
        PARALLAX_SILHOUETTE("0");

        public final String value;

        private DefineConstant(String value) {
            this.value = value;
        }

        /**
         * Pairs the constant's name with its value text, so the GLSL macro name is exactly the
         * Java constant name. Renaming a constant therefore changes the macro that the shader
         * strings test.
         */
        public final ShaderSource.ShaderDeclarations.DefineDecl declaration() {
            return new ShaderSource.ShaderDeclarations.DefineDecl(name(), value);
        }
    }

    /**
     * Uniforms with default values, which nodes list by name() in attributeDecls. The precision
     * string is empty for samplers and ints and LOWP for floats and vectors.
     */
    static enum UniformConstant {
        /**
         * Each sampler's default is the ordinal of its Map.MapType, so the texture unit index
         * follows the enum order of the map types. Reordering MapType changes which unit every
         * sampler reads.
         */
        diffuseMapUnit(ShaderType.sampler2D, "", new Int(Map.MapType.Diffuse.ordinal())),
        multiMapUnit(ShaderType.sampler2D, "", new Int(Map.MapType.Diffuse2.ordinal())),
        normalMapUnit(ShaderType.sampler2D, "", new Int(Map.MapType.Normal.ordinal())),
        heightMapUnit(ShaderType.sampler2D, "", new Int(Map.MapType.Height.ordinal())),
        alphaMapUnit(ShaderType.sampler2D, "", new Int(Map.MapType.Opacity.ordinal())),
        reflectionMapUnit(ShaderType.sampler2D, "", new Int(Map.MapType.Reflect.ordinal())),
        /**
         * The 2D and cube reflection samplers share the Reflect ordinal, and the refraction pair
         * shares Refract, so both samplers of a pair point at the same unit. No single node in
         * this class lists both samplers of a pair.
         */
        reflectionCubeMapUnit(ShaderType.samplerCube, "", new Int(Map.MapType.Reflect.ordinal())),
        refractionMapUnit(ShaderType.sampler2D, "", new Int(Map.MapType.Refract.ordinal())),
        refractionCubeMapUnit(ShaderType.samplerCube, "", new Int(Map.MapType.Refract.ordinal())),
        specularMapUnit(ShaderType.sampler2D, "", new Int(Map.MapType.Specular.ordinal())),
        shininessMapUnit(ShaderType.sampler2D, "", new Int(Map.MapType.Shininess.ordinal())),
        glossinessMapUnit(ShaderType.sampler2D, "", new Int(Map.MapType.Glossiness.ordinal())),
        /**
         * eta feeds the refraction term k = abs(1 - eta² (1 - nDotV²)). The bump scales size the
         * texture offset of the parallax variants: lowBumpScale only for plain parallax, bumpScale
         * for all the searching variants.
         */
        eta(ShaderType.Float, "LOWP", new Percent(1.204f)),
        lowBumpScale(ShaderType.Float, "LOWP", new Percent(0.03f)),
        bumpScale(ShaderType.Float, "LOWP", new Percent(0.05f)),
        /**
         * minSteps and maxSteps bound the search count of parallaxOcclusion, computed as
         * int(mix(maxSteps, minSteps, dot(EYE, nrm))). A head-on view (dot 1) gives 3 steps, a
         * grazing one (dot 0) gives 12, and dot 0.5 gives int(7.5) = 7.
         */
        minSteps(ShaderType.Int, "", new Int(3)),
        maxSteps(ShaderType.Int, "", new Int(12)),
        /**
         * linearSteps sets the depth step Dh = -1/linearSteps of the other searching variants, so
         * 8 steps descend by 0.125 each. binarySteps counts their refinement rounds.
         */
        linearSteps(ShaderType.Int, "", new Int(8)),
        binarySteps(ShaderType.Int, "", new Int(4)),
        /**
         * NdotL is checked against the thresholds from x down to w, and the first one it exceeds
         * picks the matching factor. NdotL 0.95 gives 1, 0.6 gives 0.5, 0.3 gives 0.25 and 0.2
         * gives 0. The thresholds must descend for every band to be reachable.
         */
        toonTresholds(ShaderType.vec4, "LOWP", new Vec4(0.9f, 0.7f, 0.5f, 0.25f)),
        toonFactors(ShaderType.vec4, "LOWP", new Vec4(1f, 0.75f, 0.5f, 0.25f));

        public final ShaderType type;
        public final String precision;
        /**
         * Stored as an IValueCopy so that the Int, Percent and Vec4 defaults share one field.
         */
        public final IValueCopy value;

        private UniformConstant(ShaderType type, String precision, IValueCopy value) {
            this.type = type;
            this.precision = precision;
            this.value = value;
        }
    }
    
    /**
     * Feature blocks that a generated shader is assembled from. Nodes refer to each other only
     * through these constants in requiredBlocks and usedBlocks, so building one node never builds
     * another.
     */
    public static enum Dependency {
        posIn, nrmIn, tanIn,
        normal, v,
        l0, l1, l2, l3,
        uv,
        uniformColor, vertexColor, lightColorVert, lightColorFrag,
        alphaTest, output,
        skin, skinN, skinT,
        morphTargets, morphTargetsN, morphTargetsT,
        morph, morphUV, morphN, morphT,
        mvEye, tangentSpace,
        noLighting, vertexLighting0, pixelLighting0, toonLighting0, vertexLighting1, pixelLighting1, toonLighting1, vertexLighting2, pixelLighting2, toonLighting2, vertexLighting3, pixelLighting3, toonLighting3,
        noDiffuseMap, diffuseMap, diffuse2Map, normalMap, opacityMap, specularMap,
        sphericalReflection, sphericalRefraction, cubicalReflection, cubicalRefraction,
        parallax, parallaxOcclusion, intervalMapping, reliefMapping, steepParallax, iterativeMapping,
        fast;

        /**
         * light, vertexLighting, pixelLighting and toonLighting map the indices 0 to 3 onto the
         * numbered constants and throw a RuntimeException for any other index, so these helpers
         * cover exactly four lights.
         */
        public static Dependency light(int i) {
            switch(i) {
            case 0:
                return l0;
            case 1:
                return l1;
            case 2:
                return l2;
            case 3:
                return l3;
            default:
                throw new RuntimeException();
            }
        }

        public static Dependency vertexLighting(int i) {
            switch(i) {
            case 0:
                return vertexLighting0;
            case 1:
                return vertexLighting1;
            case 2:
                return vertexLighting2;
            case 3:
                return vertexLighting3;
            default:
                throw new RuntimeException();
            }
        }

        public static Dependency pixelLighting(int i) {
            switch(i) {
            case 0:
                return pixelLighting0;
            case 1:
                return pixelLighting1;
            case 2:
                return pixelLighting2;
            case 3:
                return pixelLighting3;
            default:
                throw new RuntimeException();
            }
        }

        public static Dependency toonLighting(int i) {
            switch(i) {
            case 0:
                return toonLighting0;
            case 1:
                return toonLighting1;
            case 2:
                return toonLighting2;
            case 3:
                return toonLighting3;
            default:
                throw new RuntimeException();
            }
        }

        /**
         * Cached node of this constant, null until getNode first finishes. Enum constants are
         * singletons, so every caller gets the same node object, and changes one caller makes to
         * it are seen by all later callers.
         */
        private ShaderSource.ShaderNode module;
        
        // Builds the shader node of this dependency on first use and caches it
        public final ShaderSource.ShaderNode getNode() {
            // module is assigned only after both switches complete. If a case throws, the cache
            // stays null and the next call rebuilds the node from scratch.
            if(module == null) {
                ShaderSource.ShaderNode node;
                switch(this) {
                // Vertex stage only: widens the vertex attribute to a vec4 with w = 1 and starts
                // position as a copy. Morph and skin blocks then overwrite position while posIn
                // still holds the source; morphTargets is the one block that writes its result
                // back into posIn.
                case posIn:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("" +
                            "\tHIGHP vec4 posIn = vec4(vertex, 1.0);\n" +
                            "\tHIGHP vec4 position = posIn;\n");
                    node.function.entries.add(ShaderAttribute.vertex.name());
                    node.function.varyings.add(ShaderVariable.posIn.name());
                    node.function.varyings.add(ShaderVariable.position.name());
                    break;
                // Same pattern for the normal here and for the tangent below: nrmIn and tanIn keep
                // the attribute, and nrm and tan are the working copies that morphing and skinning
                // replace.
                case nrmIn:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("" +
                            "\tLOWP vec3 nrmIn = normal;\n" +
                            "\tLOWP vec3 nrm = nrmIn;\n");
                    node.function.entries.add(ShaderAttribute.normal.name());
                    node.function.varyings.add(ShaderVariable.nrmIn.name());
                    node.function.varyings.add(ShaderVariable.nrm.name());
                    break;
                case tanIn:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("" +
                            "\tLOWP vec3 tanIn = tangent;\n" +
                            "\tLOWP vec3 tan = tanIn;\n");
                    node.function.entries.add(ShaderAttribute.tangent.name());
                    node.function.varyings.add(ShaderVariable.tanIn.name());
                    node.function.varyings.add(ShaderVariable.tan.name());
                    break;
                // Linear blend from the base position toward the vertex2 attribute by the uniform
                // t. t = 0 keeps posIn, t = 1 gives vertex2, and t = 0.25 lands a quarter of the
                // way. The w of posIn is kept.
                case morph:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("" +
                            "\tposition = vec4(mix(posIn.xyz, vertex2, t), posIn.w);\n");
                    node.function.attributeDecls.add(ShaderUniform.Predefined.t.name());
                    node.function.structs.add(ShaderVariable.position.name());
                    node.function.functions.add(ShaderVariable.posIn.name());
                    node.function.entries.add(ShaderAttribute.vertex2.name());
                    node.function.requiredBlocks.add(posIn);
                    break;
                // Starts from texCoordNode so the fragment part still reads vTexCoords, then swaps
                // the vertex part for a blend of uv and uv2 by t. For example, uv (0, 0), uv2 (1,
                // 0) and t 0.5 give (0.5, 0).
                case morphUV:
                    node = texCoordNode();
                    node.function = new ShaderSource.FunctionBlock("" +
                            "\tMEDIUMP vec2 texCoord = mix(uv, uv2, t);\n");
                    node.function.attributeDecls.add(ShaderUniform.Predefined.t.name());
                    node.function.entries.add(ShaderAttribute.uv.name());
                    node.function.entries.add(ShaderAttribute.uv2.name());
                    node.function.varyings.add(ShaderVariable.texCoord.name());
                    break;
                // nrm and tan are blended from their input attributes toward normal2 and tangent2
                // by the same t. The blend is not renormalized here, but the eye-space copies
                // built in mvEye are normalized.
                case morphN:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("" +
                            "\tnrm = mix(nrmIn.xyz, normal2, t);\n");
                    node.function.attributeDecls.add(ShaderUniform.Predefined.t.name());
                    node.function.structs.add(ShaderVariable.nrm.name());
                    node.function.functions.add(ShaderVariable.nrmIn.name());
                    node.function.entries.add(ShaderAttribute.normal2.name());
                    node.function.requiredBlocks.add(nrmIn);
                    break;
                case morphT:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("" +
                            "\ttan = mix(tanIn.xyz, tangent2.xyz, t);\n");
                    node.function.attributeDecls.add(ShaderUniform.Predefined.t.name());
                    node.function.entries.add(ShaderAttribute.tangent.name());
                    node.function.entries.add(ShaderAttribute.tangent2.name());
                    node.function.varyings.add(ShaderVariable.tan.name());
                    node.function.requiredBlocks.add(tanIn);
                    break;
                // Replaces position with a weighted sum over SKIN_MAXNUMWEIGHTS slots. Each slot
                // picks a matrix by the index in skinIDs, cast to int, and adds that matrix times
                // posIn times the slot's weight. With weights 0.75 and 0.25 on matrices A and B,
                // position becomes 0.75 A posIn + 0.25 B posIn. position is zeroed first so the
                // sum starts empty, and normals and tangents enter with w = 0 so matrix
                // translation does not move them.
                case skin:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("" +
                            "\tposition = vec4(0);\n" +
                            "#ifdef SKIN_NORMAL\n" +
                            "\tLOWP vec4 normal4 = vec4(0);\n" +
                            "#endif\n" +
                            "#ifdef SKIN_TANGENT\n" +
                            "\tLOWP vec4 tangent4 = vec4(0);\n" +
                            "#endif\n" +
                            "\tfor(int i = 0; i < SKIN_MAXNUMWEIGHTS; i++) {\n" +
                            "\t\tint matID = int(skinIDs[i]);\n" +
                            "\t\tHIGHP float weight = skinWeights[i];\n" +
                            "\t\tposition += (skinMatrices[matID] * posIn) * weight;\n" +
                            "#ifdef SKIN_NORMAL\n" +
                            "\t\tnormal4 += (skinMatrices[matID] * vec4(nrmIn, 0.0)) * weight;\n" +
                            "#endif\n" +
                            "#ifdef SKIN_TANGENT\n" +
                            "\t\ttangent4 += (skinMatrices[matID] * vec4(tanIn, 0.0)) * weight;\n" +
                            "#endif\n" +
                            "\t}\n" +
                            "#ifdef SKIN_NORMAL\n" +
                            "\tnrm = normal4.xyz;\n" +
                            "#endif\n" +
                            "#ifdef SKIN_TANGENT\n" +
                            "\ttan = tangent4.xyz;\n" +
                            "#endif\n");
                    node.function.uniformDecls.add(DefineConstant.SKIN_MAXNUMWEIGHTS.name());
                    node.function.uniformDecls.add(DefineConstant.SKIN_MAXNUMMATRICES.name());
                    node.function.attributeDecls.add(ShaderUniform.Predefined.skinMatrices.name());
                    node.function.entries.add(ShaderAttribute.skinIDs.name());
                    node.function.entries.add(ShaderAttribute.skinWeights.name());
                    node.function.functions.add(ShaderVariable.posIn.name());
                    node.function.structs.add(ShaderVariable.position.name());
                    node.function.varyings.add(ShaderVariable.position.name());
                    node.function.requiredBlocks.add(posIn);
                    break;
                // Carries no code of its own. It declares SKIN_NORMAL so the #ifdef blocks in the
                // skin code accumulate and write nrm, and it pulls in nrmIn, which those blocks
                // read. skinT does the same for the tangent.
                case skinN:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("");
                    node.function.uniformDecls.add(DefineConstant.SKIN_NORMAL.name());
                    node.function.functions.add(ShaderVariable.nrmIn.name());
                    node.function.varyings.add(ShaderVariable.nrm.name());
                    node.function.requiredBlocks.add(nrmIn);
                    break;
                case skinT:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("");
                    node.function.uniformDecls.add(DefineConstant.SKIN_TANGENT.name());
                    node.function.functions.add(ShaderVariable.tanIn.name());
                    node.function.varyings.add(ShaderVariable.tan.name());
                    node.function.requiredBlocks.add(tanIn);
                    break;
                // Adds weighted offsets of four target positions to posIn, or two under FAST. With
                // targetPos0 (0, 1, 0) at weight 0.5 and the other weights at 0, position rises by
                // 0.5 in y. The result is also stored back into posIn, so code that reads posIn
                // after this block sees the morphed shape.
                case morphTargets:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("" +
                            "\tposition = posIn;\n" +
                            "\tposition.xyz +=\n" +
                            "\t\ttargetPos0 * targetWeight0\n" +
                            "\t\t+ targetPos1 * targetWeight1\n" +
                            "#ifndef FAST\n" +
                            "\t\t+ targetPos2 * targetWeight2\n" +
                            "\t\t+ targetPos3 * targetWeight3\n" +
                            "#endif\n" +
                            "\t;\n" +
                            "\tposIn = position;\n");
                    node.function.attributeDecls.add(ShaderUniform.Predefined.targetWeight0.name());
                    node.function.attributeDecls.add(ShaderUniform.Predefined.targetWeight1.name());
                    node.function.attributeDecls.add(ShaderUniform.Predefined.targetWeight2.name());
                    node.function.attributeDecls.add(ShaderUniform.Predefined.targetWeight3.name());
                    node.function.structs.add(ShaderVariable.posIn.name());
                    node.function.structs.add(ShaderVariable.position.name());
                    node.function.entries.add(ShaderAttribute.targetPos0.name());
                    node.function.entries.add(ShaderAttribute.targetPos1.name());
                    node.function.entries.add(ShaderAttribute.targetPos2.name());
                    node.function.entries.add(ShaderAttribute.targetPos3.name());
                    node.function.requiredBlocks.add(posIn);
                    break;
                // Same accumulation for the normal here and for the tangent below, each also
                // written back to its input variable.
                case morphTargetsN:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("" +
                            "\tnrm = nrmIn\n" +
                            "\t\t+ targetNrm0 * targetWeight0\n" +
                            "\t\t+ targetNrm1 * targetWeight1\n" +
                            "#ifndef FAST\n" +
                            "\t\t+ targetNrm2 * targetWeight2\n" +
                            "\t\t+ targetNrm3 * targetWeight3\n" +
                            "#endif\n" +
                            "\t;\n" +
                            "\tnrmIn = nrm;\n");
                    node.function.attributeDecls.add(ShaderUniform.Predefined.targetWeight0.name());
                    node.function.attributeDecls.add(ShaderUniform.Predefined.targetWeight1.name());
                    node.function.attributeDecls.add(ShaderUniform.Predefined.targetWeight2.name());
                    node.function.attributeDecls.add(ShaderUniform.Predefined.targetWeight3.name());
                    node.function.structs.add(ShaderVariable.nrmIn.name());
                    node.function.structs.add(ShaderVariable.nrm.name());
                    node.function.entries.add(ShaderAttribute.targetNrm0.name());
                    node.function.entries.add(ShaderAttribute.targetNrm1.name());
                    node.function.entries.add(ShaderAttribute.targetNrm2.name());
                    node.function.entries.add(ShaderAttribute.targetNrm3.name());
                    node.function.requiredBlocks.add(nrmIn);
                    break;
                case morphTargetsT:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("" +
                            "\ttan = tanIn\n" +
                            "\t\t+ targetTan0 * targetWeight0\n" +
                            "\t\t+ targetTan1 * targetWeight1\n" +
                            "#ifndef FAST\n" +
                            "\t\t+ targetTan2 * targetWeight2\n" +
                            "\t\t+ targetTan3 * targetWeight3\n" +
                            "#endif\n" +
                            "\t;\n" +
                            "\ttanIn = tan;\n");
                    node.function.attributeDecls.add(ShaderUniform.Predefined.targetWeight0.name());
                    node.function.attributeDecls.add(ShaderUniform.Predefined.targetWeight1.name());
                    node.function.attributeDecls.add(ShaderUniform.Predefined.targetWeight2.name());
                    node.function.attributeDecls.add(ShaderUniform.Predefined.targetWeight3.name());
                    node.function.structs.add(ShaderVariable.tanIn.name());
                    node.function.structs.add(ShaderVariable.tan.name());
                    node.function.entries.add(ShaderAttribute.targetTan0.name());
                    node.function.entries.add(ShaderAttribute.targetTan1.name());
                    node.function.entries.add(ShaderAttribute.targetTan2.name());
                    node.function.entries.add(ShaderAttribute.targetTan3.name());
                    node.function.requiredBlocks.add(tanIn);
                    break;
                // Passes the eye-space normal to the fragment stage through the varying n. Its
                // used blocks are nrmIn and mvEye, the blocks that produce nrm and nrmEye.
                case normal:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("" +
                            "\tn = nrmEye;\n");
                    node.function.declarations.add(VaryingConstant.n.name());
                    node.function.functions.add(ShaderVariable.nrmEye.name());
                    node.function.usedBlocks.add(nrmIn);
                    node.function.usedBlocks.add(mvEye);

                    // The fragment part renormalizes the interpolated n, because interpolating
                    // between unit normals shortens the vector. The lighting dot products rely on
                    // nrm having unit length.
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\tLOWP vec3 nrm = normalize(n);\n");
                    node.unit.declarations.add(VaryingConstant.n.name());
                    node.unit.varyings.add(ShaderVariable.nrm.name());

                    // n * TBN multiplies a row vector by the matrix, which in GLSL equals
                    // transpose(TBN) * n. With tangent, bitangent and normal as the columns, this
                    // gives the normal's components along those axes, which moves it into tangent
                    // space.
                    ShaderSource.GuardedShaderNode normalGuard = new ShaderSource.GuardedShaderNode();
                    normalGuard.function = new ShaderSource.FunctionBlock("\tn *= TBN;\n");
                    normalGuard.function.structs.add(VaryingConstant.n.name());
                    normalGuard.function.structs.add(ShaderVariable.TBN.name());
                    node.children.add(normalGuard);
                    break;
                // Passes the eye-space position as a full vec4 through the varying v. The fragment
                // part normalizes v.xyz into the unit view vector vertex, while the light blocks
                // divide v.xyz by v.w to get the actual point.
                case v:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("" +
                            "\tv = posEye;\n");
                    node.function.declarations.add(VaryingConstant.v.name());
                    node.function.functions.add(ShaderVariable.posEye.name());
                    node.function.usedBlocks.add(posIn);
                    node.function.usedBlocks.add(mvEye);

                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\tHIGHP vec3 vertex = normalize(v.xyz);\n");
                    node.unit.varyings.add(ShaderVariable.vertex.name());
                    node.unit.declarations.add(VaryingConstant.v.name());

                    // The guarded child moves v.xyz into tangent space in the same way as n and
                    // leaves v.w untouched. When it is emitted, EYE.xy in the parallax variants
                    // lies along the tangent and bitangent.
                    ShaderSource.GuardedShaderNode vertexGuard = new ShaderSource.GuardedShaderNode();
                    vertexGuard.function = new ShaderSource.FunctionBlock("\tv.xyz *= TBN;\n");
                    vertexGuard.function.structs.add(VaryingConstant.v.name());
                    vertexGuard.function.structs.add(ShaderVariable.TBN.name());
                    node.children.add(vertexGuard);
                    break;
                // The light-direction blocks for each index delegate to lightDirNode.
                case l0:
                    node = lightDirNode(0);
                    break;
                case l1:
                    node = lightDirNode(1);
                    break;
                case l2:
                    node = lightDirNode(2);
                    break;
                case l3:
                    node = lightDirNode(3);
                    break;
                case uv:
                    node = texCoordNode();
                    break;
                // Base color from a uniform. specFactor starts at 1, so a specular map scales the
                // specular term down from full strength.
                case uniformColor:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\tLOWP vec4 lightColor = uniformColor;\n" +
                            "\tLOWP float specFactor = 1.0;\n");
                    node.unit.attributeDecls.add(ShaderUniform.Predefined.uniformColor.name());
                    node.unit.varyings.add(ShaderVariable.lightColor.name());
                    node.unit.varyings.add(ShaderVariable.specFactor.name());
                    break;
                // Same role as uniformColor but per vertex: the color attribute travels through
                // the varying vColor and becomes the fragment's lightColor.
                case vertexColor:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("" +
                            "\tvColor = color;\n");
                    node.function.entries.add(ShaderAttribute.color.name());
                    node.function.declarations.add(VaryingConstant.vColor.name());
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\tLOWP vec4 lightColor = vColor;\n" +
                            "\tLOWP float specFactor = 1.0;\n");
                    node.unit.declarations.add(VaryingConstant.vColor.name());
                    node.unit.varyings.add(ShaderVariable.lightColor.name());
                    node.unit.varyings.add(ShaderVariable.specFactor.name());
                    break;
                // Starts the per-vertex lighting sum: the varying lightColor begins at
                // globalAmbient, and each vertexLighting block adds one light to it. It also
                // declares the vertex-stage specFactor that those blocks pass on.
                case lightColorVert:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("" +
                            "\tlightColor = globalAmbient;\n" +
                            "\tLOWP float specFactor = 1.0;\n");
                    node.function.attributeDecls.add(ShaderUniform.Predefined.globalAmbient.name());
                    node.function.declarations.add(VaryingConstant.lightColor.name());
                    node.function.varyings.add(ShaderVariable.specFactor.name());
                    break;
                // Fragment counterpart: a local lightColor starting at globalAmbient, which the
                // pixel and toon lighting blocks add to.
                case lightColorFrag:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\tLOWP vec4 lightColor = globalAmbient;\n" +
                            "\tLOWP float specFactor = 1.0;\n");
                    node.unit.attributeDecls.add(ShaderUniform.Predefined.globalAmbient.name());
                    node.unit.varyings.add(ShaderVariable.lightColor.name());
                    node.unit.varyings.add(ShaderVariable.specFactor.name());
                    break;
                // Has no code; it only declares ALPHA_COMP and ALPHA_COMPREF, so the discard tests
                // written in diffuseMap, diffuse2Map and opacityMap take effect.
                case alphaTest:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("");
                    node.unit.uniformDecls.add(DefineConstant.ALPHA_COMP.name());
                    node.unit.uniformDecls.add(DefineConstant.ALPHA_COMPREF.name());
                    break;
                // gl_Position is the model-view-projection matrix times position, so it reflects
                // what the morph and skin blocks wrote. gl_FragColor takes mixColor, so any block
                // that should change the final color must write position or mixColor.
                case output:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("" +
                            "\tgl_Position = modelViewProjMatrix * position;\n");
                    node.function.attributeDecls.add(ShaderUniform.Predefined.modelViewProjMatrix.name());
                    node.function.functions.add(ShaderVariable.position.name());
                    node.function.requiredBlocks.add(posIn);
                    
                    node.unit = new ShaderSource.ShaderUnit("\tgl_FragColor = mixColor;\n");
                    node.unit.functions.add(ShaderVariable.mixColor.name());
                    
                    // The guarded child copies texCoord into the varying vTexCoords in the vertex
                    // stage. The vTexCoords declaration is recorded on the fragment part, which
                    // texCoordNode's unit reads.
                    ShaderSource.GuardedShaderNode texGuard = new ShaderSource.GuardedShaderNode();
                    texGuard.function = new ShaderSource.FunctionBlock("\tvTexCoords = texCoord;\n");
                    node.unit.declarations.add(VaryingConstant.vTexCoords.name());
                    texGuard.function.functions.add(ShaderVariable.texCoord.name());
                    
                    node.children.add(texGuard);
                    break;
                // Single-sample offset mapping. EYE is the view vector flipped toward the eye, the
                // offset Deye is EYE.xy times lowBumpScale, and height is the sample minus 1,
                // which lies in [-1, 0] for samples in [0, 1]. For example, Deye (0.015, 0) and a
                // sample of 0.6 give height -0.4 and Duv (-0.006, 0). Each averaging pass samples
                // again at texCoord + Duv, adds that height, halves the sum and recomputes Duv.
                case parallax:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\t{\n" +
                            "\t\tHIGHP vec3 EYE = -vertex;\n" +
                            "\t\tHIGHP vec2 Deye = EYE.xy * lowBumpScale;\n" +
                            "\t\t#if (OFFSET_LIMITING == 0)\n" +
                            "\t\t\tDeye /= EYE.z;\n" +
                            "\t\t#endif\n" +
                            "\t\t\n" +
                            "\t\t#if (PARALLAX_UPWARD == 1)\n" +
                            "\t\t\ttexCoord += Deye;\n" +
                            "\t\t#endif\n" +
                            "\t\t\t\n" +
                            "\t\tHIGHP float height = texture2D(heightMapUnit, texCoord).r - 1.0;\n" +
                            "\t\t#if (PARALLAX_INVERT == 1)\n" +
                            "\t\t\theight = -height;\n" +
                            "\t\t#endif\n" +
                            "\t\tHIGHP vec2 Duv = Deye * height;\n" +
                            "\t\t#if (PARALLAX_MULTIPLE_ITERATIONS >= 1)\n" +
                            "\t\t\t#if (PARALLAX_INVERT == 1)\n" +
                            "\t\t\t\theight += 1.0-texture2D(heightMapUnit, texCoord+Duv).r;\n" +
                            "\t\t\t#else\n" +
                            "\t\t\t\theight += texture2D(heightMapUnit, texCoord+Duv).r - 1.0;\n" +
                            "\t\t\t#endif\n" +
                            "\t\t\theight *= 0.5;\n" +
                            "\t\t\tDuv = Deye * height;\n" +
                            "\t\t\t\n" +
                            "\t\t\t#if (PARALLAX_MULTIPLE_ITERATIONS >= 2)\n" +
                            "\t\t\t\t#if (PARALLAX_INVERT == 1)\n" +
                            "\t\t\t\t\theight += 1.0-texture2D(heightMapUnit, texCoord+Duv).r;\n" +
                            "\t\t\t\t#else\n" +
                            "\t\t\t\t\theight += texture2D(heightMapUnit, texCoord+Duv).r - 1.0;\n" +
                            "\t\t\t\t#endif\n" +
                            "\t\t\t\theight *= 0.5;\n" +
                            "\t\t\t\tDuv = Deye * height;\n" +
                            "\t\t\t#endif\n" +
                            "\t\t#endif\n" +
                            "\t\t\n" +
                            "\t\ttexCoord += Duv;\n" +
                            "\t}\n");
                    node.unit.uniformDecls.add(DefineConstant.OFFSET_LIMITING.name());
                    node.unit.uniformDecls.add(DefineConstant.PARALLAX_MULTIPLE_ITERATIONS.name());
                    node.unit.uniformDecls.add(DefineConstant.PARALLAX_UPWARD.name());
                    node.unit.uniformDecls.add(DefineConstant.PARALLAX_INVERT.name());
                    node.unit.attributeDecls.add(UniformConstant.lowBumpScale.name());
                    node.unit.attributeDecls.add(UniformConstant.heightMapUnit.name());
                    node.unit.structs.add(ShaderVariable.texCoord.name());
                    node.unit.functions.add(ShaderVariable.vertex.name());
                    node.unit.requiredBlocks.add(uv);
                    node.unit.requiredBlocks.add(v);
                    break;
                // Linear ray march: height starts at 1 and drops by Dh = -1/linearSteps while
                // texCoord moves by Duv, stopping at the first sample above the ray. If the hit
                // comes after the first step, the ray is intersected with the line through the
                // last two samples to place texCoord between them. A first-step hit keeps that
                // step's coordinate. The loop is capped at linearSteps, so a surface that is never
                // hit leaves texCoord at st - Deye.
                case parallaxOcclusion:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\t{\n" +
                            "\t\n" +
                            "\t\tHIGHP vec2 st = texCoord;\n" +
                            "\t\t\n" +
                            "\t\tint n = 0;\n" +
                            "\t\tHIGHP float height = 1.0;\n" +
                            "\t\t\n" +
                            "\t\tHIGHP vec3 EYE = -vertex;\n" +
                            "\t\tHIGHP vec2 Deye = EYE.xy * bumpScale;\n" +
                            "\t\t#if (OFFSET_LIMITING == 0)\n" +
                            "\t\t\tDeye /= EYE.z;\n" +
                            "\t\t#endif\n" +
                            "\t\t\n" +
                            "\t\tint linearSteps = int(mix(float(maxSteps), float(minSteps), dot(EYE, nrm)));\n" +
                            "\t\t\n" +
                            "\t\tHIGHP float Dh = -1.0 / float(linearSteps);\n" +
                            "\t\tHIGHP vec2 Duv = Deye * Dh;\n" +
                            "\t\t\n" +
                            "\t\t#if (PARALLAX_UPWARD == 1)\n" +
                            "\t\t\tst += Deye;\n" +
                            "\t\t\ttexCoord = st;\n" +
                            "\t\t#endif\n" +
                            "\t\t\t\n" +
                            "\t\tHIGHP float texelHeight = 1.0;\n" +
                            "\t\twhile(n < linearSteps) {\n" +
                            "\t\t\tn++;\n" +
                            "\t\t\theight += Dh; texCoord += Duv;\n" +
                            "\t\t\tHIGHP float h = texture2D(heightMapUnit, texCoord).r;\n" +
                            "\t\t\t#if (PARALLAX_INVERT == 1)\n" +
                            "\t\t\t\th = 1.0-h;\n" +
                            "\t\t\t#endif\n" +
                            "\t\t\tif(h > height) {\n" +
                            "\t\t\t\tif(n > 1) {\n" +
                            "\t\t\t\t\t\n" +
                            "\t\t\t\t\tHIGHP float duv = length(Duv);\n" +
                            "\t\t\t\t\t\n" +
                            "\t\t\t\t\tHIGHP float d2 = length(texCoord-st);\n" +
                            "\t\t\t\t\tHIGHP float h2 = h;\n" +
                            "\t\t\t\t\tHIGHP float h1 = texelHeight;\n" +
                            "\t\t\t\t\t\n" +
                            "\t\t\t\t\tHIGHP float as = (h2-h1) / duv;\n" +
                            "\t\t\t\t\tHIGHP float bs = h2-as*d2;\n" +
                            "\t\t\t\t\tHIGHP float av = Dh/duv;\n" +
                            "\t\t\t\t\t\t\n" +
                            "\t\t\t\t\tHIGHP float y = (bs*av-/*bv**/as) / (av-as);\n" +
                            "\t\t\t\t\ttexCoord = st+Deye*(y-1.0);\n" +
                            "\t\t\t\t}\n" +
                            "\t\t\t\t\n" +
                            "\t\t\t\tbreak;\n" +
                            "\t\t\t}\n" +
                            "\t\t\ttexelHeight = h;\n" +
                            "\t\t}\n" +
                            "\t}");
                    node.unit.uniformDecls.add(DefineConstant.OFFSET_LIMITING.name());
                    node.unit.uniformDecls.add(DefineConstant.PARALLAX_UPWARD.name());
                    node.unit.uniformDecls.add(DefineConstant.PARALLAX_INVERT.name());
                    node.unit.attributeDecls.add(UniformConstant.bumpScale.name());
                    // The uniform list names minSteps and maxSteps but not linearSteps, because
                    // the block computes its own local linearSteps. The local int n likewise hides
                    // the varying n inside the braces.
                    node.unit.attributeDecls.add(UniformConstant.minSteps.name());
                    node.unit.attributeDecls.add(UniformConstant.maxSteps.name());
                    node.unit.attributeDecls.add(UniformConstant.heightMapUnit.name());
                    node.unit.structs.add(ShaderVariable.texCoord.name());
                    node.unit.functions.add(ShaderVariable.vertex.name());
                    node.unit.functions.add(ShaderVariable.nrm.name());
                    node.unit.requiredBlocks.add(uv);
                    node.unit.requiredBlocks.add(v);
                    node.unit.requiredBlocks.add(normal);
                    break;
                // First a linear search: lowerUV and lowerH keep the previous sample, which was
                // still under the ray, and upperUV and upperH keep the first sample that reached
                // it. This while loop has no step cap; for samples in [0, 1] it ends by the time
                // height falls to 0. Then binarySteps rounds intersect the view ray with the line
                // through the two bracketing samples, replace whichever bound the new sample falls
                // on, and stop early on an exact match.
                case intervalMapping:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\t{\n" +
                            "\t\tHIGHP vec2 st = texCoord;\n" +
                            "\t\t\n" +
                            "\t\tHIGHP float height = 1.0;\n" +
                            "\t\t\n" +
                            "\t\t//Eye in tangent space\n" +
                            "\t\tHIGHP vec3 EYE = -vertex;\n" +
                            "\t\tHIGHP vec2 Deye = EYE.xy * bumpScale;\n" +
                            "\t\t#if (OFFSET_LIMITING == 0)\n" +
                            "\t\t\tDeye /= EYE.z;\n" +
                            "\t\t#endif\n" +
                            "\t\t\t\n" +
                            "\t\tHIGHP float Dh = -1.0 / float(linearSteps);\n" +
                            "\t\tHIGHP vec2 Duv = Deye * Dh;\n" +
                            "\t\t\n" +
                            "\t\t#if (PARALLAX_UPWARD == 1)\n" +
                            "\t\t\tst += Deye;\n" +
                            "\t\t\ttexCoord = st;\n" +
                            "\t\t#endif\n" +
                            "\t\t\n" +
                            "\t\tHIGHP float upperH = texture2D(heightMapUnit, texCoord).r;\n" +
                            "\t\t#if (PARALLAX_INVERT == 1)\n" +
                            "\t\t\tupperH = 1.0-upperH;\n" +
                            "\t\t#endif\n" +
                            "\t\tHIGHP float lowerH = 1.0;\n" +
                            "\t\tvec2 upperUV = texCoord;\n" +
                            "\t\tHIGHP vec2 lowerUV = texCoord;\n" +
                            "\t\t\n" +
                            "\t\twhile (upperH < height) {\n" +
                            "\t\t\tlowerUV = upperUV;\n" +
                            "\t\t\tlowerH = upperH;\n" +
                            "\t\t\theight += Dh; upperUV += Duv;\n" +
                            "\t\t\tupperH = texture2D(heightMapUnit, upperUV).r;\n" +
                            "\t\t\t#if (PARALLAX_INVERT == 1)\n" +
                            "\t\t\t\tupperH = 1.0-upperH;\n" +
                            "\t\t\t#endif\n" +
                            "\t\t}\n" +
                            "\t\t\n" +
                            "\t\ttexCoord = lowerUV;\n" +
                            "\t\t\n" +
                            "\t\t\n" +
                            "\t\tHIGHP float aView = Dh;\n" +
                            "\t\tHIGHP vec2 bView = Duv - Dh * st;\n" +
                            "\t\tHIGHP vec2 cView = Duv;\n" +
                            "\t\tHIGHP float DhOverDuvLength = Dh / length(Duv);\n" +
                            "\t\t\n" +
                            "\t\tfor(int i = 0; i < binarySteps; i++) {\n" +
                            "\t\t\tHIGHP float a = upperH - lowerH;\n" +
                            "\t\t\tHIGHP vec2 c = upperUV - lowerUV;\n" +
                            "\t\t\tHIGHP vec2 b = upperH * c - a * upperUV;\n" +
                            "\t\t\t\n" +
                            "\t\t\tHIGHP vec2 pointUV = ((b * cView) - (bView * c)) / ((aView * c) - (a * cView));\n" +
                            "\t\t\tHIGHP float pointH = 1.0 + length(pointUV-st) * DhOverDuvLength;\n" +
                            "\t\t\tHIGHP float texelHeight = texture2D(heightMapUnit, pointUV).r;\n" +
                            "\t\t\t#if (PARALLAX_INVERT == 1)\n" +
                            "\t\t\t\ttexelHeight = 1.0-texelHeight;\n" +
                            "\t\t\t\tpointH = 1.0-pointH;\n" +
                            "\t\t\t#endif\n" +
                            "\t\t\tif(texelHeight < pointH) {\n" +
                            "\t\t\t\tlowerUV = pointUV;\n" +
                            "\t\t\t\tlowerH = texelHeight;\n" +
                            "\t\t\t\ttexCoord = lowerUV;\n" +
                            "\t\t\t\theight = lowerH;\n" +
                            "\t\t\t}\n" +
                            "\t\t\telse if(texelHeight > pointH) {\n" +
                            "\t\t\t\tupperUV = pointUV;\n" +
                            "\t\t\t\tupperH = texelHeight;\n" +
                            "\t\t\t\ttexCoord = upperUV;\n" +
                            "\t\t\t\theight = upperH;\n" +
                            "\t\t\t}\n" +
                            "\t\t\telse {\n" +
                            "\t\t\t\ttexCoord = pointUV;\n" +
                            "\t\t\t\theight = texelHeight;\n" +
                            "\t\t\t\tbreak;\n" +
                            "\t\t\t}\n" +
                            "\t\t}\n" +
                            "\t}");
                    node.unit.uniformDecls.add(DefineConstant.OFFSET_LIMITING.name());
                    node.unit.uniformDecls.add(DefineConstant.PARALLAX_UPWARD.name());
                    node.unit.uniformDecls.add(DefineConstant.PARALLAX_INVERT.name());
                    node.unit.attributeDecls.add(UniformConstant.bumpScale.name());
                    node.unit.attributeDecls.add(UniformConstant.linearSteps.name());
                    node.unit.attributeDecls.add(UniformConstant.binarySteps.name());
                    node.unit.attributeDecls.add(UniformConstant.heightMapUnit.name());
                    node.unit.structs.add(ShaderVariable.texCoord.name());
                    node.unit.functions.add(ShaderVariable.vertex.name());
                    node.unit.requiredBlocks.add(uv);
                    node.unit.requiredBlocks.add(v);
                    break;
                // Same linear search as steepParallax, followed by a binary search. Each of the
                // binarySteps rounds halves Dh, probes at texCoord + Duv, and advances only if
                // that sample is still under the ray. With linearSteps 8 and binarySteps 4, the
                // probe steps are 0.0625, 0.03125, 0.015625 and 0.0078125 of the full depth.
                case reliefMapping:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\t{\n" +
                            "\t\tHIGHP float height = 1.0;\n" +
                            "\t\t\n" +
                            "\t\tHIGHP vec3 EYE = -vertex;\n" +
                            "\t\tHIGHP vec2 Deye = EYE.xy * bumpScale;\n" +
                            "\t\t#if (OFFSET_LIMITING == 0)\n" +
                            "\t\t\tDeye /= EYE.z;\n" +
                            "\t\t#endif\n" +
                            "\t\t\n" +
                            "\t\tHIGHP float Dh = -1.0 / float(linearSteps);\n" +
                            "\t\tHIGHP vec2 Duv = Deye * Dh;\n" +
                            "\t\t#if (PARALLAX_UPWARD == 1)\n" +
                            "\t\t\ttexCoord += Deye;\n" +
                            "\t\t#endif\n" +
                            "\t\t\n" +
                            "\t\tHIGHP float texelHeight = texture2D(heightMapUnit, texCoord).r;\n" +
                            "\t\t#if (PARALLAX_INVERT == 1)\n" +
                            "\t\t\ttexelHeight = 1.0-texelHeight;\n" +
                            "\t\t#endif\n" +
                            "\t\t\n" +
                            "\t\twhile (texelHeight < height) {\n" +
                            "\t\t\theight += Dh; texCoord += Duv;\n" +
                            "\t\t\ttexelHeight = texture2D(heightMapUnit, texCoord).r;\n" +
                            "\t\t\t#if (PARALLAX_INVERT == 1)\n" +
                            "\t\t\t\ttexelHeight = 1.0-texelHeight;\n" +
                            "\t\t\t#endif\n" +
                            "\t\t}\n" +
                            "\t\t\n" +
                            "\t\tfor(int i = 0; i < binarySteps; i++) {\n" +
                            "\t\t\tDh *= 0.5; Duv = Deye * Dh;\n" +
                            "\t\t\ttexelHeight = texture2D(heightMapUnit, texCoord + Duv).r;\n" +
                            "\t\t\t#if (PARALLAX_INVERT == 1)\n" +
                            "\t\t\t\ttexelHeight = 1.0-texelHeight;\n" +
                            "\t\t\t#endif\n" +
                            "\t\t\tif(texelHeight < height) {\n" +
                            "\t\t\t\theight += Dh; texCoord += Duv;\n" +
                            "\t\t\t}\n" +
                            "\t\t}\n" +
                            "\t}");
                    node.unit.uniformDecls.add(DefineConstant.OFFSET_LIMITING.name());
                    node.unit.uniformDecls.add(DefineConstant.PARALLAX_UPWARD.name());
                    node.unit.uniformDecls.add(DefineConstant.PARALLAX_INVERT.name());
                    node.unit.attributeDecls.add(UniformConstant.bumpScale.name());
                    node.unit.attributeDecls.add(UniformConstant.linearSteps.name());
                    node.unit.attributeDecls.add(UniformConstant.binarySteps.name());
                    node.unit.attributeDecls.add(UniformConstant.heightMapUnit.name());
                    node.unit.structs.add(ShaderVariable.texCoord.name());
                    node.unit.functions.add(ShaderVariable.vertex.name());
                    node.unit.requiredBlocks.add(uv);
                    node.unit.requiredBlocks.add(v);
                    break;
                // Linear search only: texCoord ends at the first step whose sample reaches the ray
                // height, so the result moves in whole multiples of Duv. With linearSteps 8, each
                // step is an eighth of the full offset Deye. The loop has no step cap.
                case steepParallax:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\t{\n" +
                            "\t\tHIGHP vec3 EYE = -vertex;\n" +
                            "\t\tHIGHP vec2 Deye = EYE.xy * bumpScale;\n" +
                            "\t\t#if OFFSET_LIMITING == 0\n" +
                            "\t\t\tDeye /= EYE.z;\n" +
                            "\t\t#endif\n" +
                            "\t\n" +
                            "\t\tHIGHP float Dh = -1.0 / float(linearSteps);\n" +
                            "\t\tHIGHP vec2 Duv = Deye * Dh;\n" +
                            "\t\tfloat height = 1.0;\n" +
                            "\t\t#if (PARALLAX_UPWARD == 1)\n" +
                            "\t\t\ttexCoord += Deye;\n" +
                            "\t\t#endif\n" +
                            "\t\t\t\n" +
                            "\t\tHIGHP float texelHeight = texture2D(heightMapUnit, texCoord).r;\n" +
                            "\t\t#if (PARALLAX_INVERT == 1)\n" +
                            "\t\t\ttexelHeight = 1.0-texelHeight;\n" +
                            "\t\t#endif\n" +
                            "\t\t\n" +
                            "\t\twhile (texelHeight < height) {\n" +
                            "\t\t\theight += Dh; texCoord += Duv;\n" +
                            "\t\t\ttexelHeight = texture2D(heightMapUnit, texCoord).r;\n" +
                            "\t\t\t#if (PARALLAX_INVERT == 1)\n" +
                            "\t\t\t\ttexelHeight = 1.0-texelHeight;\n" +
                            "\t\t\t#endif\n" +
                            "\t\t}\n" +
                            "\t}");
                    node.unit.uniformDecls.add(DefineConstant.OFFSET_LIMITING.name());
                    node.unit.uniformDecls.add(DefineConstant.PARALLAX_UPWARD.name());
                    node.unit.uniformDecls.add(DefineConstant.PARALLAX_INVERT.name());
                    node.unit.attributeDecls.add(UniformConstant.bumpScale.name());
                    node.unit.attributeDecls.add(UniformConstant.linearSteps.name());
                    node.unit.attributeDecls.add(UniformConstant.heightMapUnit.name());
                    node.unit.structs.add(ShaderVariable.texCoord.name());
                    node.unit.functions.add(ShaderVariable.vertex.name());
                    node.unit.requiredBlocks.add(uv);
                    node.unit.requiredBlocks.add(v);
                    break;
                // After the linear search, each of the binarySteps rounds samples the height h and
                // the normal map's z at uvh. It then moves uvh along EYE, scaled by bumpScale², by
                // (h - uvh.z) times that z, so the step shrinks as the sample and the ray height
                // meet. With PARALLAX_SILHOUETTE = 1, fragments whose coordinates leave [0, 1] are
                // discarded; when PARALLAX_UPWARD is 1, the Deye shift is removed before that
                // test.
                case iterativeMapping:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\t{\n" +
                            "\t\tHIGHP float height = 1.0;\n" +
                            "\t\t\n" +
                            "\t\tHIGHP vec3 EYE = -vertex;\n" +
                            "\t\tHIGHP vec2 Deye = EYE.xy * bumpScale;\n" +
                            "\t\t#if (OFFSET_LIMITING == 0)\n" +
                            "\t\t\tDeye /= EYE.z;\n" +
                            "\t\t#endif\n" +
                            "\t\t\t\n" +
                            "\t\tHIGHP float Dh = -1.0 / float(linearSteps);\n" +
                            "\t\tHIGHP vec2 Duv = Deye * Dh;\n" +
                            "\t\t#if (PARALLAX_UPWARD == 1)\n" +
                            "\t\t\ttexCoord += Deye;\n" +
                            "\t\t#endif\n" +
                            "\t\t\t\t\n" +
                            "\t\tHIGHP float texelHeight = texture2D(heightMapUnit, texCoord).r;\n" +
                            "\t\t#if (PARALLAX_INVERT == 1)\n" +
                            "\t\t\ttexelHeight = 1.0-texelHeight;\n" +
                            "\t\t#endif\n" +
                            "\t\t\t\n" +
                            "\t\twhile (texelHeight < height) {\n" +
                            "\t\t\theight += Dh; texCoord += Duv;\n" +
                            "\t\t\ttexelHeight = texture2D(heightMapUnit, texCoord).r;\n" +
                            "\t\t\t#if (PARALLAX_INVERT == 1)\n" +
                            "\t\t\t\ttexelHeight = 1.0-texelHeight;\n" +
                            "\t\t\t#endif\n" +
                            "\t\t}\n" +
                            "\t\t\n" +
                            "\t\tHIGHP vec3 uvh = vec3(texCoord, height);\n" +
                            "\t\tEYE *= bumpScale * bumpScale;\n" +
                            "\t\tfor(int i = 0; i < binarySteps; i++) {\n" +
                            "\t\t\tHIGHP float h =  texture2D(heightMapUnit, uvh.st).r;\n" +
                            "\t\t\t#if (PARALLAX_INVERT == 1)\n" +
                            "\t\t\t\th = 1.0-h;\n" +
                            "\t\t\t#endif\n" +
                            "\t\t\tHIGHP float normalZ =  texture2D(normalMapUnit, uvh.st).z;\n" +
                            "\t\t\tuvh += (h - uvh.z) * normalZ * EYE;\n" +
                            "\t\t}\n" +
                            "\t\ttexCoord = uvh.st;\n" +
                            "\t\t\n" +
                            "\t\t#if (PARALLAX_SILHOUETTE == 1)\n" +
                            "\t\t\t#if (PARALLAX_UPWARD == 1)\n" +
                            "\t\t\t\tHIGHP vec2 luv = texCoord - Deye;\n" +
                            "\t\t\t\tif ( any(lessThan(luv, vec2(0.0))) || any(lessThan(vec2(1.0), luv)) )\n" +
                            "\t\t\t\t\tdiscard;\n" +
                            "\t\t\t#else\n" +
                            "\t\t\t\tif ( any(lessThan(texCoord, vec2(0.0))) || any(lessThan(vec2(1.0), texCoord)) )\n" +
                            "\t\t\t\t\tdiscard;\n" +
                            "\t\t\t#endif\n" +
                            "\t\t#endif\n" +
                            "\t}");
                    node.unit.uniformDecls.add(DefineConstant.OFFSET_LIMITING.name());
                    node.unit.uniformDecls.add(DefineConstant.PARALLAX_UPWARD.name());
                    node.unit.uniformDecls.add(DefineConstant.PARALLAX_INVERT.name());
                    node.unit.uniformDecls.add(DefineConstant.PARALLAX_SILHOUETTE.name());
                    node.unit.attributeDecls.add(UniformConstant.bumpScale.name());
                    node.unit.attributeDecls.add(UniformConstant.linearSteps.name());
                    node.unit.attributeDecls.add(UniformConstant.binarySteps.name());
                    node.unit.attributeDecls.add(UniformConstant.heightMapUnit.name());
                    node.unit.attributeDecls.add(UniformConstant.normalMapUnit.name());
                    node.unit.structs.add(ShaderVariable.texCoord.name());
                    node.unit.functions.add(ShaderVariable.vertex.name());
                    node.unit.requiredBlocks.add(uv);
                    node.unit.requiredBlocks.add(v);
                    break;
                // Sphere-map lookup of the reflected view vector: f = 2 sqrt(x² + y² + (z + 1)²),
                // and the coordinate is (x/f + 0.5, y/f + 0.5). A reflected vector (0, 0, 1) gives
                // f = 4 and the map center (0.5, 0.5). A reflected vector (1, 0, 0) gives f ≈ 2.83
                // and u ≈ 0.85. The sample is added to mixColor.
                case sphericalReflection:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\t{\n" +
                            "\t\tMEDIUMP vec3 reflected = /*-*/reflect(vertex, nrm);\n" +
                            "\t\tMEDIUMP float f = 2.0 * sqrt(reflected.x*reflected.x + reflected.y*reflected.y + (reflected.z+1.)*(reflected.z+1.));\n" +
                            "\t\tMEDIUMP vec2 reflectUV = vec2(reflected.x/f + 0.5, reflected.y/f + 0.5);\n" +
                            "\t\tmixColor.rgb += texture2D(reflectionMapUnit, reflectUV).rgb;\n" +
                            "\t}\n");
                    node.unit.attributeDecls.add(UniformConstant.reflectionMapUnit.name());
                    node.unit.structs.add(ShaderVariable.mixColor.name());
                    node.unit.functions.add(ShaderVariable.vertex.name());
                    node.unit.functions.add(ShaderVariable.nrm.name());
                    node.unit.requiredBlocks.add(normal);
                    node.unit.requiredBlocks.add(v);
                    break;
                // Cube-map variant: the reflected vector is normalized and used directly as the
                // lookup direction, and the sample is added to mixColor as in the sphere-map case.
                case cubicalReflection:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\t{\n" +
                            "\t\tMEDIUMP vec3 reflected = reflect(vertex, nrm);\n" +
                            "\t\tmixColor.rgb += textureCube(reflectionCubeMapUnit, normalize(reflected)).rgb;\n" +
                            "\t}\n");
                    node.unit.attributeDecls.add(UniformConstant.reflectionCubeMapUnit.name());
                    node.unit.structs.add(ShaderVariable.mixColor.name());
                    node.unit.functions.add(ShaderVariable.vertex.name());
                    node.unit.functions.add(ShaderVariable.nrm.name());
                    node.unit.requiredBlocks.add(normal);
                    node.unit.requiredBlocks.add(v);
                    break;
                // Computes a refracted vector with eta, then uses the same sphere-map coordinate
                // as reflection; this sample multiplies mixColor instead of adding to it. abs
                // keeps the square root defined: with eta 1.204 and nDotV 0, 1 - 1.449616 =
                // -0.449616 becomes k = 0.449616.
                case sphericalRefraction:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\t{\n" +
                            "\t\tMEDIUMP float nDotV = dot(nrm, vertex);\n" +
                            "\t\tMEDIUMP float k = abs(1. - eta * eta * (1. - nDotV * nDotV));\n" +
                            "\t\tMEDIUMP vec3 refracted = /*(k < 0.) ? vec3(0.) :*/ eta * vertex - (eta * nDotV - sqrt(k)) * n;\n" +
                            "\t\t/*refracted.z *= -1.;*/\n" +
                            "\t\tMEDIUMP float f = 2.0 * sqrt(refracted.x*refracted.x + refracted.y*refracted.y + (refracted.z+1.)*(refracted.z+1.));\n" +
                            "\t\tMEDIUMP vec2 refractUV = vec2(refracted.x/f + 0.5, refracted.y/f + 0.5);\n" +
                            "\t\tmixColor.rgb *= texture2D(refractionMapUnit, refractUV).rgb;\n" +
                            "\t}\n");
                    node.unit.attributeDecls.add(UniformConstant.refractionMapUnit.name());
                    node.unit.attributeDecls.add(UniformConstant.eta.name());
                    node.unit.structs.add(ShaderVariable.mixColor.name());
                    node.unit.functions.add(ShaderVariable.vertex.name());
                    node.unit.functions.add(ShaderVariable.nrm.name());
                    node.unit.requiredBlocks.add(normal);
                    node.unit.requiredBlocks.add(v);
                    break;
                // Cube-map variant: the z of the refracted vector is negated, then the normalized
                // vector is used as the lookup direction, and the sample multiplies mixColor.
                case cubicalRefraction:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\t{\n" +
                            "\t\tMEDIUMP float nDotV = dot(nrm, vertex);\n" +
                            "\t\tMEDIUMP float k = abs(1. - eta * eta * (1. - nDotV * nDotV));\n" +
                            "\t\tMEDIUMP vec3 refracted = /*(k < 0.) ? vec3(0.) :*/ eta * vertex - (eta * nDotV - sqrt(k)) * n;\n" +
                            "\t\trefracted.z *= -1.;\n" +
                            "\t\tMEDIUMP float f = 2.0 * sqrt(refracted.x*refracted.x + refracted.y*refracted.y + (refracted.z+1.)*(refracted.z+1.));\n" +
                            "\t\tvec2 refractUV = vec2(refracted.x/f + 0.5, refracted.y/f + 0.5);\n" +
                            "\t\tmixColor.rgb *= textureCube(refractionCubeMapUnit, normalize(refracted)).rgb;\n" +
                            "\t}\n");
                    node.unit.attributeDecls.add(UniformConstant.refractionCubeMapUnit.name());
                    node.unit.attributeDecls.add(UniformConstant.eta.name());
                    node.unit.structs.add(ShaderVariable.mixColor.name());
                    node.unit.functions.add(ShaderVariable.vertex.name());
                    node.unit.functions.add(ShaderVariable.nrm.name());
                    node.unit.requiredBlocks.add(normal);
                    node.unit.requiredBlocks.add(v);
                    break;
                // Without a diffuse texture, the output color is the lighting result unchanged.
                case noDiffuseMap:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\tLOWP vec4 mixColor = lightColor;\n");
                    node.unit.functions.add(ShaderVariable.lightColor.name());
                    node.unit.varyings.add(ShaderVariable.mixColor.name());
                    break;
                // Combines the texel with lightColor. Outside FAST, float(mixMode) is the mix
                // weight: mode 0 keeps the modulated color and mode 1 the plain texel rgb. For
                // example, lightColor 0.5 and texel 0.8 give 0.4 at mode 0 and 0.8 at mode 1.
                // Alpha is always the product of both alphas and is tested against ALPHA_COMPREF
                // when ALPHA_COMP is declared.
                case diffuseMap:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\tLOWP vec4 texel = texture2D(diffuseMapUnit, texCoord);\n" +
                            "#ifndef FAST\n" +
                            "\tLOWP float mixModeF = float(mixMode);\n" +
                            "\tLOWP vec4 mixColor = vec4(mix(lightColor.rgb * texel.rgb, texel.rgb, mixModeF), lightColor.a * texel.a);\n" +
                            "#else\n" +
                            "\tLOWP vec4 mixColor = vec4(lightColor.rgb * texel.rgb, lightColor.a * texel.a);\n" +
                            "#endif\n" +
                            "\t#ifdef ALPHA_COMP\n" +
                            "\t\tif(mixColor.a < ALPHA_COMPREF) discard;\n" +
                            "\t#endif\n");
                    node.unit.attributeDecls.add(UniformConstant.diffuseMapUnit.name());
                    node.unit.attributeDecls.add(ShaderUniform.Predefined.mixMode.name());
                    node.unit.functions.add(ShaderVariable.lightColor.name());
                    node.unit.functions.add(ShaderVariable.texCoord.name());
                    node.unit.varyings.add(ShaderVariable.mixColor.name());
                    node.unit.requiredBlocks.add(uv);
                    break;
                // Same combination, but the texel is the componentwise product of the diffuse and
                // multi map samples, so samples of 0.8 and 0.5 give 0.4.
                case diffuse2Map:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\tLOWP vec4 texel = texture2D(diffuseMapUnit,texCoord) * texture2D(multiMapUnit, texCoord);\n" +
                            "#ifndef FAST\n" +
                            "\tLOWP float mixModeF = float(mixMode);\n" +
                            "\tLOWP vec4 mixColor = vec4(mix(lightColor.rgb * texel.rgb, texel.rgb, mixModeF), lightColor.a * texel.a);\n" +
                            "#else\n" +
                            "\tLOWP vec4 mixColor = vec4(lightColor.rgb * texel.rgb, lightColor.a * texel.a);\n" +
                            "#endif\n" +
                            "\t#ifdef ALPHA_COMP\n" +
                            "\t\tif(mixColor.a < ALPHA_COMPREF) discard;\n" +
                            "\t#endif\n");
                    node.unit.attributeDecls.add(UniformConstant.diffuseMapUnit.name());
                    node.unit.attributeDecls.add(UniformConstant.multiMapUnit.name());
                    node.unit.attributeDecls.add(ShaderUniform.Predefined.mixMode.name());
                    node.unit.functions.add(ShaderVariable.lightColor.name());
                    node.unit.functions.add(ShaderVariable.texCoord.name());
                    node.unit.varyings.add(ShaderVariable.mixColor.name());
                    node.unit.requiredBlocks.add(uv);
                    break;
                // Replaces nrm with the normal map sample, recentered by 0.5 and normalized: a
                // texel (0.5, 0.5, 1.0) becomes (0, 0, 0.5) and then (0, 0, 1). The result is in
                // tangent space, which is why tangentSpace is listed as a used block.
                case normalMap:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\tnrm = normalize(texture2D(normalMapUnit, texCoord).xyz - 0.5);\n");
                    node.unit.attributeDecls.add(UniformConstant.normalMapUnit.name());
                    node.unit.functions.add(ShaderVariable.nrm.name());
                    node.unit.functions.add(ShaderVariable.texCoord.name());
                    node.unit.requiredBlocks.add(uv);
                    node.unit.usedBlocks.add(tangentSpace);
                    break;
                // Reads alpha from the chosen channel, inverts it if ALPHA_MAP_INVERT is declared,
                // tests it against ALPHA_COMPREF, and then overwrites mixColor.a. Any alpha the
                // diffuse map produced is therefore replaced. alphaTest, listed as a used block,
                // supplies the ALPHA_COMP defines.
                case opacityMap:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\t{\n" +
                            "\t\t#if ALPHA_CHANNEL == 0\n" +
                            "\t\t\tLOWP float a = texture2D(alphaMapUnit, texCoord).r;\n" +
                            "\t\t#endif\n" +
                            "\t\t#if ALPHA_CHANNEL == 1\n" +
                            "\t\t\tLOWP float a = texture2D(alphaMapUnit, texCoord).g;\n" +
                            "\t\t#endif\n" +
                            "\t\t#if ALPHA_CHANNEL == 2\n" +
                            "\t\t\tLOWP float a = texture2D(alphaMapUnit, texCoord).b;\n" +
                            "\t\t#endif\n" +
                            "\t\t#if ALPHA_CHANNEL == 3\n" +
                            "\t\t\tLOWP float a = texture2D(alphaMapUnit, texCoord).a;\n" +
                            "\t\t#endif\n" +
                            "\t\t#ifdef ALPHA_MAP_INVERT\n" +
                            "\t\t\ta = 1.0 - a;\n" +
                            "\t\t#endif\n" +
                            "\t\t#ifdef ALPHA_COMP\n" +
                            "\t\t\tif(a < ALPHA_COMPREF) discard;\n" +
                            "\t\t#endif\n" +
                            "\t\tmixColor.a = a;\n" +
                            "\t}\n");
                    node.unit.uniformDecls.add(DefineConstant.ALPHA_CHANNEL.name());
                    node.unit.attributeDecls.add(UniformConstant.alphaMapUnit.name());
                    node.unit.structs.add(ShaderVariable.mixColor.name());
                    node.unit.functions.add(ShaderVariable.texCoord.name());
                    node.unit.requiredBlocks.add(uv);
                    node.unit.usedBlocks.add(alphaTest);
                    break;
                // Scales specFactor by the red channel, so a red value of 0.25 quarters the
                // specular term that openglFixedLighting adds.
                case specularMap:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\tspecFactor *= texture2D(specularMapUnit, texCoord).r;\n");
                    node.unit.attributeDecls.add(UniformConstant.specularMapUnit.name());
                    node.unit.functions.add(ShaderVariable.texCoord.name());
                    node.unit.structs.add(ShaderVariable.specFactor.name());
                    node.unit.requiredBlocks.add(uv);
                    break;
                // Eye-space position for the view and light blocks. The two guarded children add
                // the eye-space normal and tangent, both normalized after the normalMatrix
                // transform, so the later dot products and the TBN basis get unit vectors.
                case mvEye:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("" +
                            "\tHIGHP vec4 posEye = modelViewMatrix * position;\n");
                    node.function.attributeDecls.add(ShaderUniform.Predefined.modelViewMatrix.name());
                    node.function.functions.add(ShaderVariable.position.name());
                    node.function.varyings.add(ShaderVariable.posEye.name());
                    node.function.usedBlocks.add(posIn);
                    
                    ShaderSource.GuardedShaderNode nrmGuard = new ShaderSource.GuardedShaderNode();
                    nrmGuard.function = new ShaderSource.FunctionBlock("" +
                            "\tLOWP vec3 nrmEye = normalize(normalMatrix * nrm);\n");
                    nrmGuard.function.attributeDecls.add(ShaderUniform.Predefined.normalMatrix.name());
                    nrmGuard.function.functions.add(ShaderVariable.nrm.name());
                    nrmGuard.function.varyings.add(ShaderVariable.nrmEye.name());
                    node.children.add(nrmGuard);
                    
                    ShaderSource.GuardedShaderNode tanGuard = new ShaderSource.GuardedShaderNode();
                    tanGuard.function = new ShaderSource.FunctionBlock("" +
                            "\tLOWP vec3 tanEye = normalize(normalMatrix * tan);\n");
                    tanGuard.function.attributeDecls.add(ShaderUniform.Predefined.normalMatrix.name());
                    tanGuard.function.functions.add(ShaderVariable.tan.name());
                    tanGuard.function.varyings.add(ShaderVariable.tanEye.name());
                    node.children.add(tanGuard);
                    break;
                // Builds a matrix whose columns are tangent, bitangent and normal in eye space.
                // The bitangent is cross(nrmEye, tanEye) times float(tbnOrientation), so the sign
                // of that uniform chooses the handedness. The TBN children of normal, v and the
                // light blocks multiply by this matrix.
                case tangentSpace:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("" +
                            "\tLOWP float tbnOrientationF = float(tbnOrientation);\n" +
                            "\tLOWP mat3 TBN = mat3(tanEye, cross(nrmEye, tanEye) * tbnOrientationF, nrmEye);\n");
                    node.function.varyings.add(ShaderVariable.TBN.name());
                    node.function.structs.add(ShaderVariable.nrmEye.name());
                    node.function.structs.add(ShaderVariable.tanEye.name());
                    node.function.attributeDecls.add(ShaderUniform.Predefined.tbnOrientation.name());
                    node.function.usedBlocks.add(nrmIn);
                    node.function.usedBlocks.add(tanIn);
                    node.function.usedBlocks.add(mvEye);
                    break;
                // Unlit: lightColor is white, so the diffuse texel passes through unchanged.
                case noLighting:
                    node = new ShaderSource.ShaderNode();
                    node.unit = new ShaderSource.ShaderUnit("" +
                            "\tLOWP vec4 lightColor = vec4(1.0);\n");
                    node.unit.varyings.add(ShaderVariable.lightColor.name());
                    break;
                case vertexLighting0:
                    node = vertexLightingNode(0);
                    break;
                case pixelLighting0:
                    node = pixelLightingNode(0);
                    break;
                case toonLighting0:
                    node = toonLightingNode(0);
                    break;
                case vertexLighting1:
                    node = vertexLightingNode(1);
                    break;
                case pixelLighting1:
                    node = pixelLightingNode(1);
                    break;
                case toonLighting1:
                    node = toonLightingNode(1);
                    break;
                case vertexLighting2:
                    node = vertexLightingNode(2);
                    break;
                case pixelLighting2:
                    node = pixelLightingNode(2);
                    break;
                case toonLighting2:
                    node = toonLightingNode(2);
                    break;
                case vertexLighting3:
                    node = vertexLightingNode(3);
                    break;
                case pixelLighting3:
                    node = pixelLightingNode(3);
                    break;
                case toonLighting3:
                    node = toonLightingNode(3);
                    break;
                // Declares FAST in both stages, because #ifndef FAST branches appear in the vertex
                // code and the fragment code alike.
                case fast:
                    node = new ShaderSource.ShaderNode();
                    node.function = new ShaderSource.FunctionBlock("");
                    node.function.uniformDecls.add(DefineConstant.FAST.name());
                    node.unit = new ShaderSource.ShaderUnit("");
                    node.unit.uniformDecls.add(DefineConstant.FAST.name());
                    break;
            // Reached only by a constant that has no case above; every current constant has one.
            default: throw new RuntimeException();
            }
            
            // Ties the node back to its Dependency constant by name.
            node.name = name();
            int order;
            // Gives each node a rank stored in node.order. Input and pass-through blocks share 0;
            // then come skin 1, morph 2, morphTargets 3, vertex lighting 4 to 7, pixel lighting 8
            // to 11, toon lighting 12 to 15, the color sources 16 and 17, alphaTest 18, texture
            // maps 19 to 23, reflection and refraction 24 to 27, the parallax variants 28 to 33,
            // and fast 34. A new constant needs a case here too, or the default throws after its
            // node is built.
            choose_order: switch(this) {
            case posIn:
            case nrmIn:
            case tanIn:
            case l0:
            case l1:
            case l2:
            case l3:
            case skinN:
            case skinT:
            case morphT:
            case morphN:
            case morphUV:
            case morphTargetsT:
            case morphTargetsN:
            case mvEye:
            case uv:
            case lightColorVert:
            case v:
            case normal:
            case lightColorFrag:
            case tangentSpace:
            case noLighting:
            case noDiffuseMap:
            case output:
                order = 0; break choose_order;
            case skin:
                order = 1; break choose_order;
            case morph:
                order = 2; break choose_order;
            case morphTargets:
                order = 3; break choose_order;
            case vertexLighting0:
                order = 4; break choose_order;
            case vertexLighting1:
                order = 5; break choose_order;
            case vertexLighting2:
                order = 6; break choose_order;
            case vertexLighting3:
                order = 7; break choose_order;
            case pixelLighting0:
                order = 8; break choose_order;
            case pixelLighting1:
                order = 9; break choose_order;
            case pixelLighting2:
                order = 10; break choose_order;
            case pixelLighting3:
                order = 11; break choose_order;
            case toonLighting0:
                order = 12; break choose_order;
            case toonLighting1:
                order = 13; break choose_order;
            case toonLighting2:
                order = 14; break choose_order;
            case toonLighting3:
                order = 15; break choose_order;
            case uniformColor:
                order = 16; break choose_order;
            case vertexColor:
                order = 17; break choose_order;
            case alphaTest:
                order = 18; break choose_order;
            case diffuseMap:
                order = 19; break choose_order;
            case diffuse2Map:
                order = 20; break choose_order;
            case normalMap:
                order = 21; break choose_order;
            case opacityMap:
                order = 22; break choose_order;
            case specularMap:
                order = 23; break choose_order;
            case sphericalReflection:
                order = 24; break choose_order;
            case sphericalRefraction:
                order = 25; break choose_order;
            case cubicalReflection:
                order = 26; break choose_order;
            case cubicalRefraction:
                order = 27; break choose_order;
            case parallax:
                order = 28; break choose_order;
            case parallaxOcclusion:
                order = 29; break choose_order;
            case intervalMapping:
                order = 30; break choose_order;
            case reliefMapping:
                order = 31; break choose_order;
            case steepParallax:
                order = 32; break choose_order;
            case iterativeMapping:
                order = 33; break choose_order;
            case fast:
                order = 34; break choose_order;
            default:
                throw new RuntimeException();
            }
            
            node.order = order;
            module = node;
        }
        return module;
        }
    }
    
    /**
     * Shared by uv and morphUV. The vertex part copies the uv attribute into texCoord, and the
     * fragment part rebuilds texCoord from the varying vTexCoords, which output's guarded child
     * fills. Each call returns a new node, so morphUV can replace its vertex function without
     * touching the uv node.
     */
    static final ShaderSource.ShaderNode texCoordNode() {
        ShaderSource.ShaderNode node = new ShaderSource.ShaderNode();
        node.function = new ShaderSource.FunctionBlock("" +
                "\tMEDIUMP vec2 texCoord = uv;\n");
        node.function.entries.add(ShaderAttribute.uv.name());
        node.function.varyings.add(ShaderVariable.texCoord.name());
        
        node.unit = new ShaderSource.ShaderUnit("" +
                "\tMEDIUMP vec2 texCoord = vTexCoords.st;\n");
        node.unit.declarations.add(VaryingConstant.vTexCoords.name());
        node.unit.varyings.add(ShaderVariable.texCoord.name());
        return node;
    }

    // Light and spot directions of light i, computed per fragment or passed through varyings
    static ShaderSource.ShaderNode lightDirNode(int i) {
        ShaderSource.ShaderNode node = new ShaderSource.ShaderNode();
        // Computes the direction from the light's eye-space position. When position.w is 0, xyz is
        // used as a direction; otherwise the fragment's point v.xyz / v.w is subtracted. A light
        // at (0, 0, 0, 1) seen from v (0, 0, -4, 1) gives (0, 0, 4). Under FAST the subtraction is
        // skipped, so every light is treated as a direction.
        node.unit = new ShaderSource.ShaderUnit("" +
                "\tHIGHP vec3 lightDir" + i + " = lightMaterial" + i + ".position.xyz;\n" +
                "#ifndef FAST\n" +
                "\tif(lightMaterial" + i + ".position.w != 0.) {\n" +
                "\t\tlightDir" + i + " -= v.xyz / v.w;\n" +
                "\t}\n" +
                "\tHIGHP vec3 spotDir" + i + " = lightMaterial" + i + ".spotDirection;\n" +
                "#endif\n");
        node.unit.defines.add(LIGHT_MATERIAL_STRUCT);
        node.unit.varyings.add(ShaderVariable.lightDir(i).name());
        node.unit.varyings.add(ShaderVariable.spotDir(i).name());
        node.unit.structs.add(VaryingConstant.v.name());
        node.unit.attributeDecls.add(ShaderUniform.Predefined.lightMaterial(i).name());
        node.unit.requiredBlocks.add(Dependency.v);
        // Per-vertex alternative: computes the same vectors in the vertex stage into the varyings
        // l and sd for this index. Its fragment part then copies the interpolated values into
        // lightDir and spotDir of the same index, which the parent unit declares.
        ShaderSource.GuardedShaderNode lightGuard = new ShaderSource.GuardedShaderNode();
        lightGuard.function = new ShaderSource.FunctionBlock("" +
                "\tl" + i + " = lightMaterial" + i + ".position.xyz;\n" +
                "#ifndef FAST\n" +
                "\tif(lightMaterial" + i + ".position.w != 0.) {\n" +
                "\t\tl" + i + " -= v.xyz / v.w;\n" +
                "\t}\n" +
                "\tsd" + i + " = lightMaterial" + i + ".spotDirection;\n" +
                "#endif\n");
        lightGuard.function.defines.add(LIGHT_MATERIAL_STRUCT);
        lightGuard.function.attributeDecls.add(ShaderUniform.Predefined.lightMaterial(i).name());
        lightGuard.function.declarations.add(VaryingConstant.light(i).name());
        lightGuard.function.declarations.add(VaryingConstant.spotDir(i).name());
        lightGuard.function.structs.add(VaryingConstant.v.name());
        lightGuard.unit = new ShaderSource.ShaderUnit("" +
                "\tlightDir" + i + " = l" + i + ";\n" +
                "#ifndef FAST\n" +
                "\tspotDir" + i + " = sd" + i + ";\n" +
                "#endif\n");
        lightGuard.unit.structs.add(VaryingConstant.spotDir(i).name());
        lightGuard.unit.structs.add(VaryingConstant.light(i).name());
        lightGuard.unit.structs.add(ShaderVariable.lightDir(i).name());
        lightGuard.unit.structs.add(ShaderVariable.spotDir(i).name());
        // Moves the per-vertex light and spot vectors into tangent space with TBN, so they match
        // the tangent-space normal and view vector used by normal mapping and parallax.
        ShaderSource.GuardedShaderNode tbnGuard = new ShaderSource.GuardedShaderNode();
        tbnGuard.function = new ShaderSource.FunctionBlock("" +
                "\tl" + i + " *= TBN;\n" +
                "#ifndef FAST\n" +
                "\tsd" + i + " *= TBN;\n" +
                "#endif\n");
        tbnGuard.function.structs.add(VaryingConstant.light(i).name());
        tbnGuard.function.structs.add(VaryingConstant.spotDir(i).name());
        tbnGuard.function.structs.add(ShaderVariable.TBN.name());
        node.children.add(lightGuard);
        node.children.add(tbnGuard);
        return node;
    }

    // Per-vertex fixed-function lighting of light i
    static ShaderSource.ShaderNode vertexLightingNode(int i) {
        ShaderSource.ShaderNode node = new ShaderSource.ShaderNode();
        // Computes the light direction in eye space per vertex. It then passes the unnormalized
        // eye position v.xyz and the varying n to openglFixedLighting, which adds this light into
        // the varying lightColor. position.w == 0 serves as the directional flag.
        node.function = new ShaderSource.FunctionBlock("" +
                "\t{\n" +
                "\t\tHIGHP vec3 lightDir = lightMaterial" + i + ".position.xyz;\n" +
                "#ifndef FAST\n" +
                "\t\tif(lightMaterial" + i + ".position.w != 0.) {\n" +
                "\t\t\tlightDir -= v.xyz / v.w;\n" +
                "\t\t}\n" +
                "\t\tHIGHP vec3 spotDir = lightMaterial" + i + ".spotDirection;\n" +
                "#endif\n" +
                "\t\topenglFixedLighting(v.xyz, n, lightDir,\n" +
                "#ifndef FAST\n" +
                "\t\t\tspotDir, specFactor,\n" +
                "#endif\n" +
                "\t\t\tlightMaterial" + i + ".ambient,\n" +
                "\t\t\tlightMaterial" + i + ".diffuse,\n" +
                "#ifndef FAST\n" +
                "\t\t\tlightMaterial" + i + ".specular,\n" +
                "\t\t\tlightMaterial" + i + ".shininess,\n" +
                "#endif\n" +
                "\t\t\tlightMaterial" + i + ".position.w == 0.0,\n" +
                "#ifndef FAST\n" +
                "\t\t\tlightMaterial" + i + ".attenuation,\n" +
                "\t\t\tlightMaterial" + i + ".spotCutoff,\n" +
                "\t\t\tlightMaterial" + i + ".spotCosCutoff,\n" +
                "\t\t\tlightMaterial" + i + ".spotExponent,\n" +
                "#endif\n" +
                "\t\t\tlightColor);\n" +
                "\t}\n");
        node.function.defines.add(LIGHT_MATERIAL_STRUCT);
        // openglFixedLighting divides lightDir by its length dist and forms the half vector from
        // lightDir and the view position. It takes the normal's dot product with each: abs when
        // lightingTwoSided is nonzero, clamped at 0 otherwise. Outside FAST, the half-vector term
        // is raised to the shininess, and attenuation is 1 / (x + y dist + z dist²); for example,
        // attenuation (1, 0, 0.25) at dist 2 gives 0.5.
        node.function.prologue.add(FIXED_LIGHTING_FUNCTION);
        // lightingTwoSided is read inside the prologue function, so every node that adds that
        // function also declares this uniform.
        node.function.attributeDecls.add(ShaderUniform.Predefined.lightingTwoSided.name());
        node.function.attributeDecls.add(ShaderUniform.Predefined.lightMaterial(i).name());
        node.function.functions.add(VaryingConstant.v.name());
        node.function.functions.add(VaryingConstant.n.name());
        node.function.functions.add(ShaderVariable.specFactor.name());
        node.function.functions.add(ShaderVariable.lightColor.name());
        node.function.requiredBlocks.add(Dependency.v);
        node.function.requiredBlocks.add(Dependency.normal);
        // lightColorVert supplies the varying lightColor with its globalAmbient start value, plus
        // the vertex-stage specFactor passed to the function.
        node.function.requiredBlocks.add(Dependency.lightColorVert);
        return node;
    }

    // Per-fragment fixed-function lighting of light i
    static ShaderSource.ShaderNode pixelLightingNode(int i) {
        ShaderSource.ShaderNode node = new ShaderSource.ShaderNode();
        // Fragment version: uses the unit view vector vertex, the renormalized nrm, and lightDir
        // of the same index, adding into the local lightColor. Inside the function, when
        // spotCutoff is not 180, a fragment whose cosine to the spot axis is below spotCosCutoff
        // gets att 0, and the rest are scaled by that cosine raised to spotExponent. With cutoff
        // 180, a directional light resets att to 1.
        node.unit = new ShaderSource.ShaderUnit("" +
                "\topenglFixedLighting(vertex, nrm, lightDir" + i + ",\n" +
                "#ifndef FAST\n" +
                "\t\tspotDir" + i + ", specFactor,\n" +
                "#endif\n" +
                "\t\tlightMaterial" + i + ".ambient,\n" +
                "\t\tlightMaterial" + i + ".diffuse,\n" +
                "#ifndef FAST\n" +
                "\t\tlightMaterial" + i + ".specular,\n" +
                "\t\tlightMaterial" + i + ".shininess,\n" +
                "#endif\n" +
                "\t\tlightMaterial" + i + ".position.w == 0.0,\n" +
                "#ifndef FAST\n" +
                "\t\tlightMaterial" + i + ".attenuation,\n" +
                "\t\tlightMaterial" + i + ".spotCutoff,\n" +
                "\t\tlightMaterial" + i + ".spotCosCutoff,\n" +
                "\t\tlightMaterial" + i + ".spotExponent,\n" +
                "#endif\n" +
                "\t\tlightColor);\n");
        node.unit.defines.add(LIGHT_MATERIAL_STRUCT);
        // The function assigns color.a = lDiffuse.a, so each lighting call replaces alpha instead
        // of adding to it, and with several lights the last call sets lightColor's alpha.
        node.unit.prologue.add(FIXED_LIGHTING_FUNCTION);
        node.unit.attributeDecls.add(ShaderUniform.Predefined.lightingTwoSided.name());
        node.unit.attributeDecls.add(ShaderUniform.Predefined.lightMaterial(i).name());
        node.unit.structs.add(ShaderVariable.lightColor.name());
        node.unit.functions.add(ShaderVariable.vertex.name());
        node.unit.functions.add(ShaderVariable.nrm.name());
        node.unit.functions.add(ShaderVariable.lightDir(i).name());
        node.unit.functions.add(ShaderVariable.spotDir(i).name());
        node.unit.functions.add(ShaderVariable.specFactor.name());
        node.unit.requiredBlocks.add(Dependency.v);
        node.unit.requiredBlocks.add(Dependency.normal);
        // light(i) brings in the block that declares lightDir and spotDir for this same index.
        node.unit.requiredBlocks.add(Dependency.light(i));
        node.unit.requiredBlocks.add(Dependency.lightColorFrag);
        return node;
    }

    // Per-fragment toon shading of light i
    static ShaderSource.ShaderNode toonLightingNode(int i) {
        ShaderSource.ShaderNode node = new ShaderSource.ShaderNode();
        // Toon variant with no specular term. The clamped or absolute NdotL is quantized through
        // toonTresholds and toonFactors, and outside FAST the distance attenuation and the spot
        // cone cut apply, with no spot exponent. The added color is att times (ambient + toonAtt
        // times diffuse), so at NdotL 0.6, att 1 and diffuse 0.8 the diffuse part is 0.5 x 0.8 =
        // 0.4.
        node.unit = new ShaderSource.ShaderUnit("" +
                "\ttoon2ShadingLighting(nrm, lightDir" + i + ",\n" +
                "#ifndef FAST\n" +
                "\t\tspotDir" + i + ",\n" +
                "#endif\n" +
                "\t\tlightMaterial" + i + ".ambient,\n" +
                "\t\tlightMaterial" + i + ".diffuse,\n" +
                "#ifndef FAST\n" +
                "\t\tlightMaterial" + i + ".attenuation,\n" +
                "\t\tlightMaterial" + i + ".spotCutoff,\n" +
                "\t\tlightMaterial" + i + ".spotCosCutoff,\n" +
                "#endif\n" +
                "\t\tlightColor);\n");
        node.unit.defines.add(LIGHT_MATERIAL_STRUCT);
        // The cone test sets att to 0 only when spotCutoff is not 180 and the cosine is below
        // spotCosCutoff. As in openglFixedLighting, color.a is replaced by the light's diffuse
        // alpha.
        node.unit.prologue.add("" +
                "void toon2ShadingLighting(\n" +
                "\tconst in LOWP vec3 normal,\n" +
                "\tin HIGHP vec3 lightDir,\n" +
                "#ifndef FAST\n" +
                "\tconst in HIGHP vec3 spotDir,\n" +
                "#endif\n" +
                "\tconst in LOWP vec3 lAmbient,\n" +
                "\tconst in LOWP vec4 lDiffuse,\n" +
                "#ifndef FAST\n" +
                "\tconst in LOWP vec3 lAttenuation,\n" +
                "\tconst in LOWP float lSpotCutoff,\n" +
                "\tconst in LOWP float lSpotCosCutoff,\n" +
                "#endif\n" +
                "\tinout LOWP vec4 color\n" +
                ") {\n" +
                "\tHIGHP float dist = length(lightDir);\n" +
                "\tlightDir /= dist;\n" +
                "\tHIGHP float NdotL = dot(normal, lightDir);\n" +
                "\tif(lightingTwoSided != 0) {\n" +
                "\t\tNdotL = abs(NdotL);\n" +
                "\t}\n" +
                "\telse {\n" +
                "\t\tNdotL = max(NdotL, 0.0);\n" +
                "\t}\n" +
                "\tLOWP float toonAtt = 0.0;\n" +
                "\tif(NdotL > toonTresholds.x) {\n" +
                "\t\ttoonAtt = toonFactors.x;\n" +
                "\t} else if(NdotL > toonTresholds.y) {\n" +
                "\t\ttoonAtt = toonFactors.y;\n" +
                "\t} else if(NdotL > toonTresholds.z) {\n" +
                "\t\ttoonAtt = toonFactors.z;\n" +
                "\t} else if(NdotL > toonTresholds.w) {\n" +
                "\t\ttoonAtt = toonFactors.w;\n" +
                "\t}\n" +
                "#ifndef FAST\n" +
                "\tLOWP float att = 1.0;\tatt /= (\n" +
                "\t\tlAttenuation.x        +\n" +
                "\t\tlAttenuation.y * dist +\n" +
                "\t\tlAttenuation.z * dist * dist);\n" +
                "\tLOWP float spotEffect = dot(normalize(spotDir), -lightDir);\n" +
                "\tatt = ((lSpotCutoff != 180.) && (spotEffect < lSpotCosCutoff)) ? 0.0 : att;\n" +
                "#endif\n" +
                "\tcolor.rgb +=\n" +
                "#ifndef FAST\n" +
                "\t\tatt *\n" +
                "#endif\n" +
                "\t\t(lAmbient + toonAtt * lDiffuse.rgb);\n" +
                "\tcolor.a = lDiffuse.a;\n" +
                "}\n");
        node.unit.attributeDecls.add(ShaderUniform.Predefined.lightMaterial(i).name());
        node.unit.attributeDecls.add(ShaderUniform.Predefined.lightingTwoSided.name());
        node.unit.attributeDecls.add(UniformConstant.toonTresholds.name());
        node.unit.attributeDecls.add(UniformConstant.toonFactors.name());
        node.unit.structs.add(ShaderVariable.lightColor.name());
        node.unit.functions.add(ShaderVariable.nrm.name());
        node.unit.functions.add(ShaderVariable.lightDir(i).name());
        node.unit.functions.add(ShaderVariable.spotDir(i).name());
        node.unit.requiredBlocks.add(Dependency.normal);
        node.unit.requiredBlocks.add(Dependency.light(i));
        node.unit.requiredBlocks.add(Dependency.lightColorFrag);
        return node;
    }
    
    /**
     * Names of the GLSL locals that nodes declare, read or modify; the constants spell the
     * identifiers used in the GLSL strings of this class.
     */
    static enum ShaderVariable {
        vertex, texCoord, nrm, nrmIn, 
        position, posIn, lightDir0, spotDir0, lightDir1, spotDir1, lightDir2, spotDir2, lightDir3, spotDir3,
        tan, tanIn, posEye, nrmEye, tanEye, TBN,
        lightColor,
        mixColor,
        specFactor;

        /**
         * lightDir(i) and spotDir(i) map the indices 0 to 3 onto the numbered names and throw a
         * RuntimeException for any other index.
         */
        public static ShaderVariable lightDir(int i) {
            switch(i) {
            case 0:
                return lightDir0;
            case 1:
                return lightDir1;
            case 2:
                return lightDir2;
            case 3:
                return lightDir3;
            default:
                throw new RuntimeException();
            }
        }

        public static ShaderVariable spotDir(int i) {
            switch(i) {
            case 0:
                return spotDir0;
            case 1:
                return spotDir1;
            case 2:
                return spotDir2;
            case 3:
                return spotDir3;
            default:
                throw new RuntimeException();
            }
        }
    }
    
    /**
     * Varyings passed from the vertex stage to the fragment stage, each with its GLSL type and
     * precision token. declaration() turns a constant into a VaryingDecl with the same name.
     */
    static enum VaryingConstant {
        /**
         * v carries HIGHP, matching the HIGHP lightDir locals computed from v.xyz / v.w. Colors
         * and the normal use LOWP, and texture coordinates and the light and spot vectors use
         * MEDIUMP.
         */
        v(ShaderType.vec4, "HIGHP"), vTexCoords(ShaderType.vec2, "MEDIUMP"), vColor(ShaderType.vec4, "LOWP"),
        n(ShaderType.vec3, "LOWP"),
        l0(ShaderType.vec3, "MEDIUMP"), l1(ShaderType.vec3, "MEDIUMP"), l2(ShaderType.vec3, "MEDIUMP"), l3(ShaderType.vec3, "MEDIUMP"),
        sd0(ShaderType.vec3, "MEDIUMP"), sd1(ShaderType.vec3, "MEDIUMP"), sd2(ShaderType.vec3, "MEDIUMP"), sd3(ShaderType.vec3, "MEDIUMP"),
        lightColor(ShaderType.vec4, "LOWP");
        
        public final ShaderType type;
        public final String precision;
        
        /**
         * light(i) and spotDir(i) pick the l and sd varyings for the indices 0 to 3 and throw a
         * RuntimeException for any other index.
         */
        public static VaryingConstant light(int i) {
            switch(i) {
            case 0:
                return l0;
            case 1:
                return l1;
            case 2:
                return l2;
            case 3:
                return l3;
            default:
                throw new RuntimeException();
            }
        }

        public static VaryingConstant spotDir(int i) {
            switch(i) {
            case 0:
                return sd0;
            case 1:
                return sd1;
            case 2:
                return sd2;
            case 3:
                return sd3;
            default:
                throw new RuntimeException();
            }
        }
        
        private VaryingConstant(ShaderType type, String precision) {
            this.type = type;
            this.precision = precision;
        }
        
        public final ShaderSource.ShaderDeclarations.VaryingDecl declaration() {
            return new ShaderSource.ShaderDeclarations.VaryingDecl(type, precision, name());
        }
    }
}

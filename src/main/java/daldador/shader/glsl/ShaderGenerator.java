/*
 * Builds GLSL shaders by turning each geometry's ShaderConfig, masked by the ShaderGeneratorConfig
 * switches, into a list of dependency blocks whose mask string keys a shader cache in the model's
 * AssetManager. Models and meshes are walked from a root; each geometry, and each geometry held as
 * a key of its references map, gets a full shader and a uniform-color-only variant, attached to
 * the geometry and registered in the asset shader list. Per-slot tangent needs are collected and
 * passed to the mesh in one useTangents call.
 */
package daldador.shader.glsl;

import java.util.Iterator;

import daldador.io.log.Log;
import daldador.model.GeometryData;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.model.material.Map.MapType;
import daldador.model.material.Material;
import daldador.model.util.ModelUtil;
import daldador.opengl.IGL;
import daldador.shader.IShader;
import daldador.util.FastVector;

import app.render.Builtins.Dependency;
import app.render.ShaderBuilder;
import app.render.ShaderSource;
import app.render.ShaderStatistics;

public class ShaderGenerator
{
	
	final public ShaderGeneratorConfig config;
	
	public ShaderGenerator(ShaderGeneratorConfig config)
	{
		this.config = config;
	}
	
	
	final public void generate(Model root)
	{
		FastVector<Model> modelList = ModelUtil.listModels(root);
		Model mdl = null;
		for( Iterator<Model> it = modelList.iterator(); it.hasNext(); )
		{
			mdl = it.next();
			for( Mesh mesh : ModelUtil.listMeshes(mdl, false) )
			{
				generate(mdl, mesh);
			}
		}
	}
	
	final public void generate(Model mdl, Mesh mesh)
	{
		// With no shader list nothing can be registered, so the mesh is skipped after logging.
		if( mdl.assets.shaders == null ) { Log.println("ShaderList not assign to AssetManager"); return; }
		
		int mno = 0, count = mesh.geometries.size();
		boolean[] tangs = new boolean[count];
		boolean t = false;
		GeometryData gdata;
		int mat_id;
		for( ; mno<count; mno++ )
		{
			gdata = mesh.geometries.get(mno);
			mat_id = gdata.getMaterialID();
			// A negative material ID means no material and passes null.
			t |= generateForGeometry(mdl, mat_id<0 ? null : mdl.materials.get(mat_id), gdata);
			if( gdata.references != null )
			{
				// Referenced geometries get their own shaders but share this slot's tangent flag,
				// so the slot needs tangents if it or any referenced geometry does.
				for( Iterator<GeometryData> it = gdata.references.keySet().iterator(); it.hasNext(); )
				{
					gdata = it.next();
					mat_id = gdata.getMaterialID();
					t |= generateForGeometry(mdl, mat_id<0 ? null : mdl.materials.get(mat_id), gdata);
				}
			}
			tangs[mno] = t;
			t = false;
		}
		
		// useTangents gets the whole per-slot array and runs at most once, only when some slot
		// needs tangents; for flags {false, true} it runs at index 1.
		for( mno=0; mno<count; mno++ )
		{
			if( tangs[mno] )
			{
				mesh.useTangents(tangs);
				break;
			}
		}
	}
	
	/**
	 * Returns whether the full shader needs tangents. Generation failures are logged and
	 * swallowed, leaving that shader null; the uniform-only variant is tried only after the full
	 * shader exists.
	 */
	private boolean generateForGeometry(Model mdl, Material material, GeometryData gdata)
	{
		boolean t = false;
		
		ShaderConfig config = new ShaderConfig(material, gdata, false);
		ShaderConfig configUniformColor = new ShaderConfig(material, gdata, true);
		
		GlslShader shad = null, shad00 = null;
		try { shad = generate(mdl.assets, config); } catch( Exception err ) { Log.printStack(err); }
		
		if( shad != null )
		{
			try { shad00 = generate(mdl.assets, configUniformColor); } catch( Exception err ) { Log.printStack(err); }
			 
			t |= assignShadersNeedTangents(gdata, shad, shad00);
			
			mdl.assets.shaders.addShader(shad);
			if( shad00 != null ) {
				mdl.assets.shaders.addShader(shad00);
			}
		}
		
		return t;
	}
	
	/**
	 * Attaches one given shader pair to every geometry of the mesh without generating anything;
	 * referenced geometries are not visited here.
	 */
	public static final void assignShader(Mesh mesh, GlslShader shader, GlslShader shader_uniformColor)
	{
		GeometryData gdata;
		boolean[] tangs = new boolean[mesh.geometries.size()];
		boolean t = false;
		for( int i = 0; i < mesh.geometries.size(); i++ )
		{
			gdata = mesh.geometries.get(i);
			tangs[i] = assignShadersNeedTangents(gdata, shader, shader_uniformColor);
			t |= tangs[i];
		}
		
		if( t ) mesh.useTangents(tangs);
	}
	
	/**
	 * Returns true if tangents are required 
	 *
	 **/
	private static boolean assignShadersNeedTangents(GeometryData gdata, GlslShader shader, GlslShader shader_uniformColor)
	{
		// Set before the checks, so a null shader still replaces what the geometry held and
		// reports no tangents.
		gdata.setShaders(shader, shader_uniformColor);
		if( shader != null )
		{
			if( shader.getActiveAttributeLocation(ShaderAttribute.tangent) >= 0 ) return true;
			
			// Also counts a tangent declaration found verbatim in the vertex source, built from
			// the attribute's type, precision and name, even when its location is negative.
			String vCode = shader.getVertexCode();
			ShaderSource.ShaderDeclarations.AttributeDecl decl = new ShaderSource.ShaderDeclarations.AttributeDecl(ShaderAttribute.tangent.type, ShaderAttribute.tangent.precision, ShaderAttribute.tangent.name());
			if( vCode != null && vCode.contains(decl.toString()) ) return true;
		}
		return false;
	}
	
	public final GlslShader generate(AssetManager assets, ShaderConfig config)
	{
		ShaderSource build = new ShaderSource();
		
		boolean lighting = config.normals;
		
		boolean morphing = (config.morphing && this.config.morphingEnabled);
		boolean morphUV = (config.morphUVs && this.config.morphingEnabled);
		boolean morphTargets = (config.morphTargets && this.config.morphTargetsEnabled);
		boolean skinning = (config.skinning && this.config.skinningEnabled);
		
		// Frame morphing cannot combine with morph targets or skinning once the switches apply;
		// generateForGeometry logs this exception as a failed shader.
		if( morphing && (morphTargets || skinning) )
			throw new IllegalArgumentException();
		
		boolean Normal_morph = false;
		boolean Normal_targets = false;
		boolean Normal_skeleton = false;
		
		if(this.config.fast) build.blocks.add(Dependency.fast);
		
		boolean unlit = true;
		boolean pixel_light = false;
		if( config.uniformOnly )
		{
			build.blocks.add(Dependency.uniformColor);
		} else
		{
			if( lighting )
			{
				final ShaderGeneratorConfig.LightingAlgo[] light_algos = {this.config.light0, this.config.light1, this.config.light2, this.config.light3};
				// The first lit slot fixes the mode: a PerVertex slot sets pixel_light, making
				// later PerPixel and ToonShading slots skip, while a PerPixel or ToonShading slot
				// makes later PerVertex slots skip; None adds nothing. Example: light0 PerPixel,
				// light1 PerVertex, light2 ToonShading adds pixelLighting(0) and toonLighting(2)
				// only.
				for( int i = 0; i < light_algos.length; i++ )
				{
					switch( light_algos[i] )
					{
					case PerVertex:
						if( !unlit && !pixel_light ) continue;
						build.blocks.add(Dependency.vertexLighting(i));
						pixel_light = true;
						unlit = false;
						break;
					case PerPixel:
						if( !unlit && pixel_light ) continue;
						build.blocks.add(Dependency.pixelLighting(i));
						unlit = false;
						break;
					case ToonShading:
						if( !unlit && pixel_light ) continue;
						build.blocks.add(Dependency.toonLighting(i));
						unlit = false;
						break;
					}
				}
			}
			
			// Color blocks apply only with no light block; vertex color wins over uniform color,
			// else noLighting is used.
			if( unlit )
			{
				if( config.vertexColor ) build.blocks.add(Dependency.vertexColor);
				else {
					if( config.uniformColor ) build.blocks.add(Dependency.uniformColor);
					else build.blocks.add(Dependency.noLighting);
				}
			}
		}
		
		if( morphing )
		{
			build.blocks.add(Dependency.morph);
			// Normal animation blocks need a light block; the Normal_* flags let the matching
			// tangent blocks follow a normal map later.
			if( lighting && !unlit )
			{
				build.blocks.add(Dependency.morphN);
				Normal_morph = true;
			}
			if( morphUV ) {
				build.blocks.add(Dependency.morphUV);
			}
		}
		if( morphTargets )
		{
			build.blocks.add(Dependency.morphTargets);
			if( lighting && !unlit )
			{
				build.blocks.add(Dependency.morphTargetsN);
				Normal_targets = true;
			}
		}
		if( skinning )
		{
			build.blocks.add(Dependency.skin);
			if( lighting && !unlit )
			{
				build.blocks.add(Dependency.skinN);
				Normal_skeleton = true;
			}
		}
		
		boolean noDiffuseMap = true;
		final Material material = config.material;
		if( !config.uniformOnly && material != null )
		{
			// Diffuse2 takes priority, so at most one diffuse block and one alphaTest block are
			// added.
			if( this.config.diffuse2Mapping && material.hasActiveMap(MapType.Diffuse2) )
			{
				build.blocks.add(Dependency.diffuse2Map);
				if( config.alphaTest )
				{
					build.blocks.add(Dependency.alphaTest);
				}
				noDiffuseMap = false;
			}
			else if( this.config.diffuseMapping && material.hasActiveMap(MapType.Diffuse) )
			{
				build.blocks.add(Dependency.diffuseMap);
				if( config.alphaTest )
				{
					build.blocks.add(Dependency.alphaTest);
				}
				noDiffuseMap = false;
			}
			if( this.config.opacityMapping && material.hasActiveMap(MapType.Opacity) )
			{
				build.blocks.add(Dependency.opacityMap);
			}
			// Normal, specular, parallax, reflection and refraction blocks need lighting from
			// PerPixel or ToonShading slots; unlit or PerVertex-lit shaders skip them.
			if( !(unlit || pixel_light) )
			{
				if( this.config.normalMapping && material.hasActiveMap(MapType.Normal) )
				{
					build.blocks.add(Dependency.normalMap);
					if( Normal_skeleton ) build.blocks.add(Dependency.skinT);
					if( Normal_morph ) build.blocks.add(Dependency.morphT);
					if( Normal_targets ) build.blocks.add(Dependency.morphTargetsT);
				}
				if( this.config.specularMapping && material.hasActiveMap(MapType.Specular) )
				{
					build.blocks.add(Dependency.specularMap);
				}
				
				if( material.hasActiveMap(MapType.Height) )
				{
					switch( this.config.parallaxMapping )
					{
					case None: break;
					case Parallax: build.blocks.add(Dependency.parallax); break;
					case ParallaxOcclusion: build.blocks.add(Dependency.parallaxOcclusion); break;
					case IntervalMapping: build.blocks.add(Dependency.intervalMapping); break;
					case ReliefParallax: build.blocks.add(Dependency.reliefMapping); break;
					case SteepParallax: build.blocks.add(Dependency.steepParallax); break;
					case IterativeMapping: build.blocks.add(Dependency.iterativeMapping); break;
					}
				}
				
				if( this.config.reflection && material.hasActiveMap(MapType.Reflect) )
				{
					// Here and for refraction below, a cube-map texture target selects the cubical
					// block and any other target the spherical one.
					boolean isCube = material.maps.get(MapType.Reflect).getTextureID().target == IGL.GL_TEXTURE_CUBE_MAP;
					if( isCube ) build.blocks.add(Dependency.cubicalReflection);
					else build.blocks.add(Dependency.sphericalReflection);
				}
				
				if( this.config.refraction && material.hasActiveMap(MapType.Refract) )
				{
					boolean isCube = material.maps.get(MapType.Refract).getTextureID().target == IGL.GL_TEXTURE_CUBE_MAP;
					if( isCube ) build.blocks.add(Dependency.cubicalRefraction);
					else build.blocks.add(Dependency.sphericalRefraction);
				}
				
			}
		}
		
		
		if( noDiffuseMap ) build.blocks.add(Dependency.noDiffuseMap);
		build.blocks.add(Dependency.output);
		
		GlslShader shad = null;
		// The block mask is both the cache key and the build name, so configs yielding the same
		// blocks share one shader.
		String uniqueID = build.getMask();
		
		IShader dupShad = null;
		if( assets != null && assets.shaders != null && null != (dupShad = assets.shaders.get(uniqueID)) )
		{
			if( dupShad instanceof GlslShader ) shad = (GlslShader)dupShad;
		}
		
		if( shad == null )
		{
			final ShaderBuilder builder = new ShaderBuilder();
			
			// Only one thread at a time runs resolve and orderNodes across all builders; build
			// runs outside the lock.
			synchronized(ShaderBuilder.sentinel) {
				builder.resolve(build);
				builder.orderNodes();
			}
			builder.build(uniqueID);
			
			shad = builder.getShader();
			if( shad != null )
			{
				Log.printf("Shader info: %s\n", shad.toString());
				ShaderStatistics info = builder.computeStats();
				Log.printf(" statistics: %s\n", info.toString());
			}
		}
		
		return shad;
	}

}

/*
 * Captures the per-geometry facts that decide which shader blocks ShaderGenerator combines, plus
 * the material whose maps it checks. The first constructor takes the color, normal and alpha flags
 * directly and turns every animation feature off; the second reads normals, morphing, morph
 * targets and skinning from the geometry's vertex data and alpha testing from the material.
 */
package daldador.shader.glsl;

import daldador.math.Vec2Array;
import daldador.model.GeometryData;
import daldador.model.VertexData;
import daldador.model.material.Material;
import daldador.texture.TextureID;

final public class ShaderConfig
{
	
	final Material material;
	final boolean normals;
	final boolean morphing;
	final boolean morphTargets;
	final boolean morphUVs;
	final boolean skinning;
	final boolean uniformColor;
	final boolean vertexColor;
	final boolean alphaTest;
	final boolean uniformOnly;

	
	public ShaderConfig(Material material, boolean uniformColor, boolean vertexColor, boolean normals, boolean alphaTest)
	{
		this.material = material;
		this.uniformColor = uniformColor;
		this.vertexColor = vertexColor;
		this.normals = normals;
		this.alphaTest = alphaTest;
		this.morphing = false;
		this.morphTargets = false;
		this.morphUVs = false;
		this.skinning = false;
		this.uniformOnly = false;
	}
	
	public ShaderConfig(Material material, GeometryData geometry, boolean uniformOnly)
	{
		this.material = material;
		
		VertexData vdata = geometry.getVertices();
		this.normals = vdata.hasNormals();
		this.uniformColor = false;
		this.vertexColor = false;
		
		// A null material never enables alpha testing; the flag only matters when a diffuse map
		// block is added.
		this.alphaTest = (material != null) && (material.getMapAlphaMode(true) == TextureID.AlphaChannelMode.AlphaTest);
		this.uniformOnly = uniformOnly;
		
		this.morphing = vdata.hasMorphing();
		if( morphing )
		{
			boolean differUVs = false;
			Vec2Array lastUVs = null;
			// UV animation is detected by reference identity: the flag turns on once a frame holds
			// a different texCoords array object than the first frame, even with equal contents,
			// while frames sharing one array leave it off.
			for( VertexData vtexdata : vdata.morph.getFrameVertexDatas() )
			{
				if( lastUVs == null ) lastUVs = vtexdata.texCoords;
				else if( lastUVs != vtexdata.texCoords ) {
					differUVs = true;
					break;
				}
			}
			this.morphUVs = differUVs;
		}
		else this.morphUVs = false;
		
		this.morphTargets = vdata.hasMorphTargets();
		this.skinning = vdata.hasSkinning();
	}

}

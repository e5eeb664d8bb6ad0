/*
 * Holds the switches ShaderGenerator applies over each geometry's ShaderConfig: animation
 * features, an algorithm for each of four light slots, texture map kinds, a parallax algorithm and
 * a fast block.
 */
package daldador.shader.glsl;

public class ShaderGeneratorConfig
{

	public static enum LightingAlgo
	{
		None, PerVertex, PerPixel, ToonShading;
	}
	
	public static enum ParallaxAlgo
	{
		None, Parallax, ParallaxOcclusion, IntervalMapping, ReliefParallax, SteepParallax, IterativeMapping;
	}

	
	// Shader infrastructure
	public boolean morphingEnabled = true;
	public boolean morphTargetsEnabled = true;
	public boolean skinningEnabled = true;
	
	// Lighting
	public LightingAlgo light0 = LightingAlgo.PerPixel;
	/**
	 * Slots are read in order light0 to light3, and per-vertex slots are not mixed with per-pixel
	 * or toon slots in one shader.
	 */
	public LightingAlgo light1 = LightingAlgo.None;
	public LightingAlgo light2 = LightingAlgo.None;
	public LightingAlgo light3 = LightingAlgo.None;
	
	// Textures
	public boolean diffuseMapping = true;
	public boolean diffuse2Mapping = true;
	public boolean opacityMapping = true;
	public boolean normalMapping = true;
	public ParallaxAlgo parallaxMapping = ParallaxAlgo.None;
	public boolean reflection = true;
	public boolean refraction = true;
	public boolean specularMapping = true;
	
	// Extra
	public boolean fast = false;

}

/*
 * Holds the settings RendererPipeline reads for one render: a render-mode bit set, bounding-volume
 * options, a picker and a light manager, plus boolean switches packed into one flags int. The
 * public constants are mode bits ORed into renderMode. The private constants are bits of flags
 * only, so equal values across the two groups never collide. A new instance renders Solid, with
 * shaders on and root-model-only picking on.
 */
package daldador.renderer;

import daldador.light.LightManager;
import daldador.scene.picking.Picker;

public class RenderOptions implements Cloneable
{
	/**
	 * Mesh bits sit in the low byte, bounding-volume bits in 0x100 to 0x400 and overlay bits from
	 * 0x1000 up. Each group can therefore be masked alone, as RendererPipeline does with
	 * Bone|Joints|JointsOrient.
	 */
	public static final int Solid = 0x00000001;
	public static final int Wired = 0x00000002;
	public static final int Point = 0x00000004;
	public static final int Transparent = 0x00000008;
	public static final int Outlining = 0x00000010;
	public static final int BVSolid = 0x00000100;
	public static final int BVWired = 0x00000200;
	public static final int BVTransparent = 0x00000400;
	public static final int TBN = 0x00001000;
	public static final int Bone = 0x00002000;
	public static final int Joints = 0x00004000;
	public static final int JointsOrient = 0x00008000;

	private static final int DRAW_WORLD_AXIS = 0x00000001;
	private static final int DRAW_BOUNDING_VOLUME = 0x00000002;
	private static final int PICKING = 0x00000008;
	private static final int PICKING_ROOT_MODEL_ONLY = 0x00000010;
	
	/**
	 * Fills the 0x4 gap between the other flag bits, so the five switches share flags without
	 * overlap.
	 */
	private static final int FLAG_USE_SHADER = 0x00000004;
	
	private int flags;
	
	private int renderMode;
	private int boundingVolumeOptions;
	private Picker picker;
	private LightManager lightManager;
	
	public RenderOptions()
	{
		super();
		this.flags = 0;
		this.renderMode = Solid;
		this.boundingVolumeOptions = 97;
		
		this.setUseShader(true);
		this.setPickingRootModelOnly(true);
	}
	
	public boolean isUseShader()
	{
		return (this.flags & FLAG_USE_SHADER) != 0;
	}
	
	public void setUseShader(boolean useShader)
	{
		// Sets or clears only its own bit and leaves the other switches untouched; every boolean
		// setter below follows the same pattern.
		if (useShader) this.flags |= FLAG_USE_SHADER;
		else this.flags &= ~FLAG_USE_SHADER;
	}

	public final int getRenderMode()
	{
		return renderMode;
	}

	public final void setRenderMode(int renderMode)
	{
		this.renderMode = renderMode;
	}

	public final int getBoundingVolumeOptions()
	{
		return boundingVolumeOptions;
	}

	public final void setBoundingVolumeOptions(int boundingVolumeOptions)
	{
		this.boundingVolumeOptions = boundingVolumeOptions;
	}

	public final boolean isDrawWorldAxis()
	{
		return (this.flags & DRAW_WORLD_AXIS) != 0;
	}
	
	public final void setDrawWorldAxis(boolean drawWorldAxis)
	{
		if (drawWorldAxis) this.flags |= DRAW_WORLD_AXIS;
		else this.flags &= ~DRAW_WORLD_AXIS;
	}
	
	public final boolean isDrawBoundingVolume()
	{
		return (this.flags & DRAW_BOUNDING_VOLUME) != 0;
	}
	
	public final void setDrawBoundingVolume(boolean drawBoundingVolume)
	{
		if (drawBoundingVolume) this.flags |= DRAW_BOUNDING_VOLUME;
		else this.flags &= ~DRAW_BOUNDING_VOLUME;
	}

	public boolean isPicking()
	{
		return (this.flags & PICKING) != 0;
	}

	public void setPicking(boolean picking)
	{
		if (picking) this.flags |= PICKING;
		else this.flags &= ~PICKING;
	}
	
	public Picker getPickingPicker()
	{
		return this.picker;
	}
	
	public void setPickingPicker(Picker picker)
	{
		this.picker = picker;
	}
	
	public boolean isPickingRootModelOnly()
	{
		return (this.flags & PICKING_ROOT_MODEL_ONLY) != 0;
	}
	
	public void setPickingRootModelOnly(boolean modelOnly)
	{
		if (modelOnly) this.flags |= PICKING_ROOT_MODEL_ONLY;
		else this.flags &= ~PICKING_ROOT_MODEL_ONLY;
	}
	
	public final LightManager getLightManager()
	{
		return this.lightManager;
	}

	public final void setLightManager(LightManager lightManager)
	{
		this.lightManager = lightManager;
	}
}

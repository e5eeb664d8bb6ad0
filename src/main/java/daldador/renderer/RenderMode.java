/*
 * Names the supported combinations of RenderOptions mode bits, each constant keeping the OR of its
 * bits in mode.
 */
package daldador.renderer;

public enum RenderMode
{
	Solid(RenderOptions.Solid),
	SolidOutlined(RenderOptions.Solid | RenderOptions.Outlining),
	Transparent(RenderOptions.Transparent),
	TransparentOutlined(RenderOptions.Transparent | RenderOptions.Outlining),
	Wire(RenderOptions.Wired),
	Point(RenderOptions.Point),

	SolidBoundingVolume(RenderOptions.BVSolid),
	WireBoundingVolume(RenderOptions.BVWired),
	TransparentBoundingVolume(RenderOptions.BVTransparent),
	/**
	 * Combines BVTransparent with BVWired; the Outlining bit is not involved.
	 */
	TransparentBoundingVolumeOutlined(RenderOptions.BVTransparent | RenderOptions.BVWired),
	Solid_WireBoundingVolume(RenderOptions.Solid | RenderOptions.BVWired),
	Solid_TransparentBoundingVolume(RenderOptions.Solid | RenderOptions.BVTransparent),
	Solid_TransparentBoundingVolumeOutlined(RenderOptions.Solid | RenderOptions.BVTransparent | RenderOptions.BVWired),

	TBN(RenderOptions.TBN),
	Solid_TBN(RenderOptions.Solid | RenderOptions.TBN),
	SolidOutlined_TBN(RenderOptions.Solid|RenderOptions.Outlining | RenderOptions.TBN),
	;
	
	public final int mode;
	
	private RenderMode(int mode)
	{
		this.mode = mode;
	}
	/**
	 * Linear search for an exact bit match. A combination not listed, such as Solid|Wired, returns
	 * null instead of throwing.
	 */
	public static RenderMode valueOf(int mode)
	{
		for (RenderMode rm: values())
		{
			if (rm.mode == mode) return rm;
		}
		
		return null;
	}
}

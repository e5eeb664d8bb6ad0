/*
 * Holds two change counters that synchronize increments and GeometryData compares against recorded
 * values; on overflow each wraps to 0.
 */
package daldador.model;

public abstract class IRendererData
{
	public long lastVtxUpdate  = -1;
	
	public long lastAnimUpdate = -1;
	
	public void updateVtx()
	{
		lastVtxUpdate++;
		if(lastVtxUpdate < 0) lastVtxUpdate = 0;
	}
	
	public void updateAnim()
	{
		lastAnimUpdate++;
		if(lastAnimUpdate < 0) lastAnimUpdate = 0;
	}
}

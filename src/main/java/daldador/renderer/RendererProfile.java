/*
 * Accumulates draw statistics. newBatch counts one batch and adds its index and vertex totals, add
 * merges another profile's counters, and reset zeroes all three.
 */
package daldador.renderer;

public class RendererProfile
{
	protected int numBatches;
	protected int numIndices;
	protected int numVertices;
	
	public RendererProfile()
	{
		super();
		this.numBatches = 0;
		this.numIndices = 0;
		this.numVertices = 0;
	}
	
	public final void reset()
	{
		this.numBatches = 0;
		this.numIndices = 0;
		this.numVertices = 0;
	}
	
	public final void newBatch(int numIndices, int numVertices)
	{
		this.numBatches++;
		this.numIndices += numIndices;
		this.numVertices += numVertices;
	}
	
	/**
	 * Sums field by field; for example, 2 batches plus 3 batches gives 5.
	 */
	public final void add(RendererProfile profile)
	{
		this.numBatches += profile.numBatches;
		this.numIndices += profile.numIndices;
		this.numVertices += profile.numVertices;
	}

	public int getNumBatches()
	{
		return this.numBatches;
	}

	public final int getNumIndices()
	{
		return this.numIndices;
	}

	public final int getNumVertices()
	{
		return this.numVertices;
	}
	
}

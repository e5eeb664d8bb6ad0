/*
 * Holds a mutable width and height plus baseline measurements for measured text. set lets one
 * instance be refilled, and equality and hash cover all four values.
 */
package daldador.font;

import daldador.math.Size;

public final class TextSize {
	
	private final Size size;
	private int heightUnderBaseLine;
	private int lineToBaseLine;
	
	public TextSize(final int width, final int height, final int heightUnderBaseLine, final int lineToBaseLine) {
		this.size = new Size(width, height);
		this.heightUnderBaseLine = heightUnderBaseLine;
		this.lineToBaseLine = lineToBaseLine;
	}
	
	public final void set(final int width, final int height, final int heightUnderBaseLine, final int lineToBaseLine) {
		this.size.set(width, height);
		this.heightUnderBaseLine = heightUnderBaseLine;
		this.lineToBaseLine = lineToBaseLine;
	}
	
	@Override
	public final boolean equals(final Object obj) {
		if(this == obj) return true;
		if(obj != null && this.getClass() == obj.getClass()) {
			TextSize ts = (TextSize)obj;
			if(!size.equals(ts.size)) return false;
			if(heightUnderBaseLine != ts.heightUnderBaseLine) return false;
			if(lineToBaseLine != ts.lineToBaseLine) return false;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Hashes width and height directly instead of Size.hashCode. For example, 10, 20, 4, 16 gives
	 * 41, 1291, 40025, then 1240791, which has no high bits, so the fold returns it unchanged.
	 */
	@Override
	public final int hashCode() {
		final long prime = 31;
		long result = 1;
		result = prime * result + size.getWidth();
		result = prime * result + size.getHeight();
		result = prime * result + heightUnderBaseLine;
		result = prime * result + lineToBaseLine;
		
		return (int)(result ^ (result >> 32));
	}
	
	/**
	 * Returns the live Size, so changes made through it alter this object's equality and hash.
	 */
	public final Size getSize() {
		return size;
	}
	public final int getWidth() {
		return size.getWidth();
	}
	public final int getHeight() {
		return size.getHeight();
	}
	/**
	 * The part of the height above the baseline: a height of 20 with 4 below gives 16.
	 */
	public final int getHeightOverBaseLine() {
		return getHeight() - heightUnderBaseLine;
	}
	public final int getHeightUnderBaseLine() {
		return heightUnderBaseLine;
	}
	public final int getLineToBaseLine() {
		return lineToBaseLine;
	}
	
}

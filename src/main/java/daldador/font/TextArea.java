/*
 * Holds a mutable rectangle plus two baseline measurements for laid-out text, with value equality
 * over all three. The Area is created once and reused: set and setArea overwrite it in place, so
 * an Area obtained from getArea follows later changes. clone, by contrast, builds an independent
 * copy.
 */
package daldador.font;

import daldador.math.Area;

public final class TextArea {
	
	private final Area area;
	private int heightUnderBaseLine;
	private int lineToBaseLine;
	
	public TextArea(int x, int y, int width, int height, int heightUnderBaseLine, int lineToBaseLine) {
		this.area = new Area(x, y, width, height);
		this.heightUnderBaseLine = heightUnderBaseLine;
		this.lineToBaseLine = lineToBaseLine;
	}
	
	public final void set(int x, int y, int width, int height, int heightUnderBaseLine, int lineToBaseLine) {
		setArea(x, y, width, height);
		this.heightUnderBaseLine = heightUnderBaseLine;
		this.lineToBaseLine = lineToBaseLine;
	}

	public final void setArea(int x, int y, int width, int height) {
		area.set(x, y, width, height);
	}
	
	/**
	 * getClass comparison plus Area equality; both baseline values must also match exactly.
	 */
	@Override
	public final boolean equals(final Object obj) {
		if(this == obj) return true;
		if(obj != null && this.getClass() == obj.getClass()) {
			TextArea ta = (TextArea)obj;
			if(!area.equals(ta.area)) return false;
			if(heightUnderBaseLine != ta.heightUnderBaseLine) return false;
			if(lineToBaseLine != ta.lineToBaseLine) return false;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * A 31-based hash is computed in a long, then the high 32 bits are XORed into the low ones.
	 * With an area hash of 0, under-baseline 2 and line-to-baseline 3, the result goes 31, then
	 * 963, then 29856; that fits in 32 bits, so 29856 is returned.
	 */
	@Override
	public final int hashCode() {
		final long prime = 31;
		long result = 1;
		result = prime * result + area.hashCode();
		result = prime * result + heightUnderBaseLine;
		result = prime * result + lineToBaseLine;
		
		return (int)(result ^ (result >> 32));
	}
	
	/**
	 * Builds a fresh Area through the constructor, so editing the clone never touches this
	 * instance.
	 */
	@Override
	public final TextArea clone() {
		return new TextArea(getX(), getY(), getWidth(), getHeight(), heightUnderBaseLine, lineToBaseLine);
	}
	
	public final Area getArea() {
		return area;
	}
	
	public final int getX() {
		return area.getX();
	}
	public final int getY() {
		return area.getY();
	}
	public final int getWidth() {
		return area.getWidth();
	}
	public final int getHeight() {
		return area.getHeight();
	}
	public final int getHeightUnderBaseLine() {
		return heightUnderBaseLine;
	}
	public final int getLineToBaseLine() {
		return lineToBaseLine;
	}
	
}

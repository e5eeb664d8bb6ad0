/*
 * Contract for a font: load-state checks, drawing FontPacket batches through an IGL, measuring
 * text into a TextSize, baseline metrics, style flags, and a width-limited trim that returns a
 * float.
 */
package daldador.font;

import daldador.opengl.IGL;
import daldador.util.FastVector;

public interface IFont {
	
	public boolean isLoaded();
	public boolean isFailed();
	
	/**
	 * The single packet, array and FastVector overloads all take the same isUnicode flag.
	 */
	public void render(final IGL gl, final FontPacket packet, final boolean isUnicode);
	public void render(final IGL gl, final FontPacket[] packets, final boolean isUnicode);
	public void render(final IGL gl, final FastVector<FontPacket> packets, final boolean isUnicode);
	
	public TextSize getTextSize(final TextSize textSize, final String text, int textLength);
	public TextSize getTextSize(TextSize textSize, String text, int textLength, boolean isUnicode);
	
	public int getFontSize();
	public int getLineHeight();
	public int getHeightOverBaseLine();
	public int getHeightUnderBaseLine();
	
	public boolean isBold();
	public boolean isItalic();
	
	public float trim(String text, int textLength, int maxWidth);
	
}

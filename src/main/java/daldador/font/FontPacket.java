package daldador.font;

import daldador.math.Area;
import daldador.math.Vec3;
import daldador.util.FastVector;

/**
 * Stores a text with font properties.<br>
 */
public class FontPacket
{
    /**
     * Must not be null when the packet is rendered, because it is split without a null check.
     */
    protected String text;
    /** How to place text */
    protected Anchor anchor;
    /** Text coordinates, where the text will be placed depend on the <code>anchor</code> */
    protected Vec3 pos;
    /** Height in pixel */
    protected int fontSize;
    /** Define where to clip text to avoid rendering outside the clip area.<br /> Pass null to disable clipping */
    protected Area clipArea;

    /** Internal list of line */
    protected final FastVector<String> lines_ = new FastVector<String>();
    /** Internal rendering cursor X/Y coordinates and number of characters */
    protected int cursorX_, cursorY_, numChars_;
    /** Internal rendering cursor Z coordinate */
    protected float cursorZ_;
    /** Internal scale */
    protected float scale_;

    /** Create an empty packet */
    public FontPacket()
    {
        this(null, null, null);
    }
    /** Create a packet with default font size.<br />
     * @param text text to paint
     * @param anchor how the text is placed
     * @param pos where to place the text */
    public FontPacket(String text, Anchor anchor, Vec3 pos)
    {
        this(text, anchor, pos, null);
    }
    /** Create a packet with default font size.<br />
     * @param text text to paint
     * @param anchor how the text is placed
     * @param pos where to place the text
     * @param clipArea where to clip text */
    public FontPacket(String text, Anchor anchor, Vec3 pos, Area clipArea)
    {
        // -1 selects the font's native size, since getScaleFactor treats any non-positive size as
        // scale 1.
        this(text, anchor, pos, clipArea, -1);
    }
    /** Create a packet.<br />
     * @param text text to paint
     * @param anchor how the text is placed
     * @param pos where to place the text
     * @param clipArea where to clip text
     * @param fontSize font size to use */
    public FontPacket(String text, Anchor anchor, Vec3 pos, Area clipArea, int fontSize)
    {
        set(text, anchor, pos, clipArea, fontSize);
    }

    /**
     * Does not clear lines_.
     */
    public final void set(String text, Anchor anchor, Vec3 pos, Area clipArea, int fontSize)
    {
        this.text = text;
        this.anchor = anchor;
        this.pos = pos;
        this.clipArea = clipArea;
        this.fontSize = fontSize;
    }

    /**
     * Copies references, not values, so this packet shares the anchor, position and clip area with
     * the source.
     */
    protected void set(FontPacket id)
    {
        this.text = id.text;
        this.anchor = id.anchor;
        this.pos = id.pos;
        this.fontSize = id.fontSize;
        this.clipArea = id.clipArea;
        this.lines_.clear();// You must clear the lines if you want recomputing it on each paint
    }
    protected void reset()
    {
        this.text = null;
        this.anchor = null;
        this.pos = null;
        // Back to -1, the same default the shorter constructors use.
        this.fontSize = -1;
        this.clipArea = null;
        this.lines_.clear();// You must clear the lines if you want recomputing it on each paint
    }

    public final String getText()
    {
        return this.text;
    }
    public final Anchor getAnchor()
    {
        return this.anchor;
    }
    public final Vec3 getPos()
    {
        return this.pos;
    }
    public final int getFontSize()
    {
        return this.fontSize;
    }
    
    public Area getClipArea()
    {
        return this.clipArea;
    }
}

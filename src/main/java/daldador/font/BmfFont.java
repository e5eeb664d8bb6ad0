/*
 * Loads a bitmap font from a text descriptor made of info, common, page and char lines, and draws
 * strings with it as textured quads. The constructor queues a worker task that runs parseFontFile
 * and then loadPageTexture. Parsing fills FontData and picks the glyph page: either a theme
 * sprite, named after the SPRITE prefix, or a texture read next to the descriptor. render fetches
 * that page through getFontSprite and draws nothing until it has a texture. Otherwise it splits
 * each packet into lines, places a cursor from the measured size and the anchor, and writes one
 * clipped quad per glyph into the engine batch. getTextSize and render share computeTextSize, and
 * several scratch fields are reused on every call.
 */
package daldador.font;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import daldador.engine.BonzaiEngine;
import daldador.engine.Task;
import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.io.log.Log;
import daldador.math.Area;
import daldador.math.MathFunc;
import daldador.math.Point;
import daldador.model.asset.AssetManager;
import daldador.opengl.GLApiExt;
import daldador.opengl.IGL;
import daldador.renderer.Batch;
import daldador.texture.ITexture;
import daldador.texture.Texture;
import daldador.texture.TextureID;
import daldador.texture.TextureIO;
import daldador.texture.TextureParam;
import daldador.texture.TextureUtils;
import daldador.texture.format.TextureByte;
import daldador.ui.Sprite;
import daldador.ui.Theme;
import daldador.ui.UI;
import daldador.util.FastVector;

/**
 * Can't render more than one page<br>
 */
public class BmfFont implements IFont
{
    /**
     * Scratch for one quad: x, y, z for each of its 4 vertices. Being static, it is shared by
     * every BmfFont instance.
     */
    private final static float[] QUAD_POSITIONS = new float[3 * 4];
    /**
     * Scratch texture coordinates, s and t for each of the 4 vertices, filled in the same vertex
     * order as QUAD_POSITIONS.
     */
    private final static float[] QUAD_TEX_COORDS = new float[2 * 4];

    /**
     * Prefix of a page file name telling parseFontFile to take the page from the theme sprite
     * named by the rest of the string.
     */
    public static final String SPRITE = "sprite:";
    private final FontData data;
    /**
     * When set, render ignores glyph x offsets and adds y offsets instead of subtracting them, and
     * computeTextSize flips the sign of offsetY.
     */
    private final boolean flipY;
    private final AssetManager assets;
    private final Theme theme;
    /** Name of the theme sprite used as font page */
    private String themeSpriteName;
    /**
     * Page sprite. parseFontFile sets it for a texture page, and getFontSprite replaces it on each
     * call when the page comes from the theme.
     */
    private Sprite fontSprite;
    /**
     * Worker task that parses the descriptor and loads the page texture. Its state drives isLoaded
     * and isFailed.
     */
    private final Task<Boolean> loadTask;

    /**
     * One-element buffer that lets the single-packet render reuse the array path without touching
     * the caller's packet.
     */
    private final FontPacket[] renderPacketBuffer = new FontPacket[] { new FontPacket() };
    /**
     * Scratch size and offset used by render for each packet, and scratch glyph rectangle for the
     * clip tests. All of them are overwritten on every call.
     */
    private final TextSize textSize = new TextSize(0, 0, 0, 0);
    private final Point textOffset = new Point();
    private final Area scratchArea = new Area();

    /**
     * Create a new bitmap font<br>
     * @param assets
     * @param source stream with BMF content
     */
    public BmfFont(AssetManager assets, Stream source)
    {
        // No theme is given here, so a SPRITE page logs a message in getFontSprite and never gets
        // a sprite.
        this(assets, null, source, false);
    }

    /**
     * Create a new bitmap font<br>
     * @param ui
     * @param source stream with BMF content
     */
    public BmfFont(UI ui, Stream source)
    {
        this(ui.getAssets(), ui.getTheme(), source, false);
    }

    /** Create a new bitmap font.
     * @param assets
     * @param theme theme providing the page sprite when the page file starts with {@link #SPRITE}
     * @param source stream with BMF content
     * @param flipY invert the vertical glyph offsets */
    protected BmfFont(AssetManager assets, Theme theme, Stream source, boolean flipY)
    {
        this.assets = assets;
        this.theme = theme;

        // The stream is only stored here. Reading happens later on the worker.
        data = new FontData(source);
        this.flipY = flipY;

        // The task is created before queueLoad runs, because queueLoad checks its state.
        loadTask = new Task<Boolean>()
        {
            @Override
            public Boolean process() throws Throwable
            {
                parseFontFile(BmfFont.this);
                loadPageTexture(BmfFont.this);
                return true;
            }
        };
        // The font starts loading as soon as it is constructed. Until the task finishes, render
        // draws nothing.
        queueLoad();
    }

    private final void queueLoad()
    {
        // Skips queuing while the task is already computing, so repeated calls from getFontSprite
        // don't stack duplicate loads.
        if (!loadTask.isComputing())
        {
            BonzaiEngine.get().requestWorker().queue(loadTask);
        }
    }
    @Override
    public final boolean isLoaded()
    {
        // True only once the task has finished process without throwing.
        return (loadTask != null && loadTask.getState() == Task.TaskState.Ready);
    }
    @Override
    public final boolean isFailed()
    {
        // True when the task ended with an exception, for example a page with an id other than 0.
        return (loadTask != null && loadTask.getState() == Task.TaskState.Failed);
    }

    /**
     * Returns the page sprite and, for a texture page, asks the asset manager to load the texture
     * on this GL context. It can return null, or a sprite whose texture has no id yet.
     */
    public final Sprite getFontSprite(IGL gl)
    {
        TextureID textureID = null;
        if (this.fontSprite != null)
        {
            // For a texture page, makes sure the texture is on the GL side and reads its id, so a
            // sprite that exists but has no id can still trigger a reload below.
            assets.textures.loadTexture(gl, this.fontSprite.texture);
            textureID = this.fontSprite.texture.get();
        }
        // A theme page is looked up again on every call, so the result follows the current theme
        // sprite.
        if (this.themeSpriteName != null)
        {
            if (this.theme == null)
                Log.println("Theme not available for this font");
            else
                this.fontSprite = this.theme.getSprite(this.themeSpriteName);
        }
        else if(this.fontSprite == null || textureID == null)
        {
            // No sprite, or a sprite with no texture id: the load is queued again. It is a no-op
            // while the task is still computing.
            queueLoad();
        }
        return this.fontSprite;
    }

    @Override
    public final void render(IGL gl, FontPacket renderPacket, boolean blend)
    {
        final FontPacket p = renderPacketBuffer[0];
        // Copies the caller's fields into the shared packet. Line splits and cursor values are
        // then written there rather than into the caller's packet.
        p.set(renderPacket);
        render(gl, renderPacketBuffer, blend);
        // Clears the shared packet so it holds no references to the caller's text, position or
        // clip area after the call.
        p.reset();
    }

    @Override
    public final void render(IGL gl, FontPacket[] renderPackets, boolean blend)
    {
        render(gl, FastVector.wrap(renderPackets), blend);
    }

    @Override
    public final void render(IGL gl, FastVector<FontPacket> renderPackets, boolean blend)
    {
        // Every packet is drawn with the single page texture of this font.
        final Sprite sprite = getFontSprite(gl);
        final TextureID texID = sprite != null ? sprite.texture.get() : null;
        if (texID == null)
        {
            return;// We haven't finished loading yet
        }
        /** Compute number of chars to render and set cursor position and scale */
        int numTotalChars = 0;
        for (int i = 0, size = renderPackets.size(); i < size; i++)
        {
            // First pass: measures each packet and stores its lines, glyph scale and starting
            // cursor in the packet's internal fields for the second pass.
            FontPacket f = renderPackets.get(i);
            // splitLines appends to lines_, so it is cleared first. numChars_ does not count the
            // '\n' separators.
            f.lines_.clear();
            f.numChars_ = splitLines(f.lines_, f.text);
            // Packets with no characters keep the cursor values from an earlier call, but they
            // draw nothing because their line loop finds no glyphs.
            if (f.numChars_ > 0)
            {
                TextSize tsize = textSize;
                computeTextSize(tsize, f.lines_, f.fontSize, false);
                f.scale_ = getScaleFactor(f.fontSize);
                Point offset = textOffset;
                // The anchor turns the measured size into an offset from pos, so the same position
                // can mean a corner or the center of the text.
                f.anchor.getTextOffset(offset, tsize);
                f.cursorX_ = (int) (f.pos.getX() + offset.getX());
                // The start cursor is shifted up by the scaled base line. Glyph tops are then
                // placed by subtracting the scaled y offset from it.
                f.cursorY_ = (int) (f.pos.getY() + offset.getY() + (data.baseLine) * f.scale_);
                f.cursorZ_ = f.pos.getZ();
            }
            numTotalChars += f.numChars_;
        }
        // If nothing is to be drawn, GL state is never touched and no batch is allocated.
        if (numTotalChars > 0)
        {
            // Texture enabling and alpha testing apply only on the fixed pipeline. Blending is set
            // up on both pipelines.
            final boolean fixedPipeline = gl.isSupported(GLApiExt.fixedPipeline);
            gl.glBindTexture(texID.target, texID.id);
            if (fixedPipeline)
            {
                gl.glEnable(IGL.GL_TEXTURE_2D);
            }
            if (blend)
            {
                gl.glEnable(IGL.GL_BLEND);
                gl.glBlendFunc(IGL.GL_SRC_ALPHA, IGL.GL_ONE_MINUS_SRC_ALPHA);
            }
            else if (fixedPipeline)
            {
                gl.glEnable(IGL.GL_ALPHA_TEST);
                gl.glAlphaFunc(IGL.GL_GEQUAL, 0.4F);
            }

            final int numPackets = renderPackets.size();
            // One quad (4 vertices, 6 indices) per character
            final Batch batch = BonzaiEngine.get().getRendererPipeline().getBatch();
            // Sized for every character. This is an upper bound, since characters without a glyph
            // and fully clipped glyphs write nothing.
            batch.alloc(true, false, false, numTotalChars * 4, numTotalChars * 6, 4);

            int vertexIndex = 0;
            final float uStart = sprite.uStart;
            final float uRange = sprite.uEnd - sprite.uStart;
            final float vStart = sprite.vStart;
            final float vRange = sprite.vEnd - sprite.vStart;
            // Glyph pixel coordinates are divided by the sprite size to get 0..1 within the
            // sprite, then mapped into the sprite's own u/v range. Example: glyphX 64 on a
            // 256-wide sprite gives 0.25, and with uStart 0.5 and uEnd 1 that becomes s = 0.625.
            final float invWidth = 1.0F / sprite.getWidth();
            final float invHeight = 1.0F / sprite.getHeight();
            for (int p = 0; p < numPackets; p++)
            {
                final FontPacket packet = renderPackets.get(p);
                int cursorX = packet.cursorX_;
                int cursorY = packet.cursorY_;
                final float cursorZ = packet.cursorZ_;
                final float scale = packet.scale_;
                // Every line restarts at the x where the packet's first line began.
                final int lineStartX = cursorX;
                // Lines go from last to first, and cursorY grows by lineHeight after each one. The
                // last line therefore sits at the start cursor and earlier lines stack above it.
                for (int l = packet.lines_.size() - 1; l >= 0; l--)
                {
                    String line = packet.lines_.get(l);
                    for (int i = 0; i < line.length(); i++)
                    {
                        // Characters with no glyph in the table are skipped and do not move the
                        // cursor.
                        Glyph glyph = this.data.getGlyph(line.charAt(i));
                        if (glyph != null)
                        {
                            // First character ignores its x offset
                            int offsetX = i == 0 ? 0 : glyph.offsetX;
                            // v0 comes from the glyph's top row in the page image and v1 from its
                            // bottom row. Top and bottom swap between image rows and quad y
                            // further down.
                            float u0 = glyph.glyphX * invWidth;
                            float u1 = (glyph.glyphX + glyph.glyphWidth) * invWidth;
                            float v0 = glyph.glyphY * invHeight;
                            float v1 = (glyph.glyphY + glyph.glyphHeight) * invHeight;
                            int left;
                            int right;
                            int top;
                            int bottom;
                            if (this.flipY)
                            {
                                left = cursorX;
                                right = cursorX + (int) (glyph.glyphWidth * scale);
                                top = cursorY + (int) (glyph.offsetY * scale);
                                bottom = top - (int) (glyph.glyphHeight * scale);
                            }
                            else
                            {
                                left = cursorX + (int) (offsetX * scale);
                                right = left + (int) (glyph.glyphWidth * scale);
                                top = cursorY - (int) (glyph.offsetY * scale);
                                bottom = top - (int) (glyph.glyphHeight * scale);
                            }
                            // The glyph rectangle is stored from its bottom-left corner, so it can
                            // be tested against the packet's clip area.
                            this.scratchArea.set(left, bottom, right - left, top - bottom);
                            final Area clipArea = packet.clipArea;
                            boolean visible = clipArea == null || this.scratchArea.isIncludedIn(clipArea);
                            // Partly visible glyphs are cut to the clip area instead of dropped.
                            // Glyphs entirely outside it are skipped, but the cursor still
                            // advances past them.
                            if (clipArea != null && !visible && this.scratchArea.intersectWith(clipArea))
                            {
                                // Partially visible: clamp the quad and its texture coordinates to the clip area
                                int clipLeft = clipArea.getX();
                                int clipRight = clipArea.getX() + clipArea.getWidth();
                                int clipBottom = clipArea.getY();
                                int clipTop = clipArea.getY() + clipArea.getHeight();
                                int clampedLeft = MathFunc.clamp(left, clipLeft, clipRight);
                                int clampedRight = MathFunc.clamp(right, clipLeft, clipRight);
                                int clampedBottom = MathFunc.clamp(bottom, clipBottom, clipTop);
                                int clampedTop = MathFunc.clamp(top, clipBottom, clipTop);
                                // Texture coordinates shrink in proportion to the clamped edge.
                                // Example: left 10, right 20, clip right 15 gives (15-10)/(20-10)
                                // = 0.5, so u1 moves halfway from u0 toward the old u1.
                                float clippedU0 = u0 + (float) (clampedLeft - left) / (right - left) * (u1 - u0);
                                u1 = u0 + (float) (clampedRight - left) / (right - left) * (u1 - u0);
                                // Vertically, v1 goes with the bottom edge and v0 with the top
                                // edge, so the clamp is measured from bottom toward top, between
                                // v1 and v0.
                                float clippedV1 = v1 + (float) (clampedBottom - bottom) / (top - bottom) * (v0 - v1);
                                v0 = v1 + (float) (clampedTop - bottom) / (top - bottom) * (v0 - v1);
                                left = clampedLeft;
                                right = clampedRight;
                                bottom = clampedBottom;
                                top = clampedTop;
                                u0 = clippedU0;
                                v1 = clippedV1;
                                visible = true;
                            }
                            if (visible)
                            {
                                float s0 = uStart + u0 * uRange;
                                float s1 = uStart + u1 * uRange;
                                // t is mirrored with 1 - v. The bottom quad edge (v1) becomes t0
                                // and the top edge (v0) becomes t1.
                                float t0 = 1.0F - (vStart + v1 * vRange);
                                float t1 = 1.0F - (vStart + v0 * vRange);
                                // Vertices are written as top-left, bottom-left, bottom-right,
                                // top-right. putQuadAsTriangles relies on this order of the four
                                // consecutive vertices.
                                QUAD_TEX_COORDS[0] = s0;
                                QUAD_TEX_COORDS[1] = t1;
                                QUAD_POSITIONS[0] = left;
                                QUAD_POSITIONS[1] = top;
                                QUAD_POSITIONS[2] = cursorZ;
                                QUAD_TEX_COORDS[2] = s0;
                                QUAD_TEX_COORDS[3] = t0;
                                QUAD_POSITIONS[3] = left;
                                QUAD_POSITIONS[4] = bottom;
                                QUAD_POSITIONS[5] = cursorZ;
                                QUAD_TEX_COORDS[4] = s1;
                                QUAD_TEX_COORDS[5] = t0;
                                QUAD_POSITIONS[6] = right;
                                QUAD_POSITIONS[7] = bottom;
                                QUAD_POSITIONS[8] = cursorZ;
                                QUAD_TEX_COORDS[6] = s1;
                                QUAD_TEX_COORDS[7] = t1;
                                QUAD_POSITIONS[9] = right;
                                QUAD_POSITIONS[10] = top;
                                QUAD_POSITIONS[11] = cursorZ;
                                batch.putVertex(4, QUAD_POSITIONS, QUAD_TEX_COORDS, null, null);
                                // Indices count from the first vertex written in this render call,
                                // so vertexIndex only grows for quads that were actually written.
                                batch.putQuadAsTriangles(vertexIndex, vertexIndex + 1, vertexIndex + 2, vertexIndex + 3);
                                vertexIndex += 4;
                            }
                            // The advance subtracts the x offset on the first character of a line
                            // only, since offsetX is 0 there. Example: advance 10, offsetX 2,
                            // scale 2 moves the cursor by (10 - 2) * 2 = 16 for the first
                            // character and by 20 for later ones.
                            cursorX = (int) (cursorX + (glyph.advance + (offsetX - glyph.offsetX)) * scale);
                        }
                    }
                    cursorX = lineStartX;
                    // Moving to the previous line adds the scaled line height to y.
                    cursorY = (int) (cursorY + this.data.lineHeight * scale);
                }
                // Lines are cleared after drawing, so every call splits the text again.
                packet.lines_.clear();
            }
            // When everything was clipped or had no glyph, nothing is sent to GL, but the batch is
            // still freed below.
            if (batch.getNumIndicesWritten() > 0)
            {
                batch.rewind();
                batch.render(gl, true, !blend);
            }
            // Frees the batch allocated above on every path that allocated it.
            batch.free();
            // Undoes exactly the states enabled before drawing, using the same fixed-pipeline and
            // blend checks.
            if (fixedPipeline)
            {
                gl.glDisable(IGL.GL_TEXTURE_2D);
            }
            if (blend)
            {
                gl.glDisable(IGL.GL_BLEND);
            }
            else if (fixedPipeline)
            {
                gl.glDisable(IGL.GL_ALPHA_TEST);
            }
        }
    }

    @Override
    public final TextSize getTextSize(TextSize destTextSize, String text, int fontSize)
    {
        // Measures without trimming, so the first and last characters use their glyph extents
        // rather than their full advances.
        return getTextSize(destTextSize, text, fontSize, false);
    }
    @Override
    public final TextSize getTextSize(TextSize destTextSize, String text, int fontSize, boolean forceTrim)
    {
        // Builds a new list on each call, so this path does not share the packets' line lists.
        FastVector<String> lines = new FastVector<String>();
        splitLines(lines, text);
        computeTextSize(destTextSize, lines, fontSize, forceTrim);
        return destTextSize;
    }

    /** Compute the painting dimensions of a string with given font size
     * @param destTextSize
     * @param lines
     * @param fontSize
     * @param forceTrim
     */
    private final void computeTextSize(TextSize destTextSize, FastVector<String> lines, final int fontSize, boolean forceTrim)
    {
        int lastLineDepth = 0;
        int maxWidth = 0;
        int height = 0;
        // With flipY the y offsets count in the other direction, so their sign is flipped before
        // they are compared with the base line.
        final int direction = this.flipY ? -1 : 1;
        for (int l = 0; l < lines.size(); l++)
        {
            String line = lines.get(l);
            int lineWidth = 0;
            int maxHeight = 0;
            int maxDepth = 0;
            for (int i = 0; i < line.length(); i++)
            {
                char c = line.charAt(i);
                Glyph glyph = this.data.getGlyph(c);
                if (glyph != null)
                {
                    if (forceTrim)
                    {
                        // forceTrim sums advances, dropping only the first character's x offset.
                        // This gives the same total as render's cursor movement.
                        if (i == 0)
                            lineWidth += glyph.advance - glyph.offsetX;
                        else
                            lineWidth += glyph.advance;
                    }
                    else
                    {
                        // Single character line
                        if (line.length() == 1)
                        {
                            lineWidth += glyph.glyphWidth;
                        }
                        else if (i == 0)
                        { // First char
                            lineWidth += glyph.advance - glyph.offsetX;
                        }
                        else if (i == line.length() - 1)
                        { // Last char
                            lineWidth += glyph.offsetX + glyph.glyphWidth;
                        }
                        else
                        {
                            lineWidth += glyph.advance;
                        }
                    }
                    // Glyphs with no height, such as blank ones, do not affect the line's height
                    // or depth.
                    if (glyph.glyphHeight > 0)
                    {
                        // Example: baseLine 20, offsetY 5 and glyphHeight 18 give 15 above the
                        // base line and 5+18-20 = 3 below it.
                        final int heightAboveBaseLine = this.data.baseLine - (direction * glyph.offsetY);
                        final int heightUnderBaseLine = direction * glyph.offsetY + glyph.glyphHeight - this.data.baseLine;
                        maxHeight = MathFunc.max(maxHeight, heightAboveBaseLine);
                        maxDepth = MathFunc.max(maxDepth, heightUnderBaseLine);
                    }
                }
            }
            // For a single line, both the first-line and last-line branches apply, so its height
            // is maxHeight plus maxDepth with no lineHeight.
            if (l == 0)// First line
            {
                height += maxHeight;
            }
            if (l == lines.size() - 1)// Last line
            {
                height += maxDepth;
                lastLineDepth = maxDepth;
            }
            if (l != 0)// Every line after the first one
            {
                height += this.data.lineHeight;
            }
            maxWidth = MathFunc.max(maxWidth, lineWidth);
        }
        // Every field is scaled by the same factor and truncated to an int. The fourth field is
        // the font-wide depth under the base line, not a depth measured from the text.
        final float factor = getScaleFactor(fontSize);
        destTextSize.set((int) (maxWidth * factor), (int) (height * factor), (int) (lastLineDepth * factor),
                (int) (getHeightUnderBaseLine() * factor));
    }

    /** Split lines when line break ('\n') is present in the text
     * @param text
     * @return number of characters */
    private static int splitLines(final FastVector<String> lines, String text)
    {
        final String token = "\n";// Line break
        // Text without a break is added whole, and this includes the empty string, which yields
        // one empty line and a count of 0.
        if (text.indexOf(token) < 0)
        {
            lines.add(text);
            return text.length();
        }
        int count = 0;
        int start = 0, end = 0, nextBreak = 0;
        final int length = text.length();
        do
        {
            // Try find a line break
            nextBreak = text.indexOf(token, start);
            // No line break
            if (nextBreak < 0)
            {
                end = text.length();// Last line to render
            }
            else
            {
                end = nextBreak;// Line break found
            }
            String line = text.substring(start, end);
            lines.add(line);
            count += line.length();
            // Skips the break character. A break at the very end ends the loop, so "a\n" gives one
            // line "a", while "\nb" gives "" and "b".
            start = end + 1;
        } while (start < length);
        return count;
    }

    /** Get scale factor for a font size
     * @param fontSize font size to scale to
     * @return scale factor to apply */
    public final float getScaleFactor(final int fontSize)
    {
        // A size of 0 or less on either side, such as the -1 default of FontPacket, means no
        // scaling. Example: a 32-pixel font drawn at 16 scales by 0.5.
        if (this.data.size <= 0 || fontSize <= 0)
        {
            return 1;
        }
        return fontSize / (float) this.data.size;
    }

    /** Finds the character at the position x given the limited width
     * @param text the text to search in
     * @param fontSize the font size of the text
     * @param x the width to limit
     * @return the index to the character, between 0 and text length */
    @Override
    public final float trim(String text, int fontSize, int x)
    {
        // Get scale factor
        float scale = getScaleFactor(fontSize);
        float width = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            Glyph glyph = this.data.getGlyph(c);
            if (glyph != null)
            {
                // Each advance is measured the same way render moves the cursor, with the first
                // character's x offset dropped.
                float xAdvance = i == 0 ? (glyph.advance - glyph.offsetX) : glyph.advance;// Ignore x offset of the first character
                xAdvance *= scale;

                // Returns the index of the character under x plus how far into its advance x lies.
                // Example: advances of 10 at scale 1 and x = 25 give 2 + 5/10 = 2.5.
                if (width <= x && width + xAdvance > x)
                {
                    float delta = x - width;
                    float fraction = delta / xAdvance;
                    return i + fraction;
                }
                width += xAdvance;
            }
        }
        // x lies at or past the measured width, so the whole text fits.
        return text.length();
    }

    /* ======== Getters ========== */
    @Override
    public final int getFontSize()
    {
        return this.data.size;
    }
    @Override
    public final int getLineHeight()
    {
        return this.data.lineHeight;
    }
    @Override
    public final int getHeightOverBaseLine()
    {
        return this.data.baseLine;
    }
    @Override
    public final int getHeightUnderBaseLine()
    {
        // Depth of a full line below its base line, in unscaled font pixels.
        return this.data.lineHeight - this.data.baseLine;
    }
    @Override
    public final boolean isBold()
    {
        return this.data.bold;
    }
    @Override
    public final boolean isItalic()
    {
        return this.data.italic;
    }

    /**
     * Parsed font metrics and glyph table, filled in place by parseFontFile. Everything stays at
     * its default until the load task has run.
     */
    static final class FontData
    {
        Stream source;
        String pagePath;

        int size;
        boolean italic;
        /**
         * Indexed by character code. Gaps are null, and the array itself is null until parsing
         * finishes.
         */
        Glyph[] glyphs;
        int lineHeight;
        boolean bold;
        int baseLine;

        private FontData(Stream source)
        {
            this.source = source;
        }

        public final Glyph getGlyph(char c)
        {
            try
            {
                // A character past the end of the array throws, and so does a null array before
                // parsing. Both are caught and reported as no glyph.
                return this.glyphs[c];
            }
            catch (RuntimeException ignored)
            {
                return null;
            }
        }
    }

    /**
     * One glyph: its pixel rectangle in the page image, offsets from the cursor, and the
     * horizontal advance. A field missing from the descriptor stays 0.
     */
    static final class Glyph
    {
        int glyphX, glyphY, glyphWidth, glyphHeight;
        int offsetX, offsetY, advance;

        private Glyph()
        {
            super();
        }
    }

    /**
     * Runs on the worker. It reads the descriptor line by line, then decides where the page image
     * comes from.
     */
    public static void parseFontFile(BmfFont font) throws IOException
    {
        // Returns at once if a glyph table already exists, so a load that was queued again does
        // not parse the closed stream a second time.
        if (font.data.glyphs != null)
        {
            return;
        }
        try
        {
            // No charset is given, so InputStreamReader decodes with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(font.data.source.open()));
            String line = null;

            FastVector<Glyph> glyphs = new FastVector<Glyph>(256);
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                if (line.length() > 0)
                {
                    StringTokenizer tokens = new StringTokenizer(line);
                    // The first token names the line type, matched without regard to case. Lines
                    // of any other type are ignored.
                    String type = tokens.nextToken();
                    if (type.equalsIgnoreCase("char"))
                    {
                        int id = -1;
                        Glyph glyph = null;
                        while (tokens.hasMoreTokens())
                        {
                            String a = tokens.nextToken();
                            if (a.startsWith("id="))
                            {
                                try
                                {
                                    // The glyph is created only after the id parses. If the id is
                                    // bad, glyph stays null and the rest of the line is ignored.
                                    id = ParserUtils.parseInt(a.substring(3));
                                    glyph = new Glyph();
                                    // Ensure capacity of array
                                    for (int i = glyphs.size(); i <= id; i++)
                                    {
                                        // Pads the list with nulls up to the id, so the glyph can
                                        // be stored at the index of its character code.
                                        glyphs.add(i, null);
                                    }
                                    // Add to list
                                    glyphs.set(id, glyph);
                                }
                                catch (Exception ignored)
                                {
                                }
                            }
                            else if (glyph != null)
                            {
                                if (a.startsWith("x="))
                                {
                                    try
                                    {
                                        glyph.glyphX = ParserUtils.parseInt(a.substring(2));
                                    }
                                    catch (Exception ignored)
                                    {
                                    }
                                }
                                else if (a.startsWith("y="))
                                {
                                    try
                                    {
                                        glyph.glyphY = ParserUtils.parseInt(a.substring(2));
                                    }
                                    catch (Exception ignored)
                                    {
                                    }
                                }
                                else if (a.startsWith("width="))
                                {
                                    try
                                    {
                                        glyph.glyphWidth = ParserUtils.parseInt(a.substring(6));
                                    }
                                    catch (Exception ignored)
                                    {
                                    }
                                }
                                else if (a.startsWith("height="))
                                {
                                    try
                                    {
                                        glyph.glyphHeight = ParserUtils.parseInt(a.substring(7));
                                    }
                                    catch (Exception ignored)
                                    {
                                    }
                                }
                                else if (a.startsWith("xoffset="))
                                {
                                    try
                                    {
                                        glyph.offsetX = ParserUtils.parseInt(a.substring(8));
                                    }
                                    catch (Exception ignored)
                                    {
                                    }
                                }
                                else if (a.startsWith("yoffset="))
                                {
                                    try
                                    {
                                        glyph.offsetY = ParserUtils.parseInt(a.substring(8));
                                    }
                                    catch (Exception ignored)
                                    {
                                    }
                                }
                                else if (a.startsWith("xadvance="))
                                {
                                    try
                                    {
                                        glyph.advance = ParserUtils.parseInt(a.substring(9));
                                    }
                                    catch (Exception err)
                                    {
                                    }
                                }
                            }
                        }
                    }
                    else if (type.equalsIgnoreCase("common"))
                    {
                        // Only lineHeight and base are read from the common line. Values that fail
                        // to parse leave the previous value.
                        while (tokens.hasMoreTokens())
                        {
                            String a = tokens.nextToken();

                            if (a.startsWith("lineHeight="))
                            {
                                try
                                {
                                    font.data.lineHeight = ParserUtils.parseInt(a.substring(11));
                                }
                                catch (Exception ignored)
                                {
                                }
                            }
                            else if (a.startsWith("base="))
                            {
                                try
                                {
                                    font.data.baseLine = ParserUtils.parseInt(a.substring(5));
                                }
                                catch (Exception err)
                                {
                                }
                            }
                        }
                    }
                    else if (type.equalsIgnoreCase("page"))
                    {
                        int id = -1;
                        String file = null;
                        while (tokens.hasMoreTokens())
                        {
                            String a = tokens.nextToken();

                            // A page line with no valid id keeps -1 and falls into the exception
                            // below.
                            if (a.startsWith("id="))
                            {
                                try
                                {
                                    id = ParserUtils.parseInt(a.substring(3));
                                }
                                catch (Exception ignored)
                                {
                                }
                            }
                            else if (a.startsWith("file="))
                            {
                                file = a.substring(5);
                                // Surrounding double quotes are stripped from the file name.
                                if (file.startsWith("\"") && file.endsWith("\""))
                                {
                                    file = file.substring(1, file.length() - 1);
                                }
                            }
                        }
                        // Only page 0 is accepted. Any other id throws, which closes the stream
                        // and fails the load task.
                        if (id == 0)
                        {
                            font.data.pagePath = file;
                        }
                        else
                        {
                            throw new IOException("Multiple page font not supported");
                        }
                    }
                    else if (type.equalsIgnoreCase("info"))
                    {
                        // size feeds getScaleFactor. italic and bold are true for any nonzero
                        // value.
                        while (tokens.hasMoreTokens())
                        {
                            String a = tokens.nextToken();

                            if (a.startsWith("size="))
                            {
                                try
                                {
                                    font.data.size = ParserUtils.parseInt(a.substring(5));
                                }
                                catch (Exception ignored)
                                {
                                }
                            }
                            else if (a.startsWith("italic="))
                            {
                                try
                                {
                                    font.data.italic = ParserUtils.parseInt(a.substring(7)) != 0;
                                }
                                catch (Exception ignored)
                                {
                                }
                            }
                            else if (a.startsWith("bold="))
                            {
                                try
                                {
                                    font.data.bold = ParserUtils.parseInt(a.substring(5)) != 0;
                                }
                                catch (Exception err)
                                {
                                }
                            }
                        }
                    }
                }
            }
            // Clean the end of the list of glyphs
            for (int i = glyphs.size() - 1; i >= 0; i--)
            {
                if (glyphs.get(i) == null)
                {
                    glyphs.remove(i);
                }
                else
                {
                    break;
                }
            }

            glyphs.trimToSize();
            font.data.glyphs = new Glyph[glyphs.size()];
            glyphs.toArray(font.data.glyphs);

        }
        finally
        {
            // Closes the descriptor stream whether parsing succeeded or threw.
            font.data.source.close();
        }

        // Load page texture
        String file = font.data.pagePath;
        // A SPRITE page only records the sprite name here. getFontSprite looks it up in the theme
        // later.
        if (file.startsWith(SPRITE))
        {
            font.themeSpriteName = file.substring(SPRITE.length());
        }
        else
        {
            // The page file name is resolved against the descriptor's location.
            Stream pageTexturePath = new Stream(font.data.source.getLocation(), file);
            // The texture is registered under a "font-bmf:" key made from the page path. The
            // sprite wraps it before its pixels are loaded.
            Texture texture = font.assets.textures.getTexture("font-bmf:" + pageTexturePath.getPath());
            font.fontSprite = new Sprite(texture);
        }
    }

    /**
     * Fills the page texture created by parseFontFile. It does nothing for theme pages, which have
     * no fontSprite at this point, or when the texture already has an id.
     */
    public static void loadPageTexture(BmfFont font) throws Throwable
    {
        if (font.fontSprite == null)
            return;
        if (font.themeSpriteName != null)// Is sprite
            return;
        Texture texture = font.fontSprite.texture;
        if (texture.get() == null)
        {
            Stream pageTexturePath = new Stream(font.data.source.getLocation(), font.data.pagePath);
            ITexture tex = TextureIO.get().readTexture(pageTexturePath);

            // The page image is rebuilt as a byte texture of the same width and height. It takes
            // the source channels through TextureUtils.copy and TextureUtils.copyRToA before its
            // channel modes are set.
            ITexture gray = new TextureByte(2, tex.getWidth(), tex.getHeight(), true, 1);
            TextureUtils.copy(gray, tex);
            TextureUtils.copyRToA(gray, tex);
            tex = (TextureByte) gray;
            tex.setChannelMode(TextureID.RgbChannelMode.BlackWhite, TextureID.AlphaChannelMode.AlphaTest);

            TextureParam param = new TextureParam();
            param.setMipmap(false);
            param.setMinFilter(9729);// GL_LINEAR
            param.setMagFilter(9729);// GL_LINEAR
            param.setWrapS(33071);// GL_CLAMP_TO_EDGE
            param.setWrapT(33071);// GL_CLAMP_TO_EDGE

            // Uploads the converted image into the registered texture, without mipmaps, with
            // linear filtering and edge clamping.
            font.assets.textures.readTexture(texture, new ITexture[] { tex }, param);
        }
    }
}

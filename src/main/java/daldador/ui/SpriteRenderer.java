/*
 * Batches 2D UI drawing between start and end: solid rectangles, stretched sprites and nine-slice
 * sprites become pooled batch items queued under one texture and color, and text becomes pooled
 * font packets queued under one font and color. A change of texture, color or font calls flush,
 * which sets blend and alpha-test state, writes every queued item into the engine's shared Batch,
 * draws it, returns the items to their pools and then draws the pending text. Clipping happens on
 * the CPU: stacked scissor rectangles are intersected into one area, and geometry and texture
 * coordinates are cut to it before queuing. A second stack multiplies nested opacities into every
 * drawn alpha.
 */
package daldador.ui;

import daldador.camera.Viewport;
import daldador.engine.BonzaiEngine;
import daldador.font.Anchor;
import daldador.font.FontPacket;
import daldador.font.IFont;
import daldador.math.Area;
import daldador.math.MathFunc;
import daldador.math.Percent;
import daldador.math.Vec3;
import daldador.model.asset.AssetManager;
import daldador.opengl.GLApiExt;
import daldador.opengl.GLc;
import daldador.opengl.IGL;
import daldador.opengl.IGLApi;
import daldador.opengl.helper.ViewHelper;
import daldador.renderer.Batch;
import daldador.renderer.RendererProfile;
import daldador.texture.TextureID;
import daldador.texture.TextureParam;
import daldador.ui.widget.Insets;
import daldador.ui.widget.Widget;
import daldador.util.FastVector;
import daldador.util.StackGarbager;

public class SpriteRenderer {

	/**
	 * Default tint for renderSprite; drawSprite only reads it and copies it into currentColor, so
	 * it is never modified.
	 */
	private static final float[] WHITE = new float[]{1f, 1f, 1f, 1f};

	private final UI ui;

	private final TextureParam textureParams;

	/**
	 * These four references are set by start and cleared by end, so every draw call must happen
	 * between the two.
	 */
	private IGLApi glApi;
	private IGL gl;
	private GLc glColor;
	private Viewport uiViewport;

	/**
	 * Intersection of every rectangle on scissorStack, rebuilt by updateScissor; it is consulted
	 * only while that stack is non-empty.
	 */
	private final Viewport scissorArea;
	private final StackGarbager<Viewport> scissorStack;

	/**
	 * Each entry holds the product of all opacities pushed so far, so peek gives the effective
	 * opacity directly.
	 */
	private final StackGarbager<Percent> opacityStack;

	private final StackGarbager<SolidRect> solidRectPool;
	private final StackGarbager<TexturedRect> texturedRectPool;
	private final StackGarbager<NineSlice> nineSlicePool;

	/**
	 * State of the pending batch: every queued item shares this texture (null for untextured
	 * rects) and this exact RGBA.
	 */
	private TextureID texture;
	private final float[] batchColor;
	private final FastVector<BatchItem> batchItems;

	/**
	 * State of the pending text run; flush resets font to null, so any flush also ends the run.
	 */
	private IFont font;
	private final float[] fontColor;
	private boolean fontTranslucent;
	private final FastVector<FontPacket> fontPackets;
	private final StackGarbager<FontPacket> fontPacketPool;

	/**
	 * When true, text is queued and may be drawn after sprites that were issued later; when false,
	 * each text call is drawn immediately in call order.
	 */
	private boolean optimizeFontAllowResort = true;

	protected final RendererProfile profile;

	/**
	 * Reused output for the color after opacity is applied, so no array is allocated per draw.
	 */
	private final float[] currentColor = new float[]{1f, 1f, 1f, 1f};

	private Sprite whiteSprite;
	private boolean fixedPipeline;
	private boolean started;
	/**
	 * Result of the last clip call; read right after clip by isVisible and renderText.
	 */
	private boolean visible;
	/**
	 * Scratch rectangles reused by clip, isOutsideClip and the nine-slice cell tests; a returned
	 * clipScratch is only valid until the next of these calls.
	 */
	private final Area clipScratch;
	private final Area edgeArea;

	protected SpriteRenderer(UI ui) {
		this.ui = ui;
		scissorArea = new Area();
		scissorStack = new StackGarbager<>(Viewport.class);
		opacityStack = new StackGarbager<>(Percent.class);
		fontPacketPool = new StackGarbager<>(null);
		solidRectPool = new StackGarbager<>(null);
		texturedRectPool = new StackGarbager<>(null);
		nineSlicePool = new StackGarbager<>(null);
		texture = null;
		batchColor = new float[]{1f, 1f, 1f, 1f};
		batchItems = new FastVector<>();
		fontColor = new float[]{1f, 1f, 1f, 1f};
		fontPackets = new FastVector<>();
		profile = new RendererProfile();
		textureParams = new TextureParam();
		textureParams.setWrapS(33071); // GL_CLAMP_TO_EDGE
		textureParams.setWrapT(33071);
		clipScratch = new Area();
		edgeArea = new Area();
		// Base entry of 1 so peek never finds an empty stack; start pops back down to this entry
		// each frame.
		opacityStack.push(new Percent(1f));
	}

	public final void start(IGLApi gl, Viewport uiViewport) {
		this.glApi = gl;
		this.gl = gl.getGL();
		this.glColor = this.gl.getGLc();
		this.uiViewport = uiViewport;
		profile.reset();
		fixedPipeline = this.gl.isSupported(GLApiExt.fixedPipeline);
		// Solid rects may be drawn through this sprite so that they join a batch already using its
		// texture.
		whiteSprite = ui.getTheme().getSprite("white-default");

		// Drops scissor and opacity entries left over from a previous frame whose begin and end
		// calls were unbalanced.
		SpriteRenderer r = this;
		while (!r.scissorStack.isEmpty()) {
			r.scissorStack.free(r.scissorStack.pop());
		}

		while (r.opacityStack.size() > 1) {
			r.opacityStack.free(r.opacityStack.pop());
		}

		ViewHelper.beginOrtho(gl, uiViewport);
		started = true;
	}

	public final void end() {
		// Pending sprites and text must be drawn before the ortho projection is ended and the
		// references are dropped.
		flush();
		glColor.setColor(1f, 1f, 1f, 1f);
		if (fixedPipeline) {
			gl.glDisable(IGL.GL_TEXTURE_2D);
		}
		ViewHelper.endOrtho(glApi);
		started = false;
		whiteSprite = null;
		glApi = null;
		gl = null;
		glColor = null;
		uiViewport = null;
	}

	protected final void flush() {
		SpriteRenderer r = this;
		if (!r.batchItems.isEmpty()) {
			// Any batch color alpha below 1 forces blending regardless of the texture's own alpha
			// mode.
			boolean alpha = r.batchColor[3] != 1f;
			boolean textured = r.texture != null;

			if (textured) {
				if (r.fixedPipeline) {
					r.gl.glEnable(IGL.GL_TEXTURE_2D);
				}
				r.gl.glBindTexture(r.texture.target, r.texture.id);
			} else if (r.fixedPipeline) {
				r.gl.glDisable(IGL.GL_TEXTURE_2D);
			}

			r.glColor.setColor(r.batchColor[0], r.batchColor[1], r.batchColor[2], r.batchColor[3]);
			boolean alphaTest = false;

			if (alpha) {
				r.gl.glBlendFunc(IGL.GL_SRC_ALPHA, IGL.GL_ONE_MINUS_SRC_ALPHA);
				r.gl.glEnable(IGL.GL_BLEND);
			} else if (textured) {
				// The texture's alpha mode picks the state: case 1 needs nothing, case 2 enables
				// alpha testing at 0.5 (fixed pipeline only) and case 3 enables blending.
				switch (alphaModeMap()[r.texture.getAlphaChannelMode().ordinal()]) {
					case 1:
						break;
					case 2:
						alphaTest = true;
						if (r.fixedPipeline) {
							r.gl.glEnable(IGL.GL_ALPHA_TEST);
							r.gl.glAlphaFunc(IGL.GL_GEQUAL, 0.5f);
						}
						break;
					case 3:
						r.gl.glBlendFunc(IGL.GL_SRC_ALPHA, IGL.GL_ONE_MINUS_SRC_ALPHA);
						r.gl.glEnable(IGL.GL_BLEND);
				}
			}

			// Sizes the shared Batch up front by summing every item's counts; indexCount is in
			// triangles, so it is multiplied by 3, e.g. three solid rects give 12 vertices and 6
			// triangles, 18 indices.
			int vert = 0;
			int tex = 0;
			int idx = 0;

			for (int i = 0; i < r.batchItems.size(); i++) {
				BatchItem item = r.batchItems.get(i);
				vert += item.vertexCount();
				tex += item.texCoordCount();
				idx += item.indexCount();
			}

			Batch batch = BonzaiEngine.get().getRendererPipeline().getBatch();
			// Texture-coordinate storage is requested only when some item contributes coordinates,
			// which only happens for textured items.
			batch.alloc(tex != 0, false, false, vert, idx * 3, 4);

			// Each item is returned to its pool right after it is written, so a queued item must
			// not be kept or reused by a caller after addBatchItem.
			for (int i = 0; i < r.batchItems.size(); i++) {
				BatchItem item = r.batchItems.get(i);
				item.writeTo(batch);

				// Exact class comparison picks the pool; an item of any other class is simply not
				// recycled.
				Class<?> cls = item.getClass();
				if (cls == NineSlice.class) {
					r.nineSlicePool.free((NineSlice) item);
				} else if (cls == TexturedRect.class) {
					r.texturedRectPool.free((TexturedRect) item);
				} else if (cls == SolidRect.class) {
					r.solidRectPool.free((SolidRect) item);
				}
			}

			batch.rewind();
			batch.render(r.gl, r.texture != null, alphaTest);
			batch.free();

			r.profile.newBatch(idx * 3, vert);

			// Undoes exactly the state enabled above so the next batch or raw GL caller starts
			// from blending and alpha testing off.
			if (alpha) {
				r.gl.glDisable(IGL.GL_BLEND);
			} else if (textured) {
				switch (alphaModeMap()[r.texture.getAlphaChannelMode().ordinal()]) {
					case 1:
						break;
					case 2:
						if (r.fixedPipeline) {
							r.gl.glDisable(IGL.GL_ALPHA_TEST);
						}
						break;
					case 3:
						r.gl.glDisable(IGL.GL_BLEND);
				}
			}

			r.batchItems.clear();
		}

		// Text goes after the sprite batch, which is why queued text can land on top of sprites
		// issued after it.
		SpriteRenderer r1 = this;
		if (r1.font != null && !r1.fontPackets.isEmpty()) {
			// Text uses its own color, set after the batch color so the font draws with fontColor.
			r1.glColor.setColor(r1.fontColor[0], r1.fontColor[1], r1.fontColor[2], r1.fontColor[3]);
			r1.font.render(r1.gl, r1.fontPackets, r1.fontTranslucent);
			r1.profile.newBatch(0, 0);
			int i = 0;
			for (int n = (r1.fontPackets).size(); i < n; i++) {
				FontPacket fp = r1.fontPackets.get(i);
				r1.fontPacketPool.free(fp);
			}

			r1.fontPackets.clear();
		}

		// Cleared even when no text was pending, so the next renderText always starts a fresh run.
		r1.font = null;
		r1.fontTranslucent = false;
	}

	/**
	 * Pushes a copy of v, so the caller may change v afterwards; the active clip becomes the
	 * intersection with all outer scissors.
	 */
	public final void scissorBegin(Viewport v) {
		Viewport entry = scissorStack.alloc();
		entry.set(v);
		scissorStack.push(entry);
		updateScissor();
	}

	public final void scissorEnd() {
		scissorStack.free(scissorStack.pop());
		updateScissor();
	}

	/**
	 * Multiplies into the enclosing opacity, e.g. beginOpacity(0.5) inside beginOpacity(0.5) gives
	 * 0.25 until the matching endOpacity.
	 */
	public final void beginOpacity(float op) {
		Percent entry = opacityStack.alloc();
		entry.set(op * opacityStack.peek().get());
		opacityStack.push(entry);
	}

	public final void endOpacity() {
		opacityStack.free(opacityStack.pop());
	}

	/**
	 * True when the widget's viewport overlaps the active scissor, or always when no scissor is
	 * pushed.
	 */
	public final boolean isVisible(Widget w) {
		clip(w.getViewport());
		return visible;
	}

	/**
	 * Flushes pending drawing and resets color and texturing so a caller issuing raw GL starts
	 * from a neutral state and sees everything drawn before it.
	 */
	public final IGLApi getGLApi() {
		flush();
		if (started) {
			glColor.setColor(1f, 1f, 1f, 1f);
			if (fixedPipeline) {
				gl.glDisable(IGL.GL_TEXTURE_2D);
			}
		}
		return glApi;
	}

	public final Viewport getUiViewport() {
		return uiViewport;
	}

	public final void setOptimizeFontAllowResort(boolean b) {
		optimizeFontAllowResort = b;
	}

	public final boolean isOptimizeFontAllowResort() {
		return optimizeFontAllowResort;
	}

	public final void renderRect(int x, int y, int w, int h, float[] c, float opMod) {
		// Zero-sized rects, a null color and rects entirely outside the scissor are skipped before
		// any state changes.
		if (w > 0 && h > 0 && c != null && !isOutsideClip(x, y, w, h)) {
			float op = opacityStack.peek().get();
			float a = c[3] * opMod * op;
			// Fully transparent results are dropped, so they never break a batch.
			if (a <= 0f) return;

			currentColor[0] = c[0];
			currentColor[1] = c[1];
			currentColor[2] = c[2];
			currentColor[3] = a;

			TextureID tex = texture;
			// If the pending batch already uses the white sprite's texture, the rect is drawn as a
			// white textured quad to stay in that batch instead of forcing a flush.
			if (!batchItems.isEmpty() && tex != null && whiteSprite != null && tex == whiteSprite.getTextureID()) {
				// Alpha is reset to exclude the opacity stack because drawSprite applies it again;
				// e.g. c alpha 1, opMod 0.5 and stack 0.5 give 0.5 here and 0.25 after drawSprite.
				currentColor[3] = c[3] * opMod;
				drawSprite(x, y, w, h, whiteSprite, currentColor, 1f);
				return;
			}

			drawRectNoTexture(currentColor, x, y, w, h);
		}
	}

	public final void renderSprite(int x, int y, int w, int h, Sprite s, float opMod) {
		drawSprite(x, y, w, h, s, WHITE, opMod);
	}

	private final void drawSprite(int x, int y, int w, int h, Sprite s, float[] c, float opMod) {
		// Registers the sprite's texture each time it is drawn, whether or not it has loaded yet.
		AssetManager am = ui.getAssets();
		if (am != null) {
			am.textures.registerTexture(s.texture);
		}

		TextureID tex = s.getTextureID();
		// A texture that is not loaded yet starts an asynchronous read and the sprite is skipped
		// for this call; it appears once a later call finds the texture loaded.
		if (tex == null) {
			if (am != null) {
				am.readTextureAsync(s.texture, textureParams);
			}
			return;
		}
		if (w <= 0 || h <= 0 || isOutsideClip(x, y, w, h)) {
			return;
		}

		float op = opacityStack.peek().get();
		float a = c[3] * opMod * op;
		if (a <= 0f) return;

		// As in renderRect, opMod scales alpha together with the opacity stack.
		currentColor[0] = c[0];
		currentColor[1] = c[1];
		currentColor[2] = c[2];
		currentColor[3] = a;

		// Sprites with empty scale9 insets are stretched as one quad; otherwise the insets are
		// kept at fixed size.
		if (s.scale9.isEmpty()) {
			drawStretchedSprite(currentColor, tex, s, x, y, w, h);
		} else {
			drawScale9Sprite(currentColor, tex, s, x, y, w, h);
		}
	}

	private final void drawRectNoTexture(float[] c, int x, int y, int w, int h) {
		SpriteRenderer r = this;
		int left = x;
		int right = x + w;
		int bottom = y;
		int top = y + h;

		Viewport visible;
		// Clamps the rect's edges to the scissor, e.g. x -10, w 30 in a scissor from 0 to 100
		// becomes 0 to 20.
		if ((visible = r.currentScissor()) != null) {
			int minX = visible.getX();
			int maxX = visible.getX() + visible.getWidth();
			int minY = visible.getY();
			int maxY = visible.getY() + visible.getHeight();
			left = MathFunc.clamp(left, minX, maxX);
			right = MathFunc.clamp(right, minX, maxX);
			bottom = MathFunc.clamp(bottom, minY, maxY);
			top = MathFunc.clamp(top, minY, maxY);

		}

		if (right - left <= 0 || top - bottom <= 0) {
			return;
		}

		// If the pool yields nothing, a new item is made; flush later returns it to this pool.
		SolidRect rect = r.solidRectPool.alloc();
		if (rect == null) {
			rect = new SolidRect();
		}

		rect.setBounds(left, right, bottom, top);
		r.addBatchItem(rect, null, c);
	}

	private final void drawStretchedSprite(float[] c, TextureID tex, Sprite s, int x, int y, int w, int h) {
		SpriteRenderer r = this;
		int left = x;
		int right = x + w;
		int bottom = y;
		int top = y + h;
		float u0 = s.uStart;
		float u1 = s.uEnd;
		float v0 = s.vStart;
		float v1 = s.vEnd;

		Viewport visible;
		// Clipping cuts texture coordinates in proportion to the cut geometry so the visible part
		// is not squashed; w0 and h0 are positive because drawSprite rejected empty sizes.
		if ((visible = r.currentScissor()) != null) {
			int minX = visible.getX();
			int maxX = visible.getX() + visible.getWidth();
			int minY = visible.getY();
			int maxY = visible.getY() + visible.getHeight();
			int w0 = right - left;
			int h0 = top - bottom;
			float du = u1 - u0;
			float dv = v1 - v0;
			int l0 = left;
			int b0 = bottom;
			left = MathFunc.clamp(left, minX, maxX);
			right = MathFunc.clamp(right, minX, maxX);
			bottom = MathFunc.clamp(bottom, minY, maxY);
			top = MathFunc.clamp(top, minY, maxY);
			// E.g. x 0, w 100, u 0 to 1 and scissor minX 25 give left 25 and u0 = 25 / 100 * 1 =
			// 0.25.
			u0 += (left - l0) / (float) w0 * du;
			// Computed from s.uStart because u0 was already moved on the line above.
			u1 = s.uStart + (right - l0) / (float) w0 * du;
			v0 += (bottom - b0) / (float) h0 * dv;
			v1 = s.vStart + (top - b0) / (float) h0 * dv;
		}

		if (right - left <= 0 || top - bottom <= 0) {
			return;
		}

		TexturedRect rect = r.texturedRectPool.alloc();
		if (rect == null) {
			rect = new TexturedRect();
		}

		rect.setBounds(left, right, bottom, top, u0, u1, v0, v1);
		r.addBatchItem(rect, tex, c);
	}

	private final void drawScale9Sprite(float[] c, TextureID tex, Sprite s, int x, int y, int w, int h) {
		SpriteRenderer r = this;
		int x0 = x;
		int y0 = y;
		Insets s9 = s.scale9;
		// Grid lines x0 to x3 and y0 to y3 split the target into three columns and three rows; the
		// outer ones keep the inset sizes and the middle ones stretch.
		int x1 = x + s9.left;
		int y1 = y + s9.bottom;
		int x2 = x + w - s9.right;
		int y2 = y + h - s9.top;
		int x3 = x + w;
		int y3 = y + h;
		float u0 = s.uStart;
		float v0 = s.vStart;
		// Insets are in sprite pixels and turned into texture fractions, e.g. width 32, left inset
		// 8 and u 0 to 1 give u1 = 0.25.
		float u1 = s.uStart + s9.left * (s.uEnd - s.uStart) / s.getWidth();
		float v1 = s.vStart + s9.bottom * (s.vEnd - s.vStart) / s.getHeight();
		float u2 = s.uEnd - s9.right * (s.uEnd - s.uStart) / s.getWidth();
		float v2 = s.vEnd - s9.top * (s.vEnd - s.vStart) / s.getHeight();
		float u3 = s.uEnd;
		float v3 = s.vEnd;
		// Each flag says whether one of the nine cells is drawn; without a scissor all nine are
		// drawn.
		boolean tl = true;
		boolean tc = true;
		boolean tr = true;
		boolean ml = true;
		boolean mc = true;
		boolean mr = true;
		boolean bl = true;
		boolean bc = true;
		boolean br = true;

		Viewport visible;
		if ((visible = r.currentScissor()) != null) {
			int minX = visible.getX();
			int maxX = visible.getX() + visible.getWidth();
			int minY = visible.getY();
			int maxY = visible.getY() + visible.getHeight();
			int l0 = x1 - x0;
			int r0 = x3 - x2;
			int mw = x2 - x1;
			int b0 = y1 - y0;
			int t0 = y3 - y2;
			int mh = y2 - y1;
			int nx0 = MathFunc.clamp(x0, minX, maxX);
			int nx1 = MathFunc.clamp(x1, minX, maxX);
			int nx2 = MathFunc.clamp(x2, minX, maxX);
			int nx3 = MathFunc.clamp(x3, minX, maxX);
			int ny0 = MathFunc.clamp(y0, minY, maxY);
			int ny1 = MathFunc.clamp(y1, minY, maxY);
			int ny2 = MathFunc.clamp(y2, minY, maxY);
			int ny3 = MathFunc.clamp(y3, minY, maxY);
			// Each cell is tested against the scissor on its own, so cells wholly clipped away are
			// skipped when the quads are emitted.
			tl = r.edgeArea.setPoints(x0, x1, y0, y1).intersectWith(visible);
			tc = r.edgeArea.setPoints(x1, x2, y0, y1).intersectWith(visible);
			tr = r.edgeArea.setPoints(x2, x3, y0, y1).intersectWith(visible);
			ml = r.edgeArea.setPoints(x0, x1, y1, y2).intersectWith(visible);
			mc = r.edgeArea.setPoints(x1, x2, y1, y2).intersectWith(visible);
			mr = r.edgeArea.setPoints(x2, x3, y1, y2).intersectWith(visible);
			bl = r.edgeArea.setPoints(x0, x1, y2, y3).intersectWith(visible);
			bc = r.edgeArea.setPoints(x1, x2, y2, y3).intersectWith(visible);
			br = r.edgeArea.setPoints(x2, x3, y2, y3).intersectWith(visible);
			float nu0 = u0 + (nx0 - x0) / (float) l0 * (u1 - u0);
			// An inner grid line is remapped within the outer column if any cell of that column is
			// visible, otherwise within the middle column, so its coordinate follows the region
			// the line was clamped through.
			float nu1 = tl | bl | ml ? u0 + (nx1 - x0) / (float) l0 * (u1 - u0) : u1 + (nx1 - x1) / (float) mw * (u2 - u1);
			float nu2 = tr | br | mr ? u2 + (nx2 - x2) / (float) r0 * (u3 - u2) : u1 + (nx2 - x1) / (float) mw * (u2 - u1);
			float nu3 = u2 + (nx3 - x2) / (float) r0 * (u3 - u2);
			// The outer lines can only move inward within their own border row or column, so they
			// are always remapped against that border.
			float nv0 = v0 + (ny0 - y0) / (float) b0 * (v1 - v0);
			float nv1 = tl | tc | tr ? v0 + (ny1 - y0) / (float) b0 * (v1 - v0) : v1 + (ny1 - y1) / (float) mh * (v2 - v1);
			float nv2 = bl | bc | br ? v2 + (ny2 - y2) / (float) t0 * (v3 - v2) : v1 + (ny2 - y1) / (float) mh * (v2 - v1);
			float nv3 = v2 + (ny3 - y2) / (float) t0 * (v3 - v2);
			x0 = nx0;
			x1 = nx1;
			x2 = nx2;
			x3 = nx3;
			y0 = ny0;
			y1 = ny1;
			y2 = ny2;
			y3 = ny3;
			u0 = nu0;
			u1 = nu1;
			u2 = nu2;
			u3 = nu3;
			v0 = nv0;
			v1 = nv1;
			v2 = nv2;
			v3 = nv3;
		}

		// When every cell is clipped no item is queued; otherwise all 16 grid vertices are queued
		// and only visible cells get triangles.
		if (tl | tc | tr | ml | mc | mr | bl | bc | br) {
			NineSlice item = r.nineSlicePool.alloc();
			if (item == null) {
				item = new NineSlice();
			}

			item.setBounds(x0, x1, x2, x3, y0, y1, y2, y3, u0, u1, u2, u3, v0, v1, v2, v3, tl, tc, tr, ml, mc, mr, bl, bc, br);
			r.addBatchItem(item, tex, c);
		}
	}

	public final void renderText(IFont font, String text, Anchor anchor, int x, int y, Area clip, float[] c, float opacity) {
		// Unlike sprites, the text's effective opacity is computed first so translucency can be
		// decided from it.
		float op = opacity * opacityStack.peek().get();
		float a = c[3] * op;
		if (a <= 0f) return;

		// Any opacity below 1, from the argument or the stack, makes the text translucent for the
		// font renderer.
		boolean translucent = op != 1f;

		SpriteRenderer r = this;
		// Intersects the requested clip with the scissor; a null clip means the scissor alone, or
		// the whole UI viewport when there is no scissor.
		Viewport visible = r.clip(clip);
		if (!r.visible) {
			return;
		}

		FontPacket fp = r.fontPacketPool.alloc();
		if (fp == null) {
			fp = new FontPacket(null, null, new Vec3(), new Area());
		}

		Vec3 pos = fp.getPos();
		pos.set(x, y, 0f);
		Area fpClip = fp.getClipArea();
		if (visible != null) {
			// The clip is copied into the packet at once because the area returned by clip is
			// shared scratch.
			fpClip.set(visible);
		} else {
			fpClip.set(r.uiViewport);
		}

		// The packet is filled before the run check, since a flush there only draws packets queued
		// before this one.
		fp.set(text, anchor, pos, fpClip, -1);
		if (r.optimizeFontAllowResort) {
			// A change of font, color, alpha or translucency ends the current run; matching text
			// keeps accumulating for one font render call.
			if (r.font != font || r.fontColor[0] != c[0] || r.fontColor[1] != c[1] || r.fontColor[2] != c[2] || r.fontColor[3] != a || r.fontTranslucent != translucent) {
				r.flush();
			}

			r.font = font;
			r.fontColor[0] = c[0];
			r.fontColor[1] = c[1];
			r.fontColor[2] = c[2];
			r.fontColor[3] = a;
			r.fontTranslucent = translucent;
			r.fontPackets.add(fp);
		} else {
			// Immediate mode draws pending batches and text first, then this text, so call order
			// is kept at the cost of one draw per call.
			r.flush();
			r.glColor.setColor(c[0], c[1], c[2], a);
			font.render(r.gl, fp, translucent);
			r.profile.newBatch(0, 0);
			r.fontPacketPool.free(fp);
		}
	}

	/**
	 * Returns the effective clip and sets visible; with no scissor, v is returned as is and
	 * counted as visible.
	 */
	private final Viewport clip(Viewport v) {
		visible = true;
		Viewport scissor;
		if ((scissor = currentScissor()) != null) {
			if (v == null) {
				return scissor;
			}

			clipScratch.set(v);
			visible = clipScratch.intersection(scissor);
			return clipScratch;
		}

		return v;
	}

	/**
	 * Without a scissor nothing is treated as outside; otherwise the rect is outside when it does
	 * not intersect the scissor.
	 */
	private final boolean isOutsideClip(int x, int y, int w, int h) {
		Viewport clip;
		if ((clip = currentScissor()) == null) {
			return false;
		} else {
			clipScratch.set(x, y, w, h);
			return !clipScratch.intersection(clip);
		}
	}

	private final void addBatchItem(BatchItem item, TextureID tex, float[] c) {
		// Items merge only when the texture is the same object and all four color channels are
		// exactly equal; anything else flushes the pending batch first.
		boolean add = !batchItems.isEmpty() && texture == tex && batchColor[0] == c[0] && batchColor[1] == c[1] && batchColor[2] == c[2] && batchColor[3] == c[3];
		if (add) {
			batchItems.add(item);
		} else {
			// An empty batch adopts the new state without a flush.
			if (!batchItems.isEmpty()) {
				flush();
			}

			texture = tex;
			batchColor[0] = c[0];
			batchColor[1] = c[1];
			batchColor[2] = c[2];
			batchColor[3] = c[3];
			batchItems.add(item);
		}
	}

	private final void updateScissor() {
		// Rebuilds the combined scissor from the bottom entry upward, so each entry narrows the
		// ones below it.
		for (int i = 0; i < scissorStack.size(); i++) {
			if (i == 0) {
				scissorArea.set(scissorStack.peek(i));
			} else {
				scissorArea.intersection(scissorStack.peek(i));
			}
		}
	}

	private final Viewport currentScissor() {
		return scissorStack.isEmpty() ? null : scissorArea;
	}

	private static int[] alphaModeOrdinals;

	/**
	 * Builds once and caches a table from each AlphaChannelMode ordinal to the case numbers used
	 * in flush: AlphaBlend 3, AlphaTest 2, No 1; an entry left 0 matches no case.
	 */
	private static int[] alphaModeMap() {
		int[] arr;
		if ((arr = alphaModeOrdinals) != null) return arr;
		arr = new int[TextureID.AlphaChannelMode.values().length];
		try {
			arr[TextureID.AlphaChannelMode.AlphaBlend.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {

		}
		try {
			arr[TextureID.AlphaChannelMode.AlphaTest.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			arr[TextureID.AlphaChannelMode.No.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		alphaModeOrdinals = arr;
		return arr;
	}

	/**
	 * One piece of queued geometry; flush sizes the Batch from the three counts and then calls
	 * writeTo once per item.
	 */
	interface BatchItem {

		int vertexCount();

		int texCoordCount();

		/**
		 * Counts triangles, not indices; flush multiplies by 3.
		 */
		int indexCount();

		void writeTo(Batch batch);
	}

	static final class SolidRect implements BatchItem {
		/**
		 * Shared by all instances of this class.
		 */
		private static float[] vertexScratch;
		private static float[] texCoordScratch;
		private int minX;
		private int maxX;
		private int minY;
		private int maxY;

		public SolidRect() {
		}

		public final void setBounds(int left, int right, int bottom, int top) {
			minX = left;
			maxX = right;
			minY = bottom;
			maxY = top;
		}

		@Override
		public final int vertexCount() {
			return 4;
		}

		@Override
		public final int texCoordCount() {
			return 0;
		}

		@Override
		public final int indexCount() {
			// Two triangles per quad.
			return 2;
		}

		@Override
		public final void writeTo(Batch batch) {
			// Vertex indices are relative to what the Batch already holds, so they are read before
			// this item's vertices are added.
			int i = batch.getNumVerticesWritten();
			// Corner order is left-top, left-bottom, right-bottom, right-top, matching the quad
			// index order below.
			vertexScratch[0] = minX;
			vertexScratch[1] = maxY;
			vertexScratch[2] = 0f;
			vertexScratch[3] = minX;
			vertexScratch[4] = minY;
			vertexScratch[5] = 0f;
			vertexScratch[6] = maxX;
			vertexScratch[7] = minY;
			vertexScratch[8] = 0f;
			vertexScratch[9] = maxX;
			vertexScratch[10] = maxY;
			vertexScratch[11] = 0f;
			// When the batch carries texture coordinates, an untouched zero-filled array is passed
			// so each vertex still gets one.
			batch.putVertex(4, vertexScratch, batch.hasTexCoords() ? texCoordScratch : null, null, null);
			batch.putQuadAsTriangles(i, i + 1, i + 2, i + 3);
		}

		static {
			vertexScratch = new float[12];
			texCoordScratch = new float[8];
		}
	}

	static final class TexturedRect implements BatchItem {

		/**
		 * Shared by all instances of this class.
		 */
		private static float[] vertexScratch;
		private static float[] texCoordScratch;
		private int minX;
		private int maxX;
		private int minY;
		private int maxY;
		private float uStart;
		private float uEnd;
		private float vStart;
		private float vEnd;

		public TexturedRect() {
		}

		public final void setBounds(int left, int right, int bottom, int top, float u0, float u1, float v0, float v1) {
			minX = left;
			maxX = right;
			minY = bottom;
			maxY = top;
			uStart = u0;
			uEnd = u1;
			vStart = v0;
			vEnd = v1;
		}

		@Override
		public final int vertexCount() {
			return 4;
		}

		@Override
		public final int texCoordCount() {
			return 4;
		}

		@Override
		public final int indexCount() {
			return 2;
		}

		@Override
		public final void writeTo(Batch batch) {
			int i = batch.getNumVerticesWritten();
			vertexScratch[0] = minX;
			vertexScratch[1] = maxY;
			vertexScratch[2] = 0f;
			vertexScratch[3] = minX;
			vertexScratch[4] = minY;
			vertexScratch[5] = 0f;
			vertexScratch[6] = maxX;
			vertexScratch[7] = minY;
			vertexScratch[8] = 0f;
			vertexScratch[9] = maxX;
			vertexScratch[10] = maxY;
			vertexScratch[11] = 0f;
			// The top edge, maxY, gets vEnd and the bottom edge gets vStart, so texture
			// coordinates follow the geometry's y direction.
			texCoordScratch[0] = uStart;
			texCoordScratch[1] = vEnd;
			texCoordScratch[2] = uStart;
			texCoordScratch[3] = vStart;
			texCoordScratch[4] = uEnd;
			texCoordScratch[5] = vStart;
			texCoordScratch[6] = uEnd;
			texCoordScratch[7] = vEnd;
			batch.putVertex(4, vertexScratch, texCoordScratch, null, null);
			batch.putQuadAsTriangles(i, i + 1, i + 2, i + 3);
		}

		static {
			vertexScratch = new float[12];
			texCoordScratch = new float[8];
		}
	}

	/**
	 * Stores the clipped four-by-four grid and the per-cell flags from drawScale9Sprite.
	 */
	static final class NineSlice implements BatchItem {

		/**
		 * Shared by all instances of this class; sized for 16 vertices with 3 position floats and
		 * 2 texture floats each.
		 */
		private static float[] vertexScratch;
		private static float[] texCoordScratch;
		private int x0;
		private int x1;
		private int x2;
		private int x3;
		private int y0;
		private int y1;
		private int y2;
		private int y3;
		private float u0;
		private float u1;
		private float u2;
		private float u3;
		private float v0;
		private float v1;
		private float v2;
		private float v3;
		private boolean drawCell0;
		private boolean drawCell1;
		private boolean drawCell2;
		private boolean drawCell3;
		private boolean drawCell4;
		private boolean drawCell5;
		private boolean drawCell6;
		private boolean drawCell7;
		private boolean drawCell8;

		public NineSlice() {
		}

		public final void setBounds(int X0, int X1, int X2, int X3, int Y0, int Y1, int Y2, int Y3, float U0, float U1, float U2, float U3, float V0, float V1, float V2, float V3, boolean c0, boolean c1, boolean c2, boolean c3, boolean c4, boolean c5, boolean c6, boolean c7, boolean c8) {
			x0 = X0;
			x1 = X1;
			x2 = X2;
			x3 = X3;
			y0 = Y0;
			y1 = Y1;
			y2 = Y2;
			y3 = Y3;
			u0 = U0;
			u1 = U1;
			u2 = U2;
			u3 = U3;
			v0 = V0;
			v1 = V1;
			v2 = V2;
			v3 = V3;
			drawCell0 = c0;
			drawCell1 = c1;
			drawCell2 = c2;
			drawCell3 = c3;
			drawCell4 = c4;
			drawCell5 = c5;
			drawCell6 = c6;
			drawCell7 = c7;
			drawCell8 = c8;
		}

		@Override
		public final int vertexCount() {
			return 16;
		}

		@Override
		public final int texCoordCount() {
			return 16;
		}

		@Override
		public final int indexCount() {
			// Upper bound of 9 cells with 2 triangles each; skipped cells write fewer, while flush
			// reserves space for all 18.
			return 18;
		}

		@Override
		public final void writeTo(Batch batch) {
			// Name iCR is column C and row R of the grid, at offset R * 4 + C from the first
			// vertex written.
			int i00 = batch.getNumVerticesWritten();
			int i10 = i00 + 1;
			int i20 = i00 + 2;
			int i30 = i00 + 3;
			int i01 = i00 + 4;
			int i11 = i00 + 5;
			int i21 = i00 + 6;
			int i31 = i00 + 7;
			int i02 = i00 + 8;
			int i12 = i00 + 9;
			int i22 = i00 + 10;
			int i32 = i00 + 11;
			int i03 = i00 + 12;
			int i13 = i00 + 13;
			int i23 = i00 + 14;
			int i33 = i00 + 15;
			// Vertices are written row by row from the y0 line to the y3 line, each row from x0 to
			// x3.
			texCoordScratch[0] = u0;
			texCoordScratch[1] = v0;
			vertexScratch[0] = x0;
			vertexScratch[1] = y0;
			vertexScratch[2] = 0f;
			texCoordScratch[2] = u1;
			texCoordScratch[3] = v0;
			vertexScratch[3] = x1;
			vertexScratch[4] = y0;
			vertexScratch[5] = 0f;
			texCoordScratch[4] = u2;
			texCoordScratch[5] = v0;
			vertexScratch[6] = x2;
			vertexScratch[7] = y0;
			vertexScratch[8] = 0f;
			texCoordScratch[6] = u3;
			texCoordScratch[7] = v0;
			vertexScratch[9] = x3;
			vertexScratch[10] = y0;
			vertexScratch[11] = 0f;
			texCoordScratch[8] = u0;
			texCoordScratch[9] = v1;
			vertexScratch[12] = x0;
			vertexScratch[13] = y1;
			vertexScratch[14] = 0f;
			texCoordScratch[10] = u1;
			texCoordScratch[11] = v1;
			vertexScratch[15] = x1;
			vertexScratch[16] = y1;
			vertexScratch[17] = 0f;
			texCoordScratch[12] = u2;
			texCoordScratch[13] = v1;
			vertexScratch[18] = x2;
			vertexScratch[19] = y1;
			vertexScratch[20] = 0f;
			texCoordScratch[14] = u3;
			texCoordScratch[15] = v1;
			vertexScratch[21] = x3;
			vertexScratch[22] = y1;
			vertexScratch[23] = 0f;
			texCoordScratch[16] = u0;
			texCoordScratch[17] = v2;
			vertexScratch[24] = x0;
			vertexScratch[25] = y2;
			vertexScratch[26] = 0f;
			texCoordScratch[18] = u1;
			texCoordScratch[19] = v2;
			vertexScratch[27] = x1;
			vertexScratch[28] = y2;
			vertexScratch[29] = 0f;
			texCoordScratch[20] = u2;
			texCoordScratch[21] = v2;
			vertexScratch[30] = x2;
			vertexScratch[31] = y2;
			vertexScratch[32] = 0f;
			texCoordScratch[22] = u3;
			texCoordScratch[23] = v2;
			vertexScratch[33] = x3;
			vertexScratch[34] = y2;
			vertexScratch[35] = 0f;
			texCoordScratch[24] = u0;
			texCoordScratch[25] = v3;
			vertexScratch[36] = x0;
			vertexScratch[37] = y3;
			vertexScratch[38] = 0f;
			texCoordScratch[26] = u1;
			texCoordScratch[27] = v3;
			vertexScratch[39] = x1;
			vertexScratch[40] = y3;
			vertexScratch[41] = 0f;
			texCoordScratch[28] = u2;
			texCoordScratch[29] = v3;
			vertexScratch[42] = x2;
			vertexScratch[43] = y3;
			vertexScratch[44] = 0f;
			texCoordScratch[30] = u3;
			texCoordScratch[31] = v3;
			vertexScratch[45] = x3;
			vertexScratch[46] = y3;
			vertexScratch[47] = 0f;
			batch.putVertex(16, vertexScratch, texCoordScratch, null, null);
			// Cell k covers column k % 3 and row k / 3, with its corners in the same order as the
			// solid and textured quads.
			if (drawCell0) {
				batch.putQuadAsTriangles(i01, i00, i10, i11);
			}

			if (drawCell1) {
				batch.putQuadAsTriangles(i11, i10, i20, i21);
			}

			if (drawCell2) {
				batch.putQuadAsTriangles(i21, i20, i30, i31);
			}

			if (drawCell3) {
				batch.putQuadAsTriangles(i02, i01, i11, i12);
			}

			if (drawCell4) {
				batch.putQuadAsTriangles(i12, i11, i21, i22);
			}

			if (drawCell5) {
				batch.putQuadAsTriangles(i22, i21, i31, i32);
			}

			if (drawCell6) {
				batch.putQuadAsTriangles(i03, i02, i12, i13);
			}

			if (drawCell7) {
				batch.putQuadAsTriangles(i13, i12, i22, i23);
			}

			if (drawCell8) {
				batch.putQuadAsTriangles(i23, i22, i32, i33);
			}

		}

		static {
			vertexScratch = new float[48];
			texCoordScratch = new float[32];
		}
	}
}

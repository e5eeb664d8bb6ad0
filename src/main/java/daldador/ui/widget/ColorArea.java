/*
 * Button that fills its internal viewport with a flat colour over the normal button rendering,
 * faded when disabled. The colour is held as four floats in RGBA order and starts as white with
 * zero alpha.
 */
package daldador.ui.widget;

import daldador.camera.Viewport;
import daldador.math.Color4;
import daldador.ui.SpriteRenderer;
import daldador.ui.UI;

public class ColorArea extends Button {

	public ColorArea() {
		setStyle(null);
	}

	@Override
	protected void renderGL(UI ui) {
		super.renderGL(ui);
		if(!Widget.RENDER_FOREGROUND) return;

		Viewport viewport = getViewportInternal();
		int x = viewport.getX();
		int y = viewport.getY();
		int width = viewport.getWidth();
		int height = viewport.getHeight();
		SpriteRenderer spriteRenderer = ui.getSpriteRenderer();

		spriteRenderer.renderRect(x, y, width, height, rgba, isEnabledHerited()?1:getDisableFade());
	}

	
	/**
	 * Copies the colour's components, so later changes to the Color4 are not seen here.
	 */
	public final void setColorArea(Color4 color) {
		this.rgba[0] = color.getR();
		this.rgba[1] = color.getG();
		this.rgba[2] = color.getB();
		this.rgba[3] = color.getA();
	}
	/**
	 * Returns the live array, so writing into it changes the drawn colour.
	 */
	public final float[] getColorArea() {
		return this.rgba;
	}
	private final float[] rgba = {1, 1, 1, 0};
}

/*
 * Button holding a checked flag that draws a check or uncheck sprite centred on top of its
 * background, using focus or hover variants when they are set. An action toggles the flag when
 * editable, and setSelected fires a change only when the value really changes. While an action
 * toggles the flag, valueAdjusting is true; isValueAdjusting exposes this, and setSelected uses it
 * to refuse unchecking when unselectable is false.
 */
package daldador.ui.widget;

import daldador.camera.Viewport;
import daldador.font.Anchor;
import daldador.io.event.ActionEvent;
import daldador.io.event.ChangeListener;
import daldador.math.MathFunc;
import daldador.math.Point;
import daldador.math.Size;
import daldador.ui.Sprite;
import daldador.ui.SpriteRenderer;
import daldador.ui.UI;

public class CheckButton extends Button {

	public CheckButton() {
        setStyle("checkButton-default");
        valueAdjusting = false;
        // The defaults allow both toggling and unchecking.
        unselectable = true;
        editable = true;
        setAutoPack(true);
	}

    /**
     * Nothing extra is drawn when foreground rendering is off or no sprite applies. The sprite
     * keeps its own size and is offset by Anchor.Center inside the widget's screen rectangle. A
     * disabled widget draws it with getDisableFade instead of 1.
     */
    @Override
    protected void renderGL(UI ui) {
        super.renderGL(ui);
        if(!Widget.RENDER_FOREGROUND) return;

        Sprite sprite;
        if((sprite = getCurrentCheck()) == null) return;

        SpriteRenderer spriteRenderer = ui.getSpriteRenderer();

        int x = this.getLocationXOnScreen();
        int y = this.getLocationYOnScreen();
        int locationWidth = this.getWidthOnScreen();
        int locationHeight = this.getHeightOnScreen();
        int spriteWidth = sprite.getWidth();
        int spriteHeight = sprite.getHeight();
        // The Size and Point fields are reused here, so no objects are allocated per frame.
        widgetSize.set(locationWidth, locationHeight);
        spriteSize.set(spriteWidth, spriteHeight);
        Anchor.Center.getCenteringOffset(spriteOffset, widgetSize, spriteSize);
        x += spriteOffset.getX();
        y += spriteOffset.getY();

        spriteRenderer.renderSprite(x, y, spriteSize.getWidth(), spriteSize.getHeight(), sprite, isEnabledHerited()?1:getDisableFade());
    }

    /**
     * Per axis, the minimum is the larger of the background size minus its scale9 region and the
     * check sprite size, and only axes that auto-pack count. For example, a 24x24 background with
     * a 16x16 scale9 and a 12x12 check gives max(8, 12) = 12 on each side. A missing sprite or an
     * axis that doesn't auto-pack contributes 0.
     */
    @Override
    protected void updateMinViewport(Viewport viewport) {
        int width = 0;
        int height = 0;
        Sprite bg;
        if((bg = getRefBackground()) != null) {
            if(isAutoPackWidth()) width = bg.getWidth() - bg.scale9.getWidth();
            if(isAutoPackHeight()) height = bg.getHeight() - bg.scale9.getHeight();
        }
        int checkWidth = 0;
        int checkHeight = 0;
        Sprite check;
        if((check = getCurrentCheck()) != null) {
            if(isAutoPackWidth()) checkWidth += check.getWidth();
            if(isAutoPackHeight()) checkHeight += check.getHeight();
        }
        viewport.set(0, 0, MathFunc.max(checkWidth, width), MathFunc.max(checkHeight, height));
    }

    /**
     * Focus takes priority over hover. A missing variant falls back to the plain check or uncheck
     * sprite, which may itself be null.
     */
    protected Sprite getCurrentCheck() {
        Sprite sprite;
        if(checked) {
            sprite = this.check;
            if(hasFocus() && checkFocus != null) sprite = checkFocus;
            else if(isOverOrMouseOver() && checkOver != null) sprite = checkOver;
        } else {
            sprite = this.uncheck;
            if(hasFocus() && uncheckFocus != null) sprite = uncheckFocus;
            else if(isOverOrMouseOver() && uncheckOver != null) sprite = uncheckOver;
        }
        return sprite;
    }

    @Override
    protected void onActionPerformed(UI ui, ActionEvent event) {
        super.onActionPerformed(ui, event);
        // valueAdjusting is set only around this toggle, so setSelected can tell an action-driven
        // change from a direct call.
        if(editable) {
            valueAdjusting = true;
            setSelected(!isSelected());
            valueAdjusting = false;
        }
    }
    
    @Override
    public final boolean addChangeListener(ChangeListener listener) {
        return super.addChangeListener(listener);
    }
    
    @Override
    public final boolean removeChangeListener(ChangeListener listener) {
        return super.removeChangeListener(listener);
    }
    
    public final boolean isValueAdjusting() { return valueAdjusting; }
    
    public final boolean isSelected() { return checked; }
    
    /**
     * During an action toggle, unchecking is refused when unselectable is false, so a checked
     * button stays checked; a direct call accepts any value. No change fires when the value is
     * already the one requested.
     */
    public final void setSelected(boolean selected) {
        if(valueAdjusting && !unselectable && !selected) return;
        if(this.checked != selected) {
            this.checked = selected;
            fireChange();
        }
    }
    
    public final void setEditable(boolean b) {
        editable = b;
    }
    public final boolean isEditable() {
        return editable;
    }
    
    public final void setUnselectable(boolean b) {
        unselectable = b;
    }
    public final boolean isUnselectable() {
        return unselectable;
    }

    
    
    // get properties sprites
    public final Sprite getCheck() {
        return check;
    }
    
    public final void setCheck(Sprite check) {
        this.check = check;
    }

    
    public final Sprite getCheckFocus() {
        return checkFocus;
    }

    public final void setCheckFocus(Sprite checkFocus) {
        this.checkFocus = checkFocus;
    }

    
    public final Sprite getCheckOver() {
        return checkOver;
    }

    public final void setCheckOver(Sprite checkOver) {
        this.checkOver = checkOver;
    }

    
    public final Sprite getUncheck() {
        return uncheck;
    }

    public final void setUncheck(Sprite uncheck) {
        this.uncheck = uncheck;
    }

    
    public final Sprite getUncheckFocus() {
        return uncheckFocus;
    }

    public final void setUncheckFocus(Sprite uncheckFocus) {
        this.uncheckFocus = uncheckFocus;
    }

    
    public final Sprite getUncheckOver() {
        return uncheckOver;
    }

    public final void setUncheckOver(Sprite uncheckOver) {
        this.uncheckOver = uncheckOver;
    }

	
    private boolean checked = false;
    
    /**
     * Sprites for the two states with their focus and hover variants; a null variant falls back to
     * its plain state sprite.
     */
    private Sprite check;
    private Sprite checkFocus;
    private Sprite checkOver;
    private Sprite uncheck;
    private Sprite uncheckFocus;
    private Sprite uncheckOver;
    
    /**
     * True only while onActionPerformed is toggling the value.
     */
    private boolean valueAdjusting;
    
    private boolean unselectable;
    private boolean editable;
    
    private final Size widgetSize = new Size();
    private final Size spriteSize = new Size();
    private final Point spriteOffset = new Point();
}

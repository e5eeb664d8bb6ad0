/*
 * A named style that stores an ordered list of attribute rules and applies them to a widget one by
 * one through UiTagHandler. A rule that names a sprite is resolved through the theme at apply
 * time, and any other rule passes its value string. UiXmlParser fills the list directly, copying
 * an inherited style's rules first, so a style's own rules are applied after the inherited ones.
 */
package app.render;

import daldador.ui.Sprite;
import daldador.ui.Style;
import daldador.ui.Theme;
import daldador.ui.widget.Widget;
import daldador.util.FastVector;

final class StyleDefinition extends Style
{
    protected final FastVector<StyleRule> rules = new FastVector<StyleRule>();

    StyleDefinition(final String name) {
        super(name);
    }

    @Override
    public final void apply(final Theme theme, final Widget widget) {
        for (int i = 0, size = this.rules.size(); i < size; ++i) {
            final StyleRule rule = this.rules.get(i);
            // A sprite name takes precedence over value when both are set.
            if (rule.sprite != null) {
                final Sprite sprite = theme.getSprite(rule.sprite);
                UiTagHandler.applyAttribute(widget, rule.name, sprite);
            }
            else {
                UiTagHandler.applyAttribute(widget, rule.name, rule.value);
            }
        }
    }

    static final class StyleRule
    {
        final String name;
        final String value;
        final String sprite;

        StyleRule(final String name, final String value, final String sprite) {
            this.name = name;
            this.value = value;
            this.sprite = sprite;
        }
    }
}

/*
 * Builds a theme for a new UI from tag callbacks. A theme tag sets the base path for sprite files,
 * font and sprite tags register named fonts and sprites, a style tag starts and registers a
 * StyleDefinition, and each following field tag adds a rule to that style. Only parseTag does real
 * work; of the other callbacks, getTab and getAttrib map names to the UiIO enums, parseEnd drops
 * the current style, and the rest do nothing. Sprite urls are joined to the base path only if a
 * theme tag came first.
 */
package app.render;

import daldador.font.IFont;
import daldador.io.ITagParser;
import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.math.Vec2i;
import daldador.math.Vec4;
import daldador.math.Vec4i;
import daldador.model.asset.AssetManager;
import daldador.ui.Sprite;
import daldador.ui.Style;
import daldador.ui.Theme;
import daldador.ui.UI;
import daldador.ui.io.UiIO;
import daldador.ui.widget.Insets;

public final class UiXmlParser implements ITagParser
{
    private UI ui;
    private String basePath = null;
    /**
     * The style that receives field rules; it is null before the first style tag and after
     * parseEnd.
     */
    private StyleDefinition currentStyle;
    
    public UiXmlParser(AssetManager assets, Theme theme) {
        this.ui = new UI(theme, assets);
    }
    
    @Override
    public final void parseEnd() {
        this.currentStyle = null;
    }
    
    @Override
    public final void parseTagContains(Object tagType, TagContains contains) {
        /*empty*/
    }
    
    @Override
    public final Object getTab(String name) {
        return UiIO.Tag.parse(name);
    }
    
    @Override
    public final Object getAttrib(String name) {
        return UiIO.Attribute.parse(name);
    }
    
    @Override
    public final void parseTagEnd(Object tagType, TagAttributes attribs) {
        /*empty*/
    }
    
    @Override
    public final void parseTag(Object t, TagAttributes a) {
        final UiIO.Tag tagType = (UiIO.Tag)t;
        final TagAttributes attribs = a;
        switch (tagType) {
            case theme: {
                this.basePath = attribs.findAttrib(UiIO.Attribute.spritePath);
                break;
            }
            case font: {
                final String name = attribs.findAttrib(UiIO.Attribute.name);
                final String fontClass = attribs.findAttrib(UiIO.Attribute.classId);
                final String param = attribs.findAttrib(UiIO.Attribute.value);
                // UiTagHandler builds the class named by classId from the UI and the value
                // attribute, and the result must be an IFont or the cast throws.
                final IFont font = (IFont)UiTagHandler.createObject(fontClass, this.ui, param);
                this.ui.getTheme().addFont(name, font);
                break;
            }
            case sprite: {
                final String name = attribs.findAttrib(UiIO.Attribute.name);
                String url = attribs.findAttrib(UiIO.Attribute.url);
                final String size = attribs.findAttrib(UiIO.Attribute.size);
                final String area = attribs.findAttrib(UiIO.Attribute.area);
                final String scale9 = attribs.findAttrib(UiIO.Attribute.scale9);

                // Without a preceding theme tag that sets the path, the url is used as written.
                if (this.basePath != null) {
                    url = new Stream(this.basePath, url).getPath();
                }

                // A width and height of -1 mark a size that was not given.
                int width = -1;
                int height = -1;
                if (size != null) {
                    final Vec2i r = ParserUtils.parseVec2i(size);
                    width = r.getX();
                    height = r.getY();
                }
                
                float x = 0.0f;
                float y = 0.0f;
                float w = 1.0f;
                float h = 1.0f;
                // The four vector components are read as x, y, width and height, defaulting to 0,
                // 0, 1 and 1.
                if (area != null) {
                    final Vec4 r2 = ParserUtils.parseVec4(area);
                    x = r2.getX();
                    y = r2.getY();
                    w = r2.getZ();
                    h = r2.getW();
                }

                // The insets keep their defaults unless scale9 gives four integers.
                final Insets s9 = new Insets();
                if (scale9 != null) {
                    final Vec4i r3 = ParserUtils.parseVec4i(scale9);
                    s9.set(r3.getX(), r3.getY(), r3.getZ(), r3.getW());
                }

                // The texture is fetched by the resolved url through the UI's asset manager.
                final Sprite sprite = new Sprite(this.ui.getAssets().textures.getTexture(url), width, height, x, y, w, h, s9);
                this.ui.getTheme().addSprite(name, sprite);
                break;
            }
            case style: {
                final String name = attribs.findAttrib(UiIO.Attribute.name);
                final String with = attribs.findAttrib(UiIO.Attribute.with);
                this.currentStyle = new StyleDefinition(name);
                Style base;
                // Rules are copied only when the named base exists and is a StyleDefinition. The
                // copy is taken now, so fields added to the base later do not reach this style.
                if (with != null && (base = this.ui.getTheme().getStyle(with)) != null && base instanceof StyleDefinition) {
                    this.currentStyle.rules.addAll(((StyleDefinition)base).rules);
                }
                // The style is registered before its fields arrive; the same object is filled in
                // later, so the theme sees those rules.
                this.ui.getTheme().addStyle(this.currentStyle);
                break;
            }
            case field: {
                final String name = attribs.findAttrib(UiIO.Attribute.name);
                final String value = attribs.findAttrib(UiIO.Attribute.value);
                String sprite = attribs.findAttrib(UiIO.Attribute.sprite);
                // A style tag must come first; while currentStyle is null this throws
                // NullPointerException.
                this.currentStyle.rules.add(new StyleDefinition.StyleRule(name, value, sprite));
                break;
            }
            default:
                break;
        }
    }
}

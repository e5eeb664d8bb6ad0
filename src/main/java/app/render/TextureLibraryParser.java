/*
 * Builds a TextureLibraryIO from texture XML tags, which parseTag receives one opening tag at a
 * time. getTab and getAttrib turn names into the enums it switches on and looks up. A
 * texture_library tag creates the library and each texture tag appends a new entry. Every setting
 * tag after it writes into that latest entry, so tags must arrive in document order. Closing tags,
 * tag content and parseEnd are ignored.
 */
package app.render;

import daldador.io.ITagParser;
import daldador.io.ParserUtils;
import daldador.model.io.ModelLibraryIO;
import daldador.model.io.TextureLibraryIO;
import daldador.model.io.XmlEntry;
import daldador.texture.TextureParam;

/**
 * A parser for texture xml files.
 * @see TextureLibraryIO
 */
@SuppressWarnings("serial")
public final class TextureLibraryParser implements ITagParser
{
	/**
	 * Null until the texture_library tag is seen; a texture tag arriving before it would
	 * dereference null.
	 */
	private TextureLibraryIO textureLibrary;
	/**
	 * The entry that setting tags write to. Each texture tag replaces it, so settings never reach
	 * an earlier texture.
	 */
	private XmlEntry<TextureParam> currentTexture = null;

	@Override
	public final void parseEnd()
	{

	}

	public final TextureLibraryIO getTextureLibrary()
	{
		return textureLibrary;
	}

	@Override
	public final void parseTagContains(Object tagValue, ITagParser.TagContains content)
	{

	}

	@Override
	public final Object getTab(String tabName)
	{
		return TextureLibraryIO.TextureTag.find(tabName);
	}

	@Override
	public final Object getAttrib(String attribName)
	{
		return ModelLibraryIO.Attrib.findAttrib(attribName);
	}

	@Override
	public final void parseTagEnd(Object tagValue, ITagParser.TagAttributes attributes)
	{

	}

	@Override
	public final void parseTag(Object tagValue, ITagParser.TagAttributes attributes)
	{
		ITagParser.TagAttributes attrib = attributes;
		String s;

		TextureLibraryIO.TextureTag tag = (TextureLibraryIO.TextureTag)tagValue;
		// The switch has no default, so any TextureTag value not listed here is skipped without
		// effect.
		switch(tag)
		{
			case texture_library :
				textureLibrary = new TextureLibraryIO();
				textureLibrary.setName(attrib.findAttrib(ModelLibraryIO.Attrib.name));
			break;
			case texture:
				// The name attribute becomes the entry key, and a fresh TextureParam is filled in
				// by the setting tags that follow.
				s = attrib.findAttrib(ModelLibraryIO.Attrib.name);
				currentTexture = new XmlEntry<TextureParam>(s, new TextureParam());
				textureLibrary.getTextures().add(currentTexture);
			break;
			case mipmap:
				currentTexture.value.setMipmap(ParserUtils.parseBool(attrib.findAttrib(ModelLibraryIO.Attrib.value)));
			break;
			case anisotropicDegree:
				currentTexture.value.setAnisotropicDegree(ParserUtils.parseFloat(attrib.findAttrib(ModelLibraryIO.Attrib.value)));
			break;
			case minFilter:
				// The filter, wrap, target, compression and swizzling values are read with
				// parseHexInt. numChannelBits and alphaTestThreshold are read with plain parseInt
				// instead.
				currentTexture.value.setMinFilter(ParserUtils.parseHexInt(attrib.findAttrib(ModelLibraryIO.Attrib.value)));
			break;
			case magFilter:
				currentTexture.value.setMagFilter(ParserUtils.parseHexInt(attrib.findAttrib(ModelLibraryIO.Attrib.value)));
			break;
			case wrapS:
				currentTexture.value.setWrapS(ParserUtils.parseHexInt(attrib.findAttrib(ModelLibraryIO.Attrib.value)));
			break;
			case wrapT:
				currentTexture.value.setWrapT(ParserUtils.parseHexInt(attrib.findAttrib(ModelLibraryIO.Attrib.value)));
			break;
			case target:
				currentTexture.value.setTarget(ParserUtils.parseHexInt(attrib.findAttrib(ModelLibraryIO.Attrib.value)));
			break;
			case numChannelBits:
				currentTexture.value.setNumChannelBits(ParserUtils.parseInt(attrib.findAttrib(ModelLibraryIO.Attrib.value)));
			break;
			case alphaTestThreshold:
				currentTexture.value.setAlphaTestThreshold(ParserUtils.parseInt(attrib.findAttrib(ModelLibraryIO.Attrib.value)));
			break;
			case compression:
				currentTexture.value.setCompression(ParserUtils.parseHexInt(attrib.findAttrib(ModelLibraryIO.Attrib.value)));
			break;
			case swizzling:
				// The swizzling tag sets the compression swizzling value rather than a separate
				// field.
				currentTexture.value.setCompressionSwizzling(ParserUtils.parseHexInt(attrib.findAttrib(ModelLibraryIO.Attrib.value)));
			break;
		}
	}
}

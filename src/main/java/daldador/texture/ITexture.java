/*
 * Declares the operations a texture offers: cloning, size and channel queries, flipping, per-level
 * data written into a ByteBuffer, OpenGL format lookups through an IGL, and per-texel color and
 * channel reads and writes.
 */
package daldador.texture;

import java.nio.ByteBuffer;

import daldador.opengl.IGL;

public interface ITexture extends Cloneable
{
	/**
	 * Redeclares clone as public and returning ITexture, so callers need no cast.
	 */
	ITexture clone();
	
	//Generic Queries
	int getWidth();
	int getHeight();
	int getNumChannels();
	boolean hasAlpha();
	int getNumLevels();
	int getNumTextures();
	void flip(boolean flipH, boolean flipV);
	byte[] getTexels();

	//Level-Specific Queries
	int getSizeInBytes();
	void getData(int level, ByteBuffer data);
	
	//OpenGL Interface
	int getInternalFormat(IGL gl, int type);
	int getFormat();
	int getDataType();
	
	//Pixel Query/Manipulation
	int getColor(int x, int y, int level);
	void setColor(int x, int y, int level, int color);
	void setChannel(int x, int y, int level, int channel, byte value);
	byte getChannel(int x, int y, int level, int channel);
	TextureID.RgbChannelMode getRgbChannelMode(int level);
	TextureID.AlphaChannelMode getAlphaChannelMode(int level);
	void setChannelMode(TextureID.RgbChannelMode rgbMode, TextureID.AlphaChannelMode alphaMode);
}

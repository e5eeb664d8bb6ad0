/*
 * Extends the texture contract with per-level byte size, data, dimension and color queries that
 * take an extra index.
 */
package daldador.texture;

import java.nio.ByteBuffer;

public interface ICompressedTexture extends ITexture
{
	//Level-Specific Queries
	int getLevelSizeInBytes(int level);
	void getLevelData(int level, int index, ByteBuffer data);
	int getLevelHeight(int level);
	int getLevelWidth(int level);
	int getColor(int x, int y, int level, int index);
}

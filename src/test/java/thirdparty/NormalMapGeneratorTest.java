package thirdparty;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import daldador.texture.ITexture;
import daldador.texture.format.TextureByte;

class NormalMapGeneratorTest
{
	@Test
	void convertsAHeightRampToNormals()
	{
		// Columns of height 0, 0.2 and 0.4
		TextureByte height = new TextureByte(1, 3, 3, new byte[]{ 0, 51, 102, 0, 51, 102, 0, 51, 102 });
		ITexture normals = NormalMapGenerator.convertToDot3(height, 0, false);
		assertEquals(3, normals.getNumChannels());
		// At x = 1 the slope is 1.6 towards +x, so the normal leans to -x
		assertEquals(0xFFC37F13, normals.getColor(0, 1, 1));
	}
}

/*
 * Builds a two-frame MD2 file byte by byte with a little-endian BinaryWriter and reads it with
 * animation on. It checks that the frames become one named animation and a two-frame morph, that
 * texture coordinates are scaled by the skin size, and that the skin path becomes the material.
 */
package daldador.model.reader.md2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteOrder;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.math.Vec2;
import daldador.math.Vec3;
import daldador.model.MorphData;
import daldador.model.Model;
import daldador.model.VertexData;
import daldador.model.asset.AssetManager;
import daldador.model.material.Map;
import daldador.model.reader.BinaryWriter;
import daldador.model.reader.ModelReaderSettings;

class Md2ReaderTest
{
	@TempDir
	Path dir;

	@Test
	void readsMorphFramesTexCoordsAndSkin() throws Exception
	{
		// Header, one skin at 68, three texture coordinates at 132, one triangle at 144, two
		// frames of three vertices (52 bytes each) at 156.
		BinaryWriter md2 = new BinaryWriter(ByteOrder.LITTLE_ENDIAN).id("IDP2").i(8, 64, 64, 52, 1, 3, 3, 1, 0, 2, 68, 132, 144, 156, 260, 260)
			.name("skins/skin.png", 64).s(0, 0, 32, 0, 0, 64).s(0, 1, 2, 0, 1, 2);
		// Each frame has scale 1,1,1 and translation 0,0,frame, a 16-byte name, then three
		// vertices of four bytes each: vertex 1 is 10 along x and vertex 2 is 10 along y. Only the
		// translation's z changes between frames, by 1, and the Y check below measures that.
		for(int frame = 0; frame < 2; frame++)
		{
			md2.f(1, 1, 1, 0, 0, frame).name("stand" + (frame + 1), 16).u8(0, 0, 0, 0, 10, 0, 0, 0, 0, 10, 0, 0);
		}
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.animated = true;

		// Animation has to be on, otherwise the frames would not be kept as a morph animation.
		Model model = BinaryWriter.read(new AssetManager(), settings, md2.write(dir.resolve("a.md2")));

		// The frame names stand1 and stand2 are expected to collapse into a single animation
		// called stand.
		assertEquals("stand", model.getAnimation(0).name);
		assertEquals(0.2f, model.getAnimation(0).end, 1e-6f);
		VertexData vertices = model.meshes.get(0).geometries.get(0).getVertices();
		MorphData morph = vertices.morph;
		assertEquals(2, morph.getNumFrames());
		// Frame 2 is frame 1 moved by 1 along the file's z, which is the model's y.
		Vec3 p0 = morph.getFrameVertexData(0).positions.get(0, new Vec3());
		// The texture coordinate s of 32 over the skin width of 64 gives 0.5, which the loop below
		// looks for.
		Vec3 p1 = morph.getFrameVertexData(1).positions.get(0, new Vec3());
		assertEquals(1f, p1.getY() - p0.getY(), 1e-5f);
		Vec2 uv = new Vec2();
		boolean half = false;
		for(int i = 0; i < vertices.texCoords.length; i++)
		{
			half |= vertices.texCoords.get(i, uv).getX() == 0.5f;
		}
		assertTrue(half);
		// The material is named after the skin file without its folder and extension, while the
		// diffuse map keeps the bare file name.
		assertEquals("skin", model.materials.get(0).name);
		assertEquals("skin.png", model.materials.get(0).maps.get(Map.MapType.Diffuse).getName());
	}
}

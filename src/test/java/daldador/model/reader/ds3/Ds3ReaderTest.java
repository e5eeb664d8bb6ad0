/*
 * Builds a minimal 3DS file in memory from nested little-endian chunks and reads it with the
 * animated setting on. The checks cover the material name and colour, the mesh's face and material
 * assignment, and the node's keyframes converted to seconds.
 */
package daldador.model.reader.ds3;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.animation.KeyFrame;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.reader.ModelFiles;
import daldador.model.reader.ModelReaderSettings;

class Ds3ReaderTest
{
	/** Little-endian bytes: Short, Integer, Float, String (zero-terminated) or byte[]. */
	private static byte[] bytes(Object... values)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(Object v : values)
		{
			ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
			if(v instanceof Short) out.write(b.putShort((Short)v).array(), 0, 2);
			else if(v instanceof Integer) out.write(b.putInt((Integer)v).array(), 0, 4);
			else if(v instanceof Float) out.write(b.putFloat((Float)v).array(), 0, 4);
			else if(v instanceof String) out.writeBytes((v + "\0").getBytes());
			else out.writeBytes((byte[])v);
		}
		return out.toByteArray();
	}

	/**
	 * A chunk is a 2-byte id and a 4-byte length that counts those 6 header bytes plus the
	 * content; e.g. chunk(0xA000, "red") is 6 + 4 = 10 bytes, since "red" is written with its zero
	 * terminator.
	 */
	private static byte[] chunk(int type, Object... content)
	{
		byte[] data = bytes(content);
		return bytes((short)type, data.length + 6, data);
	}

	/**
	 * A track key: a 4-byte frame number, a zero short, then the x, y and z floats.
	 */
	private static byte[] key(int time, float x, float y, float z)
	{
		return bytes(time, (short)0, x, y, z);
	}

	@Test
	void readsMeshMaterialAndKeyFrames(@TempDir Path dir) throws Exception
	{
		short none = (short)0;
		// The material holds a name chunk red and a nested colour chunk with floats 1, 0, 0, which
		// the test expects back as the diffuse colour.
		byte[] material = chunk(0xAFFF, chunk(0xA000, "red"), chunk(0xA020, chunk(0x0010, 1f, 0f, 0f)));
		// box has three vertices and one face on vertices 0, 1 and 2 followed by a zero short; the
		// nested list after it assigns face 0 to material red.
		byte[] mesh = chunk(0x4000, "box", chunk(0x4100,
				chunk(0x4110, (short)3, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f),
				chunk(0x4120, (short)1, none, (short)1, (short)2, none, chunk(0x4130, "red", (short)1, none))));
		// The node's track holds two keys: frame 0 at the origin and frame 32 at y = 4.
		byte[] node = chunk(0xB002, chunk(0xB030, none), chunk(0xB010, "box", none, none, (short)-1),
				chunk(0xB020, none, none, none, none, none, 2, key(0, 0f, 0f, 0f), key(32, 0f, 4f, 0f)));
		// The frame range 0 to 32 is paired with keys that the test expects at time 2, so frame 32
		// reads as 2 seconds, i.e. 16 frames per second.
		Files.write(dir.resolve("box.3ds"), chunk(0x4D4D, chunk(0x0002, 3), chunk(0x3D3D, material, mesh),
				chunk(0xB000, chunk(0xB008, 0, 32), node)));
		ModelReaderSettings settings = ModelFiles.settings(dir.resolve("box.3ds"));
		settings.animated = true;
		Model model = ModelFiles.read(settings);

		assertEquals("red", model.materials.get(0).name);
		assertEquals(1f, model.materials.get(0).diffuse.getR());
		Mesh box = model.meshes.get(0);
		assertEquals("box", box.name);
		assertEquals(1, box.getNumFaces());
		assertEquals(0, box.geometries.get(0).getMaterialID());
		KeyFrame<Transform> keys = box.getTransforms();
		assertEquals(2, keys.size());
		assertEquals(2f, keys.getTimeAt(1));
		assertEquals(4f, keys.getValueAt(1).getPosition(new Vec3()).getY());
		assertEquals(2f, model.getAnimation("anim").end);
	}
}

/*
 * Fills a little-endian ByteBuffer with an MS3D file of three vertices, one triangle, one group
 * and one material, plus two joints with key frames. It writes only the used bytes to a file and
 * reads them back with animation on. The checks cover the mesh and material names, the joint
 * parent and the arm joint's resampled keys. The name and floats helpers keep the record layout
 * readable.
 */
package daldador.model.reader.ms3d;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.math.Vec3;
import daldador.model.Joint;
import daldador.model.Model;
import daldador.model.reader.ModelFiles;
import daldador.model.reader.ModelReaderSettings;

class Ms3dReaderTest
{
	/**
	 * Writes s as a fixed-size field: Arrays.copyOf pads it with zero bytes or cuts it to size.
	 */
	private static void name(ByteBuffer b, String s, int size)
	{
		b.put(Arrays.copyOf(s.getBytes(), size));
	}

	private static void floats(ByteBuffer b, float... f)
	{
		for(float x : f) b.putFloat(x);
	}

	@Test
	void readsJointsAndKeyFrames(@TempDir Path dir) throws Exception
	{
		// 2000 bytes is more than the file needs; only the bytes up to position are written out
		// later.
		ByteBuffer b = ByteBuffer.allocate(2000).order(ByteOrder.LITTLE_ENDIAN);
		// The id is followed by version 4 and then a count of three vertices.
		b.put("MS3D000000".getBytes()).putInt(4);
		b.putShort((short)3);
		// Each vertex is a flags byte, a position, a bone id and a reference count. The second
		// vertex lies at x 1 and the third at y 1, and each is bound to bone 1, the arm.
		for(int i = 0; i < 3; i++)
		{
			b.put((byte)0);
			floats(b, i == 1 ? 1 : 0, i == 2 ? 1 : 0, 0);
			b.put((byte)1).put((byte)0);
		}
		// One triangle: its flags, the vertex indices 0, 1 and 2, three normals, s and t
		// coordinates, a smoothing group and group 0.
		b.putShort((short)1).putShort((short)0).putShort((short)0).putShort((short)1).putShort((short)2);
		floats(b, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 1);
		b.put((byte)1).put((byte)0);
		// One group named body holds triangle 0 and uses material 0.
		b.putShort((short)1).put((byte)0);
		name(b, "body", 32);
		b.putShort((short)1).putShort((short)0).put((byte)0);
		// One material, skin: ambient, diffuse, specular and emissive colours, shininess 10,
		// transparency 1, a mode byte, then the texture and alpha-map paths.
		b.putShort((short)1);
		name(b, "skin", 32);
		floats(b, 0.2f, 0.2f, 0.2f, 1, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 10, 1);
		b.put((byte)0);
		name(b, "skin.png", 128);
		name(b, "", 128);
		// The animation runs at 24 frames per second from time 0, with 10 frames in total.
		floats(b, 24, 0);
		b.putInt(10);
		// Two joints follow. root has no parent and no keys. arm names root as its parent and has
		// one rotation key and two position keys.
		b.putShort((short)2);
		b.put((byte)0);
		name(b, "root", 32);
		name(b, "", 32);
		floats(b, 0, 0, 0, 0, 0, 0);
		b.putShort((short)0).putShort((short)0);
		b.put((byte)0);
		name(b, "arm", 32);
		name(b, "root", 32);
		floats(b, 0, 0, 0, 1, 0, 0);
		b.putShort((short)1).putShort((short)2);
		// The rotation key is at 0.2 s, and the position keys are at 0.1 s (y 0) and 0.3 s (y 2).
		// At 24 fps these are frames 4.8, 2.4 and 7.2, and halfway between the position keys y is
		// 1.
		floats(b, 0.2f, 0, 0, 0);
		floats(b, 0.1f, 0, 0, 0, 0.3f, 0, 2, 0);
		Files.write(dir.resolve("arm.ms3d"), Arrays.copyOf(b.array(), b.position()));
		ModelReaderSettings settings = ModelFiles.settings(dir.resolve("arm.ms3d"));
		settings.animated = true;
		Model model = ModelFiles.read(settings);

		assertEquals("body", model.meshes.get(0).name);
		assertEquals("skin", model.materials.get(0).name);
		assertEquals("arm", model.skeleton.getBindPose().joints[1].name);
		assertEquals(0, model.skeleton.getBindPose().joints[1].getParent());
		Joint arm = model.skeleton.getMotion(model.getAnimation(1)).joints[1];
		// keys at frames 2.4, 4.8 and 7.2; the position at 4.8 lies between the two position keys
		assertEquals(3, arm.keys.size());
		// The middle key is the rotation key's time, 0.2 s times 24.
		assertEquals(0.2f * 24, arm.keys.getTimeAt(1), 1e-4f);
		assertEquals(1f, arm.keys.getValueAt(1).getPosition(new Vec3()).getY(), 1e-4f);
	}
}

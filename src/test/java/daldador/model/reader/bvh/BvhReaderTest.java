/*
 * Reads a BVH file with a hip root, a knee child with an end site, and three frames 0.5 seconds
 * apart. It then checks the joint tree of the bind pose and the timing and position of the hip's
 * motion keys.
 */
package daldador.model.reader.bvh;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.math.Vec3;
import daldador.model.Joint;
import daldador.model.JointMotion;
import daldador.model.Model;
import daldador.model.reader.ModelFiles;

class BvhReaderTest
{
	@Test
	void readsSkeletonAndMotion(@TempDir Path dir) throws Exception
	{
		Files.writeString(dir.resolve("walk.bvh"), "HIERARCHY\nROOT hip\n{\n\tOFFSET 0 0 0\n"
				+ "\tCHANNELS 6 Xposition Yposition Zposition Zrotation Xrotation Yrotation\n"
				+ "\tJOINT knee\n\t{\n\t\tOFFSET 0 -1 0\n\t\tCHANNELS 3 Zrotation Xrotation Yrotation\n"
				+ "\t\tEnd Site\n\t\t{\n\t\t\tOFFSET 0 -1 0\n\t\t}\n\t}\n}\n"
				+ "MOTION\nFrames: 3\nFrame Time: 0.5\n0 1 0 0 0 0 0 0 0\n0 2 0 0 0 0 90 0 0\n0 3 0 0 0 0 0 0 0\n");
		Model model = ModelFiles.read(dir.resolve("walk.bvh"));

		Joint[] bind = model.skeleton.getBindPose().joints;
		// The end site counts as a joint, so the bind pose holds hip, knee and the end site; the
		// knee's parent index 0 is the hip.
		assertEquals(3, bind.length);
		assertEquals("knee", bind[1].name);
		assertEquals(0, bind[1].getParent());
		JointMotion motion = model.skeleton.getMotion(model.getAnimation(1));
		Joint hip = motion.joints[0];
		assertEquals(3, hip.keys.size());
		// Frame n is keyed at n times the 0.5 frame time, so frame 2 lands at 1, which is also the
		// animation's end.
		assertEquals(0.5f, hip.keys.getTimeAt(1));
		assertEquals(1f, hip.keys.getTimeAt(2));
		// The second value of frame 1 is Yposition, the hip's second channel, so the key's y is 2.
		assertEquals(2f, hip.keys.getValueAt(1).getPosition(new Vec3()).getY());
		assertEquals(1f, model.getAnimation(1).end);
	}
}

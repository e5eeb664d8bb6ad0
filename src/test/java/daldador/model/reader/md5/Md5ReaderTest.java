/*
 * Writes a text MD5 mesh with two joints and one triangle, plus a two-frame MD5 animation. It
 * reads the pair through ModelFiles and checks the face count, the material from the shader, the
 * joint names, and the keys of the animated arm joint.
 */
package daldador.model.reader.md5;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.io.Stream;
import daldador.math.Vec3;
import daldador.model.Joint;
import daldador.model.Model;
import daldador.model.reader.ModelFiles;
import daldador.model.reader.ModelReaderSettings;

class Md5ReaderTest
{
	@Test
	void readsMeshWithAnimation(@TempDir Path dir) throws Exception
	{
		Files.writeString(dir.resolve("arm.md5mesh"), "MD5Version 10\nnumJoints 2\nnumMeshes 1\n"
				+ "joints {\n\"root\" -1 ( 0 0 0 ) ( 0 0 0 )\n\"arm\" 0 ( 1 0 0 ) ( 0 0 0 )\n}\n"
				+ "mesh {\nshader \"skin\"\nnumverts 3\nvert 0 ( 0 0 ) 0 1\nvert 1 ( 1 0 ) 1 1\nvert 2 ( 0 1 ) 2 1\n"
				+ "numtris 1\ntri 0 0 1 2\nnumweights 3\nweight 0 0 1 ( 0 0 0 )\nweight 1 1 1 ( 0 0 0 )\nweight 2 0 1 ( 0 1 0 )\n}\n");
		// The arm's hierarchy flags of 2, starting at component 0, animate only its y position.
		// That component is 0 in frame 0 and 2 in frame 1, and at frameRate 2 the second frame
		// falls at 0.5 s.
		Files.writeString(dir.resolve("wave.md5anim"), "MD5Version 10\nnumFrames 2\nnumJoints 2\nframeRate 2\n"
				+ "numAnimatedComponents 1\nhierarchy {\n\"root\" -1 0 0\n\"arm\" 0 2 0\n}\n"
				+ "baseframe {\n( 0 0 0 ) ( 0 0 0 )\n( 1 0 0 ) ( 0 0 0 )\n}\nframe 0 {\n0\n}\nframe 1 {\n2\n}\n");
		// The settings are built from the mesh path, and the animation file is then attached as
		// the animation stream.
		ModelReaderSettings settings = ModelFiles.settings(dir.resolve("arm.md5mesh"));
		settings.animated = true;
		settings.animationStream = new Stream(dir.resolve("wave.md5anim").toString());
		Model model = ModelFiles.read(settings);

		assertEquals(1, model.meshes.get(0).getNumFaces());
		assertEquals("skin", model.materials.get(0).name);
		assertEquals("arm", model.skeleton.getBindPose().joints[1].name);
		// The animation at index 1, after the bind pose, is named after the animation file
		// wave.md5anim.
		assertEquals("wave", model.getAnimation(1).name);
		Joint arm = model.skeleton.getMotion(model.getAnimation(1)).joints[1];
		assertEquals(2, arm.keys.size());
		assertEquals(0.5f, arm.keys.getTimeAt(1));
		assertEquals(2f, arm.keys.getValueAt(1).getPosition(new Vec3()).getY());
	}
}

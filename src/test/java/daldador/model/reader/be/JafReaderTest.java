/*
 * Writes a one-joint motion with JafWriter and reads it back with JafReader, checking the
 * animation name, end time and the second key's time and position.
 */
package daldador.model.reader.be;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.animation.Animation;
import daldador.io.Stream;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.Joint;
import daldador.model.JointMotion;
import daldador.model.Motion;
import daldador.model.reader.ReaderSettings;
import daldador.model.writer.WriterSettings;
import daldador.model.writer.be.JafWriter;

class JafReaderTest
{
	@Test
	void writesAndReadsBackMotion(@TempDir Path dir) throws Exception
	{
		Joint hip = new Joint("hip");
		hip.keys.insert(0, new Transform());
		Transform up = new Transform();
		up.setPosition(new Vec3(0, 2, 0));
		// Two keys: identity at time 0 and a 2-unit rise along Y at 0.5, which is also the
		// animation's end.
		hip.keys.insert(0.5f, up);
		Animation animation = new Animation();
		animation.name = "jump";
		animation.end = 0.5f;
		WriterSettings out = new WriterSettings();
		out.stream = new Stream(dir.resolve("jump.jaf").toString());
		new JafWriter().write(new Motion(animation, new JointMotion("jump", new Joint[]{hip})), out);

		// Reads from the path the writer used.
		Motion motion = new JafReader().read(new ReaderSettings(new Stream(out.stream.getPath())));
		assertEquals("jump", motion.animation.name);
		assertEquals(0.5f, motion.animation.end);
		Joint back = motion.jointMotion.joints[0];
		assertEquals("hip", back.name);
		assertEquals(0.5f, back.keys.getTimeAt(1));
		assertEquals(2f, back.keys.getValueAt(1).getPosition(new Vec3()).getY());
	}
}

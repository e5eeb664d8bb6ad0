/*
 * Writes the Rig model with its little-endian binary writer and reads it back into a new Model. It
 * checks names, animations and keyframes, and skins the tip vertex under the wave pose to show
 * that weights and bind matrices survived. A second test updates an md3 model that holds a
 * transform.
 */
package daldador.model;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.asset.AssetManager;

class ModelTest
{
	@Test
	void writeThenReadKeepsSkeletonMeshesAndMotions() throws IOException
	{
		Model model = Rig.model();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		model.write(new ByteOutputStream(bytes, ByteOrder.LITTLE_ENDIAN));
		ByteInputStream in = new ByteInputStream(new ByteArrayInputStream(bytes.toByteArray()), ByteOrder.LITTLE_ENDIAN, true);
		in.open();
		Model back = Model.read(in, new Model(new AssetManager()));
		// Initialized after reading, as Rig.model does after building.
		back.initialize();

		assertEquals("rig", back.name);
		assertEquals("body", back.meshes.get(0).name);
		// Two animations: the bind pose added by addAnimationBindPose, then wave at index 1.
		assertEquals(2, back.getNumAnimations());
		assertEquals("wave", back.getAnimation(1).skeletonMotion);
		assertEquals(2f, back.getAnimation(1).end);
		JointMotion wave = back.skeleton.getMotion("wave");
		assertEquals(0, wave.getJoint("arm").parent);
		for(int k = 0; k < 3; k++)
		{
			// Rig inserts key k at time k, so times are 0, 1, 2.
			assertEquals(k, wave.joints[1].keys.getTimeAt(k));
			assertEquals(model.skeleton.getMotion("wave").joints[1].keys.getValueAt(k), wave.joints[1].keys.getValueAt(k));
		}
		// skin weights and the inverse bind pose came back: the tip follows the arm turned by 1 rad
		back.getAnimationContext().setAnimation(back.getAnimation("wave"));
		// Update to key time 1, where wave turns the arm by 1 rad.
		back.update(1000);
		Vec3 tip = Rig.skinnedTip(back);
		// The arm pivots at y = 1 and the tip sits 1 above it, so turning by 1 rad about Z gives
		// (-sin 1, 1 + cos 1).
		assertEquals(-Math.sin(1), tip.getX(), 1e-5);
		assertEquals(1 + Math.cos(1), tip.getY(), 1e-5);
	}

	@Test
	void md3ModelWithKeysUpdatesAsTheRoot()
	{
		Model model = new Model(new AssetManager());
		model.md3 = true;
		model.transform(new Transform().setPosition(new Vec3(1, 2, 3)));
		model.update(0);
		// The y of 2 set by transform is still the position after update(0).
		assertEquals(2f, model.getTransform().getPosition(new Vec3()).getY());
	}
}

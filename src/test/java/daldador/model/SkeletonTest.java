/*
 * Tests how a Skeleton retargets, sorts, merges and filters joint motions, checking world
 * positions, parent indices and skin matrix IDs after each change. The world helper turns a
 * JointMotion into absolute transforms at one time and reads one joint's position. retarget builds
 * a three-joint chain model and maps a four-joint performer chain onto it through a name map. It
 * installs the given worker on BonzaiEngine for the call and removes and stops it afterwards, so
 * runs with and without a worker can be compared.
 */
package daldador.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import daldador.animation.Animation;
import daldador.engine.BonzaiEngine;
import daldador.engine.IWorker;
import daldador.engine.WorkerDispatcher;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.asset.AssetManager;
import daldador.model.util.Biped;

class SkeletonTest
{
	/**
	 * Returns one joint's world position at a time. getAbsoluteKeys fills a caller-supplied array,
	 * so a Transform is made for every joint first.
	 */
	private static Vec3 world(JointMotion motion, int joint, float time)
	{
		Transform[] keys = new Transform[motion.getNumJoints()];
		for(int j = 0; j < keys.length; j++) keys[j] = new Transform();
		motion.getAbsoluteKeys(keys, time);
		return keys[joint].getPosition(new Vec3());
	}

	/**
	 * Each axis is compared within 1e-5, and the whole vector is the failure message so every
	 * component shows.
	 */
	private static void assertPosition(float x, float y, float z, Vec3 actual)
	{
		assertEquals(x, actual.getX(), 1e-5f, actual.toString());
		assertEquals(y, actual.getY(), 1e-5f, actual.toString());
		assertEquals(z, actual.getZ(), 1e-5f, actual.toString());
	}

	/** The performer has other names than the model, one joint more and bones twice as long. */
	private static final String[] performer = {"hips", "upper", "lower", "tip"};
	/**
	 * The performer's bone vector, (1, 2, 0.5), is twice the model's (0.5, 1, 0.25) used below,
	 * which is what makes the performer twice the model's size.
	 */
	private static final Vec3 offset = new Vec3(1, 2, 0.5f);

	/** Retargets a three-second performance of the performer onto a three-joint model. */
	private static Motion retarget(IWorker worker, JointMotion performance, boolean adjustScale)
	{
		// The target model is a three-joint chain root, arm, hand, turned into a Model by
		// Biped.motionToModel.
		Model model = Biped.motionToModel(new Motion(new Animation(), Rig.chain("bind", new String[] {"root", "arm", "hand"}, new Vec3(0.5f, 1, 0.25f), 0)));
		Animation animation = new Animation();
		// A three-second animation, so the retargeted joints get keys at 0, 1, 2 and 3 (four keys,
		// as the first test asserts).
		animation.end = 3;
		// Maps model joint names to performer joint names; hand, lower and tip are left out, so
		// the hand follows the arm without a source of its own.
		HashMap<String, String> names = new HashMap<String, String>();
		names.put("root", "hips");
		names.put("arm", "upper");
		// Null runs the retarget without a worker; the finally block clears the engine's worker
		// and stops it so later tests don't inherit it.
		BonzaiEngine.get().setInternalWorker(worker);
		try
		{
			Motion result = model.skeleton.retarget(model, new Motion(animation, performance),
					Rig.chain("reference", performer, offset, 0), names, new HashSet<String>(), false, adjustScale);
			// The result must be the motion the skeleton now stores under animation 1's
			// skeletonMotion name, so retarget also registers it on the model.
			assertSame(result.jointMotion, model.skeleton.getMotion(model.getAnimation(1).skeletonMotion));
			return result;
		}
		finally
		{
			BonzaiEngine.get().setInternalWorker(null);
			if(worker != null) worker.stop();
		}
	}

	/** The performer turns its second bone by 0.5 rad a second. */
	private static Motion retarget(IWorker worker)
	{
		// Four trailing values, one per key; the later check expects key k to rotate by k * 0.5
		// rad about Z.
		return retarget(worker, Rig.chain("swing", performer, offset, 0, 0.5f, 1, 1.5f), false);
	}

	@Test
	void retargetsTheSameOnWorkerThreadsAsInline()
	{
		// Same retarget twice: null runs it without a worker, the second uses a WorkerDispatcher;
		// every key must match exactly, not within a tolerance.
		JointMotion inline = retarget(null).jointMotion;
		JointMotion parallel = retarget(new WorkerDispatcher(3)).jointMotion;
		assertEquals(3, parallel.getNumJoints());
		for(int j = 0; j < 3; j++)
		{
			assertEquals(4, parallel.joints[j].keys.size());
			for(int k = 0; k < 4; k++) assertEquals(inline.joints[j].keys.getValueAt(k), parallel.joints[j].keys.getValueAt(k), j + "/" + k);
		}
		// the mapped end joint turns with the performer's bone
		for(int k = 0; k < 4; k++)
		{
			// Key k should be a turn of k * 0.5 rad about Z, e.g. key 2 is 1 rad; the quaternion
			// distance to the retargeted arm's rotation must be under 1e-5.
			Quat expected = new Quat().setAxisAngle(Vec3.axisZ, k * 0.5f);
			assertEquals(0f, expected.distance(parallel.joints[1].keys.getValueAt(k).getRotation(new Quat())), 1e-5f);
		}
	}

	@Test
	void sortsMergesAndFiltersJoints()
	{
		// stored children first: hand (parent arm), arm (parent root), root; the vertex follows the hand
		Joint hand = new Joint("hand"), arm = new Joint("arm"), root = new Joint("root");
		// Parent values are indices into the stored array {hand, arm, root}: hand points at arm
		// (1) and arm at root (2).
		hand.parent = 1;
		arm.parent = 2;
		// Arm and hand each sit one unit up Y from their parent and the root sits at the origin,
		// so the hand is at (0, 2, 0) in the world.
		hand.keys.insert(0, Rig.at(Vec3.axisY, 0));
		arm.keys.insert(0, Rig.at(Vec3.axisY, 0));
		root.keys.insert(0, Rig.at(Vec3.zero, 0));
		Model model = new Model(new AssetManager());
		VertexData vertices = new VertexData();
		// The single vertex lies on the hand at (0, 2, 0) and is skinned with weight 1 to matrix
		// 0, which is the hand before sorting.
		vertices.positions = new Vec3Array(new float[] {0, 2, 0});
		vertices.skin = new SkinData(1);
		vertices.skin.skinVertices.set(0, 0, 0, 1f);
		Mesh mesh = new Mesh();
		mesh.geometries.add(new GeometryData(new FaceData(new Faces(1).set(0, new int[] {0, 0, 0}), vertices), -1));
		model.meshes.add(mesh);
		model.skeleton = new Skeleton(new JointMotion(JointMotion.BIND_POSE, new Joint[] {hand, arm, root}));

		// sort gives the parents-first order and applySort reorders the joints, remaps parent
		// indices and rewrites skin matrix IDs; the vertex's ID goes from 0 to 2 as the hand moves
		// to the end.
		model.skeleton.applySort(model, model.skeleton.sort());
		model.skeleton.makeBindPoseMatrices();
		JointMotion bindPose = model.skeleton.getBindPose();
		assertArrayEquals(new Joint[] {root, arm, hand}, bindPose.joints);
		assertEquals(0, arm.parent);
		assertEquals(1, hand.parent);
		assertEquals(2, vertices.skin.skinVertices.getMatrixID(0, 0));

		// a motion of arm and hand only: the root keeps its bind key
		model.addAnimationBindPose();
		Joint arm2 = new Joint("arm"), hand2 = new Joint("hand");
		// This parent index counts within the partial motion's own array, where 0 is arm2.
		hand2.parent = 0;
		for(int k = 0; k < 3; k++)
		{
			// Keys at times 0, 1 and 2 turn the arm by 0, 0.5 and 1 rad. At time 1 the arm at (0,
			// 1, 0) turns 0.5 rad about Z, so the hand's unit offset becomes (-sin 0.5, cos 0.5)
			// and its world position is about (-0.479, 1.878, 0).
			arm2.keys.insert(k, Rig.at(Vec3.axisY, k * 0.5f));
			hand2.keys.insert(k, Rig.at(Vec3.axisY, 0));
		}
		// Merging fills the model's joint order; the root, missing from the part, gets its single
		// bind key while the hand keeps its three keys.
		JointMotion part = model.skeleton.merge(model, new Motion(new Animation(), new JointMotion("part", new Joint[] {arm2, hand2})), 0).jointMotion;
		assertEquals("part", model.getAnimation(1).skeletonMotion);
		assertEquals(1, part.joints[0].keys.size());
		assertEquals(3, part.getJoint("hand").keys.size());
		assertPosition((float) -Math.sin(0.5), (float) (1 + Math.cos(0.5)), 0, world(part, 2, 1));

		// without the arm, the hand hangs from the root and keeps its place
		model.skeleton.filter(model, new boolean[] {true, false, true});
		JointMotion filtered = model.skeleton.getMotion("part");
		assertEquals(2, model.skeleton.getBindPose().getNumJoints());
		assertEquals(0, filtered.getJoint("hand").parent);
		assertPosition((float) -Math.sin(0.5), (float) (1 + Math.cos(0.5)), 0, world(filtered, 1, 1));
		assertEquals(1, vertices.skin.skinVertices.getMatrixID(0, 0));
	}

	@Test
	void rootMotionIsScaledToTheModelOnlyWhenAskedTo()
	{
		// Runs the same walk with and without scale adjustment.
		for(boolean adjustScale : new boolean[] {false, true})
		{
			// the performer, twice the model's size, walks 2 along z a second
			JointMotion walk = Rig.chain("walk", performer, offset, 0, 0, 0, 0);
			// The root moves 2 along Z per one-second key, reaching z = 6 at key 3.
			for(int k = 0; k < 4; k++) walk.joints[0].keys.setValueAt(k, Rig.at(new Vec3(0, 0, 2 * k), 0));
			JointMotion result = retarget(null, walk, adjustScale).jointMotion;
			// Unscaled, the model's root keeps z = 6; scaled to the half-size model it gets 3.
			assertEquals(adjustScale ? 3f : 6f, result.joints[0].keys.getValueAt(3).getPosition(new Vec3()).getZ(), 1e-4f);
		}
	}
}

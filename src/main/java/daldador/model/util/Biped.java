/*
 * Describes a two-legged rig as sets of joint names for the head, torso and each limb, plus
 * left/right pairs of joint names, and uses them to mirror animation keyframes. mirror swaps the
 * keys of paired limb joints, reflects them across a given plane, and reflects torso and head keys
 * in place. mirrorArm and mirrorLeg swap paired keys and reflect each one about a plane through
 * the connection joint's position at that key's time. Each JointMotion is switched to absolute
 * form before editing and back to relative after. motionToModel wraps one motion in a playable
 * model.
 */
package daldador.model.util;

import java.util.HashSet;
import java.util.Iterator;

import daldador.animation.KeyData;
import daldador.animation.KeyFrame;
import daldador.animation.KeyRange;
import daldador.math.Plane;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.Joint;
import daldador.model.JointMotion;
import daldador.model.Model;
import daldador.model.Motion;
import daldador.model.Skeleton;
import daldador.model.asset.AssetManager;

public final class Biped{
	public static final class BipedPart{
		/**
		 * Names looked up in a JointMotion; each must name a joint in any motion being mirrored.
		 */
		public final HashSet<String> jointNames;

		public BipedPart(){
			jointNames = new HashSet<String>();
		}
	}

	/**
	 * Equality compares both names by position, so (a, b) and (b, a) count as different pairs.
	 */
	public static final class BipedSymmetry{
		public final String jointNameL;
		public final String jointNameR;

		public BipedSymmetry(String jointNameL, String jointNameR){
			this.jointNameL = jointNameL;
			this.jointNameR = jointNameR;
		}

		@Override
		public final boolean equals(Object o){
			if(this == o)
				return true;
			if(o == null || getClass() != o.getClass())
				return false;

			BipedSymmetry other = (BipedSymmetry)o;
			return jointNameL.equals(other.jointNameL) && jointNameR.equals(other.jointNameR);
		}

		@Override
		public final int hashCode(){
			final int prime = 31;
			// The hash is built in a long, and the high and low 32 bits are folded into the int
			// result.
			long result = 1;
			result = prime * result + jointNameL.hashCode();
			result = prime * result + jointNameR.hashCode();
			return (int)(result ^ (result >> 32));
		}
	}

	public final BipedPart head;
	public final BipedPart torso;
	public final BipedPart armR;
	public final BipedPart armL;
	public final BipedPart legR;
	public final BipedPart legL;

	/**
	 * Joint whose key positions give the origin of the mirror plane in mirrorArm and mirrorLeg.
	 */
	public final String armConnection;
	public final String legConnection;

	/**
	 * Filled by callers. If a name is in several pairs, findSymmetry returns whichever it meets
	 * first in iteration order.
	 */
	public final HashSet<BipedSymmetry> symmetries;

	/**
	 * Fixed X-axis normal, so a limb mirror plane is always parallel to the YZ plane.
	 */
	private final Vec3 normal;

	public Biped(String armConnection, String legConnection){
		this.armConnection = armConnection;
		this.legConnection = legConnection;

		head = new BipedPart();
		torso = new BipedPart();
		armR = new BipedPart();
		armL = new BipedPart();
		legR = new BipedPart();
		legL = new BipedPart();

		symmetries = new HashSet<BipedSymmetry>();

		normal = new Vec3(1, 0, 0);
	}

	public final void mirror(Skeleton skeleton, Plane plane){
		for(int i=0, n=skeleton.getNumMotions(); i<n; i++)
			mirror(skeleton.getMotion(i), plane);
	}

	public final void mirror(JointMotion jointMotion, Plane plane){
		HashSet<BipedSymmetry> legSymmetries = findSymmetries(legL, legR);
		HashSet<BipedSymmetry> armSymmetries = findSymmetries(armL, armR);

		// Keys are made absolute so reflected positions and orientations share one space, then
		// converted back afterwards.
		jointMotion.relativeToAbsolute();
		mirrorSymmetries(jointMotion, legSymmetries, plane);
		mirrorSymmetries(jointMotion, armSymmetries, plane);
		// Torso and head have no partner, so their keys are only reflected in place.
		mirrorPart(jointMotion, torso, plane);
		mirrorPart(jointMotion, head, plane);
		jointMotion.absoluteToRelative();
	}

	private static void mirrorSymmetries(JointMotion jointMotion,
			HashSet<BipedSymmetry> bipedSymmetries, Plane plane){

		for(BipedSymmetry bipedSymmetry : bipedSymmetries){
			Joint jL = jointMotion.getJoint(bipedSymmetry.jointNameL);
			Joint jR = jointMotion.getJoint(bipedSymmetry.jointNameR);
			// keysL is saved before jL.keys is overwritten. mirrorKeys edits the object it is
			// given and returns it, so the two joints exchange their keyframe objects, each one
			// reflected.
			KeyFrame<Transform> keysL = jL.keys;
			jL.keys = mirrorKeys(jR.keys, plane);
			jR.keys = mirrorKeys(keysL, plane);
		}
	}

	private static void mirrorPart(JointMotion jointMotion, BipedPart bipedPart, Plane plane){
		for(String jointName : bipedPart.jointNames)
			mirrorKeys(jointMotion.getJoint(jointName).keys, plane);
	}


	/**
	 * Edits every key in place and returns the same object it was given.
	 */
	private static KeyFrame<Transform> mirrorKeys(KeyFrame<Transform> keys, Plane plane){
		for(int i=0, n=keys.size(); i<n; i++){
 			Transform tform = keys.getValueAt(i);
 			mirrorTransform(tform, plane);
 			keys.setValueAt(i, tform);
 		}
		return keys;
	}

	/**
	 * Only position and rotation are reflected.
	 */
	private static void mirrorTransform(Transform tform, Plane plane){
		Vec3 v = new Vec3();
		tform.getPosition(v);
 		plane.mirrorPoint(v, v);
 		tform.setPosition(v);

		Quat orient = new Quat();
 		tform.getRotation(orient);
 		plane.mirrorOrientation(orient, orient);
 		tform.setRotation(orient);
	}

	/**
	 * Collects every pair that touches a joint in either limb. If "hand_L" is in partL and
	 * "hand_R" is in partR, both find the same pair, and the set keeps it once. Joints without a
	 * pair are not mirrored.
	 */
	private final HashSet<BipedSymmetry> findSymmetries(BipedPart partL, BipedPart partR){
		HashSet<BipedSymmetry> result = new HashSet<BipedSymmetry>();

		for(String label : partL.jointNames){
			BipedSymmetry symm = findSymmetry(label);
			if(symm != null){
				result.add(symm);
			}
		}

		for(String label : partR.jointNames){
			BipedSymmetry symm = findSymmetry(label);
			if(symm != null){
				result.add(symm);
			}
		}
		return result;
	}

	private final BipedSymmetry findSymmetry(String name){
		Iterator<BipedSymmetry> iterator = symmetries.iterator();
		while(iterator.hasNext()){
			BipedSymmetry bipedSymmetry = iterator.next();
			if(bipedSymmetry.jointNameL.equals(name) || bipedSymmetry.jointNameR.equals(name))
				return bipedSymmetry;
		}

		return null;
	}

	public final void mirrorArm(Skeleton skeleton){
		for(int i=0, n=skeleton.getNumMotions(); i<n; i++)
			mirrorArm(skeleton.getMotion(i));
	}

	public final void mirrorArm(JointMotion jointMotion){
		HashSet<BipedSymmetry> armSymmetries = findSymmetries(armL,armR);
		jointMotion.relativeToAbsolute();
		mirrorLimbs(jointMotion, armSymmetries, armConnection);
		jointMotion.absoluteToRelative();
	}

	public final void mirrorLeg(Skeleton skeleton){
		for(int i=0, n=skeleton.getNumMotions(); i<n; i++)
			mirrorLeg(skeleton.getMotion(i));
	}

	public final void mirrorLeg(JointMotion jointMotion){
		HashSet<BipedSymmetry> legSymmetries = findSymmetries(legL,legR);
		jointMotion.relativeToAbsolute();
		mirrorLimbs(jointMotion, legSymmetries, legConnection);
		jointMotion.absoluteToRelative();
	}

	private final void mirrorLimbs(JointMotion jointMotion,
			HashSet<BipedSymmetry> limbSymmetries, String limbName){

		// The connection joint's keys are sampled at each limb key's time, so the mirror plane
		// follows that joint through the animation.
		Joint joint = jointMotion.getJoint(limbName);
		KeyFrame<Transform> limbKeys = joint.keys;

		for(BipedSymmetry limbSymmetry : limbSymmetries){
			Joint jLeft = jointMotion.getJoint(limbSymmetry.jointNameL);
			Joint jRight = jointMotion.getJoint(limbSymmetry.jointNameR);
			KeyFrame<Transform> keysL = jLeft.keys;
			jLeft.keys = mirrorKeysAbout(jRight.keys, limbKeys);
			jRight.keys = mirrorKeysAbout(keysL, limbKeys);
		}
	}

	private final KeyFrame<Transform> mirrorKeysAbout(KeyFrame<Transform> limbKeys,
			KeyFrame<Transform> centerKeys){

 		KeyRange<Transform> centerKeyRange = new KeyRange<Transform>();
 		Transform tform = new Transform();
 		Transform mtform;
 		Vec3 org = new Vec3();
 		Plane plane = new Plane();
 		for(int i=0, n=limbKeys.size(); i<n; i++){
 			KeyData<Transform> key = limbKeys.getIndex(i);

 			// The connection joint's transform is interpolated at this key's time. The plane
 			// passes through that position, and the key's value is reflected in place.
 			centerKeys.getKeyRange(centerKeyRange, key.time);
 			centerKeyRange.getValue(tform);
 			tform.getPosition(org);

 			plane.setFromNormal(normal, org);

 			mtform = key.value;
 			mirrorTransform(mtform, plane);
 			limbKeys.setIndex(i, key);
 		}

		return limbKeys;
	}

	/**
	 * The skeleton and its bind pose come from the motion's own joints, and the motion's animation
	 * is made the active one.
	 */
	public static final Model motionToModel(Motion motion){
		Model model = new Model(new AssetManager());

		model.skeleton = new Skeleton(motion.jointMotion);
		model.skeleton.addMotion(motion.jointMotion);
		model.skeleton.makeBindPoseMatrices();

		model.addAnimation(motion.animation);
		model.getAnimationContext().setAnimation(motion.animation);

		return model;
	}
}

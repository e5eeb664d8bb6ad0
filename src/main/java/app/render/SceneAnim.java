/*
 * Holds the animation records built while reading a scene, plus the steps that turn keyed input
 * into final transforms. AnimBase.bake fills outFrame from inFrame, and when a parent key track is
 * given it combines each key with the parent transform sampled at the same time. BoneAnim and
 * AnimChannel both extend AnimBase and form trees through their children lists, and ChannelSet
 * groups the bones of one animation with its frame range fields. BoneKeyer and Muscle.solve both
 * read outFrame, so bake must run on the channels and bones involved before either is used.
 * KeyType and SceneKeyword turn raw numbers and text tokens from the scene into enum values.
 */
package app.render;

import java.util.Iterator;

import daldador.animation.KeyData;
import daldador.animation.KeyFrame;
import daldador.animation.KeyRange;
import daldador.math.Circle;
import daldador.math.Plane;
import daldador.math.Quat;
import daldador.math.Sphere;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.util.FastVector;

/**
 * Animation data structures used during LWS parsing.
 */
public final class SceneAnim {
    /**
     * Base holding input keyframes and the baked output keyframes.
     */
    static class AnimBase {
        KeyFrame<Transform> inFrame;
        KeyFrame<Transform> outFrame;

        /**
         * Replaces outFrame with one baked key for each input key. With a null parent the output
         * keys are clones of the input keys unchanged. Otherwise the parent track is interpolated
         * at each key's time, and the product of that transform and the key's own transform is
         * stored back into the cloned key. inFrame must be set before this call.
         */
        final void bake(KeyFrame<Transform> parent) {
            KeyRange<Transform> range = new KeyRange<>();
            final int numFrames = inFrame.size();
            outFrame = new KeyFrame<>(numFrames);
            for (int i = 0; i < numFrames; i++) {
                KeyData<Transform> key = inFrame.getIndex(i).clone();
                if (parent != null) {
                    parent.getKeyRange(range, key.time);
                    Transform t = range.getValue();
                    key.value.multiply(t, key.value);
                }
                outFrame.insert(key);
            }
        }
    }

    public static final class ChannelSet {
        FastVector<BoneAnim> bones = new FastVector<BoneAnim>();
        FastVector<BoneAnim> extraBones = null;
        int startFrame = 0;
        int endFrame = 0;
        int fps = 0;
        int startIndex = 0;
        int endIndex = 0;
        int frameCount = 0;
        int loopCount = 0;
        int flags = 0;

        /**
         * Matches by suffix, not by equality, so searching "Arm" also matches "Rig:Arm". It
         * returns the first match that has channels. If no match has channels, it returns the last
         * match, or null when nothing matches. For example, with "Rig:Arm" (no channels) followed
         * by "Arm" (two channels), the loop passes over the first and stops at the second.
         */
        final BoneAnim findBone(String name) {
            BoneAnim item = null;
            for (BoneAnim boneAnim : bones) {
                if (boneAnim.name.endsWith(name)) {
                    item = boneAnim;
                    if (!item.channels.isEmpty()) {
                        break;
                    }
                }
            }
            return item;
        }
    }

    interface KeyFrameApplier {
        public void apply(KeyFrame<Transform> fi);
    }

    /**
     * A -1 in the index and id fields means the value has not been assigned.
     */
    static final class AnimChannel extends AnimBase {
        int index = -1;
        int parentId = -1;
        int parentBoneId = -1;
        int groupIndex = -1;
        int flags = -1;
        String name = null;
        String boneName = null;
        float weight;
        String weightMapName = null;
        boolean flexible = false;
        boolean keyed = false;
        KeyFrameApplier applier = null;
        FastVector<AnimChannel> children = new FastVector<AnimChannel>();
    }

    static final class BoneAnim extends AnimBase {
        String name = null;
        int index = -1;
        int parentIndex = -1;
        FastVector<AnimChannel> channels = new FastVector<AnimChannel>();
        FastVector<AnimChannel> extraChannels = null;
        FastVector<Muscle> muscles = new FastVector<Muscle>();
        FastVector<BoneAnim> children = new FastVector<BoneAnim>();

        /**
         * Returns the first channel whose bone name equals the given one exactly, or null.
         */
        final AnimChannel findChannel(String name) {
            AnimChannel item;
            for (Iterator<AnimChannel> it = this.channels.iterator(); it.hasNext();) {
                item = it.next();
                if (item.boneName.equals(name)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Keeps only the set and an index, and looks the bone up on each apply, so the index must
     * still be valid in bones at that time.
     */
    static final class BoneKeyer implements KeyFrameApplier {
        private ChannelSet channelSet;
        private int boneIndex;

        BoneKeyer(ChannelSet channelSet, int boneIndex) {
            this.channelSet = channelSet;
            this.boneIndex = boneIndex;
        }

        @Override
        public final void apply(KeyFrame<Transform> fi) {
            KeyData<Transform> key;
            KeyRange<Transform> range = new KeyRange<>();
            BoneAnim bone = channelSet.bones.get(boneIndex);
            // For each key in the given track, samples the bone's baked outFrame at that key's
            // time, copies the result into the key's value, and writes the key back at the same
            // position. The bone must be baked first or outFrame is null.
            for (int f = 0, isize = fi.size(); f < isize; f++) {
                key = fi.getIndex(f);
                bone.outFrame.getKeyRange(range, key.time);
                Transform t = range.getValue();
                key.value.set(t);
                fi.setIndex(f, key);
            }
        }
    }

    static final class MuscleRange {
        float time;
        float value;
        float values[];
    }

    static final class MuscleKey {
        float time;
        Transform transform = new Transform();
        Vec3 flex;
    }

    static final class Muscle {
        private AnimChannel parent;
        private AnimChannel child;
        boolean solved;
        boolean dualSided;

        Muscle(AnimChannel parent, AnimChannel child) {
            this.parent = parent;
            this.child = child;
        }

        /**
         * Runs only while solved is false. It needs the child to have at least one child channel,
         * and it uses the first one as the grandchild. Frames are indexed by the parent's outFrame
         * size, so the child and grandchild tracks must hold at least as many keys. Results are
         * written through the transforms returned by getValueAt.
         */
        final void solve() {
            if (!solved) {
                if (child.children.size() <= 0) {
                    throw new RuntimeException("Muscle: bone child missing.");
                }
                AnimChannel grandchild = child.children.get(0);
                Vec3 position0 = new Vec3();// parent
                Vec3 position1 = new Vec3();// child
                Vec3 position2 = new Vec3();// grand child
                Quat rotation0 = new Quat();
                Quat rotation1 = new Quat();
                for (int f = 0, n = parent.outFrame.size(); f < n; f++) {
                    Transform parentTransform = parent.outFrame.getValueAt(f);
                    Transform childTransform = child.outFrame.getValueAt(f);
                    Transform grandchildTransform = grandchild.outFrame.getValueAt(f);
                    parentTransform.getPosition(position0);
                    childTransform.getPosition(position1);
                    grandchildTransform.getPosition(position2);

                    // The two weights serve as bone lengths. The child joint must lie
                    // parent.weight away from the parent and child.weight away from the
                    // grandchild, so its possible places form the circle where the two spheres
                    // meet.
                    float distance = parent.weight;
                    float distance2 = child.weight;

                    Sphere sphere0 = new Sphere(position0, distance);
                    Sphere sphere2 = new Sphere(position2, distance2);
                    Circle intersection = sphere0.intersection(sphere2);
                    Plane plane = intersection.getPlane(new Plane());
                    // Pushes the current child position along the parent-to-child direction onto
                    // the circle's plane, then snaps it onto the circle. This gives the new child
                    // position.
                    Vec3 target = plane.projectAlongDirection(position0, position1.clone().subtract(position0));
                    target = intersection.projectPoint(new Vec3(), target);
                    // Compares the parent's local Z axis, after its rotation, with the direction
                    // between the parent and the target. The signed angle about their cross
                    // product is the extra rotation the parent needs.
                    Vec3 forward = parentTransform.getRotation(rotation0).rotate(new Vec3(), Vec3.axisZ);
                    Vec3 dir = position0.clone().subtract(target);
                    dir.normalize();
                    Vec3 axis = new Vec3().cross(forward, dir);
                    float angle = forward.angleOriented(dir, axis);

                    // Does the same for the child, comparing its rotated Z axis with the direction
                    // between the grandchild and the target.
                    Vec3 childForward = childTransform.getRotation(rotation1).rotate(new Vec3(), Vec3.axisZ);
                    dir = target.clone().subtract(position2);
                    dir.normalize();
                    // the parent's forward vector is reused as storage for the second axis
                    Vec3 axis2 = forward.cross(childForward, dir);
                    float angle2 = childForward.angleOriented(dir, axis2);

                    // A zero angle leaves the rotation untouched. Otherwise the correction is
                    // composed in front of any existing rotation, or used alone when the transform
                    // has none.
                    if (angle != 0) {
                        Quat r = new Quat().setAxisAngle(axis, angle);
                        if (parentTransform.hasRotation()) {
                            parentTransform.setRotation(
                                    r.multiply(r, parentTransform.getRotation(rotation0)));
                        } else {
                            parentTransform.setRotation(r);
                        }
                    }
                    // The child is moved to the solved target before its own rotation is
                    // corrected.
                    childTransform.setPosition(target);
                    if (angle2 != 0) {
                        Quat r = new Quat().setAxisAngle(axis2, angle2);
                        if (childTransform.hasRotation()) {
                            childTransform.setRotation(
                                    r.multiply(r, childTransform.getRotation(rotation1)));
                        } else {
                            childTransform.setRotation(r);
                        }
                    }
                }
            }
        }
    }

    enum KeyType {
        TCB, Hermite, Bezier1D, Linear, Stepped, Bezier2D, UNKNOWN;

        /**
         * Values 0 to 5 map in declaration order, and any other value, such as 6 or -1, gives
         * UNKNOWN.
         */
        static KeyType fromIndex(int v) {
            switch (v) {
                case 0:
                    return TCB;
                case 1:
                    return Hermite;
                case 2:
                    return Bezier1D;
                case 3:
                    return Linear;
                case 4:
                    return Stepped;
                case 5:
                    return Bezier2D;
            }
            return UNKNOWN;
        }
    }

    enum SceneKeyword {
        LWSC
        , PreviewFirstFrame
        , CurrentFrame
        , PreviewLastFrame
        , FramesPerSecond
        , LoadObjectLayer
        , ObjectMotion
        , NumChannels
        , Channel
        , Envelope
        , Key
        , Behaviors
        , ParentItem
        , AddBone
        , BoneName
        , BoneRestPosition
        , BoneRestDirection
        , BoneRestLength
        , BoneWeightMapName
        , BoneMotion
        , GoalObject
        , BoneMuscleFlex
        , BoneMuscleFlexParent
        , AddNullObject
        , INTEGER
        , EMPTY
        , UNKNOWN;

        /**
         * An empty string gives EMPTY. A string made only of the digits 0 to 9, such as "30",
         * gives INTEGER. Anything else must match a constant name exactly, with case, or it
         * becomes UNKNOWN. For example "-1" and "1.5" fail the digit test and valueOf, so both
         * give UNKNOWN.
         */
        static SceneKeyword fromString(String s) {
            // test integer
            SceneKeyword value;
            if (s.equals("")) {
                value = EMPTY;
            } else {
                boolean isDigit = false;
                for (int i = 0; i < s.length(); i++) {
                    isDigit = true;
                    char c = s.charAt(i);
                    if ((c < '0') || (c > '9')) {
                        isDigit = false;
                        break;
                    }
                }
                if (isDigit) {
                    value = INTEGER;
                } else {
                    // try conversion
                    try {
                        value = valueOf(s);
                    } catch (Exception e) {
                        value = UNKNOWN;
                    }
                }
            }
            return value;
        }
    }
}

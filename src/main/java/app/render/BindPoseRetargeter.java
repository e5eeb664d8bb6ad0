/*
 * Retargets a performer's joint motion onto a model's skeleton by first building an adjusted bind
 * pose and then rewriting the result one frame at a time. prepare must run before retargetFrame.
 * It records which model joints have a performer counterpart, rotates a copy of the model bind
 * pose so mapped bones point like the performer's, moves mapped joints to the performer's
 * positions to form an intermediate pose, stores per-parent twist baselines, and derives a mean
 * scale factor. retargetFrame then samples the motion at a time, aligns a fresh copy of the
 * intermediate pose to it, and writes rotations and root offset into result at one key index.
 * FrameTask wraps a single retargetFrame call as an engine task.
 */
package app.render;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import daldador.engine.Task;
import daldador.math.Line;
import daldador.math.MathFunc;
import daldador.math.Quat;
import daldador.math.Sphere;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.math.Vec4;
import daldador.model.Joint;
import daldador.model.JointMotion;
import daldador.model.Model;
import daldador.model.Motion;
import daldador.util.FastVector;
import daldador.visibility.BoundingBox;

public final class BindPoseRetargeter {

    public final Model model;
    public final Motion motion;
    private final JointMotion performerMotion;
    /**
     * Maps model joint names to performer joint names; a model joint with no entry counts as
     * unmapped.
     */
    private final HashMap<String, String> jointNameMap;
    /**
     * Names of mapped parents that prepare leaves unrotated when aligning the user bind pose to
     * the performer bind pose; retargetFrame does not consult it.
     */
    private final HashSet<String> excludedJoints;
    public final boolean keepHierarchy;
    public final boolean adjustScale;

    /** Options read by Skeleton.retarget; nothing sets them, so both stay false. */
    public boolean skipFirstKey, compressResult;


    /**
     * Copy of the model bind pose (first key only) that prepare rotates so each mapped bone points
     * the way the performer's bone does.
     */
    public JointMotion userBindPose;

    /**
     * Model-bind-pose shaped pose whose mapped joints carry the performer's absolute transforms at
     * time 0, so it shares the model's joint indices.
     */
    private JointMotion performerBindPose;
    /**
     * userBindPose rotations with mapped joints moved to the performer's absolute positions;
     * retargetFrame copies it as the starting pose of each frame.
     */
    private JointMotion intermediateBindPose;

    /**
     * Motion whose key at origIdx is overwritten for every joint by retargetFrame; it is read but
     * never assigned in this class, so it must be set, with the model's joint order, before frames
     * run.
     */
    public JointMotion result;

    /**
     * Indexed by mapped parent joint, the twist angle of the intermediate pose chain from that
     * parent to a mapped child; retargetFrame subtracts it as the target's baseline twist.
     */
    private float[] parentAngles;
    /**
     * Indexed by mapped parent joint, the matching twist of the performer bind pose chain, used as
     * the source's baseline twist.
     */
    private float[] childAngles;

    /**
     * Indexed by model joint; true when the name map yields a performer joint found in
     * performerMotion. Most helpers read it, so they only work after prepare.
     */
    private boolean[] jointMapped;

    /**
     * Mean per-axis ratio of user extent over performer extent of the mapped joints; stays -1
     * until prepare computes it.
     */
    private float scaleFactor = -1;


    /**
     * Keeps references to the map and set without copying, so later changes to them are seen by
     * prepare and retargetFrame.
     */
    public BindPoseRetargeter(Model model, Motion motion, JointMotion performerMotion, HashMap<String, String> jointNameMap, HashSet<String> excludedJoints, boolean keepHierarchy, boolean adjustScale) {
        this.model = model;
        this.motion = motion;
        this.performerMotion = performerMotion;
        this.jointNameMap = jointNameMap;
        this.excludedJoints = excludedJoints;
        this.keepHierarchy = keepHierarchy;
        this.adjustScale = adjustScale;
    }

    public final void prepare() {
        // Only key 0 of each joint is copied, so all later edits work on a single-key pose and
        // leave the model's own bind pose alone.
        this.userBindPose = copyWithBindKeys("endUserBindPose", this.model.skeleton.getBindPose());

        int numJoints = userBindPose.joints.length;
        this.jointMapped = new boolean[numJoints];
        for (int b = 0; b < numJoints; b++) {
            Joint userJoint = userBindPose.joints[b];
            Joint performerJoint = findMappedJoint(userJoint.name, performerMotion);
            jointMapped[b] = performerJoint != null;
        }

        // createPoseAt reads jointMapped, so this call has to follow the loop that fills it.
        performerBindPose = createPoseAt("performerBindPose", performerMotion, 0);

        // rotate the user bind pose so its bones point like the performer bind pose
        {
            JointMotion source = performerBindPose;
            JointMotion target = userBindPose;

            int jointNum = source.joints.length;
            var targetJoints = target.joints;

            var targetAbsKeys = newTransforms(jointNum);
            var sourceAbsKeys = newTransforms(jointNum);
            // The performer pose is never modified in this block, so its absolute keys are
            // computed once; the target's are recomputed per joint because each pass changes local
            // rotations.
            source.getAbsoluteKeys(sourceAbsKeys, 0);

            boolean[] skipRotation = new boolean[jointNum];
            boolean[] partOfBadChain = new boolean[jointNum];
            boolean[] jointDone = new boolean[jointNum];

            var vec1 = new Vec3();
            var vec2 = new Vec3();
            var rot = new Quat();
            var rotation = new Quat();
            var correction = new Quat();

            for (int b = 0; b < jointNum; b++) {
                if (jointDone[b]) continue;
                if (!jointMapped[b]) continue;

                var targetJoint = targetJoints[b];

                Joint targetParent = null;
                int targetParentIdx = -1;
                if (targetJoint.parent >= 0) {
                    // Nearest mapped ancestor, skipping unmapped joints in between; null when no
                    // ancestor is mapped.
                    targetParent = findMappedAncestor(target, targetJoint);
                    targetParentIdx = target.indexOf(targetParent);
                }

                // With no mapped ancestor the joint cannot be aimed. If nothing above it is
                // mapped, the joints strictly between root and joint are flagged; for a chain
                // root, a, b, joint only a and b are flagged.
                if (targetParent == null) {
                    var targetChain = getChainBetween(target, null, targetJoint);
                    if (hasNoMappedJoint(target, targetChain)) {
                        for (int s = 1; s < targetChain.size() - 1; s++)
                            partOfBadChain[target.indexOf(targetChain.get(s))] = true;
                    }
                    continue;
                }

                if (excludedJoints.contains(targetParent.name)) continue;

                target.getAbsoluteKeys(targetAbsKeys, 0);

                // The first mapped joint on each branch below the parent, used as the chain whose
                // shape the parent is aligned to.
                var targetDescendants = getMappedDescendants(target, targetParent);

                // vec1 receives the target direction and vec2 the source direction: a plane normal
                // when the parent has several mapped descendants (returns true), otherwise the
                // parent-to-joint bone direction.
                boolean usedChain = computeChainAxes(target, b, targetParentIdx, targetDescendants, targetAbsKeys, sourceAbsKeys, vec1, vec2);

                // zero-length directions: only mark the chain
                if (markAligned(target, b, targetJoint, targetParent, vec1, vec2, jointDone, partOfBadChain)) continue;

                var key0 = targetParent.keys.getIndex(0);
                // The parent's current local rotation, to which the world-space correction is
                // appended.
                key0.value.getRotation(rotation);

                if (usedChain) correctRotation(target, targetParentIdx, targetDescendants, targetAbsKeys, sourceAbsKeys, vec1, vec2, correction);
                else correction.setVectorRotation(vec1, vec2);

                if (!correction.isIdentity()) {
                    // Converts the world-space correction into the parent's local frame before
                    // post-multiplying, so the parent turns by exactly the correction in world
                    // space.
                    applyRotationDelta(targetAbsKeys[targetParentIdx], correction, rot);
                    rotation.multiply(rotation, rot);
                }

                // When the parent lies in or just below a flagged chain, the correction is applied
                // to the skeleton root instead and the accumulated local rotation is dropped.
                var cheatingJoint = findAlignParent(target, targetParent, targetParentIdx, partOfBadChain);
                if (cheatingJoint != null) {
                    int idx = target.indexOf(cheatingJoint);
                    applyRotationDelta(targetAbsKeys[idx], correction, rot);
                    rotateKey0(cheatingJoint, rot);

                    skipRotation[idx] = true;
                    skipRotation[targetParentIdx] = true;
                } else {
                    key0.value.setRotation(rotation);
                    targetParent.keys.setIndex(0, key0);
                    skipRotation[targetParentIdx] = true;
                }

                // Marking the joint done keeps later passes from realigning it.
                jointDone[b] = true;
            }
        }

        intermediateBindPose = copyWithBindKeys("intermediateBindPose", userBindPose);
        {
            // Absolute form lets positions be overwritten directly; converting back afterwards
            // makes unmapped children follow their moved parents.
            intermediateBindPose.relativeToAbsolute();

            var performerAbsKeys = newTransforms(jointMapped.length);
            performerBindPose.getAbsoluteKeys(performerAbsKeys, 0);

            Vec3 pos = new Vec3();
            for (int b = 0; b < intermediateBindPose.joints.length; b++) {
                if (jointMapped[b]) {
                    Joint joint = intermediateBindPose.joints[b];
                    // performerBindPose was built from the model bind pose, so index b refers to
                    // the same joint in both poses.
                    performerAbsKeys[b].getPosition(pos);
                    Transform t = joint.keys.getValueAt(0);
                    // Only the position is replaced; the rotation stays the one aligned above.
                    t.setPosition(pos);
                    joint.keys.setValueAt(0, t);
                }
            }

            intermediateBindPose.absoluteToRelative();
        }

        {
            var target = intermediateBindPose;
            var source = performerBindPose;

            int num = target.joints.length;
            parentAngles = new float[num];
            childAngles = new float[num];
            Vec3 a = new Vec3();
            Vec3 b = new Vec3();
            for (int i = 0; i < num; i++) {
                if (!jointMapped[i]) continue;

                var targetJoint = target.joints[i];

                Joint targetParent = null;
                int parentIdx = -1;
                if (targetJoint.parent >= 0) {
                    targetParent = findMappedAncestor(target, targetJoint);
                    parentIdx = target.indexOf(targetParent);
                }

                if (targetParent == null) continue;

                var sourceJoint = source.joints[i];
                // Both poses share the model's joint order, so the same indices address the
                // matching source joints.
                var sourceParent = source.joints[parentIdx];
                var targetChain = getChainBetween(target, targetParent, targetJoint);
                var sourceChain = getChainBetween(source, sourceParent, sourceJoint);
                // The chain axes written to a and b are not needed here; only the twist angles are
                // kept.
                float parentAngle = computeChainTwist(targetChain, a);
                float childAngle = computeChainTwist(sourceChain, b);

                // Stored under the parent index, so when a parent has several mapped children the
                // one with the highest index sets the baseline.
                parentAngles[parentIdx] = parentAngle;
                childAngles[parentIdx] = childAngle;
            }
        }

        {
            int jointNum = userBindPose.joints.length;

            var userAbsKeys = newTransforms(jointNum);
            var sourceAbsKeys = newTransforms(jointNum);
            userBindPose.getAbsoluteKeys(userAbsKeys, 0);
            performerBindPose.getAbsoluteKeys(sourceAbsKeys, 0);

            // vMin collects the user bind pose bounds and vMax the performer's, each grown over
            // the mapped joints' absolute positions only.
            var vMin = BoundingBox.create();
            var vMax = BoundingBox.create();
            var min = vMin.getMin();
            var max = vMin.getMax();
            var sourceMin = vMax.getMin();
            var sourcemax = vMax.getMax();

            Vec3 pos = new Vec3();
            Vec3 pos2 = new Vec3();
            for (int b = 0; b < jointNum; b++) {
                if (!jointMapped[b]) continue;

                userAbsKeys[b].getPosition(pos);
                min.min(min, pos);
                max.max(max, pos);

                sourceAbsKeys[b].getPosition(pos2);
                sourceMin.min(sourceMin, pos2);
                sourcemax.max(sourcemax, pos2);
            }

            // mean ratio of the mapped joints' extents, user over performer
            var scale = new Vec3();
            // Per-axis ratio of the two box sizes. For user size (1, 2, 1) and performer size (2,
            // 2, 4) the ratios are (0.5, 1, 0.25) and the factor is 1.75 / 3, about 0.583.
            scale.divide(vMin.getSize(pos), vMax.getSize(pos2));
            scaleFactor = scale.getX() + scale.getY() + scale.getZ();
            scaleFactor /= 3;
        }
    }

    /**
     * Aligns a fresh copy of the intermediate pose to the motion sampled at time, joint by joint
     * in index order, then writes every joint's rotation and the root's offset into result at
     * origIdx. It reads only fields that prepare set.
     */
    public final void retargetFrame(int origIdx, float time) {
        var user = copyWithBindKeys("", intermediateBindPose);

        var source = createPoseAt("", motion.jointMotion, time);
        var target = user;

        int jointNum = source.joints.length;
        // targetJoints holds the sampled source pose's joints and sourceJoints the user copy's;
        // the loop below reads them crosswise, so targetJoint belongs to the user pose.
        var targetJoints = source.joints;
        var sourceJoints = target.joints;

        var targetAbsKeys = newTransforms(jointNum);
        var sourceAbsKeys = newTransforms(jointNum);
        // The sampled pose is not modified, so its absolute keys are computed once per frame.
        source.getAbsoluteKeys(sourceAbsKeys, 0);

        boolean[] skipRotation = new boolean[jointNum];
        boolean[] partOfBadChain = new boolean[jointNum];
        boolean[] jointDone = new boolean[jointNum];

        var vec1 = new Vec3();
        var vec2 = new Vec3();
        var vec3 = new Vec3();

        var vecA = new Vec3();
        var vecB = new Vec3();

        var v_dstDir = new Vec3();
        var v_srcDir = new Vec3();

        Quat rot = new Quat();

        Quat sourceBind = new Quat();
        Quat sourceRot = new Quat();
        Quat rotation = new Quat();

        Quat correction = new Quat();
        Quat axisAngle = new Quat();

        for (int b = 0; b < jointNum; b++) {
            if (jointDone[b]) continue;
            if (!jointMapped[b]) continue;

            var targetJoint = sourceJoints[b];
            var sourceJoint = targetJoints[b];
            Joint targetParent = null;
            int targetParentIdx = -1;
            Joint sourceParent = null;

            Joint rotateParent;
            Joint cheatingJoint = null;
            int rotateParentIdx = -1;

            if (targetJoint.parent >= 0) {
                targetParent = findMappedAncestor(target, targetJoint);
                targetParentIdx = target.indexOf(targetParent);
                // The source pose shares the model's joint order, so the mapped parent's index
                // picks its source counterpart.
                if (targetParentIdx >= 0)
                    sourceParent = targetJoints[targetParentIdx];

                // first joint of the chain that has exactly one mapped descendant
                if (targetParent != null) {
                    // The chain runs from the mapped parent down to this joint; the search stops
                    // before the joint itself, so only the parent or unmapped joints in between
                    // qualify.
                    var chain = getChainBetween(target, targetParent, targetJoint);
                    int cs = chain.size() - 1;
                    for (int s = 0; s < cs; s++) {
                        var candidate = chain.get(s);
                        if (getMappedDescendants(target, candidate).size() == 1) {
                            cheatingJoint = candidate;
                            // Recorded so that a joint whose mapped parent was already rotated can
                            // still be aimed by turning this intermediate joint instead.
                            rotateParentIdx = target.indexOf(candidate);
                            break;
                        }
                    }
                }

                rotateParent = cheatingJoint;
            } else rotateParent = targetParent;

            // Besides flagging the unmapped chain, this moves the skeleton root so the chain's end
            // lands where the source chain's end is. If the target chain ends at (0, 1, 0) and the
            // source at (0, 1.2, 0.3), the root moves by (0, 0.2, 0.3).
            if (targetParent == null) {
                var targetChain = getChainBetween(target, null, targetJoint);
                if (hasNoMappedJoint(target, targetChain)) {
                    for (int s = 1; s < targetChain.size() - 1; s++)
                        partOfBadChain[target.indexOf(targetChain.get(s))] = true;

                    if (jointMapped[b]) {
                        var sourceChain = getChainBetween(source, null, sourceJoint);

                        // Composes local keys from the root down, giving the chain end's position
                        // in the root's parent space.
                        accumulatePosition(targetChain, vec2, true);
                        accumulatePosition(sourceChain, vec3, true);
                        vec3.subtract(vec2);

                        var rootJoint = targetChain.get(0);
                        var t = rootJoint.keys.getValueAt(0);
                        t.getPosition(vec1);
                        vec1.add(vec3);
                        t.setPosition(vec1);
                        rootJoint.keys.setValueAt(0, t);
                    }
                }
                continue;
            }

            // Once a mapped parent has been rotated, the joint is only handled if there is an
            // intermediate rotate parent that has not been rotated yet.
            if (skipRotation[targetParentIdx]) {
                if (rotateParentIdx == -1 || skipRotation[rotateParentIdx]) continue;
            } else if (skipRotation[targetParentIdx]) continue;

            // rIdx and rJoint name the joint that actually receives the rotation: the rotate
            // parent when the mapped parent is already fixed, otherwise the mapped parent.
            int rIdx = skipRotation[targetParentIdx] ? rotateParentIdx : targetParentIdx;
            Joint rJoint = skipRotation[targetParentIdx] ? rotateParent : targetParent;

            // Recomputed per joint because earlier iterations changed local rotations in the user
            // pose.
            target.getAbsoluteKeys(targetAbsKeys, 0);

            var targetDescendants = getMappedDescendants(target, targetParent);

            boolean usedChain = false;
            if (skipRotation[targetParentIdx]) {
                // parent already rotated: intersect the source bone direction with a sphere around the rotate parent
                int newSourceIdx = rotateParentIdx;
                int newTargetIdx = targetParentIdx;
                var a = new Vec3();
                var b2 = new Vec3();

                var s = targetAbsKeys[b];
                var sp = targetAbsKeys[newTargetIdx];
                var spe = targetAbsKeys[newSourceIdx];
                var t = sourceAbsKeys[b];
                var tp = sourceAbsKeys[newTargetIdx];

                Vec3 framePos2 = new Vec3();
                spe.getPosition(framePos2);

                Vec3 framePos3 = new Vec3();
                sp.getPosition(framePos3);

                Vec3 sourceDir = new Vec3();
                sourceDir.subtract(t.getPosition(a), tp.getPosition(b2));

                v_dstDir.subtract(s.getPosition(a), spe.getPosition(b2));

                float dist = v_dstDir.magnitude();

                // The sphere is centred on the rotate parent with the current bone distance as
                // radius; the line starts at the target's mapped parent and runs along the source
                // bone direction. The chosen intersection keeps the bone length while matching the
                // source direction.
                Sphere sphere = new Sphere(framePos2, dist);
                Line line = new Line();
                line.setDirection(framePos3, sourceDir);

                var intersections = sphere.intersection(line);

                switch (intersections.length) {
                    case 1:
                        v_srcDir.subtract(intersections[0], framePos2);
                        break;
                    case 2:
                        var i1 = a;
                        a.subtract(intersections[0], framePos2);
                        var i2 = b2;
                        b2.subtract(intersections[1], framePos2);

                        // The intersection lying further along the source direction wins; with dot
                        // products 0.8 and -0.3 the first offset is used.
                        if (i1.dot(sourceDir) > i2.dot(sourceDir)) {
                            v_srcDir.set(i1);
                        } else {
                            v_srcDir.set(i2);
                        }
                        break;
                    default:
                        // Inside the switch, continue moves on to the next joint, leaving this one
                        // unmarked.
                        continue;
                }
            } else {
                usedChain = computeChainAxes(target, b, targetParentIdx, targetDescendants, targetAbsKeys, sourceAbsKeys, v_dstDir, v_srcDir);
            }

            // zero-length directions: only mark the chain
            if (markAligned(target, b, targetJoint, targetParent, v_dstDir, v_srcDir, jointDone, partOfBadChain))
                continue;

            var key0 = rJoint.keys.getIndex(0);
            // The local rotation of the joint being turned, to which correction and twist are
            // appended.
            key0.value.getRotation(rotation);

            if (usedChain) correctRotation(target, rIdx, targetDescendants, targetAbsKeys, sourceAbsKeys, v_dstDir, v_srcDir, correction);
            else correction.setVectorRotation(v_dstDir, v_srcDir);

            if (!correction.isIdentity()) {
                applyRotationDelta(targetAbsKeys[rIdx], correction, rot);
                rotation.multiply(rotation, rot);
            }

            // Twist is matched only in bone-direction mode; the plane-normal mode already fixes
            // roll through correctRotation.
            if (!usedChain) {
                var targetChain = getChainBetween(target, rJoint, targetJoint);
                var sourceChain = getChainBetween(source, sourceParent, sourceJoint);
                float ta = computeChainTwist(targetChain, vecA);
                float tb = computeChainTwist(sourceChain, vecB);

                float parentAngle = parentAngles[rIdx];
                float childAngle = childAngles[targetParentIdx];
                // Change of source twist from its baseline minus change of target twist from its
                // baseline. With tb = 0.5, childAngle = 0.2, ta = 0.1, parentAngle = 0.1 the joint
                // turns by 0.3 radians about the target chain axis vecA.
                float deltaAngle = tb - childAngle - (ta - parentAngle);

                if (deltaAngle != 0) {
                    axisAngle.setAxisAngle(vecA, deltaAngle);
                    rotation.multiply(rotation, axisAngle);
                }
            }

            // As in prepare, a root-level fallback receives only the world-space correction; the
            // twist stays in rotation and is discarded.
            var cheatingJoint2 = findAlignParent(target, targetParent, targetParentIdx, partOfBadChain);
            if (cheatingJoint2 != null) {
                int idx = target.indexOf(cheatingJoint2);
                applyRotationDelta(targetAbsKeys[idx], correction, rot);
                rotateKey0(cheatingJoint2, rot);
                skipRotation[idx] = true;
                skipRotation[rIdx] = true;
            } else {
                key0.value.setRotation(rotation);
                rJoint.keys.setIndex(0, key0);
                skipRotation[rIdx] = true;
            }

            jointDone[b] = true;

            // leaf joints take the source rotation relative to the performer bind pose
            {
                if (getMappedDescendants(target, targetJoint).isEmpty()) {
                    var srcAxis = performerBindPose.joints[b];
                    srcAxis.keys.getValueAt(0).getRotation(sourceBind);
                    sourceJoint.keys.getValueAt(0).getRotation(sourceRot);

                    // rot becomes the inverse performer bind rotation times the current source
                    // local rotation, that is, the source joint's local change since the performer
                    // bind pose.
                    rot.set(sourceBind);
                    rot.invert();
                    rot.multiply(rot, sourceRot);

                    // express it in the source's absolute frame
                    {
                        Quat sourceAbsRot = new Quat();
                        sourceAbsKeys[b].getRotation(sourceAbsRot);
                        Quat sourceAbsRotInv = sourceAbsRot.clone();
                        sourceAbsRotInv.invert();
                        rot.multiply(sourceAbsRot, rot);
                        rot.multiply(rot, sourceAbsRotInv);
                    }

                    // Converts the world-space change into the target joint's local frame and
                    // appends it, so leaves copy the source's end rotation.
                    applyRotationDelta(targetAbsKeys[b], rot, rot);
                    rotateKey0(targetJoint, rot);
                }
            }
        }

        var v_posDiff = new Vec3();
        // Every joint, mapped or not, takes its rotation from the aligned copy; positions in
        // result are left as they are except at the root.
        for (int j = 0; j < jointNum; j++) {
            var userKey = user.joints[j].keys.getValueAt(0);
            var targetJoint = result.joints[j];
            var key = targetJoint.keys.getValueAt(origIdx);

            userKey.getRotation(rotation);
            key.setRotation(rotation);
            if (targetJoint.parent == -1) {

                var src = userKey;
                var leftHip = intermediateBindPose.joints[j];

                // The root's position in the intermediate pose is the reference from which this
                // frame's root motion is measured.
                var srcGlobalKey0 = leftHip.keys.getValueAt(0);

                Vec3 framePos = new Vec3();
                src.getPosition(v_posDiff);
                srcGlobalKey0.getPosition(framePos);
                v_posDiff.subtract(framePos);
                // Root motion is the root's offset from the intermediate bind position, scaled when
                // adjustScale is set. For example, an offset of (0, 0, 10) with a factor of 0.5
                // adds (0, 0, 5) to the key.
                if (adjustScale) v_posDiff.multiply(scaleFactor);

                // framePos is reused here to hold the result key's current position, to which the
                // offset is added.
                key.getPosition(framePos);
                framePos.add(v_posDiff);
                key.setPosition(framePos);
            }
            targetJoint.keys.setValueAt(origIdx, key);
        }
    }

    /**
     * Fills v_dstDir from the target and v_srcDir from the source. With several mapped descendants
     * it returns true and gives plane normals; with two descendants the plane runs through both
     * and the parent, with three or more through the first three. Otherwise it returns false and
     * gives the normalised bone from parent to joint b.
     */
    private static final boolean computeChainAxes(JointMotion skel, int b, int targetParentIdx, FastVector<Joint> targetChain, Transform[] targetAbsKeys, Transform[] sourceAbsKeys, Vec3 v_dstDir, Vec3 v_srcDir) {
        int chainSize = targetChain.size();
        if (chainSize > 1) {
            var f1 = new Vec3();
            var f2 = new Vec3();
            var p1 = new Vec3();
            var p2 = new Vec3();

            // normal of the plane through up to three chain joints (Newell's method)
            v_dstDir.setZero();
            v_srcDir.setZero();
            // For two descendants this is 3, so index 2 is mapped to the parent below; for three
            // or more it stays 3 and uses the third descendant.
            int chainSize2 = MathFunc.min(chainSize + 1, 3);
            for (int s = 0; s < chainSize2; s++) {
                int idx = s;
                if (chainSize == 2 && idx == 2) idx = targetParentIdx;
                else idx = skel.indexOf(targetChain.get(idx));
                targetAbsKeys[idx].getPosition(p1);
                sourceAbsKeys[idx].getPosition(f1);

                // Wraps back to the first point so the Newell sums close the polygon.
                int idx2 = (s + 1) % chainSize2;
                if (chainSize == 2 && idx2 == 2) idx2 = targetParentIdx;
                else idx2 = skel.indexOf(targetChain.get(idx2));
                targetAbsKeys[idx2].getPosition(p2);
                sourceAbsKeys[idx2].getPosition(f2);

                v_dstDir.addX((p1.getY() - p2.getY()) * (p1.getZ() + p2.getZ()));
                v_dstDir.addY((p1.getZ() - p2.getZ()) * (p1.getX() + p2.getX()));
                v_dstDir.addZ((p1.getX() - p2.getX()) * (p1.getY() + p2.getY()));

                v_srcDir.addX((f1.getY() - f2.getY()) * (f1.getZ() + f2.getZ()));
                v_srcDir.addY((f1.getZ() - f2.getZ()) * (f1.getX() + f2.getX()));
                v_srcDir.addZ((f1.getX() - f2.getX()) * (f1.getY() + f2.getY()));
            }
            v_dstDir.normalize();
            v_srcDir.normalize();
            return true;
        }

        var pc1 = new Vec3();
        var pc2 = new Vec3();

        targetAbsKeys[b].getPosition(pc1);
        targetAbsKeys[targetParentIdx].getPosition(pc2);
        v_dstDir.subtract(pc1, pc2);

        v_dstDir.normalize();
        sourceAbsKeys[b].getPosition(pc1);
        sourceAbsKeys[targetParentIdx].getPosition(pc2);
        v_srcDir.subtract(pc1, pc2);
        v_srcDir.normalize();
        return false;
    }

    /**
     * True when no joint except the last in the chain is mapped; a one-element chain gives true.
     */
    private final boolean hasNoMappedJoint(JointMotion skel, FastVector<Joint> targetChain) {
        boolean t = true;
        for (int s = 0; s < targetChain.size() - 1; s++) {
            if (jointMapped[skel.indexOf(targetChain.get(s))]) {
                t = false;
                break;
            }
        }
        return t;
    }

    /**
     * When either direction is within 1e-5 of zero the joint cannot be aimed: it is marked done,
     * and it and every joint between it and its mapped parent are flagged. Returns whether that
     * happened.
     */
    private static final boolean markAligned(JointMotion skel, int b, Joint targetJoint, Joint targetParent, Vec3 v_dstDir, Vec3 v_srcDir, boolean[] jointDone, boolean[] partOfBadChain) {
        boolean markOnly = v_dstDir.distance(Vec3.zero) < 1e-5f || v_srcDir.distance(Vec3.zero) < 1e-5f;
        if (markOnly) {
            var targetChain = getChainBetween(skel, targetParent, targetJoint);

            // Dropping the mapped parent keeps it unflagged, so only the joints below it enter the
            // bad chain.
            targetChain.remove(0);

            for (var j : targetChain)
                partOfBadChain[skel.indexOf(j)] = true;

            jointDone[b] = true;
            return true;
        }
        return false;
    }

    /**
     * Returns the skeleton root when the parent is flagged, or its own parent is, and the walk
     * from the parent's parent up to the root passes only flagged joints with at most one child;
     * otherwise null. For root, hip (flagged, one child), spine (mapped, unflagged) the walk
     * leaves hip and reaches root, which is returned.
     */
    private static final Joint findAlignParent(JointMotion skel, Joint targetParent, int parentIdx, boolean[] partOfBadChain) {
        Joint cheatingJoint = null;
        boolean f1 = targetParent.parent >= 0 && partOfBadChain[parentIdx];
        boolean f2 = targetParent.parent >= 0 && !partOfBadChain[parentIdx] && partOfBadChain[targetParent.parent];
        if (f1 || f2) {
            Joint alignParent2 = skel.joints[targetParent.parent];
            while (true) {
                // The root test comes first, so the root itself need not be flagged to be
                // returned.
                if (alignParent2.parent < 0) {
                    cheatingJoint = alignParent2;
                    break;
                } else if (!(skel.getChilds(alignParent2).size() <= 1 && partOfBadChain[skel.indexOf(alignParent2)]))
                    break;
                alignParent2 = skel.joints[alignParent2.parent];
            }

            if (cheatingJoint != null && cheatingJoint.parent == -1)
                return cheatingJoint;
        }

        return null;
    }

    /**
     * Starts from the swing that turns v_dstDir onto v_srcDir, then twice measures, about
     * v_dstDir, the oriented angle between each target descendant offset and the source offset
     * with the current correction undone. The mean angle is appended as a twist, and the second
     * pass refines the first.
     */
    private static final void correctRotation(JointMotion targetSkel, int targetParentIdx, FastVector<Joint> targetChain, Transform[] targetAbsKeys, Transform[] sourceAbsKeys, Vec3 v_dstDir, Vec3 v_srcDir, Quat correction) {
        var vec2 = new Vec3();
        var vec3 = new Vec3();
        var p1 = new Vec3();
        var vecA = new Vec3();
        var vecB = new Vec3();
        var p2 = new Vec3();
        Quat rt = new Quat();

        // twist the correction around the target direction by the mean angle of the chain
        int size = targetChain.size();
        correction.setVectorRotation(v_dstDir, v_srcDir);
        for (int n = 0; n < 2; n++) {
            Quat srcRot = new Quat();
            srcRot.set(correction);
            srcRot.invert();

            var arrayY = v_dstDir;
            float[] array = new float[size];
            targetAbsKeys[targetParentIdx].getPosition(vec2);
            sourceAbsKeys[targetParentIdx].getPosition(vec3);
            for (int s = 0; s < size; s++) {
                int idx = targetSkel.indexOf(targetChain.get(s));
                targetAbsKeys[idx].getPosition(p1);
                vecA.subtract(p1, vec2);
                sourceAbsKeys[idx].getPosition(p2);
                vecB.subtract(p2, vec3);
                // Undoing the current correction brings the source offsets into the target's
                // frame, so the measured angles are what remains after the swing.
                srcRot.rotate(vecB, vecB);

                var rejA = new Vec3();
                rejA.project(arrayY, vecA);
                rejA.subtract(vecA, rejA);
                var rejB = new Vec3();
                rejB.project(arrayY, vecB);
                rejB.subtract(vecB, rejB);

                array[s] = vecA.angleOriented(vecB, arrayY);
            }

            float[] angles2 = new float[array.length];
            float[] angles3 = new float[array.length];
            System.arraycopy(array, 0, angles2, 0, array.length);
            // wrap angles that lie more than pi from the mean until none do
            while (true) {
                float averageAngle = 0;
                for (float angle : angles2)
                    averageAngle += angle;
                averageAngle /= angles2.length;

                int numFixes = 0;
                for (int a = 0; a < angles2.length; a++) {
                    angles3[a] = angles2[a] - averageAngle;
                    if (MathFunc.abs(angles3[a]) > 3.1415927f) {
                        // Shifts an outlying angle by 2 pi toward zero. For angles 3.0, 3.0, -3.0
                        // the mean is 1.0, so -3.0 becomes about 3.283; the next mean, about
                        // 3.094, has no outliers and becomes the twist.
                        angles2[a] -= MathFunc.signum(angles2[a]) * 2 * 3.1415927f;
                        numFixes++;
                    }
                }
                if (numFixes == 0) {
                    if (averageAngle != 0) {
                        rt.setAxisAngle(arrayY, averageAngle);
                        correction.multiply(correction, rt);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Duplicates the joint hierarchy and gives each joint a clone of the source's first key, so
     * edits to the copy leave the source keys untouched.
     */
    public static final JointMotion copyWithBindKeys(String name, JointMotion jointMotion) {
        int numJoints = jointMotion.joints.length;
        JointMotion result = jointMotion.duplicateHierarchy(name);
        for (int i = 0; i < numJoints; i++) {
            var sourceJoint = jointMotion.joints[i];
            var targetJoint = result.joints[i];

            var key = sourceJoint.keys.getIndex(0);
            targetJoint.keys.insert(key.time, key.value.clone());
        }
        return result;
    }

    /**
     * Starts from the model bind pose in absolute form and overwrites each mapped joint with the
     * named skeleton's full absolute transform at time. After conversion back, unmapped joints
     * keep their bind-pose absolute placement relative to their moved parents. It reads
     * jointMapped, so prepare must have filled it.
     */
    private final JointMotion createPoseAt(String name, JointMotion skel, float time) {
        var result = copyWithBindKeys(name, model.skeleton.getBindPose());
        int numJoints = result.joints.length;

        var animatedKeys = newTransforms(skel.joints.length);
        skel.getAbsoluteKeys(animatedKeys, time);

        result.relativeToAbsolute();
        for (int i = 0; i < numJoints; i++) {
            if (!jointMapped[i]) continue;

            var targetJoint = result.joints[i];
            var sourceJoint = findMappedJoint(targetJoint.name, skel);

            int sourceIdx = skel.indexOf(sourceJoint);
            var srcKey = animatedKeys[sourceIdx];

            var targetKey = targetJoint.keys.getValueAt(0);
            targetKey.set(srcKey);
            targetJoint.keys.setValueAt(0, targetKey);
        }

        result.absoluteToRelative();
        return result;
    }

    /**
     * Sets result to inv(orig) times delta times orig, expressing delta relative to the
     * transform's absolute orientation so it can be post-multiplied onto a local key.
     */
    private static final void applyRotationDelta(Transform transform, Quat delta, Quat result) {
        var orig = new Quat();
        transform.getRotation(orig);

        var inv = orig.clone();
        inv.invert();

        result.multiply(inv, delta);
        result.multiply(result, orig);
    }

    /**
     * Post-multiplies the first key's rotation by delta and writes the key back.
     */
    private static final void rotateKey0(Joint joint, Quat delta) {
        var rot = new Quat();
        var k0 = joint.keys.getValueAt(0);
        k0.getRotation(rot);
        rot.multiply(rot, delta);
        k0.setRotation(rot);
        joint.keys.setValueAt(0, k0);
    }

    /**
     * Walks parent indices upward, excluding the joint itself, and returns the first mapped
     * ancestor, or null once the root is passed with none found.
     */
    private final Joint findMappedAncestor(JointMotion targetSkel, Joint targetJoint) {
        Joint p = null;
        while (targetJoint.parent >= 0) {
            int idx = targetJoint.parent;
            targetJoint = targetSkel.joints[idx];
            if (jointMapped[idx]) {
                p = targetJoint;
                break;
            }
        }
        return p;
    }

    /**
     * Collects, for each child branch, the first mapped joint met going down; mapped joints end
     * their branch. For parent to a (unmapped), where a has mapped children b and d, and c is
     * mapped below b, the result is [b, d].
     */
    private final FastVector<Joint> getMappedDescendants(JointMotion skel, Joint parent) {
        FastVector<Joint> result = new FastVector<>();

        var children = skel.getChilds(parent);
        for (var child : children)
            collectMapped(result, skel, child);

        return result;
    }

    private final void collectMapped(FastVector<Joint> result, JointMotion skeleton, Joint joint) {
        if (jointMapped[skeleton.indexOf(joint)]) result.add(joint);
        else
            for (var j : skeleton.getChilds(joint))
                collectMapped(result, skeleton, j);
    }

    /**
     * Null when the name map has no entry for the model joint.
     */
    private final Joint findMappedJoint(String name, JointMotion performerJointMotion) {
        String performerName = jointNameMap.get(name);
        if (performerName == null)
            return null;

        return performerJointMotion.getJoint(performerName);
    }

    /**
     * Walks from leaf up to the joint whose name is the same String reference as parent's name, or
     * up to the root when parent is null, then reverses so the list runs top-down. parent must be
     * leaf itself or one of its ancestors.
     */
    private static final FastVector<Joint> getChainBetween(JointMotion skel, Joint parent, Joint leaf) {
        FastVector<Joint> childs = new FastVector<>();

        var joint = leaf;
        while (true) {
            childs.add(joint);
            if ((parent != null && joint.name == parent.name) || (parent == null && joint.parent == -1))
                break;

            joint = skel.joints[joint.parent];
        }

        Collections.reverse(childs);
        return childs;
    }

    /**
     * Composes the chain's first-key local transforms top-down, starting at the first or second
     * joint, and returns the end joint's position in that start frame.
     */
    private static void accumulatePosition(FastVector<Joint> chain, Vec3 position, boolean includeFirst) {
        var total = new Transform();
        var local = new Transform();
        var pos = new Vec3();
        var rot = new Quat();
        int size = chain.size();
        for (int i = includeFirst ? 0 : 1; i < size; i++) {
            var key = chain.get(i).keys.getValueAt(0);
            local.setIdentity();
            local.setPosition(key.getPosition(pos));
            local.setRotation(key.getRotation(rot));
            total.multiply(total, local);
        }
        total.getPosition(position);
    }

    /**
     * The axis is the chain end's offset from the first joint, normalised. The local rotations
     * below the first joint are multiplied, and the twist about that axis is returned, negated
     * when the twist axis points against it; a 0.4 radian twist about the opposite direction gives
     * -0.4.
     */
    private static final float computeChainTwist(FastVector<Joint> chain, Vec3 axis) {
        var rot = new Quat();

        accumulatePosition(chain, axis, false);

        var keyRot = new Quat();

        rot.setIdentity();
        int num = chain.size();
        for (int i = 1; i < num; i++) {
            var key = chain.get(i).keys.getValueAt(0);
            key.getRotation(keyRot);
            rot.multiply(rot, keyRot);
        }

        axis.normalize();

        var swing = new Quat();
        var totalTwist = new Quat();
        rot.getTwistDecomposition(swing, totalTwist, axis);

        var twistAxis = new Vec4();
        totalTwist.getAxisAngle(twistAxis);
        return twistAxis.getW() * Math.signum(axis.dot(twistAxis.get(new Vec3())));
    }

    private static final Transform[] newTransforms(int size) {
        var array = new Transform[size];
        for (int i = 0; i < size; i++) array[i] = new Transform();
        return array;
    }

    /**
     * Retargets one frame: values holds sample times, index picks one, and the key written is
     * index minus offset. With index 12 and offset 10 the time values[12] is written to key 2.
     */
    public static final class FrameTask extends Task {
        private final float[] values;

        private final int index;

        private final int offset;

        private BindPoseRetargeter owner;

        public FrameTask(BindPoseRetargeter owner, float[] values, int index, int offset) {
            super();
            this.owner = owner;
            this.values = values;
            this.index = index;
            this.offset = offset;
        }

        @Override
        public final Object process() throws Throwable {
            // The time value read for this task, which retargetFrame uses to sample the motion.
            var v = values[index];
            int origIdx = index - offset;
            owner.retargetFrame(origIdx, v);
            // The return value carries no frame data; the frame is written into the owner's
            // result.
            return true;
        }
    }
}

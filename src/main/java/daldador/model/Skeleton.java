/*
 * Holds a skeleton's bind pose, its list of joint motions and the inverse bind-pose matrices, all
 * indexed by the same joint order, and reads and writes them in one binary layout. Each frame,
 * synchronizeAnimation turns the current pose into absolute and skin matrices on a Model. The
 * editing methods (transform, sort, filter, rename, reconnect) apply each change to the bind pose
 * and to every motion so that joint indices stay consistent. sort and filter produce an old-to-new
 * index map that applySort then pushes into the model's skinned vertex data. retarget and merge
 * build new motions and register them on a model.
 */
package daldador.model;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;

import daldador.animation.Animation;
import daldador.animation.AnimationContext;
import daldador.animation.KeyFrame;
import daldador.animation.KeyFrameTransform;
import daldador.animation.graph.AnimGraph;
import daldador.engine.BonzaiEngine;
import daldador.engine.IWorker;
import daldador.engine.TaskQueue;
import daldador.engine.WorkerQueue;
import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.io.ParserUtils;
import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.math.Transform;
import daldador.model.util.Biped;
import daldador.model.util.ModelUtil;
import daldador.model.util.Optimizer;
import daldador.util.FastVector;

import app.render.BindPoseRetargeter;

public class Skeleton implements Cloneable
{
	/**
	 * Bindpose
	 */
	private JointMotion bindPose;
	
	/**
	 * Animations
	 */
	private final FastVector<JointMotion> motions;
	
	/**
	 * Inverse bind pose skin matrices
     */
	private Mat4x4[] bindPoseInverseMatrices;
	
	public Skeleton(JointMotion bindPose){
		this.bindPose = bindPose;
		this.motions = new FastVector<JointMotion>(2);
		this.bindPoseInverseMatrices = null;
	}

	/**
	 * Reads the layout written by write: a version byte that is ignored, a count that includes the
	 * bind pose, the bind pose, the motions, then the matrix count and each matrix's floats.
	 */
	protected static final Skeleton read(ByteInputStream in) throws IOException{
		@SuppressWarnings("unused")
        int version = in.readByte();
		
		// The stored count includes the bind pose, so a stored 3 means one bind pose plus two
		// motions.
		int numMotions = in.readInt()-1;
		
		Skeleton skeleton = new Skeleton(JointMotion.read(in));
		if(ParserUtils.isObjectEquals(skeleton.bindPose.name, "bind-pose")){
			skeleton.bindPose.name = "bind-pose";
		}
		
		skeleton.motions.setSize(numMotions);
		for(int m=0; m<numMotions; m++){
			skeleton.motions.set(m, JointMotion.read(in));
		}
		
		int numBindPoseMatrices = in.readInt();
		// A count of zero leaves the inverse matrices null, which matches write storing a null
		// array as 0.
		if(numBindPoseMatrices > 0){
			skeleton.bindPoseInverseMatrices = Mat4x4.allocate(numBindPoseMatrices);
			for(int m=0; m<numBindPoseMatrices; m++){
				Mat4x4 mat = skeleton.bindPoseInverseMatrices[m];
				in.readFloats(mat.m, 0, mat.m.length);
			}
		}
		
		return skeleton;
	}
	
	protected final void write(ByteOutputStream out) throws IOException{
		// The version byte is always written as 0.
		out.writeByte((byte) 0);
		int numMotions = getNumMotions();
		
		// Adds one for the bind pose, mirroring the subtraction in read.
		out.writeInt(numMotions+1);
		bindPose.write(out);
	
		for(int m=0; m<numMotions; m++){
			motions.get(m).write(out);
		}
		
		int numBindPoseMatrices = (bindPoseInverseMatrices == null) ? 0 : bindPoseInverseMatrices.length;
		out.writeInt(numBindPoseMatrices);
		for(int m=0; m<numBindPoseMatrices; m++){
			Mat4x4 mat = bindPoseInverseMatrices[m];
			out.writeFloats(mat.m, 0, mat.m.length);
		}
	}

	
	
    // ***** Animation *****
    
	
	/**
	 * Per-joint relative transforms
	 */
	private Transform[] keyTransforms;
	private Transform[] blendTransforms;
	
	/**
	 * Runs once per frame. Scratch transforms and the model's matrix arrays are reallocated only
	 * when the joint count changes, so repeated calls reuse the same objects. The pose comes from
	 * the animation graph if it supplies one, otherwise from the bind pose's first keys. Skin
	 * matrices are only updated when the conversion to absolute matrices reports success.
	 */
	protected final void synchronizeAnimation(Model model){
		JointMotion bindPose = getBindPose();
		AnimationContext animationContext = model.getAnimationContext();

		final int numJoints = bindPose.getNumJoints();
        if(keyTransforms == null || keyTransforms.length != numJoints){
		    keyTransforms = new Transform[numJoints];
		    for(int k=0; k<numJoints; k++){
		    	keyTransforms[k] = new Transform();
		    }
		}
		if(blendTransforms == null || blendTransforms.length != numJoints){
			blendTransforms = new Transform[numJoints];
			for(int k=0; k<numJoints; k++){
				blendTransforms[k] = new Transform();
			}
		}
		
		if(model.skinMatrices == null || model.skinMatrices.length != numJoints){
			model.skinMatrices = Mat4x4.allocate(numJoints);
		}
		if(model.skeletonAbsoluteMatrices == null || model.skeletonAbsoluteMatrices.length != numJoints){
			model.skeletonAbsoluteMatrices = Mat4x4.allocate(numJoints);
		}
		
		Mat4x4[] skinMatrices = model.skinMatrices;
		Mat4x4[] skeletonAbsoluteMatrices = model.skeletonAbsoluteMatrices;
		
		// Fill the keyTransforms array (one transform per joint), falling back to the bind pose
        AnimGraph animGraph = animationContext.getAnimGraph();
        boolean poseFound = false;
        if(animGraph != null){
            poseFound = animGraph.getPose(model, keyTransforms);
        }
        // A missing graph or a false result from getPose both fall back to the bind pose at key
        // index 0.
        if(!poseFound){
        	bindPose.getRelativeKeys(keyTransforms, 0);
        }

        // Transform all joint transforms to absolute matrices
        if(bindPose.relativeKeysToAbsoluteMatrices(skeletonAbsoluteMatrices, keyTransforms)){
        	// Each skin matrix combines the joint's current absolute matrix with its inverse bind
        	// matrix, so bindPoseInverseMatrices must already hold at least numJoints entries,
        	// from read or makeBindPoseMatrices.
        	for(int k=0; k<numJoints; k++){
        		Mat4x4 mat1 = skeletonAbsoluteMatrices[k];
        		Mat4x4 mat2 = bindPoseInverseMatrices[k];
        		skinMatrices[k].multiply3x4(mat1, mat2);
        	}
        	
        	// Renderer data is optional; without it only the matrices are refreshed.
        	if(model.skeletonRendererData != null)
        		model.skeletonRendererData.updateAnim();
        }
	}
	
	
	// *** Accessors ***
	
	
	public final JointMotion getBindPose(){
		return bindPose;
	}
	
	public final int getNumMotions(){
		return motions.size();
	}
	
	/**
	 * Looks the motion up by the animation's skeletonMotion name (a null animation searches for a
	 * null name) and falls back to the bind pose when nothing matches.
	 */
	public final JointMotion getMotion(Animation anim){
		JointMotion jm = getMotion((anim == null) ? null : anim.skeletonMotion);
		if(jm == null)
			jm = getBindPose();
		return jm;
	}
	
	/**
	 * An out-of-range index yields null rather than an exception.
	 */
	public final JointMotion getMotion(int idx){
			if(idx >= 0 && idx < motions.size()){
				return motions.get(idx);
			}
			return null;
	}
	
	/**
	 * Linear search; with duplicate names the first motion in list order wins.
	 */
	public final JointMotion getMotion(String name){
		for(int i=0; i<motions.size(); i++){
			JointMotion m = motions.get(i);
			if(ParserUtils.isObjectEquals(m.name, name)){
				return m;
			}
		}
		
		return null;
	}

	public final void addMotion(JointMotion jm){
		this.motions.add(jm);
	}

	public final boolean removeMotion(JointMotion jm){
		return this.motions.remove(jm);
	}
	
	
	// Compute a new copy of the inverse bind pose matrices
	public final void makeBindPoseMatrices(){
		// The existing array is reused when its length already matches the joint count.
		int numJoints = bindPose.joints.length;
		if(bindPoseInverseMatrices == null || bindPoseInverseMatrices.length != numJoints)
			bindPoseInverseMatrices = Mat4x4.allocate(numJoints);

		bindPose.checkJointOrdering();
		bindPose.getAbsoluteMatrices(bindPoseInverseMatrices, 0);
		for(Mat4x4 mat : bindPoseInverseMatrices){
			// Inverts in place, replacing each absolute bind matrix with its inverse.
			mat.inverse(mat);
		}
	}

	/**
	 * The same transform is applied to the bind pose and to every motion. Inverse matrices are
	 * rebuilt from the moved bind pose only if they already existed, so a skeleton without them
	 * stays without them.
	 */
	public final void transform(Mat4x4 mat){
		Transform t = new Transform();
		t.setMatrix(mat);
		
		for(Joint joint : bindPose.joints){
			joint.transformUnsafe(t);
		}
		if(bindPoseInverseMatrices != null)
			makeBindPoseMatrices();
		
		for(int i=0; i < getNumMotions(); ++i){
			for(Joint joint : motions.get(i).joints){
				joint.transformUnsafe(t);
			}
		}
	}
	
	/**
	 * sortBindPose returns an old-to-new index map, or null, in which case nothing else is
	 * touched. The map is returned so the caller can pass it to applySort to remap skin weights.
	 */
	public final HashMap<Integer, Integer> sort(){
		HashMap<Integer, Integer> transMap = bindPose.sortBindPose();
		if(transMap == null)
			return null;

		if(bindPoseInverseMatrices != null){
			// A temporary array is needed because permuting in place would overwrite entries still
			// to be moved; with a map of {0→1, 1→0} the two matrices swap. Every index up to the
			// array length must appear in the map.
			Mat4x4[] mats = new Mat4x4[bindPoseInverseMatrices.length];
			for(int i=0; i<mats.length; ++i){
				mats[transMap.get(i)] = bindPoseInverseMatrices[i];
			}
			for(int i=0; i<mats.length; ++i){
				bindPoseInverseMatrices[i] = mats[i];
			}
		}
		
		for(int i=0; i<getNumMotions(); ++i){
			motions.get(i).applySort(transMap);
		}
		
		return transMap;
	}
	
	/**
	 * The vertex data is gathered into a set, so data shared between meshes is remapped only once.
	 */
	public final void applySort(Model model, HashMap<Integer, Integer> transMap){
		final HashSet<VertexData> vertexDatas = listVertexDatas(model);
		for(VertexData vertexData : vertexDatas){
			VertexData vd = vertexData;
			if(vd.hasSkinning()){
				vd.skin.applySkeletonSort(this, transMap);
			}
		}
	}
	
	private static HashSet<VertexData> listVertexDatas(Model model){
		return ModelUtil.listVertexDatas(ModelUtil.listGeometryDatas(ModelUtil.listMeshes(model, false)));
	}

	public final void replaceJointInfluence(Model model, String joint, String replacer){
		Joint joint1 = bindPose.getJoint(joint);
		Joint joint2 = bindPose.getJoint(replacer);
		// Only the source joint has to exist; if it is missing, nothing changes.
		if(joint1 == null)
			return;
		
		int idx1 = bindPose.indexOf(joint1);
		int idx2 = bindPose.indexOf(joint2);

		final HashSet<VertexData> vertexDatas = listVertexDatas(model);
		for(VertexData vertexData : vertexDatas){
			VertexData vd = vertexData;
			if(vd.hasSkinning()){
				vd.skin.replaceJointInfluence(idx1, idx2);
			}
		}
	}

	/**
	 * Keeps joints whose mask entry is true. Each kept joint moves down by the number of removed
	 * joints before it: mask [T,F,T,T] gives {0→0, 2→1, 3→2}.
	 */
	public final void filter(Model model, boolean[] jointMask){
		// Computed from the unfiltered hierarchy, before the bind pose is replaced.
		boolean globalKeys = bindPose.isGlobal_parentJointRemoved(jointMask);
		int numJoints = bindPose.getNumJoints();

		// Create joint mapping table
		HashMap<Integer, Integer> transMap = new HashMap<Integer, Integer>(); 
		int num=0;
		for(int i=0; i<numJoints; ++i){
			if(jointMask[i]){
				transMap.put(i, i-num);
			}else
				++num; // Skipped joint
		}

		int numMapped = transMap.size();

		// Filter the bind-pose & animations
		bindPose = bindPose.filter(globalKeys, transMap);
		for(int i=0; i<getNumMotions(); ++i){
			JointMotion jointMotion = motions.get(i); 
			jointMotion = jointMotion.filter(globalKeys, transMap);
			motions.set(i, jointMotion);
		}

		// Filter the bindpose inverse matrices
		Mat4x4[] oldInverses = bindPoseInverseMatrices;
		Mat4x4[] filteredInverses = (oldInverses == null) ? null : new Mat4x4[numMapped];

		for(int i=0; oldInverses != null && i<numJoints; ++i){
			Integer idx = transMap.get(i);
			if(idx != null){
				Mat4x4 oldMat = oldInverses[i];
				filteredInverses[idx] = oldMat;
			}
		}
		this.bindPoseInverseMatrices = filteredInverses;

		// Re-compute the bindpose matrices
		makeBindPoseMatrices();

		// Vertex weights are remapped with the same map, so they point at the compacted joint
		// indices.
		applySort(model, transMap);
	}

	/**
	 * Returns the joint's index in the bind pose.
	 */
	public final int jointNameToID (String name)	{
		Joint joint = bindPose.getJoint(name);
		return bindPose.indexOf(joint);
	}
	
	/**
	 * Builds a motion for retargeter.model's skeleton at every key time of the source motion,
	 * either in parallel frame tasks or in a serial loop, then registers it on that model under a
	 * clone of the source animation.
	 */
	public final Motion retarget(Model model, Motion motion,
								 JointMotion referenceBindPose,
								 HashMap<String, String> jointGroupCorrespondences,
								 HashSet<String> excludedGroups,
								 boolean onlyAffectedJoints, boolean fixCrotch){
		BindPoseRetargeter retargeter = new BindPoseRetargeter(model, motion, referenceBindPose, jointGroupCorrespondences, excludedGroups, onlyAffectedJoints, fixCrotch);
		retargeter.prepare();

		// Collect all key times of the source motion
		TreeSet<Float> keyTimes = new TreeSet<Float>();
		retargeter.motion.jointMotion.listKeyTimes(keyTimes);
		float[] times = MathFunc.timeSetToArray(keyTimes);
		// With skipFirstKey and times [0, 0.5, 1], firstKey is 1, so keys at 0.5 and 1 land in
		// slots 0 and 1; a single time clamps back to 0.
		int firstKey = retargeter.skipFirstKey ? MathFunc.clamp(1, 0, times.length-1) : 0;

		// Give every joint one key per retained time, initialised with its first key
		int numJoints = retargeter.model.skeleton.getBindPose().joints.length;
		retargeter.result = BindPoseRetargeter.copyWithBindKeys("retargeted", retargeter.model.skeleton.getBindPose());
		for(int j=0; j<numJoints; ++j){
			Joint joint = retargeter.result.joints[j];
			// Each bind-pose joint must have at least one key. Every slot is filled before any
			// frame runs, so the frame steps can write by slot index.
			Transform firstValue = joint.keys.getValueAt(0);
			joint.keys.clear();
			for(int k=firstKey; k<times.length; ++k){
				// Each slot gets its own clone so slots do not share one Transform.
				joint.keys.insertOrdered(times[k], firstValue.clone(), k-firstKey);
			}
		}

		int numTimes = times.length;
		IWorker internalWorker = BonzaiEngine.get().getInternalWorker();
		boolean parallel = BonzaiEngine.get().isParallelizeOnMultipleThreads();
		// Runs in parallel only when an internal worker exists, is not a WorkerQueue, and
		// multithreading is enabled; waitQueueEmpty blocks until every frame has been written.
		if(internalWorker != null && !(internalWorker instanceof WorkerQueue) && parallel){
			TaskQueue queue = new TaskQueue();
			for(int k=firstKey; k<numTimes; ++k){
				queue.queue(new BindPoseRetargeter.FrameTask(retargeter, times, k, firstKey), internalWorker);
			}
			queue.waitQueueEmpty();
		}else{
			for(int k=firstKey; k<numTimes; ++k){
				retargeter.retargetFrame(k-firstKey, times[k]);
			}
		}

		if(retargeter.compressResult){
			Model resultModel = Biped.motionToModel(new Motion(new Animation(), retargeter.result));
			Optimizer optimizer = new Optimizer();
			optimizer.setAnimationCompressionLevel(-1);
			optimizer.optimize(resultModel);
		}

		Motion retargeted = new Motion(retargeter.motion.animation.clone(), retargeter.result);
		retargeter.model.addAnimation(retargeted.animation, retargeted.jointMotion);
		return retargeted;
	}
	
	/**
	 * Builds a motion with the bind pose's hierarchy. Each bind-pose joint takes its keys from the
	 * motion joint with the exact same name; a joint with no match takes the bind pose's own keys
	 * object.
	 */
	public final Motion merge(Model model, Motion animation, int flags){
		Animation outAnimation = animation.animation;
		JointMotion motion = animation.jointMotion;
		
    	int numMeshJoints = motion.joints.length;
    	int numBindPoseJoints = bindPose.joints.length;
    	
    	boolean[] jointsOverruled = new boolean[numMeshJoints];
    	JointMotion result = bindPose.duplicateHierarchy(motion.name);
    	
    	int[] jointMapping = new int[numBindPoseJoints];
    	
		for(int i=0; i<numBindPoseJoints; ++i){
			Joint baseJoint = result.joints[i];
			int correspondingJoint = -1;
			
			for(int j=0; j<motion.joints.length; ++j)
			{
				if(motion.joints[j].name.equals(baseJoint.name))
				{
					correspondingJoint = j;
					break;
				}
			}
			
			if(correspondingJoint == -1)
			{ // No corresponding joint found
				baseJoint.keys = new KeyFrameTransform(1); // Not animated by the merged skeleton
				baseJoint.keys.insert(0.0f, new Transform()); // Identity transform
			}
			else
			{
				jointsOverruled[correspondingJoint] = true;
			}
			
			jointMapping[i] = correspondingJoint; // -1 if not found
		}

		// If motion has global keys -> must apply all special operations :)
		boolean globalKeys = motion.isGlobal_parentJointRemoved(jointsOverruled);
		
		if(globalKeys){
			motion.toGlobal_addMissingParentJoint(jointsOverruled);
			
			motion = motion.clone();
			motion = motion.filter(jointsOverruled, false);

			// Convert back to absolute
			motion.relativeToAbsolute();
			
			// Re-map the joints
			for(int i=0; i<numBindPoseJoints; ++i){
				Joint baseJoint = result.joints[i];
				int correspondingJoint = jointMapping[i];
				
				// Filtering shifts the motion's indices, so each matched joint is looked up by
				// name again.
				if(correspondingJoint >= 0)
	            { // Update correspondingJoint (it's somewhere else after filtering)
					correspondingJoint = -1; // Note -1 if not found
					
					for(int j=0; j<motion.joints.length; ++j)
					{
						if(motion.joints[j].name.equals(baseJoint.name))
						{
							correspondingJoint = j;
							break;
						}
					}
	
					jointMapping[i] = correspondingJoint;
	            }

	        }
		}

		// Each joint takes its keys from the merged motion, or from the bind pose if not found
		for(int i=0; i<numBindPoseJoints; ++i){
			Joint baseJoint = result.joints[i];
			int correspondingJoint = jointMapping[i];

			KeyFrame<Transform> keyRing = null;

			if(correspondingJoint < 0){
				// No corresponding joint found
				keyRing = bindPose.joints[i].keys;
			}else{
				keyRing = motion.joints[correspondingJoint].keys;
			}
			
	        baseJoint.keys = keyRing;
		}
		
		// Returns to relative keys only when global keys were used and there is more than one
		// joint.
		if(globalKeys && numBindPoseJoints > 1){
			result.absoluteToRelative();
		}
		
		Motion motion2 = new Motion(outAnimation, result);
		model.addAnimation(motion2.animation, motion2.jointMotion);
	
		return motion2;
	}
	
	public final void renameJoint(int jointIdx, String name){
		// Starting at -1 visits the bind pose first, then each motion; jointIdx must be valid in
		// all of them.
		for(int mot=-1; mot < motions.size(); ++mot){
			JointMotion m = (mot >= 0) ? motions.get(mot) : bindPose;
			m.joints[jointIdx].name = name;
		}
	}
	
	/**
	 * Reparents every child of base to target in the bind pose and all motions; root joints, with
	 * a negative parent, are never changed.
	 */
	public final void reconnectJoints(int base, int target){
		// Bindpose and all motions are scanned
		for(int mot=-1; mot < motions.size(); ++mot){
			JointMotion m = (mot >= 0) ? motions.get(mot) : bindPose;

			for(Joint j : m.joints){
				if(j.parent < 0 || j.parent != base) // Ignore root joints
					continue;
				
				j.parent = target;
			}
		}
	}

	/**
	 * Renames the motion, then points every model animation that referenced the old name at the
	 * new one. A null old name renames the motion without updating any animation.
	 */
	public final void renameMotion(final Model model, final JointMotion motion, String name){
		String oldName = motion.name;
		motion.name = name;

		if(oldName == null)
            return;

		for(int anim=0; anim < model.getNumAnimations(); ++anim){
			Animation animation = model.getAnimation(anim);
			
			if(ParserUtils.isObjectEquals(oldName, animation.skeletonMotion)){
				animation.skeletonMotion = name;
			}
		}
	}
}

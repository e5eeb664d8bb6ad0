package daldador.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import daldador.animation.Animation;
import daldador.animation.KeyData;
import daldador.animation.KeyRange;
import daldador.animation.graph.AnimNode;
import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.math.Mat4x4;
import daldador.math.Transform;
import daldador.memory.MemoryAllocator;
import daldador.util.FastVector;
import daldador.util.Tree;

/**
 * A hierarchy of joints attached to a model. The hierarchy should be provided
 * in a sorted order where child exported after parents are ready to transform
 * them, and a root bone may not have any parent.
 */
public class JointMotion implements Cloneable {
	/** Name for a JointMotion containing initial bone positions. */
	public static final String BIND_POSE = "bind-pose";

	/** The bone motion's name. */
	protected String name;
	/** The hierarchy's joints. */
	public final Joint[] joints;

	public JointMotion(String name, Joint[] nodes) {
		this.name = name;
		this.joints = nodes;
	}

	/** Read a hierarchy of joints from a byte input stream. */
	protected static final JointMotion read(ByteInputStream in) throws IOException {
		// Version 0 stores no name. Version 1 adds one. Any other value leaves the name null and
		// reading goes on.
		int version = in.readByte();
		String name = null;
		switch (version) {
		case 0:
			break;
		case 1:
			name = Model.readString(in);
			// Swapping in the constant makes the name the same object as BIND_POSE, so reference
			// comparisons against it succeed.
			if (name.equals(BIND_POSE))
				name = BIND_POSE;
			break;
		}
		int jointCount = in.readInt();
		if (jointCount < 0)
			throw new IOException("Invalid joint count: " + jointCount);
		ArrayList<Joint> list = new ArrayList<Joint>();
		for (int i = 0; i < jointCount; i++)
			list.add(Joint.read(in));
		Joint[] joints = list.toArray(new Joint[list.size()]);
		// Only the upper bound is checked. Any negative parent counts as no parent in the loops
		// below.
		for (int i = 0; i < joints.length; i++)
			if (joints[i].getParent() >= joints.length)
				throw new IOException("Invalid parent index "
						+ joints[i].getParent() + " for joint " + i);
		return new JointMotion(name, joints);
	}

	/** Write a hierarchy of joints to a byte output stream. */
	protected final void write(ByteOutputStream out) throws IOException {
		// Always writes version 1 so the name is kept.
		out.writeByte((byte) 1);
		Model.writeString(out, name);
		int nodeCount = this.joints.length;
		out.writeInt(nodeCount);
		for (int i = 0; i < nodeCount; i++)
			joints[i].write(out);
	}

	@Override
	public JointMotion clone() {
		Joint[] out = new Joint[joints.length];
		for (int i = 0; i < out.length; i++)
			out[i] = joints[i].clone();
		return new JointMotion(name, out);
	}

	/** Retrieve only a hierarchy of joints from this hierarchy. */
	public final JointMotion duplicateHierarchy(String name) {
		// Copies names and parent links only; each copy starts with a fresh, empty one-slot key
		// track.
		Joint[] out = new Joint[joints.length];
		for (int i = 0; i < out.length; i++) {
			Joint in = joints[i];
			Joint n = new Joint(in.getName());
			n.setParent(in.getParent());
			out[i] = n;
		}
		return new JointMotion(name, out);
	}

	@Override
	public final String toString() {
		return name;
	}

	public final String getName() {
		return name;
	}

	public final int getNumJoints() {
		return joints.length;
	}

	/** Export a list of times where keyframes occur to a set. */
	public final void listKeyTimes(Set<Float> times, Animation anim) {
		for (Joint node : joints)
			node.keys.listKeyTimes(times, anim);
	}

	/** Export a list of times where keyframes occur to a set. */
	public final void listKeyTimes(Set<Float> times) {
		for (Joint node : joints)
			node.keys.listKeyTimes(times);
	}

	/** Retrieve a named node from the hierarchy. */
	public final Joint getJoint(String name) {
		for (Joint node : joints)
			if (node.getName().equals(name))
				return node;
		return null;
	}

	/** Find a node's index in this hierarchy. */
	public final int indexOf(Joint node) {
		for (int i = 0; i < joints.length; i++)
			if (joints[i] == node)
				return i;
		return -1;
	}

	/** Retrieve a list of a node's children. */
	public final FastVector<Joint> getChilds(Joint node) {
		FastVector<Joint> out = new FastVector<Joint>();
		int i = indexOf(node);
		if (i >= 0) {
			for (Joint n2 : joints) {
				if (n2.getParent() >= 0)
					if (n2.getParent() == i)
						out.add(n2);
			}
			return out;
		} else
			return out;
	}

	/** Convert the nodes to global orientation and translation. */
	public final void relativeToAbsolute() {
		Transform out2 = new Transform();
		int nodeCount = joints.length;
		TreeSet<Float> keys = new TreeSet<Float>();
		KeyRange<Transform> range = new KeyRange<Transform>();
		// Parents must precede children. When joint i is reached, its parent's keys are already
		// absolute, so one multiply gives the child's absolute value.
		for (int i = 0; i < nodeCount; i++) {
			Joint node = joints[i];
			if (node.getParent() >= 0) {
				Joint parent = joints[node.getParent()];

				keys.clear();
				// The parent's key times are inserted into the child so the child holds a key
				// wherever the parent's motion changes.
				parent.keys.listKeyTimes(keys);
				node.keys.insertTimes(keys);

				int keyCount = node.keys.size();
				for (int ii = 0; ii < keyCount; ii++) {
					KeyData<Transform> key = node.keys
							.getIndex(ii);
					parent.keys.getKeyRange(range, key.time);
					Transform out1 = range.getValue(out2);
					key.value.multiply(out1, key.value);
					node.keys.setIndex(ii, key);
				}
			}
		}
	}

	/** Convert the nodes to local orientation and translation. */
	public final void absoluteToRelative() {
		KeyRange<Transform> range = new KeyRange<Transform>();
		Transform temp = new Transform();
		Mat4x4 mat = new Mat4x4(), rel = new Mat4x4();
		Tree<Joint> tree = buildTree();
		while (true) {
			FastVector<Tree<Joint>> leafs = tree.getLeafs();
			// Stop when nothing is left, or only the null-valued root holder remains.
			if (leafs.isEmpty() || leafs.size() == 1 && leafs.get(0) == tree)
				break;

			// Peeling leaves converts children before their parents, so each child is divided by
			// its parent's still-absolute transform.
			for (int l = 0; l < leafs.size(); l++) {
				Tree<Joint> leaf = leafs.get(l);
				tree.removeNode(leaf);

				Joint node = leaf.get();
				// A null value is the tree's root holder, which has no keys.
				if (node != null && node.getParent() >= 0) {
					Joint parent = joints[node.getParent()];
					for (int i = 0; i < node.keys.size(); i++) {
						KeyData<Transform> key = node.keys
								.getIndex(i);
						key.value.getMatrix(rel);
						parent.keys.getValue(temp, key.time);
						temp.getMatrix(mat);
						mat.inverse(mat);
						// Local = inverse(parent absolute) * child absolute.
						mat.multiply(mat, rel);
						key.value.setMatrix(mat);
						node.keys.setIndex(i, key);
					}
				}
			}
		}
	}

	/** Retrieve the joint's absolute transformations. */
	public final void getAbsoluteMatrices(Mat4x4[] buffer, float time) {
		Transform temp = MemoryAllocator.allocTransform();
		int nodeCount = joints.length;
		// buffer[parent] must already hold the parent's absolute matrix, so each parent index must
		// be below i. The buffer needs at least one non-null entry per joint.
		for (int i = 0; i < nodeCount; i++) {
			Joint node = joints[i];
			node.keys.getValue(temp, time);
			Mat4x4 mat = buffer[i];
			temp.getMatrix(mat);
			if (node.getParent() >= 0)
				mat.multiply3x4(buffer[node.getParent()], mat);
		}
		// The temporary goes back to the allocator; an exception above skips this.
		MemoryAllocator.free(temp);
	}

	/** Retrieve the joint's absolute transformations. */
	public final void getAbsoluteKeys(Transform[] buffer, float time) {
		Transform temp = MemoryAllocator.allocTransform();
		int nodeCount = joints.length;
		// Same parent-before-child rule as getAbsoluteMatrices, using Transform entries instead of
		// matrices.
		for (int i = 0; i < nodeCount; i++) {
			Joint node = joints[i];
			node.keys.getValue(temp, time);
			Transform trans = buffer[i];
			trans.set(temp);
			if (node.getParent() >= 0)
				trans.multiply(buffer[node.getParent()], trans);
		}
		MemoryAllocator.free(temp);
	}

	/** Retrieve the joint's relative transformations. */
	public final void getRelativeKeys(Transform[] buffer, AnimNode key) {
		int nodeCount = joints.length;
		for (int i = 0; i < nodeCount; i++) {
			Joint node = joints[i];
			Transform trans = buffer[i];
			node.keys.getValue(trans, key);
		}
	}

	/** Retrieve the joint's relative transformations. */
	public final void getRelativeKeys(Transform[] buffer, float time) {
		int nodeCount = joints.length;
		for (int i = 0; i < nodeCount; i++) {
			Joint node = joints[i];
			Transform trans = buffer[i];
			node.keys.getValue(trans, time);
		}
	}

	/**
	 * Convert the joint's relative transformations to absolute matrices. The
	 * matrices in dest are only updated from the first node whose absolute
	 * matrix differs. If any nodes are different, the method returns true.
	 **/
	protected final boolean relativeKeysToAbsoluteMatrices(Mat4x4[] dest,
			Transform[] destRelative) {
		Mat4x4 temp = MemoryAllocator.allocMat();
		boolean ret = false;
		int nodeCount = joints.length;
		for (int i = 0; i < nodeCount; i++) {
			Joint node = joints[i];

			// Calculate the absolute transform of the node.
			destRelative[i].getMatrix(temp);
			if (node.getParent() >= 0)
				temp.multiply3x4(dest[node.getParent()], temp);

			// Update the matrix once a change has been found.
			Mat4x4 out = dest[i];
			// Once one matrix changes, every later one is rewritten. A changed parent changes all
			// descendants, and these follow it in the array.
			if (ret || !out.equals(temp)) {
				out.set(temp);
				ret = true;
			}
		}
		MemoryAllocator.free(temp);
		return ret;
	}

	/**
	 * Reorder the joints using the provided map from old to new index. The
	 * indices in the table must be consistent and all links are updated
	 * accordingly.
	 */
	protected final void applySort(HashMap<Integer, Integer> inverseIndex) {
		// Every index from 0 to length-1 must be a key. A missing key unboxes null and throws
		// NullPointerException.
		Joint[] joints = new Joint[this.joints.length];
		for (int i = 0; i < joints.length; i++) {
			Joint node = this.joints[i];
			if (node.getParent() >= 0)
				node.setParent(inverseIndex.get(node.getParent()));
			joints[inverseIndex.get(i)] = node;
		}
		for (int i = 0; i < joints.length; i++)
			this.joints[i] = joints[i];
	}

	/**
	 * Ensure that every joint's parent precedes it and that every joint has
	 * keys. This is just a double-check to ensure that the joint hierarchy is
	 * correct. To sort the joints, use sortBindPose.
	 * 
	 * @throws IllegalArgumentException
	 *             If a joint's parent does not precede it or if a joint has no
	 *             keys.
	 */
	protected final void checkJointOrdering() {
		int nodeCount = this.joints.length;
		for (int i = 0; i < nodeCount; i++) {
			Joint n = this.joints[i];
			// Roots pass, since -1 is below every index.
			if (!(n.getParent() < i))
				throw new IllegalArgumentException();

			if (n.keys.size() <= 0)
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Sort the joint's parent ordering in place. If the source list is already
	 * sorted, the contents are left undisturbed.
	 * 
	 * @return A map from the original indexing to its new index in the array, or
	 *         null if no sorting was performed. All parent indices have been
	 *         updated accordingly.
	 */
	protected final HashMap<Integer, Integer> sortBindPose() {
		int jointCount = joints.length;
		boolean needSort = false;
		for (int i = 0; i < jointCount; i++) {
			Joint n = joints[i];
			if (n.getParent() >= 0) {
				// A parent at or after its child breaks the order that the absolute conversions
				// rely on.
				if (n.getParent() >= i)
					needSort = true;
			}
		}
		if (!needSort)
			return null;

		// Index the original bind pose.
		HashMap<Joint, Integer> origIndex = new HashMap<Joint, Integer>();
		for (int i = 0; i < jointCount; i++)
			origIndex.put(joints[i], i);

		// Extract the tree structure.
		Tree<Joint> tree = buildTree();
		// The flattened order becomes the new joint order. A size mismatch means the tree did not
		// hold each joint exactly once.
		FastVector<Joint> list = tree.flatten();
		if (list.size() != jointCount)
			throw new RuntimeException();

		// Generate the inverse index ordering.
		HashMap<Integer, Integer> inverseIndex = new HashMap<Integer, Integer>();
		inverseIndex.put(-1, -1); // No parent stays no parent.
		for (int i = 0; i < list.size(); i++)
			inverseIndex.put(origIndex.get(list.get(i)), i);

		// Update the references.
		for (int i = 0; i < jointCount; i++) {
			Joint node = list.get(i);
			if (node.getParent() >= 0)
				node.setParent(inverseIndex.get(node.getParent()));
			joints[i] = node;
		}
		return inverseIndex;
	}

	/**
	 * Build a tree out of all nodes, and their relations. The tree must not be
	 * circularly connected.
	 */
	private Tree<Joint> buildTree() {
		int jointCount = joints.length;
		// A null-valued root holds every joint. A failed connect throws instead of leaving a
		// partial tree.
		Tree<Joint> tree = new Tree<Joint>(null);
		for (int i = 0; i < jointCount; i++)
			tree.add(joints[i]);
		for (int i = 0; i < jointCount; i++) {
			Joint node = joints[i];
			if (node.getParent() >= 0)
				if (!tree.connect(joints[node.getParent()], node))
					throw new IllegalStateException();
		}
		return tree;
	}

	/**
	 * Filter this joint hierarchy based on a list of flags for each indexed
	 * bone.
	 */
	protected final JointMotion filter(boolean[] flags, boolean toGlobal) {
		// oldIndex always equals i. Kept joints get consecutive new indices, e.g. flags {true,
		// false, true} give {0→0, 2→1}.
		int oldIndex = 0, newIndex = 0;
		int jointCount = joints.length;
		HashMap<Integer, Integer> indices = new HashMap<Integer, Integer>();
		for (int i = 0; i < jointCount; i++)
			if (flags[i])
				indices.put(oldIndex++, newIndex++);
			else
				oldIndex++;
		return filter(toGlobal, indices);
	}

	/**
	 * Filter this joint hierarchy based on an index list of <from, to> relations. If
	 * global is true, the keys are converted to absolute transforms first, so a
	 * joint may be dropped even if it has children in the new hierarchy.
	 */
	protected final JointMotion filter(boolean global,
			HashMap<Integer, Integer> newIndex) {
		int jointCount = this.joints.length;
		// This motion itself is converted, and the kept Joint objects are shared with the result.
		// Their keys and parent fields change in this hierarchy as well.
		JointMotion source = this;
		int newCount = newIndex.size();
		if (global)
			source.relativeToAbsolute();

		// Pack the nodes.
		Joint[] newJoints = new Joint[newCount];
		for (int i = 0; i < jointCount; i++) {
			Integer index = newIndex.get(i);
			if (index != null) {
				Joint node = source.joints[i];
				if (node.getParent() >= 0) {
					Integer upwards = newIndex.get(node.getParent());
					// With relative keys, dropping an intermediate joint would lose its transform
					// from every descendant.
					if (upwards == null && !global)
						throw new IllegalArgumentException(
								"global must be true to filter internal bones");

					int anc = node.getParent();
					// Climb to the nearest kept ancestor, or -1 if none. With 0←1←2 and only 0 and
					// 2 kept, joint 2 gets the new index of joint 0.
					while (upwards == null) {
						if (source.joints[anc].getParent() >= 0)
							upwards = newIndex.get(anc = source.joints[anc].getParent());
						else
							upwards = -1;
					}
					node.setParent(upwards);
				} else
					node.setParent(-1);
				newJoints[index] = node;
			}
		}

		JointMotion target = new JointMotion(name, newJoints);

		// Transform the nodes back to relative, if we changed the transforms.
		if (global)
			target.absoluteToRelative();

		return target;
	}

	/**
	 * Test if a flagged node's parent is not flagged. Returns true if this is a
	 * problem.
	 */
	protected final boolean isGlobal_parentJointRemoved(boolean[] flags) {
		boolean rem = false;
		// Only direct parents are checked, and the scan stops at the first hit.
		for (int i = 0; i < joints.length; i++) {
			if (joints[i].getParent() >= 0)
				if (flags[i] && !flags[joints[i].getParent()]) {
					rem = true;
					break;
				}
		}
		return rem;
	}

	/**
	 * Add all nodes in the parent hierarchy that the current node needs to
	 * maintain their position.
	 */
	protected final void toGlobal_addMissingParentJoint(boolean[] flags) {
		// flags must not be longer than joints.
		int nodeCount = flags.length;
		boolean added = true;
		// Repeat until no flag changes, since a newly flagged parent may need its own parent. In
		// the chain 0←1←2 with only 2 flagged, pass one flags 1, pass two flags 0, and pass three
		// changes nothing.
		while (added) {
			added = false;
			for (int i = 0; i < nodeCount; i++) {
				Joint node = joints[i];
				if (flags[i] && node.getParent() >= 0)
					if (!flags[node.getParent()]) {
						flags[node.getParent()] = true;
						added = true;
					}
			}
		}
	}

}

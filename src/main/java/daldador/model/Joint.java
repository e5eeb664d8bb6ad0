package daldador.model;

import java.io.IOException;

import daldador.animation.KeyFrame;
import daldador.animation.KeyFrameTransform;
import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.math.Transform;

/**
 * A node in a JointMotion.
 */
public class Joint implements Cloneable, Comparable<Joint> {
	public String name;
	/** The index of the node's parent. -1 means no parent. */
	public int parent;
	/** The node's keyframes. */
	public KeyFrame<Transform> keys;

	public Joint(String name) {
		this.name = name;
		parent = -1;
		keys = new KeyFrame<Transform>(1);
	}

	/** Read the node from a byte input stream. */
	protected static final Joint read(ByteInputStream in) throws IOException {
		// The version byte is read and ignored; write always emits 0.
		in.readByte();
		String name = Model.readString(in);
		int parent = in.readInt();
		KeyFrame<Transform> keys = KeyFrame.read(in);
		Joint n = new Joint(name);
		n.parent = parent;
		n.keys = keys;
		return n;
	}

	/** Write the node to a byte output stream. */
	protected final void write(ByteOutputStream out) throws IOException {
		out.writeByte((byte) 0);
		Model.writeString(out, name);
		out.writeInt(parent);
		KeyFrame.write(out, keys, Transform.class);
	}

	/** Compare nodes by their parent index. */
	@Override
	public final int compareTo(Joint n) {
		// Parents are -1 or joint indices, so the difference stays small and roots sort before
		// every child.
		return parent - n.parent;
	}

	@Override
	public final Joint clone() {
		Joint out = new Joint(name);
		out.parent = parent;
		// The clone gets its own key track object, so adding or removing keys on the clone leaves
		// the source's track unchanged.
		out.keys = new KeyFrameTransform(keys.size());
		out.keys.set(keys);
		return out;
	}

	@Override
	public final String toString() {
		return name;
	}

	/** Applies the transform to the keys of root nodes only. */
	protected final void transformUnsafe(Transform transform) {
		// Only roots change, because child keys are relative to their parent and move with it.
		if (parent < 0)
			KeyFrameTransform.multiply(keys, transform, false);
	}

	public final String getName() {
		return name;
	}

	public final int getParent() {
		return parent;
	}

	public final void setParent(int parent) {
		this.parent = parent;
	}

}

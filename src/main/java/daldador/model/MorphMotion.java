package daldador.model;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import daldador.animation.Animation;
import daldador.animation.KeyFrame;
import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.math.Percent;

/**
 * A collection of morph target animation keyframe tracks.
 */
public class MorphMotion {
	private String name;
	/** A named collection of key tracks for modifying morph targets. */
	public final HashMap<String, KeyFrame<Percent>> targetKeys;

	public MorphMotion(String name) {
		this.name = name;
		targetKeys = new HashMap<String, KeyFrame<Percent>>();
	}

	/**
	 * Read a collection of morph target key tracks from a byte input stream.
	 */
	protected static final MorphMotion read(ByteInputStream in)
			throws IOException {
		// The version byte is read and ignored; write always emits 0.
		in.readByte();

		MorphMotion m = new MorphMotion(Model.readString(in));
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			String target = Model.readString(in);
			KeyFrame<Percent> track = KeyFrame.read(in);
			// If a target name repeats, the later track replaces the earlier one.
			m.targetKeys.put(target, track);
		}
		return m;
	}

	/**
	 * Write the collection of morph target key tracks to a byte output stream.
	 */
	protected final void write(ByteOutputStream out) throws IOException {
		out.writeByte((byte) 0);
		Model.writeString(out, name);
		// HashMap iteration order is unspecified, so equal contents may be written in differing
		// track order. read does not depend on that order.
		out.writeInt(targetKeys.size());
		for (Map.Entry<String, KeyFrame<Percent>> iter : targetKeys
				.entrySet()) {
			String target = iter.getKey();
			KeyFrame<Percent> track = iter.getValue();
			Model.writeString(out, target);
			KeyFrame.write(out, track, Percent.class);
		}
	}

	@Override
	public final String toString() {
		return getName();
	}

	public final String getName() {
		return name;
	}

	public final void setName(String newName) {
		name = newName;
	}

	/** Get all keyframe times within the provided animation object. */
	public final void listKeyTimes(Set<Float> times, Animation anim) {
		// Times from every track go into one set, so shared times appear once.
		for (KeyFrame<Percent> percents : targetKeys
				.values())
			percents.listKeyTimes(times, anim);
	}

}

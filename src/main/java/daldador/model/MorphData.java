package daldador.model;

import java.io.IOException;
import java.util.Set;

import daldador.animation.Animation;
import daldador.animation.KeyData;
import daldador.animation.KeyFrame;
import daldador.animation.KeyRange;
import daldador.animation.graph.AnimNode;
import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.util.FastVector;
import daldador.util.IterableConvert;
import daldador.visibility.BoundingBox;
import daldador.visibility.BoundingSphere;
import daldador.visibility.IBoundingVolume;

import app.render.BoundingVolumes;

/**
 * A collection of morphing keyframes holding vertex data for each keyframe,
 * with cached bounding volumes for each frame.
 */
public class MorphData implements Cloneable {
	/** All the keyframes in the morph data collection. */
	private final KeyFrame<VertexData> frames;
	/**
	 * The cached bounding boxes for each frame of the morph data collection.
	 */
	private final FastVector<BoundingBox> boundingBoxes;
	private final FastVector<BoundingSphere> boundingSpheres;

	/**
	 * Create an empty MorphData collection, the vertex data for this collection
	 * must still be filled in.
	 */
	public MorphData() {
		this.frames = new KeyFrame<VertexData>(1);
		boundingBoxes = new FastVector<BoundingBox>(1);
		boundingSpheres = new FastVector<BoundingSphere>(1);
	}

	/**
	 * Read a collection of morph key vertex data from a byte input stream.
	 */
	protected static final MorphData read(ByteInputStream in)
			throws IOException {
		// The version byte is read and ignored; write always emits 0.
		in.readByte();

		MorphData motion = new MorphData();
		int frameCount = in.readInt();
		for (int i = 0; i < frameCount; i++) {
			float time = in.readFloat();
			VertexData vertexData = VertexData.read(in);
			// The loop index is the insertion position, so frames are expected in time order on
			// disk.
			motion.frames.insertOrdered(time, vertexData, i);
		}
		// A count of zero leaves the cache empty. Volumes are then built on demand by
		// getMorphBoundingVolume.
		int boxCount = in.readInt();
		if (boxCount > 0) {
			for (int i = 0; i < boxCount; i++)
				motion.boundingBoxes.add(Model.readBox(in));
		}
		boxCount = in.readInt();
		if (boxCount > 0) {
			for (int i = 0; i < boxCount; i++)
				motion.boundingSpheres.add(Model.readSphere(in));
		}
		return motion;
	}

	/**
	 * Write the collection of morph data keyframes to a byte output stream.
	 */
	protected final void write(ByteOutputStream out) throws IOException {
		out.writeByte((byte) 0);
		int frameCount = frames.size();
		out.writeInt(frameCount);
		for (int i = 0; i < frameCount; i++) {
			KeyData<VertexData> frame = frames.getIndex(i);
			out.writeFloat(frame.time);
			frame.value.write(out);
		}
		frameCount = boundingBoxes.size();
		out.writeInt(frameCount);
		if (frameCount > 0)
			for (int i = 0; i < frameCount; i++)
				Model.writeBox(out, boundingBoxes.get(i));

		frameCount = boundingSpheres.size();
		out.writeInt(frameCount);
		if (frameCount > 0)
			for (int i = 0; i < frameCount; i++)
				Model.writeSphere(out, boundingSpheres.get(i));
	}

	/** Clone a morph data collection. The vertex data is cloned. */
	@Override
	protected final MorphData clone() {
		MorphData out = new MorphData();
		// Only the frames are copied. The bounding volume caches start empty and are rebuilt on
		// demand.
		out.frames.set(this.frames.clone());
		return out;
	}

	/**
	 * Trim the vertex data in every frame in the morphing collection.
	 * 
	 * @return A new morph data collection with all vertex data trimmed. Any
	 *         bounding volumes in the collection are copied.
	 */
	protected final MorphData trim(boolean[] vertexMask, int vertexFlags) {
		final MorphData out = new MorphData();

		int index = 0;
		for (KeyData<VertexData> keyframe : frames) {
			VertexData mdata = keyframe.value;
			mdata = mdata.trim(vertexMask, vertexFlags);
			out.frames.insertOrdered(keyframe.time, mdata, index++);
		}
		// Cached volumes are copied unchanged, not recomputed from the trimmed vertices.
		out.boundingBoxes.addAll(boundingBoxes);
		out.boundingSpheres.addAll(boundingSpheres);
		return out;
	}

	/**
	 * Transform the morph data into another orientation.
	 * 
	 * @return True if the positional vertex values were modified, false
	 *         otherwise.
	 */
	public final boolean multiply(Mat4x4 mat) {
		boolean b = false;
		for (VertexData vData : getFrameVertexDatas())
			b |= vData.multiply(mat);
		// Positions may have moved, so cached volumes are dropped and rebuilt on next request.
		boundingBoxes.clear();
		boundingSpheres.clear();
		return b;
	}

	/** List all keyframe starting times within the provided animation. */
	public final void listKeyTimes(Set<Float> list, Animation anim) {
		if (frames != null)
			frames.listKeyTimes(list, anim);
	}

	/** Retrieve the collection of morphing keyframes. */
	public final KeyFrame<VertexData> getFrames() {
		return frames;
	}

	/** Retrieve the number of keyframes in this collection. */
	public final int getNumFrames() {
		return frames.size();
	}

	/** Add a morph keyframe data one frame at a time. */
	public final void addFrame(float time, VertexData vertexData) {
		frames.insert(time, vertexData);
		// Inserting a frame can shift frame indices, so the per-index caches are dropped.
		boundingBoxes.clear();
		boundingSpheres.clear();
	}

	/** Retrieve the Nth morph keyframe's vertex data. */
	public final VertexData getFrameVertexData(int n) {
		return frames.getIndex(n).value;
	}

	/** Retrieve all keyframe vertex data. */
	public final Iterable<VertexData> getFrameVertexDatas() {
		return new IterableConvert<KeyData<VertexData>, VertexData>(frames) {
			@Override
			protected final VertexData convert(KeyData<VertexData> obj) {
				return obj.value;
			}
		};
	}

	protected final boolean getRange(KeyRange<VertexData> range, AnimNode node) {
		return frames.getKeyRange(range, node);
	}

	/**
	 * Pre-compute all bounding volumes over the entire time range of the morph
	 * animation.
	 */
	public final void precomputeBoundingVolumes(int bvFlags, GeometryData skin) {
		int frameCount = getNumFrames();
		// Each call fills the cache slot for its frame as a side effect.
		for (int i = 0; i < frameCount; i++)
			getMorphBoundingVolume(skin, bvFlags, i);
	}

	/**
	 * Retrieve a bounding volume for a given keyframe in the morphing.
	 */
	protected final IBoundingVolume getMorphBoundingVolume(GeometryData geom,
			int bvFlags, int keyTime) {
		// Flag 2 selects bounding spheres instead of boxes.
		final boolean sphere = (bvFlags & 2) == 2;

		// Retrieve the list of bounding boxes or spheres based on type.
		FastVector<?> list = (sphere ? boundingSpheres : boundingBoxes);
		IBoundingVolume vol = null;
		// A slot may exist but hold null, which means not yet computed.
		if (list != null && list.size() > keyTime)
			vol = (IBoundingVolume) list.get(keyTime);

		// Create the bounding volume from the vertex data (Object space).
		if (vol == null) {
			VertexData vData = getFrameVertexData(keyTime);
			if (sphere)
				vol = BoundingVolumes.getGeometrySphere(geom, vData, null);
			else
				vol = BoundingVolumes.getGeometryBox(geom, vData, null);

			// The list grows to cover every frame at once, so later frames don't resize it again.
			// With 5 frames and keyTime 2 on an empty cache, the size becomes 5.
			int count = MathFunc.max(keyTime + 1, getNumFrames());
			if (!sphere) {
				if (boundingBoxes.size() <= keyTime)
					boundingBoxes.setSize(count);
				boundingBoxes.set(keyTime, (BoundingBox) vol);
			} else {
				if (boundingSpheres.size() <= keyTime)
					boundingSpheres.setSize(count);
				boundingSpheres.set(keyTime, (BoundingSphere) vol);
			}
		}
		return vol;
	}

}

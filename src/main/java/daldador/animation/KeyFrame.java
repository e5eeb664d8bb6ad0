package daldador.animation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

import daldador.animation.graph.AnimNode;
import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.math.MathFunc;
import daldador.math.Percent;
import daldador.math.Transform;
import daldador.util.IData;

/**
 * Keyframe track of (time, value) keys sorted by time. The base class stores the value instances
 * in an Object array; subclasses keep other storage by overriding the keys_* hooks.
 */
public class KeyFrame<T extends IData<T>> implements Cloneable, Iterable<KeyData<T>>
{
	/** Decides whether two neighbouring key values are close enough for one of them to go. */
	public static interface ICompressorRule<T extends IData<T>>
	{
		boolean isCompress(T a, T b);
	}
	
	// Value type tags of the binary format.
	private static final int TYPE_TRANSFORM = 1;
	private static final int TYPE_PERCENT = 2;
	
	/**
	 * Reads a track written by write: the value type byte, the key count, then per key its time
	 * and value. Transform tracks come back as KeyFrameTransform, Percent tracks as
	 * KeyFramePercent.
	 */
	@SuppressWarnings("unchecked")
	public static final <T extends IData<T>> KeyFrame<T> read(ByteInputStream in) throws IOException
	{
		int type = in.readByte();
		int n = in.readInt();
		if(n < 0) throw new IOException("Invalid key count: " + n);
		switch(type)
		{
			case TYPE_TRANSFORM:
			{
				KeyFrameTransform frame = new KeyFrameTransform(n);
				for(int i=0; i<n; ++i)
				{
					float time = in.readFloat();
					frame.keys_add(time, Transform.read(in));
				}
				return (KeyFrame<T>) frame;
			}
			case TYPE_PERCENT:
			{
				float[] times = new float[n];
				float[] values = new float[n];
				for(int i=0; i<n; ++i)
				{
					times[i] = in.readFloat();
					values[i] = in.readFloat();
				}
				return (KeyFrame<T>) new KeyFramePercent(n, times, values);
			}
			default:
				throw new IOException("Unknown key type: " + type);
		}
	}
	
	public static final <T extends IData<T>> void write(ByteOutputStream out, KeyFrame<T> frame, Class<T> type) throws IOException
	{
		boolean transform = (type == Transform.class);
		if(!transform && type != Percent.class) throw new IllegalArgumentException("Unsupported key type: " + type);
		out.writeByte((byte) (transform ? TYPE_TRANSFORM : TYPE_PERCENT));
		int n = frame.size();
		out.writeInt(n);
		for(int i=0; i<n; ++i)
		{
			out.writeFloat(frame.getTimeAt(i));
			T value = frame.getValueAt(i);
			if(transform) ((Transform) value).write(out);
			else out.writeFloat(((Percent) value).get());
		}
	}
	
	
	
	//////////////
	
	protected float[] times;
	protected Object values;
	protected int size;
	
	public KeyFrame()
	{
		this(1);
	}
	
	public KeyFrame(int capacity)
	{
		keys_init(capacity);
	}
	
	protected KeyFrame(int size, float[] times, Object values)
	{
		this.size = size;
		this.times = times;
		this.values = values;
	}
	
	
	public final int size()
	{
		return size;
	}
	
	public final T getValueAt(int index)
	{
		return keys_get_value(index);
	}
	
	public final void setValueAt(int index, T value)
	{
		keys_set(index, keys_get_time(index), value);
	}
	
	public final float getTimeAt(int index)
	{
		return keys_get_time(index);
	}
	
	public final KeyData<T> getIndex(int index)
	{
		return keys_get(index);
	}
	
	public final void setIndex(int index, KeyData<T> key)
	{
		keys_set(index, key.time, key.value);
	}
	
	/** Inserts the key at its place in time; a key already at that time gets the new value. */
	public final void insert(float time, T value)
	{
		int index = searchBefore(time);
		if(index >= 0 && keys_get_time(index) == time) keys_set(index, time, value);
		else if(index == size-1) keys_add(time, value);
		else keys_insertElementAt(time, value, index+1);
	}
	
	public final void insert(KeyData<T> key)
	{
		insert(key.time, key.value);
	}
	
	/** Inserts the key at the given slot; the caller keeps the times in order. */
	public final void insertOrdered(float time, T value, int slot)
	{
		keys_insertElementAt(time, value, slot);
	}
	
	/** Adds a key, interpolated from the current keys, at each time that has none. */
	public final void insertTimes(TreeSet<Float> newTimes)
	{
		if(size == 0) return;
		KeyFrame<T> source = clone();
		for(Float time : newTimes)
		{
			int index = searchBefore(time);
			if(index >= 0 && keys_get_time(index) == time) continue;
			T value = source.keys_get_value(0).clone();
			source.getValue(value, time);
			keys_insertElementAt(time, value, index+1);
		}
	}
	
	public final KeyData<T> removeIndex(int index)
	{
		return keys_remove(index);
	}
	
	public final void clear()
	{
		keys_clear();
	}
	
	public final void set(KeyFrame<T> frame)
	{
		if(frame != this) keys_set(frame);
	}
	
	@Override
	public final KeyFrame<T> clone()
	{
		return keys_clone();
	}
	
	public final void trimToSize()
	{
		keys_trimToSize();
	}
	
	/** Keys from the last one at or before start to the first one at or after end. */
	public final KeyFrame<T> subRange(float start, float end)
	{
		if(size == 0) return keys_subRange(0, -1);
		return keys_subRange(getKeyIndexBefore(start), getKeyIndexAfter(end));
	}
	
	/** Keys from index from to index to, both included. */
	public final KeyFrame<T> subRange(int from, int to)
	{
		return keys_subRange(from, to);
	}
	
	public final void offsetTime(float offset)
	{
		for(int i=0; i<size; ++i) times[i] += offset;
	}
	
	public final float getStartTime()
	{
		return (size == 0) ? 0f : keys_get_time(0);
	}
	
	public final float getEndTime()
	{
		return (size == 0) ? 0f : keys_get_time(size-1);
	}
	
	/** Last key at or before t, else the first key. */
	public final int getKeyIndexBefore(float t)
	{
		return binarySearch(t);
	}
	
	/** First key at or after t, else the last key. */
	public final int getKeyIndexAfter(float t)
	{
		int index = searchBefore(t);
		if(index >= 0 && keys_get_time(index) == t) return index;
		return MathFunc.min(index+1, size-1);
	}
	
	/** Sets range to the keys around t; returns true if the range changed. */
	public final boolean getKeyRange(KeyRange<T> range, float t)
	{
		return getKeyRange(range, t, null);
	}
	
	/** Same at the node's current time, looping as its animation says. */
	public final boolean getKeyRange(KeyRange<T> range, AnimNode node)
	{
		if(node == null) return getKeyRange(range, 0f, null);
		return getKeyRange(range, (float) node.getCurrentTime(), node.getAnimation());
	}
	
	private final boolean getKeyRange(KeyRange<T> range, float t, Animation animation)
	{
		if(size == 0) return range.set(-1, null, -1, null, 0f);
		int previousID = binarySearch(t);
		int nextID = nextSearch(previousID, t, animation);
		float local_t = getT(previousID, nextID, t, animation);
		T previous = keys_get_value(previousID);
		T next = (nextID == previousID) ? previous : keys_get_value(nextID);
		return range.set(previousID, previous, nextID, next, local_t);
	}
	
	/** Writes the value at time t into dest; an empty track leaves dest as it is. */
	public final void getValue(T dest, float t)
	{
		if(size > 0) getValue(dest, t, null);
	}
	
	public final void getValue(T dest, AnimNode node)
	{
		if(size == 0) return;
		if(node == null) getValue(dest, 0f, null);
		else getValue(dest, (float) node.getCurrentTime(), node.getAnimation());
	}
	
	public final void listKeyTimes(Set<Float> keyTimes)
	{
		for(int i=0; i<size; ++i) keyTimes.add(keys_get_time(i));
	}
	
	/** Key times within the animation's start to end; all of them without an animation. */
	public final void listKeyTimes(Set<Float> keyTimes, Animation animation)
	{
		if(animation == null)
		{
			listKeyTimes(keyTimes);
			return;
		}
		for(int i=0; i<size; ++i)
		{
			float time = keys_get_time(i);
			if(time >= animation.start && time <= animation.end) keyTimes.add(time);
		}
	}
	
	/**
	 * Removes each inner key that the rule finds close to both the last key kept and the next
	 * key. The first and last keys always stay. Returns the number of keys removed.
	 */
	public int compress(ICompressorRule<T> rule)
	{
		if(size < 3) return 0;
		boolean[] remove = new boolean[size];
		int count = 0;
		T kept = keys_get_value(0);
		T current = keys_get_value(1);
		for(int i=1; i<size-1; ++i)
		{
			T next = keys_get_value(i+1);
			if(rule.isCompress(kept, current) && rule.isCompress(current, next))
			{
				remove[i] = true;
				++count;
			}
			else kept = current;
			current = next;
		}
		if(count > 0) keys_removeBulk(remove, count);
		return count;
	}
	
	@Override
	public final Iterator<KeyData<T>> iterator()
	{
		return new Iterator<KeyData<T>>()
		{
			private int index = 0;
			
			@Override
			public boolean hasNext()
			{
				return index < size;
			}
			
			@Override
			public KeyData<T> next()
			{
				if(index >= size) throw new NoSuchElementException();
				return getIndex(index++);
			}
		};
	}
	
	
	
	//////////////
	
	/** Last key at or before t, -1 when t is before the first key. */
	private final int searchBefore(float t)
	{
		int low = 0, high = size-1;
		while(low <= high)
		{
			int mid = (low + high) >>> 1;
			if(keys_get_time(mid) <= t) low = mid+1;
			else high = mid-1;
		}
		return high;
	}
	
	/** Key at or before t, clamped to the first key (-1 only for an empty track). */
	protected final int binarySearch(float t)
	{
		return MathFunc.max(searchBefore(t), MathFunc.min(0, size-1));
	}
	
	/**
	 * The key after previousID, or previousID itself when t is on or before it. Past the last key
	 * of a looping animation the next key is its loop key, reached at end + loopDuration.
	 */
	protected final int nextSearch(int previousID, float t, Animation animation)
	{
		if(t <= keys_get_time(previousID)) return previousID;
		int nextID = MathFunc.min(previousID+1, size-1);
		if(animation != null && animation.isLoop() && (nextID == previousID || keys_get_time(nextID) > animation.end))
			nextID = binarySearch(animation.getLoopTime());
		return nextID;
	}
	
	/** Blend factor between the two keys at time t, from 0 to 1. */
	protected final float getT(int previousID, int nextID, float t, Animation animation)
	{
		if(previousID == nextID) return 0f;
		float start = keys_get_time(previousID);
		// A next key before the previous one is the loop key of a looping animation.
		float end = (nextID < previousID) ? animation.end + animation.loopDuration : keys_get_time(nextID);
		if(end <= start) return 0f;
		return MathFunc.clamp((t - start) / (end - start), 0f, 1f);
	}
	
	/** True when removing this many keys is worth rebuilding the storage in one pass. */
	protected final boolean optiRemoveBulk(int nbKeyToRemove)
	{
		return nbKeyToRemove > 1;
	}
	
	protected void getValue(T dest, float t, Animation animation)
	{
		KeyRange<T> range = new KeyRange<T>();
		getKeyRange(range, t, animation);
		range.getValue(dest);
	}
	
	
	
	////////////// Storage hooks: times plus an Object[] of value instances.
	
	@SuppressWarnings("unchecked")
	private final T value(int index)
	{
		return (T) ((Object[]) values)[index];
	}
	
	protected void keys_init(int size)
	{
		this.times = new float[size];
		this.values = new Object[size];
		this.size = 0;
	}
	
	protected KeyFrame<T> keys_clone()
	{
		float[] timesClone = Arrays.copyOf(times, size);
		Object[] valuesClone = new Object[size];
		for(int i=0; i<size; ++i) valuesClone[i] = value(i).clone();
		return new KeyFrame<T>(size, timesClone, valuesClone);
	}
	
	protected void keys_set(KeyFrame<T> frame)
	{
		int n = frame.size;
		keys_init(n);
		for(int i=0; i<n; ++i) keys_add(frame.keys_get_time(i), frame.keys_get_value(i).clone());
	}
	
	protected void keys_clear()
	{
		Arrays.fill(times, 0);
		Arrays.fill((Object[]) values, null);
		this.size = 0;
	}
	
	protected boolean keys_add(float time, T value)
	{
		keys_ensureCapacity(size+1);
		times[size] = time;
		((Object[]) values)[size] = value;
		++size;
		return true;
	}
	
	protected KeyData<T> keys_get(int index)
	{
		if(index >= size) throw new ArrayIndexOutOfBoundsException(index);
		return new KeyData<T>(times[index], value(index));
	}
	
	protected float keys_get_time(int index)
	{
		if(index >= size) throw new ArrayIndexOutOfBoundsException(index);
		return times[index];
	}
	
	protected T keys_get_value(int index)
	{
		if(index >= size) throw new ArrayIndexOutOfBoundsException(index);
		return value(index);
	}
	
	protected boolean keys_set(int index, float time, T value)
	{
		if(index >= size) throw new ArrayIndexOutOfBoundsException(index);
		times[index] = time;
		((Object[]) values)[index] = value;
		return true;
	}
	
	protected KeyData<T> keys_remove(int index)
	{
		KeyData<T> key = keys_get(index);
		int numMoved = size - index - 1;
		if(numMoved > 0)
		{
			System.arraycopy(times, index+1, times, index, numMoved);
			System.arraycopy(values, index+1, values, index, numMoved);
		}
		--size;
		times[size] = 0;
		((Object[]) values)[size] = null;
		return key;
	}
	
	protected void keys_removeBulk(boolean[] keyIDToRemove, int nbKeyToRemove)
	{
		Object[] array = (Object[]) values;
		int ind = 0;
		for(int i=0; i<size; ++i)
		{
			if(keyIDToRemove[i]) continue;
			times[ind] = times[i];
			array[ind] = array[i];
			++ind;
		}
		Arrays.fill(times, ind, size, 0f);
		Arrays.fill(array, ind, size, null);
		size = ind;
	}
	
	protected void keys_insertElementAt(float time, T value, int index)
	{
		if(index < 0 || index > size) throw new ArrayIndexOutOfBoundsException(index);
		keys_ensureCapacity(size+1);
		if(index != size)
		{
			System.arraycopy(times, index, times, index+1, size-index);
			System.arraycopy(values, index, values, index+1, size-index);
		}
		times[index] = time;
		((Object[]) values)[index] = value;
		++size;
	}
	
	protected void keys_trimToSize()
	{
		if(size < times.length)
		{
			times = Arrays.copyOf(times, size);
			values = Arrays.copyOf((Object[]) values, size);
		}
	}
	
	protected void keys_ensureCapacity(int wantedCapacity)
	{
		int oldCapacity = times.length;
		if(wantedCapacity <= oldCapacity) return;
		int newCapacity = MathFunc.max(2*oldCapacity, wantedCapacity);
		times = Arrays.copyOf(times, newCapacity);
		values = Arrays.copyOf((Object[]) values, newCapacity);
	}
	
	/** Copies of the keys from index from to index to, both included. */
	protected KeyFrame<T> keys_subRange(int from, int to)
	{
		KeyFrame<T> keys = new KeyFrame<T>(MathFunc.max(to-from+1, 0));
		for(int i=from; i<=to; ++i) keys.keys_add(keys_get_time(i), keys_get_value(i).clone());
		return keys;
	}
}

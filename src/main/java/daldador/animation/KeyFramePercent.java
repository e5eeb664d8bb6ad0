/*
 * Stores a Percent track as two parallel float arrays, times and values, with no Percent instance
 * kept per key. Each hook that takes a Percent copies its float with get(), and each that returns
 * one builds a new Percent, so changing a returned value leaves the track as it was. The inherited
 * binarySearch, nextSearch and getT choose the keys and the blend factor, and getValue blends the
 * two floats directly.
 */
package daldador.animation;

import java.util.Arrays;

import daldador.math.MathFunc;
import daldador.math.Percent;

/**
 * Keyframe track of Percent values stored as plain floats in a time array and a parallel value
 * array; size counts the keys in use, and the capacity can be larger.
 */
public final class KeyFramePercent extends KeyFrame<Percent>
{
	public KeyFramePercent()
	{
		super(1);
	}
	
	/**
	 * Adopts the arrays as given, without copying; only their first size entries count as keys.
	 */
	protected KeyFramePercent(int size, float[] times, float[] values)
	{
		super(size, times, values);
	}
	
	
	/**
	 * Needs at least one key, since binarySearch gives -1 on an empty track; the public getValue
	 * overloads return before reaching here in that case. For keys at 0 and 2 and t = 0.5,
	 * previousID is 0, nextID is 1 and local_t is 0.25.
	 */
	@Override
	protected final void getValue(Percent dest, float t, Animation animation)
	{
		int previousID = binarySearch(t);
		int nextID = nextSearch(previousID, t, animation);
		float local_t = getT(previousID, nextID, t, animation);
		float[] array = (float[]) values;
		dest.set(MathFunc.interpolate(array[previousID], array[nextID], local_t));
	}
	
	@Override
	protected final void keys_init(int size)
	{
		this.times = new float[size];
		this.values = new float[size];
		this.size = 0;
	}
	
	@Override
	protected final KeyFrame<Percent> keys_clone()
	{
		return new KeyFramePercent(size, Arrays.copyOf(times, size), Arrays.copyOf((float[]) values, size));
	}
	
	@Override
	protected final void keys_set(KeyFrame<Percent> frame)
	{
		// Another KeyFrame class holds its values in an Object array, so its keys are added again
		// one by one; a KeyFramePercent source is copied as its two arrays, cut to its size.
		if(getClass() != frame.getClass())
		{
			keys_init(frame.size);
			for(int i=0; i<frame.size; ++i) keys_add(frame.keys_get_time(i), frame.keys_get_value(i));
			return;
		}
		this.times = Arrays.copyOf(frame.times, frame.size);
		this.values = Arrays.copyOf((float[]) frame.values, frame.size);
		this.size = frame.size;
	}
	
	@Override
	protected final void keys_clear()
	{
		Arrays.fill(times, 0);
		Arrays.fill((float[]) values, 0);
		this.size = 0;
	}
	
	@Override
	protected final boolean keys_add(float time, Percent value)
	{
		keys_ensureCapacity(size+1);
		times[size] = time;
		((float[]) values)[size] = value.get();
		++size;
		return true;
	}
	
	@Override
	protected final KeyData<Percent> keys_get(int index)
	{
		if(index >= size) throw new ArrayIndexOutOfBoundsException(index);
		return new KeyData<Percent>(times[index], new Percent(((float[]) values)[index]));
	}
	
	@Override
	protected final Percent keys_get_value(int index)
	{
		if(index >= size) throw new ArrayIndexOutOfBoundsException(index);
		return new Percent(((float[]) values)[index]);
	}
	
	@Override
	protected final boolean keys_set(int index, float time, Percent value)
	{
		if(index >= size) throw new ArrayIndexOutOfBoundsException(index);
		times[index] = time;
		((float[]) values)[index] = value.get();
		return true;
	}
	
	@Override
	protected final KeyData<Percent> keys_remove(int index)
	{
		KeyData<Percent> key = keys_get(index);
		int numMoved = size - index - 1;
		if(numMoved > 0)
		{
			System.arraycopy(times, index+1, times, index, numMoved);
			System.arraycopy(values, index+1, values, index, numMoved);
		}
		--size;
		times[size] = 0;
		((float[]) values)[size] = 0;
		return key;
	}
	
	@Override
	protected final void keys_removeBulk(boolean[] keyIDToRemove, int nbKeyToRemove)
	{
		// Moves the kept keys forward in one pass, then zeroes the freed tail: with flags false,
		// true, false on three keys, the key at index 2 moves to index 1 and size becomes 2.
		float[] array = (float[]) values;
		int ind = 0;
		for(int i=0; i<size; ++i)
		{
			if(keyIDToRemove[i]) continue;
			times[ind] = times[i];
			array[ind] = array[i];
			++ind;
		}
		Arrays.fill(times, ind, size, 0f);
		Arrays.fill(array, ind, size, 0f);
		size = ind;
	}
	
	@Override
	protected final void keys_insertElementAt(float time, Percent value, int index)
	{
		if(index < 0 || index > size) throw new ArrayIndexOutOfBoundsException(index);
		keys_ensureCapacity(size+1);
		if(index != size)
		{
			System.arraycopy(times, index, times, index+1, size-index);
			System.arraycopy(values, index, values, index+1, size-index);
		}
		times[index] = time;
		((float[]) values)[index] = value.get();
		++size;
	}
	
	@Override
	protected final void keys_trimToSize()
	{
		if(size < times.length)
		{
			times = Arrays.copyOf(times, size);
			values = Arrays.copyOf((float[]) values, size);
		}
	}
	
	@Override
	protected final void keys_ensureCapacity(int wantedCapacity)
	{
		// Doubles the capacity, or takes the wanted one if it is larger: a capacity of 4 wanting 5
		// gives 8, and a capacity of 0 wanting 1 gives 1.
		int oldCapacity = times.length;
		if(wantedCapacity <= oldCapacity) return;
		int newCapacity = MathFunc.max(2*oldCapacity, wantedCapacity);
		times = Arrays.copyOf(times, newCapacity);
		values = Arrays.copyOf((float[]) values, newCapacity);
	}
	
	@Override
	protected final KeyFramePercent keys_subRange(int from, int to)
	{
		// The count is clamped at zero, so the empty-track call with from 0 and to -1 returns an
		// empty track.
		int n = MathFunc.max(to-from+1, 0);
		return new KeyFramePercent(n, Arrays.copyOfRange(times, from, from+n), Arrays.copyOfRange((float[]) values, from, from+n));
	}
}

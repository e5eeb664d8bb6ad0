/*
 * Holds an animation track of Transform keys in two parallel buffers, a float time array and a
 * TransformArray, where `size` counts the live keys and the array length is the capacity. The
 * keys_* overrides are the storage operations used by KeyFrame. They shift both buffers together
 * on insert and remove, and grow capacity to at least double. getValue finds the keys around a
 * time and interpolates between them using pooled Transforms. The static multiply helpers compose
 * tracks: two tracks sampled at the union of their key times, or every key with one fixed
 * Transform or matrix.
 */
package daldador.animation;

import java.util.Arrays;
import java.util.TreeSet;

import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.math.Transform;
import daldador.math.TransformArray;
import daldador.memory.MemoryAllocator;

public final class KeyFrameTransform extends KeyFrame<Transform>
{
	public static final void multiply(KeyFrame<Transform> result, KeyFrame<Transform> frame1, KeyFrame<Transform> frame2)
	{
		// The TreeSet merges both tracks' key times, sorted and without duplicates, so the result
		// gets one key per distinct time; keys at {0,1} and {1,2} give t = {0,1,2}.
		TreeSet<Float> times = new TreeSet<Float>();
		frame1.listKeyTimes(times);
		frame2.listKeyTimes(times);
		float[] t = MathFunc.timeSetToArray(times);
		times.clear();
		
		Transform val1 = new Transform();
		Transform val2 = new Transform();
		KeyRange<Transform> range = new KeyRange<Transform>();
		// If result is also an input, writing into it would change values still being sampled, so
		// the keys are built in a temporary frame and copied back with set at the end.
		boolean sameRef = (result == frame1 || result == frame2);
		KeyFrame<Transform> destResult = (sameRef) ? new KeyFrame<Transform>(t.length) : result;
		if(!sameRef) result.keys_init(t.length);

		for(int i=0; i<t.length; ++i)
		{
			// Each input is sampled at the same time through a KeyRange, then the product
			// val1*val2 is inserted with i as its position, which matches time order because t is
			// ascending.
			frame1.getKeyRange(range, t[i]);
			range.getValue(val1);
			frame2.getKeyRange(range, t[i]);
			range.getValue(val2);
			Transform val = new Transform();
			val.multiply(val1, val2);
			destResult.insertOrdered(t[i], val, i);
		}
		if(sameRef) result.set(destResult);
	}
	
	public static final void multiply(KeyFrame<Transform> result, Transform transform, boolean postMultiply)
	{
		Transform transf;
		// postMultiply chooses transf*transform over transform*transf; each multiplied value is
		// written back with setValueAt.
		for(int i=0; i<result.size(); ++i)
		{
			transf = result.getValueAt(i);
			if(postMultiply) transf.multiply(transf, transform);
			else transf.multiply(transform, transf);
			result.setValueAt(i, transf);
		}
	}
	
	public static final void multiply(KeyFrame<Transform> result, Mat4x4 matrix, boolean postMultiply)
	{
		// One Mat4x4 is reused for all keys; each key goes to a matrix, is multiplied, and is set
		// back from the matrix.
		Mat4x4 mat = new Mat4x4();
		Transform transf;
		for(int i=0; i<result.size(); ++i)
		{
			transf = result.getValueAt(i);
			transf.getMatrix(mat);
			if(postMultiply) mat.multiply(mat, matrix);
			else mat.multiply(matrix, mat);
			transf.setMatrix(mat);
			result.setValueAt(i, transf);
		}
	}
	
	
	
	//////////////
	
	public KeyFrameTransform()
	{
		this(1);
	}
	
	public KeyFrameTransform(int size)
	{
		super(size);
	}
	
	/**
	 * Takes the given arrays as they are; keys_clone passes freshly copied ones.
	 */
	protected KeyFrameTransform(int size, float[] times, TransformArray values)
	{
		super(size, times, values);
	}
	
	
	@Override
	protected final void getValue(Transform dest, float t, Animation animation)
	{
		// binarySearch gives the key at or before t, nextSearch the following key for this
		// animation, and getT the fraction between them; the two borrowed Transforms are returned
		// to MemoryAllocator after interpolating.
		int previousID = binarySearch(t);
		int nextID = nextSearch(previousID, t, animation);
		float local_t = getT(previousID, nextID, t, animation);
		Transform previousValue = MemoryAllocator.allocTransform();
		Transform nextValue = MemoryAllocator.allocTransform();
		loadValueAt(previousValue, previousID);
		loadValueAt(nextValue, nextID);
		dest.interpolate(previousValue, nextValue, local_t);
		MemoryAllocator.free(previousValue);
		MemoryAllocator.free(nextValue);
	}
	
	@Override
	protected final void keys_init(int size)
	{
		// Discards all keys: capacity becomes `size` but the key count is reset to 0.
		this.times = new float[size];
		this.values = new TransformArray(size);
		this.size = 0;
	}
	
	@Override
	protected final KeyFrame<Transform> keys_clone()
	{
		float[] timesClone = new float[size];
		TransformArray valuesClone = ((TransformArray)values).clone();
		System.arraycopy(times, 0, timesClone, 0, size);
		return new KeyFrameTransform(size, timesClone, valuesClone);
	}
	
	@Override
	protected final void keys_set(KeyFrame<Transform> frame)
	{
		// A frame of another class is rebuilt key by key through keys_get and keys_add; a
		// KeyFrameTransform is bulk-copied. Either way capacity equals frame.size.
		if(getClass() != frame.getClass()) //Slow method.
		{
			this.times = new float[frame.size];
			this.values = new TransformArray(frame.size);
			this.size = 0;
			for(int i=0; i<frame.size; ++i)
			{
				KeyData<Transform> keyData = frame.keys_get(i);
				keys_add(keyData.time, keyData.value);
			}
			return;
		}
		
		this.times = new float[frame.size];
		this.values = new TransformArray(frame.size);
		this.size = frame.size;
		
		System.arraycopy(frame.times, 0, this.times, 0, frame.size);
		((TransformArray)values).set((TransformArray)((KeyFrameTransform)frame).values);
	}
	
	@Override
	protected final void keys_clear()
	{
		// Keeps the current capacity; only the count and time slots are reset.
		Arrays.fill(times, 0);
		this.size = 0;
	}
	
	@Override
	protected final boolean keys_add(float time, Transform value)
	{
		// Appends at the end with no time-order check.
		keys_ensureCapacity(size+1);
		times[size] = time;
		((TransformArray)values).set(size, value);
		++size;
		return true;
	}
	
	@Override
	protected final KeyData<Transform> keys_get(int index)
	{
		if(index >= size) throw new ArrayIndexOutOfBoundsException(index);
		float time = times[index];
		// Returns a copy, so changing the returned value does not touch the stored key.
		Transform value = new Transform();
		((TransformArray)values).get(index, value);
		return new KeyData<Transform>(time, value);
	}
	
	@Override
	protected final float keys_get_time(int index)
	{
		if(index >= size) throw new ArrayIndexOutOfBoundsException(index);
		return times[index];
	}
	
	@Override
	protected final Transform keys_get_value(int index)
	{
		if(index >= size) throw new ArrayIndexOutOfBoundsException(index);
		Transform value = new Transform();
		((TransformArray)values).get(index, value);
		return value;
	}
	
	private final void loadValueAt(Transform dest, int i)
	{
		if(i >= size) throw new ArrayIndexOutOfBoundsException(i);
		((TransformArray)values).get(i, dest);
	}
	
	@Override
	protected final boolean keys_set(int index, float time, Transform value)
	{
		if(index >= size) throw new ArrayIndexOutOfBoundsException(index);
		times[index] = time;
		((TransformArray)values).set(index, value);
		return true;
	}
	
	@Override
	protected final KeyData<Transform> keys_remove(int index)
	{
		if(index >= size) throw new ArrayIndexOutOfBoundsException(index);
		float time = times[index];
		Transform value = new Transform();
		((TransformArray)values).get(index, value);
		
		// Shifts the tail left by one in both buffers; with size 5 and index 1, keys 2..4 move to
		// 1..3, then the freed last time slot is zeroed.
		int numMoved = size - index - 1;
		if(numMoved > 0)
		{
			System.arraycopy(times, index+1, times, index, numMoved);
			((TransformArray)values).set((TransformArray)values, index+1, index, numMoved);
		}
		--size;
		times[size] = 0;
		return new KeyData<Transform>(time, value);
	}
	
	@Override
	protected final void keys_removeBulk(boolean[] keyIDToRemove, int nbKeyToRemove)
	{
		// The mask must have one entry per key. In one pass, kept keys are packed to the front of
		// times and copied into a new TransformArray.
		if(optiRemoveBulk(nbKeyToRemove))	//Use optimised method for remove bulk.
		{
			if(keyIDToRemove.length != size) throw new IllegalArgumentException();
			TransformArray valuesTmp = (TransformArray) values;
			TransformArray newValues = new TransformArray(size);
			
			int ind = 0;
			int numToRemove = 0;
			Transform value = new Transform();
			for(int i=0; i<size; ++i)
			{
				if(keyIDToRemove[i]) ++numToRemove;
				else
				{
					times[ind] = times[i];
					valuesTmp.get(i, value);
					newValues.set(ind, value);
					++ind;
				}
			}
			for(int i=ind; i<size; ++i) times[i] = 0f;
			values = newValues;
			size -= numToRemove;
		}
		else
		{
			// Removing from the end backwards keeps the indices of the keys still to remove valid.
			for(int i=keyIDToRemove.length-1; i>=0; --i)
				if(keyIDToRemove[i])
					removeIndex(i);
		}
	}
	
	@Override
	protected final void keys_insertElementAt(float time, Transform value, int index)
	{
		// index == size is allowed and appends.
		if(index < 0 || index > size) throw new ArrayIndexOutOfBoundsException(index);
		keys_ensureCapacity(size+1);
		if(size != index)
		{
			// Shifts the tail right by one; with size 3 and index 1, keys 1..2 move to 2..3.
			System.arraycopy(times, index, times, index+1, size-index);
			((TransformArray)values).set((TransformArray)values, index, index+1, (size-index));
		}
		times[index] = time;
		((TransformArray)values).set(index, value);
		++size;
	}
	
	@Override
	protected final void keys_trimToSize()
	{
		int oldCapacity = times.length;
		if(size < oldCapacity)
		{
			float[] newTimes = new float[size];
			TransformArray newValues = new TransformArray(size);
			System.arraycopy(times, 0, newTimes, 0, size);
			newValues.set((TransformArray)values, 0, 0, size);
			times = newTimes;
			values = newValues;
		}
	}
	
	@Override
	protected final void keys_ensureCapacity(int wantedCapacity)
	{
		int oldCapacity = times.length;
		// New capacity is max(2*old, wanted): capacity 4 needing 5 becomes 8, needing 9 becomes 9.
		// Only the first size entries are copied.
		if(wantedCapacity < oldCapacity)
			return;
		
		final int newCapacity = MathFunc.max(2*oldCapacity, wantedCapacity);
		float[] newTimes = new float[newCapacity];
		TransformArray newValues = new TransformArray(newCapacity);
		System.arraycopy(times, 0, newTimes, 0, size);
		newValues.set((TransformArray)values, 0, 0, size);
		times = newTimes;
		values = newValues;
	}
	
	@Override
	protected final KeyFrameTransform keys_subRange(int from, int to)
	{
		// Both ends are inclusive, so from..to yields to-from+1 keys.
		KeyFrameTransform keys = new KeyFrameTransform(to-from+1);
		while(from <= to)
		{
			KeyData<Transform> k = getIndex(from++);
			keys.insert(new KeyData<Transform>(k.time, k.value));
		}
		return keys;
	}
	
	@Override
	public final int compress(ICompressorRule<Transform> rule)
	{
		// After the base compression, the value buffer compacts its own storage.
		int rez = super.compress(rule);
		((TransformArray)values).compress();
		return rez;
	}
}

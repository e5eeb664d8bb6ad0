/*
 * Hands out consecutive slices of one shared, growing direct byte buffer as typed NIO views, so
 * callers can get scratch native memory without allocating each time. Each use* call reserves the
 * bytes at the current position and moves the position past them. The wrap helpers reserve a
 * slice, copy values into it and rewind it for reading. push and pop save and restore the
 * position, which releases everything reserved after the matching push, and rewind releases it
 * all. All state is static and shared by every caller.
 */
package daldador.memory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import daldador.math.MathFunc;
import daldador.util.FastVector;

public final class BufferPool
{
	/**
	 * Starts at 1024 bytes in native order; the position marks the first free byte, and the limit
	 * is kept at capacity between calls.
	 */
	private static ByteBuffer buffer = MemoryAllocator.newByteBuffer(1024);
	/**
	 * Stack of saved positions; each push adds one and each pop removes the most recent.
	 */
	private static final FastVector<Integer> pushedPositions = new FastVector<Integer>();
	
	private BufferPool(){}
	
	/************************************************************************************/
	public static final ByteBuffer wrap(String s)
	{
		// getBytes uses the platform default charset, so the slice length is the encoded byte
		// count, not the character count.
		byte bytes[] = s.getBytes();
		ByteBuffer data = useByteBuffer(bytes.length);
		data.put(bytes);
		// Rewinding puts the returned view back at index 0, so the caller reads the copied values
		// from the start.
		data.rewind();
		return data;
	}
	
	public static final FloatBuffer wrap(float values[])
	{
		FloatBuffer data = useFloatBuffer(values.length);
		data.put(values);
		data.rewind();
		return data;
	}
	
	public static final ByteBuffer wrap(byte values[])
	{
		ByteBuffer data = useByteBuffer(values.length);
		data.put(values);
		data.rewind();
		return data;
	}
	
	public static final IntBuffer wrap(int value)
	{
		IntBuffer data = useIntBuffer(1);
		data.put(value);
		data.rewind();
		return data;
	}
	
	public static final DoubleBuffer wrapToDouble(float values[])
	{
		DoubleBuffer data = useDoubleBuffer(values.length);
		for(float d : values)
		{
			// Each float is widened to double, so the view holds values.length doubles, 8 bytes
			// each.
			data.put(d);
		}
		data.rewind();
		return data;
	}
	
	/************************************************************************************/
	public static final DoubleBuffer useDoubleBuffer(int nb)
	{
		// ensureRemaining may swap in a new buffer, but it keeps the position, so the limit
		// computed next is still correct.
		ensureRemaining(nb * MemoryAllocator.SIZEOF_DOUBLE);
		int limit = buffer.position() + nb * MemoryAllocator.SIZEOF_DOUBLE;
		// The limit is narrowed so that the view created next covers exactly nb doubles from the
		// position. For example, at position 16 with nb 3 the limit is 40, and the view holds 3
		// doubles starting at byte 16. The view takes the buffer's native byte order.
		buffer.limit(limit);
		DoubleBuffer rBuf = buffer.asDoubleBuffer();
		// Restoring the full limit lets remaining() and later reservations see the rest of the
		// buffer.
		buffer.limit(buffer.capacity());
		buffer.position(limit);
		return rBuf;
	}
	public static final FloatBuffer useFloatBuffer(int nb)
	{
		ensureRemaining(nb * MemoryAllocator.SIZEOF_FLOAT);
		int limit = buffer.position() + nb * MemoryAllocator.SIZEOF_FLOAT;
		buffer.limit(limit);
		FloatBuffer rBuf = buffer.asFloatBuffer();
		buffer.limit(buffer.capacity());
		buffer.position(limit);
		return rBuf;
	}
	public static final IntBuffer useIntBuffer(int nb)
	{
		ensureRemaining(nb * MemoryAllocator.SIZEOF_INT);
		int limit = buffer.position() + nb * MemoryAllocator.SIZEOF_INT;
		buffer.limit(limit);
		IntBuffer rBuf = buffer.asIntBuffer();
		buffer.limit(buffer.capacity());
		buffer.position(limit);
		return rBuf;
	}
	public static final ShortBuffer useShortBuffer(int nb)
	{
		ensureRemaining(nb * MemoryAllocator.SIZEOF_SHORT);
		int limit = buffer.position() + nb * MemoryAllocator.SIZEOF_SHORT;
		buffer.limit(limit);
		ShortBuffer rBuf = buffer.asShortBuffer();
		buffer.limit(buffer.capacity());
		buffer.position(limit);
		return rBuf;
	}
	public static final ByteBuffer useByteBuffer(int nb)
	{
		ensureRemaining(nb * MemoryAllocator.SIZEOF_BYTE);
		int limit = buffer.position() + nb * MemoryAllocator.SIZEOF_BYTE;
		buffer.limit(limit);
		// A slice does not keep the parent's byte order (it starts big-endian), so native order is
		// set on it explicitly.
		ByteBuffer rBuf = buffer.slice(); rBuf.order(ByteOrder.nativeOrder());
		buffer.limit(buffer.capacity());
		buffer.position(limit);
		return rBuf;
	}
	
	/************************************************************************************/
	public static final void push()
	{
		pushedPositions.add(Integer.valueOf(buffer.position()));
	}
	
	public static final void pop()
	{
		// Calling pop without a matching push throws IllegalStateException.
		if(pushedPositions.isEmpty()) throw new IllegalStateException();
		int pos = pushedPositions.remove(pushedPositions.size() - 1).intValue();
		buffer.position(pos);
	}
	
	/************************************************************************************/
	public static final void rewind()
	{
		// clear sets the position to 0 and the limit to capacity, so the whole buffer is free
		// again; saved positions on the stack are left as they are.
		buffer.clear();
		buffer.rewind();
	}
	
	/************************************************************************************/
	public static final int getMemoryUsage()
	{
		// Reports the total capacity, not the bytes currently reserved.
		return buffer.capacity();
	}
	
	/************************************************************************************/
	private static final void ensureRemaining(int nbBytes)
	{
		// On shortfall the new capacity is the position plus max(nbBytes, 64). For example, with
		// capacity 1024, position 1000 and 40 bytes wanted, 24 remain, so the new capacity is
		// 1064. Bytes before the position are not copied into the new buffer, and views handed out
		// earlier still refer to the old one.
		if(buffer.remaining() < nbBytes)
		{
			int pos = buffer.position();
			buffer = MemoryAllocator.newByteBuffer(pos + MathFunc.max(nbBytes, 64));
			buffer.position(pos);
		}
	}
}

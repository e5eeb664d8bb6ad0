/*
 * Provides two kinds of allocation. The first is NIO buffers backed by direct, native-order
 * memory, sized in elements of the requested type. The second is pooled instances of the math
 * types Vec3, Quat, Transform and Mat4x4. Each alloc method first asks its ObjectPool via obtain
 * and creates a new object only when the pool returns null. The matching free overload hands an
 * object back through recycle, so a later alloc can reuse it. The SIZEOF constants turn element
 * counts into byte counts here and in BufferPool.
 */
package daldador.memory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

import daldador.math.Mat4x4;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec3;

import app.render.ObjectPool;

public final class MemoryAllocator
{
	/**
	 * Sizes are bits divided by 8: byte 1, char 2, short 2, int 4, long 8, float 4 and double 8.
	 * Boolean is fixed at 1, since Java defines no bit size for it.
	 */
	public static final int SIZEOF_BOOLEAN = 1;
	public static final int SIZEOF_BYTE = Byte.SIZE / 8;
	public static final int SIZEOF_CHAR = Character.SIZE / 8;
	public static final int SIZEOF_SHORT = Short.SIZE / 8;
	public static final int SIZEOF_INT = Integer.SIZE / 8;
	public static final int SIZEOF_LONG = Long.SIZE / 8;
	public static final int SIZEOF_FLOAT = Float.SIZE / 8;
	public static final int SIZEOF_DOUBLE = Double.SIZE / 8;
	
	public static final ByteBuffer newByteBuffer(int nbBytes)
	{
		// allocateDirect places the buffer outside the Java heap and zero-fills it. Setting native
		// order makes multi-byte values match the platform layout.
		ByteBuffer rBuf = ByteBuffer.allocateDirect(nbBytes);
		rBuf.order(ByteOrder.nativeOrder());
		return rBuf;
	}
	
	public static final CharBuffer newCharBuffer(int nb)
	{
		// Typed views take the parent's native order and count capacity in elements. For example,
		// newIntBuffer(3) allocates 12 bytes and gives a view of 3 ints.
		return newByteBuffer(nb * SIZEOF_CHAR).asCharBuffer();
	}
	
	public static final ShortBuffer newShortBuffer(int nb)
	{
		return newByteBuffer(nb * SIZEOF_SHORT).asShortBuffer();
	}
	
	public static final IntBuffer newIntBuffer(int nb)
	{
		return newByteBuffer(nb * SIZEOF_INT).asIntBuffer();
	}
	
	public static final LongBuffer newLongBuffer(int nb)
	{
		return newByteBuffer(nb * SIZEOF_LONG).asLongBuffer();
	}
	
	public static final FloatBuffer newFloatBuffer(int nb)
	{
		return newByteBuffer(nb * SIZEOF_FLOAT).asFloatBuffer();
	}
	
	public static final DoubleBuffer newDoubleBuffer(int nb)
	{
		return newByteBuffer(nb * SIZEOF_DOUBLE).asDoubleBuffer();
	}
	
	public static final String toString(ByteBuffer buf, int offset, int length)
	{
		byte bytes[] = new byte[length];
		// Reads length bytes starting offset bytes past the current position, then puts the
		// position back, so the buffer's position is unchanged on return. If fewer than length
		// bytes are available there, get throws BufferUnderflowException. The bytes are decoded
		// with the default charset.
		int pos = buf.position();
		buf.position(pos + offset);
		buf.get(bytes, 0, length);
		buf.position(pos);
		return new String(bytes);
	}
	
	/**********************************************************/
	private static final ObjectPool<Vec3> vec3Pool = new ObjectPool<Vec3>(8);
	private static final ObjectPool<Quat> quatPool = new ObjectPool<Quat>(8);
	private static final ObjectPool<Transform> transformPool = new ObjectPool<Transform>(4);
	private static final ObjectPool<Mat4x4> mat4x4Pool = new ObjectPool<Mat4x4>(4);
	
	public static final Vec3 allocVec3(){
		// A pooled object comes back in whatever state it was in when it was recycled.
		Vec3 rVec3 = vec3Pool.obtain();
		if(rVec3 != null) return rVec3;
		return new Vec3();
	}
	public static final void free(Vec3 vec3){
		// Passes the object to the pool's recycle, so it should not be used after this call.
		vec3Pool.recycle(vec3);
	}
	
	public static final Quat allocQuat(){
		Quat rQuat = quatPool.obtain();
		if(rQuat != null) return rQuat;
		return new Quat();
	}
	public static final void free(Quat quat){
		quatPool.recycle(quat);
	}
	
	public static final Transform allocTransform(){
		Transform rTransform = transformPool.obtain();
		if(rTransform != null) return rTransform;
		return new Transform();
	}
	public static final void free(Transform transform){
		transformPool.recycle(transform);
	}
	
	public static final Mat4x4 allocMat(){
		Mat4x4 rMat4x4 = mat4x4Pool.obtain();
		if(rMat4x4 != null) return rMat4x4;
		return new Mat4x4();
	}
	public static final void free(Mat4x4 mat4x4){
		mat4x4Pool.recycle(mat4x4);
	}
}

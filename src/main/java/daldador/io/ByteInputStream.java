/*
 * Decodes bytes, chars, shorts, ints, longs, floats, doubles and strings from a Stream or a raw
 * InputStream in a fixed byte order, counting consumed bytes in position. In streaming mode the
 * source is wrapped in a BufferedInputStream, and multi-byte values are assembled by hand through
 * a small scratch array. In memory mode, which only the raw-InputStream constructor can select,
 * open() drains the source into a direct ByteBuffer and reads use its typed getters, so open()
 * must run before any read there. position and the buffer's own position are kept equal: bulk
 * reads through typed views set the buffer back from position.
 */
package daldador.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import daldador.io.log.Log;
import daldador.math.MathFunc;
import daldador.util.FastVector;

public final class ByteInputStream implements Closeable {

	/**
	 * Size of the BufferedInputStream wrapper and the minimum chunk size when draining: 131072
	 * bytes.
	 */
	public static final int BUFFER_SIZE = 1024*128;
	
	public static final int READ_IN_MEMORY_THRESHOLD = 1024*1024*4;
	
	private final Stream stream;
	private InputStream inputStream;
	
	private final ByteOrder order;
	/**
	 * Bytes consumed since the last open or close. Both reset it to 0, and seek uses it to choose
	 * between skipping forward and reopening.
	 */
	private long position;
	
	/**
	 * The configured mode. inMemory copies it each time setInputStream installs a source, and
	 * every read checks inMemory.
	 */
	private boolean readInMemory;
	private boolean inMemory;
	private ByteBuffer buffer;
	
	/**
	 * Four bytes, enough for one int or float; readLong fills it twice.
	 */
	private final byte[] scratch = new byte[Integer.SIZE/Byte.SIZE];
	
	public ByteInputStream(Stream stream) {
		this(stream, ByteOrder.nativeOrder());
	}
	
	public ByteInputStream(Stream stream, ByteOrder order) {
		this.stream = stream;
		this.order = order;
		this.position = 0;
		this.readInMemory = false;
		
		// The Stream may have no open stream yet; in that case inputStream stays null until open()
		// calls stream.open().
		setInputStream(stream.getStream());
	}
	
	public ByteInputStream(InputStream inputStream, ByteOrder order, boolean readInMemory) {
		this.stream = null;
		this.order = order;
		this.position = 0;
		this.readInMemory = readInMemory;
		
		setInputStream(inputStream);
	}
	
	/**
	 * With no current source, a Stream-backed reader closes any leftover state and opens afresh,
	 * while a raw-InputStream reader cannot reopen and throws IllegalStateException. position is
	 * zeroed on every successful path.
	 */
	public final void open() throws IOException {
		if(inputStream == null) {
			if(stream != null) {
				close();
				setInputStream(stream.open());
			} else {
				throw new IllegalStateException();
			}
		}
		
		//Read to memory
		if(inMemory) {
			// Drains while available() reports bytes, into chunks of at least BUFFER_SIZE; if
			// available() first reports 300000, the first chunk holds 300000 bytes. A chunk joins
			// the list only once full, so each listed array is copied whole and only the last one
			// up to currentLength.
			int length = 0;
			FastVector<byte[]> bytes = new FastVector<byte[]>(20);
			byte[] current = null;
			int currentLength = 0;
			int available;
			while((available = inputStream.available()) > 0) {
				if(current == null || currentLength == current.length) {
					if(current != null) {
						bytes.add(current);
					}
					current = new byte[MathFunc.max(BUFFER_SIZE, available)];
					currentLength = 0;
				}
				int bytesRead;
				if((bytesRead = inputStream.read(current, currentLength, current.length - currentLength)) > 0) {
					length += bytesRead;
					currentLength += bytesRead;
				}
			}
			// The direct buffer is sized exactly to the bytes read and set to the reader's order,
			// so getInt and the typed views decode accordingly. rewind puts it at 0 to match
			// position.
			buffer = ByteBuffer.allocateDirect(length);
			buffer.order(order);
			for(int i = 0, size = bytes.size(); i < size; i++) {
				byte[] array = bytes.get(i);
				buffer.put(array, 0, array.length);
			}
			if(currentLength > 0) {
				buffer.put(current, 0, currentLength);
			}
			buffer.rewind();
		}
		
		position = 0;
	}
	
	private final void setInputStream(InputStream inputStream) {
		// Wraps only in streaming mode and only when the source is not already buffered; a null
		// source is stored as null.
		inMemory = readInMemory;
		if(inputStream != null && !inMemory && !(inputStream instanceof BufferedInputStream)) {
			this.inputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
		} else {
			this.inputStream = inputStream;
		}
	}
	
	/**
	 * Counts a Stream whose stream is open as opened, even when this reader holds no source yet.
	 */
	public final boolean isOpened() {
		if(inputStream == null && (stream == null || stream.getStream() == null)) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public final void close() {
		if(stream != null) {
			stream.close();
		} else if(inputStream != null) {
			try {
				inputStream.close();
			} catch(IOException e) {
				Log.printStack(e);
			}
		}
		inputStream = null;
		position = 0;
		buffer = null;
	}
	
	
	public final int readByte() throws IOException {
		if(inMemory) {
			position++;
			// Masks to 0..255. In memory, an exhausted buffer throws BufferUnderflowException
			// instead of returning -1.
			return buffer.get() & 0xFF;
		}
		
		final int result = inputStream.read();
		// At end of stream read() gives -1, and position is left unchanged.
		if(result >= 0) {
			position++;
		}
		return result;
	}
	
	/**
	 * In memory the full len is copied or BufferUnderflowException is thrown. A stream may return
	 * fewer bytes or -1, and only positive counts advance position.
	 */
	public final int readBytes(byte[] b, int off, int len) throws IOException {
		if(inMemory) {
			buffer.get(b, off, len);
			position += len;
			return len;
		}
		
		final int result = inputStream.read(b, off, len);
		if(result > 0) {
			position += result;
		}
		return result;
	}
	
	/**
	 * Loops because a stream read may return fewer bytes than asked, and -1 before len bytes
	 * arrive throws EOFException. len must not exceed 4, the scratch size.
	 */
	private void readScratch(int len) throws IOException {
		int off = 0;
		while(off < len) {
			final int n = readBytes(scratch, off, len - off);
			if(n < 0) {
				throw new EOFException();
			}
			off += n;
		}
	}
	
	public final int readChars(char[] c, int off, int len) throws IOException {
		// A char view starts at the buffer's current position with its byte order but does not
		// move it. position therefore advances by two bytes per char (3 chars move it 6), and the
		// buffer is set back from position.
		if(inMemory) {
			buffer.asCharBuffer().get(c, off, len);
			position += len << 1;
			buffer.position((int)position);
			return len;
		}
		
		boolean isLittleEndian = (order == ByteOrder.LITTLE_ENDIAN);
		int ch1, ch2;
		for (int i = 0; i < len; i++) {
			readScratch(2);
			ch1 = scratch[0] & 0xFF;
			ch2 = scratch[1] & 0xFF;
			// Bytes 0x41, 0x00 give 0x0041 in little-endian order and 0x4100 in big-endian order.
			if (isLittleEndian) {
				c[off + i] = (char)((ch2 << 8) | ch1);
			} else {
				c[off + i] = (char)((ch1 << 8) | ch2);
			}
		}
		return len;
	}
	
	public final short readShort() throws IOException {
		if(inMemory) {
			position += Short.SIZE/Byte.SIZE;
			return buffer.getShort();
		}
		
		boolean isLittleEndian = (order == ByteOrder.LITTLE_ENDIAN);
		readScratch(Short.SIZE/Byte.SIZE);
		int ch1 = scratch[0] & 0xFF;
		int ch2 = scratch[1] & 0xFF;
		// The short cast keeps the low 16 bits, so bytes 0xFF, 0xFF give -1 in either order.
		if (isLittleEndian) {
			return (short)((ch2 << 8) | ch1);
		} else {
			return (short)((ch1 << 8) | ch2);
		}
	}
	
	/** .get(shorts, offset, length) equivalent */
	public final void readShorts(short[] s, int off, int len) throws IOException {
		if(inMemory) {
			buffer.asShortBuffer().get(s, off, len);
			position += len << 1;
			buffer.position((int)position);
			return;
		}
		
		for (int i = 0; i < len; i++) {
			s[off + i] = readShort();
		}
	}
	
	public final int readInt() throws IOException {
		if(inMemory) {
			position += Integer.SIZE/Byte.SIZE;
			return buffer.getInt();
		}
		
		boolean isLittleEndian = (order == ByteOrder.LITTLE_ENDIAN);
		readScratch(Integer.SIZE/Byte.SIZE);
		int ch1 = scratch[0] & 0xFF;
		int ch2 = scratch[1] & 0xFF;
		int ch3 = scratch[2] & 0xFF;
		int ch4 = scratch[3] & 0xFF;
		// Bytes 01 02 03 04 give 0x04030201 little-endian and 0x01020304 big-endian.
		if (isLittleEndian) {
			return (ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0);
		} else {
			return (ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0);
		}
	}
	
	/** .get(ints, offset, length) equivalent */
	public final void readInts(int[] i, int off, int len) throws IOException {
		if(inMemory) {
			buffer.asIntBuffer().get(i, off, len);
			position += len << 2;
			buffer.position((int)position);
			return;
		}
		
		boolean isLittleEndian = (order == ByteOrder.LITTLE_ENDIAN);
		int ch1, ch2, ch3, ch4;
		for (int j = 0; j < len; j++) {
			readScratch(Integer.SIZE/Byte.SIZE);
			ch1 = scratch[0] & 0xFF;
			ch2 = scratch[1] & 0xFF;
			ch3 = scratch[2] & 0xFF;
			ch4 = scratch[3] & 0xFF;
			if (isLittleEndian) {
				i[off + j] = (ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0);
			} else {
				i[off + j] = (ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0);
			}
		}
	}
	
	/**
	 * Converts a caller's array with this reader's order without touching the stream or position.
	 * Bytes past the last full group of four are ignored, so 10 bytes give 2 ints.
	 */
	public final int[] toInts(final byte[] bytes) {
		final int[] result = new int[bytes.length/(Integer.SIZE/Byte.SIZE)];
		
		final boolean isLittleEndian = (order == ByteOrder.LITTLE_ENDIAN);
		int ch1, ch2, ch3, ch4;
		for (int i = 0, j = 0; j < result.length; j++) {
			ch1 = bytes[i++] & 0xFF;
			ch2 = bytes[i++] & 0xFF;
			ch3 = bytes[i++] & 0xFF;
			ch4 = bytes[i++] & 0xFF;
			if (isLittleEndian) {
				result[j] = (ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0);
			} else {
				result[j] = (ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0);
			}
		}
		
		return result;
	}
	
	public final float readFloat() throws IOException {
		if(inMemory) {
			position += Float.SIZE/Byte.SIZE;
			return buffer.getFloat();
		}
		
		return Float.intBitsToFloat(readInt());
	}
	
	public final void readFloats(float[] f, int off, int len) throws IOException {
		if(inMemory) {
			buffer.asFloatBuffer().get(f, off, len);
			position += len << 2;
			buffer.position((int)position);
			return;
		}
		
		boolean isLittleEndian = (order == ByteOrder.LITTLE_ENDIAN);
		int ch1, ch2, ch3, ch4;
		for (int i = 0; i < len; i++) {
			readScratch(Float.SIZE/Byte.SIZE);
			ch1 = scratch[0] & 0xFF;
			ch2 = scratch[1] & 0xFF;
			ch3 = scratch[2] & 0xFF;
			ch4 = scratch[3] & 0xFF;
			if (isLittleEndian) {
				f[off + i] = Float.intBitsToFloat((ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0));
			} else {
				f[off + i] = Float.intBitsToFloat((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));
			}
		}
	}
	
	public final float[] toFloats(final byte[] bytes) {
		final float[] result = new float[bytes.length/(Float.SIZE/Byte.SIZE)];
		
		final boolean isLittleEndian = (order == ByteOrder.LITTLE_ENDIAN);
		int ch1, ch2, ch3, ch4;
		for (int i = 0, j = 0; j < result.length; j++) {
			ch1 = bytes[i++] & 0xFF;
			ch2 = bytes[i++] & 0xFF;
			ch3 = bytes[i++] & 0xFF;
			ch4 = bytes[i++] & 0xFF;
			if (isLittleEndian) {
				result[j] = Float.intBitsToFloat((ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0));
			} else {
				result[j] = Float.intBitsToFloat((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));
			}
		}
		
		return result;
	}
	
	public final long readLong() throws IOException {
		if(inMemory) {
			position += Long.SIZE/Byte.SIZE;
			return buffer.getLong();
		}
		
		boolean isLittleEndian = (order == ByteOrder.LITTLE_ENDIAN);
		// Reads four bytes twice because scratch holds only four. The parts are widened to long
		// before shifting, since an int shifted by 56 would wrap to a shift of 24.
		readScratch(Long.SIZE/(2*Byte.SIZE));
		long l1 = scratch[0] & 0xFF;
		long l2 = scratch[1] & 0xFF;
		long l3 = scratch[2] & 0xFF;
		long l4 = scratch[3] & 0xFF;
		readScratch(Long.SIZE/(2*Byte.SIZE));
		long l5 = scratch[0] & 0xFF;
		long l6 = scratch[1] & 0xFF;
		long l7 = scratch[2] & 0xFF;
		long l8 = scratch[3] & 0xFF;
		
		if (isLittleEndian) {
			return ((l8 << 56) | (l7 << 48) | (l6 << 40) | (l5 << 32) | (l4 << 24) | (l3 << 16) | (l2 << 8) | (l1 << 0));
		} else {
			return ((l1 << 56) | (l2 << 48) | (l3 << 40) | (l4 << 32) | (l5 << 24) | (l6 << 16) | (l7 << 8) | (l8 << 0));
		}
	}
	
	public final void readLongs(long[] l, int off, int len) throws IOException {
		if(inMemory) {
			buffer.asLongBuffer().get(l, off, len);
			position += len << 3;
			buffer.position((int)position);
			return;
		}
		
		for (int i = 0; i < len; i++) {
			l[off + i] = readLong();
		}
	}
	
	/**
	 * Same grouping as toInts with eight bytes per value, so 20 bytes give 2 longs.
	 */
	public final long[] toLongs(final byte[] bytes) {
		final long[] result = new long[bytes.length/(Long.SIZE/Byte.SIZE)];
		
		final boolean isLittleEndian = (order == ByteOrder.LITTLE_ENDIAN);
		long l1, l2, l3, l4, l5, l6, l7, l8;
		for (int i = 0, j = 0; j < result.length; j++) {
			l1 = bytes[i++] & 0xFF;
			l2 = bytes[i++] & 0xFF;
			l3 = bytes[i++] & 0xFF;
			l4 = bytes[i++] & 0xFF;
			l5 = bytes[i++] & 0xFF;
			l6 = bytes[i++] & 0xFF;
			l7 = bytes[i++] & 0xFF;
			l8 = bytes[i++] & 0xFF;
			if (isLittleEndian) {
				result[j] = (l8 << 56) | (l7 << 48) | (l6 << 40) | (l5 << 32) | (l4 << 24) | (l3 << 16) | (l2 << 8) | (l1 << 0);
			} else {
				result[j] = (l1 << 56) | (l2 << 48) | (l3 << 40) | (l4 << 32) | (l5 << 24) | (l6 << 16) | (l7 << 8) | (l8 << 0);
			}
		}
		
		return result;
	}
	
	public final double readDouble() throws IOException {
		if(inMemory) {
			position += Double.SIZE/Byte.SIZE;
			return buffer.getDouble();
		}
		
		return Double.longBitsToDouble(readLong());
	}
	
	public final void readDoubles(double[] d, int off, int len) throws IOException {
		if(inMemory) {
			buffer.asDoubleBuffer().get(d, off, len);
			position += len << 3;
			buffer.position((int)position);
			return;
		}
		
		for (int i = 0; i < len; i++) {
			d[off + i] = readDouble();
		}
	}
	
	public final double[] toDoubles(final byte[] bytes) {
		final double[] result = new double[bytes.length/(Double.SIZE/Byte.SIZE)];
		
		final boolean isLittleEndian = (order == ByteOrder.LITTLE_ENDIAN);
		long l1, l2, l3, l4, l5, l6, l7, l8;
		for (int i = 0, j = 0; j < result.length; j++) {
			l1 = bytes[i++] & 0xFF;
			l2 = bytes[i++] & 0xFF;
			l3 = bytes[i++] & 0xFF;
			l4 = bytes[i++] & 0xFF;
			l5 = bytes[i++] & 0xFF;
			l6 = bytes[i++] & 0xFF;
			l7 = bytes[i++] & 0xFF;
			l8 = bytes[i++] & 0xFF;
			if (isLittleEndian) {
				result[j] = Double.longBitsToDouble((l8 << 56) | (l7 << 48) | (l6 << 40) | (l5 << 32) | (l4 << 24) | (l3 << 16) | (l2 << 8) | (l1 << 0));
			} else {
				result[j] = Double.longBitsToDouble((l1 << 56) | (l2 << 48) | (l3 << 40) | (l4 << 32) | (l5 << 24) | (l6 << 16) | (l7 << 8) | (l8 << 0));
			}
		}
		
		return result;
	}
	
	
	/**
	 * In memory, returns the bytes from the current position to the end and advances position.
	 * Otherwise it drains the underlying stream without updating position.
	 */
	public final byte[] readFully() throws IOException {
		if(inMemory) {
			byte[] arr = new byte[available()];
			readBytes(arr, 0, arr.length);
			return arr;
		} else {
			return readFully(inputStream);
		}
	}
	
	/**
	 * Stops when available() reports 0 rather than at end of stream, and returns an array sized
	 * exactly to the bytes read; an empty source gives a zero-length array.
	 */
	public static final byte[] readFully(final InputStream inputStream) throws IOException {
		int length = 0;
		FastVector<byte[]> bytes = new FastVector<byte[]>(20);
		byte[] current = null;
		int currentLength = 0;
		int available;
		while((available = inputStream.available()) > 0) {
			if(current == null || currentLength == current.length) {
				if(current != null) {
					bytes.add(current);
				}
				current = new byte[MathFunc.max(BUFFER_SIZE, available)];
				currentLength = 0;
			}
			int bytesRead;
			if((bytesRead = inputStream.read(current, currentLength, current.length - currentLength)) > 0) {
				length += bytesRead;
				currentLength += bytesRead;
			}
		}
		byte[] result = new byte[length];
		int off = 0;
		for(int i = 0, size = bytes.size(); i < size; i++) {
			byte[] arr = bytes.get(i);
			System.arraycopy(arr, 0, result, off, arr.length);
			off += arr.length;
		}
		if(currentLength > 0) {
			System.arraycopy(current, 0, result, off, currentLength);
		}
		
		return result;
	}
	
	/**
	 * Decodes with the platform default charset. Any short count from the single readBytes call
	 * throws EOFException.
	 */
	public final String readString(int length) throws IOException {
		byte[] buffer = new byte[length];
		final int inputLength = readBytes(buffer, 0, buffer.length);
		if(inputLength != length) {
			throw new EOFException();
		}
		return new String(buffer);
	}
	
	/**
	 * Consumes all length bytes of a fixed-size field, then cuts at the first zero byte; a leading
	 * zero gives an empty string.
	 */
	public final String readNullTerminalString(int length) throws IOException {
		byte[] arr = new byte[length];
		readBytes(arr, 0, arr.length);
		
		for(int i = 0; i < arr.length; i++) {
			if((arr[i] & 0xFF) == 0) {
				if(i == 0) {
					return "";
				} else {
					return new String(arr, 0, i);
				}
			}
		}
		return new String(arr, 0, arr.length);
	}
	
	/**
	 * Unlike readNullTerminalString, a leading zero yields null. Bytes {65, 0, 66} give a
	 * one-character string, and an array with no zero is used whole.
	 */
	public static String nullTerminalString(byte[] arr) {
		for(int i = 0; i < arr.length; i++) {
			if(arr[i] == 0) {
				if(i == 0) {
					return null;
				} else {
					return new String(arr, 0, i);
				}
			}
		}
		return new String(arr, 0, arr.length);
	}
	
	/**
	 * Streams cannot move backward, so an earlier target reopens from the start and skips pos
	 * bytes. At position 100, seek(40) reopens and skips 40, while seek(150) skips 50. Reopening
	 * requires a Stream.
	 */
	public final void seek(final long pos) throws IOException {
		if(inMemory) {
			buffer.position((int)pos);
			position = pos;
			return;
		}
		
		if(pos < position) {
			close();
			open();
			skip(pos);
		} else {
			skip(pos - position);
		}
	}
	
	public final long tell() {
		return position;
	}
	
	public final void skip(final long n) throws IOException {
		if(inMemory) {
			// In memory there is no explicit bound; moving past the buffer limit makes
			// buffer.position throw IllegalArgumentException.
			position += n;
			buffer.position((int)position);
			return;
		}
		
		long remaining = n;
		while (remaining > 0) {
			long skipped = inputStream.skip(remaining);
			// InputStream.skip may return 0 before the end, so a single read() distinguishes a
			// stall, counted as one byte, from true end, which stops the loop.
			if(skipped <= 0) {
				if(inputStream.read() < 0) {
					break;
				}
				skipped = 1;
			}
			remaining -= skipped;
		}
		// Only bytes actually passed are counted: skipping 10 with 6 left adds 6, then throws
		// EOFException.
		position += n - remaining;
		if(remaining != 0) {
			throw new EOFException();
		}
	}
	
	public final int available() throws IOException {
		if(inMemory) {
			// Reports 0 before open() builds the buffer or after close() drops it.
			if(buffer == null) return 0;
			return buffer.remaining();
		}
		
		return inputStream.available();
	}
	
	public final ByteOrder getOrder() {
		return order;
	}
	
	/**
	 * Returns the source as installed, possibly the BufferedInputStream wrapper, or null after
	 * close.
	 */
	public final InputStream getInputStream() {
		return inputStream;
	}

}

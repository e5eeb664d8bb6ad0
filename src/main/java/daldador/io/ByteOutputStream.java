/*
 * Writes primitive values and arrays to an OutputStream as raw bytes in a chosen byte order, which
 * defaults to the platform's native order. Every multi-byte writer splits its value into bytes
 * that go out one at a time through writeRawByte. The lowest byte goes first when the order is
 * LITTLE_ENDIAN, and the highest byte goes first for any other order. Floats and doubles are
 * written as their IEEE bit patterns. The constructors that take a Stream open it for output and
 * wrap it in a BufferedOutputStream, so bytes may stay buffered until the buffer fills or close is
 * called.
 */
package daldador.io;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

public final class ByteOutputStream implements Closeable {
	/**
	 * The stream every writer goes through; close closes it and getOutputStream hands it out
	 * unchanged.
	 */
	private OutputStream stream;
	private final ByteOrder byteOrder;

	public ByteOutputStream(Stream stream) throws IOException {
		this(stream, ByteOrder.nativeOrder());
	}

	/**
	 * Opens the Stream for output and buffers it; this class has no flush method of its own, so
	 * closing is what pushes out the last buffered bytes.
	 */
	public ByteOutputStream(Stream stream, ByteOrder byteOrder) throws IOException {
		this(new BufferedOutputStream(stream.openOut()), byteOrder);
	}

	public ByteOutputStream(OutputStream stream) {
		this(stream, ByteOrder.nativeOrder());
	}

	public ByteOutputStream(OutputStream stream, ByteOrder byteOrder) {
		this.stream = stream;
		this.byteOrder = byteOrder;
	}

	/**
	 * Masks to the low 8 bits, so callers may pass wider values; OutputStream.write(int) also uses
	 * only those bits.
	 */
	private final void writeRawByte(int value) throws IOException {
		stream.write(value & 255);
	}

	public final void writeByte(byte value) throws IOException {
		// The mask turns the signed byte into 0..255, e.g. (byte) -1 is written as 0xFF.
		writeRawByte(value & 255);
	}

	/**
	 * Copies the slice as is; byte order does not apply to single bytes.
	 */
	public final void writeBytes(byte[] value, int start, int count) throws IOException {
		stream.write(value, start, count);
	}

	/**
	 * Each char is written as a 16-bit code unit, e.g. 'A' (0x0041) in big endian becomes 0x00
	 * then 0x41.
	 */
	public final void writeChars(char[] value, int start, int count) throws IOException {
		for(int i = 0;i < count;i++) {
			writeShort((short) value[start + i]);
		}
	}

	public final void writeShort(short value) throws IOException {
		// ByteOrder constants are singletons, so identity comparison works; e.g. 0x1234 in little
		// endian is written as 0x34 then 0x12.
		if(byteOrder == ByteOrder.LITTLE_ENDIAN) {
			writeRawByte(value & 255);
			writeRawByte((value >> 8) & 255);
		} else {
			writeRawByte((value >> 8) & 255);
			writeRawByte(value & 255);
		}
	}

	public final void writeShorts(short[] value, int start, int count) throws IOException {
		for(int i = 0;i < count;i++) {
			writeShort(value[start + i]);
		}
	}

	public final void writeInt(int value) throws IOException {
		if(byteOrder == ByteOrder.LITTLE_ENDIAN) {
			writeRawByte(value & 255);
			writeRawByte((value >> 8) & 255);
			writeRawByte((value >> 16) & 255);
			// The unsigned shift leaves only the top 8 bits, so no mask is needed; e.g. 0x80000000
			// gives 0x80.
			writeRawByte(value >>> 24);
		} else {
			writeRawByte(value >>> 24);
			writeRawByte((value >> 16) & 255);
			writeRawByte((value >> 8) & 255);
			writeRawByte(value & 255);
		}
	}

	/**
	 * Repeats writeInt's byte split inline, so the order is checked once per array instead of once
	 * per element.
	 */
	public final void writeInts(int[] value, int start, int count) throws IOException {
		if(byteOrder == ByteOrder.LITTLE_ENDIAN) {
			for(int i = 0;i < count;i++) {
				int temp = value[start + i];
				writeRawByte(temp & 255);
				writeRawByte((temp >> 8) & 255);
				writeRawByte((temp >> 16) & 255);
				writeRawByte(temp >>> 24);
			}
		} else {
			for(int i = 0;i < count;i++) {
				int temp = value[start + i];
				writeRawByte(temp >>> 24);
				writeRawByte((temp >> 16) & 255);
				writeRawByte((temp >> 8) & 255);
				writeRawByte(temp & 255);
			}
		}
	}

	public final void writeFloat(float value) throws IOException {
		// floatToIntBits maps every NaN to one canonical bit pattern, so distinct NaN payloads are
		// not kept.
		writeInt(Float.floatToIntBits(value));
	}

	public final void writeFloats(float[] value, int start, int count) throws IOException {
		if(byteOrder == ByteOrder.LITTLE_ENDIAN) {
			for(int i = 0;i < count;i++) {
				int temp = Float.floatToIntBits(value[start + i]);
				writeRawByte(temp & 255);
				writeRawByte((temp >> 8) & 255);
				writeRawByte((temp >> 16) & 255);
				writeRawByte(temp >>> 24);
			}
		} else {
			for(int i = 0;i < count;i++) {
				int temp = Float.floatToIntBits(value[start + i]);
				writeRawByte(temp >>> 24);
				writeRawByte((temp >> 16) & 255);
				writeRawByte((temp >> 8) & 255);
				writeRawByte(temp & 255);
			}
		}
	}

	public final void writeLong(long value) throws IOException {
		if(byteOrder == ByteOrder.LITTLE_ENDIAN) {
			// After the & 255 mask the value fits in an int, so the cast loses nothing.
			writeRawByte((int) (value & 255));
			writeRawByte((int) ((value >> 8) & 255));
			writeRawByte((int) ((value >> 16) & 255));
			writeRawByte((int) ((value >> 24) & 255));
			writeRawByte((int) ((value >> 32) & 255));
			writeRawByte((int) ((value >> 40) & 255));
			writeRawByte((int) ((value >> 48) & 255));
			writeRawByte((int) ((value >> 56) & 255));
		} else {
			writeRawByte((int) ((value >> 56) & 255));
			writeRawByte((int) ((value >> 48) & 255));
			writeRawByte((int) ((value >> 40) & 255));
			writeRawByte((int) ((value >> 32) & 255));
			writeRawByte((int) ((value >> 24) & 255));
			writeRawByte((int) ((value >> 16) & 255));
			writeRawByte((int) ((value >> 8) & 255));
			writeRawByte((int) (value & 255));
		}
	}

	public final void writeLongs(long[] value, int start, int count) throws IOException {
		for(int i = 0;i < count;i++) {
			writeLong(value[start + i]);
		}
	}

	public final void writeDouble(double value) throws IOException {
		writeLong(Double.doubleToLongBits(value));
	}

	public final void writeDoubles(double[] value, int start, int count) throws IOException {
		for(int i = 0;i < count;i++) {
			writeDouble(value[start + i]);
		}
	}

	@Override
	public final void close() throws IOException {
		// Also closes a stream that the caller passed in, not only one this class opened.
		stream.close();
	}

	public final ByteOrder getOrder() {
		return byteOrder;
	}

	/**
	 * Writing to the returned stream bypasses byte ordering; with the Stream constructors it is
	 * the BufferedOutputStream wrapper.
	 */
	public final OutputStream getOutputStream() {
		return stream;
	}
}

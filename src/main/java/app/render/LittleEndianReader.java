/*
 * Reads little-endian bytes, shorts, ints, floats and zero-terminated strings from a stream,
 * grouped into chunks. Each chunk starts with a 2-byte type and a 4-byte limit read by
 * readChunkHeader. Every read method takes a Chunk, checks the bytes it needs against that chunk's
 * limit, and adds them to its consumed count before reading. A stream failure from the header read
 * is rethrown unchecked, while an overrun of a chunk's limit surfaces as IOException.
 */
package app.render;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteOrder;

import daldador.io.ByteInputStream;
import daldador.io.Stream;

public final class LittleEndianReader implements Closeable {
	/**
	 * A limit of 0 means the chunk is unbounded. The header read counts its own 6 bytes in
	 * consumed, so the limit covers the header too.
	 */
	static final class Chunk {
		int type;
		int limit = 0;
		int consumed = 0;
	}

	public LittleEndianReader(Stream stream) {
		this.input = new ByteInputStream(stream, ByteOrder.LITTLE_ENDIAN);
	}

	public final int readUnsignedByte(Chunk chunk) throws IOException {
		checkChunkSpace(chunk, 1);
		// consumed is advanced before the read, so if the stream fails it still counts bytes that
		// were not delivered.
		chunk.consumed += 1;
		return input.readByte() & 0xff;

	}

	public final int readUnsignedShort(Chunk chunk) throws IOException {
		checkChunkSpace(chunk, 2);
		chunk.consumed += 2;
		return input.readShort() & 0xffff;
	}

	public final void readUnsignedShorts(Chunk chunk, int[] dest)
			throws IOException {
		int byteCount = 2 * dest.length;
		checkChunkSpace(chunk, byteCount);
		chunk.consumed += byteCount;
		// Values are read as signed shorts and masked into ints. For example, a raw -1 becomes
		// 65535.
		short[] tmp = new short[dest.length];
		input.readShorts(tmp, 0, dest.length);
		for (int i = 0; i < dest.length; i++) {
			dest[i] = tmp[i] & 0xffff;
		}
	}

	public final int readInt(Chunk chunk) throws IOException {
		checkChunkSpace(chunk, 4);
		chunk.consumed += 4;
		return input.readInt();
	}

	public final void readInts(Chunk chunk, long[] dest) throws IOException {
		int byteCount = 4 * dest.length;
		checkChunkSpace(chunk, byteCount);
		chunk.consumed += byteCount;
		for (int i = 0; i < dest.length; i++) {
			// No mask is applied, so each int is sign-extended into the long array; 0xFFFFFFFF is
			// stored as -1.
			dest[i] = input.readInt();
		}
	}

	public final float readFloat(Chunk chunk) throws IOException {
		checkChunkSpace(chunk, 4);
		chunk.consumed += 4;
		return input.readFloat();
	}
	
	public final void readFloats(Chunk chunk, float[] dest) throws IOException {
		int byteCount = 4 * dest.length;
		checkChunkSpace(chunk, byteCount);
		chunk.consumed += byteCount;
		input.readFloats(dest, 0, dest.length);
	}

	// Reads a zero-terminated string of at most 256 bytes.
	public final String readString(Chunk chunk) throws IOException {
		// Every byte, including the terminator, is counted against the chunk. If none of the 256
		// bytes is zero, all 256 are returned as the string.
		byte[] chars = new byte[256];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (byte) readUnsignedByte(chunk);
			if (chars[i] == 0)
				return new String(chars, 0, i);
		}
		return new String(chars);
	}

	public final void skipBytes(Chunk chunk, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			readUnsignedByte(chunk);
		}
	}

	public final Chunk readChunkHeader() {
		Chunk chunk = new Chunk();
		// During these two reads the limit is still 0, so they are not bounded. After them
		// consumed is 6; a limit of 14 leaves 8 bytes for the body.
		chunk.consumed = 0;
		try {
			chunk.type = readUnsignedShort(chunk);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		try {
			chunk.limit = readInt(chunk);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return chunk;
	}

	private final static void checkChunkSpace(Chunk chunk, int additionalSpace)
			throws IOException {
		// The check fails only when a bound is set and the read would pass it. For example, with
		// limit 10 and consumed 8, a 4-byte read throws.
		if (chunk.limit > 0
				&& chunk.consumed + additionalSpace > chunk.limit) {
			throw new IOException("Chunk space exceed");
		}
	}

	public final void open() throws IOException {
		input.open();
	}

	@Override
	public final void close() {
		input.close();
	}

	private final ByteInputStream input;
}

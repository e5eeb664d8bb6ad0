package app.render;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteOrder;

import daldador.io.ByteInputStream;
import daldador.io.Stream;
import daldador.io.log.Log;

/**
 * Reads big-endian chunk data. Every read goes through a ChunkHeader: it advances position by the
 * bytes consumed and fails when that would pass size. position always counts from the start of the
 * chunk's own header.
 */
public final class ChunkReader implements Closeable {
    /**
     * Chunk size/position tracking record.
     */
    public static final class ChunkHeader {
        /** Chunk identifier */
        public String id;
        /** Total chunk size in bytes */
        int size = 0;
        /** Current position within chunk */
        int position = 0;
        ChunkHeader() {
        }
    }

    private final ByteInputStream input;

    /**
     * Creates a chunk reader for a big-endian stream.
     *
     * @param stream source stream
     */
    public ChunkReader(Stream stream) {
        this.input = new ByteInputStream(stream, ByteOrder.BIG_ENDIAN);
    }

    private int readUByte(ChunkHeader chunk) throws IOException {
        checkChunkSpace(chunk, 1);
        // Position is counted before the byte is read.
        chunk.position++;
        return input.readByte() & 0xff;
    }


    /**
     * Reads an unsigned 16-bit value.
     *
     * @param chunk chunk header
     * @return value
     * @throws IOException if a read error occurs
     */
    public final int readUShort(ChunkHeader chunk) throws IOException {
        checkChunkSpace(chunk, 2);
        chunk.position += 2;
        // Masking turns the signed short into 0 to 65535.
        return input.readShort() & 0xffff;
    }

    /**
     * Reads a 32-bit integer.
     *
     * @param chunk chunk header
     * @return value
     * @throws IOException if a read error occurs
     */
    public final int readInt(ChunkHeader chunk) throws IOException {
        checkChunkSpace(chunk, 4);
        chunk.position += 4;
        return input.readInt();
    }

    /**
     * Reads a 32-bit float.
     *
     * @param chunk chunk header
     * @return value
     * @throws IOException if a read error occurs
     */
    public final float readFloat(ChunkHeader chunk) throws IOException {
        return Float.intBitsToFloat(readInt(chunk));
    }

    /**
     * Reads a byte array.
     *
     * @param chunk chunk header
     * @param b destination buffer
     * @throws IOException if a read error occurs
     */
    public final void readBytes(ChunkHeader chunk, final byte[] b) throws IOException {
        checkChunkSpace(chunk, b.length);
        chunk.position += b.length;
        input.readBytes(b, 0, b.length);
    }

    /**
     * Reads a variable-length integer.
     *
     * @param chunk chunk header
     * @return value
     * @throws IOException if a read error occurs
     */
    public final int readVariableInt(ChunkHeader chunk) throws IOException {
        // A first short below 0xFF00 is the value itself and uses two bytes. Otherwise its low
        // byte and the next short form a 24-bit value, using four bytes: 0xFF01 followed by 0x0203
        // gives 0x010203 = 66051.
        int res = readUShort(chunk);
        if ((res & 0xff00) == 0xff00) {
            res = ((res & 0xff) << 16) | (readUShort(chunk) & 0xffff);
        }
        return res;
    }

    /**
     * Reads a null-terminated string (even-byte padded).
     *
     * @param chunk chunk header
     * @return string value
     * @throws IOException if a read error occurs
     */
    public final String readString(ChunkHeader chunk) throws IOException {
        // Strings are zero-terminated and padded to an even byte count. A terminator at even index
        // i means i + 1 bytes have been read, an odd count, so one pad byte follows. For example,
        // "ab" uses a, b, 0, 0, while "abc" uses a, b, c, 0.
        byte[] bytes = new byte[256];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) readUByte(chunk);
            if (bytes[i] == 0) {
                if (i % 2 == 0) {
                    int b = readUByte(chunk);
                    // A non-zero pad byte is rejected with a RuntimeException.
                    if (b != 0) {
                        throw new RuntimeException("The byte read should be 0.");
                    }
                }
                return new String(bytes, 0, i);
            }
        }
        return new String(bytes);
    }

    /**
     * Reads a four-character code.
     *
     * @param chunk chunk header
     * @return four-character string
     * @throws IOException if a read error occurs
     */
    public final String readFourCC(ChunkHeader chunk) throws IOException {
        byte[] b = new byte[4];
        readBytes(chunk, b);
        return new String(b);
    }

    /**
     * Skips the remaining bytes in a chunk.
     *
     * @param chunk chunk header
     * @throws IOException if a read error occurs
     */
    public final void skipRemaining(ChunkHeader chunk) throws IOException {
        // The count is taken once. Each readUByte call then moves position until it equals size.
        final int remainingBytes = chunk.size - chunk.position;
        for (int i = 0; i < remainingBytes; i++) {
            readUByte(chunk);
        }
    }

    /**
     * Advances a parent chunk's position by the bytes consumed in a sub-chunk.
     *
     * @param parent parent chunk header
     * @param sub sub-chunk header
     */
    public static void skipChunk(ChunkHeader parent, ChunkHeader sub) {
        // The sub-chunk's reads were counted only in sub, so its consumed bytes, header included,
        // are added to the parent here. Call this after the sub-chunk is fully read.
        parent.position += sub.position;
    }

    /**
     * Reads a top-level chunk header.
     *
     * @return chunk header
     * @throws IOException if a read error occurs
     */
    public final ChunkHeader readChunkHeader() throws IOException {
        // size is 0 while the header is read, so checkChunkSpace applies no limit to these reads.
        ChunkHeader chunk = new ChunkHeader();
        try {
            chunk.id = readFourCC(chunk);
        } catch (RuntimeException e) {
            Log.printStack(e);
        }
        try {
            // The stored length excludes the 4-byte id and the 4-byte length field. Adding 8 puts
            // size on the same origin as position: a length of 100 gives size 108 with position 8.
            chunk.size = readInt(chunk) + 8;
        } catch (RuntimeException e) {
            Log.printStack(e);
        }
        chunk.position = 8;
        return chunk;
    }

    /**
     * Reads a sub-chunk header.
     *
     * @return chunk header
     * @throws IOException if a read error occurs
     */
    public final ChunkHeader readSubChunkHeader() throws IOException {
        ChunkHeader chunk = new ChunkHeader();
        try {
            byte[] idBytes = new byte[4];
            readBytes(chunk, idBytes);
            chunk.id = new String(idBytes);
        } catch (RuntimeException e) {
            Log.printStack(e);
        }
        try {
            // Sub-chunks have a 16-bit length and a 6-byte header, hence the added 6.
            chunk.size = readUShort(chunk) + 6;
        } catch (RuntimeException e) {
            Log.printStack(e);
        }
        chunk.position = 6;
        return chunk;
    }

    private static void checkChunkSpace(ChunkHeader chunk, int numBytes) {
        // size == 0 means that no chunk is defined so there is no limit
        if (chunk.size > 0 && chunk.position + numBytes > chunk.size) {
            throw new RuntimeException("Chunk space exceed");
        }
    }

    /**
     * Opens the underlying stream.
     *
     * @throws IOException if the stream cannot be opened
     */
    public final void open() throws IOException {
        input.open();
    }

    @Override
    public final void close() {
        input.close();
    }

}

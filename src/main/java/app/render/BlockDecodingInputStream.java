/*
 * Decodes a byte stream in blocks whose size is the key length. Each block read from the source is
 * XORed with the key, then has its byte order and the bit order of every byte reversed. If the
 * block is full and is not the first, it is also XORed with the previous raw block. decodeBlock
 * refills the decoded buffer only once all its bytes are used, and read, skip and available all
 * serve from that buffer through readPos and decodedCount.
 */
package app.render;

import java.io.IOException;
import java.io.InputStream;

public final class BlockDecodingInputStream extends InputStream {
  private final InputStream source;
  private final byte[] key;
  /**
   * Holds the raw source bytes of the current block, before any decoding; they are copied to
   * previousBlock so the next full block can be chained with them.
   */
  private final byte[] block;
  private final byte[] previousBlock;
  private final byte[] decoded;
  /**
   * readPos is the next index to hand out from decoded, and decodedCount is how many decoded bytes
   * remain from that index onward.
   */
  private int readPos;
  private int decodedCount;
  /**
   * Counts refills so that the first block is never chained.
   */
  private int blockCount;

  public BlockDecodingInputStream(InputStream source, byte[] key)
  {
    this.source = source;
    this.key = key;

    block = new byte[key.length];
    previousBlock = new byte[key.length];
    decoded = new byte[key.length];
    readPos = 0;
    decodedCount = 0;
    blockCount = 0;
  }

  @Override
  public final int read() throws IOException {
    decodeBlock();

    if (decodedCount == 0) {
      return -1;
    }

    int res = decoded[(readPos++)] & 0xFF;

    decodedCount -= 1;
    return res;
  }

  @Override
  public final int read(byte[] b, int off, int len) throws IOException
  {
    if (len == 0) {
      return 0;
    }

    int total = 0;

    // Keeps refilling until len bytes are copied or the source ends, so a short count only comes
    // at end of stream, and -1 only when nothing at all was copied.
    while (len > 0) {
      decodeBlock();

      if (decodedCount == 0) {
        break;
      }

      int count = len > decodedCount ? decodedCount : len;

      System.arraycopy(decoded, readPos, b, off, count);

      total += count;

      len -= count;
      off += count;

      decodedCount -= count;

      readPos += count;
    }

    if (total == 0) {
      return -1;
    }
    return total;
  }

  @Override
  public final long skip(long n) throws IOException
  {
    if (n == 0L) {
      return 0L;
    }

    int total = 0;

    while (n > 0L) {
      decodeBlock();

      if (decodedCount == 0) {
        break;
      }

      // n is cast only when it is not above decodedCount, so the cast fits in an int.
      int skipped = n > decodedCount ? decodedCount : (int)n;

      total += skipped;
      n -= skipped;

      decodedCount -= skipped;

      readPos += skipped;
    }

    return total;
  }

  @Override
  public final int available() throws IOException {
    int sourceAvailable = decodedCount;

    // The result is the buffered decoded bytes plus the source's own estimate of raw bytes; both
    // branches below give that same sum.
    int available = source.available();

    if (available > 0) {
      return available + (sourceAvailable > 0 ? sourceAvailable : 0);
    }
    if (sourceAvailable > 0) {
      return sourceAvailable + (available > 0 ? available : 0);
    }
    return available;
  }

  @Override
  public final void close() throws IOException {
    source.close();
  }

  private final void decodeBlock() throws IOException {
    if (decodedCount > 0) {
      return;
    }

    int read;
    // One source read may return fewer bytes than asked, so this loops until the block is full or
    // the source ends; with a 4-byte key and 2 bytes left, decodedCount ends at 2.
    while ((decodedCount < block.length) && ((read = source.read(block, decodedCount, block.length - decodedCount)) >= 0))
    {
      decodedCount += read;
    }

    xorBlock(decoded, block, key, decodedCount);
    reverseBlock(decoded, decoded, decodedCount);

    // Full blocks after the first are also chained with the previous raw block
    if (blockCount != 0) {
      // Only full blocks are chained, so a short final block, such as 2 of 4 bytes, is decoded by
      // the key and the reversal alone.
      if (decodedCount >= block.length) {
        xorBlock(decoded, decoded, previousBlock, decodedCount);
      }
    }

    // Keeps the raw bytes, not the decoded ones, because chaining uses the raw previous block.
    System.arraycopy(block, 0, previousBlock, 0, decodedCount);

    readPos = 0;

    blockCount += 1;
  }

  private static final void reverseBlock(byte[] output, byte[] input, int end)
  {
    // With end 5, indices 0 and 4 swap, then 1 and 3, each bit-reversed; because end is odd, index
    // 2 is bit-reversed in place.
    int middle = end / 2;

    for (int forward = 0; forward < middle; forward++) {
      int backward = end - 1 - forward;

      byte one = input[forward];
      byte two = input[backward];

      one = reverseBits(one);
      two = reverseBits(two);

      output[forward] = two;
      output[backward] = one;
    }

    if (end % 2 == 1) {
      int center = middle;
      byte b = input[center];
      output[center] = reverseBits(b);
    }
  }

  private static final byte reverseBits(byte val) {
    // Moves bit i to bit 7 - i, so 0x01 becomes 0x80 and 0x0F becomes 0xF0.
    return (byte)(0x0 | (val & 0x1) << 7 | (val & 0x2) << 5 | (val & 0x4) << 3 | (val & 0x8) << 1 | (val & 0x10) >> 1 | (val & 0x20) >> 3 | (val & 0x40) >> 5 | (val & 0x80) >> 7);
  }

  private static final void xorBlock(byte[] output, byte[] input1, byte[] input2, int size)
  {
    for (int i = 0; i < size; i++)
      output[i] = ((byte)(input1[i] ^ input2[i]));
  }
}

/*
 * XORs each byte of the source with a repeating key, and keyPos carries the position in the key
 * from one call to the next. skip advances keyPos by the number of bytes skipped, so later bytes
 * still meet the right key byte.
 */
package app.render;

import java.io.IOException;
import java.io.InputStream;

public final class XorInputStream extends InputStream
{
  private final InputStream source;
  private final byte[] key;
  private int keyPos;

  public XorInputStream(InputStream source, byte[] key)
  {
    this.source = source;
    this.key = key;
    keyPos = 0;
  }

  @Override
  public final int read() throws IOException {
    int val = source.read();
    if (val >= 0) {
      val = xorByte((byte)val) & 0xFF;
    }
    return val;
  }

  @Override
  public final int read(byte[] b, int off, int len) throws IOException
  {
    // Only the bytes actually returned are decoded, so keyPos advances by exactly that count.
    int avail = source.read(b, off, len);

    if (avail > 0) {
      for (int i = 0; i < avail; i++) {
        int index = off + i;
        b[index] = xorByte(b[index]);
      }
    }

    return avail;
  }

  @Override
  public final long skip(long n) throws IOException
  {
    long skipped = source.skip(n);

    if (skipped > 0L) {
      // Example: key length 4, keyPos 3, skipping 6 gives (3 + 6) % 4 = 1.
      keyPos = ((int)((keyPos + skipped) % key.length));
    }

    return skipped;
  }

  @Override
  public final int available() throws IOException {
    return source.available();
  }

  @Override
  public final void close() throws IOException {
    source.close();
  }

  private final byte xorByte(byte val) {
    byte res = (byte)(val ^ key[keyPos]);
    keyPos = ((keyPos + 1) % key.length);
    return res;
  }
}

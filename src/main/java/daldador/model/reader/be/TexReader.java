/*
 * Reads TEX textures as a variant of DDS. The stream starts with a four-byte tag-and-flags header,
 * then optional RGB and alpha channel-mode bytes, then a standard DDS header. The remaining
 * payload is unwrapped by JmfReader.wrapIs using the same LZMA and decoding flags as JMF. Writing
 * is not supported: isWriteSupported returns false, and write always throws.
 */
package daldador.model.reader.be;

import java.io.IOException;

import daldador.engine.BonzaiEngine;
import daldador.io.ByteInputStream;
import daldador.io.Stream;
import daldador.texture.Dds;
import daldador.texture.ITexture;
import daldador.texture.TextureID;
import daldador.texture.TextureWriterParam;

public final class TexReader extends Dds {
  public static final String TEX_EXT = "TEX";

  @Override
  public final boolean isReadSupported(Stream is) {
    // Unlike the model readers, this requires an exact extension match, not endsWith.
    return is.getExtension().toUpperCase().equals(TEX_EXT);
  }

  @Override
  protected final byte[] read(Stream is, DdsHeader header) throws IOException {
    ByteInputStream bis = new ByteInputStream(is);
    try {
      bis.open();
      byte[] headcheck = new byte[4];
      bis.readBytes(headcheck, 0, headcheck.length);
      final int version = headcheck[3] & 0xFF;
      final boolean USE_LZMA = (version & JmfReader.VERSION_LZMA) != 0;
      final boolean USE_CBC = (version & JmfReader.VERSION_CBC) != 0;
      final boolean USE_XOR = (version & JmfReader.VERSION_XOR) != 0;
      // The TEX header adds the 0x08 flag, which is why the check below masks with 0xF0 instead of
      // JMF's 0xF8.
      final boolean USE_ALPHA_RGB = (version & 0x08) != 0;
      if (headcheck[0] != 'T' || headcheck[1] != 'E' || headcheck[2] != 'X'
          || (version & 0xF0) != 0x00 || (USE_CBC && USE_XOR)) {
        throw new IOException("Invalid header");
      }
      if (USE_ALPHA_RGB) {
        // Each byte is used as an enum ordinal, so a value past the last constant throws an
        // ArrayIndexOutOfBoundsException.
        header.rgb = TextureID.RgbChannelMode.values()[bis.readByte() & 0xFF];
        header.alpha = TextureID.AlphaChannelMode.values()[bis.readByte() & 0xFF];
      }
      header.read(bis);
      byte[] aes = null;
      if (USE_CBC || USE_XOR) {
        // A key is requested from the engine only when a decoding flag is set; LZMA-only or plain
        // textures need none.
        aes = BonzaiEngine.get().requestKey(is);
      }
      // Only the bytes after the DDS header are wrapped, and a null length means no size hint is
      // given.
      ByteInputStream bis2 = JmfReader.wrapIs(bis.getInputStream(), USE_LZMA, USE_CBC, USE_XOR, aes, null);
      return bis2.readFully();
    } finally {
      bis.close();
    }
  }

  @Override
  public final boolean isWriteSupported(Stream param) {
    return false;
  }

  @Override
  protected final void write(TextureWriterParam param, DdsHeader header, ITexture texture, byte[] sourcePtr)
      throws IOException {
    throw new IOException();
  }
}

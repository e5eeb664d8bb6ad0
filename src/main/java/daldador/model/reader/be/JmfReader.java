/*
 * Reads JMF binary models and supplies the header check and stream wrapping used by the JAF, JLF,
 * JMA and TEX readers. A four-byte header is checked, and the stream is wrapped in the decoding
 * and LZMA layers it calls for. Model.read then fills the model. After that, the reader registers
 * the asset path and merges animation files into a skinned model. Finally it initializes the
 * model, selects each node's first animation and runs postProcess.
 */
package daldador.model.reader.be;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteOrder;

import daldador.animation.Animation;
import daldador.io.ByteInputStream;
import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.io.log.Log;
import daldador.model.Model;
import daldador.model.Motion;
import daldador.model.asset.AssetManager;
import daldador.model.reader.IModelReader;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.reader.ReaderSettings;

import app.render.BlockDecodingInputStream;
import app.render.XorInputStream;

public final class JmfReader implements IModelReader {
  public static final String JMF_EXT = "JMF";

  /**
   * These are bits of the fourth header byte; CBC and XOR are mutually exclusive, while LZMA may
   * combine with either.
   */
  protected static final int VERSION_LZMA = 0x01;
  protected static final int VERSION_XOR = 0x02;
  protected static final int VERSION_CBC = 0x04;

  @Override
  public final void read(Model model, ModelReaderSettings param) throws IOException {
    Stream is = param.stream;
    InputStream bis = is.open();
    param.fireStreamAccess_(is);
    try {
      read(model, param, bis, is);
    } finally {
      is.close();
    }
  }

  protected static void read(Model mesh, ModelReaderSettings param, InputStream is,
      Stream stream) throws IOException {
    AssetManager assets = mesh.assets;
    byte[] aes = param.key;
    ByteInputStream stream2 = null;
    try {
      stream2 = JmfReader.readHeader(is, JMF_EXT.getBytes(), aes, stream);
      stream2.open();
      Model.read(stream2, mesh);
      stream2.close();
    } catch (Throwable e) {
      throw ParserUtils.toIOException(e);
    } finally {
      is.close();
    }
    // This runs only after the model stream has been read and closed, so a parse failure registers
    // nothing.
    param.registerPath(assets, param.stream.getLocation());
    // Animation streams are merged only into a model that has a skeleton; for any other model they
    // are silently ignored.
    if (mesh.skeleton != null) {
      if (param.animationStream != null) {
        mergeAnimation(mesh, param, param.animationStream);
      }
      if (param.animationAdditional != null) {
        for (Stream str : param.animationAdditional) {
          mergeAnimation(mesh, param, str);
        }
      }
    }
    mesh.initialize();
    applyDefaultAnimation(mesh);
    param.postProcess(mesh);
  }

  private static void mergeAnimation(Model mesh, ModelReaderSettings param, Stream stream) {
    // Each animation file gets its own settings but reuses the model's key, so it is decoded the
    // same way as the model.
    ReaderSettings param2 = new ReaderSettings(stream);
    param2.key = param.key;
    try {
      Motion motion = new JafReader().read(param2);
      mesh.skeleton.merge(mesh, motion, 0);
    } catch (Throwable t) {
      Log.printStack(t);
    }
  }

  protected static ByteInputStream readHeader(InputStream is, byte[] expectedHeader,
      byte[] signatureKey, Stream length) throws IOException {
    byte[] header = new byte[4];
    is.read(header);
    // For example, a fourth byte of 0x05 sets LZMA (0x01) and CBC (0x04) but not XOR.
    final int version = header[3] & 0xFF;
    final boolean USE_LZMA = (version & VERSION_LZMA) != 0;
    final boolean USE_CBC = (version & VERSION_CBC) != 0;
    final boolean USE_XOR = (version & VERSION_XOR) != 0;
    // Masking with 0xF8 rejects any bit above the three known flags, and a value such as 0x06 is
    // rejected because it sets both CBC and XOR.
    if (header[0] != expectedHeader[0] || header[1] != expectedHeader[1]
        || header[2] != expectedHeader[2] || (version & 0xF8) != 0x00 || (USE_CBC && USE_XOR)) {
      throw new IOException("Invalid header: " + new String(header));
    }
    return wrapIs(is, USE_LZMA, USE_CBC, USE_XOR, signatureKey, length);
  }

  protected static ByteInputStream wrapIs(InputStream is, boolean USE_LZMA, boolean USE_CBC,
      boolean USE_XOR, byte[] aes, Stream length) throws IOException {
    // A decoding flag without a key fails here, before any wrapping is done.
    if ((USE_CBC || USE_XOR) && aes == null) {
      throw new IOException("Header not supported");
    }
    // The decoding layer is applied first and LZMA wraps it, so bytes are decoded before they are
    // decompressed.
    if (USE_CBC) {
      is = new BlockDecodingInputStream(is, aes);
    } else if (USE_XOR) {
      is = new XorInputStream(is, aes);
    }
    if (USE_LZMA) {
      try {
        // The LZMA stream is loaded by reflection, so it is needed only when the flag is set; if
        // the class is missing, the error becomes an IOException.
        Class<?> lzmaClass = Class.forName("LZMA.LzmaInputStream");
        Constructor<?> constructor = lzmaClass.getDeclaredConstructor(new Class<?>[] {InputStream.class});
        is = (InputStream) constructor.newInstance(new Object[] {is});
      } catch (Throwable w) {
        throw ParserUtils.toIOException("LZMA.LzmaInputStream not available", w);
      }
    }
    {
      boolean available = false;
      // The flag is true only for uncompressed data whose size is known and lies between 1 and
      // 4,194,304 bytes exclusive; for example, a 100,000-byte file gives true, and a null length
      // gives false.
      if (!USE_LZMA && length != null) {
        long sz = length.getInputStreamSize();
        available = (sz > 0) && (sz < 1024 * 1024 * 4);
      }
      return new ByteInputStream(is, ByteOrder.nativeOrder(), available);
    }
  }

  /**
   * Walks the child tree depth-first and makes animation 0 current on every node that has at least
   * one animation.
   */
  private static final void applyDefaultAnimation(Model mesh) {
    if (mesh.getNumAnimations() > 0) {
      Animation animation = mesh.getAnimation(0);
      mesh.getAnimationContext().setAnimation(animation);
    }
    for (Model child : mesh.childs) {
      applyDefaultAnimation(child);
    }
  }

  @Override
  public final boolean isSupported(ModelReaderSettings param) {
    return param.getFormatExtension().toUpperCase().endsWith(JMF_EXT);
  }
}

/*
 * Loads a Motion from a stream that JmfReader.readHeader checks against the JAF tag and unwraps
 * with param.key as the header's flags require. Any failure, including runtime errors, is rethrown
 * as an IOException, and the source stream is closed in every case.
 */
package daldador.model.reader.be;

import java.io.IOException;
import java.io.InputStream;

import daldador.io.ByteInputStream;
import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.model.Motion;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.reader.ReaderSettings;

public final class JafReader {
  public static final String JAF_EXT = "JAF";

  public final Motion read(ReaderSettings param) throws IOException {
    Stream is = param.stream;
    InputStream bis = is.open();
    param.fireStreamAccess_(is);
    ByteInputStream stream = null;
    Motion motion;
    try {
      stream = JmfReader.readHeader(bis, JAF_EXT.getBytes(), param.key, is);
      stream.open();
      // Reads the motion from the unwrapped stream; a failure here skips stream.close(), but the
      // outer stream is still closed in the finally block.
      motion = Motion.read(stream);
      stream.close();
    } catch (Throwable t) {
      throw ParserUtils.toIOException(t);
    } finally {
      is.close();
    }
    return motion;
  }

  public final boolean isSupported(ModelReaderSettings param) {
    return param.getFormatExtension().toUpperCase().endsWith(JAF_EXT);
  }
}

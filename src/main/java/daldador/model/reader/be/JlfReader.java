/*
 * Loads a LightManager from a stream that JmfReader.readHeader checks against the JLF tag and
 * unwraps with param.key as the header's flags require. Any thrown error becomes an IOException
 * through ParserUtils, and the source stream is always closed before returning or throwing.
 */
package daldador.model.reader.be;

import java.io.IOException;
import java.io.InputStream;

import daldador.io.ByteInputStream;
import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.light.LightManager;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.reader.ReaderSettings;

public final class JlfReader {
  public static final String JLF_EXT = "JLF";

  public final LightManager read(ReaderSettings param) throws IOException {
    Stream is = param.stream;
    InputStream bis = is.open();
    param.fireStreamAccess_(is);
    ByteInputStream stream = null;
    LightManager lightManager;
    try {
      stream = JmfReader.readHeader(bis, JLF_EXT.getBytes(), param.key, is);
      stream.open();
      lightManager = LightManager.read(stream);
      stream.close();
    } catch (Throwable t) {
      throw ParserUtils.toIOException(t);
    } finally {
      is.close();
    }
    return lightManager;
  }

  public final boolean isSupported(ModelReaderSettings param) {
    return param.getFormatExtension().toUpperCase().endsWith(JLF_EXT);
  }
}

/*
 * Reads a model packed as a zip archive. The archive must contain an entry named model.jmf, which
 * is read by the JMF reader. Afterwards, the archive itself is registered as a texture folder
 * through a jar URL, so textures stored beside the model inside the zip can be found.
 */
package daldador.model.reader.be;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import daldador.io.Stream;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.model.reader.IModelReader;
import daldador.model.reader.ModelReaderSettings;

public final class JmaReader implements IModelReader {
  public static final String JMA_EXT = "JMA";

  @Override
  public final void read(Model mesh, ModelReaderSettings param) throws IOException {
    AssetManager assets = mesh.assets;
    Stream is = param.stream;
    ZipInputStream zis = new ZipInputStream(is.open());
    param.fireStreamAccess_(is);
    try {
      boolean present = false;
      ZipEntry entry;
      // Entries before model.jmf are skipped; once found, zis is positioned at that entry's data,
      // which JmfReader.read consumes as a plain stream.
      while ((entry = zis.getNextEntry()) != null) {
        if (entry.getName().equals("model.jmf")) {
          present = true;
          break;
        }
      }
      if (!present) {
        throw new IOException("Invalid format: no model");
      }
      // A null Stream is passed, so wrapIs gets no size hint for the zipped entry.
      JmfReader.read(mesh, param, zis, null);
      // For example, an archive at file:/a/b.jma becomes the folder "jar:file:/a/b.jma!/".
      assets.getTextureFinder().addFolder("jar:" + is.buildURL().toString() + "!/");
    } finally {
      is.close();
    }
  }

  @Override
  public final boolean isSupported(ModelReaderSettings param) {
    return param.getFormatExtension().toUpperCase().endsWith(JMA_EXT);
  }
}

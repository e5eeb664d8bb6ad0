/*
 * Builds a KMZ archive in the temporary folder holding a KML stub and a Collada model. It then
 * reads the archive through the Collada test helpers and checks the model as a plain Collada file
 * would be checked.
 */
package daldador.model.reader.kmz;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.model.reader.dae.ColladaReaderTest;

class KmzReaderTest
{
	@Test
	void readsTheColladaModelInsideTheZip(@TempDir Path dir) throws Exception
	{
		File file = dir.resolve("house.kmz").toFile();
		try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
		{
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write("<kml/>".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("models/model.dae"));
			zip.write(ColladaReaderTest.DAE.getBytes(StandardCharsets.UTF_8));
		}
		// The expected texture path points inside the archive: a zip: prefix, the archive path,
		// then '!/' and the image path.
		ColladaReaderTest.checkModel(ColladaReaderTest.read(file), "zip:" + file.getPath() + "!/images/wood.png");
	}
}

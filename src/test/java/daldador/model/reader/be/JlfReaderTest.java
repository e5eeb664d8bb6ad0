/*
 * Round-trips a light set through the JLF writer and reader. One light goes into slot 2 of a
 * four-slot manager and is written to a temporary file with a byte key. The file is then read back
 * with the same key, and the test checks the slot count, the number of lights set, the spot cutoff
 * and the green part of the diffuse colour.
 */
package daldador.model.reader.be;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.io.Stream;
import daldador.light.Light;
import daldador.light.LightManager;
import daldador.math.Color4;
import daldador.model.reader.ReaderSettings;
import daldador.model.writer.WriterSettings;
import daldador.model.writer.be.JlfWriter;

class JlfReaderTest
{
	@Test
	void writesAndReadsBackLights(@TempDir Path dir) throws Exception
	{
		LightManager lights = new LightManager(4);
		Light light = new Light(2);
		light.setDiffuse(new Color4(0.5f, 0.25f, 1f, 1f));
		light.setSpotCutoff(30);
		lights.setLight(2, light);
		WriterSettings out = new WriterSettings();
		out.stream = new Stream(dir.resolve("scene.jlf").toString());
		out.key = "light-key".getBytes();
		new JlfWriter().write(lights, out);

		ReaderSettings in = new ReaderSettings(new Stream(out.stream.getPath()));
		in.key = out.key;
		LightManager back = new JlfReader().read(in);
		assertEquals(4, back.getNumMaxLights());
		// Only slot 2 was filled, so one light of the four slots is expected to come back as set.
		assertEquals(1, back.getNumLights());
		assertEquals(30f, back.getLight(2).getSpotCutoff());
		assertEquals(0.25f, back.getLight(2).getDiffuse(new Color4()).getG());
	}
}

/*
 * Checks the JMF and JMA model formats by writing a small OBJ quad with their writers and reading
 * the result back with the generic model reader. quad puts the source files on disk, roundTrip
 * writes them with a chosen writer, compression flag and write key and reads them with a read key
 * that may differ, and assertQuad holds the facts every successful read must keep. Tests cover
 * plain, keyed and LZMA files, a compressed archive carrying its texture, reads with a missing or
 * wrong key, and a rig whose motion folder cannot be created.
 */
package daldador.model.reader.be;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.animation.Animation;
import daldador.io.Stream;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.Rig;
import daldador.model.material.Map;
import daldador.model.reader.ModelFiles;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.writer.IModelWriter;
import daldador.model.writer.ModelWriterSettings;
import daldador.model.writer.be.JmaWriter;
import daldador.model.writer.be.JmfWriter;
import daldador.texture.Texture;

class JmfReaderTest
{
	/**
	 * The single four-vertex face is read back by assertQuad as 2 faces on 4 vertices, and
	 * material red gets a diffuse of 1, 0, 0, which is what the R check expects.
	 */
	static Model quad(Path dir) throws Exception
	{
		Files.writeString(dir.resolve("quad.mtl"), "newmtl red\nKd 1 0 0\n");
		Files.writeString(dir.resolve("quad.obj"), "mtllib quad.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\n"
				+ "g quad\nusemtl red\nf 1 2 3 4\n");
		return ModelFiles.read(dir.resolve("quad.obj"));
	}

	/**
	 * key goes only to the writer and readKey only to the reader, so unequal values exercise a
	 * read with a missing or wrong key; the quad is rebuilt from the OBJ on every call.
	 */
	static Model roundTrip(Path dir, IModelWriter writer, String name, boolean lzma, byte[] key, byte[] readKey) throws Exception
	{
		ModelWriterSettings out = new ModelWriterSettings();
		out.stream = new Stream(dir.resolve(name).toString());
		out.useLzmaCompression = lzma;
		out.key = key;
		writer.write(quad(dir), out);
		ModelReaderSettings in = ModelFiles.settings(dir.resolve(name));
		in.key = readKey;
		return ModelFiles.read(in);
	}

	static void assertQuad(Model model)
	{
		Mesh mesh = model.meshes.get(0);
		assertEquals("quad", mesh.name);
		assertEquals(2, mesh.getNumFaces());
		assertEquals(4, mesh.getNumVertices());
		assertEquals("red", model.materials.get(mesh.geometries.get(0).getMaterialID()).name);
		assertEquals(1f, model.materials.get(0).diffuse.getR());
	}

	@Test
	void writesAndReadsBackPlainKeyedAndCompressed(@TempDir Path dir) throws Exception
	{
		byte[] blockKey = "0123456789abcdef".getBytes();
		byte[] xorKey = new byte[1500];
		// Byte i is i * 7 + 1 cut to a byte, e.g. 1, 8, 15, and byte 37 is 260 mod 256 = 4; at
		// 1500 bytes it is far longer than the 16-byte key below.
		for(int i = 0; i < xorKey.length; i++) xorKey[i] = (byte)(i * 7 + 1);
		assertQuad(roundTrip(dir, new JmfWriter(), "plain.jmf", false, null, null));
		assertQuad(roundTrip(dir, new JmfWriter(), "xor.jmf", false, xorKey, xorKey));
		assertQuad(roundTrip(dir, new JmfWriter(), "block.jmf", false, blockKey, blockKey));
		assertQuad(roundTrip(dir, new JmfWriter(), "lzma.jmf", true, blockKey, blockKey));
		assertQuad(roundTrip(dir, new JmaWriter(), "quad.jma", true, null, null));
		// Even with LZMA and a key, the first three bytes of the file still read as the ASCII
		// letters JMF.
		assertEquals("JMF", new String(Files.readAllBytes(dir.resolve("lzma.jmf")), 0, 3));
	}

	@Test
	void readsBackAnLzmaJmaWithItsTexture(@TempDir Path dir) throws Exception
	{
		// The source files and the archive live in separate folders, so the PNG is not next to the
		// JMA when it is read back.
		Path in = Files.createDirectory(dir.resolve("in")), out = Files.createDirectory(dir.resolve("out"));
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", in.resolve("red.png").toFile());
		quad(in);
		// The MTL is rewritten after quad has created it, adding a map_Kd line so that material
		// red gets a diffuse texture.
		Files.writeString(in.resolve("quad.mtl"), "newmtl red\nKd 1 0 0\nmap_Kd red.png\n");
		ModelWriterSettings settings = new ModelWriterSettings();
		settings.stream = new Stream(out.resolve("quad.jma").toString());
		settings.useLzmaCompression = true;
		new JmaWriter().write(ModelFiles.read(in.resolve("quad.obj")), settings);
		Model model = ModelFiles.read(out.resolve("quad.jma"));
		assertQuad(model);
		Texture texture = model.materials.get(0).maps.get(Map.MapType.Diffuse).texture;
		assertTrue(model.assets.textures.readTexture(model.assets.getTextureFinder(), texture, null));
	}

	@Test
	void failsWithoutTheKey(@TempDir Path dir) throws Exception
	{
		IOException e = assertThrows(IOException.class,
				() -> roundTrip(dir, new JmfWriter(), "block.jmf", false, "0123456789abcdef".getBytes(), null));
		// With a 16-byte write key and no read key, the reader rejects the header and says so in
		// the message; a wrong key of the same length must also end in an IOException.
		assertTrue(e.getMessage().contains("Header not supported"), e.getMessage());
		assertThrows(IOException.class,
				() -> roundTrip(dir, new JmfWriter(), "block.jmf", false, "0123456789abcdef".getBytes(), "fedcba9876543210".getBytes()));
	}

	@Test
	void keepsTheAnimationInTheModelWhenItsMotionFileCannotBeWritten(@TempDir Path dir) throws Exception
	{
		// the motions folder is a file, so no motion file can be made in it
		Files.writeString(dir.resolve("motions"), "not a folder");
		ModelWriterSettings settings = new ModelWriterSettings();
		settings.stream = new Stream(dir.resolve("rig.jmf").toString());
		settings.motionsDir = new Stream(dir.resolve("motions").toString());
		// motionsDir points at a plain file, yet the write must finish without throwing, and
		// motionsOut stays empty because no motion file was made.
		new JmfWriter().write(Rig.model(), settings);
		assertTrue(settings.motionsOut.isEmpty());

		Model model = ModelFiles.read(dir.resolve("rig.jmf"));
		Animation wave = null;
		for(int i = 0; i < model.getNumAnimations(); i++)
			if("wave".equals(model.getAnimation(i).name)) wave = model.getAnimation(i);
		assertNotNull(wave);
		// Wave's motion is stored inside the JMF instead, so joint 1 still has its 3 keys after
		// reading.
		assertEquals(3, model.skeleton.getMotion(wave.skeletonMotion).joints[1].keys.size());
	}
}

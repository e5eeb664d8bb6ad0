/*
 * Writes the three parts of a character, head, upper and lower, as little-endian MD3 files with a
 * default skin file each, plus an animation.cfg. It then reads the character in character mode.
 * The checks cover the part chain lower to upper to head, the upper part following the lower
 * part's tag in every frame, the split of legs and torso animations, and the materials taken from
 * the shader name and from the skin file.
 */
package daldador.model.reader.md3;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.math.Vec3;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.model.reader.BinaryWriter;
import daldador.model.reader.ModelReaderSettings;

class Md3ReaderTest
{
	@TempDir
	Path dir;

	/** Two frames, the given tags (moved up by the frame number) and one triangle surface */
	private void writeMd3(String part, String... tags) throws Exception
	{
		// The surface offset is a 108-byte header, two 56-byte frames, then two frames of 112-byte
		// tags. For upper, with one tag, this is 108 + 112 + 224 = 444, and the surface is 260
		// bytes long.
		int surface = 108 + 2 * 56 + 2 * tags.length * 112;
		BinaryWriter w = new BinaryWriter(ByteOrder.LITTLE_ENDIAN).id("IDP3").i(15).name(part, 64)
			.i(0, 2, tags.length, 1, 0, 108, 108 + 2 * 56, surface, surface + 260);
		for(int f = 0; f < 2; f++) w.f(0, 0, 0, 1, 1, 1, 0, 0, 0, 1).name("frame" + f, 16);
		for(int f = 0; f < 2; f++)
		{
			// Each tag's origin z is f + 1, so it is 1 in frame 0 and 2 in frame 1; the test reads
			// the 2 back from the upper part's second transform.
			for(String tag : tags) w.name(tag, 64).f(0, 0, f + 1, 1, 0, 0, 0, 1, 0, 0, 0, 1);
		}
		// The surface header gives two frames, one shader, three vertices and one triangle,
		// followed by offsets from the surface start. The shader ends at 108 + 68 = 176, where the
		// triangle's 12 bytes lead to the texture coordinates at 188. Those 24 bytes lead to the
		// vertices at 212, and two frames of 24 bytes end at 260.
		w.id("IDP3").name(part, 64).i(0, 2, 1, 3, 1, 176, 108, 188, 212, 260).name("models/c/" + part + ".png", 64).i(0)
			.i(0, 1, 2).f(0, 0, 1, 0, 0, 1);
		// Each vertex is three position shorts and a normal short. Vertex 0's third coordinate is
		// 64·f, so it moves between the two frames.
		for(int f = 0; f < 2; f++) w.s(0, 0, 64 * f, 0, 64, 0, 0, 0, 0, 64, 0, 0);
		w.write(dir.resolve("c_" + part + ".md3"));
		// The skin file maps the surface to a different image. This gives the geometry a material
		// lower_skin, while the shader-named material lower stays at index 0.
		Files.writeString(dir.resolve("c_" + part + "_default.skin"), part + ",models/c/" + part + "_skin.png\n");
	}

	@Test
	void linksCharacterPartsAndSplitsAnimations() throws Exception
	{
		writeMd3("head");
		writeMd3("upper", "tag_head");
		writeMd3("lower", "tag_torso");
		StringBuilder cfg = new StringBuilder();
		for(Md3Animation animation : Md3Animation.values())
		{
			// Every animation starts at its ordinal as first frame, with one frame, no looping
			// frames and 10 frames per second.
			cfg.append(animation.ordinal()).append(" 1 0 10 // ").append(animation).append('\n');
		}
		Files.writeString(dir.resolve("c_animation.cfg"), cfg);
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.character = true;
		settings.animated = true;
		settings.skinName = "default";

		// No c.md3 is written; the parts come from the c_lower, c_upper and c_head files beside
		// that name.
		Model model = BinaryWriter.read(new AssetManager(), settings, dir.resolve("c.md3"));

		Model lower = Md3Animation.getLower(model);
		Model upper = Md3Animation.getUpper(model);
		assertSame(lower, model.childs.get(0));
		assertSame(upper, lower.childs.get(0));
		assertSame(Md3Animation.getHead(model), upper.childs.get(0));
		// The upper part follows tag_torso of the lower part in both frames.
		assertEquals(2, upper.getTransforms().size());
		// The upper part keeps one transform per frame of the lower part's tag_torso, and the
		// second one carries the tag's z of 2.
		assertEquals(2f, upper.getTransforms().getValueAt(1).getPosition(new Vec3()).getZ(), 1e-6f);

		assertEquals(Md3Animation.LEGS_IDLE.name(), lower.getAnimationContext().getKeyFrameAnimation().name);
		assertNotNull(upper.getAnimation(Md3Animation.TORSO_STAND.name()));
		assertNull(upper.getAnimation(Md3Animation.LEGS_IDLE.name()));
		assertEquals(Md3Animation.LEGS_IDLE.ordinal() - 7, lower.getAnimation(Md3Animation.LEGS_IDLE.name()).start);

		Mesh mesh = lower.meshes.get(0);
		assertEquals(2, mesh.geometries.get(0).getVertices().morph.getNumFrames());
		assertEquals("lower", lower.materials.get(0).name);
		assertEquals("lower_skin", lower.materials.get(mesh.geometries.get(0).getMaterialID()).name);
	}
}

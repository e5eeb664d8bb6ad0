/*
 * Writes small big-endian LightWave objects with BinaryWriter and reads them back, checking the
 * layer tree, surfaces, textures and, through generated scene files, bone keys. writeLwo builds
 * one object with a textured, weighted Body layer and an Arm child layer. Its surfacesLast flag
 * lets the CLIP and SURF chunks sit either inside the Body part or after the Arm layer. readScene
 * pairs that object with a scene text whose Bone1 envelope the caller supplies. Every file goes
 * into the per-test folder, so the scene's LoadObjectLayer line finds model.lwo beside the .lws.
 */
package daldador.model.reader.lwo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.io.Stream;
import daldador.math.Vec3;
import daldador.model.Joint;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.model.reader.BinaryWriter;
import daldador.model.reader.ModelReaderSettings;

class LwoReaderTest
{
	/**
	 * JUnit injects a fresh folder for each test; the object and scene files are written there
	 * under fixed names.
	 */
	@TempDir
	Path dir;

	/**
	 * LWO2 and its chunk sizes are big-endian, so every chunk and sub-chunk builder starts from
	 * this writer.
	 */
	private static BinaryWriter be()
	{
		return new BinaryWriter(ByteOrder.BIG_ENDIAN);
	}

	/** The image and the surface that uses it, written when {@code here} */
	private static BinaryWriter surfaces(BinaryWriter w, boolean here)
	{
		// When here is false the writer comes back unchanged, so one call site can place CLIP and
		// SURF at either position. The clip is given index 1, which the block's IMAG sub-chunk
		// repeats, and the surface is named Skin to match the first TAGS entry.
		return !here ? w : w.chunk("CLIP", be().i(1).sub("STIL", be().s0("tex.png")))
			.chunk("SURF", be().s0("Skin").s0("").sub("BLOK", be()
				.sub("IMAP", be().s0("0").sub("CHAN", be().id("COLR")))
				.sub("TMAP", be()).sub("IMAG", be().s(1)).sub("PROJ", be().s(5))));
	}

	/** Layer "Body" (a textured, weighted triangle and a bone) and its child layer "Arm"; the surface comes after either layer */
	private Path writeLwo(boolean surfacesLast) throws Exception
	{
		// The TAGS indices used below are 0 Skin, 1 Bone1 and 2 W1. The FACE polygon uses points 0
		// to 2 and is tagged Skin. The BONE polygon joins points 0 and 1, is tagged Bone1 and
		// takes the W1 map, which gives all four points a weight of 1. The Arm layer is numbered 1
		// and names layer 0 as its parent.
		BinaryWriter body = surfaces(be().id("LWO2")
			.chunk("TAGS", be().s0("Skin").s0("Bone1").s0("W1"))
			.chunk("LAYR", be().s(0, 0).f(0, 0, 0).s0("Body"))
			.chunk("PNTS", be().f(0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1))
			.chunk("VMAP", be().id("TXUV").s(2).s0("UV").s(0).f(0, 0).s(1).f(1, 0).s(2).f(0, 1).s(3).f(1, 1))
			.chunk("VMAP", be().id("WGHT").s(1).s0("W1").s(0).f(1).s(1).f(1).s(2).f(1).s(3).f(1))
			.chunk("POLS", be().id("FACE").s(3, 0, 1, 2))
			.chunk("PTAG", be().id("SURF").s(0, 0))
			.chunk("POLS", be().id("BONE").s(2, 0, 1))
			.chunk("PTAG", be().id("BONE").s(0, 1))
			.chunk("PTAG", be().id("BNWT").s(0, 2)), !surfacesLast)
			.chunk("LAYR", be().s(1, 0).f(0, 0, 0).s0("Arm").s(0))
			.chunk("PNTS", be().f(0, 0, 0, 1, 0, 0, 0, 1, 0))
			.chunk("POLS", be().id("FACE").s(3, 0, 1, 2));
		// A single FORM chunk wraps everything. With surfacesLast the CLIP and SURF chunks are
		// appended here, after the Arm layer's POLS, instead of inside the Body part.
		return be().chunk("FORM", surfaces(body, surfacesLast)).write(dir.resolve("model.lwo"));
	}

	@Test
	void readsLayerHierarchyMaterialAndTexture() throws Exception
	{
		// With surfaces before the child layer, Arm must hang under Body rather than appear as a
		// second top-level mesh. The Body geometry must take texture coordinates from the TXUV map
		// and the Skin surface with tex.png as its diffuse map.
		Model model = BinaryWriter.read(new AssetManager(), new ModelReaderSettings(), writeLwo(false));

		assertEquals(1, model.meshes.size());
		Mesh body = model.meshes.get(0);
		assertEquals("Body", body.name);
		assertEquals(1, body.childs.size());
		assertEquals("Arm", body.childs.get(0).name);
		assertFalse(body.geometries.isEmpty());
		assertNotNull(body.geometries.get(0).getVertices().texCoords);

		Material material = model.materials.get(body.geometries.get(0).getMaterialID());
		assertEquals("Skin", material.name);
		assertEquals("tex.png", material.maps.get(Map.MapType.Diffuse).getName());
	}

	@Test
	void surfacesAfterAChildLayerApplyToTheWholeFile() throws Exception
	{
		// This is the same object with the surfaces after the Arm layer. Body's geometry must
		// still resolve to Skin and tex.png, so surfaces are not bound to the layer they follow.
		Model model = BinaryWriter.read(new AssetManager(), new ModelReaderSettings(), writeLwo(true));
		Material material = model.materials.get(model.meshes.get(0).geometries.get(0).getMaterialID());
		assertEquals("Skin", material.name);
		assertEquals("tex.png", material.maps.get(Map.MapType.Diffuse).getName());
	}

	/** Reads the model animated by a scene whose Bone1 has the given envelope; the object and Bone2 have no motion block */
	private Model readScene(String frames, String keys) throws Exception
	{
		// The scene loads layer 1 of model.lwo. It adds Bone1 with a one-channel motion whose
		// envelope keys come from keys, and Bone2 with no BoneMotion block. frames supplies the
		// preview range and rate lines that come before the object.
		String scene = "LWSC\n3\n\n" + frames + "LoadObjectLayer 1 model.lwo\n"
			+ "AddBone\nBoneName Bone1\nBoneRestLength 1\nBoneMotion\nNumChannels 1\nChannel 1\n{ Envelope\n" + keys + "  Behaviors 1 1\n}\n"
			+ "AddBone\nBoneName Bone2\nBoneRestLength 1\n";
		Path lws = Files.writeString(dir.resolve("model.lws"), scene);
		ModelReaderSettings settings = new ModelReaderSettings();
		// The scene reaches the reader only through these settings; the object path is passed to
		// BinaryWriter.read as usual.
		settings.animated = true;
		settings.animationStream = new Stream(lws.toString());
		return BinaryWriter.read(new AssetManager(), settings, writeLwo(false));
	}

	@Test
	void sceneGivesTheBoneItsKeys() throws Exception
	{
		// Each Key line gives the value before the time. The keys are value 0 at time 0 and value
		// 2 at time 1, and with FramesPerSecond 1 these times are 0 s and 1 s.
		Model model = readScene("PreviewFirstFrame 0\nPreviewLastFrame 1\nFramesPerSecond 1\n",
			"  2\n  Key 0 0 0 0 0 0 0 0 0\n  Key 2 1 0 0 0 0 0 0 0\n");

		// Joint "0" is the bone polygon's first point; the scene moves it 2 along y by frame 1.
		Joint bone = model.skeleton.getMotion(model.getAnimation(1)).getJoint("0");
		assertEquals(2, bone.keys.size());
		assertEquals(0f, bone.keys.getTimeAt(0));
		assertEquals(1f, bone.keys.getTimeAt(1));
		assertEquals(2f, bone.keys.getValueAt(1).getPosition(new Vec3()).getY(), 1e-5f);
	}

	@Test
	void sceneStartsAtItsFirstFrame() throws Exception
	{
		// The keys sit at 0, 1 and 2 s. The preview range, frames 10 to 20 at 10 per second, spans
		// 1 s to 2 s, so the clipped track keeps the two keys at 1 s and 2 s.
		Model model = readScene("PreviewFirstFrame 10\nPreviewLastFrame 20\nFramesPerSecond 10\n",
			"  3\n  Key 0 0 0 0 0 0 0 0 0\n  Key 2 1 0 0 0 0 0 0 0\n  Key 4 2 0 0 0 0 0 0 0\n");

		// frame 10 at 10 frames a second is the key at 1 s
		assertEquals(1f, model.getAnimation(1).start);
		assertEquals(2, model.skeleton.getMotion(model.getAnimation(1)).getJoint("0").keys.size());
	}

	@Test
	void sceneWithoutThisModelLeavesTheBindPose() throws Exception
	{
		// This scene has a preview range but no LoadObjectLayer, so nothing in it refers to
		// model.lwo.
		Path lws = Files.writeString(dir.resolve("other.lws"), "LWSC\n3\n\nPreviewFirstFrame 0\nPreviewLastFrame 1\nFramesPerSecond 1\n");
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.animated = true;
		settings.animationStream = new Stream(lws.toString());
		Model model = BinaryWriter.read(new AssetManager(), settings, writeLwo(false));

		// Only the bind pose animation at index 0 exists, and its motion still holds the bone's
		// joint.
		assertEquals(1, model.getNumAnimations());
		assertNotNull(model.skeleton.getMotion(model.getAnimation(0)).getJoint("0"));
	}

	@Test
	void flexibleChildBoneWithoutMotionLoads() throws Exception
	{
		// Bone1 and Bone2 set BoneMuscleFlex. Bone2 and Bone3 carry ParentItem lines and have no
		// motion. Reading must not fail on this mix, and Bone1's joint must still end up with its
		// two keys.
		String scene = "LWSC\n3\n\nPreviewFirstFrame 0\nPreviewLastFrame 1\nFramesPerSecond 1\nLoadObjectLayer 1 model.lwo\n"
			+ "AddBone\nBoneName Bone1\nBoneRestLength 1\nBoneMuscleFlex 1\nBoneMotion\nNumChannels 1\nChannel 1\n"
			+ "{ Envelope\n  2\n  Key 0 0 0 0 0 0 0 0 0\n  Key 2 1 0 0 0 0 0 0 0\n  Behaviors 1 1\n}\n"
			+ "AddBone\nBoneName Bone2\nBoneRestLength 1\nBoneMuscleFlex 1\nParentItem 40000000\n"
			+ "AddBone\nBoneName Bone3\nBoneRestLength 1\nParentItem 40010000\n";
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.animated = true;
		settings.animationStream = new Stream(Files.writeString(dir.resolve("flex.lws"), scene).toString());
		Model model = BinaryWriter.read(new AssetManager(), settings, writeLwo(false));

		assertEquals(2, model.skeleton.getMotion(model.getAnimation(1)).getJoint("0").keys.size());
	}
}

/*
 * Builds an MDL7 file byte by byte with a little-endian BinaryWriter and reads it with animation
 * on. The file holds a header of record sizes, two bones, one group with a textured skin and
 * material, one triangle and three frames. The test checks the bone hierarchy, the group's mesh
 * name, the material colour and map, the skin weights, and the walk animation built from the
 * frames.
 */
package daldador.model.reader.mdl7;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteOrder;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.model.JointMotion;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.model.reader.BinaryWriter;
import daldador.model.reader.ModelReaderSettings;

class Mdl7ReaderTest
{
	@TempDir
	Path dir;

	@Test
	void readsSkeletonMeshMaterialAndAnimation() throws Exception
	{
		// Header with the record sizes, two bones, one group: a skin with an external texture and
		// a material, three texture coordinates, one triangle, three vertices and three frames.
		BinaryWriter mdl = new BinaryWriter(ByteOrder.LITTLE_ENDIAN).id("MDL7").i(0, 2, 1, 0, 0, 0)
			.s(36, 28, 16, 68, 8, 16, 16, 16, 68, 24)
			.s(-1, 0).f(0, 0, 0).name("root", 20).s(0, 0).f(0, 1, 0).name("arm", 20)
			.u8(1, 0, 0, 0).i(0).name("body", 16).i(1, 3, 1, 3, 3)
			.u8(0x17, 0, 0, 0).i(8, 1).name("skin", 16).name("tex.png", 8)
			.f(0.5f, 0.5f, 0.5f, 1, 0.1f, 0.1f, 0.1f, 1, 1, 1, 1, 1, 0, 0, 0, 1, 20)
			.f(0, 0, 1, 0, 0, 1).s(0, 1, 2, 0, 1, 2).i(0)
			.f(0, 0, 0).s(0, 0).f(1, 0, 0).s(1, 0).f(0, 1, 0).s(1, 0)
			.name("base", 16).i(0, 0);
		// Frames walk 1 and walk 2 each hold two bone matrices. Bone 0 keeps the identity, and
		// bone 1's matrix carries the frame number in its translation row.
		for(int frame = 1; frame <= 2; frame++)
		{
			mdl.name("walk " + frame, 16).i(0, 2)
				.f(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1).s(0, 0)
				.f(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, frame, 0, 1).s(1, 0);
		}
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.animated = true;

		// Animation has to be on for the frames to turn into skeleton motions.
		Model model = BinaryWriter.read(new AssetManager(), settings, mdl.write(dir.resolve("a.mdl")));

		JointMotion bindPose = model.skeleton.getBindPose();
		assertEquals(2, bindPose.joints.length);
		assertEquals("arm", bindPose.joints[1].getName());
		assertEquals(0, bindPose.joints[1].getParent());
		assertEquals("body", model.meshes.get(0).name);
		Material material = model.materials.get(model.meshes.get(0).geometries.get(0).getMaterialID());
		assertEquals("skin", material.name);
		assertEquals("tex.png", material.maps.get(Map.MapType.Diffuse).getName());
		// The diffuse red comes from the first material colour, written as 0.5, 0.5, 0.5, 1.
		assertEquals(0.5f, material.diffuse.getR());
		assertNotNull(model.meshes.get(0).geometries.get(0).getVertices().skin);
		// The frame names walk 1 and walk 2 group into one animation called walk, at index 1 after
		// the base.
		assertEquals("walk", model.getAnimation(1).name);
		assertEquals(1f, model.getAnimation(1).end);
		assertEquals(2, model.skeleton.getMotion(model.getAnimation(1)).joints[1].keys.size());
	}
}

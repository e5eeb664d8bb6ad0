/*
 * Checks the FBX reader on binary files built in memory. node writes one record into the buffer
 * out, with typed properties and an optional nested list, and array, object, translation and
 * connect build on it. read writes the bytes produced so far to a file and loads it through
 * ColladaReaderTest.read. JUnit creates a fresh instance per test, so each test fills an empty
 * out, starting with the header and version. The tests cover a skinned, textured, animated rig, a
 * skin that stays in place at the bind pose, and a texture index next to a material.
 */
package daldador.model.reader.fbx;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.math.Vec3;
import daldador.model.JointMotion;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.material.Map;
import daldador.model.reader.dae.ColladaReaderTest;

class FbxReaderTest
{
	/**
	 * The curve key at TICKS_PER_SECOND * 3 / 2 is expected to read back as 1.5 seconds.
	 */
	private static final long TICKS_PER_SECOND = 46186158000L;

	/** Binary FBX writer: records with 32-bit offsets, as written before version 7500. */
	private final ByteBuffer out = ByteBuffer.allocate(1 << 14).order(ByteOrder.LITTLE_ENDIAN);

	/**
	 * Record layout: end offset, property count, property byte length, a name length byte, the
	 * name, the properties, then any children. The end offset and property length are written as 0
	 * first and patched once known: the length at start + 8 after the properties, and the end
	 * offset at start after the children.
	 */
	private void node(String name, Runnable children, Object... props)
	{
		int start = out.position();
		out.putInt(0).putInt(props.length).putInt(0).put((byte)name.length()).put(name.getBytes(StandardCharsets.ISO_8859_1));
		int propStart = out.position();
		for(Object p : props)
		{
			if(p instanceof String s) out.put((byte)'S').putInt(s.length()).put(s.getBytes(StandardCharsets.ISO_8859_1));
			else if(p instanceof Integer i) out.put((byte)'I').putInt(i);
			else if(p instanceof Long l) out.put((byte)'L').putLong(l);
			else if(p instanceof Double d) out.put((byte)'D').putDouble(d);
			else if(p instanceof int[] a)
			{
				array('i', a.length, 4);
				for(int v : a) out.putInt(v);
			}
			else if(p instanceof long[] a)
			{
				array('l', a.length, 8);
				for(long v : a) out.putLong(v);
			}
			else if(p instanceof float[] a)
			{
				array('f', a.length, 4);
				for(float v : a) out.putFloat(v);
			}
			else
			{
				double[] a = (double[])p;
				array('d', a.length, 8);
				for(double v : a) out.putDouble(v);
			}
		}
		out.putInt(start + 8, out.position() - propStart);
		if(children != null)
		{
			children.run();
			// A nested list ends in 13 zero bytes, the size of an empty record header with 32-bit
			// fields (4 + 4 + 4 + 1); records without children get no terminator.
			out.put(new byte[13]);
		}
		// The end offset is the absolute position in out, which matches the file because out
		// starts with the file header at position 0.
		out.putInt(start, out.position());
	}

	/** Array header: type, length, encoding 0 (not compressed), byte length. */
	private void array(char type, int length, int size)
	{
		out.put((byte)type).putInt(length).putInt(0).putInt(length * size);
	}

	/**
	 * Object record: the id, then the name and type joined by a zero byte and a 0x01 byte, then
	 * the subtype; e.g. object("Model", 21, "J1", ...) names it J1, \0, \1, Model.
	 */
	private void object(String type, long id, String name, String subType, Runnable children)
	{
		node(type, children, id, name + "\0\1" + type, subType);
	}

	private void translation(double x, double y, double z)
	{
		// A Properties70 list holding one P entry that sets Lcl Translation to x, y, z; the empty
		// and A strings fill the entry's other fields as written.
		node("Properties70", () -> node("P", null, "Lcl Translation", "Lcl Translation", "", "A", x, y, z));
	}

	private static double[] translationMatrix(double x, double y, double z)
	{
		// Identity matrix with the translation in elements 12, 13 and 14.
		return new double[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, y, z, 1};
	}

	/**
	 * A C record of kind OO or OP linking the child id to the parent id; parent 0 is used here for
	 * the top-level models.
	 */
	private void connect(String kind, long child, long parent)
	{
		node("C", null, kind, child, parent);
	}

	private Model read(Path file) throws Exception
	{
		// Only the bytes up to out's position are written, since the backing array is 16384 bytes
		// and mostly zero.
		Files.write(file, Arrays.copyOf(out.array(), out.position()));
		return ColladaReaderTest.read(file.toFile());
	}

	@Test
	void readsMeshMaterialSkinAndAnimationCurve(@TempDir Path dir) throws Exception
	{
		// A 23-byte signature, then version 7400, which is below 7500, so the file uses the 32-bit
		// record offsets that node writes.
		out.put("Kaydara FBX Binary  \0\u001a\0".getBytes(StandardCharsets.ISO_8859_1)).putInt(7400);
		node("FBXHeaderExtension", () -> node("FBXVersion", null, 7400));
		node("Objects", () -> {
			object("Geometry", 10, "quad", "Mesh", () -> {
				node("Vertices", null, new double[]{0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0});
				// A negative index closes a polygon and stands for the bitwise NOT of the last
				// vertex: -4 is ~3, so the quad is 0, 1, 2, 3.
				node("PolygonVertexIndex", null, new int[]{0, 1, 2, -4});
				node("LayerElementMaterial", () -> node("Materials", null, new int[]{0}), 0);
			});
			object("Model", 20, "body", "Mesh", () -> {});
			object("Model", 21, "J1", "LimbNode", () -> translation(0, 0, 1));
			object("Model", 22, "J2", "LimbNode", () -> translation(0, 1, 0));
			object("Material", 30, "wood", "", () -> node("Properties70", () -> node("P", null, "DiffuseColor", "Color", "", "A", 1.0, 0.5, 0.0)));
			object("Texture", 40, "tex", "", () -> node("FileName", null, "C:/maps/wood.png"));
			object("Deformer", 50, "skin", "Skin", () -> {});
			object("Deformer", 51, "c1", "Cluster", () -> {
				node("Indexes", null, new int[]{0, 1});
				node("Weights", null, new double[]{1, 1});
				node("Transform", null, translationMatrix(0, 0, 0));
				node("TransformLink", null, translationMatrix(0, 0, 1));
			});
			object("Deformer", 52, "c2", "Cluster", () -> {
				node("Indexes", null, new int[]{2, 3});
				node("Weights", null, new double[]{1, 1});
				node("Transform", null, translationMatrix(0, 0, 0));
				node("TransformLink", null, translationMatrix(0, 1, 1));
			});
			object("AnimationStack", 60, "Take 001", "", null);
			object("AnimationLayer", 61, "Base", "", null);
			object("AnimationCurveNode", 62, "T", "", null);
			object("AnimationCurve", 63, "", "", () -> {
				// Key times in ticks, 0 and 1.5 seconds, with values 0 and 2; the curve reaches J2
				// through curve node 62.
				node("KeyTime", null, new long[]{0, TICKS_PER_SECOND * 3 / 2});
				node("KeyValueFloat", null, new float[]{0, 2});
			});
		});
		// The hierarchy: body and J1 at the top, J2 under J1, the geometry and material under
		// body, the texture under the material, the skin under the geometry, both clusters under
		// the skin, each cluster linked to one joint, the layer under the stack, and the curve
		// node under the layer and on J2.
		node("Connections", () -> {
			connect("OO", 20, 0);
			connect("OO", 21, 0);
			connect("OO", 22, 21);
			connect("OO", 10, 20);
			connect("OO", 30, 20);
			connect("OO", 40, 30);
			connect("OO", 50, 10);
			connect("OO", 51, 50);
			connect("OO", 52, 50);
			connect("OO", 21, 51);
			connect("OO", 22, 52);
			connect("OO", 61, 60);
			connect("OO", 62, 61);
			connect("OP", 62, 22);
			connect("OP", 63, 62);
		});
		Model model = read(dir.resolve("rig.fbx"));
		Mesh body = model.meshes.get(0);
		assertEquals("body", body.name);
		// The geometry becomes a child mesh of the body model it is connected to.
		Mesh quad = body.childs.get(0);
		assertEquals(4, quad.geometries.get(0).getVertices().positions.length);
		assertTrue(quad.geometries.get(0).getVertices().hasSkinning());
		assertEquals("wood", model.materials.get(0).name);
		// Only the file name of C:/maps/wood.png is kept as the texture name.
		assertEquals("wood.png", model.materials.get(0).maps.get(Map.MapType.Diffuse).texture.name);

		JointMotion bind = model.skeleton.getBindPose();
		assertEquals(2, bind.joints.length);
		assertEquals(bind.indexOf(bind.getJoint("J1")), bind.getJoint("J2").getParent());

		JointMotion motion = model.skeleton.getMotion(model.getAnimation(1));
		assertEquals("Take 001", motion.getName());
		assertEquals(2, motion.getJoint("J2").keys.size());
		// A tolerance is used because 69279237000 ticks divided by the tick rate goes through
		// floating point.
		assertEquals(1.5f, motion.getJoint("J2").keys.getTimeAt(1), 1e-6f);
		assertEquals(1.5f, model.getAnimation(1).end, 1e-6f);
	}

	@Test
	void theSkinSitsOnItsVerticesAtTheBindPose(@TempDir Path dir) throws Exception
	{
		out.put("Kaydara FBX Binary  \0\u001a\0".getBytes(StandardCharsets.ISO_8859_1)).putInt(7400);
		node("Objects", () -> {
			object("Geometry", 10, "tri", "Mesh", () -> {
				node("Vertices", null, new double[]{0, 0, 0, 1, 0, 0, 0, 1, 0});
				node("PolygonVertexIndex", null, new int[]{0, 1, -3});
			});
			object("Model", 20, "body", "Mesh", () -> {});
			object("Model", 21, "Bone1", "LimbNode", () -> translation(0, 1, 0));
			object("Deformer", 50, "skin", "Skin", () -> {});
			// One cluster weights all three vertices fully to Bone1.
			object("Deformer", 51, "c1", "Cluster", () -> {
				node("Indexes", null, new int[]{0, 1, 2});
				node("Weights", null, new double[]{1, 1, 1});
				node("Transform", null, translationMatrix(0, 0, 0));
				node("TransformLink", null, translationMatrix(0, 1, 0));
			});
			object("AnimationStack", 60, "Take 001", "", null);
			object("AnimationLayer", 61, "Base", "", null);
		});
		node("Connections", () -> {
			connect("OO", 20, 0);
			connect("OO", 21, 0);
			connect("OO", 10, 20);
			connect("OO", 50, 10);
			connect("OO", 51, 50);
			connect("OO", 21, 51);
			connect("OO", 61, 60);
		});
		Model model = read(dir.resolve("bind.fbx"));
		// the take at time 0 holds Bone1 where TransformLink binds it, so its skin matrix leaves the vertices in place
		model.update(0);
		Vec3 vertex = model.meshes.get(0).childs.get(0).geometries.get(0).getVertices().positions.get(2, new Vec3());
		// Vertex 2 is (0, 1, 0); only its y is compared, against the same vertex after skin matrix
		// 0.
		Vec3 skinned = model.getSkinMatrices()[0].multiply(new Vec3(), vertex);
		assertEquals(vertex.getY(), skinned.getY(), 1e-5f);
	}

	@Test
	void aTextureIndexWithTheTextureOnTheMaterialKeepsTheMaterial(@TempDir Path dir) throws Exception
	{
		out.put("Kaydara FBX Binary  \0\u001a\0".getBytes(StandardCharsets.ISO_8859_1)).putInt(7400);
		node("Objects", () -> {
			object("Geometry", 10, "tri", "Mesh", () -> {
				node("Vertices", null, new double[]{0, 0, 0, 1, 0, 0, 0, 1, 0});
				node("PolygonVertexIndex", null, new int[]{0, 1, -3});
				node("LayerElementMaterial", () -> node("Materials", null, new int[]{0}), 0);
				// The polygon gets texture index 0 while the texture is connected to the material
				// rather than the model; the material assignment must survive that.
				node("LayerElementTexture", () -> node("TextureId", null, new int[]{0}), 0);
			});
			object("Model", 20, "body", "Mesh", () -> {});
			object("Material", 30, "wood", "", () -> {});
			object("Texture", 40, "tex", "", () -> node("FileName", null, "C:/maps/wood.png"));
		});
		node("Connections", () -> {
			connect("OO", 20, 0);
			connect("OO", 10, 20);
			connect("OO", 30, 20);
			connect("OO", 40, 30);
		});
		Model model = read(dir.resolve("textured.fbx"));
		assertEquals("wood", model.materials.get(0).name);
		// The material index stays 0, so the texture layer does not override the polygon's
		// material.
		assertEquals(0, model.meshes.get(0).childs.get(0).geometries.get(0).getMaterialID());
	}
}

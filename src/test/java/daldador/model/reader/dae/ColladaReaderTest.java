/*
 * Reads COLLADA text through the engine and checks the meshes, material, skeleton and animation it
 * produces. DAE is a complete document built partly with source. read wraps the engine call with
 * an asset manager and animated settings, and checkModel holds the expectations for DAE; both are
 * public, and FbxReaderTest reads through read as well. The later tests edit DAE with string
 * replacements to cover a root joint at the origin, a node animation with no skin, and a
 * single-axis channel that ends before the full-vector one.
 */
package daldador.model.reader.dae;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldador.animation.KeyFrame;
import daldador.engine.BonzaiEngine;
import daldador.io.Stream;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.JointMotion;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.asset.AssetManager;
import daldador.model.material.Map;
import daldador.model.reader.ModelReaderSettings;
import daldador.texture.TextureList;

public class ColladaReaderTest
{
	/** Two meshes (triangles under a skin, polylist under a child node), a textured material, two joints, one animation. */
	public static final String DAE = "<?xml version=\"1.0\"?><COLLADA version=\"1.4.1\">"
		+ "<library_images><image id=\"img\"><init_from>wood.png</init_from></image></library_images>"
		+ "<library_effects><effect id=\"fx\"><profile_COMMON>"
		+ "<newparam sid=\"surf\"><surface type=\"2D\"><init_from>img</init_from></surface></newparam>"
		+ "<newparam sid=\"smp\"><sampler2D><source>surf</source></sampler2D></newparam>"
		+ "<technique sid=\"common\"><phong><diffuse><texture texture=\"smp\" texcoord=\"uv\"/></diffuse></phong></technique>"
		+ "</profile_COMMON></effect></library_effects>"
		+ "<library_materials><material id=\"wood\" name=\"wood\"><instance_effect url=\"#fx\"/></material></library_materials>"
		+ "<library_geometries>"
		+ "<geometry id=\"quad\" name=\"quad\"><mesh>" + source("quad-pos", 3, "0 0 0 1 0 0 1 1 0 0 1 0") + source("quad-uv", 2, "0 0 1 0 1 1 0 1")
		+ "<vertices id=\"quad-vtx\"><input semantic=\"POSITION\" source=\"#quad-pos\"/></vertices>"
		+ "<triangles material=\"mat\" count=\"2\"><input semantic=\"VERTEX\" source=\"#quad-vtx\" offset=\"0\"/>"
		+ "<input semantic=\"TEXCOORD\" source=\"#quad-uv\" offset=\"1\"/><p>0 0 1 1 2 2 0 0 2 2 3 3</p></triangles></mesh></geometry>"
		+ "<geometry id=\"tri\" name=\"tri\"><mesh>" + source("tri-pos", 3, "0 0 0 1 0 0 0 1 0")
		+ "<vertices id=\"tri-vtx\"><input semantic=\"POSITION\" source=\"#tri-pos\"/></vertices>"
		+ "<polylist material=\"wood\" count=\"1\"><input semantic=\"VERTEX\" source=\"#tri-vtx\" offset=\"0\"/><vcount>3</vcount><p>0 1 2</p></polylist>"
		+ "</mesh></geometry></library_geometries>"
		+ "<library_controllers><controller id=\"skin\"><skin source=\"#quad\">"
		+ "<bind_shape_matrix>1 0 0 0 0 1 0 0 0 0 1 0 0 0 0 1</bind_shape_matrix>"
		+ "<source id=\"skin-j\"><Name_array count=\"2\">J1 J2</Name_array><technique_common><accessor count=\"2\" stride=\"1\"><param/></accessor></technique_common></source>"
		+ source("skin-m", 16, "1 0 0 0 0 1 0 0 0 0 1 -1 0 0 0 1 1 0 0 0 0 1 0 -1 0 0 1 -1 0 0 0 1") + source("skin-w", 1, "1")
		+ "<joints><input semantic=\"JOINT\" source=\"#skin-j\"/><input semantic=\"INV_BIND_MATRIX\" source=\"#skin-m\"/></joints>"
		+ "<vertex_weights count=\"4\"><input semantic=\"JOINT\" source=\"#skin-j\" offset=\"0\"/><input semantic=\"WEIGHT\" source=\"#skin-w\" offset=\"1\"/>"
		+ "<vcount>1 1 1 1</vcount><v>0 0 0 0 1 0 1 0</v></vertex_weights></skin></controller></library_controllers>"
		+ "<library_animations><animation id=\"anim\">" + source("anim-in", 1, "0 1.5") + source("anim-out", 3, "0 1 0 0 2 0")
		+ "<sampler id=\"anim-s\"><input semantic=\"INPUT\" source=\"#anim-in\"/><input semantic=\"OUTPUT\" source=\"#anim-out\"/></sampler>"
		+ "<channel source=\"#anim-s\" target=\"J2/location\"/></animation></library_animations>"
		+ "<library_visual_scenes><visual_scene id=\"scene\"><node id=\"rig\" name=\"rig\">"
		+ "<node id=\"J1\" name=\"J1\" sid=\"J1\" type=\"JOINT\"><translate sid=\"location\">0 0 1</translate>"
		+ "<node id=\"J2\" name=\"J2\" sid=\"J2\" type=\"JOINT\"><translate sid=\"location\">0 1 0</translate></node></node></node>"
		+ "<node id=\"skinned\" name=\"skinned\"><instance_controller url=\"#skin\"><bind_material><technique_common>"
		+ "<instance_material symbol=\"mat\" target=\"#wood\"/></technique_common></bind_material></instance_controller>"
		+ "<node id=\"plain\" name=\"plain\"><translate sid=\"location\">2 0 0</translate><instance_geometry url=\"#tri\"/></node></node>"
		+ "</visual_scene></library_visual_scenes></COLLADA>";

	/**
	 * Wraps values in a float_array with an accessor whose count is values divided by stride; e.g.
	 * 12 values with stride 3 give array count 12 and accessor count 4. Values must be separated
	 * by single spaces, since the count comes from splitting on one space.
	 */
	private static String source(String id, int stride, String values)
	{
		int count = values.split(" ").length;
		return "<source id=\"" + id + "\"><float_array count=\"" + count + "\">" + values + "</float_array><technique_common>"
			+ "<accessor count=\"" + (count / stride) + "\" stride=\"" + stride + "\"><param/></accessor></technique_common></source>";
	}

	public static Model read(File file) throws Exception
	{
		AssetManager assets = new AssetManager();
		assets.textures = new TextureList(null);
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(file.getPath());
		// animated is turned on because the checks below expect a skeleton and animations in the
		// result.
		settings.animated = true;
		return BonzaiEngine.get().read(assets, settings);
	}

	/** Checks the model that DAE describes; the texture name is given, since a KMZ puts it under its images folder. */
	public static void checkModel(Model model, String texture)
	{
		// Only one top-level mesh is expected, because the plain node sits inside the skinned node
		// and so appears under skinned.childs.
		assertEquals(1, model.meshes.size());
		Mesh skinned = model.meshes.get(0);
		assertEquals("skinned", skinned.name);
		assertTrue(skinned.geometries.get(0).getVertices().hasSkinning());
		// Material 0 reaches the skinned quad through bind_material, which maps the triangles'
		// symbol mat to the material wood.
		assertEquals(0, skinned.geometries.get(0).getMaterialID());
		Mesh plain = skinned.childs.get(0);
		assertEquals("plain", plain.name);
		// the polylist names the material itself, without a bind_material
		assertEquals(0, plain.geometries.get(0).getMaterialID());

		assertEquals(1, model.materials.size());
		assertEquals("wood", model.materials.get(0).name);
		assertEquals(texture, model.materials.get(0).maps.get(Map.MapType.Diffuse).texture.name);

		JointMotion bind = model.skeleton.getBindPose();
		assertEquals(2, bind.joints.length);
		// J2 is nested in J1 in the scene, so its parent index is J1's position in the bind pose.
		assertEquals(bind.indexOf(bind.getJoint("J1")), bind.getJoint("J2").getParent());

		// The skeleton motion is looked up from animation 1; its J2 keys come from the anim-in
		// times 0 and 1.5, and the last time also sets the end.
		JointMotion motion = model.skeleton.getMotion(model.getAnimation(1));
		assertEquals(2, motion.getJoint("J2").keys.size());
		assertEquals(0f, motion.getJoint("J2").keys.getTimeAt(0));
		assertEquals(1.5f, motion.getJoint("J2").keys.getTimeAt(1));
		assertEquals(1.5f, model.getAnimation(1).end);
	}

	@Test
	void readsMeshesMaterialSkeletonAndAnimation(@TempDir Path dir) throws Exception
	{
		File file = dir.resolve("model.dae").toFile();
		Files.writeString(file.toPath(), DAE);
		checkModel(read(file), "wood.png");
	}

	@Test
	void aRootJointAtTheOriginKeepsTheMotion(@TempDir Path dir) throws Exception
	{
		File file = dir.resolve("origin.dae").toFile();
		// Removing J1's translate leaves the root joint at the origin, and every check, the motion
		// included, must still pass.
		Files.writeString(file.toPath(), DAE.replace("<translate sid=\"location\">0 0 1</translate>", ""));
		checkModel(read(file), "wood.png");
	}

	@Test
	void aNodeAnimationAloneIsTheAnimationPlayed(@TempDir Path dir) throws Exception
	{
		File file = dir.resolve("node.dae").toFile();
		// The channel now targets the plain node, the controller library is removed, and the
		// skinned node instances the quad geometry directly, so the file has no skeleton and the
		// node keyframes are its only animation.
		Files.writeString(file.toPath(), DAE.replace("J2/location", "plain/location").replaceAll("<library_controllers>.*</library_controllers>", "")
			.replace("<instance_controller url=\"#skin\">", "<instance_geometry url=\"#quad\">").replace("</instance_controller>", "</instance_geometry>"));
		Model model = read(file);
		assertNull(model.skeleton);
		assertEquals(1, model.getNumAnimations());
		// That single animation is also the one the model's animation context plays.
		assertSame(model.getAnimation(0), model.getAnimationContext().getKeyFrameAnimation());
		// plain is the child of the first mesh, and its transform keys carry the 1.5-second time
		// from anim-in.
		assertEquals(1.5f, model.meshes.get(0).childs.get(0).getTransforms().getTimeAt(1));
	}

	@Test
	void aVectorChannelEndingBeforeAnotherChannelHoldsItsLastKey(@TempDir Path dir) throws Exception
	{
		File file = dir.resolve("channels.dae").toFile();
		// A second animation targets only the X of plain's location, with keys at 0 and 3 and
		// values 2 and 5; replacing the closing tag puts it inside library_animations after the
		// first animation.
		String x = "<animation id=\"animX\">" + source("animX-in", 1, "0 3") + source("animX-out", 1, "2 5")
			+ "<sampler id=\"animX-s\"><input semantic=\"INPUT\" source=\"#animX-in\"/><input semantic=\"OUTPUT\" source=\"#animX-out\"/></sampler>"
			+ "<channel source=\"#animX-s\" target=\"plain/location.X\"/></animation></library_animations>";
		Files.writeString(file.toPath(), DAE.replace("J2/location", "plain/location").replace("</library_animations>", x));
		KeyFrame<Transform> keys = read(file).meshes.get(0).childs.get(0).getTransforms();
		// The merged keys run 0, 1.5 and 3. At time 3, X takes 5 from its own channel, Y holds 2,
		// the last value of the full-location channel that stopped at 1.5, and Z stays 0.
		assertEquals(3f, keys.getTimeAt(2));
		assertEquals(new Vec3(5, 2, 0), keys.getValueAt(2).getPosition(new Vec3()));
	}
}

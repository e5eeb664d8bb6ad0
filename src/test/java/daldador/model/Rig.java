package daldador.model;

import daldador.animation.Animation;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.asset.AssetManager;

/**
 * Small skinned models for the model and animation tests: a chain of joints, each offset from its
 * parent, whose second joint turns about Z by the given angle at times 0, 1, 2 ...
 */
public final class Rig
{
	public static Transform at(Vec3 position, float angleZ)
	{
		return new Transform().setPosition(position).setRotation(new Quat().setAxisAngle(Vec3.axisZ, angleZ));
	}

	public static JointMotion chain(String name, String[] joints, Vec3 offset, float... angles)
	{
		Joint[] chain = new Joint[joints.length];
		for(int j = 0; j < chain.length; j++)
		{
			chain[j] = new Joint(joints[j]);
			chain[j].parent = j - 1;
			for(int k = 0; k < angles.length; k++) chain[j].keys.insert(k, at(j == 0 ? Vec3.zero : offset, j == 1 ? angles[k] : 0));
		}
		return new JointMotion(name, chain);
	}

	public static JointMotion arm(String name, float... angles)
	{
		return chain(name, new String[] {"root", "arm"}, Vec3.axisY, angles);
	}

	/** Joints root and arm (at y = 1); vertex 2, at (0, 2, 0), follows the arm; motion "wave" turns it by 0, 1, 0.5 rad. */
	public static Model model()
	{
		Model model = new Model(new AssetManager());
		model.name = "rig";
		VertexData vertices = new VertexData();
		vertices.positions = new Vec3Array(new float[] {0, 0, 0, 1, 0, 0, 0, 2, 0});
		vertices.skin = new SkinData(3);
		for(int i = 0; i < 3; i++) vertices.skin.skinVertices.set(i, 0, i == 2 ? 1 : 0, 1f);
		Mesh mesh = new Mesh();
		mesh.name = "body";
		mesh.geometries.add(new GeometryData(new FaceData(new Faces(1).set(0, new int[] {0, 1, 2}), vertices), -1));
		model.meshes.add(mesh);
		model.skeleton = new Skeleton(arm(JointMotion.BIND_POSE, 0));
		model.addAnimationBindPose();
		Animation wave = new Animation();
		wave.name = "wave";
		wave.end = 2;
		model.addAnimation(wave, arm("wave", 0, 1, 0.5f));
		model.skeleton.makeBindPoseMatrices();
		model.initialize();
		return model;
	}

	/** Position of vertex 2 after skinning with the model's current pose. */
	public static Vec3 skinnedTip(Model model)
	{
		GeometryData geometry = model.meshes.get(0).geometries.get(0);
		geometry.onVerticesAccess(true, true);
		return geometry.getCpuVertices().positions.get(2, new Vec3());
	}
}

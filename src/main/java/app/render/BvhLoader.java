/*
 * Reads a BVH-style skeleton and motion from a token stream and turns them into a model's
 * skeleton, bind pose and one keyed animation. parseJoint recursively appends joints to the shared
 * list in depth-first order, so a parent always comes before its children. readMotion then reads
 * each frame row in that same list order, with one float per channel of every non-end joint.
 * buildModel turns the list into Joint objects, keys and an Animation. It must run after the other
 * two, because it reads offsets, channels and per-frame values from the list.
 */
package app.render;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import daldador.animation.Animation;
import daldador.math.MathFunc;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.Joint;
import daldador.model.JointMotion;
import daldador.model.Model;
import daldador.model.Skeleton;
import daldador.model.reader.FileTokenizer;
import daldador.model.reader.ModelReaderSettings;
import daldador.util.FastVector;

public final class BvhLoader
{
	/**
	 * Joints in pre-order; the list index serves as the joint's parent index and fixes the column
	 * order of every motion row.
	 */
	private final FastVector<BvhJoint> joints = new FastVector<BvhJoint>();
	private int frameCount = 0;
	private float frameTime = 0;

	/**
	 * Counts braces in depth, and only keywords at depth 1 belong to this joint; nested JOINT and
	 * End blocks recurse and consume their own braces, so the brace that brings depth back to 0
	 * ends this joint, while a "}" before any "{" drives it to -1 and throws.
	 */
	public final void parseJoint(FileTokenizer tokenizer, BvhJoint parent, String name, boolean isEnd) throws IOException
	{
		final BvhJoint joint = new BvhJoint();
		joint.name = name;
		joint.parent = parent;
		joint.isEnd = isEnd;
		joints.add(joint);

		for (int depth = 0; tokenizer.hasMoreTokens();)
		{
			final String s = tokenizer.nextString();
			if (s.equals("#"))
			{
				tokenizer.ignoreLine();
			}
			else if (s.equals("{"))
			{
				depth++;
			}
			else if (s.equals("}"))
			{
				depth--;

				if (depth <= 0)
				{
					if (depth < 0) throw new IOException("Non closing bracket");
					break;
				}
			}
			else if (depth == 1)
			{
				if ("OFFSET".equals(s))
				{
					joint.offset = new Vec3(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
				}
				else if ("CHANNELS".equals(s))
				{
					// A negative count is rejected, while zero leaves an empty channel array and
					// no values to read per frame.
					final int count = tokenizer.nextInt();
					if (count < 0) throw new IOException("Invalid channel count: " + count);

					final ArrayList<String> list = new ArrayList<String>();
					for (int i = 0; i < count; i++)
					{
						if (!tokenizer.hasMoreTokens()) throw new IOException("Unexpected end of channel list");
						list.add(tokenizer.nextString());
					}

					joint.channels = list.toArray(new String[list.size()]);
				}
				else if ("JOINT".equals(s))
				{
					parseJoint(tokenizer, joint, tokenizer.nextString(), false);
				}
				else if ("End".equals(s))
				{
					tokenizer.nextString(); // "Site"
					// An end site is named after its parent, so "Hip" gives "HipEnd"; it has no
					// channels and is skipped by readMotion.
					parseJoint(tokenizer, joint, joint.name + "End", true);
				}
			}
		}
	}
	
	/**
	 * The four header words are consumed without checking their text; each frame then takes
	 * channels.length floats per non-end joint, so channels must have been set for all of them.
	 */
	public final void readMotion(FileTokenizer tokenizer) throws IOException
	{
		// read the header of the motion section
		{
			tokenizer.nextString(); // Frames:
			frameCount = tokenizer.nextInt();
			tokenizer.nextString(); // Frame
			tokenizer.nextString(); // Time:
			frameTime = tokenizer.nextFloat();
		}

		for (int i = 0; i < frameCount; i++)
		{
			final FileTokenizer motionTokenizer = tokenizer;
			BvhJoint bvhJoint,joint = null;

			for (int j = 0; j < joints.size(); j++)
			{
				bvhJoint = joints.get(j);
				if (bvhJoint.isEnd) continue;

				final float[] list = new float[bvhJoint.channels.length];
				for (int n = 0; n < list.length; n++)
				{
					list[n] = motionTokenizer.nextFloat();
				}

				bvhJoint.frames.add(list);
			}
		}
	}
	
	public final void buildModel(Model model, ModelReaderSettings settings)
	{
		// This local array shadows the field; this.joints is the parsed list.
		final Joint[] joints = new Joint[this.joints.size()];

		// add skeleton
		{
			BvhJoint bvhJoint;
			Joint joint;

			for (int i = 0; i < joints.length; i++)
			{
				bvhJoint = this.joints.get(i);

				joint = new Joint(bvhJoint.name);

				// set parent
				if (bvhJoint.parent != null)
				{
					joint.setParent(this.joints.indexOf(bvhJoint.parent));
				}

				// set bind-pose
				if (bvhJoint.offset != null)
				{
					final Transform t = new Transform();
					t.setPosition(bvhJoint.offset);
					joint.keys.insert(0, t);
				}
				else
				{
					joint.keys.insert(0, new Transform());
				}

				joints[i] = joint;
			}

			// The bind pose starts from offsets only; frame 0 overwrites it below.
			final JointMotion bindPose = new JointMotion("bind-pose", joints);
			Skeleton skeleton = new Skeleton(bindPose);
			model.skeleton = skeleton;
			model.addAnimationBindPose();
			
			Vec3 v = new Vec3();
			Quat q = new Quat(), r = new Quat();

			if (frameCount > 0)
			{
				final JointMotion aP = bindPose.duplicateHierarchy(settings.getDefaultSkinAnimName());
				for (int i = 0; i < aP.joints.length; i++)
				{
					bvhJoint = this.joints.get(i);

					joint = aP.joints[i];
					final Joint bindJoint = joints[i];
					for (int frame = 0; frame < frameCount; frame++)
					{
						final Transform t = new Transform();
						if (!bvhJoint.isEnd)
						{
							v.set(bvhJoint.offset);
							q.setIdentity();

							float[] list = bvhJoint.frames.get(frame);
							// Position channels replace offset components, and rotations compose
							// in channel order as q = q * r, so Zrotation, Xrotation, Yrotation
							// gives Rz*Rx*Ry.
							for (int n = 0; n < bvhJoint.channels.length; n++)
							{
								final String type = bvhJoint.channels[n];
								final float val = list[n];
								if ("Xposition".equals(type))
								{
									v.setX(val);
								}
								else if ("Yposition".equals(type))
								{
									v.setY(val);
								}
								else if ("Zposition".equals(type))
								{
									v.setZ(val);
								}
								else if ("Xrotation".equals(type))
								{
									r.setAxisAngle(Vec3.axisX, MathFunc.toRadians(val));
									q.multiply(q, r);
								}
								else if ("Yrotation".equals(type))
								{
									r.setAxisAngle(Vec3.axisY, MathFunc.toRadians(val));
									q.multiply(q, r);
								}
								else if ("Zrotation".equals(type))
								{
									r.setAxisAngle(Vec3.axisZ, MathFunc.toRadians(val));
									q.multiply(q, r);
								}
							}
							t.setPosition(v);
							t.setRotation(q);
						}
						else if (bvhJoint.offset != null)
						{
							t.setPosition(bvhJoint.offset);
						}
						// Keys are timed at frame * frameTime, so with frameTime 0.04, frame 3
						// sits at 0.12.
						joint.keys.insert(frame * frameTime, t);

						// Copying frame 0 into the bind key makes the bind pose equal the first
						// frame.
						if (frame == 0)
						{
							final Transform bg = bindJoint.keys.getValueAt(0);
							bg.set(t);
							bindJoint.keys.setValueAt(0, bg);
						}
					}
				}

				final Animation a = new Animation();
				// With 100 frames at 0.04 the animation ends at 3.96, the time of the last key.
				a.end = (frameCount - 1) * frameTime;
				model.addAnimation(a, aP);
			}

			// sort may reorder joints; a non-null parent map makes applySort remap the model to
			// match.
			final HashMap newParents = skeleton.sort();
			skeleton.makeBindPoseMatrices();
			if (newParents != null)
			{
				skeleton.applySort(model, newParents);
			}

			// Picks index 1 when more than one animation exists, otherwise index 0.
			model.getAnimationContext().setAnimation(model.getAnimation(model.getNumAnimations() > 1 ? 1 : 0));
		}
	}
	
	/**
	 * Per-joint parse state; each entry in frames holds one frame's values, aligned index by index
	 * with channels.
	 */
	static final class BvhJoint
	{
		String name;
		BvhJoint parent;
		boolean isEnd;

		Vec3 offset;
		String[] channels;

		final FastVector<float[]> frames = new FastVector<float[]>();
	}
}

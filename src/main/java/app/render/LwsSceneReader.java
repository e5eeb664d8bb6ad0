/*
 * Reads a scene text stream whose header is a single-line LWSC block into a ChannelSet of BoneAnim
 * entries, each owning AnimChannel entries. readScene finds the header, then parseSceneChunks
 * walks the remaining single-line blocks: object and null lines open a BoneAnim, AddBone opens a
 * channel under the latest one, and motion lines pull envelope blocks through readKeyChunk and
 * buildKeyFrame. After parsing, resolveHierarchy links parents and marks roots,
 * collectFlexConstraints pairs flexible channels into muscles, and computeFrameRange fills missing
 * keys, bakes transforms parent-first and solves the muscles. chunkReader is shared state that
 * exists only during one readScene call.
 */
package app.render;

import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.TreeSet;

import app.render.SceneAnim.AnimChannel;
import app.render.SceneAnim.BoneAnim;
import app.render.SceneAnim.BoneKeyer;
import app.render.SceneAnim.ChannelSet;
import app.render.SceneAnim.KeyType;
import app.render.SceneAnim.Muscle;
import app.render.SceneAnim.MuscleKey;
import app.render.SceneAnim.MuscleRange;
import app.render.SceneAnim.SceneKeyword;
import app.render.SceneReader.SceneBlock;
import app.render.SceneReader.SceneLine;
import daldador.animation.KeyFrame;
import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.math.MathFunc;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.reader.ModelReaderSettings;
import daldador.util.FastVector;

public final class LwsSceneReader
{
	private final Transform							axisFlip;
	/**
	 * Set and cleared by readScene; the parsing helpers read blocks through it, so they only work
	 * inside that call.
	 */
	private SceneReader								chunkReader	= null;
	/**
	 * Both start at -1 so the first pre-increment yields index 0. itemCount is never reset per
	 * object, so channel indices are unique across the whole scene, not within one BoneAnim.
	 */
	private int										boneCount	= -1, itemCount = -1;

	public LwsSceneReader()
	{
		// Math.PI radians is a half turn, so axisFlip rotates 180 degrees about Y.
		Quat qs = new Quat().setAxisAngle(Vec3.axisY, (float) Math.PI * 1.0f);
		axisFlip = new Transform();
		axisFlip.setRotation(qs);
	}

	/**
	 * Throws IOException when no LWSC header is found; the reader is closed whether parsing
	 * succeeds or throws.
	 */
	public final ChannelSet readScene(Stream in, ModelReaderSettings settings) throws IOException
	{
		boolean isLWS = false;
		chunkReader = new SceneReader(in);
		boneCount = -1;
		itemCount = -1;
		try
		{
			chunkReader.reset();
			settings.fireStreamAccess_(in);
			{
				SceneBlock data = null;
				// Only single-line blocks are checked, and blocks before the header are consumed
				// and ignored. The loop stops right after the header, so parsing resumes at the
				// next block.
				while ((data = chunkReader.readNext()) != null)
				{
					if (data.lines.size() != 1)
					{
						continue;
					}

					switch (data.getLine(0).keyword)
					{
						case LWSC:
							isLWS = true;
						break;
					}
					if (isLWS == true)
					{
						break;
					}
				}
			}
			if (isLWS == false)
			{
				throw new IOException("LWS file format not supported.");
			}

			ChannelSet scene = new ChannelSet();
			parseSceneChunks(scene);
			return scene;
		}
		finally
		{
			chunkReader.close();
			chunkReader = null;
		}

	}

	/**
	 * cbone is the most recent object or null and cobj the most recent channel under it. Loading a
	 * new object clears cobj, so channel lines before the next AddBone throw. Multi-line blocks
	 * are skipped here because envelope blocks are consumed inside readKeyChunk.
	 */
	private void parseSceneChunks(ChannelSet scene) throws IOException
	{
		final String error1 = "Bone not found.";
		final String error2 = "Instance not found.";

		SceneBlock data = null;
		BoneAnim cbone = null;
		AnimChannel cobj = null;
		while ((data = chunkReader.readNext()) != null)
		{
			if (data.lines.size() != 1)
			{
				continue;
			}

			SceneLine line = data.getLine(0);
			switch (line.keyword)
			{
				case PreviewFirstFrame:
					scene.startFrame = ParserUtils.parseInt(line.value);
				break;

				case PreviewLastFrame:
					scene.endFrame = ParserUtils.parseInt(line.value);
				break;

				case CurrentFrame:
					// Parsed and dropped; the current frame has no effect on the result.
					ParserUtils.parseInt(line.value); // time
				break;

				case FramesPerSecond:
					scene.fps = ParserUtils.parseInt(line.value);
				break;

				case LoadObjectLayer:
				{
					boneCount++;
					StringTokenizer st = new StringTokenizer(line.value);
					// The first token is skipped; switching delimiters makes the name everything
					// after it up to a tab or line break, spaces included.
					st.nextToken();
					(cbone = new BoneAnim()).index = boneCount;
					cbone.name = st.nextToken("\t\n\r\f");
					scene.bones.add(cbone);
					cobj = null;
				}
				break;

				case AddNullObject:
				{
					boneCount++;
					StringTokenizer st = new StringTokenizer(line.value);
					(cbone = new BoneAnim()).index = boneCount;
					// Unlike LoadObjectLayer, only the first whitespace-separated token becomes
					// the name.
					cbone.name = st.nextToken();
					scene.bones.add(cbone);
					cobj = null;
				}
				break;

				// The hex value targets cobj when a channel is open, otherwise cbone.
				case ParentItem:
					if (cobj == null)
					{
						if (cbone == null)
						{
							throw new IOException(error2);
						}
						final int lp = Integer.parseInt(line.value, 16);
						// Bit 0x10000000 marks an object parent whose index sits in the low 28
						// bits, e.g. "10000002" gives parentIndex 2; without it the object is a
						// root.
						if ((lp & 0x10000000) != 0)
						{
							cbone.parentIndex = lp & 0x0fffffff;
						}
						else
						{
							cbone.parentIndex = -1;
						}
					}
					else
					{
						final int lp = Integer.parseInt(line.value, 16);
						if ((lp & 0x10000000) != 0)
						{
							cobj.parentId = lp & 0x0fffffff;
							cobj.parentBoneId = -1;
						}
						else if ((lp & 0x40000000) != 0)
						{
							final int bi = (lp & 0x0fff0000) >> 16;
							cobj.parentId = lp & 0x0000ffff;
							cobj.parentBoneId = bi;
						}
						else
						{
							cobj.parentId = -1;
							cobj.parentBoneId = -1;
						}
					}
				break;

				case AddBone:
				{
					if (cbone == null)
					{
						throw new IOException(error2);
					}
					itemCount++;
					cobj = new AnimChannel();
					// Index from the scene-wide counter; resolveHierarchy matches parentBoneId
					// against this value.
					cobj.index = itemCount;
					cbone.channels.add(cobj);
				}
				break;

				case BoneName:
					if (cobj == null)
					{
						throw new IOException(error1);
					}
					cobj.boneName = line.value;
				break;

				case BoneRestPosition:
				{
					if (cobj == null)
					{
						throw new IOException(error1);
					}
					Vec3 v = parseVec3(line.value);
				}
				break;

				case BoneRestDirection:
				{
					if (cobj == null)
					{
						throw new IOException(error1);
					}
					Vec3 v = parseVec3(line.value);
				}
				break;

				case BoneRestLength:
					if (cobj == null)
					{
						throw new IOException(error1);
					}
					// The rest length is stored as the channel weight.
					cobj.weight = ParserUtils.parseFloat(line.value);
				break;

				case BoneWeightMapName:
					if (cobj == null)
					{
						throw new IOException(error1);
					}
					cobj.weightMapName = line.value;
				break;

				case BoneMotion:
				{
					if (cobj == null)
					{
						throw new IOException(error1);
					}
					// readKeyChunk reads further blocks from chunkReader, so the main loop resumes
					// after the whole envelope.
					cobj.inFrame = readKeyChunk(data);
				}
				break;

				case ObjectMotion:
				{
					if (cbone == null)
					{
						throw new IOException(error2);
					}
					cbone.inFrame = readKeyChunk(data);
				}
				break;

				case BoneMuscleFlex:
				{
					if (cobj == null)
					{
						throw new IOException(error1);
					}
					cobj.flexible = true;
				}
				break;

				case GoalObject:
				{
					if (cobj == null)
					{
						throw new IOException(error1);
					}
					else if (cobj.applier != null)
					{
						throw new IOException("Multiple bone constraint not supported.");
					}

					// The file value is 1-based; "3" gives ci 2.
					int ci = ParserUtils.parseInt(line.value) - 1;
					cobj.applier = new BoneKeyer(scene, ci);
				}
				break;
			}
		}
		// Order matters: flex collection walks the children and extraChannels that
		// resolveHierarchy builds, and baking starts from its root list extraBones.
		resolveHierarchy(scene);
		collectFlexConstraints(scene);
		computeFrameRange(scene);
	}

	/**
	 * Expects, right after the motion line, a NumChannels block, then per channel a Channel block
	 * and a multi-line block of Envelope, INTEGER key count and that many key lines. A channel
	 * number outside 0 to 8 overruns the nine-slot list.
	 */
	private KeyFrame<Transform> readKeyChunk(SceneBlock section) throws IOException
	{
		SceneLine data = null;
		data = section.getLine(0);
		if (data.keyword != SceneKeyword.ObjectMotion && data.keyword != SceneKeyword.BoneMotion)
		{
			throw new IOException("Wrong key chunk.");
		}

		int ci = 0;
		section = chunkReader.readNext();
		data = null;
		data = section.getLine(0);
		if (data.keyword != SceneKeyword.NumChannels)
		{
			throw new IOException("Wrong key chunk.");
		}
		ci = ParserUtils.parseInt(data.value);

		// Group keys by channel.
		FastVector<MuscleRange>[] list = new FastVector[9];
		for (int i = 0; i < list.length; i++)
		{
			list[i] = new FastVector<MuscleRange>();
		}

		for (int i = 0; i < ci; i++)
		{
			section = chunkReader.readNext();
			data = section.getLine(0);
			if (data.keyword != SceneKeyword.Channel)
			{
				throw new IOException("A channel chunk is expected.");
			}

			int channel = ParserUtils.parseInt(data.value);
			section = chunkReader.readNext();
			if (section.lines.size() <= 1)
			{
				throw new IOException("A multiple block line is expected.");
			}

			int key = 0;
			data = section.getLine(key);
			key++;
			if (data.keyword != SceneKeyword.Envelope)
			{
				throw new IOException("Envelope chunk expected");
			}
			data = section.getLine(key);
			key++;
			if (data.keyword != SceneKeyword.INTEGER)
			{
				throw new IOException("Integer chunk expected");
			}
			// The key count is read from the line's token, not its value.
			int cr = ParserUtils.parseInt(data.token);
			for (int k = 0; k < cr; k++)
			{
				data = section.getLine(key);
				key++;

				StringTokenizer st = new StringTokenizer(data.value);
				MuscleRange rangKey = new MuscleRange();
				// Each key line holds value, time, key type, then six floats kept in values.
				rangKey.value = ParserUtils.parseFloat(st.nextToken());
				rangKey.time = ParserUtils.parseFloat(st.nextToken());
				// The key type is converted but not kept, so every key is stored the same way.
				KeyType.fromIndex(ParserUtils.parseInt(st.nextToken()));
				rangKey.values = new float[6];
				for (int ck = 0; ck < 6; ck++)
				{
					rangKey.values[ck] = ParserUtils.parseFloat(st.nextToken());
				}
				// Keys of one channel keep file order; the merge by time happens in buildKeyFrame.
				list[channel].add(rangKey);
			}
		}

		// Build one pose after the other.
		return buildKeyFrame(list);
	}

	/**
	 * Merges the nine channel lists into one key per distinct time. For example, channel 0 keys at
	 * 0 and 1 plus a channel 4 key at 0.5 give three keys at 0, 0.5 and 1; components with no key
	 * at a time keep the Transform default.
	 */
	private static KeyFrame<Transform> buildKeyFrame(FastVector<MuscleRange>[] list)
	{
		// Create keys and assign time indices.
		TreeSet<Float> times = new TreeSet<Float>();
		for (int i = 0; i < list.length; i++)
		{
			if (list[i] == null)
			{
				continue;
			}
			for (MuscleRange k : list[i])
			{
				times.add(k.time);
			}
		}

		// The array is sorted and holds every key time, so the binarySearch below always finds an
		// exact slot.
		float[] tli = MathFunc.timeSetToArray(times);

		MuscleKey[] keys = new MuscleKey[tli.length];
		for (int i = 0; i < tli.length; i++)
		{
			keys[i] = new MuscleKey();
			keys[i].time = tli[i];
		}

		// Assign data: channels 0-2 position, 3-5 angles, 6-8 scale.
		Vec3 vec = new Vec3();
		for (int i = 0; i < list.length; i++)
		{
			if (list[i] == null)
			{
				continue;
			}
			for (MuscleRange k : list[i])
			{
				final float time = k.time;
				final float value = k.value;
				MuscleKey v = keys[Arrays.binarySearch(tli, time)];
				Transform d = v.transform;
				switch (i)
				{
					case 0:
						d.setPosition(d.getPosition(vec).setX(value));
					break;
					case 1:
						d.setPosition(d.getPosition(vec).setY(value));
					break;
					case 2:
						// Z position is negated while X and Y are copied as read.
						d.setPosition(d.getPosition(vec).setZ(-value));
					break;

					// Angle channels only collect into flex; the rotation is built once all three
					// may have been set.
					case 3:
					{
						if (v.flex == null)
						{
							v.flex = new Vec3();
						}
						v.flex.setX(value);
					}
					break;
					case 4:
					{
						if (v.flex == null)
						{
							v.flex = new Vec3();
						}
						v.flex.setY(value);
					}
					break;
					case 5:
					{
						if (v.flex == null)
						{
							v.flex = new Vec3();
						}
						v.flex.setZ(value);
					}
					break;

					case 6:
						d.setScale(d.getScale(vec).setX(value));
					break;
					case 7:
						d.setScale(d.getScale(vec).setY(value));
					break;
					case 8:
						d.setScale(d.getScale(vec).setZ(value));
					break;
				}
			}
		}

		// Build frame
		KeyFrame<Transform> frame = new KeyFrame<Transform>(keys.length);
		for (MuscleKey key : keys)
		{
			// Position is optional.
			if (key.transform.hasPosition())
			{
				// A zero position and a scale for which isUnitVector holds are removed, leaving
				// those components unset on the key.
				if (key.transform.getPosition(new Vec3()).isZeroVector())
				{
					key.transform.setPosition(null);
				}
			}
			if (key.transform.hasScale())
			{
				if (key.transform.getScale(new Vec3()).isUnitVector())
				{
					key.transform.setScale(null);
				}
			}
			// Rotation is cleared first, so a key only gets one when some angle is nonzero.
			key.transform.setRotation(null);

			if (key.flex != null && !key.flex.isZeroVector())
			{
				Quat q = new Quat();
				// Composed as Y, then X, then Z, with the X and Y angle values negated and Z kept.
				q.setAxisAngle(Vec3.axisY, -key.flex.getX());
				q.multiply(q, new Quat().setAxisAngle(Vec3.axisX, -key.flex.getY()));
				q.multiply(q, new Quat().setAxisAngle(Vec3.axisZ, +key.flex.getZ()));
				key.transform.setRotation(q);
			}
			frame.insert(key.time, key.transform);
		}
		return frame;
	}

	// //////////////////////////////
	// Scene block handling
	// //////////////////////////////
	protected static Vec3 parseVec3(String str)
	{
		// Needs three whitespace-separated floats; fewer makes nextToken throw.
		StringTokenizer st = new StringTokenizer(str);
		return new Vec3(ParserUtils.parseFloat(st.nextToken()), ParserUtils.parseFloat(st.nextToken()), ParserUtils.parseFloat(st.nextToken()));
	}

	/**
	 * extraBones starts as a copy of all bones and ends holding the roots: bones with parent -1 or
	 * whose parentIndex matches no bone's index. Matching is by index, not list position.
	 */
	private static void resolveHierarchy(ChannelSet scene)
	{
		// Construct bone hierarchy
		scene.extraBones = scene.bones.clone();
		bo: for (BoneAnim cb : scene.bones)
		{
			if (cb.parentIndex == -1)
			{
				continue;
			}
			for (BoneAnim pb : scene.bones)
			{
				if (cb.parentIndex == pb.index)
				{
					pb.children.add(cb);
					scene.extraBones.remove(cb);
					continue bo;
				}
			}
		}

		// Construct item hierarchy
		for (BoneAnim b : scene.bones)
		{
			// Same scheme per object: extraChannels keeps channels not attached under another
			// channel of this object.
			b.extraChannels = b.channels.clone();
			oc: for (AnimChannel cc : b.channels)
			{
				// A channel is nested only when its parent is this same bone and parentBoneId
				// names a channel index of that bone. The channels left over are the top-level ones
				// that get baked.
				if (cc.parentId != b.index || cc.parentBoneId == -1)
				{
					continue;
				}
				for (AnimChannel pc : b.channels)
				{
					if (cc.parentBoneId == pc.index)
					{
						pc.children.add(cc);
						b.extraChannels.remove(cc);
						continue oc;
					}
				}
			}
		}
	}

	/**
	 * Starting from top-level channels and recursing through children reaches each channel once.
	 */
	private void collectFlexConstraints(ChannelSet scene)
	{
		for (BoneAnim bone : scene.bones)
		{
			for (AnimChannel item : bone.extraChannels)
			{
				collectFlexPairs(scene, bone, item);
			}
		}
	}

	private void collectFlexPairs(ChannelSet scene, BoneAnim bone, AnimChannel item)
	{
		// A muscle is added for every flexible child of a flexible channel; recursion continues
		// either way, so a flexible chain A, B, C yields the pairs A-B and B-C.
		if (item.flexible)
		{
			for (AnimChannel child : item.children)
			{
				if (child.flexible)
				{
					Muscle mb = new Muscle(item, child);
					// A single-key side makes the muscle one-sided. A side without a motion block
					// gets a single rest key later.
					if (item.inFrame == null || child.inFrame == null || item.inFrame.size() == 1 || child.inFrame.size() == 1)
					{
						mb.dualSided = false;
					}
					else
					{
						mb.dualSided = true;
					}
					bone.muscles.add(mb);
				}
				collectFlexPairs(scene, bone, child);
			}
		}
		else
		{
			for (AnimChannel child : item.children)
			{
				collectFlexPairs(scene, bone, child);
			}
		}
	}

	// /////////////////////////////
	// Transform baking
	// /////////////////////////////
	private void computeFrameRange(ChannelSet scene)
	{
		// Put all built in keyframe times in a set.
		TreeSet<Float> times = new TreeSet<Float>();
		for (BoneAnim cb : scene.bones)
		{
			if (cb.inFrame != null)
			{
				cb.inFrame.listKeyTimes(times);
			}

			for (AnimChannel co : cb.channels)
			{
				if (co.inFrame != null)
				{
					co.inFrame.listKeyTimes(times);
				}
			}
		}
		float[] tl = MathFunc.timeSetToArray(times);

		// Compute export frame range
		scene.startIndex = 0;
		scene.endIndex = tl.length - 1;

		// With fps 0 the full range stays, from 0 to length minus one, or -1 when there are no
		// keys.
		if (scene.fps != 0)
		{
			// Key times are compared in seconds. For example, startFrame 12 at 24 fps gives 0.5.
			final float sofs = (float) scene.startFrame / (float) scene.fps;
			final float eofs = (float) scene.endFrame / (float) scene.fps;

			final float epsilon = 0.001f;
			for (int i = 0; i < tl.length; i++)
			{
				// Picks the first time above sofs minus epsilon. With times 0, 0.5, 1 and sofs
				// 0.5, index 1 is chosen; if none qualifies the default 0 remains.
				if (sofs - tl[i] < epsilon)
				{
					scene.startIndex = i;
					break;
				}
			}

			for (int i = tl.length - 1; i >= 0; i--)
			{
				// Picks the last time below eofs plus epsilon; with eofs 1 and the same times,
				// index 2.
				if (tl[i] - eofs < epsilon)
				{
					scene.endIndex = i;
					break;
				}
			}
		}

		// Fill up all missing bone transforms.
		insertBoneTimes(scene, times);

		// First pass: compute bone transforms.
		for (BoneAnim cb : scene.extraBones)
		{
			// All bones are baked before any item, so every bone outFrame exists when items bake
			// or an applier runs.
			applyBoneTransforms(cb, null, true, false);
		}

		// Second pass: compute item transforms.
		for (BoneAnim cb : scene.extraBones)
		{
			applyBoneTransforms(cb, null, false, true);
		}

		// Solve muscle ranges.
		for (BoneAnim bone : scene.bones)
		{
			for (Muscle mb : bone.muscles)
			{
				// Solved last, once every channel has an outFrame.
				mb.solve();
			}
		}
	}

	private final void insertBoneTimes(ChannelSet scene, TreeSet<Float> times)
	{
		for (BoneAnim cb : scene.bones)
		{
			insertBoneChunkTimes(cb, times);
		}
	}

	/**
	 * Frames without motion get a rest key before the scene times are inserted, so every frame
	 * ends up keyed at every collected time.
	 */
	private final void insertBoneChunkTimes(BoneAnim section, TreeSet<Float> times)
	{
		if (section.inFrame == null)
		{
			section.inFrame = restKeys();
		}
		section.inFrame.insertTimes(times);
		for (AnimChannel item : section.channels)
		{
			insertItemKeyTimes(item, times);
		}
		for (BoneAnim child : section.children)
		{
			insertBoneChunkTimes(child, times);
		}
	}

	private final void insertItemKeyTimes(AnimChannel item, TreeSet<Float> times)
	{
		if (item.inFrame == null)
		{
			item.inFrame = restKeys();
		}
		item.inFrame.insertTimes(times);
		for (AnimChannel child : item.children)
		{
			insertItemKeyTimes(child, times);
		}
	}

	/**
	 * An item without a motion block stays at rest under its parent: one identity key at time 0.
	 */
	private static KeyFrame<Transform> restKeys()
	{
		KeyFrame<Transform> keys = new KeyFrame<Transform>(1);
		keys.insert(0f, new Transform());
		return keys;
	}

	/**
	 * Recursion is parent-first, so a child bakes against its parent's finished outFrame; roots
	 * get null.
	 */
	private void applyBoneTransforms(BoneAnim section, BoneAnim parent, boolean transforms, boolean items)
	{
		if (transforms)
		{
			section.bake(parent != null ? parent.outFrame : null);
		}
		if (items)
		{
			for (AnimChannel item : section.extraChannels)
			{
				applyItemFrame(item, section.outFrame);
			}
		}
		for (BoneAnim child : section.children)
		{
			applyBoneTransforms(child, section, transforms, items);
		}
	}

	private void applyItemFrame(AnimChannel item, KeyFrame<Transform> parent)
	{
		// The applier alters outFrame before children bake, so children follow the constrained
		// parent.
		item.bake(parent);
		if (item.applier != null)
		{
			item.applier.apply(item.outFrame);
		}
		for (AnimChannel child : item.children)
		{
			applyItemFrame(child, item.outFrame);
		}
	}
}

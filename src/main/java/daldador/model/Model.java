/*
 * Holds one node of a model tree: its meshes, child models, materials, animations, optional
 * skeleton, morph motions and a key-framed transform, with a binary format that read and write
 * walk in the same fixed order. Changes are not applied at once; methods set sync bits in flags,
 * and update advances the animation contexts down the tree and then runs synchronize, which uses
 * those bits to rebuild the cached transform, clear cached bounding volumes and merge change bits
 * coming up from meshes and children. getMatrix and getTransform call update first when the
 * animation bit is set, so readers always see the current key value. Bounding volumes are built
 * lazily for each query flag combination and stay cached in the holder until synchronize clears
 * them.
 */
package daldador.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;

import app.render.BoundingVolumeHolder;
import app.render.BoundingVolumes;
import daldador.animation.Animation;
import daldador.animation.AnimationContext;
import daldador.animation.KeyFrame;
import daldador.animation.KeyFrameTransform;
import daldador.animation.KeyRange;
import daldador.animation.graph.AnimNode;
import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.io.ParserUtils;
import daldador.math.ITransformable;
import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.model.asset.AssetManager;
import daldador.model.material.Material;
import daldador.model.util.ModelUtil;
import daldador.shader.IShader;
import daldador.util.FastVector;
import daldador.util.Iterable2;
import daldador.visibility.BoundingBox;
import daldador.visibility.BoundingSphere;
import daldador.visibility.IBoundingVolume;
import daldador.visibility.ICullableNode;

public class Model implements Cloneable, Comparable<Model>, ITransformable, ICullableNode
{
	
	// Static
	public static final Model read(ByteInputStream input, Model model) throws IOException
	{
		// Fills the given model in place rather than creating one, and reads fields in exactly the
		// order write emits them, so any change to one side must be mirrored in the other.
		model.name = readString(input);
		model.md3 = readBoolean(input);
		
		// A non-negative count is read as is and has no morph section; a negative count is
		// followed by a type byte. With 0x02 and 3 meshes the stored value is -4, and -(-4 + 1)
		// gives 3; with 0x01 the stored -3 simply negates to 3. Any other type byte leaves the
		// count negative, and checkCount rejects it.
		int meshCount = input.readInt();
		int meshType = 0;
		if(meshCount < 0) meshType = input.readByte();
		switch(meshType)
		{
			case 0x01:
			{
				meshCount = -meshCount;
				break;
			} 
			case 0x02:
			{
				meshCount = -(meshCount + 1);
				break;
			}
			default: break;
		}
		checkCount(meshCount);
		// The list is emptied first so that reading into a model that already has content replaces
		// it instead of appending.
		model.meshes.setSize(0);
		for(int i=0; i<meshCount; i++)
		{
			model.meshes.add(Mesh.read(input));
		}
		
		int childCount = checkCount(input.readInt());
		model.childs.setSize(0);
		for(int i=0; i<childCount; i++)
		{
			// Each child is read recursively into a new model that shares this model's asset
			// manager.
			model.childs.add(read(input, new Model(model.assets)));
		}
		
		int materialCount = checkCount(input.readInt());
		model.materials.setSize(0);
		for(int i=0; i<materialCount; i++)
		{
			model.materials.add(Material.read(input, model.assets));
		}
		
		int animCount = checkCount(input.readInt());
		model.animations.setSize(0);
		for(int i=0; i<animCount; i++)
		{
			model.animations.add(Animation.read(input));
		}
		
		// A one-byte flag tells whether skeleton data follows.
		if(readBoolean(input))
		{
			model.skeleton = Skeleton.read(input);
			JointMotion bindPoseMotion;
			if((bindPoseMotion = model.skeleton.getBindPose()) != null)
			{
				// An unnamed bind pose is renamed "bind-pose", and animation 0 is pointed at it by
				// that name.
				if(bindPoseMotion.getName() == null && animCount > 0)
				{
					Animation animation = model.getAnimation(0);
					animation.skeletonMotion = "bind-pose";
					model.skeleton.renameMotion(model, bindPoseMotion, "bind-pose");
				}
			}
			// Motion i is paired with animation i + 1, because slot 0 belongs to the bind pose.
			// With 3 animations and 2 motions, motion 0 maps to animation 1 and motion 1 maps to
			// animation 2, each only if the motion has no name yet.
			int motionCount = MathFunc.min(model.skeleton.getNumMotions(), animCount);
			for(int i=0; i<motionCount; i++)
			{
				JointMotion motion;
				if((motion = model.skeleton.getMotion(i)).getName() == null && animCount > i + 1)
				{
					Animation animation = model.getAnimation(i + 1);
					animation.skeletonMotion = animation.name;
					model.skeleton.renameMotion(model, motion, animation.name);
				}
			}
		}
		
		// Morph motions are only present in the negative-count format; write always uses type
		// 0x02, so files it produces always carry this section.
		if(meshType > 0)
		{
			int count = checkCount(input.readInt());
			model.morphMotions.setSize(0);
			for(int j=0; j<count; j++)
			{
				model.morphMotions.add(MorphMotion.read(input));
			}
		}
		
		// write stores the key count here, so any positive value means a key frame follows.
		if(input.readInt() > 0)
		{
			model.keyFrame = KeyFrame.read(input);
		}
		
		model.flags = input.readInt();
		
		return model;
	}
	
	/**
	 * Rejects negative counts and lengths from the stream with an IOException before they are used
	 * as loop bounds or array sizes.
	 */
	private static int checkCount(int count) throws IOException
	{
		if(count < 0) throw new IOException("Invalid count: " + count);
		return count;
	}
	
	/**
	 * Always emits the newest layout: a negative mesh count with type 0x02, then the morph
	 * section, which read only accepts when the type byte is positive.
	 */
	public final void write(ByteOutputStream output) throws IOException
	{
		writeString(output, name);
		writeBoolean(output, md3);
		
		// Negative mesh count followed by the mesh type byte
		output.writeInt(-meshes.size() - 1);
		output.writeByte((byte)0x02);
		for(Mesh mesh: meshes) mesh.write(output);
		
		output.writeInt(childs.size());
		for(Model child: childs) child.write(output);
		
		output.writeInt(materials.size());
		for(Material material: materials) material.write(output);
		
		output.writeInt(animations.size());
		for(Animation animation: animations) animation.write(output);
		
		// The presence byte must come before the skeleton data, since read checks it before
		// calling Skeleton.read.
		boolean hasSkeleton = skeleton != null;
		writeBoolean(output, hasSkeleton);
		if(hasSkeleton) skeleton.write(output);
		
		int morphCount = morphMotions.size();
		output.writeInt(morphCount);
		for(int i=0; i<morphCount; i++) morphMotions.get(i).write(output);
		
		// A null or empty key frame is written as count 0, which read takes to mean no key frame.
		int keyCount = keyFrame == null ? 0 : keyFrame.size();
		output.writeInt(keyCount);
		if(keyCount > 0) KeyFrame.write(output, keyFrame, Transform.class);
		
		output.writeInt(flags);
	}
	
	// Constants
	protected static final int FLAG_VISIBLE = 0x020;
	protected static final int FLAG_CULLED = 0x040;
	protected static final int FLAG_DRAWBV = 0x080;
	
	/**
	 * Dirty bits: animation, hierarchy or geometry, visibility and culling. They are set by
	 * onAnimationChanged, onHierarchyChanged, setVisible and setCulled, and cleared only by
	 * synchronize. The low bits 0x01 to 0x08 are render switches used directly by the accessors at
	 * the end.
	 */
	protected static final int FLAG_SYNC_ANIM = 0x100;
	protected static final int FLAG_SYNC_GEO = 0x200;
	protected static final int FLAG_SYNC_VIS = 0x400;
	protected static final int FLAG_SYNC_CULL = 0x800;
	
	// Attributs
	public String name;
	
	/**
	 * If this model was imported from an MD3 file.
	 */
	public boolean md3;
	
	/**
	 * The children meshes of this model.
	 */
	public FastVector<Mesh> meshes;
	
	/**
	 * The children models of this model.
	 */
	public FastVector<Model> childs;
	
	public FastVector<Material> materials;
	private FastVector<Animation> animations;
	/**
	 * Key frames for this node's own transform; when this is null or empty the model has no
	 * transform, and the bounding-volume queries fall back to their untransformed cases.
	 */
	private KeyFrame<Transform> keyFrame;
	public Skeleton skeleton;
	/**
	 * Final, so copy fills the copy's own list with the same elements instead of sharing this
	 * list.
	 */
	private final FastVector<MorphMotion> morphMotions;
	
	/**
	 * Holds the visibility, culling and render bits along with the pending sync bits; synchronize
	 * reads and clears the sync part.
	 */
	private int flags;
	
	public AssetManager assets;
	/**
	 * Created lazily by getAnimationContext; applyAssets calls it so that updateAnimations, which
	 * uses the field directly, finds it set.
	 */
	private AnimationContext animationContext;
	/**
	 * Reused across synchronizations to hold the current transform value, and set back to null
	 * when the key frame goes away.
	 */
	private KeyRange<Transform> keyRange;
	private final Mat4x4 matrix;
	private final Transform transform;
	/**
	 * True when there are no keys or the current value is the identity; the transform getters then
	 * return null instead of a value.
	 */
	private boolean noTransform;
	/**
	 * False when matrix no longer matches transform; synchronize resets it whenever the key value
	 * is reloaded.
	 */
	private boolean matrixCached;
	
	/**
	 * Filled by the skeleton during synchronization and read by getSkeletonBoundingVolume; a copy
	 * shares this array unless it is made with state set.
	 */
	public Mat4x4[] skeletonAbsoluteMatrices;
	public Mat4x4[] skinMatrices;
	public IRendererData skeletonRendererData;
	
	/**
	 * Caches one box and one sphere per query variant; synchronize clears all of them or part of
	 * them depending on which sync bits were seen.
	 */
	private final BoundingVolumeHolder boundingVolumes;
	
	public Model(AssetManager assets)
	{
		// Every model needs an asset manager, since materials and children read from a stream use
		// it.
		if(assets == null) throw new IllegalArgumentException();
		this.assets = assets;
		
		md3 = false;
		materials = new FastVector<Material>(0);
		meshes = new FastVector<Mesh>(0);
		childs = new FastVector<Model>(0);
		animations = new FastVector<Animation>(0);
		morphMotions = new FastVector<MorphMotion>();
		
		// Visible, two-sided lighting
		flags = Model.FLAG_VISIBLE | 0x08;
		boundingVolumes = new BoundingVolumeHolder();
		matrix = new Mat4x4();
		matrixCached = false;
		transform = new Transform();
		noTransform = true;
		
		// Runs while the lists are still empty, so a model filled later by read or by direct field
		// access needs another initialize before its caches reflect that content.
		initialize();
	}
	
	/**
	 * A length of -1 means null. A length of -2 means the next int is a char count, read in chunks
	 * of at most 4096: 10000 chars come in as 4096, 4096 and 1808. Any other negative value fails
	 * in checkCount. A non-negative length is a byte count, decoded by
	 * ByteArrayOutputStream.toString with the platform default charset.
	 */
	public static final String readString(ByteInputStream input) throws IOException
	{
		int length = input.readInt();
		if(length == -1) return null;
		if(length == -2)
		{
			length = checkCount(input.readInt());
			char[] temp = new char[Math.min(length, 4096)];
			StringBuilder builder = new StringBuilder(temp.length);
			while(length > 0)
			{
				int n = Math.min(length, temp.length);
				input.readChars(temp, 0, n);
				builder.append(temp, 0, n);
				length -= n;
			}
			return builder.toString();
		}
		checkCount(length);
		byte[] temp = new byte[Math.min(length, 4096)];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(temp.length);
		while(length > 0)
		{
			int n = Math.min(length, temp.length);
			input.readBytes(temp, 0, n);
			bytes.write(temp, 0, n);
			length -= n;
		}
		return bytes.toString();
	}
	/**
	 * Always uses the char-based -2 form, so the byte-length branch of readString is only reached
	 * for data that writeString did not produce.
	 */
	public static final void writeString(ByteOutputStream output, String s) throws IOException
	{
		if(s == null)
		{
			output.writeInt(-1);
			return;
		}
		output.writeInt(-2);
		char[] temp = new char[s.length()];
		s.getChars(0, temp.length, temp, 0);
		output.writeInt(temp.length);
		output.writeChars(temp, 0, temp.length);
	}
	
	public static final boolean readBoolean(ByteInputStream input) throws IOException
	{
		// Any non-zero byte counts as true.
		return input.readByte() != 0 ? true : false;
	}
	public static final void writeBoolean(ByteOutputStream output, boolean b) throws IOException
	{
		// Writes -1 for true, which readBoolean accepts because it is non-zero.
		output.writeByte(b ? (byte)-1 : (byte)0);
	}
	
	protected static final BoundingBox readBox(ByteInputStream input) throws IOException
	{
		Vec3 min = new Vec3(input.readFloat(), input.readFloat(), input.readFloat());
		Vec3 max = new Vec3(input.readFloat(), input.readFloat(), input.readFloat());
		// A null box is stored as an inverted box, with maxPoint as min and minPoint as max, so
		// reading that exact pair gives null back.
		if(min.equals(Vec3.maxPoint) && max.equals(Vec3.minPoint)) return null;
		return new BoundingBox(min, max);
	}
	protected static final void writeBox(ByteOutputStream output, BoundingBox box) throws IOException
	{
		boolean empty;
		Vec3 min = (empty = box == null) ? Vec3.maxPoint : box.getMin();
		Vec3 max = (empty) ? Vec3.minPoint : box.getMax();
		output.writeFloat(min.getX());
		output.writeFloat(min.getY());
		output.writeFloat(min.getZ());
		output.writeFloat(max.getX());
		output.writeFloat(max.getY());
		output.writeFloat(max.getZ());
	}
	
	protected static final BoundingSphere readSphere(ByteInputStream input) throws IOException
	{
		Vec3 center = new Vec3(input.readFloat(), input.readFloat(), input.readFloat());
		float radius = input.readFloat();
		// A null sphere is stored as a zero center with radius minPoint.getX(); writeSphere emits
		// exactly that pair for null.
		if(center.equals(Vec3.zero) && radius == Vec3.minPoint.getX()) return null;
		return new BoundingSphere(center, radius);
	}
	protected static final void writeSphere(ByteOutputStream output, BoundingSphere sphere) throws IOException
	{
		boolean empty;
		Vec3 center = (empty = sphere == null) ? Vec3.zero : sphere.getCenter(new Vec3());
		float radius = (empty) ? Vec3.minPoint.getX() : sphere.getRadius();
		output.writeFloat(center.getX());
		output.writeFloat(center.getY());
		output.writeFloat(center.getZ());
		output.writeFloat(radius);
	}
	
	public final void initialize()
	{
		// Applies the assets through the whole tree and then runs a zero-time update, so the
		// cached transform and bounding volumes are rebuilt from the current content.
		applyAssets(assets);
		update(0L);
	}
	private final void applyAssets(AssetManager assets)
	{
		this.assets = assets;
		
		// Forces the next synchronize to reload the key range, even when nothing has animated.
		flags |= Model.FLAG_SYNC_ANIM;
		getAnimationContext();
		onAnimationChanged();
		onHierarchyChanged();
		
		// Meshes are initialized before the children are visited; each child re-runs the same
		// steps with the same asset manager.
		for(int i=0; i<meshes.size(); i++) meshes.get(i).initialize(this);
		for(int i=0; i<childs.size(); i++) childs.get(i).applyAssets(assets);
	}
	@Override
	public final String toString()
	{
		if(name == null) return "null";
		return name;
	}
	/**
	 * Lexicographical order.
	 */
	@Override
	public final int compareTo(Model o)
	{
		return name.compareTo(o.name);
	}
	
	
	public final AnimationContext getAnimationContext()
	{
		if(animationContext == null) animationContext = new AnimationContext();
		return animationContext;
	}
	
	public final int getNumAnimations()
	{
		return animations.size();
	}
	/**
	 * Adds this model's animation count to those of every descendant model, recursively.
	 */
	public final int getNumAnimationsRec()
	{
		int res = getNumAnimations();
		for(int i=0; i<childs.size(); i++){
			res += childs.get(i).getNumAnimationsRec();
		}
		return res;
	}
	public final Animation getAnimation(int index)
	{
		return animations.get(index);
	}
	/**
	 * Linear search that returns the first animation whose name matches according to
	 * ParserUtils.isObjectEquals, or null if none does.
	 */
	public final Animation getAnimation(String name)
	{
		for(int i=0, size=getNumAnimations(); i<size; i++)
		{
			Animation animation;
			if(ParserUtils.isObjectEquals((animation = getAnimation(i)).name, name))
			{
				return animation;
			}
		}
		return null;
	}
	public final int getAnimationIndex(Animation animation)
	{
		return animations.indexOf(animation);
	}
	
	/**
	 * Appends and returns the new index, which is the list size minus one.
	 */
	public final int addAnimation(Animation animation)
	{
		animations.add(animation);
		return animations.size() - 1;
	}
	public final Animation removeAnimation(int index)
	{
		return animations.remove(index);
	}
	public final boolean removeAnimation(Animation animation)
	{
		return animations.remove(animation);
	}
	
	/**
	 * Requires a skeleton. An unnamed animation takes the motion's name, and the animation finds
	 * its motion through that name.
	 */
	public final void addAnimation(Animation animation, JointMotion motion)
	{
		if(this.skeleton == null) throw new IllegalStateException();
		if(animation.name == null) animation.name = motion.getName();
		animation.skeletonMotion = motion.getName();
		addAnimation(animation);
		this.skeleton.addMotion(motion);
	}
	/**
	 * Adds no motion of its own; it relies on the skeleton's bind pose carrying the name
	 * "bind-pose", as read sets it when the pose is unnamed.
	 */
	public final void addAnimationBindPose()
	{
		if(this.skeleton == null) throw new IllegalStateException();
		Animation animation = new Animation();
		animation.name = "bind-pose";
		animation.skeletonMotion = "bind-pose";
		addAnimation(animation);
	}
	
	/**
	 * Sets the timeline of this model and every descendant back to time 0.
	 */
	public void restartAnimations()
	{
		getAnimationContext().getTimeline().setTime(0.0);
		for(int i=0; i<childs.size(); i++) childs.get(i).restartAnimations();
	}
	
	/**
	 * Gathers into times the key times that the given animation uses from this model's own key
	 * frame, every mesh, the skeleton motion tied to the animation and each morph motion it names;
	 * names with no matching morph motion are skipped.
	 */
	public void getAnimationKeys(Set<Float> times, Animation animation)
	{
		if(keyFrame != null) keyFrame.listKeyTimes(times, animation);
		for(int i=0; i<meshes.size(); i++)
		{
			meshes.get(i).listKeyTimes(times, animation);
		}
		JointMotion motion;
		if(skeleton != null && (motion = skeleton.getMotion(animation)) != null)
		{
			motion.listKeyTimes(times, animation);
		}
		MorphMotion morphMotion;
		for(String s: animation.morphMotions)
		{
			if((morphMotion = getMorphMotion(s)) != null) morphMotion.listKeyTimes(times, animation);
		}
	}
	
	
	public final int getNumMorphMotions()
	{
		return morphMotions.size();
	}
	public final MorphMotion getMorphMotion(int index)
	{
		return morphMotions.get(index);
	}
	/**
	 * Linear search by name with the same matching rule as getAnimation(String); returns null when
	 * nothing matches.
	 */
	public final MorphMotion getMorphMotion(String name)
	{
		MorphMotion morph;
		for(int i=0; i<morphMotions.size(); i++)
		{
			if(ParserUtils.isObjectEquals((morph = morphMotions.get(i)).getName(), name))
			{
				return morph;
			}
		}
		return null;
	}
	public final void addMorphMotion(MorphMotion morphMotion)
	{
		morphMotions.add(morphMotion);
	}
	public final void removeMorphMotion(MorphMotion morphMotion)
	{
		morphMotions.remove(morphMotion);
	}
	public final MorphMotion removeMorphMotion(int index)
	{
		return morphMotions.remove(index);
	}
	
	/**
	 * Only rejects adding the model to itself; the child object is stored as given.
	 */
	public final void addChild(Model child)
	{
		if(child == this) throw new IllegalArgumentException();
		childs.add(child);
	}
	
	/**
	 * The copy is initialized afterwards so its transform and bounding-volume caches are rebuilt
	 * for the copy itself.
	 */
	public final Model duplicate(boolean geometry, boolean state, boolean animations)
	{
		Model result = copy(true, geometry, state, animations);
		result.initialize();
		return result;
	}
	/**
	 * By default the result shares this model's lists, key frame, skeleton, context and matrices
	 * by reference. state gives it its own animation context, and its own animation list when
	 * animations is set, and drops the per-instance skeleton matrices. geometry gives it new mesh
	 * and child lists filled with duplicated meshes and recursively copied children.
	 */
	private final Model copy(boolean copyAnimations, boolean geometry, boolean state, boolean animations)
	{
		Model m = new Model(assets);
		m.name = name;
		m.md3 = md3;
		m.meshes = meshes;
		m.childs = childs;
		m.materials = materials;
		m.animations = this.animations;
		m.keyFrame = keyFrame;
		m.skeleton = skeleton;
		m.morphMotions.addAll(morphMotions);
		m.flags = flags;
		
		m.assets = assets;
		m.animationContext = animationContext;
		m.keyRange = keyRange;
		
		m.skeletonAbsoluteMatrices = skeletonAbsoluteMatrices;
		m.skinMatrices = skinMatrices;
		m.skeletonRendererData = skeletonRendererData;
		
		if(copyAnimations)
		{
			// A cloned key frame needs a fresh key range, so the shared one is dropped here.
			if(m.keyFrame != null) m.keyFrame = m.keyFrame.clone();
			m.keyRange = null;
		}
		
		if(state)
		{
			m.keyRange = null;
			m.skinMatrices = null;
			if(m.animationContext != null) m.animationContext = m.animationContext.clone();
			if(animations) m.animations = m.animations.clone();
			m.skeletonAbsoluteMatrices = null;
			m.skinMatrices = null;
			m.skeletonRendererData = null;
		}
		
		if(geometry)
		{
			FastVector<Mesh> oldMeshes = m.meshes;
			m.meshes = new FastVector<Mesh>(oldMeshes.size());
			for(Mesh m2: oldMeshes)
			{
				m.meshes.add(geometry ? m2.duplicate(true, state) : m2);
			}
			FastVector<Model> oldChilds = m.childs;
			m.childs = new FastVector<Model>(oldChilds.size());
			for(Model m2: oldChilds)
			{
				// Child copies pass false for copyAnimations, so their key frames remain shared
				// with the originals.
				m.addChild(geometry ? m2.copy(false, geometry, state, animations) : m2);
			}
		}
		
		return m;
	}
	
	@Override
	public final Iterable<? extends ICullableNode> getCullableNodes()
	{
		// Returns a list directly when the other is empty, so no combined iterable is created.
		if(childs.isEmpty()) return meshes;
		if(meshes.isEmpty()) return childs;
		return new Iterable2<>(childs, meshes);
	}
	
	/**
	 * Fills the out-parameter with the identity and returns null when there is no transform, so
	 * callers can test the result and still use the filled matrix.
	 */
	@Override
	public final Mat4x4 getMatrix(Mat4x4 matrix)
	{
		Mat4x4 tempMatrix;
		if((tempMatrix = getMatrix()) == null)
		{
			matrix.setIdentity();
			return null;
		}
		matrix.set(tempMatrix);
		return matrix;
	}
	public final Mat4x4 getMatrix()
	{
		// A pending animation change is applied first, so the cached matrix is never older than
		// the keys.
		if((flags & FLAG_SYNC_ANIM) == FLAG_SYNC_ANIM) update(0L);
		// Null stands for an identity transform. The matrix is built lazily and rebuilt after
		// synchronize resets matrixCached.
		if(noTransform) return null;
		
		if(!matrixCached)
		{
			matrixCached = true;
			transform.getMatrix(matrix);
		}
		return matrix;
	}
	
	public final KeyFrame<Transform> getTransforms()
	{
		return keyFrame;
	}
	/**
	 * Marks the animation as dirty, so the next read of the transform reloads it from the new
	 * keys.
	 */
	public final void setTransforms(KeyFrame<Transform> keyFrame)
	{
		this.keyFrame = keyFrame;
		onAnimationChanged();
	}
	
	@Override
	public final Transform getTransform(Transform temp)
	{
		Transform tempTransform;
		if((tempTransform = getTransform()) == null)
		{
			temp.setIdentity();
			return null;
		}
		temp.set(tempTransform);
		return temp;
	}
	public final Transform getTransform()
	{
		if((flags & FLAG_SYNC_ANIM) == FLAG_SYNC_ANIM) update(0L);
		if(noTransform) return null;
		return transform;
	}
	
	/**
	 * With existing keys, each one becomes t.concat(t, transform) and is written back; with no
	 * keys, transform becomes the single key at time 0. Either way the animation is marked dirty.
	 */
	public void transform(Transform transform)
	{
		if(this.keyFrame == null) this.keyFrame = new KeyFrame<Transform>(1);
		if(this.keyFrame.size() > 0)
		{
			for(int i=0; i<this.keyFrame.size(); i++)
			{
				Transform t = this.keyFrame.getValueAt(i);
				t.concat(t, transform);
				this.keyFrame.setValueAt(i, t);
			}
		}
		else
		{
			this.keyFrame.insert(0f, transform);
		}
		onAnimationChanged();
	}
	/**
	 * Same as transform, except that existing keys are combined through KeyFrameTransform.multiply
	 * with false.
	 */
	public void preTransform(Transform transform)
	{
		if(this.keyFrame == null) this.keyFrame = new KeyFrame<Transform>(1);
		if(this.keyFrame.size() > 0)
		{
			KeyFrameTransform.multiply(this.keyFrame, transform, false);
		}
		else
		{
			this.keyFrame.insert(0f, transform);
		}
		onAnimationChanged();
	}
	
	
	public int getNumMaterials()
	{
		// Counts whatever ModelUtil.listMaterials returns for this model with true, not the size
		// of the local materials list.
		return ModelUtil.listMaterials(this, true).size();
	}
	public int getNumChilds()
	{
		return childs.size();
	}
	/**
	 * Counts every descendant model: two children with one child each give 2 + 2 = 4.
	 */
	public int getNumSubChilds()
	{
		int res = 0;
		for(int i=0; i<childs.size(); i++){
			res += 1 + childs.get(i).getNumSubChilds();
		}
		return res;
	}
	/**
	 * Each mesh counts 1 plus its own sub-mesh count, and the counts of all descendant models are
	 * added.
	 */
	public int getNumMeshes()
	{
		int res = 0;
		for(int i=0; i<meshes.size(); i++){
			res += 1 + meshes.get(i).getNumChilds();
		}
		for(int i=0; i<childs.size(); i++){
			res += childs.get(i).getNumMeshes();
		}
		return res;
	}
	public int getNumFaces()
	{
		int res = 0;
		for(int i=0; i<meshes.size(); i++){
			res += meshes.get(i).getNumTotalFaces();
		}
		for(int i=0; i<childs.size(); i++){
			res += childs.get(i).getNumFaces();
		}
		return res;
	}
	public int getNumVertices()
	{
		int res = 0;
		for(int i=0; i<meshes.size(); i++){
			res += meshes.get(i).getNumTotalVertices();
		}
		for(int i=0; i<childs.size(); i++){
			res += childs.get(i).getNumVertices();
		}
		return res;
	}
	/**
	 * A model with no meshes and no children has depth 1; otherwise the result is 1 plus the
	 * deepest mesh or child.
	 */
	public int getHierarchyDepth()
	{
		int maxi = 0;
		int i;
		for(int j=0; j<meshes.size(); j++){
			if((i=meshes.get(j).getHierarchyDepth()) > maxi) maxi = i;
		}
		for(int j=0; j<childs.size(); j++){
			if((i=childs.get(j).getHierarchyDepth()) > maxi) maxi = i;
		}
		return maxi + 1;
	}
	
	/**
	 * Adds 1 + cumul for this level and passes cumul + 1 down. A root with one childless, meshless
	 * child and cumul 0 gives 1 + (1 + 1) = 3.
	 */
	public int getModelStackSize(int cumul)
	{
		int res = 1 + cumul;
		for(int i=0; i<meshes.size(); i++){
			res += meshes.get(i).getMeshStackSize(cumul+1);
		}
		for(int i=0; i<childs.size(); i++){
			res += childs.get(i).getModelStackSize(cumul+1);
		}
		return res;
	}
	/**
	 * True as soon as this context or any descendant reports that it is animated.
	 */
	public boolean isAnimated()
	{
		if(animationContext.isAnimated()) return true;
		for(int i=0; i<childs.size(); i++){
			if(childs.get(i).isAnimated()) return true;
		}
		return false;
	}
	
	public void unassignShader(IShader shader)
	{
		for(int i=0; i<meshes.size(); i++){
			meshes.get(i).unassignShaders(shader);
		}
		for(int i=0; i<childs.size(); i++){
			childs.get(i).unassignShader(shader);
		}
	}
	public void assignShader(IShader oldShader, IShader newShader)
	{
		for(int i=0; i<meshes.size(); i++){
			meshes.get(i).assignShader(oldShader, newShader);
		}
		for(int i=0; i<childs.size(); i++){
			childs.get(i).assignShader(oldShader, newShader);
		}
	}
	
	/**
	 * Bit 0x10000000 is taken as the group argument, and the rest is masked to 0x172. Without
	 * keys, 0x10 is swapped for 0x20, so 0x12 becomes 0x22 and 0x50 becomes 0x60. Bit 0x40 or
	 * 0x100 sets the third BoundingVolumes argument and 0x100 the fourth. A volume is computed
	 * only when its cached slot is null, and combinations with no case fall through to the
	 * skeleton volume.
	 */
	@Override
	public IBoundingVolume getBoundingVolume(int flags)
	{
		boolean group = (flags & 0x10000000) != 0;
		flags &= 0x172;
		// Without key frames, fall back from 0x10 to 0x20
		if(keyFrame == null || keyFrame.size() <= 0) flags = (flags & ~0x10) | 0x20;
		IBoundingVolume bv = null;
		switch(flags)
		{
			case 0x10:
			{
				if(boundingVolumes.boxA == null) boundingVolumes.boxA = BoundingVolumes.getModelBox(this, group, false, false);
				bv = boundingVolumes.boxA;
				break;
			}
			case 0x12:
			{
				if(boundingVolumes.sphereA == null) boundingVolumes.sphereA = BoundingVolumes.getModelSphere(this, group, false, false);
				bv = boundingVolumes.sphereA;
				break;
			}
			case 0x20:
			{
				if(boundingVolumes.boxE == null) boundingVolumes.boxE = BoundingVolumes.getModelBoxUntransformed(this, group, false, false);
				bv = boundingVolumes.boxE;
				break;
			}
			case 0x22:
			{
				if(boundingVolumes.sphereE == null) boundingVolumes.sphereE = BoundingVolumes.getModelSphereUntransformed(this, group, false, false);
				bv = boundingVolumes.sphereE;
				break;
			}
			case 0x50:
			{
				if(boundingVolumes.boxB == null) boundingVolumes.boxB = BoundingVolumes.getModelBox(this, group, true, false);
				bv = boundingVolumes.boxB;
				break;
			}
			case 0x52:
			{
				if(boundingVolumes.sphereB == null) boundingVolumes.sphereB = BoundingVolumes.getModelSphere(this, group, true, false);
				bv = boundingVolumes.sphereB;
				break;
			}
			case 0x60:
			{
				if(boundingVolumes.boxF == null) boundingVolumes.boxF = BoundingVolumes.getModelBoxUntransformed(this, group, true, false);
				bv = boundingVolumes.boxF;
				break;
			}
			case 0x62:
			{
				if(boundingVolumes.sphereF == null) boundingVolumes.sphereF = BoundingVolumes.getModelSphereUntransformed(this, group, true, false);
				bv = boundingVolumes.sphereF;
				break;
			}
			case 0x110:
			case 0x150:
			{
				if(boundingVolumes.boxC == null) boundingVolumes.boxC = BoundingVolumes.getModelBox(this, group, true, true);
				bv = boundingVolumes.boxC;
				break;
			}
			case 0x112:
			case 0x152:
			{
				if(boundingVolumes.sphereC == null) boundingVolumes.sphereC = BoundingVolumes.getModelSphere(this, group, true, true);
				bv = boundingVolumes.sphereC;
				break;
			}
			case 0x120:
			case 0x160:
			{
				if(boundingVolumes.boxG == null) boundingVolumes.boxG = BoundingVolumes.getModelBoxUntransformed(this, group, true, true);
				bv = boundingVolumes.boxG;
				break;
			}
			case 0x122:
			case 0x162:
			{
				if(boundingVolumes.sphereG == null) boundingVolumes.sphereG = BoundingVolumes.getModelSphereUntransformed(this, group, true, true);
				bv = boundingVolumes.sphereG;
				break;
			}
		}
		if(bv == null && skeleton != null)
		{
			bv = getSkeletonBoundingVolume(flags);
		}
		return bv;
	}
	/**
	 * Only works when skeleton matrices exist. The flags are masked to 0x32, so 0x40 and 0x100 are
	 * dropped, and the same no-key fallback applies. The 0x10 cases apply the current transform
	 * matrix, or none when the transform is the identity.
	 */
	public final IBoundingVolume getSkeletonBoundingVolume(int flags)
	{
		Mat4x4[] absolute = skeletonAbsoluteMatrices;
		if(absolute != null)
		{
			flags &= 0x32;
			if(keyFrame == null || keyFrame.size() <= 0) flags = (flags & ~0x10) | 0x20;
			Mat4x4 matrix = null;
			if((flags & 0x10) != 0)
			{
				Transform t = getTransform(new Transform());
				if(t != null)
				{
					matrix = new Mat4x4();
					t.getMatrix(matrix);
				}
			}
			switch(flags)
			{
				case 0x10: return BoundingVolumes.getBoxFromMatrices(matrix, absolute);
				case 0x12: return BoundingVolumes.getSphereFromMatrices(matrix, absolute);
				case 0x20: return BoundingVolumes.getBoxFromMatrices(null, absolute);
				case 0x22: return BoundingVolumes.getSphereFromMatrices(null, absolute);
			}
		}
		return null;
	}
	
	
	/**
	 * Always synchronizes after advancing, even when nothing animated, so pending sync bits from
	 * setters get applied. Passing null marks this model as the top of the tree.
	 */
	public boolean update(long elapsed)
	{
		boolean result = updateAnimations(elapsed);
		synchronize(null);
		return result;
	}
	private boolean updateAnimations(long elapsed)
	{
		// The context advances by elapsed; when it reports animation, the keyed transform and, if
		// there is a skeleton, the hierarchy are marked dirty, and the meshes are updated.
		boolean dirty = false, animated = animationContext.update(elapsed);
		if(animated)
		{
			dirty = true;
			if(keyFrame != null) onAnimationChanged();
		}
		if(animated)
		{
			if(skeleton != null) onHierarchyChanged();
			for(int i=0; i<meshes.size(); i++)
			{
				dirty |= meshes.get(i).update();
			}
		}
		// Children always advance their own contexts, whether or not this model animated.
		for(int i=0; i<childs.size(); i++)
		{
			Model child = childs.get(i);
			dirty |= child.updateAnimations(elapsed);
			// An md3 child takes its key node from the parent's context during synchronize, so it
			// has to be marked dirty whenever the parent animates.
			if(child.md3 && animated) child.onAnimationChanged(); // md3 parents need to have their child onAnimChanged
		}
		
		return dirty;
	}
	public final void onAnimationChanged()
	{
		flags |= FLAG_SYNC_ANIM;
	}
	public final void onHierarchyChanged()
	{
		flags |= FLAG_SYNC_GEO;
	}
	private int synchronize(Model model)
	{
		// The sync bits are cleared from the field up front, and the snapshot decides what work to
		// do.
		int flags = this.flags;
		this.flags &= ~FLAG_SYNC_GEO;
		this.flags &= ~FLAG_SYNC_ANIM;
		this.flags &= ~FLAG_SYNC_VIS;
		this.flags &= ~FLAG_SYNC_CULL;
		// A hierarchy change clears every cached volume and lets the skeleton recompute its
		// matrices; without a skeleton, skin matrices are dropped.
		if((flags & FLAG_SYNC_GEO) != 0)
		{
			boundingVolumes.clearAll();
			
			if(skeleton != null)
			{
				skeleton.synchronizeAnimation(this);
			}
			else
			{
				skinMatrices = null;
			}
		}
		if((flags & FLAG_SYNC_ANIM) != 0)
		{
			boolean animationChanged = false;
			if(keyFrame != null)
			{
				if(keyRange == null) keyRange = new KeyRange<Transform>();
				animationChanged = true;
				// An md3 model under a parent samples the parent's key frame node; otherwise it
				// uses its own context.
				AnimNode node = (md3 && model != null ? model.animationContext : animationContext).getKeyFrameNode();
				keyFrame.getKeyRange(keyRange, node);
			}
			else if(keyRange != null)
			{
				animationChanged = true;
				keyRange = null;
			}
			if(animationChanged)
			{
				// Only the transform-dependent half of the cache is cleared here; noTransform is
				// then derived from the key value, and the matrix is marked stale.
				boundingVolumes.clearFirstHalf();
				if(keyRange == null || !keyRange.hasValue()) noTransform = true;
				else
				{
					keyRange.getValue(transform);
					noTransform = transform.isIdentity();
				}
				matrixCached = false;
			}
		}
		
		// Collects the sync bits returned by meshes and children; a child returning FLAG_SYNC_GEO
		// or FLAG_SYNC_ANIM makes this model clear all of its cached volumes.
		int geo = 0;
		for(int i=0; i<meshes.size(); i++)
		{
			geo |= meshes.get(i).synchronize(this);
		}
		for(int i=0; i<childs.size(); i++)
		{
			geo |= childs.get(i).synchronize(this);
		}
		if((geo & (FLAG_SYNC_GEO | FLAG_SYNC_ANIM)) != 0) boundingVolumes.clearAll();
		if(((geo | flags) & (FLAG_SYNC_VIS | FLAG_SYNC_CULL)) != 0) boundingVolumes.clearSelected();
		// Returns this model's snapshot combined with its children's bits, so changes propagate up
		// to the parent's cache decisions.
		return flags |= geo;
	}
	
	public Mat4x4[] getSkinMatrices()
	{
		return skinMatrices;
	}
	
	// Queries
	/// Visibility shortut
	public final boolean isRendered()
	{
		// True only when the visible bit is set and the culled bit is not, meaning (flags & 0x60)
		// equals 0x20.
		if((flags & (FLAG_VISIBLE | FLAG_CULLED)) == FLAG_VISIBLE) return true;
		return false;
	}
	@Override
	public final boolean isVisible()
	{
		if((flags & FLAG_VISIBLE) != 0) return true;
		return false;
	}
	public final void setVisible(boolean visible)
	{
		// Sets the visibility sync bit only on a real change, so setting the same value again
		// leaves the cache alone.
		if(((flags & FLAG_VISIBLE) != 0) != visible)
		{
			if(visible) flags |= FLAG_VISIBLE;
			else flags &= ~FLAG_VISIBLE;
			flags |= FLAG_SYNC_VIS;
		}
	}
	@Override
	public final boolean isCulled()
	{
		if((flags & FLAG_CULLED) != 0) return true;
		return false;
	}
	@Override
	public final void setCulled(boolean culled)
	{
		// Like setVisible, the culling sync bit is set only when the state actually flips.
		if(((flags & FLAG_CULLED) != 0) != culled)
		{
			if(culled) flags |= FLAG_CULLED;
			else flags &= ~FLAG_CULLED;
			flags |= FLAG_SYNC_CULL;
		}
	}
	
	public final boolean isDrawBoundingVolume()
	{
		if((flags & FLAG_DRAWBV) != 0) return true;
		return false;
	}
	public final void setDrawBoundingVolume(boolean draw)
	{
		// Sets no sync bit, so the cached volumes are not affected.
		if(draw) flags |= FLAG_DRAWBV;
		else flags &= ~FLAG_DRAWBV;
	}
	
	public final boolean isUseLight()
	{
		if((flags & 0x04) != 0) return true;
		return false;
	}
	public final void setUseLight(boolean useLight, boolean recursive)
	{
		if(useLight) flags |= 0x04;
		else flags &= ~0x04;
		// With recursive set, the change applies to descendant models only; meshes are not
		// touched.
		if(recursive){
			for(int i=0; i<childs.size(); i++){
				childs.get(i).setUseLight(useLight, true);
			}
		}
	}
	
	/// Render flags shortcut
	public final boolean isCullBackFace()
	{
		if((flags & 0x01) != 0) return true;
		return false;
	}
	public final void setCullBackFace(boolean cullBackFace)
	{
		if(cullBackFace) flags |= 0x01;
		else flags &= ~0x01;
	}
	
	public final boolean isCullFrontFace()
	{
		if((flags & 0x02) != 0) return true;
		return false;
	}
	public final void setCullFrontFace(boolean cullFrontFace)
	{
		if(cullFrontFace) flags |= 0x02;
		else flags &= ~0x02;
	}
	
	public final boolean isTwoSidedLighting()
	{
		if((flags & 0x08) != 0) return true;
		return false;
	}
	public final void setTwoSidedLighting(boolean twoSidedLighting)
	{
		if(twoSidedLighting) flags |= 0x08;
		else flags &= ~0x08;
	}
}

/*
 * Holds one node of a model's mesh tree: its geometries, optional transform keyframes, child
 * meshes, a joint name it can follow, and visibility and culling bits packed into an int flag
 * word. Binary read and write recurse over the tree in matching field order. Transform and
 * visibility changes only set pending flag bits. The next synchronize call clears those bits,
 * samples the keyframes (and the joint's skin matrix) into the cached transform, drops stale
 * bounding volumes, and returns the old bits so the parent mesh can react to changes in its
 * children.
 */
package daldador.model;

import java.io.IOException;
import java.util.Set;

import daldador.animation.Animation;
import daldador.animation.AnimationContext;
import daldador.animation.KeyFrame;
import daldador.animation.KeyFrameTransform;
import daldador.animation.KeyRange;
import daldador.animation.graph.AnimNode;
import daldador.engine.BonzaiEngine;
import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.io.log.Log;
import daldador.math.ITransformable;
import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.math.Transform;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.shader.IShader;
import daldador.util.FastVector;
import daldador.util.Iterable2;
import daldador.visibility.IBoundingVolume;
import daldador.visibility.ICullableNode;

import app.render.BoundingVolumeHolder;
import app.render.BoundingVolumes;
import app.render.TangentCalculator;

public class Mesh implements Cloneable, Comparable<Mesh>, ITransformable, ICullableNode
{
	public String name;
	public FastVector<GeometryData> geometries = new FastVector<GeometryData>(0);
	private KeyFrame<Transform> transforms;
	public FastVector<Mesh> childs = new FastVector<Mesh>(0);
	/**
	 * Bit word seen in this class: 0x20 visible, 0x40 culled, 0x80 draw bounding volume, 0x100
	 * animation changed, 0x200 hierarchy changed, 0x400 visibility changed, 0x800 culling changed;
	 * synchronize clears the four change bits.
	 */
	private int flags;
	
	// Runtime
	private final BoundingVolumeHolder volumeCache = new BoundingVolumeHolder();
	/**
	 * Joint name resolved through model.skeleton.jointNameToID in synchronize; while set, the
	 * joint's skin matrix is folded into this mesh's transform.
	 */
	public String linkToJoint;
	/**
	 * Sampled key span for the current animation node, rebuilt in synchronize; null whenever there
	 * are no transform keys.
	 */
	private KeyRange<Transform> keyRange;
	
	private final Transform jointTransform = new Transform();
	private final Mat4x4 matrix = new Mat4x4();
	/**
	 * False means matrix must be rebuilt from transform on the next getMatrix call, which sets it
	 * true after rebuilding.
	 */
	private boolean matrixDirty = false;
	private final Transform transform = new Transform();
	/**
	 * Cached result of transform.isIdentity(); while true, getMatrix and getTransform return null
	 * instead of a value.
	 */
	private boolean identity = true;
	private Mat4x4 skinMatrix;
	/**
	 * Last skeleton animation stamp this mesh synced with; -1 forces the next synchronize to
	 * re-read the joint matrix.
	 */
	private long lastSkeletonUpdate;
	
	public Mesh()
	{
		// 0x20 is the visible bit, so new meshes start visible and not culled.
		this.flags = 0x20;
	}
	
	/**
	 * Reads the layout that write produces: a marker byte, which is discarded, then the name,
	 * counted geometries, a key count followed by keyframes only when the count is positive,
	 * children read recursively, the flag word, and an optional joint name.
	 */
	protected static final Mesh read(ByteInputStream in) throws IOException
	{
		in.readByte();
		
		Mesh mesh = new Mesh();
		mesh.name = Model.readString(in);
		
		int numGeometries = in.readInt();
		mesh.geometries.setSize(numGeometries);
		for (int i = 0; i < numGeometries; i++) mesh.geometries.set(i, GeometryData.read(in));

		int numTransformKeys = in.readInt();
		if (numTransformKeys > 0) mesh.transforms = KeyFrame.read(in);
		
		int numChilds = in.readInt();
		mesh.childs.setSize(numChilds);
		for (int i = 0; i < numChilds; i++) mesh.childs.set(i, Mesh.read(in));
		mesh.flags = in.readInt();
		boolean hasLinkToJoint = Model.readBoolean(in);
		if (hasLinkToJoint) mesh.linkToJoint = Model.readString(in);
		
		return mesh;
	}
	/**
	 * Field order must stay in step with read; for example, a mesh with no transform keys writes a
	 * 0 count and no keyframe block.
	 */
	protected final void write(ByteOutputStream out) throws IOException
	{
		out.writeByte((byte) 0);
		Model.writeString(out, name);
		
		int numGeometries = geometries.size();
		out.writeInt(numGeometries);
		for (int i = 0; i < numGeometries; i++) geometries.get(i).write(out);

		int numTransformKeys = transforms == null ? 0 : transforms.size();
		out.writeInt(numTransformKeys);
		if (numTransformKeys > 0) KeyFrame.write(out, transforms, Transform.class);

		int numChilds = childs.size();
		out.writeInt(numChilds);
		for (int i = 0; i < numChilds; i++) childs.get(i).write(out);
		out.writeInt(flags);
		boolean hasLinkToJoint = this.linkToJoint != null;
		Model.writeBoolean(out, hasLinkToJoint);
		if (hasLinkToJoint) Model.writeString(out, this.linkToJoint);
	}
	
	/**
	 * Sets the animation and hierarchy change bits and resets the skeleton stamp, so the first
	 * synchronize samples transforms and clears every cached volume; then recurses into geometries
	 * and children.
	 */
	protected final void initialize(Model model)
	{
		flags |= 0x100;
		onAnimationChanged();
		onHierarchyChanged();
		lastSkeletonUpdate = -1;
		for (int i = 0; i < geometries.size(); i++) geometries.get(i).initialize(model);
		for (int i = 0; i < childs.size(); i++) childs.get(i).initialize(model);
	}
	public final String toString()
	{
		return name;
	}
	/**
	 * Copies descriptive fields only; runtime state such as keyRange, the cached transform and the
	 * volume cache starts fresh, while pending change bits in flags carry over.
	 */
	public Mesh clone()
	{
		Mesh o = new Mesh();
		o.name = name;
		o.linkToJoint = linkToJoint;
		o.geometries = geometries == null ? null : geometries.clone();
		o.transforms = transforms == null ? null : transforms.clone();
		o.childs = childs == null ? null : childs.clone();
		o.flags = flags;
		return o;
	}
	/**
	 * Orders meshes by name alone, so both names must be non-null.
	 */
	public int compareTo(Mesh other)
	{
		return name.compareTo(other.name);
	}
	
	public final void addChild(Mesh mesh)
	{
		// Only direct self-insertion is rejected here.
		if (mesh == this) throw new IllegalArgumentException();
		childs.add(mesh);
	}
	
	/**
	 * Without duplicateGeometries the copy shares the geometry list and keyframes with this mesh;
	 * with it, keyframes are cloned, each geometry is duplicated, and the animation bit is set.
	 * The child list is always a new vector, filled with recursive duplicates or with the same
	 * child objects.
	 */
	public Mesh duplicate(boolean duplicateChilds, boolean duplicateGeometries)
	{
		Mesh o = new Mesh();
		o.name = name;
		o.linkToJoint = linkToJoint;
		o.geometries = this.geometries;
		o.transforms = this.transforms;
		o.childs = this.childs;
		o.flags = flags;
		
		if (duplicateGeometries == true)
		{
			o.keyRange = null;
			if (o.transforms != null) o.transforms = o.transforms.clone();
			FastVector<GeometryData> geos = o.geometries;
			o.geometries = new FastVector<GeometryData>(geos.size());
			for (GeometryData geometry: geos) o.geometries.add(geometry.duplicate());
			o.onAnimationChanged();
		}
		
		FastVector<Mesh> old = o.childs;
		o.childs = new FastVector<Mesh>(old.size());
		for (Mesh mesh: old) o.addChild(duplicateChilds ? mesh.duplicate(duplicateChilds, duplicateGeometries) : mesh);
		
		return o;
	}
	
	protected void listKeyTimes(Set<Float> times, Animation animation)
	{
		// Transforms
		if (transforms != null) transforms.listKeyTimes(times, animation);
		
		// Geometries
		for (int i = 0; i < geometries.size(); i++) geometries.get(i).getVertices().listKeyTimes(times, animation);

		// Childs
		for (int i = 0; i < childs.size(); i++) childs.get(i).listKeyTimes(times, animation);
	}
	public int getNumChilds()
	{
		return childs.size();
	}
	/**
	 * Counts all descendants: a root with two children, one of which has three children, gives 2 +
	 * 3 = 5.
	 */
	public int getNumSubChilds()
	{
		int num = 0;
		for (int i = 0; i < childs.size(); i++)
			num += childs.get(i).getNumSubChilds() + 1;
		return num;
	}
	public int getNumFaces()
	{
		int num = 0;
		for (int i = 0; i < geometries.size(); i++)
			num += geometries.get(i).getFaceData().getNumFaces();
		return num;
	}
	public int getNumTotalFaces()
	{
		int num = getNumFaces();
		for (int i = 0; i < childs.size(); i++)
			num += childs.get(i).getNumTotalFaces();
		return num;
	}
	public int getNumIndices()
	{
		int num = 0;
		for (int i = 0; i < geometries.size(); i++)
			num += geometries.get(i).getFaceData().getNumIndices();
		return num;
	}
	public int getNumVertices()
	{
		int num = 0;
		for (int i = 0; i < geometries.size(); i++)
			num += geometries.get(i).getFaceData().getNumVertices();
		return num;
	}
	public int getNumTotalVertices()
	{
		int num = getNumVertices();
		for (int i = 0; i < childs.size(); i++)
			num += childs.get(i).getNumTotalVertices();
		return num;
	}
	
	/**
	 * A leaf reports 1; each level adds one to the deepest child.
	 */
	public int getHierarchyDepth()
	{
		int depth = 0;
		for (int i = 0; i < childs.size(); i++)
		{
			int d = childs.get(i).getHierarchyDepth();
			if (d > depth) depth = d;
		}
		return depth + 1;
	}
	
	public int getNumGeometries()
	{
		int num = geometries.size();
		for (int i = 0; i < childs.size(); i++) num += childs.get(i).getNumGeometries();
		return num;
	}
	
	/**
	 * Weights each geometry by its nesting level: a root at depth 0 with 2 geometries and one
	 * child with 3 gives 2*1 + 3*2 = 8.
	 */
	protected final int getMeshStackSize(int depth)
	{
		int size = geometries.size() * (depth + 1);
		for (int i = 0; i < childs.size(); i++) size += childs.get(i).getMeshStackSize(depth + 1);
		return size;
	}
	
	/**
	 * A null shader clears every geometry's shaders; otherwise only geometries whose main shader
	 * is that same instance are cleared.
	 */
	protected final void unassignShaders(IShader shader)
	{
		for (int i = 0; i < geometries.size(); i++)
		{
			final GeometryData geo = geometries.get(i);
			if (shader == null || geo.getShader() == shader) geo.setShaders(null, null);
		}
		for (int i = 0; i < childs.size(); i++) childs.get(i).unassignShaders(shader);
	}
	protected final void assignShader(IShader shader, IShader shaderNoMat)
	{
		for (int i = 0; i < geometries.size(); i++) geometries.get(i).setShaders(shader, shaderNoMat);
		for (int i = 0; i < childs.size(); i++) childs.get(i).assignShader(shader, shaderNoMat);
	}
	
	/**
	 * Avoids building a combined iterable when one list is empty; with both empty the empty
	 * geometry list is returned.
	 */
	public final Iterable<? extends ICullableNode> getCullableNodes()
	{
		if (childs.isEmpty()) return geometries;
		if (geometries.isEmpty()) return childs;
		
		return new Iterable2<ICullableNode>(childs, geometries);
	}
	
	/**
	 * Null return still signals identity, while out is set to the identity matrix so callers can
	 * use it either way.
	 */
	public final Mat4x4 getMatrix(Mat4x4 out)
	{
		Mat4x4 m = getMatrix();
		if (m == null)
		{
			out.setIdentity();
			return null;
		}
		else
		{
			out.set(m);
			return out;
		}
	}
	/**
	 * Returns null for an identity transform so callers can skip the multiply.
	 */
	public final Mat4x4 getMatrix()
	{
		if (identity) return null;
		if (matrixDirty == false)
		{
			matrixDirty = true;
			transform.getMatrix(matrix);
		}
		return matrix;
	}
	public final KeyFrame<Transform> getTransforms()
	{
		return transforms;
	}
	public final void setTransforms(KeyFrame<Transform> transforms)
	{
		this.transforms = transforms;
		onAnimationChanged();
	}
	public final Transform getTransform(Transform out)
	{
		Transform t = getTransform();
		if (t == null)
		{
			out.setIdentity();
			return null;
		}
		else
		{
			out.set(t);
			return out;
		}
	}
	public final Transform getTransform()
	{
		if (identity) return null;
		return transform;
	}
	/**
	 * Concatenates t onto every key value and writes it back; with no keys, t becomes the single
	 * key at time 0. Either way the animation bit is set so synchronize re-samples.
	 */
	public final void transform(final Transform t)
	{
		if (transforms == null) transforms = new KeyFrame<Transform>(1);
		if (transforms.size() > 0)
		{
			for (int i = 0; i < transforms.size(); i++)
			{
				Transform m = transforms.getValueAt(i);
				m.concat(m, t);
				transforms.setValueAt(i, m);
			}
		}
		else
		{
			transforms.insert(0, t);
		}
		onAnimationChanged();
	}
	/**
	 * Same as transform, but existing keys are combined with t through KeyFrameTransform.multiply
	 * instead of per-key concat.
	 */
	public final void preTransform(final Transform t)
	{
		if (transforms == null) transforms = new KeyFrame<Transform>(1);
		if (transforms.size() > 0)
			KeyFrameTransform.multiply(transforms, t, false);
		else
			transforms.insert(0, t);
		onAnimationChanged();
	}
	
	/**
	 * Masks preference to bits 0x1f2, then picks a cached box or sphere. Without keys or a skin
	 * matrix, a 0x10 request is served as 0x20, so 0x12 becomes 0x22 and returns sphereF.
	 * Childless meshes lose 0x80, so 0x90 becomes 0x10 and returns boxB. Cases fall through, so
	 * 0x110 checks isRendered and then isVisible before returning the cached volume. Results are
	 * cached until synchronize clears them.
	 */
	public IBoundingVolume getBoundingVolume(int preference)
	{
		boolean transformed = (preference & 0x10000000) != 0;
		preference &= 0x1f2;
		if ((transforms == null || transforms.size() <= 0) && skinMatrix == null)
		{
			preference &= ~0x10;
			preference |= 0x20;
		}
		if (childs.size() <= 0)
		{
			preference &= ~0x80;
			preference |= 0x80;
		}
		// For a childless mesh 0x80 always ends up cleared, whatever the bits before did.
		if (childs.size() <= 0) preference &= ~0x80;
		switch (preference)
		{
			case 272:
			case 336:
				if (isRendered() == false) return null;
			case 80:
				if (isVisible() == false) return null;
			case 16:
				if (volumeCache.boxB == null) volumeCache.boxB = BoundingVolumes.getMeshBox(this, transformed, true, false);
				return volumeCache.boxB;

			case 274:
			case 338:
				if (isRendered() == false) return null;
			case 82:
				if (isVisible() == false) return null;
			case 18:
				if (volumeCache.sphereB == null) volumeCache.sphereB = BoundingVolumes.getMeshSphere(this, transformed, true, false);
				return volumeCache.sphereB;

			case 288:
			case 352:
				if (isRendered() == false) return null;
			case 96:
				if (isVisible() == false) return null;
			case 32:
				if (volumeCache.boxF == null) volumeCache.boxF = BoundingVolumes.getMeshBoxUntransformed(this, true, false);
				return volumeCache.boxF;

			case 290:
			case 354:
				if (isRendered() == false) return null;
			case 98:
				if (isVisible() == false) return null;
			case 34:
				if (volumeCache.sphereF == null) volumeCache.sphereF = BoundingVolumes.getMeshSphereUntransformed(this, true, false);
				return volumeCache.sphereF;

			case 144:
				if (volumeCache.boxA == null) volumeCache.boxA = BoundingVolumes.getMeshBox(this, transformed, false, false);
				return volumeCache.boxA;

			case 146:
				if (volumeCache.sphereA == null) volumeCache.sphereA = BoundingVolumes.getMeshSphere(this, transformed, false, false);
				return volumeCache.sphereA;

			case 160:
				if (volumeCache.boxE == null) volumeCache.boxE = BoundingVolumes.getMeshBoxUntransformed(this, false, false);
				return volumeCache.boxE;

			case 162:
				if (volumeCache.sphereE == null) volumeCache.sphereE = BoundingVolumes.getMeshSphereUntransformed(this, false, false);
				return volumeCache.sphereE;

			case 208:
				if (volumeCache.boxC == null) volumeCache.boxC = BoundingVolumes.getMeshBox(this, transformed, false, true);
				return volumeCache.boxC;

			case 210:
				if (volumeCache.sphereC == null) volumeCache.sphereC = BoundingVolumes.getMeshSphere(this, transformed, false, true);
				return volumeCache.sphereC;

			case 224:
				if (volumeCache.boxG == null) volumeCache.boxG = BoundingVolumes.getMeshBoxUntransformed(this, false, true);
				return volumeCache.boxG;

			case 226:
				if (volumeCache.sphereG == null) volumeCache.sphereG = BoundingVolumes.getMeshSphereUntransformed(this, false, true);
				return volumeCache.sphereG;
			default:
				return null;
		}
	}
	
	public final void onAnimationChanged()
	{
		flags |= 0x100;
	}
	public final void onHierarchyChanged()
	{
		flags |= 0x200;
	}
	/**
	 * Any mesh with transform keys reports true and re-marks its animation bit on every call;
	 * geometry and child results are OR-ed in.
	 */
	protected boolean update()
	{
		boolean b = false;
		if (transforms != null) 
		{
			onAnimationChanged();
			b = true;
		}
		for (int i = 0; i < geometries.size(); i++) b |= geometries.get(i).update();
		for (int i = 0; i < childs.size(); i++) b |= childs.get(i).update();
		return b;
	}
	/**
	 * Must run after the animation context has advanced. It returns the flag bits from before
	 * clearing, OR-ed with those reported by geometries and children, so the caller sees every
	 * change in this subtree.
	 */
	protected int synchronize(Model model)
	{
		// Sync with AnimationContext
		AnimationContext animCtx = model.getAnimationContext();
		
		// Skeletal animation
		boolean changed = false;
		if (linkToJoint != null && model.skeleton != null && model.skinMatrices != null)
		{
			// Re-reads the joint only when the skeleton data carries a new animation stamp, or
			// when there is no skeleton data at all.
			boolean update = model.skeletonRendererData == null || model.skeletonRendererData.lastAnimUpdate != lastSkeletonUpdate;
			if (update)
			{
				if (model.skeletonRendererData != null) lastSkeletonUpdate = model.skeletonRendererData.lastAnimUpdate;
				
				int id = model.skeleton.jointNameToID(linkToJoint);
				Mat4x4 newSkinMatrix = model.skinMatrices[id];
				if (skinMatrix == null) skinMatrix = new Mat4x4();
				if (skinMatrix.equals(newSkinMatrix) == false)
				{
					jointTransform.setMatrix(newSkinMatrix);
					changed = true;
				}
			}
		}
		else if (skinMatrix != null)
		{
			// The mesh has lost its joint link or skeleton, so the joint part is reset and the
			// transform is recomputed once.
			jointTransform.setIdentity();
			skinMatrix = null;
			lastSkeletonUpdate = -1;
			changed = true;
		}
		
		if (changed) flags |= 0x100;
		int oldFlags = flags;
		// Change bits are cleared before children are visited; oldFlags keeps them for the
		// decisions below and for the return value.
		flags &= ~0x100;
		flags &= ~0x200;
		flags &= ~0x400;
		flags &= ~0x800;
		
		// Matrix hierarchy has changed
		if ((oldFlags & 0x200) != 0) volumeCache.clearAll();
		
		// Matrix needs to be recomputed
		if ((oldFlags & 0x100) != 0)
		{
			boolean updateTransforms = changed;
			if (this.transforms != null)
			{
				if (this.keyRange == null) this.keyRange = new KeyRange<Transform>();
				AnimNode context = animCtx.getKeyFrameNode();
				// getKeyRange reports whether the sampled span changed, which decides whether the
				// transform must be re-sampled.
				updateTransforms |= transforms.getKeyRange(this.keyRange, context);
			}
			else
			{
				// Keys were removed since the last sync, so the transform is recomputed once back
				// to the joint-only value.
				updateTransforms |= this.keyRange != null;
				this.keyRange = null;
			}

			// Delete first half of the volume cache
			if (updateTransforms) volumeCache.clearFirstHalf();
			
			if (updateTransforms)
			{
				if (this.keyRange == null)
				{
					if (jointTransform != null)
						transform.set(jointTransform);
					else
						transform.setIdentity();
				}
				else
				{
					// Sampled key value followed by the joint transform; clearing matrixDirty
					// below makes getMatrix rebuild from this result.
					this.keyRange.getValue(transform);
					if (jointTransform != null)
					{
						transform.multiply(transform, jointTransform);
					}
				}
				identity = transform.isIdentity();
				matrixDirty = false;
			}
		}

		// Visibility or culling changed
		if ((oldFlags & 0xc00) != 0) volumeCache.clearSelected();
		
		// Geometries
		int oldFlags2 = 0;
		for (int i = 0; i < geometries.size(); i++) oldFlags2 |= geometries.get(i).synchronize(model);
		// Geometry animation or hierarchy changes invalidate every volume of this mesh.
		if ((oldFlags2 & 0x300) != 0) volumeCache.clearAll();
		
		// Childs
		int oldFlags3 = 0;
		for (int i = 0; i < childs.size(); i++) oldFlags3 |= childs.get(i).synchronize(model);
		// Any change bit from a child drops the cached volumes that include children, while the
		// lettered ones computed from this mesh alone stay.
		if ((oldFlags3 & 0xf00) != 0)
		{
			// Delete the volumes that depend on the childs
			volumeCache.boxA = null;
			volumeCache.boxC = null;
			volumeCache.boxD = null;
			volumeCache.boxE = null;
			volumeCache.boxG = null;
			volumeCache.boxH = null;
			volumeCache.sphereA = null;
			volumeCache.sphereC = null;
			volumeCache.sphereD = null;
			volumeCache.sphereE = null;
			volumeCache.sphereG = null;
			volumeCache.sphereH = null;
		}
		
		return oldFlags | oldFlags2 | oldFlags3;
	}
	
	/**
	 * Only the first min(geometries, use.length) geometries are considered; a split geometry is
	 * replaced in place by its first half and its second half is appended past min, so appended
	 * entries are not revisited. The old renderer data of a split geometry is recycled.
	 */
	public final void useTangents(boolean[] use)
	{
		TangentCalculator tangentCalculator = new TangentCalculator();
		FastVector<GeometryData> tempGeometries = new FastVector<GeometryData>();
		FastVector<GeometryData> tempGeometries2 = new FastVector<GeometryData>(2);
		tempGeometries.clear();
		tempGeometries2.clear();
		
		int min = MathFunc.min(geometries.size(), use.length);
		for (int i = 0; i < min; i++)
		{
			if (use[i] == false) continue;
			
			GeometryData geometry = geometries.get(i);
	
			// Process
			tempGeometries2.clear();
			processGeometry(tangentCalculator, geometry, tempGeometries2);
			
			// Write back the split geometries
			if (tempGeometries2.size() == 2)
			{
				GeometryData g1 = tempGeometries2.get(0);
				GeometryData g2 = tempGeometries2.get(1);
				geometries.set(i, g1);
				geometries.add(g2);
				IRendererData rdata = geometry.rendererData;
				if (rdata != null) BonzaiEngine.get().getRendererPipeline().recycle(rdata);
			}
		}
	}

	/**
	 * Skips geometries that lack positions, normals or texture coordinates, and ones whose
	 * existing tangents already have an orientation. Each face's tangent is summed into its
	 * vertices, and its handedness is judged by the sign of (t cross b) dot face normal. Mixed
	 * handedness, for example 3 inverse and 7 forward faces, splits the geometry into an inverse
	 * half and a forward half.
	 */
	private void processGeometry(TangentCalculator tangentCalculator, GeometryData geometry, FastVector<GeometryData> buffer)
	{
		final VertexData vertexData = geometry.getVertices();
		
		final Vec3Array positions = vertexData.positions;
		final Vec3Array normals = vertexData.normals;
		final Vec2Array texCoords = vertexData.texCoords;
		if (positions == null || texCoords == null || normals == null)
		{
			return;
		}

		final Faces faces = geometry.getFaceData().faces;
		final int numFaces = faces.getNumFaces();
		final int numVertices = positions.length;
		
		final int[] tri = new int[3];
		
		Vec3Array tangents;
		if (vertexData.tangents != null)
		{
			if (geometry.getFaceData().tangentOrientation != 0) return;
			
			tangents = vertexData.tangents;
			for (int i = 0; i < numFaces; i++)
			{
				faces.get(i, tri);
				// Zeroes only vertices referenced by faces before accumulation starts.
				for (int e: tri) tangents.setZero(e);
			}
		}
		else
		{
			tangents = new Vec3Array(numVertices);
		}
		
		final Vec3 t = new Vec3();
		final Vec3 b = new Vec3();
		final Vec3 normal = new Vec3();
		final Vec3 temp = new Vec3();
		int numForward = 0;
		int numInverse = 0;
		
		boolean[] forward = new boolean[numFaces];
		for (int i = 0; i < numFaces; i++)
		{
			faces.get(i, tri);

			// Normal
			final Vec3 v0 = tangentCalculator.v0Pos;
			final Vec3 v1 = tangentCalculator.v1Pos;
			final Vec3 v2 = tangentCalculator.v2Pos;
			positions.get(tri[0], v0);
			positions.get(tri[1], v1);
			positions.get(tri[2], v2);
			// Face normal from the edges v1-v0 and v2-v0; v1 and v2 are overwritten with the edge
			// vectors.
			normal.cross(v1.subtract(v0, v1), v2.subtract(v0, v2));
			normal.normalize();
			
			// T and B
			tangentCalculator.computeTangents(positions, texCoords, tri, t, b);
			// temp = t*b
			boolean isForward = temp.cross(t, b).dot(normal) >= 0;
			if (isForward)
				numForward++;
			else
				numInverse++;
			forward[i] = isForward;
			
			for (int k: tri) tangents.add(k, t);
		}
		
		// Split the faces by tangent orientation
		final boolean splitNeeded = numInverse > 0 && numForward > 0;
		if (splitNeeded)
		{
			Log.printf("Split tangents (%d/%d).\n", numInverse, numForward);
			
			Face face = new Face();
			Faces forwardFaces = new Faces(numForward);
			Faces inverseFaces = new Faces(numInverse);
			int numForwardSet = 0;
			int numInverseSet = 0;
			for (int i = 0; i < faces.getNumFaces(); i++)
			{
				faces.get(i, face);
				if (forward[i])
					forwardFaces.set(numForwardSet++, face);
				else
					inverseFaces.set(numInverseSet++, face);
			}
			
			// Create -1, inverse tangents
			FaceData inverseData = new FaceData(inverseFaces, geometry.getVertices());
			inverseData.tangentOrientation = -1;
			GeometryData newGeo = geometry.with(inverseData);
			newGeo.setShaders(geometry.getShader(), geometry.getShaderNoMaterial());
			buffer.add(newGeo);
			
			// Create +1, forward tangents
			FaceData forwardData = new FaceData(forwardFaces, geometry.getVertices());
			forwardData.tangentOrientation = 1;
			newGeo = geometry.with(forwardData);
			newGeo.setShaders(geometry.getShader(), geometry.getShaderNoMaterial());
			buffer.add(newGeo);
		}
		else if (numForward > numInverse)
		{
			geometry.getFaceData().tangentOrientation = 1;
		}
		else
		{
			geometry.getFaceData().tangentOrientation = -1;
		}
		
		// Recompute tangents
		if (splitNeeded)
		{
			// Pass 0 (inverse half) zeroes the whole tangent array; pass 1 (forward half) zeroes
			// only its own vertices. Both halves share the same tangent array, so a vertex used by
			// both ends up with the forward value.
			for (int i = 0; i < 2; i++)
			{
				geometry = buffer.get(i);
				Faces faces2 = geometry.getFaceData().faces;
				final Vec3 tangent = new Vec3();
				final int numFaces2 = faces2.getNumFaces();
				int other = i == 0 ? 1 : 0;
				
				if (other == 0)
				{
					for (int j = 0; j < numFaces2; j++)
					{
						faces2.get(j, tri);
						for (int w: tri) tangents.setZero(w);
					}
				}
				else
				{
					tangents.setZero();
				}
				
				for (int j = 0; j < numFaces2; j++)
				{
					faces2.get(j, tri);
					tangentCalculator.computeTangents(positions, texCoords, tri, tangent, null);
					for (int k: tri) tangents.add(k, tangent);
				}
				
				TangentCalculator.orthoNormalize(numVertices, normals, tangents);
			}
		}
		else
		{
			TangentCalculator.orthoNormalize(numVertices, normals, tangents);
		}
		
		vertexData.tangents = tangents;
		
		// After a split, geometry refers to the forward half, so that half is the one notified.
		geometry.onVerticesChanged(splitNeeded);
	}
	
	/**
	 * True only with visible set and culled clear: flags 0x20 gives true, 0x60 gives false.
	 */
	public final boolean isRendered()
	{
		return (flags & 0x60) == 0x20; 
	}
	public final boolean isVisible()
	{
		return (flags & 0x20) != 0;
	}
	public final void setVisible(boolean visible)
	{
		// Sets the visibility change bit only on an actual toggle, so synchronize clears selected
		// volumes just once.
		if (((flags & 0x20) != 0) != visible)
		{
			if (visible)
				flags |= 0x20;
			else
				flags &= ~0x20;
			flags |= 0x400;
		}
	}
	public final boolean isCulled()
	{
		return (flags & 0x40) != 0;
	}
	/**
	 * An actual toggle sets 0x800, which synchronize turns into clearing selected volumes.
	 */
	public final void setCulled(boolean culled)
	{
		if (((flags & 0x40) != 0) != culled)
		{
			if (culled)
				flags |= 0x40;
			else
				flags &= ~0x40;
			flags |= 0x800;
		}
	}
	public final boolean isDrawBoundingVolume()
	{
		return (flags & 0x80) != 0;
	}
	/**
	 * No change bit is set here, so cached volumes are not invalidated by this toggle.
	 */
	public final void setDrawBoundingVolume(boolean drawBV)
	{
		if (drawBV)
			flags |= 0x80;
		else
			flags &= ~0x80;
	}
}

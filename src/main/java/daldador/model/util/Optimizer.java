/*
 * Runs a configurable sequence of clean-up passes over a Model tree to shrink it and simplify it
 * before use. One Optimizer holds a single int bit mask: each boolean option is one bit, and the
 * animation compression level is split across two bits. optimize walks the model's child models
 * and mesh trees many times, once per enabled pass. It runs pruning, transform baking, attribute
 * and skeleton stripping, key compression, hierarchy flattening and mesh merging in a fixed order,
 * then refreshes derived data and calls model.initialize. The nested MeshMerger and VertexOffsets
 * classes build one combined geometry out of several geometries that share a material and vertex
 * layout.
 */
package daldador.model.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import daldador.animation.KeyData;
import daldador.animation.KeyFrame;
import daldador.animation.KeyFramePercent;
import daldador.animation.KeyFrameTransform;
import daldador.animation.KeyRange;
import daldador.engine.BonzaiEngine;
import daldador.io.ParserUtils;
import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.math.Percent;
import daldador.math.Transform;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.FaceData;
import daldador.model.Faces;
import daldador.model.GeometryData;
import daldador.model.Joint;
import daldador.model.JointMotion;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.MorphMotion;
import daldador.model.Skeleton;
import daldador.model.SkinData;
import daldador.model.SkinVertices;
import daldador.model.VertexData;
import daldador.model.material.Material;
import daldador.model.reader.ModelReaderSettings;
import daldador.shader.IShader;
import daldador.shader.glsl.GlslShader;
import daldador.shader.glsl.ShaderAttribute;
import daldador.util.FastVector;
import daldador.util.IData;
import daldador.visibility.BoundingBox;
import daldador.visibility.BoundingSphere;

/**
 * Apart from the mask, instances hold no state, so clone and equals only copy or compare the mask.
 * All passes are static and change the given Model in place.
 */
public final class Optimizer
{
	/**
	 * Each option owns one distinct bit of optimizations. COMPRESS_MODEL0 and COMPRESS_MODEL1
	 * together encode the animation compression level and are not read as separate options.
	 */
	private static final int	REMOVE_ANIMATION										= 0x1;
	private static final int	TRANSFORM_ALL												= 0x2;
	private static final int	REMOVE_UNUSED_MATERIAL							= 0x4;
	private static final int	FLATTEN_MODEL_HIERARCHY							= 0x8;
	private static final int	FLATTEN_MESH_HIERARCHY							= 0x10;
	private static final int	MERGE_MESH_PER_MATERIAL_ID					= 0x20;
	private static final int	REMOVE_EMPTY_OBJECT									= 0x40;
	private static final int	REMOVE_HIDDEN_OBJECT								= 0x80;
	private static final int	REMOVE_ADVANCED_MAPS								= 0x100;
	private static final int	REMOVE_UNUSED_VERTEX_ATTRIBUTES			= 0x400;
	private static final int	OPTIMIZE_VERTEX_CACHE								= 0x800;
	private static final int	MERGE_DUPLICATED_MATERIALS					= 0x1000;
	private static final int	REMOVE_MAP_NOT_LOADED								= 0x2000;
	private static final int	COMPRESS_MODEL0											= 0x4000;
	private static final int	COMPRESS_MODEL1											= 0x8000;
	private static final int	REMOVE_UNUSED_SKELETON_ATTRIBUTES		= 0x10000;
	private static final int	OPTIMIZE_VERTEXDATA_WITH_ONE_JOINT	= 0x20000;
	private static final int	TRANSFORM_STATIC_MESH								= 0x40000;
	private static final int	REMOVE_MORPH_TARGETS								= 0x80000;

	/**
	 * Bit mask of the enabled passes. getOptimizations and setOptimizations read or replace it
	 * whole, so a saved mask can be restored exactly.
	 */
	private int optimizations;

	// ****************************** STATIC CONSTRUCTOR ********************************

	public static final Optimizer getBestOptions(Model model)
	{
		// Chooses the preset from the model's own isAnimated result.
		return getBestOptions(model.isAnimated());
	}

	public static final Optimizer getBestOptions(boolean animated)
	{
		Optimizer optimizer;
		// Both branches start from the same defaults. Only a static model also drops its
		// animations and bakes every transform into its vertices.
		if (animated)
			optimizer = createDefaultOptimizer();
		else
		{
			optimizer = createDefaultOptimizer();
			optimizer.setRemoveAnimation(true);
			optimizer.setTransformAll(true);
		}
		return optimizer;
	}

	private static final Optimizer createDefaultOptimizer()
	{
		Optimizer optimizer = new Optimizer();

		// Level -1 clears both compression bits. With it, optimize removes only keys equal to
		// their neighbour and never merges keys that are merely close.
		optimizer.setAnimationCompressionLevel(-1);

		optimizer.setRemoveUnusedMaterial(true);
		optimizer.setMergeDuplicatedMaterials(true);

		optimizer.setRemoveUnusedVertexAttributes(true);
		optimizer.setRemoveUnusedSkeletonAttributes(true);
		optimizer.setOptimizeVertexDataWithOneJoint(true);

		optimizer.setFlattenModelHierarchy(true);
		optimizer.setFlattenMeshHierarchy(true);
		optimizer.setMergeMeshPerMaterialId(true);
		optimizer.setRemoveEmptyObject(true);
		optimizer.setOptimizeVertexCache(true);
		// Sets TRANSFORM_STATIC_MESH. optimize only acts on it when TRANSFORM_ALL is off, so for
		// static models the full bake in getBestOptions takes its place.
		optimizer.setTransformMesh(true);

		return optimizer;
	}

	/**
	 * Builds a fresh instance instead of calling Object.clone; the copy has the same mask and
	 * nothing else to share.
	 */
	@Override
	public final Optimizer clone()
	{
		Optimizer optimizer = new Optimizer();
		optimizer.optimizations = this.optimizations;
		return optimizer;
	}

	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || this.getClass() != obj.getClass())
			return false;
		Optimizer oo = (Optimizer) obj;
		if (this.optimizations != oo.optimizations)
			return false;
		return true;
	}

	public final int getOptimizations()
	{
		return optimizations;
	}

	/**
	 * Replaces every option at once, compression level included. Any bits without a named constant
	 * are stored unchanged.
	 */
	public final void setOptimizations(int optimizations)
	{
		this.optimizations = optimizations;
	}

	// ************************************ BOOLEAN OPTION ***********************************

	// If true, optimizer remove model animations
	public final boolean isRemoveAnimation()
	{
		return (optimizations & REMOVE_ANIMATION) != 0;
	}

	/**
	 * Each setter sets or clears only its own bit and leaves every other option as it was.
	 */
	public final void setRemoveAnimation(boolean val)
	{
		if (val)
			optimizations |= REMOVE_ANIMATION;
		else
			optimizations &= ~REMOVE_ANIMATION;
	}

	// If true, optimizer apply model transformation to vertices
	public final boolean isTransformAll()
	{
		return (optimizations & TRANSFORM_ALL) != 0;
	}

	public final void setTransformAll(boolean val)
	{
		if (val)
			optimizations |= TRANSFORM_ALL;
		else
			optimizations &= ~TRANSFORM_ALL;
	}

	// If true, optimizer remove unused material
	public final boolean isRemoveUnusedMaterial()
	{
		return (optimizations & REMOVE_UNUSED_MATERIAL) != 0;
	}

	public final void setRemoveUnusedMaterial(boolean val)
	{
		if (val)
			optimizations |= REMOVE_UNUSED_MATERIAL;
		else
			optimizations &= ~REMOVE_UNUSED_MATERIAL;
	}

	// If true, optimizer remove the hierarchical structure
	// by unifying all meshes used by the model at the same level
	public final boolean isFlattenModelHierarchy()
	{
		return (optimizations & FLATTEN_MODEL_HIERARCHY) != 0;
	}

	public final void setFlattenModelHierarchy(boolean val)
	{
		if (val)
			optimizations |= FLATTEN_MODEL_HIERARCHY;
		else
			optimizations &= ~FLATTEN_MODEL_HIERARCHY;
	}

	// If true, optimizer remove the hierarchical structure
	// by unifying all child meshes of a mesh at the same level
	public final boolean isFlattenMeshHierarchy()
	{
		return (optimizations & FLATTEN_MESH_HIERARCHY) != 0;
	}

	public final void setFlattenMeshHierarchy(boolean val)
	{
		if (val)
			optimizations |= FLATTEN_MESH_HIERARCHY;
		else
			optimizations &= ~FLATTEN_MESH_HIERARCHY;
	}

	// If true, optimizer merge all meshs that use the same material ID
	public final boolean isMergeMeshPerMaterialId()
	{
		return (optimizations & MERGE_MESH_PER_MATERIAL_ID) != 0;
	}

	public final void setMergeMeshPerMaterialId(boolean val)
	{
		if (val)
			optimizations |= MERGE_MESH_PER_MATERIAL_ID;
		else
			optimizations &= ~MERGE_MESH_PER_MATERIAL_ID;
	}

	// If true, optimizer remove empty model or block of the model
	public final boolean isRemoveEmptyObject()
	{
		return (optimizations & REMOVE_EMPTY_OBJECT) != 0;
	}

	public final void setRemoveEmptyObject(boolean val)
	{
		if (val)
			optimizations |= REMOVE_EMPTY_OBJECT;
		else
			optimizations &= ~REMOVE_EMPTY_OBJECT;
	}

	// If true, optimizer remove hidden model or block of the model
	public final boolean isRemoveHiddenObject()
	{
		return (optimizations & REMOVE_HIDDEN_OBJECT) != 0;
	}

	public final void setRemoveHiddenObject(boolean val)
	{
		if (val)
			optimizations |= REMOVE_HIDDEN_OBJECT;
		else
			optimizations &= ~REMOVE_HIDDEN_OBJECT;
	}

	// If true, optimizer remove advanced maps
	// (e.g. Height, Specular, Reflexion, Normal,...)
	public final boolean isRemoveAdvancedMaps()
	{
		return (optimizations & REMOVE_ADVANCED_MAPS) != 0;
	}

	public final void setRemoveAdvancedMaps(boolean val)
	{
		if (val)
			optimizations |= REMOVE_ADVANCED_MAPS;
		else
			optimizations &= ~REMOVE_ADVANCED_MAPS;
	}

	// If true, optimizer remove texture coordinates and additional vertex attributes if they are
	// not
	// used by the material
	public final boolean isRemoveUnusedVertexAttributes()
	{
		return (optimizations & REMOVE_UNUSED_VERTEX_ATTRIBUTES) != 0;
	}

	public final void setRemoveUnusedVertexAttributes(boolean val)
	{
		if (val)
			optimizations |= REMOVE_UNUSED_VERTEX_ATTRIBUTES;
		else
			optimizations &= ~REMOVE_UNUSED_VERTEX_ATTRIBUTES;
	}

	public final boolean isOptimizeVertexCache()
	{
		return (optimizations & OPTIMIZE_VERTEX_CACHE) != 0;
	}

	public final void setOptimizeVertexCache(boolean val)
	{
		if (val)
			optimizations |= OPTIMIZE_VERTEX_CACHE;
		else
			optimizations &= ~OPTIMIZE_VERTEX_CACHE;
	}

	// If true, optimizer merge all the materials which are the same
	public final boolean isMergeDuplicatedMaterials()
	{
		return (optimizations & MERGE_DUPLICATED_MATERIALS) != 0;
	}

	public final void setMergeDuplicatedMaterials(boolean val)
	{
		if (val)
			optimizations |= MERGE_DUPLICATED_MATERIALS;
		else
			optimizations &= ~MERGE_DUPLICATED_MATERIALS;
	}

	// If true, optimizer removes all the maps which was not loaded
	public final boolean isRemoveMapNotLoaded()
	{
		return (optimizations & REMOVE_MAP_NOT_LOADED) != 0;
	}

	public final void setRemoveMapNotLoaded(boolean val)
	{
		if (val)
			optimizations |= REMOVE_MAP_NOT_LOADED;
		else
			optimizations &= ~REMOVE_MAP_NOT_LOADED;
	}

	/**
	 * Decodes the two compression bits. MODEL0 alone gives 0, MODEL1 alone gives 1, both give 2,
	 * and neither gives -1. The result is always one of these four values.
	 */
	public final int getAnimationCompressionLevel()
	{
		int level = -1;
		// i and j are 0/1 copies of the two bits, so the if chain below only compares them with
		// zero.
		int i = (optimizations & COMPRESS_MODEL0) != 0 ? 1 : 0;
		int j = (optimizations & COMPRESS_MODEL1) != 0 ? 1 : 0;
		if (i != 0 && j != 0)
			level = 2;
		else if (i == 0 && j != 0)
			level = 1;
		else if (i != 0)
			level = 0;
		return level;
	}

	// Level is -1, 0, 1 or 2
	public final void setAnimationCompressionLevel(int level)
	{
		int i = 0;
		int j = 0;

		// A level outside -1..2 matches no case and leaves i and j at 0, which clears both bits.
		// For example, setAnimationCompressionLevel(5) is later read back as -1.
		switch (level)
		{
		case -1:
			i = 0;
			j = 0;
			break;
		case 0:
			i = 1;
			j = 0;
			break;
		case 1:
			i = 0;
			j = 1;
			break;
		case 2:
			i = 1;
			j = 1;
			break;
		}

		if (i != 0)
			optimizations |= COMPRESS_MODEL0;
		else
			optimizations &= ~COMPRESS_MODEL0;

		if (j != 0)
			optimizations |= COMPRESS_MODEL1;
		else
			optimizations &= ~COMPRESS_MODEL1;
	}

	public final boolean isRemoveUnusedSkeletonAttributes()
	{
		return (optimizations & REMOVE_UNUSED_SKELETON_ATTRIBUTES) != 0;
	}

	public final void setRemoveUnusedSkeletonAttributes(boolean val)
	{
		if (val)
			optimizations |= REMOVE_UNUSED_SKELETON_ATTRIBUTES;
		else
			optimizations &= ~REMOVE_UNUSED_SKELETON_ATTRIBUTES;
	}

	public final boolean isOptimizeVertexDataWithOneJoint()
	{
		return (optimizations & OPTIMIZE_VERTEXDATA_WITH_ONE_JOINT) != 0;
	}

	public final void setOptimizeVertexDataWithOneJoint(boolean val)
	{
		if (val)
			optimizations |= OPTIMIZE_VERTEXDATA_WITH_ONE_JOINT;
		else
			optimizations &= ~OPTIMIZE_VERTEXDATA_WITH_ONE_JOINT;
	}

	public final boolean isTransformStaticMesh()
	{
		return (optimizations & TRANSFORM_STATIC_MESH) != 0;
	}

	/**
	 * The setter name differs from its getter isTransformStaticMesh, but it switches the same
	 * TRANSFORM_STATIC_MESH bit.
	 */
	public final void setTransformMesh(boolean val)
	{
		if (val)
			optimizations |= TRANSFORM_STATIC_MESH;
		else
			optimizations &= ~TRANSFORM_STATIC_MESH;
	}

	public final boolean isRemoveMorphTargets()
	{
		return (optimizations & REMOVE_MORPH_TARGETS) != 0;
	}

	public final void setRemoveMorphTargets(boolean val)
	{
		if (val)
			optimizations |= REMOVE_MORPH_TARGETS;
		else
			optimizations &= ~REMOVE_MORPH_TARGETS;
	}

	// ********************************** OTHER METHODS ************************************

	public final void optimize(Model model)
	{
		// Remove all hidden objects
		if (isRemoveHiddenObject())
			removeHiddenModels(model);

		// Remove all maps wich is not loaded
		if (isRemoveMapNotLoaded())
			ModelUtil.removeMapsNotLoaded(model);

		// Remove all advanced maps
		if (isRemoveAdvancedMaps())
			ModelUtil.removeAdvancedMaps(model);

		// Remove all animation
		if (isRemoveAnimation())
			removeAnimations(model);

		// Apply all transformations in vertices
		if (isTransformAll())
		{
			// vertices ends up holding every VertexData that more than one geometry references.
			// The transform passes clone these before multiplying, so data reached from two places
			// is not transformed twice or by the wrong matrix.
			HashSet<VertexData> vertices = new HashSet<VertexData>();
			collectSharedVertexData(model, vertices, new HashSet<VertexData>());
			// A null matrix means there is no parent transform at the root; each level folds in
			// its own transform.
			transformModel(model, null, vertices);
		}
		else if (isTransformStaticMesh())
			transformStaticMeshes(model);

		// Flatten the model hierarchy
		if (isFlattenModelHierarchy())
			flattenModel(model);

		// Merge duplicated materials
		if (isMergeDuplicatedMaterials())
			ModelUtil.mergeDuplicatedMaterials(model);

		// Runs after the transform bake and material merge, and before the attribute pass, so the
		// attribute pass no longer visits the targets removed here.
		if (isRemoveMorphTargets())
			removeMorphTargets(model);

		// Remove unused vertices datas
		if (isRemoveUnusedVertexAttributes())
			removeUnusedVertexAttributes(model, !isRemoveAdvancedMaps());

		// Optimize skin data when every vertex is linked to a single joint
		if (isOptimizeVertexDataWithOneJoint())
			optimizeSkinning(model);

		// Remove unused skeleton attributes
		if (isRemoveUnusedSkeletonAttributes())
		{
			// Runs after optimizeSkinning, which can turn a skin into a linkToJoint name. Both
			// forms count as joint use here, and joints are filtered before deciding whether the
			// whole skeleton is still needed.
			filterUnusedJoints(model);
			removeUnusedSkeleton(model);
		}

		// Remove unused scale
		normalizeTransforms(model);

		// Compress keyframes
		switch (getAnimationCompressionLevel())
		{
			// Levels 0 to 2 also enable near-equal key merging. Any other value runs only the
			// exact-duplicate pass. The returned key count is ignored; the call is made for its
			// effects on the frames, which includes converting joint keys to KeyFrameTransform.
			case 0:
			case 1:
			case 2:
				countModelKeys(model, getAnimationCompressionLevel());
				break;
			default:
				countModelKeys(model, -1);
		}
		// Runs after key compression, which can shrink the key frames that removeUnusedAnimations
		// tests with size() <= 1.
		removeUnusedAnimations(model);

		// Flatten the mesh hierarchy
		if (isFlattenMeshHierarchy())
			flattenMeshes(model);

		// Merge the meshes wich have the same materialID
		if (isMergeMeshPerMaterialId())
			MeshMerger.mergeMeshes(model);

		// Optimize the vertex cache of all geometries
		if (isOptimizeVertexCache())
			optimizeVertexCache(model);

		// Remove all empty objects
		if (isRemoveEmptyObject())
			removeEmptyModels(model);

		// Remove unused materials
		if (isRemoveUnusedMaterial())
			ModelUtil.removeUnusedMaterials(model);

		// Compute some datas
		boolean needUpdate = (isFlattenMeshHierarchy() || isMergeMeshPerMaterialId()
		    || isOptimizeVertexCache() || isTransformAll() || isTransformStaticMesh());
		// Geometry may have been rebuilt by the passes listed in needUpdate. Tangents are
		// regenerated only when advanced maps are kept, because otherwise the Normal and Height
		// maps that need them may be gone.
		if (needUpdate && !isRemoveAdvancedMaps())
			enableTangents(model);// Need to generate all tangents data if required
		if (needUpdate)
		{
			// Derived data is recomputed only after passes that may have changed vertices or
			// faces. Trimming then drops vertices that no face references, including those left by
			// merging or transforming.
			ModelReaderSettings.precomputeBv(model, 3);
			trimGeometries(model);
		}

		// Reduce the array lists memory when possible
		trimLists(model);

		// Init data
		model.initialize();
	}

	/**
	 * Returns true when the model is left with no meshes and no children, which tells the caller
	 * to drop it. The root's own result is ignored in optimize, so the root model is always kept.
	 * Loops run backwards so removing by index does not skip the next entry.
	 */
	private static final boolean removeEmptyModels(Model model)
	{
		// Remove all empty meshes
		for (int i = model.meshes.size() - 1; i >= 0; i--)
		{
			// isEmptyMesh also prunes empty descendants of meshes that it keeps.
			if (isEmptyMesh(model.meshes.get(i)))
				model.meshes.remove(i);
		}

		// Process model childs
		for (int i = model.childs.size() - 1; i >= 0; i--)
		{
			if (removeEmptyModels(model.childs.get(i)))
				model.childs.remove(i);
		}

		if (model.meshes.isEmpty() && model.childs.isEmpty())
			return true;
		return false;
	}

	/**
	 * Removes empty child meshes in place, calling onHierarchyChanged once per removal. A mesh
	 * counts as empty only when it has no geometries and no children remain after that pruning.
	 */
	private static final boolean isEmptyMesh(Mesh mesh)
	{
		// Process mesh childs
		for (int i = mesh.childs.size() - 1; i >= 0; i--)
		{
			if (isEmptyMesh(mesh.childs.get(i)))
			{
				mesh.childs.remove(i);
				mesh.onHierarchyChanged();
			}
		}

		if (mesh.geometries.isEmpty() && mesh.childs.isEmpty())
			return true;
		return false;
	}

	// *********************************** REMOVE HIDDEN OBJECTS *********************************

	private static final boolean removeHiddenModels(Model model)
	{
		// An invisible model loses its whole subtree and asks its caller to remove it.
		if (!model.isVisible())
		{
			model.meshes.clear();
			model.childs.clear();
			return true;
		}
		// A model that culls both back and front faces draws none of its own triangles, so its
		// meshes are dropped. Its children are still checked on their own.
		if (model.isCullBackFace() && model.isCullFrontFace())
			model.meshes.clear();

		// Remove all hidden meshes
		for (int i = model.meshes.size() - 1; i >= 0; i--)
		{
			if (removeHiddenMesh(model, model.meshes.get(i)))
				model.meshes.remove(i);
		}

		// Process model childs
		for (int i = model.childs.size() - 1; i >= 0; i--)
		{
			if (removeHiddenModels(model.childs.get(i)))
				model.childs.remove(i);
		}

		if (model.meshes.isEmpty() && model.childs.isEmpty())
			return true;
		return false;
	}

	/**
	 * Returns true when the mesh should be removed: it is invisible, or nothing is left after
	 * dropping invisible geometries, fully transparent geometries and removable children.
	 */
	private static final boolean removeHiddenMesh(Model model, Mesh mesh)
	{
		// A hidden (invisible) mesh is removed
		if (!mesh.isVisible())
			return true;

		// Remove all geometries if has invisible...
		for (int i = mesh.geometries.size() - 1; i >= 0; i--)
		{
			GeometryData geometry = mesh.geometries.get(i);

			// Remove invisible geometries
			if (!geometry.isVisible())
				mesh.geometries.remove(i);

			// Remove geometry if material transparency is maximum (ie. material is invisible)
			else if (geometry.getMaterialID() >= 0)// Check if geometry has a material assign to it
			{
				// Only an exact transparency of 1f removes the geometry; a value such as 0.99f
				// keeps it.
				if (model.materials.get(geometry.getMaterialID()).getTransparency() == 1f)
					mesh.geometries.remove(i);
			}
		}

		// Process mesh childs...
		for (int i = mesh.childs.size() - 1; i >= 0; i--)
		{
			if (removeHiddenMesh(model, mesh.childs.get(i)))
			{
				mesh.childs.remove(i);
				mesh.onHierarchyChanged();
			}
		}

		if (mesh.geometries.isEmpty() && mesh.childs.isEmpty())
			return true;
		return false;
	}

	// ************************************* REMOVE ANIMATION **********************************

	private static final void removeAnimations(Model model)
	{
		// Remove animations for this model
		KeyFrame<Transform> frame = model.getTransforms();
		if (frame != null)
		{
			// Set transform to mesh or set transformation to identity
			{
				Transform transform = new Transform();
				model.getTransform(transform);

				if (!transform.isIdentity())
				{
					frame.clear();
					frame.insert(0f, transform);
				}
				else
					model.setTransforms(null);
			}
			model.onAnimationChanged();
		}

		// Remove animation for meshes
		for (Mesh mesh : model.meshes)
			removeMeshAnimations(mesh);

		// Remove all animations from animationContext
		model.getAnimationContext().setAnimation(null);
		while (model.getNumAnimations() > 0)
			model.removeAnimation(0);

		// Model motions
		ModelUtil.removeMotions(model);

		for (Model mo : model.childs)
			removeAnimations(mo);
	}

	/**
	 * Does for a mesh subtree what removeAnimations does for models: it freezes transforms and
	 * strips morphing, morph targets and skin from every geometry.
	 */
	private static final void removeMeshAnimations(Mesh mesh)
	{
		// Remove animations for this mesh
		KeyFrame<Transform> frame = mesh.getTransforms();
		if (frame != null)
		{
			// Set transform to mesh or set transformation to identity
			{
				Transform transform = new Transform();
				mesh.getTransform(transform);

				if (!transform.isIdentity())
				{
					frame.clear();
					frame.insert(0f, transform);
				}
				else
					mesh.setTransforms(null);
			}
			mesh.onAnimationChanged();
		}

		// Remove animations from all geometries
		for (int gid = 0; gid < mesh.geometries.size(); gid++)
		{
			GeometryData geometry = mesh.geometries.get(gid);
			boolean hasChanged = false;

			// Interpolate data
			if (geometry.getVertices().hasMorphing())
			{
				// A morphing geometry is frozen at the interpolation of its current previous and
				// next vertex data at range.getT(). withVertices gives a new geometry, so it is
				// stored back into the list before the checks below use it.
				KeyRange range = geometry.getVertexDataRange();
				VertexData data0 = (VertexData) range.getPrevious();
				VertexData data1 = (VertexData) range.getNext();
				VertexData interpolated = data0.interpolate(data0, data1, range.getT());
				geometry = geometry.withVertices(interpolated);
				mesh.geometries.set(gid, geometry);
			}

			// Remove all animations for vertices
			if (geometry.getVertices().hasMorphTargets())
			{
				geometry.getVertices().morphTargets = null;
				hasChanged = true;
			}
			if (geometry.getVertices().hasSkinning())
			{
				geometry.getVertices().skin = null;
				hasChanged = true;
			}
			// onVerticesChanged is called only when morph targets or skin were actually removed.
			if (hasChanged)
				geometry.onVerticesChanged(true);
		}

		for (Mesh me : mesh.childs)
			removeMeshAnimations(me);
	}

	// **************************** TRANSFORM VERTEX ****************************************

	private static final void transformModel(Model model, Mat4x4 matrix, HashSet<VertexData> shared)
	{
		boolean hasChanged = false;

		Mat4x4 matrix1 = new Mat4x4();
		Transform transform = new Transform();

		KeyFrame<Transform> frame = model.getTransforms();

		// A frame with at most one key is treated as a fixed transform, not an animation.
		if (frame == null || frame.size() <= 1)// Model has no animations
		{
			// For MD3 models nothing happens without a parent matrix. With one, the meshes are
			// transformed and each child's keys are pre-multiplied, but the children are not
			// recursed into.
			if (model.md3)// For MD3 models the coordinates is transformed by the frame/value transformation
			{
				if (matrix != null)
				{
					// Combine the parent transformation with the first model transformation
					Mat4x4 matrix0;
					// The single key, if there is one, is combined with the parent matrix and then
					// dropped, so it is not applied twice.
					if (frame != null && frame.size() > 0)
					{
						matrix0 = Transform.multiply(new Mat4x4(), matrix, frame.getValueAt(0));
						model.setTransforms(null);
					}
					else
						matrix0 = matrix;

					// Transform model/mesh
					for (Mesh mesh : model.meshes)
						transformMesh(mesh, matrix0, shared);

					// Transform child models and their animation
					for (Model mo : model.childs)
					{
						for (KeyData<Transform> md : mo.getTransforms())
						{
							Mat4x4 mat0 = Transform.multiply(matrix1, matrix0, md.value);
							md.value.set(transform.setMatrix(mat0));
						}
					}
					hasChanged = true;
				}
			}
			else
			// Regular models
			{
				// Apply transform as matrix
				Mat4x4 matrix0 = Transform.multiply(matrix1, matrix, model.getTransform(transform));
				// A frame that existed before being dropped still counts as a change and needs
				// onAnimationChanged.
				hasChanged = (frame != null);
				model.setTransforms(null);

				// Transform the skeleton (if it exists)
				if (matrix0 != null && model.skeleton != null)
				{
					model.skeleton.transform(matrix0);
					hasChanged = true;
				}

				// Transform the meshes
				for (Mesh mesh : model.meshes)
					transformMesh(mesh, matrix0, shared);

				// Transform child models and their animation
				for (Model mo : model.childs)
					transformModel(mo, matrix0, shared);
			}
		}
		else// Model has animations
		{
			// Apply the parent transformation to every key of the model animation
			if (matrix != null)
			{
				for (KeyData<Transform> md : frame)
				{
					Mat4x4 mat0 = Transform.multiply(matrix1, matrix, md.value);
					md.value.set(transform.setMatrix(mat0));
				}
				hasChanged = true;
			}
		}

		if (hasChanged)
			model.onAnimationChanged();
	}

	/**
	 * Mesh counterpart of transformModel. A static mesh bakes parent times own transform into its
	 * vertices and passes the product to its children. An animated mesh only takes the parent
	 * matrix into its keys.
	 */
	private static final void transformMesh(Mesh mesh, Mat4x4 matrix, HashSet<VertexData> shared)
	{
		Mat4x4 matrix0 = new Mat4x4();
		boolean hasAnimation = false;

		KeyFrame<Transform> frame = mesh.getTransforms();
		if (frame == null || frame.size() <= 1)// Mesh has no animations
		{
			// Apply transform as matrix
			Mat4x4 matrix1 = Transform.multiply(matrix0, matrix, mesh.getTransform(new Transform()));
			hasAnimation = (frame != null);
			mesh.setTransforms(null);

			// Transform mesh
			if (matrix1 != null)
			{
				for (int gid = 0; gid < mesh.geometries.size(); gid++)
				{
					GeometryData geometry = mesh.geometries.get(gid);
					VertexData vertexData = geometry.getVertices();

					// Shared vertex data is cloned, so each geometry that references it gets its
					// own transformed copy and the shared original is never changed. For example,
					// two geometries with one VertexData end up with two separately transformed
					// clones.
					boolean contains = shared.contains(vertexData);
					if (contains)
						vertexData = vertexData.clone();
					// multiply reports whether anything changed, and derived vertex state is
					// refreshed only in that case.
					if (vertexData.multiply(matrix1))
						geometry.onVerticesChanged(true);
					// Only a clone has to be attached through withVertices; unshared data was
					// changed in place.
					if (contains)
						mesh.geometries.set(gid, geometry.withVertices(vertexData));
				}
			}

			// Transform child models and their animation
			for (Mesh me : mesh.childs)
				transformMesh(me, matrix1, shared);
		}
		else if (matrix != null)// Mesh has animations
		{
			// An animated mesh below a transformed parent takes that matrix into its keys; its
			// geometry and children are not touched.
			KeyFrameTransform.multiply(frame, matrix, false);
			hasAnimation = true;
		}
		if (hasAnimation)
			mesh.onAnimationChanged();
	}

	/**
	 * MD3 models and their children are skipped. Shared vertex data is collected once from this
	 * model's whole subtree and used for every child model.
	 */
	private static final void transformStaticMeshes(Model model)
	{
		if (model.md3)
			return;

		// Collect shared vertex data
		HashSet<VertexData> shared = new HashSet<VertexData>();
		collectSharedVertexData(model, shared, new HashSet<VertexData>());
		transformStaticMeshes(model, shared);
	}

	/**
	 * Recursive part of transformStaticMeshes, reusing the shared set gathered once at the top.
	 */
	private static final void transformStaticMeshes(Model model, HashSet<VertexData> shared)
	{
		if (model.md3)
			return;

		// Transform static meshes (without animation and skinning)
		for (Mesh mesh : model.meshes)
		{
			if (isStaticMesh(mesh))
				transformStaticMesh(mesh, shared);
		}

		// Process childs
		for (Model mo : model.childs)
			transformStaticMeshes(mo, shared);
	}

	/**
	 * Bakes only the mesh's own transform, with no parent matrix. The check in
	 * transformStaticMeshes has already confirmed this mesh and all its descendants are static, so
	 * the children go through transformMesh.
	 */
	private static final void transformStaticMesh(Mesh mesh, HashSet<VertexData> shared)
	{
		Mat4x4 matrix0 = new Mat4x4();
		boolean hasAnimation = false;

		KeyFrame<Transform> frame = mesh.getTransforms();
		// Apply transform as matrix
		Mat4x4 matrix1 = Transform.multiply(matrix0, null, mesh.getTransform(new Transform()));
		hasAnimation = (frame != null);
		mesh.setTransforms(null);

		// Transform mesh
		if (matrix1 != null)
		{
			for (int gid = 0; gid < mesh.geometries.size(); gid++)
			{
				GeometryData geometry = mesh.geometries.get(gid);
				VertexData vertexData = geometry.getVertices();

				boolean contains = shared.contains(vertexData);
				if (contains)
					vertexData = vertexData.clone();
				if (vertexData.multiply(matrix1))
					geometry.onVerticesChanged(true);
				if (contains)
					mesh.geometries.set(gid, geometry.withVertices(vertexData));
			}
		}

		// Transform child models and their animation
		for (Mesh me : mesh.childs)
			transformMesh(me, matrix1, shared);
		if (hasAnimation)
			mesh.onAnimationChanged();
	}

	/**
	 * A mesh counts as static only if it is not linked to a joint, has at most one transform key,
	 * none of its geometries are skinned, morphed or carry morph targets, and the same holds for
	 * every descendant.
	 */
	private static final boolean isStaticMesh(Mesh mesh)
	{
		KeyFrame<Transform> frame = mesh.getTransforms();
		boolean isStatic = mesh.linkToJoint == null && (frame == null || frame.size() <= 1);//no animation

		for (GeometryData geometry : mesh.geometries)
		{
			VertexData vertexData = geometry.getVertices();
			isStatic &= (!vertexData.hasSkinning() && !vertexData.hasMorphing() && !vertexData
			    .hasMorphTargets());
		}

		for (Mesh me : mesh.childs)
			isStatic &= isStaticMesh(me);

		return isStatic;
	}

	/**
	 * checked collects vertex data seen at least once, and shared collects data seen again. For
	 * example, if geometries g1 and g2 both use V, g1 puts V in checked and g2 then moves it into
	 * shared.
	 */
	private static final void collectSharedVertexData(Model model, HashSet<VertexData> shared,
	    HashSet<VertexData> checked)
	{
		for (Mesh mesh : model.meshes)
			collectMeshVertexData(mesh, shared, checked);

		for (Model mo : model.childs)
			collectSharedVertexData(mo, shared, checked);
	}

	private static final void collectMeshVertexData(Mesh mesh, HashSet<VertexData> shared,
	    HashSet<VertexData> checked)
	{
		for (GeometryData geometry : mesh.geometries)
		{
			VertexData vertexData = geometry.getVertices();
			if (checked.contains(vertexData))
				shared.add(vertexData);
			else
				checked.add(vertexData);
		}

		for (Mesh me : mesh.childs)
			collectMeshVertexData(me, shared, checked);
	}

	// ***************************** COMPRESS ANIMATIONS ****************************************

	private static final int countModelKeys(Model model, final int rule)
	{
		int nbkeys = 0;

		// Compress model transformation
		nbkeys += countFrameKeys(model.getTransforms(), rule);

		// Compress skeleton motions as transformations
		Skeleton skeleton = model.skeleton;
		if (skeleton != null)
		{
			int numMotions = skeleton.getNumMotions();
			// m = -1 stands for the bind pose, so it is processed together with every motion.
			for (int m = -1; m < numMotions; m++)
			{
				JointMotion motion = (m < 0 ? skeleton.getBindPose() : skeleton.getMotion(m));
				for (Joint joint : motion.joints)
				{
					nbkeys += countFrameKeys(joint.keys, rule);// Compress the joint keys

					// Joint keys are copied into a KeyFrameTransform after compression when they
					// are some other KeyFrame type.
					if (!(joint.keys instanceof KeyFrameTransform))
					{
						KeyFrameTransform frame = new KeyFrameTransform();
						frame.set(joint.keys);
						joint.keys = frame;
					}
				}
			}
		}

		// Compress model morph motions
		for (int i = 0; i < model.getNumMorphMotions(); i++)
		{
			MorphMotion motion = model.getMorphMotion(i);

			int nbkeys2 = 0;
			// Converted frames are gathered in a separate map and copied back after the loop, so
			// the map being iterated is never written to.
			HashMap<String, KeyFrame<Percent>> keys10 = new HashMap<String, KeyFrame<Percent>>();
			for (Map.Entry<String, KeyFrame<Percent>> entry : motion.targetKeys.entrySet())
			{
				String targetName = entry.getKey();
				KeyFrame<Percent> frame = entry.getValue();

				nbkeys2 += countFrameKeys(frame, rule);// Compress the key frame

				if (!(frame instanceof KeyFramePercent))
				{
					KeyFramePercent frame1 = new KeyFramePercent();
					frame1.set(frame);
					frame = frame1;
				}
				keys10.put(targetName, frame);
			}
			motion.targetKeys.clear();
			motion.targetKeys.putAll(keys10);

			nbkeys += nbkeys2;
		}

		// Compress the mesh hierarchical anims
		for (Mesh mesh : model.meshes)
			nbkeys += countMeshKeys(mesh, rule);

		// Compress the model hierarchical anims
		for (Model mo : model.childs)
			nbkeys += countModelKeys(mo, rule);

		return nbkeys;
	}

	private static final int countMeshKeys(Mesh mesh, final int rule)
	{
		int nbkeys = 0;

		// Compress mesh transformation
		nbkeys += countFrameKeys(mesh.getTransforms(), rule);

		for (Mesh me : mesh.childs)
			nbkeys += countMeshKeys(me, rule);

		return nbkeys;
	}

	/**
	 * A null frame counts zero. The exact-duplicate pass always runs first, and the near-equal
	 * pass runs only for levels 0 and above. For example, rule -1 makes one compress call and rule
	 * 2 makes two.
	 */
	private static final int countFrameKeys(KeyFrame<?> frame, final int rule)
	{
		int nbkeys = 0;
		if (frame != null)
		{
			// Suppress the identical datas (eg. BoundingBox, etc. that are the same for consecutive
			// keyframes
			nbkeys += frame.compress(createCompressorRule(-1));
			// Suppress keys that are close enough for the given compression level
			if (rule >= 0)
				nbkeys += frame.compress(createCompressorRule(rule));
		}
		return nbkeys;
	}

	/**
	 * With a negative rule, two keys merge only if equals holds. Otherwise they merge when they
	 * are within the engine's tolerance for that level. Pairs of different or unknown types never
	 * merge, so those keys are kept.
	 */
	private static final KeyFrame.ICompressorRule createCompressorRule(final int rule)
	{
		return new KeyFrame.ICompressorRule()
		{
			@Override
			public final boolean isCompress(IData data0, IData data1)
			{
				if (rule < 0)
					return data0.equals(data1);

				float precision = BonzaiEngine.get().getPositionMergeDistance(rule);
				float precisionPercent = BonzaiEngine.get().getPercentMergeDistance(rule);

				boolean compress = false;
				if (data0 instanceof Transform && data1 instanceof Transform)
				{
					Transform t0 = (Transform) data0;
					Transform t1 = (Transform) data1;
					compress = BonzaiEngine.get().isMerge(rule, t0, t1);
				}
				else if (data0 instanceof Percent && data1 instanceof Percent)
				{
					Percent p0 = (Percent) data0;
					Percent p1 = (Percent) data1;
					// For example, with a percent tolerance of 0.05, values 0.50 and 0.52 merge,
					// while 0.50 and 0.56 do not.
					compress = (MathFunc.abs(p1.get() - p0.get()) <= precisionPercent);
				}
				else if (data0 instanceof BoundingBox && data1 instanceof BoundingBox)
				{
					BoundingBox box0 = (BoundingBox) data0;
					BoundingBox box1 = (BoundingBox) data1;
					// Both corners must be within the position tolerance; one close corner is not
					// enough.
					compress = box0.getMin().distance(box1.getMin()) <= precision
					    && box0.getMax().distance(box1.getMax()) <= precision;
				}
				else if (data0 instanceof BoundingSphere && data1 instanceof BoundingSphere)
				{
					Vec3 v0 = new Vec3();
					Vec3 v1 = new Vec3();
					BoundingSphere sphere0 = (BoundingSphere) data0;
					BoundingSphere sphere1 = (BoundingSphere) data1;
					compress = sphere0.getCenter(v0).distance(sphere1.getCenter(v1)) <= precision
					    && MathFunc.abs(sphere0.getRadius() - sphere1.getRadius()) <= precision;
				}
				return compress;
			}
		};
	}

	// Remove texCoords and extra tangent data if they are not used
	private static void removeUnusedVertexAttributes(Model model, boolean keepTangents)
	{
		for (Mesh mesh : model.meshes)
			removeMeshVertexAttributes(model, mesh, keepTangents);

		for (Model model2 : model.childs)
			removeUnusedVertexAttributes(model2, keepTangents);
	}

	/**
	 * Works on one mesh subtree. For each geometry it looks up the material through the owning
	 * model's material list, strips attributes from the base data and from every morph frame and
	 * morph target, and marks the geometry changed only if something was actually removed.
	 */
	private static void removeMeshVertexAttributes(Model model, Mesh mesh, boolean keepTangents)
	{
		for (GeometryData geometry : mesh.geometries)
		{
			VertexData vertexData = geometry.getVertices();

			int matID = geometry.getMaterialID();
			Material mat = (matID == -1 ? null : model.materials.get(matID));

			boolean hasChanged = false;

			// If material do not use a map, remove texture coords
			if (mat == null || mat.maps.size() <= 0)
			{
				hasChanged |= (vertexData.texCoords != null);
				vertexData.texCoords = null;

				// Morphing
				if (vertexData.hasMorphing())
				{
					for (VertexData data : vertexData.morph.getFrameVertexDatas())
					{
						hasChanged |= (data.texCoords != null);
						data.texCoords = null;
					}
				}

				// MorphTargets
				if (vertexData.hasMorphTargets())
				{
					for (VertexData data : vertexData.morphTargets.getTargetVertexDatas())
					{
						hasChanged |= (data.texCoords != null);
						data.texCoords = null;
					}
				}
			}

			// Light usage and the shader tangent attribute are queried but do not change the result
			model.isUseLight();
			if (!keepTangents)
			{
				IShader shader0 = geometry.getShader();
				if (shader0 instanceof GlslShader)
					((GlslShader) shader0).getActiveAttributeLocation(ShaderAttribute.tangent);

				hasChanged |= (vertexData.tangents != null);
				vertexData.tangents = null;

				// Morphing
				if (vertexData.hasMorphing())
				{
					for (VertexData data : vertexData.morph.getFrameVertexDatas())
					{
						hasChanged |= (data.tangents != null);
						data.tangents = null;
					}
				}

				// MorphTargets
				if (vertexData.hasMorphTargets())
				{
					for (VertexData data : vertexData.morphTargets.getTargetVertexDatas())
					{
						hasChanged |= (data.tangents != null);
						data.tangents = null;
					}
				}
			}

			// Refreshes derived vertex state after removal; it passes false here, unlike the true
			// used after skin and morph removal.
			if (hasChanged)
				geometry.onVerticesChanged(false);
		}

		for (Mesh me : mesh.childs)
			removeMeshVertexAttributes(model, me, keepTangents);
	}

	// Activate tangents for geometries whose material uses a Normal or Height map
	private static void enableTangents(Model model)
	{
		for (Mesh mesh : model.meshes)
			enableMeshTangents(model, mesh);

		for (Model model2 : model.childs)
			enableTangents(model2);
	}

	/**
	 * Flags each geometry whose material has a Normal or Height map. Geometries without a material
	 * stay unflagged. mesh.useTangents is only called when at least one flag is set.
	 */
	private static void enableMeshTangents(Model model, Mesh mesh)
	{
		boolean[] useTangents = new boolean[mesh.geometries.size()];
		boolean enable = false;
		for (int i = 0; i < useTangents.length; i++)
		{
			GeometryData data = mesh.geometries.get(i);

			// Check if material use Normal or Height map
			if (data.getMaterialID() >= 0)
			{
				Material mat = model.materials.get(data.getMaterialID());

				if (mat.maps.get(daldador.model.material.Map.MapType.Normal) != null
				    || mat.maps.get(daldador.model.material.Map.MapType.Height) != null)
				{
					useTangents[i] = true;
					enable = true;
				}
			}
		}

		if (enable)
			mesh.useTangents(useTangents);

		for (Mesh me : mesh.childs)
			enableMeshTangents(model, me);
	}

	private static void removeMorphTargets(Model model)
	{
		for (Mesh mesh : model.meshes)
			removeMeshMorphTargets(model, mesh);

		for (Model model2 : model.childs)
			removeMorphTargets(model2);
	}

	/**
	 * Clears morph targets on every geometry of the mesh subtree and refreshes only the geometries
	 * that had them.
	 */
	private static void removeMeshMorphTargets(Model model, Mesh mesh)
	{
		for (GeometryData geometry : mesh.geometries)
		{
			VertexData vertexData = geometry.getVertices();

			if (vertexData.hasMorphTargets())
			{
				vertexData.morphTargets = null;
				geometry.onVerticesChanged(true);
			}
		}

		for (Mesh me : mesh.childs)
			removeMeshMorphTargets(model, me);
	}

	// Remove all un-linked joints
	private static void filterUnusedJoints(Model model)
	{
		if (model.skeleton != null)
		{
			HashSet<Mesh> meshes = ModelUtil.listMeshes(model, false);
			HashSet<VertexData> vertexDatas = ModelUtil.listVertexDatas(ModelUtil
			    .listGeometryDatas(meshes));

			// Mark each joint used by skinning or by a mesh linked to it
			boolean[] usedJoint = new boolean[model.skeleton.getBindPose().getNumJoints()];
			for (VertexData data : vertexDatas)
			{
				if (data.hasSkinning())
				{
					SkinVertices vertices = data.skin.skinVertices;
					for (int i = 0; i < vertices.length; i++)
					{
						for (int j = 0; j < 4; j++)
						{
							if (vertices.getWeight(i, j) != 0)
								usedJoint[vertices.getMatrixID(i, j)] = true;
						}
					}
				}
			}
			for (Mesh mesh : meshes)
			{
				if (mesh.linkToJoint != null)
				{
					// Names not found in the skeleton give a negative ID and mark nothing.
					int join = model.skeleton.jointNameToID(mesh.linkToJoint);
					if (join >= 0)
						usedJoint[join] = true;
				}
			}
			int num = 0;
			for (boolean used : usedJoint)
			{
				if (used)
					num++;
			}

			// Remove all joints which is not used
			if (num < usedJoint.length)
				model.skeleton.filter(model, usedJoint);
		}

		for (Model model2 : model.childs)
			filterUnusedJoints(model2);
	}

	// Remove scale animations if they are (1 1 1)
	private static void normalizeTransforms(Model model)
	{
		if (model.skeleton != null)
		{
			int num = model.skeleton.getNumMotions();
			for (int m = -1; m < num; m++)
			{
				JointMotion motion = (m < 0 ? model.skeleton.getBindPose() : model.skeleton
				    .getMotion(m));
				for (Joint joint : motion.joints)
				{
					removeUnitScales(joint.keys);
				}
			}
		}

		for (Mesh mesh : model.meshes)
			normalizeMeshTransforms(mesh);

		for (Model model2 : model.childs)
			normalizeTransforms(model2);
	}

	private static void normalizeMeshTransforms(Mesh mesh)
	{
		KeyFrame<Transform> frame = mesh.getTransforms();
		if (frame != null)
			removeUnitScales(frame);

		for (Mesh me : mesh.childs)
			normalizeMeshTransforms(me);
	}

	/**
	 * Clears a scale that is within 0.01 of (1, 1, 1). For example, (1.005, 1, 1) is cleared,
	 * while (1.02, 1, 1) is kept. Each transform that has a scale is written back with setValueAt.
	 */
	private static void removeUnitScales(KeyFrame<Transform> frame)
	{
		Vec3 scale = new Vec3();
		for (int k = 0; k < frame.size(); k++)
		{
			Transform tran = frame.getValueAt(k);
			if (tran.hasScale())
			{
				tran.getScale(scale);
				if (scale.distance(Vec3.one) < 0.01)
					tran.setScale(null);

				frame.setValueAt(k, tran);
			}
		}
	}

	// ******************************* OPTIMIZE VERTEX DATA WHEN ONE SKIN USE ONLY ONE JOINT ****************************

	private static void optimizeSkinning(Model model)
	{
		Skeleton skeleton = model.skeleton;
		if (model.skeleton != null)
		{
			for (Mesh mesh : model.meshes)
				removeSingleJointSkinning(skeleton, mesh);
		}

		for (Model model2 : model.childs)
			optimizeSkinning(model2);
	}

	/**
	 * Collects every joint that has a positive weight across all geometries of this mesh, not
	 * counting its children. If there is exactly one, the skin is dropped and the mesh is linked
	 * to that joint's bind-pose name. For example, if all weights are on joint 7, linkToJoint
	 * becomes the name of joint 7. If there are none, the skin is dropped with no link; with two
	 * or more joints it stays.
	 */
	private static void removeSingleJointSkinning(Skeleton skeleton, Mesh mesh)
	{
		HashSet<Integer> jointIds = new HashSet<Integer>();

		for (GeometryData geometry : mesh.geometries)
		{
			VertexData vertexData = geometry.getVertices();

			if (vertexData.hasSkinning())
			{
				for (int ind = 0; ind < vertexData.skin.skinVertices.length; ind++)
				{
					for (int k = 0; k < 4; k++)
					{
						if (vertexData.skin.skinVertices.getWeight(ind, k) > 0)
							jointIds.add(vertexData.skin.skinVertices.getMatrixID(ind, k));
					}
				}
			}
		}
		int num = jointIds.size();

		if (num == 0 || num == 1)// Do not optimize if geometry is linked to multiple joint
		{
			// Remove skin data
			for (GeometryData geometry : mesh.geometries)
			{
				geometry.getVertices().skin = null;
				geometry.onVerticesChanged(true);
			}

			// Link to joint
			if (num == 1)
			{
				Integer id = jointIds.iterator().next();
				mesh.linkToJoint = skeleton.getBindPose().joints[ id ].getName();
			}
		}

		for (Mesh me : mesh.childs)
			removeSingleJointSkinning(skeleton, me);
	}

	// *************************************** REMOVE UNUSED SKELETON **************************************

	private static final void removeUnusedSkeleton(Model model)
	{
		// Remove skeleton or skinData if it is not used
		HashSet<Mesh> meshes = ModelUtil.listMeshes(model, false);
		if (!meshes.isEmpty())
		{
			boolean used = false;
			for (Mesh mesh : meshes)
			{
				if (mesh.linkToJoint != null)// Mesh is linked to joint, it use the skeleton
				{
					used = true;
					break;
				}
			}
			if (!used)// Not linked to any joint, maybe use skinData
			{
				HashSet<VertexData> vertexDatas = ModelUtil.listVertexDatas(ModelUtil
				    .listGeometryDatas(meshes));
				for (VertexData data : vertexDatas)
				{
					if (data.hasSkinning())
					{
						used = true;
						break;
					}
				}
			}

			// Remove skeleton
			if (!used)
			{
				model.skeleton = null;
				model.skinMatrices = null;
			}
		}

		// Process childs
		for (Model mo : model.childs)
			removeUnusedSkeleton(mo);
	}

	// *************************************** REMOVE UNUSED ANIMATIONS **************************************

	private static final void removeUnusedAnimations(Model model)
	{
		// MD3 models and their childs are left unchanged
		if (model.md3)
			return;

		KeyFrame<Transform> frame = model.getTransforms();

		// If no animation is applied to the model, remove useless animation
		if (model.skeleton == null && (frame == null || frame.size() <= 1))
		{
			// Try to remove all other animation datas
			HashSet<Mesh> meshes = ModelUtil.listMeshes(model, false);

			boolean hasAnimation = false;
			for (Mesh mesh : meshes)
			{
				// frame is reused here for each mesh's key frame; the model's own frame was
				// already tested above.
				frame = mesh.getTransforms();
				if (frame != null && frame.size() > 1)// Mesh is animable
				{
					hasAnimation = true;
					break;
				}
			}
			if (!hasAnimation)
			{
				// Search for morphTargets or morphData
				HashSet<VertexData> vertexDatas = ModelUtil.listVertexDatas(ModelUtil
				    .listGeometryDatas(meshes));
				for (VertexData vertexData : vertexDatas)
				{
					if (vertexData.hasMorphing() || vertexData.hasMorphTargets())
					{
						hasAnimation = true;
						break;
					}
				}
			}

			// Nothing is animated: remove all animations
			if (!hasAnimation)
			{
				model.getAnimationContext().setAnimation(null);
				while (model.getNumAnimations() > 0)
					model.removeAnimation(0);
			}
		}

		// Process childs
		for (Model mo : model.childs)
			removeUnusedAnimations(mo);
	}

	// *************************************** FLATTEN THE MODEL HIERARCHY **********************************************

	private static Model flattenModel(Model model)
	{
		FastVector<Model> childs = model.childs;
		// The child list is detached first, so only the children kept below are added back through
		// addChild.
		model.childs = new FastVector<Model>(0);

		for (Model child : childs)
		{
			Model model2 = flattenModel(child);

			KeyFrame<Transform> frame = model2.getTransforms();
			if (model2.md3 || (frame != null && frame.size() > 0))
				model.addChild(model2);
			else
				model.meshes.addAll(model2.meshes);
		}
		return model;
	}

	/**
	 * Rebuilds each model's mesh list so that grouping meshes without transform keys are replaced
	 * by their children at the same level.
	 */
	private static final Model flattenMeshes(Model model)
	{
		FastVector<Mesh> meshes = model.meshes;
		model.meshes = new FastVector<Mesh>(meshes.size());

		for (Mesh mesh : meshes)
			flattenMesh(model.meshes, mesh);

		for (Model mo : model.childs)
			flattenMeshes(mo);

		return model;
	}

	/**
	 * Post-order: children are flattened into the mesh's new child list first. If the mesh then
	 * has children and no transform keys, those children move into the outer list ahead of the
	 * mesh. For example, P without keys over child C becomes [C, P] with P childless; if P has
	 * keys, C stays under P.
	 */
	private static final void flattenMesh(FastVector<Mesh> meshes, Mesh mesh)
	{
		FastVector<Mesh> childs = mesh.childs;
		mesh.childs = new FastVector<Mesh>(meshes.size());

		// Process mesh childs
		for (Mesh me : childs)
			flattenMesh(mesh.childs, me);

		KeyFrame<Transform> frame = mesh.getTransforms();
		if (!mesh.childs.isEmpty() && (frame == null || frame.size() <= 0))
		{
			FastVector<Mesh> childs0 = mesh.childs;
			mesh.childs = new FastVector<Mesh>(0);

			for (Mesh me : childs0)
			{
				if (!isEmptyMeshGroup(me))
					meshes.add(me);
			}
		}

		if (!isEmptyMeshGroup(mesh))
			meshes.add(mesh);
	}

	private static final boolean isEmptyMeshGroup(Mesh mesh)
	{
		if (mesh.geometries != null)
			return false;
		for (Mesh me : mesh.childs)
		{
			if (!isEmptyMeshGroup(me))
				return false;
		}
		return true;
	}

	// *************************************** TRIM GEOMETIES *************************************************

	private static void trimGeometries(Model model)
	{
		for (Mesh mesh : model.meshes)
			trimMeshVertices(mesh);

		for (Model model2 : model.childs)
			trimGeometries(model2);
	}

	/**
	 * For each geometry, vertices that no face references are removed and the face indices are
	 * renumbered. The geometry is replaced only when something was removed.
	 */
	private static void trimMeshVertices(Mesh mesh)
	{
		for (int i = 0, n = mesh.geometries.size(); i < n; i++)
		{
			GeometryData geometry = mesh.geometries.get(i);

			// Get vertexData
			GeometryData geometry1 = geometry;
			GeometryData geometry0 = geometry;
			FaceData faceData = geometry.getFaceData();
			Faces faces0 = faceData.faces;
			VertexData vertexData0 = faceData.getVertices();

			int numFaces = faces0.numFaces;
			int numVertices = vertexData0.getNumVertices();

			// Remove all unsued vertices
			boolean[] used = new boolean[numVertices];
			int count = 0;
			int[] faceIndices = new int[3];
			for (int i0 = 0; i0 < numFaces; i0++)
			{
				faces0.get(i0, faceIndices);
				for (int v0 : faceIndices)
				{
					// count is the number of distinct vertices used by faces, not the number of
					// index slots.
					if (!used[v0])
					{
						used[v0] = true;
						count++;
					}
				}
			}
			GeometryData geometry2 = geometry0;
			if (count < numVertices)
			{
				// Compute vertex remapping
				int[] indices = new int[numVertices];
				int x = 0;
				// Used vertices get consecutive new indices in their old order, and unused ones
				// get -1. For example, with 5 vertices where faces use 0, 2 and 4, the map is [0,
				// -1, 1, -1, 2] and count is 3.
				for (int x0 = 0; x0 < numVertices; x0++)
				{
					if (used[x0])
						indices[x0] = (x++);
					else
						indices[x0] = -1;
				}

				// Remap faces
				Faces faces1 = new Faces(numFaces);
				for (int i0 = 0; i0 < numFaces; i0++)
				{
					faces0.get(i0, faceIndices);
					for (int j = 0; j < 3; j++)
						faceIndices[j] = indices[faceIndices[j]];// Remap indices
					faces1.set(i0, faceIndices);
				}

				// Trim unsued vertices from vertexData
				VertexData vertexData1 = vertexData0.trim(used, count);
				FaceData faceData2 = new FaceData(faces1, vertexData1);
				// The tangent orientation is not part of the face constructor, so it is copied by
				// hand to keep it.
				faceData2.tangentOrientation = faceData.tangentOrientation;

				geometry2 = geometry0.with(faceData2);
			}

			// Replace geometry if optimized
			GeometryData geometry3 = geometry2;
			if (geometry1 != geometry3)
				mesh.geometries.set(i, geometry3);
		}

		for (Mesh me : mesh.childs)
			trimMeshVertices(me);
	}

	// *************************************** OPTIMIZE DATAS FOR VERTEX CACHE **************************************

	private static void optimizeVertexCache(Model model)
	{
		for (Mesh mesh : model.meshes)
			optimizeMeshVertexCache(mesh);

		for (Model model2 : model.childs)
			optimizeVertexCache(model2);
	}

	private static void optimizeMeshVertexCache(Mesh mesh)
	{
		// Geometries are left unchanged
		for (GeometryData geometry : mesh.geometries)
		{
		}

		for (Mesh me : mesh.childs)
			optimizeMeshVertexCache(me);
	}

	// ******************************* TRIM ALL ARRAY LISTS ****************************************************

	private static void trimLists(Model model)
	{
		model.childs.trimToSize();
		model.meshes.trimToSize();
		model.materials.trimToSize();
		if (model.skeleton != null)
		{
			Skeleton skeleton = model.skeleton;
			int num = skeleton.getNumMotions();
			for (int m = -1; m < num; m++)
			{
				JointMotion motion = (m < 0 ? skeleton.getBindPose() : skeleton.getMotion(m));
				for (Joint joint : motion.joints)
					joint.keys.trimToSize();
			}
		}
		if (model.getTransforms() != null)
			model.getTransforms().trimToSize();

		for (Mesh mesh : model.meshes)
			trimMeshLists(mesh);

		for (Model model2 : model.childs)
			trimLists(model2);
	}

	private static void trimMeshLists(Mesh mesh)
	{
		mesh.childs.trimToSize();
		mesh.geometries.trimToSize();
		if (mesh.getTransforms() != null)
			mesh.getTransforms().trimToSize();

		for (Mesh m : mesh.childs)
			trimMeshLists(m);

		for (Mesh me : mesh.childs)
			trimMeshLists(me);
	}

	/**
	 * Merges, within each sibling mesh list, the geometries of meshes that have no transform keys
	 * and do not morph, grouping them by MergeKey. Each group becomes one new mesh appended to the
	 * same list.
	 */
	static final class MeshMerger
	{
		private final HashMap<MergeKey, FastVector<MergeEntry>>	geometryGroups;

		/**
		 * Numbers the generated "merged-N" meshes. Each mesh list gets its own merger, so
		 * numbering starts again at 0 for each list.
		 */
		private int																				mergeCounter	= 0;

		public static void mergeMeshes(Model model)
		{
			mergeMeshesIn(model.meshes);

			// Process model childs
			for (Model mo : model.childs)
				mergeMeshes(mo);
		}

		private static void mergeMeshesIn(FastVector<Mesh> meshes)
		{
			// Process meshes
			if (!meshes.isEmpty())
			{
				MeshMerger merger = new MeshMerger();
				for (Mesh mesh : meshes)
				{
					KeyFrame<Transform> frame = mesh.getTransforms();
					// A mesh with any transform key keeps all its geometries, because moving them
					// into a shared mesh would lose their animation.
					if (frame != null && frame.size() > 0)// If animated, could not merge mesh
						continue;

					// Add mesh geometries to groups for merging them together
					boolean singleGeometry = (mesh.geometries.size() == 1);
					// Iterates backwards so removing each moved geometry by index does not skip
					// the next one. The source mesh remains in the list, possibly with no
					// geometries left.
					for (int i = mesh.geometries.size() - 1; i >= 0; i--)
					{
						GeometryData geometry = mesh.geometries.get(i);
						VertexData vertexData0 = geometry.getFaceData().getVertices();

						// If geometry is animated (morph or morphingTarget) it could not be merged
						if (vertexData0.hasMorphing() || vertexData0.hasMorphTargets())
							continue;

						String name0 = (singleGeometry) ? mesh.name : null;
						String linkToJoint = mesh.linkToJoint;
						merger.addGeometry(geometry, name0, linkToJoint);
						// Remove the geometry from the mesh
						mesh.geometries.remove(i);
					}
				}

				// Create one mesh per group of geometries
				for (Map.Entry<MergeKey, FastVector<MergeEntry>> entry : merger.geometryGroups
				    .entrySet())
				{
					MergeKey key = entry.getKey();
					FastVector<MergeEntry> value = entry.getValue();

					Mesh mesh = new Mesh();
					mesh.name = "merged-" + (merger.mergeCounter++);
					mesh.linkToJoint = key.linkToJoint;
					GeometryData merged;
					// A group of one keeps its original geometry and, when known, the original
					// mesh name; it is only moved into a new mesh.
					if (value.size() == 1)// if only one geometry do not merge
					{
						if (value.get(0).name != null)
							mesh.name = value.get(0).name;
						merged = value.get(0).geometry;
					}
					else
					{
						merged = mergeGeometries(value, key.materialID);
						merged.getFaceData().tangentOrientation = key.tangentOrientation;
					}
					mesh.geometries.add(merged);
					meshes.add(mesh);
				}
			}

			// Recurses into the children of every mesh in the list, including the new merged
			// meshes added above.
			for (Mesh mesh : meshes)
				mergeMeshesIn(mesh.childs);
		}

		public MeshMerger()
		{
			geometryGroups = new HashMap<MergeKey, FastVector<MergeEntry>>();
		}

		// Add the geometry to the group of geometries sharing the same material and vertex layout
		private void addGeometry(GeometryData geometry, String name, String linkToJoint)
		{
			VertexData vertexData = geometry.getVertices();
			MergeKey key = new MergeKey(geometry.getMaterialID(), vertexData.hasTexCoords(),
			    vertexData.hasNormals(), vertexData.hasSkinning(),
			    geometry.getFaceData().tangentOrientation, linkToJoint);
			FastVector<MergeEntry> group = geometryGroups.get(key);
			if (group == null)
			{
				group = new FastVector<MergeEntry>();
				geometryGroups.put(key, group);
			}
			group.add(new MergeEntry(name, geometry));
		}

		/**
		 * The merged vertex data holds only positions, texture coordinates, normals and skin, each
		 * filled by concatenating the group's arrays in group order. Face indices are shifted by
		 * the position offset of the entry they came from.
		 */
		private static GeometryData mergeGeometries(FastVector<MergeEntry> group, int materialID)
		{
			int count = group.size();
			int numFaces = 0;
			FastVector<VertexData> vertexDatas = new FastVector<VertexData>(count);
			for (MergeEntry entry : group)
			{
				GeometryData geometry = entry.geometry;
				numFaces += geometry.getFaceData().faces.getNumFaces();
				vertexDatas.add(geometry.getVertices());
			}

			// Merge all vertices
			VertexOffsets vertexOffsets = new VertexOffsets(vertexDatas);
			VertexOffsets offsets = vertexOffsets;

			int numVertices = 0;
			int numTexCoords = 0;
			int numNormals = 0;
			int numSkinVertices = 0;
			for (int j = 0, n = vertexOffsets.vertexDatas.size(); j < n; j++)
			{
				VertexData vertexData = offsets.vertexDatas.get(j);
				if (vertexData != null)
				{
					if (vertexData.positions != null)
						numVertices += vertexData.positions.length;
					if (vertexData.texCoords != null)
						numTexCoords += vertexData.texCoords.length;
					if (vertexData.normals != null)
						numNormals += vertexData.normals.length;

					if (vertexData.skin != null)
						numSkinVertices += vertexData.skin.skinVertices.length;
				}
			}
			// An attribute array is allocated only when at least one entry has that attribute, so
			// a merged geometry never gets an empty array.
			VertexData vertexData = new VertexData();
			if (numVertices > 0)
				vertexData.positions = new Vec3Array(numVertices);
			if (numTexCoords > 0)
				vertexData.texCoords = new Vec2Array(numTexCoords);
			if (numNormals > 0)
				vertexData.normals = new Vec3Array(numNormals);
			if (numSkinVertices > 0)
				vertexData.skin = new SkinData(numSkinVertices);

			numVertices = 0;
			numTexCoords = 0;
			numNormals = 0;
			numSkinVertices = 0;
			for (int j = 0, n = offsets.vertexDatas.size(); j < n; j++)
			{
				VertexData vertexData0 = offsets.vertexDatas.get(j);
				if (vertexData0 != null)
				{
					if (vertexData0.positions != null)
					{
						vertexData.positions.setElements(vertexData0.positions, 0, numVertices);
						numVertices += vertexData0.positions.length;
					}
					if (vertexData0.texCoords != null)
					{
						vertexData.texCoords.setElements(vertexData0.texCoords, 0, numTexCoords);
						numTexCoords += vertexData0.texCoords.length;
					}

					if (vertexData0.normals != null)
					{
						vertexData.normals.setElements(vertexData0.normals, 0, numNormals);
						numNormals += vertexData0.normals.length;
					}
					if (vertexData0.skin != null)
					{
						vertexData.skin.skinVertices.setElements(vertexData0.skin.skinVertices, 0,
						    numSkinVertices);
						numSkinVertices += vertexData0.skin.skinVertices.length;
					}
				}
			}
			VertexData vertexData0 = vertexData;

			// Merge faces
			Faces faces = new Faces(numFaces);
			int[] indices = new int[3];
			int[] indices0 = new int[3];
			int count0 = 0;
			int index = 0;
			for (MergeEntry entry : group)
			{
				GeometryData geometry = entry.geometry;
				Faces faces0 = geometry.getFaceData().faces;
				for (int j = 0; j < faces0.getNumFaces(); j++, count0++)
				{
					faces0.get(j, indices0);

					// Compute vertex index offset
					for (int k = 0; k < 3; k++)
					{
						int v = indices0[k];// Old index
						// For example, if the first entry has 4 positions and the second has 3,
						// offsets are [0, 4] and the second's face (0, 1, 2) becomes (4, 5, 6).
						// index advances once per entry, matching the order of vertexDatas.
						indices[k] = offsets.offsets[index] + v;// New index
					}
					faces.set(count0, indices);
				}
				index++;
			}

			FaceData mergedFaceData1 = new FaceData(faces, vertexData0);
			return new GeometryData(mergedFaceData1, materialID);
		}

		/**
		 * Groups geometries that can share one vertex layout and draw state: same material, same
		 * presence of texture coordinates, normals and skin, same tangent orientation and same
		 * joint link.
		 */
		static final class MergeKey
		{
			final int			materialID;

			private final boolean	hasTexCoords;

			private final boolean	hasNormals;

			private final boolean	hasSkinning;

			final int			tangentOrientation;

			final String	linkToJoint;

			private final int			hash;

			public MergeKey(int materialID, boolean hasTexCoords, boolean hasNormals,
			    boolean hasSkinning, int tangentOrientation, String linkToJoint)
			{
				this.materialID = materialID;
				this.hasTexCoords = hasTexCoords;
				this.hasNormals = hasNormals;
				this.hasSkinning = hasSkinning;
				this.tangentOrientation = tangentOrientation;
				this.linkToJoint = linkToJoint;

				// Each step computes hash = 32 * hash + field, and the 64-bit value is then folded
				// to int. For example, material 2 with every flag false, orientation 0 and no link
				// gives 1 → 34 → 1088 → 34816 → 1114112 → 35651584.
				long hash = 1;
				hash += 31 * hash + materialID;
				hash += 31 * hash + (hasTexCoords ? 1 : 0);
				hash += 31 * hash + (hasNormals ? 1 : 0);
				hash += 31 * hash + (hasSkinning ? 1 : 0);
				hash += 31 * hash + tangentOrientation;

				// A null joint name adds nothing to the hash, while equals still tells null apart
				// from a name through isObjectEquals.
				if (linkToJoint != null)
					hash += 31 * hash + linkToJoint.hashCode();

				this.hash = (int) (hash ^ (hash >> 32));
			}

			@Override
			public final int hashCode()
			{
				return hash;
			}

			@Override
			public final boolean equals(Object obj)
			{
				if (this == obj)
					return true;
				if (obj == null || this.getClass() != obj.getClass())
					return false;
				MergeKey key = (MergeKey) obj;
				if (materialID != key.materialID || hasTexCoords != key.hasTexCoords
				    || hasNormals != key.hasNormals || hasSkinning != key.hasSkinning
				    || tangentOrientation != key.tangentOrientation)
					return false;
				if (!ParserUtils.isObjectEquals(linkToJoint, key.linkToJoint))
					return false;
				return true;
			}
		}

		/**
		 * Pairs a geometry with the name of its source mesh; the name is null unless that mesh had
		 * a single geometry.
		 */
		static final class MergeEntry
		{
			final String				name;

			final GeometryData	geometry;

			public MergeEntry(String name, GeometryData geometry)
			{
				this.name = name;
				this.geometry = geometry;
			}
		}
	}

	/**
	 * offsets[i] is the total position count of all entries before i, and null entries add
	 * nothing. For example, position lengths 4, 3 and 5 give offsets [0, 4, 7].
	 */
	static final class VertexOffsets
	{
		final FastVector<VertexData>	vertexDatas;

		final int											offsets[];

		public VertexOffsets(FastVector<VertexData> vertexDatas)
		{
			this.vertexDatas = vertexDatas;

			// Compute offsets
			int count = vertexDatas.size();
			offsets = new int[count];
			int offset = 0;
			for (int i = 0; i < count; i++)
			{
				VertexData vertexData = vertexDatas.get(i);
				offsets[i] = offset;
				if (vertexData != null)
					offset += vertexData.positions.length;
			}
		}
	}
}

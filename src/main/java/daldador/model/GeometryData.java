/*
 * Represents one renderable mesh piece: its FaceData, material ID, shaders, cached bounding
 * volumes and a CPU-side copy of its animated vertices. State changes are kept as bits in flag.
 * 0x20 means visible, 0x40 culled and 0x80 draw the bounding volume. 0x100 means animation
 * changed, 0x200 CPU vertices changed, 0x400 visibility changed and 0x800 culling changed. The
 * on*Changed and update methods set the dirty bits. synchronize consumes 0x100 and 0x200 and
 * notifies rendererData. onVerticesAccess compares the renderer counters with recorded values to
 * decide when to morph and skin vertices on the CPU.
 */
package daldador.model;

import java.io.IOException;
import java.util.WeakHashMap;

import daldador.animation.AnimationContext;
import daldador.animation.KeyRange;
import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.math.Mat4x4;
import daldador.shader.IShader;
import daldador.util.FastVector;
import daldador.visibility.BoundingBox;
import daldador.visibility.BoundingSphere;
import daldador.visibility.IBoundingVolume;
import daldador.visibility.ICullableNode;

import app.render.BoundingVolumes;

public class GeometryData implements ICullableNode
{
	/**
	 * Shared empty list, so a geometry always reports itself as a leaf with no child nodes.
	 */
	private static final FastVector<ICullableNode> noCullableNodes = new FastVector<ICullableNode>(0);
	
	private final FaceData faceData;
	private int materialID;
	
	protected  int flag;

	private Model model;
	/**
	 * Filled only on the root geometry, and only while holding its lock. Weak keys let derived
	 * geometries created by with be garbage collected.
	 */
	public volatile WeakHashMap<GeometryData, Object> references;
	/**
	 * Null on an original geometry. A derived geometry points straight at the original, never at
	 * an intermediate copy.
	 */
	private GeometryData rootGeometry;
	
	/**
	 * These static volumes come from the raw vertex data, are serialized, and are rebuilt only
	 * after onVerticesChanged(true).
	 */
	private BoundingBox boundingBox;
	private BoundingSphere boundingSphere;
	
	private IShader shader;
	private IShader shaderNoMaterial;
	

	/**
	 * These are the current volumes, including animation. They are cleared whenever the animation
	 * or the CPU vertices change and recomputed on demand.
	 */
	private BoundingBox boundingBoxVolume;
	private BoundingSphere boundingSphereVolume;
	
	public IRendererData rendererData;
	
	private KeyRange<VertexData> vertexDataRange;
	/**
	 * These hold the renderer counters seen at the last CPU morph and skin pass, starting at the
	 * -2 set by resetState.
	 */
	private long morphAnimUpdate;
	private long skinAnimUpdate;
	private boolean cpuVerticesValid;
	private boolean cpuAnimationFlag;
	/**
	 * Either the same object as faceData's vertices, or a private copy made by onVerticesAccess to
	 * hold animated positions.
	 */
	private VertexData cpuVertices;
	
	protected String[] targetNames;
	protected float[] targetWeights;
	protected String[] hwTargets;
	protected float[] hwWeights;
	
	/*******************************************************************************************************************************************/
	public GeometryData(FaceData faceData, int materialID)
	{
		this.faceData = faceData;
		cpuVertices = this.faceData.getVertices();
		this.materialID = materialID;
		shader = null;
		// Only the visible bit starts set. resetState must run after faceData is assigned, because
		// it reads faceData.vertices.
		flag = 0x20; // visible
		resetState();
	}
	
	/*******************************************************************************************************************************************/
	protected final static GeometryData read(ByteInputStream is) throws IOException
	{
		// The field order must match write: version, FaceData, material ID, flag, then a box and a
		// sphere, each preceded by a presence boolean.
		int version = is.readByte();
		FaceData faceData = FaceData.read(is);
		int materialID = is.readInt();
		
		int flag = is.readInt();
		
		boolean haveAABB = Model.readBoolean(is);
		BoundingBox aabb = null;
		if(haveAABB) aabb = Model.readBox(is);
		
		boolean haveSphere = Model.readBoolean(is);
		BoundingSphere sphere = null;
		if(haveSphere) sphere = Model.readSphere(is);
		
		GeometryData geometry = new GeometryData(faceData, materialID);
		
		// The stored flag replaces the constructor's default, so saved visibility, culling and
		// draw bits come back as they were written.
		geometry.flag = flag;
		geometry.boundingBox = aabb;
		geometry.boundingSphere = sphere;
		
		return geometry;
	}
	
	protected final void write(ByteOutputStream os) throws IOException
	{
		byte version = 0;
		os.writeByte(version);
		faceData.write(os);
		os.writeInt(materialID);
		
		os.writeInt(flag);
		
		boolean haveAABB = boundingBox != null;
		Model.writeBoolean(os, haveAABB);
		if(haveAABB) Model.writeBox(os, boundingBox);
		
		boolean haveSphere = boundingSphere != null;
		Model.writeBoolean(os, haveSphere);
		if(haveSphere) Model.writeSphere(os, boundingSphere);
	}
	
	/*******************************************************************************************************************************************/
	@Override
	public final String toString()
	{
		return new StringBuilder("geometry@").append(hashCode()).append("(").append(materialID).append(")").toString();
	}
	
	/*******************************************************************************************************************************************/
	protected final void initialize(Model model)
	{
		this.model = model;
		
		// Sets both dirty bits, so the first synchronize pushes a vertex update and an animation
		// update.
		onVerticesChanged(false);
		onAnimationChanged();
	}
	
	public final GeometryData withVertices(VertexData newVertices)
	{
		FaceData newFaceData = faceData.withVertices(newVertices);
		return with(newFaceData);
	}
	
	public final GeometryData with(FaceData newFaceData)
	{
		// Shares the material, flag, shaders and model, but not bounding volumes or renderer data.
		// The constructor gives the copy fresh CPU animation state.
		GeometryData newGeometryData = new GeometryData(newFaceData, materialID);
		
		newGeometryData.flag = flag;
	        newGeometryData.shader = shader;
	        newGeometryData.shaderNoMaterial = shaderNoMaterial;
		
		newGeometryData.model = model;
		
		// Chains collapse onto the root. If A.with gives B, then B.with gives C whose root is also
		// A.
		newGeometryData.rootGeometry = rootGeometry == null ? this : rootGeometry;
		synchronized(newGeometryData.rootGeometry)
		{
			if(newGeometryData.rootGeometry.references == null)
			{
				newGeometryData.rootGeometry.references = new WeakHashMap<GeometryData, Object>();
			}
			newGeometryData.rootGeometry.references.put(newGeometryData, null);
		}
		
		return newGeometryData;
	}
	
	protected final GeometryData duplicate()
	{
		// Static geometry can be shared as is. Animated geometry needs its own instance, because
		// it keeps per-instance CPU vertices and a key range.
		if(!faceData.vertices.hasSkinning() &&
		   !faceData.vertices.hasMorphing() &&
		   !faceData.vertices.hasMorphTargets())
		{
			return this;
		}
		return with(faceData);
	}

	/*******************************************************************************************************************************************/
	@Override
	public Iterable<? extends ICullableNode> getCullableNodes()
	{
		return noCullableNodes;
	}

	@Override
	public Mat4x4 getMatrix(Mat4x4 matrix)
	{
		// A geometry has no transform of its own; it returns null and leaves the argument
		// untouched.
		return null;
	}
	
	@Override
	public final IBoundingVolume getBoundingVolume(int boundingVolumeType)
	{
		// bit 2 selects a sphere, otherwise a box
		boolean isSphereType = (boundingVolumeType & 2) != 0;
		if(isSphereType)
		{
			// When the computation returns null, for example when skinning has no skin matrices
			// yet, the cache stays empty and the next call tries again.
			if(boundingSphereVolume == null)
			{
				boundingSphereVolume = (BoundingSphere)computeBoundingVolume(boundingVolumeType);
			}
			return boundingSphereVolume;
		}
		else
		{
			if(boundingBoxVolume == null)
			{
				boundingBoxVolume = (BoundingBox)computeBoundingVolume(boundingVolumeType);
			}
			return boundingBoxVolume;
		}
	}
	
	private final IBoundingVolume computeBoundingVolume(int boundingVolumeType)
	{
		// Skinning takes priority, then keyframe morphing, then morph targets. Otherwise the
		// static vertex volumes are used.
		VertexData vertexData = getVertices();
		boolean useHardwareMorphing = vertexData.hasMorphing();
		boolean useHardwareMorphTargets = vertexData.hasMorphTargets();
		
		if(vertexData.hasSkinning())
		{
			int boundingVolumeType_ = boundingVolumeType;
			GeometryData geometry_ = this;
			
			if(geometry_.model.skinMatrices == null) return null;
		
			boolean isSphereType = (boundingVolumeType_ & 2) == 2;
		
			Skeleton skeleton = geometry_.model.skeleton;
			VertexData vtxData = geometry_.getVertices();
			if(isSphereType)
			{
				// The bone-space volumes are placed and merged with the model's current skin
				// matrices.
				BoundingSphere[] boneSpheres = vtxData.skin.getBoneSpheres(skeleton, geometry_);
				return BoundingVolumes.combineSpheres(geometry_.model.skinMatrices, boneSpheres);
			}
			else
			{
				BoundingBox[] boneBoxes = vtxData.skin.getBoneBoxes(skeleton, geometry_);
				return BoundingVolumes.combineBoxes(geometry_.model.skinMatrices, boneBoxes);
			}
		}
		else if(useHardwareMorphing)
		{
			KeyRange<VertexData> range = getVertexDataRange();
			
			// The range gives the keyframes on either side of the current time. When both IDs are
			// equal, that key's volume is returned as is.
			int id1 = range.getPreviousID();
			int id2 = range.getNextID();
			
			MorphData morphData = faceData.vertices.morph;
			
			IBoundingVolume v1 = morphData.getMorphBoundingVolume(this, boundingVolumeType, id1);
			if(id1 != id2)
			{
				IBoundingVolume v2 = morphData.getMorphBoundingVolume(this, boundingVolumeType, id2);
				
				// The interpolation works on a clone of v1 rather than on v1 itself, blending v1
				// and v2 by range.getT().
				IBoundingVolume vbb = v1.clone();
				return vbb.interpolate(v1, v2, range.getT());
			}
			else
			{
				return v1;
			}
		}
		else if(useHardwareMorphTargets)
		{
			return vertexData.morphTargets.getBoundingVolume(boundingVolumeType, this);
		}
		else return getVertexDataBoundingVolume(boundingVolumeType);
	}
	
	protected final IBoundingVolume getVertexDataBoundingVolume(int boundingVolumeType)
	{
		boolean isSphereType = (boundingVolumeType & 2) == 2;
		if(isSphereType)
		{
			if(boundingSphere == null)
			{
				boundingSphere = BoundingVolumes.getGeometrySphere(this, getVertices(), null);
			}
			return boundingSphere;
		}
		else
		{
			if(boundingBox == null)
			{
				boundingBox = BoundingVolumes.getGeometryBox(this, getVertices(), null);
			}
			return boundingBox;
		}
	}
	
	/*******************************************************************************************************************************************/
	public final void onVerticesChanged(boolean rebuildBoundingVolume)
	{
		// Passing true also drops the static volumes. resetState always drops the CPU copy and the
		// key range, so the next access rebuilds them.
		if(rebuildBoundingVolume)
		{
			boundingBox = null;
			boundingSphere = null;
		}
		resetState();
		
		onCpuVerticesChanged(rebuildBoundingVolume);
	}
	protected final void onCpuVerticesChanged(boolean rebuildBoundingVolume)
	{
		// Sets the 0x200 dirty bit that synchronize consumes. When true, the animated volumes are
		// also dropped so they are recomputed.
		flag |= 0x200; // cpu vertices changed
		if(rebuildBoundingVolume)
		{
			boundingBoxVolume = null;
			boundingSphereVolume = null;
		}
	}
	protected final void onAnimationChanged()
	{
		flag |= 0x100; // animation changed
	}
	
	protected final boolean update()
	{
		boolean animate = false;
		// For animated geometry this marks the animation as changed on every call; the result says
		// whether the geometry is animated.
		if(faceData.vertices.hasSkinning() ||
		   faceData.vertices.hasMorphing() ||
		   faceData.vertices.hasMorphTargets())
		{
			onAnimationChanged();
			animate = true;
		}
		return animate;
	}
	
	protected final int synchronize(Model model)
	{
		this.model = model;
		
		AnimationContext animationContext = model.getAnimationContext();
		
		// The flags are copied before both dirty bits are cleared, so the caller receives the bits
		// as they were, including the visibility and culling change bits.
		int changedFlag = this.flag;
		flag &= ~0x200;
		flag &= ~0x100;
		
		if((changedFlag & 0x200) != 0 && rendererData != null)
		{
			// This increments rendererData.lastVtxUpdate.
			rendererData.updateVtx();
		}
		if((changedFlag & 0x100) != 0)
		{
			if(vertexDataRange == null)
			{
				vertexDataRange = new KeyRange<VertexData>();
			}
			
			boolean animationChanged = false;
			// getRange fills the range from the current keyframe node and returns whether it
			// changed.
			animationChanged |= cpuVertices.getRange(vertexDataRange, animationContext.getKeyFrameNode());
			
			if(getVertices().hasMorphTargets())
			{
				// With morph targets, their result is combined with the key range result.
				animationChanged |= getVertices().morphTargets.synchronizeAnimation(model, this, animationContext);
			}
			
			if(animationChanged && rendererData != null)
			{
				// Incrementing lastAnimUpdate here makes onVerticesAccess see a new counter and
				// redo the CPU morph.
				rendererData.updateAnim();
			}
			
			// Skinned geometry drops its animated volumes on every animation pass, even when the
			// key range did not change.
			if(animationChanged | faceData.vertices.hasSkinning())
			{
				boundingBoxVolume = null;
				boundingSphereVolume = null;
				
				faceData.vertices.hasSkinning();
			}
		}
		
		return changedFlag;
	}
	
	public final KeyRange<VertexData> getVertexDataRange()
	{
		// Built lazily from the model's animation context, so the model must already be set by
		// initialize or synchronize.
		if(vertexDataRange == null)
		{
			vertexDataRange = new KeyRange<VertexData>();
			cpuVertices.getRange(vertexDataRange, model.getAnimationContext().getKeyFrameNode());
		}
		return vertexDataRange;
	}
	
	/*******************************************************************************************************************************************/
	public final void onVerticesAccess(boolean currentAnimationFlag, boolean recomputeBoundingVolumes)
	{
		VertexData vertexData = getVertices();
		
		// CPU morphing here depends only on morph targets; keyframe morphing alone does not
		// trigger it.
		boolean useMorphTargets = vertexData.hasMorphTargets();
		boolean useMorphing = useMorphTargets;
		
		boolean useSkinning = vertexData.hasSkinning();
		useSkinning = useSkinning && model.skeleton != null;
		boolean skinningEnabled = useSkinning;
		
		// Without rendererData, useMorphing stays true, so morph targets are reapplied on every
		// access.
		if(useMorphing && rendererData != null)
		{
			useMorphing = (morphAnimUpdate != rendererData.lastAnimUpdate);
		}
		if(useSkinning && model.skeletonRendererData != null)
		{
			// A skin pass is needed when the skeleton counter moved, when the CPU copy was never
			// filled, or when bounding volumes are requested and the last pass did not compute
			// them.
			useSkinning = (skinAnimUpdate != model.skeletonRendererData.lastAnimUpdate) ||
			              !cpuVerticesValid;
			useSkinning = useSkinning || (recomputeBoundingVolumes && !cpuAnimationFlag);
		}
		
		if(useSkinning || useMorphing)
		{
			GeometryData geometry = this;
			
			// On the first pass the vertices are duplicated, so faceData's shared vertex data is
			// never overwritten. The key range is dropped because it was built for the other
			// vertex data.
			if(geometry.cpuVertices == geometry.faceData.vertices)
			{
				geometry.cpuVertices = geometry.faceData.vertices.duplicateForCpu();
				geometry.vertexDataRange = null;
			}
			
			// The destination and the temporary are both the CPU copy. Morphing writes into it,
			// and skinning then reads it as its source and writes back into it. Without morphing,
			// skinning reads the original vertices.
			VertexData destVertices = cpuVertices;
			VertexData sourceVertices = vertexData;
			
			VertexData tempVertices = geometry.cpuVertices;
			if(useMorphing || useMorphTargets)
			{
				boolean boundingValid = true;
				vertexData.morphTargets.morphVerticesCpu(geometry, sourceVertices, tempVertices, boundingValid, recomputeBoundingVolumes);
				sourceVertices = tempVertices;
				
				if(rendererData != null) morphAnimUpdate = rendererData.lastAnimUpdate;
			}
			
			// skinningEnabled keeps skinning running whenever morphing ran, because the morph pass
			// just overwrote the copy with unskinned positions.
			if(useSkinning || skinningEnabled)
			{
				boolean boundingValid = true;
				vertexData.skin.skinVerticesCpu(sourceVertices, destVertices, model.getSkinMatrices(), boundingValid, recomputeBoundingVolumes);
				
				if(model.skeletonRendererData != null) skinAnimUpdate = model.skeletonRendererData.lastAnimUpdate;
			}
			
			// Records that the copy is valid and whether volumes were computed. The call below
			// sets 0x200 and drops the animated volumes.
			cpuVerticesValid = true;
			cpuAnimationFlag = recomputeBoundingVolumes;
			onCpuVerticesChanged(true);
		}
	}
	
	/*******************************************************************************************************************************************/
	private final void resetState()
	{
		// The renderer counters start at -1 and never go below 0 after that, so -2 never matches
		// and forces the next access to recompute.
		morphAnimUpdate = -2;
		skinAnimUpdate = -2;
		cpuAnimationFlag = false;
		cpuVerticesValid = false;
		cpuVertices = faceData.vertices;
		vertexDataRange = null;
	}
	
	/*******************************************************************************************************************************************/
	public final FaceData getFaceData()
	{
		return faceData;
	}
	
	public final VertexData getVertices()
	{
		return faceData.getVertices();
	}
	
	public final VertexData getCpuVertices()
	{
		return cpuVertices;
	}
	
	/*******************************************************************************************************************************************/
	public final int getMaterialID()
	{
		return materialID;
	}
	public final void setMaterialID(int materialID)
	{
		this.materialID = materialID;
	}
	
	/*******************************************************************************************************************************************/
        public final IShader getShader()
        {
                return shader;
        }
        
        public final void setShader(IShader shader)
        {
                this.shader = shader;
        }
        
        public final IShader getShaderNoMaterial()
        {
                return shaderNoMaterial;
        }
        
        public final void setShaderNoMaterial(IShader shaderNoMaterial)
        {
                this.shaderNoMaterial = shaderNoMaterial;
        }
        
        public final void setShaders(IShader shader, IShader shaderNoMaterial)
        {
                this.shader = shader;
                this.shaderNoMaterial = shaderNoMaterial;
        }
	
	/*******************************************************************************************************************************************/
	public final boolean isRendered()
	{
		// visible and not culled
		return (flag & (0x20 | 0x40)) == 0x20;
	}
	
	@Override
	public final boolean isVisible()
	{
		return (flag & 0x20) != 0;
	}
	public final void setVisible(boolean visible)
	{
		// The change bit 0x400 is set only when the value actually changes; setting the same value
		// leaves flag untouched.
		boolean flagVisible = (flag & 0x20) != 0;
		if(flagVisible != visible)
		{
			if(visible)
			{
				flag |= 0x20;
			}
			else
			{
				flag &= ~0x20;
			}
			flag |= 0x400; // visibility changed
		}
	}
	
	@Override
	public final boolean isCulled()
	{
		return (flag & 0x40) != 0;
	}
	@Override
	public final void setCulled(boolean culled)
	{
		// As with visibility, 0x800 is set only on an actual change.
		boolean flagCulled = (flag & 0x40) != 0;
		if(flagCulled != culled)
		{
			if(culled)
			{
				flag |= 0x40;
			}
			else
			{
				flag &= ~0x40;
			}
			flag |= 0x800; // culled changed
		}
	}
	
	public final boolean isDrawBoundingVolume()
	{
		return (flag & 0x80) != 0;
	}
	public final void setDrawBoundingVolume(boolean drawBoundingVolume)
	{
		// This bit has no matching change bit, so toggling it marks nothing as changed.
		if(drawBoundingVolume)
		{
			flag |= 0x80;
		}
		else
		{
			flag &= ~0x80;
		}
	}
}

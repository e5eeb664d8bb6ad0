/*
 * Holds the options for loading a model: source streams, animation splitting, character,
 * heightfield, lighting, optimizer, octree and texture settings. It also runs the shared
 * post-processing after a reader has filled a Model. clone and equals cover each field, and
 * relativize rewrites each stream against a parent folder. postProcess splits animations,
 * initializes and optimizes the model, partitions it into an octree and precomputes bounding
 * volumes, recursing through child models and meshes.
 */
package daldador.model.reader;

import java.io.File;

import daldador.animation.Animation;
import daldador.animation.KeyFrame;
import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.io.log.Log;
import daldador.model.GeometryData;
import daldador.model.Joint;
import daldador.model.JointMotion;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.Skeleton;
import daldador.model.VertexData;
import daldador.model.asset.AssetManager;
import daldador.model.util.ModelUtil;
import daldador.model.util.Optimizer;
import daldador.texture.Texture;
import daldador.util.FastVector;
import daldador.visibility.BoundingBox;

import app.render.OctreeSplitter;

public class ModelReaderSettings extends ReaderSettings {
	/* Model */
	public String modelName;
	public String modelFormatExt;
	
	/* Weapon */
	public Stream weaponStream;
	
	/* Animation */
	public boolean animated = false;
	public Stream animationStream;
	public Stream[] animationAdditional;
	/**
	 * When non-null, postProcess replaces a model's single animation with one animation per entry.
	 */
	public AnimationSplitInfo[] animationSplit;
	
	/* Texture */
	public Stream textureStream;
	
	/* Character */
	public boolean character = false;
	public String qualityName;
	public String skinName;
	
	/* Heightfield */
	public float heightmapHeight = 0;
	public float heightmapGridWidth = 0, heightmapGridDepth = 0;
	public int heightmapOctreeMaxFaces = -1;
	
	/* Post processing */
	/* Lighting */
	public LightingMode lighting = LightingMode.None;
	public float lightingSmoothAngle = 0;
	/* Optimizer */
	public Optimizer optimizer;
	/* Space partitioning */
	public boolean spacePartitioning = false;
	public boolean octreeOptimizeMesh = true; // make optimizer (if not yet set) to reduce number of meshes
	/**
	 * These limits are passed to OctreeSplitter. postProcess splits only when it reports a
	 * non-negative depth, face or volume limit.
	 */
	public int octreeMaxSubdivisions = -1;
	public int octreeMaxFaces = -1;
	public float octreeMinVolume = -1;
	
	/* Texture settings */
	public boolean addPathInTextureFinder = true;
	public String prependTexturePath;
	public boolean useDiffuseAlpha = false;
	public boolean forceAlphaTest = false;
	
	@Override
	public final ModelReaderSettings clone(){
		final ModelReaderSettings clone = new ModelReaderSettings();
		clone.stream = this.stream;
		clone.modelName = this.modelName;
		clone.modelFormatExt = this.modelFormatExt;
		clone.id = this.id;
		clone.weaponStream = this.weaponStream;
		clone.animated = this.animated;
		clone.animationStream = this.animationStream;
		// Copying the arrays gives the clone arrays of its own, so relativize on one object does
		// not rewrite the other's entries. The elements themselves are shared.
		clone.animationAdditional = (this.animationAdditional == null) ? null : this.animationAdditional.clone();
		if(this.animationSplit == null){
			clone.animationSplit = null;
		} else {
			clone.animationSplit = new AnimationSplitInfo[this.animationSplit.length];
			System.arraycopy(this.animationSplit, 0, clone.animationSplit, 0, this.animationSplit.length);
		}
		clone.textureStream = this.textureStream;
		clone.character = this.character;
		clone.qualityName = this.qualityName;
		clone.skinName = this.skinName;
		clone.heightmapHeight = this.heightmapHeight;
		clone.heightmapGridWidth = this.heightmapGridWidth;
		clone.heightmapGridDepth = this.heightmapGridDepth;
		clone.heightmapOctreeMaxFaces = this.heightmapOctreeMaxFaces;
		clone.lighting = this.lighting;
		clone.lightingSmoothAngle = this.lightingSmoothAngle;
		clone.optimizer = (this.optimizer == null) ? null : this.optimizer.clone();
		clone.spacePartitioning = this.spacePartitioning;
		clone.octreeOptimizeMesh = this.octreeOptimizeMesh;
		clone.octreeMaxSubdivisions = this.octreeMaxSubdivisions;
		clone.octreeMaxFaces = this.octreeMaxFaces;
		clone.octreeMinVolume = this.octreeMinVolume;
		clone.addPathInTextureFinder = this.addPathInTextureFinder;
		clone.prependTexturePath = this.prependTexturePath;
		clone.useDiffuseAlpha = this.useDiffuseAlpha;
		clone.forceAlphaTest = this.forceAlphaTest;
		// The key array is shared, not copied.
		clone.key = this.key;
		// Listeners go into the clone's own list, so adding a listener later affects only one of
		// the two objects.
		clone.streamListeners.addAll(this.streamListeners);
		return clone;
	}
	
	@Override
	public final boolean equals(Object obj){
		if(this == obj){
			return true;
		} else if(obj != null && getClass() == obj.getClass()){
			final ModelReaderSettings other = (ModelReaderSettings)obj;
			return (ParserUtils.isObjectEquals(this.stream, other.stream)
			&& ParserUtils.isObjectEquals(this.modelName, other.modelName)
			&& ParserUtils.isObjectEquals(this.modelFormatExt, other.modelFormatExt)
			&& ParserUtils.isObjectEquals(this.id, other.id)
			&& ParserUtils.isObjectEquals(this.weaponStream, other.weaponStream)
			&& this.animated == other.animated
			&& ParserUtils.isObjectEquals(this.animationStream, other.animationStream)
			&& ParserUtils.isObjectArrayEquals(this.animationAdditional, other.animationAdditional)
			&& ParserUtils.isObjectArrayEquals(this.animationSplit, other.animationSplit)
			&& ParserUtils.isObjectEquals(this.textureStream, other.textureStream)
			&& this.character == other.character
			&& ParserUtils.isObjectEquals(this.qualityName, other.qualityName)
			&& ParserUtils.isObjectEquals(this.skinName, other.skinName)
			&& this.heightmapHeight == other.heightmapHeight
			&& this.heightmapGridWidth == other.heightmapGridWidth
			&& this.heightmapGridDepth == other.heightmapGridDepth
			&& this.heightmapOctreeMaxFaces == other.heightmapOctreeMaxFaces
			&& this.lighting == other.lighting
			&& this.lightingSmoothAngle == other.lightingSmoothAngle
			&& ParserUtils.isObjectEquals(this.optimizer, other.optimizer)
			&& this.spacePartitioning == other.spacePartitioning
			&& this.octreeOptimizeMesh == other.octreeOptimizeMesh
			&& this.octreeMaxSubdivisions == other.octreeMaxSubdivisions
			&& this.octreeMaxFaces == other.octreeMaxFaces
			&& this.octreeMinVolume == other.octreeMinVolume
			&& this.addPathInTextureFinder == other.addPathInTextureFinder
			&& ParserUtils.isObjectEquals(this.prependTexturePath, other.prependTexturePath)
			&& this.useDiffuseAlpha == other.useDiffuseAlpha
			&& this.forceAlphaTest == other.forceAlphaTest
			&& this.key == other.key);
		} else {
			return false;
		}
	}
	
	public final String getFormatExtension(){
		// An explicit modelFormatExt wins; otherwise stream must be non-null.
		return ((this.modelFormatExt != null) ? (this.modelFormatExt) : (this.stream.getExtension()));
	}
	
	public final void relativize(File parent){
		if(this.stream != null) this.stream = this.stream.relativize(parent);
		if(this.animationStream != null) this.animationStream = this.animationStream.relativize(parent);
		if(this.weaponStream != null) this.weaponStream = this.weaponStream.relativize(parent);
		if(this.animationAdditional != null){
			for(int i=0; i<this.animationAdditional.length; i++){
				// Every entry of animationAdditional must be non-null here, unlike the
				// single-stream fields, which are null-checked.
				this.animationAdditional[i] = this.animationAdditional[i].relativize(parent);
			}
		}
		if(this.textureStream != null) this.textureStream = this.textureStream.relativize(parent);
	}
	
	/**
	 * Convenience method for adding texture search path (processes {@link ModelReaderSettings#addPathInTextureFinder} check)
	 */
	public final void registerPath(AssetManager assets, String path){
		if(this.addPathInTextureFinder){
			assets.getTextureFinder().addFolder(path);
		}
	}
	
	/**
	 * Creates a texture from a material name, prepending the texture path if specified
	 */
	public final Texture createTexture(AssetManager assets, String matName){
		// Quotes and path are stripped but the extension is kept: "\"tex\\stone.png\"" becomes
		// "stone.png". With prependTexturePath "maps", the name becomes "maps" plus the separator
		// added by Stream.appendsSeparator plus "stone.png".
		String texName = materialName(matName, true, false);
		if(this.prependTexturePath != null && this.prependTexturePath.length() > 0){
			texName = Stream.appendsSeparator(this.prependTexturePath) + texName;
		}
		if(assets.textures == null) throw new IllegalStateException("AssetManager.textures null");
		return assets.textures.getTexture(texName);
	}
	
	/**
	 * Returns the name of the model ID if != null, otherwise returns model stream name without extension
	 */
	public final String getDefaultSkinAnimName(){
		if(this.id != null){
			return new Stream(this.id).getName();
		} else {
			// Without an id, stream must be non-null.
			return this.stream.getNameWithoutExtension();
		}
	}
	
	public static final String materialName(String matName){
		return materialName(matName, false, false);
	}
	
	/**
	 * Gets a material name, sanitizing it, removing quotes and, if needed, the path and the extension
	 */
	public static final String materialName(String matName, boolean removePath, boolean removeExtension){
		String name = matName.trim();
		// strip surrounding quotes
		if(name.startsWith("\"")) name = name.substring(1).trim();
		if(name.endsWith("\"")) name = name.substring(0, name.length()-1).trim();
		// keep only the file name of a whole path
		if(removePath){
			{
				final int lastSlash = name.lastIndexOf("/");
				if(lastSlash != -1){
					name = name.substring(lastSlash+1).trim();
				}
			}
			{
				final int lastSlash = name.lastIndexOf("\\");
				if(lastSlash != -1){
					name = name.substring(lastSlash+1).trim();
				}
			}
		}
		// strip the extension
		if(removeExtension){
			final int lastDot = name.lastIndexOf(".");
			if(lastDot != -1){
				name = name.substring(0, lastDot).trim();
			}
		}
		return name;
	}
	
	/*
	 * Post processes the specified loaded model: animation split, lighting, optimization, space partitioning and bounding volumes
	 */
	public final void postProcess(Model model){
		// Splitting comes first, so initialize, the optimizer and the later steps see the split
		// animations instead of the single source animation.
		if(this.animationSplit != null) splitAnimations(model, this.animationSplit);
		
		model.initialize();
		model.setUseLight(this.lighting != LightingMode.None, true);
		
		// post-process model
		if(this.optimizer != null){
			final long start = System.nanoTime();
			this.optimizer.optimize(model);
			final long end = System.nanoTime();
			// Converts nanoseconds to seconds for the log line.
			final double duration = (end-start)/1000000000.0;
			Log.println("Optimizer: " + duration + " s");
		}
		if(this.spacePartitioning){
			// Without an optimizer, octreeOptimizeMesh runs a temporary one that flattens the
			// model and mesh hierarchies and merges meshes per material. this.optimizer stays
			// null.
			if(this.optimizer == null && this.octreeOptimizeMesh){
				final Optimizer defaultOpt = new Optimizer();
				defaultOpt.setFlattenModelHierarchy(true);
				defaultOpt.setFlattenMeshHierarchy(true);
				defaultOpt.setMergeMeshPerMaterialId(true);
				defaultOpt.optimize(model);
			}
			final OctreeSplitter octree = new OctreeSplitter(model, this.octreeMaxSubdivisions, this.octreeMaxFaces, this.octreeMinVolume);
			if(octree.maxDepth >= 0 || octree.maxFaces >= 0 || !(octree.minVolume < 0.0f)){
				final BoundingBox bvRoot = (BoundingBox)octree.root.getBoundingVolume(145);
				octree.split(octree.root, bvRoot, 1);
			}
		}
		
		// precompute bounding volumes
		final int precision = 3;
		precomputeBv(model, precision);
		model.update(0);
		
		if(this.useDiffuseAlpha) ModelUtil.setUseDiffuseAlpha(model, true);
		if(this.forceAlphaTest) ModelUtil.setForceAlphaTest(model, true);
	}
	
	public static void precomputeBv(Model m, int precision){
		// Walks the model tree depth first, and each model passes its own skeleton to its meshes.
		final Skeleton s = m.skeleton;
		for(Mesh mesh : m.meshes){
			precomputeMeshBv(s, mesh, precision);
		}
		for(Model child : m.childs){
			precomputeBv(child, precision);
		}
	}
	private static void precomputeMeshBv(Skeleton s, Mesh mesh, int precision){
		for(GeometryData geom : mesh.geometries){
			final VertexData vertices = geom.getVertices();
			// Each deformation kind present gets its own bounding volumes, and skinning also uses
			// the skeleton.
			if(vertices.hasSkinning()) vertices.skin.precomputeBoundingVolumes(precision, s, geom);
			if(vertices.hasMorphTargets()) vertices.morphTargets.precomputeBoundingVolumes(precision, geom);
			if(vertices.hasMorphing()) vertices.morph.precomputeBoundingVolumes(precision, geom);
		}
		for(Mesh child : mesh.childs){
			precomputeMeshBv(s, child, precision);
		}
	}

	private static void splitAnimations(Model model, AnimationSplitInfo[] split){
		final Skeleton skeleton = model.skeleton;
		// Only a model whose skeleton has exactly one motion is split. Other models are left as
		// they are, but their children are still visited.
		if(skeleton != null && skeleton.getNumMotions() == 1){
			JointMotion content = skeleton.getMotion(0);
			// The first animation removed for that motion is taken off the model and supplies the
			// speed for every split animation.
			final FastVector<Animation> animations = ModelUtil.removeAnimations(model, content);
			if(!animations.isEmpty()){
				final Animation animation = animations.get(0);
				model.removeAnimation(animation);
				
				for(AnimationSplitInfo info : split){
					// An entry counts as by index only when both its start and end index are
					// non-negative.
					final boolean byIndex = (info.startIndex >= 0 && info.endIndex >= 0);
					
					// Setup output animation
					JointMotion newContent = content.duplicateHierarchy(info.animationName);
					// copy the key frame range of each joint
					Joint baseJoint = null;
					for(int i=0; i<newContent.joints.length; i++){
						final Joint original = content.joints[i];
						final Joint output = newContent.joints[i];
						final KeyFrame subRange = (!byIndex
								? original.keys.subRange(info.startTime, info.endTime)
								: original.keys.subRange(info.startIndex, info.endIndex));
						output.keys.set(subRange);
						// baseJoint ends as the first joint with the most keys, and its times are
						// used to turn indices into times.
						if(baseJoint == null || baseJoint.keys.size() < original.keys.size()) baseJoint = original;
					}
					// Convert time range
					float start = info.startTime;
					float end = info.endTime;
					if(byIndex){
						// If baseJoint has keys every 0.1 starting at 0, startIndex 10 and
						// endIndex 30 give start 1.0 and end 3.0.
						start = baseJoint.keys.getTimeAt(info.startIndex);
						end = baseJoint.keys.getTimeAt(info.endIndex);
					}
					// Remove time offset
					for(Joint output : newContent.joints){
						// Shifts every key so the clip starts at 0: a key at 1.5 moves to 0.5.
						output.keys.offsetTime(-start);
					}
					// Setup animation
					final Animation newAnimation = new Animation();
					newAnimation.start = 0;
					// For the range 1.0 to 3.0, end is 2.0.
					newAnimation.end = end - start;
					newAnimation.speed = animation.speed;
					// Loop time
					if(byIndex){
						// The loop point must lie in [startIndex, endIndex); otherwise the
						// animation loops at its end. loopIndex 20 gives 2.0 - 1.0 = 1.0.
						if(info.loopIndex >= info.startIndex && info.loopIndex < info.endIndex){
							newAnimation.loop = baseJoint.keys.getTimeAt(info.loopIndex) - start;
						} else {
							newAnimation.loop = newAnimation.end;
						}
					} else if(info.loopTime >= info.startTime && info.loopTime < info.endTime){
						newAnimation.loop = info.loopTime - start;
					} else {
						newAnimation.loop = newAnimation.end;
					}
					// Apply
					newAnimation.loopDuration = info.loopDuration;
					model.addAnimation(newAnimation, newContent);
				}
			}
		}
		// Children are split with the same list of entries.
		for(Model child : model.childs){
			splitAnimations(child, split);
		}
	}
}

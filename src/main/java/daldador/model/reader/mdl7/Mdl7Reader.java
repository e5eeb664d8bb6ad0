/*
 * Builds a Model from an MDL7 stream. The stream is parsed once into Mdl7Data, and its joints
 * become a bind-pose skeleton. Each mesh that has vertices becomes materials, vertex data and an
 * indexed mesh, and its skin keyframes are grouped into named animations. A final skeleton pass
 * rebases every motion onto the bind pose's absolute matrices and picks the starting animation,
 * then settings.postProcess runs. isSupported accepts a file only when its extension ends with MDL
 * and its first four bytes read as MDL7.
 */
package daldador.model.reader.mdl7;

import java.io.IOException;
import java.util.HashMap;

import daldador.animation.Animation;
import daldador.animation.KeyFrameTransform;
import daldador.io.ByteInputStream;
import daldador.io.Stream;
import daldador.io.log.Log;
import daldador.math.Mat4x4;
import daldador.math.Transform;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.Joint;
import daldador.model.JointMotion;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.Skeleton;
import daldador.model.SkinData;
import daldador.model.SkinVertex;
import daldador.model.VertexData;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.model.reader.GeometryIndexed;
import daldador.model.reader.IModelReader;
import daldador.model.reader.LightingMode;
import daldador.model.reader.ModelReaderSettings;
import daldador.texture.Texture;
import daldador.texture.TextureParam;
import daldador.util.FastVector;

import app.render.Mdl7Data;

public final class Mdl7Reader implements IModelReader {

	@Override
	public final void read(Model model, ModelReaderSettings settings_) throws IOException{
		ModelReaderSettings settings = settings_;

		Stream stream = settings.stream;

		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());

		Mdl7Data mdl7;
		// The stream is closed in finally even when parsing throws, so everything below works from
		// the fully parsed Mdl7Data object.
		ByteInputStream is = new ByteInputStream(stream);
		is.open();
		settings.fireStreamAccess_(stream);
		try{
			mdl7 = new Mdl7Data(is);
		}finally{
			is.close();
		}

		{
			// initialization
			ModelReaderSettings ms = settings;
			Model m = model;
			Mdl7Data mdl = mdl7;

			boolean animated = ms.animated;

			Joint[] joints_ = null;
			JointMotion jointMotion_ = null;
			Skeleton skeleton_ = null;

			boolean hasTexCoords;
			boolean hasSkin;
			boolean hasVertices;

			Vec3 v = new Vec3();

			// joints
			if(animated && mdl.joints.length > 0){
				joints_ = new Joint[mdl.joints.length];
				for(int i=0;i<joints_.length;i++){
					Mdl7Data.Mdl7Joint j = mdl.joints[i];

					Joint j2 = new Joint(j.name);
					j2.setParent(j.parentIndex);

					// The bind pose keeps only each joint's position, keyed at time 0; no rotation
					// is set here.
					Transform t = new Transform();
					t.setPosition(v.set(j.x, j.y, j.z));
					j2.keys.insert(0.0f, t);
					joints_[i] = j2;
				}
				jointMotion_ = new JointMotion("bind-pose", joints_);

				skeleton_ = new Skeleton(jointMotion_);
				m.skeleton = skeleton_;
				m.addAnimationBindPose();
			}

			final Skeleton skeleton = skeleton_;

			// meshes
			for(Mdl7Data.Mdl7Mesh mesh:mdl.meshes){
				// A mesh with no positions is skipped entirely, including its materials and
				// keyframes.
				hasVertices = mesh.vertices.positions.length > 0;
				hasSkin = mesh.vertices.boneIds.length > 0 && skeleton != null;
				hasTexCoords = mesh.texCoords.values.length > 0;

				if(hasVertices){
					Material[] materials_ = new Material[mesh.materials.length];
					for(int i=0;i<materials_.length;i++){
						Mdl7Data.Mdl7Material srcMat = mesh.materials[i];

						Material mat = new Material();
						mat.name = srcMat.name;
						if(srcMat.texturePath != null){
							Map map = new Map();
							map.type = Map.MapType.Diffuse;
							map.texture = ms.createTexture(m.assets, srcMat.texturePath);
							mat.maps.put(map);
						}else if(srcMat.textureData != null){
							if(m.assets.textures != null){
								TextureParam params;
								params = m.assets.textures.getDefaultTextureParam();
								if(params == null){
									params = new TextureParam();
								}

								Texture texture = m.assets.textures.readTexture(srcMat.textureData, params);
								Map map = new Map();
								map.type = Map.MapType.Diffuse;
								map.texture = texture;
								mat.maps.put(map);
							}else{
								Log.println("Texture ignored: AssetManager.textures not initialized");
							}
						}
						if(srcMat.colors != null){
							mat.diffuse.set(srcMat.colors.diffuse);
							mat.ambient.set(srcMat.colors.ambient);
							mat.specular.set(srcMat.colors.specular);
							mat.emission.set(srcMat.colors.emission);
							mat.setShininess(srcMat.colors.shininess);
						}
						materials_[i] = mat;
						// Each mesh appends its own new Material objects to the model's list, so
						// equal materials from two meshes appear twice.
						m.materials.add(mat);
					}

					VertexData vdata = new VertexData();
					vdata.positions = new Vec3Array(mesh.vertices.positions);
					if(hasTexCoords)
						vdata.texCoords = new Vec2Array(mesh.texCoords.values);

					// skinning
					if(hasSkin){
						// Every vertex gets one bone with full weight, and an id of zero or below
						// maps to joint 0, e.g. ids {3, -1, 0} become {3, 0, 0}.
						SkinVertex skinv = new SkinVertex(1);
						skinv.weights[0] = 1.0f;

						SkinData skinData = new SkinData(vdata.positions.length);
						int[] boneIds_ = mesh.vertices.boneIds;
						for(int index=0;index<vdata.positions.length;index++){
							skinv.ids[0] = boneIds_[index] > 0 ? boneIds_[index] : 0;
							skinData.skinVertices.set(index, skinv);
						}

						vdata.skin = skinData;
						mesh.faces.faceSet.setSkinned(true);
					}

					Mesh m2 = new Mesh();
					String name = mesh.name;
					if(name != null && name.length() > 0){
						m2.name = name;
					}else{
						// The counter is incremented after use, so two unnamed meshes never get
						// the same name within one read.
						m2.name = "mesh-" + mdl.meshCounter++;
					}

					LightingMode lighting = ms.lighting;
					// Default lighting becomes angle smoothing when a positive smooth angle is set
					// and per-vertex lighting otherwise; the angle is passed on only for the
					// angle-based modes.
					if(lighting == LightingMode.Default)
						lighting = ms.lightingSmoothAngle > 0.0f ? LightingMode.SmoothAngle : LightingMode.PerVertex;
					GeometryIndexed i = new GeometryIndexed(lighting, true);
					i.setFaces(mesh.faces.faceSet);
					if(lighting == LightingMode.SmoothAngle || lighting == LightingMode.SmoothGroupAndAngle)
						i.setSmoothAngle(ms.lightingSmoothAngle);
					i.fillGeometry(m2, vdata);

					m.meshes.add(m2);

					// bind-pose and animations
					if(skeleton != null){

						java.util.Map<String, FastVector<Mdl7Data.Mdl7Keyframe>> animsFrames;
						animsFrames = new HashMap<String, FastVector<Mdl7Data.Mdl7Keyframe>>();
						for(Mdl7Data.Mdl7Keyframe keyframe:mesh.keyframes){
							int frame = keyframe.index;
							if(keyframe.kind != 0 || frame <= 0)
								continue;

							String animName = keyframe.name;
							{
								// The text after the last space is dropped, so numbered frames of
								// one clip share a key, e.g. "run 1" and "run 12" both go to
								// "run"; a name with no space, or whose last space is at position
								// 0, is kept whole.
								int i2 = animName.lastIndexOf(" ");
								if(i2 > 0)
									animName = animName.substring(0, i2);
							}

							FastVector<Mdl7Data.Mdl7Keyframe> animFrames;
							animFrames = animsFrames.get(animName);
							if(animFrames == null){
								animFrames = new FastVector<Mdl7Data.Mdl7Keyframe>();
								animsFrames.put(animName, animFrames);
							}

							animFrames.add(keyframe);
						}

						final JointMotion bindPoseArg  = skeleton.getBindPose();
						// Clips are added in HashMap iteration order, not file order, and once for
						// each mesh that has matching keyframes.
						for(java.util.Map.Entry<String, FastVector<Mdl7Data.Mdl7Keyframe>> entry:animsFrames.entrySet()){
							String animName = entry.getKey();
							FastVector<Mdl7Data.Mdl7Keyframe> animFrames = entry.getValue();

							JointMotion jointMotion2 = bindPoseArg.duplicateHierarchy(animName);
							int numFrames = animFrames.size();
							// gets matrices for all frames
							for(int frame=0;frame<numFrames;frame++){
								Mdl7Data.Mdl7Keyframe keyframe = animFrames.get(frame);
								for(int i2=0;i2<keyframe.skin.jointIndices.length;i2++){
									// The key time is the frame's position within its clip, not
									// keyframe.index, so a clip of 5 frames spans times 0 to 4
									// whatever indices the file gave.
									float time = frame;
									int jointIndex = keyframe.skin.jointIndices[i2];
									Mat4x4 mat = keyframe.skin.matrices[i2];

									Joint j2 = jointMotion2.joints[jointIndex];
									Transform trans = new Transform();
									trans.setMatrix(mat);
									j2.keys.insert(time, trans);
								}
							}

							// sets translation for joints without matrix per frame
							for(int i2=0;i2<jointMotion2.joints.length;i2++){
								// Indexing mdl.joints by the motion's joint index relies on the
								// duplicated hierarchy having the same joint count and order as
								// the bind pose built from mdl.joints.
								Mdl7Data.Mdl7Joint j = mdl.joints[i2];
								Joint j2 = jointMotion2.joints[i2];
								// A joint with no matrix in any frame of this clip falls back to
								// its bind-pose position, so every joint has at least one key.
								if(j2.keys.size() <= 0){
									Transform t = new Transform();
									t.setPosition(v.set(j.x, j.y, j.z));
									j2.keys.insert(0.0f, t);
								}
							}

							{
								Animation anim = new Animation();
								anim.start = 0f;
								// The end is numFrames - 1 to match the 0-based key times above; a
								// one-frame clip gets start and end both 0.
								anim.end = numFrames - 1;
								anim.speed = 24;

								m.addAnimation(anim, jointMotion2);
							}
						}
					}
				}
			}

			// skeleton
			if(skeleton != null){
				// sets world absolute
				if(skeleton.getNumMotions() > 0){
					JointMotion bindPoseArg = skeleton.getBindPose();
					// The bind pose's absolute matrices are taken once, before any motion is
					// converted; each motion's keys are then combined with the matching joint's
					// matrix while in absolute form and turned back into parent-relative keys.
					Mat4x4[] abs = Mat4x4.allocate(bindPoseArg.joints.length);
					bindPoseArg.getAbsoluteMatrices(abs, 0);
					for(int i=0;i<skeleton.getNumMotions();i++){
						JointMotion jointMotion2 = skeleton.getMotion(i);
						jointMotion2.relativeToAbsolute();
						for(int i2=0;i2<jointMotion2.joints.length;i2++){
							KeyFrameTransform.multiply(jointMotion2.joints[i2].keys, abs[i2], true);
						}
						jointMotion2.absoluteToRelative();
					}
				}

				skeleton.makeBindPoseMatrices();
				int motionArg = 0;
				// With more than one animation, the one at index 1 (added after
				// addAnimationBindPose) is selected; otherwise index 0 is selected.
				if(m.getNumAnimations() > 1)
					motionArg = 1;
				m.getAnimationContext().setAnimation(m.getAnimation(motionArg));
			}
		}

		settings.postProcess(model);
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		// toUpperCase makes the check case-insensitive, and any extension ending in MDL passes on
		// to the header check.
		String formatExtension = settings.getFormatExtension().toUpperCase();
		if(!formatExtension.endsWith("MDL"))
			return false;

		Stream stream = settings.stream;

		ByteInputStream is = new ByteInputStream(stream);
		try{
			is.open();

			final String header = is.readString(4);
			if(header.equals("MDL7")){
				return true;
			}
		}catch(Throwable e){
		}finally{
			is.close();
		}
		return false;
	}
}

/*
 * Builds a Model from an MS3D stream parsed by MS3DReader. Joints are linked to their parents by
 * name and become a bind pose plus at most one keyframed animation. One vertex data block, shared
 * by all groups, holds every vertex, per-corner texture coordinates and per-vertex skin weights.
 * Each group with triangles becomes an indexed geometry and then a mesh, and materials are copied
 * by position. Bind-pose matrices are built last, and only when the model is animated. isSupported
 * checks only the file extension.
 */
package daldador.model.reader.ms3d;

import java.io.IOException;
import java.util.TreeSet;

import daldador.animation.Animation;
import daldador.animation.KeyData;
import daldador.animation.KeyFrame;
import daldador.io.ByteInputStream;
import daldador.io.Stream;
import daldador.math.Transform;
import daldador.math.Vec2Array;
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
import daldador.util.FastVector;

import app.render.MS3DReader;

public final class Ms3dReader implements IModelReader {

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException{
		final Stream stream = settings.stream;

		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());

		MS3DReader ms3d;
		{
			ByteInputStream is = new ByteInputStream(stream);
			is.open();
			settings.fireStreamAccess_(stream);
			try{
				ms3d = new MS3DReader(is);
			}finally{
				is.close();
			}
		}

		{
			// init

			LightingMode lighting = settings.lighting;
			if(lighting == LightingMode.Default){
				// Default lighting here uses smoothing groups, adding angle smoothing only when a
				// positive smooth angle is set.
				lighting = settings.lightingSmoothAngle > 0.0f ? LightingMode.SmoothGroupAndAngle: LightingMode.SmoothGroup;
			}

			int vertexCount = ms3d.vertices.length;
			int groupCount = ms3d.groups.length;
			int materialCount = ms3d.materials.length;
			int jointCount = ms3d.joints.length;

			Skeleton skeleton = null;
			Animation anim;
			TreeSet<Float> keyTimes = null;

			// - animations
			int animsCount = 0;
			boolean animated = jointCount > 0 && settings.animated;
			if(animated){
				// get all keys times and number of animation
				keyTimes = new TreeSet<Float>();
				for(int i=0;i<ms3d.joints.length;i ++){
					KeyFrame<Transform> keyFrame = ms3d.joints[i].keyFrames;
					if(keyFrame != null){
						for(KeyData keyData:keyFrame)
							keyTimes.add(keyData.time);
					}
				}
				animsCount = keyTimes.size();

				// A model with a single joint and at most one distinct key time is treated as
				// static, e.g. one joint keyed only at time 0 gets no skeleton and no skin.
				animated = (jointCount > 1 || animsCount > 1);
			}

			// - bindpose, animation and keyframe
			if(animated){
				// get relations between joints
				for(MS3DReader.MS3DJoint j:ms3d.joints){
					// The parent's index is kept in the joint's flags field and read back by
					// setParent below; a joint without a parent name gets -1.
					if(j.parentName != null){
						for(int i=0;i<jointCount;i ++){
							MS3DReader.MS3DJoint j2 = ms3d.joints[i];
							// this index is put in flags
							if(j != j2 && j.parentName.equals(j2.name)){
								j.flags = i;
								break;
							}
						}
					}else{
						j.flags = -1;
					}
				}

				// bind-pose
				final JointMotion bindPose = new JointMotion("bind-pose", new Joint[jointCount]);
				{
					for(int jointIndex=0;jointIndex<ms3d.joints.length;jointIndex ++){
						MS3DReader.MS3DJoint jointSrc = ms3d.joints[jointIndex];
						Joint jointDst = new Joint(jointSrc.name);
						jointDst.setParent(jointSrc.flags); // index in flags
						Transform transform = jointSrc.transform.clone();
						jointDst.keys.insert(0.0f, transform);
						bindPose.joints[jointIndex] = jointDst;
					}
				}

				// animation
				JointMotion animation = null;
				if(animsCount > 0){
					animation = bindPose.duplicateHierarchy(settings.getDefaultSkinAnimName());

					for(int i=0;i<jointCount;i ++){
						MS3DReader.MS3DJoint jointSrc = ms3d.joints[i];
						Transform bindPoseTransform = jointSrc.transform;
						Joint jointDst = animation.joints[i];
						jointDst.setParent(jointSrc.flags);
						KeyFrame<Transform> keyFrame = jointSrc.keyFrames;
						if(keyFrame != null){
							for(KeyData frame:keyFrame){
								// Each key is the bind-pose transform combined with the file's key
								// value; a joint without keys gets the bind pose alone at time 0.
								Transform result = bindPoseTransform.clone();
								result.multiply(result, (Transform)frame.value);
								jointDst.keys.insert(frame.time, result);
							}
						}else{
							Transform transform = bindPoseTransform.clone();
							jointDst.keys.insert(0.0f, transform);
						}
					}
				}

				skeleton = new Skeleton(bindPose);
				model.skeleton = skeleton;
				model.addAnimationBindPose();

				if(animsCount > 0){
					anim = new Animation();
					// The clip runs from the earliest to the latest key time over all joints, with
					// loop set to the end time and speed taken from the file's fps.
					anim.start = keyTimes.first();
					anim.end = keyTimes.last();
					anim.loop = anim.end;
					anim.speed = ms3d.timing.fps;

					model.addAnimation(anim, animation);
				}

				int animIndex = 0;
				// With exactly one distinct key time, e.g. several joints keyed only at time 0,
				// the animation is still added, but index 0 is selected instead of index 1.
				if(animsCount > 1){
					animIndex = 1;
				}
				anim = model.getAnimation(animIndex);
				model.getAnimationContext().setAnimation(anim);
			}

			// - vertices
			// - texCoords
			// - triangles and indexedGeometries
			Vec3Array vertices = new Vec3Array(vertexCount);
			{
				for(int i=0;i<vertexCount;i ++){
					vertices.set(i, ms3d.vertices[i].position);
				}
			}
			// Texture coordinates are stored per triangle corner in one list shared by all groups,
			// so indices keep counting across groups: the first triangle gets 0,1,2, the second
			// 3,4,5, and the next group continues from there.
			FastVector texCoordsHelper = new FastVector<>(vertexCount);
			GeometryIndexed[] geometries = new GeometryIndexed[groupCount];
			{
				for(int i=0;i<groupCount;i ++){
					MS3DReader.Group group = ms3d.groups[i];
					int numTriangles = group.triangleCount;
					// A group with no triangles leaves a null slot and produces no mesh.
					if(numTriangles != 0){
						// A stored 255 becomes -1 instead of being used as a position in the
						// material list.
						int materialIndex = (group.materialIndex == 255 ? -1 : group.materialIndex);

						GeometryIndexed.SmoothGroupHelper smoothGroupsHelper = new GeometryIndexed.SmoothGroupHelper();
						int[] vertexIndices = new int[numTriangles*3];
						int[] texCoordIndices = new int[numTriangles*3];
						long[] faceSmoothingGroups = new long[numTriangles];
						for(int fi=0;fi<numTriangles;fi ++){
							MS3DReader.Triangle triangle = ms3d.triangles[group.triangleIndices[fi]];
							int baseTextures = texCoordsHelper.size();
							texCoordsHelper.add(triangle.texCoords[0]);
							texCoordsHelper.add(triangle.texCoords[1]);
							texCoordsHelper.add(triangle.texCoords[2]);

							int index = fi*3;
							vertexIndices[index + 0] = triangle.vertexIndices[0];
							vertexIndices[index + 1] = triangle.vertexIndices[1];
							vertexIndices[index + 2] = triangle.vertexIndices[2];
							texCoordIndices[index + 0] = baseTextures + 0;
							texCoordIndices[index + 1] = baseTextures + 1;
							texCoordIndices[index + 2] = baseTextures + 2;

							// Each triangle's smoothing group goes through the helper, and
							// verifySmoothGroups runs once after all of the group's faces are
							// added.
							faceSmoothingGroups[fi] = smoothGroupsHelper.addSmoothGroup(triangle.smoothingGroup);
						}
						smoothGroupsHelper.verifySmoothGroups();

						GeometryIndexed indexedGeometry = new GeometryIndexed(lighting, true);
						indexedGeometry.setFaces(vertexIndices, texCoordIndices, null, vertexIndices, faceSmoothingGroups, materialIndex);

						geometries[i] = indexedGeometry;
					}
				}
			}

			// - vertex data
			VertexData vertexData = new VertexData();
			vertexData.positions = vertices;
			if(!texCoordsHelper.isEmpty()){
				vertexData.texCoords = new Vec2Array(texCoordsHelper.size());
				vertexData.texCoords.setElements(texCoordsHelper);
			}

			// - skinning
			if(animated){
				SkinData skin = new SkinData(vertexCount);
				for(int i=0;i<vertexCount;i ++){
					MS3DReader.Vertex v = ms3d.vertices[i];
					// Bone slots holding -1 are unused. The first loop counts the others so the
					// SkinVertex is sized exactly, and the second fills them in order, turning
					// integer percentages into weights, e.g. 75 becomes 0.75.
					int activeSkin = 0;
					for(int j:v.boneIds){
						if(j != -1){
							activeSkin ++;
						}
					}

					SkinVertex skinVertex = new SkinVertex(activeSkin);
					activeSkin = 0;
					for(int i2=0;i2<v.boneIds.length;i2 ++){
						int index = v.boneIds[i2];
						int intWeight = v.weights[i2];
						if(index != -1){
							skinVertex.ids[activeSkin] = index;
							skinVertex.weights[activeSkin] = intWeight / 100.0f;
							activeSkin ++;
						}
					}
					skinVertex.weld();

					skin.skinVertices.set(i, skinVertex);
				}
				vertexData.skin = skin;

				model.skeleton = skeleton;
			}

			// - meshes
			for(int i=0;i<groupCount;i ++){
				MS3DReader.Group group = ms3d.groups[i];

				GeometryIndexed indexedGeometry = geometries[i];
				if(indexedGeometry != null){
					Mesh mesh = new Mesh();
					mesh.name = group.name;

					if(lighting == LightingMode.SmoothAngle || lighting == LightingMode.SmoothGroupAndAngle)
						indexedGeometry.setSmoothAngle(settings.lightingSmoothAngle);

					// Every group fills from the same vertex data, so normals are cleared after
					// each one to keep them from being carried into the next group; the geometry
					// slot is released once used.
					indexedGeometry.fillGeometry(mesh, vertexData);

					model.meshes.add(mesh);

					vertexData.normals = null;
					geometries[i] = null;
				}
			}

			// - materials
			{
				int materialIndex = 0;
				// The list is sized to the material count and filled by position, so the material
				// indices given to setFaces refer to the same slots.
				model.materials.setSize(materialCount);
				for(MS3DReader.MS3DMaterial mat:ms3d.materials){
					Material material = new Material();
					material.name = new String(mat.name);
					material.ambient.set(mat.ambient);
					material.diffuse.set(mat.diffuse);
					material.specular.set(mat.specular);
					material.emission.set(mat.emissive);
					material.setShininess(mat.shininess);
					// The file's transparency is inverted, e.g. 0.25 gives setTransparency(0.75).
					material.setTransparency(1f - mat.transparency);

					if(mat.texturePath != null){
						Map map = new Map();
						map.type = Map.MapType.Diffuse;
						map.texture = settings.createTexture(model.assets, mat.texturePath);
						material.maps.put(map);
					}
					// An alpha map path adds an opacity map alongside any diffuse map.
					if(mat.alphaMapPath != null){
						Map map = new Map();
						map.type = Map.MapType.Opacity;
						map.texture = settings.createTexture(model.assets, mat.alphaMapPath);
						material.maps.put(map);
					}
					model.materials.set(materialIndex, material);
					materialIndex ++;
				}
			}

			if(animated){
				// skeleton is non-null exactly when animated is true, so this call only runs for
				// models that have a skeleton.
				skeleton.makeBindPoseMatrices();
			}
		}

		settings.postProcess(model);
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		// No header is read; any extension ending in MS3D, in any letter case, is accepted.
		final String extension = settings.getFormatExtension().toUpperCase();
		return extension.endsWith("MS3D");
	}
}

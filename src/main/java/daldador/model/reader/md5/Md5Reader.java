/*
 * Reads an MD5MESH text stream into a Model. A tokenizer pass fills joint, mesh, vertex, triangle
 * and weight arrays held in Md5AnimReader's data classes. A second pass computes each vertex
 * position from weighted joint transforms and builds meshes and materials. When animation is on,
 * per-vertex skin weights are built, the joints become a skeleton, and the main and additional
 * animation streams are read through Md5AnimReader. Count lines (numJoints, numMeshes, numverts,
 * numtris, numweights) must come before the entries they size, because each entry is stored into
 * the array its count created.
 */
package daldador.model.reader.md5;

import java.io.IOException;
import java.util.Arrays;

import daldador.animation.Animation;
import daldador.io.Stream;
import daldador.math.MathFunc;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec2;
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
import daldador.model.reader.FileTokenizer;
import daldador.model.reader.GeometryIndexed;
import daldador.model.reader.IModelReader;
import daldador.model.reader.LightingMode;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.util.ModelUtil;

import app.render.Md5AnimReader;

public final class Md5Reader implements IModelReader
{
	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException
	{
		// Both the flag and a main animation stream are required, so without a main stream no skin
		// data or skeleton is built, even if additional streams are set.
		boolean animated = settings.animated && (settings.animationStream != null);

		model.name = settings.getId();

		settings.registerPath(model.assets, settings.stream.getLocation());

		// Only this object's settings are used later, for lighting and texture creation.
		final Md5AnimReader reader = new Md5AnimReader(settings);

		final FileTokenizer tokenizer = new FileTokenizer(settings.stream);
		tokenizer.open();
		settings.fireStreamAccess_(settings.stream);
		Md5AnimReader.ModelData data; 
		try
		{
			// The version is checked before any content token is read.
			Md5AnimReader.checkVersion(tokenizer);

			String token;
			data = new Md5AnimReader.ModelData();
			int meshIndex = 0;
			//Level of the group we are in
			int depth = 0;
			// depth counts open braces at file level; named top-level sections are handled only
			// while it is zero.
			while(tokenizer.hasMoreTokens())
			{
				//Read the token first
				token = tokenizer.nextString();

				if(token.equals("//"))
				{//Ignore comments
					tokenizer.ignoreLine();
					continue;
				}

				if(token.equals("{"))
				{
					++depth;
					continue;
				}
				else if(token.equals("}"))
				{
					//block close
					--depth;
					// A closing brace with no matching opening brace at top level ends parsing
					// early.
					if (depth < 0) break;	// reached the end of MD5MESH
				}
				else if(depth == 0)
				{
					//Outside of hierarchy
					if("commandline".equals(token))
					{
						// The command line value is read and discarded.
						tokenizer.nextStringWithSpace(null);
					}
					else if("numJoints".equals(token))
					{
						//Read the number of joint
						data.joints = new Joint[checkCount(tokenizer.nextInt())];
					}
					else if("joints".equals(token))
					{
						//Read the joints

						int jointIndex = 0;
						// The brace after "joints" raises this to 1, so every line inside is one
						// joint; the matching close drops it back to 0 and ends this loop.
						int jointDepth = 0;

						while(tokenizer.hasMoreTokens())
						{
							//Read the token first
							token = tokenizer.nextString();

							if(token.equals("//"))
							{//Ignore comments
								tokenizer.ignoreLine();
								continue;
							}

							if(token.equals("{"))
							{
								++jointDepth;
								continue;
							}
							else if(token.equals("}"))
							{
								--jointDepth;    //joints block close
								if (jointDepth <= 0) break;
							}
							else if(jointDepth == 1)
							{
								//This is the joint block
								Transform transform = new Transform();

								//The name looks like this: "name"
								//But may contain spaces, which require quotes: "Name With Spaces"
								String jointName = tokenizer.nextStringWithSpace(token).trim();
								//Joint parent
								int parent = tokenizer.nextInt();
								// -1 marks a root joint; any other value must index the joints
								// array, so numJoints has to be read first.
								if(parent < -1 || parent >= data.joints.length)
									throw new IOException("Invalid joint parent: " + parent);
								//Discard the parenthesis
								tokenizer.ignoreToken();
								//Read the joint position
								transform.setPosition(new Vec3(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat()));
								//Discard the parenthesis
								tokenizer.ignoreToken();
								tokenizer.ignoreToken();
								//Read the orientation
								float qx = tokenizer.nextFloat();
								float qy = tokenizer.nextFloat();
								float qz = tokenizer.nextFloat();
								// The file stores only x, y and z of a unit quaternion, so w is
								// rebuilt as -sqrt(1 - x² - y² - z²). For example, x=0.6, y=0, z=0
								// gives val=0.64 and w=-0.8. If rounding makes val zero or
								// negative, w is set to 0.
								float val = 1.0f - (qx * qx) - (qy * qy) - (qz * qz);
								float qw = val <= 0.0f ? 0.0f : -MathFunc.sqrt(val);
								transform.setRotation(new Quat().set(qx, qy, qz, qw));
								//Discard the parenthesis
								tokenizer.ignoreToken();

								//Set the joint parameters
								Joint joint = new Joint(jointName);
								joint.setParent(parent);
								// The joint's pose is kept as a single key at time 0, which the
								// position pass reads back with getValueAt(0).
								joint.keys.insert(0.0f, transform);

								//Create the joint
								data.joints[checkIndex(jointIndex, data.joints.length)] = joint;
								++jointIndex;
							}
						}
						//End joints parse
					}
					else if("numMeshes".equals(token))
					{
						//Create the mesh array
						data.meshes = new Md5AnimReader.MeshData[checkCount(tokenizer.nextInt())];
					}
					else if("mesh".equals(token))
					{
						Md5AnimReader.MeshData meshData = new Md5AnimReader.MeshData();

						//Read the mesh data
						int meshDepth = 0;

						// One VertexIndexed instance is reused for every set call below.
						GeometryIndexed.VertexIndexed vIndexed = new GeometryIndexed.VertexIndexed();
						while(tokenizer.hasMoreTokens())
						{
							//Read the token first
							token = tokenizer.nextString();

							if(token.equals("//"))
							{//Ignore comments
								tokenizer.ignoreLine();
								continue;
							}

							if(token.equals("{"))
							{
								++meshDepth;
								continue;
							}
							else if(token.equals("}"))
							{
								--meshDepth; //Mesh block close
								if (meshDepth <= 0) break;
							}
							else if(meshDepth == 1)
							{
								//This is the mesh block
								if(token.equals("shader"))
								{
									//Read the material name
									meshData.name = ModelReaderSettings.materialName(tokenizer.nextStringWithSpace(null));
									// Only the text after the last slash is kept, so
									// "models/foo/body" becomes "body". With no slash, lastIndexOf
									// returns -1 and the whole name stays.
									meshData.name = meshData.name.substring(meshData.name.lastIndexOf("/")+1);	// keep only base name
								}
								else if(token.equals("numverts"))
								{
									//Create the vertex array
									meshData.vertices = new Md5AnimReader.Vertex[checkCount(tokenizer.nextInt())];
								}
								else if(token.equals("vert"))
								{
									//Create the vertex information
									Md5AnimReader.Vertex vData = new Md5AnimReader.Vertex();

									//Get the vertex id
									int vId = tokenizer.nextInt();
									tokenizer.ignoreToken();
									//Get texture coords
									vData.uv = new Vec2(tokenizer.nextFloat(),
											        1.0f - tokenizer.nextFloat());
									tokenizer.ignoreToken();
									vData.firstWeight = tokenizer.nextInt();
									// firstWeight and weightCount name a contiguous run in the
									// weights array; that run is range-checked when it is used
									// later.
									vData.weightCount = checkCount(tokenizer.nextInt());

									//Set vertex data
									meshData.vertices[checkIndex(vId, meshData.vertices.length)] = vData;
								}
								else if(token.equals("numtris"))
								{
									//Create the face array
									int numTris = checkCount(tokenizer.nextInt());
									// This limit keeps 3*numTris from overflowing int.
									if(numTris > Integer.MAX_VALUE / 3)
										throw new IOException("Invalid count: " + numTris);
									meshData.triangles = new int[3*numTris];
								}
								else if(token.equals("tri"))
								{
									//The index of the triangle
									int triIndex = tokenizer.nextInt();
									checkIndex(triIndex, meshData.triangles.length / 3);
									//Read the vertex index
									int a = tokenizer.nextInt();
									int b = tokenizer.nextInt();
									int c = tokenizer.nextInt();

									GeometryIndexed.FaceIndexed triangle = new GeometryIndexed.FaceIndexed(true);

									triangle.setVertex(0, vIndexed.set(a, a, -1, a));
									triangle.setVertex(1, vIndexed.set(c, c, -1, c));
									triangle.setVertex(2, vIndexed.set(b, b, -1, b));

									// Triangle n fills slots 3n to 3n+2 in the order a, c, b,
									// which swaps the second and third vertex and reverses the
									// winding. Triangle 2, for example, writes slots 6, 7 and 8.
									int ptr = triIndex * 3;
									meshData.triangles[ptr + 0] = a;
									meshData.triangles[ptr + 1] = c;
									meshData.triangles[ptr + 2] = b;
								}
								else if(token.equals("numweights"))
								{
									//Create the weight array
									meshData.weights = new Md5AnimReader.Weight[checkCount(tokenizer.nextInt())];
								}
								else if(token.equals("weight"))
								{
									//Create the weight
									Md5AnimReader.Weight weight = new Md5AnimReader.Weight();

									//Get the weight id
									int weightId = tokenizer.nextInt();
									//Get the joint id
									weight.jointIndex = tokenizer.nextInt();
									//Get the bias
									weight.bias = tokenizer.nextFloat();
									tokenizer.ignoreToken();
									//Get the position
									weight.position = new Vec3(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
									tokenizer.ignoreToken();

									//Set weight data
									meshData.weights[checkIndex(weightId, meshData.weights.length)] = weight;
								}
							}
						}
						// A mesh without numtris is skipped and meshIndex does not advance, so the
						// kept meshes fill consecutive slots.
						if (meshData.triangles != null)
						{
							//Keep only meshes with triangles
							data.meshes[checkIndex(meshIndex, data.meshes.length)] = meshData;
							++meshIndex;
						}
					}
				}
			}
			// Drop the unused slots so only filled meshes remain.
			if (data.meshes != null && meshIndex < data.meshes.length)
				data.meshes = Arrays.copyOf(data.meshes, meshIndex);
		}
		finally
		{
			// The tokenizer is closed even when parsing throws.
			tokenizer.close();
		}

		LightingMode lighting_param = reader.settings.lighting;
		// Default lighting becomes SmoothAngle when a positive smooth angle is set, and PerVertex
		// otherwise.
		if (lighting_param == LightingMode.Default)
		{
			if (reader.settings.lightingSmoothAngle > 0.0f)
				lighting_param = LightingMode.SmoothAngle;
			else
				lighting_param = LightingMode.PerVertex;
		}
		float lightingSmoothAngle = reader.settings.lightingSmoothAngle;

		if (animated)
		{
			// Each mesh gets one SkinData, with one SkinVertex per vertex. Each of a vertex's
			// weights supplies a joint id and its bias.
			for(Md5AnimReader.MeshData meshData : data.meshes)
			{
				//Create and fill the skin data
				final int size = meshData.vertices.length;
				SkinData skinData = new SkinData(size);
				for(int i=0; i<size; ++i)
				{
					Md5AnimReader.Vertex vData = meshData.vertices[i];
					SkinVertex vertex = new SkinVertex(vData.weightCount);

					for(int j=0; j<vData.weightCount; ++j)
					{
						Md5AnimReader.Weight weightData = meshData.weights[checkIndex(vData.firstWeight + j, meshData.weights.length)];
						vertex.ids[j] = checkIndex(weightData.jointIndex, data.joints.length);
						vertex.weights[j] = weightData.bias;
					}
					vertex.weld();

					skinData.skinVertices.set(i, vertex);
				}
				meshData.skinData = skinData;
			}
		}

		// These scratch vectors are reused for every vertex and weight instead of being allocated
		// in the loop.
		Vec3 position = new Vec3();
		Vec3 finalPos = new Vec3();
		int meshNumID = 0;
		for(Md5AnimReader.MeshData meshData : data.meshes)
		{
			VertexData vertexData = new VertexData();
			vertexData.positions = new Vec3Array(meshData.vertices.length);
			vertexData.texCoords = new Vec2Array(meshData.vertices.length);

			for(int i=0; i<meshData.vertices.length; ++i)
			{
				Md5AnimReader.Vertex vData = meshData.vertices[i];

				//Calculate final vertex to draw with weights
				position.setZero();
				// The position is the sum over the vertex's weights of bias times the joint
				// transform applied to the weight offset. For example, two weights of bias 0.5
				// whose transformed offsets are (2,0,0) and (0,2,0) give (1,1,0).
				for(int j=0; j<vData.weightCount; ++j)
				{
					Md5AnimReader.Weight weightData = meshData.weights[checkIndex(vData.firstWeight + j, meshData.weights.length)];

					Joint joint = data.joints[checkIndex(weightData.jointIndex, data.joints.length)];
					Transform jM = joint.keys.getValueAt(0);	// only one key
					jM.multiply(finalPos, weightData.position);

					//Sum the position
					finalPos.multiply(weightData.bias);
					position.add(finalPos);
				}

				//Set vertex data
				vertexData.positions.set(i, position);
				vertexData.texCoords.set(i, vData.uv);
			}
			vertexData.skin = meshData.skinData;

			//Load the material
			int mIndex = ModelUtil.getMaterialID(model, meshData.name);
			// If no material has this name, a new one is made with four maps named from the base
			// name. "body", for example, gives body_d.tga, body_local.tga, body_h.tga and
			// body_s.tga. Its index is the list size before it is added.
			if(mIndex<0)
			{
				Material m = new Material();
				m.name = meshData.name;

				Map diffuse = new Map();
				diffuse.type = Map.MapType.Diffuse;
				diffuse.texture = reader.settings.createTexture(model.assets, meshData.name + "_d.tga");
				m.maps.put(diffuse);

				Map normal = new Map();
				normal.type = Map.MapType.Normal;
				normal.texture = reader.settings.createTexture(model.assets, meshData.name + "_local.tga");
				m.maps.put(normal);

				Map height = new Map();
				height.type = Map.MapType.Height;
				height.texture = reader.settings.createTexture(model.assets, meshData.name + "_h.tga");
				m.maps.put(height);

				Map specular = new Map();
				specular.type = Map.MapType.Specular;
				specular.texture = reader.settings.createTexture(model.assets, meshData.name + "_s.tga");
				m.maps.put(specular);

				mIndex = model.materials.size();
				model.materials.add(m);
			}

			//Create the mesh
			Mesh mesh = new Mesh();
			// Meshes are named mesh-0, mesh-1 and so on, in kept order.
			mesh.name = "mesh-" + meshNumID++;

			//Fill the mesh data
			for(int index : meshData.triangles)
				checkIndex(index, meshData.vertices.length);
			GeometryIndexed surface = new GeometryIndexed(lighting_param, false);
			// The same triangle array is passed for three index arguments, because each vertex
			// uses one index for all of its data.
			surface.setFaces(meshData.triangles, meshData.triangles, null, meshData.triangles, true, mIndex);
			// The smooth angle is applied only in the two angle-based modes.
			if (lighting_param == LightingMode.SmoothAngle || lighting_param == LightingMode.SmoothGroupAndAngle)
				surface.setSmoothAngle(lightingSmoothAngle);
			surface.fillGeometry(mesh, vertexData);

			model.meshes.add(mesh);
		}

		//Rotate -90 degrees around X
		Transform m90 = new Transform();
		// A rotation of -π/2 about X is applied after all meshes are added, so it covers every
		// mesh.
		m90.setRotation(new Quat().setAxisAngle(Vec3.axisX, -1.5707964F));
		model.transform(m90);

		//Create the animation
		if (animated)
		{
			//Create the bind pose motion
			JointMotion jointMotion = new JointMotion("bind-pose", data.joints);
			// Vertex positions were computed straight from each joint's transform without its
			// parent. absoluteToRelative converts the poses to parent-relative form for the
			// skeleton.
			jointMotion.absoluteToRelative();

			//Create the skeleton
			Skeleton skeleton = new Skeleton(jointMotion);
			model.skeleton = skeleton;

			model.addAnimationBindPose();

			//load main animation MD5ANIM
			Md5AnimReader.AnimData animData;
			// The main animation is attached only if readAnimation returns non-null; the same
			// holds for each additional stream below.
			if ((settings.animationStream != null) && ((animData = Md5AnimReader.readAnimation(settings, model, settings.animationStream)) != null))
			{
				Md5AnimReader.buildAnimation(model, animData, skeleton);
			}

			if (settings.animationAdditional != null)
			{
				for (Stream stream : settings.animationAdditional)
				{
					if ((animData = Md5AnimReader.readAnimation(settings, model, stream)) != null)
					{
						Md5AnimReader.buildAnimation(model, animData, skeleton);
					}
				}
			}

			// Bind pose matrices are built after every animation has been attached.
			skeleton.makeBindPoseMatrices();

			//Select the initial animation
			Animation animation = model.getAnimation(model.getNumAnimations() > 1 ? 1 : 0);
			model.getAnimationContext().setAnimation(animation);
		}

		// Post-processing runs last, on the fully built model.
		settings.postProcess(model);
	}


	/**
	 * Zero is a valid count; only negative counts throw.
	 */
	private static int checkCount(int count) throws IOException
	{
		if(count < 0)
			throw new IOException("Invalid count: " + count);
		return count;
	}

	/**
	 * The index is returned so it can be checked inline where an array is indexed; valid values
	 * run from 0 to length-1.
	 */
	private static int checkIndex(int index, int length) throws IOException
	{
		if(index < 0 || index >= length)
			throw new IOException("Index out of range: " + index);
		return index;
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings)
	{
		// The extension match ignores case, so "md5mesh" and "MD5MESH" are both accepted.
		return settings.getFormatExtension().toUpperCase().endsWith("MD5MESH");
	}
}

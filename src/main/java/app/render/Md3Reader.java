/*
 * Parses binary MD3 models into Model meshes, materials and morph frames, and adds text-based skin
 * and animation-config loading on top. readMd3 validates the header, skips the per-frame records,
 * keeps every frame's tag transforms in a caller-supplied map, then visits each surface through
 * its relative offsets and hands the decoded arrays to buildSurface. attachTag needs readMd3 to
 * have stored the parent's tags in that same map first, and loadSkins or loadSkinFile only affect
 * meshes readMd3 has already added. The shared settings object drives lighting, animation, texture
 * creation and stream notices for all instance methods.
 */
package app.render;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.StringTokenizer;

import daldador.animation.Animation;
import daldador.animation.KeyFrame;
import daldador.io.ByteInputStream;
import daldador.io.Stream;
import daldador.math.Mat4x4;
import daldador.math.Transform;
import daldador.math.Vec2;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.GeometryData;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.MorphData;
import daldador.model.VertexData;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.model.reader.GeometryIndexed;
import daldador.model.reader.LightingMode;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.reader.md3.Md3Animation;

/**
 * Reading MD3 files.<br>
 * Reads the model geometry, texture paths and tags.<br>
 * Textures can also be assigned from skin files and animations can be read from an animation config file.
 */
public final class Md3Reader
{
	public final ModelReaderSettings settings;

	/**
	 * Constructor
	 * @param settings Model settings
	 */
	public Md3Reader(ModelReaderSettings settings)
	{
		this.settings = settings;
	}

	/**
	 * Read MD3 model file
	 * @param model Model to fill
	 * @param modelStream MD3 file stream
	 * @param mapModelTagTransformation Map of the tag transformations
	 * @throws IOException When IO error occurred
	 */
	public final void readMd3(Model model, Stream modelStream, HashMap<Model, Md3Tag[][]> mapModelTagTransformation) throws IOException
	{
		ByteInputStream in = new ByteInputStream(modelStream, ByteOrder.LITTLE_ENDIAN);
		in.open();
		settings.fireStreamAccess_(modelStream);

		try
		{
			// The header and then the frame block are read in sequence from the stream start, so
			// the reader relies on the frames directly following the header rather than seeking to
			// a stored offset.
			Md3FileHeader header = new Md3FileHeader(in);

			// Only the "IDP3" identifier with version 15 is accepted; anything else throws before
			// any model data is touched.
			if((header.id.equals("IDP3") == false) ||
				(header.version != 15))
			{
				throw new IOException("Invalid MD3 format: " + header.id + ", " + header.version);
			}//else Format supported

			// Skip frames datas
			for(int i=0; i<header.frameCount; i++)
			{
				// Each frame record is three vectors, one float and a 16-character string; all are
				// read only to advance the stream and are then discarded.
				new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
				new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
				new Vec3(in.readFloat(), in.readFloat(), in.readFloat());

				in.readFloat();

				in.readNullTerminalString(16);
			}

			// Tags are indexed [frame][tag] with the same count per frame, so tag k in any frame
			// is the same attachment point, which attachTag relies on.
			Md3Tag tagsTransformations[][] = new Md3Tag[header.frameCount][header.tagCount];
			for(int i=0; i<header.frameCount; i++)
			{
				for(int j=0; j<header.tagCount; j++)
				{
					tagsTransformations[i][j] = new Md3Tag(in);
				}
			}

			// With a null map the tags are still read, which keeps the stream position right, but
			// they are not kept.
			if(mapModelTagTransformation != null)
			{
				mapModelTagTransformation.put(model, tagsTransformations);
			}

			// The surface block starts right after the tags; each surface's own offsets are
			// relative to its start, which is tracked here.
			long endSurfaceOffset = in.tell();
			for(int surfaceNum=0; surfaceNum<header.surfaceCount; surfaceNum++)
			{
				// Seeking back to the surface start is needed because reading the previous
				// surface's data leaves the position wherever its last block ended.
				in.seek(endSurfaceOffset);
				Md3SurfaceHeader surface = new Md3SurfaceHeader(in);

				//Read shaders names
				in.seek(endSurfaceOffset + surface.shaderOffset);
				surface.shaderNames = new String[surface.shaderCount];
				for(int i=0; i<surface.shaderCount; i++)
				{
					surface.shaderNames[i] = in.readNullTerminalString(64);
					// Each shader entry is a 64-character name followed by one int, which is
					// skipped.
					in.readInt();
				}

				//Read triangles
				in.seek(endSurfaceOffset + surface.triangleOffset);
				surface.triangleIndices = readTriangles(in, surface.triangleCount);

				//Read UV
				in.seek(endSurfaceOffset + surface.texCoordOffset);
				surface.surfaceTexCoords = readTexCoords(in, surface.vertexCount);

				//Read positions
				in.seek(endSurfaceOffset + surface.vertexOffset);
				surface.frameVertices = new Vec3Array[surface.numFrames];
				for(int frameNum=0; frameNum<surface.numFrames; frameNum++)
				{
					surface.frameVertices[frameNum] = readVertices(in, surface.vertexCount);
				}

				// When animating, buildSurface indexes frameVertices by the header's frame count,
				// so each surface needs at least that many frames.
				buildSurface(model, header, surface);
				// Advancing by the surface size reaches the next surface; e.g. a surface at 1000
				// with size 400 puts the next header at 1400.
				endSurfaceOffset += surface.surfaceSize;
			}
		}
		finally
		{
			in.close();
		}
	}
	/**
	 * Parses an animation config in which each data line begins with a digit and holds start
	 * frame, frame count, looping frame count, frames per second, one skipped token and the name;
	 * other lines are ignored. Each data line builds an Animation that goes to the torso, the legs
	 * or both, depending on which keyword appears anywhere in the line.
	 */
	public static void readAnimationConfig(BufferedReader in, Model torso, Model legs) throws IOException
	{
		String line;
		int runningCount = 0;
		// Entries are stored in file order, so the slots at the LEGS_WALKCR and TORSO_GESTURE
		// ordinals hold those animations only when the config lists animations in the enum's
		// order.
		Animation runningAnimation[] = new Animation[Md3Animation.values().length];
		Animation current;

		StringTokenizer st;
		int anim_offset = 0;
		while((line = in.readLine()) != null)
		{
			line = line.trim();
			if((line.length() == 0) || (Character.isDigit(line.charAt(0)) == false))
			{
				continue;
			}
			st = new StringTokenizer(line);
			int startFrame = Integer.parseInt(st.nextToken());
			int numFrames = Integer.parseInt(st.nextToken());
			int loopFrames = Integer.parseInt(st.nextToken());
			int fps = Integer.parseInt(st.nextToken());
			st.nextToken();
			String animationName = st.nextToken();

			current = new Animation();
			current.name = animationName;
			current.start = startFrame;
			// The end frame is inclusive: start 30 with 10 frames gives end 39.
			current.end = startFrame + (numFrames-1);
			current.speed = fps;
			runningAnimation[runningCount++] = current;

			// BOTH is tested first; a line matching no keyword still takes an array slot but is
			// added to neither model.
			if(line.indexOf("BOTH") >= 0)
			{
				torso.addAnimation(current);
				legs.addAnimation(current);
			}
			else if(line.indexOf("TORSO") >= 0)
			{
				torso.addAnimation(current);
			}
			else if(line.indexOf("LEGS") >= 0)
			{
				//Legs frames are shifted by the distance between LEGS_WALKCR and TORSO_GESTURE
				if(anim_offset == 0)
				{
					// The offset is computed at the first LEGS line and reused for later ones;
					// e.g. TORSO_GESTURE at 90 and LEGS_WALKCR at 153 give 63, moving a legs
					// animation from 153–160 to 90–97.
					anim_offset = (int)runningAnimation[Md3Animation.LEGS_WALKCR.ordinal()].start -
						(int)runningAnimation[Md3Animation.TORSO_GESTURE.ordinal()].start;
				}
				current.start -= anim_offset;
				current.end -= anim_offset;
				legs.addAnimation(current);
			}

			//Loop
			if(loopFrames == 0)
			{
				// Zero looping frames sets loop to the end frame, a count of at least the full
				// length loops from the start, and otherwise the loop covers the last frames; e.g.
				// start 10, 8 frames, 3 looping gives end 17 and loop 15.
				current.loop = current.end;
			}
			else if(loopFrames >= numFrames)
			{
				current.loop = current.start;
			}
			else
			{
				current.loop = current.end - loopFrames + 1;
			}

			// loopDuration is 0 only when the loop point equals the end frame, as with zero
			// looping frames or a one-frame animation.
			if(current.loop == current.end)
			{
				current.loopDuration = 0;
			}
			else
			{
				current.loopDuration = 1;
			}
		}
	}
	/**
	 * Reads "mesh,path" lines and gives the named mesh a diffuse material from the path. A mesh
	 * matches when its name equals the text before the comma, or does so once every occurrence of
	 * replaceMeshName is removed; only the first match is textured.
	 */
	public final void loadSkins(Model model, String skinFile, String replaceMeshName) throws IOException
	{
		Stream stream = new Stream(skinFile);
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(stream.open()));
			settings.fireStreamAccess_(stream);

			String line;
			while((line = in.readLine()) != null)
			{
				line = line.trim();
				int index = line.indexOf(",");
				// Lines without a comma, or starting with one, are skipped.
				if(index > 0)
				{
					String meshName = line.substring(0, index).trim();
					for(Mesh mesh : model.meshes)
					{
						if(mesh.name.equals(meshName) ||
								mesh.name.replace(replaceMeshName, "").equals(meshName))
						{
							try
							{
								// The texture name is whatever follows the later of the last slash
								// and the comma; e.g. "body,skins/red/body.tga" and
								// "body,body.tga" both give "body.tga".
								line = line.substring(Math.max(line.lastIndexOf("/"), index) + 1).trim();
							}
							catch(IndexOutOfBoundsException ignore)
							{
							}
							applyTexture(model, mesh, line);
							break;
						}
					}
				}
			}
		}
		finally
		{
			stream.close();
		}
	}
	/**
	 * Applies one texture per non-empty line to meshes in list order: the first such line goes to
	 * mesh 0, the next to mesh 1, and so on.
	 */
	public final void loadSkinFile(Model model, String path) throws IOException
	{
		Stream stream = new Stream(path);
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(stream.open()));
			settings.fireStreamAccess_(stream);

			int index = 0;
			String line;
			while((line = in.readLine()) != null)
			{
				line = line.trim();
				if(line.length() > 0)
				{
					Mesh mesh = model.meshes.get(index++);
					applyTexture(model, mesh, line);
				}
			}
		}
		catch(Throwable t)
		{
			// Any failure, including more lines than meshes, closes the stream and returns
			// normally; textures already applied stay.
			stream.close();
			return;
		}
		stream.close();
	}

	/**
	 * Reading triangles
	 * @param in Input stream
	 * @param triangleCount Number of triangles
	 * @return Triangle indices as row
	 * @throws IOException When IO error occurred
	 */
	private static final int[] readTriangles(ByteInputStream in, int triangleCount) throws IOException
	{
		int []triangles = new int[triangleCount*3];
		int index = 0;
		for(int i=0; i<triangleCount; i++)
		{
			int a = in.readInt();
			int b = in.readInt();
			int c = in.readInt();

			//Reverse the winding order
			triangles[index++] = a;
			// Storing a, c, b swaps the last two indices, so file triangle 0,1,2 becomes 0,2,1,
			// flipping its facing.
			triangles[index++] = c;
			triangles[index++] = b;
		}
		return triangles;
	}
	/**
	 * Read vertices
	 * @param in Input stream
	 * @param vertexCount Number of vertices
	 * @return Vertex array
	 * @throws IOException When IO error occurred
	 */
	private static final Vec3Array readVertices(ByteInputStream in, int vertexCount) throws IOException
	{
		Vec3Array vertices = new Vec3Array(vertexCount);
		Vec3 vec = new Vec3();
		for(int q=0; q<vertexCount; q++)
		{
			vec.set(in.readShort(), in.readShort(), in.readShort());
			// Positions are stored as shorts in units of 1/64; e.g. a stored 128 becomes 2.0.
			vec.divide(64.0f);
			vertices.set(q, vec);

			// Two more bytes close each vertex record and are skipped.
			in.readByte();
			in.readByte();
		}
		return vertices;
	}
	/**
	 * Read texture coodinates
	 * @param in Input stream
	 * @param vertexCount Number of vertices
	 * @return Texture coodinates
	 * @throws IOException When IO error occurred
	 */
	private static final Vec2Array readTexCoords(ByteInputStream in, int vertexCount) throws IOException
	{
		Vec2 vec = new Vec2();
		Vec2Array uvs = new Vec2Array(vertexCount);
		for(int i=0; i<vertexCount; i++)
		{
			// V is flipped, so a stored 0.25 becomes 0.75.
			vec.set(in.readFloat(), 1.0f-in.readFloat());
			uvs.set(i, vec);
		}
		return uvs;
	}

	/**
	 * Builds one mesh per surface. Frame 0 creates the indexed geometry with its material and,
	 * when animating several frames, wraps each geometry's vertices in a morph whose frame 0 is
	 * the original data; later frames run the same GeometryIndexed on a scratch mesh and add the
	 * results as morph frames at matching geometry indices.
	 */
	private void buildSurface(Model model, Md3FileHeader header, Md3SurfaceHeader surface)
	{
	    boolean animated;
		animated = settings.animated;
	    
		LightingMode lightingMode = settings.lighting;
		// Default lighting resolves to SmoothAngle when a positive smoothing angle is set,
		// otherwise to PerVertex.
		if(lightingMode == LightingMode.Default)
		{
			if(settings.lightingSmoothAngle > 0.0f)
			{
				lightingMode = LightingMode.SmoothAngle;
			}
			else
			{
				lightingMode = LightingMode.PerVertex;
			}
		}

		Mesh mesh;
    	mesh = new Mesh();
    	mesh.name = surface.name;
		model.meshes.add(mesh);

		int frameCount = 1;
		// Without animation, or with one frame, only frame 0 is built and no morph data is made.
		if(animated && (header.frameCount > 1))
		{
			frameCount = header.frameCount;
		}
		GeometryIndexed tmp = null;
		for(int i=0; i<frameCount; i++)
		{
			VertexData vertices = new VertexData();
			vertices.positions = surface.frameVertices[i];

			if(i > 0)//morphing
			{
				Mesh tmpMesh = new Mesh();
				// tmp keeps the faces set at frame 0, so the scratch mesh gets geometries in the
				// same order as the real mesh and index j pairs them.
				tmp.fillGeometry(tmpMesh, vertices, false);
				for(int j=0; j<mesh.geometries.size(); j++)
				{
					vertices = mesh.geometries.get(j).getVertices();
					VertexData vertices2 = tmpMesh.geometries.get(j).getVertices();
					// Texture coordinates do not change per frame, so each morph frame shares
					// frame 0's.
					vertices2.texCoords = vertices.texCoords;
					vertices.morph.addFrame(i, vertices2);
				}
			}
			else
			{
		  		int materialID = -1;
			    // Only the first shader name is used, and only if it contains a slash; otherwise
			    // materialID stays -1.
			    if(surface.shaderNames.length > 0)
			    {
			    	String texName = surface.shaderNames[0];
			    	if(texName.contains("/"))
			    	{
				    	Map map = new daldador.model.material.Map();
				    	map.texture = settings.createTexture(model.assets, texName);
				    	map.type = Map.MapType.Diffuse;
				    	Material material = new Material();
				    	material.name = ModelReaderSettings.materialName(texName, true, true);
				    	material.maps.put(map);
			    		// indexOf looks for an equal material already in the model; if none, the
			    		// new one is appended and its index is the old list size.
			    		materialID = model.materials.indexOf(material);
			    		if(materialID < 0)
			    		{
				    		materialID = model.materials.size();
				    		model.materials.add(material);
			    		}
			    	}
		    	}

		  		vertices.texCoords = surface.surfaceTexCoords;

				tmp = new GeometryIndexed(lightingMode, true);
				// One index array serves for both positions and texture coordinates, since
				// coordinates were read one per vertex.
				tmp.setFaces(surface.triangleIndices, surface.triangleIndices, null, null, true, materialID);
				tmp.fillGeometry(mesh, vertices, false);

		    	if(animated && frameCount > 1)
    			{
		    		VertexData uvs = null;
		    		for(int k=0; k<mesh.geometries.size(); k++)
	    	    	{
	    	    		GeometryData geometryData = mesh.geometries.get(k);
	    	    		uvs = geometryData.getVertices();
	    	    		VertexData newUVVertices = new VertexData();
	    	    		newUVVertices.texCoords = uvs.texCoords;
	    	    		newUVVertices.morph = new MorphData();
	    	    		newUVVertices.morph.addFrame(0.0f, uvs);
	    	    		// The geometry is replaced by one whose vertices hold only the texture
	    	    		// coordinates plus a morph with the original data at frame 0; frames above
	    	    		// 0 later add to this same morph.
	    	    		geometryData = geometryData.withVertices(newUVVertices);
	    	    		mesh.geometries.set(k, geometryData);
	    	    	}
    			}
			}
		}
	}
	/**
	 * Finds the named tag among frame 0's tags, attaches the child, and copies tag k's transform
	 * from each frame into the child's keyframes. The parent must already be in the map with at
	 * least one frame; with animation off only frame 0 is copied, and an unknown tag name changes
	 * nothing.
	 */
	public final void attachTag(Model parent, Model child, String tagName, HashMap<Model, Md3Tag[][]> mapModelTagTransformation)
	{
		Md3Tag tagsTransformations[][] = mapModelTagTransformation.get(parent);
		for(int k=0; k<tagsTransformations[0].length; k++)
		{
			Md3Tag md3Tag = tagsTransformations[0][k];
			if(md3Tag.name.equals(tagName))
			{
				parent.addChild(child);

				int maxFrames = 1;
				if(settings.animated)
				{
					maxFrames = tagsTransformations.length;
				}
				// Keyframes already on the child are kept and only receive the inserted tag
				// frames.
				if(child.getTransforms() == null)
				{
					child.setTransforms(new KeyFrame<>(maxFrames));
				}
				for(int i=0; i<maxFrames; i++)
				{
					Transform transform = new Transform();
					transform.set(tagsTransformations[i][k].transform);
					child.getTransforms().insert(i, transform);
				}
				child.onAnimationChanged();
				break;
			}
		}
	}
	/**
	 * Gives every geometry of the mesh a diffuse material built from the shader name, reusing an
	 * equal material when indexOf finds one.
	 */
	private void applyTexture(Model model, Mesh mesh, String shaderName)
	{
		Map map = new daldador.model.material.Map();
		map.texture = settings.createTexture(model.assets, shaderName);
		map.type = Map.MapType.Diffuse;
		Material material = new Material();
		material.name = ModelReaderSettings.materialName(shaderName, true, true);
		material.maps.put(map);

		int materialID = model.materials.indexOf(material);
		if(materialID < 0)
		{
			materialID = model.materials.size();
			model.materials.add(material);
		}
		for(GeometryData geometryData : mesh.geometries)
		{
			geometryData.setMaterialID(materialID);
		}
	}
	
	

	/**
	 * Only the identifier, version and three counts are kept; the other fields are read just to
	 * step past them, leaving the stream at the first frame record.
	 */
	final static class Md3FileHeader
	{
		final String id;
		final int version;
		final int frameCount;
		final int tagCount;
		final int surfaceCount;
		
		Md3FileHeader(ByteInputStream in) throws IOException
		{
			id = in.readNullTerminalString(4);
			version = in.readInt();
			in.readNullTerminalString(64);

			in.readInt();

			frameCount = in.readInt();
			tagCount = in.readInt();
			surfaceCount = in.readInt();

			in.readInt();

			in.readInt();
			in.readInt();
			in.readInt();
			in.readInt();
		}
	}
	
	/**
	 * The four offsets are relative to the surface's start; the data fields below are filled by
	 * readMd3 after seeking to them.
	 */
	final static class Md3SurfaceHeader
	{
		final String name;
		final int surfaceSize;
		final int shaderCount;
		final int vertexCount;
		final int triangleCount;
		final int numFrames;
	    final int triangleOffset;
	    final int shaderOffset;
	    final int texCoordOffset;
	    final int vertexOffset;
	    
	    //Data
		String []shaderNames;// The name of the texture
		daldador.math.Vec3Array[] frameVertices; // The vertex positions of each frame
		int[] triangleIndices;// The triangle indices
		daldador.math.Vec2Array surfaceTexCoords;// The texture coordinates
		
		Md3SurfaceHeader(ByteInputStream in) throws IOException
		{
			//Skip ident
			in.readNullTerminalString(4);

			name = in.readNullTerminalString(64);

			in.readInt();

			numFrames = in.readInt();
			shaderCount = in.readInt();
			vertexCount = in.readInt();
			triangleCount = in.readInt();

			triangleOffset = in.readInt();
			shaderOffset = in.readInt();
			texCoordOffset = in.readInt();
			vertexOffset = in.readInt();
			
			surfaceSize = in.readInt();
		}
	}
	
	/**
	 * Reads a 64-character name, a translation into matrix elements 12 to 14, then three rows of
	 * three floats, row i into elements 4i to 4i+2, over an identity matrix so the remaining
	 * elements keep identity values.
	 */
	final static class Md3Tag
	{
		//Data
        final String name;
        final Transform transform = new Transform();// placement of the tag
        
        /**
         * Constructor
         */
        public Md3Tag(ByteInputStream in) throws IOException
        {
        	name = in.readNullTerminalString(64);
        	
        	Mat4x4 mat = Mat4x4.identity();
        	mat.m[12] = in.readFloat();
        	mat.m[13] = in.readFloat();
        	mat.m[14] = in.readFloat();
        	for(int i=0 ; i<3 ; i++)
        	{
        		mat.m[4*i] = in.readFloat();
        		mat.m[4*i+1] = in.readFloat();
        		mat.m[4*i+2] = in.readFloat();
        	}
        	transform.setMatrix(mat);
        }
	}
}

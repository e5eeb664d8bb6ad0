/*
 * Turns parsed model pieces (a header, per-frame packed vertex positions, triangle index lists and
 * texture coordinates) into one mesh named "morph" inside a Model. The nested types each read
 * their part from a ByteInputStream, and TexCoords needs the Header first because it sizes and
 * scales from it. build reads the public fields, so header, shaderNames, texCoords, triangles and
 * frames must be set before it runs. It builds geometry from frame 0 and, when animated, adds each
 * later frame as a morph target and groups frames into named animations.
 */
package app.render;

import java.io.IOException;

import daldador.animation.Animation;
import daldador.io.ByteInputStream;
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

/**
 * Builds a morph mesh from parsed frames, triangles and texture coordinates
 */
public final class Md2Builder
{
	/**
	 * One keyframe: a name and vertex positions decoded from packed bytes using this frame's
	 * per-axis scale and offset.
	 */
	public static final class MeshFrame
	{
		String name;		// The name of the frame
		Vec3Array positions;// The vertices for this frame

		/**
		 * Constructor
		 *
		 * @param in
		 *            Input stream
		 * @param vertexCount
		 *            Number of vertices
		 * @throws IOException
		 *             When IO error occurred
		 */
		public MeshFrame(ByteInputStream in, int vertexCount) throws IOException
		{
			//Read header
			float []min = new float[3];
			// The stream holds scale before min, so the read order here matters.
			float []scale = new float[3];
			scale[0] = in.readFloat();
			scale[1] = in.readFloat();
			scale[2] = in.readFloat();
			min[0] = in.readFloat();
			min[1] = in.readFloat();
			min[2] = in.readFloat();

			name = in.readNullTerminalString(16); // The name of the frame

			//Read positions
			Vec3 vector = new Vec3();
			positions = new Vec3Array(vertexCount);
			for(int i=0; i<vertexCount; i++)
			{
				// Each vertex takes four bytes: three packed coordinates and a fourth byte that is
				// read only to keep the stream aligned.
				int x = in.readByte();
				int y = in.readByte();
				int z = in.readByte();
				in.readByte(); // Skipped

				// Each coordinate is byte * scale + min, and y and z are swapped with the stored y
				// negated, so the stored z becomes up; e.g. x=10, scale 0.5, min -2 gives 3.
				vector.set(x*scale[0]+min[0], z*scale[2]+min[2], -(y*scale[1]+min[1]));
				positions.set(i, vector);
			}
		}
	}
	/**
	 * Each triangle is six shorts: three vertex indices, then three texture-coordinate indices.
	 */
	public static final class Triangles
	{
		final int []vertexIndices;
		final int []texIndices;

		public Triangles(ByteInputStream in, int triangleCount) throws IOException
		{
			vertexIndices = new int[triangleCount*3];
			texIndices = new int[triangleCount*3];
			int index = 0;
			for(int i=0; i<triangleCount; i++)
			{
				short a = in.readShort();
				short b = in.readShort();
				short c = in.readShort();

				short ta = in.readShort();
				short tb = in.readShort();
				short tc = in.readShort();

				// Corners are stored as a, c, b to reverse the winding order; the texture indices
				// are swapped the same way so each corner keeps its UV.
				vertexIndices[index] = a;
				vertexIndices[index+1] = c;
				vertexIndices[index+2] = b;

				texIndices[index] = ta;
				texIndices[index+1] = tc;
				texIndices[index+2] = tb;

				index += 3;
			}
		}
	}
	/**
	 * Reads header.vertexCount pairs of shorts; e.g. u=128 with texWidth 256 gives 0.5, and v=64
	 * with texHeight 256 gives 1-0.25=0.75, because v is flipped.
	 */
	public static final class TexCoords
	{
		final Vec2Array uvs;

		public TexCoords(ByteInputStream in, Header header) throws IOException
		{
			int vertexCount = header.vertexCount;
			Vec2 outTextureCoord = new Vec2();
			uvs = new Vec2Array(vertexCount);
			for(int i=0; i<vertexCount; i++)
			{
				float u = (float) in.readShort() / (float) header.texWidth;
				float v = 1.0f-((float) in.readShort()/ (float) header.texHeight);
				outTextureCoord.set(u, v);
				uvs.set(i, outTextureCoord);
			}
		}
	}
	public static final class Header
	{
		public int version;
		int vertexCount; // The number of vertices
		public int triangleOffset;
		public int shaderCount; // The number of shaders
		public int frameCount; // The number of frames
		public int texCoordOffset;
		public int frameSize;
		public int shaderOffset;
		public int vertexOffset;
		int texWidth; // The texture width (used for texture coordinates)
		int texHeight; // The texture height (used for texture coordinates)
		public int surfaceEnd;

		public Header(ByteInputStream in) throws IOException
		{
			// The first int is read and neither checked nor stored; other unnamed ints below are
			// likewise skipped to keep the field order.
			in.readInt();
			version = in.readInt();

			texWidth = in.readInt();
			texHeight = in.readInt();

			in.readInt();

			shaderCount = in.readInt();
			triangleOffset = in.readInt();
			vertexCount = in.readInt();
			vertexOffset = in.readInt();

			in.readInt();

			frameCount = in.readInt();
			frameSize = in.readInt();
			shaderOffset = in.readInt();
			texCoordOffset = in.readInt();
			surfaceEnd = in.readInt();

			in.readInt();
			in.readInt();
		}
	}
	
	public Header header;
	public String []shaderNames;
	public TexCoords texCoords;
	public Triangles triangles;
	public MeshFrame frames[];

	public final void build(Model model, ModelReaderSettings settings)
	{
	    model.setCullBackFace(true);

	    boolean animated;
	    // Frames play at 5 per second, so frame i sits at i/5 seconds; frame 3 is at 0.6 s.
	    final int fps = 5;

	    // Try to smart guess the animations
		animated = settings.animated;
		if(animated)
		{
			Animation current = null;
    		String currentName;
    		String name;
    		String previousName = null;
    		float time;//time is in seconds
    		for(int i=0; i<header.frameCount; i++)
    		{
    			time = i/(float)fps;
    			currentName = frames[i].name;
    			// Strip the trailing frame number to get the animation name
    			name = currentName;
    			// Only the last two characters are checked, and the name is cut at the first digit
    			// among them: "pain101" gives "pain1", "stand9" gives "stand", and "run" stays
    			// "run".
    			for(int k=currentName.length()-2; k<currentName.length(); k++)
    			{
    				if(Character.isDigit(currentName.charAt(k)))
    				{
    					name = currentName.substring(0, k);
    					break;
    				}
    			}

    			// Consecutive frames with the same stripped name extend the current animation; a
    			// name that returns after another one starts a new animation.
    			if(previousName != null && name.equals(previousName))
    			{
    				current.end = time;
    			}
    			else
    			{
    				current = new Animation();
    				current.name = name;
	    			current.start = time;
	    			current.end = time;
	    			current.loop = time;
	    			// 0.2 s is one frame interval at 5 fps.
	    			current.loopDuration = 0.2f;
	    			model.addAnimation(current);
    			}
    			previousName = name;
    		}

    		//Set first animation by default
    		if(model.getNumAnimations() > 0)
    		{
    			Animation animation = model.getAnimation(0);
		    	model.getAnimationContext().setAnimation(animation);
	    	}
		}

		LightingMode lightingMode = settings.lighting;
		// Default becomes SmoothAngle when a positive smoothing angle is set, otherwise PerVertex.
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
    	mesh.name = "morph";
		model.meshes.add(mesh);
		// Unless animated with several frames, only frame 0 is built.
		int frameCount = 1;
		if(animated && (header.frameCount > 1))
		{
			frameCount = header.frameCount;
		}
		// Created while handling frame 0 and reused for every later frame, so later frames get
		// geometries in the same order and index j matches between mesh and tmpMesh.
		GeometryIndexed tmp = null;
		for(int i=0; i<frameCount; i++)
		{
			VertexData vertices = new VertexData();
			vertices.positions = frames[i].positions;

			// Later frames are filled into a throwaway mesh, borrow the base texture coordinates
			// and are added as morph frames at i/fps to the MorphData set up for frame 0.
			if(i > 0)//morphing
			{
				Mesh tmpMesh = new Mesh();
				tmp.fillGeometry(tmpMesh, vertices, false);
				for(int j=0; j<mesh.geometries.size(); j++)
				{
					vertices = mesh.geometries.get(j).getVertices();
					VertexData vertices2 = tmpMesh.geometries.get(j).getVertices();
					vertices2.texCoords = vertices.texCoords;
					vertices.morph.addFrame(i/(float)fps, vertices2);
				}
			}
			else
			{
		  		int materialID = -1;
		  		// Only the first shader name becomes a diffuse texture; with no shaders,
		  		// materialID stays -1.
		  		if(header.shaderCount > 0)
		    	{//This is not really a shader, just a texture
			    	Map map = new daldador.model.material.Map();
			    	map.texture = settings.createTexture(model.assets, shaderNames[0]);
			    	map.type = Map.MapType.Diffuse;
			    	Material material = new Material();
			    	material.name = ModelReaderSettings.materialName(shaderNames[0], true, true);
			    	// The text after the last dot is dropped, e.g. "skin.pcx" becomes "skin".
			    	if(material.name.contains("."))
			    	{
			    		material.name = material.name.substring(0, material.name.lastIndexOf("."));
			    	}
			    	material.maps.put(map);
			    	{
			    		materialID = model.materials.size();
			    		model.materials.add(material);
			    	}
		    	}

		  		vertices.texCoords = texCoords.uvs;

		  		tmp = new GeometryIndexed(lightingMode, !animated);
		  		tmp.setFaces(triangles.vertexIndices, triangles.texIndices, null, null, true, materialID);
	    		tmp.fillGeometry(mesh, vertices, false);

		    	if(animated)
    			{
	    			// Each geometry's vertex data is replaced by one holding only the texture
	    			// coordinates plus a MorphData whose frame at time 0 is the original vertices;
	    			// the later-frame loop relies on this morph being present.
	    			if(frameCount > 1)
	    			{
	    				final int firstFrame = 0;
			    		VertexData uvs = null;
	    				for(int k=0; k<mesh.geometries.size(); k++)
		    	    	{
		    	    		GeometryData geometryData = mesh.geometries.get(k);
		    	    		uvs = geometryData.getVertices();
		    	    		VertexData newUVVertices = new VertexData();
		    	    		newUVVertices.texCoords = uvs.texCoords;
		    	    		newUVVertices.morph = new MorphData();
		    	    		newUVVertices.morph.addFrame(firstFrame, uvs);
		    	    		geometryData = geometryData.withVertices(newUVVertices);
		    	    		mesh.geometries.set(k, geometryData);
		    	    	}
	    			}
    			}
			}
		}
	}
}

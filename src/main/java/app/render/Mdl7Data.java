package app.render;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import daldador.io.ByteInputStream;
import daldador.io.Stream;
import daldador.math.Color3;
import daldador.math.Color4;
import daldador.math.Mat4x4;
import daldador.model.reader.GeometryIndexed;
import daldador.texture.Dds;
import daldador.texture.ITexture;
import daldador.texture.format.TextureByte;

/**
 * A whole MDL7 file, little-endian, parsed in the constructor: the header, the bones, then each
 * group with its skins, texture coordinates, triangles, vertices and frames. Record sizes are
 * taken from the header, so bytes past the fields read here are skipped.
 */
public final class Mdl7Data
{
	public static final class Mdl7Joint
	{
		public String name;
		/** -1 for a root */
		public int parentIndex;
		/** Bind translation */
		public float x, y, z;
	}

	public static final class Mdl7Vertices
	{
		/** x, y, z per vertex */
		public float[] positions;
		/** One bone id per vertex, or none when the file has no bones */
		public int[] boneIds;
	}

	public static final class Mdl7TexCoords
	{
		/** u, v per texture coordinate */
		public float[] values;
	}

	public static final class Mdl7Faces
	{
		public GeometryIndexed.FaceDescription faceSet;
	}

	public static final class Mdl7Colors
	{
		public Color4 diffuse;
		public Color3 ambient, specular, emission;
		public float shininess;
	}

	public static final class Mdl7Material
	{
		public String name;
		/** An external texture file */
		public String texturePath;
		/** An embedded texture */
		public ITexture textureData;
		/** null when the skin has no material block */
		public Mdl7Colors colors;
	}

	public static final class Mdl7Skin
	{
		public int[] jointIndices;
		/** One matrix per listed joint */
		public Mat4x4[] matrices;
	}

	public static final class Mdl7Keyframe
	{
		/** Position of the frame in its group */
		public int index;
		/** 0 for a frame of bone matrices, 1 for a frame of vertices only */
		public int kind;
		public String name;
		public Mdl7Skin skin;
	}

	public static final class Mdl7Mesh
	{
		public String name;
		public Mdl7Vertices vertices = new Mdl7Vertices();
		public Mdl7TexCoords texCoords = new Mdl7TexCoords();
		public Mdl7Material[] materials;
		public Mdl7Faces faces = new Mdl7Faces();
		public Mdl7Keyframe[] keyframes;
	}

	public Mdl7Joint[] joints;
	public Mdl7Mesh[] meshes;
	/** Used by the reader to name unnamed meshes */
	public int meshCounter;

	private final ByteBuffer data;

	public Mdl7Data(ByteInputStream in) throws IOException
	{
		data = ByteBuffer.wrap(in.readFully()).order(ByteOrder.LITTLE_ENDIAN);
		if(!"MDL7".equals(readName(4))) throw new IOException("MDL7 header not found.");
		data.getInt(); // version
		int numBones = data.getInt();
		int numGroups = data.getInt();
		data.position(data.position() + 12); // data, entity lump and MED lump sizes
		int boneSize = data.getShort(), skinSize = data.getShort();
		data.getShort(); // color value size
		int materialSize = data.getShort(), uvSize = data.getShort(), triangleSize = data.getShort();
		int vertexSize = data.getShort(), frameVertexSize = data.getShort(), boneMatrixSize = data.getShort();
		int frameSize = data.getShort();

		joints = new Mdl7Joint[numBones];
		for(int i=0; i<numBones; i++)
		{
			int start = data.position();
			Mdl7Joint joint = joints[i] = new Mdl7Joint();
			joint.parentIndex = data.getShort(); // 0xffff is read as -1
			data.getShort();
			joint.x = data.getFloat();
			joint.y = data.getFloat();
			joint.z = data.getFloat();
			joint.name = readName(boneSize - 16);
			data.position(start + boneSize);
		}

		meshes = new Mdl7Mesh[numGroups];
		for(int g=0; g<numGroups; g++)
		{
			Mdl7Mesh mesh = meshes[g] = new Mdl7Mesh();
			data.getInt(); // type, deformers, max weights
			data.getInt(); // group data size
			mesh.name = readName(16);
			int numSkins = data.getInt(), numUvs = data.getInt(), numTriangles = data.getInt();
			int numVertices = data.getInt(), numFrames = data.getInt();

			mesh.materials = new Mdl7Material[numSkins];
			for(int i=0; i<numSkins; i++)
			{
				mesh.materials[i] = readSkin(skinSize, materialSize);
			}

			mesh.texCoords.values = new float[numUvs * 2];
			for(int i=0; i<numUvs; i++)
			{
				int start = data.position();
				mesh.texCoords.values[i * 2] = data.getFloat();
				mesh.texCoords.values[i * 2 + 1] = 1.0f - data.getFloat();
				data.position(start + uvSize);
			}

			// Corners 1 and 2 are swapped, as for the other formats of this family
			GeometryIndexed.FaceDescription faces = new GeometryIndexed.FaceDescription(numTriangles);
			long smoothGroup = faces.addSmoothGroup(1);
			for(int i=0; i<numTriangles; i++)
			{
				int start = data.position();
				int a = data.getShort() & 0xFFFF, b = data.getShort() & 0xFFFF, c = data.getShort() & 0xFFFF;
				int ta = data.getShort() & 0xFFFF, tb = data.getShort() & 0xFFFF, tc = data.getShort() & 0xFFFF;
				int material = triangleSize >= 16 ? data.getInt() : 0;
				faces.setFace(i, a, c, b, smoothGroup, material);
				faces.setFaceTexCoords(i, ta, tc, tb);
				data.position(start + triangleSize);
			}
			mesh.faces.faceSet = faces;

			mesh.vertices.positions = new float[numVertices * 3];
			mesh.vertices.boneIds = new int[numBones > 0 ? numVertices : 0];
			for(int i=0; i<numVertices; i++)
			{
				int start = data.position();
				mesh.vertices.positions[i * 3] = data.getFloat();
				mesh.vertices.positions[i * 3 + 1] = data.getFloat();
				mesh.vertices.positions[i * 3 + 2] = data.getFloat();
				int boneId = data.getShort();
				if(numBones > 0) mesh.vertices.boneIds[i] = boneId;
				data.position(start + vertexSize);
			}

			mesh.keyframes = new Mdl7Keyframe[numFrames];
			for(int i=0; i<numFrames; i++)
			{
				int start = data.position();
				Mdl7Keyframe frame = mesh.keyframes[i] = new Mdl7Keyframe();
				frame.index = i;
				frame.name = readName(16);
				int numFrameVertices = data.getInt(), numMatrices = data.getInt();
				frame.kind = numMatrices > 0 ? 0 : 1;
				data.position(start + frameSize + numFrameVertices * frameVertexSize);
				frame.skin = new Mdl7Skin();
				frame.skin.jointIndices = new int[numMatrices];
				frame.skin.matrices = new Mat4x4[numMatrices];
				for(int k=0; k<numMatrices; k++)
				{
					int matrixStart = data.position();
					float[] m = new float[16];
					data.asFloatBuffer().get(m);
					frame.skin.matrices[k] = new Mat4x4(m);
					data.position(matrixStart + 64);
					frame.skin.jointIndices[k] = data.getShort() & 0xFFFF;
					data.position(matrixStart + boneMatrixSize);
				}
			}
		}
	}

	/**
	 * A skin header, then its image by type (low three bits): 7 an external file name, 6 an
	 * embedded DDS file of width bytes, 1 a reference to another skin (no data), 2 to 5 raw 565,
	 * 4444, 888 or 8888 pixels, 0 palette indices (skipped); bit 8 adds mip levels (skipped), bit
	 * 0x10 a material block, bit 0x20 a text block (skipped).
	 */
	private Mdl7Material readSkin(int skinSize, int materialSize) throws IOException
	{
		Mdl7Material material = new Mdl7Material();
		int start = data.position();
		int type = data.get() & 0xFF;
		data.position(start + 4);
		int width = data.getInt(), height = data.getInt();
		material.name = readName(16);
		data.position(start + skinSize);

		int image = type & 7;
		if(image == 7)
		{
			material.texturePath = readName(-1);
		}
		else if(image == 6)
		{
			byte[] dds = new byte[width];
			data.get(dds);
			material.textureData = new Dds().readTexture(new Stream(new ByteArrayInputStream(dds), material.name + ".dds"));
		}
		else if(image != 1)
		{
			int pixels = width * height;
			int bytesPerPixel = image == 0 ? 1 : image <= 3 ? 2 : image - 1;
			int levels = (type & 8) != 0 ? pixels + (pixels >> 2) + (pixels >> 4) + (pixels >> 6) : pixels;
			int end = data.position() + levels * bytesPerPixel;
			if(image >= 2 && pixels > 0) material.textureData = readPixels(image, width, height);
			data.position(end);
		}

		if((type & 0x10) != 0)
		{
			int materialStart = data.position();
			Mdl7Colors colors = material.colors = new Mdl7Colors();
			colors.diffuse = new Color4(data.getFloat(), data.getFloat(), data.getFloat(), data.getFloat());
			colors.ambient = readColor();
			colors.specular = readColor();
			colors.emission = readColor();
			colors.shininess = data.getFloat();
			data.position(materialStart + materialSize);
		}
		if((type & 0x20) != 0)
		{
			int length = data.getInt();
			data.position(data.position() + length);
		}
		return material;
	}

	/** Decodes 565, 4444 (alpha in the high bits), BGR or BGRA pixels into RGB or RGBA bytes. */
	private ITexture readPixels(int image, int width, int height)
	{
		int channels = image == 3 || image == 5 ? 4 : 3;
		byte[] texels = new byte[width * height * channels];
		for(int i=0, o=0; i<width * height; i++, o+=channels)
		{
			int r, g, b, a = 255;
			if(image <= 3)
			{
				int c = data.getShort() & 0xFFFF;
				if(image == 2)
				{
					r = (c >> 11) << 3;
					g = ((c >> 5) & 63) << 2;
					b = (c & 31) << 3;
				}
				else
				{
					a = (c >> 12) * 17;
					r = ((c >> 8) & 15) * 17;
					g = ((c >> 4) & 15) * 17;
					b = (c & 15) * 17;
				}
			}
			else
			{
				b = data.get();
				g = data.get();
				r = data.get();
				if(image == 5) a = data.get();
			}
			texels[o] = (byte) r;
			texels[o + 1] = (byte) g;
			texels[o + 2] = (byte) b;
			if(channels == 4) texels[o + 3] = (byte) a;
		}
		return new TextureByte(channels, width, height, texels);
	}

	/** Reads r, g, b and skips the alpha of a color value */
	private Color3 readColor()
	{
		Color3 color = new Color3(data.getFloat(), data.getFloat(), data.getFloat());
		data.getFloat();
		return color;
	}

	/**
	 * Text up to the first zero byte within length bytes, all of which are consumed. A negative
	 * length reads up to and past the next zero byte.
	 */
	private String readName(int length)
	{
		int start = data.position();
		int end = start;
		while(end < data.limit() && (length < 0 || end < start + length) && data.get(end) != 0) end++;
		String text = new String(data.array(), start, end - start);
		data.position(length < 0 ? end + 1 : start + length);
		return text;
	}
}

/*
 * Builds a terrain model from a grayscale image: each pixel becomes a vertex whose height comes
 * from the pixel's first channel, and each cell between four neighbouring pixels becomes two
 * triangles. read decodes the image, picks a chunk size from the settings and calls createChunk
 * for every chunk. It sets the chunk size and count fields first, so that the seam helpers and
 * chunkVertexCountX/Z can rebuild each chunk's layout. When lighting is on, per-vertex normals are
 * summed from face normals inside each chunk, added across chunk seams by smoothSeamX and
 * smoothSeamZ, then normalized. A diffuse material is added only when a texture stream is given.
 */
package daldador.model.reader.heightmap;

import java.io.IOException;

import daldador.engine.BonzaiEngine;
import daldador.io.Stream;
import daldador.math.MathFunc;
import daldador.math.Vec2;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.Face;
import daldador.model.FaceData;
import daldador.model.Faces;
import daldador.model.GeometryData;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.VertexData;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.model.reader.IModelReader;
import daldador.model.reader.LightingMode;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.util.ModelUtil;
import daldador.texture.ITexture;

/**
 * A heightmap geometry reader.
 */
public final class HeightmapReader implements IModelReader
{
	/**
	 * Scratch vectors overwritten by computeFaceNormal on every call, so their contents only mean
	 * something inside that method.
	 */
	private final Vec3 vertex0 = new Vec3();
	private final Vec3 vertex1 = new Vec3();
	private final Vec3 vertex2 = new Vec3();

	private final Vec3 edge1 = new Vec3();
	private final Vec3 edge2 = new Vec3();

	/**
	 * Chunk layout set at the start of read; createChunk, the seam helpers and the vertex-count
	 * helpers all read these, so read must set them before any chunk is built.
	 */
	private int chunkWidth, chunkDepth, chunkCountX, chunkCountZ;

	private boolean hasTexCoords = false;
	private boolean hasNormals = false;

	/** Constructor. */
	public HeightmapReader() {}

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException
	{
		Stream stream = settings.stream;

		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		hasTexCoords = settings.textureStream != null;
		hasNormals = settings.lighting != LightingMode.None;

		HeightmapReader reader = this;

		ITexture image = BonzaiEngine.get().getTextureIO().readTexture(stream);
		if(image == null) throw new IOException("Not an image: " + stream.getPath());
		settings.fireStreamAccess_(stream);

		float gridWidth = settings.heightmapGridWidth;
		float gridDepth = settings.heightmapGridDepth;
		int maxChunkFaces = settings.heightmapOctreeMaxFaces;
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();

		// Subdivide the mesh into chunks.
		if(maxChunkFaces > 0)
		{
			float whRatio = gridWidth / gridDepth;
			// Picks a chunk of about maxChunkFaces triangles (two per cell) with the grid's aspect
			// ratio: for 2048 faces and a square grid, sqrt(2048 * 1 / 2) = 32 cells per side,
			// giving 2 * 32 * 32 = 2048 faces.
			reader.chunkWidth = (int) MathFunc.sqrt((float) maxChunkFaces * whRatio / 2f);
			reader.chunkDepth = (int) ((float) reader.chunkWidth / whRatio);
			// Counts are rounded over the image's cell count (pixels minus one), with at least one
			// chunk; a 257-pixel-wide image with 32-cell chunks gives 256 / 32 = 8 chunks, and the
			// last chunk absorbs any remainder.
			reader.chunkCountX = Math.max(1, Math
				.round((float) (imageWidth - 1) / (float) reader.chunkWidth));
			reader.chunkCountZ = Math.max(1, Math.round((float) (imageHeight - 1)
				/ (float) reader.chunkDepth));
		}
		else
		{
			// With no face limit the whole image is one chunk.
			reader.chunkWidth = imageWidth - 1;
			reader.chunkDepth = imageHeight - 1;
			reader.chunkCountX = 1;
			reader.chunkCountZ = 1;
		}

		// Chunks are stored row by row, Z outer and X inner, so chunk (x, z) sits at z *
		// chunkCountX + x, which the seam helpers rely on.
		GeometryData[] geoms = new GeometryData[reader.chunkCountX * reader.chunkCountZ];
		int i = 0;

		for(int chunkZ = 0; chunkZ < reader.chunkCountZ; chunkZ++)
			for(int chunkX = 0; chunkX < reader.chunkCountX; chunkX++)
				geoms[i++] = reader.createChunk(image, settings, chunkX, chunkZ);

		// Seams are combined before normalizing, so the still unnormalized sums of both sides are
		// added together.
		if(reader.hasNormals)
		{
			// Smooth the normals along the seams of the chunks.
			for(int chunkZ = 0; chunkZ < reader.chunkCountZ; chunkZ++)
				for(int chunkX = 0; chunkX < reader.chunkCountX - 1; chunkX++)
					reader.smoothSeamX(imageWidth, imageHeight, geoms, chunkX, chunkZ);

			for(int chunkZ = 0; chunkZ < reader.chunkCountZ - 1; chunkZ++)
				for(int chunkX = 0; chunkX < reader.chunkCountX; chunkX++)
					reader.smoothSeamZ(imageWidth, imageHeight, geoms, chunkX, chunkZ);

			// Normalize the vertex normals.
			for(GeometryData geom : geoms)
			{
				Vec3Array normals = geom.getVertices().normals;
				for(int vi = 0; vi < normals.length; vi++)
					normals.normalize(vi);
			}
		}

		Mesh mesh = new Mesh();
		mesh.name = "heightmap";

		for(GeometryData geom : geoms)
		{
			if(reader.hasNormals)
			{
				Vec3Array normals = geom.getVertices().normals;
				for(int vi = 0; vi < normals.length; vi++)
					normals.normalize(vi);
			}

			mesh.geometries.add(geom);
		}

		model.meshes.add(mesh);
		// Back faces are culled, so the triangle winding chosen in createChunk decides which side
		// of the terrain is drawn.
		model.setCullBackFace(true);

		if(reader.hasTexCoords)
		{
			Map diffuse = new Map();
			diffuse.type = Map.MapType.Diffuse;
			diffuse.texture = settings.createTexture(model.assets,
				settings.textureStream.getName());
			Material mat = new Material();
			mat.name = "terrain";
			mat.maps.put(diffuse);
			model.materials.add(mat);
			// Assigns material index 0, the terrain material just added, to the model.
			ModelUtil.setMaterialID(model, 0);

			if(settings.textureStream != null)
				model.assets.getTextureFinder().addFolder(
					settings.textureStream.getLocation());
		}

		settings.postProcess(model);
	}

	/**
	 * Builds one chunk's vertices, triangles and optional normals. Neighbouring chunks share their
	 * border column or row of pixels: with chunkWidth 32, chunk 0 covers x 0..32 and chunk 1
	 * starts at x 32, so each seam vertex exists in both chunks.
	 */
	private final GeometryData createChunk(ITexture image, ModelReaderSettings settings,
		int chunkX, int chunkZ)
	{
		Vec3 p = new Vec3();
		Vec2 t = new Vec2();
		Vec3 n = new Vec3();
		Face face = new Face();

		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();

		// Compute the dimensions of the chunk.
		float maxHeight = settings.heightmapHeight;
		float gridWidth = settings.heightmapGridWidth;
		float gridDepth = settings.heightmapGridDepth;
		int startX = chunkX * chunkWidth;
		int startZ = chunkZ * chunkDepth;
		int chunkVertexCountX = chunkWidth + 1;
		int chunkVertexCountZ = chunkDepth + 1;
		// The last chunk in each direction runs to the image edge instead; a 300-pixel-wide image
		// with chunkWidth 32 over 9 chunks gives the last one startX 256 and 300 - 256 = 44
		// vertices.
		if(chunkX == chunkCountX - 1) chunkVertexCountX = imageWidth - startX;
		if(chunkZ == chunkCountZ - 1) chunkVertexCountZ = imageHeight - startZ;

		// Create the vertex arrays.
		VertexData verts = new VertexData();
		int chunkVertexCount = chunkVertexCountX * chunkVertexCountZ;
		verts.positions = new Vec3Array(chunkVertexCount);
		if(hasTexCoords) verts.texCoords = new Vec2Array(chunkVertexCount);
		if(hasNormals) verts.normals = new Vec3Array(chunkVertexCount);

		int vi = 0;

		for(int y = startZ; y < startZ + chunkVertexCountZ; y++)
		{
			for(int x = startX; x < startX + chunkVertexCountX; x++)
			{
				// Vertex positions.
				int height = (image.getChannel(0, 0, x, imageHeight - 1 - y) & 0xff);
				p.set(x * gridWidth, (float) height * maxHeight / 255f, y * gridDepth);
				verts.positions.set(vi, p);

				// Texture coordinates.
				if(hasTexCoords)
				{
					// u runs as x / imageWidth and v as 1 - y / imageHeight, matching the vertical
					// flip of the height lookup.
					t.set((float) x / (float) imageWidth, 1f - (float) y
						/ (float) imageHeight);
					verts.texCoords.set(vi, t);
				}

				vi++;
			}
		}

		// Create the face array. There are two triangles per quad.
		Faces facesArray = new Faces(2 * (chunkVertexCountX - 1) * (chunkVertexCountZ - 1));

		int fi = 0;
		for(int vy = 0; vy < chunkVertexCountZ - 1; vy++)
		{
			for(int vx = 0; vx < chunkVertexCountX - 1; vx++)
			{
				// z0 is the cell's corner vertex, z1 the one a row further in z, x0 the next one
				// in x and x1 the diagonal one; the triangles (z0, z1, x0) and (z1, x1, x0) share
				// the z1-x0 edge.
				int z0 = vy * chunkVertexCountX + vx;
				int z1 = z0 + chunkVertexCountX;
				int x0 = z0 + 1;
				int x1 = x0 + chunkVertexCountX;

				// Add the face.
				face.set(z0, z1, x0);
				facesArray.set(fi, face);
				fi++;

				// Add the next face.
				face.set(z1, x1, x0);
				facesArray.set(fi, face);
				fi++;

				// Vertex normals.
				if(hasNormals)
				{
					// Add the first face.
					computeFaceNormal(verts.positions, z0, z1, x0, n);
					verts.normals.add(z0, n);
					verts.normals.add(z1, n);
					verts.normals.add(x0, n);

					// Add the next face.
					computeFaceNormal(verts.positions, z1, x1, x0, n);
					verts.normals.add(z1, n);
					verts.normals.add(x1, n);
					verts.normals.add(x0, n);
				}
			}
		}

		FaceData faces = new FaceData(facesArray, verts);
		return new GeometryData(faces, -1);
	}

	/**
	 * Combines normals across the seam between chunk (chunkX, chunkZ) and its neighbour in x: the
	 * left chunk's last column and the right chunk's first column are the same pixels, and both
	 * get the sum of the two.
	 */
	private void smoothSeamX(int imageWidth, int imageHeight, GeometryData[] geoms,
		int chunkX, int chunkZ)
	{
		GeometryData left = geoms[chunkZ * chunkCountX + chunkX];
		GeometryData right = geoms[chunkZ * chunkCountX + chunkX + 1];

		Vec3 leftN = new Vec3();
		Vec3 rightN = new Vec3();

		// Vertex dimensions.
		int leftW = chunkVertexCountX(imageWidth, chunkX);
		int rightW = chunkVertexCountX(imageWidth, chunkX + 1);
		int leftH = chunkVertexCountZ(imageHeight, chunkZ);

		Vec3Array leftNArray = left.getVertices().normals;
		Vec3Array rightNArray = right.getVertices().normals;

		for(int vz = 0; vz < leftH; vz++)
		{
			int leftNI = vz * leftW + (leftW - 1);
			int rightNI = vz * rightW;
			// Both values are read before either add, so each side receives the other side's own
			// sum rather than an already combined one.
			leftNArray.get(leftNI, leftN);
			rightNArray.get(rightNI, rightN);
			leftNArray.add(leftNI, rightN);
			rightNArray.add(rightNI, leftN);
		}
	}

	/**
	 * Same as smoothSeamX for the seam between a chunk and the next one in z, pairing the earlier
	 * chunk's last vertex row with the next chunk's first row.
	 */
	private void smoothSeamZ(int imageWidth, int imageHeight, GeometryData[] geoms,
		int chunkX, int chunkZ)
	{
		GeometryData top = geoms[chunkZ * chunkCountX + chunkX];
		GeometryData bottom = geoms[(chunkZ + 1) * chunkCountX + chunkX];

		Vec3 topN = new Vec3();
		Vec3 bottomN = new Vec3();

		// Vertex dimensions.
		int topW = chunkVertexCountX(imageWidth, chunkX);
		int topH = chunkVertexCountZ(imageHeight, chunkZ);

		Vec3Array topNArray = top.getVertices().normals;
		Vec3Array bottomNArray = bottom.getVertices().normals;

		for(int vx = 0; vx < topW; vx++)
		{
			int topNI = (topH - 1) * topW + vx;
			int bottomNI = vx;
			topNArray.get(topNI, topN);
			bottomNArray.get(bottomNI, bottomN);
			topNArray.add(topNI, bottomN);
			bottomNArray.add(bottomNI, topN);
		}
	}

	/**
	 * Repeats the vertex-count rule of createChunk; the two must stay in step or seam indices
	 * point at the wrong vertices.
	 */
	private int chunkVertexCountX(int imageWidth, int chunkX)
	{
		int startX = chunkX * chunkWidth;
		int chunkVertexCountX = chunkWidth + 1;
		if(chunkX == chunkCountX - 1) chunkVertexCountX = imageWidth - startX;
		return chunkVertexCountX;
	}

	private int chunkVertexCountZ(int imageHeight, int chunkZ)
	{
		int startZ = chunkZ * chunkDepth;
		int chunkVertexCountZ = chunkDepth + 1;
		if(chunkZ == chunkCountZ - 1) chunkVertexCountZ = imageHeight - startZ;
		return chunkVertexCountZ;
	}

	/**
	 * Writes into n the unit normal of triangle (z0, z1, x0) from the cross product of two edges
	 * leaving z0; swapping z1 and x0 flips the normal.
	 */
	private final void computeFaceNormal(Vec3Array verts, int z0, int z1, int x0, Vec3 n)
	{
		verts.get(z0, vertex0);
		verts.get(z1, vertex1);
		verts.get(x0, vertex2);

		edge1.subtract(vertex0, vertex1);
		edge2.subtract(vertex0, vertex2);
		n.cross(edge1, edge2);
		n.normalize();
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings)
	{
		// Accepts any stream the engine's texture reader can decode, since the heightmap is an
		// ordinary image.
		return BonzaiEngine.get().getTextureIO().isReadSupported(settings.stream);
	}
}

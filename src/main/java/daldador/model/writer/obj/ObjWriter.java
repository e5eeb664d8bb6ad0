/*
 * Writes a model hierarchy as Wavefront OBJ text, plus an MTL file when the model has materials.
 * write resets the per-export state and opens the stream. writeModel walks models depth-first,
 * composing transforms, and writeMesh emits a group, then v/vt/vn lines, usemtl and faces for each
 * geometry. Three running offsets turn each geometry's zero-based local indices into the file's
 * one-based global indices, and groupNames keeps group names unique across the whole export. These
 * are instance fields, so concurrent write calls on one instance would share them.
 */
package daldador.model.writer.obj;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;

import daldador.animation.KeyRange;
import daldador.engine.BonzaiEngine;
import daldador.io.Stream;
import daldador.math.Mat4x4;
import daldador.math.Transform;
import daldador.math.Vec2;
import daldador.math.Vec3;
import daldador.model.Face;
import daldador.model.Faces;
import daldador.model.GeometryData;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.VertexData;
import daldador.model.material.Material;
import daldador.model.writer.IModelWriter;
import daldador.model.writer.ModelWriterSettings;
import daldador.model.writer.TextureWriter;
import daldador.util.FastVector;

import app.render.MtlWriter;

public class ObjWriter implements IModelWriter
{
	/**
	 * OBJ indices are one-based and count across the whole file; each offset is the global index
	 * that the next geometry's first position, texcoord or normal will receive.
	 */
	private int positionOffset = 1;
	private int texCoordOffset = 1;
	private int normalOffset = 1;
	/**
	 * Null until write creates it; writeMesh calls contains on it, so writeMesh only works inside
	 * a write call.
	 */
	private FastVector<String> groupNames = null;

	@Override
	public void write(Model model, ModelWriterSettings settings) throws IOException
	{
		// The two settings hooks bracket the start of texture writing; textureWriters is awaited
		// only after the OBJ and MTL files are written.
		settings.preProcessBeforeTexture(model);

		// Write all textures
		TextureWriter textureWriters = TextureWriter.create(settings, model, true, -1);

		settings.preProcessAfterTexture(model);

		// Try to write the model
		Stream stream = settings.stream;
		String mtlName = null;
		// The stream is opened outside the try, so a failed open leaves nothing to close; the
		// finally closes the writer even when writing throws, and the exception then skips the MTL
		// write and the texture wait.
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(stream.openOut()));
		try
		{
			settings.fireStreamAccess_(stream);

			if(!model.materials.isEmpty())
			{
				String name = stream.getName();
				// The suffix test ignores case. For example, "scene.OBJ" gives "scene.mtl", but
				// "scene.dat" gives "scene.dat.mtl".
				if(name.toLowerCase().endsWith(".obj"))
				{
					name = name.substring(0, name.length()-4);
				}
				mtlName = name + ".mtl";
				out.write(String.format(Locale.US, "mtllib %s", mtlName)); out.newLine();
			}

			// Init writer
			positionOffset = 1;
			texCoordOffset = 1;
			normalOffset = 1;
			// Resetting here lets a reused writer start again at index 1 with no reserved group
			// names.
			groupNames = new FastVector<String>();

			model.update(0);
			// The root gets a null parent matrix, so its composed matrix comes from its own
			// transform only.
			writeModel(out, model, null);
		}
		finally
		{
			out.close();
		}

		// Write materials
		if(mtlName != null)
		{
			// The MTL goes next to the OBJ under the same name that the mtllib line references,
			// and is written only after the OBJ writer is closed.
			MtlWriter.write(settings, model, new Stream(stream.getLocation(), mtlName));
		}

		// Wait textures are written
		textureWriters.waitAsync();
	}

	/**
	 * Meshes are written before child models, depth-first. The order matters because the offsets
	 * grow in emission order and every face index depends on what was written before it.
	 */
	private void writeModel(BufferedWriter out, Model model, Mat4x4 parentMatrix) throws IOException
	{
		Transform transform = new Transform();
		model.getTransform(transform);
		Mat4x4 matrix = Transform.multiply(new Mat4x4(), parentMatrix, transform);

		// Begin writing the meshes
		for(Mesh mesh : model.meshes)
		{
			writeMesh(out, model, mesh, matrix);
		}

		// Begin writing the model childs
		for(Model child : model.childs)
		{
			writeModel(out, child, matrix);
		}
	}

	private void writeMesh(BufferedWriter out, Model model, Mesh mesh, Mat4x4 parentMatrix) throws IOException
	{
		// Each mesh composes its own transform onto its parent's matrix, and that result is passed
		// down to its child meshes.
		Mat4x4 matrix = Transform.multiply(new Mat4x4(), parentMatrix, mesh.getTransform(new Transform()));

		// Mesh name
		boolean hasMeshGeom = !mesh.geometries.isEmpty();
		// A mesh without geometries writes no group line, but its child meshes are still visited
		// below.
		if(hasMeshGeom)
		{
			String zuname = mesh.toString().replace(" ", "_");

			// Add an unique name
			String name = zuname;
			// Spaces become underscores and repeats get a counter. For three meshes named "Box A",
			// the names are "Box_A", "Box_A_(1)" and "Box_A_(2)".
			for(int i = 1; groupNames.contains(name); i++)
			{
				name = String.format("%s_(%d)", zuname, i);
			}
			groupNames.add(name);
			out.write(String.format(Locale.US, "g %s", name)); out.newLine();
		}

		// Write all vertices/texcoords/normals and all faces
		for(GeometryData geometry : mesh.geometries)
		{
			KeyRange kr = geometry.getVertexDataRange();
			// The key range yields the previous and next vertex data and a factor t; with no next
			// data, the previous data is written unchanged.
			VertexData vd0 = (VertexData)kr.getPrevious(), vd1 = (VertexData)kr.getNext();
			float t = kr.getT();

			// Vertices
			Vec3 v = new Vec3(), v0 = new Vec3(), v1 = new Vec3();
			for(int i = 0; i < vd0.positions.length; i++)
			{
				if(vd1 != null) v.interpolate(vd0.positions.get(i, v0), vd1.positions.get(i, v1), t);
				else vd0.positions.get(i, v);
				// Positions are transformed into the composed space; a null matrix leaves them as
				// stored.
				if(matrix != null) matrix.multiply(v, v);
				out.write(String.format(Locale.US, "v %f %f %f", v.getX(), v.getY(), v.getZ())); out.newLine();
			}

			// Texcoords
			Vec2 t2 = new Vec2(), t0 = new Vec2(), t1 = new Vec2();
			boolean hasTexCoords = vd0.texCoords != null;
			if(hasTexCoords)
			{
				for(int i = 0; i < vd0.texCoords.length; i++)
				{
					t2 = vd0.texCoords.get(i, t0);
					// Texcoords are blended but never transformed; when vd1 exists, its texCoords
					// must exist whenever vd0's do.
					if(vd1 != null) t2.interpolate(t2, vd1.texCoords.get(i, t1), t);
					out.write(String.format(Locale.US, "vt %f %f", t2.getX(), t2.getY())); out.newLine();
				}
			}

			// Normals
			boolean exportNormals = BonzaiEngine.get().isWriterExportNormals();
			boolean hasNormals = false;
			if(exportNormals)
			{
				hasNormals = vd0.normals != null;
				if(hasNormals)
				{
					// Get inverse matrix to work for normals
					Mat4x4 normalMatrix = matrix==null ? null : new Mat4x4().inverseTranspose(matrix);

					Vec3 n0 = new Vec3(), n1 = new Vec3();
					for(int i = 0; i < vd0.normals.length; i++)
					{
						if(vd1 != null) v.interpolate(vd0.normals.get(i, n0), vd1.normals.get(i, n1), t);
						else vd0.normals.get(i, v);
						// Normals use the inverse-transpose of the position matrix so that they
						// stay perpendicular to surfaces under non-uniform scaling.
						if(normalMatrix != null) normalMatrix.multiply(v, v);
						out.write(String.format(Locale.US, "vn %f %f %f", v.getX(), v.getY(), v.getZ())); out.newLine();
					}
				}
			}

			// Select material group (one material per group)
			if(geometry.getMaterialID() != -1)
			{
				Material material = model.materials.get(geometry.getMaterialID());
				out.write(String.format(Locale.US, "usemtl %s", formatMaterialName(material))); out.newLine();
			}
			else
			{
				out.write(String.format(Locale.US, "usemtl -1")); out.newLine();
			}

			// Faces
			Faces faces = geometry.getFaceData().faces;
			Face tri = new Face();

			// The face format matches what was written: v, v/vt, v//vn or v/vt/vn. Each corner
			// reuses one local index for all attributes, shifted by each attribute's offset. For
			// example, after a first geometry with 8 positions and 8 texcoords, local index 0
			// becomes "9/9". Only three indices are read per face.
			if(!hasTexCoords && !hasNormals)
			{
				for(int i = 0; i < faces.getNumFaces(); i++)
				{
					faces.get(i, tri);
					out.write(String.format(Locale.US, "f %d %d %d",
							tri.getIndice(0)+positionOffset, tri.getIndice(1)+positionOffset, tri.getIndice(2)+positionOffset));
					out.newLine();
				}
			}
			else if(hasTexCoords && !hasNormals)
			{
				for(int i = 0; i < faces.getNumFaces(); i++)
				{
					faces.get(i, tri);
					out.write(String.format(Locale.US, "f %d/%d %d/%d %d/%d",
							tri.getIndice(0)+positionOffset, tri.getIndice(0)+texCoordOffset,
							tri.getIndice(1)+positionOffset, tri.getIndice(1)+texCoordOffset,
							tri.getIndice(2)+positionOffset, tri.getIndice(2)+texCoordOffset));
					out.newLine();
				}
			}
			else if(!hasTexCoords && hasNormals)
			{
				for(int i = 0; i < faces.getNumFaces(); i++)
				{
					faces.get(i, tri);
					out.write(String.format(Locale.US, "f %d//%d %d//%d %d//%d",
							tri.getIndice(0)+positionOffset, tri.getIndice(0)+normalOffset,
							tri.getIndice(1)+positionOffset, tri.getIndice(1)+normalOffset,
							tri.getIndice(2)+positionOffset, tri.getIndice(2)+normalOffset));
					out.newLine();
				}
			}
			else if(hasTexCoords && hasNormals)
			{
				for(int i = 0; i < faces.getNumFaces(); i++)
				{
					faces.get(i, tri);
					out.write(String.format(Locale.US, "f %d/%d/%d %d/%d/%d %d/%d/%d",
							tri.getIndice(0)+positionOffset, tri.getIndice(0)+texCoordOffset, tri.getIndice(0)+normalOffset,
							tri.getIndice(1)+positionOffset, tri.getIndice(1)+texCoordOffset, tri.getIndice(1)+normalOffset,
							tri.getIndice(2)+positionOffset, tri.getIndice(2)+texCoordOffset, tri.getIndice(2)+normalOffset));
					out.newLine();
				}
			}
			// Offsets advance only after this geometry's faces are written, so its own faces use
			// the old values; the next geometry starts after these 8 positions, say, at 9.
			positionOffset += vd0.positions.length;
			if(hasTexCoords) texCoordOffset += vd0.texCoords.length;
			if(exportNormals)
				if(hasNormals) normalOffset += vd0.normals.length;
		}

		// Begin writing the mesh childs
		for(Mesh child : mesh.childs)
		{
			// Child meshes share the running offsets and groupNames, and inherit this mesh's
			// composed matrix.
			writeMesh(out, model, child, matrix);
		}
	}

	/**
	 * Spaces become underscores, so "Red Paint" is written as "Red_Paint" in usemtl lines.
	 */
	public static String formatMaterialName(Material material)
	{
		return material.name.replace(" ", "_");
	}
}

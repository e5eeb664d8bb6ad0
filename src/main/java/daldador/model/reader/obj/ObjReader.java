/*
 * Reads an OBJ text stream into a Model. read() opens the stream, and parseLines() walks it line
 * by line: it collects positions and texture coordinates into shared buffers and routes each face
 * into a storage keyed by the current group name and material index. buildMeshes() then turns each
 * group storage into one Mesh, and all meshes draw from one VertexData. Materials come from an
 * mtllib file parsed by MtlReader into model.materials, and usemtl and usemap select or clone
 * entries there. The buffers are instance fields that are cleared after each read, so one reader
 * must not serve two reads at the same time.
 */
package daldador.model.reader.obj;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import daldador.engine.BonzaiEngine;
import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.io.log.Log;
import daldador.math.Vec2;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.VertexData;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.model.reader.GeometryIndexed;
import daldador.model.reader.IModelReader;
import daldador.model.reader.LightingMode;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.reader.Triangulation;
import daldador.util.FastVector;

import app.render.MtlReader;

/**
 * OBJ 3D model file reader.
 */
public final class ObjReader implements IModelReader{
	/**
	 * Positions from "v" lines, in file order. Face lines index this list from 1, and parseFace
	 * shifts those indices to 0-based.
	 */
	private final FastVector<Vec3> vertices;
	private final FastVector<Vec2> texCoords;
	/**
	 * One storage per group or object name; buildMeshes turns each storage into one mesh.
	 */
	private final HashMap<String, GeometryIndexed.FaceStorage> faceStorages;
	/**
	 * Scratch list holding the corners of the face being parsed. It is cleared and reused for
	 * every face line.
	 */
	private final FastVector<GeometryIndexed.VertexIndexed> vertexIndexeds;

	private ModelReaderSettings settings;
	private LightingMode lightingMode;
	private String currentGroup;
	private long smoothGroup;
	/**
	 * Set only while read() runs and reset to null in its finally block.
	 */
	private BufferedReader input = null;

	public ObjReader(){
		vertices = new FastVector<Vec3>(750);
		texCoords = new FastVector<Vec2>(750);
		faceStorages = new HashMap<String, GeometryIndexed.FaceStorage>();
		vertexIndexeds = new FastVector<GeometryIndexed.VertexIndexed>();
	}

	public final boolean isSupported(ModelReaderSettings settings){
		// The extension is upper-cased first, so "obj" and "OBJ" both match. Because the test is
		// endsWith, any extension that ends in those letters also matches.
		String formatExtension = settings.getFormatExtension().toUpperCase();
		return formatExtension.endsWith("OBJ");
	}

	public final void read(Model model, final ModelReaderSettings settings)
			throws IOException{

		Stream file = settings.stream;

		this.settings = settings;
		model.name = settings.getId();

		settings.registerPath(model.assets, file.getLocation());

		// Faces that appear before any g or o line go into a group named after the model, with its
		// last extension removed. For example, "house.obj" gives "house". With no dot, lastIndexOf
		// returns -1, substring throws, and the full name is kept.
		currentGroup = model.name;
		try{
			currentGroup = currentGroup.substring(0, currentGroup.lastIndexOf("."));
		}catch(IndexOutOfBoundsException e){
			// No extension
		}

		input = new BufferedReader(new InputStreamReader(file.open()));

		settings.fireStreamAccess_(file);

		// The finally block closes the stream and empties the buffers even if parsing throws.
		// postProcess runs only when parsing succeeds.
		try{
			parseLines(settings, model);
		}finally{
			file.close();
			input = null;

			vertices.clear();
			texCoords.clear();
			faceStorages.clear();
			vertexIndexeds.clear();
		}

		settings.postProcess(model);
	}


/***********************************************************************
 *
 * Private parse functions
 *
 *********************************************************************/

	private final void parseLines(ModelReaderSettings settings, Model model) throws IOException{
		Vec3 vertex;
		Vec2 texCoord;
		String line;
		String subLine;
		StringTokenizer st;

		// Faces that come before any "s" line get smoothing group 1.
		smoothGroup = 1L; // By default, smoothing group 1
		// -1 means no material is selected; it is passed to storage.getStorage unchanged.
		int mat = -1;

		// By default, smoothable.
		lightingMode = settings.lighting;
		if(lightingMode == LightingMode.Default){
			if(settings.lightingSmoothAngle > 0)
				lightingMode = LightingMode.SmoothGroupAndAngle;
			else
				lightingMode = LightingMode.SmoothGroup;
		}
		// In modes without smoothing groups, "s" lines are skipped, so every face stays in group
		// 1.
		boolean smoothable =
			lightingMode==LightingMode.SmoothGroup || lightingMode==LightingMode.SmoothGroupAndAngle;

		while((line = input.readLine()) != null){
			// The "v" prefix also catches "vn" lines. Those are tokenized but nothing is stored,
			// so the file's normals are never used.
			if(line.startsWith("v")){
				st = new StringTokenizer(line);
				subLine = st.nextToken();
				if(subLine.equals("v")){
					vertex = new Vec3(ParserUtils.parseFloat(st.nextToken()),
							ParserUtils.parseFloat(st.nextToken()),
							ParserUtils.parseFloat(st.nextToken()));

					vertices.add(vertex);
				}else if(subLine.equals("vt")){
					texCoord = new Vec2(ParserUtils.parseFloat(st.nextToken()),
							ParserUtils.parseFloat(st.nextToken()));

					texCoords.add(texCoord);
				}
			}else if(line.startsWith("f")){
				if(currentGroup == null)
					throw new IOException("Error #286");

				// The storage is created on the first face of a group. A later g line with the
				// same name appends to that same storage.
				GeometryIndexed.FaceStorage storage = faceStorages.get(currentGroup);
				if(storage == null){
					storage = new GeometryIndexed.FaceStorage();
					faceStorages.put(currentGroup, storage);
				}
				parseFace(line, storage, storage.getStorage(mat));
			}else if(line.startsWith("g") || line.startsWith("o")){
				st = new StringTokenizer(line);
				st.nextToken();

				// A bare "g" or "o" with no name keeps the previous group.
				if(st.hasMoreTokens())
					currentGroup = st.nextToken();
			}else if(line.startsWith("s")){
				if(smoothable){
					st = new StringTokenizer(line);
					st.nextToken();
					if(st.hasMoreTokens()){
						subLine = st.nextToken();
						// Both "s off" and "s 0" set the group to 0.
						if(subLine.equals("off"))
							smoothGroup = 0L;
						else
							smoothGroup = ParserUtils.parseLong(subLine);

						if(smoothGroup == 0)
							smoothGroup = 0;
					}
				}
			}else if(line.startsWith("mtllib")){
				st = new StringTokenizer(line);
				st.nextToken();
				// nextToken("") switches to an empty delimiter set and returns the rest of the
				// line, so a file name containing spaces stays whole. trim() removes the leading
				// space.
				String mtlFilename = st.nextToken("").trim();

				// The material library is resolved relative to the location of the OBJ stream.
				Stream object = new Stream(settings.stream.getLocation(), mtlFilename);
				try{
					MtlReader mtlReader = new MtlReader();
					mtlReader.settings = settings;
					BufferedReader mtlInput = new BufferedReader(new InputStreamReader(object.open()));
					try{
						settings.fireStreamAccess_(object);
						mtlReader.parse(model, mtlInput);
					}finally{
						object.close();
					}
				}catch(Exception e){
					Log.printStack(e);
				}
			}else if(line.startsWith("usemtl")){
				// The first material whose name matches is selected. A missing or unknown name
				// leaves no material selected.
				mat = -1;
				st = new StringTokenizer(line);
				st.nextToken();
				if(st.hasMoreTokens()){
					subLine = st.nextToken();
					for(int j=0; j<model.materials.size(); j++){
						Material material = model.materials.get(j);
						if(material.name.equals(subLine)){
							mat = j;
							break;
						}
					}
				}
			}else if(line.startsWith("usemap")){
				// usemap only acts when a material is selected. "off" or "(null)" leaves the
				// material as it is, logging if it already has a diffuse map. A map with the same
				// name also changes nothing. Otherwise the material is cloned with the new diffuse
				// map, indexOf reuses an equal entry if there is one or else the clone is
				// appended, and later faces use that index.
				if(mat != -1){
					Material material = model.materials.get(mat);
					if(material != null){
						st = new StringTokenizer(line);
						st.nextToken();
						subLine = st.nextToken();
						if(subLine.equals("off") || subLine.equals("(null)")){
							Map map = material.maps.get(Map.MapType.Diffuse);
							if(map != null)
								Log.println("Error #189 [mat="+material.name+", map="+map.getName()+"]");
							continue;
						}

						Map map = material.maps.get(Map.MapType.Diffuse);
						if(map != null){
							if(map.getName().equals(subLine))
								continue;
						}

						map = new Map();
						map.texture = settings.createTexture(model.assets, subLine);
						map.type = Map.MapType.Diffuse;

						material = material.clone();
						material.maps.put(map);

						mat = model.materials.indexOf(material);
						if(mat < 0){
							mat = model.materials.size();
							model.materials.add(material);
						}
					}
				}
			}
		}

		// Meshes are built only after every line is read, so faces can use any position from the
		// whole file.
		buildMeshes(model);
	}

	private final void parseFace(String line, GeometryIndexed.FaceStorage storage, FastVector<GeometryIndexed.FaceIndexed> faces){
		StringTokenizer st = new StringTokenizer(line);
		st.nextToken();

		vertexIndexeds.clear();
		if(line.contains("/")){
			// "//" means the v//vn form, so texture coordinates are skipped. Normal indices are
			// never read in either form.
			boolean hasTexCoord = line.indexOf("//") == -1;
			while(st.hasMoreTokens()){
				GeometryIndexed.VertexIndexed vertexIndexed;
				StringTokenizer st2 = new StringTokenizer(st.nextToken(), " /");
				// For example, "1/2/3" gives position index 0 and texture index 1.
				int vertIndex = ParserUtils.parseInt(st2.nextToken())-1;
				int texCoordIndex = -1;
				if(hasTexCoord && st2.hasMoreTokens()){
					texCoordIndex = ParserUtils.parseInt(st2.nextToken())-1;
				}
				vertexIndexed = new GeometryIndexed.VertexIndexed(vertIndex, texCoordIndex, -1, -1);
				vertexIndexeds.add(vertexIndexed);
			}
		}else{
			while(st.hasMoreTokens()){
				// For example, "f 1 2 3" gives position indices 0, 1 and 2, each with no texture
				// coordinate.
				GeometryIndexed.VertexIndexed vert = new GeometryIndexed.VertexIndexed(ParserUtils.parseInt(st.nextToken())-1, -1, -1, -1);
				vertexIndexeds.add(vert);
			}
		}

		// A polygon with more than three corners can yield several triangles. The position list is
		// passed so the split can use the corner positions.
		GeometryIndexed.FaceIndexed[] newFaces = Triangulation.triangulate(vertexIndexeds, vertices);
		for(GeometryIndexed.FaceIndexed face : newFaces){
			// An engine setting decides where the group goes: either the face holds the smoothing
			// value itself, or the storage records it as an int.
			if(BonzaiEngine.get().isReaderObjMultipleSmoothGroups()){
				face.setSmoothGroups(smoothGroup);
			}else{
				storage.addSmoothGroup(face, (int)smoothGroup);
			}
			faces.add(face);
		}
	}

	private final void buildMeshes(Model model){
		VertexData vertexData = new VertexData();
		if(!vertices.isEmpty()){
			vertexData.positions = new Vec3Array(vertices.size());
			vertexData.positions.setElements(vertices);

			vertices.clear();
		}
		// Without positions no meshes are built, even if faces were stored.
		if(vertexData.positions == null)
			return;

		if(!texCoords.isEmpty()){
			vertexData.texCoords = new Vec2Array(texCoords.size());
			vertexData.texCoords.setElements(texCoords);

			texCoords.clear();
		}

		Iterator<java.util.Map.Entry<String, GeometryIndexed.FaceStorage>> iterator = faceStorages.entrySet().iterator();
		while(iterator.hasNext()){
			java.util.Map.Entry<String, GeometryIndexed.FaceStorage> entry = iterator.next();
			// Entries are removed as they are built, which leaves the map empty. HashMap order
			// means meshes are not added in file order.
			iterator.remove();

			String name = entry.getKey();
			GeometryIndexed.FaceStorage storage = entry.getValue();

			Mesh mesh = new Mesh();
			mesh.name = name;

			GeometryIndexed geometry = new GeometryIndexed(lightingMode, true);
			geometry.setFaces(storage);
			if(lightingMode==LightingMode.SmoothAngle || lightingMode==LightingMode.SmoothGroupAndAngle)
				geometry.setSmoothAngle(settings.lightingSmoothAngle);
			geometry.fillGeometry(mesh, vertexData);

			model.meshes.add(mesh);

			// Positions and texture coordinates are shared by all meshes. Normals are reset so the
			// next group's fillGeometry computes its own.
			vertexData.normals = null;
		}

	}
}

/*
 * Parses AC3D text into a Model: a header line, then MATERIAL lines appended in file order and
 * OBJECT blocks that become meshes nested by their kids counts. The reader, settings and
 * vertexCount fields carry state across the recursive readObjects, readObject and readSurface
 * calls, so they hold meaning only while read runs. Each surface is triangulated into per-material
 * face storage, which becomes geometry when the object's kids line is reached; duplicate material
 * names are renamed at the end.
 */
package daldador.model.reader.ac3d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.StringTokenizer;

import daldador.io.ParserUtils;
import daldador.io.Stream;
import daldador.math.Color3;
import daldador.math.Color4;
import daldador.math.Mat4x4;
import daldador.math.Transform;
import daldador.math.Vec2;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.GeometryData;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.VertexData;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.model.reader.GeometryIndexed;
import daldador.model.reader.GeometryIndexed.FaceIndexed;
import daldador.model.reader.GeometryIndexed.FaceStorage;
import daldador.model.reader.GeometryIndexed.VertexIndexed;
import daldador.model.reader.IModelReader;
import daldador.model.reader.LightingMode;
import daldador.model.reader.ModelReaderSettings;
import daldador.model.reader.Triangulation;
import daldador.util.FastVector;

public final class Ac3dReader implements IModelReader {

    /**
     * Line source shared by all parsing methods; opened in read and set back to null in its
     * finally block.
     */
    private BufferedReader reader = null;
    private ModelReaderSettings settings;
    /**
     * Vertex count of the object being parsed: readObject resets it to zero, a numvert line sets
     * it, and readSurface rejects reference indices outside 0 to vertexCount-1.
     */
    private int vertexCount = 0;

    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
        this.settings = settings;
        final Stream stream = settings.stream;
        model.name = settings.getId();
        settings.registerPath(model.assets, stream.getLocation());
        reader = new BufferedReader(new InputStreamReader(stream.open()));
        settings.fireStreamAccess_(stream);

        try {
            String line = reader.readLine();

            if (line.startsWith("AC3D")) {
                // Integer.MAX_VALUE lets the top level run until input ends; nested calls pass
                // their parent's kids count instead.
                readObjects(model, model.meshes, Integer.MAX_VALUE);
                makeNamesUnique(model.materials);
            } else {
                throw new IOException("Wrong header");
            }
        } finally {
            stream.close();
            reader = null;
        }
        settings.postProcess(model);
        this.settings = null;
    }

    /**
     * Reads until input ends or maxObjectCount OBJECT blocks are read at this level; deeper
     * recursion consumes each child's own children, so a call returns right after its last direct
     * object and that object's subtree.
     */
    private void readObjects(Model model, FastVector<Mesh> meshes, int maxObjectCount) throws IOException {
        String line = null;

        while ((line = reader.readLine()) != null) {
            final StringTokenizer tokenizer = new StringTokenizer(line);
            final String token = tokenizer.nextToken();

            if (token.equals("MATERIAL")) {
                Material material = new Material();
                // Expected layout after the name: labels rgb, amb, emis and spec each followed by
                // three floats, then shi and trans with one float each; label tokens are skipped
                // unread.
                material.name = tokenizer.nextToken().replace("\"", ""); // name
                tokenizer.nextToken(); // rgb
                material.diffuse.set(new Color4(
                        ParserUtils.parseFloat(tokenizer.nextToken()),
                        ParserUtils.parseFloat(tokenizer.nextToken()),
                        ParserUtils.parseFloat(tokenizer.nextToken()),
                        1.0f));
                tokenizer.nextToken(); // amb
                material.ambient.set(new Color3(
                        ParserUtils.parseFloat(tokenizer.nextToken()),
                        ParserUtils.parseFloat(tokenizer.nextToken()),
                        ParserUtils.parseFloat(tokenizer.nextToken())));
                tokenizer.nextToken(); // emis
                material.emission.set(new Color3(
                        ParserUtils.parseFloat(tokenizer.nextToken()),
                        ParserUtils.parseFloat(tokenizer.nextToken()),
                        ParserUtils.parseFloat(tokenizer.nextToken())));
                tokenizer.nextToken(); // spec
                material.specular.set(new Color3(
                        ParserUtils.parseFloat(tokenizer.nextToken()),
                        ParserUtils.parseFloat(tokenizer.nextToken()),
                        ParserUtils.parseFloat(tokenizer.nextToken())));
                tokenizer.nextToken(); // shi
                material.setShininess(ParserUtils.parseFloat(tokenizer.nextToken()));
                tokenizer.nextToken(); // trans
                material.setTransparency(ParserUtils.parseFloat(tokenizer.nextToken()));
                // Position in model.materials is the id that surface material lines and geometry
                // material ids refer to.
                model.materials.add(material);
            }

            if (token.equals("OBJECT")) {
                final String type = tokenizer.nextToken();
                final Mesh mesh = new Mesh();
                // readObject consumes the object's lines through its kids line and returns the
                // child count, or -1 if input ended first.
                final int kids = readObject(model, mesh);
                if (mesh.name == null) {
                    if (type.equals("world")) {
                        mesh.name = "world";
                    } else if (type.equals("group")) {
                        mesh.name = "group";
                    } else if (type.equals("poly")) {
                        mesh.name = "poly";
                    } else {
                        mesh.name = "unknown";
                    }
                }

                meshes.add(mesh);
                if (kids > 0) {
                    readObjects(model, mesh.childs, kids);
                }

                if (--maxObjectCount <= 0) {
                    return;
                }
            }
        }
    }

    /**
     * Collects positions, surfaces, texture and transform line by line, building the geometry at
     * the kids line or at end of input; unrecognised keywords are skipped.
     */
    private int readObject(Model model, Mesh object) throws IOException {
        FaceStorage faces = new FaceStorage();
        VertexData data = null;
        String textureName = null;
        float u_repeat = 1.0f;
        float v_repeat = 1.0f;
        String line = null;
        vertexCount = 0;

        while ((line = reader.readLine()) != null) {
            final StringTokenizer tokenizer = new StringTokenizer(line);
            final String token = tokenizer.nextToken();

            if (token.equals("name")) {
                object.name = ModelReaderSettings.materialName(tokenizer.nextToken());
            } else if (token.equals("data")) {
                // ignored
            } else if (token.equals("texture")) {
                textureName = tokenizer.nextToken();
            } else if (token.equals("texrep")) {
                u_repeat = ParserUtils.parseFloat(tokenizer.nextToken());
                v_repeat = ParserUtils.parseFloat(tokenizer.nextToken());
            } else if (token.equals("rot")) {
                // A Transform is created on the first rot or loc line, and both kinds of line edit
                // that same first entry.
                if (object.getTransforms() == null) object.transform(new Transform());
                Transform tr = object.getTransforms().getValueAt(0);
                // The nine values fill the upper 3x3 in reading order with zero translation; the
                // current position is then copied in, so an earlier loc survives the rotation.
                Mat4x4 m = new Mat4x4(new float[]{
                        ParserUtils.parseFloat(tokenizer.nextToken()), ParserUtils.parseFloat(tokenizer.nextToken()), ParserUtils.parseFloat(tokenizer.nextToken()), 0,
                        ParserUtils.parseFloat(tokenizer.nextToken()), ParserUtils.parseFloat(tokenizer.nextToken()), ParserUtils.parseFloat(tokenizer.nextToken()), 0,
                        ParserUtils.parseFloat(tokenizer.nextToken()), ParserUtils.parseFloat(tokenizer.nextToken()), ParserUtils.parseFloat(tokenizer.nextToken()), 0,
                        0, 0, 0, 1});
                Vec3 v = new Vec3();
                tr.getPosition(v);
                m.setTranslationWorld(v);
                tr.setMatrix(m);
            } else if (token.equals("loc")) {
                if (object.getTransforms() == null) object.transform(new Transform());
                Transform tr = object.getTransforms().getValueAt(0);
                tr.setPosition(new Vec3(
                        ParserUtils.parseFloat(tokenizer.nextToken()),
                        ParserUtils.parseFloat(tokenizer.nextToken()),
                        ParserUtils.parseFloat(tokenizer.nextToken())));
            } else if (token.equals("url")) {
                // ignored
            } else if (token.equals("numvert")) {
                final int numVertices = ParserUtils.parseInt(tokenizer.nextToken());
                if (data == null) data = new VertexData();
                FastVector<Vec3> positions = new FastVector<Vec3>();
                for (int i = 0; i < numVertices; i++) {
                    line = reader.readLine();
                    if (line == null) {
                        throw new IOException("Unexpected end of file");
                    }
                    final StringTokenizer verticesInformation = new StringTokenizer(line);
                    positions.add(new Vec3(
                            ParserUtils.parseFloat(verticesInformation.nextToken()),
                            ParserUtils.parseFloat(verticesInformation.nextToken()),
                            ParserUtils.parseFloat(verticesInformation.nextToken())));
                }
                data.positions = new Vec3Array(positions.size());
                for (int i = 0; i < positions.size(); i++) {
                    data.positions.set(i, positions.get(i));
                }
                vertexCount = positions.size();
            } else if (token.equals("numsurf")) {
                // One coordinate list is shared by all surfaces of the object, and every reference
                // appends its own entry without deduplication.
                final int surfaceCount = ParserUtils.parseInt(tokenizer.nextToken());
                FastVector<Vec2> texCoords = new FastVector<Vec2>();
                for (int i = 0; i < surfaceCount; i++) {
                    readSurface(faces, texCoords, (data == null) ? null : data.positions);
                }
                if (data == null) data = new VertexData();
                data.texCoords = new Vec2Array(texCoords.size());
                data.texCoords.setElements(texCoords);
            } else if (token.equals("kids")) {
                LightingMode lighting = settings.lighting;
                // Default resolves to SmoothAngle when a positive smoothing angle is set and to
                // PerVertex otherwise; the angle is passed on only for the two angle-based modes.
                if (lighting == LightingMode.Default) {
                    lighting = (settings.lightingSmoothAngle > 0) ?
                            LightingMode.SmoothAngle : LightingMode.PerVertex;
                }
                GeometryIndexed g = new GeometryIndexed(lighting, true);

                g.setFaces(faces);
                if (lighting == LightingMode.SmoothAngle ||
                        lighting == LightingMode.SmoothGroupAndAngle) {
                    g.setSmoothAngle(settings.lightingSmoothAngle);
                }
                g.fillGeometry(object, data);

                // Each geometry gets its own copy of its material, or a fresh one when its id is
                // negative, with a diffuse map carrying the texture and texrep tiling. With three
                // materials, the first geometry is repointed to id 3 and the next to 4.
                if (textureName != null) {
                    for (GeometryData geom : object.geometries) {
                        Material material;
                        if (geom.getMaterialID() >= 0) {
                            material = model.materials.get(geom.getMaterialID()).clone();
                        } else {
                            material = new Material();
                        }

                        Map map = new Map();
                        map.texture = settings.createTexture(model.assets, textureName);
                        map.type = Map.MapType.Diffuse;
                        map.uTile = u_repeat;
                        map.vTile = v_repeat;
                        material.maps.put(map);
                        geom.setMaterialID(model.materials.size());
                        model.materials.add(material);
                    }
                }

                return ParserUtils.parseInt(tokenizer.nextToken());
            }
        }

        // Input ended without a kids line: the geometry is still built, and -1 tells the caller
        // there are no children.
        LightingMode lighting = settings.lighting;
        if (lighting == LightingMode.Default) {
            lighting = (settings.lightingSmoothAngle > 0) ?
                    LightingMode.SmoothAngle : LightingMode.PerVertex;
        }
        GeometryIndexed g = new GeometryIndexed(lighting, true);
        g.setFaces(faces);
        if (lighting == LightingMode.SmoothAngle ||
                lighting == LightingMode.SmoothGroupAndAngle) {
            g.setSmoothAngle(settings.lightingSmoothAngle);
        }
        g.fillGeometry(object, data);

        return -1;
    }

    /**
     * Reads a SURF line whose flag token is skipped, a line with the material id, a refs line with
     * the count, then one line per reference holding a vertex index and a u v pair; the result is
     * triangulated and filed under the material id.
     */
    private void readSurface(FaceStorage faces, FastVector<Vec2> texCoords, Vec3Array vertices) throws IOException {
        String line = reader.readLine();
        StringTokenizer tokenizer = new StringTokenizer(line);
        tokenizer.nextToken(); // SURF
        tokenizer.nextToken();
        line = reader.readLine();
        tokenizer = new StringTokenizer(line);
        tokenizer.nextToken(); // MATERIAL
        int materialID = ParserUtils.parseInt(tokenizer.nextToken()); // material id
        line = reader.readLine();
        tokenizer = new StringTokenizer(line);
        tokenizer.nextToken(); // REFS:
        int refCount = ParserUtils.parseInt(tokenizer.nextToken()); // #refs
        FastVector<VertexIndexed> vertInd = new FastVector<VertexIndexed>();
        for (int i = 0; i < refCount; i++) {
            line = reader.readLine();
            if (line == null) {
                throw new IOException("Unexpected end of file");
            }
            tokenizer = new StringTokenizer(line);
            int vertIndex = ParserUtils.parseInt(tokenizer.nextToken());
            // Surfaces before numvert have no positions and fail here, as does any index outside
            // this object's vertex range.
            if (vertices == null || vertIndex < 0 || vertIndex >= vertexCount) {
                throw new IOException("Vertex index out of range: " + vertIndex);
            }
            texCoords.add(new Vec2(
                    ParserUtils.parseFloat(tokenizer.nextToken()),
                    ParserUtils.parseFloat(tokenizer.nextToken())));
            // Each reference points at the coordinate it just appended; with four coordinates
            // already in the list, this one gets index 4.
            int texIndex = texCoords.size() - 1;
            vertInd.add(new VertexIndexed(vertIndex, texIndex, -1, -1));
        }

        FaceIndexed[] triangles = Triangulation.triangulate(vertInd, vertices); // Faces to triangles
        // Fewer than three references give no triangles, and then no storage is requested for the
        // material.
        if (triangles.length > 0) {
            FastVector<FaceIndexed> surface = faces.getStorage(materialID);
            for (FaceIndexed face : triangles) {
                // Every triangle goes into smoothing group 1, so all faces share one smoothing
                // group.
                face.setSmoothGroups(1L);
                surface.add(face);
            }
        }
    }

    /**
     * Renames each material whose name matches an earlier one, trying name (1), name (2) and so on
     * against earlier, possibly renamed, names. For A, A, A the second becomes A (1); for the
     * third, A and A (1) are taken, so it becomes A (2).
     */
    private static final int makeNamesUnique(List<Material> materials) {
        int editsCount = 0;

        for (int i = 0; i < materials.size(); ++i) {
            Material mat = materials.get(i);
            String uniqueName = mat.name;
            int suffix = 0;

            for (; isNameUsed(materials, uniqueName, i); uniqueName = mat.name + " (" + suffix + ")") {
                ++suffix;
            }

            if (suffix > 0) {
                mat.name = uniqueName;
                ++editsCount;
            }
        }

        return editsCount;
    }

    /**
     * Checks only indices below lastUsedID, so a material is never compared with itself or later
     * ones.
     */
    private static final boolean isNameUsed(List<Material> materials, String name, int lastUsedID) {
        for (int j = 0; j < lastUsedID; ++j) {
            if (materials.get(j).name.equals(name)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        // Case-insensitive suffix test, so both ac and AC extensions match.
        return settings.getFormatExtension().toUpperCase().endsWith("AC");
    }
}

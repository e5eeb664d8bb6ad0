/*
 * Builds materials, meshes and splines for a Model from a keyword token stream in which each
 * *KEYWORD may open a block delimited by braces. Every reader counts brace depth and returns at
 * the brace that brings the depth back to zero, so each call consumes one braced block from the
 * shared tokenizer position. readMaterials appends to model.materials and records each (material
 * id, sub-material id) pair with its list index. readMesh then uses that map to turn per-geometry
 * sub-material IDs into list indices, and uses the raw material reference when the map is empty.
 * Vertex and spline positions are converted from (x, y, z) to (x, z, -y).
 */
package app.render;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import daldador.io.ParserUtils;
import daldador.io.log.Log;
import daldador.math.Transform;
import daldador.math.Vec2;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.GeometryData;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.VertexData;
import daldador.model.asset.SplineLibrary;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.model.reader.FileTokenizer;
import daldador.model.reader.GeometryIndexed;
import daldador.model.reader.LightingMode;
import daldador.model.reader.ModelReaderSettings;
import daldador.spline.ControlPoint;
import daldador.spline.Spline;
import daldador.util.FastVector;

public final class MaxModelReader {
  /**
   * All readers advance this one tokenizer, so calls must follow the block order of the input.
   */
  public final FileTokenizer tokenizer;
  private final ModelReaderSettings settings;
  /**
   * Reused for every vertex and texture coordinate, so values returned through them are
   * overwritten by the next item.
   */
  private final Vec3 vec3Scratch;
  private final Vec2 vec2Scratch;

  public MaxModelReader(ModelReaderSettings settings, FileTokenizer tokenizer) {
    vec3Scratch = new Vec3();
    vec2Scratch = new Vec2();

    this.settings = settings;
    this.tokenizer = tokenizer;
  }

  public final void readMaterials(Model model, HashMap<Integer[], Integer> materialMap) throws IOException {
    int depth = 0;
    for (; tokenizer.hasMoreTokens();) {
      String str = tokenizer.nextString();
      if ("*MATERIAL".equals(str))
      {
        readMaterial(model, materialMap, tokenizer.nextInt(), -1);
      } else {
        // A closing brace before any opening one drops depth to -1, which ends the loop and logs
        // the missing bracket.
        if (str.equals("{")) {
          depth++;
          continue;
        }
        if (str.equals("}"))
        {
          depth--;
          if (depth <= 0) {
            break;
          }
        }
      }
    }

    if (depth < 0)
      Log.println("Missing bracket");
  }

  /**
   * Runs until its own closing brace; sub-materials recurse with the same id, and since each
   * material is added at its closing brace, sub-materials land in model.materials before their
   * parent.
   */
  private void readMaterial(Model model, HashMap<Integer[], Integer> materialMap, int id, int idSubMaterial)
    throws IOException
  {
    Material material = new Material();
    // MATERIAL_SHINESTRENGTH may come after MATERIAL_SPECULAR, so the scale is held here and
    // applied only when the block closes.
    float specularScale = 1.0F;
    int depth = 0;
    Map bump;
    Map normal;
    for (; tokenizer.hasMoreTokens(); ) {
      String str = tokenizer.nextString();

      if (str.equals("*MATERIAL_NAME")) {
        material.name = ModelReaderSettings.materialName(readName());
      } else if (str.equals("*MATERIAL_AMBIENT")) {
        material.ambient.set(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
      } else if (str.equals("*MATERIAL_DIFFUSE")) {
        material.diffuse.set(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat(), 1.0F);
      } else if (str.equals("*MATERIAL_SPECULAR")) {
        material.specular.set(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
      } else if (str.equals("*MATERIAL_SHINE")) {
        // Scales the value into 0 to 128, e.g. 0.25 gives shininess 32.
        material.setShininess(128.0F * tokenizer.nextFloat());
      } else if (str.equals("*MATERIAL_SHINESTRENGTH")) {
        specularScale = tokenizer.nextFloat();
      } else if (str.equals("*MATERIAL_TRANSPARENCY")) {
        material.setTransparency(tokenizer.nextFloat());
      } else if (str.equals("*MAP_DIFFUSE")) {
        readMap(model, material, Map.MapType.Diffuse);
      } else if (str.equals("*MAP_BUMP")) {
        // A bump map is kept as a height map, and only if it named a bitmap is a cloned normal map
        // added with a texture name built from the same name plus "#DOT3#".
        if ((bump = readMap(model, material, Map.MapType.Height)) != null) {
          normal = bump.clone();

          normal.type = Map.MapType.Normal;

          normal.texture = settings.createTexture(model.assets, normal.getName() + "#DOT3#");

          material.maps.put(normal);
        }
      } else if (str.equals("*MAP_REFLECT")) {
        readMap(model, material, Map.MapType.Reflect);
      } else if (str.equals("*MAP_OPACITY")) {
        readMap(model, material, Map.MapType.Opacity);
      } else if (str.equals("*SUBMATERIAL")) {
        // The nested call consumes the whole sub-material block, including its braces.
        readMaterial(model, materialMap, id, tokenizer.nextInt());
      } else if (str.equals("{")) {
        depth++;
        continue;
      }
      if (str.equals("}")) {
        depth--;
        if (depth <= 0) {
          if (depth < 0) {
            Log.println("Missing bracket");
          }

          // Example: specular 0.8 with strength 2 gives 1.6, clamped to 1.0.
          material.specular.multiply(specularScale).clamp(0.0F, 1.0F);

          // Array keys hash by identity, so this entry can only be found by scanning entries, as
          // assignMaterialIds does.
          materialMap.put(new Integer[] { Integer.valueOf(id), Integer.valueOf(idSubMaterial) }, Integer.valueOf(model.materials.size()));
          model.materials.add(material);
          return;
        }
      }
    }
  }

  /**
   * Adds the map to the material and returns it only when a bitmap was given; otherwise returns
   * null and the map is dropped.
   */
  private Map readMap(Model model, Material material, Map.MapType type)
    throws IOException
  {
    Map map = new Map();
    map.type = type;
    int depth = 0;
    while (tokenizer.hasMoreTokens()) {
      String str = tokenizer.nextString();
      if (str.equals("*BITMAP")) {
        map.texture = settings.createTexture(model.assets, readName());
      } else if (str.equals("*UVW_U_TILING")) {
        map.uTile = tokenizer.nextFloat();
      } else if (str.equals("*UVW_V_TILING")) {
        map.vTile = tokenizer.nextFloat();
      } else if (str.equals("*UVW_U_OFFSET")) {
        map.uOffset = tokenizer.nextFloat();
      } else if (str.equals("*UVW_V_OFFSET")) {
        map.vOffset = tokenizer.nextFloat();
      } else if (str.equals("{")) {
        depth++;
        continue;
      }
      if (str.equals("}")) {
        depth--;
        if (depth <= 0) {
          break;
        }
      }
    }

    if (depth < 0) {
      Log.println("Missing bracket");
    }

    if (map.texture == null) {
      return null;
    }
    material.maps.put(map);
    return map;
  }

  /**
   * parentName is an output: the parent node name, if any, is appended to it.
   */
  public final Mesh readMesh(StringBuffer parentName, HashMap<Integer[], Integer> materialMap) throws IOException {
    Mesh mesh = new Mesh();
    int id_material = -1;
    int depth = 0;
    while (tokenizer.hasMoreTokens()) {
      String str = tokenizer.nextString();
      if (str.equals("*NODE_NAME")) {
        mesh.name = readName();
      }if (str.equals("*NODE_PARENT")) {
        parentName.append(readName());
      } else if (str.equals("*MESH")) {
        readMesh(mesh);
      } else if (str.equals("*MATERIAL_REF")) {
        id_material = tokenizer.nextInt();
      } else if (str.equals("{")) {
        depth++;
        continue;
      }
      if (str.equals("}")) {
        depth--;
        if (depth <= 0) {
          if (depth < 0) {
            Log.println("Missing bracket");
          }

          // With a material map, the top mesh and its direct children are remapped; without one,
          // every geometry simply takes the node's MATERIAL_REF, or -1 if none was read.
          if (!materialMap.isEmpty()) {
            assignMaterialIds(mesh, id_material, materialMap);

            for (Mesh child : mesh.childs) {
              assignMaterialIds(child, id_material, materialMap);
            }

          } else {
            for (GeometryData geometry : mesh.geometries) {
              geometry.setMaterialID(id_material);
            }
          }
          return mesh;
        }
      }
    }
    // Reached only if tokens run out before the node's closing brace.
    return null;
  }

  /**
   * Treats each geometry's current material ID as a sub-material index and replaces it with the
   * index into model.materials.
   */
  private static void assignMaterialIds(Mesh mesh, int id_material, HashMap<Integer[], Integer> materialMap) {
    // Prefer the exact sub-material, then fall back to the parent material (sub-material -1)
    nextGeometry:
    for (GeometryData geometry : mesh.geometries) {
      Set entries = materialMap.entrySet();

      Iterator i = entries.iterator();
      java.util.Map.Entry entry;
      Integer[] key;
      while (i.hasNext())
      {
        entry = (java.util.Map.Entry)i.next();
        key = (Integer[])entry.getKey();
        // Example: reference 2 and geometry ID 1 look for the key {2, 1}; if that is absent, the
        // next loop tries {2, -1}.
        if ((key[0].intValue() == id_material) && (key[1].intValue() == geometry.getMaterialID())) {
          geometry.setMaterialID(((Integer)entry.getValue()).intValue());
          continue nextGeometry;
        }
      }

      i = entries.iterator();
      while (i.hasNext()) {
        entry = (java.util.Map.Entry)i.next();
        key = (Integer[])entry.getKey();
        if ((key[0].intValue() != id_material) || (key[1].intValue() != -1))
          continue;
        geometry.setMaterialID(((Integer)entry.getValue()).intValue());
        continue nextGeometry;
      }

      // Leaves the geometry ID unchanged when neither key exists.
      Log.printf("Material map not found for %s (%d)\n", new Object[] { mesh.toString(), Integer.valueOf(geometry.getMaterialID()) });
    }
  }

  private void readMesh(Mesh mesh)
    throws IOException
  {
    VertexData vertexData = new VertexData();
    int depth = 0;
    GeometryIndexed.FaceDescription faceDescription = null;
    while (tokenizer.hasMoreTokens()) {
      String str = tokenizer.nextString();
      if (str.equals("*MESH_NUMVERTEX")) {
        // Arrays are sized from these counts before the lists fill them by index, so the count
        // keywords must come first; a zero count leaves the array unset.
        int numVertex = tokenizer.nextInt();
        if (numVertex > 0)
          vertexData.positions = new Vec3Array(numVertex);
      }
      else if (str.equals("*MESH_NUMFACES")) {
        int numFaces = tokenizer.nextInt();
        // Face data is stored here, so MESH_NUMFACES has to precede the face and texture-face
        // lists.
        faceDescription = new GeometryIndexed.FaceDescription(numFaces);
      } else if (str.equals("*MESH_NUMTVERTEX")) {
        int numTexCoord = tokenizer.nextInt();
        if (numTexCoord > 0)
          vertexData.texCoords = new Vec2Array(numTexCoord);
      }
      else if (str.equals("*MESH_VERTEX_LIST")) {
        readMeshSection(vertexData, faceDescription, "*MESH_VERTEX");
      } else if (str.equals("*MESH_TVERTLIST")) {
        readMeshSection(vertexData, faceDescription, "*MESH_TVERT");
      } else if (str.equals("*MESH_FACE_LIST")) {
        readMeshSection(vertexData, faceDescription, "*MESH_FACE");
      } else if (str.equals("*MESH_TFACELIST")) {
        readMeshSection(vertexData, faceDescription, "*MESH_TFACE");
      } else if (str.equals("{")) {
        depth++;
        continue;
      }
      if (str.equals("}")) {
        depth--;
        if (depth <= 0) {
          break;
        }
      }
    }

    if (depth < 0) {
      Log.println("Missing bracket");
    }
    LightingMode lightingMode = settings.lighting;

    // Default lighting resolves to smoothing groups, combined with angle smoothing when a positive
    // smooth angle is configured.
    if (lightingMode == LightingMode.Default) {
      if (settings.lightingSmoothAngle > 0.0F) {
        lightingMode = LightingMode.SmoothGroupAndAngle;
      } else {
        lightingMode = LightingMode.SmoothGroup;
      }
    }

    GeometryIndexed geometry = new GeometryIndexed(lightingMode, true);
    geometry.setFaces(faceDescription);
    if ((lightingMode == LightingMode.SmoothAngle) || (lightingMode == LightingMode.SmoothGroupAndAngle)) {
      geometry.setSmoothAngle(settings.lightingSmoothAngle);
    }
    // The built geometry is attached to the mesh, and the mesh is what readMesh returns after
    // remapping.
    geometry.fillGeometry(mesh, vertexData);
  }

  /**
   * Reads one list block; section names the item keyword to act on, and all other tokens in the
   * block only affect brace depth.
   */
  private void readMeshSection(VertexData vertexData, GeometryIndexed.FaceDescription faceDescription, String section) throws IOException
  {
    int depth = 0;
    while (tokenizer.hasMoreTokens()) {
      String str = tokenizer.nextString();
      if (str.equals(section)) {
        if (section.equals("*MESH_VERTEX")) {
          vertexData.positions.set(tokenizer.nextInt(), readVector(vec3Scratch));
        } else if (section.equals("*MESH_TVERT")) {
          int index = tokenizer.nextInt();

          vertexData.texCoords.set(index, vec2Scratch.set(tokenizer.nextFloat(), tokenizer.nextFloat()));
        } else if (section.equals("*MESH_FACE")) {
          // The face number is written with a trailing colon, which is stripped before parsing.
          int num1 = ParserUtils.parseInt(tokenizer.nextString().replace(":", ""));

          // Each vertex index is preceded by a label token, which is skipped.
          tokenizer.ignoreToken();
          int v1 = tokenizer.nextInt();
          tokenizer.ignoreToken();
          int v2 = tokenizer.nextInt();
          tokenizer.ignoreToken();
          int v3 = tokenizer.nextInt();
          long smoothGroup = 0L;
          int materialID = -1;
          String token = null;
          boolean parsed = false;
          // Scans the optional tokens after the three vertices; the scan ends once a material ID
          // parses, and token holds a value still to be examined on the next pass.
          while ((token != null) || (tokenizer.hasMoreTokens())) {
            if (token == null) {
              token = tokenizer.nextString();
            }
            if (token == null) {
              break;
            }
            // A keyword that is the last token has no value to read, so it is treated like any
            // other token and dropped.
            if ((!tokenizer.hasMoreTokens()) || (!token.equals("*MESH_MTLID"))) {
              if ((!tokenizer.hasMoreTokens()) || (!token.equals("*MESH_SMOOTHING")))
              {
                token = null;
              } else {
                token = tokenizer.nextString();
                // Groups may be separated by commas or spaces, e.g. "1,3" registers groups 1 and 3
                // and ORs both results into smoothGroup.
                StringTokenizer smoothTokenizer = new StringTokenizer(token, ", ");
                parsed = false;
                while (smoothTokenizer.hasMoreTokens())
                {
                  String smoothString = smoothTokenizer.nextToken();
                  try
                  {
                    int group = ParserUtils.parseInt(smoothString);
                    smoothGroup |= faceDescription.addSmoothGroup(group);
                    parsed = true;
                  }
                  catch (NumberFormatException ignored) {
                  }
                }
                // If nothing parsed, the value just read may itself be the next keyword, so it
                // stays in token and is checked again.
                if (parsed)
                  token = null;
              }
            }
            else
            {
              // If this value is not an integer, it stays in token and is examined as the next
              // keyword.
              token = tokenizer.nextString();

              try {
                materialID = ParserUtils.parseInt(token);
                break;
              } catch (NumberFormatException ignored) {
              }
            }
          }
          faceDescription.setFace(num1, v1, v2, v3, smoothGroup, materialID);
        } else if (section.equals("*MESH_TFACE")) {
          // Arguments are the face index, then its three texture-coordinate indices.
          faceDescription.setFaceTexCoords(tokenizer.nextInt(), tokenizer.nextInt(), tokenizer.nextInt(), tokenizer.nextInt());
        }
      }
      else if (str.equals("{")) {
        depth++;
        continue;
      }
      if (str.equals("}")) {
        depth--;
        if (depth <= 0) {
          break;
        }
      }
    }

    if (depth < 0)
      Log.println("Missing bracket");
  }

  // Reads x, y, z and stores them as (x, z, -y)
  private Vec3 readVector(Vec3 reuse)
    throws IOException
  {
    float x = tokenizer.nextFloat();
    // Example: tokens 1 2 3 give (1, 3, -2).
    float z = -tokenizer.nextFloat();
    return reuse.set(x, tokenizer.nextFloat(), z);
  }

  private final String readName() throws IOException {
    return tokenizer.nextStringWithSpace(null);
  }

  /**
   * Collects every SHAPE_LINE in the node and registers them once the block closes, since the node
   * name may come before or after them.
   */
  public final void readSplines(SplineLibrary splines) throws IOException {
    FastVector spls = new FastVector();
    String main = null;
    int depth = 0;
    while (tokenizer.hasMoreTokens()) {
      String str = tokenizer.nextString();
      if (str.equals("*NODE_NAME"))
        main = readName();
      else if (str.equals("*SHAPE_LINE")) {
        // The line's own index is read and discarded; list order sets the name suffix.
        tokenizer.nextInt();
        Spline spline = readSpline();
        spls.add(spline);
      }
      else if (str.equals("{")) {
        depth++;
      }
      else if (str.equals("}")) {
        depth--;
        if (depth <= 0)
          break;
      }
    }

    if (depth < 0)
      Log.println("Missing bracket");
    // Without a NODE_NAME nothing is registered.
    if (main != null)
      for (int i = 0; i < spls.size(); i++) {
        Spline spl = (Spline)spls.get(i);
        // Example: node "Path" with three lines gives Path, Path_1 and Path_2.
        String name = (i == 0) ? main : main + "_" + i;
        splines.add(name, spl);
      }
  }

  private Spline readSpline()
    throws IOException
  {
    Spline spline = new Spline();
    int depth = 0;
    while (tokenizer.hasMoreTokens()) {
      String str = tokenizer.nextString();
      if ((str.equals("*SHAPE_VERTEX_KNOT")) || (str.equals("*SHAPE_VERTEX_INTERP"))) {
        int index = tokenizer.nextInt();
        // A new vector per point, because the transform keeps it; the shared scratch vector would
        // be overwritten.
        Vec3 position = new Vec3();
        readVector(position);
        Transform transform = new Transform();
        transform.setPosition(position);
        spline.add(new ControlPoint(transform, null), index);
      }
      else if (str.equals("{")) {
        depth++;
        continue;
      }
      if (str.equals("}")) {
        depth--;
        if (depth <= 0) {
          break;
        }
      }
    }
    if (depth < 0) {
      Log.println("Missing bracket");
    }spline.computeOrientation();
    return spline;
  }
}

/*
 * Parses a Lightwave object FORM body into an LwoModelLoader by walking its chunks in order with a
 * ChunkReader. read dispatches each chunk on its four-character id to a handler that fills the
 * current Layer with points, polygons, vertex maps, polygon tags, clips and surfaces; envelopes
 * are parsed and then dropped. Surfaces descend further into sub-chunks through readSurface and
 * readSurfaceBlock. Each handler reads through the header it is given, and finishChunk then drops
 * unread bytes and accounts the child in its parent, so nesting stays aligned even when a chunk is
 * only partly read. The reader field must be set before read is called; name is handed to the new
 * model.
 */
package app.render;

import java.io.IOException;
import java.util.HashMap;

import daldador.math.Color3;
import daldador.math.Color4;
import daldador.math.MathFunc;
import daldador.math.Vec2;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.util.FastVector;
import app.render.ChunkReader.ChunkHeader;
import app.render.LwoTypes.BlockAttr;
import app.render.LwoTypes.BlockType;
import app.render.LwoTypes.ChunkId;
import app.render.LwoTypes.EnvelopeFlag;
import app.render.LwoTypes.ImageKind;
import app.render.LwoTypes.ProjectionKind;
import app.render.LwoTypes.IntPair;
import app.render.LwoTypes.KeyInterpolation;
import app.render.LwoTypes.KeyedValues;
import app.render.LwoTypes.Layer;
import app.render.LwoTypes.NamedValue;
import app.render.LwoTypes.ParentType;
import app.render.LwoTypes.ProceduralAttr;
import app.render.LwoTypes.PointRef;
import app.render.LwoTypes.PolyTagType;
import app.render.LwoTypes.PolyVertex;
import app.render.LwoTypes.Polygon;
import app.render.LwoTypes.PolygonList;
import app.render.LwoTypes.PolygonRecord;
import app.render.LwoTypes.SurfaceChannel;
import app.render.LwoTypes.SurfaceData;
import app.render.LwoTypes.Tag;
import app.render.LwoTypes.TextureChannel;
import app.render.LwoTypes.TextureLayer;
import app.render.LwoTypes.TextureMapType;
import app.render.LwoTypes.UvMap;
import app.render.LwoTypes.ValueKind;
import app.render.LwoTypes.VmapData;
import app.render.LwoTypes.WeightList;

/** Loader that parses a Lightwave Object (.lwo) file. */
public final class LwoLoader {
  /** Reader for the chunk data. */
  public ChunkReader reader;

  /** Name of the model being loaded. */
  public String name;

  /** Reads all chunks in a FORM chunk until the chunk's size is reached. */
  public final LwoModelLoader read(ChunkHeader header) throws IOException {
    // The new model takes this loader's name as its own.
    LwoModelLoader model = new LwoModelLoader(this.name);
    // Tracks the layer that the following chunks write into; it stays null until a LAYR, or a
    // chunk that needs a layer, appears.
    Layer layer = null;

    // The loop runs until the FORM body is consumed; header.position moves only through
    // finishChunk at the bottom, so every branch must reach it.
    while (header.position < header.size) {
      ChunkHeader chunk = this.reader.readChunkHeader();
      ChunkId chunkId;
      // Ids with no matching ChunkId constant make valueOf throw, and they fall to the default
      // branch, where the chunk is skipped.
      try {
        chunkId = ChunkId.valueOf(chunk.id);
      } catch (RuntimeException e) {
        chunkId = ChunkId.UNKNOWN;
      }

      switch (chunkId) {
        case LAYR:// LAYR creates a new layer
          // Each LAYR starts a fresh layer, and later PNTS, POLS, VMAP and similar chunks attach
          // to it until the next LAYR.
          layer = new Layer();
          layer.number = this.reader.readUShort(chunk);
          layer.flags = this.reader.readUShort(chunk);
          // The pivot is consumed to keep the read position aligned but is not stored on the
          // layer.
          Vec3 pivot = new Vec3(this.reader.readFloat(chunk), this.reader.readFloat(chunk), this.reader.readFloat(chunk));
          layer.name = this.reader.readString(chunk);
          // The parent index is optional and is read only when at least two bytes remain after the
          // name: with size 20 and position 20, 20 <= 18 fails and parentIndex becomes -1.
          if (chunk.position <= chunk.size - 2) {
            layer.parentIndex = this.reader.readUShort(chunk);
          } else {
            layer.parentIndex = -1;
          }
          model.nodes.add(layer);
          break;
        case PNTS: {// PNTS (or first LAYR, or first POLS) Implicitly creates first layer
          // Points that arrive before any LAYR create an implicit first layer.
          layer = currentLayer(model, layer);
          // Only the first PNTS of a layer is loaded; a second one in the same layer is skipped
          // whole.
          if (layer.vmapData == null) {// New point list, create a new point's VMapData
            Layer target = layer;
            ChunkHeader copy = chunk;
            LwoLoader loader = this;

            // Each point is three 4-byte floats, so a 36-byte chunk yields 3 points; a trailing
            // partial record is left for finishChunk to skip.
            int count = copy.size / 12;
            VmapData data;
            (data = new VmapData()).positions = new NamedValue<>();
            data.positions.name = null;
            data.positions.value = new Vec3Array(count);
            Vec3 vec = new Vec3();
            for (int i = 0; i < count; i++) {
              // The z coordinate is negated, mirroring every point across the xy plane as it is
              // stored.
              vec.set(loader.reader.readFloat(copy), loader.reader.readFloat(copy), -loader.reader.readFloat(copy));
              data.positions.value.set(i, vec);
            }
            target.vmapData = data;
          } else {
            skipChunk(chunk);
          }
          break;
        }
        case POLS: {// POLS (or first LAYR, or first PNTS) Implicitly creates first layer
          layer = currentLayer(model, layer);
          layer.polygons.add(readPolygons(chunk));
          break;
        }
        case VMAP: {// VMAP needs a layer with points, otherwise it is skipped
          // Vertex maps are sized from the point count, so they are read only once the current
          // layer has its point list.
          if (layer != null && layer.vmapData != null && layer.vmapData.positions != null) {
            VmapData vmap = layer.vmapData;
            ChunkHeader copy = chunk;
            LwoLoader loader = this;
            // The type code is trimmed so that a space-padded code such as "RGB " matches its enum
            // constant.
            String typeName = loader.reader.readFourCC(copy).trim();
            // The per-value dimension is read and discarded; each case below assumes its own fixed
            // value width.
            loader.reader.readUShort(copy);
            String mapName = loader.reader.readString(copy);
            ValueKind kind;
            try {
              kind = ValueKind.valueOf(typeName);
            } catch (RuntimeException e) {
              kind = ValueKind.UNKNOWN;
            }

            switch (kind) {
              case WGHT: {// Add a new weight map, then read the value of each listed vertex
                NamedValue weightMap;
                (weightMap = new NamedValue<>()).name = mapName;
                // One slot per point; points not listed in the chunk keep a null weight.
                weightMap.value = new Float[vmap.positions.value.length];
                // Entries are pairs of a variable-length point index and a float, read until the
                // chunk ends.
                while (copy.position < copy.size) {// Read weight value
                  int index = loader.reader.readVariableInt(copy);
                  float weight = loader.reader.readFloat(copy);
                  // Out-of-range indices are still consumed so that the following entries stay
                  // aligned, but their values are dropped.
                  if (isPointIndex(index, vmap)) {
                    ((Float[]) weightMap.value)[index] = weight;
                  }
                }
                // Weight maps accumulate, so several WGHT chunks yield several named maps, whereas
                // the TXUV, RGB and RGBA cases below replace the layer's single map of their kind.
                vmap.floatValues.add(weightMap);
                break;
              }
              case TXUV: {// Add a new uv map, then read the value of each listed vertex
                Vec2 vec = new Vec2();
                vmap.uvs = new NamedValue<>();
                vmap.uvs.name = mapName;
                // The array length matches the point list, so a point index addresses its uv
                // directly.
                vmap.uvs.value = new Vec2Array(vmap.positions.value.length);
                while (copy.position < copy.size) {
                  int index = loader.reader.readVariableInt(copy);
                  vec.set(loader.reader.readFloat(copy), loader.reader.readFloat(copy));
                  if (isPointIndex(index, vmap)) {
                    vmap.uvs.value.set(index, vec);
                  }
                }
                break;
              }
              case RGB: {// Add a new RGB color map
                vmap.colors3 = new NamedValue<>();
                vmap.colors3.name = mapName;
                vmap.colors3.value = new Color3[vmap.positions.value.length];
                while (copy.position < copy.size) {
                  int index = loader.reader.readVariableInt(copy);
                  // A new color object is built for each entry because the array holds references
                  // to it.
                  Color3 color = new Color3(loader.reader.readFloat(copy), loader.reader.readFloat(copy), loader.reader.readFloat(copy));
                  if (isPointIndex(index, vmap)) {
                    vmap.colors3.value[index] = color;
                  }
                }
                break;
              }
              case RGBA: {
                vmap.colors4 = new NamedValue<>();
                vmap.colors4.name = mapName;
                vmap.colors4.value = new Color4[vmap.positions.value.length];
                while (copy.position < copy.size) {
                  int index = loader.reader.readVariableInt(copy);
                  Color4 color = new Color4(loader.reader.readFloat(copy), loader.reader.readFloat(copy), loader.reader.readFloat(copy),
                      loader.reader.readFloat(copy));
                  if (isPointIndex(index, vmap)) {
                    vmap.colors4.value[index] = color;
                  }
                }
                break;
              }
              // Unknown or unhandled map types are skipped as a whole.
              default:
                loader.skipChunk(copy);
                break;
            }
          } else {
            skipChunk(chunk);
          }
          break;
        }
        case VMAD: { // VMAD needs a layer with points, otherwise it is skipped
          if (layer != null && layer.vmapData != null && layer.vmapData.positions != null) {
            // Discontinuous maps share one UvMap per layer, created on the first VMAD that reaches
            // this point.
            if (layer.uvMap == null) {
              layer.uvMap = new UvMap();
            }
            UvMap uvMap = layer.uvMap;
            ChunkHeader copy = chunk;
            LwoLoader loader = this;
            // As in VMAP, the type code is trimmed; the dimension and map name are read only to
            // advance.
            String typeName = loader.reader.readFourCC(copy).trim();
            loader.reader.readUShort(copy);
            loader.reader.readString(copy);
            ValueKind kind;
            try {
              kind = ValueKind.valueOf(typeName);
            } catch (RuntimeException e) {
              kind = ValueKind.UNKNOWN;
            }

            switch (kind) {
              case WGHT: { // Create a new discontinuous weight map.
                // A later WGHT VMAD replaces the earlier discontinuous weights rather than merging
                // with them.
                uvMap.weights = new KeyedValues<>();
                KeyedValues weights = uvMap.weights;
                uvMap.weights.values = new HashMap<>();
                while (copy.position < copy.size) {// Read weight value
                  int indexA = loader.reader.readVariableInt(copy);
                  int indexB = loader.reader.readVariableInt(copy);
                  float weight = loader.reader.readFloat(copy);
                  // The key stores the second index first, so a record (3, 7) is keyed as (7, 3).
                  uvMap.weights.values.put(new IntPair(indexB, indexA), weight);
                }
                break;
              }
              case TXUV: { // Add a new discontinuous uv map.
                KeyedValues uv;
                (uv = new KeyedValues<>()).values = new HashMap<>();
                while (copy.position < copy.size) {
                  int indexA = loader.reader.readVariableInt(copy);
                  int indexB = loader.reader.readVariableInt(copy);
                  // Unlike VMAP, indices are not range-checked here, so every record is kept.
                  Vec2 vec = new Vec2(loader.reader.readFloat(copy), loader.reader.readFloat(copy));
                  uv.values.put(new IntPair(indexB, indexA), vec);
                }
                uvMap.entries.add(uv);
                break;
              }
              default:
                loader.skipChunk(copy);
                break;
            }
          } else {
            skipChunk(chunk);
          }
          break;
        }
        case PTAG: {
          // Tags are attached to the last polygon list
          if (layer != null && !layer.polygons.isEmpty()) {
            // The tag list joins the most recent polygon record, so a PTAG must follow the POLS it
            // describes; without one it is skipped.
            layer.polygons.get(layer.polygons.size() - 1).vertices.add(readPolygonTags(chunk));
          } else {
            skipChunk(chunk);
          }
          break;
        }
        case TAGS: {
          // Only the first TAGS chunk is kept; later ones are skipped.
          if (model.textureNames == null) {
            model.textureNames = readTags(chunk);
          } else {
            skipChunk(chunk);
          }
          break;
        }
        case ENVL: {
          // Envelopes, clips and surfaces also create the implicit first layer when none exists
          // yet.
          layer = currentLayer(model, layer);
          readEnvelope(chunk);// Envelopes are read but not kept
          break;
        }
        case CLIP: {
          layer = currentLayer(model, layer);
          // Clips are appended to the layer in file order.
          layer.tags.add(readClip(chunk));
          break;
        }
        case SURF: {
          layer = currentLayer(model, layer);
          layer.surfaces.add(readSurface(chunk));
          break;
        }
        default: {
          skipChunk(chunk);
          break;
        }
      }
      // Runs for every chunk, handled or not, dropping any unread bytes and moving the FORM
      // position past it.
      finishChunk(header, chunk);
    }

    return model;
  }

  /** Returns whether the index refers to a point of the given point list */
  private static boolean isPointIndex(int index, VmapData vmap) {
    // Valid indices run from 0 to the point count minus one; with 4 points, both 4 and -1 are
    // rejected.
    return index >= 0 && index < vmap.positions.value.length;
  }

  /** Returns the current layer, otherwise creates and adds one */
  private static Layer currentLayer(LwoModelLoader model, Layer layer) {
    // Lazily creates and registers a layer; the caller must store the returned value, since
    // reassigning the parameter does not change the caller's variable.
    if (layer == null) {
      layer = new Layer();
      model.nodes.add(layer);
    }
    return layer;
  }

  /** Reads a TAGS chunk. */
  private FastVector<String> readTags(ChunkHeader header) throws IOException {
    // Every string up to the chunk end becomes one entry in file order, so entry i is the chunk's
    // i-th string.
    FastVector vector = new FastVector<>();
    while (header.position < header.size) {
      vector.add(this.reader.readString(header));
    }
    return vector;
  }

  /** Reads a POLS chunk. */
  private PolygonRecord readPolygons(ChunkHeader header) throws IOException {
    // The polygon type code is not trimmed, unlike the VMAP types.
    String typeName = this.reader.readFourCC(header);
    PolygonRecord record = new PolygonRecord();
    try {
      record.parentType = ParentType.valueOf(typeName);
    } catch (RuntimeException e) {
      record.parentType = ParentType.UNKNOWN;
    }
    record.polygons = new FastVector<>();
    // Vertex indices are variable-length, so the byte size of a polygon cannot be known in advance
    // and records are read until the chunk ends.
    while (header.position < header.size) {
      int vertexField = this.reader.readUShort(header);
      Polygon polygon = new Polygon();
      // The low 10 bits hold the vertex count and the upper 6 bits are dropped: 0x8403 masks to 3
      // vertices.
      int count = vertexField & 1023;
      polygon.vertices = new int[count];
      for (int i = 0; i < count; i++) {
        int index = this.reader.readVariableInt(header);
        polygon.vertices[i] = index;
      }
      record.polygons.add(polygon);
    }
    return record;
  }

  /**
   * Reads a ENVL chunk.
   */
  private PolygonList readEnvelope(ChunkHeader header) throws IOException {
    PolygonList list = new PolygonList();
    // The envelope index is read and discarded.
    this.reader.readVariableInt(header);
    // Slot 0 receives the PRE behavior and slot 1 the POST behavior; both stay 0 if absent.
    list.vertexIndices = new int[2];

    list.weightLists = new FastVector<>();
    // Holds the most recent KEY so that a following SPAN can attach its parameters to it.
    WeightList weightList = null;
    while (header.position < header.size) {
      ChunkHeader chunk = this.reader.readSubChunkHeader();
      EnvelopeFlag flag;
      try {
        // Sub-chunk ids are trimmed before lookup, unlike the top-level and surface sub-chunk ids.
        flag = EnvelopeFlag.valueOf(chunk.id.trim());
      } catch (RuntimeException e) {
        flag = EnvelopeFlag.UNKNOWN;
      }

      switch (flag) {
        case PRE:// Pre behavior
          list.vertexIndices[0] = this.reader.readUShort(chunk);
          break;
        case POST:// Post behavior
          list.vertexIndices[1] = this.reader.readUShort(chunk);
          break;
        case KEY: {// Key
          weightList = new WeightList();
          // Frame and value are consumed from the key record; only a new entry in weightLists is
          // kept.
          float frame = this.reader.readFloat(chunk);
          float value = this.reader.readFloat(chunk);
          list.weightLists.add(weightList);
          break;
        }
        case SPAN: {// Span
          // A SPAN before any KEY makes the whole load fail with an IOException.
          if (weightList == null)
            throw new IOException("A 'KEY' chunk must be read before.");
          String typeName = this.reader.readFourCC(chunk);
          KeyInterpolation interpolation;
          try {
            interpolation = KeyInterpolation.valueOf(typeName);
          } catch (RuntimeException e) {
            interpolation = KeyInterpolation.UNKNOWN;
          }
          // The parameter count comes from the bytes left after the type code: 12 remaining bytes
          // give 3 floats.
          int floatCount = (chunk.size - chunk.position) / 4;
          switch (interpolation) {
            case TCB:
              // TCB demands exactly 3 parameters and throws otherwise.
              if (floatCount != 3) {
                throw new IOException("This chunk must contains 3 floats, number of floats present is: " + floatCount);
              }
              weightList.values = new float[3];
              weightList.values[0] = this.reader.readFloat(chunk);
              weightList.values[1] = this.reader.readFloat(chunk);
              weightList.values[2] = this.reader.readFloat(chunk);
              break;
            case HERM:
            case BEZI:
            case BEZ2:
              // Hermite and Bezier spans keep however many floats are present.
              weightList.values = new float[floatCount];
              for (int i = 0; i < floatCount; i++) {
                weightList.values[i] = this.reader.readFloat(chunk);
              }
              break;
            case STEP:
            case LINE:
              // STEP and LINE take no parameters; any trailing float fails the load.
              if (floatCount != 0) {
                throw new IOException("This chunk must contains no floats, number of floats present is: " + floatCount);
              }
              break;
            default:
              skipChunk(chunk);
              break;
          }
          // Skips leftover bytes, such as a partial float after the parameters.
          skipChunk(chunk);
          break;
        }
        case NAME:
          // The envelope name is read only to advance.
          String envelopeName = this.reader.readString(chunk);
          break;
        default:
          skipChunk(chunk);
          break;
      }
      finishChunk(header, chunk);
    }
    return list;
  }

  /** Reads a PTAG chunk. */
  private PolyVertex readPolygonTags(ChunkHeader header) throws IOException {
    String typeName = this.reader.readFourCC(header);
    PolyVertex vertex = new PolyVertex();
    try {
      vertex.tagType = PolyTagType.valueOf(typeName);
    } catch (RuntimeException e) {
      vertex.tagType = PolyTagType.UNKNOWN;
    }
    vertex.pointRefs = new FastVector<>();
    while (header.position < header.size) {
      PointRef ref;
      (ref = new PointRef()).index = this.reader.readVariableInt(header);
      ref.weight = this.reader.readUShort(header);
      vertex.pointRefs.add(ref);
    }
    return vertex;
  }

  /** Reads a CLIP chunk.
   */
  private Tag readClip(ChunkHeader header) throws IOException {
    Tag tag = new Tag();
    // The 4-byte clip index is consumed but not stored.
    this.reader.readInt(header);// Index (ignored)
    // The name stays null when no STIL sub-chunk is present.
    tag.name = null;
    while (header.position < header.size) {
      ChunkHeader chunk = this.reader.readSubChunkHeader();
      ImageKind imageKind;
      try {
        imageKind = ImageKind.valueOf(chunk.id);
      } catch (RuntimeException e) {
        imageKind = ImageKind.UNKNOWN;
      }

      switch (imageKind) {
        case STIL:
          // The STIL string becomes the tag name; a second STIL overwrites the first.
          tag.name = this.reader.readString(chunk);
          break;
        default:
          skipChunk(chunk);
          break;
      }
      finishChunk(header, chunk);
    }
    return tag;
  }

  /** Reads a SURF chunk.
   */
  private SurfaceData readSurface(ChunkHeader header) throws IOException {
    SurfaceData surface = new SurfaceData();
    Material material = new Material();
    surface.material = material;
    // The second string is kept as surface.name only when it is non-empty and differs from the
    // material name.
    material.name = this.reader.readString(header);
    surface.name = this.reader.readString(header);
    if (surface.name.equals(surface.material.name) || surface.name.length() <= 0) {
      surface.name = null;
    }
    // The base color defaults to white and is updated by COLR; DIFF and SPEC scale whatever color
    // is current when they are read, so a COLR that comes after them does not change them.
    Color4 color = new Color4(1.0F, 1.0F, 1.0F, 1.0F);
    while (header.position < header.size) {
      ChunkHeader chunk = this.reader.readSubChunkHeader();
      TextureChannel channel;
      try {
        channel = TextureChannel.valueOf(chunk.id);
      } catch (RuntimeException e) {
        channel = TextureChannel.UNKNOWN;
      }

      switch (channel) {
        case COLR: {
          float red = this.reader.readFloat(chunk);
          float green = this.reader.readFloat(chunk);
          float blue = this.reader.readFloat(chunk);
          this.reader.readVariableInt(chunk);// envelope index
          color = new Color4(red, green, blue, 1.0F);
          break;
        }
        case DIFF: {
          float factor = this.reader.readFloat(chunk);
          this.reader.readVariableInt(chunk);// envelope index
          // Each diffuse component is color times factor, clamped to [0, 1]: color (0.5, 0.8, 1.0)
          // with factor 1.5 gives (0.75, 1.0, 1.0).
          material.diffuse.setR(MathFunc.clamp(color.getR() * factor, 0.0F, 1.0F));
          material.diffuse.setG(MathFunc.clamp(color.getG() * factor, 0.0F, 1.0F));
          material.diffuse.setB(MathFunc.clamp(color.getB() * factor, 0.0F, 1.0F));
          break;
        }
        case SPEC: {
          float factor = this.reader.readFloat(chunk);
          this.reader.readVariableInt(chunk);// envelope index
          // Specular uses the same product without clamping, so a factor above 1 can push
          // components past 1.
          material.specular.set(new Color3(color.getR() * factor, color.getG() * factor, color.getB() * factor));
          break;
        }
        case TRAN: {
          float transparency = this.reader.readFloat(chunk);
          // Skips the rest of the sub-chunk, which holds the envelope index.
          skipChunk(chunk);// Envelope index
          material.setTransparency(transparency);
          break;
        }
        case SMAN:// Max smoothing angle
          surface.smoothing = this.reader.readFloat(chunk);
          break;
        case RIMG: {
          this.reader.readVariableInt(chunk);// Reflection image isn't used
          break;
        }
        case TIMG: {
          this.reader.readVariableInt(chunk);// Refraction image isn't used
          break;
        }
        case ALPH: {// Alpha channel
          reader.readUShort(chunk);
          reader.readFloat(chunk);
          // not supported yet
          break;
        }
        // Blocks that yield no texture layer come back as null and add nothing to the surface.
        case BLOK: {
          TextureLayer textureLayer;
          if ((textureLayer = readSurfaceBlock(chunk)) != null)
            surface.textureLayers.add(textureLayer);
          break;
        }
        default:
          skipChunk(chunk);
          break;
      }
      finishChunk(header, chunk);
    }
    return surface;
  }

  /** Reads a BLOK chunk to texture the surface.
   */
  private TextureLayer readSurfaceBlock(ChunkHeader block) throws IOException {
    // The first sub-chunk of a block is its header, whose id gives the block type and whose
    // attributes are read inside it; the rest of the block follows that header.
    TextureLayer textureLayer = new TextureLayer();
    textureLayer.map = new Map();
    ChunkHeader head = this.reader.readSubChunkHeader();
    BlockType blockType;
    try {
      blockType = BlockType.valueOf(head.id);
    } catch (RuntimeException e) {
      blockType = BlockType.UNKNOWN;
    }
    // The ordinal string is consumed and not stored.
    this.reader.readString(head);// Ordinal

    ChunkHeader chunk;

    // Each pass either reads one attribute from the block header or, once the header is exhausted,
    // finishes the whole block and returns; the loop ends early only when a CHAN names an
    // unsupported channel.
    do {
      if (head.position >= head.size) {
        finishChunk(block, head);
        // A block whose header left no map or no map type is dropped.
        if (textureLayer.map == null || textureLayer.map.type == null) {
          skipChunk(block);
          return null;
        }
        // Image and procedural blocks follow their header with a texture mapping sub-chunk, which
        // is walked and discarded here.
        if (blockType == BlockType.IMAP || blockType == BlockType.PROC) {
          chunk = this.reader.readSubChunkHeader();

          TextureMapType textureMapType;
          try {
            textureMapType = TextureMapType.valueOf(chunk.id);
          } catch (RuntimeException e) {
            textureMapType = TextureMapType.UNKNOWN;
          }
          if (textureMapType == TextureMapType.TMAP) {
            // Each TMAP sub-chunk is looked up and then skipped; none of them alter the texture
            // layer.
            while (chunk.position < chunk.size) {
              ChunkHeader sub = this.reader.readSubChunkHeader();
              ProceduralAttr placeholder;
              try {
                placeholder = ProceduralAttr.valueOf(sub.id);
              } catch (RuntimeException e) {
                placeholder = ProceduralAttr.UNKNOWN;
              }
              switch (placeholder) {
                default:
                  break;
              }

              // Texture map sub-chunks are not used
              skipChunk(sub);
              finishChunk(chunk, sub);
            }
          } else {
            skipChunk(chunk);
          }
          finishChunk(block, chunk);
        }
        // For an image map, the rest of the block holds its attributes, read until the block ends.
        if (blockType == BlockType.IMAP) {
          // Image map attributes
          while (block.position < block.size) {
            ChunkHeader sub = this.reader.readSubChunkHeader();
            ProjectionKind imageAttr;
            try {
              imageAttr = ProjectionKind.valueOf(sub.id);
            } catch (RuntimeException e) {
              imageAttr = ProjectionKind.UNKNOWN;
            }
            switch (imageAttr) {
              case IMAG:
                // The image index is stored one lower, so a value of 1 becomes 0.
                textureLayer.index = this.reader.readVariableInt(sub) - 1;
                break;
              case PROJ:
                // The projection code is stored in blendMode.
                textureLayer.blendMode = this.reader.readUShort(sub);
                break;
              case AXIS:
                textureLayer.direction = this.reader.readUShort(sub);
                break;
              case WRPW: {
                textureLayer.scaleX = this.reader.readFloat(sub);
                this.reader.readVariableInt(sub);// envelope index
                break;
              }
              case WRPH: {
                textureLayer.scaleY = this.reader.readFloat(sub);
                this.reader.readVariableInt(sub);// envelope index
                break;
              }
              default:
                skipChunk(sub);
                break;
            }
            finishChunk(block, sub);
          }
          // Only image map blocks with a supported channel produce a texture layer; other block
          // types fall through to the skip below.
          return textureLayer;
        }
        skipChunk(block);
        return null;
      }
      chunk = this.reader.readSubChunkHeader();
      BlockAttr attr;
      try {
        attr = BlockAttr.valueOf(chunk.id);
      } catch (RuntimeException e) {
        attr = BlockAttr.UNKNOWN;
      }
      // Attributes inside the block header: CHAN picks the map type, ENAB and OPAC are consumed
      // without effect, and the rest are skipped.
      switch (attr) {
        case CHAN: {
          String channelName = this.reader.readFourCC(chunk);
          SurfaceChannel surfaceChannel;
          try {
            surfaceChannel = SurfaceChannel.valueOf(channelName);
          } catch (RuntimeException e) {
            surfaceChannel = SurfaceChannel.UNKNOWN;
          }
          switch (surfaceChannel) {
            // Color and diffuse channels both map to a diffuse map.
            case COLR:
            case DIFF:
              textureLayer.map = new Map();
              textureLayer.map.type = daldador.model.material.Map.MapType.Diffuse;
              break;
            case SPEC:
              textureLayer.map = new Map();
              textureLayer.map.type = daldador.model.material.Map.MapType.Specular;
              break;
            case GLOS:
              textureLayer.map = new Map();
              textureLayer.map.type = daldador.model.material.Map.MapType.Glossiness;
              break;
            case REFL:
              textureLayer.map = new Map();
              textureLayer.map.type = daldador.model.material.Map.MapType.Reflect;
              break;
            case TRAN:
              textureLayer.map = new Map();
              textureLayer.map.type = daldador.model.material.Map.MapType.Opacity;
              break;
            case RIND:
              textureLayer.map = new Map();
              textureLayer.map.type = daldador.model.material.Map.MapType.Refract;
              break;
            case BUMP:
              textureLayer.map = new Map();
              textureLayer.map.type = daldador.model.material.Map.MapType.Height;
              break;
            // not supported channels
            default:
              // A null map ends the loop, which discards the whole block.
              textureLayer.map = null;
              break;
          }
          break;
        }
        case ENAB:
          this.reader.readUShort(chunk);
          break;
        case OPAC:
          this.reader.readUShort(chunk);
          this.reader.readFloat(chunk);// opacity strength
          this.reader.readVariableInt(chunk);// envelope index
          break;
        default:
          skipChunk(chunk);
          break;
      }
      // Accounts the attribute in the block header so that the header-exhausted check at the top
      // can trigger.
      finishChunk(head, chunk);
    } while (textureLayer.map != null);

    // Reached only after an unsupported channel: the rest of the header and of the block are
    // skipped, so the surface reader stays aligned.
    skipChunk(head);
    finishChunk(block, head);

    skipChunk(block);

    return null;
  }

  /**
   * Drops whatever bytes of this chunk have not been read yet.
   */
  private void skipChunk(ChunkHeader header) throws IOException {
    this.reader.skipRemaining(header);
  }

  /**
   * Drops the child's unread bytes, then passes both headers to ChunkReader.skipChunk; inside the
   * sub-chunk loops, parent positions change only through this call, so every child must end here.
   */
  private void finishChunk(ChunkHeader header, ChunkHeader chunk) throws IOException {
    this.reader.skipRemaining(chunk);
    ChunkReader.skipChunk(header, chunk);
  }
}

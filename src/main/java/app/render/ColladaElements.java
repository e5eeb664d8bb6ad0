package app.render;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import daldador.animation.KeyFrame;
import daldador.io.ParserUtils;
import daldador.math.Color4;
import daldador.math.Transform;
import daldador.model.JointMotion;
import daldador.model.Mesh;
import daldador.model.material.Material;
import daldador.util.FastVector;

/**
 * Maps COLLADA element names onto enum constants; lookups of names with no constant return null,
 * so callers must handle null.
 */
final class ColladaElements
{
  static enum ElementTag
  {
    COLLADA, asset, contributor, authoring_tool, library_images, image, 
    library_animations, animation, sampler, channel, library_materials, material, 
    instance_effect, library_effects, effect, 
    profile_COMMON, newparam, surface, sampler2D, technique, phong, blinn, lambert, emission, ambient, diffuse, 
    specular, shininess, transparent, transparency, extra, bump, 
    library_geometries, geometry, mesh, technique_common, 
    accessor, param, vertices, polylist, input, vcount, p, v, triangles, polygons, 
    library_controllers, controller, morph, targets, skin, IDREF_array, Name_array, bind_shape_matrix, joints, vertex_weights, 
    library_nodes, library_visual_scenes, visual_scene, node, translate, rotate, scale, matrix, 
    instance_node, instance_geometry, bind_material, instance_material, instance_controller, 
    texture, source, init_from, Float, color, float_array;

    /**
     * Unknown tags return null. "float" is matched by hand because a Java constant cannot be named
     * after the keyword, so the element maps to Float.
     */
    static final ElementTag fromTag(String paramString)
    {
      try {
        return valueOf(paramString);
      } catch (Throwable localException) {
        if (paramString.equals("float")) {
          return Float;
        }
      }
      return null;
    }
  }

  static enum Axis
  {
    ALL, X, Y, Z, ANGLE, UNKNOW;

    /**
     * A missing axis (null) means the whole value (ALL). Any name that is not a constant yields
     * UNKNOW rather than throwing.
     */
    static final Axis fromString(String paramString) {
      if (paramString == null) {
        return ALL;
      }
      try {
        return valueOf(paramString);
      } catch (Throwable localThrowable) {
      }
      return UNKNOW;
    }
  }

  static enum Semantic
  {
    POSITION, VERTEX, TEXCOORD, NORMAL, JOINT, WEIGHT, INV_BIND_MATRIX, 
    INPUT, OUTPUT, INTERPOLATION, 
    MORPH_TARGET, MORPH_WEIGHT, UNKNOWN;

    /**
     * Unrecognised or null semantics fall back to UNKNOWN, because the exception from valueOf is
     * swallowed.
     */
    static final Semantic fromString(String paramString) {
      try {
        return valueOf(paramString);
      } catch (Throwable localThrowable) {
      }
      return UNKNOWN;
    }
  }

  static enum AttributeName
  {
    id, name, type, url, material, count, stride, sid, semantic, source, offset, texture, 
    symbol, target, version, opaque;

    /**
     * Returns null for attributes with no constant, so unknown attributes can be ignored.
     */
    static final AttributeName fromName(String paramString) {
      try {
        return valueOf(paramString);
      } catch (Throwable localThrowable) {
      }
      return null;
    }
  }

  static final class Reference { String id;
    String url;
  }

  static final class Image { String id;
    String name;
    String url;
  }

  static final class Input {
    String source;
    int offset;
    ColladaElements.Semantic semantic = ColladaElements.Semantic.UNKNOWN;
  }

  static final class FloatData
  {
    final int count;
    final float[] values;
    final String sid;

    FloatData(int paramInt, float[] paramArrayOfFloat, String paramString)
    {
      count = paramInt;
      values = paramArrayOfFloat;
      sid = paramString;
    } }

  static final class NodeInstance {
    String url;
  }

  static final class Source {
    Accessor primitive;
    String name;
    XmlElement node;

    /**
     * Holds only when both node and primitive exist and count and stride are non-zero; a declared
     * but empty accessor reports no data.
     */
    final boolean hasData() { return (node != null) && (primitive != null) && ((primitive.count != 0) && (primitive.stride != 0));
    } }

  static final class Accessor { int count;
    int stride;
    final FastVector<Param> params = new FastVector();
  }

  static final class Param {
  }

  static final class SourcePair {
    final Source first;
    final Source second;

    SourcePair(Source paramSource1, Source paramSource2) {
      first = paramSource1;
      second = paramSource2;
    } }

  static final class Vertices {
    String id;
    final FastVector<Source> inputs = new FastVector();

    final FastVector<Input> params = new FastVector();
  }

  static final class Geometry {
    String id;
    String name;
    final FastVector<Source> sources = new FastVector();

    VertexInputs accessor;
    Mesh mesh = null;
    HashMap<Integer, String> nameByIndex = new HashMap();

    boolean loaded = false;

    final FastVector<Primitive> primitives = new FastVector();
  }

  static abstract class Primitive {
    String material;
    int stride;
    final FastVector<Input> inputs = new FastVector();

    ArrayBuilder buffer;

    IntArrayBuilder vcount;

    boolean hasData()
    {
      return (buffer != null) && (buffer.length > 0);
    }

    abstract void prepareBuffer();
  }

  /**
   * Fills a fixed-size array from whitespace-separated text that may arrive in several chunks.
   * Call parseTokens for each chunk, then finish, then read the array.
   */
  static abstract class ArrayBuilder
  {
    protected int index = 0;

    private String pending = null;
    final Object array;
    int length;

    ArrayBuilder(int paramInt, Object paramObject) {
      length = paramInt;
      array = paramObject;
    }

    void begin() {
    }

    final void parseTokens(String paramString) {
      // Joins a token held over from the previous chunk with the start of this one. For example,
      // "1.5 2." then "25" gives 2.25, not two numbers.
      if (pending != null) {
        paramString = new StringBuilder(String.valueOf(pending)).append(paramString).toString();
        pending = null;
      }
      StringTokenizer localStringTokenizer = new StringTokenizer(paramString);
      while (localStringTokenizer.hasMoreElements()) {
        String str = localStringTokenizer.nextToken();
        // a last token not followed by whitespace may continue in the next chunk
        if ((!localStringTokenizer.hasMoreElements()) && (!" \t\n\r\f".contains(paramString.substring(paramString.length() - 1, paramString.length()))))
        {
          pending = str;
          continue;
        }
        addToken(str);
      }
    }

    /**
     * A trailing newline makes any held-over token the last complete token, so it is added.
     * Without this the final value would be lost.
     */
    void finish() {
      parseTokens("\n");
    }

    /**
     * Fewer tokens than length is an error here. More tokens than length fails earlier, in
     * addToken, with an index error.
     */
    protected Object getArray() {
      if (length > index) {
        throw new RuntimeException("Uncomplete array");
      }
      return array;
    }
    abstract void addToken(String paramString);
  }

  static final class Triangles extends Primitive
  {
    void prepareBuffer()
    {
      if (buffer != null) {
        return;
      }
      // Three index tuples per triangle, one entry per input. For example, stride 4 with 2 inputs
      // gives 4 * 3 * 2 = 24 ints. A zero product leaves buffer null, so hasData stays false.
      int i = stride * 3 * inputs.size();
      if (i > 0)
        buffer = new IntArrayBuilder(i);
    }
  }

  static final class Polygons extends Primitive
  {
    void prepareBuffer() {
      if (buffer != null) {
        return;
      }
      // One matrix row per polygon (stride rows), each sized per input count.
      if (stride > 0)
        buffer = new IntMatrixBuilder(stride, inputs.size());
    }
  }

  static final class VertexInputs
  {
    String source;
    final FastVector<Input> params = new FastVector();
  }

  static final class Skin
  {
    String id;

    FloatsBuilder bindShapeMatrix;
    final FastVector<Source> joints = new FastVector();

    VertexWeightsBuilder weights;

    final FastVector<Input> params = new FastVector();
  }

  static final class Controller {
    String id;
    Skin skin;
    Vertices vertices;

    final boolean hasSkin() { return (skin != null) && (skin.weights != null);
    }

    final boolean hasVertices() {
      return vertices != null;
    }
  }

  static final class Node {
    String id;
    String name;
    String sid;
    String type;

    ColladaElements.NodeInstance controller;
    ColladaElements.Instance animation;
    ColladaElements.Instance parentAnimation;

    String transformSid = null;
    final FastVector<ColladaElements.FloatData> sources = new FastVector();
    final FastVector<Node> children = new FastVector();

    /**
     * Returns the first source whose sid matches, or null. The argument must not be null.
     */
    final ColladaElements.FloatData findSource(String paramString) {
      Iterator localIterator = sources.iterator();
      while (localIterator.hasNext()) {
        ColladaElements.FloatData localFloatData = (ColladaElements.FloatData)localIterator.next();
        if (paramString.equals(localFloatData.sid)) {
          return localFloatData;
        }
      }
      return null;
    }

    /**
     * Tags the new source with whichever sid is current when the data is read.
     */
    final void addSource(int paramInt, float[] paramArrayOfFloat) {
      sources.add(new ColladaElements.FloatData(paramInt, paramArrayOfFloat, transformSid));
    }

    final boolean hasController() {
      return controller != null;
    }

    /**
     * IDREF_array references resolve by id. Every other reference kind uses name, which may be
     * null.
     */
    final String getId(ColladaElements.ElementTag paramElementTag) {
      switch (paramElementTag) {
      case IDREF_array:
        return id;
      }
      return name;
    }

    /**
     * Prefers id for IDREF_array and name otherwise, falling back to the other when the preferred
     * one is null.
     */
    final String getName(ColladaElements.ElementTag paramElementTag) {
      switch (paramElementTag) {
      case IDREF_array:
        if (id != null) return id;
        return name;
      }
      if (name != null) return name;
      return id;
    }

    final String getIdOrName(ColladaElements.ElementTag paramElementTag)
    {
      String str;
      if ((str = getId(paramElementTag)) == null) str = getName(paramElementTag);
      return str;
    }

    final String getDisplayName() {
      if (sid == null) return id;
      return sid;
    }

    final boolean isJoint() {
      return (type != null) && (type.equals("JOINT"));
    } }

  static final class Instance { String name;
    final FastVector<ColladaElements.Channel> channels = new FastVector();
  }

  static final class Channel { String target;
    String source;
  }

  static final class Target { String id;
    String target;

    /**
     * Returns the part before the last "/", or null without one. For example, "a/b.c" gives "a".
     * target must be set.
     */
    final String getDirectory() {
      int i;
      if ((i = target.lastIndexOf("/")) >= 0) return target.substring(0, i);
      return null;
    }

    /**
     * Returns the text after the last ".", or null without one. For example, "a/b.c" gives "c".
     */
    final String getExtension()
    {
      String str = null;
      int i;
      if ((i = target.lastIndexOf(".")) >= 0)
        str = target.substring(i + 1);
      return str;
    }
  }

  static final class Library
  {
    final FastVector<Source> sources = new FastVector();

    final FastVector<ColladaElements.Sampler> samplers = new FastVector();
    final FastVector<Target> channels = new FastVector();
  }

  static final class Sampler {
    String id;
    ColladaElements.Input input;
    ColladaElements.Input output;
  }

  static final class JointAnimation
  {
    final JointMotion motion;
    final int count;
    private String[] names;
    final Transform[] transforms;
    final KeyFrame<Transform>[] keyFrames;
    final ElementTag tag;

    /**
     * transforms and keyFrames are parallel to names. Slot i belongs to the joint whose index
     * indexOf returns as i.
     */
    JointAnimation(JointMotion paramJointMotion, String[] paramArrayOfString, ElementTag paramElementTag)
    {
      tag = paramElementTag;

      motion = paramJointMotion;
      names = paramArrayOfString;
      count = names.length;

      transforms = new Transform[count];
      keyFrames = new KeyFrame[count];
    }

    /**
     * Returns -1 when the name is absent. Every entry in names must be non-null.
     */
    final int indexOf(String paramString) {
      for (int i = 0; i < names.length; i++) {
        if (names[i].equals(paramString)) {
          return i;
        }
      }
      return -1;
    }
  }

static final class VertexWeightsBuilder
{
int count;
IntArrayBuilder vcount;
ArrayBuilder v;
final FastVector<Input> inputs = new FastVector();

/**
 * vcount holds the per-vertex influence counts, so the v size is their sum times the input
 * count. For example, counts 2 3 1 with 2 inputs give 12. getInts throws if the counts are
 * incomplete.
 */
void prepareBuffer()
{
  if (v != null) {
    return;
  }
  if (vcount != null) {
    int j = 0;
    int[] arrayOfInt;
    int i = (arrayOfInt = vcount.getInts()).length;
    for (int k = 0; k < i; k++) {
      int m = arrayOfInt[k];
      j += m;
    }
    v = new IntArrayBuilder(j * inputs.size());
  }
}

/**
 * Weights are usable only once both the counts and the index data exist.
 */
final boolean hasData()
{
  return (vcount != null) && (v != null) && (v.length > 0);
}
}

static final class WeightIndexBuilder extends Primitive
{
void prepareBuffer()
{
  if (buffer != null) {
    return;
  }
  if (vcount != null) {
    int j = 0;
    int[] arrayOfInt;
    int i = (arrayOfInt = vcount.getInts()).length;
    for (int k = 0; k < i; k++) {
      int m = arrayOfInt[k];
      j += m;
    }
    buffer = new IntArrayBuilder(j * inputs.size());
  }
}

final boolean hasData()
{
  return (vcount != null) && (super.hasData());
}
}

static final class XmlElement
{
final ElementTag tag;
int count;

FloatsBuilder matrix;

NamesBuilder names;

XmlElement(ElementTag paramElementTag)
{
  tag = paramElementTag;
}
}

static final class FloatsBuilder extends ArrayBuilder
{
FloatsBuilder(int paramInt) {
  super(paramInt, new float[paramInt]);
}

final void addToken(String paramString)
{
  ((float[])array)[(this.index++)] = ParserUtils.parseFloat(paramString);
}

final float[] getFloats() {
  return (float[])getArray();
}
}

static final class IntArrayBuilder extends ArrayBuilder
{
IntArrayBuilder(int paramInt) {
  super(paramInt, new int[paramInt]);
}

final void addToken(String paramString)
{
  ((int[])array)[(this.index++)] = ParserUtils.parseInt(paramString);
}

final int[] getInts() {
  return (int[])getArray();
}
}

static final class NamesBuilder extends ArrayBuilder
{
NamesBuilder(int paramInt) {
  super(paramInt, new String[paramInt]);
}

final void addToken(String paramString)
{
  ((String[])array)[(this.index++)] = new String(paramString);
}

final String[] getStrings() {
  return (String[])getArray();
}
}

static final class IntMatrixBuilder extends ArrayBuilder {
private int rowLength;
private int row = 0;

/**
 * The first argument is the number of rows (polygons). The second is the number of ints per
 * vertex, which is also the growth step when a row overflows.
 */
IntMatrixBuilder(int paramInt1, int paramInt2)
{
  super(paramInt1, new int[paramInt1][]);
  rowLength = paramInt2;
}

final void begin()
{
  super.begin();
  int[][] arrayOfInt = (int[][])array;
  // a new row starts with the previous row's length, or 3 per input for the first
  int i = row == 0 ? 3 * rowLength : arrayOfInt[(row - 1)].length;
  arrayOfInt[row] = new int[i];
  // Each row tracks its own fill position and capacity.
  length = i;index = 0;
}

protected final Object getArray()
{
  int[][] arrayOfInt;
  // The matrix counts as complete only after finish has run once for every row.
  if (row != (arrayOfInt = (int[][])array).length) {
    throw new RuntimeException("Uncomplete array");
  }
  return arrayOfInt;
}

final void finish() {
  // Flushes any held-over token into the current row before it is trimmed.
  super.finish();
  int[][] arrayOfInt = (int[][])array;
  if (index != length) {
    // Shrinks the row to the tokens actually read, so rows keep their true polygon sizes.
    int[] arrayOfInt2 = new int[index];
    System.arraycopy(arrayOfInt[row], 0, arrayOfInt2, 0, arrayOfInt2.length);
    arrayOfInt[row] = arrayOfInt2;
    index = length = arrayOfInt2.length;
  }
  if (index != length) {
    throw new RuntimeException("Uncomplete array");
  }
  row += 1;
}

final void addToken(String paramString)
{
  try
  {
    int[][] arrayOfInt = (int[][])array;
    // Grows the row by one vertex's worth of ints. For example, with rowLength 2 a full 6-int row
    // becomes 8.
    if (index >= length) {
      int[] newArray = new int[length + rowLength];
      System.arraycopy(arrayOfInt[row], 0, newArray, 0, index);
      arrayOfInt[row] = newArray;
      length = newArray.length;
    }
    arrayOfInt[row][(this.index++)] = ParserUtils.parseInt(paramString);
  } catch (RuntimeException localRuntimeException) {
    localRuntimeException.printStackTrace();throw localRuntimeException;
  }
}

final int[][] getRows()
{
  return (int[][])getArray();
}
}

static final class EffectParams {
String name;
String sid;
String type;
String texture;
String image;
Color4 color = null;

Integer index = null;
Float transparency = null;
final Material material = new Material();
final FastVector<Binding> bindings = new FastVector();

/**
 * Multiplies transparency by colour alpha, treating a missing factor as 1. For example, 0.5 * 0.8
 * gives 0.4.
 */
final float getOpacity() {
  float f = 1.0F;
  if (transparency != null) f *= transparency;
  if (color != null) f *= color.getA();
  return f;
}

/**
 * Multiplies transparency by the mean of R, G and B. For example, a colour of 0.3, 0.6, 0.9 with
 * no transparency gives 0.6.
 */
final float getLuminance() {
  float f = 1.0F;
  if (transparency != null) f *= transparency;
  if (color != null) f *= (color.getR() + color.getG() + color.getB()) / 3.0F;
  return f;
}
}

static final class Binding {
String name;
String value;
String target;
}
}

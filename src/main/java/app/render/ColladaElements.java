/*
 * Holds the data objects and text-to-array builders used while reading a COLLADA XML document. The
 * enums turn element, attribute, semantic and axis names into constants; unknown text gives null
 * or an UNKNOWN-style value. Each ArrayBuilder subclass fills a preallocated array from character
 * data that may arrive in several chunks through parseTokens, then finish flushes the last token.
 * getArray throws until as many tokens have arrived as the declared length. Primitive and
 * vertex-weight buffers are sized from stride, input count or the sum of vcount entries, so vcount
 * must be complete before prepareBuffer is called.
 */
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
     * valueOf throws for any name that is not a constant. The catch maps the text "float" to
     * Float, because float is a Java keyword and cannot name a constant; any other unknown name
     * gives null.
     */
    static final ElementTag fromTag(String name)
    {
      try {
        return valueOf(name);
      } catch (Throwable ignored) {
        if (name.equals("float")) {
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
     * A missing name means the whole value (ALL); a name that matches no constant gives UNKNOW
     * rather than null, so callers never get null back.
     */
    static final Axis fromString(String name) {
      if (name == null) {
        return ALL;
      }
      try {
        return valueOf(name);
      } catch (Throwable ignored) {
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
     * Any name that matches no constant gives UNKNOWN, including null, since valueOf's
     * NullPointerException is caught too.
     */
    static final Semantic fromString(String name) {
      try {
        return valueOf(name);
      } catch (Throwable ignored) {
      }
      return UNKNOWN;
    }
  }

  static enum AttributeName
  {
    id, name, type, url, material, count, stride, sid, semantic, source, offset, texture, 
    symbol, target, version, opaque;

    /**
     * Returns null for unrecognised attributes, so callers must check for null before switching on
     * the result.
     */
    static final AttributeName fromName(String name) {
      try {
        return valueOf(name);
      } catch (Throwable ignored) {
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
    /**
     * Stays UNKNOWN until a semantic attribute is read, so an input with no semantic is never
     * null.
     */
    ColladaElements.Semantic semantic = ColladaElements.Semantic.UNKNOWN;
  }

  static final class FloatData
  {
    final int count;
    final float[] values;
    final String sid;

    FloatData(int count, float[] values, String sid)
    {
      this.count = count;
      this.values = values;
      this.sid = sid;
    } }

  static final class NodeInstance {
    String url;
  }

  static final class Source {
    Accessor primitive;
    String name;
    XmlElement node;

    /**
     * A source counts as usable only with both its XML element and an accessor whose count and
     * stride are nonzero.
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

    SourcePair(Source first, Source second) {
      this.first = first;
      this.second = second;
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

    /**
     * True only once prepareBuffer has created a buffer with a positive declared length.
     */
    boolean hasData()
    {
      return (buffer != null) && (buffer.length > 0);
    }

    /**
     * Implementations return early when a buffer already exists, so repeated calls keep the tokens
     * already parsed.
     */
    abstract void prepareBuffer();
  }

  static abstract class ArrayBuilder
  {
    /**
     * Next slot to write; getArray compares it with length to detect missing tokens.
     */
    protected int index = 0;

    /**
     * Holds a token cut off at the end of one chunk, to be joined with the start of the next.
     */
    private String pending = null;
    final Object array;
    int length;

    ArrayBuilder(int length, Object array) {
      this.length = length;
      this.array = array;
    }

    void begin() {
    }

    /**
     * Example: chunks "10 2" and "0 3 " yield 10, 20, 3. In the first chunk, "2" is the last token
     * and the text ends in a digit, so it is held back. The second call parses "20 3 ", and "3" is
     * added because a space follows it.
     */
    final void parseTokens(String text) {
      if (pending != null) {
        text = new StringBuilder(String.valueOf(pending)).append(text).toString();
        pending = null;
      }
      StringTokenizer tokenizer = new StringTokenizer(text);
      while (tokenizer.hasMoreElements()) {
        String str = tokenizer.nextToken();
        // a last token not followed by whitespace may continue in the next chunk
        if ((!tokenizer.hasMoreElements()) && (!" \t\n\r\f".contains(text.substring(text.length() - 1, text.length()))))
        {
          pending = str;
          continue;
        }
        addToken(str);
      }
    }

    /**
     * Feeding a newline makes the joined text end in whitespace, so any held token is added; with
     * nothing pending it adds no tokens.
     */
    void finish() {
      parseTokens("\n");
    }

    protected Object getArray() {
      // Throws when fewer tokens than length were added. In the fixed-size builders, too many
      // tokens fail earlier, as an out-of-bounds write in addToken.
      if (length > index) {
        throw new RuntimeException("Uncomplete array");
      }
      return array;
    }
    abstract void addToken(String token);
  }

  static final class Triangles extends Primitive
  {
    void prepareBuffer()
    {
      if (buffer != null) {
        return;
      }
      // Size is stride times 3 times the input count, e.g. stride 2 with 3 inputs gives 18 ints. A
      // non-positive product leaves buffer null, so hasData stays false.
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
      // One row per unit of stride; each row starts with room for 3 values per input and grows
      // while tokens are added.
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

    /**
     * A skin element alone is not enough; its vertex weights must have been created too.
     */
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
     * Linear scan that returns the first source with a matching sid; sid must not be null.
     */
    final ColladaElements.FloatData findSource(String sid) {
      Iterator iterator = sources.iterator();
      while (iterator.hasNext()) {
        ColladaElements.FloatData source = (ColladaElements.FloatData)iterator.next();
        if (sid.equals(source.sid)) {
          return source;
        }
      }
      return null;
    }

    /**
     * Tags the data with the current transformSid, so that field must be set before this call for
     * findSource to find it.
     */
    final void addSource(int count, float[] values) {
      sources.add(new ColladaElements.FloatData(count, values, transformSid));
    }

    final boolean hasController() {
      return controller != null;
    }

    /**
     * Only IDREF_array gives the id; every other tag gives the name, which may be null.
     */
    final String getId(ColladaElements.ElementTag elementTag) {
      switch (elementTag) {
      case IDREF_array:
        return id;
      }
      return name;
    }

    /**
     * Prefers id for IDREF_array and name otherwise, falling back to the other field when the
     * preferred one is null.
     */
    final String getName(ColladaElements.ElementTag elementTag) {
      switch (elementTag) {
      case IDREF_array:
        if (id != null) return id;
        return name;
      }
      if (name != null) return name;
      return id;
    }

    /**
     * With the fallbacks in getName this returns the same value as getName: for IDREF_array a null
     * id falls to name, otherwise a null name falls to id.
     */
    final String getIdOrName(ColladaElements.ElementTag elementTag)
    {
      String str;
      if ((str = getId(elementTag)) == null) str = getName(elementTag);
      return str;
    }

    /**
     * The sid is preferred; the id is used only when there is no sid.
     */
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
     * Returns the text before the last slash, e.g. "a/b/c.png" gives "a/b"; null when there is no
     * slash.
     */
    final String getDirectory() {
      int i;
      if ((i = target.lastIndexOf("/")) >= 0) return target.substring(0, i);
      return null;
    }

    /**
     * Returns the text after the last dot, e.g. "a/b/c.png" gives "png". A dot only in the
     * directory, as in "a.b/c", gives "b/c".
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
     * Creates one transform slot and one key-frame slot for each name; count stays fixed at the
     * number of names.
     */
    JointAnimation(JointMotion motion, String[] names, ElementTag tag)
    {
      this.tag = tag;

      this.motion = motion;
      this.names = names;
      count = names.length;

      transforms = new Transform[count];
      keyFrames = new KeyFrame[count];
    }

    /**
     * Returns the first matching position or -1. Every entry in names must be non-null.
     */
    final int indexOf(String name) {
      for (int i = 0; i < names.length; i++) {
        if (names[i].equals(name)) {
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
    int[] counts;
    int i = (counts = vcount.getInts()).length;
    for (int k = 0; k < i; k++) {
      j += counts[k];
    }
    v = new IntArrayBuilder(j * inputs.size());
  }
}

/**
 * Requires the counts and a positive-length index buffer; prepareBuffer leaves v null until vcount
 * is set.
 */
final boolean hasData()
{
  return (vcount != null) && (v != null) && (v.length > 0);
}
}

static final class WeightIndexBuilder extends Primitive
{
/**
 * Same sizing as VertexWeightsBuilder but into the inherited buffer, e.g. counts 3 and 4 with 2
 * inputs give 14 ints. getInts throws if vcount is not complete.
 */
void prepareBuffer()
{
  if (buffer != null) {
    return;
  }
  if (vcount != null) {
    int j = 0;
    int[] counts;
    int i = (counts = vcount.getInts()).length;
    for (int k = 0; k < i; k++) {
      j += counts[k];
    }
    buffer = new IntArrayBuilder(j * inputs.size());
  }
}

final boolean hasData()
{
  // Unlike the base check, this also requires vcount to be present.
  return (vcount != null) && (super.hasData());
}
}

static final class XmlElement
{
final ElementTag tag;
int count;

FloatsBuilder matrix;

NamesBuilder names;

XmlElement(ElementTag tag)
{
  this.tag = tag;
}
}

static final class FloatsBuilder extends ArrayBuilder
{
FloatsBuilder(int length) {
  super(length, new float[length]);
}

/**
 * Writes at index and advances it; a token that does not parse as a float throws from ParserUtils.
 */
final void addToken(String token)
{
  ((float[])array)[(this.index++)] = ParserUtils.parseFloat(token);
}

final float[] getFloats() {
  return (float[])getArray();
}
}

static final class IntArrayBuilder extends ArrayBuilder
{
IntArrayBuilder(int length) {
  super(length, new int[length]);
}

final void addToken(String token)
{
  ((int[])array)[(this.index++)] = ParserUtils.parseInt(token);
}

final int[] getInts() {
  return (int[])getArray();
}
}

static final class NamesBuilder extends ArrayBuilder
{
NamesBuilder(int length) {
  super(length, new String[length]);
}

final void addToken(String token)
{
  ((String[])array)[(this.index++)] = new String(token);
}

final String[] getStrings() {
  return (String[])getArray();
}
}

/**
 * Holds rowCount rows of ints whose lengths are not known ahead of time. The inherited length and
 * index are reused for the current row, and each row grows in steps of rowLength.
 */
static final class IntMatrixBuilder extends ArrayBuilder {
private int rowLength;
private int row = 0;

IntMatrixBuilder(int rowCount, int rowLength)
{
  super(rowCount, new int[rowCount][]);
  this.rowLength = rowLength;
}

/**
 * Must be called before each row's tokens. It allocates that row and resets length and index to
 * it.
 */
final void begin()
{
  super.begin();
  int[][] rows = (int[][])array;
  // a new row starts with the previous row's length, or 3 per input for the first
  int i = row == 0 ? 3 * rowLength : rows[(row - 1)].length;
  rows[row] = new int[i];
  length = i;index = 0;
}

/**
 * Complete only when finish has advanced past every row; the token count of a single row is not
 * checked here.
 */
protected final Object getArray()
{
  int[][] rows;
  if (row != (rows = (int[][])array).length) {
    throw new RuntimeException("Uncomplete array");
  }
  return rows;
}

/**
 * Flushes any held token, trims the row to the tokens read and moves to the next row. E.g. a row
 * with room for 9 holding 4 values becomes int[4], and the next row then starts with room for 4.
 */
final void finish() {
  super.finish();
  int[][] rows = (int[][])array;
  if (index != length) {
    int[] trimmed = new int[index];
    System.arraycopy(rows[row], 0, trimmed, 0, trimmed.length);
    rows[row] = trimmed;
    index = length = trimmed.length;
  }
  if (index != length) {
    throw new RuntimeException("Uncomplete array");
  }
  row += 1;
}

final void addToken(String token)
{
  try
  {
    int[][] rows = (int[][])array;
    // When the row is full it grows by rowLength, e.g. from 9 to 12 with 3 inputs, copying the
    // values already read.
    if (index >= length) {
      int[] newArray = new int[length + rowLength];
      System.arraycopy(rows[row], 0, newArray, 0, index);
      rows[row] = newArray;
      length = newArray.length;
    }
    rows[row][(this.index++)] = ParserUtils.parseInt(token);
  } catch (RuntimeException e) {
    // The exception is printed and then rethrown, so the caller still sees the failure.
    e.printStackTrace();throw e;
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
 * Multiplies transparency by the colour's alpha, each taken as 1 when absent, e.g. 0.5 and 0.8
 * give 0.4.
 */
final float getOpacity() {
  float f = 1.0F;
  if (transparency != null) f *= transparency;
  if (color != null) f *= color.getA();
  return f;
}

/**
 * Multiplies transparency by the mean of the colour's red, green and blue, e.g. 0.5 with (1, 0.5,
 * 0) gives 0.25.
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

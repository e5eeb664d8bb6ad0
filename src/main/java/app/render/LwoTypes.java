package app.render;

import java.util.HashMap;

import daldador.math.Color3;
import daldador.math.Color4;
import daldador.math.Transform;
import daldador.math.Vec2;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.Joint;
import daldador.model.material.Map;
import daldador.model.material.Material;
import daldador.util.FastVector;

/**
 * LWO interchange types and records.
 */
public final class LwoTypes {
    /**
     * Supported LWO form tags.
     */
    public enum FormTag {
        /**
         * Generic IFF form block.
         */
        FORM
    }
    /**
     * Supported LWO form versions.
     */
    public enum FormVersion {
        /**
         * LWO2 form header.
         */
        LWO2
    }

    /**
     * Known LWO chunk identifiers.
     */
    enum ChunkId {
        /** Layer chunk */
        LAYR,
        /** Point list chunk */
        PNTS,
        /** Polygon list chunk */
        POLS,
        /** Vertex map chunk */
        VMAP,
        /** Vertex map delta chunk */
        VMAD,
        /** Polygon tag chunk */
        PTAG,
        /** String tag chunk */
        TAGS,
        /** Envelope chunk */
        ENVL,
        /** Clip definition chunk */
        CLIP,
        /** Surface data chunk */
        SURF,
        /** Fallback for unknown chunks */
        UNKNOWN
    }
    /**
     * Known envelope flags.
     */
    enum EnvelopeFlag {
        /** Pre-behavior flag */
        PRE,
        /** Post-behavior flag */
        POST,
        /** Keyed flag */
        KEY,
        /** Span flag */
        SPAN,
        /** Name flag */
        NAME,
        /** Fallback for unknown flags */
        UNKNOWN
    }

    /**
     * Known key interpolation modes.
     */
    enum KeyInterpolation {
        /** Step interpolation */
        STEP,
        /** Linear interpolation */
        LINE,
        /** TCB interpolation */
        TCB,
        /** Hermite interpolation */
        HERM,
        /** Bezier interpolation */
        BEZI,
        /** Bezier2 interpolation */
        BEZ2,
        /** Fallback for unknown interpolation */
        UNKNOWN
    }

    /**
     * Known polygon parent types.
     */
    enum ParentType {
        /** Face polygons */
        FACE,
        /** Patch polygons */
        PTCH,
        /** Bone polygons */
        BONE,
        /** Fallback for unknown parent types */
        UNKNOWN
    }

    /**
     * Known polygon tag types.
     */
    enum PolyTagType {
        /** Surface tag */
        SURF,
        /** Bone weights tag */
        BNWT,
        /** Bone tag */
        BONE,
        /** Bone uplift tag */
        BNUP,
        /** Smoothing group tag */
        SMGP,
        /** Fallback for unknown tag types */
        UNKNOWN
    }

    /**
     * Known surface channels.
     */
    enum SurfaceChannel {
        /** Color channel */
        COLR,
        /** Diffuse channel */
        DIFF,
        /** Specular channel */
        SPEC,
        /** Glossiness channel */
        GLOS,
        /** Reflection channel */
        REFL,
        /** Transparency channel */
        TRAN,
        /** Refraction index channel */
        RIND,
        /** Bump channel */
        BUMP,
        /** Fallback for unknown channels */
        UNKNOWN
    }

    /**
     * Known projection modes.
     */
    enum ProjectionKind {
        /** Image projection */
        IMAG,
        /** Projection mode */
        PROJ,
        /** Axis projection */
        AXIS,
        /** Width wrap */
        WRPW,
        /** Height wrap */
        WRPH,
        /** Fallback for unknown projection modes */
        UNKNOWN
    }

    /**
     * Known texture mapping types.
     */
    enum TextureMapType {
        /** Texture map */
        TMAP,
        /** Fallback for unknown texture map types */
        UNKNOWN
    }

    /**
     * Attribute kinds that only have a fallback value.
     */
    enum ProceduralAttr {
        /** Fallback for unknown attributes */
        UNKNOWN
    }

    /**
     * Known image kinds inside surface data.
     */
    enum ImageKind {
        /** Still image reference */
        STIL,
        /** Fallback for unknown image kinds */
        UNKNOWN
    }

    /**
     * Known texture channels.
     */
    enum TextureChannel {
        /** Color channel */
        COLR,
        /** Diffuse channel */
        DIFF,
        /** Specular channel */
        SPEC,
        /** Transparency channel */
        TRAN,
        /** Smoothing angle channel */
        SMAN,
        /** Reflection image channel */
        RIMG,
        /** Transparency image channel */
        TIMG,
        /** Alpha channel */
        ALPH,
        /** Block channel */
        BLOK,
        /** Fallback for unknown channels */
        UNKNOWN
    }

    /**
     * Known block attributes.
     */
    enum BlockAttr {
        /** Channel index attribute */
        CHAN,
        /** Enable flag */
        ENAB,
        /** Opacity value */
        OPAC,
        /** Fallback for unknown block attributes */
        UNKNOWN
    }

    /**
     * Known block types.
     */
    enum BlockType {
        /** Image map block */
        IMAP,
        /** Procedural block */
        PROC,
        /** Fallback for unknown block types */
        UNKNOWN
    }

    /**
     * Known value kinds stored in vertex maps.
     */
    enum ValueKind {
        /** Weight values */
        WGHT,
        /** Texture coordinate values */
        TXUV,
        /** RGB color values */
        RGB,
        /** RGBA color values */
        RGBA,
        /** Fallback for unknown value kinds */
        UNKNOWN
    }

    /**
     * Keyed container for values by index pair.
     *
     * @param <T> value type
     */
    static final class KeyedValues<T> {
        /**
         * Keys are matched by value through IntPair.equals and hashCode. A pair must not be
         * changed with set after it is stored as a key, or its entry can no longer be found.
         */
        HashMap<IntPair, T> values;
    }
    /**
     * Named value container.
     *
     * @param <T> value type
     */
    static final class NamedValue<T> {
        String name;
        T value;
    }
    /**
     * Vertex map payload grouped by value type.
     */
    static final class VmapData {
        /**
         * Each value kind stays null until assigned. Only floatValues is allocated up front, so it
         * can be appended to directly.
         */
        NamedValue<Vec3Array> positions;
        NamedValue<Vec2Array> uvs;
        NamedValue<Color3[]> colors3;
        NamedValue<Color4[]> colors4;
        FastVector<NamedValue<Float[]>> floatValues = new FastVector<>();
    }
    /**
     * UV map with optional weights.
     */
    static final class UvMap {
        /**
         * entries is never null. weights stays null unless assigned.
         */
        final FastVector<KeyedValues<Vec2>> entries = new FastVector<>();
        KeyedValues<Float> weights;
    }

    /**
     * Polygon list record.
     */
    static final class PolygonList {
        int[] vertexIndices;
        FastVector<WeightList> weightLists;
    }
    /**
     * Weight list data.
     */
    static final class WeightList {
        float[] values;
    }

    /**
     * Mesh geometry data for a polygon set.
     */
    static final class PolygonRecord {
        /**
         * parentType and polygons stay null until assigned, while vertices is always allocated.
         */
        ParentType parentType = null;
        FastVector<Polygon> polygons = null;
        FastVector<PolyVertex> vertices = new FastVector<>();
    }
    /**
     * Polygon vertex tag information.
     */
    static final class PolyVertex {
        PolyTagType tagType;
        FastVector<PointRef> pointRefs;
    }
    /**
     * Reference to a point with weight.
     */
    static final class PointRef {
        int index;
        int weight;
    }
    /**
     * Polygon definition.
     */
    static final class Polygon {
        int[] vertices;// vertices references
        int vertexCount;
        int flags;
        int materialIndex;
        int smoothingGroup;
    }

    /**
     * Surface data tied to polygons.
     */
    static final class SurfaceData {
        String name;
        Material material;
        float smoothing = 0f;
        FastVector<TextureLayer> textureLayers = new FastVector<>();
    }

    /**
     * Texture layer description.
     */
    static final class TextureLayer {
        /** Selects the axis returned by getDirection */
        int direction = 0;
        /** Scale value on the X axis */
        float scaleX = 1f;
        /** Scale value on the Y axis */
        float scaleY = 1f;
        int blendMode = 5;
        int index;

        Map map;
        /**
         * Only 0, 1 and 2 map to an axis. Any other direction yields null, so callers must check
         * the result.
         */
        final Vec3 getDirection() {
            switch (direction) {
                case 0:
                    return Vec3.axisY;
                case 1:
                    return Vec3.axisX;
                case 2:
                    return Vec3.axisX;
            }
            return null;
        }
    }

    /**
     * Tag name container.
     */
    static final class Tag {
        String name;
    }

    /**
     * Bone binding data with joint indices that must be assigned before use.
     */
    static final class BoneRecord {
        String name;
        int index;
        Bone bone;
        Bone parentBone;
        // -2 marks an index that has not been assigned yet
        int jointIndex = -2;
        int parentJointIndex = -2;
        NamedValue<Float[]> weightMap;
        SceneAnim.AnimChannel channel;

        /**
         * Throws IllegalStateException while the index still holds the -2 marker. Every other
         * value, including -1, is returned unchanged.
         */
        public final int getJointIndex() {
            if (jointIndex == -2) {
                throw new IllegalStateException();
            }
            return jointIndex;
        }

        /**
         * Same rule as getJointIndex, applied to the parent's index.
         */
        public final int getParentJointIndex() {
            if (parentJointIndex == -2) {
                throw new IllegalStateException();
            }
            return parentJointIndex;
        }
    }

    /**
     * Layer data with optional hierarchy.
     */
    static final class Layer {
        /**
         * index and parentIndex hold -1 until assigned.
         */
        int index = -1;
        int number;
        int flags;
        String name;
        int parentIndex = -1;
        /**
         * vmapData and uvMap stay null until assigned. The lists are always allocated, so they can
         * be appended to without a null check.
         */
        VmapData vmapData = null;
        UvMap uvMap = null;
        FastVector<PolygonRecord> polygons = new FastVector<>();
        FastVector<SurfaceData> surfaces = new FastVector<>();
        FastVector<Tag> tags = new FastVector<>();
        FastVector<Layer> children = new FastVector<>();
    }

    /**
     * Integer pair used as map key.
     */
    static final class IntPair {
        private int first;
        private int second;

        IntPair(int first, int second) {
            set(first, second);
        }

        /**
         * Returns this so one instance can be refilled and reused as a lookup key. Refilling a
         * pair that is already stored as a map key breaks its lookup.
         */
        final IntPair set(int i, int j) {
            first = i;
            second = j;
            return this;
        }

        @Override
        public final int hashCode() {
            // Gives 31 * (31 + first) + second, with int overflow wrapping. For example, (1, 2)
            // gives 31 * 32 + 2 = 994, and (0, 33) also gives 994. Equal hashes therefore do not
            // imply equal pairs; equals decides.
            final int prime = 31;
            int hashCode = prime + first;
            return prime * hashCode + second;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // IntPair is final, so this exact class check accepts the same objects an instanceof
            // test would.
            if (getClass() != obj.getClass())
                return false;
            final IntPair other = (IntPair) obj;
            if (first != other.first)
                return false;
            if (second != other.second)
                return false;
            return true;
        }
    }

    /**
     * Wraps a Joint. parent is null until assigned.
     */
    static final class Bone {
        Bone parent;
        final Joint joint;

        /**
         * The rest position becomes the joint's only key, at time 0, as a transform holding just
         * that position.
         */
        public Bone(String name, Vec3 position) {
            Transform bindPose = new Transform();
            bindPose.setPosition(position);
            joint = new Joint(name);
            joint.keys.insert(0f, bindPose);
        }
    }

}

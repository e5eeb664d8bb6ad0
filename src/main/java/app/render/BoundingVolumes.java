/*
 * Each public entry point picks one of four shared builders, either a vertex-scanning box or
 * sphere builder or a slot builder that reads a volume already stored on the geometry, and passes
 * it to collectModel or collectMesh. Those walk the model and mesh tree depth first, threading one
 * accumulated volume b through every call and combining node matrices with a pooled scratch
 * matrix. b starts as null, a builder creates it on the first geometry that contributes and grows
 * it in place afterwards, so any entry point can return null when nothing contributes. The matrix,
 * skin and combine helpers bypass the tree walk and build a volume directly.
 */
package app.render;

import daldador.animation.KeyRange;
import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.memory.MemoryAllocator;
import daldador.model.Faces;
import daldador.model.GeometryData;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.model.SkinData;
import daldador.model.SkinVertex;
import daldador.model.VertexData;
import daldador.visibility.BoundingBox;
import daldador.visibility.BoundingSphere;
import daldador.visibility.IBoundingVolume;

/**
 * Computes {@link IBoundingVolume}s (boxes and spheres) for models, meshes,
 * geometry, matrix sets and skinned vertices. Geometry is bounded either from
 * its vertex data or from the bounding volumes it already stores, optionally
 * transformed by the node matrices.
 */
public final class BoundingVolumes {

    /**
     * The builders carry no per-call state beyond the fixed slot of the slot builders, so a single
     * static instance of each serves every call.
     */
    private static final BoxVolumeBuilder boxBuilder = new BoxVolumeBuilder();
    // Stored box volume of the geometry
    private static final SlotVolumeBuilder boxSlotBuilder = new SlotVolumeBuilder(33);
    private static final SphereVolumeBuilder sphereBuilder = new SphereVolumeBuilder();
    // Stored sphere volume of the geometry
    private static final SlotVolumeBuilder sphereSlotBuilder = new SlotVolumeBuilder(34);

    /**
     * With visibleOnly a hidden model returns null, because no subtree is visited and the
     * accumulated volume stays null.
     */
    public static final BoundingBox getModelBox(final Model m, final boolean fromVertices, final boolean visibleOnly, final boolean excludeCulled) {
        return (BoundingBox) collectModel(fromVertices ? boxBuilder : boxSlotBuilder, m, null, null, true, visibleOnly, excludeCulled);
    }

    /**
     * Only the root model's own matrix is skipped: its meshes and child models are still visited
     * with volumeMatrix true, so their local matrices are still applied.
     */
    public static final BoundingBox getModelBoxUntransformed(final Model m, final boolean fromVertices, final boolean visibleOnly, final boolean excludeCulled) {
        return (BoundingBox) collectModel(fromVertices ? boxBuilder : boxSlotBuilder, m, null, null, false, visibleOnly, excludeCulled);
    }

    public static final BoundingSphere getModelSphere(final Model m, final boolean fromVertices, final boolean visibleOnly, final boolean excludeCulled) {
        return (BoundingSphere) collectModel(fromVertices ? sphereBuilder : sphereSlotBuilder, m, null, null, true, visibleOnly, excludeCulled);
    }

    public static final BoundingSphere getModelSphereUntransformed(final Model m, final boolean fromVertices, final boolean visibleOnly, final boolean excludeCulled) {
        return (BoundingSphere) collectModel(fromVertices ? sphereBuilder : sphereSlotBuilder, m, null, null, false, visibleOnly, excludeCulled);
    }

    /**
     * Culled meshes are never excluded here; ownOnly restricts the volume to this mesh's
     * geometries and skips its child meshes.
     */
    public static final BoundingBox getMeshBox(final Mesh m, final boolean fromVertices, final boolean ownOnly, final boolean visibleOnly) {
        return (BoundingBox) collectMesh(fromVertices ? boxBuilder : boxSlotBuilder, m, null, null, true, ownOnly, visibleOnly, false);
    }

    /**
     * Always reads the stored slot volumes; when ownOnly is false, child meshes are still
     * transformed by their own matrices.
     */
    public static final BoundingBox getMeshBoxUntransformed(final Mesh m, final boolean ownOnly, final boolean visibleOnly) {
        return (BoundingBox) collectMesh(boxSlotBuilder, m, null, null, false, ownOnly, visibleOnly, false);
    }

    public static final BoundingSphere getMeshSphere(final Mesh m, final boolean fromVertices, final boolean ownOnly, final boolean visibleOnly) {
        return (BoundingSphere) collectMesh(fromVertices ? sphereBuilder : sphereSlotBuilder, m, null, null, true, ownOnly, visibleOnly, false);
    }

    public static final BoundingSphere getMeshSphereUntransformed(final Mesh m, final boolean ownOnly, final boolean visibleOnly) {
        return (BoundingSphere) collectMesh(sphereSlotBuilder, m, null, null, false, ownOnly, visibleOnly, false);
    }

    /**
     * No matrix is applied; any morph positions are added to the base positions vertex by vertex,
     * and null is returned when geo or mesh is null.
     */
    public static final BoundingBox getGeometryBox(final GeometryData geo, final VertexData mesh, final VertexData morph) {
        return (BoundingBox) BoxVolumeBuilder.accumulateBoxes(null, null, geo, mesh, morph);
    }

    public static final BoundingSphere getGeometrySphere(final GeometryData geo, final VertexData mesh, final VertexData morph) {
        return (BoundingSphere) SphereVolumeBuilder.accumulateSpheres(null, null, geo, mesh, morph);
    }

    /**
     * ms and bs are read in parallel by index, so ms must be at least as long as bs; a null matrix
     * means that volume is taken as is, null volumes are skipped, and the result is null if every
     * volume is null.
     */
    public static final BoundingBox combineBoxes(final Mat4x4[] ms, final BoundingBox[] bs) {
        return (BoundingBox) SlotVolumeBuilder.combine(null, ms, bs);
    }

    public static final BoundingSphere combineSpheres(final Mat4x4[] ms, final BoundingSphere[] bs) {
        return (BoundingSphere) SlotVolumeBuilder.combine(null, ms, bs);
    }

    /**
     * Bounds only the translation part of each matrix; for example translations (0,0,0) and
     * (2,4,0) give a min of (0,0,0) and a max of (2,4,0). An empty array returns the box exactly
     * as created.
     */
    public static final BoundingBox getBoxFromMatrices(Mat4x4 parentModel, final Mat4x4[] matrices) {
        final BoundingBox box = BoundingBox.create();
        final Vec3 min = box.getMin();
        final Vec3 max = box.getMax();
        final Vec3 pos = new Vec3();
        for (final Mat4x4 m : matrices) {
            m.getTranslationWorld(pos);
            // The translation is moved into the parent's space in place before it is folded into
            // min and max.
            if (parentModel != null) parentModel.multiply(pos, pos);
            min.min(min, pos);
            max.max(max, pos);
        }
        return box;
    }

    /**
     * The center is the box center of the translations, not their average, and the radius is the
     * distance to the farthest one; with a midpoint center, (0,0,0), (1,0,0) and (4,0,0) give
     * center (2,0,0) and radius 2.
     */
    public static final BoundingSphere getSphereFromMatrices(Mat4x4 parentModel, final Mat4x4[] matrices) {
        final BoundingBox b = BoundingBox.create();
        final Vec3 min = b.getMin();
        final Vec3 max = b.getMax();
        // A separate Vec3 is kept for each translation because the center is only known after all
        // of them have been seen.
        final Vec3[] positions = new Vec3[matrices.length];
        for (int i = 0; i < matrices.length; i++) {
            final Mat4x4 m = matrices[i];
            final Vec3 pos = new Vec3();
            m.getTranslationWorld(pos);
            if (parentModel != null) parentModel.multiply(pos, pos);
            positions[i] = pos;
            min.min(min, pos);
            max.max(max, pos);
        }
        final Vec3 center = new Vec3();
        b.getCenter(center);
        float bestRadius = 0;
        for (int i = 0; i < matrices.length; i++) {
            final float d = positions[i].distance(center);
            bestRadius = MathFunc.max(d, bestRadius);
        }
        return new BoundingSphere(center, bestRadius);
    }

    /**
     * Bounds the unskinned positions of the vertices whose weights reference matrix mi, or returns
     * null when no vertex does.
     */
    public static final BoundingBox getSkinBox(final VertexData verts, final SkinData skin, final int mi) {
        return (BoundingBox) BoxVolumeBuilder.skinBox(verts, skin, mi);
    }

    public static final BoundingSphere getSkinSphere(final VertexData verts, final SkinData skin, final int mi) {
        return (BoundingSphere) SphereVolumeBuilder.skinSphere(verts, skin, mi);
    }

    /**
     * Returns null only when both matrices are null, which tells the builders to skip the
     * transform; otherwise the result lives in scratch and stays valid only until scratch is
     * freed.
     */
    private static final Mat4x4 combineMatrices(final Mat4x4 scratch, final Mat4x4 parent, final Mat4x4 local) {
        if (local == null) {
            if (parent == null) return null;
            scratch.set(parent);
        } else {
            if (parent == null) scratch.set(local);
            else scratch.multiply3x4(parent, local);
        }
        return scratch;
    }

    /**
     * Returns b unchanged for a skipped model, so hiding or culling a model drops its whole
     * subtree.
     */
    private static IBoundingVolume collectModel(final VolumeBuilder builder, final Model m, IBoundingVolume b, Mat4x4 parent, final boolean volumeMatrix, final boolean visibleOnly, final boolean excludeCulled) {
        if (visibleOnly && !m.isVisible()) return b;
        if (excludeCulled && m.isCulled()) return b;
        // Pooled matrix that may become the parent passed to every child, so it is freed only
        // after all recursion has finished.
        final Mat4x4 tmp = MemoryAllocator.allocMat();
        parent = volumeMatrix ? combineMatrices(tmp, parent, m.getMatrix(tmp)) : parent;
        for (int ix = 0; ix < m.meshes.size(); ix++) {
            // Meshes are collected with ownOnly false, so each mesh's full child tree is included.
            b = collectMesh(builder, m.meshes.get(ix), b, parent, true, false, visibleOnly, excludeCulled);
        }
        for (int ix = 0; ix < m.childs.size(); ix++) {
            b = collectModel(builder, m.childs.get(ix), b, parent, true, visibleOnly, excludeCulled);
        }
        MemoryAllocator.free(tmp);
        return b;
    }

    private static IBoundingVolume collectMesh(final VolumeBuilder builder, final Mesh m, IBoundingVolume b, Mat4x4 parent, final boolean volumeMatrix, final boolean ownOnly, final boolean visibleOnly, final boolean excludeCulled) {
        if (visibleOnly && !m.isVisible()) return b;
        if (excludeCulled && m.isCulled()) return b;
        final Mat4x4 tmp = MemoryAllocator.allocMat();
        parent = volumeMatrix ? combineMatrices(tmp, parent, m.getMatrix(tmp)) : parent;
        for (int ix = 0; ix < m.geometries.size(); ix++) {
            // Each geometry is bounded under the combined matrix of its mesh and all ancestors, or
            // untransformed when parent is null.
            b = builder.accumulate(b, parent, m.geometries.get(ix));
        }
        if (!ownOnly) {
            for (int ix = 0; ix < m.childs.size(); ix++) {
                b = collectMesh(builder, m.childs.get(ix), b, parent, true, false, visibleOnly, excludeCulled);
            }
        }
        MemoryAllocator.free(tmp);
        return b;
    }

    /**
     * accumulate returns b grown to cover geo, a new volume when b is null, or b unchanged when
     * geo contributes nothing.
     */
    static abstract class VolumeBuilder {
        public abstract IBoundingVolume accumulate(IBoundingVolume b, Mat4x4 matrix, GeometryData geo);
    }

    static final class BoxVolumeBuilder extends VolumeBuilder {
        @Override
        public final IBoundingVolume accumulate(IBoundingVolume b, final Mat4x4 matrix, final GeometryData geo) {
            final KeyRange<VertexData> range = geo.getVertexDataRange();
            // Between two animation keys the geometry is bounded at the previous and the next key
            // separately, and the two boxes are interpolated by the range's t.
            if (range.isSingleValue()) {
                return accumulateBoxes(b, matrix, geo, range.getSingleValue(), null);
            }
            final IBoundingVolume bi = accumulateBoxes(null, matrix, geo, range.getPrevious(), null);
            final IBoundingVolume bo = accumulateBoxes(null, matrix, geo, range.getNext(), null);
            // Cloning bi first keeps the interpolated result out of bi.
            final IBoundingVolume interpolated = bi.clone().interpolate(bi, bo, range.getT());
            if (b == null) return interpolated;
            b.concatenate(b, interpolated);
            return b;
        }

        /**
         * Walks the face indices rather than all positions, so only vertices used by some face
         * count; a vertex shared by several faces is visited once per face, which leaves min and
         * max unchanged. Morph offsets are added before the matrix is applied.
         */
        public static IBoundingVolume accumulateBoxes(IBoundingVolume b, final Mat4x4 matrix, final GeometryData geo, final VertexData mesh, final VertexData morph) {
            if (geo == null || mesh == null) return b;
            // The geometry is notified before its face and vertex data are read.
            geo.onVerticesAccess(false, false);
            if (b == null) b = BoundingBox.create();
            final BoundingBox box = (BoundingBox) b;
            final Vec3 min = box.getMin();
            final Vec3 max = box.getMax();
            final Vec3 pos = new Vec3();
            final Vec3 tmp = new Vec3();
            final Faces faces = geo.getFaceData().faces;
            final int[] face = new int[3];
            for (int ix = 0; ix < faces.getNumFaces(); ix++) {
                faces.get(ix, face);
                for (int j = 0; j < 3; j++) {
                    final int vi = face[j];
                    final Vec3 p = mesh.positions.get(vi, pos);
                    if (morph != null) {
                        morph.positions.get(vi, tmp);
                        p.add(tmp);
                    }
                    if (matrix != null) matrix.multiply(p, p);
                    min.min(min, p);
                    max.max(max, p);
                }
            }
            return b;
        }

        /**
         * Scans every position rather than faces; a vertex counts when any of its first
         * getNumWeights ids equals matrixIndex, for example ids {2, 5} with two weights and
         * matrixIndex 5.
         */
        public static IBoundingVolume skinBox(final VertexData mesh, final SkinData skin, final int matrixIndex) {
            if (mesh == null || skin == null) return null;
            final BoundingBox box = BoundingBox.create();
            final Vec3 min = box.getMin();
            final Vec3 max = box.getMax();
            final Vec3 pos = new Vec3();
            int count = 0;
            final Vec3Array positions = mesh.positions;
            for (int ix = 0, len = positions.length; ix < len; ix++) {
                final Vec3 p = positions.get(ix, pos);
                final SkinVertex sv = skin.skinVertices.get(ix);
                boolean ok = false;
                for (int j = 0, wlen = sv.getNumWeights(); j < wlen; j++) {
                    ok |= sv.ids[j] == matrixIndex;
                }
                if (ok) {
                    min.min(min, p);
                    max.max(max, p);
                    count++;
                }
            }
            if (count == 0) return null;
            return box;
        }

    }

    /**
     * Bounds a geometry by the volume stored in its slot, transformed by the node matrix, instead
     * of reading vertices.
     */
    static final class SlotVolumeBuilder extends VolumeBuilder {
        private int slot;

        public SlotVolumeBuilder(final int slot) {
            this.slot = slot;
        }

        @Override
        public final IBoundingVolume accumulate(final IBoundingVolume b, final Mat4x4 modelMatrix, final GeometryData geo) {
            if (geo == null) return b;
            return concatTransformed(null, b, geo.getBoundingVolume(slot), modelMatrix);
        }

        /**
         * The scratch clone is made once, at the first non-null volume that has a matrix, and then
         * reused for every later transformed volume in the array.
         */
        public static IBoundingVolume combine(IBoundingVolume b, final Mat4x4[] modelMatrices, final IBoundingVolume[] volumes) {
            IBoundingVolume tmp = null;
            for (int ix = 0, len = volumes.length; ix < len; ix++) {
                final Mat4x4 parent = modelMatrices[ix];
                final IBoundingVolume b2 = volumes[ix];
                if (b2 == null) continue;
                if (tmp == null && parent != null) tmp = b2.clone();
                b = concatTransformed(tmp, b, b2, parent);
            }
            return b;
        }

        private static IBoundingVolume concatTransformed(IBoundingVolume tmp, IBoundingVolume b, final IBoundingVolume source,
                final Mat4x4 modelMatrix) {
            if (source == null) return b;
            if (modelMatrix != null) {
                // Both branches that start a new result clone the source, because later
                // concatenations mutate b in place and would otherwise change the volume stored on
                // the geometry.
                if (b == null) return source.clone().transform(source, modelMatrix);
                if (tmp == null) tmp = source.clone();
                return b.concatenate(b, tmp.transform(source, modelMatrix));
            }
            if (b == null) return source.clone();
            return b.concatenate(b, source);
        }
    }

    static final class SphereVolumeBuilder extends VolumeBuilder {
        @Override
        public final IBoundingVolume accumulate(IBoundingVolume b, final Mat4x4 matrix, final GeometryData geo) {
            final KeyRange<VertexData> range = geo.getVertexDataRange();
            if (range.isSingleValue()) {
                return accumulateSpheres(b, matrix, geo, range.getSingleValue(), null);
            }
            final IBoundingVolume bi = accumulateSpheres(null, matrix, geo, range.getPrevious(), null);
            final IBoundingVolume bo = accumulateSpheres(null, matrix, geo, range.getNext(), null);
            // Unlike a single key, a key that yields no sphere makes this geometry contribute
            // nothing at all.
            if (bi == null || bo == null) return b;
            final IBoundingVolume interpolated = bi.clone().interpolate(bi, bo, range.getT());
            if (b == null) return interpolated;
            b.concatenate(b, interpolated);
            return b;
        }

        /**
         * Works in two passes: first it marks and counts the vertices referenced by faces, then it
         * transforms those positions in index order, bounds them with a box and takes the box
         * center and the largest distance from it as the sphere. Geometry whose faces reference no
         * vertex returns b unchanged.
         */
        public static IBoundingVolume accumulateSpheres(IBoundingVolume b, final Mat4x4 matrix, final GeometryData geo, final VertexData mesh, final VertexData morph) {
            if (geo == null || mesh == null) return b;
            geo.onVerticesAccess(false, false);
            // Indexed by vertex, so every face index must be below the number of positions.
            final boolean[] vertexUsed = new boolean[mesh.positions.length];
            int uniqueVi = 0;
            final Faces faces = geo.getFaceData().faces;
            final int[] face = new int[3];
            for (int ix = 0; ix < faces.getNumFaces(); ix++) {
                faces.get(ix, face);
                for (int j = 0; j < 3; j++) {
                    final int vi = face[j];
                    if (vertexUsed[vi]) continue;
                    vertexUsed[vi] = true;
                    uniqueVi++;
                }
            }
            if (uniqueVi == 0) return b;
            final Vec3 tmp = new Vec3();
            final BoundingBox box = BoundingBox.create();
            final Vec3 min = box.getMin();
            final Vec3 max = box.getMax();
            final Vec3[] pos = new Vec3[uniqueVi];
            // The counter is reused as the write index into pos.
            uniqueVi = 0;
            for (int ix = 0; ix < mesh.positions.length; ix++) {
                if (!vertexUsed[ix]) continue;
                final Vec3 p = new Vec3();
                mesh.positions.get(ix, p);
                if (morph != null) {
                    morph.positions.get(ix, tmp);
                    p.add(tmp);
                }
                if (matrix != null) matrix.multiply(p, p);
                pos[uniqueVi++] = p;
                min.min(min, p);
                max.max(max, p);
            }
            final Vec3 center = new Vec3();
            box.getCenter(center);
            float bestRadius = 0;
            // ix2 walks pos in the same ascending vertex order that filled it, so pos[ix2] is
            // always the position of vertex ix.
            int ix2 = 0;
            for (int ix = 0; ix < vertexUsed.length; ix++) {
                if (vertexUsed[ix]) {
                    final float d = pos[ix2++].distance(center);
                    bestRadius = MathFunc.max(d, bestRadius);
                }
            }
            final IBoundingVolume b2 = new BoundingSphere(center, bestRadius);
            if (b == null) b = b2;
            else b.concatenate(b, b2);
            return b;
        }

        public static IBoundingVolume skinSphere(final VertexData mesh, final SkinData skin, final int matrixIndex) {
            if (mesh == null || skin == null) return null;
            final Vec3Array positions = mesh.positions;
            final BoundingBox box = BoundingBox.create();
            final Vec3 min = box.getMin();
            final Vec3 max = box.getMax();
            // Indexed by vertex, with null left for vertices not bound to matrixIndex; the radius
            // loop relies on those nulls to skip them.
            final Vec3[] pos = new Vec3[positions.length];
            int count = 0;
            for (int ix = 0, len = positions.length; ix < len; ix++) {
                // A new Vec3 for each vertex, since each one is kept in pos until the radius pass.
                final Vec3 p = new Vec3();
                positions.get(ix, p);
                final SkinVertex sv = skin.skinVertices.get(ix);
                boolean ok = false;
                for (int j = 0, wlen = sv.getNumWeights(); j < wlen; j++) {
                    ok |= sv.ids[j] == matrixIndex;
                }
                if (ok) {
                    pos[ix] = p;
                    min.min(min, p);
                    max.max(max, p);
                    count++;
                }
            }
            if (count == 0) return null;
            final Vec3 center = new Vec3();
            box.getCenter(center);
            float bestRadius = 0;
            for (int ix = 0, len = positions.length; ix < len; ix++) {
                if (pos[ix] != null) bestRadius = MathFunc.max(pos[ix].distance(center), bestRadius);
            }
            return new BoundingSphere(center, bestRadius);
        }
    }
}

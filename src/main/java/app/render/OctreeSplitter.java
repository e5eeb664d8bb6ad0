/*
 * Splits a model's meshes into a tree of boxes so that large meshes with many faces become smaller
 * meshes grouped by region. split first builds the whole box tree down to maxDepth, then pushes
 * meshes down from the root. A mesh whose box fits inside one child box moves there; an oversized
 * one is broken up first per geometry, then per face, among the child boxes. OctreeNode collects
 * whole meshes and geometry pieces per box, and buildTree turns the box tree into nested Mesh
 * objects that replace the model's mesh list. Child models without transforms are split the same
 * way, and each model is initialized last.
 */
package app.render;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import daldador.math.MathFunc;
import daldador.math.Vec3;
import daldador.model.Face;
import daldador.model.FaceData;
import daldador.model.Faces;
import daldador.model.GeometryData;
import daldador.model.Mesh;
import daldador.model.Model;
import daldador.util.FastVector;
import daldador.visibility.BoundingBox;

public final class OctreeSplitter {
	public Model root;
	/**
	 * Depth at which subdivide stops creating child boxes; split on a child model starts one level
	 * deeper, so its tree has one level fewer.
	 */
	public int maxDepth;
	/**
	 * Face limit per mesh or geometry before it is split further; zero or less counts as always
	 * exceeded, so the volume test alone decides.
	 */
	public int maxFaces;
	/**
	 * Smallest box volume that may still be split; zero or less counts as always exceeded.
	 */
	public float minVolume;

	public OctreeSplitter(Model root, int maxDepth, int maxFaces, float minVolume) {
		super();
		this.root = root;
		this.maxDepth = maxDepth;
		this.maxFaces = maxFaces;
		this.minVolume = minVolume;
	}
	
	/* split */
	public final void split(Model model, BoundingBox parentBB, int depth) {
		// Builds a fresh box tree over parentBB for this model, so every nested model splits
		// against the same bounds and depth only shortens its tree. The root's own entities become
		// top-level meshes, and each root child becomes one wrapper mesh, dropped when it has
		// neither geometries nor children.
		BoundingBox bbox = parentBB;
		
		/* Create root-node */
		OctreeNode rootNode = new OctreeNode(bbox, 0, 0);
		
		/* Subdivide root-node */
		subdivide(rootNode, depth);
		
		/* Add meshes at octree node */
		for(Mesh mesh : model.meshes){
			rootNode.meshes.add(mesh);
		}
		
		/* Distribute primitives */
		FastVector<Mesh> meshes = new FastVector<>();
		// Must run after the meshes are added to the root and after subdivide, since distribute
		// reads node.meshes and the child arrays filled above.
		distribute(rootNode);
		
		/* Set result meshes */
		for(Mesh octMesh : rootNode.collectMeshes()){
			meshes.add(octMesh);
		}
		for(OctreeNode child : rootNode.children){
			// buildTree with a null parent always creates a mesh, which is why the emptiness test
			// below is needed.
			Mesh octMesh = buildTree(child, null);
			if(!octMesh.geometries.isEmpty() || !octMesh.childs.isEmpty()){
				meshes.add(octMesh);
			}
		}
		// Replaces the list as a whole; the original meshes remain only as children of the new
		// wrapper meshes or as top-level entries.
		model.meshes = meshes;

		/* Split childs */
		for(Model child : model.childs){
			// Only child models without transforms are split; transformed ones keep their meshes
			// as they are.
			boolean splitChild = child.getTransforms() == null;
			if(splitChild){
				// Passes this model's box, not one of the child's own, with depth + 1, so deeper
				// models get a shallower tree.
				split(child, bbox, depth + 1);
			}
		}

		/* Initialize model */
		model.initialize();
	}
	
	/* subdivide */
	private void subdivide(OctreeNode parent, int parentDepth) {
		// Builds the complete tree up front, wherever geometry lies, and each level picks its
		// split shape from the box proportions. Leaves get an empty array rather than null, so
		// loops over children need no null check. Example: maxDepth 2 with split depth 0 gives
		// root children and grandchildren, and the grandchildren are leaves.
		if(parentDepth >= maxDepth){
			/* End of recursion */
			parent.children = new OctreeNode[0];
			return;
		}
		
		SplitType splitType = SplitType.fromBounds(parent);
		OctreeNode[] children = new OctreeNode[splitType.childCount()];
		for(int i = 0; i < children.length; i++){
			// The child index i is its array position, which splitPolysperOctreeNode relies on
			// when it indexes per-child arrays by child.index.
			OctreeNode child = new OctreeNode(splitType.childBounds(parent, i), parentDepth, i);
			children[i] = child;

			/* Subdivide child octree-node */
			subdivide(child, parentDepth + 1);
		}
		parent.children = children;
	}
	
	/* distribute */
	private void distribute(OctreeNode node) {
		// Works top-down: the node's meshes are taken out and placed again, and only afterwards
		// are the children visited, so meshes pushed into a child here are placed again at the
		// child's level. The copy is needed because distributeMesh adds back into node.meshes
		// while the loop runs.
		@SuppressWarnings("unchecked")
		FastVector<Mesh> meshes = node.meshes.clone();

		node.meshes.clear();
		for(Mesh mesh : meshes){
			distributeMesh(node, mesh);
		}
		
		/* Distribute at children */
		for(OctreeNode child : node.children){
			distribute(child);
		}
	}
	
	/* distributeMesh */
	private void distributeMesh(OctreeNode node, Mesh mesh) {
		// Meshes with transforms stay whole at this node. For the others, the child meshes are
		// detached first so that each is placed on its own. The mesh itself then moves whole into
		// a child box that holds its bounding box, or else stays here or is split by geometry.
		boolean usePrimitives = mesh.getTransforms() == null;
		if(!usePrimitives){
			/* Add mesh to octree */
			node.meshes.add(mesh);
			return;
		}

		@SuppressWarnings("unchecked")
		FastVector<Mesh> childMeshes = mesh.childs.clone();
		// From here the mesh no longer owns its children; each is placed again by the loop at the
		// end and may land in a different node.
		mesh.childs.clear();
		
		// A mesh without geometries is not placed anywhere itself; only its detached children are.
		if(!mesh.geometries.isEmpty()){
			/* 145 requests the bounding box volume */
			BoundingBox bb = (BoundingBox) mesh.getBoundingVolume(145);
			boolean belongsToChild = false;
			for(OctreeNode child : node.children){
				// The first child whose bounds include the mesh box wins, and the mesh is placed
				// again when distribute reaches that child.
				if(bb.isIncludedIn(child.bounds)){
					/* Mesh does not belongs to node itself, instead belongs to the child */
					child.meshes.add(mesh);
					belongsToChild = true;
					break;
				}
			}
			if(!belongsToChild){
				/* Mesh belongs to node itself */

				/*, but needs further splitting again, unless it is within
				 * the allowed number of faces or the minimum volume
				 */
				boolean exceedsMaxFaces = (maxFaces <= 0 || mesh.getNumFaces() > maxFaces);
				// Example: maxFaces 100 and minVolume 1: a mesh of 250 faces with box volume 8 is
				// split, while one with 80 faces or volume 0.5 stays whole here.
				boolean needstoBeSplit = (minVolume <= 0f || bb.getVolume() > minVolume);
				
				if(exceedsMaxFaces && needstoBeSplit){
					splitPrimitives(mesh, node);
				}else{
					node.meshes.add(mesh);
				}
			}
		}

		/* Distribute at childs (not at octants!) */
		for(Mesh child : childMeshes){
			// Child meshes are placed starting from this node, not from the child box their parent
			// moved to.
			distributeMesh(node, child);
		}
	}

	/* splitPrimitives */
	private void splitPrimitives(Mesh mesh, final OctreeNode ofnode) {
		/* Geometries transformed by skinning or morphing are never split */
		if(ofnode.children.length == 0){
			// A leaf has no boxes to hand pieces to, so the whole mesh stays in node.meshes.
			ofnode.meshes.add(mesh);
			return;
		}

		// Each geometry is judged on its own with the same limits as the mesh; geometries that
		// pass none of the tests go whole into this node's group for their source mesh.
		for(GeometryData geometry : mesh.geometries){
			BoundingBox bb = (BoundingBox) geometry.getBoundingVolume(145);

			int numFaces = geometry.getFaceData().faces.getNumFaces();
			boolean canBeSplit = !geometry.getVertices().hasMorphing() && !geometry.getVertices().hasSkinning();
			boolean exceedsMaxFaces = (maxFaces <= 0 || numFaces > maxFaces);
			boolean needstoBeSplit = (minVolume <= 0f || bb.getVolume() > minVolume);
			if(canBeSplit && exceedsMaxFaces && needstoBeSplit){
				/* Geometry needs to be subdivided */
				boolean inserted = false;
				for(OctreeNode child : ofnode.children){
					if(bb.isIncludedIn(child.bounds)){
						// A geometry placed here stays in that child: distribute later places
						// whole meshes again, not grouped geometries.
						child.addGeometry(mesh, geometry);
						inserted = true;
						break;
					}
				}
				if(!inserted){
					/* Polygons are distributed at the children of this node */
					final OctreeNode octnode = ofnode;
					// Reached when the geometry box spans several children; its faces are then
					// spread by vertex position.
					splitPolysperOctreeNode(geometry, mesh, octnode);
				}
			}else{
				/* Add geometry complete to mesh, as it belongs to this octant */
				ofnode.addGeometry(mesh, geometry);
			}
		}
	}
	
	/* splitPolysperOctreeNode */
	private void splitPolysperOctreeNode(GeometryData geomData, final Mesh mesh, final OctreeNode ofnode) {
		// Sorts faces into per-child buckets by where their vertices lie. Each bucket of more than
		// maxFaces faces gets its own geometry in that child, and the rest is gathered into one
		// geometry left at this node. New geometries share the source vertex data and material and
		// carry only a subset of the faces.
		Faces faces = geomData.getFaceData().faces;

		int numChilds = ofnode.children.length, numFaces = faces.getNumFaces();

		@SuppressWarnings("unchecked")
		FastVector<Face>[] facesAtChild = new FastVector[numChilds];
		for(int c = 0; c < facesAtChild.length; c++){
			// The capacity only guesses an even spread; for example, 1000 faces over 4 children
			// reserves 250 each.
			facesAtChild[c] = new FastVector<>(numFaces / numChilds);
		}
		FastVector<Face> facesNotFit = new FastVector<>();
		Vec3 position = new Vec3();

		boolean[] hasAssignedChild = new boolean[numChilds];
		for(int f = 0; f < numFaces; f++){
			/* Face is added to each child that contains one of its vertices */
			Face face = faces.get(f, new Face());
			for(int c = 0; c < numChilds; c++){
				// The flags are reset per face, so a face enters each bucket at most once even
				// when two of its vertices lie in the same box.
				hasAssignedChild[c] = false;
			}

			boolean assigned = false;
			for(int v = 0; v < 3; v++){
				geomData.getVertices().positions.get(face.getIndice(v), position);

				/* Check for node */
				for(OctreeNode child : ofnode.children){
					// contains includes the borders, so a vertex on a shared plane matches only
					// the first child in array order.
					if(child.contains(position)){
						/* Now find face and add pos */
						final int index = child.index;
						if(hasAssignedChild[index]){
							// If the first containing child already holds the face, this vertex
							// adds nothing, and the break skips the other children.
							break;
						}

						hasAssignedChild[index] = true;
						facesAtChild[index].add(face);
						assigned = true;
						break;
					}
				}
			}
			if(!assigned){
				/* No vertex of the polygon lies inside any child */
				facesNotFit.add(face);
			}
		}

		/* Build a geometry for each child holding more than maxFaces faces */
		int spawnedFaces = 0;
		for(int c = 0; c < facesAtChild.length; c++){
			FastVector<Face> faceSet = facesAtChild[c];
			// Buckets of maxFaces faces or fewer stay in facesAtChild and are merged back below.
			// Example: with maxFaces 100 and buckets of 300, 40 and 0 faces, only the first
			// becomes a child geometry.
			if(faceSet.size() <= maxFaces){
				continue;
			}
			// Clearing the slot marks the bucket as moved, so the merge loop skips it.
			facesAtChild[c] = null;
			Faces newFaces = new Faces(faceSet.size());
			for(int f = 0; f < faceSet.size(); f++){
				Face face = faceSet.get(f);
				newFaces.set(f, face);
			}
			// spawnedFaces counts a face once per child that received it, so it can exceed the
			// source face count.
			spawnedFaces += newFaces.getNumFaces();
			GeometryData newGeomData = new GeometryData(new FaceData(newFaces, geomData.getVertices()),
				geomData.getMaterialID());

			/* Add geometry data to child node at index representing the
			 * child node source */
			OctreeNode split = ofnode.children[c];
			split.addGeometry(mesh, newGeomData);
		}
		if(spawnedFaces == 0){
			/* No faces were moved to children, keep the geometry at this node */
			ofnode.addGeometry(mesh, geomData);
		}else{
			/* Collect the remaining faces into one geometry at this node */
			int numFacesLeft = MathFunc.max(faces.getNumFaces() - spawnedFaces, 0);
			FastVector<Face> faceSet = new FastVector<>(numFacesLeft);
			// A face that straddles two small buckets is the same Face object in both, so this
			// identity set adds it once.
			Set<Face> collected = Collections.newSetFromMap(new IdentityHashMap<Face, Boolean>());
			for(int c = 0; c < facesAtChild.length; c++){
				FastVector<Face> split = facesAtChild[c];
				if(split == null)
					continue;
				for(Face face : split){
					if(collected.add(face)){
						faceSet.add(face);
					}
				}
			}
			// Faces with no vertex inside any child are appended without the duplicate check; each
			// entered facesNotFit at most once.
			faceSet.addAll(facesNotFit);

			// If every face went to children, no empty geometry is left at this node.
			if(!faceSet.isEmpty()){
				Faces newFaces = new Faces(faceSet.size());
				for(int f = 0; f < faceSet.size(); f++){
					newFaces.set(f, faceSet.get(f));
				}
				FaceData newFaceData = new FaceData(newFaces, geomData.getVertices());
				ofnode.addGeometry(mesh, new GeometryData(newFaceData, geomData.getMaterialID()));
			}
		}
	}

	/* buildTree */
	private Mesh buildTree(OctreeNode node, Mesh parent) {
		/* Create a mesh for this node if it holds entities */
		Mesh m = parent;
		// Only nodes holding meshes or geometry pieces get a mesh named "[depth-index]". An empty
		// node returns the parent mesh unchanged, so its descendants attach directly to the
		// nearest non-empty ancestor. The top call passes null, so it always creates a mesh.
		if(!node.geometriesByMesh.isEmpty() || !node.meshes.isEmpty() || parent == null){
			m = new Mesh();
			m.name = "[" + node.depth + "-" + node.index + "]";

			/* Add entities to octant */
			for(Mesh meshes : node.collectMeshes()){
				m.addChild(meshes);
			}
		}

		/* Add child meshes */
		for(OctreeNode child : node.children){
			Mesh childMesh = buildTree(child, m);
			// An empty child returns m itself, and adding it would make m its own child.
			if(m != childMesh){
				m.addChild(childMesh);
			}
		}
		return m;
	}
	
	
	/* OctreeNode */
	static final class OctreeNode {
		/**
		 * One box of the tree: meshes holds whole meshes placed here, and geometriesByMesh holds
		 * geometry pieces grouped by the mesh they came from.
		 */
		public final BoundingBox bounds;
		public final HashMap<Mesh, FastVector<GeometryData>> geometriesByMesh;
		public final FastVector<Mesh> meshes;
		public final int depth;
		public final int index;
		public OctreeNode[] children;

		public OctreeNode(BoundingBox bounds, int depth, int index) {
			super();
			this.bounds = bounds;
			this.depth = depth;
			this.index = index;
			this.meshes = new FastVector<>();
			this.geometriesByMesh = new HashMap<>();
		}
		/**
		 * Whole meshes are returned as they are, and each geometry group becomes a new mesh named
		 * after its source with "[depth-index]" appended. Groups come out in HashMap iteration
		 * order, so their order is not fixed.
		 */
		public final FastVector<Mesh> collectMeshes() {
			FastVector<Mesh> result = new FastVector<>();
			
			Mesh merged = new Mesh();
			merged.name = "merged";

			/* Add entities */
			for(Mesh meshes : meshes){
				result.add(meshes);
			}
			
			/* Add geometry data */
			for(Map.Entry<Mesh, FastVector<GeometryData>> entry : geometriesByMesh.entrySet()){
				Mesh mesh = new Mesh();
				mesh.name = entry.getKey().name + ("[" + depth + "-" + index + "]");
				for(GeometryData geometryData : entry.getValue()){
					mesh.geometries.add(geometryData);
				}
				result.add(mesh);
			}
			
			return result;
		}
		/* addGeometry */
		public final void addGeometry(Mesh parent, GeometryData geomData) {
			// The first geometry for a source mesh creates that mesh's list.
			FastVector<GeometryData> geometries = geometriesByMesh.get(parent);
			if(geometries == null){
				geometries = new FastVector<GeometryData>();
				geometriesByMesh.put(parent, geometries);
			}
			geometries.add(geomData);
		}
		/* contains: point lies inside the node bounds (borders included) */
		public boolean contains(Vec3 point) {
			// Both borders are inclusive, so a point on a plane shared by two children is inside
			// both, and callers take the first match.
			float x = point.getX();
			float y = point.getY();
			float z = point.getZ();
			return x >= bounds.getMin().getX() && x <= bounds.getMax().getX()
				&& y >= bounds.getMin().getY() && y <= bounds.getMax().getY()
				&& z >= bounds.getMin().getZ() && z <= bounds.getMax().getZ();
		}
	}
	
	/* SplitType */
	static enum SplitType {
		/**
		 * In each name the number is the child count; for 2 the letter is the axis halved, and for
		 * 4 the axis kept whole.
		 */
		Octree4X,
		Octree4Y,
		Octree4Z,
		Octree2X,
		Octree2Y,
		Octree2Z,
		Octree8;

		/* fromBounds */
		public static SplitType fromBounds(OctreeNode node) {
			/* Check if Octree-8 is to be used, only if all axes were not significantly larger */
			Vec3 size = node.bounds.getSize(new Vec3());
			// A 2-way split is chosen when one axis is strictly longest and more than 1.5 times
			// the next longest; for example, size (4,1,1) gives Octree2X since 4 > 1.5. Otherwise
			// the first 4-way split whose kept axis is shorter than 1.5 times the mean of the
			// other two wins; a cube (1,1,1) gives Octree4X since 1.5 > 1.
			boolean x = size.getX() > size.getY() & size.getX() > size.getZ();
			if(x && size.getX() > MathFunc.max(size.getY(), size.getZ()) * 1.5f){
				/* Octree 2 against X-axis */
				return Octree2X;
			}
			boolean y = size.getY() > size.getX() & size.getY() > size.getZ();
			if(y && size.getY() > MathFunc.max(size.getX(), size.getZ()) * 1.5f){
				/* Octree 2 against Y-axis */
				return Octree2Y;
			}
			boolean z = size.getZ() > size.getX() & size.getZ() > size.getY();
			if(z && size.getZ() > MathFunc.max(size.getX(), size.getY()) * 1.5f){
				/* Octree 2 against Z-axis */
				return Octree2Z;
			}

			/* Octree 4 against x-axis */
			float ysizefactor = (size.getY() + size.getZ()) / 2f;
			boolean xdim4 = ysizefactor * 1.5f > size.getX();
			if(xdim4){
				return Octree4X;
			}
			/* Octree 4 against y-axis */
			float xsizefactor = (size.getX() + size.getZ()) / 2f;
			// Example: size (2,1.5,1) fails the 2-way tests (2 > 2.25 is false) and the X test
			// (1.875 > 2 is false), then passes here since 2.25 > 1.5, giving Octree4Y.
			boolean ydim4 = xsizefactor * 1.5f > size.getY();
			if(ydim4){
				return Octree4Y;
			}
			/* Octree 4 against z-axis */
			float zsizefactor = (size.getX() + size.getY()) / 2f;
			// Adding the three 4-way tests shows they all fail only when the sizes sum to zero or
			// less, or are not numbers, so only such boxes reach Octree8.
			boolean zdim4 = zsizefactor * 1.5f > size.getZ();
			if(zdim4){
				return Octree4Z;
			}

			/* Octree-8 */
			return Octree8;
		}
		/* childBounds */
		public final BoundingBox childBounds(OctreeNode parent, int childIndex) {
			// Children split at the parent center and share border planes. In Octree8, bit 0 of
			// the index selects upper X, bit 1 upper Z and bit 2 upper Y. In 4-way splits, bit 0
			// and bit 1 select the upper halves of the two halved axes (4X: Z then Y; 4Y: X then
			// Z; 4Z: X then Y). In 2-way splits, index 1 is the upper half.
			Vec3 min = parent.bounds.getMin();
			Vec3 max = parent.bounds.getMax();
			Vec3 center = parent.bounds.getCenter(new Vec3());

			float minX = min.getX();
			float minY = min.getY();
			float minZ = min.getZ();
			float maxX = max.getX();
			float maxY = max.getY();
			float maxZ = max.getZ();
			float centerX = center.getX();
			float centerY = center.getY();
			float centerZ = center.getZ();

			Vec3 newMin = new Vec3();
			Vec3 newMax = new Vec3();
			switch (this){
				case Octree8:
					switch (childIndex){
						case 0x0:
							newMin.set(minX, minY, minZ);
							newMax.set(centerX, centerY, centerZ);
						break;
						case 0x1:
							newMin.set(centerX, minY, minZ);
							newMax.set(maxX, centerY, centerZ);
						break;
						case 0x2:
							newMin.set(minX, minY, centerZ);
							newMax.set(centerX, centerY, maxZ);
						break;
						case 0x3:
							newMin.set(centerX, minY, centerZ);
							newMax.set(maxX, centerY, maxZ);
						break;
	
						case 0x4:
							newMin.set(minX, centerY, minZ);
							newMax.set(centerX, maxY, centerZ);
						break;
						case 0x5:
							newMin.set(centerX, centerY, minZ);
							newMax.set(maxX, maxY, centerZ);
						break;
						case 0x6:
							newMin.set(minX, centerY, centerZ);
							newMax.set(centerX, maxY, maxZ);
						break;
						case 0x7:
							newMin.set(centerX, centerY, centerZ);
							newMax.set(maxX, maxY, maxZ);
						break;
					}
				break;

				case Octree4X:
					switch (childIndex){
						case 0x0:
							newMin.set(minX, minY, minZ);
							newMax.set(maxX, centerY, centerZ);
						break;
						case 0x1:
							newMin.set(minX, minY, centerZ);
							newMax.set(maxX, centerY, maxZ);
						break;
						case 0x2:
							newMin.set(minX, centerY, minZ);
							newMax.set(maxX, maxY, centerZ);
						break;
						case 0x3:
							newMin.set(minX, centerY, centerZ);
							newMax.set(maxX, maxY, maxZ);
						break;
					}
				break;
				case Octree4Y:
					switch (childIndex){
						case 0x0:
							newMin.set(minX, minY, minZ);
							newMax.set(centerX, maxY, centerZ);
						break;
						case 0x1:
							newMin.set(centerX, minY, minZ);
							newMax.set(maxX, maxY, centerZ);
						break;
						case 0x2:
							newMin.set(minX, minY, centerZ);
							newMax.set(centerX, maxY, maxZ);
						break;
						case 0x3:
							newMin.set(centerX, minY, centerZ);
							newMax.set(maxX, maxY, maxZ);
						break;
					}
				break;
				case Octree4Z:
					switch (childIndex){
						case 0x0:
							newMin.set(minX, minY, minZ);
							newMax.set(centerX, centerY, maxZ);
						break;
						case 0x1:
							newMin.set(centerX, minY, minZ);
							newMax.set(maxX, centerY, maxZ);
						break;
						case 0x2:
							newMin.set(minX, centerY, minZ);
							newMax.set(centerX, maxY, maxZ);
						break;
						case 0x3:
							newMin.set(centerX, centerY, minZ);
							newMax.set(maxX, maxY, maxZ);
						break;
					}
				break;

				case Octree2X:
					switch (childIndex){
						case 0x0:
							newMin.set(minX, minY, minZ);
							newMax.set(centerX, maxY, maxZ);
						break;
						case 0x1:
							newMin.set(centerX, minY, minZ);
							newMax.set(maxX, maxY, maxZ);
						break;
					}
				break;
				case Octree2Y:
					switch (childIndex){
						case 0x0:
							newMin.set(minX, minY, minZ);
							newMax.set(maxX, centerY, maxZ);
						break;
						case 0x1:
							newMin.set(minX, centerY, minZ);
							newMax.set(maxX, maxY, maxZ);
						break;
					}
				break;
				case Octree2Z:
					switch (childIndex){
						case 0x0:
							newMin.set(minX, minY, minZ);
							newMax.set(maxX, maxY, centerZ);
						break;
						case 0x1:
							newMin.set(minX, minY, centerZ);
							newMax.set(maxX, maxY, maxZ);
						break;
					}
				break;
			}

			return new BoundingBox(newMin, newMax);
		}
		/* childCount */
		public final int childCount() {
			// The switch covers every constant, but Java still needs a statement after it, hence
			// the throw.
			switch (this){
				case Octree8:
					return 8;

				case Octree4X:
				case Octree4Y:
				case Octree4Z:
					return 4;

				case Octree2X:
				case Octree2Y:
				case Octree2Z:
					return 2;
			}
			throw new RuntimeException();
		}
	}
}

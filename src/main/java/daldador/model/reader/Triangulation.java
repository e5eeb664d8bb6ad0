/*
 * Splits an indexed polygon face into triangles by ear clipping, with vertex positions read from a
 * FastVector of Vec3 or a Vec3Array. One routine sums a polygon normal, links the vertices into a
 * circular list and clips ears until three remain. Faces under three vertices yield an empty
 * array, and if no ear is found the whole face is fan triangulated.
 */
package daldador.model.reader;

import daldador.io.log.Log;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.model.reader.GeometryIndexed.FaceIndexed;
import daldador.model.reader.GeometryIndexed.VertexIndexed;
import daldador.util.FastVector;

public class Triangulation {

	public static final FaceIndexed[] triangulate(FastVector<VertexIndexed> face, FastVector<Vec3> vertexStorage) {
		return triangulateEarClip(face, vertexStorage);
	}

	public static final FaceIndexed[] triangulate(FastVector<VertexIndexed> face, Vec3Array vertexStorage) {
		return triangulateEarClip(face, vertexStorage);
	}

	private static final FaceIndexed[] triangulateEarClip(final FastVector<VertexIndexed> face, Object vertexStorage) {
		int sizeFace;
		if ((sizeFace = face.size()) <= 2) {
			return new FaceIndexed[0];
		} else if (sizeFace == 3) {
			return fanTriangulate(face);
		}

		// Each clipped ear adds one triangle and drops one node, so n vertices give n-3 ears plus
		// a final triangle: exactly n-2.
		FaceIndexed[] triangles = new FaceIndexed[face.size() - 2];
		int indTriangles = 0;

		Object vertexStor = vertexStorage;
		FastVector<VertexIndexed> f = face;
		Vec3 normal = new Vec3();
		int max = f.size();
		// Newell's method: each component sums to twice the signed projected area. For the square
		// (0,0,0),(1,0,0),(1,1,0),(0,1,0) only the edge from (1,1,0) to (0,1,0) adds to z, giving
		// (0,0,2).
		for (int i = 0; i < max; i++) {
			Vec3 vertex = vertexPosition(vertexStor, f.get(i).getPositionID());
			Vec3 nextVertex = vertexPosition(vertexStor, f.get((i + 1) % max).getPositionID());
			normal.addX((vertex.getY() - nextVertex.getY()) * (vertex.getZ() + nextVertex.getZ()));
			normal.addY((vertex.getZ() - nextVertex.getZ()) * (vertex.getX() + nextVertex.getX()));
			normal.addZ((vertex.getX() - nextVertex.getX()) * (vertex.getY() + nextVertex.getY()));
		}

		FastVector<VertexIndexed> vertexIndices = face;
		int nbVertices = vertexIndices.size();
		FastVector<PolygonNode> verticesPoligonNodes = new FastVector<PolygonNode>(nbVertices);
		for (int i = 0; i < nbVertices; i++) {
			verticesPoligonNodes.add(new PolygonNode(vertexIndices.get(i)));
		}

		for (int i = 0; i < nbVertices; i++) {
			int prev = i - 1;
			int next = (i + 1) % nbVertices;
			if (prev < 0) {
				prev = nbVertices - 1;
			}

			PolygonNode node = verticesPoligonNodes.get(i);
			node.prev = verticesPoligonNodes.get(prev);
			node.next = verticesPoligonNodes.get(next);
		}

		// verts is the node list itself; it drops below three nodes only after the final triangle
		// has been taken.
		for (FastVector<PolygonNode> verts = verticesPoligonNodes;;) {
			if (verts.size() < 3) {
				break;
			}
			if (verts.size() == 3) {
				// Last triangle
				PolygonNode vertex = verts.get(0);
				PolygonNode prev = vertex.prev;
				PolygonNode next = vertex.next;

				FaceIndexed t = new FaceIndexed(false);
				t.setVertex(0, prev.vertex);
				t.setVertex(1, vertex.vertex);
				t.setVertex(2, next.vertex);
				triangles[indTriangles++] = t;

				verts.remove(vertex);
			} else {
				boolean earFound = false;

				// Each pass rescans from the start of the list and clips the first ear it finds.
				for (int i = 0; i < verts.size(); i++) {
					PolygonNode vertex = verts.get(i);
					PolygonNode prev = vertex.prev;
					PolygonNode next = vertex.next;

					Vec3 prevVertex = vertexPosition(vertexStorage, prev.vertex.positionID);
					Vec3 curVertex = vertexPosition(vertexStorage, vertex.vertex.positionID);
					Vec3 nextVertex = vertexPosition(vertexStorage, next.vertex.positionID);

					// Check if front facing
					if (isFrontFacing(prevVertex, curVertex, nextVertex, normal)) {
						boolean ear = true;
						for (int j = 0; j < verts.size(); j++) {
							PolygonNode v = verts.get(j);
							if (v != prev && v != vertex && v != next) {
								// Because isFrontFacing accepts a zero dot product, v blocks the
								// ear only when all three edge tests fail; a point lying on an
								// edge line never blocks.
								Vec3 vertexPos = vertexPosition(vertexStorage, v.vertex.positionID);
								// A vertex lying inside the candidate triangle prevents it from being an ear
								ear = (isFrontFacing(curVertex, prevVertex, vertexPos, normal)
										|| isFrontFacing(prevVertex, nextVertex, vertexPos, normal) || isFrontFacing(
										nextVertex, curVertex, vertexPos, normal));
								if (!ear) {
									break;
								}
							}
						}

						if (ear) {
							verts.remove(vertex);

							prev.next = next;
							next.prev = prev;
							earFound = true;

							FaceIndexed t = new FaceIndexed(false);
							t.setVertex(0, prev.vertex);
							t.setVertex(1, vertex.vertex);
							t.setVertex(2, next.vertex);

							triangles[indTriangles++] = t;

							break;
						}
					}
				}

				// Triangles already written are dropped; the original face, not the shrunken ring,
				// is fan triangulated instead.
				if (!earFound) {
					Log.println("Complexe polygon not supported");
					return fanTriangulate(face);
				}
			}
		}

		return triangles;
	}

	/**
	 * Dispatches on exact runtime class, so subclasses of either type get null; the Vec3Array case
	 * copies into a new Vec3 on each call.
	 */
	private static final Vec3 vertexPosition(final Object vertexStorage, int positionID) {
		if (vertexStorage.getClass() == FastVector.class) {
			return ((FastVector<Vec3>) vertexStorage).get(positionID);
		} else if (vertexStorage.getClass() == Vec3Array.class) {
			Vec3 vertex = new Vec3();
			((Vec3Array) vertexStorage).get(positionID, vertex);
			return vertex;
		}
		return null;
	}

	/**
	 * Fills size-2 triangles in order, the i-th taking its third corner from vertex i+2.
	 */
	private static FaceIndexed[] fanTriangulate(FastVector<VertexIndexed> face) {
		int countVertices;
		FaceIndexed[] triangles = new FaceIndexed[(countVertices = face.size()) - 2];
		for (int i = 0; i < countVertices - 2; i++) {
			FaceIndexed t = new FaceIndexed(false);
			t.setVertex(0, face.get(0));
			t.setVertex(1, face.get(1));
			t.setVertex(2, face.get(i + 2));
			triangles[i] = t;
		}
		return triangles;
	}

	/**
	 * True when the cross product of the differences Vec3.subtract forms from prevVertex with
	 * curVertex and with nextVertex has a non-negative dot product with normal, so collinear
	 * points count as front facing.
	 */
	private static boolean isFrontFacing(Vec3 prevVertex, Vec3 curVertex, Vec3 nextVertex, Vec3 normal) {
		Vec3 v1 = new Vec3();
		Vec3 v2 = new Vec3();
		v1.subtract(prevVertex, curVertex);
		v2.subtract(prevVertex, nextVertex);
		Vec3 cross = new Vec3();
		cross.cross(v1, v2);
		if (cross.dot(normal) >= 0.0f) {
			return true;
		}
		return false;
	}

	/**
	 * Ring node for one face vertex; prev and next are set after construction and rewired as ears
	 * are clipped.
	 */
	static final class PolygonNode {
		final VertexIndexed vertex;

		PolygonNode next, prev;

		PolygonNode(VertexIndexed vertex) {
			super();
			this.vertex = vertex;
		}
	}
}

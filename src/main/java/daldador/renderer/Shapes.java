/*
 * Builds simple shapes, from lines and rectangles to tessellated spheres and cylinders, and draws
 * each one at once through the renderer pipeline's single shared Batch. Every method runs the same
 * sequence on that batch: alloc with attribute flags, a vertex capacity, an index count and a
 * primitive mode, then putVertex calls, then indices, then optional disabling of texture
 * coordinates or normals, and finally rewind, render and free. The three alloc flags follow the
 * attributes written: texture coordinates, normals, colors. The skybox passes 3 in the first slot
 * for three-component coordinates. Mode numbers are OpenGL primitive codes: 1 lines, 3 line strip,
 * 4 triangles, 6 triangle fan.
 */
package daldador.renderer;

import daldador.engine.BonzaiEngine;
import daldador.math.MathFunc;
import daldador.math.Sphere;
import daldador.math.Vec3;
import daldador.opengl.IGL;
import daldador.texture.TextureID;
import daldador.visibility.BoundingBox;

public final class Shapes {

	/**
	 * Only static drawing methods exist, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private Shapes(){
		
	}
	
	/**
	 * Draws a width by height quad in the plane z = translate.z, with its lower-left corner at
	 * translate, normal +Z and texture coordinates spanning 0..uMax by 0..vMax. Example: width 2,
	 * height 1 and translate (1,0,5) give corners (1,0,5) to (3,1,5).
	 */
	public static void drawRectangle_ZPlane(IGL gl,
			float width, float height, float uMax, float vMax,
			Vec3 translate,
			boolean actionTexCoords, boolean actionNormals){
		float dx, dy, dz;
		// A null translate falls back to the origin.
		if(translate != null){
			dx = translate.getX();
			dy = translate.getY();
			dz = translate.getZ();
		}else{
			dx = 0.0f;
			dy = 0.0f;
			dz = 0.0f;
		}
		
		// The corners below are written top-left, bottom-left, bottom-right, top-right, which
		// turns counter-clockwise seen from +Z, the side the normal faces.
		Batch batch = BonzaiEngine.get().getRendererPipeline().getBatch();
		batch.alloc(true, true, false,
				4, 6, 4); // triangles
		
		// Vertices
		batch.putVertex(Batch.pos(dx,			dy + height,	dz),
				Batch.uv(0.0f,	vMax),
				Batch.n(0.0f, 0.0f, 1.0f),
				null);
		batch.putVertex(Batch.pos(dx,			dy,				dz),
				Batch.uv(0.0f,	0.0f),
				Batch.n(0.0f, 0.0f, 1.0f),
				null);
		batch.putVertex(Batch.pos(dx + width,	dy,				dz),
				Batch.uv(uMax,	0.0f),
				Batch.n(0.0f, 0.0f, 1.0f),
				null);
		batch.putVertex(Batch.pos(dx + width,	dy + height,	dz),
				Batch.uv(uMax,	vMax),
				Batch.n(0.0f, 0.0f, 1.0f),
				null);
		
		// Indices
		batch.putQuadAsTriangles(0, 1, 2, 3);
		
		// Attributes are always written above; they are switched off here, after filling and
		// before rewind, when the caller passes false.
		if(!actionTexCoords)
			batch.disableTexCoords();
		if(!actionNormals)
			batch.disableNormals();
		// rewind comes after all writes and before render, and free closes the alloc made above.
		batch.rewind();
		batch.render(gl, true, false);
		batch.free();
	}
	/**
	 * Outlines the same rectangle as drawRectangle_ZPlane, with no texture coordinates, normals or
	 * colors allocated.
	 */
	public static void drawRectangle_ZPlane_Wired(IGL gl,
			float width, float height,
			Vec3 translate){
		float dx, dy, dz;
		if(translate != null){
			dx = translate.getX();
			dy = translate.getY();
			dz = translate.getZ();
		}else{
			dx = 0.0f;
			dy = 0.0f;
			dz = 0.0f;
		}
		
		Batch batch = BonzaiEngine.get().getRendererPipeline().getBatch();
		// Five indices close the outline: the strip visits corners 0, 1, 2, 3 and returns to 0,
		// giving four edges from four vertices.
		batch.alloc(false, false, false,
				4, 5, 3); // line strip
		
		// Vertices
		batch.putVertex(Batch.pos(dx,			dy + height,	dz),
				null, null, null);
		batch.putVertex(Batch.pos(dx,			dy,				dz),
				null, null, null);
		batch.putVertex(Batch.pos(dx + width,	dy,				dz),
				null, null, null);
		batch.putVertex(Batch.pos(dx + width,	dy + height,	dz),
				null, null, null);
		
		// Indices
		batch.putIndex(0);
		batch.putIndex(1);
		batch.putIndex(2);
		batch.putIndex(3);
		// Repeating index 0 draws the closing edge from the top-right corner back to the start.
		batch.putIndex(0);
		
		batch.rewind();
		batch.render(gl, false, false);
		batch.free();
	}
	
	/**
	 * Draws a quad lying flat in the plane y = translate.y, spanning width along x and height
	 * along z from translate, with normal +Y.
	 */
	public static void drawRectangle_YPlane(IGL gl,
			float width, float height, float uMax, float vMax,
			Vec3 translate,
			boolean actionTexCoords, boolean actionNormals){
		float dx, dy, dz;
		if(translate != null){
			dx = translate.getX();
			dy = translate.getY();
			dz = translate.getZ();
		}else{
			dx = 0.0f;
			dy = 0.0f;
			dz = 0.0f;
		}
		
		// The corners, as (x, z) offsets, are (0,0), (0,h), (w,h), (w,0), counter-clockwise seen
		// from +Y. v is vMax at z = translate.z and 0 at the far edge, so v runs opposite to z.
		Batch batch = BonzaiEngine.get().getRendererPipeline().getBatch();
		batch.alloc(true, true, false,
				4, 6, 4); // triangles
		
		// Vertices
		batch.putVertex(Batch.pos(dx,			 dy,	dz),
				Batch.uv(0.0f,	vMax),
				Batch.n(0.0f, 1.0f, 0.0f),
				null);
		batch.putVertex(Batch.pos(dx,			 dy,				dz +height),
				Batch.uv(0.0f,	0.0f),
				Batch.n(0.0f, 1.0f, 0.0f),
				null);
		batch.putVertex(Batch.pos(dx + width,	dy,				dz +height),
				Batch.uv(uMax,	0.0f),
				Batch.n(0.0f, 1.0f, 0.0f),
				null);
		batch.putVertex(Batch.pos(dx + width,	dy,	dz),
				Batch.uv(uMax,	vMax),
				Batch.n(0.0f, 1.0f, 0.0f),
				null);
		
		// Indices
		batch.putQuadAsTriangles(0, 1, 2, 3);
		
		if(!actionTexCoords)
			batch.disableTexCoords();
		if(!actionNormals)
			batch.disableNormals();
		batch.rewind();
		batch.render(gl, true, false);
		batch.free();
	}
	/**
	 * Outlines the drawRectangle_YPlane quad as a closed line strip of five indices over the same
	 * four corners.
	 */
	public static void drawRectangle_YPlane_Wired(IGL gl,
			float width, float height,
			Vec3 translate){
		float dx, dy, dz;
		if(translate != null){
			dx = translate.getX();
			dy = translate.getY();
			dz = translate.getZ();
		}else{
			dx = 0.0f;
			dy = 0.0f;
			dz = 0.0f;
		}
		
		Batch batch = BonzaiEngine.get().getRendererPipeline().getBatch();
		batch.alloc(false, false, false,
				4, 5, 3); // line strip
		
		// Vertices
		batch.putVertex(Batch.pos(dx,		 dy,	dz),
				null, null, null);
		batch.putVertex(Batch.pos(dx,		 dy,	dz +height),
				null, null, null);
		batch.putVertex(Batch.pos(dx + width,	dy,	dz +height),
				null, null, null);
		batch.putVertex(Batch.pos(dx + width,	dy,	dz),
				null, null, null);
		
		// Indices
		batch.putIndex(0);
		batch.putIndex(1);
		batch.putIndex(2);
		batch.putIndex(3);
		batch.putIndex(0);
		
		batch.rewind();
		batch.render(gl, true, false);
		batch.free();
	}
	/**
	 * Draws a cols by rows wireframe grid in the plane y = translate.y, covering width along x and
	 * height along z, with every segment emitted as its own index pair.
	 */
	public static void drawRectangle_YPlane_Grid(IGL gl,
			float width, float height,
			int cols, int rows,
			Vec3 translate){
		float dx, dy, dz;
		if(translate != null){
			dx = translate.getX();
			dy = translate.getY();
			dz = translate.getZ();
		}else{
			dx = 0.0f;
			dy = 0.0f;
			dz = 0.0f;
		}
		
		// Cell size along each axis; for example, width 4 and cols 2 give vDeltaX 2.
		float vDeltaX = width / (float) cols;
		float vDeltaZ = height / (float) rows;
		
		// Counts the indices exactly: four per cell, plus two per row for the far x column and two
		// per column for the far z row. Example: cols 2 and rows 1 give 8 + 4 + 2 = 14. For cols
		// and rows of at least 1, the same value also covers the (cols+1)*(rows+1) points written
		// as vertices.
		int vNumber = cols * rows * 4 + cols * 2 + rows * 2;
		
		Batch batch = BonzaiEngine.get().getRendererPipeline().getBatch();
		// Allocates normals, all +Y, but no texture coordinates or colors.
		batch.alloc(false, true, false,
				vNumber, vNumber, 1); // lines
		
		// Vertices
		for(int j = 0; j <= rows; j++){
			// Points are stored row by row along x, so grid point (i, j) has index j*(cols+1)+i,
			// the numbering the index loops rely on.
			for(int i = 0; i <= cols; i++){
				batch.putVertex(Batch.pos(dx + i * vDeltaX,	dy,	dz + j * vDeltaZ),
						null,
						Batch.n(0.0f, 1.0f, 0.0f),
						null);
			}
		}
		
		// Indices
		int i, j;
		// For each cell, k1 is the corner nearest translate, k2 the next point along x and k3 the
		// next point along z. The pairs k1-k2 and k1-k3 draw the cell's two near edges. Example
		// with cols 2: cell (1,0) gives k1 1, k2 2, k3 4.
		for(j = 0; j < rows; j++){
			for(i = 0; i < cols; i++){
				int k1 = j * (cols + 1) + i;
				int k2 = k1 + 1;
				int k3 = k1 + (cols + 1);
				
				batch.putIndex(k1);
				batch.putIndex(k2);
				batch.putIndex(k1);
				batch.putIndex(k3);
			}
		}
		// The cell loop never draws edges at i = cols, so this closes the far x column with one
		// segment per row.
		for(j = 0; j < rows; j++){
			int k1 = j * (cols + 1) + cols;
			int k2 = k1 + (cols + 1);
			
			batch.putIndex(k1);
			batch.putIndex(k2);
		}
		// Likewise closes the far z row (j = rows) with one segment per column.
		for(i = 0; i < cols; i++){
			int k1 = rows * (cols + 1) + i;
			int k2 = k1 + 1;
			
			batch.putIndex(k1);
			batch.putIndex(k2);
		}
		batch.rewind();
		batch.render(gl, false, false);
		batch.free();
	}
	
	
	/**
	 * Draws one segment between two points; both must be non-null because their coordinates are
	 * read directly.
	 */
	public static void drawLine(IGL gl,
			Vec3 begin, Vec3 end){
		Batch batch = BonzaiEngine.get().getRendererPipeline().getBatch();
		batch.alloc(false, false, false,
				2, 2, 1); // lines
		
		batch.putVertex(Batch.pos(begin.getX(), begin.getY(), begin.getZ()),
				null,
				null,
				null);
		batch.putVertex(Batch.pos(end.getX(), end.getY(), end.getZ()),
				null,
				null,
				null);
		batch.putIndex(0);
		batch.putIndex(1);
		batch.rewind();
		batch.render(gl, false, false);
		batch.free();
	}
	
	/**
	 * Draws a solid, untextured box from a BoundingBox's min and max corners as 12 triangles over
	 * 8 shared vertices.
	 */
	public static final void drawBox(IGL gl,
			BoundingBox box){
	    Vec3 pMin = box.getMin();
		Vec3 pMax = box.getMax();
		float x1 = pMin.getX(),
		      y1 = pMin.getY(),
		      z1 = pMin.getZ(),
		      x2 = pMax.getX(),
		      y2 = pMax.getY(),
		      z2 = pMax.getZ();

		// Indices 0 to 3 lie on x = max and 4 to 7 on x = min. Even indices have y = min and odd
		// ones y = max, so 0, 2, 4, 6 run around the bottom and 1, 3, 5, 7 around the top in the
		// same order.
		Batch batch = BonzaiEngine.get().getRendererPipeline().getBatch();
		batch.alloc(false, false, false,
				8, 36, 4); // triangles
		
		// Vertices
		batch.putVertex(Batch.pos(x2, y1, z2), null, null, null);
		batch.putVertex(Batch.pos(x2, y2, z2), null, null, null);
		batch.putVertex(Batch.pos(x2, y1, z1), null, null, null);
		batch.putVertex(Batch.pos(x2, y2, z1), null, null, null);
		
		batch.putVertex(Batch.pos(x1, y1, z1), null, null, null);
		batch.putVertex(Batch.pos(x1, y2, z1), null, null, null);
		batch.putVertex(Batch.pos(x1, y1, z2), null, null, null);
		batch.putVertex(Batch.pos(x1, y2, z2), null, null, null);
		
		// Indices
		batch.putQuadAsTriangles(0, 2, 3, 1);
		// The quad above is the x = max face. The next three are z = min, x = min and z = max,
		// then come the top (odd) and bottom (even) rings. Six quads of six indices each fill the
		// 36 allocated.
		batch.putQuadAsTriangles(2, 4, 5, 3);
		batch.putQuadAsTriangles(4, 6, 7, 5);
		batch.putQuadAsTriangles(6, 0, 1, 7);
		batch.putQuadAsTriangles(1, 3, 5, 7);
		batch.putQuadAsTriangles(0, 2, 4, 6);
		batch.rewind();
		batch.render(gl, false, false);
		batch.free();
	}
	/**
	 * Draws the twelve edges of a BoundingBox as line pairs over the same eight-corner layout as
	 * drawBox.
	 */
	public static final void drawBoxWired(IGL gl,
			BoundingBox box){
	    Vec3 pMin = box.getMin();
		Vec3 pMax = box.getMax();
		float x1 = pMin.getX(),
		      y1 = pMin.getY(),
		      z1 = pMin.getZ(),
		      x2 = pMax.getX(),
		      y2 = pMax.getY(),
		      z2 = pMax.getZ();

		Batch batch = BonzaiEngine.get().getRendererPipeline().getBatch();
		batch.alloc(false, false, false,
				8, 24, 1); // lines
		
		// Vertices
		batch.putVertex(Batch.pos(x2, y1, z2), null, null, null);
		batch.putVertex(Batch.pos(x2, y2, z2), null, null, null);
		batch.putVertex(Batch.pos(x2, y1, z1), null, null, null);
		batch.putVertex(Batch.pos(x2, y2, z1), null, null, null);
		
		batch.putVertex(Batch.pos(x1, y1, z1), null, null, null);
		batch.putVertex(Batch.pos(x1, y2, z1), null, null, null);
		batch.putVertex(Batch.pos(x1, y1, z2), null, null, null);
		batch.putVertex(Batch.pos(x1, y2, z2), null, null, null);
		
		// Indices
		batch.putIndex(0);
		// With the index above, the first four pairs (0-1, 2-3, 4-5, 6-7) are the vertical edges
		// joining each bottom corner to the top corner above it.
		batch.putIndex(1);
		batch.putIndex(2);
		batch.putIndex(3);
		batch.putIndex(4);
		batch.putIndex(5);
		batch.putIndex(6);
		batch.putIndex(7);
		// Bottom ring: 0-2, 2-4, 4-6, 6-0.
		batch.putIndex(0);
		batch.putIndex(2);
		batch.putIndex(2);
		batch.putIndex(4);
		batch.putIndex(4);
		batch.putIndex(6);
		batch.putIndex(6);
		batch.putIndex(0);
		// Top ring: 1-3, 3-5, 5-7, 7-1.
		batch.putIndex(1);
		batch.putIndex(3);
		batch.putIndex(3);
		batch.putIndex(5);
		batch.putIndex(5);
		batch.putIndex(7);
		batch.putIndex(7);
		batch.putIndex(1);
		
		batch.rewind();
		batch.render(gl, false, false);
		batch.free();
	}

	/**
	 * Draws a cube of edge length size centred on translate, textured from a cube map; translate
	 * and cubeMapID must be non-null.
	 */
	public static final void drawSkybox(IGL gl,
			float size,
			Vec3 translate, TextureID cubeMapID){
		float dx = translate.getX();
		float dy = translate.getY();
		float dz = translate.getZ();
		// Half the edge, so each face lies dh from the centre; for example, size 100 puts the
		// faces at centre ± 50.
		float dh = size / 2.0f;

		// Each face gets its own four vertices. The three-component texture coordinate is the
		// corner's direction from the centre, (±1, ±1, ±1), which a cube map samples by direction
		// whatever size or translate are.
		Batch batch = BonzaiEngine.get().getRendererPipeline().getBatch();
		// 3 texture coordinates per vertex (cube mapping)
		batch.alloc(3, false, false,
				24, 36, 4); // triangles

		// Vertices
		// Négative x
		batch.putVertex(Batch.pos(dx - dh, dy - dh, dz - dh),
				Batch.uv(-1.0f, -1.0f, -1.0f),
				null,
				null);
		batch.putVertex(Batch.pos(dx - dh, dy + dh, dz - dh),
				Batch.uv(-1.0f, 1.0f, -1.0f),
				null,
				null);
		batch.putVertex(Batch.pos(dx - dh, dy - dh, dz + dh),
				Batch.uv(-1.0f, -1.0f, 1.0f),
				null,
				null);
		batch.putVertex(Batch.pos(dx - dh, dy + dh,	dz + dh),
				Batch.uv(-1.0f, 1.0f, 1.0f),
				null,
				null);

		// Positive x
		batch.putVertex(Batch.pos(dx + dh, dy - dh, dz - dh),
				Batch.uv(1.0f, -1.0f, -1.0f),
				null,
				null);
		batch.putVertex(Batch.pos(dx + dh, dy -dh,	dz + dh),
				Batch.uv(1.0f, -1.0f, 1.0f),
				null,
				null);
		batch.putVertex(Batch.pos(dx + dh, dy + dh, dz - dh),
				Batch.uv(1.0f, 1.0f, -1.0f),
				null,
				null);
		batch.putVertex(Batch.pos(dx + dh, dy + dh, dz + dh),
				Batch.uv(1.0f, 1.0f, 1.0f),
				null,
				null);

		// Négative y
		batch.putVertex(Batch.pos(dx - dh, dy - dh, dz - dh),
				Batch.uv(-1.0f, -1.0f, -1.0f),
				null,
				null);
		batch.putVertex(Batch.pos(dx - dh, dy - dh, dz + dh),
				Batch.uv(-1.0f, -1.0f, 1.0f),
				null,
				null);
		batch.putVertex(Batch.pos(dx + dh, dy - dh, dz - dh),
				Batch.uv(1.0f, -1.0f, -1.0f),
				null,
				null);
		batch.putVertex(Batch.pos(dx + dh, dy - dh, dz + dh),
				Batch.uv(1.0f, -1.0f, 1.0f),
				null,
				null);

		// Positive y
		batch.putVertex(Batch.pos(dx - dh, dy + dh, dz - dh),
				Batch.uv(-1.0f, 1.0f, -1.0f),
				null,
				null);
		batch.putVertex(Batch.pos(dx + dh, dy + dh, dz - dh),
				Batch.uv(1.0f, 1.0f, -1.0f),
				null,
				null);
		batch.putVertex(Batch.pos(dx - dh, dy + dh, dz + dh),
				Batch.uv(-1.0f, 1.0f, 1.0f),
				null,
				null);
		batch.putVertex(Batch.pos(dx + dh, dy + dh, dz + dh),
				Batch.uv(1.0f, 1.0f, 1.0f),
				null,
				null);

		// Négative z
		batch.putVertex(Batch.pos(dx - dh, dy - dh, dz - dh),
				Batch.uv(-1.0f, -1.0f, -1.0f),
				null,
				null);
		batch.putVertex(Batch.pos(dx + dh, dy - dh, dz - dh),
				Batch.uv(1.0f, -1.0f, -1.0f),
				null,
				null);
		batch.putVertex(Batch.pos(dx - dh, dy + dh, dz - dh),
				Batch.uv(-1.0f, 1.0f, -1.0f),
				null,
				null);
		batch.putVertex(Batch.pos(dx + dh, dy + dh, dz - dh),
				Batch.uv(1.0f, 1.0f, -1.0f),
				null,
				null);

		// Positive z
		batch.putVertex(Batch.pos(dx - dh, dy -dh, dz + dh),
				Batch.uv(-1.0f, -1.0f, 1.0f),
				null,
				null);
		batch.putVertex(Batch.pos(dx - dh, dy + dh, dz + dh),
				Batch.uv(-1.0f, 1.0f, 1.0f),
				null,
				null);
		batch.putVertex(Batch.pos(dx + dh, dy -dh, dz + dh),
				Batch.uv(1.0f, -1.0f, 1.0f),
				null,
				null);
		batch.putVertex(Batch.pos(dx + dh, dy + dh, dz + dh),
				Batch.uv(1.0f, 1.0f, 1.0f),
				null,
				null);

		// Indices
		short firstSideVertex = 0;
		// Each face's corners are written as a 2 by 2 grid, so corners 0 and 3 are diagonal and
		// the triangles (0,1,2) and (1,3,2) share the 1-2 diagonal. Six faces of four vertices
		// give 24 vertices and 36 indices.
		for(int i = 0; i < 6; i++){
			batch.putIndex(firstSideVertex);
			batch.putIndex(firstSideVertex + 1);
			batch.putIndex(firstSideVertex + 2);
			batch.putIndex(firstSideVertex + 1);
			batch.putIndex(firstSideVertex + 3);
			batch.putIndex(firstSideVertex + 2);
			firstSideVertex += 4;
		}

		// The cube map target is enabled and bound before render and disabled after; the binding
		// itself is left in place on return.
		gl.glEnable(cubeMapID.target);
		gl.glBindTexture(cubeMapID.target, cubeMapID.id);
		batch.rewind();
		batch.render(gl, true, false);
		batch.free();
		gl.glDisable(cubeMapID.target);
	}
	
	/**
	 * Draws the box with per-face normals and texture coordinates. Each face has its own four
	 * vertices, 24 in total, so a corner shared by faces can carry a different normal and UV on
	 * each.
	 */
	public static final void drawBox(IGL gl,
			BoundingBox box, Vec3 s){
	    Vec3 pMin = box.getMin();
		Vec3 pMax = box.getMax();
		float x1 = pMin.getX(),
		      y1 = pMin.getY(),
		      z1 = pMin.getZ(),
		      x2 = pMax.getX(),
		      y2 = pMax.getY(),
		      z2 = pMax.getZ();

		// s sets the texture coordinate range per axis, and a face's u and v use the s components
		// of the two axes it spans. Example: s = (2, 1, 3) gives the +x face u 0..3 along z and v
		// 0..1 along y. Null means 0..1 on every face.
		float sx, sy, sz;
		if(s != null){
			sx = s.getX();
			sy = s.getY();
			sz = s.getZ();
		}else{
			sx = 1.0f;
			sy = 1.0f;
			sz = 1.0f;
		}
		
		Batch batch = BonzaiEngine.get().getRendererPipeline().getBatch();
		// Faces are written in the order +x, -z, -x, +z, +y, -y. Each is a ring of four corners
		// turning counter-clockwise seen from the side its normal faces.
		batch.alloc(true, true, false,
				24, 36, 4); // triangles
		
		// Vertices
		// Positive x
		batch.putVertex(Batch.pos(x2, y2, z2),
				Batch.uv(0.0f, sy),
				Batch.n(1.0f, 0.0f, 0.0f),
				null);
		batch.putVertex(Batch.pos(x2, y1, z2),
				Batch.uv(0.0f, 0.0f),
				Batch.n(1.0f, 0.0f, 0.0f),
				null);
		batch.putVertex(Batch.pos(x2, y1, z1),
				Batch.uv(sz, 0.0f),
				Batch.n(1.0f, 0.0f, 0.0f),
				null);
		batch.putVertex(Batch.pos(x2, y2, z1),
				Batch.uv(sz, sy),
				Batch.n(1.0f, 0.0f, 0.0f),
				null);
		
		// Négative z
		batch.putVertex(Batch.pos(x2, y2, z1),
				Batch.uv(0.0f, sy),
				Batch.n(0.0f, 0.0f, -1.0f),
				null);
		batch.putVertex(Batch.pos(x2, y1, z1),
				Batch.uv(0.0f, 0.0f),
				Batch.n(0.0f, 0.0f, -1.0f),
				null);
		batch.putVertex(Batch.pos(x1, y1, z1),
				Batch.uv(sx, 0.0f),
				Batch.n(0.0f, 0.0f, -1.0f),
				null);
		batch.putVertex(Batch.pos(x1, y2, z1),
				Batch.uv(sx, sy),
				Batch.n(0.0f, 0.0f, -1.0f),
				null);
		
		// Négative x
		batch.putVertex(Batch.pos(x1, y2, z1),
				Batch.uv(0.0f, sy),
				Batch.n(-1.0f, 0.0f, 0.0f),
				null);
		batch.putVertex(Batch.pos(x1, y1, z1),
				Batch.uv(0.0f, 0.0f),
				Batch.n(-1.0f, 0.0f, 0.0f),
				null);
		batch.putVertex(Batch.pos(x1, y1, z2),
				Batch.uv(sz, 0.0f),
				Batch.n(-1.0f, 0.0f, 0.0f),
				null);
		batch.putVertex(Batch.pos(x1, y2, z2),
				Batch.uv(sz, sy),
				Batch.n(-1.0f, 0.0f, 0.0f),
				null);
		
		// Positive z
		batch.putVertex(Batch.pos(x1, y2, z2),
				Batch.uv(0.0f, sy),
				Batch.n(0.0f, 0.0f, 1.0f),
				null);
		batch.putVertex(Batch.pos(x1, y1, z2),
				Batch.uv(0.0f, 0.0f),
				Batch.n(0.0f, 0.0f, 1.0f),
				null);
		batch.putVertex(Batch.pos(x2, y1, z2),
				Batch.uv(sx, 0.0f),
				Batch.n(0.0f, 0.0f, 1.0f),
				null);
		batch.putVertex(Batch.pos(x2, y2, z2),
				Batch.uv(sx, sy),
				Batch.n(0.0f, 0.0f, 1.0f),
				null);
		
		// Positive y
		batch.putVertex(Batch.pos(x1, y2, z1),
				Batch.uv(0.0f, sz),
				Batch.n(0.0f, 1.0f, 0.0f),
				null);
		batch.putVertex(Batch.pos(x1, y2, z2),
				Batch.uv(0.0f, 0.0f),
				Batch.n(0.0f, 1.0f, 0.0f),
				null);
		batch.putVertex(Batch.pos(x2, y2, z2),
				Batch.uv(sx, 0.0f),
				Batch.n(0.0f, 1.0f, 0.0f),
				null);
		batch.putVertex(Batch.pos(x2, y2, z1),
				Batch.uv(sx, sz),
				Batch.n(0.0f, 1.0f, 0.0f),
				null);
		
		// Négative y
		batch.putVertex(Batch.pos(x1, y1, z2),
				Batch.uv(0.0f, sz),
				Batch.n(0.0f, -1.0f, 0.0f),
				null);
		batch.putVertex(Batch.pos(x1, y1, z1),
				Batch.uv(0.0f, 0.0f),
				Batch.n(0.0f, -1.0f, 0.0f),
				null);
		batch.putVertex(Batch.pos(x2, y1, z1),
				Batch.uv(sx, 0.0f),
				Batch.n(0.0f, -1.0f, 0.0f),
				null);
		batch.putVertex(Batch.pos(x2, y1, z2),
				Batch.uv(sx, sz),
				Batch.n(0.0f, -1.0f, 0.0f),
				null);
		
		// Indices
		short iFirstVertex = 0;
		// Since each face is a ring of four consecutive vertices, one quad per face starting at 0,
		// 4, 8 and so on covers all six.
		for(int i = 0; i < 6; i++){
			batch.putQuadAsTriangles(iFirstVertex, iFirstVertex + 1, iFirstVertex + 2, iFirstVertex + 3);
			iFirstVertex += 4;
		}
		batch.rewind();
		batch.render(gl, true, false);
		batch.free();
	}
	
	
	/**
	 * Draws the x, y and z axes from the origin, each width long, coloured red, green and blue
	 * through per-vertex colours.
	 */
	public static final void drawAxisSystem(IGL gl,
			float width, float lineWidth){		
		gl.glLineWidth(lineWidth);
		
		Batch batch = BonzaiEngine.get().getRendererPipeline().getBatch();
		// Only the colour attribute is allocated. Six vertices make three separate segments, each
		// starting from its own copy of the origin so it can carry its own colour.
		batch.alloc(false, false, true,
				6, 6, 1); // lines
		
		// Vertices
		// x Axis in red
		batch.putVertex(Batch.pos(0.0f, 0.0f, 0.0f),
				null,
				null,
				Batch.c(1.0f, 0.0f, 0.0f));
		batch.putVertex(Batch.pos(width, 0.0f, 0.0f),
				null,
				null,
				Batch.c(1.0f, 0.0f, 0.0f));
		
		// y Axis in green
		batch.putVertex(Batch.pos(0.0f, 0.0f, 0.0f),
				null,
				null,
				Batch.c(0.0f, 1.0f, 0.0f));
		batch.putVertex(Batch.pos(0.0f, width, 0.0f),
				null,
				null,
				Batch.c(0.0f, 1.0f, 0.0f));
		
		// z Axis in blue
		batch.putVertex(Batch.pos(0.0f, 0.0f, 0.0f),
				null,
				null,
				Batch.c(0.0f, 0.0f, 1.0f));
		batch.putVertex(Batch.pos(0.0f, 0.0f, width),
				null,
				null,
				Batch.c(0.0f, 0.0f, 1.0f));
		
		// Indices
		batch.putIndex(0);
		batch.putIndex(1);
		batch.putIndex(2);
		batch.putIndex(3);
		batch.putIndex(4);
		batch.putIndex(5);
		
		batch.rewind();
		batch.render(gl, false, false);
		batch.free();
		
		// Resets to 1.0 rather than restoring the width in effect before the call.
		gl.glLineWidth(1.0f);
	}

	/**
	 * Draws a sphere as a latitude-longitude mesh of stacks rings by slices segments: filled
	 * triangles when fill is true, a wire mesh of lines otherwise. The poles lie on the z axis
	 * through the centre.
	 */
	public static final void drawSphere(IGL gl,
			Sphere sphere,
			int slices, int stacks,
			boolean fill,
			boolean actionTexCoords, boolean actionNormals){
		float radius = sphere.getRadius();
		
		Vec3 center = sphere.getCenter(new Vec3());
		float x0 = center.getX();
		float y0 = center.getY();
		float z0 = center.getZ();

		int vSphereNumber = (stacks + 1) * (slices + 1) * 3;
		int iSphereNumber;
		int mode;
		if(fill){
			// Each quad between two rings and two slices becomes two triangles (6 indices) when
			// filled, or two segments (4 indices) when wired. Example: slices 4 and stacks 2 give
			// 48 or 32 indices.
			iSphereNumber = stacks * slices * 2 * 3;
			mode = 4; // triangles
		}else{
			iSphereNumber = stacks * slices * 2 * 2;
			mode = 1; // lines
		}
		
		Batch batch = BonzaiEngine.get().getRendererPipeline().getBatch();
		batch.alloc(true, true, false,
				vSphereNumber, iSphereNumber, mode);

		// u and v step evenly from 0 to 1 across slices and stacks; the polar angle steps by
		// π/stacks and the azimuth by 2π/slices.
		final float uDelta = 1.0f / (float) slices;
		final float vDelta = 1.0f / (float) stacks;
		final float thetaDelta = 3.1415927f / (float) stacks;
		final float phiDelta = 6.2831855f / (float) slices;
		float u, v = 0.0f;
		float theta, phi;
		float sp, cp;
		float x, y, z;
		int k1, k2, k3;

		// Vertices
		for(int k = 0; k <= stacks; k++){
			// Ring k sits at polar angle k·π/stacks from +z: k = 0 gives z = 1, the pole at centre
			// plus radius on z, and k = stacks gives z = -1.
			phi = (float) k * thetaDelta; // theta vs phi inversé dans l'axis system gl
			sp = MathFunc.sin(phi);
			cp = MathFunc.cos(phi);
			u = 0.0f;
			// Each ring holds slices + 1 vertices. The last repeats the first position (azimuth
			// 2π) with u at 1 instead of 0, so the seam has separate texture coordinates on each
			// side.
			for(int j = 0; j <= slices; j++){
				theta = (float) j * phiDelta;
				// (x, y, z) is a unit direction, scaled by radius for the position and passed as
				// the normal.
				x = -MathFunc.sin(theta) * sp;
				y = MathFunc.cos(theta) * sp;
				z = cp;

				batch.putVertex(Batch.pos(x0 + x * radius,	y0 + y * radius,	z0 +z * radius),
						Batch.uv(u,	v),
						Batch.n2(x,	y,	z),
						null);

				u += uDelta;
			}
			v += vDelta;
		}

		// Indices
		for(int k = 0; k < stacks; k++){
			// k1 is the first vertex of ring k; k2 is slice j on that ring and k3 the same slice
			// on the next ring.
			k1 = k * (slices +1);
			for(int j = 0; j < slices; j++){
				k2 = k1 + j;
				k3 = k2 + (slices +1);

				// Filled, the triangles (k2, k3, k2+1) and (k2+1, k3, k3+1) split the quad along
				// the k3 to k2+1 diagonal. Wired, each quad adds one edge along its ring and one
				// toward the next, so the last ring, at the pole, gets no ring edges.
				if(fill){
					batch.putIndex(k2);
					batch.putIndex(k3);
					batch.putIndex(k2 + 1);
					
					batch.putIndex(k2 + 1);
					batch.putIndex(k3);
					batch.putIndex(k3 + 1);
				}else{
					batch.putIndex(k2);
					batch.putIndex(k2 + 1);
					
					batch.putIndex(k2);
					batch.putIndex(k3);
				}
			}
		}
		
		if(!actionTexCoords)
			batch.disableTexCoords();
		if(!actionNormals)
			batch.disableNormals();
		batch.rewind();
		batch.render(gl, true, false);
		batch.free();
	}
	
	/**
	 * Draws a circle of the given radius in the plane z = translate.z, centred on translate,
	 * either filled as a triangle fan or as rim and spoke lines.
	 */
	public static final void drawCircle(IGL gl,
			float radius,
			int slices, boolean fill,
			Vec3 translate,
			boolean actionTexCoords, boolean actionNormals){
		
		float dx, dy, dz;
		if(translate != null){
			dx = translate.getX();
			dy = translate.getY();
			dz = translate.getZ();
		}else{
			dx = 0.0f;
			dy = 0.0f;
			dz = 0.0f;
		}

		int vCircleNumber = (slices + 1) * 3;
		int iCircleNumber;
		int mode;
		if(fill){
			// A fan lists the centre, the slices rim points and the first rim point again to close
			// it: slices + 2. Wired, slices rim segments plus slices spokes take two indices each:
			// 4·slices.
			iCircleNumber = slices + 2;
			mode = 6; // triangle fan
		}else{
			iCircleNumber = slices * 2 * 2;
			mode = 1; // lines
		}
		
		Batch batch = BonzaiEngine.get().getRendererPipeline().getBatch();
		batch.alloc(true, false, false,
				vCircleNumber, iCircleNumber, mode);

		final float sliceDelta = 6.2831855f / (float) slices;
		float x, y;
		float angle;

		// Vertices
		for(int i = 0; i < slices; i++){
			// Rim point i lies at angle i·2π/slices, starting at the top (0, radius) and moving
			// toward -x, counter-clockwise seen from +z. No seam vertex is repeated: the rim has
			// exactly slices points, indices 0 to slices-1.
			angle = (float) i * sliceDelta;
			x = -MathFunc.sin(angle);
			// Texture coordinates map the unit circle into the 0..1 square with u = 0.5 +
			// sin(angle)/2, mirrored against position x. For example, the point at translate.x -
			// radius gets u = 1.
			y = MathFunc.cos(angle);
			
			batch.putVertex(Batch.pos(dx + x * radius,	dy + y * radius,	dz),
					Batch.uv(0.5f - x / 2.0f,	0.5f + y / 2.0f),
					null,
					null);
		}
		// The centre vertex is written last, so both index branches refer to it as index slices.
		batch.putVertex(Batch.pos(dx,	dy,	dz),
				Batch.uv(0.5f,		0.5f),
				null,
				null);

		// Indices
		if(fill){
			batch.putIndex(slices);
			for(int i = 0; i < slices; i++){
				batch.putIndex(i);
			}
			batch.putIndex(0);
		}else{
			// The first rim segment joins the last point back to point 0; the loop then adds the
			// segments (j-1, j).
			batch.putIndex(slices -1);
			batch.putIndex(0);
			for(int j = 1; j < slices; j++){
				batch.putIndex(j -1);
				batch.putIndex(j);
			}
			// Spokes from the centre to every rim point.
			for(int j = 0; j < slices; j++){
				batch.putIndex(slices);
				batch.putIndex(j);
			}
		}

		if(!actionTexCoords)
			batch.disableTexCoords();
		if(!actionNormals)
			batch.disableNormals();
		batch.rewind();
		batch.render(gl, true, false);
		batch.free();
	}
	
	/**
	 * Draws a cylinder or cone along +z from z = 0 to z = height, centred on the z axis with no
	 * translation. The radius changes linearly from radiusBase to radiusTop across stacks + 1
	 * rings.
	 */
	public static void drawCylinder(IGL gl,
			float radiusBase, float radiusTop, float height,
			int slices, int stacks, boolean fill,
			boolean actionTexCoords, boolean actionNormals){

		int vCylinderNumber = (stacks + 1) * (slices + 1) * 3;
		int iCylinderNumber;
		int mode;
		if(fill){
			iCylinderNumber = stacks * slices * 2 * 3;
			mode = 4; // triangles
		}else{
			// Wired mode draws ring edges on all stacks + 1 rings, top rim included, and vertical
			// edges between consecutive rings, two indices each. Example: stacks 1 and slices 8
			// give (2 + 1)·8·2 = 48.
			iCylinderNumber = (2 * stacks + 1) * slices * 2;
			mode = 1; // lines
		}

		Batch batch = BonzaiEngine.get().getRendererPipeline().getBatch();
		batch.alloc(true, true, false,
				vCylinderNumber, iCylinderNumber, mode);
		
		final float sliceDelta = 6.2831855f / (float) slices;
		final float radiusDelta = (radiusTop - radiusBase) / (float) stacks;
		final float heightDelta = height / (float) stacks;

		// zk is the z component of every normal, the negative slope of radius over height, so
		// normals tilt toward +z when the shape narrows upward. Example: base 2, top 1 and height
		// 1 give zk = 1; equal radii give 0.
		final float zk = (radiusBase - radiusTop) / height;

		float uDelta = 1.0f / (float) slices;
		float vDelta = 1.0f / (float) stacks;
		float u;
		float v = 0.0f;

		float rBase = radiusBase;
		float z0 = 0.0f;
		float angle;

		// Vertices
		for(int k = 0; k <= stacks; k++){
			// u runs from 1 down to 0 around each ring, and the position is (sin a·r, cos a·r, z).
			// Vertex slices repeats the first at a = 2π, so the seam gets its own texture
			// coordinates.
			u = 1.0f;
			for(int i = 0; i <= slices; i++){
				angle = (float) i * sliceDelta;
				float sa = MathFunc.sin(angle);
				float ca = MathFunc.cos(angle);
				
				batch.putVertex(Batch.pos(sa * rBase, ca * rBase, z0),
						Batch.uv(u, v),
						Batch.n(sa, ca, zk),
						null);

				u -= uDelta;
			}
			// Radius, height and v advance by fixed steps per ring, so the last ring ends at
			// radiusTop, height and v = 1, up to float rounding.
			rBase += radiusDelta;
			z0 += heightDelta;
			v += vDelta;
		}
		
		int k1, k2, k3;
		int j;
		
		// Indices
		if(fill){
			// Same ring-to-ring quad split as the filled sphere mesh.
			for(int k = 0; k < stacks; k++){
				k1 = k * (slices +1);
				for(j = 0; j < slices; j++){
					k2 = k1 + j;
					k3 = k2 + (slices +1);

					batch.putIndex(k2);
					batch.putIndex(k3);
					batch.putIndex(k2 + 1);

					batch.putIndex(k2 + 1);
					batch.putIndex(k3);
					batch.putIndex(k3 + 1);
				}
			}
		}else{
			for(int k = 0; k <= stacks; k++){
				k1 = k * (slices +1);
				for(j = 0; j < slices; j++){
					k2 = k1 + j;
					k3 = k2 + (slices +1);

					batch.putIndex(k2);
					batch.putIndex(k2 + 1);

					// The top ring has no ring above it, so it gets only its rim segments.
					if(k < stacks){
						batch.putIndex(k2);
						batch.putIndex(k3);
					}
				}
			}
		}
		
		if(!actionTexCoords)
			batch.disableTexCoords();
		if(!actionNormals)
			batch.disableNormals();
		batch.rewind();
		batch.render(gl, true, false);
		batch.free();
	}
}

package app.render;

import daldador.math.Vec2;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec3Array;

public final class TangentCalculator {

	/*
	 * -------------
	 * --- Cache ---
	 * -------------
	 */
	public final Vec3 v1Pos = new Vec3(), v0Pos = new Vec3(), v2Pos = new Vec3();
	/**
	 * Scratch vectors reused by computeTangents, so calls on one instance must not overlap.
	 */
	private final Vec3 v0PosAux = new Vec3();
	private final Vec3 vCache = new Vec3();
	private final Vec2 uv1 = new Vec2(), uv0 = new Vec2(), uv2 = new Vec2(), uv0Aux = new Vec2();

	
	/*
	 * ----------------------
	 * --- Normalization ---
	 * ----------------------
	 */
	/**
	 * Orthonormalise each tangent against its normal (Gram-Schmidt).
	 * Entries where the normal or the tangent has zero length are left unchanged.
	 * @param vertexCount number of entries to process
	 * @param normals
	 * @param tangents
	 */
	public final static void orthoNormalize(int vertexCount, Vec3Array normals, Vec3Array tangents) {
		Vec3 tangent = new Vec3();
		Vec3 normal = new Vec3();
		for(int i=0; i<vertexCount; i++) {
			normals.get(i, normal);
			tangents.get(i, tangent);
			// Skipping zero-length entries keeps normalize away from a zero vector, and those
			// tangents stay as stored.
			if(normal.magnitudeSqr()==0.0f || tangent.magnitudeSqr()==0.0f) continue;
			// normal now holds the projection of the tangent onto it, which is the true projection
			// only when the normal has unit length.
			normal.multiply(normal.dot(tangent));
			tangent.subtract(normal);
			tangent.normalize();
			tangents.set(i, tangent);
		}
	}
	
	
	/*
	 * -----------------------
	 * --- Tangent Process ---
	 * -----------------------
	 */
	/**
	 * Compute the tangent and binormal (cotangent) vectors of a triangle
	 * from its vertex positions and texture coordinates.
	 * The results are not normalized.
	 *
	 * @param vertices vertex positions
	 * @param textureCoords texture coordinates
	 * @param uvIndices triangle vertex indices (3 values)
	 * @param tangent tangent vector (may be null)
	 * @param binormal binormal (or cotangent) vector (may be null)
	 */
    public final void computeTangents(Vec3Array vertices, Vec2Array textureCoords, int[] uvIndices, Vec3 tangent, Vec3 binormal) {
    	int index0=uvIndices[0], index1=uvIndices[1], index2=uvIndices[2];
        
        Vec3 edge0 = vertices.get(index1, v1Pos).subtract(vertices.get(index0, v0Pos));
        Vec3 edge1 = vertices.get(index2, v2Pos).subtract(vertices.get(index0, v0PosAux));

        Vec2 uv10 = textureCoords.get(index1, uv1).subtract(textureCoords.get(index0, uv0));
        Vec2 uv20 = textureCoords.get(index2, uv2).subtract(textureCoords.get(index0, uv0Aux));

        // This is the determinant of the UV edges. For uv10=(1,0) and uv20=(0,1) it is 1, so T=e0
        // and B=e1.
        float invDen = uv10.getX()*uv20.getY() - uv10.getY()*uv20.getX();
        // Degenerate UVs give a zero determinant, and scaling by 1 then avoids a division by zero
        // while leaving the result unscaled.
        invDen = (invDen==0.f) ? 1.f : (1.f/invDen);
        
        // T = (uv20.t*e0 - uv10.t*e1)/den;
        if(tangent!=null) {
        	tangent.set(edge0);
        	tangent.multiply(uv20.getY());
        	// vCache holds the second term so edge0 and edge1 stay intact for the binormal.
        	vCache.set(edge1);
        	vCache.multiply(uv10.getY());
        	tangent.subtract(vCache);
        	tangent.multiply(invDen);
        }

        // B = (uv10.s*e1 - uv20.s*e0)/den;
        if(binormal!=null) {
        	binormal.set(edge1);
        	binormal.multiply(uv10.getX());
    		vCache.set(edge0);
    		vCache.multiply(uv20.getX());
    		binormal.subtract(vCache);
    		binormal.multiply(invDen);
        }
    }

}

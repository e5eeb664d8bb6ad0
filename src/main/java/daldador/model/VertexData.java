/*
 * Holds one mesh's per-vertex arrays, plus optional skinning, morph frames and morph targets, and
 * stores them in a versioned binary layout; read and write must handle the fields in the same
 * order. read parses a version byte, four count-prefixed float blocks and then presence flags, and
 * write always emits version 1 in that same order. When morph data exists, the attribute queries
 * and the vertex count are answered by morph frame 0 rather than by this object's own arrays.
 * interpolate, multiply, subtract and trim either rewrite this instance's arrays or build new
 * vertex data from them.
 */
package daldador.model;

import java.io.IOException;
import java.util.Set;

import daldador.animation.Animation;
import daldador.animation.KeyRange;
import daldador.animation.graph.AnimNode;
import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.math.Mat4x4;
import daldador.math.Transform;
import daldador.math.Vec2Array;
import daldador.math.Vec3;
import daldador.math.Vec3Array;
import daldador.util.IData;

/**
 * Model data encapsulation the various vertex buffers: positions,
 * texture coordinates, normals, tangents and their interpolation.
 */
public class VertexData implements IData<VertexData> {

	/* Bind pose data */
	public Vec3Array positions;
	public Vec2Array texCoords;
	public Vec3Array normals;
	public Vec3Array tangents;
	
	/* Skinning (Skeletal Animation) data. */
	public SkinData skin;
	
	/* Morphing (Vertex Animation) data. */
	public MorphData morph;

	/* Optional morph targets */
	public MorphTargets morphTargets;

	/* Optional renderer data cache */
	public IRendererData rendererData;

	protected static final VertexData read(ByteInputStream in)
	throws IOException {
		// The version byte decides whether a morph-targets flag follows at the end. Only the value
		// 1 reads that flag; any other value stops after the morph block.
		int ver = in.readByte();
		VertexData vertexData = new VertexData();
		
		int numVertices;
		// The stored count is in vertices, not floats. A count of zero or less leaves the array
		// null, which write produces for a missing array.
		if( (numVertices=in.readInt()) > 0 ){
			// For example, 100 vertices give 300 floats for a 3-component array.
			float[] pos = new float[arrayLength(numVertices, 3)];
			in.readFloats(pos, 0, pos.length);
			vertexData.positions = new Vec3Array(pos);
		}
		if( (numVertices=in.readInt()) > 0 ){
			float[] tex = new float[arrayLength(numVertices, 2)];
			in.readFloats(tex, 0, tex.length);
			vertexData.texCoords = new Vec2Array(tex);
		}
		if( (numVertices=in.readInt()) > 0 ){
			float[] nrm = new float[arrayLength(numVertices, 3)];
			in.readFloats(nrm, 0, nrm.length);
			vertexData.normals = new Vec3Array(nrm);
		}
		if( (numVertices=in.readInt()) > 0 ){
			float[] tan = new float[arrayLength(numVertices, 3)];
			in.readFloats(tan, 0, tan.length);
			vertexData.tangents = new Vec3Array(tan);
		}
		// The presence flags come in the order skin, morph, morph targets, and each flag is
		// followed by its block, matching write.
		if( Model.readBoolean(in) ){
			vertexData.skin = SkinData.read(in);
		}
		if( Model.readBoolean(in) ){
			vertexData.morph = MorphData.read(in);
		}
		// Morph targets are only present from version 1
		if( ver == 1 && Model.readBoolean(in) ){
			vertexData.morphTargets = MorphTargets.read(in);
		}
		return vertexData;
	}

	private static int arrayLength(int numVertices, int components)
	throws IOException {
		// This guards against int overflow before the multiply. With 3 components the limit is
		// Integer.MAX_VALUE / 3 = 715827882, so a count of 715827883 throws instead of wrapping to
		// a negative length.
		if( numVertices > Integer.MAX_VALUE / components ){
			throw new IOException("Invalid vertex count: " + numVertices);
		}
		return numVertices * components;
	}

	protected final void write(ByteOutputStream out)
	throws IOException {
		//version
		out.writeByte((byte) 1);//1 byte

		int numVertices = (positions == null) ? 0 : positions.length;
		out.writeInt(numVertices);//4 bytes
		if( numVertices > 0 ){
			out.writeFloats(positions.raw(), 0, numVertices*3);
		}
		numVertices = (texCoords == null) ? 0 : texCoords.length;
		out.writeInt(numVertices);
		if( numVertices > 0 ){
			// Shifting left by one doubles the count, giving two floats per texture coordinate.
			out.writeFloats(texCoords.raw(), 0, numVertices<<1);
		}
		numVertices = (normals == null) ? 0 : normals.length;
		out.writeInt(numVertices);
		if( numVertices > 0 ){
			out.writeFloats(normals.raw(), 0, numVertices*3);
		}
		numVertices = (tangents == null) ? 0 : tangents.length;
		out.writeInt(numVertices);
		if( numVertices > 0 ){
			out.writeFloats(tangents.raw(), 0, numVertices*3);
		}
		boolean bExist = (skin != null);
		Model.writeBoolean(out, bExist);
		if( bExist ) skin.write(out);
		bExist = (morph != null);
		// Presence of morph targets is decided here but written only after the morph block,
		// keeping the stream order skin, morph, targets.
		boolean empty = (morphTargets == null);
		Model.writeBoolean(out, bExist);
		if( bExist ) morph.write(out);
		Model.writeBoolean(out, !empty);
		if( !empty ) morphTargets.write(out);
	}

	@Override
	public final VertexData set(VertexData o){
		VertexData v = o;
		this.positions = v.positions;
		this.texCoords = v.texCoords;
		this.normals = v.normals;
		this.tangents = v.tangents;
		this.morph = v.morph;
		this.morphTargets = v.morphTargets;
		this.skin = v.skin;
		return this;
	}

	@Override
	public final VertexData clone(){
		// Each non-null part is cloned, and rendererData is left unset on the copy.
		VertexData other = new VertexData();
		other.positions = (this.positions==null)? null: this.positions.clone();
		other.texCoords = (this.texCoords==null)? null: this.texCoords.clone();
		other.normals = (this.normals==null)? null: this.normals.clone();
		other.tangents = (this.tangents==null)? null: this.tangents.clone();
		other.morph = (this.morph==null)? null: this.morph.clone();
		other.morphTargets = (this.morphTargets==null)? null: this.morphTargets.clone();
		other.skin = (this.skin==null)? null: this.skin.clone();
		return other;
	}

	/**
	 * Each present array and animation block is filtered with the same marks and numMarks. Absent
	 * parts stay null in the result.
	 */
	public final VertexData trim(boolean[] marks, int numMarks) {
		VertexData v = new VertexData();
		if( this.positions != null )
			v.positions = this.positions.filter(marks, numMarks);
		if( this.normals != null )
			v.normals = this.normals.filter(marks, numMarks);
		if( this.texCoords != null )
			v.texCoords = this.texCoords.filter(marks, numMarks);
		if( this.tangents != null )
			v.tangents = this.tangents.filter(marks, numMarks);
		if( this.skin != null )
			v.skin = this.skin.trim(marks, numMarks);
		if( this.morph != null )
			v.morph = this.morph.trim(marks, numMarks);
		if( this.morphTargets != null )
			v.morphTargets = this.morphTargets.trim(marks, numMarks);
		return v;
	}

	//--- CPU DUPLICATE ---

	/* Only skinned or morph-targeted data with positions may be duplicated;
	 * positions, normals and tangents are deep copied. */
	protected final VertexData duplicateForCpu(){
		
		// Duplication requires positions, plus either skinning or at least one morph target.
		if( positions == null || (!hasSkinning() && !hasMorphTargets()) ) throw new IllegalStateException();

		VertexData vdata = new VertexData();
		// set shares every part first. Only positions, normals and tangents are then replaced by
		// clones, so writes to them leave this instance's arrays untouched.
		vdata.set(this);
		vdata.positions = this.positions.clone();
		if( normals != null ) vdata.normals = this.normals.clone();
		if( tangents != null ) vdata.tangents = this.tangents.clone();

		return vdata;
	}

	//--- QUERY DATA ATTRIBUTES ---

	public boolean hasTexCoords() {
		// With morph data, frame 0 decides the answer and this object's own texCoords are not
		// consulted.
		if( hasMorphing() ){
			return getBaseFrame().hasTexCoords();
		}
		else if( this.texCoords == null ){
			return false;
		}
		return true;
	}

	public boolean hasNormals() {
		if( hasMorphing() ){
			return getBaseFrame().hasNormals();
		}
		else if( this.normals == null ){
			return false;
		}
		return true;
	}

	public boolean hasTangents() {
		if( hasMorphing() ){
			return getBaseFrame().hasTangents();
		}
		else if( this.tangents == null ){
			return false;
		}
		return true;
	}

	public boolean hasMorphing() {
		if( this.morph == null ) return false;
		return true;
	}

	public boolean hasMorphTargets() {
		// A morph-targets object holding zero targets counts as having no targets.
		if( this.morphTargets == null || this.morphTargets.getNumTargets() <= 0 ) return false;
		return true;
	}

	public boolean hasSkinning() {
		if( this.skin == null ) return false;
		return true;
	}

	//--- QUERY DATA ---

	public final int getNumVertices(){
		if( hasMorphing() ){
			// Morphed data takes its count from frame 0's positions. Otherwise positions must be
			// non-null here.
			return getBaseFrame().positions.length;
		}
		return positions.length;
	}

	//--- INTERNALS ---

	protected void listKeyTimes(Set<Float> keyTimes, Animation anim) {
		if( this.morph != null ){
			this.morph.listKeyTimes(keyTimes, anim);
		}
	}

	protected boolean getRange(KeyRange<VertexData> range, AnimNode node) {
		if( hasMorphing() ){
			return this.morph.getRange(range, node);
		}
		else return range.set(0, this, 0, this, 0f);
	}

	private final VertexData getBaseFrame() {
		return this.morph.getFrameVertexData(0);
	}

	@Override
	public VertexData interpolate(VertexData dest, VertexData toMax, float t) {
		// At t equal to 1 the result is a deep copy of toMax, skipped when this already is toMax.
		if( t == 1f ){
			if( this != toMax ) set(toMax.clone());//(deep clone)
		}
		else {
			// Otherwise this takes a deep copy of dest and blends in place. At t = 0.25, each
			// position moves a quarter of the way toward toMax. No blending happens at t = 0 or
			// when dest and toMax are the same object.
			if( this != dest ) set(dest.clone());//(deep clone)
			if( t != 0f && dest != toMax ){
				//Interpolate vertex positions
				if( this.positions != null ){
					// Every attribute present here must also exist in toMax with the same length,
					// or an IllegalArgumentException is thrown. Attributes absent here are not
					// blended.
					if( toMax.positions == null ) throw new IllegalArgumentException();
					if( this.positions.length != toMax.positions.length ) throw new IllegalArgumentException();
					this.positions.interpolate(this.positions, toMax.positions, t, false);
				}
				//Interpolate texture coordinates
				if( this.texCoords != null ){
					if( toMax.texCoords == null ) throw new IllegalArgumentException();
					if( this.texCoords.length != toMax.texCoords.length ) throw new IllegalArgumentException();
					this.texCoords.interpolate(this.texCoords, toMax.texCoords, t);
				}
				//Interpolate vertex normals
				if( this.normals != null ){
					if( toMax.normals == null ) throw new IllegalArgumentException();
					if( this.normals.length != toMax.normals.length ) throw new IllegalArgumentException();
					this.normals.interpolate(this.normals, toMax.normals, t, true);
				}
				//Interpolate vertex tangents
				if( this.tangents != null ){
					if( toMax.tangents == null ) throw new IllegalArgumentException();
					if( this.tangents.length != toMax.tangents.length ) throw new IllegalArgumentException();
					this.tangents.interpolate(this.tangents, toMax.tangents, t, true);
				}
			}
		}
		return this;
	}

	//--- METHODS ---

	/**
	 * @return True if data has being transformed.
	 */
	public final boolean multiply(Mat4x4 m){
		boolean transformed = false;
		if( this.positions != null ){
			// Positions are multiplied by m directly.
			this.positions.multiply(m, false);
			transformed = true;
		}
		if( this.normals != null ){
			Transform tfm = new Transform();
			tfm.setMatrix(m);
			boolean inversion = tfm.isInverseAxis();
			Mat4x4 srt = new Mat4x4();
			// Normals use the inverse transpose of m. They are negated when the transform inverts
			// an axis, so they keep pointing outward after a mirror.
			srt.inverseTranspose(m);
			this.normals.multiply(srt, true);
			if( inversion ){
				this.normals.multiply(Vec3.minus_one);
			}
			transformed = true;
			if( this.tangents != null ){
				// Tangents are transformed only inside this branch, that is, only when normals
				// exist.
				this.tangents.transform(m, true);
				transformed = true;
			}
		}
		else {
			// Without normals, tangents are cleared as well.
			this.normals = null;
			this.tangents = null;
		}
		if( this.morph != null ){
			// The morph frames and the targets apply m themselves. Their results are ORed in, so
			// one true result makes the return value true.
			transformed |= this.morph.multiply(m);
		}
		if( this.morphTargets != null ){
			transformed |= this.morphTargets.multiply(m);
		}
		return transformed;
	}

	/**
	 * Subtracts reference vertex-data.
	 * Scaling corections are not performed.
	 */
	public final void subtract(VertexData o){
		VertexData v = o;
		// Each attribute is subtracted only when both sides have it. The others are left
		// unchanged.
		boolean nrm = (normals!=null && v.normals!=null);
		boolean tex = (texCoords!=null && v.texCoords!=null);
		boolean tan = (tangents!=null && v.tangents!=null);
		if( positions != null && v.positions != null )
			positions.subtract(v.positions);
		if( nrm ) normals.subtract(v.normals);
		if( tex ) texCoords.subtract(v.texCoords);
		if( tan ) tangents.subtract(v.tangents);
	}

	public final Vec3Array getBindPosePos(){
		// The live array is returned, not a copy, so changes made through it alter this vertex
		// data.
		return positions;
	}
	
	public final Vec3Array getBindPoseNrm(){
		return normals;
	}
	
	public final Vec3Array getBindPoseTan(){
		return tangents;
	}

}

/*
 * Holds a fixed count of transforms in parallel flat float arrays (three floats per position and
 * scale, four per rotation and scale-rotation) plus a packed array of four flag bits per
 * transform. A null float array stands for every entry having its default: zero position,
 * quaternion (0,0,0,1) for rotation and scale-rotation, and scale 1. The per-transform set
 * allocates an array only when a non-default value arrives, and get substitutes the defaults for
 * null arrays. compress drops arrays that hold only defaults. write always emits a sectioned
 * layout led by -1, while read also accepts an interleaved layout led by a non-negative length.
 */
package daldador.math;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;

public class TransformArray implements Serializable, Cloneable {
	private static final long serialVersionUID = 65795L;

	public final int length;
	protected float[] positions;
	protected float[] rotations;
	protected float[] scaleRotates;
	protected float[] scales;
	/**
	 * Even indices use the low nibble of a byte and odd indices the high nibble, with bit 0 first
	 * in the listed order. For example, index 5 lives in bytes[2] at bits 4 to 7.
	 */
	protected byte[] bytes; //1 byte : 2 transforms, 4 flag bits each (inverseAxis, positionValid, rotationValid, scaleValid)

	/**
	 * All four float arrays stay null, so get returns defaults with the stored flags until set
	 * allocates them.
	 */
	public TransformArray(int length) {
		this.length = length;
		// Rounds length / 2 up so an odd count still has a nibble for its last transform. For
		// example, length 5 gives 2 + 1 = 3 bytes.
		this.bytes = new byte[length / 2 + length % 2];
	}

	/**
	 * When allocate is true, the arrays are zero-filled without identity values, because read
	 * overwrites every entry right after.
	 */
	protected TransformArray(int length, boolean allocate) {
		this.length = length;
		this.bytes = new byte[length / 2 + length % 2];

		if(allocate) {
			initPositions();
			initRotations(false);
			initScaleRotates(false);
			initScales(false);
		}
	}

	private final void initPositions() {
		this.positions = new float[length*3];
	}

	/**
	 * setIdentity writes w = 1 so entries never explicitly set read back as the identity rotation.
	 * The allocation discards any previous contents.
	 */
	private final void initRotations(boolean setIdentity) {
		this.rotations = new float[length*4];
		if(setIdentity) {
			for(int i = 0 ; i < length ; i++) {
				this.rotations[i*4+3] = 1f;
			}
		}
	}

	private final void initScaleRotates(boolean setIdentity) {
		this.scaleRotates = new float[length*4];
		if(setIdentity) {
			for(int i = 0 ; i < length ; i++) {
				this.scaleRotates[i*4+3] = 1f;
			}
		}
	}

	/**
	 * setOne fills with 1 so untouched entries keep the default scale rather than zero.
	 */
	private final void initScales(boolean setOne) {
		this.scales = new float[length*3];
		if(setOne) {
			Arrays.fill(scales, 1f);
		}
	}

	public static final TransformArray read(ByteInputStream in) throws IOException {
		int check;
		// The sign of the first int selects the layout. A non-negative value is the length of the
		// interleaved layout, and a negative value is the marker write puts before the sectioned
		// layout.
		if((check = in.readInt()) >= 0) {
			// Each transform takes 14 interleaved floats: position, rotation, scale-rotation, then
			// scale. Bounding by 14 keeps length * 14 within int range.
			final int length = checkLength(check, 3 + 4 + 4 + 3);
			TransformArray transformArray = new TransformArray(length, true);
			float[] floatBuff = new float[length * (3 + 4 + 4 + 3)];
			in.readFloats(floatBuff, 0, floatBuff.length);
			// The packed flag bytes follow all the floats in both layouts.
			in.readBytes(transformArray.bytes, 0, transformArray.bytes.length);
			int floatInd = 0;
			for(int i = 0 ; i < length ; i++) {
				transformArray.positions[i*3+0] = floatBuff[floatInd++];
				transformArray.positions[i*3+1] = floatBuff[floatInd++];
				transformArray.positions[i*3+2] = floatBuff[floatInd++];
				transformArray.rotations[i*4+0] = floatBuff[floatInd++];
				transformArray.rotations[i*4+1] = floatBuff[floatInd++];
				transformArray.rotations[i*4+2] = floatBuff[floatInd++];
				transformArray.rotations[i*4+3] = floatBuff[floatInd++];
				transformArray.scaleRotates[i*4+0] = floatBuff[floatInd++];
				transformArray.scaleRotates[i*4+1] = floatBuff[floatInd++];
				transformArray.scaleRotates[i*4+2] = floatBuff[floatInd++];
				transformArray.scaleRotates[i*4+3] = floatBuff[floatInd++];
				transformArray.scales[i*3+0] = floatBuff[floatInd++];
				transformArray.scales[i*3+1] = floatBuff[floatInd++];
				transformArray.scales[i*3+2] = floatBuff[floatInd++];
			}
			return transformArray;

		} else {
			// Bounding by 4, the widest per-transform section, keeps every length * 3 and length *
			// 4 allocation below it from overflowing.
			final int length = checkLength(in.readInt(), 4);
			TransformArray transformArray = new TransformArray(length, false);
			// Each section has a leading byte, and any non-zero value means its floats follow. A
			// zero leaves the array null, so its entries read as defaults.
			final boolean allocatePositions = (in.readByte() != 0);
			if(allocatePositions) {
				transformArray.positions = new float[length*3];
				in.readFloats(transformArray.positions, 0, transformArray.positions.length);
			}
			final boolean allocateRotations = (in.readByte() != 0);
			if(allocateRotations) {
				transformArray.rotations = new float[length*4];
				in.readFloats(transformArray.rotations, 0, transformArray.rotations.length);
			}
			final boolean allocateScaleRotates = (in.readByte() != 0);
			if(allocateScaleRotates) {
				transformArray.scaleRotates = new float[length*4];
				in.readFloats(transformArray.scaleRotates, 0, transformArray.scaleRotates.length);
			}
			final boolean allocateScales = (in.readByte() != 0);
			if(allocateScales) {
				transformArray.scales = new float[length*3];
				in.readFloats(transformArray.scales, 0, transformArray.scales.length);
			}
			in.readBytes(transformArray.bytes, 0, transformArray.bytes.length);
			return transformArray;
		}
	}

	/**
	 * Rejects negative counts and counts whose product with floatsPerTransform would exceed
	 * Integer.MAX_VALUE. With 14, the largest accepted count is 153391689.
	 */
	private static int checkLength(int length, int floatsPerTransform) throws IOException {
		if(length < 0 || length > Integer.MAX_VALUE / floatsPerTransform) {
			throw new IOException("Invalid TransformArray length: " + length);
		}
		return length;
	}

	public final void write(ByteOutputStream out) throws IOException {
		// The -1 makes read take its sectioned branch. The layout is length, then per array a
		// presence byte of 0xFF or 0 with the floats when present, then the flag bytes.
		out.writeInt(-1);
		out.writeInt(length);

		boolean writePositions = (positions != null);
		out.writeByte(writePositions ? (byte) 0xFF : 0);
		if(writePositions) out.writeFloats(positions, 0, positions.length);

		boolean writeRotations = (rotations != null);
		out.writeByte(writeRotations ? (byte) 0xFF : 0);
		if(writeRotations) out.writeFloats(rotations, 0, rotations.length);

		boolean writeScaleRotates = (scaleRotates != null);
		out.writeByte(writeScaleRotates ? (byte) 0xFF : 0);
		if(writeScaleRotates) out.writeFloats(scaleRotates, 0, scaleRotates.length);

		boolean writeScales = (scales != null);
		out.writeByte(writeScales ? (byte) 0xFF : 0);
		if(writeScales) out.writeFloats(scales, 0, scales.length);

		out.writeBytes(bytes, 0, bytes.length);
	}

	/**Make a clone
	 * @return A clone of this TransformArray
	 */
	@Override
	public final TransformArray clone() {
		// Copies each non-null array into a fresh one, so the clone shares no arrays with this
		// object. Null arrays stay null.
		TransformArray transformArray = new TransformArray(this.length, false);
		if(this.positions != null) {
			transformArray.positions = new float[this.positions.length];
			System.arraycopy(this.positions, 0, transformArray.positions, 0, this.positions.length);
		}
		if(this.rotations != null) {
			transformArray.rotations = new float[this.rotations.length];
			System.arraycopy(this.rotations, 0, transformArray.rotations, 0, this.rotations.length);
		}
		if(this.scaleRotates != null) {
			transformArray.scaleRotates = new float[this.scaleRotates.length];
			System.arraycopy(this.scaleRotates, 0, transformArray.scaleRotates, 0, this.scaleRotates.length);
		}
		if(this.scales != null) {
			transformArray.scales = new float[this.scales.length];
			System.arraycopy(this.scales, 0, transformArray.scales, 0, this.scales.length);
		}
		System.arraycopy(this.bytes, 0, transformArray.bytes, 0, this.bytes.length);
		return transformArray;
	}

	/**Set the specified index with the specified transform
	 * @param index
	 * @param transform
	 */
	public final void set(int index, Transform transform) {
		// An existing array is always overwritten. A missing one is allocated with defaults only
		// when the transform reports a non-default component, keeping default-only arrays null.
		if(positions != null) {
			int ind = index*3;
			positions[ind+0] = transform.posX;
			positions[ind+1] = transform.posY;
			positions[ind+2] = transform.posZ;
		} else if(transform.hasPosition()) {
			initPositions();
			int ind = index*3;
			positions[ind+0] = transform.posX;
			positions[ind+1] = transform.posY;
			positions[ind+2] = transform.posZ;
		}
		if(rotations != null) {
			int ind = index*4;
			rotations[ind+0] = transform.rotX;
			rotations[ind+1] = transform.rotY;
			rotations[ind+2] = transform.rotZ;
			rotations[ind+3] = transform.rotW;
		} else if(transform.hasRotation()) {
			initRotations(true);
			int ind = index*4;
			rotations[ind+0] = transform.rotX;
			rotations[ind+1] = transform.rotY;
			rotations[ind+2] = transform.rotZ;
			rotations[ind+3] = transform.rotW;
		}
		if(scaleRotates != null) {
			int ind = index*4;
			scaleRotates[ind+0] = transform.srX;
			scaleRotates[ind+1] = transform.srY;
			scaleRotates[ind+2] = transform.srZ;
			scaleRotates[ind+3] = transform.srW;
		} else {
			float srX = transform.srX;
			float srY = transform.srY;
			float srZ = transform.srZ;
			float srW = transform.srW;
			// Allocates only when the value differs from the default (0,0,0,1) that a null array
			// already implies.
			if(srX != 0 || srY != 0 || srZ != 0 || srW != 1) {
				initScaleRotates(true);
				int ind = index*4;
				scaleRotates[ind+0] = transform.srX;
				scaleRotates[ind+1] = transform.srY;
				scaleRotates[ind+2] = transform.srZ;
				scaleRotates[ind+3] = transform.srW;
			}
		}
		if(scales != null) {
			int ind = index*3;
			scales[ind+0] = transform.sclX;
			scales[ind+1] = transform.sclY;
			scales[ind+2] = transform.sclZ;
		} else if(transform.hasScale()) {
			initScales(true);
			int ind = index*3;
			scales[ind+0] = transform.sclX;
			scales[ind+1] = transform.sclY;
			scales[ind+2] = transform.sclZ;
		}
		int b =
				(transform.inverseAxis ? 1 : 0)
				| (transform.positionValid ? 1 << 1 : 0)
				| (transform.rotationValid ? 1 << 2 : 0)
				| (transform.scaleValid ? 1 << 3 : 0);
		int i = index/2;
		int rem = (index % 2 == 1) ? 4 : 0;
		// The mask keeps the other transform's nibble. An even index has rem 0 and keeps the 0xF0
		// bits, while an odd index has rem 4 and keeps 0x0F before b is placed above it. For
		// example, index 3 writes b << 4 into bytes[1].
		bytes[i] = (byte) ((bytes[i] & (0xF << (4-rem))) | b << rem);
	}

	/**Get the transformation of the specified index<br>
	 * Note: use the same object received in param to avoid creating a new object
	 * @param index - index of Transform to read
	 * @param receiver - object that will receive the transformation corresponding to the index number
	 * @return The same Transform received in param after it has been changed to correspond to the index wanted
	 */
	public final Transform get(int index, Transform receiver) {
		// Defaults stand in for null arrays, matching what set and compress treat as implied
		// values.
		float posX = 0, posY = 0, posZ = 0;
		if(positions != null) {
			int ind = index*3;
			posX = positions[ind+0];
			posY = positions[ind+1];
			posZ = positions[ind+2];
		}
		float rotX = 0, rotY = 0, rotZ = 0, rotW = 1;
		if(rotations != null) {
			int ind = index*4;
			rotX = rotations[ind+0];
			rotY = rotations[ind+1];
			rotZ = rotations[ind+2];
			rotW = rotations[ind+3];
		}
		float srX = 0, srY = 0, srZ = 0, srW = 1;
		if(scaleRotates != null) {
			int ind = index*4;
			srX = scaleRotates[ind+0];
			srY = scaleRotates[ind+1];
			srZ = scaleRotates[ind+2];
			srW = scaleRotates[ind+3];
		}
		float sclX = 1, sclY = 1, sclZ = 1;
		if(scales != null) {
			int ind = index*3;
			sclX = scales[ind+0];
			sclY = scales[ind+1];
			sclZ = scales[ind+2];
		}
		int i = index/2;
		int rem = (index % 2 == 1) ? 4 : 0;
		// The & 0xFF stops sign extension of the byte, then the shift brings this index's nibble
		// to the bottom. For even indices the high nibble stays in b but is ignored by the four
		// single-bit tests. For example, byte 0x2A at an even index yields positionValid and
		// scaleValid, and at an odd index yields only positionValid.
		int b = (bytes[i] & 0xFF) >> rem;
		receiver.set(posX, posY, posZ, rotX, rotY, rotZ, rotW, srX, srY, srZ, srW, sclX, sclY, sclZ,
				(b & 0x1) != 0,
				(b & 0x2) != 0,
				(b & 0x4) != 0,
				(b & 0x8) != 0
		);
		return receiver;
	}

	/**Set this TransformArray with the specified TransformArray
	 * @param transformArray
	 */
	public final void set(TransformArray transformArray) {
		// Copies from index 0 of both arrays over as many transforms as the shorter array holds.
		this.set(transformArray, 0, 0, MathFunc.min(this.length, transformArray.length));
	}

	/**Set this TransformArray with the specified TransformArray
	 * @param transformArray
	 * @param srcStart - where to start reading <code>transformArray</code> TransformArray
	 * @param dstStart - where put the specified <code>transformArray</code> TransformArray
	 * @param length - length to copy
	 */
	public final void set(TransformArray transformArray, int srcStart, int dstStart, int length) {

		// When only this array exists, the range is reset to defaults so the copied transforms
		// equal the source's. When neither array exists, nothing is written. System.arraycopy
		// stays correct when both sides are the same array and the ranges overlap.
		if(this.positions != null || transformArray.positions != null) {
			if(transformArray.positions != null) {
				if(this.positions == null) this.initPositions();
				System.arraycopy(transformArray.positions, srcStart*3, this.positions, dstStart*3, length*3);
			} else {
				Arrays.fill(this.positions, dstStart*3, (dstStart+length)*3, 0);
			}
		}
		if(this.rotations != null || transformArray.rotations != null) {
			if(transformArray.rotations == null) {
				// Resets x, y and z to 0, then the loop puts w back to 1 to restore the identity
				// default.
				Arrays.fill(this.rotations, dstStart*4, (dstStart+length)*4, 0);
				for(int i = dstStart ; i < dstStart+length ; i++) {
					this.rotations[i*4+3] = 1;
				}
			} else {
				if(this.rotations == null) this.initRotations(true);
				System.arraycopy(transformArray.rotations, srcStart*4, this.rotations, dstStart*4, length*4);
			}
		}
		if(this.scaleRotates != null || transformArray.scaleRotates != null) {
			if(transformArray.scaleRotates == null) {
				Arrays.fill(this.scaleRotates, dstStart*4, (dstStart+length)*4, 0);
				for(int i = dstStart ; i < dstStart+length ; i++) {
					this.scaleRotates[i*4+3] = 1;
				}
			} else {
				if(this.scaleRotates == null) this.initScaleRotates(true);
				System.arraycopy(transformArray.scaleRotates, srcStart*4, this.scaleRotates, dstStart*4, length*4);
			}
		}
		if(this.scales != null || transformArray.scales != null) {
			if(transformArray.scales != null) {
				if(this.scales == null) this.initScales(true);
				System.arraycopy(transformArray.scales, srcStart*3, this.scales, dstStart*3, length*3);
			} else {
				Arrays.fill(this.scales, dstStart*3, (dstStart+length)*3, 1);
			}
		}
		int i, add;
		// Walks backward when the destination lies after the source, so a copy within the same
		// object reads each source nibble before overwriting it. For example, with src 0, dst 1
		// and length 2, it copies 1 to 2 and then 0 to 1.
		if(dstStart > srcStart) {
			i = length-1;
			add = -1;
		} else {
			i = 0;
			add = 1;
		}
		for(int ind = 0 ; ind < length ; ind++) {
			int ind1 = srcStart+i+add*ind;
			int ind2 = dstStart+i+add*ind;
			int x = ind1/2;
			int rem = (ind1 % 2 == 1) ? 4 : 0;
			// Masking with 0xF isolates the source nibble, so it cannot spill into the
			// neighbouring transform's bits on write.
			int b1 = ((transformArray.bytes[x] & 0xFF) >> rem) & 0xF;
			x = ind2/2;
			rem = (ind2 % 2 == 1) ? 4 : 0;
			this.bytes[x] = (byte) ((this.bytes[x] & (0xF << (4-rem))) | (b1 << rem));
		}
	}

	/**Compress this TransformArray by allocating less as possible<br>
	 * This method won't change anything to the result of the get() method<br>
	 * Use this method if you want to reduce memory
	 */
	public final void compress() {
		// An array is dropped only when every entry equals the default get would substitute, so
		// get results stay unchanged. The flag bytes are never compressed.
		if(positions != null) {
			boolean compress = true;
			for(int i = 0 ; i < length ; i++) {
				final float posX = positions[i*3+0];
				final float posY = positions[i*3+1];
				final float posZ = positions[i*3+2];
				if(posX != 0 || posY != 0 || posZ != 0) {
					compress = false;
					break;
				}
			}
			if(compress) {
				this.positions = null;
			}
		}
		if(rotations != null) {
			boolean compress = true;
			for(int i = 0 ; i < length ; i++) {
				final float rotX = rotations[i*4+0];
				final float rotY = rotations[i*4+1];
				final float rotZ = rotations[i*4+2];
				final float rotW = rotations[i*4+3];
				// A single non-identity rotation keeps the whole array, because entries cannot be
				// dropped individually.
				if(rotX != 0 || rotY != 0 || rotZ != 0 || rotW != 1) {
					compress = false;
					break;
				}
			}
			if(compress) {
				this.rotations = null;
			}
		}
		if(scaleRotates != null) {
			boolean compress = true;
			for(int i = 0 ; i < length ; i++) {
				final float srX = scaleRotates[i*4+0];
				final float srY = scaleRotates[i*4+1];
				final float srZ = scaleRotates[i*4+2];
				final float srW = scaleRotates[i*4+3];
				if(srX != 0 || srY != 0 || srZ != 0 || srW != 1) {
					compress = false;
					break;
				}
			}
			if(compress) {
				this.scaleRotates = null;
			}
		}
		if(scales != null) {
			boolean compress = true;
			for(int i = 0 ; i < length ; i++) {
				final float sclX = scales[i*3+0];
				final float sclY = scales[i*3+1];
				final float sclZ = scales[i*3+2];
				// Scale compresses against 1 rather than 0, matching the default used by get and
				// initScales.
				if(sclX != 1 || sclY != 1 || sclZ != 1) {
					compress = false;
					break;
				}
			}
			if(compress) {
				this.scales = null;
			}
		}
	}
}

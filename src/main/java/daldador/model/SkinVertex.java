package daldador.model;

public class SkinVertex {
	/** Array of matrix IDs to use for skinning the vertex. */
	public int[] ids;
	/** Array of blend weights for skinning the vertex. */
	public float[] weights;

	public SkinVertex(int numWeights) {
		allocate(numWeights);
	}

	protected final void allocate(int numWeights) {
		ids = new int[numWeights];
		weights = new float[numWeights];
	}

	/**
	 * Determines the number of significant blend weights for the vertex.
	 * @return Number of significant blend weights for the vertex.
	 */
	public final int getNumWeights() {
		float[] weightArray = weights;
		int numWeights = 0;
		for (int i = 0; i < weightArray.length; ++i) {
			if (weightArray[i] != 0.0f) {
				++numWeights;
			} else {
				break;
			}
		}
		return numWeights;
	}

	protected void packIDs(byte[] IDBytes, int id) {
		final int numWeights = getNumWeights();
		for (int i = 0; i < SkinVertices.MAX_NUM_WEIGHTS; i++) {
			byte ID;
			if (i < numWeights) {
				ID = (byte) ids[i];
			} else {
				ID = 0;
			}
			IDBytes[id + i] = ID;
		}
	}

	protected void packWeights(byte[] weightBytes, int i) {
		final int numWeights = getNumWeights();
		for (int m = 0; m < SkinVertices.MAX_NUM_WEIGHTS; m++) {
			byte w;
			if (m < numWeights) {
				w = (byte) (weights[m] * 255.0f);
			} else {
				w = 0;
			}
			weightBytes[i + m] = w;
		}
	}

	protected final boolean reduce(int maxNumWeights) {
		if (weights.length <= maxNumWeights) {
			return false;
		}

		int i = maxNumWeights;
		while (i < weights.length) {
			weights[i] = 0.0f;
			ids[i] = 0;
			i++;
		}

		quantizeWeights();

		return true;
	}

	protected final boolean reduce(float tolerance) {
		boolean modified = false;

		int i = 1;
		while (i < weights.length) {
			if (weights[i] < tolerance) {
				weights[i] = 0.0f;
				ids[i] = 0;
				modified = true;
			}
			i++;
		}

		if (modified) {
			quantizeWeights();
		}

		return modified;
	}

	public final void weld() {
		// #1: resolve duplicates
		int numWeights = getNumWeights();
		for (int i = 0; i < numWeights; ++i) {
			final int id = ids[i];
			for (int j = i + 1; j < numWeights; j++) {
				if (id == ids[j]) {
					weights[i] += weights[j];
					weights[j] = 0.0f;
					ids[j] = 0;
				}
			}
		}

		// #2: normalize the weights so that they sum to 1
		normalizeWeights();

		// #3: count how many significant weights there are
		int numValidWeights = 0;
		for (int i = 0; i < weights.length; ++i) {
			if (isSignificant(i)) {
				++numValidWeights;
			}
		}

		if (numValidWeights == 0) {
			allocate(0);
			return;
		}

		// #4: put all significant weights at the beginning
		int iCur = 0;
		SkinVertex[] temp = new SkinVertex[1];
		temp[0] = new SkinVertex(numValidWeights);
		for (int i = 0; i < weights.length; ++i) {
			if (isSignificant(i)) {
				temp[0].ids[iCur] = ids[i];
				temp[0].weights[iCur] = weights[i];
				++iCur;
			}
		}

		// #5: re-normalize the remaining weights
		temp[0].normalizeWeights();
		SkinVertex[] temp2 = new SkinVertex[1];
		temp2[0] = new SkinVertex(numValidWeights);

		int j = 0;
		boolean[] wasUsed = new boolean[numValidWeights];
		while (j < numValidWeights) {
			// #6: sort by weight, largest first
			int iLargest = -1;

			for (int i = 0; i < numValidWeights; ++i) {
				if (wasUsed[i]) {
					continue;
				}

				if (iLargest == -1 || temp[0].weights[iLargest] < temp[0].weights[i]) {
					iLargest = i;
				}
			}

			// append the largest remaining weight
			temp2[0].ids[j] = temp[0].ids[iLargest];
			temp2[0].weights[j] = temp[0].weights[iLargest];
			++j;
			wasUsed[iLargest] = true;
		}

		// #7: if more than 4 weights, keep the 4 largest and re-normalize
		if (numValidWeights > 4) {
			SkinVertex[] temp3 = new SkinVertex[1];
			temp3[0] = new SkinVertex(4);
			for (int i = 0; i < 4; i++) {
				temp3[0].ids[i] = temp2[0].ids[i];
				temp3[0].weights[i] = temp2[0].weights[i];
			}
			temp3[0].normalizeWeights();
			temp2[0] = temp3[0];
		}

		// #8: round off to 8 bits for quantization and renormalize
		temp2[0].quantizeWeights();

		// write trimmed verts back to self
		ids = temp2[0].ids;
		weights = temp2[0].weights;
	}

	/**
	 * Scales the weights so that their sum is 1.
	 */
	private final void normalizeWeights() {
		// count total of all weights
		float total = 0.0f;
		for (int i = 0; i < weights.length; ++i) {
			total += weights[i];
		}

		// skip empty or fully normalized vertices
		if (total == 0.0f || total == 1.0f) {
			return;
		}

		// renormalize weights
		for (int i = 0; i < weights.length; i++) {
			weights[i] /= total;
		}
	}

	/**
	 * Ensures that all weights are uniquely representable by 8 bits, such that
	 * the sum is exactly 255.
	 */
	private final void quantizeWeights() {
		// first pass - quantize
		float total = 0.0f;
		for (int i = 0; i < weights.length; i++) {
			// get a value in the range 0~255
			int w = (int) (weights[i] * 255.0f);

			// write it back and add it to the running total
			weights[i] = (float) w / 255.0f;
			total += weights[i];
		}

		// skip empty or fully normalized vertices
		if (total == 0.0f || total == 1.0f) {
			return;
		}

		// second pass - renormalize
		float newTotal = 0.0f;
		for (int i = 0; i < weights.length; ++i) {
			// re-scale the weight
			int w = (int) (weights[i] / total * 255.0f);

			// write it back and add it to the running total
			weights[i] = (float) w / 255.0f;
			newTotal += (float) w;
		}

		// third pass - add extra weights until total of 255 is reached
		while (newTotal < 255.0f) {
			for (int i = 0; i < weights.length; i++) {
				int w = (int) (weights[i] * 255.0f);
				weights[i] = (float) (w + 1) / 255.0f;
				newTotal += 1.0f;

				if (newTotal == 255.0f) {
					break;
				}
			}
		}
	}

	private final boolean isSignificant(int i) {
		return Math.abs(weights[i]) >= 0.1f / 4.0f;
	}

}

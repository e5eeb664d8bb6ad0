package thirdparty;

import daldador.math.Mat4x4;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec3;

/**
 * Affine polar decomposition (as described by Shoemake, Graphics Gems IV).
 * <p>
 * An affine matrix M = T F Q S is split into the translation T, the sign F of the
 * determinant, the rotation Q and the symmetric positive stretch S = U K U<sup>T</sup>, with
 * U the stretch rotation and K the scale along its axes. Q is found by the iteration
 * Q = (Q + Q<sup>-T</sup>)/2, S = Q<sup>T</sup>M by Jacobi eigen-decomposition.
 */
public final class PolarDecomposition {

	/** Off-diagonal values below this part of the diagonal are float noise */
	private static final double TOLERANCE = 1e-6;

	private PolarDecomposition() {
	}

	/**
	 * Decomposes the affine matrix into {@code out}: position, rotation, scale rotation,
	 * scale, and axis inversion when the determinant is negative.
	 */
	public static void decomp_affine(Mat4x4 matrix, Transform out) {
		final float[] m = matrix.m;
		double[][] a = new double[3][3];
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				a[r][c] = m[c * 4 + r];
			}
		}

		double[][] q = polar(a);

		// Stretch S = Q^T M, made exactly symmetric
		double[][] s = new double[3][3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				s[i][j] = q[0][i] * a[0][j] + q[1][i] * a[1][j] + q[2][i] * a[2][j];
			}
		}
		for (int i = 0; i < 3; i++) {
			for (int j = i + 1; j < 3; j++) {
				s[i][j] = s[j][i] = 0.5 * (s[i][j] + s[j][i]);
			}
		}

		// A reflection is kept as the sign: M = T (-Q') S with Q' a rotation
		boolean flip = determinant(q) < 0;
		if (flip) {
			for (int r = 0; r < 3; r++) {
				for (int c = 0; c < 3; c++) {
					q[r][c] = -q[r][c];
				}
			}
		}

		double[][] u = new double[3][3];
		jacobi(s, u);

		out.setPosition(new Vec3(m[12], m[13], m[14]));
		out.setRotation(toQuat(q));
		// setScale resets the scale rotation when the scale is the identity
		out.setScaleRotate(toQuat(u));
		out.setScale(new Vec3((float) s[0][0], (float) s[1][1], (float) s[2][2]));
		out.setInverseAxis(flip);
	}

	/** @return the orthogonal factor of a, with the sign of a's determinant */
	private static double[][] polar(double[][] a) {
		double norm = frobenius(a);
		if (Math.abs(determinant(a)) <= TOLERANCE * norm * norm * norm) {
			return polarRankDeficient(a);
		}
		double[][] q = copy(a);
		double[][] next = new double[3][3];
		for (int iteration = 0; iteration < 100; iteration++) {
			// Q^-T is the cofactor matrix divided by the determinant
			double[][] cof = cofactors(q);
			double det = q[0][0] * cof[0][0] + q[0][1] * cof[0][1] + q[0][2] * cof[0][2];
			// Scaling by sqrt(|Q^-1| / |Q|) speeds up the iteration on large scales
			double gamma = Math.sqrt(frobenius(cof) / Math.abs(det) / frobenius(q));
			double diff = 0;
			for (int r = 0; r < 3; r++) {
				for (int c = 0; c < 3; c++) {
					next[r][c] = 0.5 * (gamma * q[r][c] + cof[r][c] / (gamma * det));
					diff += Math.abs(next[r][c] - q[r][c]);
				}
			}
			double[][] t = q;
			q = next;
			next = t;
			if (diff <= 1e-12) {
				break;
			}
		}
		return q;
	}

	/**
	 * Orthogonal factor of a matrix of rank 2 or less: the columns of U in M V = U K come
	 * from the eigenvectors V of M^T M, and the missing ones are completed to a rotation.
	 */
	private static double[][] polarRankDeficient(double[][] a) {
		double[][] ata = new double[3][3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				ata[i][j] = a[0][i] * a[0][j] + a[1][i] * a[1][j] + a[2][i] * a[2][j];
			}
		}
		double[][] v = new double[3][3];
		jacobi(ata, v);

		// Order the axes by decreasing singular value
		int[] order = { 0, 1, 2 };
		for (int i = 0; i < 2; i++) {
			for (int j = i + 1; j < 3; j++) {
				if (ata[order[j]][order[j]] > ata[order[i]][order[i]]) {
					int t = order[i];
					order[i] = order[j];
					order[j] = t;
				}
			}
		}
		double max = ata[order[0]][order[0]];

		double[][] u = new double[3][3];
		int found = 0;
		for (; found < 2; found++) {
			int k = order[found];
			if (ata[k][k] <= TOLERANCE * TOLERANCE * max || max <= 0) {
				break;
			}
			double[] col = new double[3];
			for (int r = 0; r < 3; r++) {
				col[r] = a[r][0] * v[0][k] + a[r][1] * v[1][k] + a[r][2] * v[2][k];
			}
			if (found == 1) {
				double d = dot(col, u[order[0]]);
				for (int r = 0; r < 3; r++) {
					col[r] -= d * u[order[0]][r];
				}
			}
			u[k] = normalize(col);
		}
		if (found == 0) {
			return new double[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
		}
		if (found == 1) {
			// Any axis perpendicular to the first one
			double[] first = u[order[0]];
			double[] other = Math.abs(first[0]) < 0.6 ? new double[] { 1, 0, 0 } : new double[] { 0, 1, 0 };
			u[order[1]] = normalize(cross(first, other));
		}
		// u[k] holds column k; the last column completes a rotation as V is one
		int k = order[2];
		u[k] = cross(u[(k + 1) % 3], u[(k + 2) % 3]);

		// Q = U V^T
		double[][] q = new double[3][3];
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				q[r][c] = u[0][r] * v[c][0] + u[1][r] * v[c][1] + u[2][r] * v[c][2];
			}
		}
		return q;
	}

	/**
	 * Jacobi eigen-decomposition of the symmetric matrix s: s ends diagonal (the eigenvalues)
	 * and v holds the eigenvectors as columns, a rotation.
	 */
	private static void jacobi(double[][] s, double[][] v) {
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				v[r][c] = (r == c) ? 1 : 0;
			}
		}
		for (int sweep = 0; sweep < 50; sweep++) {
			boolean rotated = false;
			for (int p = 0; p < 2; p++) {
				for (int q = p + 1; q < 3; q++) {
					double spq = s[p][q];
					if (Math.abs(spq) <= TOLERANCE * (Math.abs(s[p][p]) + Math.abs(s[q][q]))) {
						s[p][q] = s[q][p] = 0;
						continue;
					}
					rotated = true;
					double theta = (s[q][q] - s[p][p]) / (2 * spq);
					double t = (theta >= 0 ? 1 : -1) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
					double c = 1 / Math.sqrt(t * t + 1);
					double sn = t * c;
					for (int k = 0; k < 3; k++) {
						double kp = s[k][p], kq = s[k][q];
						s[k][p] = c * kp - sn * kq;
						s[k][q] = sn * kp + c * kq;
					}
					for (int k = 0; k < 3; k++) {
						double pk = s[p][k], qk = s[q][k];
						s[p][k] = c * pk - sn * qk;
						s[q][k] = sn * pk + c * qk;
					}
					for (int k = 0; k < 3; k++) {
						double kp = v[k][p], kq = v[k][q];
						v[k][p] = c * kp - sn * kq;
						v[k][q] = sn * kp + c * kq;
					}
				}
			}
			if (!rotated) {
				break;
			}
		}
	}

	private static Quat toQuat(double[][] rotation) {
		Mat4x4 mat = new Mat4x4();
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				mat.m[c * 4 + r] = (float) rotation[r][c];
			}
		}
		return new Quat().setRotationMatrix(mat);
	}

	/** @return the cofactor matrix, whose rows are cross products of the other rows */
	private static double[][] cofactors(double[][] a) {
		return new double[][] { cross(a[1], a[2]), cross(a[2], a[0]), cross(a[0], a[1]) };
	}

	private static double determinant(double[][] a) {
		return dot(a[0], cross(a[1], a[2]));
	}

	private static double frobenius(double[][] a) {
		double sum = 0;
		for (int r = 0; r < 3; r++) {
			sum += dot(a[r], a[r]);
		}
		return Math.sqrt(sum);
	}

	private static double[][] copy(double[][] a) {
		return new double[][] { a[0].clone(), a[1].clone(), a[2].clone() };
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	private static double[] normalize(double[] a) {
		double len = Math.sqrt(dot(a, a));
		return new double[] { a[0] / len, a[1] / len, a[2] / len };
	}
}

// Stand-in: small working replacement of OpenMaLi's vector types (org.openmali.vecmath2, not available); only the members polyhedron calls.
package org.openmali.vecmath2;

/**
 * A 4x4 matrix of floats, zero when made. A point p is transformed as M * p (the translation is the last column).
 */
public class Matrix4f {
	/** The elements, row by row. */
	final float[] m = new float[16];

	public Matrix4f() {
	}

	public Matrix4f(Matrix4f mat) {
		System.arraycopy(mat.m, 0, m, 0, 16);
	}

	public float get(int row, int col) {
		return m[row * 4 + col];
	}

	public void set(int row, int col, float value) {
		m[row * 4 + col] = value;
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++)
			m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
	}

	/** Puts the upper left 3x3 part (the rotation and scale) into mat3. */
	public void get(Matrix3f mat3) {
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 3; col++)
				mat3.m[row * 3 + col] = m[row * 4 + col];
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int row = 0; row < 4; row++)
			sb.append(m[row * 4]).append(", ").append(m[row * 4 + 1]).append(", ").append(m[row * 4 + 2]).append(", ").append(m[row * 4 + 3]).append("\n");
		return sb.toString();
	}
}

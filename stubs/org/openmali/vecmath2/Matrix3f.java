// Stand-in: small working replacement of OpenMaLi's vector types (org.openmali.vecmath2, not available); only the members polyhedron calls.
package org.openmali.vecmath2;

/**
 * A 3x3 matrix of floats, zero when made.
 */
public class Matrix3f {
	/** The elements, row by row. */
	final float[] m = new float[9];

	public Matrix3f() {
	}

	public float get(int row, int col) {
		return m[row * 3 + col];
	}

	public void set(int row, int col, float value) {
		m[row * 3 + col] = value;
	}

	/** Puts row number row into v. */
	public void getRow(int row, Vector3f v) {
		v.set(m[row * 3], m[row * 3 + 1], m[row * 3 + 2]);
	}
}

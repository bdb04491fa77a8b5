// Stand-in: small working replacement of OpenMaLi's vector types (org.openmali.vecmath2, not available); only the members polyhedron calls.
package org.openmali.vecmath2;

/**
 * Three floats, read with x(), y() and z().
 */
public class Tuple3f {
	protected float x;
	protected float y;
	protected float z;

	public Tuple3f() {
	}

	public Tuple3f(float x, float y, float z) {
		set(x, y, z);
	}

	public Tuple3f(Tuple3f t) {
		set(t.x, t.y, t.z);
	}

	public float x() {
		return x;
	}

	public float y() {
		return y;
	}

	public float z() {
		return z;
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}

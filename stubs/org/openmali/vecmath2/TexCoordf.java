// Stand-in: small working replacement of OpenMaLi's vector types (org.openmali.vecmath2, not available); only the members polyhedron calls.
package org.openmali.vecmath2;

/**
 * A texture coordinate (s, t).
 */
public class TexCoordf {
	protected float s;
	protected float t;

	public TexCoordf() {
	}

	public float s() {
		return s;
	}

	public float t() {
		return t;
	}

	public void set(float s, float t) {
		this.s = s;
		this.t = t;
	}

	@Override
	public String toString() {
		return "(" + s + ", " + t + ")";
	}
}

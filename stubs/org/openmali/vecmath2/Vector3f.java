// Stand-in: small working replacement of OpenMaLi's vector types (org.openmali.vecmath2, not available); only the members polyhedron calls.
package org.openmali.vecmath2;

public class Vector3f extends Tuple3f {

	public Vector3f() {
	}

	public Vector3f(float x, float y, float z) {
		super(x, y, z);
	}
}

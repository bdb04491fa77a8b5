// Stand-in: small working replacement of OpenMaLi's vector types (org.openmali.vecmath2, not available); only the members polyhedron calls.
package org.openmali.vecmath2;

public class Point3f extends Tuple3f {

	public Point3f() {
	}

	public Point3f(float x, float y, float z) {
		super(x, y, z);
	}

	public Point3f(Point3f p) {
		super(p);
	}

	public float distanceSquared(Point3f p) {
		float dx = x - p.x;
		float dy = y - p.y;
		float dz = z - p.z;
		return dx * dx + dy * dy + dz * dz;
	}
}

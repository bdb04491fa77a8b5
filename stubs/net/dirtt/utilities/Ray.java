// Stand-in: small working replacement of the maker's net.dirtt.utilities library (not available); only the members polyhedron calls.
package net.dirtt.utilities;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A ray: a start point and a direction. Polyhedron only passes rays along.
 */
public class Ray {
	public Point3f origin;
	public Vector3f direction;

	public Ray(Point3f origin, Vector3f direction) {
		this.origin = origin;
		this.direction = direction;
	}
}

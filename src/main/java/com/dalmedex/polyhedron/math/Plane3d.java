package com.dalmedex.polyhedron.math;

import com.dalmedex.polyhedron.utils.PolyhedronPlaneUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * The plane a*x + b*y + c*z + d = 0. It is kept with a unit normal (a, b, c), so that
 * d and distanceTo are true lengths.
 */
public class Plane3d {
	private final Vector3d normal = new Vector3d();
	private double d;

	/** A plane not yet set: all its coefficients are 0. */
	public Plane3d() {
	}

	public Plane3d(double a, double b, double c, double d) {
		set(a, b, c, d);
	}

	public Plane3d(Vector3d normal, double d) {
		set(normal.x, normal.y, normal.z, d);
	}

	/** Copy constructor: the copy shares nothing with the given plane. */
	public Plane3d(Plane3d plane) {
		normal.set(plane.normal);
		d = plane.d;
	}

	/**
	 * Sets the coefficients, scaled so that the normal has unit length. Points in a line give no
	 * plane: then all the coefficients are NaN, as a zero normal is when normalized.
	 */
	public void set(double a, double b, double c, double d) {
		double length = Math.sqrt(a * a + b * b + c * c);
		normal.set(a / length, b / length, c / length);
		this.d = d / length;
	}

	public double getA() {
		return normal.x;
	}

	public double getB() {
		return normal.y;
	}

	public double getC() {
		return normal.z;
	}

	public double getD() {
		return d;
	}

	public double getNX() {
		return normal.x;
	}

	public double getNY() {
		return normal.y;
	}

	public double getNZ() {
		return normal.z;
	}

	/** A copy of the unit normal. */
	public Vector3d getNormal() {
		return new Vector3d(normal);
	}

	/** Signed distance of the point from the plane, positive on the side the normal points to. */
	public double distanceTo(double x, double y, double z) {
		return normal.x * x + normal.y * y + normal.z * z + d;
	}

	public double distanceTo(Point3d p) {
		return distanceTo(p.x, p.y, p.z);
	}

	public double distanceTo(org.openmali.vecmath2.Point3f p) {
		return distanceTo(p.x(), p.y(), p.z());
	}

	/**
	 * Finds t where the ray origin + t * direction meets the plane, and stores that point in
	 * intersection. Gives Double.NaN, and leaves intersection alone, when the ray is parallel.
	 */
	public double rayIntersectionParametric(Point3d origin, Vector3d direction, Tuple3d intersection) {
		double denominator = normal.dot(direction);
		if (denominator == 0)
			return Double.NaN;
		double t = -distanceTo(origin) / denominator;
		if (intersection != null)
			intersection.scaleAdd(t, direction, origin);
		return t;
	}

	/** True when the planes meet, that is when they are not parallel. */
	public boolean intersects(Plane3d other) {
		double dot = normal.dot(other.normal);
		return Math.abs(1 - dot * dot) >= 1.0e-5;
	}

	/** When the planes meet, stores their line of intersection in line. */
	public boolean intersects(Plane3d other, Line3d line) {
		return PolyhedronPlaneUtilities.intersectsPlaneWithPlane(this, other, line);
	}

	@Override
	public String toString() {
		return "Plane3d(" + normal.x + ", " + normal.y + ", " + normal.z + ", " + d + ")";
	}
}

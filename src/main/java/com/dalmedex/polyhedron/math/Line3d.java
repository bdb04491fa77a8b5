package com.dalmedex.polyhedron.math;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A line through an origin point along a direction vector. The getters give the line's own
 * objects, so that a caller may set the line through them.
 */
public class Line3d {
	private final Point3d origin;
	private final Vector3d direction;

	public Line3d() {
		this(new Point3d(), new Vector3d());
	}

	public Line3d(Point3d origin, Vector3d direction) {
		this.origin = origin;
		this.direction = direction;
	}

	public Point3d getOrigin() {
		return origin;
	}

	public Vector3d getDirection() {
		return direction;
	}

	@Override
	public String toString() {
		return "Line3d(origin " + origin + ", direction " + direction + ")";
	}
}

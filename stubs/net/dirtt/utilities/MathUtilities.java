// Stand-in: small working replacement of the maker's net.dirtt.utilities library (not available); only the members polyhedron calls.
package net.dirtt.utilities;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class MathUtilities {

	/** Distance under which two points count as the same in rayIntersectsLine and getIntersectionPoint. */
	private static final double TOLERANCE = 1.0e-5;

	/** Where the ray from a point meets a segment: at its first point, its second point, its interior, or not at all. */
	public enum LineIntersectionType {
		INTERSECT_NONE, INTERSECT_FIRST, INTERSECT_SECOND, INTERSECT_SEGMENT
	}

	public static boolean isSameDouble(double a, double b, double tolerance) {
		return Math.abs(a - b) <= tolerance;
	}

	/** True if a is less than b by more than the tolerance. */
	public static boolean isLessThan(double a, double b, double tolerance) {
		return a < b - tolerance;
	}

	/** True if no coordinate of the two points differs by more than the tolerance. */
	public static boolean isSamePoint(Point3d p1, Point3d p2, double tolerance) {
		return p1.epsilonEquals(p2, tolerance);
	}

	/**
	 * True if the point lies within the tolerance of the line through start and end; unless
	 * infiniteLine, it must also lie between them (the segment).
	 */
	public static boolean isPointOnLine(Point3d start, Point3d end, Point3d point, boolean infiniteLine, double tolerance) {
		Vector3d line = new Vector3d();
		line.sub(end, start);
		double length = line.length();
		if (length <= tolerance)
			return start.distance(point) <= tolerance;
		Vector3d toPoint = new Vector3d();
		toPoint.sub(point, start);
		Vector3d cross = new Vector3d();
		cross.cross(line, toPoint);
		if (cross.length() / length > tolerance)
			return false;
		double along = line.dot(toPoint) / length;
		return infiniteLine || (along >= -tolerance && along <= length + tolerance);
	}

	/**
	 * Where the ray from origin along direction meets the segment p1-p2 (the origin itself counts).
	 * A segment parallel to the ray is not met. If met and intersection is not null, it is set to the point met.
	 */
	public static LineIntersectionType rayIntersectsLine(Point3d origin, Vector3d direction, Point3d p1, Point3d p2, Point3d intersection) {
		Vector3d segment = new Vector3d();
		segment.sub(p2, p1);
		Vector3d w = new Vector3d();
		w.sub(origin, p1);
		double a = direction.dot(direction);
		double b = direction.dot(segment);
		double c = segment.dot(segment);
		double d = direction.dot(w);
		double e = segment.dot(w);
		double denominator = a * c - b * b;
		if (denominator <= 1.0e-12 * a * c)
			return LineIntersectionType.INTERSECT_NONE;
		double t = (b * e - c * d) / denominator; // along the ray
		double s = (a * e - b * d) / denominator; // along the segment
		double rayLength = Math.sqrt(a);
		double segmentLength = Math.sqrt(c);
		Point3d onRay = new Point3d();
		onRay.scaleAdd(t, direction, origin);
		Point3d onSegment = new Point3d();
		onSegment.scaleAdd(s, segment, p1);
		if (onRay.distance(onSegment) > TOLERANCE || t * rayLength < -TOLERANCE
				|| s * segmentLength < -TOLERANCE || (s - 1) * segmentLength > TOLERANCE)
			return LineIntersectionType.INTERSECT_NONE;
		LineIntersectionType type;
		if (s * segmentLength <= TOLERANCE) {
			type = LineIntersectionType.INTERSECT_FIRST;
			onSegment.set(p1);
		} else if ((1 - s) * segmentLength <= TOLERANCE) {
			type = LineIntersectionType.INTERSECT_SECOND;
			onSegment.set(p2);
		} else {
			type = LineIntersectionType.INTERSECT_SEGMENT;
		}
		if (intersection != null)
			intersection.set(onSegment);
		return type;
	}

	/**
	 * The intersection, in the XY plane, of the line p11-p12 with the line p21-p22; z is taken along
	 * the first line. Null if the lines are parallel or, unless infiniteLines, if the point is not on both segments.
	 */
	public static Point3f getIntersectionPoint(Point3f p11, Point3f p12, Point3f p21, Point3f p22, boolean infiniteLines) {
		float rx = p12.x - p11.x, ry = p12.y - p11.y;
		float sx = p22.x - p21.x, sy = p22.y - p21.y;
		double denominator = (double) rx * sy - (double) ry * sx;
		if (Math.abs(denominator) <= 1.0e-9 * Math.hypot(rx, ry) * Math.hypot(sx, sy))
			return null;
		double qx = p21.x - p11.x, qy = p21.y - p11.y;
		double t = (qx * sy - qy * sx) / denominator; // along the first line
		double u = (qx * ry - qy * rx) / denominator; // along the second line
		if (!infiniteLines && (t < -TOLERANCE || t > 1 + TOLERANCE || u < -TOLERANCE || u > 1 + TOLERANCE))
			return null;
		return new Point3f((float) (p11.x + t * rx), (float) (p11.y + t * ry), (float) (p11.z + t * (p12.z - p11.z)));
	}

	/**
	 * The rotation taking the old axes to the new ones, each matrix holding its X, Y and Z axes in its rows, as
	 * angles in radians about X, Y and Z such that rotX(x) * rotY(y) * rotZ(z) is that rotation.
	 */
	public static Vector3f convertRotations(Matrix4f oldRotation, Matrix4f newRotation) {
		Matrix3f oldAxes = new Matrix3f();
		oldRotation.getRotationScale(oldAxes);
		Matrix3f m = new Matrix3f();
		newRotation.getRotationScale(m);
		m.transpose();
		m.mul(oldAxes);
		float y = (float) Math.asin(Math.max(-1, Math.min(1, m.m02)));
		if (Math.abs(m.m02) < 0.999999f)
			return new Vector3f((float) Math.atan2(-m.m12, m.m22), y, (float) Math.atan2(-m.m01, m.m00));
		return new Vector3f((float) Math.atan2(m.m21, m.m11), y, 0);
	}

	/** The rotation of the given number of degrees about the axis. */
	public static Matrix4d createRotationMatrixAboutAxis(double degrees, Vector3d axis) {
		Matrix4d m = new Matrix4d();
		m.set(new AxisAngle4d(axis, Math.toRadians(degrees)));
		return m;
	}

	/** The same angle in the range [0, 2 pi). */
	public static float normalizeRotation(float radians) {
		double r = radians % (2 * Math.PI);
		if (r < 0)
			r += 2 * Math.PI;
		return (float) r;
	}
}

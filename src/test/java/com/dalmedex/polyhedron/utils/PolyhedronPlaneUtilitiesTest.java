/*
 * Tests the static plane helpers of PolyhedronPlaneUtilities against planes stored as a, b, c, d
 * with ax + by + cz + d = 0. Most cases use z = 5, written (0, 0, 1, -5), so each expected
 * coefficient, distance or hit point can be checked by hand. The helpers compare planes and points
 * coefficient by coefficient to EPS, which pins the unit, sign-kept form the utilities return.
 * Cases run from building planes out of points or normals, through plane, ray and segment
 * intersections, offsets, projections and equality with or without orientation, to string round
 * trips, transforms and whole point sets tested against a plane.
 */
package com.dalmedex.polyhedron.utils;

import static com.dalmedex.polyhedron.utils.PolyhedronPlaneUtilities.*;
import static org.junit.Assert.*;

import com.dalmedex.polyhedron.math.Line3d;
import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.points.MeshPoint3d;
import com.dalmedex.polyhedron.points.MeshPointVector;
import java.util.Arrays;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import org.junit.Test;

public class PolyhedronPlaneUtilitiesTest {

	/**
	 * One tolerance for every coordinate and coefficient compared below.
	 */
	private static final double EPS = 1e-9;

	private static MeshPoint3d p(double x, double y, double z) {
		return new MeshPoint3d(x, y, z);
	}

	private static MeshPointVector points(MeshPoint3d... ps) {
		MeshPointVector v = new MeshPointVector();
		v.addAll(Arrays.asList(ps));
		return v;
	}

	/**
	 * Compares each coefficient, so planes differing only by scale or sign fail here.
	 */
	private static void assertPlane(double a, double b, double c, double d, Plane3d plane) {
		assertEquals(a, plane.getA(), EPS);
		assertEquals(b, plane.getB(), EPS);
		assertEquals(c, plane.getC(), EPS);
		assertEquals(d, plane.getD(), EPS);
	}

	private static void assertPoint(double x, double y, double z, Tuple3d actual) {
		assertEquals(x, actual.x, EPS);
		assertEquals(y, actual.y, EPS);
		assertEquals(z, actual.z, EPS);
	}

	@Test
	public void planeFromPointsMeetsTwoOtherPlanes() {
		// Counterclockwise from +z, so the normal is (0, 0, 1) and d = -5.
		Plane3d top = getPlane(p(0, 0, 5), p(4, 0, 5), p(0, 4, 5));
		assertPlane(0, 0, 1, -5, top);
		Point3d corner = new Point3d();
		// x = 1, 2y = 4 and z = 5 meet at (1, 2, 5); the non-unit normal of the second plane is
		// accepted.
		assertTrue(intersectThreePlanes(new Plane3d(1, 0, 0, -1), new Plane3d(0, 2, 0, -4), top, corner));
		assertPoint(1, 2, 5, corner);
	}

	@Test
	public void planeFromPointsIsUnitAndFollowsTheWinding() {
		// raw determinants give (0, 0, 16, -80): kept as a unit normal and a true distance
		Plane3d ccw = getPlane(p(0, 0, 5), p(4, 0, 5), p(0, 4, 5));
		// Signed distance: (1, 1, 3) lies 2 below z = 5 on the back side, so -2.
		assertEquals(-2, ccw.distanceTo(1, 1, 3), EPS);
		// Swapping the last two points reverses the winding and flips the whole plane.
		assertPlane(0, 0, -1, 5, getPlane(p(0, 0, 5), p(0, 4, 5), p(4, 0, 5)));
		// tilted plane x + z = 4
		Plane3d tilted = getPlane(p(4, 0, 0), p(4, 3, 0), p(0, 0, 4));
		double r = Math.sqrt(0.5);
		// Normal (1, 0, 1) scaled by r = sqrt(0.5), and d = -4 scaled the same way.
		assertPlane(r, 0, r, -4 * r, tilted);
		// (3 + 3 - 4) * r = 2 / sqrt(2) = sqrt(2).
		assertEquals(Math.sqrt(2), tilted.distanceTo(3, 7, 3), EPS);
		// a list: the fourth point must lie on the plane of the first three
		assertNotNull(getPlane(points(p(0, 0, 5), p(4, 0, 5), p(4, 4, 5), p(0, 4, 5))));
		// The fourth point lies 0.01 off the plane of the first three, so no plane is returned.
		assertNull(getPlane(points(p(0, 0, 5), p(4, 0, 5), p(4, 4, 5), p(0, 4, 5.01))));
		// point and non-unit normal
		assertPlane(0, 1, 0, -3, getPlane(new Point3d(9, 3, 9), new Vector3d(0, 5, 0)));
		// Keeps the normal of ccw and moves the plane to pass through z = 2.
		assertPlane(0, 0, 1, -2, getParallelPlaneAtPoint(ccw, new Point3d(7, 7, 2)));
	}

	@Test
	public void planesMeetInALineUnlessParallel() {
		Line3d line = new Line3d();
		// x = 2 and y = 2 meet in the vertical line through (2, 2, 0).
		assertTrue(intersectsPlaneWithPlane(new Plane3d(1, 0, 0, -2), new Plane3d(0, 1, 0, -2), line));
		assertPoint(2, 2, 0, line.getOrigin());
		assertPoint(0, 0, 1, line.getDirection());
		// oblique planes x + z = 4 and y = 1: the origin lies on both, the direction is square to both normals
		Plane3d a = new Plane3d(1, 0, 1, -4);
		Plane3d b = new Plane3d(0, 1, 0, -1);
		assertTrue(a.intersects(b, line));
		assertEquals(0, a.distanceTo(line.getOrigin()), EPS);
		assertEquals(0, b.distanceTo(line.getOrigin()), EPS);
		assertEquals(0, a.getNormal().dot(line.getDirection()), EPS);
		assertEquals(0, b.getNormal().dot(line.getDirection()), EPS);
		// parallel and opposite planes do not meet, nor does a third plane parallel to one of the first two
		assertFalse(intersectsPlaneWithPlane(a, new Plane3d(2, 0, 2, 3), line));
		// The same plane x + z = 4 with the opposite normal also gives no line.
		assertFalse(intersectsPlaneWithPlane(a, new Plane3d(-1, 0, -1, 4), line));
		Point3d corner = new Point3d(7, 7, 7);
		// Two of the three planes are parallel, so there is no single corner.
		assertFalse(intersectThreePlanes(a, new Plane3d(1, 0, 1, 0), b, corner));
		// All three normals lie in the xy plane, so no point is found and corner keeps (7, 7, 7).
		assertFalse(intersectThreePlanes(new Plane3d(1, 0, 0, 0), new Plane3d(0, 1, 0, 0), new Plane3d(1, 1, 0, -1), corner));
		assertPoint(7, 7, 7, corner);
	}

	@Test
	public void raysAndSegmentsMeetAPlaneWithinTheirRange() {
		Plane3d plane = new Plane3d(0, 0, 1, -5);
		Point3d hit = new Point3d();
		// z = 0 + 2t reaches 5 at t = 2.5, giving (1, 1, 5); t counts in lengths of the unscaled
		// direction.
		assertEquals(2.5, rayPlaneIntersectionParametric(plane, new Point3d(1, 1, 0), new Vector3d(0, 0, 2), hit), EPS);
		assertPoint(1, 1, 5, hit);
		// The direction has no z part, so it runs parallel and the result is NaN.
		assertTrue(Double.isNaN(rayPlaneIntersectionParametric(plane, new Point3d(), new Vector3d(1, 2, 0), hit)));
		assertTrue(Double.isNaN(rayPlaneIntersectionParametric(plane,
				new org.openmali.vecmath2.Point3f(0, 0, 0), new org.openmali.vecmath2.Vector3f(1, 0, 0), hit)));
		// a line meets the plane behind its origin only when two-way
		Line3d line = new Line3d(new Point3d(0, 0, 9), new Vector3d(0, 0, 1));
		// From z = 9 going +z, the plane at z = 5 lies behind the origin.
		assertFalse(intersectsPlaneWithLine(plane, line, hit, false));
		assertTrue(intersectsPlaneWithLine(plane, line, hit, true));
		assertPoint(0, 0, 5, hit);
		// segments: the end within tolerance counts, beyond it does not
		assertTrue(segmentIntersectionWithPlane(plane, new Point3d(), new Point3d(0, 0, 5 - 1e-8), hit));
		assertFalse(segmentIntersectionWithPlane(plane, new Point3d(), new Point3d(0, 0, 4.9), hit));
		// The whole segment from z = 1 down to 0 stays below the plane.
		assertFalse(segmentIntersectionWithPlane(plane, new Point3d(0, 0, 1), new Point3d(0, 0, 0), hit));
		// the (p1, p2, intersect, plane) form also accepts the plane behind p1, up to one segment length
		assertTrue(segmentIntersectionWithPlane(new Point3d(0, 0, 7), new Point3d(0, 0, 9), hit, plane));
		assertPoint(0, 0, 5, hit);
		// Length 1 here, with the plane 3 behind p1.
		assertFalse(segmentIntersectionWithPlane(new Point3d(0, 0, 8), new Point3d(0, 0, 9), hit, plane));
	}

	@Test
	public void offsetPlanesMoveAlongOrAgainstTheNormal() {
		Plane3d plane = new Plane3d(0, 0, 1, -5);
		// Moving 2 along +z takes z = 5 to z = 7, so d = -7.
		assertPlane(0, 0, 1, -7, getOffsetPlane(plane, 2));
		assertPlane(0, 0, 1, -3, getNegativeOffsetPlane(plane, 2));
		// With a point given, the plane moves 2 toward that point's side: z = 10 gives z = 7, z =
		// 1 gives z = 3.
		assertPlane(0, 0, 1, -7, getNegativeOffsetPlane(plane, new Point3d(0, 0, 10), 2));
		assertPlane(0, 0, 1, -3, getNegativeOffsetPlane(plane, new Point3d(0, 0, 1), 2));
		assertEquals(2, calculateDistance(plane, getOffsetPlane(plane, 2)), EPS);
		// Drops the point straight along the normal onto z = 5.
		assertPoint(3, 4, 5, projectPointOntoPlane(plane, new Point3d(3, 4, -1)));
		// A copy is negated, and the check below shows the original untouched.
		Plane3d flipped = new Plane3d(plane);
		negatePlaneNormal(flipped);
		assertPlane(0, 0, -1, 5, flipped);
		assertPlane(0, 0, 1, -5, plane);
	}

	@Test
	public void planesCompareAsEqualOppositeOrParallel() {
		Plane3d plane = new Plane3d(0, 0, 1, -5);
		Plane3d scaled = new Plane3d(0, 0, 2, -10);
		Plane3d opposite = new Plane3d(0, 0, -1, 5);
		Plane3d shifted = new Plane3d(0, 0, 1, -5.0001);
		assertTrue(arePlanesEqual(plane, scaled));
		// 1e-6 off in d still counts as equal by default, while 1e-4 does not.
		assertTrue(arePlanesEqual(plane, new Plane3d(0, 0, 1, -5.000001)));
		assertFalse(arePlanesEqual(plane, shifted));
		assertFalse(arePlanesEqual(plane, opposite));
		assertTrue(arePlanesEqual(plane, shifted, 1e-3));
		assertTrue(arePlanesOpposite(plane, opposite));
		assertTrue(arePlanesEqualIgnoreSign(plane, opposite));
		// (0, 0, -1, -5) is z = -5, another plane, not z = 5 reversed.
		assertFalse(arePlanesEqualIgnoreSign(plane, new Plane3d(0, 0, -1, -5)));
		// same plane whatever its orientation; not if offset or tilted
		assertTrue(isSamePlane(plane, opposite));
		// -2x - 2z + 8 = 0 is x + z = 4 scaled by -2.
		assertTrue(isSamePlane(new Plane3d(1, 0, 1, -4), new Plane3d(-2, 0, -2, 8)));
		assertFalse(isSamePlane(plane, shifted));
		assertFalse(isSamePlane(plane, new Plane3d(0, 1, 1, -5)));
		assertTrue(arePlanesParallel(plane, opposite));
		assertTrue(arePlanesParallelAndSameDirection(plane, shifted));
		assertTrue(arePlanesParallelAndOppositeDirections(plane, opposite));
		// A normal tilted by 0.01 is already not parallel.
		assertFalse(arePlanesParallel(plane, new Plane3d(0, 0.01, 1, 0)));
		// Normals +z and +x are a quarter turn apart.
		assertEquals(Math.PI / 2, getRotationBetweenPlane(plane, new Plane3d(1, 0, 0, 0)), EPS);
	}

	@Test
	public void planeStringsReadBackAsPlanes() {
		Plane3d[] planes = { new Plane3d(0, 0, 1, -5), new Plane3d(-3, 0, 0, 6) };
		String s = getPlanesString(planes);
		// Each plane is written unit and normalised, (-3, 0, 0, 6) becoming (-1, 0, 0, 2), with
		// ";" between coefficients and "||" between planes.
		assertEquals("0.0;0.0;1.0;-5.0||-1.0;0.0;0.0;2.0", s);
		Plane3d[] read = pareStringToPlanes(s);
		assertEquals(2, read.length);
		assertPlane(0, 0, 1, -5, read[0]);
		assertPlane(-1, 0, 0, 2, read[1]);
		// Spaces are trimmed and (0, 3, 4, -10) is divided by its normal's length 5.
		assertPlane(0, 0.6, 0.8, -2, pareStringToPlane(" 0 ; 3 ; 4 ; -10 "));
		// Fewer than four numbers or a non-number give null rather than an exception.
		assertNull(pareStringToPlane("0;0;1"));
		assertNull(pareStringToPlane("0;0;x;1"));
	}

	@Test
	public void transformAndRotateAPlane() {
		Transform3D t = new Transform3D();
		// The rotation is applied first, then the translation (0, 3, 4).
		t.rotZ(Math.PI / 2);
		t.setTranslation(new Vector3d(0, 3, 4));
		// x = 2 turns to y = 2, then moves to y = 5
		assertPlane(0, 1, 0, -5, transformPlane(new Plane3d(1, 0, 0, -2), t));
		// z = 0 turned 90 degrees about the x axis through (0, 3, 0): the plane y = 3, normal towards -y
		assertPlane(0, -1, 0, 3, rotatePlane(new Plane3d(0, 0, 1, 0), new Point3d(0, 3, 0), new Vector3d(2, 0, 0), 90));
	}

	@Test
	public void pointSetsAgainstPlanes() {
		MeshPointVector bottom = points(p(0, 0, 0), p(4, 0, 0), p(4, 4, 0), p(0, 4, 0));
		MeshPointVector above = points(p(0, 0, 2), p(4, 0, 2), p(4, 4, 3), p(0, 4, 4));
		MeshPointVector touching = points(p(0, 0, 0), p(4, 0, 2), p(4, 4, 3));
		MeshPointVector straddling = points(p(0, 0, -1), p(4, 0, 2), p(4, 4, 3));
		// All four corners lie in z = 0, while the raised square's corners sit at 2, 2, 3, 4.
		assertTrue(isInSamePlane(bottom));
		assertFalse(isInSamePlane(above));
		// 1e-6 off the plane counts as on it, 1e-4 does not.
		assertTrue(isPointOnPlane(new Plane3d(0, 0, 1, 0), p(9, 9, 1e-6)));
		assertFalse(isPointOnPlane(new Plane3d(0, 0, 1, 0), p(9, 9, 1e-4)));
		// Every point of the raised square lies strictly above z = 0.
		assertTrue(isAllPointsInsideOrOutsideAPlane(bottom, above));
		// A point lying on the plane is enough to fail, as is one below it.
		assertFalse(isAllPointsInsideOrOutsideAPlane(bottom, touching));
		assertFalse(isAllPointsInsideOrOutsideAPlane(bottom, straddling));
		// faces against the square: parallel; crossing it; off to one side, but an edge's line meets z = 0
		// within one edge length behind it (counted); tilted and far off
		MeshPointVector wall = points(p(2, -1, -1), p(2, 5, -1), p(2, 5, 1), p(2, -1, 1));
		MeshPointVector farWall = points(p(9, -1, 9), p(9, 5, 9), p(9, 5, 20), p(9, -1, 20));
		// A square parallel to the bottom at z = 5 has no edge crossing z = 0.
		assertTrue(isAllSegmentsNotIntersectWithAPlane(bottom, points(p(0, 0, 5), p(4, 0, 5), p(4, 4, 5), p(0, 4, 5))));
		// The wall's vertical edges pass through z = 0 inside the square's range.
		assertFalse(isAllSegmentsNotIntersectWithAPlane(bottom, wall));
		assertFalse(isAllSegmentsNotIntersectWithAPlane(bottom, farWall));
		MeshPointVector farTilted = points(p(50, 0, 10), p(60, 0, 10), p(60, 10, 12));
		assertTrue(isAllSegmentsNotIntersectWithAPlane(bottom, farTilted));
	}

	@Test
	public void polygonNormalAndLineDirection() {
		// The quad lies on x + z = 4, so Newell's sum gives the unit normal (r, 0, r).
		Vector3d n = calculatePolygonNormalUsingNewellsMethod(Arrays.asList(p(4, 0, 0), p(4, 3, 0), p(0, 3, 4), p(0, 0, 4)));
		double r = Math.sqrt(0.5);
		assertPoint(r, 0, r, n);
		// A concave pentagon wound clockwise seen from +z; the notch at (3, 3) does not change the
		// sign, so the normal is -z.
		n = calculatePolygonNormalUsingNewellsMethod(Arrays.asList(p(0, 0, 0), p(0, 6, 0), p(3, 3, 0), p(6, 6, 0), p(6, 0, 0)));
		assertPoint(0, 0, -1, n);
		Plane3d plane = new Plane3d(0, 0, 1, -5);
		// Holds for the segment (0,0,1) to (3,4,1), whose direction has no z part, and fails once
		// its end rises by 0.1.
		assertTrue(isLinePerpendicularToPlane(plane, p(0, 0, 1), p(3, 4, 1)));
		assertFalse(isLinePerpendicularToPlane(plane, p(0, 0, 1), p(3, 4, 1.1)));
	}
}

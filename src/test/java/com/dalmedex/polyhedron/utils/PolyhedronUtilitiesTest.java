package com.dalmedex.polyhedron.utils;

import static com.dalmedex.polyhedron.utils.PolyhedronUtilities.*;
import static org.junit.Assert.*;

import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.points.MeshPoint3d;
import com.dalmedex.polyhedron.points.MeshPointVector;
import java.awt.geom.Line2D;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import net.dirtt.icelib.main.BoundingCube;
import org.junit.Test;

public class PolyhedronUtilitiesTest {

	/**
	 * Looser than the plane tests, as these results pass through more arithmetic.
	 */
	private static final double EPS = 1e-6;

	private static MeshPoint3d p(double x, double y, double z) {
		return new MeshPoint3d(x, y, z);
	}

	/** Points in the z = 0 plane, given as x, y pairs. */
	private static MeshPointVector xy(double... c) {
		MeshPointVector v = new MeshPointVector();
		for (int i = 0; i < c.length; i += 2)
			v.add(p(c[i], c[i + 1], 0));
		return v;
	}

	private static void assertPoint(double x, double y, double z, Tuple3d actual) {
		assertEquals(x, actual.x, EPS);
		assertEquals(y, actual.y, EPS);
		assertEquals(z, actual.z, EPS);
	}

	private static void assertAngles(double x, double y, double z, Tuple3f actual) {
		assertEquals(x, actual.x, EPS);
		assertEquals(y, actual.y, EPS);
		assertEquals(z, actual.z, EPS);
	}

	// an L, wound counter-clockwise: its notch is the square 10..20 x 10..20
	private static final MeshPointVector L = xy(0, 0, 20, 0, 20, 10, 10, 10, 10, 20, 0, 20);

	@Test
	public void mainPrintsItsDiagnosticLines() {
		// Saved first so the finally block can put both streams back for the tests that follow.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Auto-flush, so all printed lines are in the buffer before it is read.
		PrintStream capture = new PrintStream(captured, true);
		try {
			System.setOut(capture);
			System.setErr(capture);
			PolyhedronUtilities.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// Splits on either line ending.
		List<String> lines = Arrays.asList(captured.toString().split("\\r?\\n"));
		// segment ends on the plane x = 0; segment met behind its start by the plane x - z + 24 = 0
		assertTrue(lines.contains("true (0.0, 0.0, 36.0)"));
		assertTrue(lines.contains("true (-24.0, 0.0, 0.0)"));
		// points within 1e-5 of one another are one value
		assertTrue(lines.contains("Values: [(1.0, 0.0, 0.0), (0.0, 0.0, 0.0), (2.0, 0.0, 0.0), (2.0, -1.0, 0.0)]"));
		// planes x = 2 and y = 2 meet in the vertical line through (2, 2)
		assertTrue(lines.contains("Line3d(origin (2.0, 2.0, 0.0), direction (0.0, 0.0, 1.0))"));
		assertTrue(lines.contains("getAngle: 90.0"));
		// The last line main prints is "false".
		assertEquals("false", lines.get(lines.size() - 1));
	}

	@Test
	public void concaveAndConvexPolygons() {
		assertTrue(isConcave(L));
		// rectangles both ways round, and one with a point midway along an edge
		assertFalse(isConcave(xy(0, 0, 36, 0, 36, 24, 0, 24)));
		assertFalse(isConcave(xy(0, 0, 0, 24, 36, 24, 36, 0)));
		// A point midway along an edge does not make the polygon concave.
		assertFalse(isConcave(xy(0, 0, 10, 0, 10, 10, 5, 10, 0, 10)));
		// inner angles of the counter-clockwise L: the notch corner is reflex
		assertEquals(270, getAngle(p(10, 10, 0), L), EPS);
		assertEquals(90, getAngle(p(0, 0, 0), L), EPS);
		assertEquals(90, getAngle(p(0, 20, 0), L), EPS);
	}

	@Test
	public void pointInsidePolygon() {
		MeshPointVector square = xy(0, 0, 10, 0, 10, 10, 0, 10);
		assertTrue(isPointInsidePolygon(square, new Point3d(2, 8, 0)));
		assertFalse(isPointInsidePolygon(square, new Point3d(15, 5, 0)));
		// on the first edge counts as inside; on that edge's line beyond the square does not
		assertTrue(isPointInsidePolygon(square, new Point3d(3, 0, 0)));
		assertFalse(isPointInsidePolygon(square, new Point3d(15, 0, 0)));
		// the L's arm is inside, its notch is not
		assertTrue(isPointInsidePolygon(L, new Point3d(5, 15, 0)));
		assertFalse(isPointInsidePolygon(L, new Point3d(15, 15, 0)));
		// the line through the point meets a vertex that the outline only touches, or runs along the notch's edge
		assertTrue(isPointInsidePolygon(xy(0, 0, 10, 0, 10, 10, 0, 10, 5, 5), new Point3d(5, 2, 0)));
		assertTrue(isPointInsidePolygon(L, new Point3d(10, 5, 0)));
		// a square standing in the plane x = 2
		MeshPointVector wall = new MeshPointVector();
		wall.addAll(Arrays.asList(p(2, 0, 0), p(2, 10, 0), p(2, 10, 10), p(2, 0, 10)));
		// Works for polygons off the z = 0 plane too.
		assertTrue(isPointInsidePolygon(wall, new Point3d(2, 3, 7)));
	}

	@Test
	public void intersectionOfTwoLinesInPlan() {
		// the crossing takes the higher z of the two lines
		assertPoint(5, 5, 3, getIntersectionPoint(p(0, 0, 1), p(10, 10, 1), p(0, 10, 3), p(10, 0, 3), false));
		// The segments stop short of their crossing, so it is null unless they are taken as
		// infinite lines, which meet at (25, 25).
		assertNull(getIntersectionPoint(p(0, 0, 0), p(10, 10, 0), p(20, 30, 0), p(30, 20, 0), false));
		assertPoint(25, 25, 0, getIntersectionPoint(p(0, 0, 0), p(10, 10, 0), p(20, 30, 0), p(30, 20, 0), true));
		// Parallel lines give null even when taken as infinite.
		assertNull(getIntersectionPoint(p(0, 0, 0), p(10, 0, 0), p(0, 5, 0), p(10, 5, 0), true));
		// a segment against a 2D splitter line: crossing, touching with an end, lying on it, staying on one side
		Line2D.Float splitter = new Line2D.Float(0, 0, 10, 10);
		MeshPoint3d hit = new MeshPoint3d();
		assertTrue(segmentIntersectionWithLine(p(0, 5, 0), p(5, 0, 0), hit, splitter));
		assertPoint(2.5, 2.5, 0, hit);
		// A segment ending on the splitter counts, and the hit is that end.
		assertTrue(segmentIntersectionWithLine(p(0, 5, 0), p(3, 3, 0), hit, splitter));
		assertPoint(3, 3, 0, hit);
		// A segment lying along the splitter does not count.
		assertFalse(segmentIntersectionWithLine(p(1, 1, 0), p(2, 2, 0), hit, splitter));
		assertFalse(segmentIntersectionWithLine(p(0, 5, 0), p(1, 6, 0), hit, splitter));
	}

	@Test
	public void rotationVectorsFromPointsAndPlanes() {
		// x axis along +y, turning left: a quarter turn about z
		assertAngles(0, 0, Math.PI / 2, toVector3f(
				getRotationVectorFrom3PointsCCW(p(0, 0, 0), p(0, 1, 0), p(-1, 1, 0))));
		assertAngles(0, 0, Math.PI / 4, getRotationVector3fFrom2PointsAndPlane(
				p(0, 0, 0), p(1, 1, 0), new Plane3d(0, 0, 1, 0)));
		// the fourth point picks the side of the z axis: above keeps it, below turns half about x
		assertAngles(0, 0, 0, toVector3f(
				getRotationVector(p(0, 0, 0), p(1, 0, 0), p(0, 1, 0), p(0, 0, 1))));
		javax.vecmath.Vector3d flipped = getRotationVector(p(0, 0, 0), p(1, 0, 0), p(0, 1, 0), p(0, 0, -1));
		// Only the size of the half turn is fixed, not its sign.
		assertEquals(Math.PI, Math.abs(flipped.x), EPS);
		assertEquals(0, flipped.y, EPS);
		assertEquals(0, flipped.z, EPS);
	}

	@Test
	public void boundingCubeAndExtentsOfPoints() {
		List<MeshPoint3d> pts = Arrays.asList(p(1, 5, -2), p(4, -3, 0), p(2, 2, 7));
		BoundingCube cube = new BoundingCube();
		assertTrue(addPointsToBoundingCube(true, pts, cube));
		assertPoint(1, -3, -2, new Point3d(cube.getMinX(), cube.getMinY(), cube.getMinZ()));
		assertPoint(4, 5, 7, new Point3d(cube.getMaxX(), cube.getMaxY(), cube.getMaxZ()));
		// With false the call returns false, and after it the max corner reads (0, 0, 0).
		assertFalse(addPointsToBoundingCube(false, pts, cube));
		assertPoint(0, 0, 0, new Point3d(cube.getMaxX(), cube.getMaxY(), cube.getMaxZ()));
		// An empty list gives false.
		assertFalse(addPointsToBoundingCube(true, Arrays.<MeshPoint3d>asList(), cube));
		MeshPointVector v = new MeshPointVector();
		v.addAll(pts);
		// Extents are 4 - 1 = 3, 5 - (-3) = 8 and 7 - (-2) = 9.
		assertPoint(3, 8, 9, calculateDimensionFromPoints(true, v));
		// The extra point (10, 0, 0) stretches x to 1..10, which is 9.
		assertPoint(9, 8, 9, calculateDimensionFromPoints(v, xy(10, 0)));
		assertPoint(1, -3, -2, calculateMinAndMaxPointFromPoints(v).first);
		assertPoint(4, 5, 7, calculateMinAndMaxPointFromPoints(v).second);
	}

	@Test
	public void pointsOnEdgesAndLines() {
		MeshPointVector square = xy(0, 0, 10, 0, 10, 10, 0, 10);
		// on the closing edge (last to first); off every edge
		assertTrue(isPointOnLineSegments(square, p(0, 4, 0)));
		assertFalse(isPointOnLineSegments(square, p(5, 5, 0)));
		// The line runs on past both ends, so x = -11 counts.
		assertTrue(isPointOnLine3DInfinite(p(0, 0, 0), p(10, 0, 0), p(-11, 0, 0)));
		assertFalse(isPointOnLine3DInfinite(p(0, 0, 0), p(10, 0, 0), p(5, 0.1, 0)));
		// Both bottom corners lie on the line, and they come back in the square's order.
		assertEquals(Arrays.asList(p(0, 0, 0), p(10, 0, 0)), getPointsOnLine(p(0, 0, 0), p(20, 0, 0), square));
		// Matching takes 1e-6 in z but not 1e-3.
		assertTrue(pointVectorContains(square, p(10, 10, 1e-6)));
		assertFalse(pointVectorContains(square, p(10, 10, 1e-3)));
	}
}

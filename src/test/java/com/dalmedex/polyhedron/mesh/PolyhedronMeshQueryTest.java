/*
 * Exercises PolyhedronMesh's queries, edits, intersections, triangulation and validation on small
 * meshes whose answers can be worked out by hand. Most tests build a fresh box through
 * TestHosts.box, so no mesh state passes between tests; the L prism and the frame come from
 * PolyhedronMeshBuildTest. The mesh helper follows the build order the box builder uses: points,
 * then faces, then facesCompleteAndCalculate. A mesh given only points gives zero dimensions and
 * refuses to triangulate, as later tests show. Each assertion pins one number traced from the box
 * geometry, so a change in winding or face order shows up as a wrong count or coordinate.
 */
package com.dalmedex.polyhedron.mesh;

import static com.dalmedex.polyhedron.mesh.PolyhedronMeshBuildTest.p;
import static org.junit.Assert.*;

import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.points.MeshPoint3d;
import com.dalmedex.polyhedron.utils.BoundingPlane;
import com.dalmedex.polyhedron.utils.PolyhedronMeshUtilities;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * Jobs 8 and 9 on a 10x20x30 box at the origin: points 0-3 at z=0 (0,0), (10,0), (10,20), (0,20), 4-7 above
 * them at z=30; faces 0 bottom (0,3,2,1), 1 top (4,5,6,7), 2 front (0,1,5,4), 3 right (1,2,6,5), 4 back, 5 left.
 */
public class PolyhedronMeshQueryTest {

	/**
	 * Compares by distance, so one 1e-9 tolerance covers the whole point, and the expected point's
	 * text becomes the failure message.
	 */
	private static void assertPoint(double x, double y, double z, Point3d actual) {
		assertEquals(new Point3d(x, y, z).toString(), 0, actual.distance(new Point3d(x, y, z)), 1e-9);
	}

	/**
	 * Points first, then every face, then facesCompleteAndCalculate last; varargs faces let a test
	 * pass BOX_FACES or an altered copy of it.
	 */
	private static PolyhedronMesh mesh(MeshPoint3d[] points, int[]... faces) {
		PolyhedronMesh mesh = new PolyhedronMesh(new TestHosts.Host());
		mesh.setupPoints(points);
		for (int[] face : faces)
			mesh.setupFace(face);
		mesh.facesCompleteAndCalculate();
		return mesh;
	}

	/**
	 * Same windings as TestHosts.box, indexed by face; each quad runs counterclockwise seen from
	 * outside, e.g. bottom 0,3,2,1 is clockwise from above, so its normal points down.
	 */
	private static final int[][] BOX_FACES = { { 0, 3, 2, 1 }, { 4, 5, 6, 7 }, { 0, 1, 5, 4 }, { 1, 2, 6, 5 }, { 2, 3, 7, 6 }, { 3, 0, 4, 7 } };

	@Test
	public void queriesAndEditsABox() {
		PolyhedronMesh box = TestHosts.box(10, 20, 30);
		// The edge 0 to 1 runs this way only in front face 2 (0,1,5,4).
		assertEquals(2, box.getFaceIndexFromPoints(p(0, 0, 0), p(10, 0, 0)));
		assertEquals(Arrays.asList(2, 3, 4, 5), box.findNeighboringFacesOfFace(1));
		// The box starts at the origin, so its dimensions equal its far corner.
		assertPoint(10, 20, 30, box.calculateDimensionsBasedOnPoints());
		Matrix4d move = new Matrix4d();
		move.setIdentity();
		move.setTranslation(new Vector3d(1, 2, 3));
		box.transform(move);
		assertPoint(1, 2, 3, box.getMinPoint());
		assertPoint(11, 22, 33, box.getMaxPoint());
		// Middle of min and max: (1+11)/2, (2+22)/2, (3+33)/2 = (6, 12, 18).
		assertPoint(6, 12, 18, box.getGeometricCenter());
		// The moved top lies at z = 33 with normal +z, so 0*x + 0*y + 1*z + d = 0 gives d = -33.
		assertEquals(-33, box.getPlaneForFace(1).getD(), 1e-9);
		box.applyOffsetToFace(1, 5);
		// The top moves out by 5, so the height goes from 30 to 35: 10 * 20 * 35 = 7000.
		assertEquals(7000, box.getVolume(), 1e-6);
	}

	@Test
	public void findsFacesByEdgePointsPlaneNormalIdAndBoundingPlane() {
		PolyhedronMesh box = TestHosts.box(10, 20, 30);
		// an edge belongs to the face that runs along it in that direction
		assertEquals(0, box.getFaceIndexFromPoints(p(10, 0, 0), p(0, 0, 0)));
		// (5,0,0) is no corner of the box, so no face is found.
		assertEquals(-1, box.getFaceIndexFromPoints(p(0, 0, 0), p(5, 0, 0)));
		assertEquals(-1, box.findFaceFromEdge(0, 1, 2));
		// Both points lie in the plane y = 0, which only front face 2 spans.
		assertEquals(2, box.findFaceThatContainsLine(p(5, 0, 5), p(5, 0, 25)));
		// z = 30 written with an inward normal matches no face, so orientation counts here.
		assertEquals(-1, box.findFaceIdOfMatchingPlane(new Plane3d(0, 0, -1, 30)));
		// The plane z = 25 is 5 from the top and 25 from the bottom.
		assertSame(box.getFace(1), box.findClosestFaceToPlane(new Plane3d(0, 0, 1, -25)));
		// -z + 4 = 0 is z = 4, 4 from the bottom; only the normal's line, not its sign, seems to
		// matter, as the top is 26 away.
		assertSame(box.getFace(0), box.findClosestFaceToPlane(new Plane3d(0, 0, -1, 4)));
		assertSame(box.getFace(3), box.findFaceWithMatchingNormal(new Vector3d(1, 0, 0)));
		// Only the normal is compared: d = 99 is far off, yet normal -y matches the front.
		assertSame(box.getFace(2), box.findFaceWithMatchingNormal(new Plane3d(0, -1, 0, 99)));
		assertNull(box.findFaceWithMatchingNormal(new Vector3d(0.6, 0.8, 0)));
		// faces keep their ids when they change places
		box.swapFaces(0, 5);
		// After the swap, bottom (id 0) sits at index 5.
		assertEquals(5, box.getFaceIndexOf(0));
		// By index, face 5 is now the bottom, normal -z.
		assertEquals(-1, box.getPlaneForFace(5).getNZ(), 1e-9);
		// By id, face 5 is still the left side, normal -x.
		assertEquals(-1, box.getPlaneForFaceId(5).getNX(), 1e-9);
		assertSame(box.getFace(0), box.getFaceById(5));
		assertEquals(5, box.findFaceIdOfMatchingPlane(new Plane3d(-1, 0, 0, 0)));
		// Ids run 0 to 5, so id 6 has no face.
		assertNull(box.getFaceById(6));

		BoundingPlane right = new BoundingPlane("right", new Plane3d(1, 0, 0, -10));
		box.setBoundingPlaneForFace(3, right);
		assertEquals(3, box.findFaceWithBoundingPlane(right));
		// A different object with the same plane and another name still finds face 3.
		assertEquals(3, box.findFaceWithBoundingPlane(new BoundingPlane("same", new Plane3d(1, 0, 0, -10))));
		assertFalse(box.hasBoundingPlane(new BoundingPlane("left", new Plane3d(-1, 0, 0, 0))));
	}

	@Test
	public void neighboursCommonEdgesAndConcavity() {
		PolyhedronMesh box = TestHosts.box(10, 20, 30);
		int[] onTop = new int[1], onRight = new int[1], edge = new int[2];
		// Each output holds where the shared edge starts in that face's own list: top 4,5,6,7 runs
		// 5 to 6 from position 1, right 1,2,6,5 runs 6 to 5 from position 2.
		box.getCommonEdges(1, 3, onTop, onRight); // edge 5-6
		assertEquals(1, onTop[0]);
		assertEquals(2, onRight[0]);
		// Bottom and top share no points, so both outputs are -1.
		box.getCommonEdges(0, 1, onTop, onRight);
		assertEquals(-1, onTop[0]);
		assertEquals(-1, onRight[0]);
		box.findEdgeBetweenFaces(1, 3, edge);
		assertArrayEquals(new int[] { 5, 6 }, edge);
		assertFalse(box.isConcaveBetweenFaces(1, 3));
		// the L's inner corner (sides over edges 2-3 and 3-4, ids 4 and 5) is concave, its outer ones not
		PolyhedronMesh l = PolyhedronMeshBuildTest.lPrism(new PolyhedronMesh(new TestHosts.Host()));
		assertTrue(l.isConcaveBetweenFaces(4, 5));
		assertTrue(l.isConcaveBetweenFaces(5, 4));
		assertFalse(l.isConcaveBetweenFaces(2, 3));
		assertFalse(l.isConcaveBetweenFaces(1, 5));
		// the walls of a hole are neighbours too
		PolyhedronMesh frame = PolyhedronMeshBuildTest.frame(new PolyhedronMesh(new TestHosts.Host()));
		// The four outer sides come first, then the four walls of the hole.
		assertEquals(Arrays.asList(2, 3, 4, 5, 9, 8, 7, 6), frame.findNeighboringFacesOfFace(1));
	}

	@Test
	public void raysPlaneIntersectionsAndExtents() {
		PolyhedronMesh box = TestHosts.box(10, 20, 30);
		MeshPoint3d hit = new MeshPoint3d();
		// From inside at z = 15, straight up the ray leaves through the top at z = 30.
		assertTrue(box.rayIntersect(p(5, 10, 15), new Vector3d(0, 0, 1), hit));
		assertPoint(5, 10, 30, hit);
		// From below the box the first face met is the bottom, not the top.
		assertTrue(box.rayIntersect(p(5, 10, -10), new Vector3d(0, 0, 1), hit));
		assertPoint(5, 10, 0, hit);
		// Pointing away from the box, nothing is hit, and a null hit point is accepted.
		assertFalse(box.rayIntersect(p(5, 10, -10), new Vector3d(0, 0, -1), null));
		// a plane across the box meets each side face in one line: the rectangle's 4 sides
		List<Point3d> lines = box.getIntersectionLinesWithPlane(new Plane3d(0, 0, 1, -15));
		// Four side faces, one segment each, two points per segment.
		assertEquals(8, lines.size());
		double perimeter = 0, offThePlane = 0;
		for (int i = 0; i < 8; i += 2) {
			perimeter += lines.get(i).distance(lines.get(i + 1));
			offThePlane += Math.abs(lines.get(i).z - 15) + Math.abs(lines.get(i + 1).z - 15);
		}
		// The cut is the 10 by 20 rectangle: 2 * (10 + 20) = 60.
		assertEquals(60, perimeter, 1e-9);
		assertEquals(0, offThePlane, 1e-9);
		// z = 50 lies above the box, so no face is cut.
		assertTrue(box.getIntersectionLinesWithPlane(new Plane3d(0, 0, 1, -50)).isEmpty());

		Point3d min = new Point3d(), max = new Point3d();
		box.calculateExtents(min, max);
		assertPoint(0, 0, 0, min);
		assertPoint(10, 20, 30, max);
		Matrix4d quarterTurn = new Matrix4d();
		quarterTurn.rotZ(Math.PI / 2); // (x, y) -> (-y, x)
		// After the turn x spans -20..0 and y 0..10, so min is (-20, 0, 0) and max (0, 10, 30).
		assertPoint(-20, 0, 0, box.getMinPoint(quarterTurn));
		assertPoint(0, 10, 30, box.getMaxPoint(quarterTurn));
		assertEquals(10, PolyhedronMeshUtilities.calculateDimensionInAxis(box, new Vector3d(1, 0, 0)), 1e-9);
		Vector3d diagonal = new Vector3d(Math.sqrt(0.5), Math.sqrt(0.5), 0);
		// Corners project onto the diagonal from 0 at (0,0) to (10 + 20) / sqrt(2) at (10,20),
		// giving 30 / sqrt(2).
		assertEquals(30 / Math.sqrt(2), PolyhedronMeshUtilities.calculateDimensionInAxis(box, diagonal, min, max), 1e-9);
		assertPoint(0, 0, 0, min);
		// Corners 4 and 6 project the same as 0 and 2, yet the z = 0 ones are reported.
		assertPoint(10, 20, 0, max);
		PolyhedronMesh pointsOnly = new PolyhedronMesh(new TestHosts.Host());
		pointsOnly.setupPoints(p(0, 0, 0), p(4, 5, 6));
		assertPoint(0, 0, 0, pointsOnly.calculateDimensionsBasedOnPoints()); // not ready: no dimensions yet
	}

	@Test
	public void transformOffsetAndMatchingBoundingPlanes() {
		PolyhedronMesh box = TestHosts.box(10, 20, 30);
		Matrix4d turn = new Matrix4d();
		turn.rotX(Math.PI / 2); // (y, z) -> (-z, y)
		box.transform(turn);
		// Turning by rotX maps point 6 (10, 20, 30) to (10, -30, 20).
		assertPoint(10, -30, 20, box.getPoints().get(6));
		assertEquals(-1, box.getPlaneForFace(1).getNY(), 1e-9);
		// The top's normal turns to -y and it lies at y = -30: -(-30) + d = 0 gives d = -30.
		assertEquals(-30, box.getPlaneForFace(1).getD(), 1e-9);
		long timeStamp = box.getTimeStamp();
		// Matrix4d.set(double) makes a uniform scale by 2, so volume grows eightfold: 6000 * 8 =
		// 48000.
		turn.set(2.0);
		box.transform(turn);
		assertEquals(48000, box.getVolume(), 1e-6);
		assertTrue(box.getTimeStamp() > timeStamp);
		// the top of a frustum (10x10 at z=0 under 6x6 at z=10) slides up its leaning edges: 5 higher it is 4x4
		PolyhedronMesh frustum = mesh(new MeshPoint3d[] { p(0, 0, 0), p(10, 0, 0), p(10, 10, 0), p(0, 10, 0), p(2, 2, 10), p(8, 2, 10),
				p(8, 8, 10), p(2, 8, 10) }, BOX_FACES);
		frustum.applyOffsetToFace(1, 5);
		// The sides shrink 4 per 10 of height, so 5 higher each side loses 1 more: corner (8, 8)
		// becomes (7, 7).
		assertPoint(7, 7, 15, frustum.getPoints().get(6));
		// Frustum volume h/3 * (A1 + A2 + sqrt(A1 * A2)) with h = 15, A1 = 100, A2 = 16, sqrt =
		// 40.
		assertEquals(15.0 / 3 * (100 + 16 + 40), frustum.getVolume(), 1e-6);

		PolyhedronMesh other = TestHosts.box(10, 20, 30);
		BoundingPlane top = new BoundingPlane("top", new Plane3d(0, 0, -1, 30)); // the sign does not matter
		other.addMatchingBoundingPlanes(top, PolyhedronMesh.BoundingPlaneType.OUTER);
		assertSame(top, other.getFace(1).getBoundingPlane());
		BoundingPlane newTop = new BoundingPlane("newTop", new Plane3d(0, 0, 1, -30));
		// An INNER plane for the same face replaces the OUTER one set before.
		other.addMatchingBoundingPlanes(newTop, PolyhedronMesh.BoundingPlaneType.INNER);
		assertSame(newTop, other.getFace(1).getBoundingPlane());
		assertNull(other.getFace(0).getBoundingPlane());
		try {
			// z = 15 holds no face, so addMatchingBoundingPlanes throws IllegalStateException.
			other.addMatchingBoundingPlanes(new BoundingPlane("middle", new Plane3d(0, 0, 1, -15)), PolyhedronMesh.BoundingPlaneType.OUTER);
			fail("no face on that plane");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void debugValidateLogsOnlyBrokenMeshes() {
		final List<String> errors = new ArrayList<String>();
		// Records each event as level and message so the test can count and read what
		// debugValidate logged.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				errors.add(event.getLevel() + " " + event.getMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		// The logger is shared by class, so the appender must come off again in finally, or later
		// tests would keep recording into this list.
		Logger logger = Logger.getLogger(PolyhedronMesh.class);
		logger.addAppender(appender);
		try {
			TestHosts.box(10, 20, 30).debugValidate();
			PolyhedronMeshBuildTest.frame(new PolyhedronMesh(new TestHosts.Host())).debugValidate();
			// Valid meshes, the box and the frame with its hole, log nothing.
			assertEquals(new ArrayList<String>(), errors);
			// the right face wound inwards: it and the 4 faces around it lose a neighbour, and it faces back
			int[][] faces = BOX_FACES.clone();
			// Reversed from 1,2,6,5, so each shared edge now runs the same way as in its
			// neighbour.
			faces[3] = new int[] { 5, 6, 2, 1 };
			mesh(TestHosts.box(10, 20, 30).getPoints().toArray(new MeshPoint3d[8]), faces).debugValidate();
			// Five lost-neighbour messages, one for the right face and one for each of its four
			// neighbours, then the backwards-face error last.
			assertEquals(errors.toString(), 6, errors.size());
			assertEquals("ERROR backwards face?!", errors.get(5));
		} finally {
			logger.removeAppender(appender);
		}
	}

	@Test
	public void triangulatesFacesForIceCad() {
		// top 4-5-6-7 (1-based 5-6-7-8) in two triangles wound the other way; the diagonal 4-6 negated in each
		assertArrayEquals(new int[] { 7, 6, -5, 8, -7, 5 }, TestHosts.box(10, 20, 30).getTriangulatedIndicesForFaceForIceCad(1));
		// the concave L top 6..11 (1-based 7..12): four triangles; each of the three inner edges negated from both sides
		PolyhedronMesh l = PolyhedronMeshBuildTest.lPrism(new PolyhedronMesh(new TestHosts.Host()));
		assertArrayEquals(new int[] { 7, 12, -11, -7, 11, -10, 8, -7, -10, 9, -8, 10 }, l.getTriangulatedIndicesForFaceForIceCad(1));
		PolyhedronMesh pointsOnly = new PolyhedronMesh(new TestHosts.Host());
		pointsOnly.setupPoints(p(0, 0, 0), p(1, 0, 0), p(0, 1, 0));
		// With points but no faces, triangulation throws IllegalStateException.
		try {
			pointsOnly.getTriangulatedIndicesForFaceForIceCad(0);
			fail("no faces yet");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void triangulatesFacePointsAroundHoles() {
		// The top is 10 by 20 and wound toward +z, so its signed area is +200.
		assertEquals(200, area(TestHosts.box(10, 20, 30).getTriangulatedPointsForFace(1), new Vector3f(0, 0, 1)), 1e-4);
		// the frame's top and bottom, 10x10 less the 4x4 hole: 8 triangles each, wound as the face
		PolyhedronMesh frame = PolyhedronMeshBuildTest.frame(new PolyhedronMesh(new TestHosts.Host()));
		// 8 triangles of 3 points each.
		assertEquals(24, frame.getTriangulatedPointsForFace(1).length);
		// 10 * 10 less the 4 * 4 hole: 100 - 16 = 84.
		assertEquals(84, area(frame.getTriangulatedPointsForFace(1), new Vector3f(0, 0, 1)), 1e-4);
		// The bottom is wound toward -z, so against that normal it also sums to +84.
		assertEquals(84, area(frame.getTriangulatedPointsForFace(0), new Vector3f(0, 0, -1)), 1e-4);
	}

	/** The triangles' area, each counted negative if wound against the normal. */
	private static double area(Point3f[] triangles, Vector3f normal) {
		// Half the cross product of two edges from the first corner, dotted with the normal, is
		// the signed area: (0,0,0), (10,0,0), (0,20,0) against +z gives 200 / 2 = 100.
		double sum = 0;
		Vector3f a = new Vector3f(), b = new Vector3f(), cross = new Vector3f();
		for (int i = 0; i < triangles.length; i += 3) {
			a.sub(triangles[i + 1], triangles[i]);
			b.sub(triangles[i + 2], triangles[i]);
			cross.cross(a, b);
			sum += cross.dot(normal) / 2;
		}
		return sum;
	}
}

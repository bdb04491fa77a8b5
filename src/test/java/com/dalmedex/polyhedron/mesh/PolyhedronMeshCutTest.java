package com.dalmedex.polyhedron.mesh;

import static org.junit.Assert.*;

import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.mesh.PolyhedronMesh.BoundingPlaneType;
import com.dalmedex.polyhedron.mesh.PolyhedronMesh.BoundingPlanesIterator;
import com.dalmedex.polyhedron.mesh.PolyhedronMesh.CutType;
import com.dalmedex.polyhedron.points.MeshPoint3d;
import com.dalmedex.polyhedron.utils.BoundingPlane;
import java.util.Arrays;
import java.util.Map;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import org.junit.Test;

/** Jobs 2 (split and cut by planes) and 3 (inside mesh). */
public class PolyhedronMeshCutTest {

	private static final double EPS = 1e-6;

	private static TestHosts.Host host(PolyhedronMesh mesh) {
		return (TestHosts.Host) mesh.getHost();
	}

	/** A bounding plane a*x + b*y + c*z + d = 0, registered on the host so that its id is found again. */
	private static BoundingPlane plane(TestHosts.Host host, String id, double a, double b, double c, double d) {
		// Registered so that splits and cuts find it again by id through the host.
		BoundingPlane bp = new BoundingPlane(id, new Plane3d(a, b, c, d));
		host.add(bp);
		return bp;
	}

	private static BoundingPlanesIterator planes(BoundingPlaneInterface... bps) {
		return new BoundingPlanesIterator(bps);
	}

	/**
	 * Checks that a face carries bp itself, with the given id, normal x and d.
	 */
	private static PolyhedronMesh face(PolyhedronMesh mesh, BoundingPlaneInterface bp, int id, double nx, double d) {
		int index = mesh.findFaceWithBoundingPlane(bp);
		assertTrue("no face carries " + bp.getId(), index >= 0);
		PolyhedronMeshFace face = mesh.getFace(index);
		assertSame(bp, face.getBoundingPlane());
		assertEquals(id, face.getId());
		assertEquals(nx, face.getPlane().getNX(), EPS);
		assertEquals(d, face.getPlane().getD(), EPS);
		return mesh;
	}

	/**
	 * Only sets up points and faces. Callers complete and calculate.
	 */
	private static PolyhedronMesh build(int[][] faces, double... xyz) {
		TestHosts.Host host = new TestHosts.Host();
		host.mesh = new PolyhedronMesh(host);
		MeshPoint3d[] points = new MeshPoint3d[xyz.length / 3];
		for (int i = 0; i < points.length; i++)
			points[i] = new MeshPoint3d(xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2]);
		host.mesh.setupPoints(points);
		for (int[] face : faces)
			host.mesh.setupFace(face);
		return host.mesh;
	}

	/**
	 * Face order over the box corners: 0 bottom, 1 top, 2 y = 0, 3 x = 10, 4 y = 20, 5 x = 0.
	 */
	private static final int[][] BOX_FACES = { { 0, 3, 2, 1 }, { 4, 5, 6, 7 }, { 0, 1, 5, 4 }, { 1, 2, 6, 5 }, { 2, 3, 7, 6 }, { 3, 0, 4, 7 } };

	/** The 10x20x30 box with a 4x10 hole through it along z (x 3..7, y 5..15), held by faces 0 and 1. */
	private static PolyhedronMesh tube() {
		// Volume is 6000 - 4 * 10 * 30 = 4800.
		PolyhedronMesh m = build(BOX_FACES, 0, 0, 0, 10, 0, 0, 10, 20, 0, 0, 20, 0, 0, 0, 30, 10, 0, 30, 10, 20, 30, 0, 20, 30,
				3, 5, 0, 7, 5, 0, 7, 15, 0, 3, 15, 0, 3, 5, 30, 7, 5, 30, 7, 15, 30, 3, 15, 30);
		m.getFace(0).addHole(8, 9, 10, 11);
		m.getFace(1).addHole(12, 15, 14, 13);
		// Faces 6-9 are the walls at x = 3, x = 7, y = 5 and y = 15.
		m.setupFace(8, 11, 15, 12);
		m.setupFace(9, 13, 14, 10);
		m.setupFace(8, 12, 13, 9);
		m.setupFace(11, 10, 14, 15);
		m.facesCompleteAndCalculate();
		return m;
	}

	/** A 6-faced mesh, 10 wide, 20 deep, top at z=10, its bottom sloping from z=0 at x=0 to z=5 at x=10: volume 1500. */
	static PolyhedronMesh slopedBox() {
		// Points 1 and 2 sit at z = 5, so the section averages 7.5 high: 7.5 * 10 * 20 = 1500.
		PolyhedronMesh m = build(BOX_FACES, 0, 0, 0, 10, 0, 5, 10, 20, 5, 0, 20, 0, 0, 0, 10, 10, 0, 10, 10, 20, 10, 0, 20, 10);
		m.facesCompleteAndCalculate();
		return m;
	}

	// ---- job 2: split and cut by planes

	@Test
	public void splitsABoxInTwoByAPlane() {
		PolyhedronMesh box = TestHosts.box(10, 20, 30);
		TestHosts.Host host = host(box);
		BoundingPlane x4 = plane(host, "x4", 1, 0, 0, -4);
		PolyhedronMesh a = new PolyhedronMesh(host), b = new PolyhedronMesh(host);
		// a takes x < 4 (2400) and b takes x > 4 (3600). The source keeps its 6000.
		box.splitInTwo(a, b, x4);
		assertEquals(2400, a.getVolume(), EPS);
		assertEquals(3600, b.getVolume(), EPS);
		assertEquals(6000, box.getVolume(), EPS);
		assertEquals(6, a.getNumberOfFaces());
		// the new face faces out of each piece and takes the id of the face that was cut away
		face(a, x4, 3, 1, -4);
		face(b, x4, 5, -1, 4);
	}

	@Test
	public void aPlaneThatMissesOrTouchesLeavesTheMeshWhole() {
		PolyhedronMesh box = TestHosts.box(10, 20, 30);
		TestHosts.Host host = host(box);
		PolyhedronMesh a = new PolyhedronMesh(host), b = new PolyhedronMesh(host);
		// x = 40 lies beyond the box, so all of it goes to a.
		box.splitInTwo(a, b, plane(host, "x40", 1, 0, 0, -40));
		assertEquals(6000, a.getVolume(), EPS);
		assertEquals(6, a.getNumberOfFaces());
		assertTrue(b.isEmpty());

		PolyhedronMesh cut = TestHosts.box(10, 20, 30);
		// a plane on face 3 keeps the negative side whole, the face taking the plane; nothing lies beyond it
		BoundingPlane x10 = plane(host, "x10", 1, 0, 0, -10);
		assertTrue(cut.cutByPlanes(planes(x10), BoundingPlaneType.OUTER, CutType.NEGATIVE));
		assertEquals(6000, cut.getVolume(), EPS);
		face(cut, x10, 3, 1, -10);
		// Returns false when nothing is left.
		assertFalse(cut.cutByPlanes(planes(x10), BoundingPlaneType.OUTER, CutType.POSITIVE));
		assertTrue(cut.isEmpty());
	}

	@Test
	public void cutsKeepTheSideTheCutTypeNames() {
		PolyhedronMesh box = TestHosts.box(10, 20, 30);
		TestHosts.Host host = host(box);
		BoundingPlane x4 = plane(host, "x4", 1, 0, 0, -4), y5 = plane(host, "y5", 0, 1, 0, -5);
		// NEGATIVE keeps x < 4 and y < 5.
		assertTrue(box.cutByPlanes(planes(x4, y5), BoundingPlaneType.OUTER, CutType.NEGATIVE));
		assertEquals(4 * 5 * 30, box.getVolume(), EPS);
		// The y = 5 face takes the id of face 4 (y = 20).
		face(box, y5, 4, 0, -5);

		box = TestHosts.box(10, 20, 30);
		assertTrue(box.cutByPlanes(planes(x4, y5), BoundingPlaneType.OUTER, CutType.POSITIVE));
		// POSITIVE keeps x > 4 and y > 5: 6 * 15 * 30 = 2700.
		assertEquals(6 * 15 * 30, box.getVolume(), EPS);
		face(box, x4, 5, -1, 4);

		box = TestHosts.box(10, 20, 30);
		// A single cut keeps the negative side, x < 4: 4 * 20 * 30.
		box.cutByPlane(x4);
		assertEquals(2400, box.getVolume(), EPS);
	}

	@Test
	public void splitsBySeveralPlanesInTurn() {
		PolyhedronMesh box = TestHosts.box(10, 20, 30);
		TestHosts.Host host = host(box);
		BoundingPlane x4 = plane(host, "x4", 1, 0, 0, -4), x7 = plane(host, "x7", 1, 0, 0, -7);
		// Pieces come in order: x < 4, then 4-7, then x > 7, at 600 per unit of x.
		PolyhedronMesh[] pieces = box.split(new BoundingPlaneInterface[] { x4, x7 }, BoundingPlaneType.OUTER);
		assertEquals(3, pieces.length);
		assertEquals(2400, pieces[0].getVolume(), EPS);
		assertEquals(1800, pieces[1].getVolume(), EPS);
		assertEquals(1800, pieces[2].getVolume(), EPS);
		face(pieces[1], x4, 5, -1, 4);
		// The middle piece carries both planes.
		face(pieces[1], x7, 3, 1, -7);
		// pieces of a mesh on the deprecated host keep that host, and through it their bounding planes
		TestHosts.DeprecatedHost old = new TestHosts.DeprecatedHost();
		old.boundingPlanes.putAll(host.boundingPlanes);
		pieces = TestHosts.box(new PolyhedronMesh(old), 0, 0, 0, 10, 20, 30).split(new BoundingPlaneInterface[] { x4, x7 }, BoundingPlaneType.OUTER);
		for (PolyhedronMesh piece : pieces)
			assertSame(old, piece.getMeshHost());
		assertEquals(1800, pieces[1].getVolume(), EPS);
		assertTrue(pieces[1].hasBoundingPlane(x4));
		assertTrue(pieces[1].hasBoundingPlane(x7));
	}

	@Test
	public void obliquePlanesThroughEdgesAndCorners() {
		PolyhedronMesh cube = TestHosts.box(10, 10, 10);
		TestHosts.Host host = host(cube);
		// through two vertical edges: two prisms, two faces cut away, none parallel, so the new face gets a new id
		BoundingPlane diagonal = plane(host, "diagonal", 1, 1, 0, -10);
		PolyhedronMesh a = new PolyhedronMesh(host), b = new PolyhedronMesh(host);
		cube.splitInTwo(a, b, diagonal);
		assertEquals(500, a.getVolume(), EPS);
		assertEquals(500, b.getVolume(), EPS);
		assertEquals(5, a.getNumberOfFaces());
		// 6 is the id after faces 0-5.
		face(a, diagonal, 6, Math.sqrt(0.5), -Math.sqrt(50));
		// a tilted plane that cuts away one face only: the new face takes its id
		cube = TestHosts.box(10, 10, 10);
		// x = 9.5 - 0.1y runs from 9.5 to 8.5, cutting away face 3 only. Mean width 9 gives 9 * 10
		// * 10 = 900.
		BoundingPlane tilted = plane(host, "tilted", 1, 0.1, 0, -9.5);
		cube.cutByPlane(tilted);
		assertEquals((95 - 5) * 10, cube.getVolume(), EPS);
		assertEquals(3, cube.getFace(cube.findFaceWithBoundingPlane(tilted)).getId());

		// a corner of the 10x20x30 box cut off by x+y+z=55: a tetrahedron of legs 5
		PolyhedronMesh box = TestHosts.box(10, 20, 30);
		a = new PolyhedronMesh(host);
		b = new PolyhedronMesh(host);
		// The far corner (10, 20, 30) sums to 60. The tetrahedron with legs 5 has volume 5³ / 6 =
		// 125 / 6, on the positive side.
		box.splitInTwo(a, b, plane(host, "corner", 1, 1, 1, -55));
		assertEquals(125.0 / 6, b.getVolume(), EPS);
		assertEquals(6000 - 125.0 / 6, a.getVolume(), EPS);
		assertEquals(4, b.getNumberOfFaces());
		// a gains the triangle as a seventh face.
		assertEquals(7, a.getNumberOfFaces());

		// a face that already carries the cutting plane keeps its id
		cube = TestHosts.box(10, 10, 10);
		// Set on face 4 while it still matches y = 20, then moved to the diagonal.
		BoundingPlane wall = plane(host(cube), "wall", 0, 1, 0, -10);
		cube.setBoundingPlaneForFace(4, wall);
		wall.setPlane(new Plane3d(1, 1, 0, -10));
		cube.cutByPlane(wall);
		assertEquals(500, cube.getVolume(), EPS);
		face(cube, wall, 4, Math.sqrt(0.5), -Math.sqrt(50));
	}

	@Test
	public void splitsFacesWithHoles() {
		PolyhedronMesh tube = tube();
		assertEquals(4800, tube.getVolume(), EPS);
		TestHosts.Host host = host(tube);
		// across the hole: the new face is a ring
		BoundingPlane z10 = plane(host, "z10", 0, 0, 1, -10);
		PolyhedronMesh a = new PolyhedronMesh(host), b = new PolyhedronMesh(host);
		tube.splitInTwo(a, b, z10);
		assertEquals(1600, a.getVolume(), EPS);
		assertEquals(3200, b.getVolume(), EPS);
		// The ring takes the id of the top it replaces.
		assertEquals(1, face(a, z10, 1, 0, -10).getFace(a.findFaceWithBoundingPlane(z10)).getNumberOfHoles());
		assertEquals(1, b.getFace(b.findFaceWithBoundingPlane(z10)).getNumberOfHoles());

		// along the hole: the holed faces open into U shapes, each piece gets two new faces
		BoundingPlane x5 = plane(host, "x5", 1, 0, 0, -5);
		a = new PolyhedronMesh(host);
		b = new PolyhedronMesh(host);
		tube.splitInTwo(a, b, x5);
		assertEquals(2400, a.getVolume(), EPS);
		assertEquals(2400, b.getVolume(), EPS);
		assertEquals(10, b.getNumberOfFaces());
		assertEquals(8, a.getFace(0).getIndicesLength());
		assertEquals(0, a.getFace(0).getNumberOfHoles());
		// One new face on each side of the hole, both carrying x5.
		assertSame(x5, b.getFace(9).getBoundingPlane());
		assertSame(x5, b.getFace(8).getBoundingPlane());
	}

	@Test
	public void offsetPlanesMoveTheParallelFace() {
		PolyhedronMesh box = TestHosts.box(10, 20, 30);
		TestHosts.Host host = host(box);
		BoundingPlane x4 = plane(host, "x4", 1, 0, 0, -4);
		PolyhedronMesh a = new PolyhedronMesh(host), b = new PolyhedronMesh(host);
		box.splitInTwoByOffsetPlane(a, b, x4, BoundingPlaneType.OUTER);
		assertEquals(2400, a.getVolume(), EPS);
		assertEquals(3600, b.getVolume(), EPS);
		face(a, x4, 3, 1, -4);
		face(b, x4, 5, -1, 4);
		// pieces with no host take the source's
		a = new PolyhedronMesh();
		b = new PolyhedronMesh();
		box.splitInTwoByOffsetPlane(a, b, x4, BoundingPlaneType.OUTER);
		assertEquals(2400, a.getVolume(), EPS);
		assertEquals(3600, b.getVolume(), EPS);
		assertSame(host, b.getHost());

		box = TestHosts.box(10, 20, 30);
		assertTrue(box.cutByOffsetPlanes(planes(x4, plane(host, "y5", 0, 1, 0, -5)), BoundingPlaneType.OUTER, CutType.NEGATIVE));
		// x < 4 and y < 5: 4 * 5 * 30.
		assertEquals(600, box.getVolume(), EPS);
		box = TestHosts.box(10, 20, 30);
		box.cutByOffsetPlanes(planes(x4), BoundingPlaneType.OUTER, CutType.POSITIVE);
		assertEquals(3600, box.getVolume(), EPS);
		// a plane beyond the box leaves it on the negative side and removes it on the positive side: no valid cut
		assertFalse(box.cutByOffsetPlanes(planes(plane(host, "x12", 1, 0, 0, -12)), BoundingPlaneType.OUTER, CutType.NEGATIVE));
		assertEquals(3600, box.getVolume(), EPS);
		assertFalse(box.cutByOffsetPlanes(planes(plane(host, "x12", 1, 0, 0, -12)), BoundingPlaneType.OUTER, CutType.POSITIVE));
		assertTrue(box.isEmpty());
		// planes not all parallel to faces are cut as ordinary planes, and tell so when one misses
		box = TestHosts.box(10, 20, 30);
		assertTrue(box.cutByOffsetPlanes(planes(x4, plane(host, "diagonal", 1, 1, 0, -10)), BoundingPlaneType.OUTER, CutType.NEGATIVE));
		// x < 4 under x + y < 10 gives area 40 - 4² / 2 = 32, times 30.
		assertEquals((40 - 8) * 30, box.getVolume(), EPS);
		// This plane lies beyond the box, so nothing is cut and the call reports it.
		assertFalse(box.cutByOffsetPlanes(planes(plane(host, "far diagonal", 1, 1, 0, -100)), BoundingPlaneType.OUTER, CutType.NEGATIVE));

		// not a rectilinear box: the face slides along the edges joining it to the opposite face
		PolyhedronMesh sloped = slopedBox();
		a = new PolyhedronMesh(host(sloped));
		b = new PolyhedronMesh(host(sloped));
		sloped.splitInTwoByOffsetPlane(a, b, x4, BoundingPlaneType.OUTER);
		// Face 3 slides to x = 4, where the bottom is at z = 2. Mean height 9 gives 9 * 4 * 20 =
		// 720.
		assertEquals((40 - 4) * 20, a.getVolume(), EPS);
		assertEquals(1500 - 720, b.getVolume(), EPS);
	}

	// ---- job 3: inside mesh

	/** Gives each face of the 10x20x30 box a bounding plane 1 inside it, registered in the host's map. */
	private static BoundingPlane[] insetPlanes(PolyhedronMesh box, Map<String, BoundingPlaneInterface> hostPlanes) {
		// Each plane lies 1 inside face i and faces out: face 3 at x = 10 gets x = 9.
		double[][] p = { { 0, 0, -1, 1 }, { 0, 0, 1, -29 }, { 0, -1, 0, 1 }, { 1, 0, 0, -9 }, { 0, 1, 0, -19 }, { -1, 0, 0, 1 } };
		BoundingPlane[] bps = new BoundingPlane[6];
		for (int i = 0; i < 6; i++) {
			bps[i] = new BoundingPlane("inner" + i, new Plane3d(p[i][0], p[i][1], p[i][2], p[i][3]));
			hostPlanes.put(bps[i].getId(), bps[i]);
			box.setBoundingPlaneForFace(i, bps[i]);
		}
		return bps;
	}

	@Test
	public void insetsTheFacesToTheirInnerPlanes() {
		PolyhedronMesh box = TestHosts.box(10, 20, 30);
		BoundingPlane[] bps = insetPlanes(box, host(box).boundingPlanes);
		PolyhedronMesh inside = new PolyhedronMesh(host(box));
		// Fills and returns the mesh passed in.
		assertSame(inside, box.calculateInsideMesh(null, inside));
		// 8 * 18 * 28 = 4032, while the source stays at 6000.
		assertEquals(8 * 18 * 28, inside.getVolume(), EPS);
		assertEquals(new Point3d(1, 1, 1), inside.getMinPoint());
		assertSame(bps[3], inside.getFace(3).getBoundingPlane());
		assertEquals(6000, box.getVolume(), EPS);

		TestHosts.DeprecatedHost deprecated = new TestHosts.DeprecatedHost();
		box = TestHosts.box(new PolyhedronMesh(deprecated), 0, 0, 0, 10, 20, 30);
		insetPlanes(box, deprecated.boundingPlanes);
		// The no-argument form, with planes found through the deprecated host.
		assertEquals(8 * 18 * 28, box.calculateInsideMesh().getVolume(), EPS);
	}

	@Test
	public void theInsideMeshIsRecalculatedOnlyWhenSomethingChanged() {
		PolyhedronMesh box = TestHosts.box(10, 20, 30);
		BoundingPlane[] bps = insetPlanes(box, host(box).boundingPlanes);
		PolyhedronMesh inside = box.calculateInsideMesh(null, new PolyhedronMesh(host(box)));
		Matrix4d move = new Matrix4d();
		move.setIdentity();
		move.setTranslation(new Vector3d(100, 0, 0));
		// Moved away so that a recalculation shows in the min point.
		inside.transform(move);
		box.calculateInsideMesh(null, inside);
		// Nothing changed, so there is no recalculation and it is still at 101.
		assertEquals(101, inside.getMinPoint().x, EPS);
		// Forced, so it is recalculated back to 1.
		box.forceCalculateInsideMesh(null, inside);
		assertEquals(1, inside.getMinPoint().x, EPS);

		inside.transform(move);
		// Changing a plane is enough to recalculate: x 1-5 gives 4 * 18 * 28.
		bps[3].setPlane(new Plane3d(1, 0, 0, -5));
		box.calculateInsideMesh(null, inside);
		assertEquals(new Point3d(1, 1, 1), inside.getMinPoint());
		assertEquals(4 * 18 * 28, inside.getVolume(), EPS);
	}

	@Test
	public void insetsASlantedFaceThroughPlaneIntersections() {
		// a prism on the right triangle (0,0) (10,0) (0,10), 10 high, every face with a plane 1 inside it
		PolyhedronMesh wedge = build(new int[][] { { 0, 2, 1 }, { 3, 4, 5 }, { 0, 1, 4, 3 }, { 2, 0, 3, 5 }, { 1, 2, 5, 4 } },
				0, 0, 0, 10, 0, 0, 0, 10, 0, 0, 0, 10, 10, 0, 10, 0, 10, 10);
		wedge.facesCompleteAndCalculate();
		assertEquals(500, wedge.getVolume(), EPS);
		// The last plane is x + y = 10 - √2, one unit inside the hypotenuse x + y = 10, since its
		// normal has length √2.
		double[][] p = { { 0, 0, -1, 1 }, { 0, 0, 1, -9 }, { 0, -1, 0, 1 }, { -1, 0, 0, 1 }, { 1, 1, 0, Math.sqrt(2) - 10 } };
		for (int i = 0; i < 5; i++)
			wedge.setBoundingPlaneForFace(i, plane(host(wedge), "w" + i, p[i][0], p[i][1], p[i][2], p[i][3]));
		// The inner triangle has x, y ≥ 1 and x + y ≤ 10 - √2, so its legs are 8 - √2. Height 1-9
		// gives 8.
		double leg = 8 - Math.sqrt(2);
		PolyhedronMesh inside = wedge.calculateInsideMesh();
		assertEquals(8 * leg * leg / 2, inside.getVolume(), EPS);
		assertTrue(inside.getPoints().contains(new MeshPoint3d(1 + leg, 1, 1)));
		assertTrue(inside.getPoints().contains(new MeshPoint3d(1, 1 + leg, 9)));

		// Insetting in place gives the same volume.
		wedge.insetFacesByInnerPlanes();
		assertEquals(8 * leg * leg / 2, wedge.getVolume(), EPS);
	}

	@Test
	public void insettingAnOpenTrayKeepsTheFaceWhosePointsAllMeet() {
		// a 10x10x10 box with no top, its top points listed first: they lie on two planes only, so the sides go
		PolyhedronMesh tray = build(new int[][] { { 4, 7, 6, 5 }, { 4, 5, 1, 0 }, { 5, 6, 2, 1 }, { 6, 7, 3, 2 }, { 7, 4, 0, 3 } },
				0, 0, 10, 10, 0, 10, 10, 10, 10, 0, 10, 10, 0, 0, 0, 10, 0, 0, 10, 10, 0, 0, 10, 0);
		// Completed only, not calculated.
		tray.facesComplete();
		double[][] p = { { 0, 0, -1, 1 }, { 0, -1, 0, 1 }, { 1, 0, 0, -9 }, { 0, 1, 0, -9 }, { -1, 0, 0, 1 } };
		for (int i = 0; i < 5; i++)
			tray.setBoundingPlaneForFace(i, plane(host(tray), "t" + i, p[i][0], p[i][1], p[i][2], p[i][3]));
		tray.insetFacesByInnerPlanes();
		// Only the bottom is left, its corners at the plane crossings at z = 1.
		assertEquals(1, tray.getNumberOfFaces());
		assertEquals(Arrays.asList(new MeshPoint3d(1, 1, 1), new MeshPoint3d(1, 9, 1), new MeshPoint3d(9, 9, 1), new MeshPoint3d(9, 1, 1)),
				tray.getPointsForFace(0));
	}
}

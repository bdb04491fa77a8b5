package com.dalmedex.polyhedron.mesh;

import static org.junit.Assert.*;

import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.points.MeshPoint3d;
import com.dalmedex.polyhedron.utils.BoundingPlane;
import com.dalmedex.polyhedron.utils.PolyhedronUtilities;
import java.util.ArrayList;
import java.util.Arrays;
import javax.vecmath.Point3d;
import net.dirtt.utilities.Pair;
import org.junit.Test;

/** Jobs 4 (cut out a hole or pocket on a face) and 5 (merge). */
public class PolyhedronMeshHoleAndMergeTest {

	private static final double EPS = 1e-6;

	/** The rectangle x0..x1, y0..y1 at height z, wound as the top face (counter-clockwise seen from above). */
	private static ArrayList<Point3d> outline(double x0, double y0, double x1, double y1, double z) {
		return new ArrayList<Point3d>(Arrays.asList(new Point3d(x0, y0, z), new Point3d(x1, y0, z), new Point3d(x1, y1, z), new Point3d(x0, y1, z)));
	}

	/** Cuts the outline on the top face (id 1) of a 10x20x30 box, the removed piece going to inverse. */
	private static PolyhedronMesh cutTop(ArrayList<Point3d> outline, double depth, PolyhedronMesh[] inverse) {
		PolyhedronMesh box = TestHosts.box(10, 20, 30);
		// The removed piece goes to its own empty mesh on the box's host.
		inverse[0] = new PolyhedronMesh((TestHosts.Host) box.getHost());
		box.cutoutHoleOnFace(1, outline, depth, inverse[0]);
		return box;
	}

	private static int facesOnPlane(PolyhedronMesh mesh, double nx, double ny, double nz, double d) {
		int count = 0;
		for (int i = 0; i < mesh.getNumberOfFaces(); i++) {
			Plane3d p = mesh.getPlaneForFace(i);
			// Both the normal and d must match, so a plane facing the other way never counts.
			if (Math.abs(p.getNX() - nx) + Math.abs(p.getNY() - ny) + Math.abs(p.getNZ() - nz) + Math.abs(p.getD() - d) < EPS)
				count++;
		}
		return count;
	}

	private static PolyhedronMesh[] halves(PolyhedronMesh box, double x) {
		TestHosts.Host host = (TestHosts.Host) box.getHost();
		PolyhedronMesh[] halves = { new PolyhedronMesh(host), new PolyhedronMesh(host) };
		BoundingPlane bp = new BoundingPlane("x" + x, new Plane3d(1, 0, 0, -x));
		host.add(bp);
		box.splitInTwo(halves[0], halves[1], bp);
		return halves;
	}

	// ---- job 4: cut out a hole or pocket on a face

	@Test
	public void cutsAHoleThroughABox() {
		PolyhedronMesh[] inverse = new PolyhedronMesh[1];
		PolyhedronMesh box = cutTop(outline(3, 5, 7, 15, 30), 30, inverse);
		// A 4 x 10 hole through the 30 height removes 1200. The 10 faces are the box's 6 plus 4
		// walls.
		assertEquals(6000 - 4 * 10 * 30, box.getVolume(), EPS);
		assertEquals(10, box.getNumberOfFaces());
		assertEquals(1, box.getFaceById(1).getNumberOfHoles());
		assertEquals(1, box.getFaceById(0).getNumberOfHoles());
		// the walls of the hole face into it
		assertEquals(1, facesOnPlane(box, 1, 0, 0, -3));
		assertEquals(1, facesOnPlane(box, -1, 0, 0, 7));
		assertEquals(1200, inverse[0].getVolume(), EPS);
		assertEquals(6, inverse[0].getNumberOfFaces());
	}

	@Test
	public void aBlindPocketHasAFloor() {
		PolyhedronMesh[] inverse = new PolyhedronMesh[1];
		PolyhedronMesh box = cutTop(outline(3, 5, 7, 15, 30), 10, inverse);
		// Depth 10 removes 4 * 10 * 10 = 400. The 11th face is the floor at z = 30 - 10 = 20,
		// facing up.
		assertEquals(6000 - 400, box.getVolume(), EPS);
		assertEquals(11, box.getNumberOfFaces());
		assertEquals(1, facesOnPlane(box, 0, 0, 1, -20));
		assertEquals(0, box.getFaceById(0).getNumberOfHoles());
		assertEquals(400, inverse[0].getVolume(), EPS);
		// deeper than the box is a hole through it
		box = cutTop(outline(3, 5, 7, 15, 30), 40, inverse);
		assertEquals(4800, box.getVolume(), EPS);
		assertEquals(1, box.getFaceById(0).getNumberOfHoles());
		assertEquals(1200, inverse[0].getVolume(), EPS);
	}

	@Test
	public void anOutlineOnAnEdgeCutsANotch() {
		PolyhedronMesh[] inverse = new PolyhedronMesh[1];
		// Outline y 0..5 touches the front edge y = 0. Depth 10 takes 4 * 5 * 10 = 200 and leaves
		// top and front with 8 corners each. (3, 0, 20) is the notch's lower corner.
		PolyhedronMesh box = cutTop(outline(3, 0, 7, 5, 30), 10, inverse);
		assertEquals(6000 - 200, box.getVolume(), EPS);
		assertEquals(8, box.getFaceById(1).getIndicesLength());
		// the front face takes the notch
		assertEquals(8, box.getFaceById(2).getIndicesLength());
		assertTrue(box.getFaceById(2).getPointsForFace().contains(new MeshPoint3d(3, 0, 20)));
		assertEquals(200, inverse[0].getVolume(), EPS);

		// through the box: a slot that parts the front face in two and notches the bottom
		for (double depth : new double[] { 30, 40 }) {
			// Through cuts remove 4 * 5 * 30 = 600.
			box = cutTop(outline(3, 0, 7, 5, 30), depth, inverse);
			assertEquals(6000 - 600, box.getVolume(), EPS);
			assertEquals(2, facesOnPlane(box, 0, -1, 0, 0));
			assertEquals(8, box.getFaceById(0).getIndicesLength());
			assertEquals(600, inverse[0].getVolume(), EPS);
		}
	}

	@Test
	public void aPocketBreakingThroughASlopedBottom() {
		// bottom sloping from z=0 at x=0 to z=5 at x=10; the pocket x 2..8 of depth 8 from the top (z=10) reaches
		// the bottom where x > 4
		PolyhedronMesh mesh = PolyhedronMeshCutTest.slopedBox();
		PolyhedronMesh inverse = new PolyhedronMesh((TestHosts.Host) mesh.getHost());
		// The floor is at 10 - 8 = 2. The bottom z = x/2 rises above it from x = 4, so from there
		// to x = 8 the pocket breaks through.
		mesh.cutoutHoleOnFace(1, outline(2, 5, 8, 15, 10), 8, inverse);
		// removed: 10 * (2 * 8 + integral of 10 - x/2 over x 4..8)
		assertEquals(440, inverse.getVolume(), EPS);
		assertEquals(1500 - 440, mesh.getVolume(), EPS);
		assertEquals(1, mesh.getFaceById(0).getNumberOfHoles());
		// The pocket wall x = 8 meets the slope at z = 8/2 = 4.
		assertTrue(mesh.getPoints().contains(new MeshPoint3d(8, 5, 4)));
	}

	@Test
	public void noDepthOrAnOutlineOffTheFaceLeavesTheMeshAsItWas() {
		PolyhedronMesh[] inverse = new PolyhedronMesh[1];
		// depth 0; outline off the face; outline partly off it
		double[][] cases = { { 3, 7, 0 }, { 13, 17, 10 }, { 8, 12, 10 } };
		for (double[] c : cases) {
			PolyhedronMesh box = cutTop(outline(c[0], 5, c[1], 15, 30), c[2], inverse);
			assertEquals(PolyhedronMesh.UsabilityState.STATE_5_READY, box.getState());
			assertEquals(6000, box.getVolume(), EPS);
			assertEquals(6, box.getNumberOfFaces());
			assertEquals(8, box.getPoints().size());
			assertTrue(inverse[0].isEmpty());
		}
		PolyhedronMesh box = TestHosts.box(10, 20, 30);
		// A depth of 0.0005 would remove 0.02, well above EPS, so the unchanged volume shows a
		// depth this small is not cut. A null inverse is taken here.
		box.cutoutHoleOnFace(1, outline(3, 5, 7, 15, 30), 0.0005, null);
		assertEquals(6000, box.getVolume(), EPS);
	}

	// ---- job 5: merge

	@Test
	public void mergesTwoHalvesBackIntoTheBox() {
		// The first mesh is kept and the second emptied into it, and the cut at x = 4 leaves no
		// face on that plane.
		PolyhedronMesh[] halves = halves(TestHosts.box(10, 20, 30), 4);
		PolyhedronMesh merged = PolyhedronUtilities.mergeMeshes(new ArrayList<PolyhedronMesh>(Arrays.asList(halves)));
		assertSame(halves[0], merged);
		assertTrue(halves[1].isEmpty());
		assertEquals(6, merged.getNumberOfFaces());
		assertEquals(4, merged.getFaceById(0).getIndicesLength());
		assertEquals(0, facesOnPlane(merged, 1, 0, 0, -4) + facesOnPlane(merged, -1, 0, 0, 4));
		assertEquals(6000, merged.getVolume(), EPS);
	}

	@Test
	public void mergeSimpleSharesPointsAndMergeCoplanarFacesJoinsFaces() {
		PolyhedronMesh[] halves = halves(TestHosts.box(10, 20, 30), 4);
		PolyhedronMesh a = halves[0];
		// Each half has 8 points. The 4 on x = 4 are shared, giving 12, while the 6 + 6 faces stay
		// apart.
		a.mergeSimple(halves[1]);
		assertEquals(12, a.getNumberOfFaces());
		assertEquals(12, a.getPoints().size());
		// a single mesh is returned as it is
		assertEquals(12, PolyhedronUtilities.mergeMeshes(new ArrayList<PolyhedronMesh>(Arrays.asList(a))).getNumberOfFaces());
		a.mergeCoplanarFaces();
		assertEquals(6, a.getNumberOfFaces());
		assertEquals(4, a.getFaceById(0).getIndicesLength());

		PolyhedronMesh one = TestHosts.box(10, 10, 10);
		// The second box starts at x = 20, clear of the first, so no points are shared: 8 + 8
		// points, volume 2 * 1000.
		PolyhedronMesh other = TestHosts.box(new PolyhedronMesh((TestHosts.Host) one.getHost()), 20, 0, 0, 10, 10, 10);
		one.mergeSimple(other);
		assertEquals(12, one.getNumberOfFaces());
		assertEquals(16, one.getPoints().size());
		assertEquals(2000, one.getVolume(), EPS);
	}

	@Test
	public void splitsByInfinitePlanesIntoTheFarPieceAndTheMergedRest() {
		PolyhedronMesh box = TestHosts.box(10, 20, 30);
		TestHosts.Host host = (TestHosts.Host) box.getHost();
		PolyhedronMesh left = new PolyhedronMesh(host), right = new PolyhedronMesh(host);
		Plane3d[] planes = { new Plane3d(1, 0, 0, -4), new Plane3d(0, 1, 0, -5) };
		// Right takes the part with x > 4 and y > 5: 6 * 15 * 30 = 2700, from (4, 5, 0). Left gets
		// the rest as one L-prism whose bottom has 6 corners. The source box is not changed.
		PolyhedronUtilities.splitByInfinitePlanes(box, planes, true, left, right);
		assertEquals(6 * 15 * 30, right.getVolume(), EPS);
		assertEquals(new Point3d(4, 5, 0), right.getMinPoint());
		// the rest is an L-shaped prism
		assertEquals(8, left.getNumberOfFaces());
		assertEquals(6, left.getFaceById(0).getIndicesLength());
		assertEquals(6000 - 2700, left.getVolume(), EPS);
		assertEquals(6000, box.getVolume(), EPS);

		// a plane that misses keeps the box on its side
		left = new PolyhedronMesh(host);
		right = new PolyhedronMesh(host);
		// The box lies wholly on the negative side of x = 40.
		PolyhedronUtilities.splitByInfinitePlanes(box, new Plane3d[] { new Plane3d(1, 0, 0, -40) }, true, left, right);
		assertEquals(6000, left.getVolume(), EPS);
		assertTrue(right.isEmpty());
		// x = -5 leaves the box wholly on the positive side.
		PolyhedronUtilities.splitByInfinitePlanes(box, new Plane3d[] { new Plane3d(1, 0, 0, 5) }, false, left, right);
		assertEquals(6000, right.getVolume(), EPS);
		// and on the right side it leaves nothing for the left
		PolyhedronUtilities.splitByInfinitePlanes(box, new Plane3d[] { new Plane3d(1, 0, 0, 5) }, true, left, right);
		assertEquals(6000, right.getVolume(), EPS);
		assertTrue(left.isEmpty());
	}

	@Test
	public void joinedEdgesListingAnLShapedHoleFirstKeepTheOutlineAsTheHull() {
		// the square 0..30 (points 0-3) around an L-shaped hole (points 4-9) wound the other way, whose first two
		// edges meet at its notch corner (15, 15)
		PolyhedronMesh mesh = new PolyhedronMesh(new TestHosts.Host());
		mesh.setupPoints(new MeshPoint3d(0, 0, 0), new MeshPoint3d(30, 0, 0), new MeshPoint3d(30, 30, 0), new MeshPoint3d(0, 30, 0),
				new MeshPoint3d(10, 10, 0), new MeshPoint3d(10, 20, 0), new MeshPoint3d(20, 20, 0), new MeshPoint3d(20, 15, 0),
				new MeshPoint3d(15, 15, 0), new MeshPoint3d(15, 10, 0));
		mesh.setupFace(0, 1, 2, 3);
		mesh.facesCompleteAndCalculate();
		// The hole loop comes first, and its first two edges meet at the notch corner, point 8,
		// where 7-8-9 turns counter-clockwise just as the outline does. The face must still keep
		// 0-3 as its outline and 4-9 as its hole.
		int[][] loops = { { 7, 8, 9, 4, 5, 6 }, { 0, 1, 2, 3 } };
		ArrayList<Pair<Integer, Integer>> edges = new ArrayList<Pair<Integer, Integer>>();
		for (int[] loop : loops)
			for (int i = 0; i < loop.length; i++)
				edges.add(new Pair<Integer, Integer>(loop[i], loop[(i + 1) % loop.length]));
		PolyhedronMeshFace face = mesh.getFace(0);
		face.mergeColinearEdges(edges);
		assertEquals(4, face.getIndicesLength());
		assertEquals(1, face.getNumberOfHoles());
		assertEquals(6, face.getHole(0).length);
	}
}

package com.dalmedex.polyhedron.mesh;

import static org.junit.Assert.*;

import com.dalmedex.polyhedron.mesh.sorting.MatrixSorter;
import com.dalmedex.polyhedron.utils.PolyhedronMeshSortHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.vecmath.Vector3f;
import org.junit.Test;
import org.openmali.vecmath2.Matrix4f;
import org.openmali.vecmath2.Point3f;
import org.xith3d.render.preprocessing.RenderAtom;
import org.xith3d.render.preprocessing.RenderBin;
import org.xith3d.scenegraph.Group;
import org.xith3d.scenegraph.GroupNode;
import org.xith3d.scenegraph.Shape3D;
import org.xith3d.scenegraph.Transform3D;
import org.xith3d.scenegraph._SG_PrivilegedAccess;

/**
 * Checks the back-to-front order from MatrixSorter alone, and as applied by PolyhedronMeshSorter
 * to a render bin.
 */
public class PolyhedronMeshSorterTest {

	/** A 10x10x10 box from (x, 0, z) on its own host, its planes given to its sort helper. */
	private static PolyhedronMesh box(double x, double z) {
		TestHosts.Host h = new TestHosts.Host();
		h.mesh = TestHosts.box(new PolyhedronMesh(h), x, 0, z, 10, 10, 10);
		// Without this the box's planes never reach its sort helper, so the sorter has no planes
		// to separate boxes with.
		h.mesh.addPlanesToSortHelper();
		return h.mesh;
	}

	/** An eye at the point looking down -z. */
	private static Transform3D view(Point3f eye) {
		Matrix4f m = new Matrix4f();
		m.setIdentity();
		// Only the last column is set, so the view is a pure move to the eye with the world's
		// axes.
		m.set(0, 3, eye.x());
		m.set(1, 3, eye.y());
		m.set(2, 3, eye.z());
		return new Transform3D(m);
	}

	private static PolyhedronMesh[] sort(Point3f eye, PolyhedronMesh... meshes) {
		// Every helper is brought to the same view and eye before the sort, so the planes are
		// judged from where the eye now stands.
		for (PolyhedronMesh mesh : meshes)
			mesh.getPolyhedronMeshSortHelper().computeForView(view(eye), eye);
		return MatrixSorter.sort(meshes, eye);
	}

	@Test
	public void sortsTheFaceShapesOfMeshesBackToFrontLeavingOtherAtomsInPlace() {
		RenderBin bin = new RenderBin();
		// boxes at z 40, 20, 0 seen from z = 100; their atoms' sort values claim the nearest is the farthest
		String[] names = { "near", "mid", "far" };
		for (int m = 0; m < 3; m++) {
			TestHosts.Host h = new TestHosts.Host();
			h.mesh = TestHosts.box(new PolyhedronMesh(h), 0, 0, 40 - 20 * m, 10, 10, 10);
			h.faceFinishManager = new PolyhedronMesh.FaceFinishManager();
			for (int f = 0; f < 6; f++)
				h.faceFinishManager.addFace(f, f < 2 ? 0 : 1, names[m] + (f < 2 ? " top" : " edge"), null);
			h.mesh.draw3DFaces("layer", 0, new Group(), true, PolyhedronMesh.DrawStyle.Transparent);
			for (int s = 0; s < 2; s++) {
				// Two children are read, one for each distinct second value given to addFace
				// above.
				RenderAtom<Shape3D> atom = _SG_PrivilegedAccess.getAtom((Shape3D) ((GroupNode) h.mesh.getFaceTransform()).getChild(s));
				// Near gets 90/91, mid 50/51, far 10/11, other 60. Highest first, these put other
				// in the third slot. The expected order keeps it there and refills the other six
				// slots far, mid, near, each edge shape before its top.
				atom.setSortValue(90 - 40 * m + s);
				bin.getAtoms().add(atom);
			}
		}
		Shape3D other = new Shape3D();
		other.setName("other");
		_SG_PrivilegedAccess.getAtom(other).setSortValue(60);
		bin.getAtoms().add(_SG_PrivilegedAccess.getAtom(other));

		new PolyhedronMeshSorter().sortRenderBin(bin, view(new Point3f(5, 5, 100)));

		String[] expected = { "far edge", "far top", "other", "mid edge", "mid top", "near edge", "near top" };
		assertEquals(7, bin.getAtoms().size());
		for (int i = 0; i < 7; i++)
			assertEquals(expected[i], ((Shape3D) bin.getAtoms().get(i).getNode()).getName());
	}

	@Test
	public void matrixSorterPutsTheFarthestMeshFirstFromEitherSide() {
		PolyhedronMesh near = box(0, 40), mid = box(0, 20), far = box(0, 0);
		assertArrayEquals(new PolyhedronMesh[] { far, mid, near }, sort(new Point3f(5, 5, 100), mid, near, far));
		assertArrayEquals(new PolyhedronMesh[] { near, mid, far }, sort(new Point3f(5, 5, -100), mid, near, far));

		// overlapping boxes no plane separates: the farther middle point goes first
		PolyhedronMesh a = box(0, 0), b = box(5, 5);
		// Middles are (5, 5, 5) for a and (10, 5, 10) for b. From (100, 5, 100) a's is the
		// farther, and from (-100, 5, -100) b's is.
		assertArrayEquals(new PolyhedronMesh[] { a, b }, sort(new Point3f(100, 5, 100), b, a));
		assertArrayEquals(new PolyhedronMesh[] { b, a }, sort(new Point3f(-100, 5, -100), a, b));

		// a cube moved by its host under a wide plate, and redrawn, is sorted at its new place,
		// though the plate's middle point is the farther
		PolyhedronMesh plate = TestHosts.box(new PolyhedronMesh(new TestHosts.Host()), 0, 0, 0, 100, 100, 1), cube = box(0, 20);
		plate.addPlanesToSortHelper();
		Point3f above = new Point3f(5, 5, 100);
		assertArrayEquals(new PolyhedronMesh[] { plate, cube }, sort(above, cube, plate));
		((TestHosts.Host) cube.getHost()).worldSpace.setTranslation(new Vector3f(0, 0, -40));
		cube.draw3DFaces("layer", 0, new Group(), true, PolyhedronMesh.DrawStyle.Transparent);
		assertArrayEquals(new PolyhedronMesh[] { cube, plate }, sort(above, cube, plate));
	}

	@Test
	public void meshesWithTheSameBehindCountGoToTheFreeSlotsNearestThatCount() {
		// six meshes whose pairs stayed unresolved, each pair counting for its column mesh: 4 each for the first three,
		// 1 each for the last three, which so belong in the three front slots
		PolyhedronMeshSortHelper[] unsorted = new PolyhedronMeshSortHelper[6];
		MatrixSorter.GraphNode[] nodes = new MatrixSorter.GraphNode[6];
		for (int i = 0; i < 6; i++) {
			unsorted[i] = box(0, 20 * i).getPolyhedronMeshSortHelper();
			nodes[i] = new MatrixSorter.GraphNode(unsorted[i]);
		}
		int[] behindCounts = { 4, 4, 4, 1, 1, 1 };
		ArrayList<MatrixSorter.MatrixNode> matrix = new ArrayList<MatrixSorter.MatrixNode>();
		for (int i = 0; i < 6; i++)
			for (int k = 0; k < behindCounts[i]; k++)
				matrix.add(new MatrixSorter.MatrixNode(nodes[(i + 1) % 6], nodes[i], (i + 1) % 6, i));
		PolyhedronMeshSortHelper[] sorted = new PolyhedronMeshSortHelper[6];
		MatrixSorter.fillSortedMeshesArrayUsingMatrix(sorted, unsorted, matrix.toArray(new MatrixSorter.MatrixNode[0]));
		// Only membership of the front three is checked, not their order, since equal counts tie.
		List<PolyhedronMeshSortHelper> front = Arrays.asList(sorted).subList(0, 3);
		for (int i = 0; i < 6; i++)
			assertEquals(i >= 3, front.contains(unsorted[i]));
	}
}

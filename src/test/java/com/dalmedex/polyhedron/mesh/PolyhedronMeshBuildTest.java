package com.dalmedex.polyhedron.mesh;

import static org.junit.Assert.*;

import com.dalmedex.polyhedron.points.MeshPoint3d;
import org.junit.Test;

public class PolyhedronMeshBuildTest {

	@Test
	public void buildsABoxFromPointsAndFaces() {
		PolyhedronMesh mesh = TestHosts.box(10, 20, 30);
		assertEquals(PolyhedronMesh.UsabilityState.STATE_5_READY, mesh.getState());
		// 10 * 20 * 30.
		assertEquals(6000, mesh.getVolume(), 1e-6);
		assertEquals(6, mesh.getNumberOfFaces());
		// Face 0 is the bottom, through points 0, 3, 2, 1, so its outward normal is -z.
		assertEquals(-1, mesh.getPlaneForFace(0).getNZ(), 1e-9);
		// Half of the height, 30.
		assertEquals(15, mesh.getGeometricCenter().z, 1e-9);
	}

	/**
	 * A 10x10x10 box with a 4x4 square hole through it along z (3..7 in x and y): faces 0-5 as
	 * TestHosts.box, the bottom and top carrying the hole, then the hole's walls 6 (y=3), 7 (x=7),
	 * 8 (y=7), 9 (x=3) facing into the hole. Its volume is 1000 - 160 = 840.
	 */
	static PolyhedronMesh frame(PolyhedronMesh mesh) {
		mesh.setupPoints(p(0, 0, 0), p(10, 0, 0), p(10, 10, 0), p(0, 10, 0), p(0, 0, 10), p(10, 0, 10), p(10, 10, 10), p(0, 10, 10),
				p(3, 3, 0), p(7, 3, 0), p(7, 7, 0), p(3, 7, 0), p(3, 3, 10), p(7, 3, 10), p(7, 7, 10), p(3, 7, 10));
		// The hole runs the other way round from its face's outline.
		mesh.setupFace(0, 3, 2, 1).addHole(8, 9, 10, 11);
		mesh.setupFace(4, 5, 6, 7).addHole(12, 15, 14, 13);
		mesh.setupFace(0, 1, 5, 4);
		mesh.setupFace(1, 2, 6, 5);
		mesh.setupFace(2, 3, 7, 6);
		mesh.setupFace(3, 0, 4, 7);
		// The walls face into the hole: wall 6 at y = 3 has normal +y. Volume is 1000 - 4 * 4 * 10
		// = 840.
		mesh.setupFace(8, 12, 13, 9);
		mesh.setupFace(9, 13, 14, 10);
		mesh.setupFace(10, 14, 15, 11);
		mesh.setupFace(11, 15, 12, 8);
		mesh.facesCompleteAndCalculate();
		return mesh;
	}

	/**
	 * An L (20x20 less the 10x10 corner at x,y > 10) 5 high: points 0-5 at z=0, 6-11 at z=5; faces
	 * 0 bottom, 1 top, then 2-7 the sides over the L's edges 0-1 (y=0), 1-2 (x=20), 2-3 (y=10),
	 * 3-4 (x=10), 4-5 (y=20), 5-0 (x=0). Its volume is 300 * 5 = 1500.
	 */
	static PolyhedronMesh lPrism(PolyhedronMesh mesh) {
		mesh.setupPoints(p(0, 0, 0), p(20, 0, 0), p(20, 10, 0), p(10, 10, 0), p(10, 20, 0), p(0, 20, 0),
				p(0, 0, 5), p(20, 0, 5), p(20, 10, 5), p(10, 10, 5), p(10, 20, 5), p(0, 20, 5));
		// The bottom lists its points backwards so that its normal points down.
		mesh.setupFace(5, 4, 3, 2, 1, 0);
		mesh.setupFace(6, 7, 8, 9, 10, 11);
		// (i + 1) % 6 wraps the last side back to point 0. For example, i = 3 gives face 5 over
		// points 3, 4, 10, 9 at x = 10, facing +x into the notch.
		for (int i = 0; i < 6; i++)
			mesh.setupFace(i, (i + 1) % 6, (i + 1) % 6 + 6, i + 6);
		// Area 400 - 100 = 300, times height 5.
		mesh.facesCompleteAndCalculate();
		return mesh;
	}

	static MeshPoint3d p(double x, double y, double z) {
		return new MeshPoint3d(x, y, z);
	}

	@Test
	public void holeThroughAFaceAndConcavePrismGiveTheirTrueVolumes() {
		PolyhedronMesh frame = frame(new PolyhedronMesh(new TestHosts.Host()));
		assertEquals(PolyhedronMesh.UsabilityState.STATE_5_READY, frame.getState());
		assertEquals(840, frame.getVolume(), 1e-6);
		assertEquals(1, frame.getPlaneForFace(6).getNY(), 1e-9);
		PolyhedronMesh l = lPrism(new PolyhedronMesh(new TestHosts.Host()));
		assertEquals(1500, l.getVolume(), 1e-6);
		assertEquals(2.5, l.getGeometricCenter().z, 1e-9);
		assertEquals(1, l.getPlaneForFace(5).getNX(), 1e-9);
	}

	@Test
	public void faceOfFewerThanThreePointsMakesTheMeshDegenerate() {
		PolyhedronMesh mesh = new PolyhedronMesh(new TestHosts.Host());
		mesh.setupPoints(p(0, 0, 0), p(1, 0, 0), p(0, 1, 0), p(0, 0, 1));
		mesh.setupFace(0, 2, 1);
		mesh.setupFace(0, 1);
		mesh.facesCompleteAndCalculate();
		assertEquals(PolyhedronMesh.UsabilityState.STATE_6_DEGENERATE, mesh.getState());
		assertTrue(mesh.isDegenerate());
		// A degenerate mesh counts as empty, with volume 0.
		assertTrue(mesh.isEmpty());
		assertEquals(0, mesh.getVolume(), 0);
	}

	@Test(expected = IllegalStateException.class)
	public void setupFaceBeforeSetupPointsThrows() {
		// Faces index points, so the points must be set up first.
		new PolyhedronMesh(new TestHosts.Host()).setupFace(0, 1, 2);
	}
}

package com.dalmedex.polyhedron.mesh;

import static org.junit.Assert.*;

import org.junit.Test;

public class PolyhedronMeshBuildTest {

	@Test
	public void buildsABoxFromPointsAndFaces() {
		PolyhedronMesh mesh = TestHosts.box(10, 20, 30);
		assertEquals(PolyhedronMesh.UsabilityState.STATE_5_READY, mesh.getState());
		assertEquals(6000, mesh.getVolume(), 1e-6);
		assertEquals(6, mesh.getNumberOfFaces());
		assertEquals(-1, mesh.getPlaneForFace(0).getNZ(), 1e-9);
		assertEquals(15, mesh.getGeometricCenter().z, 1e-9);
	}
}

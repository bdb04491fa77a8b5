/*
 * Checks deep and soft cloning, sameness and recalculation checks, the XML round trip, and the
 * string forms of PolyhedronMesh and PolyhedronParseUtilities. Meshes come from TestHosts.box and
 * from the frame and L-prism builders of PolyhedronMeshBuildTest. A face's bounding plane is saved
 * by its id and found again, through the host, by the mesh that is cloned or loaded onto that
 * host. XML is written inside a "mesh" element and read back through Node.read.
 */
package com.dalmedex.polyhedron.mesh;

import static com.dalmedex.polyhedron.mesh.PolyhedronMeshBuildTest.p;
import static org.junit.Assert.*;

import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.points.MeshPointVector;
import com.dalmedex.polyhedron.utils.BoundingPlane;
import com.dalmedex.polyhedron.utils.PolyhedronParseUtilities;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Vector;
import net.dalmedex.icebox.utilities.Node;
import net.dirtt.xmlFiles.XMLWriter;
import org.junit.Test;

public class PolyhedronMeshCloneAndXmlTest {

	/**
	 * Wraps the mesh's elements in one "mesh" element so that the text is a single document that
	 * node() can parse.
	 */
	private static String xml(PolyhedronMesh mesh) throws Exception {
		StringWriter out = new StringWriter();
		XMLWriter writer = new XMLWriter(out);
		writer.startElement("mesh");
		mesh.writeMeshAsXML(writer);
		writer.endElement("mesh");
		return out.toString();
	}

	private static Node node(String xml) throws Exception {
		return Node.read(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void deepCloneCopiesTheMeshOntoTheNewHost() {
		TestHosts.Host host = new TestHosts.Host();
		PolyhedronMesh source = PolyhedronMeshBuildTest.frame(new PolyhedronMesh(host));
		// Face 1 is the frame's top at z = 10.
		source.setBoundingPlaneForFace(1, new BoundingPlane("top", new Plane3d(0, 0, 1, -10)));
		// the face's bounding plane is found again, by its id, through the new host
		TestHosts.Host newHost = new TestHosts.Host();
		BoundingPlane newTop = new BoundingPlane("top", new Plane3d(0, 0, 1, -10));
		newHost.add(newTop);
		PolyhedronMesh clone = new PolyhedronMesh(newHost);
		// The clone looks the id "top" up through newHost, so it gets newTop and not the source's
		// plane object.
		clone.deepCloneMesh(newHost, source);
		assertTrue(clone.isSameAs(source));
		assertEquals(PolyhedronMesh.UsabilityState.STATE_5_READY, clone.getState());
		assertEquals(840, clone.getVolume(), 1e-6);
		assertSame(newTop, clone.getFace(1).getBoundingPlane());
		// the deprecated kind of host, through the SplittableMesh call
		TestHosts.DeprecatedHost oldHost = new TestHosts.DeprecatedHost();
		BoundingPlane oldTop = new BoundingPlane("top", new Plane3d(0, 0, 1, -10));
		oldHost.boundingPlanes.put("top", oldTop);
		PolyhedronMesh oldClone = new PolyhedronMesh(oldHost);
		// The cast picks the SplittableMesh overload; the deprecated host finds the plane in its
		// boundingPlanes map.
		oldClone.deepCloneMesh(oldHost, (SplittableMesh) source);
		assertEquals(840, oldClone.getVolume(), 1e-6);
		assertSame(oldTop, oldClone.getFace(1).getBoundingPlane());
		// nothing is shared: changing the source's points and holes leaves the clone alone
		source.getPoints().get(0).x = -5;
		source.getFace(1).addHole(8, 9, 10);
		assertEquals(0, clone.getPoints().get(0).x, 0);
		assertFalse(clone.isSameAs(source));
		assertEquals(1, clone.getFace(1).getNumberOfHoles());

		// a degenerate source gives a degenerate clone
		PolyhedronMesh flat = new PolyhedronMesh(host);
		flat.setupPoints(p(0, 0, 0), p(1, 0, 0));
		flat.setupFace(0, 1);
		flat.facesCompleteAndCalculate();
		// Cloning the two-point, degenerate mesh over a ready clone makes the clone degenerate and
		// empty too.
		clone.deepCloneMesh(host, flat);
		assertTrue(clone.isDegenerate());
		assertTrue(clone.isEmpty());
	}

	@Test
	public void softCloneTakesTheSourceShapeAndKeepsOwnFaceIds() {
		// same counts: faces matched by their normals, points by the faces they touch, though the
		// source has its points in reverse order (i -> 7 - i) and its faces in another order
		PolyhedronMesh target = TestHosts.box(10, 10, 10);
		PolyhedronMesh source = new PolyhedronMesh(new TestHosts.Host());
		// A 20 x 30 x 40 box, so its volume is 24000, with point i at the corner of the target's
		// point 7 - i.
		source.setupPoints(p(0, 30, 40), p(20, 30, 40), p(20, 0, 40), p(0, 0, 40), p(0, 30, 0), p(20, 30, 0), p(20, 0, 0), p(0, 0, 0));
		int[][] faces = { { 3, 2, 1, 0 }, { 4, 5, 6, 7 }, { 0, 4, 7, 3 }, { 7, 6, 2, 3 }, { 6, 5, 1, 2 }, { 5, 4, 0, 1 } };
		for (int[] face : faces)
			source.setupFace(face);
		source.facesCompleteAndCalculate();
		assertEquals(24000, source.getVolume(), 1e-6);
		target.softCloneMesh(source);
		assertEquals(24000, target.getVolume(), 1e-6);
		assertTrue(target.isSameAs(source));
		// The target keeps its own point order: point 0 is the origin corner and point 6 the far
		// corner, and face 0 keeps id 0 and its -z normal.
		assertEquals(p(0, 0, 0), target.getPoints().get(0));
		assertEquals(p(20, 30, 40), target.getPoints().get(6));
		assertEquals(0, target.getFace(0).getId());
		assertEquals(-1, target.getPlaneForFace(0).getNZ(), 1e-9);
		assertFalse(target.needsToBeCalculated(source));

		// other counts: the faces are rebuilt from the source's, ids kept unique
		PolyhedronMesh box = TestHosts.box(10, 10, 10);
		PolyhedronMesh l = PolyhedronMeshBuildTest.lPrism(new PolyhedronMesh(new TestHosts.Host()));
		// A box of 6 faces takes an L prism of 8, so its faces are rebuilt: 8 faces, volume 1500
		// and 8 distinct ids.
		box.softCloneMesh(l);
		assertEquals(8, box.getNumberOfFaces());
		assertEquals(1500, box.getVolume(), 1e-6);
		HashSet<Integer> ids = new HashSet<Integer>();
		for (int i = 0; i < 8; i++)
			ids.add(box.getFace(i).getId());
		assertEquals(8, ids.size());
	}

	@Test
	public void isSameAsAndNeedsToBeCalculated() {
		PolyhedronMesh a = TestHosts.box(10, 20, 30);
		PolyhedronMesh b = TestHosts.box(10, 20, 30);
		assertTrue(a.isSameAs(b));
		// A box one unit taller, or a mesh with other faces, is not the same.
		assertFalse(a.isSameAs(TestHosts.box(10, 20, 31)));
		assertFalse(a.isSameAs(PolyhedronMeshBuildTest.frame(new PolyhedronMesh(new TestHosts.Host()))));

		// Only its points are set, so the mesh is not ready and needs calculating.
		PolyhedronMesh notReady = new PolyhedronMesh(new TestHosts.Host());
		notReady.setupPoints(p(0, 0, 0), p(1, 0, 0), p(0, 1, 0));
		assertTrue(notReady.needsToBeCalculated(a));
		assertFalse(b.needsToBeCalculated(a)); // b was calculated after a
		// Updating a's time stamp makes a newer than b, so b now needs calculating.
		a.updateTimeStamp();
		assertTrue(b.needsToBeCalculated(a));
	}

	@Test
	public void savesAndLoadsTheMeshAsXml() throws Exception {
		TestHosts.Host host = new TestHosts.Host();
		PolyhedronMesh mesh = PolyhedronMeshBuildTest.frame(new PolyhedronMesh(host));
		BoundingPlane top = new BoundingPlane("top", new Plane3d(0, 0, 1, -10));
		mesh.setBoundingPlaneForFace(1, top);
		// Swapping faces 0 and 9 also swaps their ids and holes, so the saved ids read 9 first and
		// 0 last, and face 0's hole (8, 9, 10, 11) is saved under face 9.
		mesh.swapFaces(0, 9);
		String saved = xml(mesh);
		assertTrue(saved, saved.contains("<faceIds>10,9,1,2,3,4,5,6,7,8,0</faceIds>"));
		// Each face has an entry, "null" where it has no bounding plane and the id where it has
		// one.
		assertTrue(saved, saved.contains("<meshFaceBoundingPlanes>10||null*top*null*null*null*null*null*null*null*null</meshFaceBoundingPlanes>"));
		assertTrue(saved, saved.contains("<holes>2||*5,1,12,15,14,13*5,9,8,9,10,11</holes>"));

		TestHosts.Host loadHost = new TestHosts.Host();
		BoundingPlane loadedTop = new BoundingPlane("top", new Plane3d(0, 0, 1, -10));
		loadHost.add(loadedTop);
		PolyhedronMesh loaded = new PolyhedronMesh(loadHost);
		loaded.readXMLAsMesh(node(saved));
		assertEquals(PolyhedronMesh.UsabilityState.STATE_5_READY, loaded.getState());
		assertTrue(loaded.isSameAs(mesh));
		assertEquals(840, loaded.getVolume(), 1e-6);
		// The swapped ids and the moved hole survive loading, and writing the loaded mesh gives
		// the same text.
		assertEquals(9, loaded.getFace(0).getId());
		assertEquals(0, loaded.getFace(9).getId());
		assertEquals(1, loaded.getFace(9).getNumberOfHoles());
		assertSame(loadedTop, loaded.getFace(1).getBoundingPlane());
		assertNull(loaded.getFace(2).getBoundingPlane());
		assertEquals(saved, xml(loaded));

		// the next face id is read back, not taken from the face count
		String later = saved.replace("<nextFaceId>10</nextFaceId>", "<nextFaceId>14</nextFaceId>");
		loaded.readXMLAsMesh(node(later));
		assertEquals(later, xml(loaded));
	}

	@Test
	public void toStringAndParseUtilitiesStringForms() {
		PolyhedronMesh box = TestHosts.box(1, 2, 3);
		String points = "(0.0, 0.0, 0.0);(1.0, 0.0, 0.0);(1.0, 2.0, 0.0);(0.0, 2.0, 0.0);"
				+ "(0.0, 0.0, 3.0);(1.0, 0.0, 3.0);(1.0, 2.0, 3.0);(0.0, 2.0, 3.0)";
		String faces = "6||4,0,3,2,1*4,4,5,6,7*4,0,1,5,4*4,1,2,6,5*4,2,3,7,6*4,3,0,4,7";
		// The form is the volume, the state, the points split by ";", then "||" and the faces; the
		// faces start with their count of 6, and each face starts with its count of 4 points.
		assertEquals("Volume: 6.0; STATE_5_READY; " + points + "||" + faces, box.toString());

		MeshPointVector parsed = PolyhedronParseUtilities.parseVectorPoints(points);
		assertEquals(p(1, 2, 3), parsed.get(6));
		assertEquals(points, PolyhedronParseUtilities.getVectorPointsString(parsed));
		// Parsed faces drop the leading counts, so face 5 is just its points 3, 0, 4, 7.
		assertArrayEquals(new int[] { 3, 0, 4, 7 }, PolyhedronParseUtilities.parseMeshFaces(faces)[5]);

		MeshPointVector first = PolyhedronParseUtilities.parseVectorPoints("(1.0, 2.0, 3.0);(4.0, 5.0, 6.0)");
		MeshPointVector second = PolyhedronParseUtilities.parseVectorPoints("(7.0, 8.0, 9.0)");
		// Groups of points are joined by "||", and the varargs and array forms give the same text.
		String groups = PolyhedronParseUtilities.getVectorPointsString(first, second);
		assertEquals("(1.0, 2.0, 3.0);(4.0, 5.0, 6.0)||(7.0, 8.0, 9.0)", groups);
		assertEquals(groups, PolyhedronParseUtilities.getVectorPointsArrayString(new MeshPointVector[] { first, second }));
		Vector<MeshPointVector> parsedGroups = PolyhedronParseUtilities.parseGroupVectorPoints(groups);
		assertEquals(p(7, 8, 9), parsedGroups.get(1).get(0));
	}
}

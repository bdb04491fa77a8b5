package com.dalmedex.polyhedron.mesh;

import com.dalmedex.polyhedron.points.MeshPoint3d;
import java.util.HashMap;
import java.util.Map;
import javax.vecmath.Matrix4f;
import net.dalmedex.icecore.basemodule.interfaces.lightweight.Paintable;
import net.dalmedex.icecore.basemodule.interfaces.lightweight.Selectable;
import net.dirtt.icelib.main.BoundingCube;
import net.dirtt.utilities.Ray;
import org.xith3d.scenegraph.Appearance;

/**
 * The small hosts that a caller of the library hands in, and a box to start from.
 */
public class TestHosts {

	/** A host as the CAD's entities are: it paints in 2D, can be selected and knows its bounding planes. */
	public static class Host implements PolyhedronMeshHost, Paintable, Selectable {
		/**
		 * Keyed by getId, so adding a second plane with the same id replaces the first;
		 * findBoundingPlaneById reads from here.
		 */
		public final Map<String, BoundingPlaneInterface> boundingPlanes = new HashMap<String, BoundingPlaneInterface>();
		/**
		 * Set by the caller after the mesh is made; getMesh returns null until then.
		 */
		public PolyhedronMesh mesh;
		public PolyhedronMesh.FaceFinishManager faceFinishManager;
		public boolean selected;
		public boolean noiseMap;
		/**
		 * Counts createShapeAppearance calls so a test can check how many appearances the mesh
		 * asked for.
		 */
		public int appearancesMade;

		public void add(BoundingPlaneInterface plane) {
			boundingPlanes.put(plane.getId(), plane);
		}

		public void createShapeAppearance(PolyhedronMesh _mesh, Appearance _app, int _listenerId) {
			appearancesMade++;
		}

		public void createLineAppearance(PolyhedronMesh _mesh, Appearance _app) {
		}

		public String getId() {
			return "host";
		}

		/** Where the host stands in the world: identity until a test moves it. */
		public final Matrix4f worldSpace = new Matrix4f(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);

		public Matrix4f getEntWorldSpaceMatrix() {
			// Hands out a copy, so callers can't change worldSpace through the result.
			return new Matrix4f(worldSpace);
		}

		public Matrix4f getTransformMatrix(PaintingTransform transform) {
			// Ignores the transform asked for and always gives the world matrix.
			return getEntWorldSpaceMatrix();
		}

		public PolyhedronMesh.DrawStyle getElevationDrawStyle() {
			return PolyhedronMesh.DrawStyle.SolidWithLines;
		}

		public PolyhedronMesh getMesh() {
			return mesh;
		}

		public BoundingPlaneInterface findBoundingPlaneById(String _id) {
			return boundingPlanes.get(_id);
		}

		public boolean addNoiseMap() {
			return noiseMap;
		}

		public PolyhedronMesh.FaceFinishManager getFaceFinishManager() {
			return faceFinishManager;
		}

		public boolean isSelected() {
			return selected;
		}

		public boolean touch(Ray ray) {
			// No ray ever touches this host, while every cube does.
			return false;
		}

		public boolean touchCube(BoundingCube cube) {
			return true;
		}
	}

	/** The deprecated kind of host. */
	public static class DeprecatedHost implements PolyhedronMeshHostInterface {
		public final Map<String, BoundingPlaneInterface> boundingPlanes = new HashMap<String, BoundingPlaneInterface>();
		public PolyhedronMesh mesh;
		public boolean combineFaces;
		public boolean frontEdgeTop;

		public void createShapeAppearance(PolyhedronMesh _mesh, Appearance _app, int _listenerId) {
		}

		public void createLineAppearance(PolyhedronMesh _mesh, Appearance _app) {
		}

		public boolean combineFacesIntoOneShape() {
			return combineFaces;
		}

		public String getFaceFinishMappingKey(int faceIndex) {
			return "finish";
		}

		public Matrix4f getMatrixToUVSpace(int faceIndex) {
			// Each face gets a fresh identity UV matrix.
			Matrix4f m = new Matrix4f();
			m.setIdentity();
			return m;
		}

		public boolean isFaceOnOutsideOfCube(int faceIndex) {
			return true;
		}

		public boolean isShapeOnOutsideOfCube(int shapeIndex) {
			return true;
		}

		public String getId() {
			return "deprecated host";
		}

		public Matrix4f getEntWorldSpaceMatrix() {
			Matrix4f m = new Matrix4f();
			m.setIdentity();
			return m;
		}

		public void resetEdgeShapeFlags() {
			// Only the top flag is kept; the bottom flag is ignored.
			frontEdgeTop = false;
		}

		public void setEdgeShapeFlags(boolean topIsFrontEdge, boolean botIsFrontEdge) {
			frontEdgeTop = topIsFrontEdge;
		}

		public PolyhedronMesh.DrawStyle getElevationDrawStyle() {
			return PolyhedronMesh.DrawStyle.Solid;
		}

		public PolyhedronMesh getMesh() {
			return mesh;
		}

		public BoundingPlaneInterface findBoundingPlaneById(String _id) {
			return boundingPlanes.get(_id);
		}

		public boolean addNoiseMap() {
			return false;
		}
	}

	/**
	 * An axis-aligned box from (x, y, z) of the given size, its faces wound outwards:
	 * 0 bottom (z min), 1 top, 2 front (y min), 3 right (x max), 4 back, 5 left.
	 */
	public static PolyhedronMesh box(PolyhedronMesh mesh, double x, double y, double z, double dx, double dy, double dz) {
		// Points 0-3 form the bottom at z in order around the base, and 4-7 lie dz above them in
		// the same order.
		mesh.setupPoints(
				new MeshPoint3d(x, y, z), new MeshPoint3d(x + dx, y, z), new MeshPoint3d(x + dx, y + dy, z), new MeshPoint3d(x, y + dy, z),
				new MeshPoint3d(x, y, z + dz), new MeshPoint3d(x + dx, y, z + dz), new MeshPoint3d(x + dx, y + dy, z + dz), new MeshPoint3d(x, y + dy, z + dz));
		// The order of these calls fixes the face indices 0 to 5 named above.
		mesh.setupFace(0, 3, 2, 1);
		mesh.setupFace(4, 5, 6, 7);
		mesh.setupFace(0, 1, 5, 4);
		mesh.setupFace(1, 2, 6, 5);
		mesh.setupFace(2, 3, 7, 6);
		mesh.setupFace(3, 0, 4, 7);
		// Runs once every face is set up.
		mesh.facesCompleteAndCalculate();
		return mesh;
	}

	/** A box on a new Host. */
	public static PolyhedronMesh box(double dx, double dy, double dz) {
		Host host = new Host();
		// The mesh gets the host at construction and the host gets the mesh here, linking both
		// ways.
		host.mesh = box(new PolyhedronMesh(host), 0, 0, 0, dx, dy, dz);
		return host.mesh;
	}
}

package com.dalmedex.polyhedron.example;

import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.mesh.BoundingPlaneInterface;
import com.dalmedex.polyhedron.mesh.PolyhedronMesh;
import com.dalmedex.polyhedron.mesh.PolyhedronMeshHost;
import com.dalmedex.polyhedron.points.MeshPoint3d;
import com.dalmedex.polyhedron.utils.BoundingPlane;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import javax.imageio.ImageIO;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3d;
import net.dalmedex.icebox.utilities.Node;
import net.dalmedex.icecore.basemodule.interfaces.lightweight.Paintable;
import net.dirtt.icebox.canvas2d.Ice2DContainer;
import net.dirtt.icelib.main.BoundingCube;
import net.dirtt.utilities.Ray;
import net.dirtt.xmlFiles.XMLWriter;
import org.xith3d.scenegraph.Appearance;

/**
 * Builds a box, splits it in two by a plane, saves a piece as XML and loads it back, and paints
 * the box in 2D into target/polyhedron-example.png.
 */
public class PolyhedronExample {

	/** The host that a caller hands in: it owns a mesh, knows its bounding planes and paints in 2D. */
	static class Host implements PolyhedronMeshHost, Paintable {
		PolyhedronMesh mesh;
		BoundingPlaneInterface boundingPlane;

		public void createShapeAppearance(PolyhedronMesh _mesh, Appearance _app, int _listenerId) {
		}

		public void createLineAppearance(PolyhedronMesh _mesh, Appearance _app) {
		}

		public String getId() {
			return "example";
		}

		public Matrix4f getEntWorldSpaceMatrix() {
			Matrix4f m = new Matrix4f();
			m.setIdentity();
			return m;
		}

		public Matrix4f getTransformMatrix(PaintingTransform transform) {
			return getEntWorldSpaceMatrix();
		}

		public PolyhedronMesh.DrawStyle getElevationDrawStyle() {
			return PolyhedronMesh.DrawStyle.SolidWithLines;
		}

		public PolyhedronMesh getMesh() {
			return mesh;
		}

		public BoundingPlaneInterface findBoundingPlaneById(String _id) {
			return boundingPlane != null && boundingPlane.getId().equals(_id) ? boundingPlane : null;
		}

		public boolean addNoiseMap() {
			return false;
		}

		public PolyhedronMesh.FaceFinishManager getFaceFinishManager() {
			return null;
		}

		public boolean isSelected() {
			return false;
		}

		public boolean touch(Ray ray) {
			return false;
		}

		public boolean touchCube(BoundingCube cube) {
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
		// a 10 x 20 x 30 box: 8 points, 6 faces wound outwards
		Host host = new Host();
		PolyhedronMesh box = new PolyhedronMesh(host);
		host.mesh = box;
		box.setupPoints(new MeshPoint3d(0, 0, 0), new MeshPoint3d(10, 0, 0), new MeshPoint3d(10, 20, 0), new MeshPoint3d(0, 20, 0),
				new MeshPoint3d(0, 0, 30), new MeshPoint3d(10, 0, 30), new MeshPoint3d(10, 20, 30), new MeshPoint3d(0, 20, 30));
		box.setupFace(0, 3, 2, 1);
		box.setupFace(4, 5, 6, 7);
		box.setupFace(0, 1, 5, 4);
		box.setupFace(1, 2, 6, 5);
		box.setupFace(2, 3, 7, 6);
		box.setupFace(3, 0, 4, 7);
		box.facesCompleteAndCalculate();
		System.out.println("Box: " + box.getState() + ", " + box.getNumberOfFaces() + " faces, volume " + box.getVolume());

		// split it by the plane x = 4 (normal +x): the first piece is on its negative side
		host.boundingPlane = new BoundingPlane("cut", new Plane3d(1, 0, 0, -4));
		PolyhedronMesh left = new PolyhedronMesh(host);
		PolyhedronMesh right = new PolyhedronMesh(host);
		box.splitInTwo(left, right, host.boundingPlane);
		System.out.println("Split at x = 4: volumes " + left.getVolume() + " and " + right.getVolume());

		// save the left piece as XML and load it back
		StringWriter xml = new StringWriter();
		XMLWriter writer = new XMLWriter(xml);
		writer.startElement("mesh");
		left.writeMeshAsXML(writer);
		writer.endElement("mesh");
		PolyhedronMesh loaded = new PolyhedronMesh(host);
		loaded.readXMLAsMesh(Node.read(new ByteArrayInputStream(xml.toString().getBytes("UTF-8"))));
		System.out.println("Saved as XML:\n" + xml);
		System.out.println("Loaded back: volume " + loaded.getVolume() + ", same points " + loaded.isSameAs(left)
				+ ", bounding plane of face " + loaded.findFaceWithBoundingPlane(host.boundingPlane));

		// paint the box seen from above (its faces in x, y) into a PNG, 10 pixels a unit
		box.set2DDrawStyle(PolyhedronMesh.DrawStyle.SolidWithLines);
		Ice2DContainer canvas = new Ice2DContainer();
		box.draw2D("example", Color.BLUE, true, 0, canvas, null, 1, -1);
		Transform3D view = new Transform3D();
		view.setScale(10);
		view.setTranslation(new Vector3d(20, 20, 0));
		BufferedImage image = new BufferedImage(140, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		canvas.paint(g, view);
		g.dispose();
		File png = new File("target/polyhedron-example.png");
		png.getParentFile().mkdirs();
		ImageIO.write(image, "png", png);
		System.out.println("Painted the top face in 2D into " + png.getPath() + ": pixel at its centre "
				+ Integer.toHexString(image.getRGB(70, 120)) + ", outside " + Integer.toHexString(image.getRGB(5, 5)));
	}
}

/*
 * Checks how a PolyhedronMesh draws itself into the xith3d scene graph. It covers face and line
 * shapes hung under switches in a parent group, faces grouped by finish with texture coordinates
 * and a noise map, and the deprecated host's split into bottom, top, light and dark edge shapes.
 * It also covers the layer and transparency setters, redrawing with and without recomputing,
 * degenerate meshes, and the static lighting and edge-darkening helpers. Hosts come from TestHosts
 * and are subclassed to move the mesh or to make it a side-solution entity. Each test builds its
 * own meshes, so no state is shared between tests.
 */
package com.dalmedex.polyhedron.mesh;

import static org.junit.Assert.*;

import com.dalmedex.polyhedron.mesh.PolyhedronMesh.DrawStyle;
import com.dalmedex.polyhedron.points.MeshPoint3d;
import java.awt.Color;
import java.util.ArrayList;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import net.dalmedex.icebox.utilities.ImageUtilities;
import net.dalmedex.xith.TransformGroup;
import net.dirtt.icebox.ice3dviewer.SceneGraphShaderManager;
import net.dirtt.icelib.main.EntityObject;
import net.dirtt.icelib.main.SolutionSetting;
import org.jagatoo.opengl.enums.TextureCombineMode;
import org.junit.Test;
import org.openmali.vecmath2.Colorf;
import org.openmali.vecmath2.Point3f;
import org.openmali.vecmath2.TexCoord2f;
import org.xith3d.scenegraph.*;

public class PolyhedronMesh3DTest {

	/** A host placed at (1, 2, 3) in the world. */
	static class MovedHost extends TestHosts.Host {
		/**
		 * The translation (1, 2, 3) set here is what the face transform must carry in the first
		 * test.
		 */
		public Matrix4f getEntWorldSpaceMatrix() {
			Matrix4f m = super.getEntWorldSpaceMatrix();
			m.setTranslation(new Vector3f(1, 2, 3));
			return m;
		}
	}

	/** A host that is an entity of a side solution. */
	static class SideSolutionHost extends TestHosts.Host implements EntityObject {
		/**
		 * Each call gives a new setting marked as not the main solution, which is what changes how
		 * the noise texture is combined.
		 */
		public SolutionSetting getSolution() {
			SolutionSetting s = new SolutionSetting();
			s.isMainSolution = false;
			return s;
		}
	}

	/**
	 * Assumes the node is a group whose child i is a Shape3D; any other child makes the cast
	 * throw.
	 */
	private static Shape3D shape(Node transform, int i) {
		return (Shape3D) ((GroupNode) transform).getChild(i);
	}

	private static float transparency(Shape3D s) {
		// A shape with no transparency attributes reads as 0, so the solid redraw below can be
		// checked by the attributes being gone.
		TransparencyAttributes t = s.getAppearance().getTransparencyAttributes();
		return t == null ? 0 : t.getTransparency();
	}

	/** Faces 0-5 of a 10x20x30 box on the host, grouped into shapes by finish (0, 1 top; the rest edge). */
	private static PolyhedronMesh finishedBox(TestHosts.Host h) {
		// Faces 0 and 1 get finish 0 named "top" and faces 2-5 finish 1 named "edge", so two
		// shapes are expected; noiseMap asks for the noise texture.
		h.mesh = TestHosts.box(new PolyhedronMesh(h), 0, 0, 0, 10, 20, 30);
		h.faceFinishManager = new PolyhedronMesh.FaceFinishManager();
		for (int f = 0; f < 6; f++)
			h.faceFinishManager.addFace(f, f < 2 ? 0 : 1, f < 2 ? "top" : "edge", null);
		h.noiseMap = true;
		return h.mesh;
	}

	@Test
	public void drawsFacesAndEdgesOfAMeshIntoTheSceneGraph() {
		MovedHost host = new MovedHost();
		PolyhedronMesh mesh = TestHosts.box(new PolyhedronMesh(host), 0, 0, 0, 10, 20, 30);
		Group root = new Group();
		// Recomputes the geometry and draws solid faces with red lines into root.
		mesh.draw3D("layer", 0, root, true, Color.RED, DrawStyle.SolidWithLines);

		// The first switch holds the faces and the second the lines; which child 1 is the drawn
		// transform, so the faces are shown.
		assertEquals(2, root.numChildren());
		Switch faceSwitch = (Switch) root.getChild(0);
		assertEquals(1, faceSwitch.getWhichChild());
		assertSame(mesh.getFaceTransform(), faceSwitch.getChild(1));
		Vector3d at = new Vector3d();
		((TransformGroup) mesh.getFaceTransform()).getTransform().get(at);
		assertEquals(new Vector3d(1, 2, 3), at);
		// one shape: 6 faces of 2 triangles
		assertEquals(1, ((GroupNode) mesh.getFaceTransform()).numChildren());
		// 6 faces, each a quad split into 2 triangles of 3 vertices: 6 * 2 * 3 = 36.
		assertEquals(36, shape(mesh.getFaceTransform(), 0).getGeometry().getVertexCount());
		// the 12 edges once each, in the line colour
		Shape3D lines = shape(mesh.getLinesTransform(), 0);
		// 12 edges of 2 end points each give 24 vertices, so an edge shared by two faces is drawn
		// only once; red's r is 1.
		assertEquals(24, lines.getGeometry().getVertexCount());
		assertEquals(1, lines.getAppearance().getColoringAttributes().getColor().r(), 0);

		// The selection outline reuses the 24 edge vertices, at half transparency and without the
		// depth test, so it shows through the faces.
		Shape3D selected = mesh.getSelectedShape3D(Color.GREEN);
		assertEquals(24, selected.getGeometry().getVertexCount());
		assertEquals(0.5f, transparency(selected), 0);
		assertFalse(selected.getAppearance().getRenderingAttributes().isDepthBufferEnabled());

		// Destroying takes both switches out of root and drops the face transform.
		mesh.destroy3D();
		assertEquals(0, root.numChildren());
		assertNull(mesh.getFaceTransform());
	}

	@Test
	public void groupsFacesByFinishWithTextureCoordinatesAndNoiseMap() {
		PolyhedronMesh mesh = finishedBox(new TestHosts.Host());
		// draw3DFaces gives true when it drew something; the Transparent style sets 0.75 on each
		// shape.
		assertTrue(mesh.draw3DFaces("layer", 0, new Group(), true, DrawStyle.Transparent));
		Shape3D top = shape(mesh.getFaceTransform(), 0), edge = shape(mesh.getFaceTransform(), 1);
		assertEquals("top", top.getName());
		// The top shape has 2 faces * 6 vertices = 12; the edge shape has 4 * 6 = 24.
		assertEquals(12, top.getGeometry().getVertexCount());
		assertEquals("edge", edge.getName());
		assertEquals(24, edge.getGeometry().getVertexCount());
		assertEquals(0.75f, transparency(edge), 0);
		assertEquals(PolygonAttributes.CULL_BACK, top.getAppearance().getPolygonAttributes().getFaceCullMode());
		// top faces are mapped on (x, y) / 19, on both texture units
		Point3f p = new Point3f();
		TexCoord2f t = new TexCoord2f();
		for (int i = 0; i < 12; i++) {
			top.getGeometry().getCoordinate(i, p);
			top.getGeometry().getTextureCoordinate(1, i, t);
			assertEquals(p.x() / 19, t.s(), 1e-6);
			assertEquals(p.y() / 19, t.t(), 1e-6);
		}
		// noise image scaled down on unit 0, modulated white on unit 1
		TextureUnit noise = top.getAppearance().getTextureUnit(0), white = top.getAppearance().getTextureUnit(1);
		assertSame(ImageUtilities.getNoiseImage(), noise.getTexture().getImage());
		// The noise texture is scaled by 0.0004 on its first axis.
		assertEquals(0.0004f, noise.getTextureAttributes().getTextureTransform().getMatrix4f().get(0, 0), 1e-9);
		assertSame(SceneGraphShaderManager.getPlainWhiteTexture(), white.getTexture());
		assertEquals(TextureCombineMode.MODULATE, white.getTextureAttributes().getCombineMode());

		// an entity of a side solution gets the noise modulated, not scaled
		mesh = finishedBox(new SideSolutionHost());
		mesh.draw3DFaces("layer", 0, new Group(), true, DrawStyle.Solid);
		noise = shape(mesh.getFaceTransform(), 0).getAppearance().getTextureUnit(0);
		assertEquals(TextureCombineMode.MODULATE, noise.getTextureAttributes().getCombineMode());
		assertNull(noise.getTextureAttributes().getTextureTransform());
	}

	@Test
	public void deprecatedHostDrawsMainFacesAndLightAndDarkEdgesOrOneShape() {
		TestHosts.DeprecatedHost host = new TestHosts.DeprecatedHost() {
			// Face 3, the x = 10 side, is reported as not on the outside, so it becomes the dark
			// edge shape.
			public boolean isFaceOnOutsideOfCube(int faceIndex) {
				return faceIndex != 3;
			}
		};
		host.mesh = TestHosts.box(new PolyhedronMesh(host), 0, 0, 0, 10, 20, 30);
		host.mesh.draw3D("layer", 0, new Group(), true, null, DrawStyle.Solid);
		Node faces = host.mesh.getFaceTransform();
		// Each face gives 6 vertices, so the three light edge faces 2, 4 and 5 together give 18.
		int[] vertices = { 6, 6, 18, 6 }; // bottom, top, light edges 2, 4, 5, dark edge 3
		assertEquals(4, ((GroupNode) faces).numChildren());
		for (int i = 0; i < 4; i++)
			assertEquals(vertices[i], shape(faces, i).getGeometry().getVertexCount());
		Point3f p = new Point3f();
		for (int i = 0; i < 6; i++) {
			shape(faces, 3).getGeometry().getCoordinate(i, p);
			assertEquals(10, p.x(), 0); // the right face, x = 10
		}
		// The host is told when a light edge shape exists, and destroy3D tells it again when that
		// shape is gone.
		assertTrue(host.frontEdgeTop); // told there is a light edge shape
		host.mesh.destroy3D();
		assertFalse(host.frontEdgeTop);

		// combineFaces puts every face in one shape of 36 vertices; the second draw swaps out the
		// first face switch, so root still has one child.
		host.combineFaces = true;
		Group root = new Group();
		host.mesh.draw3D("layer", 0, root, true, null, DrawStyle.Solid);
		host.mesh.draw3D("layer", 0, root, true, null, DrawStyle.Solid); // redrawn: the old face switch leaves
		assertEquals(1, root.numChildren());
		assertEquals(1, ((GroupNode) host.mesh.getFaceTransform()).numChildren());
		assertEquals(36, shape(host.mesh.getFaceTransform(), 0).getGeometry().getVertexCount());
	}

	@Test
	public void layersTransparencyRedrawAndDegenerateMeshes() {
		PolyhedronMesh mesh = TestHosts.box(10, 20, 30);
		Group root = new Group();
		mesh.draw3D("layer", 0, root, true, Color.BLACK, DrawStyle.Transparent);
		Shape3D face = shape(mesh.getFaceTransform(), 0), lines = shape(mesh.getLinesTransform(), 0);
		assertEquals(0.75f, transparency(face), 0);
		// Layer 0 makes each switch pick child 0 instead of the drawn transform at child 1.
		mesh.set3DLayerFaces(0);
		mesh.set3DLayerLines(0);
		assertEquals(0, ((Switch) root.getChild(0)).getWhichChild());
		assertEquals(0, ((Switch) root.getChild(1)).getWhichChild());
		// The setters change the transparency of the shapes already drawn, for faces and lines
		// separately.
		mesh.set3DTransparencyFaces(0.3f);
		mesh.set3DTransparencyLines(0.4f);
		assertEquals(0.3f, transparency(face), 0);
		assertEquals(0.4f, transparency(lines), 0);
		// drawn again solid without recomputing: same shape, made opaque, shown
		assertTrue(mesh.draw3DFaces("layer", 0, root, false, DrawStyle.Solid));
		assertSame(face, shape(mesh.getFaceTransform(), 0));
		assertNull(face.getAppearance().getTransparencyAttributes());
		assertEquals(1, ((Switch) root.getChild(0)).getWhichChild());
		// recomputed, and its lines drawn again: the new switches take the old ones' places
		mesh.draw3D("layer", 0, root, true, Color.BLACK, DrawStyle.SolidWithLines);
		assertEquals(2, root.numChildren());
		assertSame(mesh.getFaceTransform(), ((Switch) root.getChild(0)).getChild(1));
		assertSame(mesh.getLinesTransform(), ((Switch) root.getChild(1)).getChild(1));

		// a face of two points: degenerate, nothing drawn
		PolyhedronMesh flat = new PolyhedronMesh(new TestHosts.Host());
		flat.setupPoints(new MeshPoint3d(0, 0, 0), new MeshPoint3d(1, 0, 0), new MeshPoint3d(0, 1, 0));
		// A face of two points makes the mesh degenerate, so draw3DFaces gives false and neither
		// call adds a child.
		flat.setupFace(0, 1);
		flat.facesCompleteAndCalculate();
		Group other = new Group();
		assertFalse(flat.draw3DFaces("layer", 0, other, true, DrawStyle.Solid));
		flat.draw3DLine("layer", Color.BLACK, 0, other);
		assertEquals(0, other.numChildren());
	}

	@Test
	public void lightsFacesByTheirNormalAndDarkensEdges() {
		TestHosts.DeprecatedHost h = new TestHosts.DeprecatedHost();
		h.mesh = TestHosts.box(new PolyhedronMesh(h), 0, 0, 0, 10, 20, 30);
		h.mesh.draw3DFaces("layer", 0, new Group(), true, DrawStyle.Solid);
		// The plain deprecated host treats every side as outside, so shapes 0-2 are bottom, top
		// and all the sides, each white.
		Node faces = h.mesh.getFaceTransform(); // white shapes
		Shape3D bottom = shape(faces, 0), top = shape(faces, 1), sides = shape(faces, 2);
		top.getAppearance().setColoringAttributes(new ColoringAttributes(new Colorf(1, 0.5f, 0), null));
		ArrayList<Vector3f> lights = new ArrayList<Vector3f>();
		// A light along +z of strength 0.2: the top faces it and gets 0.7 + 0.2 = 0.9 times (1,
		// 0.5, 0) = (0.9, 0.45, 0); the bottom faces away and keeps 0.7 of white.
		lights.add(new Vector3f(0, 0, 2));
		Matrix4f identity = new Matrix4f();
		identity.setIdentity();
		// 0.7 ambient + 0.2 for the top facing the light; the bottom faces away
		PolyhedronMesh.applyDirectionalLighting(top, (TriangleArray) top.getGeometry(), identity, lights, new float[] { 0.2f }, true, true);
		PolyhedronMesh.applyDirectionalLighting(bottom, (TriangleArray) bottom.getGeometry(), identity, lights, new float[] { 0.2f }, true, false);
		Colorf c = new Colorf();
		assertColor(0.9f, 0.45f, 0, top.getGeometry().getColor(5, c));
		assertColor(0.7f, 0.7f, 0.7f, bottom.getGeometry().getColor(5, c));
		// The lit colour is also written back to the top shape's appearance.
		assertColor(0.9f, 0.45f, 0, top.getAppearance().getColoringAttributes().getColor());

		// Darkening by 0.5 scales the vertex colours: 0.9 to 0.45 and 0.45 to 0.225.
		PolyhedronMesh.applyEdgeDarkening(top, 0.5f);
		assertColor(0.45f, 0.225f, 0, top.getGeometry().getColor(5, c));
		// The sides have no vertex colours, so their white appearance colour is darkened to 0.5
		// and written to every vertex, the last being 23.
		PolyhedronMesh.applyEdgeDarkening(sides, 0.5f); // no vertex colours yet: its colour darkened
		assertColor(0.5f, 0.5f, 0.5f, sides.getGeometry().getColor(23, c));
	}

	/**
	 * Compares red, green and blue within 1e-6 and ignores alpha.
	 */
	private static void assertColor(float r, float g, float b, Colorf c) {
		assertEquals(r, c.r(), 1e-6);
		assertEquals(g, c.g(), 1e-6);
		assertEquals(b, c.b(), 1e-6);
	}
}

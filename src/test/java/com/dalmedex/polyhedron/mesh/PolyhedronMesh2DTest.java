package com.dalmedex.polyhedron.mesh;

import static org.junit.Assert.*;

import com.dalmedex.polyhedron.mesh.PolyhedronMesh.DrawStyle;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import net.dalmedex.icecore.basemodule.interfaces.lightweight.Selectable;
import net.dirtt.icebox.canvas2d.Ice2DContainer;
import net.dirtt.icebox.canvas2d.Ice2DElevationLayerNode;
import net.dirtt.icelib.main.BoundingCube;
import net.dirtt.utilities.Ray;
import org.junit.Test;

/**
 * A 10x20x30 box placed at (2, 0, 0), painted seen from above at 10 pixels a unit from (20, 20): its top face
 * covers pixels x 40-140, y 20-220.
 */
public class PolyhedronMesh2DTest {
	/**
	 * Colours are compared as 24-bit RGB. HALF_BLUE is blue at half opacity over white: red and
	 * green are about 255 / 2, which is 0x7f.
	 */
	private static final int WHITE = 0xffffff, BLACK = 0, HALF_BLUE = 0x7f7fff, RED = 0xff0000;

	/** A host placed at (2, 0, 0) that the pick ray touches. */
	static class MovedHost extends TestHosts.Host {
		MovedHost() {
			// The box spans x 0-10 and y 0-20. Moved by 2, its top face covers world x 2-12, y
			// 0-20.
			mesh = TestHosts.box(new PolyhedronMesh(this), 0, 0, 0, 10, 20, 30);
		}

		public Matrix4f getEntWorldSpaceMatrix() {
			Matrix4f m = super.getEntWorldSpaceMatrix();
			m.setTranslation(new Vector3f(2, 0, 0));
			return m;
		}

		/**
		 * Always true, so a null pick below comes from the node's settings or the point given, not
		 * from the ray.
		 */
		public boolean touch(Ray ray) {
			return true;
		}
	}

	/** Paints the canvas at 10 pixels a unit from (20, 20), or else at one pixel a unit from (0, 0). */
	private static BufferedImage paint(Ice2DContainer canvas, boolean tenToAUnit) {
		// With scale 10 and offset 20, a world point (x, y) lands on pixel (10x + 20, 10y + 20),
		// so x 2-12 gives 40-140. Without them the view is the identity.
		Transform3D view = new Transform3D();
		if (tenToAUnit) {
			view.setScale(10);
			view.setTranslation(new Vector3d(20, 20, 0));
		}
		// 160 by 240 leaves a margin round the face at 40-140 by 20-220 for the white checks.
		BufferedImage image = new BufferedImage(160, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 160, 240);
		canvas.paint(g, view);
		g.dispose();
		return image;
	}

	private static int rgb(BufferedImage image, int x, int y) {
		// getRGB includes alpha. Masking it off lets pixels match the constants.
		return image.getRGB(x, y) & 0xffffff;
	}

	/** Paints the top face (1) of a new host's box in the style; gives the pixels at the centre and on the left edge. */
	private static int[] centreAndEdge(DrawStyle style, boolean filled, Ice2DContainer canvas) {
		MovedHost host = new MovedHost();
		host.mesh.set2DDrawStyle(style);
		host.mesh.draw2D("layer", Color.BLUE, filled, 0, canvas, null, 1, Ice2DLightPolyhedronMeshNode.NO_FRONT_EDGE);
		BufferedImage image = paint(canvas, true);
		// (90, 120) is world (7, 10), the face centre. (40, 120) is on its left edge at x = 2.
		return new int[] { rgb(image, 90, 120), rgb(image, 40, 120) };
	}

	@Test
	public void paintsTheFaceFilledAndOutlinedWithItsFrontEdgeAndDashedWhenSelected() {
		MovedHost host = new MovedHost();
		host.mesh.set2DDrawStyle(DrawStyle.SolidWithLines);
		Ice2DContainer canvas = new Ice2DContainer();
		host.mesh.draw2D("layer", Color.BLUE, true, 0, canvas, null, 1, 4); // front edge from point 4, (0, 0, 30)
		assertTrue(canvas.containsNode(host.mesh.getIce2DNode()));
		BufferedImage image = paint(canvas, true);
		assertEquals(HALF_BLUE, rgb(image, 90, 120)); // blue at half opacity over white
		assertEquals(BLACK, rgb(image, 40, 120));
		// Pixel y = 20 is the face's edge at world y = 0, and it is outlined.
		assertEquals(BLACK, rgb(image, 90, 20));
		// This pixel is 0.4 units in: past the outline but short of the front edge near y 27.5, so
		// it shows fill.
		assertEquals(HALF_BLUE, rgb(image, 90, 24));
		assertEquals(BLACK, rgb(image, 90, 27)); // front edge 0.75 inside the face
		// One unit left of the face, and half a unit right of it.
		assertEquals(WHITE, rgb(image, 30, 120));
		assertEquals(WHITE, rgb(image, 145, 120));

		host.selected = true;
		image = paint(canvas, true);
		int red = 0, black = 0;
		// Rows 21-219 only, because the corner rows 20 and 220 also belong to the top and bottom
		// edges.
		for (int y = 21; y < 220; y++) {
			red += rgb(image, 40, y) == RED ? 1 : 0;
			black += rgb(image, 40, y) == BLACK ? 1 : 0;
		}
		// Of 199 left-edge pixels, a dashed outline makes some red but not all. With no black
		// left, the selected outline replaces the plain one.
		assertTrue("dashed: " + red, red > 80 && red < 160);
		assertEquals(0, black);
		assertEquals(HALF_BLUE, rgb(image, 90, 120));
	}

	@Test
	public void drawStyleAndFillChooseWhatIsPainted() {
		// Unfilled, and Lines even when filled, both give the outline only.
		assertArrayEquals(new int[] { WHITE, BLACK }, centreAndEdge(DrawStyle.SolidWithLines, false, new Ice2DContainer()));
		assertArrayEquals(new int[] { WHITE, BLACK }, centreAndEdge(DrawStyle.Lines, true, new Ice2DContainer()));
		// Solid paints fill over the edge pixel too, with no outline.
		assertArrayEquals(new int[] { HALF_BLUE, HALF_BLUE }, centreAndEdge(DrawStyle.Solid, true, new Ice2DContainer()));
		assertArrayEquals(new int[] { WHITE, WHITE }, centreAndEdge(DrawStyle.None, true, new Ice2DContainer()));
		// an elevation layer draws lines only
		assertArrayEquals(new int[] { WHITE, BLACK }, centreAndEdge(DrawStyle.SolidWithLines, true, new Ice2DElevationLayerNode()));

		// all faces, though a front edge is named: the faces are painted, and no front edge, which only one face has
		MovedHost host = new MovedHost();
		host.mesh.set2DDrawStyle(DrawStyle.SolidWithLines);
		Ice2DContainer canvas = new Ice2DContainer();
		host.mesh.draw2D("layer", Color.BLUE, true, 0, canvas, null, Ice2DLightPolyhedronMeshNode.ALL_FACES, 4);
		BufferedImage image = paint(canvas, true);
		assertEquals(BLACK, rgb(image, 40, 120));
		assertNotEquals(WHITE, rgb(image, 90, 120));
		assertEquals(rgb(image, 90, 120), rgb(image, 90, 27));

		// a host that does not paint gets no 2D node
		PolyhedronMesh unpainted = TestHosts.box(new PolyhedronMesh(new TestHosts.DeprecatedHost()), 0, 0, 0, 10, 20, 30);
		unpainted.draw2D("layer", Color.BLUE, true, 0, canvas, null, 1, Ice2DLightPolyhedronMeshNode.NO_FRONT_EDGE);
		assertNull(unpainted.getIce2DNode());
	}

	@Test
	public void selectionShapePickingCuttingAndDestroying() {
		MovedHost host = new MovedHost();
		host.mesh.set2DDrawStyle(DrawStyle.SolidWithLines);
		Ice2DContainer canvas = new Ice2DContainer();
		host.mesh.draw2D("layer", Color.BLUE, true, 0, canvas, null, 1, Ice2DLightPolyhedronMeshNode.NO_FRONT_EDGE);
		Ice2DLightPolyhedronMeshNode node = (Ice2DLightPolyhedronMeshNode) host.mesh.getIce2DNode();
		paint(canvas, true);
		// Bounds are in pixels from the last paint, at 10 a unit.
		assertEquals(new Rectangle(40, 20, 100, 200), node.getSelectionShape().getBounds());
		// its fill shapes are its own, though a smaller box was painted since
		MovedHost smaller = new MovedHost();
		smaller.mesh = TestHosts.box(new PolyhedronMesh(smaller), 0, 0, 0, 5, 5, 5);
		Ice2DContainer other = new Ice2DContainer();
		smaller.mesh.draw2D("layer", Color.BLUE, true, 0, other, null, 1, Ice2DLightPolyhedronMeshNode.NO_FRONT_EDGE);
		paint(other, true);
		ArrayList<Shape> fill = new ArrayList<Shape>();
		assertEquals(1, node.getSelectionShapesForFill(fill));
		assertEquals(new Rectangle(40, 20, 100, 200), fill.get(0).getBounds());

		// painted at one pixel a unit from (0, 0), the face covers x 2-12, y 0-20
		paint(canvas, false);
		// The ray points straight down at world (7, 10), the middle of the face.
		Ray ray = new Ray(new Point3f(7, 10, 100), new Vector3f(0, 0, -1));
		// Not pickable until setSingleLinePickable(true), though the point is inside the face.
		assertNull(node.pick(ray, new Point3f(7, 10, 0)));
		node.setSingleLinePickable(true);
		assertSame(host, node.pick(ray, new Point3f(7, 10, 0)));
		// x = 1 lies left of the face's x 2-12.
		assertNull(node.pick(ray, new Point3f(1, 10, 0)));
		// The rectangle x 10-15, y 15-25 overlaps the face at x 10-12, y 15-20.
		Set<Selectable> picked = node.pickInCube(new BoundingCube(), new Rectangle(10, 15, 5, 10), new HashSet<Selectable>());
		assertEquals(1, picked.size());
		assertTrue(picked.contains(host));
		// x 13-18 lies past the face's right edge at 12.
		assertTrue(node.pickInCube(new BoundingCube(), new Rectangle(13, 0, 5, 5), new HashSet<Selectable>()).isEmpty());

		// Cutting takes the node off the canvas, but the mesh keeps it. Drawing again puts the
		// same node back, while destroying drops it.
		host.mesh.cutFromTree2D();
		assertFalse(canvas.containsNode(node));
		assertSame(node, host.mesh.getIce2DNode());
		assertEquals(WHITE, rgb(paint(canvas, true), 90, 120));
		host.mesh.draw2D("layer", Color.BLUE, true, 0, canvas, null, 1, Ice2DLightPolyhedronMeshNode.NO_FRONT_EDGE);
		assertTrue(canvas.containsNode(node));
		host.mesh.destroy2D();
		assertFalse(canvas.containsNode(node));
		assertNull(host.mesh.getIce2DNode());
	}
}

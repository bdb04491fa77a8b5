// Stand-in for the ICE CAD host's 2D canvas (net.dirtt.icebox, not rebuilt): keeps what is set so polyhedron's code runs.
package net.dirtt.icebox.canvas2d;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import net.dalmedex.icecore.basemodule.interfaces.lightweight.Paintable;
import net.dalmedex.icecore.basemodule.interfaces.lightweight.Selectable;
import net.dirtt.icelib.main.BoundingCube;
import net.dirtt.utilities.Ray;

/**
 * A node that paints a paintable entity on a layer. Subclasses do the painting and picking;
 * the work objects below are shared by all light nodes and guarded by PAINT_LOCK.
 */
public class Ice2DLightNode extends Ice2DNode {
	protected static final ReentrantLock PAINT_LOCK = new ReentrantLock();
	/** From the painted entity's space to the graphics' space, built while painting; identity until then. */
	protected static final Matrix4f PAINT_MATRIX = new Matrix4f();
	protected static final Matrix4f WORK_MATRIX = new Matrix4f();
	protected static final Rectangle CLIP_RECTANGLE = new Rectangle();

	static {
		PAINT_MATRIX.setIdentity();
		WORK_MATRIX.setIdentity();
	}

	protected final Paintable paintable;
	private final String layerName;
	private boolean selectable;
	private boolean semiTransparent;
	private final Vector3f pseudoRotate = new Vector3f();
	private final Vector3f pseudoTranslate = new Vector3f();
	private final Matrix4f manipulationMatrix = new Matrix4f();
	private boolean hasManipulationMatrix;

	public Ice2DLightNode(Paintable paintable, String layerName) {
		this.paintable = paintable;
		this.layerName = layerName;
		manipulationMatrix.setIdentity();
	}

	/**
	 * Paints nothing itself: subclasses paint their entity.
	 */
	@Override
	protected void paint(Graphics2D g, Transform3D viewTransform, Matrix4f rootMatrix, byte levelOfDetail) {
	}

	/**
	 * Picks nothing itself: subclasses pick by their shapes.
	 *
	 * @return null
	 */
	public Selectable pick(Ray worldRay, Point3f pickWorldPoint) {
		return null;
	}

	/**
	 * Picks nothing itself: subclasses add their entity when it lies in the cube.
	 *
	 * @return the given set
	 */
	public Set<Selectable> pickInCube(BoundingCube selectionWorldCube, Shape worldSelShape, Set<Selectable> containedList) {
		return containedList;
	}

	/**
	 * @return the paintable if it is selectable, otherwise null
	 */
	public Selectable getEntity() {
		if (paintable instanceof Selectable)
			return (Selectable) paintable;
		return null;
	}

	public Paintable getPaintable() {
		return paintable;
	}

	public String getLayerName() {
		return layerName;
	}

	/**
	 * @return true if the areas of the two shapes overlap
	 */
	protected boolean shapesIntersect(Shape a, Shape b) {
		Area area = new Area(a);
		area.intersect(new Area(b));
		return !area.isEmpty();
	}

	/**
	 * Draws the shape dashed in the colour, with the width of the stroke (or of the graphics' stroke when it is null).
	 */
	protected void paintMovingDashShape(Graphics2D g, Shape shape, Stroke stroke, Color color) {
		Stroke oldStroke = g.getStroke();
		Color oldColor = g.getColor();
		Stroke base = stroke != null ? stroke : oldStroke;
		float width = 1.0f;
		if (base instanceof BasicStroke)
			width = ((BasicStroke) base).getLineWidth();
		g.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 6.0f, 4.0f }, 0.0f));
		g.setColor(color);
		g.draw(shape);
		g.setStroke(oldStroke);
		g.setColor(oldColor);
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public boolean isSemiTransparent() {
		return semiTransparent;
	}

	public void setSemiTransparent(boolean semiTransparent) {
		this.semiTransparent = semiTransparent;
	}

	/**
	 * Sets the pseudo rotation and translation back to zero and drops the manipulation matrix.
	 */
	public void resetPseudoMatrices() {
		pseudoRotate.set(0, 0, 0);
		pseudoTranslate.set(0, 0, 0);
		manipulationMatrix.setIdentity();
		hasManipulationMatrix = false;
	}

	public Vector3f getPseudoRotate() {
		return pseudoRotate;
	}

	public Vector3f getPseudoTranslate() {
		return pseudoTranslate;
	}

	public boolean hasManipulationMatrix() {
		return hasManipulationMatrix;
	}

	public Matrix4f getManiuplationMatrix() {
		return manipulationMatrix;
	}
}

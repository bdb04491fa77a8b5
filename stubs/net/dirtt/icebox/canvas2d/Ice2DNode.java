// Stand-in for the ICE CAD host's 2D canvas (net.dirtt.icebox, not rebuilt): keeps what is set so polyhedron's code runs.
package net.dirtt.icebox.canvas2d;

import java.awt.Graphics2D;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4f;

/**
 * A node of the 2D scene: it has a parent container and can be shown or hidden.
 */
public class Ice2DNode {
	protected Ice2DContainer parent;
	private boolean visible = true;

	/**
	 * Paints the node. This base paints nothing.
	 *
	 * @param g the graphics to paint on
	 * @param viewTransform from world space to the graphics' space
	 * @param rootMatrix from the parent container's space to world space
	 * @param levelOfDetail the canvas's level of detail; 0 here
	 */
	protected void paint(Graphics2D g, Transform3D viewTransform, Matrix4f rootMatrix, byte levelOfDetail) {
	}

	public Ice2DContainer getParent() {
		return parent;
	}

	/**
	 * Takes the node out of its container, if it is in one.
	 */
	public void removeFromParent() {
		if (parent != null)
			parent.remove(this);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}

// Stand-in for the ICE CAD host's 2D canvas (net.dirtt.icebox, not rebuilt): keeps what is set so polyhedron's code runs.
package net.dirtt.icebox.canvas2d;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4f;

/**
 * A node holding other nodes. The canvas paints a scene by painting its root container.
 */
public class Ice2DContainer extends Ice2DNode {
	private final List<Ice2DNode> nodes = new ArrayList<Ice2DNode>();

	public void add(Ice2DNode node) {
		nodes.add(node);
		node.parent = this;
	}

	public void remove(Ice2DNode node) {
		nodes.remove(node);
		node.parent = null;
	}

	public boolean containsNode(Ice2DNode node) {
		return nodes.contains(node);
	}

	/**
	 * Paints the scene held by this container, as the canvas does: the container's space is world space.
	 * With no clip set on the graphics, it paints over all of it.
	 *
	 * @param g the graphics to paint on, e.g. that of a BufferedImage
	 * @param viewTransform from world space to the graphics' space (pixels)
	 */
	public void paint(Graphics2D g, Transform3D viewTransform) {
		Shape oldClip = g.getClip();
		if (oldClip == null)
			g.setClip(g.getDeviceConfiguration().getBounds());
		Matrix4f rootMatrix = new Matrix4f();
		rootMatrix.setIdentity();
		paint(g, viewTransform, rootMatrix, (byte) 0);
		g.setClip(oldClip);
	}

	/**
	 * Paints each visible node in the order they were added.
	 */
	@Override
	protected void paint(Graphics2D g, Transform3D viewTransform, Matrix4f rootMatrix, byte levelOfDetail) {
		for (Ice2DNode node : nodes) {
			if (node.isVisible())
				node.paint(g, viewTransform, rootMatrix, levelOfDetail);
		}
	}
}

// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.scenegraph;

import java.util.ArrayList;

/**
 * A node that keeps children, in the order they were added.
 */
public abstract class GroupNode extends Node {
	private final ArrayList<Node> children = new ArrayList<Node>();

	public void addChild(Node child) {
		children.add(child);
		child.parent = this;
	}

	public void removeChild(Node child) {
		children.remove(child);
		child.parent = null;
	}

	public int numChildren() {
		return children.size();
	}

	public Node getChild(int index) {
		return children.get(index);
	}
}

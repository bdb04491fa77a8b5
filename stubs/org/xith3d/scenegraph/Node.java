// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.scenegraph;

/**
 * A node of the scene graph; knows the group it was added to.
 */
public abstract class Node {
	GroupNode parent = null;

	public GroupNode getParent() {
		return parent;
	}

	/** Takes this node out of its parent group, if it has one. */
	public void removeFromParentGroup() {
		if (parent != null)
			parent.removeChild(this);
	}
}

// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.scenegraph;

/**
 * A group that shows one of its children: the one whichChild names (-1, none, when made).
 */
public class Switch extends Group {
	private int whichChild = -1;

	public Switch() {
	}

	public void setWhichChild(int whichChild) {
		this.whichChild = whichChild;
	}

	public int getWhichChild() {
		return whichChild;
	}
}

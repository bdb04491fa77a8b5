// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.scenegraph;

/**
 * Lines: every two vertices make one.
 */
public class LineArray extends Geometry {

	public LineArray(int vertexCount) {
		super(vertexCount);
	}
}

// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.scenegraph;

/**
 * Triangles: every three vertices make one.
 */
public class TriangleArray extends Geometry {

	public TriangleArray(int vertexCount) {
		super(vertexCount);
	}
}

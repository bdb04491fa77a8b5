// Stand-in for the ICE CAD host's 3D viewer (net.dirtt.icebox.ice3dviewer, not rebuilt): keeps what is set so polyhedron's code runs.
package net.dirtt.icebox.ice3dviewer;

import javax.vecmath.Matrix4f;

/**
 * The viewer's view matrix: the identity until one is set.
 */
public class Xith3DViewTransform {
	private static final Matrix4f viewMatrix = new Matrix4f(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);

	public static Matrix4f getViewMatrix() {
		return viewMatrix;
	}

	/** Keeps a copy of matrix as the view matrix. */
	public static void setViewMatrix(Matrix4f matrix) {
		viewMatrix.set(matrix);
	}
}

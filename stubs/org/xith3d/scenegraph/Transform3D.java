// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.scenegraph;

import org.openmali.vecmath2.Matrix4f;
import org.openmali.vecmath2.Point3f;
import org.openmali.vecmath2.Tuple3f;

/**
 * Xith3D's transform: an OpenMaLi matrix M; a point p becomes M * p.
 */
public class Transform3D {
	private final Matrix4f matrix;

	/** The identity. */
	public Transform3D() {
		matrix = new Matrix4f();
		matrix.setIdentity();
	}

	/** A transform by a copy of mat. */
	public Transform3D(Matrix4f mat) {
		matrix = new Matrix4f(mat);
	}

	/** The transform's own matrix. */
	public Matrix4f getMatrix4f() {
		return matrix;
	}

	/** Puts the translation (the last column) into t. */
	public void getTranslation(Tuple3f t) {
		t.set(matrix.get(0, 3), matrix.get(1, 3), matrix.get(2, 3));
	}

	/** Transforms p in place. */
	public void transform(Point3f p) {
		float x = p.x();
		float y = p.y();
		float z = p.z();
		p.set(matrix.get(0, 0) * x + matrix.get(0, 1) * y + matrix.get(0, 2) * z + matrix.get(0, 3),
				matrix.get(1, 0) * x + matrix.get(1, 1) * y + matrix.get(1, 2) * z + matrix.get(1, 3),
				matrix.get(2, 0) * x + matrix.get(2, 1) * y + matrix.get(2, 2) * z + matrix.get(2, 3));
	}
}

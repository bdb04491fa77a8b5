// Stand-in: small working replacement of the maker's net.dalmedex.vecmath library (not available); only the members polyhedron calls.
package net.dalmedex.vecmath;

import javax.media.j3d.Transform3D;

import org.openmali.vecmath2.Matrix4f;
import org.openmali.vecmath2.Point3f;

/**
 * Converts javax.vecmath / Java3D values to the OpenMaLi types that Xith3D uses.
 */
public class MathLibraryConversions {

	/** The same matrix as an OpenMaLi Matrix4f. */
	public static Matrix4f toXithMatrix4f(Transform3D transform) {
		javax.vecmath.Matrix4f mat = new javax.vecmath.Matrix4f();
		transform.get(mat);
		Matrix4f result = new Matrix4f();
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 4; col++)
				result.set(row, col, mat.getElement(row, col));
		return result;
	}

	public static Point3f toXithPoint3f(javax.vecmath.Point3f p) {
		return new Point3f(p.x, p.y, p.z);
	}
}

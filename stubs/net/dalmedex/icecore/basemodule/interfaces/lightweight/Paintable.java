// Stand-in for the ICE CAD host's lightweight interfaces (net.dalmedex.icecore, not rebuilt): keeps what is set so polyhedron's code runs.
package net.dalmedex.icecore.basemodule.interfaces.lightweight;

import javax.vecmath.Matrix4f;

import net.dirtt.icelib.main.BoundingCube;
import net.dirtt.utilities.Ray;

/**
 * An entity that a 2D node paints. The library's caller implements it.
 */
public interface Paintable {

	/**
	 * The transforms a paintable gives for painting.
	 */
	public enum PaintingTransform {
		worldSpace
	}

	/**
	 * @return the matrix from the entity's space to world space
	 */
	public Matrix4f getEntWorldSpaceMatrix();

	/**
	 * @return the matrix of the given transform, used when painting
	 */
	public Matrix4f getTransformMatrix(PaintingTransform transform);

	public boolean isSelected();

	/**
	 * @return true if the ray touches the entity
	 */
	public boolean touch(Ray ray);

	/**
	 * @return true if the cube touches the entity
	 */
	public boolean touchCube(BoundingCube cube);
}

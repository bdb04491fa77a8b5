// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.scenegraph;

import org.xith3d.render.preprocessing.RenderAtom;

/**
 * Reaches what the renderer keeps on scene-graph nodes.
 */
public class _SG_PrivilegedAccess {

	/** The shape's one render atom, made the first time it is asked for. */
	public static RenderAtom<Shape3D> getAtom(Shape3D shape) {
		if (shape.atom == null)
			shape.atom = new RenderAtom<Shape3D>(shape);
		return shape.atom;
	}
}

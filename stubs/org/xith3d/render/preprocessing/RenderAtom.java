// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.render.preprocessing;

import org.xith3d.scenegraph.Node;

/**
 * What the renderer draws for one node, with the sort value the renderer gives it (its distance from the eye; 0 when
 * made).
 */
public class RenderAtom<T extends Node> {
	private final T node;
	private float sortValue = 0.0f;

	public RenderAtom(T node) {
		this.node = node;
	}

	public T getNode() {
		return node;
	}

	public float getSortValue() {
		return sortValue;
	}

	public void setSortValue(float sortValue) {
		this.sortValue = sortValue;
	}
}

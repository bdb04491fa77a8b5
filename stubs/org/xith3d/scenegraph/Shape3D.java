// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.scenegraph;

import org.xith3d.render.preprocessing.RenderAtom;

/**
 * A shape: keeps its geometry, appearance, name and visibility.
 */
public class Shape3D extends Node {
	private Geometry geometry = null;
	private Appearance appearance = null;
	private String name = null;
	private boolean visible = true;
	/** The shape's one render atom, made by _SG_PrivilegedAccess.getAtom. */
	RenderAtom<Shape3D> atom = null;

	public Shape3D() {
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public Appearance getAppearance() {
		return appearance;
	}

	public void setAppearance(Appearance appearance) {
		this.appearance = appearance;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** The renderer's appearance cache; there is none here, so this does nothing. */
	public void clearCachedAppearancesWithMask(int mask) {
	}
}

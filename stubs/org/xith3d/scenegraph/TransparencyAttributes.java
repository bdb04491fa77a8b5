// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.scenegraph;

/**
 * A transparency from 0 (opaque) to 1.
 */
public class TransparencyAttributes {
	private final float transparency;

	public TransparencyAttributes(float transparency) {
		this.transparency = transparency;
	}

	public float getTransparency() {
		return transparency;
	}
}

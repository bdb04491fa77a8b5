// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.scenegraph;

import org.jagatoo.opengl.enums.ShadeModel;
import org.openmali.vecmath2.Colorf;

/**
 * A colour and a shade model.
 */
public class ColoringAttributes {
	public static final ShadeModel FASTEST = ShadeModel.FASTEST;

	private final Colorf color;
	private final ShadeModel shadeModel;

	public ColoringAttributes(Colorf color, ShadeModel shadeModel) {
		this.color = color;
		this.shadeModel = shadeModel;
	}

	public Colorf getColor() {
		return color;
	}

	public ShadeModel getShadeModel() {
		return shadeModel;
	}
}

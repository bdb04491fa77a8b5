// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.scenegraph;

import java.awt.image.BufferedImage;

/**
 * A texture over an image.
 */
public class Texture2D {
	private final BufferedImage image;

	public Texture2D(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage getImage() {
		return image;
	}
}

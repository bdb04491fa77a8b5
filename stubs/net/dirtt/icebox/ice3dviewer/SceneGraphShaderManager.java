// Stand-in for the ICE CAD host's 3D viewer (net.dirtt.icebox.ice3dviewer, not rebuilt): keeps what is set so polyhedron's code runs.
package net.dirtt.icebox.ice3dviewer;

import java.awt.image.BufferedImage;

import org.xith3d.scenegraph.Texture2D;

public class SceneGraphShaderManager {
	private static Texture2D plainWhiteTexture = null;

	/** A texture over a 1x1 white image, made the first time it is asked for. */
	public static Texture2D getPlainWhiteTexture() {
		if (plainWhiteTexture == null) {
			BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, 0xFFFFFF);
			plainWhiteTexture = new Texture2D(image);
		}
		return plainWhiteTexture;
	}
}

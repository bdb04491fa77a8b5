// Stand-in: small working replacement of the maker's net.dalmedex.icebox.utilities library (not available); only the members polyhedron calls.
package net.dalmedex.icebox.utilities;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.xith3d.scenegraph.Texture2D;

/**
 * Makes textures over images.
 */
public class ImagePool {
	private static final ImagePool imagePool = new ImagePool();

	public static ImagePool getImagePool() {
		return imagePool;
	}

	/**
	 * A texture over the image. The two flags of the host's pool (mip-mapping and the like) do not matter here. The
	 * host's pool may fail to load an image, hence the IOException; this one does not throw it.
	 */
	public Texture2D getTexture(BufferedImage image, boolean flag1, boolean flag2) throws IOException {
		return new Texture2D(image);
	}
}

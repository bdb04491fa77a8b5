// Stand-in: small working replacement of the maker's net.dalmedex.icebox.utilities library (not available); only the members polyhedron calls.
package net.dalmedex.icebox.utilities;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Random;

public class ImageUtilities {
	private static BufferedImage noiseImage = null;

	/**
	 * A 64x64 grey image of random light noise (values 192-255), made once; meant to be laid over a colour
	 * (modulate) to give a surface some grain.
	 */
	public static synchronized BufferedImage getNoiseImage() {
		if (noiseImage == null) {
			noiseImage = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
			WritableRaster raster = noiseImage.getRaster();
			Random random = new Random();
			for (int y = 0; y < 64; y++)
				for (int x = 0; x < 64; x++)
					raster.setSample(x, y, 0, 192 + random.nextInt(64));
		}
		return noiseImage;
	}
}

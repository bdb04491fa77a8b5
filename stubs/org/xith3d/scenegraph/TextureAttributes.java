// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.scenegraph;

import org.jagatoo.opengl.enums.TextureCombineMode;
import org.jagatoo.opengl.enums.TextureMode;

/**
 * A texture mode with a combine mode or a texture transform (either may be null).
 */
public class TextureAttributes {
	private final TextureMode textureMode;
	private final TextureCombineMode combineMode;
	private final Transform3D textureTransform;

	public TextureAttributes(TextureMode textureMode, TextureCombineMode combineMode, Transform3D textureTransform) {
		this.textureMode = textureMode;
		this.combineMode = combineMode;
		this.textureTransform = textureTransform;
	}

	public TextureMode getTextureMode() {
		return textureMode;
	}

	public TextureCombineMode getCombineMode() {
		return combineMode;
	}

	public Transform3D getTextureTransform() {
		return textureTransform;
	}
}

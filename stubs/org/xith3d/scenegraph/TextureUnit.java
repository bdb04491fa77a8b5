// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.scenegraph;

/**
 * A texture with its attributes (either may be null).
 */
public class TextureUnit {
	private final Texture2D texture;
	private final TextureAttributes textureAttributes;

	public TextureUnit(Texture2D texture, TextureAttributes textureAttributes) {
		this.texture = texture;
		this.textureAttributes = textureAttributes;
	}

	public Texture2D getTexture() {
		return texture;
	}

	public TextureAttributes getTextureAttributes() {
		return textureAttributes;
	}
}

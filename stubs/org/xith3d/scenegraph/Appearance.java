// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.scenegraph;

/**
 * Keeps the attribute objects and texture units set on it.
 */
public class Appearance {
	private ColoringAttributes coloringAttributes = null;
	private LineAttributes lineAttributes = null;
	private PolygonAttributes polygonAttributes = null;
	private RenderingAttributes renderingAttributes = null;
	private TransparencyAttributes transparencyAttributes = null;
	/** Texture units 0 to 7. */
	private final TextureUnit[] textureUnits = new TextureUnit[8];

	public Appearance() {
	}

	public ColoringAttributes getColoringAttributes() {
		return coloringAttributes;
	}

	public void setColoringAttributes(ColoringAttributes coloringAttributes) {
		this.coloringAttributes = coloringAttributes;
	}

	public LineAttributes getLineAttributes() {
		return lineAttributes;
	}

	public void setLineAttributes(LineAttributes lineAttributes) {
		this.lineAttributes = lineAttributes;
	}

	public PolygonAttributes getPolygonAttributes() {
		return polygonAttributes;
	}

	public void setPolygonAttributes(PolygonAttributes polygonAttributes) {
		this.polygonAttributes = polygonAttributes;
	}

	public RenderingAttributes getRenderingAttributes() {
		return renderingAttributes;
	}

	public void setRenderingAttributes(RenderingAttributes renderingAttributes) {
		this.renderingAttributes = renderingAttributes;
	}

	public TransparencyAttributes getTransparencyAttributes() {
		return transparencyAttributes;
	}

	public void setTransparencyAttributes(TransparencyAttributes transparencyAttributes) {
		this.transparencyAttributes = transparencyAttributes;
	}

	public TextureUnit getTextureUnit(int unit) {
		return textureUnits[unit];
	}

	public void setTextureUnit(int unit, TextureUnit textureUnit) {
		textureUnits[unit] = textureUnit;
	}
}

// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.scenegraph;

/**
 * How polygons are drawn: as lines or filled, which faces are culled, and the polygon offset.
 */
public class PolygonAttributes {

	public static enum DrawMode {
		LINE, FILL
	}

	public static enum FaceCullMode {
		NONE, BACK
	}

	public static final DrawMode POLYGON_LINE = DrawMode.LINE;
	public static final DrawMode POLYGON_FILL = DrawMode.FILL;
	public static final FaceCullMode CULL_NONE = FaceCullMode.NONE;
	public static final FaceCullMode CULL_BACK = FaceCullMode.BACK;

	private final DrawMode drawMode;
	private final FaceCullMode faceCullMode;
	private final float polygonOffset;

	public PolygonAttributes(DrawMode drawMode, FaceCullMode faceCullMode, float polygonOffset) {
		this.drawMode = drawMode;
		this.faceCullMode = faceCullMode;
		this.polygonOffset = polygonOffset;
	}

	public DrawMode getDrawMode() {
		return drawMode;
	}

	public FaceCullMode getFaceCullMode() {
		return faceCullMode;
	}

	public float getPolygonOffset() {
		return polygonOffset;
	}
}

// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.scenegraph;

/**
 * Line width, pattern and antialiasing.
 */
public class LineAttributes {

	public static enum LinePattern {
		SOLID
	}

	public static final LinePattern PATTERN_SOLID = LinePattern.SOLID;

	private final float lineWidth;
	private final LinePattern linePattern;
	private final boolean antialiasing;

	public LineAttributes(float lineWidth, LinePattern linePattern, boolean antialiasing) {
		this.lineWidth = lineWidth;
		this.linePattern = linePattern;
		this.antialiasing = antialiasing;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public LinePattern getLinePattern() {
		return linePattern;
	}

	public boolean isLineAntialiasingEnabled() {
		return antialiasing;
	}
}

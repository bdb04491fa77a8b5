// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.scenegraph;

import org.jagatoo.opengl.enums.TestFunction;

/**
 * Depth buffer use: whether it is tested and written, the alpha test value and the depth test function.
 */
public class RenderingAttributes {
	public static final TestFunction LESS_OR_EQUAL = TestFunction.LESS_OR_EQUAL;

	private final boolean depthBufferEnabled;
	private final boolean depthBufferWriteEnabled;
	private final float alphaTestValue;
	private final TestFunction depthTestFunction;

	public RenderingAttributes(boolean depthBufferEnabled, boolean depthBufferWriteEnabled, float alphaTestValue, TestFunction depthTestFunction) {
		this.depthBufferEnabled = depthBufferEnabled;
		this.depthBufferWriteEnabled = depthBufferWriteEnabled;
		this.alphaTestValue = alphaTestValue;
		this.depthTestFunction = depthTestFunction;
	}

	public boolean isDepthBufferEnabled() {
		return depthBufferEnabled;
	}

	public boolean isDepthBufferWriteEnabled() {
		return depthBufferWriteEnabled;
	}

	public float getAlphaTestValue() {
		return alphaTestValue;
	}

	public TestFunction getDepthTestFunction() {
		return depthTestFunction;
	}
}

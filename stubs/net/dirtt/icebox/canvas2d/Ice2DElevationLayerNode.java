// Stand-in for the ICE CAD host's 2D canvas (net.dirtt.icebox, not rebuilt): keeps what is set so polyhedron's code runs.
package net.dirtt.icebox.canvas2d;

/**
 * A container for an elevation view's layer. Mesh nodes in it draw their faces as lines.
 */
public class Ice2DElevationLayerNode extends Ice2DContainer {
}

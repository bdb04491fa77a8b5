// Stand-in for the ICE CAD host's library (net.dirtt.icelib, not rebuilt): keeps what is set so polyhedron's code runs.
package net.dirtt.icelib.main;

/**
 * An entity of the design. A mesh host may also be one: then the mesh asks it for its solution.
 */
public interface EntityObject {
	public SolutionSetting getSolution();
}

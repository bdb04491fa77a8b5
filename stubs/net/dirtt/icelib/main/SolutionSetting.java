// Stand-in for the ICE CAD host's library (net.dirtt.icelib, not rebuilt): keeps what is set so polyhedron's code runs.
package net.dirtt.icelib.main;

/**
 * A solution of the design. The main solution is the usual one.
 */
public class SolutionSetting {
	public boolean isMainSolution = true;
}

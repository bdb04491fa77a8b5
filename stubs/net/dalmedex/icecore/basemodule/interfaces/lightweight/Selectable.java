// Stand-in for the ICE CAD host's lightweight interfaces (net.dalmedex.icecore, not rebuilt): keeps what is set so polyhedron's code runs.
package net.dalmedex.icecore.basemodule.interfaces.lightweight;

/**
 * Something the user can select on the canvas. A 2D node's pick gives back its selectable entity.
 */
public interface Selectable {
}

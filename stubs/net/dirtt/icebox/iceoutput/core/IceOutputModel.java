// Stand-in for the ICE CAD host's output module (net.dirtt.icebox.iceoutput, not rebuilt): keeps what is set so polyhedron's code runs.
package net.dirtt.icebox.iceoutput.core;

import java.awt.Graphics2D;

/**
 * The host's plot output. There is no plotter here: every Graphics2D is a screen or image one.
 */
public class IceOutputModel {

	/**
	 * @return true if the graphics paints a plot; always false here
	 */
	public static boolean isPlotGraphics(Graphics2D g) {
		return false;
	}
}

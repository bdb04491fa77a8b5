// Stand-in: small working replacement of the maker's net.dirtt.xmlFiles library (not available); only the members polyhedron calls.
package net.dirtt.xmlFiles;

import javax.vecmath.Point3d;

import net.dalmedex.icebox.utilities.Node;

public class XmlFileUtilities {

	/** The text of the node's child element with that name, or the default if there is no such child. */
	public static String getStringValueFromXML(String name, Node node, String defaultValue) {
		Node child = node.getChild(name);
		return child == null ? defaultValue : child.getText();
	}

	/** The number in the node's child element with that name, or the default if there is no such child. */
	public static int getIntValueFromXML(String name, Node node, int defaultValue) {
		Node child = node.getChild(name);
		return child == null ? defaultValue : Integer.parseInt(child.getText().trim());
	}

	/** Parses a point as Point3d.toString writes it: "(x, y, z)". */
	public static Point3d stringToPoint3d(String s) {
		String[] values = s.trim().replace("(", "").replace(")", "").split(",");
		return new Point3d(Double.parseDouble(values[0].trim()), Double.parseDouble(values[1].trim()), Double.parseDouble(values[2].trim()));
	}
}

// Stand-in: small working replacement of the maker's net.dalmedex.icebox.utilities library (not available); only the members polyhedron calls.
package net.dalmedex.icebox.utilities;

import java.util.LinkedHashSet;

/**
 * Keeps each value once, in the order first added; toString prints them.
 */
public class ValueSet<T> extends LinkedHashSet<T> {
	private static final long serialVersionUID = 1L;
}

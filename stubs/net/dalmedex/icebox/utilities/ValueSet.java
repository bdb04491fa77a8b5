// Stand-in: small working replacement of the maker's net.dalmedex.icebox.utilities library (not available); only the members polyhedron calls.
package net.dalmedex.icebox.utilities;

import java.util.ArrayList;

/**
 * Keeps each value once, by the values' equals, in the order first added; toString prints them.
 */
public class ValueSet<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean add(T value) {
		return !contains(value) && super.add(value);
	}
}

// Stand-in: small working replacement of the maker's net.dirtt.utilities library (not available); only the members polyhedron calls.
package net.dirtt.utilities;

import java.util.Objects;

/**
 * Two values; the fields are public and may be changed. Equal to another pair holding equal values.
 */
public class Pair<A, B> {
	public A first;
	public B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> other = (Pair<?, ?>) o;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}

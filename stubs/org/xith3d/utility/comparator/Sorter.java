// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.utility.comparator;

import java.util.Arrays;
import java.util.Comparator;

public class Sorter {

	/** Sorts a[lo..hi], hi included, with the comparator; equal elements keep their order. */
	public static <E> void quickSort(E[] a, int lo, int hi, Comparator<? super E> comparator) {
		Arrays.sort(a, lo, hi + 1, comparator);
	}
}

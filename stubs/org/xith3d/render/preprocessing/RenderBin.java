// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.render.preprocessing;

/**
 * The atoms the renderer draws in one pass, in drawing order.
 */
public class RenderBin {

	/**
	 * A growing array of atoms; getRawArray() is the array itself, so writing into it changes the bin.
	 */
	public static class DynamicAtomArray {
		private RenderAtom<?>[] atoms = new RenderAtom<?>[16];
		private int size = 0;

		public void add(RenderAtom<?> atom) {
			if (size == atoms.length) {
				RenderAtom<?>[] bigger = new RenderAtom<?>[atoms.length * 2];
				System.arraycopy(atoms, 0, bigger, 0, size);
				atoms = bigger;
			}
			atoms[size++] = atom;
		}

		public int size() {
			return size;
		}

		public RenderAtom<?> get(int index) {
			return atoms[index];
		}

		public RenderAtom<?>[] getRawArray() {
			return atoms;
		}
	}

	private final DynamicAtomArray atoms = new DynamicAtomArray();

	public RenderBin() {
	}

	public DynamicAtomArray getAtoms() {
		return atoms;
	}
}

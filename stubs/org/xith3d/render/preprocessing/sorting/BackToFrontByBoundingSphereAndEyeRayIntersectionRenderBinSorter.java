// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.render.preprocessing.sorting;

import java.util.Comparator;

import org.xith3d.render.preprocessing.RenderAtom;
import org.xith3d.render.preprocessing.RenderBin;
import org.xith3d.scenegraph.Transform3D;
import org.xith3d.utility.comparator.Sorter;

/**
 * Puts the atoms of a bin back to front: the greatest sort value (the farthest from the eye) first. The renderer gives
 * the atoms their sort values; here they are what was set, so atoms with equal values keep their order.
 */
public class BackToFrontByBoundingSphereAndEyeRayIntersectionRenderBinSorter implements Comparator<RenderAtom<?>> {

	public BackToFrontByBoundingSphereAndEyeRayIntersectionRenderBinSorter() {
	}

	public int compare(RenderAtom<?> atom1, RenderAtom<?> atom2) {
		return Float.compare(atom2.getSortValue(), atom1.getSortValue());
	}

	/** Sorts the bin's atoms back to front; the view transform is not used here. */
	public void sortRenderBin(RenderBin renderBin, Transform3D viewTransform) {
		RenderBin.DynamicAtomArray atoms = renderBin.getAtoms();
		Sorter.quickSort(atoms.getRawArray(), 0, atoms.size() - 1, this);
	}
}

/*
 * Reorders the face atoms of polyhedron meshes inside a render bin after the inherited sort has
 * run. secondarySortPass collects those atoms in bin order. matrixSort groups them by mesh, orders
 * the distinct meshes with MatrixSorter, then orders each mesh's faces with this sorter's own
 * comparison. The result is written back into the slots the face atoms held, so other atoms keep
 * their positions. The view position, pair matrix and face shape set are instance state reused
 * across calls.
 */
package com.dalmedex.polyhedron.mesh;

import com.dalmedex.polyhedron.mesh.sorting.MatrixSorter;
import com.dalmedex.polyhedron.utils.PolyhedronMeshFaceShape;
import com.dalmedex.polyhedron.utils.PolyhedronMeshSortHelper;

import java.util.HashSet;
import java.util.LinkedList;

import org.openmali.vecmath2.Point3f;
import org.xith3d.render.preprocessing.RenderAtom;
import org.xith3d.render.preprocessing.RenderBin;
import org.xith3d.render.preprocessing.sorting.BackToFrontByBoundingSphereAndEyeRayIntersectionRenderBinSorter;
import org.xith3d.scenegraph.Transform3D;
import org.xith3d.scenegraph._SG_PrivilegedAccess;
import org.xith3d.utility.comparator.Sorter;

public class PolyhedronMeshSorter extends BackToFrontByBoundingSphereAndEyeRayIntersectionRenderBinSorter
{

	/**
	 * Eye position taken from the view transform's translation; when a call gets a null transform,
	 * the previous value (initially the origin) is reused.
	 */
	Point3f viewPosition = new Point3f();
	
	public PolyhedronMeshSorter()
	{
		super();
	}
	
    /**
     * The inherited sort runs first, and the secondary pass then only permutes face atoms among
     * the slots they ended up in.
     */
    @Override
    public void sortRenderBin( RenderBin renderBin, Transform3D viewTransform )
    {
		super.sortRenderBin(renderBin, viewTransform);
		secondarySortPass(renderBin, viewTransform);
    }

    /**
     * Re-sorts the polyhedron mesh face atoms of the bin by mesh order relative to the view position,
     * leaving all other atoms in place.
     * @param renderBin the bin to sort
     * @param viewTransform the current view transform, may be null
     */
	private void secondarySortPass( RenderBin renderBin, Transform3D viewTransform) 
	{
		if (viewTransform != null)
		{
			viewTransform.getTranslation(viewPosition);
		}
		
		RenderBin.DynamicAtomArray atoms = renderBin.getAtoms();

        int faceAtomsCount = 0;
        for ( int i = 0; i < atoms.size(); i++ )
        {
            RenderAtom<?> atom = atoms.get( i );
            // The same instanceof test is used here, in extractFaceAtomsArray and in
            // placeSortedFaceAtomsBackInBin, so the count, the extracted array and the write-back
            // all refer to the same slots.
            if ( atom.getNode() instanceof PolyhedronMeshFaceShape )
            {
            	faceAtomsCount++;
            }
		}
        
        // A bin with no face atoms keeps the order the inherited sort produced.
        if (faceAtomsCount > 0)
        {
            RenderAtom<?> [] faceAtoms = extractFaceAtomsArray(atoms, faceAtomsCount);
            
            faceAtoms = matrixSort(faceAtoms, viewTransform);
            placeSortedFaceAtomsBackInBin(atoms, faceAtoms);
        }

	}
	
	/**
	 * Pair matrix kept across calls while the number of distinct meshes stays the same;
	 * MatrixSorter rewrites every entry on each sort.
	 */
	private MatrixSorter.MatrixNode [] matrix = null;
	/**
	 * Shapes that have atoms in the current bin, rebuilt by fillFaceShapeSet on every call.
	 */
	private HashSet<PolyhedronMeshFaceShape> faceShapeSet = new HashSet<PolyhedronMeshFaceShape>();
	
	private RenderAtom<?> [] matrixSort(RenderAtom<?> [] unsorted, Transform3D viewTransform)
	{
		// Face atoms are reduced to their distinct meshes, so the matrix size and graph nodes
		// count meshes, not faces.
		PolyhedronMeshSortHelper [] unsortedMeshes = createSortHelperUnsortedArray(unsorted);
		RenderAtom<?> [] sorted = new RenderAtom[unsorted.length];
		PolyhedronMeshSortHelper [] sortedMeshes = new PolyhedronMeshSortHelper[unsortedMeshes.length];
		MatrixSorter.GraphNode [] unsortedGraphNodes = new MatrixSorter.GraphNode[unsortedMeshes.length];
		LinkedList<Integer> ambiguousIndexList = new LinkedList<Integer>();
		// One entry per unordered mesh pair, e.g. 4 meshes need 6 entries; the cached array is
		// replaced only when that count changes.
		int matrixSize = MatrixSorter.getMatrixSize(unsortedMeshes.length);
		if (matrix == null || matrix.length != matrixSize)
		{
			matrix = new MatrixSorter.MatrixNode[matrixSize];
		}
		
		for (PolyhedronMeshSortHelper mesh : unsortedMeshes)
		{
			// Each distinct mesh is updated for the current view before any pair is compared.
			mesh.computeForView(viewTransform, viewPosition);
		}
	
		// Must run before fillSortedArrayUsingInternalSort, which filters each mesh's shapes
		// against this set.
		fillFaceShapeSet(unsorted);
		
		MatrixSorter.sort(unsortedMeshes, sortedMeshes, matrix, unsortedGraphNodes, ambiguousIndexList, viewPosition);

		fillSortedArrayUsingInternalSort(sortedMeshes, sorted);
		
		return sorted;
	}
	
	/**
	 * Lays out atoms mesh by mesh in mesh order and sorts each mesh's run on its own. Example: if
	 * the first mesh has three shapes in the bin, they fill sorted[0..2], only that range is
	 * quick-sorted, and the next mesh starts at index 3.
	 */
	private void fillSortedArrayUsingInternalSort(PolyhedronMeshSortHelper[] sortedMeshes, RenderAtom<?>[] sorted) 
	{
		int currentIndex = 0;
		for (PolyhedronMeshSortHelper mesh : sortedMeshes)
		{
			int startIndexForMesh = currentIndex;
			// Slots MatrixSorter could not fill stay null and add no atoms.
			if (mesh != null)
			{
				// Shapes of the mesh that have no atom in this bin are skipped.
				for (PolyhedronMeshFaceShape shape : mesh.getShapeList())
				{
					if (faceShapeSet.contains(shape))
					{
						sorted[currentIndex++] = _SG_PrivilegedAccess.getAtom(shape);
					}
				}
				// Passing this as the comparator orders one mesh's faces by the inherited
				// comparison; both range ends are inclusive.
				Sorter.quickSort(sorted, startIndexForMesh, currentIndex - 1, this);
			}
		}
	}

	private void fillFaceShapeSet(RenderAtom<?> [] unsorted) 
	{
		faceShapeSet.clear();
		for (RenderAtom<?> atom : unsorted)
		{
			faceShapeSet.add((PolyhedronMeshFaceShape) atom.getNode());
		}
	}

	/**
	 * A HashSet collapses the many faces of one mesh to a single helper, so the array order
	 * follows HashSet iteration.
	 */
	private PolyhedronMeshSortHelper[] createSortHelperUnsortedArray(RenderAtom<?>[] unsorted) 
	{
		HashSet<PolyhedronMeshSortHelper> sortHelperSet = new HashSet<PolyhedronMeshSortHelper>();
		
		for (RenderAtom<?> atom : unsorted)
		{
			sortHelperSet.add(((PolyhedronMeshFaceShape) atom.getNode()).getPolyhedronMeshSortHelper());
		}
	
		PolyhedronMeshSortHelper [] unsortedMeshes = new PolyhedronMeshSortHelper[sortHelperSet.size()];
		return sortHelperSet.toArray(unsortedMeshes);
	}

	/**
	 * Walks the bin in extraction order and overwrites each face-atom slot with the next sorted
	 * atom, leaving the bin size and non-face slots unchanged.
	 */
	private void placeSortedFaceAtomsBackInBin(RenderBin.DynamicAtomArray atoms,
            RenderAtom<?> [] faceAtoms) {
		int j = 0;
		for ( int i = 0; i < atoms.size(); i++ )
        {
            RenderAtom<?> atom = atoms.get( i );
            if ( atom.getNode() instanceof PolyhedronMeshFaceShape )
            {
            	atoms.getRawArray()[i] = faceAtoms[j++]; 
            }
		}
	}

	private RenderAtom<?>[] extractFaceAtomsArray(RenderBin.DynamicAtomArray atoms, int faceAtomsCount) 
	{
		RenderAtom<?> [] array = new RenderAtom[faceAtomsCount];
		
        int j = 0;
		for ( int i = 0; i < atoms.size(); i++ )
        {
            RenderAtom<?> atom = atoms.get( i );
            if ( atom.getNode() instanceof PolyhedronMeshFaceShape )
            {
            	array[j++] = atom;
            }
		}
		
		return array;
	}
}

package com.dalmedex.polyhedron.mesh;

/**
 * This represents a polyhedron mesh that is splittable by a splitter geometry.
 */
public interface SplittableMesh {
	/**
	 * Splits this mesh into two parts along a geometry.
	 * @param part1
	 * @param part2
	 * @param geometry
	 */
	public void splitInTwo(SplittableMesh part1, SplittableMesh part2, SplitterGeometryInterface geometry);

	/**
	 * Returns the overall volume of the mesh.
	 */
    public double getVolume();
	
	/**
	 * Tells if a mesh has anything in it
	 */
	public boolean isEmpty();
	
	/**
	 * Form a deep clone of the source mesh into this mesh.
	 * @param newHost
	 * @param sourceMesh
	 */
	public void deepCloneMesh(PolyhedronMeshHostInterface newHost, SplittableMesh sourceMesh);
	
	/**
	 * Updates the internal time stamp of the mesh
	 */
	public void updateTimeStamp();

	/**
	 * Release memory or internal state
	 */
	public void clear();
}

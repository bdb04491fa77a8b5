package com.dalmedex.polyhedron.mesh;

import com.dalmedex.polyhedron.math.Plane3d;

/**
 * A plane that bounds a mesh: its faces can be cut by it and remember it. The inner plane is
 * used for the inside mesh, the outer plane for the mesh itself.
 */
public interface BoundingPlaneInterface extends SplitterGeometryInterface
{
	/** A copy of the outer plane: changing it does not change this bounding plane. */
	public Plane3d getOuterPlaneCopy();

	/** A copy of the inner plane: changing it does not change this bounding plane. */
	public Plane3d getInnerPlaneCopy();

	/** When the outer plane was last changed. */
	public long getOuterTimeStamp();

	/** When the inner plane was last changed. */
	public long getInnerTimeStamp();
}

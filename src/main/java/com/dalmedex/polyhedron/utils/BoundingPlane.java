package com.dalmedex.polyhedron.utils;

import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.mesh.BoundingPlaneInterface;

public class BoundingPlane implements BoundingPlaneInterface
{
    private Plane3d plane;
    private long timeStamp;
    private String id;

    public BoundingPlane(String id, Plane3d plane)
    {
        setPlane(plane);
        this.id = id;
    }

    @Override
    public Object clone()
    {
        // The constructor stamps a new time, and copying the stamp back makes the clone report no
        // change. The Plane3d object is shared, not copied.
        final BoundingPlane newPlane = new BoundingPlane(id, plane);
        newPlane.timeStamp = timeStamp;
        return newPlane;
    }

    public void setPlane(Plane3d plane)
    {
        // Update the time stamp if the plane has changed. If the other object is
        // an equal plane, then don't bump the time stamp.
        if (plane == null || this.plane == null  || !PolyhedronPlaneUtilities.arePlanesEqual(this.plane, plane))
        {
            // A null on either side always counts as a change, so setting null again still bumps
            // the stamp.
            this.plane = plane;
            // Stamps are System.nanoTime values, comparable only with each other within one run.
            timeStamp = System.nanoTime();
        }
    }

    /**
     * Gets a copy of the plane. The same plane is used for inner and outer.
     *  Note: Changing the copy does not update this bounding plane.
     */
    @Override
    public Plane3d getOuterPlaneCopy()
    {
        return plane != null ? new Plane3d(plane) : null;
    }

    /**
     * Gets a copy of the plane. The same plane is used for inner and outer.
     *  Note: Changing the copy does not update this bounding plane.
     */
    @Override
    public Plane3d getInnerPlaneCopy()
    {
        return getOuterPlaneCopy();
    }

    @Override
    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    @Override
    public long getInnerTimeStamp()
    {
        return timeStamp;
    }

    @Override
    public long getOuterTimeStamp()
    {
        return timeStamp;
    }
}

/*
 * Point of a polyhedron mesh in double precision that counts as equal to another mesh point whose
 * coordinates each lie within 1e-5. It also yields a float copy of itself.
 */
package com.dalmedex.polyhedron.points;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

public class MeshPoint3d extends Point3d
{
    public MeshPoint3d()
    {
        super();
    }

    public MeshPoint3d(Point3f p)
    {
        super(p);
    }

    public MeshPoint3d(Point3d p)
    {
        super(p);
    }

    public MeshPoint3d(double x, double y, double z)
    {
        super(x, y, z);
    }

    public MeshPoint3d(float x, float y, float z)
    {
        super(x, y, z);
    }

    public Point3f getPoint3f()
    {
        // Narrowing each coordinate to float can lose precision, so the copy may differ slightly
        // from this point.
        return new Point3f((float)x, (float)y, (float)z);
    }

    @Override
    public boolean equals(Object o)
    {
        try
        {
            // A null argument throws inside the call and a non-MeshPoint3d fails the cast, and
            // both are caught as false, so only mesh points can match.
            return epsilonEquals((MeshPoint3d)o, 1e-5f);
        }
        catch (NullPointerException e)
        {
            return false;
        }
        catch (ClassCastException e)
        {
            return false;
        }
    }

    /**
     * Points that are equal within the tolerance must hash alike, and no finer hash keeps that for every pair.
     */
    @Override
    public int hashCode()
    {
        return 0;
    }
}

/*
 * Measures a mesh's extent along an axis by projecting every point onto it with a dot product and
 * taking the maximum minus the minimum projection. Callers may also receive the points that reach
 * each extreme.
 */
package com.dalmedex.polyhedron.utils;

import com.dalmedex.polyhedron.mesh.PolyhedronMesh;
import com.dalmedex.polyhedron.points.MeshPoint3d;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class PolyhedronMeshUtilities
{
    public static double calculateDimensionInAxis(PolyhedronMesh mesh, Vector3d axis, Point3d min, Point3d max)
    {
        // Example: with axis (1,0,0) and points at x = 2, 5 and -1, maxDot is 5 and minDot is -1,
        // so the result is 6.
        double maxDot = -Float.MAX_VALUE;
        double minDot = Float.MAX_VALUE;
        double dot;

        for (final MeshPoint3d p : mesh.getPoints())
        {
            // The axis is not normalized, so the result scales with its length.
            dot = axis.x * p.x + axis.y * p.y + axis.z * p.z;

            if (dot > maxDot)
            {
                maxDot = dot;
                if (max != null)
                    max.set(p);
            }
            if (dot < minDot)
            {
                minDot = dot;
                if (min != null)
                    min.set(p);
            }
        }

        // An empty mesh leaves maxDot below minDot, and a single point makes them equal, so both
        // give 0.
        if (maxDot > minDot)
        {
            return maxDot - minDot;
        }

        return 0;
    }

    public static double calculateDimensionInAxis(PolyhedronMesh mesh, Vector3d axis)
    {
        return calculateDimensionInAxis(mesh, axis, null, null);
    }
}

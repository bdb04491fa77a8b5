package com.dalmedex.polyhedron.utils;

import com.dalmedex.polyhedron.math.Line3d;
import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.points.MeshPoint3d;
import com.dalmedex.polyhedron.points.MeshPointVector;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import net.dirtt.utilities.MathUtilities;

import org.apache.log4j.Logger;
import org.openmali.vecmath2.Point3f;
import org.openmali.vecmath2.Vector3f;

/**
 * Static plane utility methods
 */
public class PolyhedronPlaneUtilities {

    private static Logger logger = Logger.getLogger(PolyhedronPlaneUtilities.class);

    /**
     * Computes the line where two planes intersect.
     *
     * @param planeA    - The first plane
     * @param planeB    - the second plane
     * @param rkLine3d  - this line will be updated with the new direction and position vector.
     * @return true if there is an intersection, false if they are parallel planes
     */
    public static boolean intersectsPlaneWithPlane(Plane3d planeA, Plane3d planeB, Line3d rkLine3d) {

        Vector3d normalA = planeA.getNormal();
        Vector3d normalB = planeB.getNormal();
        double dN01 = normalA.dot(normalB);
        // With unit normals, 1 - (nA·nB)^2 is the squared length of nA × nB, so it falls to zero
        // as the planes turn parallel. Below 1e-5 the method returns before touching rkLine3d.
        double dDet = 1.0f - dN01 * dN01;
        if (Math.abs(dDet) < 1.0e-5f)
        {
            return false;  // parallel
        }

        double fNegInvDet = -1.0f / dDet;
        // The origin is c0*nA + c1*nB, and these weights make nA·origin = -dA and nB·origin = -dB.
        // Example: z = 0 (n (0,0,1), d 0) and x = 2 (n (1,0,0), d -2) give dot 0, c0 0, c1 2 and
        // origin (2,0,0).
        double dC0 = (planeA.getD() - dN01 * planeB.getD()) * fNegInvDet;
        double dC1 = (planeB.getD() - dN01 * planeA.getD()) * fNegInvDet;
        // The direction is not normalized; its length is the sine of the angle between the
        // normals. It is (0,1,0) in the example above.
        rkLine3d.getDirection().cross(normalA, normalB);
        rkLine3d.getOrigin().set(
                (dC0 * planeA.getNX()) + (dC1 * planeB.getNX()),
                (dC0 * planeA.getNY()) + (dC1 * planeB.getNY()),
                (dC0 * planeA.getNZ()) + (dC1 * planeB.getNZ()));
        return true;
    }
        
    /**
     * Computes the common point of three planes and stores it in intersect.
     * Returns false if any two of them do not meet in a single point.
     */
    public static boolean intersectThreePlanes(Plane3d planeA, Plane3d planeB, Plane3d planeC, Point3d intersect) {
        Line3d line = new Line3d();
        if (PolyhedronPlaneUtilities.intersectsPlaneWithPlane(planeA, planeB, line)) {
            // twoWay is true, so the third plane may meet the line on either side of its origin.
            return intersectsPlaneWithLine(planeC,line,intersect,true);
        } else {
            return false;
        }
    }

    /**
     * Determines if a ray intersects the plane.
     * true if there is an intersection parametrically from origin along the ray direction
     */
    private static boolean intersectsPlaneWithRay(Plane3d plane, Point3d rayOrigin, Vector3d rayDirection, Tuple3d intersection) {
        double t =plane.rayIntersectionParametric(rayOrigin,rayDirection,intersection);
        // A hit up to 1e-5 behind rayOrigin still counts, and a NaN t fails the comparison.
        if (t > -1.0e-5f) {
            return true;
        }
        return false;
    }

    /**
     * Determines if a ray given a point and a direction intersects with a this plane.
     * rayIntersectionParametric If it does intersect the intersection point will be stored in intersection.
     * @return Double.Nan if the ray and plane are parallel else returns the parametric constant.
     */
    public static double rayPlaneIntersectionParametric(Plane3d plane, Point3d rayOrigin, Vector3d rayDirection, Tuple3d intersection) {
        // The tolerance is absolute on the dot product, so it scales with the length of
        // rayDirection. A direction shorter than 1e-5, such as a segment whose ends nearly
        // coincide, is always reported as parallel.
        if (Math.abs(rayDirection.dot(plane.getNormal())) < 1.0e-5f) {
            return Double.NaN;
        }
        return plane.rayIntersectionParametric(rayOrigin, rayDirection, intersection);
    }

    /**
     * Unlike the overload above, this one has no parallel check. It passes straight to the plane
     * after widening the float coordinates to double.
     */
    public static double rayPlaneIntersectionParametric(Plane3d plane, Point3f rayOrigin, Vector3f rayDirection, Point3d intersection) {
        Point3d origin3d = new Point3d(rayOrigin.x(), rayOrigin.y(), rayOrigin.z());
        Vector3d direction3d = new Vector3d(rayDirection.x(), rayDirection.y(), rayDirection.z());
        return plane.rayIntersectionParametric(origin3d, direction3d, intersection);
    }

    /**
     * Determines if a segment intersects the plane. Negative parameters are accepted,
     * so any intersection with |t| <= 1 (within tolerance) counts.
     * <p/>
     * The intersection point, if any, is stored in intersectPoint3d.
     */
    public static boolean segmentIntersectionWithPlane(Point3d p1, Point3d p2, Point3d intersectPoint3d, Plane3d plane) {
        return segmentIntersectionWithPlane(plane, p1, p2, intersectPoint3d, true);

    }
    /**
     * Determine whether at least three points in the given polygon are not in the same line
     */
    public static boolean isInSamePlaneAndNoAdjacentPointsInSameLine(MeshPointVector points) {
        boolean b = PolyhedronPlaneUtilities.isInSamePlane(points);
        if(points.size() >= 3)
	        {
	            // The first two points are appended so that the triples wrapping past the end,
	            // (n-2, n-1, 0) and (n-1, 0, 1), are checked as well. With fewer than three points
	            // b is already false from isInSamePlane.
	            MeshPointVector testPoints = new MeshPointVector(points);
	            testPoints.add(points.get(0));
	            testPoints.add(points.get(1));
	            for(int i = 0; i < testPoints.size()-2; i+=1)
	            {
	                b=b&&PolyhedronPlaneUtilities.isInSamePlane(testPoints.get(i), testPoints.get(i+1), testPoints.get(i+2));
	                if(b) continue; else return b;
	            }  
        	}

        return b;
    }
    public static boolean segmentIntersectionWithPlane(Plane3d plane, Point3d from, Point3d to, Tuple3d intersect) {
        return segmentIntersectionWithPlane(plane, from, to, intersect, false);
    }

    public static boolean segmentIntersectionWithPlane(Plane3d plane, Point3d from, Point3d to, Tuple3d intersect, boolean allowsNegative) {

        Vector3d dir = new Vector3d();
        dir.sub(to, from);

        double t = rayPlaneIntersectionParametric(plane, from, dir, intersect);
        // t runs from 0 at from to 1 at to. Without allowsNegative the hit must lie on the
        // segment. With it, |t| <= 1 also accepts a hit up to one segment length behind from. A
        // NaN t fails both tests, so a segment parallel to the plane, even one lying in it,
        // returns false.
        if (allowsNegative) {
            if (Math.abs(t) <= 1.0 + 1.0e-5f) {
                return true;
            }
        }
        else if (t >= -1.0e-5f && t <= 1.0 + 1.0e-5f)
        {
            return true;
        }

        return false;
    }

    /**
     * Takes a list of MeshPoints and determines if they are planar.
     * If they are, it returns the plane.
     */
    public static Plane3d getPlane(List<MeshPoint3d> points) {
        if (points == null || points.size() < 3) {
            return null;
        }

        Plane3d plane;
        // The first three points fix the plane, and every later point must be within 1e-5 of it.
        plane = PolyhedronPlaneUtilities.getPlane(points.get(0),points.get(1),points.get(2));
        for (int i = 3; i < points.size(); i++) {
            if (!isPointOnPlane(plane, points.get(i))) {
                return null;
            }
        }

        return plane;
    }

    /**
     * Creates plane parallel to given plane, and passing through the point given.
     */
    public static Plane3d getParallelPlaneAtPoint(Plane3d plane, Point3d point) {

        Plane3d result = null;
        if (plane != null && point != null)
        {
            // Example: normal (0,0,1) through (5,5,3) gives d -3, the plane z = 3.
            double d = -((plane.getNX() * point.x) + (plane.getNY() * point.y) + (plane.getNZ() * point.z));
            result = new Plane3d(plane.getNormal(), d);
        }

        return result;
    }

    /**
     * Creates Plane3d class from supplied points.
     */
    public static Plane3d getPlane(final Point3d p1, final Point3d p2, final Point3d p3) {

        if (p1 == null || p2 == null || p3 == null)
        {
            return null;
        }

        // Each of a, b and c is a determinant with a column of ones, which equals one component of
        // (p2 - p1) × (p3 - p1). d is -p1·(p2 × p3), so the plane is ax + by + cz + d = 0 with an
        // unnormalized normal following the winding p1, p2, p3. Example: (0,0,0), (1,0,0), (0,1,0)
        // give (0, 0, 1, 0). Collinear points give a, b and c all zero.
        Matrix3d aMtrx = new Matrix3d(
                    1.0f, p1.y, p1.z,
                    1.0f, p2.y, p2.z,
                    1.0f, p3.y, p3.z);

        Matrix3d bMtrx = new Matrix3d(
                p1.x, 1.0f, p1.z,
                p2.x, 1.0f, p2.z,
                p3.x, 1.0f, p3.z);

        Matrix3d cMtrx = new Matrix3d(
                p1.x, p1.y, 1.0f,
                p2.x, p2.y, 1.0f,
                p3.x, p3.y, 1.0f);

        Matrix3d dMtrx = new Matrix3d(
                p1.x, p1.y, p1.z,
                p2.x, p2.y, p2.z,
                p3.x, p3.y, p3.z);

        double a = aMtrx.determinant();
        double b = bMtrx.determinant();
        double c = cMtrx.determinant();
        double d = -(dMtrx.determinant());

        return new Plane3d(a, b, c, d);
    }

    /**
     * Determines if given points are planar.
     * Uses a default tolerance
     */
    public static boolean isInSamePlane(MeshPoint3d... points) {
        if (points.length >= 3) {
            Plane3d plane = PolyhedronPlaneUtilities.getPlane(points[0], points[1], points[2]);
            if (plane == null) return false;

            // Starting at 0 re-tests the three defining points, which lie on the plane by
            // construction.
            for (int i = 0; i < points.length; i++) {
                MeshPoint3d p = points[i];

                if (!MathUtilities.isSameDouble(0f, plane.distanceTo(p.x, p.y, p.z), 1.0e-5f)) {
                    return false;
                }
            }
            return true;

        }
        return false;
    }


    public static boolean isInSamePlane(MeshPointVector points) {
        return PolyhedronPlaneUtilities.isInSamePlane(points.toArray(new MeshPoint3d[0]));
    }

    public static String getPlanesString(Plane3d[] planes) {
        StringBuilder sb = new StringBuilder(64);
        for (int i = 0; i < planes.length; i++) {
            sb.append(PolyhedronPlaneUtilities.getPlaneString(planes[i]));
            if (i != planes.length - 1) {
                sb.append("||");
            }
        }
        return sb.toString();
    }

    public static String getPlaneString(Plane3d splitterPlane) {
        StringBuilder sb = new StringBuilder(64);
        sb.append(splitterPlane.getA());
        sb.append(";");
        sb.append(splitterPlane.getB());
        sb.append(";");
        sb.append(splitterPlane.getC());
        sb.append(";");
        sb.append(splitterPlane.getD());
        return sb.toString();
    }

    public static Plane3d[] pareStringToPlanes(String planeString) {
        ArrayList<Plane3d> planes = new ArrayList<Plane3d>();

        // StringTokenizer treats "||" as a set of delimiter characters, so single and double bars
        // both split and empty pieces are skipped. An entry that cannot be parsed adds a null
        // element rather than being dropped. planeString must not be null.
        StringTokenizer st = new StringTokenizer(planeString, "||");
        while (st.hasMoreTokens()) {
            planes.add(PolyhedronPlaneUtilities.pareStringToPlane(st.nextToken().trim()));
        }
        return planes.toArray(new Plane3d[0]);
    }

    public static Plane3d pareStringToPlane(String planeString) {
        Plane3d plane = null;
        if (planeString != null) {
            try {
                // Only the first four ';'-separated values are read and extras are ignored. Fewer
                // than four end in the NoSuchElementException branch and a null result.
                StringTokenizer st = new StringTokenizer(planeString, ";");
                double a = Double.parseDouble(st.nextToken().trim());
                double b = Double.parseDouble(st.nextToken().trim());
                double c = Double.parseDouble(st.nextToken().trim());
                double d = Double.parseDouble(st.nextToken().trim());
                plane = new Plane3d(a, b, c, d);
            } catch (java.lang.NumberFormatException nfe) {
                logger.error("MillworkPlaneUtilities.pareStringToPlane: " + planeString, nfe);
            } catch (java.util.NoSuchElementException nsee) {
                logger.error("MillworkPlaneUtilities.pareStringToPlane: " + planeString, nsee);
            } catch (NullPointerException npe) {
                logger.error("MillworkPlaneUtilities.pareStringToPlane: " + planeString, npe);
            }
        }
        return plane;
    }

    public static boolean isPointOnPlane(Plane3d plane, Point3d p) {
        return (plane != null && p != null && MathUtilities.isSameDouble(0f, plane.distanceTo(p.x, p.y, p.z), 1.0e-5f));
    }

    public static boolean isAllPointsInsideOrOutsideAPlane(MeshPointVector mPointsA, MeshPointVector mPointsB) {
        boolean sameDirection = false;
        Plane3d plane = PolyhedronPlaneUtilities.getPlane(mPointsA);
        if (plane != null) {
            sameDirection = isAllPointsInsideOrOutsideAPlane(plane, mPointsB);
        }
        return sameDirection;
    }

    private static boolean isAllPointsInsideOrOutsideAPlane(Plane3d plane, MeshPointVector mPointsB) {
        // An empty set returns false. Otherwise every point must be more than 1e-5 off the plane
        // and on the same side as the first point.
        if (mPointsB.isEmpty()) {
            return false;
        }
        double dist = 0f;
        boolean sign = false;
        boolean firstTimeRun = true;
        for (MeshPoint3d p : mPointsB) {
            dist = plane.distanceTo(p.x, p.y, p.z);
            if (firstTimeRun) {
                sign = dist > 0f;
                firstTimeRun = false;
            }
            if (MathUtilities.isSameDouble(0f, dist, 1.0e-5f)) {
                return false;
            }
            if (dist > 0f) {
                if (!sign) {
                    return false;
                }
            } else if (sign) {
                return false;
            }
        }
        return true;
    }

    /**
     * This method checks if points from A does not intersect with the Plane intersecting points in B or vice versa
     */
    public static boolean isAllSegmentsNotIntersectWithAPlane(MeshPointVector mPointsA, MeshPointVector mPointsB) {

        // b starts true, so if neither point set is planar the result is true.
        boolean b = true;
        Plane3d plane = PolyhedronPlaneUtilities.getPlane(mPointsA);
        if (plane != null) {
            b = b && isAllSegmentsNotIntersectWithAPlane(mPointsB, plane);
        }

        plane = PolyhedronPlaneUtilities.getPlane(mPointsB);
        if (plane != null) {
            b = b && isAllSegmentsNotIntersectWithAPlane(mPointsA, plane);
        }

        return b;
    }

    private static boolean isAllSegmentsNotIntersectWithAPlane(MeshPointVector points, Plane3d plane) {

        MeshPoint3d p1 = null;
        MeshPoint3d p2 = null;

        for (int i = 0; i < points.size(); i++) {
            p1 = points.elementAt(i);
            // Index 0 pairs with the last element, so the closing edge of the polygon is tested
            // too.
            if (i == 0) {
                p2 = points.lastElement();
            } else {
                p2 = points.elementAt(i - 1);
            }

            // This uses the four-argument overload, which allows negative parameters. An edge
            // therefore also counts as crossing when the plane lies up to one edge length behind
            // p1.
            if (segmentIntersectionWithPlane(p1, p2, null, plane)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calculates the angle (in radians) between two plane normals.
     */
    public static double getRotationBetweenPlane(final Plane3d plane1, final Plane3d plane2)
    {
        // This is a vector angle from 0 to π, so a plane and its flipped copy are π apart.
        return plane1.getNormal().angle(plane2.getNormal());
    }

    /**
     * Determines if a line intersects this plane.
     * @param plane               - the plane to determine the intersection against
     * @param rkLine              - the line to intersection with the plane.
     * @param intersection        - this will be updated if the line intersections the plane.
     * @param twoWay              - Determines if intersections that have a negative parameter are valid --
     *                              if true then the point p in the line x = d + t(p-d) will be valid for t <= 0.
     * @return true if there is an intersection.
     */
    public static boolean intersectsPlaneWithLine(Plane3d plane, Line3d rkLine, Tuple3d intersection, boolean twoWay) {
        double t = rayPlaneIntersectionParametric(plane, rkLine.getOrigin(), rkLine.getDirection(), intersection);
        // Two-way accepts any finite t. One-way needs t >= 0 with no tolerance.
        return twoWay ? !Double.isNaN(t) : (t >= 0.0f && !Double.isNaN(t));
    }

    public static boolean isSamePlane(Plane3d planeA, Plane3d planeB) {

        if (planeA == null || planeB == null)
        {
            return false;
        }

        // Check if plane would intersect with planeB, if not then planes are parallel.
        if (planeA.intersects(planeB))
        {
            return false;
        }

        // For these to be planar it must have same d (relative to scale of particular variable) for same plane.
        double f1 = 1;
        double f2 = -1;
        // This compares where each plane crosses the first axis whose coefficient is nonzero in
        // both, as -D/A and so on. The comparison ignores scale and orientation: x - 2 = 0, 2x - 4
        // = 0 and -x + 2 = 0 all give 2. If no axis qualifies, f1 1 and f2 -1 force false.
        if (!MathUtilities.isSameDouble(planeA.getA(), 0, 1.0e-5f) &&
                !MathUtilities.isSameDouble(planeB.getA(), 0, 1.0e-5f))
        {
            f1 = -planeA.getD()/planeA.getA();
            f2 = -planeB.getD()/planeB.getA();
        }
        else if (!MathUtilities.isSameDouble(planeA.getB(), 0, 1.0e-5f) &&
                 !MathUtilities.isSameDouble(planeB.getB(), 0, 1.0e-5f))
        {
            f1 = -planeA.getD()/planeA.getB();
            f2 = -planeB.getD()/planeB.getB();
        }
        else if (!MathUtilities.isSameDouble(planeA.getC(), 0, 1.0e-5f) &&
                 !MathUtilities.isSameDouble(planeB.getC(), 0, 1.0e-5f))
        {
            f1 = -planeA.getD()/planeA.getC();
            f2 = -planeB.getD()/planeB.getC();
        }

        return MathUtilities.isSameDouble(f1, f2,1.0e-5f);
    }

    /**
     * Get new plane with given offset value (plane normal is used as the direction).
     */
    public static Plane3d getOffsetPlane(Plane3d originalPlane, double offset) {
        if (originalPlane != null) {
            // Negate d because of plane equation (Px + Qy + Rz + D= 0), moving plane = moving d coefficient opposite of normal normal.
            double d = -offset;

            // Example: normal (0,0,1) with d -3 is z = 3, and an offset of 2 gives d -5, i.e. z =
            // 5.
            return new Plane3d(originalPlane.getNormal(), d + originalPlane.getD());
        }
        return null;
    }

    /**
     * Get new plane offset by the given value against the plane normal.
     */
    public static Plane3d getNegativeOffsetPlane(Plane3d plane, double offset) {
        return getNegativeOffsetPlane(plane, null, offset);
    }

    /**
     * Get new plane offset by the given value against the plane normal.
     * If offsetPoint is supplied then the plane is offset towards the side of the original
     * plane on which offsetPoint lies.
     */
    public static Plane3d getNegativeOffsetPlane(Plane3d plane, Point3d offsetPoint, double offset) {
        Plane3d result = null;
        if (plane != null) {
            // Adding offset to d moves the plane against the normal, so z = 3 (d -3) with offset 2
            // becomes z = 1. When offsetPoint lies on the positive side, or on the plane, the sign
            // flips so the plane moves toward it.
            double d = offset;
            if (offsetPoint != null) {
                double distance = plane.distanceTo(offsetPoint.x, offsetPoint.y, offsetPoint.z);
                if (distance >= 0f) {
                    d = -d;
                }
            }
            result = new Plane3d(plane.getNormal(), d + plane.getD());
        }
        return result;
    }

    /**
     * Takes in a position and a normal and returns the plane that it defines.
     */
    public static Plane3d getPlane(Point3d p, Vector3d n) {
        // n is used as given, not normalized, so the coefficients carry its length.
        double d = -((n.x*p.x) + (n.y*p.y) + (n.z*p.z));
        return new Plane3d(n.x, n.y, n.z, d);
    }

    /**
     *
     * Transforms the plane by the given transformation.
     *
     * @param plane - the plane to be transformed
     * @param transform - the transform to create the new plane from
     * @return a new completely independent plane from these
     */
    public static Plane3d transformPlane(Plane3d plane, Transform3D transform) {
        Vector3d n = new Vector3d(plane.getNormal());
        Point3d p = PolyhedronPlaneUtilities.getPointOnPlane(plane);

        // The point takes the full transform, translation included, while the normal takes only
        // the 3x3 part, which holds no translation. The new d is rebuilt from the moved point.
        transform.transform(p);

        // Strip out the translational component on the matrix for transforming the normal.
        Matrix3d rotMat = new Matrix3d();
        transform.get(rotMat);

        rotMat.transform(n);

        return PolyhedronPlaneUtilities.getPlane(p, n);
    }

    /**
     * Retrieves a point at the origin of the plane.
     */
    public static Point3d getPointOnPlane(Plane3d plane) {
        double d = plane.getD();
        // With a unit normal, -d times the normal is the foot of the perpendicular from the
        // coordinate origin. Example: normal (0,0,1) and d -3 give (0,0,3).
        return new Point3d(plane.getNX() * -d, plane.getNY() * -d, plane.getNZ() * -d);
    }

    /**
     * Flips the normal and d values of the plane.
     */
    public static void negatePlaneNormal(Plane3d plane) {
        // This changes the given plane in place. It keeps the same points but faces the other
        // side.
        plane.set(-plane.getA(), -plane.getB(), -plane.getC(), -plane.getD());
    }

  /**
   * Determines if two planes are equal using the default tolerance; false if either is null.
   */
  public static boolean arePlanesEqual(Plane3d planeA, Plane3d planeB) {
        if (planeA == null || planeB == null)
        {
            return false;
        }

        return arePlanesEqual(planeA, planeB, 1.0e-5f);
    }

    /**
     *
     * Determines if plane a and plane b are equal using a special tolerance constant.
     */
    public static boolean arePlanesEqual(Plane3d planeA, Plane3d planeB, double D_TOLERANCE) {
        // Planes equal if their d's are similar and their normals are similar
        if (MathUtilities.isSameDouble(planeA.getD(), planeB.getD(), D_TOLERANCE)) {
            // Only D uses D_TOLERANCE; the normals must still agree to within 1e-5 on their dot
            // product. Unlike the two-argument overload, this one needs non-null planes.
            double dot = planeA.getNormal().dot(planeB.getNormal());

            return MathUtilities.isSameDouble(1.0f, dot, 1.0e-5f);
        }

        return false;
    }

    /**
     * Used to test if the 2 planes are facing each other.
     * IE: they have the same stats except d and the normals are opposite.
     */
    public static boolean arePlanesOpposite(Plane3d planeA, Plane3d planeB) {
        // Planes opposite if their d's are negated and their normals point in opposite directions
        if (MathUtilities.isSameDouble(planeA.getD(), -planeB.getD(), 1.0e-5f)) {
            // Example: z = 3 written as normal (0,0,1), d -3 and as normal (0,0,-1), d 3 counts as
            // opposite.
            double dot = planeA.getNormal().dot(planeB.getNormal());

            return MathUtilities.isSameDouble(-1.0f, dot, 1.0e-5f);
        }

        return false;
    }

    /**
     * Compares planes regardless of sign (-d).
     */
    public static boolean arePlanesEqualIgnoreSign(Plane3d planeA, Plane3d planeB) {
        return arePlanesEqual(planeA, planeB) || PolyhedronPlaneUtilities.arePlanesOpposite(planeA, planeB);
    }

    /**
     * Returns the projected point at its closest distance onto the specified plane.
     */
    public static Point3d projectPointOntoPlane(Plane3d plane, Point3d p) {
        // create a copy of the point to make any changes
        Point3d projected = new Point3d(p);

        // "move" the point along the normal's direction so that it touches the plane
        double dist = plane.distanceTo(projected.x, projected.y, projected.z);
        // Subtracting dist times the normal cancels the signed distance. Plane z = 3 and point
        // (1,1,5) give dist 2 and (1,1,3).
        Vector3d v = new Vector3d(-plane.getNX(), -plane.getNY(), -plane.getNZ());
        v.scale(dist);
        projected.add(v);

        return projected;
    }

    /**
     * Calculates a polygon's normal using Newell's Method
     * @param polygonPoints
     * @return Vector3d - representing normal
     */
    public static Vector3d calculatePolygonNormalUsingNewellsMethod(List <? extends Tuple3d> polygonPoints)
    {

        if (polygonPoints.isEmpty() || polygonPoints.size() < 3)
        {
            return null;
        }
        double nx = 0f;
        double ny = 0f;
        double nz = 0f;
        Tuple3d currentPoint, nextPoint;

        // Based on Newell's method we can calculate plane by iterating through polygon,
        // and storing it's x,y,z coordinates in proper axis, and add them with adjacent vertices.


        for (int i = 0; i < polygonPoints.size(); ++i)
        {
            currentPoint = polygonPoints.get(i);

            // The modulo closes the loop by pairing the last point with the first. Example: the
            // square (0,0,0), (1,0,0), (1,1,0), (0,1,0) sums to (0,0,2) and normalizes to (0,0,1);
            // the reverse order gives (0,0,-1).
            nextPoint = polygonPoints.get((i + 1) % polygonPoints.size());

            nx += ((currentPoint.y - nextPoint.y) * (currentPoint.z + nextPoint.z));
            ny += ((currentPoint.z - nextPoint.z) * (currentPoint.x + nextPoint.x));
            nz += ((currentPoint.x - nextPoint.x) * (currentPoint.y + nextPoint.y));
        }

        // store normal
        final Vector3d normal = new Vector3d(nx, ny, nz);
        // Collinear points sum to a zero vector, and normalizing it yields NaN components.
        normal.normalize();

        return normal;
    }

    /**
     * Determines if two planes are parallel.
     */
    public static boolean arePlanesParallel(Plane3d planeA, Plane3d planeB) {
        double dot = planeA.getNormal().dot(planeB.getNormal());

        // The ±1 checks assume unit normals; with longer ones the dot product never comes near 1.
        return MathUtilities.isSameDouble(1.0f, dot, 1.0e-5f)
                || MathUtilities.isSameDouble(-1.0f, dot, 1.0e-5f);
    }

    /**
     * Determines if two planes are parallel and pointing to the same direction.
     */
    public static boolean arePlanesParallelAndSameDirection(Plane3d planeA, Plane3d planeB) {

        double dot = planeA.getNormal().dot(planeB.getNormal());

        return MathUtilities.isSameDouble(1.0f, dot, 1.0e-5f);
    }

    /**
     * Determines if two planes are parallel and pointing to the opposite direction.
     */
    public static boolean arePlanesParallelAndOppositeDirections(Plane3d planeA, Plane3d planeB) {

        double dot = planeA.getNormal().dot(planeB.getNormal());

        return MathUtilities.isSameDouble(-1.0f, dot, 1.0e-5f);
    }

    /**
     * Determine if a line connecting P1 and P2 is perpendicular or collinear to a normal of given Plane.
     */
    public static boolean isLinePerpendicularToPlane(Plane3d plane, Point3d p1, Point3d p2) {

        // create the vector and normalize it
        Vector3d v = PolyhedronUtilities.getVector(p1, p2);
        v.normalize();

        // dot product the plane's normal with the direction-vector of point1 and point2
        // if the dot product is near zero, then we have a perpendicular or collinear vectors (aka perpendicular lines)
        return Math.abs((v.x * plane.getNX()) + (v.y * plane.getNY()) + (v.z * plane.getNZ())) < 1.0e-5f;
    }

    public static double calculateDistance(Plane3d planeA, Plane3d planeB) {
        // This is the signed distance from planeA to the point of planeB nearest the origin. It
        // equals the gap between them only when the planes are parallel.
        Point3d p = PolyhedronPlaneUtilities.getPointOnPlane(planeB);
        return planeA.distanceTo(p.x, p.y, p.z);
    }

    /**
     * Takes in a plane, a position and an axis and returns the rotated plane.
     */
    public static Plane3d rotatePlane(Plane3d plane, Point3d pointOnPlane, Vector3d axisParam, double rotDegrees) {

        Vector3d axis = new Vector3d(axisParam);
        axis.normalize();

        Matrix4d mat = MathUtilities.createRotationMatrixAboutAxis(rotDegrees, axis);

        // If axis is parallel to the plane normal, thirdAxis is zero. The three points are then
        // collinear and getPlane gives zero a, b and c.
        Vector3d thirdAxis = new Vector3d();
        thirdAxis.cross(plane.getNormal(), axis);

        // Create three points, one is the origin and the other two are directions along the respective axes
        Point3d point1 = new Point3d();
        Point3d point2 = new Point3d(point1);
        point2.add(axisParam);
        Point3d point3 = new Point3d(point1);
        point3.add(thirdAxis);

        // The points are rotated while still around the coordinate origin, and adding pointOnPlane
        // afterwards puts the rotation axis through that point. When the axis lies in the plane,
        // the rebuilt normal (point2 - point1) × (point3 - point1) is the rotated original normal
        // scaled by the length of axisParam, so it keeps its side.
        mat.transform(point1);
        mat.transform(point2);
        mat.transform(point3);

        // Assign the position vector to the points
        point1.add(pointOnPlane);
        point2.add(pointOnPlane);
        point3.add(pointOnPlane);

        // Using the three rotated points, rebuild the rotated plane
        return PolyhedronPlaneUtilities.getPlane(point1, point2, point3);

    }


}

package com.dalmedex.polyhedron.utils;

import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.mesh.PolyhedronMesh;
import com.dalmedex.polyhedron.points.MeshPointVector;

import java.util.LinkedList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import net.dalmedex.vecmath.MathLibraryConversions;

import org.openmali.vecmath2.Matrix3f;
import org.openmali.vecmath2.Point3f;
import org.openmali.vecmath2.Vector3f;
import org.xith3d.scenegraph.Transform3D;

/**
 * Depth-sorting data for one mesh: its face planes oriented with the midpoint inside, its
 * world-space vertices, and up to six extreme points along the view axes. Call setMidPoint, then
 * addPlane, then computeForView on every helper before compare.
 */
public class PolyhedronMeshSortHelper
{
    private Point3f midPoint = null;
    private Point3d minZPoint = new Point3d(), maxZPoint = new Point3d();
    private double midDist, minZDist, maxZDist;
    private LinkedList<Plane3d> planes = new LinkedList<Plane3d>();
    private Plane3d frontFacingPlanes[] = null;
    private int frontFacingPlaneCount = 0;
    private Plane3d backFacingPlanes[] = null;
    private int backFacingPlaneCount = 0;
    /**
     * World-space vertices, built once and kept until clear(). Later changes to the mesh points or
     * transform are not seen before then.
     */
    private Point3f transformedPoints[] = null;

    /**
     * The minimum and maximum points along each of the three view axes.
     */
    private static final int MAX_NUM_EXTREME_POINTS = 6;
    private Point3d extremePoints[] = new Point3d[MAX_NUM_EXTREME_POINTS];
    private int extremePointsCount = 0;

    private PolyhedronMesh mesh = null;
    private Transform3D worldTransform = null;

    private LinkedList<PolyhedronMeshFaceShape> shapeList = new LinkedList<PolyhedronMeshFaceShape>();

    /**
     * Returned by compare; an ascending sort puts a helper that gets -1 before the other one.
     */
    private static final int SORT_BEHIND = 1;
    private static final int SORT_INFRONT = -1;
    private static final int SORT_AMBIGUOUS = 0;

    enum Relationship
    {
        INFRONT,
        BEHIND,
        AMBIGUOUS
    }

    public PolyhedronMeshSortHelper(PolyhedronMesh mesh)
    {
        this.mesh = mesh;
    }

    public PolyhedronMesh getPolyhedronMesh()
    {
        return mesh;
    }

    public boolean hasPlanes()
    {
        return !planes.isEmpty();
    }

    public void addPlane(Plane3d plane)
    {
        if (midPoint == null)
            throw new IllegalStateException("setMidPoint must be called before this method!");

        // Midpoint is inside the planes
        if (plane.distanceTo(midPoint.x(), midPoint.y(), midPoint.z()) > 1e-5f)
        {
            // Flipped so the midpoint lies on the non-positive side, within 1e-5. The sort tests
            // rely on a positive distance meaning outside the mesh.
            PolyhedronPlaneUtilities.negatePlaneNormal(plane);
        }

        planes.add(plane);
    }

    public void setMidPoint(Point3f p)
    {
        midPoint = new Point3f(p);
    }

    private void transformPointsToWorld()
    {
        if (transformedPoints == null)
        {
            LinkedList<Point3f> transformedList = new LinkedList<Point3f>();
            createTransformedPointList(transformedList);
            transformedPoints = new Point3f[transformedList.size()];
            transformedList.toArray(transformedPoints);
        }
    }

    private Transform3D getWorldTransform()
    {
        if (worldTransform == null)
        {
            // Built once from the mesh transform and reused until clear().
            worldTransform = new Transform3D(MathLibraryConversions.toXithMatrix4f(mesh.get3DTransformMatrix()));
        }

        return worldTransform;
    }

    private void createTransformedPointList(LinkedList<Point3f> transformedList)
    {
        final Transform3D transform = getWorldTransform();
        final MeshPointVector points = mesh.getPoints();
        for (int i = 0; i < points.size(); i++)
        {
            final Point3d javaPoint = points.get(i);
            // Narrowed to float for the Xith transform.
            final Point3f transformed = new Point3f((float)javaPoint.x, (float)javaPoint.y, (float)javaPoint.z);
            transform.transform(transformed);
            transformedList.add(transformed);
        }
    }

    /**
     * Traverses the list of face-planes and determines the planes that are facing the direction of the viewer and the
     * planes that are facing away from the viewer.
     *  NOTE: This method must be called before the comparison methods are used.
     * 
     * @param view
     */
    public void computeForView(Transform3D view, Point3f viewPosition)
    {
        // The arrays only grow and never shrink. The two counts mark how many entries are valid
        // for the current view.
        if (frontFacingPlanes == null || planes.size() > frontFacingPlanes.length)
            frontFacingPlanes = new Plane3d[planes.size()];
        if (backFacingPlanes == null || planes.size() > backFacingPlanes.length)
            backFacingPlanes = new Plane3d[planes.size()];

        // Both steps must have run for this helper and the other one before compare, which reads
        // their extreme points and facing-plane sets.
        computeExtremePointsForView(view, viewPosition);
        findForwardAndBackFacingPlanes(viewPosition);
    }

    public int compare(PolyhedronMeshSortHelper other, Point3f viewPosition)
    {
        // Comparing a helper with itself is always 0.
        if (this == other)
            return 0;

        return compareNonParallelPlanes(other, viewPosition);
    }

    private void findForwardAndBackFacingPlanes(Point3f viewPosition)
    {
        frontFacingPlaneCount = 0;
        backFacingPlaneCount = 0;

        for (Plane3d localPlane : planes)
        {
            // Determine if the plane is facing the viewer.
            if (planePointsTowardPoint(localPlane, viewPosition))
            {
                frontFacingPlanes[frontFacingPlaneCount++] = localPlane;
            }
            else
            {
                backFacingPlanes[backFacingPlaneCount++] = localPlane;
            }
        }
    }

    private boolean planePointsTowardPoint(Plane3d plane, Point3f viewPosition)
    {
        double distanceToPoint = plane.distanceTo(viewPosition.x(), viewPosition.y(), viewPosition.z());
        // The test is strictly positive, so a view position lying on the plane counts as
        // back-facing.
        return distanceToPoint > 0;
    }

    public int compareNonParallelPlanes(PolyhedronMeshSortHelper other, Point3f viewPosition)
    {
        // ///////////////////////////////////////////////////////////////////
        // Step 1: Compare front-facing planes
        // ///////////////////////////////////////////////////////////////////
        Relationship resultA = isMeshInFrontOfPlanes(this, other.frontFacingPlanes, other.frontFacingPlaneCount);
        // resultB is INFRONT when the other mesh lies wholly outside one of this mesh's
        // front-facing planes, between that face and the viewer; resultA is the mirror test. If
        // both are INFRONT, no later test runs and the result is 0.
        Relationship resultB = isMeshInFrontOfPlanes(other, frontFacingPlanes, frontFacingPlaneCount);
        if (resultB == Relationship.INFRONT && resultA == Relationship.AMBIGUOUS)
            return SORT_INFRONT;

        if (resultA == Relationship.INFRONT && resultB == Relationship.AMBIGUOUS)
            return SORT_BEHIND;

        // ///////////////////////////////////////////////////////////////////
        // Note: at this stage, it is ambiguous which is in front as determined by the front-facing set of planes.
        // Use the back-facing planes set to see if that gives us a more refined guess.
        // ///////////////////////////////////////////////////////////////////
        if (resultA == Relationship.AMBIGUOUS && resultB == Relationship.AMBIGUOUS)
        {
            // Signs are swapped from step 1. Lying outside a back-facing plane puts a mesh beyond
            // that face as seen from the viewer.
            resultA = isMeshInFrontOfPlanes(this, other.backFacingPlanes, other.backFacingPlaneCount);
            resultB = isMeshInFrontOfPlanes(other, backFacingPlanes, backFacingPlaneCount);

            if (resultB == Relationship.INFRONT && resultA == Relationship.AMBIGUOUS)
                return SORT_BEHIND;

            if (resultA == Relationship.INFRONT && resultB == Relationship.AMBIGUOUS)
                return SORT_INFRONT;
        }

        return SORT_AMBIGUOUS;
    }

    /**
     * For each plane in the planes list, determine if the mesh can be wholly determined to be in front of that plane.
     * Returns INFRONT for the first such plane, otherwise AMBIGUOUS.
     * 
     * @param mesh
     * @param planes
     * @param planeCount
     * @return
     */
    private static Relationship isMeshInFrontOfPlanes(PolyhedronMeshSortHelper mesh, Plane3d planes[], int planeCount)
    {
        for (int i = 0; i < planeCount; i++)
        {
            final Plane3d plane = planes[i];
            // This local shadows the field of the same name. NaN marks it as not yet computed, so
            // it is worked out at most once per plane.
            double midDist = Double.NaN;
            int positiveCount = 0;
            // positiveCount doubles as the point index, and a break leaves it short of the count.
            for (; positiveCount < mesh.extremePointsCount; positiveCount++)
            {
                double dist = plane.distanceTo(mesh.extremePoints[positiveCount]);

                // The distance calculation is not precise, so check if
                // the plane lies on the mid point. If so, use the middle
                // position instead of the extreme point
                if (Math.abs(dist) < 1e-5f)
                {
                    if (Double.isNaN(midDist))
                    {
                        midDist = plane.distanceTo(mesh.midPoint.x(), mesh.midPoint.y(), mesh.midPoint.z());
                        if (Math.abs(midDist) < 1e-5f)
                        {
                            // Fail this plane test. We can't determine which direction the mesh lies relative to it
                            // with the given points.
                            break;
                        }
                    }

                    dist = midDist;
                }

                // A point behind the plane fails this plane test.
                if (dist < 0)
                    break;
            }

            // Reached only when no extreme point broke out, so the first such plane settles the
            // answer.
            if (positiveCount == mesh.extremePointsCount)
                return Relationship.INFRONT;
        }

        return Relationship.AMBIGUOUS;
    }

    /**
     * Compares the midpoint of this mesh to the midpoint of another mesh. Returns the sign of the difference between
     * the squared distances from the view position to both the midpoints.
     * 
     * @param other
     * @return
     */
    public int compareMidDist(PolyhedronMeshSortHelper other)
    {
        // midDist holds squared distances set by computeForView. Example: this 4.0 and other 9.0
        // give 1, so a farther other yields a positive result.
        return (int)Math.signum(other.midDist - midDist);
    }

    private void computeExtremePointsForView(Transform3D view, Point3f viewPosition)
    {
        if (midPoint == null)
            throw new IllegalStateException("setMidPoint must be called before this method.");

        midDist = midPoint.distanceSquared(viewPosition);

        // ///////////////////////////////////////////////////////////////////
        // Step 1: Transform the vertices.
        // ///////////////////////////////////////////////////////////////////
        // This step only needs to be done once. Cache the results.
        transformPointsToWorld();

        final Matrix3f viewMat3 = new Matrix3f();
        // The rows of the view's rotation part serve as the X, Y and Z axes for the extents below.
        view.getMatrix4f().get(viewMat3);

        final Vector3f basisX = new Vector3f();
        final Vector3f basisY = new Vector3f();
        final Vector3f basisZ = new Vector3f();

        viewMat3.getRow(0, basisX);
        viewMat3.getRow(1, basisY);
        viewMat3.getRow(2, basisZ);

        Point3d viewPos3d = new Point3d(viewPosition.x(), viewPosition.y(), viewPosition.z());
        // Each plane passes through the view position with one axis as its normal. A point's
        // signed distance to it is therefore its coordinate along that axis, relative to the
        // viewer.
        Plane3d cameraXY = PolyhedronPlaneUtilities.getPlane(viewPos3d, new Vector3d(basisZ.x(), basisZ.y(), basisZ.z()));
        Plane3d cameraYZ = PolyhedronPlaneUtilities.getPlane(viewPos3d, new Vector3d(basisX.x(), basisX.y(), basisX.z()));
        Plane3d cameraXZ = PolyhedronPlaneUtilities.getPlane(viewPos3d, new Vector3d(basisY.x(), basisY.y(), basisY.z()));

        // With no vertices, the Z extremes keep their earlier objects (the origin at first). The X
        // and Y extremes stay null and are skipped.
        minZDist = Double.MAX_VALUE;
        maxZDist = -Double.MAX_VALUE;
        double minXDist = Double.MAX_VALUE;
        double maxXDist = -Double.MAX_VALUE;
        double minYDist = Double.MAX_VALUE;
        double maxYDist = -Double.MAX_VALUE;

        Point3d minXPoint = null, maxXPoint = null;
        Point3d minYPoint = null, maxYPoint = null;

        // Reset for each view. At most six additions follow, matching the array size.
        extremePointsCount = 0;

        for (Point3f p : transformedPoints)
        {
            double zDist = cameraXY.distanceTo(p);
            double xDist = cameraYZ.distanceTo(p);
            double yDist = cameraXZ.distanceTo(p);

            // Strict comparisons keep the first vertex on ties, and one vertex may be an extreme
            // on several axes.
            if (zDist > maxZDist)
            {
                maxZDist = zDist;
                maxZPoint = new Point3d(p.x(), p.y(), p.z());
            }
            if (zDist < minZDist)
            {
                minZDist = zDist;
                minZPoint = new Point3d(p.x(), p.y(), p.z());
            }
            if (xDist > maxXDist)
            {
                maxXDist = xDist;
                maxXPoint = new Point3d(p.x(), p.y(), p.z());
            }
            if (xDist < minXDist)
            {
                minXDist = xDist;
                minXPoint = new Point3d(p.x(), p.y(), p.z());
            }
            if (yDist > maxYDist)
            {
                maxYDist = yDist;
                maxYPoint = new Point3d(p.x(), p.y(), p.z());
            }
            if (yDist < minYDist)
            {
                minYDist = yDist;
                minYPoint = new Point3d(p.x(), p.y(), p.z());
            }
        }

        addToExtremePointsList(minZPoint);
        addToExtremePointsList(maxZPoint);
        addToExtremePointsList(minXPoint);
        addToExtremePointsList(maxXPoint);
        addToExtremePointsList(minYPoint);
        addToExtremePointsList(maxYPoint);
    }

    /**
     * Null extremes are skipped, and the same object reference is stored only once.
     */
    private void addToExtremePointsList(Point3d p)
    {
        if (p == null)
            return;

        for (int i = 0; i < extremePointsCount; i++)
            if (extremePoints[i] == p)
                return;

        extremePoints[extremePointsCount++] = p;
    }

    public double getPartitionLength()
    {
        // Depth extent along the view Z axis from the last computeForView; a minimum of 2 and a
        // maximum of 7 give 5.
        return maxZDist - minZDist;
    }

    /**
     * Calculates the distance from this mesh's planes to the mesh specified. Returns the maximum of all of these
     * computed minimum distances. Planes that have a point of the other mesh behind them are ignored.
     * 
     * @param sortHelper
     * @param closePointsCount receives the number of points lying on the used plane when the distance is zero
     * @return
     */
    public double findMinimumDistanceToMesh(PolyhedronMeshSortHelper sortHelper, int[] closePointsCount)
    {
        // sortHelper must have run computeForView so its world-space points exist. With no valid
        // plane, or no points in sortHelper, Double.MAX_VALUE is returned and closePointsCount is
        // left untouched.
        double minDist = Double.MAX_VALUE;
        boolean minDistInitialized = false;
        Plane3d usedPlane = null;

        for (Plane3d plane : planes)
        {
            // Identify the plane whose distance to meshB is the least.
            // Find the least value of distance to every point of mesh B.
            // Find the maximum of this value over every plane in hosting mesh.
            double planeMinDist = Double.MAX_VALUE;
            boolean validPlane = true;
            for (int i = 0; i < sortHelper.transformedPoints.length; i++)
            {
                double dist = plane.distanceTo(sortHelper.transformedPoints[i]);
                // Snapping to exactly 0 lets touching points pass the sign test and makes the
                // minDist == 0 check below exact.
                if (Math.abs(dist) < 1e-5f)
                    dist = 0;

                if (dist < 0)
                {
                    // The plane is on the wrong orientation. It intersects the hosting mesh.
                    validPlane = false;
                    break;
                }

                if (dist < planeMinDist)
                    planeMinDist = dist;
            }

            // Keeps the largest per-plane minimum: planes giving 0.5 and 2.0 pick the second. Ties
            // keep the earlier plane.
            if (validPlane && (planeMinDist > minDist || !minDistInitialized))
            {
                usedPlane = plane;
                minDist = planeMinDist;
                minDistInitialized = true;
            }
        }

        // Calculate the number of unique points other mesh touches this mesh (assuming they don't intersect). Only
        // do this when their distance is very small.
        if (minDist == 0)
        {
            // usedPlane is set here, since a zero minimum can only come from a valid plane.
            // closePointsCount needs at least one element.
            closePointsCount[0] = 0;
            for (int i = 0; i < sortHelper.transformedPoints.length; i++)
            {
                double dist = usedPlane.distanceTo(sortHelper.transformedPoints[i]);
                if (Math.abs(dist) < 1e-5f)
                    closePointsCount[0]++;
            }
        }

        return minDist;
    }

    public void addShape(PolyhedronMeshFaceShape shape)
    {
        // Planes are pulled from the mesh only while the list is empty: for the first shape, or
        // the first after a clear.
        if (shapeList.isEmpty())
        {
            mesh.addPlanesToSortHelper();
        }

        shapeList.add(shape);
    }

    public void clearShapes()
    {
        shapeList.clear();
    }

    public void clearPlanes()
    {
        planes.clear();
    }

    /**
     * Clear the planes and shapes.
     */
    public void clear()
    {
        clearShapes();
        clearPlanes();
        // The cached points and transform are dropped so they are rebuilt from the mesh. The
        // midpoint and the per-view results stay.
        transformedPoints = null;
        worldTransform = null;
    }

    public LinkedList<PolyhedronMeshFaceShape> getShapeList()
    {
        // The live list is returned, not a copy.
        return shapeList;
    }
}

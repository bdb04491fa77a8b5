package com.dalmedex.polyhedron.utils;

import com.dalmedex.polyhedron.math.Line3d;
import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.mesh.PolyhedronMesh;
import com.dalmedex.polyhedron.points.MeshPoint3d;
import com.dalmedex.polyhedron.points.MeshPointVector;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import net.dirtt.icelib.main.BoundingCube;
import net.dirtt.utilities.MathUtilities;
import net.dirtt.utilities.Pair;
import net.dalmedex.icebox.utilities.ValueSet;

import org.apache.log4j.Logger;

/**
 * Static geometry helpers for mesh points, rotations, polygons and plane splits. They hold no
 * state besides the logger.
 */
public class PolyhedronUtilities
{
	
	private static Logger logger = Logger.getLogger(PolyhedronUtilities.class);
	
	/** The Constant VOLUME_TOLERANCE. */
	public static final double		VOLUME_TOLERANCE				= 1e-3f;
	
	public static MeshPoint3d calculateDimensionFromPoints(MeshPointVector mPointsA, MeshPointVector mPointsB)
	{
		// Start at the opposite extremes so the first point replaces every component. With both
		// vectors empty, max - min overflows to -Infinity on each axis.
		MeshPoint3d max = new MeshPoint3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
		MeshPoint3d min = new MeshPoint3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		
		for (MeshPoint3d p : mPointsA)
		{
			max = calculateMinMaxPoint(max, p, true);
			min = calculateMinMaxPoint(min, p, false);
		}
		
		for (MeshPoint3d p : mPointsB)
		{
			max = calculateMinMaxPoint(max, p, true);
			min = calculateMinMaxPoint(min, p, false);
		}
		
		max.sub(min);
		
		return max;
	}
	/**
	 * Get the Min Max values for the points
	 * @param mPoints to iterate over
	 * @return Pair. (Min,Max)
	 */
	public static Pair<MeshPoint3d, MeshPoint3d> calculateMinAndMaxPointFromPoints(MeshPointVector mPoints)
	{
		// An empty vector returns the sentinels unchanged: min at Double.MAX_VALUE and max at
		// -Double.MAX_VALUE.
		MeshPoint3d max = new MeshPoint3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
		MeshPoint3d min = new MeshPoint3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		
		for (MeshPoint3d p : mPoints)
		{
			max = calculateMinMaxPoint(max, p, true);
			min = calculateMinMaxPoint(min, p, false);
		}
		
		return new Pair<MeshPoint3d, MeshPoint3d>(min, max);
	}
	public static MeshPoint3d calculateDimensionFromPoints(boolean isReady, MeshPointVector mPoints)
	{
		MeshPoint3d max = null;
		MeshPoint3d min  = null;
		// Not ready or empty gives a zero size instead of the overflowed sentinels.
		if (isReady && mPoints.size() > 0)
		{
			max = new MeshPoint3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
			min = new MeshPoint3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
			
			for (MeshPoint3d p : mPoints)
			{
				max = calculateMinMaxPoint(max, p, true);
				min = calculateMinMaxPoint(min, p, false);
			}
			
			max.sub(min);
		}
		else
		{
			max = new MeshPoint3d(0, 0, 0);
		}
		
		return max;
	}
	/**
	 * Updates maxOrMin in place and returns the same object.
	 */
	private static MeshPoint3d calculateMinMaxPoint(MeshPoint3d maxOrMin, MeshPoint3d p, boolean isMax)
	{
		if (isMax)
		{
			if (maxOrMin.x < p.x)
				maxOrMin.x = p.x;
			if (maxOrMin.y < p.y)
				maxOrMin.y = p.y;
			if (maxOrMin.z < p.z)
				maxOrMin.z = p.z;
		}
		else
		{
			if (maxOrMin.x > p.x)
				maxOrMin.x = p.x;
			if (maxOrMin.y > p.y)
				maxOrMin.y = p.y;
			if (maxOrMin.z > p.z)
				maxOrMin.z = p.z;
		}
		
		return maxOrMin;
	}
	public static boolean pointVectorContains(MeshPointVector points, MeshPoint3d testPoint)
	{
		for (MeshPoint3d p : points)
		{
			// Points within 1e-5f count as present.
			if (MathUtilities.isSamePoint(p, testPoint, 1e-5f))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Remove points from allPoints which match with intersectsPoints.
	 * The intersectPoints are replaced with the resulting points which are the actual intersection points.
	 * @param allPoints
	 * @param intersectPoints
	 */
	public static void removePointsFromVector(MeshPointVector allPoints, MeshPointVector intersectPoints)
	{
		int index = -1;
		MeshPoint3d p = null;
		for (int i = 0; i < intersectPoints.size(); i++)
		{
			p = intersectPoints.get(i);
			// indexOf matches by equals, and so does removeAll below. The swap leaves
			// intersectPoints holding allPoints' own instances.
			index = allPoints.indexOf(p);
			if (index!=-1)
				intersectPoints.setElementAt(allPoints.elementAt(index), i);
		}
		allPoints.removeAll(intersectPoints);
	}
	
	/**
	 * @param p0
	 * @param p1
	 * @param p2
	 * @return
	 */
	public static Vector3d getRotationVectorFrom3PointsCCW(Point3d p0, Point3d p1, Point3d p2)
	{
		Vector3d newXAxis = getVector(p0, p1);
		Vector3d newYAxis = getVector(p1, p2);
		
		Vector3d newZAxis = new Vector3d();
		newZAxis.cross(newXAxis, newYAxis);
		// Y is rebuilt as Z x X so the three axes are perpendicular even when p0p1 and p1p2 are
		// not. Collinear points give a zero Z.
		newYAxis.cross(newZAxis, newXAxis);
		
		newXAxis.normalize();
		newYAxis.normalize();
		newZAxis.normalize();
		
		Matrix4f newRotationMatrix = new Matrix4f();
		// Rows hold the new axes, so the matrix turns world directions into local ones. It is
		// passed to convertRotations with an identity old matrix.
		newRotationMatrix.setRow(0, (float) newXAxis.x, (float) newXAxis.y, (float) newXAxis.z, 0);
		newRotationMatrix.setRow(1, (float) newYAxis.x, (float) newYAxis.y, (float) newYAxis.z, 0);
		newRotationMatrix.setRow(2, (float) newZAxis.x, (float) newZAxis.y, (float) newZAxis.z, 0);
		newRotationMatrix.setRow(3, 0, 0, 0, 1);
		
		Matrix4f oldRotationMatrix = new Matrix4f();
		oldRotationMatrix.setIdentity();
		
		Vector3d rotationVector = new Vector3d(MathUtilities.convertRotations(oldRotationMatrix, newRotationMatrix));
		
		return rotationVector;
	}
	
	/**
	 * Returns a new rotation vector with rotation values for the POX, POY and POZ axis.
	 * @param p0 Used to represent the XAXIS of the local coord system.
	 * @param p1 Used to represent the XAXIS of the local coord system.
	 * @param plane The plane whose normal defines the ZAXIS. p0 must belong to the plane.
	 * @return  A new rotation vector with rotation values for the POX, POY and POZ axis in radians
	 */
	public static Vector3f getRotationVector3fFrom2PointsAndPlane(Point3d p0, Point3d p1, Plane3d plane)
	{
		Vector3d newXAxis = getVector(p0, p1);
		// For the ZAxis we use the plane normal.
		Vector3d newZAxis = new Vector3d(plane.getNormal());
		// we calculate from ZAXIS and XAXIS, the YAXIS
		Vector3d newYAxis = new Vector3d();
		// X is not projected onto the plane, so the axes are only orthonormal when p1 - p0 lies in
		// the plane.
		newYAxis.cross(newZAxis, newXAxis);
		
		newXAxis.normalize();
		newYAxis.normalize();
		newZAxis.normalize();
		
		Matrix4f newRotationMatrix = new Matrix4f();
		newRotationMatrix.setRow(0, (float) newXAxis.x, (float) newXAxis.y, (float) newXAxis.z, 0);
		newRotationMatrix.setRow(1, (float) newYAxis.x, (float) newYAxis.y, (float) newYAxis.z, 0);
		newRotationMatrix.setRow(2, (float) newZAxis.x, (float) newZAxis.y, (float) newZAxis.z, 0);
		newRotationMatrix.setRow(3, 0, 0, 0, 1);
		
		Matrix4f oldRotationMatrix = new Matrix4f();
		oldRotationMatrix.setIdentity();
		
		Vector3f rotationVector = MathUtilities.convertRotations(oldRotationMatrix, newRotationMatrix);
		
		return rotationVector;
	}
	
	/**
	 * Returns a new rotation vector with rotation values for the POX, POY and POZ axis.
	 * @param p1 Used to represent the XAXIS of the local coord system.
	 * @param p2 Used to represent the XAXIS of the local coord system.
	 * @param p3 Third point of the plane.
	 * Calculates the Plane with p1,p2,p3.
	 * @param p4 Used to determine the direction of the normal.
	 * @return  A new rotation vector with rotation values for the POX, POY and POZ axis in radians, normalized.
	 */
	public static Vector3d getRotationVector(Point3d p1, Point3d p2, Point3d p3, Point3d p4)
	{
		Vector3d newXAxis = getVector(p1, p2);
		
		// For the ZAxis we use the plane normal.
		Plane3d plane = PolyhedronPlaneUtilities.getPlane(p1, p2, p3);
		Vector3d planeNormalVector = new Vector3d(plane.getNormal());
		if (p4 != null)
		{
			double distanceToPlane = plane.distanceTo(p4.x, p4.y, p4.z);
			// Z is flipped to point toward p4's side when p4 tests as below the plane. A null p4
			// keeps getPlane's orientation.
			if (MathUtilities.isLessThan(distanceToPlane, 0, 1e-5f))
			{
				planeNormalVector = multiplyVectorByScalar(planeNormalVector, -1);
			}
		}
		Vector3d newZAxis = planeNormalVector;
		Vector3d newYAxis = new Vector3d();
		newYAxis.cross(newZAxis, newXAxis);
		
		newXAxis.normalize();
		newYAxis.normalize();
		newZAxis.normalize();
		
		Matrix4f newRotationMatrix = new Matrix4f();
		newRotationMatrix.setRow(0, (float) newXAxis.x, (float) newXAxis.y, (float) newXAxis.z, 0);
		newRotationMatrix.setRow(1, (float) newYAxis.x, (float) newYAxis.y, (float) newYAxis.z, 0);
		newRotationMatrix.setRow(2, (float) newZAxis.x, (float) newZAxis.y, (float) newZAxis.z, 0);
		newRotationMatrix.setRow(3, 0, 0, 0, 1);
		
		Matrix4f oldRotationMatrix = new Matrix4f();
		oldRotationMatrix.setIdentity();
		
		Vector3d rotationVector = new Vector3d(MathUtilities.convertRotations(oldRotationMatrix, newRotationMatrix));
		
		return rotationVector;
	}
	
	private static String getRotationVectorDegreeString(Vector3d rotVector)
	{
		return ("RotX: " + Math.toDegrees(rotVector.x) + ", RotY: " + Math.toDegrees(rotVector.y) + ", RotZ: " + Math.toDegrees(rotVector.z));
	}
	
	public static Vector3d getVector(Point3d startPoint, Point3d endPoint)
	{
		return new Vector3d(endPoint.x - startPoint.x, endPoint.y - startPoint.y, endPoint.z - startPoint.z);
	}
	
	public static Vector3d multiplyVectorByScalar(Vector3d vector, double scalar)
	{
		return new Vector3d(vector.x * scalar, vector.y * scalar, vector.z * scalar);
	}
	
	public static MeshPoint3d offsetPointAlongVector(Point3d p, Vector3d vector, double scalar)
	{
		MeshPoint3d p1 = new MeshPoint3d(p);
		p1.add(multiplyVectorByScalar(vector, scalar));
		return p1;
	}
	
	private static void rotationVectorTest()
	{
		MeshPoint3d p1 = new MeshPoint3d();
		MeshPoint3d p2 = new MeshPoint3d(24, 0, 24);
		MeshPoint3d p3 = new MeshPoint3d(0, 24, 24);
		MeshPoint3d p4 = new MeshPoint3d(24, 24, 0);
		
		Vector3d rotVector = getRotationVector(p1, p2, p3, p4);
		
		logger.info(getRotationVectorDegreeString(rotVector));
		
		p1 = new MeshPoint3d();
		
		p2 = new MeshPoint3d(0, 0, 36);
		
		p3 = new MeshPoint3d(0, 24, 0);
		
		p4 = new MeshPoint3d(24, 24, 24);
		
		rotVector = getRotationVector(p1, p2, p3, p4);
		
		logger.info(getRotationVectorDegreeString(rotVector));
		
		p1 = new MeshPoint3d(0, 24, 0);
		
		p2 = new MeshPoint3d(24, 24, 0);
		
		p3 = new MeshPoint3d(0, 24, 24);
		
		p4 = new MeshPoint3d(0, 0, 0);
		
		rotVector = getRotationVector(p1, p2, p3, p4);
		
		logger.info(getRotationVectorDegreeString(rotVector));
		
		p1 = new MeshPoint3d(0, 0, 0);
		
		p2 = new MeshPoint3d(4, 4, 4);
		
		p3 = new MeshPoint3d(0, 4, 4);
		
		p4 = new MeshPoint3d(4, 4, 0);
		
		rotVector = getRotationVector(p1, p2, p3, p4);
		
		logger.info(getRotationVectorDegreeString(rotVector));
	}
	
	/**
	 * Returns true if testPoint is on one of the lines.
	 * 
	 * @param linesPoints
	 * @param testPoint
	 * @return
	 */
	public static boolean isPointOnLineSegments(MeshPointVector linesPoints, MeshPoint3d testPoint)
	{
		MeshPoint3d p1 = null;
		MeshPoint3d p2 = null;
		// Each point pairs with the one before it, and point 0 with the last, so the points are
		// taken as a closed outline. Empty gives false.
		for (int i = 0; i < linesPoints.size(); i++)
		{
			p1 = linesPoints.elementAt(i);
			if (i == 0)
				p2 = linesPoints.lastElement();
			else
				p2 = linesPoints.elementAt(i - 1);
			
			if (isPointOnLine3D(p1, p2, testPoint))
				return true;
		}
		return false;
	}
	
	public static boolean isPointOnLine3D(Point3d p1, Point3d p2, Point3d testPoint)
	{
		return MathUtilities.isPointOnLine(p1, p2, testPoint, false, 1e-5f);
	}
	
	/**
	 * Returns points that are on the line.
	 * 
	 * @param startPoint
	 * @param endPoint
	 * @param pointsToTest
	 * @return the new vector.
	 */
	public static MeshPointVector getPointsOnLine(MeshPoint3d startPoint, MeshPoint3d endPoint, MeshPointVector pointsToTest)
	{
		MeshPointVector result = new MeshPointVector();
		for (MeshPoint3d pointToTest : pointsToTest)
		{
			// Matching points are added as they are, not copied.
			if (MathUtilities.isPointOnLine(startPoint, endPoint, pointToTest, false, 1e-5f))
			{
				result.add(pointToTest);
			}
		}
		return result;
	}
	
	public static Line2D.Float getLine2DFloat(MeshPointVector linePoints)
	{
		// Any count other than two gives null, and z is dropped.
		if (linePoints.size() == 2)
		{
			return new Line2D.Float((float) linePoints.get(0).x, (float) linePoints.get(0).y,
					(float) linePoints.get(1).x, (float) linePoints.get(1).y);
		}
		return null;
	}
	
	public static boolean segmentIntersectionWithLine(MeshPoint3d p1, MeshPoint3d p2, MeshPoint3d intersect, Line2D.Float splitterLine)
	{
		// relativeCCW returns only -1, 0 or 1 and uses only x and y. z is ignored, and the
		// tolerance check amounts to an exact test for 0.
		double p1CCW = splitterLine.relativeCCW(p1.x, p1.y);
		double p2CCW = splitterLine.relativeCCW(p2.x, p2.y);
		
		boolean p1OnLine = MathUtilities.isSameDouble(p1CCW, 0, 1e-5f);
		boolean p2OnLine = MathUtilities.isSameDouble(p2CCW, 0, 1e-5f);
		
		// Both ends on the line means the segment lies along it, so no single point is reported.
		if (p1OnLine && p2OnLine)
			return false;
		else if (p1OnLine)
		{
			// An endpoint on the line is returned as the intersection without computing one.
			intersect.set(p1);
			return true;
		}
		else if (p2OnLine)
		{
			intersect.set(p2);
			return true;
		}
		else if ((p1CCW > 0 && p2CCW < 0) || (p1CCW < 0 && p2CCW > 0))
		{
			// TODO: Should calculate directly.
			Point3f p = MathUtilities.getIntersectionPoint(p1.getPoint3f(), p2.getPoint3f(), new Point3f(
					(float) splitterLine.getX1(), (float) splitterLine.getY1(), 0), new Point3f((float) splitterLine
					.getX2(), (float) splitterLine.getY2(), 0), true);
			if (p != null)
			{
				intersect.set(p);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Manual check that prints sample rotations, plane cuts, angles and a concavity test to the
	 * log and stderr.
	 */
	public static void main(String[] args)
	{
		rotationVectorTest();
		
		MeshPoint3d p1 = new MeshPoint3d();
		
		MeshPoint3d p2 = new MeshPoint3d(0, 0, 36);
		
		MeshPoint3d p3 = new MeshPoint3d(0, 24, 0);
		
		MeshPoint3d p4 = new MeshPoint3d(24, 24, 24);
		
		Plane3d plane = PolyhedronPlaneUtilities.getPlane(p1, p2, p3);
		
		MeshPoint3d intersectPoint3d = new MeshPoint3d();
		System.err.println(PolyhedronPlaneUtilities.segmentIntersectionWithPlane(p4, p2, intersectPoint3d, plane) + " "
				+ intersectPoint3d);
		
		MeshPoint3d inter = new MeshPoint3d();
		
		plane = PolyhedronPlaneUtilities.getPlane(new MeshPoint3d(0, 0, 24), new MeshPoint3d(0, 24, 24), new MeshPoint3d(24, 24, 48));
		
		System.err.println(PolyhedronPlaneUtilities.segmentIntersectionWithPlane(new MeshPoint3d(), new MeshPoint3d(36, 0, 0), inter,
				plane)
				+ " " + inter);
		
		ValueSet<MeshPoint3d> values = new ValueSet<MeshPoint3d>();
		
		values.add(new MeshPoint3d(1, 0, 0));
		values.add(new MeshPoint3d());
		values.add(new MeshPoint3d(2, 0, 0));
		values.add(new MeshPoint3d(2, 0.0000001, 0));
		values.add(new MeshPoint3d(2, 0.00000001, 0));
		values.add(new MeshPoint3d(2, -1, 0));
		
		System.err.println("Values: " + values);
		
		Plane3d plane1 = new Plane3d(1.0, 0.0, 0.0, -2.0);
		Plane3d plane2 = new Plane3d(0.0, 1.0, 0.0, -2.0);
		
		Line3d line = new Line3d();
		
		plane1.intersects(plane2, line);
		
		System.err.println(plane1);
		System.err.println(plane2);
		System.err.println(line);
		
		System.err.println(plane1.distanceTo(line.getOrigin()));
		System.err.println(plane2.distanceTo(line.getOrigin()));
		
		Point3d p13 = new Point3d(0, 0, 0); // start point
		Point3d p12 = new Point3d(0, 24, 0); // mid point
		Point3d p11 = new Point3d(36, 24, 0); // end point
		
		Point3d p21 = new Point3d(p11);
		Point3d p22 = new Point3d(p12); // mid point
		Point3d p23 = new Point3d(p13);
		
		p13.sub(p12);
		p12.sub(p11);
		
		Vector3d v1 = new Vector3d(p12);
		Vector3d v2 = new Vector3d(p13);
		
		double radian = Math.atan2(v2.y, v2.x) - Math.atan2(v1.y, v1.x);
		System.err.println("Angle: " + Math.toDegrees(MathUtilities.normalizeRotation((float) radian)));
		System.err.println("getAngle: " + getAngle(p21, p22, p23));
		
		MeshPointVector points = new MeshPointVector();
		points.add(new MeshPoint3d(0.0, 0.0, 48.0));
		points.add(new MeshPoint3d(0.0, 24.0, 48.0));
		points.add(new MeshPoint3d(36.0, 24.0, 48.0));
		points.add(new MeshPoint3d(36.0, 0.0, 48.0));
		
		System.err.println(isConcave(points));
	}
	
	/**
	 * Returns true if all 2D points describe a concave polygon.
	 * 
	 * @return
	 */
	public static boolean isConcave(MeshPointVector points)
	{
		// Three or fewer points are never reported concave. Only x and y are used, so the points
		// are taken as projected onto the XY plane.
		if (points.size() <= 3) return false;
		
		Boolean crossSign = null;
		for (int i = 0; i < points.size(); i++)
		{
			Point3d p1 = points.get(i);
			Point3d p2, p3;
			
			// Wraps around so the last two corners use points 0 and 1.
			if (i == points.size() - 2)
			{
				p2 = points.get(i + 1);
				p3 = points.get(0);
			}
			else if (i == points.size() - 1)
			{
				p2 = points.get(0);
				p3 = points.get(1);
			}
			else
			{
				p2 = points.get(i + 1);
				p3 = points.get(i + 2);
			}
			
			Vector3d vA = new Vector3d(p1.x - p2.x, p1.y - p2.y, 0);
			Vector3d vB = new Vector3d(p3.x - p2.x, p3.y - p2.y, 0);
			
			Vector3d vAxB = new Vector3d();
			vAxB.cross(vA, vB);
			
			if (crossSign == null) crossSign = vAxB.z > 0;
			
			// Every corner's turn must match the first. A collinear corner has z = 0 and counts as
			// a negative turn.
			if (crossSign ^ vAxB.z > 0) { return true; /* OTHER SIGN FOUND, CONCAVE */}
		}
		return false;
		
	}
	
	/**
	 * Returns the angle in this order. p1,p2,p3.
	 * 
	 * @param p1
	 * @param p2
	 * @param p3
	 * @return
	 */
	private static double getAngle(Point3d p1, Point3d p2, Point3d p3)
	{
		double angle = 0;
		double cosAngle = 0;
		
		Vector3d vA = new Vector3d(p1.x - p2.x, p1.y - p2.y, 0);
		Vector3d vB = new Vector3d(p3.x - p2.x, p3.y - p2.y, 0);
		
		Vector3d vAxB = new Vector3d();
		
		cosAngle = vA.dot(vB) / (vA.length() * vB.length());
		angle = Math.acos(cosAngle) * (180 / Math.PI);
		
		vAxB.cross(vA, vB);
		// The result is in degrees from 0 to 360, and a positive z turn reports the reflex side.
		// Example: p1 = (36,24), p2 = (0,24), p3 = (0,0) give vA = (36,0) and vB = (0,-24). The
		// dot is 0, so the angle is 90, and cross z = -864 keeps it at 90.
		if (vAxB.z > 0) angle = 360 - angle;
		
		return angle;
	}
	
	/**
	 * Returns the angle.
	 * 
	 * @param p
	 * @param points
	 * @return
	 */
	public static double getAngle(MeshPoint3d p, MeshPointVector points)
	{
		// p is found with indexOf, so it must be in points and the first equal point is used.
		// points needs at least two entries. Neighbours wrap around the ends.
		int index = points.indexOf(p);
		MeshPoint3d p1, p2;
		
		if (index == 0)
		{
			p1 = points.lastElement();
			p2 = points.get(index + 1);
		}
		else if (index == points.size() - 1)
		{
			p1 = points.get(index - 1);
			p2 = points.firstElement();
		}
		else
		{
			p1 = points.get(index - 1);
			p2 = points.get(index + 1);
		}
		
		return getAngle(p1, p, p2);
	}
	
	/**
	 * Returns the point between p11 and p12 which intersects p21 and p22.
	 * If the two lines are parallel, point is not returned. To prevent a potential
	 * infinite loop, set infiniteLines to true to calculate the intersection point
	 * as two infinite lines. For finite the point must be present on the lines.
	 * 
	 * @param p11
	 * @param p12
	 * @param p21
	 * @param p22
	 * @param infiniteLines flag to determine is we treat provided lines as infinite.
	 * @return the intersection point or null.
	 */
	public static Point3d getIntersectionPoint(Point3d p11, Point3d p12, Point3d p21, Point3d p22, boolean infiniteLines)
	{
		// The intersection is computed in float, so coordinates keep about seven significant
		// digits.
		Point3f p = MathUtilities.getIntersectionPoint(toPoint3f(p11), toPoint3f(p12), toPoint3f(p21), toPoint3f(p22),infiniteLines);
		
		if (p != null)
		{
			// p is set with the intersection but the two lines might have different z-coord, so we need to fix p.z
			p.z = (float) Math.max(p11.z,p21.z);
		}
		
		if (p == null)
			return null;
		
		return new Point3d(p);
	}
	
	public static boolean isPointOnLine3DInfinite(Point3d first, Point3d second, Point3d point)
	{
		// The endpoint check compares squared distance, so anything within about 0.0032 of an
		// endpoint (the square root of 1e-5) counts as on the line.
		if (first.distanceSquared(point) < 1e-5f
				|| second.distanceSquared(point) < 1e-5f)
			return true;
		Vector3d v1 = new Vector3d(second);
		v1.sub(first);
		v1.normalize();
		Vector3d v2 = new Vector3d(point);
		v2.sub(first);
		v2.normalize();
		// Taking the absolute value accepts points on either side of first, including past second.
		double dot = Math.abs(v1.dot(v2));
		return MathUtilities.isSameDouble(dot, 1, 1e-5f);
	}
	
	/**
	 * Returns true if refPoint + normal vector is pointing toward the point.
	 * 
	 * @param refPoint
	 * @param normal
	 * @param p
	 * @return
	 */
	public static boolean isInFrontOf(Point3d refPoint, Vector3d normal, Point3d p)
	{
		Vector3d refVec = getVector(refPoint, p);
		// The test is strictly greater than zero, so a point in the plane through refPoint is not
		// in front.
		return refVec.dot(normal) > 0;
	}
	
	/**
	 * Returns a vector perpendicular to end - start.
	 * 
	 * @param startPoint
	 * @param endPoint
	 * @return
	 */
	public static Vector3d getPerpendicularVector(Point3d startPoint, Point3d endPoint)
	{
		// Rotates end - start a quarter turn counterclockwise in XY, so (1,0,z) becomes (0,1,z). z
		// is kept, so the result is perpendicular in 3D only when the two points share z.
		Vector3d normal = getVector(startPoint, endPoint);
		
		// the perpendicular vector is obtained by swapping x and y and negating the new x
		double temp = normal.y;
		normal.y = normal.x;
		normal.x = -temp;
		
		return normal;
	}
	
	/**
	 * This method returns the projected signed distance of 'to' on the perpendicular vector if it exists.
	 * The direction of the vector define when the projected point is positive.
	 * Use the projected vector sign to determine if the point is one side or the other.
	 * 
	 */
	public static double getProjectedDistanceFrom(Point3d from, Vector3d normal, Point3d to)
	{
		// This is a true distance only when normal has unit length; otherwise it is scaled by the
		// normal's length.
		Vector3d refVec = getVector(from, to);
		
		return refVec.dot(normal);
	}
	
	/**
	 * Returns true if a horizontal line starting at p move to the right cross the polygon an odd amount of time.
	 * Note: Although we consider the polygon in 3D each point p will belong to a polygon that has a Z of 0.
	 * @param polygon
	 * @param p
	 * @return
	 */
	public static boolean isPointInsidePolygon(MeshPointVector polygon, Point3d p)
	{
		// Two planes through p are built. vertPlane faces the midpoint of the first edge, and
		// horzPlane is perpendicular to it and to the polygon normal. Each edge crossing of
		// horzPlane is counted left or right of p by vertPlane. The polygon needs at least two
		// points, and p must differ from that midpoint or v1 is zero.
		Vector3d n = PolyhedronPlaneUtilities.getPlane(polygon).getNormal();
		
		Point3d midPoint = new Point3d();
		midPoint.interpolate(polygon.get(0), polygon.get(1), 0.5);
		Vector3d v1 = PolyhedronUtilities.getVector(p, midPoint);
		Plane3d vertPlane = PolyhedronPlaneUtilities.getPlane(p, v1);
		
		Vector3d v2 = new Vector3d();
		v2.cross(v1, n);
		Plane3d horzPlane = PolyhedronPlaneUtilities.getPlane(p, v2);
		
		int rightCount = 0;
		int leftCount = 0;
		for (int i = 0; i < polygon.size(); i++)
		{
			MeshPoint3d p0 = polygon.get(i);
			MeshPoint3d p1 = polygon.get((i + 1) % polygon.size());
			// Get v3 = (p1 - p0)
			Vector3d v3 = PolyhedronUtilities.getVector(p0, p1);
			double distP0 = horzPlane.distanceTo(p0.x, p0.y, p0.z);
			double distP1 = horzPlane.distanceTo(p1.x, p1.y, p1.z);
			// Distances within 1e-5f snap to zero so vertices lying on the horizontal line take
			// the on-line branches.
			if (Math.abs(distP0) < 1e-5f) distP0 = 0;
			if (Math.abs(distP1) < 1e-5f) distP1 = 0;
			// a point on the line counts as below it, so a vertex the outline only touches is met twice or not at all
			if ((distP0 <= 0 && distP1 > 0) || (distP0 > 0 && distP1 <= 0))
			{
				// We can compute the position of the intersection point from the distance
				double t = Math.abs(distP0) / (Math.abs(distP0) + Math.abs(distP1));
				// t comes from the signed distances: distP0 = -1 and distP1 = 3 give t = 0.25, a
				// quarter of the way from p0 to p1.
				Point3d intersect = offsetPointAlongVector(p0, v3, t);
				// Se we can compute the distance of the horizontal line from the target point.
				double distIntersect = vertPlane.distanceTo(intersect.x, intersect.y, intersect.z);
				if (distIntersect > 0)
					rightCount++;
				else
					leftCount++;
				// Note: for counting each side (left/right) of an intersection once we may also use the distance of
				// p0 and p1 from the horizontal line.
			}
			else if (distP0 == 0 && distP1 == 0)
			{
				// Line segment is on the horizontal line
				// So we compute the side of segment p0,p1 which is parallel to our horizontal line going through p
				// (the edges before and after it count the crossing, so the segment itself counts none)
				distP0 = vertPlane.distanceTo(p0.x, p0.y, p0.z);
				distP1 = vertPlane.distanceTo(p1.x, p1.y, p1.z);
				// An edge lying along the horizontal line that reaches or spans vertPlane contains
				// p, so p is reported inside at once.
				if (!(distP0 > 0 && distP1 > 0) && !(distP0 < 0 && distP1 < 0))
					// Take in count the point cannot be both left and right
					// and the segment cannot go through the horizontal line because it should be on it already
					// So it should just be a touch on either p0 or p1 which means p is on the edge.
					return true;
			}
		}
		// p counts as inside only if the crossings are odd on both sides of vertPlane.
		if (leftCount % 2 == 1 && rightCount % 2 == 1)
			return true;
		else
			return false;
	}
	
	/**
	 * Add points to the specified boundingCube.
	 * 
	 * @param isReady
	 * @param points
	 * @param boundingCube
	 * @return true if at least one point was added to the cube, otherwise false.
	 */
	public static boolean addPointsToBoundingCube(boolean isReady, List<MeshPoint3d> points, BoundingCube boundingCube)
	{
		boolean initialized = false;
		
		if (isReady)
		{
			for (Point3d p : points)
			{
				// The first point sets a zero-size cube and later ones grow it. Not ready or no
				// points leave a zero cube at the origin and return false.
				if (!initialized)
				{
					initialized = true;
					boundingCube.set((float) p.x, (float) p.y, (float) p.z, (float) p.x, (float) p.y, (float) p.z);
				}
				else
				{
					// Include other points
					boundingCube.combine((float) p.x, (float) p.y, (float) p.z);
				}
			}
		}
		if (!initialized)
			boundingCube.set(0, 0, 0, 0, 0, 0);
		
		return initialized;
	}
	
	public static PolyhedronMesh mergeMeshes(ArrayList<PolyhedronMesh> meshes)
	{
		// TODO: we shoud remove the node before we get here.
		// After splitting we have nodes everywhere
		// Therefore, we need to merge before we add to the mesh in NodeBox.
		
		LinkedList<PolyhedronMesh> remaining = new LinkedList<PolyhedronMesh>(meshes);
		int count = meshes.size();
		// The first mesh is merged into in place and returned, so the caller's first element is
		// changed. An empty list polls null and returns null.
		PolyhedronMesh mergedMesh = remaining.poll();
		while (!remaining.isEmpty())
		{
			PolyhedronMesh toMergeMesh = remaining.poll();
			mergedMesh.mergeSimple(toMergeMesh);
		}
		// Coplanar faces are only joined when two or more meshes were merged.
		if (count >= 2)
			mergedMesh.mergeCoplanarFaces();
		
		return mergedMesh;
	}
	
	public static void splitByInfinitePlanes(PolyhedronMesh sourceMesh, Plane3d[] planes, boolean computeLeftMesh,
			PolyhedronMesh leftMesh, PolyhedronMesh rightMesh)
	{
		ArrayList<PolyhedronMesh> meshes = new ArrayList<PolyhedronMesh>();
		ArrayList<Boolean> isPositive = new ArrayList<Boolean>();
		splitByInfinitePlanes(sourceMesh, planes, meshes, isPositive);
		// Cleared first, so rightMesh stays empty when no piece is flagged positive.
		rightMesh.clear();
		for (int m = 0; m < meshes.size(); m++)
		{
			if (isPositive.get(m))
			{
				// we put the first one into right mesh
				PolyhedronMesh temp = meshes.remove(m);
				rightMesh.deepCloneMesh(rightMesh.getHost(), temp);
				break;
			}
		}
		
		if (computeLeftMesh)
		{
			PolyhedronMesh mergedMesh = PolyhedronUtilities.mergeMeshes(meshes);
			// mergeMeshes returns null for an empty list, which happens when the positive piece
			// was the only one.
			if (mergedMesh == null)
				leftMesh.clear();
			else
				leftMesh.deepCloneMesh(leftMesh.getHost(), mergedMesh);
		}
	}
	
	/*
	 * This method split the current polyhedron into elements defined by the equation of many planes to make a
	 * skyscraper look.
	 */
	private static void splitByInfinitePlanes(PolyhedronMesh mesh, Plane3d[] planes,
			ArrayList<PolyhedronMesh> meshes, ArrayList<Boolean> isPositive)
	{
		meshes.clear();
		isPositive.clear();
		ArrayList<PolyhedronMesh> newMeshes = new ArrayList<PolyhedronMesh>();
		ArrayList<Boolean> newIsPositive = new ArrayList<Boolean>();
		
		meshes.add(mesh);
		isPositive.add(true);
		
		for (Plane3d plane : planes)
		{
			// TODO: Should use collision manager for detecting the planes that should be used for splitting.
			// Create method in collision manager. We then use groupToMergeA and groupB
			// And old planes that may cut through.
			
			// Break up the meshes into smaller pieces
			for (int m = 0; m < meshes.size(); m++)
			{
				PolyhedronMesh toCut = meshes.get(m);
				boolean positive = isPositive.get(m);
				
				PolyhedronMesh meshA = new PolyhedronMesh(toCut.getHost());
				meshA.deepCloneMesh(toCut.getHost(), toCut);
				PolyhedronMesh meshB = new PolyhedronMesh(toCut.getHost());
				meshB.deepCloneMesh(toCut.getHost(), toCut);
				
				// We don't reuse the boundingPlane
				toCut.splitInTwo(meshA, meshB, new BoundingPlane("", plane));
				
				// A split counts only if both halves hold more than 1e-5f volume, so slivers keep
				// the uncut mesh. Each plane can double the piece count, so n planes give up to
				// 2^n pieces.
				if (!meshA.isEmpty() && meshA.getVolume() > 1e-5f && !meshB.isEmpty()
						&& meshB.getVolume() > 1e-5f)
				{
					// If the split is successfully we add both meshes otherwise we keep the original.
					newMeshes.add(meshA);
					newMeshes.add(meshB);
					
					// The A side is marked not positive and B inherits the parent's flag, so at
					// most one piece ever carries true: the one on the B side of every plane that
					// cut it.
					newIsPositive.add(false);
					newIsPositive.add(positive);
				}
				else
				{
					newMeshes.add(toCut);
					// When the split fails, the whole mesh lies on one side. An empty or near-zero
					// A means it sits on B's side and keeps its flag; otherwise it is on A's side
					// and loses it.
					if (meshA.isEmpty() || meshA.getVolume() <= 1e-5f)
						newIsPositive.add(positive);
					else
						newIsPositive.add(false);
				}
			}
			
			// newMeshes and newIsPositive are reused for the next plane, so they are copied back
			// and then cleared. The two lists stay the same length and index-aligned.
			meshes.clear();
			meshes.addAll(newMeshes);
			newMeshes.clear();
			isPositive.clear();
			isPositive.addAll(newIsPositive);
			newIsPositive.clear();
		}
	}
	
	public static Vector3f toVector3f(Tuple3d t3d)
	{
		return new Vector3f((float) t3d.x, (float) t3d.y, (float) t3d.z);
	}
	
	public static Point3f toPoint3f(Tuple3d t3d)
	{
		return new Point3f((float) t3d.x, (float) t3d.y, (float) t3d.z);
	}
	
	public static double calculateLength(Point3d a, Point3d b)
	{
		double x = a.x - b.x;
		double y = a.y - b.y;
		double z = a.z - b.z;
		return Math.sqrt(x * x + y * y + z * z);
	}
	
	/**
	 * Clears <code>to</code>, then adds a copy of every MeshPoint3d of <code>from</code> to it.
	 * 
	 * @param to list which is cleared and filled
	 * @param from list with values
	 */
	public static void deepCloneList(List<MeshPoint3d> to, List<MeshPoint3d> from)
	{
		// Passing the same list as to and from empties it.
		to.clear();
		
		for (MeshPoint3d p : from)
			to.add(new MeshPoint3d(p));
	}
	
	/**
	 * Check the list of points against another to see if they have the same points.
	 * 
	 * @param points1 list1
	 * @param points2 list2
	 * @return true if all the points are the same.
	 */
	public static boolean isSamePoints(List<MeshPoint3d> points1, List<MeshPoint3d> points2)
	{
		// Order is ignored, and points1 only has to contain every point of points2. With
		// duplicates, [a, a, b] and [a, b, b] count as the same.
		return (points1 != null && points2 != null && points1.size() == points2.size() && points1.containsAll(points2));
	}
}

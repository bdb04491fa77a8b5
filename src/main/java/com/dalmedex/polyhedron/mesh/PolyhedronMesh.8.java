package com.dalmedex.polyhedron.mesh;

import com.dalmedex.polyhedron.math.Line3d;
import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.points.MeshPoint3d;
import com.dalmedex.polyhedron.points.MeshPointVector;
import com.dalmedex.polyhedron.utils.PolyhedronPlaneUtilities;
import java.util.ArrayList;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import net.dalmedex.xith.TransformGroup;

import org.apache.log4j.Logger;

public class PolyhedronMesh implements SplittableMesh {

	private static Logger logger = Logger.getLogger(PolyhedronMesh.class);
	
	public enum UsabilityState {
		STATE_0_NOT_SETUP,
		STATE_1_POINTS_SETUP,
		STATE_2_FACES_SETUP,
		STATE_3_CENTER_SETUP,
		STATE_4_VOLUME_CALCULATED,
		STATE_5_READY,
		STATE_6_DEGENERATE};
		

	protected UsabilityState state_runtime = UsabilityState.STATE_0_NOT_SETUP;

	protected final MeshPointVector points = new MeshPointVector(DEFAULT_POINT_CAPACITY);
	
	protected ArrayList<PolyhedronMeshFace> faces = new ArrayList<PolyhedronMeshFace>(1);
	
	protected TransformGroup linesTransform = null;
	protected TransformGroup faceTransform = null;
	private int nextFaceId = 0;
	

	/**
	 * Cuts out a negative area in the mesh with a provided cutoutSurface and depth.
	 * @param cutoutSurfaceFaceId The id of the face that is being cut out
	 * @param tessPoints The ArrayList of Points of the cutout surface
	 * @param depth The depth that is being cut out (no cut below a small positive epsilon)
	 * @param inverseMesh The mesh to apply these cut mappings to, if needed (can be null)
	 */
	public void cutoutHoleOnFace(int cutoutSurfaceFaceId, ArrayList<Point3d> tessPoints, double depth, PolyhedronMesh inverseMesh) {
		PolyhedronMeshFace cutoutFace = getFaceById(cutoutSurfaceFaceId);
		
		// if we got a reverse mesh, clear it
		if (inverseMesh != null) {
			inverseMesh.clear();
			inverseMesh.state_runtime = PolyhedronMesh.UsabilityState.STATE_1_POINTS_SETUP;
		}
		
		boolean needToCut = true;
		// degenerate case -- zero or negative depth
		if (depth < 0.0010000000474974513) {
			needToCut = false;
		}
		
		// tessPoints outside of the cutoutFace, or none strictly inside it
		if (needToCut) {
			boolean atLeastOneInside = false;
			ArrayList<PolyhedronMeshFace.PointInPolygon> results = new ArrayList<PolyhedronMeshFace.PointInPolygon>(tessPoints.size());
			cutoutFace.classifyPointsInPolygon(tessPoints, results);
			for (int i=0; i<results.size(); i++) {
				if (results.get(i) == PolyhedronMeshFace.PointInPolygon.OUTSIDE) {
					// ignore the cut
					needToCut = false;
					break;
				}
				if (results.get(i) == PolyhedronMeshFace.PointInPolygon.INSIDE) {
					atLeastOneInside = true;
				}
			}
			if (needToCut && (!atLeastOneInside)) {
				// ignore the cut
				needToCut = false;
			}
		}
		
		if (!needToCut) {
			
			// pretend like nothing has been done already ...
			state_runtime = PolyhedronMesh.UsabilityState.STATE_1_POINTS_SETUP;
			facesCompleteAndCalculate();
			
			if (inverseMesh != null) {
				inverseMesh.state_runtime = PolyhedronMesh.UsabilityState.STATE_1_POINTS_SETUP;
				inverseMesh.facesCompleteAndCalculate();
			}
			
			return;
		}
		
		Vector3d holeDirection = new Vector3d(cutoutFace.getPlane().getNormal());
		holeDirection.negate();
			
		// determine notch edge and/or notch points
			
		int[] edgeWithNotch = new int[1];
		int[] edgePointIndices = new int[2];
		
		findEdgeWithEdgePointsForFace(cutoutFace, edgeWithNotch, tessPoints, edgePointIndices);

		int neighborFaceId = -1;
		
		// the face across edgeWithNotch[0] is the neighbor that gets the notch
		if ((edgeWithNotch[0] != -1) && ((edgePointIndices[0] != -1) || (edgePointIndices[1] != -1))) {
			int neighborFace = findFaceFromEdge(cutoutFace.getVertexIndex(edgeWithNotch[0]+1), cutoutFace.getVertexIndex(edgeWithNotch[0]));
			neighborFaceId = getFace(neighborFace).getId();
		}
		
		ArrayList<Point3d> projPoints = new ArrayList<Point3d>();
		for (Point3d t : tessPoints) {
			projPoints.add(new Point3d(t));
		}
		
		for (Point3d p : projPoints) {
			p.x += holeDirection.x * depth;
			p.y += holeDirection.y * depth;
			p.z += holeDirection.z * depth;
		}
			
		// projPoints is a set of points on the faceProjectionalHole
		
		int originalNumberOfFaces = getNumberOfFaces();
		
		int[] countPos = new int[]{0};
		int[] countNeg = new int[]{0};
		
		int[] countPositive = new int[originalNumberOfFaces];
		int[] countNegative = new int[originalNumberOfFaces];
		
		double[][] distances = new double[originalNumberOfFaces][];
		
		classifyPoints(cutoutFace, projPoints, originalNumberOfFaces, countPos, countNeg, countPositive, countNegative, distances);
		
		// we are no longer "ready" since we are tearing things apart here ...
		state_runtime = PolyhedronMesh.UsabilityState.STATE_1_POINTS_SETUP;
		
		boolean doCutCutoutFace = true;
		
		if (countPos[0] == 0 && countNeg[0] > 0) {
			int backFaceIndex = -1; // we didn't get one
			int edgeOnBackFaceWithPoints = -1; // we didn't get one
			dealWithBackFaceAndInsideFaces(tessPoints, edgePointIndices, null, null, projPoints, inverseMesh, false, backFaceIndex, edgeOnBackFaceWithPoints, InsideFacesCase.INTERIOR_FACE);
		} else if (countPos[0] == 0 && countNeg[0] == 0) {
			doCutCutoutFace = false;
		} else if (countPos[0] > 0 && countNeg[0] == 0) {
			doCutCutoutFace = false;
		} else if (countPos[0] > 0 && countNeg[0] > 0) {
			boolean didCutBackFace = false;
			// well-behaved geometry cases; relies on the degenerate detection above
			for (int faceIndex=0; faceIndex<originalNumberOfFaces; faceIndex++) {
				PolyhedronMeshFace face = getFace(faceIndex);
				if (face.getId() == neighborFaceId) {
					addFacesForNeighborNotchCase(tessPoints, holeDirection, projPoints, face);
				} else if ((countPositive[faceIndex] > 0) && (countNegative[faceIndex] == 0)) {
					
					ArrayList<Point3d> notchPoints = new ArrayList<Point3d>();
					ArrayList<Point3d> backPlanePoints = new ArrayList<Point3d>();
					int[] edge = new int[1]; // edge of face that the tessPoints would cut ...
					int[] notchPointsOnEdge = new int[2];
					if (doProjectedPointsTouchEdgeOfFace(tessPoints, holeDirection, faceIndex, edge, backPlanePoints, notchPoints, notchPointsOnEdge)) {
						didCutBackFace = dealWithBackFaceAndInsideFaces(tessPoints, edgePointIndices, notchPoints, notchPointsOnEdge, backPlanePoints, inverseMesh, didCutBackFace, faceIndex, edge[0], InsideFacesCase.NOTCH_ON_BACK);
					} else { // projected points all within the back face somewhere ...
						didCutBackFace = dealWithBackFaceAndInsideFaces(tessPoints, edgePointIndices, null, null, backPlanePoints, inverseMesh, didCutBackFace, faceIndex, -1, InsideFacesCase.HOLE_IN_BACK);
					}
				} else if ((countPositive[faceIndex] > 0) && (countNegative[faceIndex] > 0)) {
					didCutBackFace = addFacesForStraddleCase(tessPoints, inverseMesh, holeDirection, projPoints, distances, didCutBackFace, faceIndex);
				} else if ((countPositive[faceIndex] == 0) && (countNegative[faceIndex] == 0)) {
					// nothing to do
				} else if (countPositive[faceIndex] == 0) {
					// no points in front of this face, nothing to do
				} else {
					// nothing to do
				}
			}
			
			if (!didCutBackFace) {
				int backFaceIndex = -1; // we didn't get one
				int edgeOnBackFaceWithPoints = -1; // we didn't get one
				dealWithBackFaceAndInsideFaces(tessPoints, edgePointIndices, null, null, projPoints, inverseMesh, didCutBackFace, backFaceIndex, edgeOnBackFaceWithPoints, InsideFacesCase.INTERIOR_FACE);
			}
		}
		
		if (doCutCutoutFace) {
		
			// add hole or notch in original face
			// case for notch: neighborFaceId != -1, and edgeWithNotch[0] provides the notch edge
			
			if (neighborFaceId != -1) {
				addNotchInFace(tessPoints, edgeWithNotch[0], edgePointIndices, cutoutFace);
			} else {
				int[] hole = addPointsAndGetIndices(tessPoints, false); // add reverse
				
				cutoutFace.addHole(hole);
			}
		}
		
		// this is a lazy way to recalculate everything again
		state_runtime = PolyhedronMesh.UsabilityState.STATE_1_POINTS_SETUP;
				
		facesCompleteAndCalculate();
		
		if (inverseMesh != null) {
			inverseMesh.state_runtime = PolyhedronMesh.UsabilityState.STATE_1_POINTS_SETUP;
			inverseMesh.facesCompleteAndCalculate();
		}
	}

	
	private void classifyPoints(PolyhedronMeshFace cutoutFace, ArrayList<Point3d> points,
			int originalNumberOfFaces, 
			int[] countPos, int[] countNeg, 
			int[] countPositive, int[] countNegative,
			double[][] distances) {
		
		for (int faceIndex=0; faceIndex<originalNumberOfFaces; faceIndex++) {
			PolyhedronMeshFace face = getFace(faceIndex);
			
			if (face != cutoutFace) {
				
				countPositive[faceIndex] = 0;
				countNegative[faceIndex] = 0;
				
				distances[faceIndex] = new double[points.size()];
				
				int dIndex = 0;
			
				for (Point3d p : points) {
					double d = face.getPlane().distanceTo(p);
					
					if (d > -0.0010000000474974513) {
						countPositive[faceIndex]++;
						countPos[0]++;
					} else {
						countNegative[faceIndex]++;
						countNeg[0]++;
					}
					
					// cache distance calcs for later
					distances[faceIndex][dIndex++] = d;
				}
			}
		}
	}

	protected boolean addFacesForStraddleCase(ArrayList<Point3d> tessPoints, PolyhedronMesh inverseMesh,
			Vector3d holeDirection, ArrayList<Point3d> projPoints, double[][] distances, boolean didCutBackFace,
			int faceIndex) 
	{
		ArrayList<Point3d> pointsInside = new ArrayList<Point3d>(1);
		ArrayList<Point3d> holePoints = new ArrayList<Point3d>(1);
		ArrayList<ArrayList<Point3d>> sideFacePoints = new ArrayList<ArrayList<Point3d>>(1);
		
		PolyhedronMeshFace backFaceAmbiguous = getFace(faceIndex); // since it straddles the front and back due to the projection, we don't know/care which one it actually is ...
		
		Plane3d targetPlane = backFaceAmbiguous.getPlane();

		ArrayList<Point3d> projIntersections = new ArrayList<Point3d>(1);
		ArrayList<Point3d> positiveProjIntersections = new ArrayList<Point3d>(1);
		for (int i=0; i<projPoints.size(); i++) {
			Point3d intersection = null;
			if (distances[faceIndex][i] > -0.0010000000474974513) {
				intersection = getIntersectionWithLine(tessPoints.get(i), holeDirection, targetPlane);
				if (intersection != null) {
					positiveProjIntersections.add(intersection);
				}
			}
			if (intersection == null) {
				intersection = new Point3d(projPoints.get(i));
			}
			if (intersection != null) {
				projIntersections.add(intersection);
			}
			
		}
		if (backFaceAmbiguous.pointsInPolygon(positiveProjIntersections, false)) {
			
			didCutBackFace = true;
			
			for (int i=0; i<projPoints.size(); i++) {
				
				ArrayList<Point3d> side = null;
				if (i < sideFacePoints.size()) {
					side = sideFacePoints.get(i);
				}
				if (side == null) {
					side = new ArrayList<Point3d>(1);
					sideFacePoints.add(i, side);
				}
				
				Point3d p = projPoints.get(i);

				int nextI = (i+1) % projPoints.size();

				// Points on tessPoints will cycle in the right CCW direction for keyFaces
				// face: <tessPoints[i], tessPoints[i+1], projPoints[nextI], projPoints[i]>
				
				side.add(new Point3d(tessPoints.get(i)));
				side.add(new Point3d(tessPoints.get(nextI)));
				
				if (distances[faceIndex][i] > -0.0010000000474974513) {
					Point3d intersection = new Point3d(projIntersections.get(i));
					
					holePoints.add(intersection);
					
					if (distances[faceIndex][nextI] > -0.0010000000474974513) {
						side.add(new Point3d(projIntersections.get(nextI)));
						side.add(new Point3d(projIntersections.get(i)));
					} else {

						Vector3d vec = new Vector3d(projPoints.get(nextI));
						vec.sub(p);
						
						intersection = getIntersectionWithLine(p, vec, targetPlane);

						if (intersection != null) {
							holePoints.add(intersection);
							pointsInside.add(new Point3d(intersection));
							
							side.add(new Point3d(projPoints.get(nextI)));
							side.add(intersection);
							side.add(new Point3d(p));
						}
						
					}
				} else {
					
					pointsInside.add(new Point3d(p));
					
					if (distances[faceIndex][nextI] > -0.0010000000474974513) {
						Vector3d vec = new Vector3d(projPoints.get(nextI));
						vec.sub(p);
						
						Point3d intersection = getIntersectionWithLine(p, vec, targetPlane);

						if (intersection != null) {
							holePoints.add(intersection);
							pointsInside.add(new Point3d(intersection));
							
							side.add(new Point3d(projPoints.get(nextI)));
							side.add(intersection);
							side.add(new Point3d(p));
						}
						
					} else {
						
						side.add(new Point3d(projIntersections.get(nextI)));
						side.add(new Point3d(projIntersections.get(i)));
						
					}
				}
			}
			
			if (pointsInside.size() > 0) {
				int[] indices = addPointsAndGetIndices(pointsInside, true);
			
				setupFace(indices);
			}
			
			if (holePoints.size() > 0) {
				int[] indices = addPointsAndGetIndices(holePoints, true);
			
				backFaceAmbiguous.addHole(indices);
			}
			
			for (int i=0; i<sideFacePoints.size(); i++) {
				ArrayList<Point3d> newFacePoints = sideFacePoints.get(i);
				
				int[] indices = addPointsAndGetIndices(newFacePoints, true);
			
				setupFace(indices);
			}
			
			if (inverseMesh != null) {
				int[] indices = inverseMesh.addPointsAndGetIndices(tessPoints, true);
				
				inverseMesh.setupFace(indices);
				
				if (pointsInside.size() > 0) {
					indices = inverseMesh.addPointsAndGetIndices(pointsInside, false);
					
					inverseMesh.setupFace(indices);
				}

				if (holePoints.size() > 0) {
					indices = inverseMesh.addPointsAndGetIndices(holePoints, false);
				
					inverseMesh.setupFace(indices);
				}
				
				for (int i=0; i<sideFacePoints.size(); i++) {
					ArrayList<Point3d> newFacePoints = sideFacePoints.get(i);
					
					indices = inverseMesh.addPointsAndGetIndices(newFacePoints, false);
				
					inverseMesh.setupFace(indices);
				}				
			}
		}
		
		return didCutBackFace;
	}

	
	private enum InsideFacesCase {
		NOTCH_ON_BACK,
		HOLE_IN_BACK,
		INTERIOR_FACE
	};
	
	private boolean dealWithBackFaceAndInsideFaces(ArrayList<Point3d> tessPoints, int[] tessPointsOnEdge, 
			ArrayList<Point3d> notchPoints, int[] notchPointsOnEdge, ArrayList<Point3d> projPoints, 
			PolyhedronMesh inverseMesh,
			boolean didCutBackFace, 
			int faceIndex, int edge,
			InsideFacesCase insideFacesCase) 
	{
		PolyhedronMeshFace backFace = null;
		
		if (faceIndex != -1) {
			backFace = getFace(faceIndex);
		}
		
		if (projPoints.size() >= 3) {
			if ((insideFacesCase != InsideFacesCase.HOLE_IN_BACK) || (insideFacesCase == InsideFacesCase.HOLE_IN_BACK && backFace.pointsInPolygon(projPoints, false))) {
				didCutBackFace = true;
				
				// cut the back face or add the interior face first
				switch (insideFacesCase) {
					case HOLE_IN_BACK: 
						int[] hole = addPointsAndGetIndices(projPoints, true);

						backFace.addHole(hole);
						break;
					case NOTCH_ON_BACK: 
						addNotchInFace(notchPoints, edge, notchPointsOnEdge, backFace);
						break;
					case INTERIOR_FACE:
						int[] indices = addPointsAndGetIndices(projPoints, true);

						setupFace(indices);
						break;
					default:
						break;
				}
				// side faces between tessPoints and projPoints
				
				boolean twoEdgePointsAreTheSamePoint = 
					(tessPointsOnEdge[0] != -1) && (tessPointsOnEdge[0] == tessPointsOnEdge[1]);
				
				for (int i=0; i<tessPoints.size(); i++) {
	
					ArrayList<Point3d> newFacePoints = new ArrayList<Point3d>(4);
	
					int nextI = (i+1) % tessPoints.size();
					
					// if it is one of our edge points we skip ... (if and only if the edge points are 
					//   not on the same point)
					
					boolean currentPointsOnEdge = (
							((i==tessPointsOnEdge[0]) && (nextI == tessPointsOnEdge[1])) ||
							((i==tessPointsOnEdge[1]) && (nextI == tessPointsOnEdge[0]))
					);
					
					if (!twoEdgePointsAreTheSamePoint && currentPointsOnEdge) {
						continue;
					}
					
					
					// Points on tessPoints will cycle in the right CCW direction for keyFaces
					// face: <tessPoints[i], tessPoints[nextI], projPoints[nextI], projPoints[i]>
					
					newFacePoints.add(new Point3d(tessPoints.get(i)));
					newFacePoints.add(new Point3d(tessPoints.get(nextI)));
					
					newFacePoints.add(new Point3d(projPoints.get(nextI)));
					newFacePoints.add(new Point3d(projPoints.get(i)));
	
					int[] indices = addPointsAndGetIndices(newFacePoints, true);
					
					setupFace(indices);
				}
				
				if (inverseMesh != null) {
					int[] indices = inverseMesh.addPointsAndGetIndices(tessPoints, true);
					
					inverseMesh.setupFace(indices);
					
					indices = inverseMesh.addPointsAndGetIndices(projPoints, false);
				
					inverseMesh.setupFace(indices);
					
					for (int i=0; i<tessPoints.size(); i++) {
						ArrayList<Point3d> newFacePoints = new ArrayList<Point3d>(4);
						
						int nextI = (i+1) % tessPoints.size();

						// Points on tessPoints will cycle in the right CCW direction for keyFaces
						// face: <tessPoints[i+1], tessPoints[i], projPoints[i], projPoints[i+1]>
						
						newFacePoints.add(new Point3d(tessPoints.get(nextI)));
						newFacePoints.add(new Point3d(tessPoints.get(i)));
						
						newFacePoints.add(new Point3d(projPoints.get(i)));
						newFacePoints.add(new Point3d(projPoints.get(nextI)));
						
						indices = inverseMesh.addPointsAndGetIndices(newFacePoints, true);
						
						inverseMesh.setupFace(indices);
					}
				}
			} 
		}
		
		return didCutBackFace;
	}

	public static Point3d getIntersectionWithLine(Point3d origin, Vector3d dir, Plane3d plane) {

		Point3d intersection = new Point3d();

		Line3d rkLine = new Line3d(origin, dir);
		boolean intersects;
		intersects = PolyhedronPlaneUtilities.intersectsPlaneWithLine(plane, rkLine, intersection, true);
		if (!intersects) {
			return null;
		}
		return intersection;
	}

	
	public static Point3d getIntersectionWithLine(Point3d origin, Point3d p2, Plane3d plane) {

		Vector3d dir = new Vector3d(p2);
		dir.sub(origin);
		
		return getIntersectionWithLine(origin, dir, plane);
	}

	
	protected int[] addPointsAndGetIndices(ArrayList<Point3d> newPoints, boolean forward) {
		ArrayList<Integer> newPointIndices = new ArrayList<Integer>();
		for (int i=0; i<newPoints.size(); i++) {
			Point3d p = newPoints.get(i);
			
			MeshPoint3d mp = new MeshPoint3d(p);

			int newIndex = getPoints().indexOf(mp);
			if (newIndex == -1) {
				newIndex = getPoints().size();
				getPoints().add(mp);
			}
			newPointIndices.add(newIndex);
		}
		
		// convert the indices to an int[]
		int[] indices = new int[newPointIndices.size()];
		if (forward) {
			for (int i=0; i<newPointIndices.size(); i++) {
				indices[i] = newPointIndices.get(i);
			}
		} else {
			for (int i=newPointIndices.size()-1, j=0; i>=0; i--, j++) {
				indices[j] = newPointIndices.get(i);
			}
		}
		
		return indices;
	}


	
	PolyhedronMeshFace addBrandNewFace(int[] indices, BoundingPlaneInterface boundingPlane) {
		PolyhedronMeshFace newMeshFace = new PolyhedronMeshFace(nextFaceId, this, indices);
		newMeshFace.setBoundingPlane(boundingPlane);
		faces.add(newMeshFace);
		nextFaceId++;
		return newMeshFace;
	}
	

	public void debugValidate() {
		for (int faceIndex=0; faceIndex < faces.size(); faceIndex++) {
			PolyhedronMeshFace face = faces.get(faceIndex);
			ArrayList<Integer> neighbors = findNeighboringFacesOfFace(faceIndex);
			int numberOfEdges = face.getNumberOfVerticesIncludingHoles();
			
			if (neighbors.size() != numberOfEdges) {
				logger.error("Invalid mesh: " + getHost() + " face bad: ["+faceIndex+"] id: "+face.getId());
			}
		}
		
		// "avoid back face"
		if (faces.size() > 5) {
			PolyhedronMeshFace face = getFace(3);
			Point3d avg = face.getAveragePoint();
			Point3d avgNormal = new Point3d(avg);
			Vector3d vec = new Vector3d(face.getPlane().getNormal());
			vec.scale(0.05);
			avgNormal.add(vec);
			
			PolyhedronMeshFace face2 = getFace(5);
			double dist1 = Math.abs(face2.getPlane().distanceTo(avg));
			double dist2 = Math.abs(face2.getPlane().distanceTo(avgNormal));
			if (dist2 < dist1) {
				if (Math.abs(dist1 - dist2) > 0.0010000000474974513) {
					logger.error("backwards face?!");
				}
			}
		}
	}
	

	public void findEdgeBetweenFaces(int f0, int f1, int[] edge) {
		
		PolyhedronMeshFace face0 = getFace(f0);
		PolyhedronMeshFace face1 = getFace(f1);

		boolean found = false;
		edge[0] = -1;
		edge[1] = -1;
		
		for (int i=0; (!found) && (i<face0.getIndicesLength()); i++) {
		
			for (int j=0; (!found) && (j<face1.getIndicesLength()); j++) {
				if ((face0.getVertexIndex(i) == face1.getVertexIndex(j+1)) &&
						(face0.getVertexIndex(i+1) == face1.getVertexIndex(j))) {
					// should be going in opposite directions if it is truly a neighbor edge ...
					
					edge[0] = face0.getVertexIndex(i); 
					edge[1] = face0.getVertexIndex(i+1);
					
					found = true;
				}
			}
		}
	}

	/**
	 * @return the linesTransform
	 */
	public org.xith3d.scenegraph.Node getLinesTransform() {
		return linesTransform;
	}

	/**
	 * @return the faceTransform
	 */
	public org.xith3d.scenegraph.Node getFaceTransform() {
		return faceTransform;
	}
}

package com.dalmedex.polyhedron.mesh;
import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.points.MeshPoint3d;
import com.dalmedex.polyhedron.points.MeshPointVector;
import com.dalmedex.polyhedron.utils.PolyhedronPlaneUtilities;
import com.dalmedex.polyhedron.utils.PolyhedronUtilities;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import net.dirtt.utilities.MathUtilities;
import net.dirtt.utilities.Pair;

public class PolyhedronMesh implements SplittableMesh {
	protected final MeshPointVector	points	= new MeshPointVector(DEFAULT_POINT_CAPACITY);

	protected ArrayList<PolyhedronMeshFace>	faces	= new ArrayList<PolyhedronMeshFace>(1);

	private List<Integer> getMappedNeighborListForVertex(PolyhedronMesh mesh, int i0, HashMap<Integer, Integer> faceMap) {
		ArrayList<Integer> neighborsForFace0 = mesh.findNeighboringFacesGivenPoint(-1, i0);
		if (faceMap != null) {
			for (int i = 0; i < neighborsForFace0.size(); i++) {
				neighborsForFace0.set(i, faceMap.get(neighborsForFace0.get(i)));
			}
		}

		return neighborsForFace0;
	}

	public void mergeSimple(PolyhedronMesh strimSource) {
		int[] pointIndexMapping = mergePointsAndCreateIndexMapping(strimSource);

		for (PolyhedronMeshFace face : strimSource.faces) {
			face.remapIndices(pointIndexMapping);
			face.setMesh(this);
			faces.add(face);
		}

		strimSource.clear();
	}

	private int[] mergePointsAndCreateIndexMapping(PolyhedronMesh strimSource) {
		int[] pointIndexMapping = new int[strimSource.points.size()];
		for (int j = 0; j < pointIndexMapping.length; j++) {
			if (points.add(new MeshPoint3d(strimSource.points.get(j)))) {
				pointIndexMapping[j] = points.size() - 1;
			} else {
				pointIndexMapping[j] = points.indexOf(strimSource.points.get(j));
			}
		}
		return pointIndexMapping;
	}

	private enum CoplanarityResult {
		NotCoplanar, CoplanarSameNormal, CoplanarOppositeNormal;
	}

	public void mergeCoplanarFaces() {
		HashMap<PolyhedronMeshFace, ArrayList<Pair<Integer, Integer>>> edgeMap = new HashMap<PolyhedronMeshFace, ArrayList<Pair<Integer, Integer>>>();
		ArrayList<PolyhedronMeshFace> newFaces = new ArrayList<PolyhedronMeshFace>();

		for (int outerFaceIndex = 0; outerFaceIndex < faces.size(); outerFaceIndex++) {
			PolyhedronMeshFace outerFace = faces.get(outerFaceIndex);
			if (outerFace == null)
				continue;
			CoplanarityResult results = CoplanarityResult.NotCoplanar;
			for (int innerFaceIndex = outerFaceIndex + 1; innerFaceIndex < faces.size(); innerFaceIndex++) {
				PolyhedronMeshFace innerFace = faces.get(innerFaceIndex);
				if (innerFace == null)
					continue;
				results = testForCoplanarity(outerFace, innerFace);
				if (results == CoplanarityResult.CoplanarOppositeNormal) {
					if (outerFace.isInverseFace(innerFace)) {
						// Cut out both faces: the inner one is nulled, the outer one is not kept
						faces.set(innerFaceIndex, null);
						break;
					}
				}
			}
			if (results != CoplanarityResult.CoplanarOppositeNormal) {
				newFaces.add(outerFace);
			}
		}

		faces.clear();

		for (int outerFaceIndex = 0; outerFaceIndex < newFaces.size(); outerFaceIndex++) {
			PolyhedronMeshFace outerFace = newFaces.get(outerFaceIndex);
			if (outerFace == null)
				continue;
			CoplanarityResult results = CoplanarityResult.NotCoplanar;
			for (int innerFaceIndex = outerFaceIndex + 1; innerFaceIndex < newFaces.size(); innerFaceIndex++) {
				PolyhedronMeshFace innerFace = newFaces.get(innerFaceIndex);
				if (innerFace == null)
					continue;
				results = testForCoplanarity(outerFace, innerFace);

				if (results == CoplanarityResult.CoplanarSameNormal) {
					if (outerFace.mergeSimple(innerFace, edgeMap)) {
						newFaces.set(innerFaceIndex, null);
					}
				}
			}
			if (results != CoplanarityResult.CoplanarOppositeNormal) {
				faces.add(outerFace);
			}
		}

		mergeColinearEdges(edgeMap);
	}

	private void mergeColinearEdges(HashMap<PolyhedronMeshFace, ArrayList<Pair<Integer, Integer>>> edgeMap) {
		for (PolyhedronMeshFace face : faces) {
			if (edgeMap.containsKey(face)) {
				face.mergeColinearEdges(edgeMap.get(face));
			}
		}
	}

	private CoplanarityResult testForCoplanarity(PolyhedronMeshFace sourceFace, PolyhedronMeshFace destFace) {
		if (PolyhedronPlaneUtilities.arePlanesEqual(sourceFace.getPlane(), destFace.getPlane())) {
			return CoplanarityResult.CoplanarSameNormal;
		} else if (PolyhedronPlaneUtilities.arePlanesOpposite(sourceFace.getPlane(), destFace.getPlane())) {
			return CoplanarityResult.CoplanarOppositeNormal;
		} else {
			return CoplanarityResult.NotCoplanar;
		}
	}

	public void applyOffsetToFace(int faceIndexToExtend, double offsetDistance) {
		// Get the plane of the face
		PolyhedronMeshFace faceToExtend = this.getFace(faceIndexToExtend);
		Plane3d plane = faceToExtend.getPlane();
		Vector3d normal = new Vector3d(plane.getNormal());

		// for each vertex in the face
		for (int i = 0; i < faceToExtend.getIndicesLength(); i++) {
			// For each other face (don't need to be base face)
			int vertexIndex = faceToExtend.getVertexIndex(i);

			for (int f = 0; f < this.getNumberOfFaces(); f++) {
				if (f == faceIndexToExtend) {
					continue;
				}
				PolyhedronMeshFace testFace = this.getFace(f);

				// Test for edge attached to vertex
				for (int j = 0; j < testFace.getIndicesLength(); j++) {
					int edgeA = testFace.getVertexIndex(j);
					int edgeB = testFace.getVertexIndex(j + 1);

					// If the edge isn't in our main face (already a coplanar face)
					if ((vertexIndex == edgeA && !faceToExtend.hasVertexIndex(edgeB)) || (vertexIndex == edgeB && !faceToExtend.hasVertexIndex(edgeA))) {

						// Get a vector of this line
						MeshPoint3d pointA = this.getPoints().get(edgeA);
						MeshPoint3d pointB = this.getPoints().get(edgeB);
						Vector3d dir = new Vector3d(pointA);
						dir.sub(pointB);
						dir.normalize();

						// If it's pointing opposite
						if (dir.dot(normal) < 0) {
							dir.negate();
						}

						// Cosine of the angle between the edge and the normal
						double cosAngle = Math.abs(dir.dot(normal));

						// Scale so the move along the normal equals the offset distance
						dir.scale(offsetDistance / cosAngle);

						// Apply the vector
						if (edgeA == vertexIndex) {
							pointA.add(dir);
						} else {
							pointB.add(dir);
						}

						// Break the outer loop
						f = this.getNumberOfFaces();
						break;
					}

				}

			}
		}

		faceToExtend.calculatePlane();
		this.calculate();
	}

	public int getFaceIndexOf(PolyhedronMeshFace face) {
		for (int i = 0; i < faces.size(); i++) {
			if (face == faces.get(i)) {
				return i;
			}
		}
		return -1;
	}

	public int getFaceIndexOf(int faceId) {
		for (int i = 0; i < faces.size(); i++) {
			if (faceId == faces.get(i).getId()) {
				return i;
			}
		}
		return -1;
	}

	public boolean isConcaveBetweenFaces(int faceId1, int faceId2) {
		boolean concaveEdge = false;
		PolyhedronMeshFace face1 = this.getFaceById(faceId1);
		PolyhedronMeshFace face2 = this.getFaceById(faceId2);

		int[] edge1 = new int[] { -1 };
		int[] edge2 = new int[] { -1 };
		this.getCommonEdges(faceId1, faceId2, edge1, edge2);
		if (edge1[0] != -1 && edge2[0] != -1) {
			Point3d p0 = this.getPoints().get(face1.getVertexIndex(edge1[0]));
			Point3d p1 = this.getPoints().get(face1.getVertexIndex(edge1[0] + 1));
			Point3d pTest = new Point3d(p0);

			Vector3d edgeVec = new Vector3d(p1);
			edgeVec.sub(p0);
			edgeVec.normalize();

			Vector3d vec = new Vector3d();
			Vector3d normal = new Vector3d(face1.getPlane().getNormal());
			vec.cross(normal, edgeVec);
			pTest.add(vec);

			Plane3d plane = face2.getPlane();
			double dist = plane.distanceTo(pTest.x, pTest.y, pTest.z);
			if (dist > 0.00001f) {
				concaveEdge = true;
			}
		}
		return concaveEdge;
	}

	private void addFacesForNeighborNotchCase(ArrayList<Point3d> tessPoints, Vector3d holeDirection, ArrayList<Point3d> projPoints, PolyhedronMeshFace face) {
		int[] edge = new int[1];
		int[] pointsOnEdge = new int[2];
		this.findEdgeWithEdgePointsForFace(face, edge, tessPoints, pointsOnEdge);

		if (edge[0] == -1 || pointsOnEdge[0] == -1 || pointsOnEdge[1] == -1) {
			return;
		}

		boolean onEdgeCase = false;
		ArrayList<Point3d> edgePointsA = new ArrayList<Point3d>(2);
		ArrayList<Point3d> edgePointsB = new ArrayList<Point3d>(2);

		int[] projEdge = new int[1];
		int[] projPointsOnEdge = new int[2];

		// Find the edge on the face that contains the
		// projected points, if any.
		findEdgeWithEdgePointsForFace(face, projEdge, projPoints, projPointsOnEdge);
		if (projEdge[0] != -1 && projPointsOnEdge[0] != -1 && projPointsOnEdge[1] != -1) {
			// In the case where the edge points
			// touch the face's edges as tessPoints,
			// projPoints are consistent to use as
			// end points for
			// new internal angle faces.
			onEdgeCase = true;
			edgePointsA.add(tessPoints.get(pointsOnEdge[0]));
			edgePointsA.add(projPoints.get(projPointsOnEdge[0]));
			edgePointsB.add(tessPoints.get(pointsOnEdge[1]));
			edgePointsB.add(projPoints.get(projPointsOnEdge[1]));
		} else if (face.pointInPolygon(projPoints.get(pointsOnEdge[0])) == PolyhedronMeshFace.PointInPolygon.INSIDE && face.pointInPolygon(projPoints.get(pointsOnEdge[1])) == PolyhedronMeshFace.PointInPolygon.INSIDE) {
			// For projected points that are INSIDE the face.
			// We need to make a new "notch" type face from
			// inside

			ArrayList<Point3d> notchPoints = new ArrayList<Point3d>(4);
			notchPoints.add(new Point3d(tessPoints.get(pointsOnEdge[1])));
			notchPoints.add(new Point3d(tessPoints.get(pointsOnEdge[0])));
			notchPoints.add(new Point3d(projPoints.get(pointsOnEdge[0])));
			notchPoints.add(new Point3d(projPoints.get(pointsOnEdge[1])));
			pointsOnEdge[0] = 0;
			pointsOnEdge[1] = 1;

			addNotchInFace(notchPoints, edge[0], pointsOnEdge, face);
		} else {
			// Search for intersection points.
			int intersectEdge = -1;
			Point3d[] newProjectedPoints = new Point3d[2];
			List<MeshPoint3d> facePoints = face.getPointsForFace();
			for (int i = 0; i < facePoints.size(); i++) {
				if (i == edge[0]) {
					// Don't intersect the edge itself.
					continue;
				}
				Point3d edge0 = facePoints.get(i);
				Point3d edge1 = facePoints.get((i + 1) % facePoints.size());
				Point3d intersection = new Point3d();
				MathUtilities.LineIntersectionType result = MathUtilities.rayIntersectsLine(tessPoints.get(pointsOnEdge[0]), holeDirection, edge0, edge1, intersection);

				switch (result) {
					case INTERSECT_SEGMENT:
						newProjectedPoints[0] = intersection;
						intersectEdge = i;

						break;

					default:
						break;
				}

				intersection = new Point3d();
				result = MathUtilities.rayIntersectsLine(tessPoints.get(pointsOnEdge[1]), holeDirection, edge0, edge1, intersection);

				switch (result) {
					case INTERSECT_SEGMENT:
						newProjectedPoints[1] = intersection;
						break;

					default:
						break;
				}
			}

			if (newProjectedPoints[0] != null && newProjectedPoints[1] != null) {

				onEdgeCase = true;

				projEdge[0] = intersectEdge;
				projPointsOnEdge[0] = 0;
				projPointsOnEdge[1] = 1;

				// In the case where the edge points
				// touch the face's edges as tessPoints,
				// projPoints are consistent to use as
				// end points for
				// new internal angle faces.
				edgePointsA.add(tessPoints.get(pointsOnEdge[0]));
				edgePointsA.add(newProjectedPoints[0]);
				edgePointsB.add(tessPoints.get(pointsOnEdge[1]));
				edgePointsB.add(newProjectedPoints[1]);
			}
		}

		if (onEdgeCase) {
			// Now assume face has two edges that
			// share the edge-points in facePoints

			List<MeshPoint3d> facePoints = face.getPointsForFace();

			// Make sure edge points a and b line up to
			// the start of the
			// edge, and not a jumbled mess
			int startPoint = (edge[0] + 1) % facePoints.size();
			double distA = facePoints.get(startPoint).distance(edgePointsA.get(0));
			double distB = facePoints.get(startPoint).distance(edgePointsB.get(0));

			if (distA > distB) {
				ArrayList<Point3d> temp = edgePointsA;
				edgePointsA = edgePointsB;
				edgePointsB = temp;
			}

			// Create new side A face
			int aTargetEdgePointIndex = projEdge[0];
			ArrayList<Point3d> newFacePointsA = new ArrayList<Point3d>();
			newFacePointsA.add(new Point3d(edgePointsA.get(0)));
			for (int i = startPoint;; i = (i + 1) % facePoints.size()) {
				newFacePointsA.add(new Point3d(facePoints.get(i)));
				if (i == aTargetEdgePointIndex) {
					newFacePointsA.add(new Point3d(edgePointsA.get(1)));
					break;
				}
			}

			int[] newFaceIndicesA = this.addPointsAndGetIndices(newFacePointsA, true);

			// Create new side B face
			int[] newFaceIndicesB;

			int bTargetEdgePointIndex = edge[0];
			ArrayList<Point3d> newFacePointsB = new ArrayList<Point3d>();
			newFacePointsB.add(new Point3d(edgePointsB.get(1)));
			startPoint = (projEdge[0] + 1) % facePoints.size();
			for (int i = startPoint;; i = (i + 1) % facePoints.size()) {
				newFacePointsB.add(new Point3d(facePoints.get(i)));
				if (i == bTargetEdgePointIndex) {
					newFacePointsB.add(new Point3d(edgePointsB.get(0)));
					break;
				}
			}
			newFaceIndicesB = this.addPointsAndGetIndices(newFacePointsB, true);

			face.setIndicesInternal(newFaceIndicesA);
			this.setupFace(newFaceIndicesB);
		}
	}

	private void addNotchInFace(ArrayList<Point3d> notchPoints, int edge, int[] pointsOnEdge, PolyhedronMeshFace face) {
		List<MeshPoint3d> facePoints = face.getPointsForFace();
		Point3d startEdge = facePoints.get(edge);
		Point3d edgePointA = notchPoints.get(pointsOnEdge[0]);
		Point3d edgePointB = notchPoints.get(pointsOnEdge[1]);
		double distA = startEdge.distance(edgePointA);
		double distB = startEdge.distance(edgePointB);

		int startAtPoint = -1;
		if (distA <= distB) {
			startAtPoint = pointsOnEdge[0];
		} else {
			startAtPoint = pointsOnEdge[1];
		}

		ArrayList<Point3d> cutoutPoints = new ArrayList<Point3d>();

		for (int i = 0; i < facePoints.size() && i <= edge; i++) {
			cutoutPoints.add(new Point3d(facePoints.get(i)));
		}

		for (int t = startAtPoint, count = 0; count < notchPoints.size(); count++) {
			Point3d potentialAdd = notchPoints.get(t);
			if (!cutoutPoints.get(cutoutPoints.size() - 1).epsilonEquals(potentialAdd, 0.00001f)) {
				cutoutPoints.add(potentialAdd);
			}
			t--;
			if (t < 0) {
				t += notchPoints.size();
			}
		}

		if (pointsOnEdge[0] != -1 && pointsOnEdge[0] == pointsOnEdge[1]) {
			cutoutPoints.add(notchPoints.get(startAtPoint));
		}

		for (int i = edge + 1; i < facePoints.size(); i++) {
			cutoutPoints.add(new Point3d(facePoints.get(i)));
		}

		int[] newFaceIndices = this.addPointsAndGetIndices(cutoutPoints, true);
		face.setIndicesInternal(newFaceIndices);
	}

	@SuppressWarnings("unused")
	private boolean doProjectedPointsTouchEdgeOfFace(ArrayList<Point3d> tessPoints, Vector3d holeDirection, int faceIndex, int[] edge, ArrayList<Point3d> backPlanePoints, ArrayList<Point3d> notchPoints,
			int[] pointsOnEdge) {
		edge[0] = -1;
		pointsOnEdge[0] = -1;
		pointsOnEdge[1] = -1;

		PolyhedronMeshFace face = this.getFace(faceIndex);
		Plane3d targetPlane = face.getPlane();
		for (Point3d p : tessPoints) {
			Point3d intersection = getIntersectionWithLine(p, holeDirection, targetPlane);
			if (intersection != null) {
				backPlanePoints.add(intersection);
			}
		}

		if (backPlanePoints.size() >= 3) {
			notchPoints.addAll(backPlanePoints);
			Collections.reverse(notchPoints);

			findEdgeWithEdgePointsForFace(face, edge, notchPoints, pointsOnEdge);
		}

		if (edge[0] == -1 || pointsOnEdge[0] == -1 || pointsOnEdge[1] == -1) {
			return false;
		}

		return true;
	}

	private void findEdgeWithEdgePointsForFace(PolyhedronMeshFace face, int[] edge, ArrayList<Point3d> potentialEdgePoints, int[] pointsOnEdge) {
		edge[0] = -1;
		pointsOnEdge[0] = -1;
		pointsOnEdge[1] = -1;
		int onEdgeIndex = 0;
		List<MeshPoint3d> facePoints = face.getPointsForFace();
		for (int i = 0; i < facePoints.size(); i++) {
			Point3d e1 = facePoints.get(i);
			Point3d e2 = facePoints.get((i + 1) % facePoints.size());
			for (int t = 0; t < potentialEdgePoints.size() && onEdgeIndex < pointsOnEdge.length; t++) {
				if (PolyhedronUtilities.isPointOnLine3D(e1, e2, potentialEdgePoints.get(t))) {
					edge[0] = i;
					pointsOnEdge[onEdgeIndex++] = t;
				}
			}
		}

		if (pointsOnEdge[1] == -1) {
			// If this would otherwise be singular,
			// let it know this edge can reuse
			// pointsOnEdge[0]
			pointsOnEdge[1] = pointsOnEdge[0];
		}
	}
}

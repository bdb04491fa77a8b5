package com.dalmedex.polyhedron.mesh;
import com.dalmedex.polyhedron.math.Line3d;
import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.points.MeshPoint3d;
import com.dalmedex.polyhedron.points.MeshPointVector;
import com.dalmedex.polyhedron.utils.PolyhedronPlaneUtilities;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import net.dirtt.utilities.Pair;

/**
 * Represents a polyhedron mesh, made up of a list of points and a list of
 * faces. A geometry might have one or more meshes attached to it. A mesh defines
 * a Polyhedron shape, and can either represent the bounding box to a geometry
 * object or one of the arbitrary meshes that a geometry can contain. A mesh, has
 * a center point, a list of all the points, and a list of faces. The face contains
 * a list of indices for the points. 
 * This mesh generator allows for selectively generating inner and/or outer meshes
 * by using a combination of BoundingPlanes on the faces.
 * 
 */
public class PolyhedronMesh implements SplittableMesh {

	// this time stamp contains the time when the mesh was last modified, this is used
	// in both the cut and the calculateInsideMesh method to determine if the new 
	// mesh has to be re-calculated. If this stamp is less that the current TimeStamp 
	// in any of the planes/meshes then it needs to be calculated. 
	private long timeStamp;

	/**
	 * The "levels" of usability that the mesh goes through.
	 *
	 */
	public enum UsabilityState {
		STATE_0_NOT_SETUP, STATE_1_POINTS_SETUP, STATE_2_FACES_SETUP, STATE_3_CENTER_SETUP, STATE_4_VOLUME_CALCULATED, STATE_5_READY, STATE_6_DEGENERATE
	}

	/**
	 * This enum is used to describe the type of BoundingPlane being used. It is used to identify whether to use the inner or outer planes for cutting, or
	 * for determining the inside/outside of the mesh.
	 */
	public enum BoundingPlaneType {
		INNER, OUTER
	};

	/** 
	 * Enum that describes which side of the plane (positive or negative) is being cut away.
	 *
	 */
	public enum CutType {
		POSITIVE(true), NEGATIVE(false);

		private boolean positive;

		private CutType(boolean positive) {
			this.positive = positive;
		}

		public boolean isPositive() {
			return positive;
		}
	};


	/** 
	 * This is the state that this mesh is in. Most of the mesh members must be calculated before the mesh is ready for cutting.
	 */
	protected UsabilityState state_runtime = UsabilityState.STATE_0_NOT_SETUP;

	/**
	 * Contains all the points in the mesh.
	 */
	protected final MeshPointVector points = new MeshPointVector(PolyhedronMesh.DEFAULT_POINT_CAPACITY);

	/**
	 * Contains all the faces of the mesh.
	 */
	protected ArrayList<PolyhedronMeshFace> faces = new ArrayList<>(1);

	/** 
	 * Whether or not this mesh has been modified during the current solve.
	 */
	private boolean wasChangedThisSolve = false;

	/**
	 * The geometric center of the mesh.
	 */
	protected MeshPoint3d geometricCenter = new MeshPoint3d();

	// the host of this mesh
	protected PolyhedronMeshHostInterface meshHostDeprecated = null;

	protected PolyhedronMeshHost meshHost = null;

	private static int countLinesInNextLoop(int startIndex, ArrayList<Pair<Integer, Integer>> newLines) // if there is more than one loop
	{
		if (!newLines.isEmpty()) {
			int startLoop = newLines.get(startIndex).first;
			for (int i = startIndex; i < newLines.size(); i++) {
				if (newLines.get(i).second == startLoop) {
					return (i + 1 - startIndex);
				}
			}
			return (newLines.size() - startIndex);
		} else
			return 0;
	}

	protected int findClosestCutFaceToNewFace(boolean[] cutFaces, PolyhedronMeshFace newFace, int cutFaceCount, int oldFaceIdWithBoundingPlane) {
		int facesCut = 0;

		boolean isCleanCut = cutFaceCount == 1;

		for (int i = 0; i < faces.size() && facesCut < cutFaceCount; i++) {
			if (cutFaces[i]) {
				facesCut++;

				PolyhedronMeshFace cutFace = faces.get(i);

				if (cutFace.getId() == oldFaceIdWithBoundingPlane)
					return i;
				else if (isCleanCut)
					return i;
				else if (PolyhedronPlaneUtilities.arePlanesParallelAndSameDirection(newFace.getPlane(), cutFace.getPlane())) {
					return i;
				}
			}
		}
		return -1;
	}

	private void addNewLine(ArrayList<Pair<Integer, Integer>> newLines, Pair<Integer, Integer> newLine) {
		boolean added = false;
		for (int i = 0; !added && i < newLines.size(); i++) {
			if (newLines.get(i).first.equals(newLine.second)) {
				newLines.add(i, newLine);
				added = true;
			}
		}
		if (!added) {
			newLines.add(newLine);
		}
	}

	private void sortUnsortedNewLines(ArrayList<Pair<Integer, Integer>> newLines) {
		if (newLines.isEmpty())
			return;

		while (true) {
			int unsortedIndex = -1;
			int startLoop = newLines.get(0).first;
			for (int i = 0; i < newLines.size() - 1; i++) {
				if (!newLines.get(i).second.equals(newLines.get(i + 1).first)) {
					// if their not equal then we might have a new loop or an unsorted
					// loop
					if (newLines.get(i).second == startLoop)
						startLoop = newLines.get(i + 1).first;
					else { // we found an unsorted one
						unsortedIndex = i;
						break;
					}
				}
			}
			if (unsortedIndex == -1) // we are sorted
				return;
			else {
				Pair<Integer, Integer> unsortedLine = newLines.remove(unsortedIndex);
				addNewLine(newLines, unsortedLine);
			}
		}
	}

	private void removeExcessPointsAndFixIndices() {
		int[] newIndexMap = new int[points.size()];
		final int UNINITIALIZED = -1;
		Arrays.fill(newIndexMap, UNINITIALIZED);

		MeshPointVector newPoints = new MeshPointVector();

		for (PolyhedronMeshFace face : faces) {

			for (int i = 0; i < face.getIndicesLength(); i++) {
				int vertIndex = face.getVertexIndex(i);
				if (newIndexMap[vertIndex] == UNINITIALIZED) {
					if (newPoints.add(points.get(vertIndex))) {
						newIndexMap[vertIndex] = newPoints.size() - 1;
					}
				}
			}

			for (int h = 0; h < face.getNumberOfHoles(); h++) {
				for (int i = 0; i < face.getHoleLength(h); i++) {
					int vertIndex = face.getVertexIndexFromHole(h, i);
					if (newIndexMap[vertIndex] == UNINITIALIZED) {
						if (newPoints.add(points.get(vertIndex))) {
							newIndexMap[vertIndex] = newPoints.size() - 1;
						}
					}
				}
			}
		}

		points.deepCloneVector(newPoints);
		points.trimToSize();

		remapFaceIndices(newIndexMap);
	}

	private void removeExcessPointsAndFixIndices(BoundingPlaneInterface bp, BoundingPlaneType bt, CutType ct) {
		int[] newIndexMap = new int[points.size()];
		MeshPointVector newPoints = new MeshPointVector();

		Plane3d splitPlane = getPlaneFromBoundingPlane(bp, bt);

		for (int i = 0, j = 0; i < points.size(); i++) {

			MeshPoint3d p = points.get(i);

			double dist = splitPlane.distanceTo(p.x, p.y, p.z);

			boolean positive = dist > 0;

			if (positive == ct.isPositive() || Math.abs(dist) < 1e-5f /* possibly in the cutting plane */) {
				newPoints.add(p);
				newIndexMap[i] = j;
				j++;
			}
		}

		points.deepCloneVector(newPoints);
		points.trimToSize();

		remapFaceIndices(newIndexMap);
	}

	protected void remapFaceIndices(int[] newIndexMap) {
		for (PolyhedronMeshFace face : faces) {
			face.remapIndices(newIndexMap);
		}
	}

	public boolean cutByPlanes(BoundingPlanesIterator splitPlanes, BoundingPlaneType boundType, CutType cutType) {

		if (state_runtime.ordinal() < UsabilityState.STATE_2_FACES_SETUP.ordinal())
			throw new IllegalStateException("Mesh is not ready for splitting!");

		boolean validSplit = true;
		for (BoundingPlaneInterface splitPlane : splitPlanes) {
			if (!cutByPlane(splitPlane, boundType, cutType)) {
				validSplit = false;
			}
		}
		calculate();
		return validSplit;
	}

	public boolean cutByOffsetPlanes(BoundingPlanesIterator splitPlanes, BoundingPlaneType boundType, CutType cutType) {

		if (state_runtime.ordinal() < UsabilityState.STATE_2_FACES_SETUP.ordinal())
			throw new IllegalStateException("Mesh is not ready for splitting!");

		boolean validSplit = true;
		boolean doOpt = false; // only a 6-sided box with parallel planes is optimized
		ArrayList<BoundingPlaneInterface> list = new ArrayList<>();
		for (BoundingPlaneInterface splitPlane : splitPlanes) {
			list.add(splitPlane);
		}

		if (faces.size() == 6) {
			// check if all planes are parallel and on a face of this mesh
			doOpt = true;
			for (BoundingPlaneInterface splitPlane : list) {
				Plane3d p = getPlaneFromBoundingPlane(splitPlane, boundType);
				int[] parallelFaces = getParallelFacesIf6SidedMesh(p);
				if (parallelFaces[0] == -1 || parallelFaces[1] == -1) {
					doOpt = false;
					break;
				}
			}
		}

		if (doOpt) {
			for (BoundingPlaneInterface splitPlane : list) {
				// cut the face instead of updating the other faces
				Plane3d p = getPlaneFromBoundingPlane(splitPlane, boundType);
				int[] parallelFaces = getParallelFacesIf6SidedMesh(p);
				if (parallelFaces != null) {
					boolean result = false;
					if (cutType.isPositive()) {
						result = cutByOffsetPlane(null, splitPlane, parallelFaces[0], parallelFaces[1], boundType, cutType);
					} else {
						result = cutByOffsetPlane(null, splitPlane, parallelFaces[1], parallelFaces[0], boundType, cutType);
					}
					if (!result)
						validSplit = false;
				}
			}
			calculate();
		} else {
			BoundingPlaneInterface[] array = new BoundingPlaneInterface[list.size()];
			list.toArray(array);
			cutByPlanes(new BoundingPlanesIterator(array), boundType, cutType);
		}

		return validSplit;
	}

	public PolyhedronMesh calculateInsideMesh(PolyhedronMeshHostInterface destHost, PolyhedronMesh destMesh) {
		return calculateInsideMeshInternal(destHost, destMesh, false);
	}

	public PolyhedronMesh forceCalculateInsideMesh(PolyhedronMeshHostInterface destHost, PolyhedronMesh destMesh) {
		return calculateInsideMeshInternal(destHost, destMesh, true);
	}

	private PolyhedronMesh calculateInsideMeshInternal(PolyhedronMeshHostInterface destHost, PolyhedronMesh destMesh, boolean force) {
		// if this or any inner plane was modified more recently than destMesh, re-calculate -- otherwise return destMesh
		if (force || destMesh.doesMeshNeedUpdatingWithRespectToOtherMesh(this)
				|| doesMeshNeedUpdateWithRespectToPlanes(destMesh, this.getBoundingPlanesIterator(), BoundingPlaneType.INNER)) {

			destMesh.deepCloneMesh(destHost, this);
			destMesh.insetFacesByInnerPlanes();
		}

		return destMesh;
	}

	public void insetFacesByInnerPlanes() {
		MeshPoint3d[] newPoints = new MeshPoint3d[points.size()];
		boolean[] visited = new boolean[points.size()];
		int visitedCount = 0;

		for (int faceIndex = 0; faceIndex < faces.size() && visitedCount < points.size(); faceIndex++) {
			PolyhedronMeshFace currentFace = faces.get(faceIndex);
			for (int indexIntoFace = 0; indexIntoFace < currentFace.getIndicesLength() && visitedCount < points.size(); indexIntoFace++) {
				int vertexIndex = currentFace.getVertexIndex(indexIntoFace);
				if (!visited[vertexIndex]) {
					// Intersect inner planes of the faces adjacent to this vertex
					// until they make a point.

					int intersectionType = 0; // 0 = plane, 1 = line, 2 = point
					Plane3d resultPlane = null;
					Line3d resultLine = null;
					Point3d resultPoint = null;

					resultPlane = currentFace.getBoundingPlane().getInnerPlaneCopy();

					for (int neighboringFaceIndex = 0; neighboringFaceIndex < faces.size(); neighboringFaceIndex++) {
						if (neighboringFaceIndex == faceIndex)
							continue;
						PolyhedronMeshFace neighboringFace = faces.get(neighboringFaceIndex);

						if (neighboringFace.hasVertexIndex(vertexIndex)) {
							// Intersect!
							Plane3d newPlaneToIntersect = neighboringFace.getBoundingPlane().getInnerPlaneCopy();
							if (intersectionType == 0) {
								// plane + plane = line
								Line3d line = new Line3d();
								PolyhedronPlaneUtilities.intersectsPlaneWithPlane(resultPlane, newPlaneToIntersect, line);

								resultLine = line;
								intersectionType = 1;
								resultPlane = null;
							} else if (intersectionType == 1) {
								// line + plane = point
								resultPoint = new Point3d();
								PolyhedronPlaneUtilities.intersectsPlaneWithLine(newPlaneToIntersect, resultLine, resultPoint, true);

								intersectionType = 2;
								resultLine = null;
								break;
							}
						}
					}

					visitedCount++;
					visited[vertexIndex] = true;

					if (resultPoint != null) {
						newPoints[vertexIndex] = new MeshPoint3d(resultPoint);
					}
				}
			}
		}

		setupPoints(newPoints);
		checkIfPointsWereLost(newPoints);
		recalculateFacePlanes();
		facesCompleteAndCalculate();
	}

	private void checkIfPointsWereLost(MeshPoint3d[] newPoints) {
		if (newPoints.length != points.size())
			// Remove the faces that use points that aren't in our points
			for (int i = 0; i < newPoints.length; i++) {
				int indexOf = points.indexOf(Integer.valueOf(i));
				if (indexOf != i) {
					// the points from newPoints that we were supposed to map are missing
					// what faces have those points?
					for (int faceIndex = 0; faceIndex < faces.size(); faceIndex++) {
						PolyhedronMeshFace face = faces.get(faceIndex);
						for (int indexIntoFace = 0; indexIntoFace < face.getIndicesLength(); indexIntoFace++) {
							int vertexIndex = face.getVertexIndex(indexIntoFace);
							if (vertexIndex == i) {
								// This was the face that contained the missing point
								// Remove the face
								faces.remove(faceIndex);
								faceIndex--;
								break;
							}
						}
					}
				}
			}
	}

	private void recalculateFacePlanes() {

		for (PolyhedronMeshFace face : faces) {
			face.calculatePlane();
		}
	}

	/**
	 * Returns true if this mesh is not ready yet or the source mesh was modified more recently than this mesh.
	 * @param sourceMesh is another mesh.
	 * @return true if this mesh needs to be calculated.
	 */
	public boolean needsToBeCalculated(PolyhedronMesh sourceMesh) {
		// if this mesh is not finished or the source mesh was modified more recently than this mesh
		return state_runtime.ordinal() < UsabilityState.STATE_5_READY.ordinal() || getTimeStamp() < sourceMesh.getTimeStamp();
	}

	/**
	 * Returns true if the mesh parameter was modified more recently than this mesh.
	 * @param mesh is another mesh.
	 * @return true if the other mesh was modified more recently.
	 */
	private boolean doesMeshNeedUpdatingWithRespectToOtherMesh(PolyhedronMesh mesh) {
		// if the other mesh was modified more recently than this mesh
		return getTimeStamp() < mesh.getTimeStamp();
	}


	private boolean doesMeshNeedUpdateWithRespectToPlanes(PolyhedronMesh mesh, BoundingPlanesIterator boundingPlanes, BoundingPlaneType planeType) {
		boolean rv = false;
		for (BoundingPlaneInterface bp : boundingPlanes) {
			if (mesh.getTimeStamp() < (planeType == BoundingPlaneType.INNER ? bp.getInnerTimeStamp() : bp.getOuterTimeStamp())) {
				rv = true;
				break;
			}
		}

		return rv;
	}

	/**
	 * This method calculates the inside of the mesh by taking this mesh
	 * and insetting all the faces using the inner planes.
	 * @return the mesh of inner bounds of the mesh.
	 */
	public PolyhedronMesh calculateInsideMesh() {
		PolyhedronMesh insideMesh = new PolyhedronMesh();
		return calculateInsideMesh(null, insideMesh);
	}

	public static class BoundingPlanesIterator implements Iterator<BoundingPlaneInterface>, Iterable<BoundingPlaneInterface> {
		private int current = 0;
		private ArrayList<PolyhedronMeshFace> facesWithBoundingPlanes;
		private BoundingPlaneInterface[] rawBoundingPlanes;

		public BoundingPlanesIterator(ArrayList<PolyhedronMeshFace> faces) {
			facesWithBoundingPlanes = faces;
		}

		public BoundingPlanesIterator(BoundingPlaneInterface[] list) {
			rawBoundingPlanes = list;
		}

		public BoundingPlaneInterface get(int index) {
			if (rawBoundingPlanes != null) {
				return (index >= 0 && index < rawBoundingPlanes.length) ? rawBoundingPlanes[index] : null;
			} else if (facesWithBoundingPlanes != null) {
				return (index >= 0 && index < facesWithBoundingPlanes.size()) ? facesWithBoundingPlanes.get(index).getBoundingPlane() : null;
			}
			return null;
		}

		@Override
		public boolean hasNext() {
			if (rawBoundingPlanes != null) {
				return current < rawBoundingPlanes.length;
			} else if (facesWithBoundingPlanes != null) {
				return current < facesWithBoundingPlanes.size();
			}

			return false;
		}

		@Override
		public BoundingPlaneInterface next() {
			BoundingPlaneInterface bp = null;
			if (rawBoundingPlanes != null) {
				bp = rawBoundingPlanes[current];
			} else {
				bp = facesWithBoundingPlanes.get(current).getBoundingPlane();
			}
			current++;
			return bp;
		}

		@Override
		public void remove() {
		}

		@Override
		public Iterator<BoundingPlaneInterface> iterator() {
			return this;
		}

	}

	public BoundingPlanesIterator getBoundingPlanesIterator() {
		return new BoundingPlanesIterator(faces);
	}

	public void setBoundingPlaneForFace(int index, BoundingPlaneInterface plane) {
		if (state_runtime.ordinal() < UsabilityState.STATE_2_FACES_SETUP.ordinal())
			throw new IllegalStateException("Mesh is not ready for Bounding Planes!");

		faces.get(index).setBoundingPlane(plane);
	}

	public MeshPoint3d getGeometricCenter() {
		return geometricCenter;
	}


	/**
	 * Finds the first face in the mesh whose plane is the same as the plane of the bounding plane, and adds the bounding plane to that face. 
	 * @param bp The Bounding plane being checked
	 * @param boundType defines whether it is an inner plane or an outer Plane
	 */
	public void addMatchingBoundingPlanes(BoundingPlaneInterface bp, BoundingPlaneType boundType) {

		boolean found = false;
		Plane3d planeToCheck = getPlaneFromBoundingPlane(bp, boundType);

		for (PolyhedronMeshFace face : faces) {
			if (face.getBoundingPlane() != null) {
				if (PolyhedronPlaneUtilities.arePlanesEqualIgnoreSign(getPlaneFromBoundingPlane(face.getBoundingPlane(), boundType), planeToCheck)) {
					face.setBoundingPlane(bp);
					found = true;
					break;
				}
			} else {
				if (PolyhedronPlaneUtilities.arePlanesEqualIgnoreSign(face.getPlane(), planeToCheck)) {
					face.setBoundingPlane(bp);
					found = true;
					break;
				}
			}
		}
		if (!found && faces.size() > 2) { // If the mesh was cut down to 2 faces, then this is expected.
			throw new IllegalStateException("addMatchingBoundingPlanes:" + "Should have found a matching face, unless the face was collapsed out.");
		}
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Sets whether or not this mesh has been modified during the current solve.
	 * @param wasChangedThisSolve 
	 */
	public void setWasChangedThisSolve(boolean wasChangedThisSolve) {
		this.wasChangedThisSolve = wasChangedThisSolve;
	}

	public boolean wasChangedThisSolve() {
		return this.wasChangedThisSolve;
	}

	/**
	 * Returns whether or not the given bounding plane "links" to a face in the current mesh.
	 */
	public boolean hasBoundingPlane(BoundingPlaneInterface bp) {
		return findFaceWithBoundingPlane(bp) >= 0;
	}

	public int findFaceWithBoundingPlane(BoundingPlaneInterface bp) {
		// find the face that owns this BP
		for (int faceIndex = 0; faceIndex < faces.size(); faceIndex++) {
			PolyhedronMeshFace face = faces.get(faceIndex);
			if (face.getBoundingPlane() != null) {
				BoundingPlaneInterface faceBp = face.getBoundingPlane();
				if (faceBp == bp) {
					return faceIndex;
				}
				else if (faceBp != null) {
					if (PolyhedronPlaneUtilities.arePlanesEqual(faceBp.getOuterPlaneCopy(), bp.getOuterPlaneCopy())) {
						return faceIndex;
					}
				}
			}
		}

		return -1;
	}

	public int findFaceThatContainsLine(Point3d start, Point3d end) {
		return findFaceThatContainsLine(start, end, -1);
	}

	private int findFaceThatContainsLine(Point3d start, Point3d end, int faceToIgnore) {
		int closestFace = -1;
		double closestDist = Double.MAX_VALUE;

		for (int faceIndex = 0; faceIndex < faces.size(); faceIndex++) {
			if (faceIndex == faceToIgnore)
				continue;
			PolyhedronMeshFace face = faces.get(faceIndex);

			double dist = Math.abs(face.getPlane().distanceTo(start.x, start.y, start.z)) + Math.abs(face.getPlane().distanceTo(end.x, end.y, end.z));
			if (dist < 1e-5f)
				return faceIndex;
			else if (dist < closestDist) {
				closestDist = dist;
				closestFace = faceIndex;
			}
		}
		return closestFace;
	}

	/**
	 * Get the "top-left" point in a bounding box of the points.
	 * @param mat Optional parameter to transform the point centroids.
	 */
	public Point3d getMinPoint(Matrix4d mat) {
		Point3d min = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);

		for (Point3d p : points) {
			Point3d p1 = new Point3d(p);

			if (mat != null) {
				mat.transform(p1);
			}

			if (min.x > p1.x) {
				min.x = p1.x;
			}
			if (min.y > p1.y) {
				min.y = p1.y;
			}
			if (min.z > p1.z) {
				min.z = p1.z;
			}
		}

		return min;
	}


	/**
	 * Get the "top-left" point in a bounding box of the points.
	 */
	public Point3d getMinPoint() {
		Point3d min = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);

		for (Point3d p : points) {

			if (min.x > p.x) {
				min.x = p.x;
			}
			if (min.y > p.y) {
				min.y = p.y;
			}
			if (min.z > p.z) {
				min.z = p.z;
			}
		}

		return min;
	}

	/**
	 * Get the "bottom-right" point in a bounding box of the points.
	 * @param mat Optional parameter to transform the point centroids.
	 */
	public Point3d getMaxPoint(Matrix4d mat) {
		Point3d max = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);

		for (Point3d p : points) {
			Point3d p1 = new Point3d(p);

			if (mat != null) {
				mat.transform(p1);
			}

			if (max.x < p1.x) {
				max.x = p1.x;
			}
			if (max.y < p1.y) {
				max.y = p1.y;
			}
			if (max.z < p1.z) {
				max.z = p1.z;
			}
		}

		return max;
	}

	/**
	 * Get the "bottom-right" point in a bounding box of the points.
	 */
	public Point3d getMaxPoint() {
		Point3d max = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);

		for (Point3d p : points) {

			if (max.x < p.x) {
				max.x = p.x;
			}
			if (max.y < p.y) {
				max.y = p.y;
			}
			if (max.z < p.z) {
				max.z = p.z;
			}
		}

		return max;
	}


	public boolean isReadyForCloning() {
		return (state_runtime.ordinal() >= UsabilityState.STATE_2_FACES_SETUP.ordinal());
	}

	@Deprecated
	public PolyhedronMeshHostInterface getMeshHost() {
		return this.meshHostDeprecated;
	}

	public PolyhedronMeshHost getHost() {
		return this.meshHost;
	}

	public PolyhedronMeshFace getFace(int faceIndex) {
		if (isDegenerate()) {
			throw new IllegalStateException("Cannot access faces when the mesh is degenerate.");
		}
		return faces.get(faceIndex);
	}

	public void transform(Matrix4d m) {
		if (!isDegenerate()) {
			for (MeshPoint3d p : points) {
				m.transform(p);
			}
			recalculateFacePlanes();
		}
	}

	@Override
	public boolean isEmpty() {
		return faces.size() == 0;
	}
}

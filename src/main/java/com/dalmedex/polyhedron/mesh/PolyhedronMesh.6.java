package com.dalmedex.polyhedron.mesh;
import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.points.MeshPoint3d;
import com.dalmedex.polyhedron.points.MeshPointVector;
import com.dalmedex.polyhedron.utils.PolyhedronMeshSortHelper;
import com.dalmedex.polyhedron.utils.PolyhedronPlaneUtilities;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.xith3d.scenegraph.Group;
import org.xith3d.scenegraph.LineArray;
import org.xith3d.scenegraph.Shape3D;

public class PolyhedronMesh implements SplittableMesh {
	
	public static enum DrawStyle {
		Solid, Transparent, Lines, None, SolidWithLines;
		
		public boolean isSolid() { return this == Transparent || this == Solid || this == SolidWithLines; }
		public boolean isLines() { return this == Transparent || this == Lines || this == SolidWithLines; }
		
		public static DrawStyle parseStringToDrawStyle(String style) {
			
			if (style.equals(None.toString()))
				return None;
			else if (style.equals(Lines.toString()))
				return Lines;
			else if (style.equals(Solid.toString()))
				return Solid;
			else if (style.equals(Transparent.toString()))
				return Transparent;
			else
				return SolidWithLines;
		}
	}
	
	private static Logger logger = Logger.getLogger(PolyhedronMesh.class);

	private long timeStamp;
	
	public static enum UsabilityState {
		STATE_0_NOT_SETUP,
		STATE_1_POINTS_SETUP,
		STATE_2_FACES_SETUP,
		STATE_3_CENTER_SETUP,
		STATE_4_VOLUME_CALCULATED,
		STATE_5_READY,
		STATE_6_DEGENERATE
	}
	protected UsabilityState state_runtime = UsabilityState.STATE_0_NOT_SETUP;
	// The list of all points used by the mesh
	protected final MeshPointVector points = new MeshPointVector(DEFAULT_POINT_CAPACITY);
	// The faces of this mesh
	protected ArrayList<PolyhedronMeshFace> faces = new ArrayList<PolyhedronMeshFace>(1);
	// Helper used to sort points based on location
	private PolyhedronMeshSortHelper meshSortHelper = new PolyhedronMeshSortHelper(this);
	// How to draw this mesh in 2D
	private DrawStyle drawStyle2D = DrawStyle.None;
	
	// Next face id of non-matching faces. Faces that don't have the face id
	// from a parent should get a new, different face id.
	private int nextFaceId = 0;

	/**
	 * Parent which owns this mesh.
	 */
	protected PolyhedronMeshHostInterface meshHostDeprecated = null;

	/**
	 * Parent which owns this mesh.
	 */
	protected PolyhedronMeshHost meshHost = null;

	public Shape3D getSelectedShape3D(Color color) {
		if (state_runtime.ordinal() >= UsabilityState.STATE_2_FACES_SETUP.ordinal()) {
			int numLines = getNumberOfMeshEdges();
			LineArray lineArray = createLineArray();
			if ((numLines > 0) && (lineArray.getVertexCount() > 1)) {
				return createLineShape(color, lineArray, true);
			} else
				logger.error("Trying to create a line with no vertices for " + ((meshHostDeprecated != null) ? meshHostDeprecated.getClass() : ((meshHost != null) ? meshHost.getClass() : null)));
		}
		return null;
	}
	
	public boolean isReady() {
		return state_runtime == UsabilityState.STATE_5_READY;
	}

	
	/**
	 * This...isn't really setup well. We don't know if we're READY or not
	 * once we call this.
	 */
	public void setAsDegenerateStateAndCalculate() {
		state_runtime = UsabilityState.STATE_6_DEGENERATE;
		calculate();
	}
	

	public void checkIfReady() {
		if (!isReady()) {
			if (meshHostDeprecated != null)
				logger.info(meshHostDeprecated.getId() + "[" + meshHostDeprecated.hashCode() + "]'s mesh is not calculated fully, this may be expected. " +  state_runtime + " " + this);
			else if (meshHost != null)
				logger.info(meshHost.getId() + "[" + meshHost.hashCode() + "]'s mesh is not calculated fully, this may be expected. " +  state_runtime + " " + this);
		}
	}


	/**
	 * Find all faces that share an edge with the given face index, including faces
	 * for holes.
	 * @param faceIndex Index of face in question
	 * @return List of face indices, including face indices of faces for holes
	 */
	public ArrayList<Integer> findNeighboringFacesOfFace(int faceIndex) {
		PolyhedronMeshFace face = faces.get(faceIndex);
		final ArrayList<Integer> list = new ArrayList<Integer>(face.getNumberOfVerticesIncludingHoles());
		// A neighboring face holds the same edge in the opposite direction
		face.forEachEdge(new PolyhedronMeshFace.EdgeCallBack() {
			@Override
			public void callBack(int vertex0, int vertex1, boolean hole) {
				int neighborFace = PolyhedronMesh.this.findFaceFromEdge(vertex1, vertex0, faceIndex);
				if (neighborFace != -1) {
					list.add(neighborFace);
				}
			}});
		return list;
	}

	/**
	 * Finds neighboring faces based on a single vertex, ignoring ignoreFace and
	 * ignoring the exclusion feature if -1 is passed. This will find faces that
	 * touch that point at one point, but they need not have any sense of arrangement.
	 * @param ignoreFace Ignore this face index, if not -1
	 * @param vertexIndex The vertex to consider
	 * @return List of indices of faces containing the vertex
	 */
	protected ArrayList<Integer> findNeighboringFacesGivenPoint(int ignoreFace, int vertexIndex) {
		ArrayList<Integer> list = new ArrayList<Integer>(1);
		for (int faceIndex = 0; faceIndex < faces.size(); faceIndex++) {
			if ((ignoreFace != -1) && (faceIndex == ignoreFace))
				continue;

			PolyhedronMeshFace faceToTest = faces.get(faceIndex);
			for (int indexIntoFace = 0; indexIntoFace < faceToTest.getIndicesLength(); indexIntoFace++)
				if (vertexIndex == faceToTest.getVertexIndex(indexIntoFace)) {
					list.add(faceIndex);
					break;
				}
		}
		return list;
	}

	/**
	 * Get the intersection lines associated with this mesh. The purpose of this
	 * is to as quickly as possible determine where lines of intersection may be,
	 * if they are emitted from this mesh.
	 * @param plane Plane to intersect with this mesh
	 * @return List of Point3d's, A list which is divisable by two, where
	 * 	even index values represent the starting point of a line and odd index
	 * 	values represent the ending point of a line.
	 */
	public List<Point3d> getIntersectionLinesWithPlane(Plane3d plane) {
		ArrayList<Point3d> points = new ArrayList<Point3d>();
		for (PolyhedronMeshFace face : faces) {
			if (PolyhedronPlaneUtilities.arePlanesParallel(face.getPlane(), plane))
				continue;
			points.addAll(face.getIntersectionLinesWithPlane(plane));
		}
		return points;
	}

	/**
	 * Compare given face plane, translated by the given transform
	 * from sourceMesh's coordinates to this mesh's coordinates, with
	 * the faces's planes in this mesh. If such a face is found,
	 * return true.
	 * @param sourceMesh Mesh owning the face to compare
	 * @param sourceFaceIndex Index of the face in sourceMesh
	 * @param transform How to map sourceMesh's coordinate system to this mesh's coordinate
	 * 	system. If null, consider this to be the identity matrix.
	 * @return Whether such a face can be found.
	 */
	public boolean doesGivenFacePlaneMatchAPlane(PolyhedronMesh sourceMesh, int sourceFaceIndex, Matrix4d transform) {
		PolyhedronMeshFace sourceFace = sourceMesh.getFace(sourceFaceIndex);
		Plane3d sourcePlane = new Plane3d(sourceFace.getPlane());
		if (transform != null)
			sourcePlane = PolyhedronPlaneUtilities.transformPlane(sourcePlane, new Transform3D(transform));
		boolean rv = false;
		for (int faceIndex = 0; faceIndex < faces.size(); faceIndex++) {
			PolyhedronMeshFace testFace = this.getFace(faceIndex);
			if (PolyhedronPlaneUtilities.arePlanesEqual(testFace.getPlane(), sourcePlane, 0.25)) {
				rv = true;
				break;
			}
		}
		return rv;
	}

	/**
	 * Set the mesh sort helper used for sorting points in the mesh.
	 * @param meshSortHelper Sort helper to use
	 */
	public void setPolyhedronMeshSortHelper(PolyhedronMeshSortHelper meshSortHelper) {
		this.meshSortHelper = meshSortHelper;
	}

	/**
	 * Get the mesh sort helper used for sorting points in this mesh.
	 * @return Mesh sort helper
	 */
	public PolyhedronMeshSortHelper getPolyhedronMeshSortHelper() {
		return meshSortHelper;
	}

	/**
	 * Look for two faces which share the same plane.
	 * @param transform Transform to convert this mesh's coordinate system
	 * 	to comparing coordinate system. If null, ignore parameter
	 * @param sourceMesh Mesh of face to compare against all of its faces
	 * @param transformSource Transform to convert sourceMesh's coordinate system
	 * 	to comparing coordinate system. If null, ignore parameter
	 * @param faceIndices Array of exactly two values. The first value
	 * 	refers to the face index in this mesh. The second value refers
	 *  to the face index in sourceMesh.
	 * @return True if a matching set of face indices were found which
	 * 	reference the same plane, False otherwise
	 */
	public boolean areAnyFacesOnSamePlane(Matrix4d transform, PolyhedronMesh sourceMesh, Matrix4d transformSource, int[] faceIndices) {
		boolean rv = false;
		faceIndices[0] = -1;
		faceIndices[1] = -1;
		for (int sourceFaceIndex = 0; !rv && (sourceFaceIndex < sourceMesh.getNumberOfFaces()); sourceFaceIndex++) {
			PolyhedronMeshFace sourceFace = sourceMesh.getFace(sourceFaceIndex);
			Plane3d sourcePlane = new Plane3d(sourceFace.getPlane());
			if (transformSource != null)
				sourcePlane = PolyhedronPlaneUtilities.transformPlane(sourcePlane, new Transform3D(transformSource));
			
			for (int faceIndex = 0; !rv && (faceIndex < faces.size()); faceIndex++) {
				PolyhedronMeshFace testFace = this.getFace(faceIndex);
				
				Plane3d testPlane = new Plane3d(testFace.getPlane());
				if (transform != null)
					testPlane = PolyhedronPlaneUtilities.transformPlane(testPlane, new Transform3D(transform));
				
				if (PolyhedronPlaneUtilities.arePlanesEqualIgnoreSign(testPlane, sourcePlane)) {
					
					faceIndices[0] = faceIndex;
					faceIndices[1] = sourceFaceIndex;
					rv = true;
					break;
				}
			}
		}
		return rv;
	}

	public boolean rayIntersect(MeshPoint3d p, Vector3d v, MeshPoint3d intersect) {
		double closest = Double.MAX_VALUE;
		Point3d intersection = new Point3d();
		Point3d closestIntersect = new Point3d();
		boolean doesIntersect = false;
		for (PolyhedronMeshFace face : this.faces) {
			double t = PolyhedronPlaneUtilities.rayPlaneIntersectionParametric(face.getPlane(), p, v, intersection);
			if (!Double.isNaN(t)) {
				if (t < closest) {
					if (t >= 0) {
						closest = t;
						closestIntersect.set(intersection);
						doesIntersect = true;
					}
				}
			}
		}

		if (intersect != null)
			intersect.set(closestIntersect.x, closestIntersect.y, closestIntersect.z);
		return doesIntersect;
	}

	public void draw3D(String layerName, int listenerId, Group iceBranch, boolean rebuildMesh, Color lineColor, DrawStyle drawStyle) {
		if (drawStyle.isSolid())
			draw3DFaces(layerName, listenerId, iceBranch, rebuildMesh, drawStyle);
		if (drawStyle.isLines())
			draw3DLine(layerName, lineColor, listenerId, iceBranch);
	}

	public int findFaceIdOfMatchingPlane(Plane3d plane) {
		int faceId = -1;
		for (int i = 0; i < getNumberOfFaces(); i++) {

			Plane3d facePlane = getPlaneForFace(i);

			if (PolyhedronPlaneUtilities.arePlanesEqual(plane, facePlane)) {
				faceId = getFace(i).getId();
				break;
			}
			
		}
		return faceId;
	}

	public PolyhedronMeshFace findClosestFaceToPlane(Plane3d plane) {
		PolyhedronMeshFace closest = null;
		
		double closestDist = Double.MAX_VALUE;

		// Try to find a matching face
		for (PolyhedronMeshFace face : this.faces) {
			if (PolyhedronPlaneUtilities.arePlanesParallel(plane, face.getPlane())) {
				double dist = Math.abs(PolyhedronPlaneUtilities.calculateDistance(plane, face.getPlane()));

				if (dist < closestDist) {
					closestDist = dist;
					closest = face;
				}
			}
		}
		
		return closest;
	}

	public PolyhedronMeshFace findFaceWithMatchingNormal(Vector3d vector) {
		for (int faceIndex = 0; faceIndex < faces.size(); faceIndex++) {
			PolyhedronMeshFace face = faces.get(faceIndex);
			Plane3d facePlane = face.getPlane();
			double dot = facePlane.getNormal().dot(vector);
			if (Math.abs(dot-1) < 1e-3f)
				return face;
		}
		return null;
	}

	public PolyhedronMeshFace findFaceWithMatchingNormal(Plane3d plane) {
		return findFaceWithMatchingNormal(plane, null, 0, this.faces.size()-1);
	}

	public PolyhedronMeshFace findFaceWithMatchingNormal(Plane3d plane, Transform3D tform, int startIndex, int endIndex) {
		for (int faceIndex = startIndex; (faceIndex < faces.size()) && (faceIndex <= endIndex); faceIndex++) {
			PolyhedronMeshFace face = faces.get(faceIndex);
			Plane3d facePlane = face.getPlane();
			if (tform != null)
				facePlane = PolyhedronPlaneUtilities.transformPlane(facePlane, tform);
			if (PolyhedronPlaneUtilities.arePlanesParallelAndSameDirection(plane, facePlane))
				return face;
		}
		return null;
	}

	public void calculateExtents(Point3d min, Point3d max) {
		min.set(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		max.set(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
		
		for (MeshPoint3d p : points) {
			min.x = Math.min(min.x, p.x);
			min.y = Math.min(min.y, p.y);
			min.z = Math.min(min.z, p.z);
			max.x = Math.max(max.x, p.x);
			max.y = Math.max(max.y, p.y);
			max.z = Math.max(max.z, p.z);
		}
	}

	public DrawStyle get2DDrawStyle() { return this.drawStyle2D; }
	public void set2DDrawStyle(DrawStyle drawStyle) { this.drawStyle2D = drawStyle; }

	/**
	 * Swap faces for the mesh.
	 * @param faceIndex 
	 * @param otherIndex
	 */
	public void swapFaces(int faceIndex, int otherIndex) {
		
		if (faceIndex == otherIndex)
			return;
		
		// Swap faces
		int max = Math.max(faceIndex, otherIndex);
		int min = Math.min(faceIndex, otherIndex);
		PolyhedronMeshFace faceMax = faces.get(max);
		PolyhedronMeshFace faceMin = faces.get(min);
		faces.remove(max);
		faces.add(max, faceMin);
		faces.remove(min);
		faces.add(min, faceMax);
	}

	/**
	 * Determine common edge indices between two faces. Find edges
	 * that refer to the same vertex indices in opposite directions.
	 * If no edge is found, the value is set to -1 in both edgeIndexOnFace1 and edgeIndexOnFace2.
	 * @param faceId1 Id of the face to get first edge index on
	 * @param faceId2 Id of the face to get second edge index on
	 * @param edgeIndexOnFace1 Index of the edge such that edge i goes from edge vertex i to vertex i+1
	 * @param edgeIndexOnFace2 Index of the edge such that edge i goes from edge vertex i to vertex i+1
	 */
	public void getCommonEdges(int faceId1, int faceId2, int[] edgeIndexOnFace1, int[] edgeIndexOnFace2) {
		edgeIndexOnFace1[0] = -1;
		edgeIndexOnFace2[0] = -1;

		// Find an edge that refers to the same vertex indices

		PolyhedronMeshFace face1 = getFaceById(faceId1);
		PolyhedronMeshFace face2 = getFaceById(faceId2);
		for (int i = 0; i < face1.getIndicesLength(); i ++) {
			int edge1StartVertex = face1.getVertexIndex(i);
			int edge1EndVertex = face1.getVertexIndex(i+1);
			for (int j = 0; j < face2.getIndicesLength(); j ++) {
				int edge2StartVertex = face2.getVertexIndex(j);
				int edge2EndVertex = face2.getVertexIndex(j+1);
				
				// Now, just confirm they have the opposite vertex indices
				if ((edge1StartVertex == edge2EndVertex) && (edge1EndVertex == edge2StartVertex)) {
					edgeIndexOnFace1[0] = i;
					edgeIndexOnFace2[0] = j;
					return;
				}
			}
		}
	}

	public PolyhedronMeshFace getFaceById(int id) {
		int index = Math.max(0, Math.min(id, this.faces.size()-1));
		for (int searchCount = 0; searchCount < this.faces.size(); searchCount++) {
			PolyhedronMeshFace face = this.faces.get(index);
			if (face.getId() == id)
				return face;
			index--;
			if (index < 0)
				index += this.faces.size();
		}
		return null;
		
	}

	public void softCloneMesh(PolyhedronMesh sourceMesh) {

		if ((this.points.size() != sourceMesh.points.size()) || (this.faces.size() != sourceMesh.faces.size())) {

			HashMap<Integer, Integer> faceMap = createFaceMapForSoftCloneUnmatchedFaces(sourceMesh);
			
			this.reconfigureFacesWithFaceMap(sourceMesh, faceMap);
		
		} else {
			// Match faces by match "normals" or first boundary planes
			// Generate face map
			HashMap<Integer, Integer> faceMap = createFaceMapForSoftClone(sourceMesh);
			// Generate point map
			HashMap<Integer, Integer> pointMap = createPointMapForSoftClone(sourceMesh, faceMap);
			// Hard clone points
			softClonePointsUsingMap(sourceMesh, pointMap);
		}

		// Recalculate planes and plane extents
		recalculateFacePlanes();
		
		// Calculate "cached" information
		this.calculate();
		
		this.timeStamp = sourceMesh.timeStamp;
	}

	protected void reconfigureFacesWithFaceMap(
			PolyhedronMesh sourceMesh,
			HashMap<Integer, Integer> faceMap) {
		// Add faces back in order of matching source mesh
		ArrayList<PolyhedronMeshFace> facesCopy = new ArrayList<PolyhedronMeshFace>(faces.size());
		facesCopy.addAll(this.faces);
		this.faces.clear();
		boolean[] used = new boolean[sourceMesh.faces.size()];
		for (int i = 0; i < facesCopy.size(); i++) {
			Integer sourceFaceIndex = faceMap.get(i);
			
			if ((sourceFaceIndex != null) && (sourceFaceIndex != -1)) {
				used[sourceFaceIndex] = true;
				PolyhedronMeshFace newFace = new PolyhedronMeshFace(this, sourceMesh.getFace(sourceFaceIndex));
				newFace.setId(facesCopy.get(i).getId());
				this.faces.add(newFace);
			}
		}
		for (int i = 0; i < used.length; i++) {
			if (!used[i]) {
				PolyhedronMeshFace newFace = new PolyhedronMeshFace(this, sourceMesh.getFace(i));
				
				// Make sure we don't conflict with the face's id
				for (int j = 0; j < this.faces.size(); j ++) {
					if (newFace.getId() == this.faces.get(j).getId()) {
						newFace.setId(this.nextFaceId++);
						break;
					}
				}
				this.faces.add(newFace);
			}
		}
		// Recreate all points
		this.points.clear();
		for (int i = 0; i < sourceMesh.points.size(); i ++) {
			this.points.add(new MeshPoint3d(sourceMesh.points.get(i)));
		}
		
		// Flag as not "calculated", yet
		this.state_runtime = UsabilityState.STATE_2_FACES_SETUP;
	}

	protected HashMap<Integer, Integer> createFaceMapForSoftCloneUnmatchedFaces(PolyhedronMesh sourceMesh) {
		
		boolean[] taken = new boolean[sourceMesh.faces.size()];
		int countTaken = 0;
		HashMap<Integer, Integer> faceMap = new HashMap<Integer, Integer>();
		
		for (int faceIndex = 0; faceIndex < this.getNumberOfFaces(); faceIndex++) {
			
			int closestFace = -1;
			double closestDot = -99;
			double outerMostDistance = Double.MAX_VALUE;
			
			PolyhedronMeshFace face = this.getFace(faceIndex);
			MeshPoint3d pointOnFace = points.get(face.getVertexIndex(0));
			for (int sourceFaceIndex = 0; (sourceFaceIndex < sourceMesh.getNumberOfFaces()) && (countTaken < taken.length); sourceFaceIndex++) {
				// Don't match against faces that have already been taken
				if (taken[sourceFaceIndex])
					continue;
				
				PolyhedronMeshFace sourceFace = sourceMesh.getFace(sourceFaceIndex);
				
				if ((face.getBoundingPlane() != null) && (face.getBoundingPlane() == sourceFace.getBoundingPlane())) {
					closestFace = sourceFaceIndex;
					break;
				}

				// If the normals match equally well, prefer the nearer plane
				double dot = face.getPlane().getNormal().dot(sourceFace.getPlane().getNormal());
				if (Math.abs(dot-closestDot) < 1e-3f) {
					// dot matches, check distance
					double dist = sourceFace.getPlane().distanceTo(pointOnFace);
					if (dist < outerMostDistance) {
						outerMostDistance = dist;
						closestDot = dot;
						closestFace = sourceFaceIndex;
					}
				} else {
					if (dot > closestDot) {
						double dist = sourceFace.getPlane().distanceTo(pointOnFace);
						outerMostDistance = dist;
						closestDot = dot;
						closestFace = sourceFaceIndex;
					}
				}
			}
			faceMap.put(faceIndex, closestFace);
			if (closestFace != -1) {
				taken[closestFace] = true;
				countTaken++;
				PolyhedronMeshFace sourceFace = sourceMesh.faces.get(closestFace);
				face.setBoundingPlane(sourceFace.getBoundingPlane());
			}
		}
		return faceMap;
	}

	// Replace every point with a copy of the source point it is mapped to
	private void softClonePointsUsingMap(PolyhedronMesh sourceMesh,
			HashMap<Integer, Integer> pointMap) {
		int originalCount = this.points.size();
		this.points.clear();
		for (int pointIndex = 0; pointIndex < originalCount; pointIndex++) {
			this.points.add(new MeshPoint3d(sourceMesh.points.get(pointMap.get(pointIndex))));
		}
	}

	private HashMap<Integer, Integer> createFaceMapForSoftClone(PolyhedronMesh sourceMesh) {

		boolean[] taken = new boolean[this.faces.size()];
		HashMap<Integer, Integer> faceMap = new HashMap<Integer, Integer>();
		
		for (int faceIndex = 0; faceIndex < this.faces.size(); faceIndex++) {

			PolyhedronMeshFace face = this.faces.get(faceIndex);
			boolean found = false;
			int closestIndex = -1;
			double closestDot = -2;
			// Find the best closest face we can
			for (int sourceIndex = 0; sourceIndex < sourceMesh.faces.size(); sourceIndex++) {
				if (taken[sourceIndex])
					continue;

				PolyhedronMeshFace sourceFace = sourceMesh.faces.get(sourceIndex);
				
				if ((face.getBoundingPlane() != null) && (face.getBoundingPlane() == sourceFace.getBoundingPlane())) {
					closestIndex = sourceIndex;
					// Early out... we found the exact match
					break;
				}
				
				double dot = face.getPlane().getNormal().dot(sourceFace.getPlane().getNormal());
				if (dot > closestDot) {
					closestDot = dot;
					closestIndex = sourceIndex;
				}
			}

			PolyhedronMeshFace sourceFace = sourceMesh.faces.get(closestIndex);

			if ((face.getIndicesLength() != sourceFace.getIndicesLength()))
				throw new IllegalArgumentException("Meshes are not close enough for a soft clone.");

			faceMap.put(faceIndex, closestIndex);
			taken[closestIndex] = true;
			face.setBoundingPlane(sourceFace.getBoundingPlane());
		}
		
		return faceMap;
	}

	private HashMap<Integer, Integer> createPointMapForSoftClone(
			PolyhedronMesh sourceMesh,
			HashMap<Integer, Integer> faceMap) {
		HashMap<Integer, Integer> pointMap = new HashMap<Integer, Integer>();
		
		// Group the vertex indices by the faces they're connected to.
		// Here, we need to match the faces
		// up how they were matched in the createFaceMapForSoftClone function...
		
		List<Integer>[] neighbors = new List[this.points.size()]; 
		List<Integer>[] neighborsSource = new List[this.points.size()];
		for (int pointIndex = 0; pointIndex < this.points.size(); pointIndex ++) {
			neighbors[pointIndex] = getMappedNeighborListForVertex(this, pointIndex, faceMap);
			Collections.sort(neighbors[pointIndex]);
		}
		
		for (int pointIndex = 0; pointIndex < this.points.size(); pointIndex ++) {
			neighborsSource[pointIndex] = getMappedNeighborListForVertex(sourceMesh, pointIndex, null);
			Collections.sort(neighborsSource[pointIndex]);
		}

		for (int pointIndex = 0; pointIndex < this.points.size(); pointIndex ++) {
			List<Integer> pointList = neighbors[pointIndex];
			
			for (int sourceIndex = 0; sourceIndex < this.points.size(); sourceIndex++) {
				if (pointList.equals(neighborsSource[sourceIndex])) {
					pointMap.put(pointIndex, sourceIndex);
					break;
				}
			}
		}

		// Sanity check, all vertices should be mapped
		if (pointMap.size() != this.points.size())
			throw new IllegalStateException("We should have found a matching point from the source for each point.\n" +
					"neighborHash: " + neighbors + "\n" +
					"neighborHashSource: " + neighborsSource);

		
		return pointMap;
	}

}

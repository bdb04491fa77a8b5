package com.dalmedex.polyhedron.mesh;
import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.points.MeshPoint3d;
import com.dalmedex.polyhedron.points.MeshPointVector;
import com.dalmedex.polyhedron.utils.PolyhedronPlaneUtilities;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import net.dirtt.icebox.canvas2d.Ice2DNode;
import net.dirtt.utilities.Pair;

/**
 * This class represents one 3d convex volume shape that can be composed of 3d points and coplanar faces. 
 * 
 */
public class PolyhedronMesh implements SplittableMesh {
	
	private  long timeStamp;
	public enum UsabilityState{
		STATE_0_NOT_SETUP,
		STATE_1_POINTS_SETUP,
		STATE_2_FACES_SETUP,
		STATE_3_CENTER_SETUP,
		STATE_4_VOLUME_CALCULATED,
		STATE_5_READY,
		STATE_6_DEGENERATE, 
		;
	}
	protected UsabilityState state_runtime = UsabilityState.STATE_0_NOT_SETUP;
	
	//These fields are the core of the object. They are flagged final for protection yet allow access
	protected final MeshPointVector points = new MeshPointVector(DEFAULT_POINT_CAPACITY);
	protected ArrayList<PolyhedronMeshFace> faces = new ArrayList<PolyhedronMeshFace>(1);
	
	protected double volume = 0; // the volume of the shape or area if a planar shape
	protected MeshPoint3d geometricCenter = new MeshPoint3d();
	private int nextFaceId = 0;
	private boolean isRectilinearBox = false;
	protected Ice2DLightPolyhedronMeshNode ice2DLightNode = null;
	protected PolyhedronMeshHostInterface meshHostDeprecated = null;
	protected PolyhedronMeshHost meshHost = null;
	

	
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// Private classes
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	enum FaceCutType{
		UNKNOWN,
		IN,
		OUTSIDE,
		DEGENERATE,
		CROSS_IN,
		CROSS_OUT,
		SPLIT,
		;
	}
	
	
	public enum BoundingPlaneType {
		INNER,
		OUTER
	}
	
	public enum CutType {
		POSITIVE(true),
		NEGATIVE(false),
		;
		private boolean positive;
		
		private CutType(boolean positive) {
			this.positive = positive;
		}
		
		public boolean isPositive() {
			return positive;
		}
	}
	
	
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// Helper functions
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	protected void calculateGeometricCenter(){
		if(state_runtime.ordinal() < UsabilityState.STATE_2_FACES_SETUP.ordinal()){
			throw new IllegalStateException("Need to setup faces before calculating center point.");
		}
		float x=0,y=0,z=0;
		for(MeshPoint3d p : points){ // for measuring the center of the mesh
			x += p.x;
			y += p.y;
			z += p.z;
		}
		int numberOfPoints = points.size();
		if(numberOfPoints>0){
			x/= numberOfPoints;
			y/= numberOfPoints;
			z/= numberOfPoints;
		}
		
		geometricCenter.set(x, y, z);
		state_runtime = UsabilityState.STATE_3_CENTER_SETUP;
	}
	
	protected void calculate() {
		if (state_runtime != UsabilityState.STATE_6_DEGENERATE) {
			calculateGeometricCenter();
			calculateVolume();
			calculateIsRectilinearBox();
			state_runtime = UsabilityState.STATE_5_READY;
		}
		else if (state_runtime == UsabilityState.STATE_6_DEGENERATE) {
			geometricCenter.set(0, 0, 0);
			volume = 0.0;
			faces.clear();
		}
		timeStamp = System.nanoTime();
	}
	
	private void calculateIsRectilinearBox() {
		if (this.faces.size() == 6) {
			isRectilinearBox = true;
			int len = this.faces.size();
			for (int f = 0; f < len-1 && isRectilinearBox; f++) {
				Vector3d normal = this.faces.get(f).getPlane().getNormal();
				for (int f2 = f+1; f2 < len && isRectilinearBox; f2++) {
					Vector3d testNormal = this.faces.get(f2).getPlane().getNormal();
					double absdot = Math.abs(normal.dot(testNormal));
					if (absdot > 9.999999747378752e-06) {
						// not perpendicular, check if parallel
						if (Math.abs(absdot - 1) > 9.999999747378752e-06) {
							isRectilinearBox = false;
							break;
						}
					}
				}
				
			}
		}
		else isRectilinearBox = false;
	}
	
	
	public Ice2DNode getIce2DNode() {
		return this.ice2DLightNode;
	}
	
	
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// Part Splitting methods
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	
	/**
	 * Splits the mesh successively by each of the given planes. Each split keeps the negative
	 * side as a result and continues splitting the positive side with the next plane.
	 * 
	 * @param splitPlanes
	 * @param boundType
	 * @return splitPlanes.length + 1 meshes
	 */
	public PolyhedronMesh[] split(BoundingPlaneInterface[] splitPlanes, BoundingPlaneType boundType){
		if(state_runtime.ordinal() < UsabilityState.STATE_2_FACES_SETUP.ordinal()){
			throw new IllegalStateException("Mesh is not ready for splitting!");
		}
		PolyhedronMesh[] meshes = new PolyhedronMesh[splitPlanes.length + 1];
		PolyhedronMesh meshToSplit = this;
		int currentMesh = 0;
		for (int i = 0; i < splitPlanes.length; i++) {
			BoundingPlaneInterface splitPlane = splitPlanes[i];
			PolyhedronMesh meshA = new PolyhedronMesh();
			PolyhedronMesh meshB = new PolyhedronMesh();
			meshToSplit.splitInTwo(meshA, meshB, splitPlane, boundType);
			meshes[currentMesh++] = meshA;
			if (i + 1 < splitPlanes.length) {
				meshToSplit = meshB;
			}
			else {
				meshes[currentMesh++] = meshB;
			}
		}
		return meshes;
	}
	
	@Override
	public void splitInTwo(SplittableMesh meshA, SplittableMesh meshB,
			SplitterGeometryInterface splitter) {
		
		if (!(meshA instanceof PolyhedronMesh && 
			  meshB instanceof PolyhedronMesh && 
			  splitter instanceof BoundingPlaneInterface)) {
			
			throw new IllegalArgumentException("meshA and meshB must be of type PolyhedronMesh " +
					"and splitter must be of type BoundingPlaneInterface!");
		}
		
		splitInTwo((PolyhedronMesh)meshA, (PolyhedronMesh)meshB, (BoundingPlaneInterface)splitter, 
				BoundingPlaneType.OUTER);
	}
	/**
	 * This method converts BoundingPlaneInterface to plane, and then it splits the polyhedron mesh into two.
	 * 
	 * Note: MeshA is negative, meshB is positive plane3d.
	 * 
	 * @param meshA
	 * @param meshB
	 * @param splitPlane
	 */
	public void splitInTwo(PolyhedronMesh meshA, PolyhedronMesh meshB, BoundingPlaneInterface splitPlane, BoundingPlaneType boundType){
		if(state_runtime.ordinal() < UsabilityState.STATE_2_FACES_SETUP.ordinal()){
			throw new IllegalStateException("Mesh is not ready for splitting!");
		}
		
		//TODO check these to see if we can call set during the cut operations
		meshA.cutByPlane(this, splitPlane, boundType, CutType.NEGATIVE);
		meshB.cutByPlane(this, splitPlane, boundType, CutType.POSITIVE);
		
		meshA.calculate();
		meshB.calculate();
	}
	
	public void splitInTwoByOffsetPlane(PolyhedronMesh meshA, PolyhedronMesh meshB, BoundingPlaneInterface splitPlane, BoundingPlaneType boundType){
		if(state_runtime.ordinal() < UsabilityState.STATE_2_FACES_SETUP.ordinal()){
			throw new IllegalStateException("Mesh is not ready for splitting!");
		}
		
		Plane3d p = getPlaneFromBoundingPlane(splitPlane, boundType);
		int[] parallelFaces = getParallelFacesIf6SidedMesh(p);
		if (parallelFaces != null && parallelFaces[0] != -1 && parallelFaces[1] != -1) {
			//both cutFaceRef and refFace are parallel to cutPlane
			meshA.cutByOffsetPlane(this, splitPlane, parallelFaces[1], parallelFaces[0], boundType, CutType.NEGATIVE);
			meshB.cutByOffsetPlane(this, splitPlane, parallelFaces[0], parallelFaces[1], boundType, CutType.POSITIVE);
			
			meshA.calculate();
			meshB.calculate();
		}
		else {
			splitInTwo(meshA, meshB, splitPlane, boundType);
		}
	}
	
	
	/**
	 * Get parallel faces if the mesh is 6 sided mesh
	 * Return int[0] as index of a face that is parallel to plane but in opposing direction
	 * int[1] as index of a face that is parallel to plane in same direction
	 * 
	 * @param plane
	 * @return
	 */
	public int[] getParallelFacesIf6SidedMesh(Plane3d plane) {
		int[] parallelFaces = null;
		if (faces.size() == 6) {
			parallelFaces = new int[]{-1,-1};
			for (int faceIndex = 0; faceIndex < faces.size(); faceIndex++) {
				PolyhedronMeshFace face = faces.get(faceIndex);
				if (PolyhedronPlaneUtilities.arePlanesParallelAndSameDirection(face.getPlane(), plane)) {
					parallelFaces[1] = faceIndex;
				}
				else if (PolyhedronPlaneUtilities.arePlanesParallel(face.getPlane(), plane)) {
					parallelFaces[0] = faceIndex;
				}
				if (parallelFaces[0] != -1 && parallelFaces[1] != -1) return parallelFaces;
			}
		}
		return parallelFaces;
	}
	
	
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// Cut-by plane methods
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	public void cutByPlane(BoundingPlaneInterface splitPlane) {
		
		
		if(state_runtime.ordinal() < UsabilityState.STATE_2_FACES_SETUP.ordinal()){
			throw new IllegalStateException("Mesh is not ready for splitting!");
		}
		
		cutByPlane(null, splitPlane, BoundingPlaneType.OUTER, CutType.NEGATIVE);
		
		calculate();
	}

	/** 
	 * 
	 * Cuts the mesh to be the intersection of itself, and a plane, returning true if valid.
	 * 
	 * @param splitPlane as an instance of the bounding plane
	 * @return true if this is still a valid cut. false can mean the shape no longer exists
	 */
	public boolean cutByPlane(BoundingPlaneInterface splitPlane, BoundingPlaneType boundType, CutType cutType) {
		return cutByPlane(null, splitPlane, boundType, cutType);
	}
	
	private boolean cutByPlane(PolyhedronMesh sourceMesh, BoundingPlaneInterface splitPlane, BoundingPlaneType boundType, CutType cutType) {
		
		/*
		 * Prior to altering the vertex points and the BoundingPlane for a
		 * given face, this finds the Face ID in the old mesh that has the
		 * same bound plane as the entry splitPlane.
		 * It will be used later after the new faces are created to compare
		 * them with the old mesh to retrieve the corresponding Face ID for
		 * their re-use here.
		 */
		
		int oldFaceIdWithBoundingPlane = -1;
		if (this.state_runtime == UsabilityState.STATE_5_READY) {
			int index = this.findFaceWithBoundingPlane(splitPlane);
			if (index >= 0) {
				oldFaceIdWithBoundingPlane = this.getFace(index).getId();
			}
		}

		// user can pass a previous mesh from which this is derived
		// to prevent all this cloning, but this will not work if
		// the meshA or meshB are an intermediate mesh
		if (sourceMesh != null && sourceMesh != this) {
			if (meshHostDeprecated != null) {
				deepCloneMesh(meshHostDeprecated, sourceMesh);				
			}
			else if (meshHost != null) {
				deepCloneMesh(meshHost, sourceMesh);
			}
		}
		if(state_runtime.ordinal() < UsabilityState.STATE_2_FACES_SETUP.ordinal()){
			throw new IllegalStateException("Mesh is not ready for splitting!");
		}
		state_runtime = UsabilityState.STATE_0_NOT_SETUP;

		boolean validSplitPlane = false;
		int cutFaceCount = 0;

		ArrayList<Pair<Integer, Integer>> freshlyCutEdges = new ArrayList<Pair<Integer, Integer>>();
		boolean[] cutFaces = new boolean[faces.size()];

		int originalFacesSize = faces.size();
		for(int faceIndex = 0; faceIndex < originalFacesSize; faceIndex++){
			PolyhedronMeshFace face = faces.get(faceIndex);
			//Step one: cut all the faces
			ArrayList<Pair<Integer, Integer>> freshlyCutEdgeLinesForFace = new ArrayList<Pair<Integer, Integer>>();
			FaceCutType result = face.cutByPlane(splitPlane, boundType, cutType, freshlyCutEdgeLinesForFace);
			
			if (result == FaceCutType.OUTSIDE || result == FaceCutType.DEGENERATE) {
				cutFaces[faceIndex] = true;
				cutFaceCount++;
				validSplitPlane = true;
			} else {
				cutFaces[faceIndex] = false;
			}
			
			if (result == FaceCutType.SPLIT || result == FaceCutType.DEGENERATE) {
				// head to tail, skipping zero-length lines
				for (int p = 0; p < freshlyCutEdgeLinesForFace.size(); p++) {

					Pair<Integer, Integer> p2 = freshlyCutEdgeLinesForFace.get(p);

					if (!p2.first.equals(p2.second)) {
						addNewLine(freshlyCutEdges, p2);
					}
				}
			}
			if(result == FaceCutType.SPLIT) {
				validSplitPlane = true;
			}
		}
		//Step two: Clean up the hole by adding the freshly cut surface
		state_runtime = UsabilityState.STATE_1_POINTS_SETUP;

		sortUnsortedNewLines(freshlyCutEdges);
		cutFaceCount = addNewFreshSurfaceFacesFromCut(freshlyCutEdges, splitPlane, cutFaces, cutFaceCount, oldFaceIdWithBoundingPlane);
		
		//Step three: remove all the faces that were cut off
		if(cutFaceCount > 0){
			removeCutFaces(cutFaces);
		}

		//new step three: make sure none of the points are not in use. remove any excess
		// WARNING!!!!  MUST use the same bound plane as used to make the cut!!!!
		removeExcessPointsAndFixIndices(splitPlane, boundType, cutType);

		//do this last so we don't muck up any cut operations
		facesComplete();

		return validSplitPlane && state_runtime == UsabilityState.STATE_2_FACES_SETUP;
	}
	
	private boolean cutByOffsetPlane(PolyhedronMesh sourceMesh, BoundingPlaneInterface splitPlane, int indexCutFace, int indexRefFace, BoundingPlaneType boundType, CutType cutType) {
		
		if (sourceMesh != null && sourceMesh != this) {
			if (meshHostDeprecated != null) {
				deepCloneMesh(meshHostDeprecated, sourceMesh);				
			}
			else if (meshHost != null) {
				deepCloneMesh(meshHost, sourceMesh);
			}
		}
		PolyhedronMeshFace cutFace = this.faces.get(indexCutFace);
		PolyhedronMeshFace refFace = this.faces.get(indexRefFace);
		Plane3d p = getPlaneFromBoundingPlane(splitPlane, boundType);
		double distBetweenFaces = Math.abs(PolyhedronPlaneUtilities.calculateDistance(cutFace.getPlane(), refFace.getPlane()));
		
		// dist represents the new offset from refFace plane
		// PolyhedronPlaneUtilities.calculateDistance based on the face normal for the cut face
		// we need top pick the positive offset based on the dot product with cut faces
		// so is the offset is negative, if the faces are pointing in opposite direction, 
		// toward each other, the offset will be positive
		double offset = -PolyhedronPlaneUtilities.calculateDistance(cutFace.getPlane(), p);
		if (offset < 9.999999747378752e-06) {
			return false;
		}
		if (offset > distBetweenFaces + 9.999999747378752e-06) {
			clear();
			state_runtime = UsabilityState.STATE_6_DEGENERATE;
			return true;
		}
		
		else if (offset > (distBetweenFaces - 9.999999747378752e-06)) {
			// we need to clear away all but the last two faces
			this.faces = new ArrayList<PolyhedronMeshFace>(2);
			// this method will reuse the indices, so the sequence needs to be correct for the two last faces in the 
			// faces list
			faces.add(refFace);
			faces.add(cutFace);
			// reverse fix all the vertex indices
			for (int indexI = 0; indexI < refFace.getIndicesLength(); indexI++) {
				// vertex of refFace going ccw
				// reverse copy to cutFace going the opposite direction
				// to match index to index exactly without checking actual point identity
				int indexJ = refFace.getIndicesLength() - 1 - indexI;
				cutFace.setVertexIndex(indexI, refFace.getVertexIndex(indexJ));
			}
			this.removeExcessPointsAndFixIndices();
		}
		else if (isRectilinearBox) {
			Vector3d v = new Vector3d(cutFace.getPlane().getNormal()); 
			v.negate();
			v.scale(offset);
			for (int i = 0; i < cutFace.getIndicesLength(); i++) {
				int index = cutFace.getVertexIndex(i);
				this.points.get(index).add(v);
			}
		}
		else {
			// we need to find the corresponding edges for all the vertices of the cutFace
		 	List<Pair<Integer, Integer>> edgesBetweenFaces = this.findConnectingEdgesBetweenFaces(cutFace, refFace);

			for (Pair<Integer, Integer> edge : edgesBetweenFaces) {
				Point3d point1 = this.points.get(edge.first);
				Point3d point2 = this.points.get(edge.second);
				Point3d intersect = new Point3d();
				if (PolyhedronPlaneUtilities.segmentIntersectionWithPlane(p, point1,point2,intersect)) {
					point1.set(intersect);
				}
			}
		}
		if(cutType == CutType.POSITIVE) {
			PolyhedronPlaneUtilities.negatePlaneNormal(p);
		}
		cutFace.setPlane(p);
		cutFace.setBoundingPlane(splitPlane);
		this.state_runtime = UsabilityState.STATE_2_FACES_SETUP;
		return false;
	}
	
	/**
	 * Find connecting edges between cutface and refface
	 * 
	 * @param cutFace
	 * @param refFace
	 * @return
	 */
	private List<Pair<Integer, Integer>> findConnectingEdgesBetweenFaces(PolyhedronMeshFace cutFace, PolyhedronMeshFace refFace) {
		ArrayList<Integer> cutIndices = new ArrayList<Integer>(4);
		ArrayList<Integer> refIndices = new ArrayList<Integer>(4);
		//TODO get successive index method on face
		for (int i = 0; i < cutFace.getIndicesLength(); i++) {
			cutIndices.add(cutFace.getVertexIndex(i));
		}
		for (int i = 0; i < refFace.getIndicesLength(); i++) {
			refIndices.add(refFace.getVertexIndex(i));
		}
		ArrayList<Pair<Integer, Integer>> edges = new ArrayList<Pair<Integer, Integer>>(4);
		// we need two vertices in the mesh faces planeA and planeB which have the same vertex index
		//TODO instead of testing each face, we should maintain a map of vertexFaceReferences based on this point.
		for (PolyhedronMeshFace face : this.faces) {
			if (face == cutFace || face == refFace) {
				continue;
			}
			for (int i = 0; i < face.getIndicesLength(); i++) {
				int vertexIndex = face.getVertexIndex(i);
				int cutIndex = cutIndices.indexOf(vertexIndex);
				if (cutIndex == -1) {
					continue;
				}
				// if we are here then we found a common point
				// now we need to determine if the adjacent point is in
				// another plane of cutface/refface
				
				// so the previous or successive point on the free-face needs to be the same point
				// index that also exists in the refface. i am testing in reverse direction as well.
				// easier than checking the face normal and cross product for free point to free point cut quad
				int i1 = i + 1;
				int i2 = i - 1;
				int v1 = face.getVertexIndex(i1);
				int v2 = face.getVertexIndex(i2);
				int refIndex = -1;
				for (int j = 0; j < refIndices.size(); j++) {
					int vref = refIndices.get(j);
					if (vref != v1 && vref != v2) {
						continue;
					}
					// we have a valid edge if we made it here
					// these are connecting edges between the two parallel faces
					edges.add(new Pair<Integer, Integer>(vertexIndex, vref));
					if (edges.size() == 4) {
						return edges;
					}
					refIndex = j;
					break;
				}
				if (refIndex != -1) {
					// for optimization we only need to test each edge of each face once
					cutIndices.remove(cutIndex);
					refIndices.remove(refIndex);
				}
			}
		}
		return edges;
	}
	
	/** 
	 * Utility method for keeping the main cut loop clean.
	 * 
	 * Removes the faces that were cut off to only keep the surviving portion for the new boundary.
	 * 
	 * @param cutFaces
	 */
	private void removeCutFaces(boolean[] cutFaces){
		ArrayList<PolyhedronMeshFace> newFaces = new ArrayList<PolyhedronMeshFace>(faces.size());
		for(int i = 0; i < faces.size(); i++){
			if(i >= cutFaces.length || cutFaces[i] == false){
				newFaces.add(faces.get(i));
			}
		}

		faces = newFaces;
	}
	
	/**
	 * We have to find all loops in the lines list. first tier loops are most likely the outer
	 * boundaries of the new shape face. each first tier loop might have one or more holes which are inside
	 * the first level. Each hole points are inside the first tier but outside the holes if any. 
	 * 
	 * @param newLines
	 * @param splitPlane
	 * @param cutFacesParam
	 * @param cutFaceCountParam
	 * @param oldFaceIdWithBoundingPlane
	 * @return
	 */
	private int addNewFreshSurfaceFacesFromCut(ArrayList<Pair<Integer,Integer>> newLines, BoundingPlaneInterface splitPlane, boolean[] cutFacesParam, int cutFaceCountParam, int oldFaceIdWithBoundingPlane){
		
		Vector3d currentNormal = null;
		PolyhedronMeshFace newFace = null;
		
		boolean[] cutFaces = cutFacesParam.clone();
		int cutFaceCount = cutFaceCountParam;
		
		ArrayList<int[]> loops = new ArrayList<int[]>();
		// first get all the actual contours of the new face
		int countLinesInLoop;
		for (int currentStartIndex = 0; currentStartIndex < newLines.size(); currentStartIndex+=countLinesInLoop)
		{
			countLinesInLoop = countLinesInNextLoop(currentStartIndex, newLines);
			
			int degenerateNumberOfLines = 2;
			if (countLinesInLoop > degenerateNumberOfLines) {
				
				int[] indices = new int[countLinesInLoop];
								
				for (int i = currentStartIndex; i < currentStartIndex + countLinesInLoop; i++) {
					Pair<Integer, Integer> line = newLines.get(i);				
					indices[i-currentStartIndex] = line.first;				
				}
				
				loops.add(indices);
			}
		}				
		if (loops.size() > 1)
		{				
			// sort the loops. it is likely that the largest most outer loop is the first to be returned 
			// before the holes inside it are returned. since if we have multiple cuts, that could
			// change the areas of the new face. we should find the boundary and 
			// then match each interior boundary to the outer parent boundary it is 
			// one.
			// We will do a brute force linear search starting from the expected outer shape.
			ArrayList<int[]> sortedLoops = new ArrayList<int[]>(loops.size());
			boolean[] visited = new boolean[loops.size()];
			// the key for the map are for loops with found holes
			HashMap<Integer,ArrayList<Integer>> holeLoops = new HashMap<Integer,ArrayList<Integer>>(); 
			for (int curLoop = 0; curLoop < loops.size(); curLoop++)
			{
				if (visited[curLoop]) {
					continue;
				}
				int[] indices = loops.get(curLoop);
				List<? extends Point3d> loop = getPointsFromIndices(indices);
				Vector3d normal = PolyhedronPlaneUtilities.calculatePolygonNormalUsingNewellsMethod(loop);
				for (int testLoopIndex = 0; testLoopIndex < loops.size(); testLoopIndex++)
				{
					if (visited[testLoopIndex] || testLoopIndex == curLoop) {
						continue;
					}
					int[] testIndices = loops.get(testLoopIndex);							
					List<? extends Point3d> testLoop = getPointsFromIndices(testIndices);
					for (int i = 0; i < testLoop.size(); i++)
					{
						Point3d point = testLoop.get(i);
						PolyhedronMeshFace.PointInPolygon result = PolyhedronMeshFace.pointInPolygon(point, normal, loop);
						if (result == PolyhedronMeshFace.PointInPolygon.INSIDE)
						{
							ArrayList<Integer> list = holeLoops.get(curLoop);
							if (list == null)
							{
								list = new ArrayList<Integer>();
								holeLoops.put(curLoop, list);
							}
							list.add(testLoopIndex);
							visited[testLoopIndex] = true;
							visited[curLoop] = true;
							break;
						}
						else if (result == PolyhedronMeshFace.PointInPolygon.OUTSIDE) {
							// no need to test other points, points and line should not
							// intersect
							break;
						}
					}					
				}
			}
			for (int i = 0; i < visited.length; i++)
			{
				if (!visited[i]) {
					sortedLoops.add(loops.get(i));
				}
			}
			for (Map.Entry<Integer, ArrayList<Integer>> entry : holeLoops.entrySet())
			{
				int containerLoop = entry.getKey();
				sortedLoops.add(loops.get(containerLoop));
				ArrayList<Integer> holes = entry.getValue();
				for (Integer h : holes)
				{
					sortedLoops.add(loops.get(h));
				}
			}
			loops = sortedLoops;
				
		}

		
		// now we will create faces from each loop
		// to make sure that he outer loops are created before the inner loops
		for (int curLoop = 0; curLoop < loops.size(); curLoop++)
		{
			int[] indices = loops.get(curLoop);
			
			boolean createFace = false;
			
			if (currentNormal != null) {
				Vector3d normal = PolyhedronPlaneUtilities.calculatePolygonNormalUsingNewellsMethod(getPointsFromIndices(indices));
				
				double d = normal.dot(currentNormal);
				// if the normal is the same direction we are creating a new face. if the normal is opposite direction we are adding a hole!

					if (d > 0)
					{
						createFace = true;
					}
					else
					{
						newFace.addHole(indices);
					}
			}
			else {
				createFace = true;
			}
			if (createFace)
			{
				newFace = new PolyhedronMeshFace(nextFaceId, this, indices);

				newFace.setBoundingPlane(splitPlane);
				
				int closestIdx = findClosestCutFaceToNewFace(cutFaces, newFace, cutFaceCount, oldFaceIdWithBoundingPlane);
				PolyhedronMeshFace oldFace = null;
				if(closestIdx >= 0){
					oldFace = faces.get(closestIdx);
					newFace.setId(oldFace.getId());
					cutFaces[closestIdx] = false;
					cutFaceCount--;
					faces.add(newFace);
				}
				else {
					faces.add(newFace);
					nextFaceId++;
				}
				if (currentNormal == null)
				{
					currentNormal = newFace.getPlane().getNormal();
				}
			}
		}
		return cutFaceCountParam;
	}
	
	private List<? extends Point3d> getPointsFromIndices(int[] vertexIndices) {
		ArrayList<MeshPoint3d> localPoints;
		localPoints = new ArrayList<MeshPoint3d>(vertexIndices != null ? vertexIndices.length : 0);
		for (int i = 0; i < vertexIndices.length; i++) {
			localPoints.add(this.getPoints().get(vertexIndices[i]));
		}
		return localPoints;
	}
}

package com.dalmedex.polyhedron.mesh;

import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.mesh.PolyhedronMesh.FaceCutType;
import com.dalmedex.polyhedron.points.MeshPoint3d;
import com.dalmedex.polyhedron.points.MeshPointVector;
import com.dalmedex.polyhedron.utils.PolyhedronPlaneUtilities;
import com.dalmedex.polyhedron.utils.PolyhedronUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import net.dirtt.utilities.MathUtilities;
import net.dirtt.utilities.MathUtilities.LineIntersectionType;
import net.dirtt.utilities.Pair;

// The PolyhedronMeshFace is the object that represents the polygon in memory.
// This object is referenced from the Faces array in the PolyhedronMesh.
// Multiple face instances can – from a functional perspective - share the same face space by having the same plane properties and the same indices 
// (indices is an array of vertexIds, index into the PolyhedronMesh points array). Faces that share the same face space will be rendered on the same
// plane in 3d.
// The PolyhedronMeshFace can also have holes represented within which does two things:
// -> allows for holes within a face that do not split the face
// -> allows polygons to have re-entrant holes that do split the face but still maintain their interior hole properties on those split faces

public class PolyhedronMeshFace {
	private PolyhedronMesh mesh; // the construct from which this face is 'hosted'
	
	private Plane3d plane = new Plane3d();  // the plane that this face exists on
	private String boundingPlaneId;  // id of the bounding plane, resolved lazily into 'boundingPlane'
	private BoundingPlaneInterface boundingPlane; // the bounding plane that owns this face

	private int id;    // the id of this face in its mesh
	private int[] indices;  // indices is an array of vertexIds, index into the PolyhedronMesh points array
	private ArrayList<int[]> holes = null;  // a set of possible holes, expressed as indices, that may exist on this face, that represent 'holes in the fabric'

	//CONSTRUCTOR#1: construct this face using some existing indices
	public PolyhedronMeshFace(int id, PolyhedronMesh mesh, int... face) {
		this.mesh = mesh;
		this.id = id;
		// The indices are copied, so the caller's array is not kept.
		indices = new int[face.length];
		for (int i = 0; i < face.length; i++)
			indices[i] = face[i];

		calculatePlane();  // find the plane that this face is in
	}

	// add a set of indices to represent a hole in this face
	public void addHole(int... hole) {
		if (holes == null)
			holes = new ArrayList<int[]>(1);
		// The array is stored as passed, without copying.
		holes.add(hole);
	}
	// get the indices that represent a particular hole in this face
	public int[] getHole(int holeIndex) {
		if (holes != null && holeIndex < holes.size())
			return holes.get(holeIndex);
		return null;
	}
	// get the count of indices that represent the given hole in this face  (note: these need to be resolved via the points in the Mesh)
	public int getHoleLength(int holeIndex) {
		if (holes != null && holeIndex < holes.size())
			return holes.get(holeIndex).length;
		return 0;
	}
	// get a list of MeshPoint3d's that represent the hole in this face.  These are the actual points that the face's hole indices represent
	public List<MeshPoint3d> getHolePoints(int holeIndex) {
		if (holes != null && holeIndex < holes.size()) {
			// construct a set of MeshPoint3d's (3d vectors) that represent the points in the given hole 
			int[] hole = holes.get(holeIndex);
			ArrayList<MeshPoint3d> localPoints = new ArrayList<MeshPoint3d>(hole != null ? hole.length : 0);
			for (int i = 0; i < hole.length; i++) {   // for each vertex in the hole indices
				localPoints.add(getPoints().get(hole[i]));  // get the physical point from the mesh
			}
			return localPoints;
		}
		// no hole here, we got nothing!
		return null;
	}
	// returns the count of the discrete holes in this face
	public int getNumberOfHoles() {
		if (holes != null)
			return holes.size();
		return 0;
	}
	// returns true if this face has one or more holes in its surface
	public boolean hasHoles() {
		if (holes != null)
			return holes.size() != 0;
		return false;
	}
	// add up the number of vertices that this face is represented by, including the hole indices
	public int getNumberOfVerticesIncludingHoles() {
		int total = 0;
		total += indices.length;  // quantity of the main indices
		if (holes != null) {
			for (int h = 0; h < holes.size(); h++)
				total += holes.get(h).length;
		}
		return total;
	}
 
	// CALLABLE - recalculate the plane that contains the indices in this face (in 3d space)
	// We dont change ID either here. If the indices on this face have been tampered with, we use that as the indices for the re-calculated plane
	public void calculatePlane() {
		setPlane(calculatePlaneAndNormalUsingNewellsMethod());
	}

	public int getId() {
		return id;
	}

	public void setId(int newId) {
		id = newId;
	}
	// calculate the plane and normal using Newell's method.  This is a widely-used method of finding the plane that contains
	// a sequence of points
	private Plane3d calculatePlaneAndNormalUsingNewellsMethod() {
		Plane3d planeLocal;
		List<MeshPoint3d> facePoints = getPointsForFace();  // these are the points of the face, resolved from the mesh points
		Vector3d normal = PolyhedronPlaneUtilities.calculatePolygonNormalUsingNewellsMethod(facePoints);  // get the normal of the face
		if (normal != null) {  // if we could find a normal for the face
			planeLocal = PolyhedronPlaneUtilities.getPlane(facePoints.get(0), normal);  // use the polygon normal to create a plane, the normal describes the plane
		} else {
			// Leaves the face with a null plane when no normal can be found; otherwise the plane
			// passes through the first vertex.
			planeLocal = null;  // we did not successfully create a plane
		}
		return planeLocal;
	}

	// returns a reference to the Points property that hosts the face indices
	private MeshPointVector getPoints() {
		return mesh.getPoints();
	}

	// copy constructor: copies the given face into 'destMesh'
	public PolyhedronMeshFace(PolyhedronMesh destMesh, PolyhedronMeshFace sourceToCopy) {
		this.mesh = destMesh;  // the mesh that will host this copy, not necessarily the mesh of the face we copy
		this.id = sourceToCopy.id;   // we can copy the ID, that is just a number
		this.setPlane(new Plane3d(sourceToCopy.getPlane()));  // we can't share the same instance of a plane, so we construct a new one from the plane of the face we are copying
		// The id is preferred, otherwise the resolved plane's id is used, so the copy resolves its
		// bounding plane lazily through destMesh's host.
		if (sourceToCopy.boundingPlaneId != null) {
			boundingPlaneId = sourceToCopy.boundingPlaneId; // copy the existing plane ID
		} else if (sourceToCopy.boundingPlane != null)
			boundingPlaneId = sourceToCopy.boundingPlane.getId(); // get the current BoundingPlaneInterface ID

		// Indices and holes are cloned, so remapping the copy leaves the source face untouched.
		indices = sourceToCopy.indices.clone(); // a clone of the indices
		if (sourceToCopy.holes != null) {  // copy any holes if that exist
			this.holes = new ArrayList<int[]>(sourceToCopy.holes.size());   // construct an array for the holes if they exist
			for (int h = 0; h < sourceToCopy.holes.size(); h++)
				holes.add(sourceToCopy.holes.get(h).clone());  // add a clone of the holes
		} else {
			this.holes = null;   // make sure we dont have any holes
		}
	}

	// CALLABLE:  returns a string that represents the indices of a face, formatted as 'count,[Int...]'
	public String toString() {
		StringBuilder sb = new StringBuilder();

		// Example: [0,1,2] gives "3,0,1,2", and no indices gives "0".
		sb.append(indices.length);
		if (indices.length > 0) {
			sb.append(",");
			for (int i = 0; i < indices.length; i++) {
				sb.append(indices[i]);
				if (i < indices.length-1) {
					sb.append(",");
				}
			}
		}
		return sb.toString();
	}
	
	// CALLABLE:  returns a string that represents all the holes of a face, each as '*count,faceIndex,[Int...]'
	public String holesToString(int faceIndex) {
		StringBuilder sb = new StringBuilder();
		
		if (hasHoles()) {
			for (int h = 0; h < holes.size(); h++) {
				sb.append("*");
				// The count includes faceIndex. Example: hole [4,5,6] on face 2 gives
				// "*4,2,4,5,6".
				sb.append(holes.get(h).length + 1);
				sb.append(",");
				sb.append(faceIndex);
				sb.append(",");
				for (int i = 0; i < holes.get(h).length; i++) {
					sb.append(holes.get(h)[i]);
					if (i < holes.get(h).length - 1) {
						sb.append(",");
					}
				}
			}
		}
		
		return sb.toString();
	}

	// CALLABLE:  gets the BoundingPlaneInterface ultimately referenced by this face
	public BoundingPlaneInterface getBoundingPlane() {
		// first try get the cached reference
		if (boundingPlane == null && boundingPlaneId != null) {
			// it was null, try see if we can find it via the ID
			setBoundingPlane(getBoundingPlaneById());
		}
		return boundingPlane;
	}

	
	// returns the BoundingPlaneInterface that is identified by the ID assigned to this Face
	private BoundingPlaneInterface getBoundingPlaneById() {
		// The mesh host is tried before the host.
		if (boundingPlaneId != null && getMeshHost() != null) {
			return getMeshHost().findBoundingPlaneById(boundingPlaneId);
		} else if (boundingPlaneId != null && getHost() != null) {
			return getHost().findBoundingPlaneById(boundingPlaneId);
		}
		return null;
	}

	@Deprecated
	private PolyhedronMeshHostInterface getMeshHost() {
		return mesh.getMeshHost();
	}
	
	// gets a reference to the Host that is hosting the Mesh that hosts us
	private PolyhedronMeshHost getHost() {
		return mesh.getHost();
	}

	// sets the BoundingPlaneInterface reference for this object
	public void setBoundingPlane(BoundingPlaneInterface newBoundingPlane) {
		this.boundingPlane = newBoundingPlane;
		// The id is cleared only for a non-null plane. Setting null keeps any id, and
		// getBoundingPlane will try to resolve it again.
		if (newBoundingPlane != null) {
			this.boundingPlaneId = null;
		}
	}

	void setPlane(Plane3d plane) {
		this.plane = plane;
	}
	// CALLABLE:  get a reference to the plane that represents this face
	public Plane3d getPlane() {
		return plane;
	}

	private static FaceCutType classifyPointsAndAddIntersectionsOfLoop(int whichLoop, PolyhedronMeshFace face, BoundingPlaneInterface boundingPlane, PolyhedronMesh.BoundingPlaneType boundType,
		PolyhedronMesh.CutType cutType, ArrayList<Pair<Integer, FaceCutType>> states) {
		
		// This is a one-element array so evaluatePointBasedOnSplitPlane can write the state. The
		// value also carries over between iterations, so a vertex that causes no transition keeps
		// the previous IN or OUTSIDE.
		FaceCutType[] currentState = new FaceCutType[] { FaceCutType.UNKNOWN };
		FaceCutType previousState;
		FaceCutType overallState;

		previousState = overallState = FaceCutType.UNKNOWN;

		Plane3d splitPlane = PolyhedronMesh.getPlaneFromBoundingPlane(boundingPlane, boundType);
		int[] loop = null;
		if (whichLoop == -1)
			loop = face.indices;
		else
			loop = face.getHole(whichLoop);

		MeshPointVector meshPoints = face.getPoints();
		// The loop runs one step past the end, so the first vertex is classified again and the
		// closing edge back to it can produce a crossing. On that extra step the vertex is not
		// added as IN a second time.
		for (int i = 0; i <= loop.length; i++) {
			int vertexIndex = loop[i % loop.length];
			MeshPoint3d current = meshPoints.get(vertexIndex);
			overallState = evaluatePointBasedOnSplitPlane(cutType, current, splitPlane, currentState, previousState, overallState);
			int crossIndex = 0;
			// A crossing needs a previous state of IN or OUTSIDE. So this never happens at i == 0,
			// and loop[i - 1] stays in range.
			if (currentState[0] == FaceCutType.CROSS_IN || currentState[0] == FaceCutType.CROSS_OUT) {
				int prevIndex = loop[i - 1];
				MeshPoint3d prev = meshPoints.get(prevIndex);
				MeshPoint3d intersect = new MeshPoint3d();
				PolyhedronPlaneUtilities.segmentIntersectionWithPlane(splitPlane, prev, current, intersect);
				// TODO: We should check for intersections with polyhedron points, if so just stitch them together
				crossIndex = meshPoints.size();
				if (!meshPoints.add(intersect)) {
					// intersection already in list - use index already present
					crossIndex = meshPoints.indexOf(intersect);
				}
				// states only ever receives CROSS_IN, CROSS_OUT and IN entries, and a crossing
				// entry comes before the IN entry of the vertex that caused it. Example: square
				// 0,1,2,3 with 0 and 1 kept gives (0,IN),(1,IN),(c1,CROSS_OUT),(c2,CROSS_IN),
				// where c1 cuts edge 1-2 and c2 cuts edge 3-0.
				states.add(new Pair<Integer, FaceCutType>(crossIndex, currentState[0]));
			}
			if ((currentState[0] == FaceCutType.IN || currentState[0] == FaceCutType.CROSS_IN) && i != loop.length) {
				states.add(new Pair<Integer, FaceCutType>(vertexIndex, FaceCutType.IN));
			}
			// Crossing states are turned into the side they lead to before they become
			// previousState, so evaluatePointBasedOnSplitPlane only ever sees UNKNOWN, IN or
			// OUTSIDE.
			switch (currentState[0]) {
			case CROSS_IN:
				currentState[0] = FaceCutType.IN;
				break;
			case CROSS_OUT:
				currentState[0] = FaceCutType.OUTSIDE;
				break;
			}
			previousState = currentState[0];
		}
		return overallState;
	}
	
	/**
	 * One entry per crossing point, two per piece, kept sorted by distToRef.
	 */
	private static class LoopPieceOrganizer {
		public LoopPieceOrganizer(int loopPieceIndex, FaceCutType crossType, double distToRef) {
			this.loopPieceIndex = loopPieceIndex;
			this.crossType = crossType;
			this.distToRef = distToRef;
		}

		FaceCutType crossType = FaceCutType.CROSS_OUT;
		int loopPieceIndex = -1; 
		double distToRef = 0;
	}
	
	private static class LoopPiece {
		int crossOut;  // index of CROSS_OUT point, into the 'list' array
		int crossIn;  // index of CROSS_IN point, into the 'list' array
		ArrayList<Integer> list = new ArrayList<Integer>();
		/**
		 * Used by the face-building phase; gatherPartialLoops keeps its own visited array.
		 */
		public boolean visited;
	}
	
	/**
	 * This method traverses through the states and their indices to collect the separate fragments that are cut off as we make our cut by the given plane. The 
	 * end result is that we will have collected several smaller partial loops whose boundaries contain the vertices we will need to stitch the shards together with 
	 * new faces. Stitching the parts of the smaller faces together we have to be careful
	 * to stitch them in the correct order, to avoid generating crisscrossed faces.
	 * <p/>
	 * The <i>newLoops</i> keep track of the vertex indices and the positions of their CROSS_OUT and CROSS_IN points.
	 * 
	 * @param  states the cut pattern states, after the cut has been made by the cutting plane (not necessarily just into two new shapes!)
	 * @param  newLoops receives the loop pieces collected from the states
	 */
	private static void gatherPartialLoops(ArrayList<Pair<Integer, FaceCutType>> states, ArrayList<LoopPiece> newLoops) {
		// This has to run before visited is sized, since it removes entries.
		removeDuplicateIndices(states);
		boolean[] visited = new boolean[states.size()];  // see if we have visited or consumed this entry as part of a loop we have already created and added to newLoops
		LoopPiece loopIndices = new LoopPiece();
		int currentCrossOutIndex = -1;
		int currentCrossInIndex = -1;
		
		// all states around the 'modified' face are in order -> sets of INSIDE, sets of OUTSIDE, sets of IN/OUT pairs = CROSS_IN, CROSS_OUT
		// now we collapse the cuts down fully to the inside points plus the intersections created
		for (int s = 0, count = 0; count < states.size();) {
			boolean advanceState = true;
			if (s >= states.size())
				s = s % states.size();
			if (loopIndices == null)
				loopIndices = new LoopPiece();

			boolean completeLoop = false;
			if (!visited[s]) {
				visited[s] = true;
				count++;  // remember that we have now accommodated visiting this vertex
				Pair<Integer, FaceCutType> state = states.get(s);
				if (state.second != FaceCutType.OUTSIDE) {
					loopIndices.list .add(state.first);
				}
				if (state.second == FaceCutType.CROSS_OUT) {  // the loop leaves the kept region here, save this crossout
					currentCrossOutIndex = state.first;
					// On a CROSS_OUT the walk jumps back to the nearest earlier CROSS_IN. Each
					// piece therefore runs from a CROSS_IN through kept vertices to a CROSS_OUT,
					// and in its list the CROSS_IN always follows the CROSS_OUT cyclically. The
					// stitching step relies on this.
					s = getPrevCrossInFromHere(s - 1, states); // since we just found the crossOut, find the preceding crossIn
					currentCrossInIndex = states.get(s).first; // retrieve the corresponding crossIn, we can now pair the two begin/end crossVertices to sketch the new loop
					advanceState = false; 
				}
			} else {
				// we have made it back to the loop we were on before ... the loop is complete
				completeLoop = true;
			}
			// A piece ends when the walk meets an entry it already visited or when every entry is
			// used. crossIn and crossOut are stored as positions in the piece's list, not as
			// vertex indices.
			if (completeLoop || count >= states.size()) {
				loopIndices.crossOut = loopIndices.list .indexOf(currentCrossOutIndex);
				loopIndices.crossIn = loopIndices.list .indexOf(currentCrossInIndex);
				newLoops.add(loopIndices);
				loopIndices = null;
				currentCrossOutIndex = -1;
				currentCrossInIndex = -1;
				// find the next unvisited entry to begin tracking as part of a loop
				if (count < visited.length) {
					while (visited[s]) {
						s = ((s + 1) % states.size());
					}
				}
				advanceState = false;
			}
			if (advanceState)
				s++;
		}
	}

	// consecutive entries (wrapping around) that refer to the same vertex index collapse to one entry;
	// the IN entry of the two is the one removed
	private static void removeDuplicateIndices(ArrayList<Pair<Integer, FaceCutType>> states) {
		// Walks backward and compares each entry with the one before it; entry 0 is compared with
		// the last entry because the loop is closed. Example: (c,CROSS_IN),(c,IN) becomes
		// (c,CROSS_IN).
		for(int i=states.size()-1; i>=0; i--){
			int indexBefore=i-1;
			if(indexBefore<0)indexBefore+=states.size();
			if(states.get(i).first.equals(states.get(indexBefore).first)){
				if(states.get(i).second == FaceCutType.IN){
					states.remove(i);
				}else if(states.get(indexBefore).second==FaceCutType.IN){
					states.remove(indexBefore);
				}
			}
		}
	}

	// CALLABLE:  cut the face with a plane -  stitch the resultant pieces to new faces in the mesh 
	FaceCutType cutByPlane(BoundingPlaneInterface boundingPlane, PolyhedronMesh.BoundingPlaneType boundType,
		PolyhedronMesh.CutType cutType, ArrayList<Pair<Integer, Integer>> freshlyCutEdgesForFace)
	{
		ArrayList<ArrayList<Integer>> savedNewFaces = new ArrayList<ArrayList<Integer>>();
		ArrayList<Pair<Integer, FaceCutType>> states = new ArrayList<Pair<Integer, PolyhedronMesh.FaceCutType>>();
		// Points are classified before anything changes. Only a SPLIT adds intersection points to
		// the mesh and rewrites the face; IN and OUTSIDE return with the face untouched.
		FaceCutType overallState = classifyPointsAndAddIntersectionsOfLoop(-1, this, boundingPlane, boundType, cutType, states);
		
		if (overallState == FaceCutType.SPLIT) {  // we have one or more pieces of the face trapped inside the partition, now we need to find the pieces...
			ArrayList<LoopPiece> loopPieces = new ArrayList<LoopPiece>();
			gatherPartialLoops(states, loopPieces);  // collect all the loop pieces that got clipped off into the partition
			ArrayList<Integer> keepHoles = null;
			if (hasHoles()) {  // the base face had holes, make sure they end up on the right pieces
				keepHoles = new ArrayList<Integer>();
				ArrayList<ArrayList<Pair<Integer, FaceCutType>>> holesStates = new ArrayList<ArrayList<Pair<Integer, PolyhedronMesh.FaceCutType>>>();
				for (int holeIndex = 0; holeIndex < getNumberOfHoles(); holeIndex++) {  // for each hole in the face, have a look how it fits against the partition
					ArrayList<Pair<Integer, FaceCutType>> holeStates = new ArrayList<Pair<Integer, PolyhedronMesh.FaceCutType>>();
					// A hole cut by the plane adds its pieces to the same pool as the outline
					// pieces, so they are stitched into the new outlines. Holes wholly IN are
					// placed later, and holes wholly OUTSIDE are dropped.
					FaceCutType holeState = classifyPointsAndAddIntersectionsOfLoop(holeIndex, this, boundingPlane, boundType, cutType, holeStates);
					holesStates.add(holeStates);
					if (holeState == FaceCutType.IN) {  // the hole is completely inside the kept region, so it can stay whole
						keepHoles.add(holeIndex);  // remember that we can house this particular hole in a new face later
					} else if (holeState == FaceCutType.OUTSIDE) {
						// nothing to do here, the hole lies completely outside the kept region
					} else if (holeState == FaceCutType.SPLIT) {
						// the hole has been split by the cutting partition, we must compensate for this when we split the face shards
						gatherPartialLoops(holeStates, loopPieces);
					}
				}
			}
			// now stitch the shards of the face back together correctly into new faces, and if there are holes, stitch the correct ones in too

			// order all of the loop pieces by their distance from a reference piece.
			ArrayList<LoopPieceOrganizer> ordering = new ArrayList<LoopPieceOrganizer>();
			if (!loopPieces.isEmpty()) {
				// Take the first loop piece as reference.
				// Create vector from CROSS_IN to CROSS_OUT of reference.
				// Create a plane at CROSS_IN of our reference loop with that vector as normal
				// Measure the distance of each CROSS_IN and CROSS_OUT from this plane (the reference CROSS_IN is at distance 0)
			
				MeshPointVector meshPoints = getPoints();
				LoopPiece referenceLoopPiece = loopPieces.get(0);
				Point3d refCrossOut = meshPoints.get(referenceLoopPiece.list .get(referenceLoopPiece.crossOut).intValue());
				Point3d refCrossIn = meshPoints.get(referenceLoopPiece.list .get(referenceLoopPiece.crossIn).intValue());
				
				// All crossing points lie on or near the line where the face plane meets the split
				// plane, so their distances along this direction order them along the cut.
				// Example: reference CROSS_IN (0,0,0) and CROSS_OUT (4,0,0) give the direction
				// (1,0,0). A piece crossing at (6,0,0) and (9,0,0) then gets distances 6 and 9,
				// and the ordering becomes in0 0, out0 4, in1 6, out1 9.
				Vector3d vec = new Vector3d(refCrossOut);
				vec.sub(refCrossIn);
				vec.normalize();
				Plane3d refPlane = PolyhedronPlaneUtilities.getPlane(refCrossIn, vec);  // we are going to be measuring distance from the plane in the direction of the ref vector
				
				for(int loopPieceIndex=0; loopPieceIndex<loopPieces.size(); loopPieceIndex++){
					LoopPiece loopPiece = loopPieces.get(loopPieceIndex);
					Point3d crossOut = meshPoints.get(loopPiece.list .get(loopPiece.crossOut).intValue());
					Point3d crossIn = meshPoints.get(loopPiece.list .get(loopPiece.crossIn).intValue());
					
					double crossInDist = refPlane.distanceTo(crossIn);
					double crossOutDist = refPlane.distanceTo(crossOut);
					
					// now insert the Ins and outs in order
					boolean insertedCrossIn = false;
					boolean insertedCrossOut = false;
					// Sorted insertion: position -1 stands for the front, and an entry goes where
					// its distance lies strictly between its neighbours. Every piece contributes
					// one CROSS_IN and one CROSS_OUT entry.
					for(int orderIndex=-1; (!insertedCrossIn || !insertedCrossOut) && orderIndex<ordering.size(); orderIndex++){
						if((orderIndex==-1 || crossInDist>ordering.get(orderIndex).distToRef)&&
							(orderIndex==ordering.size()-1 || crossInDist<ordering.get(orderIndex+1).distToRef)){
								ordering.add(orderIndex+1, new LoopPieceOrganizer(loopPieceIndex, FaceCutType.CROSS_IN, crossInDist));
								insertedCrossIn=true;
						}
						if((orderIndex==-1 || crossOutDist>ordering.get(orderIndex).distToRef)&&
								(orderIndex==ordering.size()-1 || crossOutDist<ordering.get(orderIndex+1).distToRef)){
								ordering.add(orderIndex+1, new LoopPieceOrganizer(loopPieceIndex, FaceCutType.CROSS_OUT, crossOutDist));
								insertedCrossOut=true;
						}
					}
				}
			}
			// now that the pieces are ordered, build the faces
			for(int orderIndex=getNextNotVisited(ordering, loopPieces); orderIndex!=-1; orderIndex=getNextNotVisited(ordering, loopPieces)){
				LoopPieceOrganizer organizer = ordering.get(orderIndex);
				LoopPiece loop = loopPieces.get(organizer.loopPieceIndex);
				loop.visited = true;
				if (loopPieces.size() > 1) {
					int boundLoopIndex = organizer.loopPieceIndex;
					int nextRelevantIndex; 
					LoopPiece nextRelevant;
					while (orderIndex != -1) {
						nextRelevantIndex = findNextRelevantPieceToThisLoop(orderIndex, boundLoopIndex, ordering, loopPieces);
						if (nextRelevantIndex == -1)
							break;
						nextRelevant = loopPieces.get(nextRelevantIndex);
						// If "next relevant fragment" is found go there, otherwise, break
						orderIndex = stitchNextRelevantPieceToLoop(loop, nextRelevant, nextRelevantIndex, freshlyCutEdgesForFace, ordering);
					}
				}
				// This is the closing cut edge of the finished face, recorded in the same reversed
				// direction as the stitched ones.
				freshlyCutEdgesForFace.add(new Pair<Integer, Integer>(loop.list.get(loop.crossIn), loop.list.get(loop.crossOut)));
				savedNewFaces.add(loop.list );
			}
			
			ArrayList<int[]> oldHoles = holes;   // remember the old hole values
			holes = null;  // reset the current hole values, since we are about to create a bunch of new faces based on the pieces we collected
			// Pieces with two or fewer indices cannot form a face. If the first piece is one, the
			// cut reports DEGENERATE and this face keeps its old indices; later such pieces are
			// skipped without creating a face.
			int degenerateThreshold = 2;
			for (int faceIndex = 0; faceIndex < savedNewFaces.size(); faceIndex++) {  // will have to construct a new face for each one
				ArrayList<Integer> newIndices = savedNewFaces.get(faceIndex);  // this is our newly created set of indices - we are all set to make a new face that uses them
				if (faceIndex == 0) {  // update this guy to be the first new face
					if (newIndices.size() <= degenerateThreshold) {
						overallState = FaceCutType.DEGENERATE;
					} else {
						// this face is reused for the first piece; its plane and bounding plane stay the same
						
						// set the indices to the new typed indices
						indices = new int[newIndices.size()];  // allocate enough room
						int i=0;
						for (int index : newIndices) {
							indices[i++] = index; // copy the indices over
						}
						restoreRelevantHolesOnFace(this, savedNewFaces.size(), keepHoles, oldHoles);
					}
				} else {  // make a new face for the other shards of broken material
					if (newIndices.size() > degenerateThreshold) {
						int[] pieceIndices = new int[newIndices.size()];
						int i = 0;
						for (int index : newIndices) {
							pieceIndices[i++] = index;
						}
						
						// this can be a new face
						PolyhedronMeshFace newMeshFace = mesh.addBrandNewFace(pieceIndices, boundingPlane);
						restoreRelevantHolesOnFace(newMeshFace, savedNewFaces.size(), keepHoles, oldHoles);
					}
				}
			}
		}

		return overallState;
	}
		
	// for the first loop piece in the ordering that is not visited yet, get the index of its CROSS_OUT entry that follows in the ordering
	private int getNextNotVisited(ArrayList<LoopPieceOrganizer> ordering, ArrayList<LoopPiece> loopPieces){
		for (int i = 0; i < ordering.size(); i++) {
			int loopPieceIndex = ordering.get(i).loopPieceIndex;
			if (!loopPieces.get(loopPieceIndex).visited) {
				// Returns the CROSS_OUT entry that follows the piece's first entry in the
				// ordering, or -1 when no piece qualifies.
				for (int j = i + 1; j < ordering.size(); j++) {
					if (ordering.get(j).loopPieceIndex == loopPieceIndex) {
						if (ordering.get(j).crossType == FaceCutType.CROSS_OUT) {
							return j;
						}
					}
				}
			}
		}
		return -1;
	}
	
	/* *
	 * Stitch the nextRelevant piece into the current loop after its CROSS_OUT, starting from the piece's CROSS_IN, and return the
	 * index in the ordering of the CROSS_OUT of the stitched piece (or -1).
	 */
	private int stitchNextRelevantPieceToLoop(LoopPiece loop, LoopPiece nextRelevant, int nextRelevantIndex,
		ArrayList<Pair<Integer, Integer>> freshlyCutEdgesForFace, ArrayList<LoopPieceOrganizer> ordering) {
		
		// Cut edges are recorded as (CROSS_IN, CROSS_OUT), the reverse of the
		// CROSS_OUT-then-CROSS_IN order they have in the face's list.
		freshlyCutEdgesForFace.add(new Pair<Integer, Integer>(nextRelevant.list.get(nextRelevant.crossIn), loop.list.get(loop.crossOut)));
		// Insert the nextRelevant piece streaming from crossIn to CrossOut and wrapping around if need be following the path the vertices are listed for this piece
		int insertIndex = loop.crossOut + 1;
		int lastInsertionIndex = -1;
		// Streams every entry of the piece starting at its CROSS_IN and wrapping around. Because
		// the piece's CROSS_IN directly follows its CROSS_OUT, the last inserted entry is the
		// piece's CROSS_OUT, which becomes the loop's new exit.
		for (int i = 0, index = nextRelevant.crossIn, count=nextRelevant.list.size(); i<count; i++, index++) {
			if (index >= count)
				index -= count;
			loop.list.add(insertIndex, nextRelevant.list.get(index));
			// Inserting shifts later positions. crossOut lies before insertIndex, so only crossIn
			// can move here.
			if (loop.crossIn >= insertIndex)
				loop.crossIn++;
			if (loop.crossOut >= insertIndex)
				loop.crossOut++;
			lastInsertionIndex = insertIndex;  // remember the last insertion
			insertIndex++;
		}
		loop.crossOut = lastInsertionIndex;
		nextRelevant.visited = true;
		
		// update our sequencing marker orderIndex to point to the CROSS_OUT of the nextRelevant piece, process continues
		int orderIndex = -1;
		for(int k=0; k<ordering.size(); k++){
			if(ordering.get(k).crossType==FaceCutType.CROSS_OUT && ordering.get(k).loopPieceIndex==nextRelevantIndex){
				orderIndex=k;
				break;
			}
		}
		
		return orderIndex;
	}
	
	/**
	 * Finds the next relevant LoopPiece to this current loop, walking backward from the orderIndex in the ordering. Returns its loopPieceIndex
	 * or -1 if nothing relevant is found.
	 * <p/>
	 * If the walk reaches an entry of the bound loop itself, -1 is returned. Otherwise the first piece that is not visited yet is
	 * marked visited and returned.
	 * 
	 * @param orderIndex the index to start from
	 * @param boundLoopIndex the loop piece index of the loop being built
	 * @param ordering the array containing the orderIndex
	 * @param loopPieces all the loop pieces defined relative to the given ordering of points, they all have a flag ('visited') that we control
	 */
	private int findNextRelevantPieceToThisLoop(int orderIndex, int boundLoopIndex, ArrayList<LoopPieceOrganizer> ordering, ArrayList<LoopPiece> loopPieces) {
		// only bother with this if the orderIndex is found in the ordering already
		if (orderIndex != -1) {
			while (orderIndex >= 0) { // look for one that matches the criteria before the orderIndex (and not the bound loop!)
				
				// Walks toward the front, skipping pieces already visited. It stops with -1 at the
				// front or at an entry of the bound loop, and marks the piece it returns as
				// visited.
				if (--orderIndex >= 0) {   // -1 the orderIndex, then proceed, else get out and return -1
					int nextIndex = ordering.get(orderIndex).loopPieceIndex;

					if (nextIndex == boundLoopIndex) {
						// we have come back to ourselves here
						return -1;
					} else {
						LoopPiece next = loopPieces.get(nextIndex);
						if (next.visited == false) {
							next.visited = true;
							return nextIndex;
						}
					}
				}
			}
		}
		return -1;
	}
	
	// for each hole index in keepHoles (indices into 'oldHoles', saved before this face was split), add the hole to the given face
	// if there is only one resulting face, or if the first vertex of the hole lies inside the given face
	private static void restoreRelevantHolesOnFace(PolyhedronMeshFace polyhedronMeshFace, int numFaces, 
		ArrayList<Integer> keepHoles, ArrayList<int[]> oldHoles) {
		
		if (oldHoles != null) {
			boolean[] removeFromList = new boolean[keepHoles.size()];
			for (int h = 0; h < keepHoles.size(); h++) {
				int holeToKeep = keepHoles.get(h);
				int[] holeIndices = oldHoles.get(holeToKeep);
				// numFaces counts every saved piece, degenerate ones included. With several faces,
				// a hole goes to the face that contains its first vertex and is then taken out of
				// keepHoles so no later face gets it too. With one face, keepHoles is left as it
				// is.
				if (numFaces == 1) {  // this is the only resulting face,
					// so it keeps all the holes
					polyhedronMeshFace.addHole(holeIndices);
				} else {
					// if the first hole vertex lies inside the face
					Point3d holePoint = polyhedronMeshFace.getPoints().get(holeIndices[0]);
					if (polyhedronMeshFace.pointInPolygon(holePoint) == PointInPolygon.INSIDE) {
						// add the entire hole back
						polyhedronMeshFace.addHole(holeIndices);
						removeFromList[h] = true;  // flag that we should remove this hole now from the hole collection (it is serving in a new face)
					}
				}
			}
			for (int h = keepHoles.size() - 1; h >= 0; h--) {
				if (removeFromList[h])
					keepHoles.remove(h);  // remove the hole from the list, it now belongs to this face
			}
		}
	}

	// get the index of a crossIn found between this index and backwards
	private static int getPrevCrossInFromHere(int s, ArrayList<Pair<Integer, FaceCutType>> states) {
		int index = s;   // start here
		
		int size = states.size();
		for (int count = 0; count < size; count++) {  // check out the pairs backwards and stop at the first cross in
			// s may be -1 when called from the first entry; it wraps to the end. Each entry is
			// checked at most once.
			if (index < 0)
				index += size;        // wrap around to the end of the list
			Pair<Integer, FaceCutType> state = states.get(index);
			if (state.second == FaceCutType.CROSS_IN)
				return index;       // return the index for this pair
			index--;  // no cross in found, decrement the index pointer and check the next one
		}
		return -1;   // no cross in found
	}

	// classify an input point relative to the given split plane
	private static FaceCutType evaluatePointBasedOnSplitPlane(PolyhedronMesh.CutType cutType, MeshPoint3d current, Plane3d splitPlane, FaceCutType[] currentState, FaceCutType previousState, FaceCutType overallStateParam) {
		FaceCutType overallState = overallStateParam;
		// a point is IN when it lies on the side of the split plane given by the cutType: positive side for a positive cutType, negative side otherwise
		double distance = splitPlane.distanceTo(current.x, current.y, current.z);
		boolean clearlyPositive = distance >= 1.0e-5f;
		boolean clearlyNegative = distance <= -1.0e-5f;
		boolean nearZero = Math.abs(distance) < 1.0e-5f;

		// The first point sets IN or OUTSIDE, and after that the overall state can only change to
		// SPLIT, so IN or OUTSIDE is returned only when every point is on one side. A point within
		// 1e-5 of the plane counts as outside: from UNKNOWN it becomes OUTSIDE, from IN it is a
		// CROSS_OUT, and from OUTSIDE it stays OUTSIDE. Example with a positive cutType: distances
		// 0.5, 0.000001, -0.3 give IN, CROSS_OUT, OUTSIDE.
		switch (previousState) {
		case UNKNOWN:
			if ((clearlyPositive && cutType.isPositive()) || (clearlyNegative && !cutType.isPositive())) {
				currentState[0] = FaceCutType.IN;
				overallState = FaceCutType.IN;
			} else {
				currentState[0] = FaceCutType.OUTSIDE;
				overallState = FaceCutType.OUTSIDE;
			}
			break;
		case IN:
			if ((clearlyNegative && cutType.isPositive()) || (clearlyPositive && !cutType.isPositive()) || nearZero) {
				// nearZero is unknown, make it CROSS_OUT so it is always kept as an outside point
				currentState[0] = FaceCutType.CROSS_OUT;
				overallState = FaceCutType.SPLIT;
			}
			break;
		case OUTSIDE:
			if ((clearlyPositive && cutType.isPositive()) || (clearlyNegative && !cutType.isPositive())) {
				currentState[0] = FaceCutType.CROSS_IN;
				overallState = FaceCutType.SPLIT;
			}
			break;
		}
		return overallState;
	}

	public int getIndicesLength() {
		return indices.length;
	}

	void setIndicesInternal(int[] newFaceIndices) {  // Might want to renormalize i.e. re-plane etc.
		indices = newFaceIndices;
	}

	public int getVertexIndex(int index) {
		// Wraps -1 and indices past the end. Example: with 4 indices, -1 gives position 3 and 5
		// gives position 1.
		if (index < 0)
			index += indices.length;
		return indices[index % indices.length];
	}

	public int getVertexIndexFromHole(int holeIndex, int index) {
		if (holes != null && holeIndex < holes.size()) {
			int[] hole = holes.get(holeIndex);
			if (index < 0)
				index += hole.length;
			return hole[index % hole.length];
		}
		return -1;
	}

	public void setVertexIndex(int indexIntoFace, int vertexIndex) {
		indices[indexIntoFace] = vertexIndex;
	}

	public boolean doesEdgeExist(int edgeA, int edgeB) {
		for (int i = 0; i < indices.length; i++) {
			// The edge is directed, and only the first occurrence of edgeA is checked, so B to A
			// is not found.
			if (edgeA == indices[i]) {
				if (edgeB == indices[(i + 1) % indices.length])
					return true;
				else
					break;
			}
		}
		return false;
	}

	public void setBoundingPlaneId(String id) {
		boundingPlaneId = id;
	}

	public boolean hasVertexIndex(int vertexIndex) {
		for (int i = 0; i < indices.length; i++) {
			if (indices[i] == vertexIndex)
				return true;
		}
		return false;
	}

	public int vertexAt(int vertexIndex) {
		for (int i = 0; i < indices.length; i++) {
			if (indices[i] == vertexIndex) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a Collection of points that define this MeshPolyhedronFace in the coordinate space of the mesh 
	 * 
	 * @return a Collection of points that define this face
	 */
	public List<MeshPoint3d> getPointsForFace() {
		ArrayList<MeshPoint3d> localPoints = new ArrayList<MeshPoint3d>(indices != null ? indices.length : 0);
		for (int i = 0; i < indices.length; i++) {
			localPoints.add(getPoints().get(getVertexIndex(i)));
		}
		return localPoints;
	}

	public Collection<Point3d> getIntersectionLinesWithPlane(Plane3d plane) {
		ArrayList<Point3d> points = new ArrayList<Point3d>();
		Point3d intersect = new Point3d(); // we will reuse the same holder for this
		
		// LOOP through edges rotating on this face - looking for points to intersect with the plane
		for (int i=0; i<indices.length; i++) {
			Point3d start = getPoints().get(getVertexIndex(i));
			Point3d end = getPoints().get(getVertexIndex(i+1));
			if (PolyhedronPlaneUtilities.segmentIntersectionWithPlane(plane, start, end, intersect)) {
				points.add((Point3d) intersect.clone()); // remember to clone it
			}
		}
		return points;
	}

	public void reorderEdgesForGivenFirstFace(PolyhedronMeshFace firstFace) {
		int firstEdge = findEdgeOnGivenFace(firstFace);
		// 0 means the edge is already first and -1 means none was found; both leave the indices as
		// they are.
		if (firstEdge>0) {
			reorderEdgesForGivenFirstEdge(firstEdge);
		}
	}

	private int findEdgeOnGivenFace(PolyhedronMeshFace firstFace) {
		// try find an edge that has both vertices on given 'firstface', return its starting point
		// TODO: we could cache edges if this is slow
		for (int edgeStart=0; edgeStart<indices.length; edgeStart++) {
			int edgeEnd = (edgeStart+1) % indices.length;
			if (firstFace.doesPointExistOnFacePlane(mesh.getPoints().get(indices[edgeEnd]))) {
				if (firstFace.doesPointExistOnFacePlane(mesh.getPoints().get(indices[edgeStart]))) {
					return edgeStart;
				}
			}
		}
		return -1;
	}

	private boolean doesPointExistOnFacePlane(MeshPoint3d p) {
		return Math.abs(plane.distanceTo(p.x, p.y, p.z))<1.0e-5f;
	}

	private void reorderEdgesForGivenFirstEdge(int firstEdge) {
		// rotate the indices so that the edge starting at firstEdge becomes the first one
		int[] newIndices = new int[indices.length];
		for (int i=0; i<indices.length; i++) {
			// Rotation keeps the winding. Example: [7,8,9,10] with firstEdge 2 becomes [9,10,7,8].
			newIndices[i] = indices[(i+firstEdge) % indices.length];
		}
		indices = newIndices;
	}

	// CALLABLE: 
	// remaps the internal indices to those found in the passed in indexMap which represents the
	// index into the indexMap as the old indices value and the value it itself as the new value
	void remapIndices(int[] indexMap) {
		// indexMap[old] gives the new index. Hole arrays are changed in place.
		for (int i = 0; i < indices.length; i++) {
			indices[i] = indexMap[indices[i]];
		}
		if (holes != null) {  // we have holes...so they need some indexMap - ing as well
			for (int h = 0; h < holes.size(); h++) {
				int[] hole = holes.get(h);
				for (int i = 0; i < hole.length; i++) {
					hole[i] = indexMap[hole[i]];
				}
			}
		}
	}

	void setMesh(PolyhedronMesh mesh) {
		this.mesh = mesh;
	}

	/**
	 * This method merges the edges of the <b>sourceFace</b> given into the edge list kept for this face in the edgeMap. Edges that this list
	 * already holds in the opposite direction are removed, all other edges of the sourceFace are added.
	 * <p/>
	 * If the edgeMap has no entry for this face yet, the edge list is created from the outline of this face. The resulting list is put into the edgeMap.
	 * <p/>
	 * @param  sourceFace the face to be merged with
	 * @param  edgeMap a hash map of the edge lists of the faces
	 * @return always true
	 */
	public boolean mergeSimple(PolyhedronMeshFace sourceFace, HashMap<PolyhedronMeshFace, ArrayList<Pair<Integer, Integer>>> edgeMap) {
		boolean merged = false;
		// Only the outer boundary is taken into account
		ArrayList<Pair<Integer, Integer>> edges = edgeMap.get(this);
		if (edges == null) {
			edges = new ArrayList<Pair<Integer, Integer>>();
			for (int i = 0; i < indices.length; i++)
				edges.add(new Pair<Integer, Integer>(getVertexIndex(i), getVertexIndex(i + 1)));
		}
		// A source edge whose reverse is already in the list cancels it as a shared edge;
		// otherwise it is appended. Example: square 0,1,2,3 merged with 1,0,4,5 leaves
		// (1,2),(2,3),(3,0),(0,4),(4,5),(5,1).
		for (int i = 1; i < sourceFace.indices.length + 1; i++) {
			int index0 = sourceFace.getVertexIndex(i - 1);
			int index1 = sourceFace.getVertexIndex(i);
			boolean removed = false;
			Iterator<Pair<Integer, Integer>> iter = edges.iterator();
			while (iter.hasNext() && !removed) {
				Pair<Integer, Integer> edge = iter.next();
				if (edge.first == index1 && edge.second == index0) {
					iter.remove();
					removed = true;
					merged = true;
				}
			}
			if (!removed)
				edges.add(new Pair<Integer, Integer>(index0, index1));
		}

		edgeMap.put(this, edges);

		return true;
	}

	/**
	 * This method will merge colinear edges on a face. The given edges, defined by their vertex indices, are joined where they connect and are colinear,
	 * then ordered into the hull of this face and its holes.
	 * @param edges
	 */
	public void mergeColinearEdges(ArrayList<Pair<Integer, Integer>> edges) {
		ArrayList<Pair<Integer, Integer>> newEdges = new ArrayList<Pair<Integer, Integer>>();
		// first link the edges back together into list form
		for (int i = 0; i < edges.size(); i++) {
			Pair<Integer, Integer> edgeI = edges.get(i);
			if (edgeI != null) {
				for (int j = i + 1; j < edges.size(); j++) {
					Pair<Integer, Integer> edgeJ = edges.get(j);
					if (edgeJ != null) {
						if (Objects.equals(edgeI.second, edgeJ.first)) {
							Point3d start = getPoints().get(edgeI.first);
							Point3d end = getPoints().get(edgeJ.second);
							Point3d test = getPoints().get(edgeJ.first);
							if (PolyhedronUtilities.isPointOnLine3D(start, end, test)) {
								edges.set(j, null);
								edgeI.second = edgeJ.second;
							}
						} else if (Objects.equals(edgeI.first, edgeJ.second)) {
							Point3d start = getPoints().get(edgeJ.first);
							Point3d end = getPoints().get(edgeI.second);
							Point3d test = getPoints().get(edgeJ.second);
							if (PolyhedronUtilities.isPointOnLine3D(start, end, test)) {
								edges.set(j, null);
								edgeI.first = edgeJ.first;
							}
						}
					}
				}
				newEdges.add(edgeI);
			}
		}

		// Figure out if we have a hole - that is we have edges that don't form a single closed loop
		LinkedList<List<Pair<Integer, Integer>>> holes = new LinkedList<List<Pair<Integer, Integer>>>();
		reorderEdgesAndFindHoles(newEdges, holes);
		indices = new int[newEdges.size()];
		int i = 0;
		for (Pair<Integer, Integer> edge : newEdges)
			indices[i++] = edge.first;

		// Add holes for the original face
		clearHoles();
		for (List<Pair<Integer, Integer>> hole : holes) {
			int[] holeIndices = new int[hole.size()];
			for (int j = 0; j < hole.size(); j++) {
				Pair<Integer, Integer> edge = hole.get(j);
				holeIndices[j] = edge.first;
			}
			addHole(holeIndices);
		}
	}

	private void clearHoles() {
		holes = null;
	}

	private void reorderEdgesAndFindHoles(ArrayList<Pair<Integer, Integer>> edges, LinkedList<List<Pair<Integer, Integer>>> holes) {
		// what we are given are the edges - we need to create an ordered set of edges that
		// are following in order as hole - loop- hole
		// The loop that winds along the plane normal will be the outside of the loop (at this point),
		// any others will be holes.  We find it by testing the loop direction
		LinkedList<Pair<Integer, Integer>> pool = new LinkedList<Pair<Integer, Integer>>(edges);
		LinkedList<Pair<Integer, Integer>> hull = null;
		Vector3d planeNormal = plane.getNormal();
		// Each polygon grows from one edge by attaching pool edges at either end; an edge that
		// fits neither end goes to the back of the pool. The first closed polygon whose summed
		// corner cross products point along the plane normal becomes the hull. Later polygons are
		// not tested, and every other polygon ends up in holes.
		while (!pool.isEmpty()) {
			LinkedList<Pair<Integer, Integer>> polygon = new LinkedList<Pair<Integer, Integer>>();
			holes.add(polygon);
			Vector3d polygonNormal = new Vector3d(0, 0, 0);
			polygon.add(pool.poll());
			while (!pool.isEmpty()) {
				Pair<Integer, Integer> testEdge = pool.poll();
				boolean added = false;
				Vector3d v1 = null;
				Vector3d v2 = null;
				Vector3d normal = new Vector3d();
				Pair<Integer, Integer> edge = polygon.getFirst();
				// We just check the end points of the edges
				if (Objects.equals(edge.first, testEdge.second)) {
					polygon.addFirst(testEdge);
					added = true;
					v1 = PolyhedronUtilities.getVector(getPoints().get(edge.first), getPoints().get(edge.second));
					v2 = PolyhedronUtilities.getVector(getPoints().get(testEdge.second), getPoints().get(testEdge.first));
				} else {
					edge = polygon.getLast();
					if (Objects.equals(edge.second, testEdge.first)) {
						polygon.add(testEdge);
						v1 = PolyhedronUtilities.getVector(getPoints().get(testEdge.first), getPoints().get(testEdge.second));
						v2 = PolyhedronUtilities.getVector(getPoints().get(edge.second), getPoints().get(edge.first));
						added = true;
					}
				}
				if (added) {
					if (hull == null) {
						normal.cross(v1, v2);
						polygonNormal.add(normal);
					}
				}
				if (Objects.equals(polygon.getLast().second, polygon.getFirst().first)) {
					// A closed loop is formed
					// with its closing corner added, its winding tells whether it is the hull
					if (hull == null) {
						normal.cross(PolyhedronUtilities.getVector(getPoints().get(polygon.getFirst().first), getPoints().get(polygon.getFirst().second)),
								PolyhedronUtilities.getVector(getPoints().get(polygon.getLast().second), getPoints().get(polygon.getLast().first)));
						polygonNormal.add(normal);
						if (polygonNormal.dot(planeNormal) > 0)
							hull = polygon;
					}
					break;
				} else if (!added) {
					pool.add(testEdge);
				}
			}
		}
		// The method throws when no loop winds along the plane normal. Otherwise edges is replaced
		// by the hull's ordered edges.
		if (hull == null) {
			throw new IllegalStateException("There should be a hull among the polygons!");
		} else {
			holes.remove(hull);
			edges.clear();
			edges.addAll(hull);
		}
	}

	/**
	 * Tests whether the destFace has the same number of indices as this face and lists them in reverse order, starting at any offset.
	 */
	public boolean isInverseFace(PolyhedronMeshFace destFace) {
		if (destFace.indices.length == indices.length) {
			int start;
			
			// Only the first position of indices[0] in destFace is tried, and destFace is then
			// read backward from there. Example: [1,2,3] against [3,2,1] starts at 2 and matches.
			for (start = 0; start < destFace.indices.length; start++) {
				if (destFace.indices[start] == indices[0]) {
					break;
				}
			}
			if (start == destFace.indices.length)
				return false;
			for (int i = 0; i < indices.length; i++) {
				int reverseIndex = start - i;
				if (reverseIndex < 0) 
					reverseIndex += indices.length;
				if (indices[i] != destFace.indices[reverseIndex])
					return false;
			}
			return true;
		}
		return false;
	}

	public Point3d getAveragePoint() {
		Point3d avg = new Point3d();
		MeshPointVector points = getPoints();
		for (int i = 0; i < indices.length; i++) {
			avg.add(points.get(indices[i]));
		}
		// Returns the origin for a face without indices.
		if (indices.length>0)
			avg.scale(1.0/indices.length);
		return avg;
	}

	public interface EdgeCallBack {
		public void callBack(int from, int to, boolean inHole);
	}
	
	// run the 'edgeCallback' function for each edge of the outline of this face, and then for each edge of its holes
	public void forEachEdge(EdgeCallBack edgeCallBack) {
		// The outline comes first, then each hole; every loop is closed by wrapping to its first
		// vertex.
		for (int i = 0; i < indices.length; i++)
			edgeCallBack.callBack(indices[i], indices[(i+1) % indices.length], false);

		if (holes != null) {
			for (int holeIndex = 0; holeIndex < holes.size(); holeIndex++) {
				int[] hole = holes.get(holeIndex);
				for (int i=0; i<hole.length; i++)
					edgeCallBack.callBack(hole[i], hole[(i+1) % hole.length], true);
			}
		}
	}
	
	public interface VertexCallBack {
		public void callBack(int vertIndex, boolean inHole);
	}

	public void forEachVertex(VertexCallBack vertexCallBack) {
		for (int vertIndex : indices) {
			vertexCallBack.callBack(vertIndex, false);
		}
			
		if (holes != null) {
			for (int holeIndex = 0; holeIndex < holes.size(); holeIndex++) {
				for (int vertIndex : holes.get(holeIndex)) {
					vertexCallBack.callBack(vertIndex, true);
				}
			}
		}
	}	
	
	/**
	 * This will take as input a collection of points and classify each of them against this polygon. The points are expected
	 * to lie within the plane of this polygon.
	 * 
	 * NOTE: not at all rigorous, if the tested polygon is a winding coil then there are probably cases where the results would be wrong
	 * 
	 * @param results classify each point as INSIDE, ON_EDGE, OUTSIDE
	 */
	public void classifyPointsInPolygon(ArrayList<Point3d> targetPoints, ArrayList<PointInPolygon> results) {
		if (!targetPoints.isEmpty()) {
			for (int i = 0; i < targetPoints.size(); i++) {
				Point3d point = targetPoints.get(i);
				PointInPolygon result = pointInPolygon(point);
				results.add(result);
			}
		}
	}

	/**
	 * This will take as input a collection of points and return true if all those points fit within the constraints of this polygon. The points are
	 * expected to lie within the plane of this polygon. Returns false for an empty collection.
	 * 
	 * a bit faster than 'classifyPointsInPolygon' if you can use an early exit alternative 
	 * 
	 * NOTE: not at all rigorous, if the tested polygon is a winding coil then there are probably cases where the results would be wrong
	 * 
	 * @param edgeCountsAsInside if false, then if any points lie on edge we will return false - we are not 'in' the polygon if we are only on the edge
	 */
	public boolean pointsInPolygon(ArrayList<Point3d> targetPoints, boolean edgeCountsAsInside) {
		if (!targetPoints.isEmpty()) {
			for (int i = 0; i < targetPoints.size(); i++) {
				Point3d point = targetPoints.get(i);
				PointInPolygon result = pointInPolygon(point);
				if (result == PointInPolygon.OUTSIDE)
					return false;
				if (!edgeCountsAsInside && result == PointInPolygon.ON_EDGE) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Point must be in the plane or this will not work, could probably be test with this as a safeguard
	 */
	public enum PointInPolygon { OUTSIDE, INSIDE, ON_EDGE };
	PointInPolygon pointInPolygon(Point3d point) {
		return pointInPolygon(point, -1);
	}

	/**
	 * Classifies the point against the outline (loopIndex -1, also checking the holes) or against the given hole.
	 * 
	 * Point must be in the plane or this will not work, could probably be test with this as a safeguard
	 */
	PointInPolygon pointInPolygon(Point3d point, int loopIndex) {
		Vector3d normal = getPlane().getNormal();
		if (loopIndex >= 0) {
			normal = new Vector3d(normal);
			normal.scale(-1);
		}

		List<MeshPoint3d> facePoints = null;
		if (loopIndex == -1)
			facePoints = getPointsForFace();
		else
			facePoints = getHolePoints(loopIndex);
		PointInPolygon result = pointInPolygon(point, normal, facePoints);
		// Holes are consulted only when the point is INSIDE the outline. A point on a hole edge is
		// ON_EDGE, and a point inside a hole is OUTSIDE.
		if (result == PointInPolygon.INSIDE && loopIndex == -1 && hasHoles()) {
			for (int holeIndex = 0; holeIndex < getNumberOfHoles(); holeIndex++) {
				PointInPolygon inLoopResult = pointInPolygon(point, holeIndex);
				if (inLoopResult == PointInPolygon.ON_EDGE)
					return PointInPolygon.ON_EDGE;
				if (inLoopResult == PointInPolygon.INSIDE)
					return PointInPolygon.OUTSIDE;
			}
		}
		return result;
	}

	// check if the point given lies within the extents of the shape given
	// 
	// returns OUTSIDE for an empty polygon
	// returns ON_EDGE as soon as the point is found on a vertex or an edge
	static PointInPolygon pointInPolygon(Point3d point, Vector3d normal, List<? extends Point3d> polygon) {
		// The ray aims at the midpoint of the first edge, so at least two points are needed. An
		// empty polygon is OUTSIDE.
		if (polygon.size() > 0) {
			Point3d outerPoint = polygon.get(0);
			Point3d outerPoint2 = polygon.get(1);

			Point3d avgPoint = new Point3d(outerPoint);
			avgPoint.add(outerPoint2);
			avgPoint.scale(0.5f);

			int crossing = 0;
			Vector3d vecToOutside = new Vector3d(avgPoint); // direction towards the middle of the first edge
			vecToOutside.sub(point);
			Vector3d vecToOutsideNorm = new Vector3d(vecToOutside);
			vecToOutsideNorm.normalize();
			Vector3d rightSide = new Vector3d(); // vector to create a right 'side' of the ray that the point can be checked against all the segment intersections found
			// rightSide lies in the plane, across the ray. Only the sign of each edge direction
			// against it is used.
			rightSide.cross(normal, vecToOutsideNorm); // cross product of the direction of the normal and the vecToOutside will create a vector perpendicular to the vectorToOutside, that can tell us left / right relative to the vecToOutside
			rightSide.normalize(); // normalize just so dot product values are kind of comparable

			LineIntersectionType[] result = new LineIntersectionType[polygon.size()];
			Vector3d[] vecs = new Vector3d[polygon.size()];
			// now cast a ray in the vec direction and count how many times it crosses the boundary of this polygon to know if we were inside or outside
			for (int i = 0; i < polygon.size(); i++) {
				// tell if the line described by current to next intersects the ray cast from 'point' in the 'vecToOutside' direction
				int nextI = (i + 1) % polygon.size();
				Point3d current = polygon.get(i);
				Point3d next = polygon.get(nextI);

				boolean onEdge = false;
				double distToCurrent = point.distance(current);
				if (Math.abs(distToCurrent) < 0.001f) {
					onEdge = true;
				} else {
					double distToNext = point.distance(next);
					if (Math.abs(distToNext) < 0.001f) {
						onEdge = true;
					} else {
						double edgeLength = current.distance(next);
						// Triangle test: the point is on the edge when going through it adds less
						// than 0.001 to the edge length. Example: edge (0,0,0)-(10,0,0) with point
						// (5,0.05,0) adds about 0.0005 and counts as ON_EDGE; point (5,0.1,0) adds
						// about 0.002 and does not.
						if (Math.abs(distToCurrent + distToNext - edgeLength) < 0.001f) {
							onEdge = true;
						}
					}
				}
				if (onEdge)
					return PointInPolygon.ON_EDGE;
				
				vecs[i] = new Vector3d(next);
				vecs[i].sub(current);
				vecs[i].normalize();
				
				result[i] = MathUtilities.rayIntersectsLine(point, vecToOutside, current, next, null);
			}

			for (int i = 0; i < polygon.size(); i++) {
				switch (result[i]) {
				// INTERSECT_SECOND never adds a crossing on its own. A ray through a vertex counts
				// once, and only when the nearest earlier INTERSECT_SECOND edge and this edge
				// point to the same side of rightSide, meaning the boundary passes through rather
				// than touching and turning back.
				case INTERSECT_FIRST:
					// this means the ray touches the 'current vertex' of a segment
					// need to find out two things:
					//  -> which side of the line segments connected to this vertex we are coming from
					//  -> which side of the line segments connected to this vertex we are going to
					int prevIndex = -1;

					for (int j = i - 1, count = 0; count < polygon.size() - 1; count++, j--) {
						if (j < 0)
							j += polygon.size(); // result.length == polygon.size()
						if (result[j] == LineIntersectionType.INTERSECT_SECOND) {
							prevIndex = j;
							break;
						}
					}
					if (prevIndex != -1) {
						double prevDot = vecs[prevIndex].dot(rightSide);
						double currDot = vecs[i].dot(rightSide);
						if ((prevDot < 0 && currDot < 0) || (prevDot> 0 && currDot > 0)) {
							crossing++;
						}
					}
					break;
				case INTERSECT_SEGMENT:
					crossing++; // crossed an edge of the polygon in the direction the ray wanted to go
					break;
				}
			}

			if (crossing % 2 == 1)
				return PointInPolygon.INSIDE;
		}
		return PointInPolygon.OUTSIDE;
	}
	
}

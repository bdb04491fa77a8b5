/*
 * Orders polyhedron meshes using a matrix of every unordered mesh pair and a precedence graph with
 * one node per mesh. sort first creates the pairs and orders them by the distance between their
 * meshes. It then visits the pairs in that order: where the graph's edges already imply a
 * relationship it reuses it, otherwise it compares the two meshes' planes from the view position.
 * Pairs that stay ambiguous are queued and retried with a mid-distance comparison. Each mesh's
 * output slot is the number of pairs in which it counts as behind.
 */
package com.dalmedex.polyhedron.mesh.sorting;

import com.dalmedex.polyhedron.mesh.PolyhedronMesh;
import com.dalmedex.polyhedron.utils.PolyhedronMeshSortHelper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.openmali.vecmath2.Point3f;
import org.xith3d.utility.comparator.Sorter;

public class MatrixSorter 
{
	/**
	 * Orders pairs by the cached minimum distance between their two meshes, closest first; when
	 * both distances are zero, the pair with fewer close points comes first. Example: distances
	 * 0.5 and 2.0 give signum(-1.5), so -1.
	 */
	private static class PolyhedronMeshDistanceComparator implements Comparator<MatrixNode>
	{
		public int compare(MatrixNode a, MatrixNode b) 
		{
			if (a==b)
			{
				return 0;
			}
			
			int [] closePointsCount1 = new int [1];
			int [] closePointsCount2 = new int [2];
			double dist1 = a.getShapeDistance(closePointsCount1);
			double dist2 = b.getShapeDistance(closePointsCount2);

			if( dist1 == 0 && dist2 == 0 ) 
			{
				if (closePointsCount1[0] != closePointsCount2[0])
				{
					return closePointsCount1[0] - closePointsCount2[0];
				}
				else
				{
					// inconclusive
					return closePointsCount1[0] - closePointsCount2[0];
				}
			}
			
			return (int) Math.signum(dist1-dist2);
		}
	}

	private static PolyhedronMeshDistanceComparator meshDistanceComparator = new PolyhedronMeshDistanceComparator ();
	
	/**
	 * One unordered mesh pair, row index below column index, holding the relationship of the row
	 * mesh to the column mesh.
	 */
	public static class MatrixNode
	{
		GraphNode nodeRow = null;
		GraphNode nodeCol = null;
		Relationship relationship = Relationship.UNSET;
		int matrixRow, matrixCol;
		/**
		 * NaN marks a distance not yet computed; with closePointsCount it caches the first result
		 * of getShapeDistance.
		 */
		double shapeDistance = Double.NaN;
		int closePointsCount = 0;
		
		public MatrixNode(GraphNode nodeRow, GraphNode nodeCol, int matrixRow, int matrixCol)
		{
			this.nodeRow = nodeRow;
			this.nodeCol = nodeCol;
			this.matrixRow = matrixRow;
			this.matrixCol = matrixCol;
		}

		public PolyhedronMeshSortHelper getRowMesh()
		{
			return nodeRow.mesh;
		}
		
		public PolyhedronMeshSortHelper getColMesh()
		{
			return nodeCol.mesh;
		}
		
		/**
		 * Computes the distance on the first call and caches it; the close-point count is returned
		 * through element 0 of the caller's array on every call.
		 */
		public  double getShapeDistance(int[] closePointsCount) 
		{
			if (Double.isNaN(shapeDistance))
			{
			    shapeDistance = getRowMesh().findMinimumDistanceToMesh(getColMesh(), closePointsCount);
			    this.closePointsCount = closePointsCount[0];
			}
			else
			{
				closePointsCount[0] = this.closePointsCount;
			}
			
			return shapeDistance;
		}
	}
	
	/**
	 * Shared by every GraphNode search; findRelationshipTo replaces it with a new set at the start
	 * of each query.
	 */
	static HashSet<GraphNode> visitedSet = null;
	
	/**
	 * Relationship of a pair's row mesh to its column mesh; UNSET until the pair is evaluated.
	 */
	enum Relationship
	{
		UNSET,
		INFRONT,
		BEHIND,
		AMBIGUOUS,
		PARALLEL;
	}
	
	/**
	 * Graph vertex for one mesh: parents are meshes found in front of it, children are meshes
	 * behind it, and addChild and addParent record each edge on both ends.
	 */
	public static class GraphNode
	{
		public GraphNode(PolyhedronMeshSortHelper mesh)
		{
			this.mesh = mesh;
		}
		
		LinkedList<GraphNode> parentList = new LinkedList<GraphNode>();
		LinkedList<GraphNode> childList = new LinkedList<GraphNode>();
		PolyhedronMeshSortHelper mesh = null;
		
		// called by row node, find relationship from col node
		public Relationship findRelationshipTo(GraphNode node)
		{
			// One set serves both searches. Only this node is removed between them, so the child
			// search can start from it; ancestors marked by the parent search stay in the set and
			// are skipped.
			visitedSet = new HashSet<GraphNode>();

			// if the node is reached through the parents, this is behind it
			if (findParentalRelationship(node))
			{
				return Relationship.BEHIND;
			}

			// remove this node from visited set to find other
			// relationship
			visitedSet.remove(this);

			// if the node is reached through the children, this is in front of it
			if (findChildRelationship(node))
			{
				return Relationship.INFRONT;
			}

			return Relationship.UNSET;
		}

		private boolean findChildRelationship(GraphNode node) 
		{
			// The target is matched by mesh identity, not node identity.
			if (this.mesh == node.mesh)
			{
				return true;
			}
			
			// Nodes reachable along several paths are expanded only once.
			if (visitedSet.contains(this))
			{
				return false;
			}
			visitedSet.add(this);
			
			for (GraphNode childNode : childList)
			{
				if (childNode.findChildRelationship(node))
				{
					return true;
				}
			}
			
			return false;
		}
		
		private boolean findParentalRelationship(GraphNode node) 
		{
			if (this.mesh == node.mesh)
			{
				return true;
			}
			
			if (visitedSet.contains(this))
			{
				return false;
			}
			visitedSet.add(this);
			
			for (GraphNode parentNode : parentList)
			{
				if (parentNode.findParentalRelationship(node))
				{
					return true;
				}
			}
		
			return false;
		}

		public void addChild(GraphNode node) 
		{
			childList.add(node);
			node.parentList.add(this);
		}
		
		public void addParent(GraphNode node) 
		{
			parentList.add(node);
			node.childList.add(this);
		}
		
		public GraphNode  findRootNode()
		{
			if (parentList.isEmpty())
			{
				return this;
			}
			else
			{
				return parentList.getFirst().findRootNode();
			}
		}
	}
	
	public MatrixSorter()
	{
		
	}

	/**
	 * The caller supplies all buffers: sorted and unsortedGraphNodes of the input length, and
	 * matrix of getMatrixSize(length). Graph nodes already present are reused with their existing
	 * edges. The four steps must run in this order, since each reads what the previous one stored
	 * in the matrix and graph.
	 */
	public static void sort(PolyhedronMeshSortHelper[] unsorted,
			PolyhedronMeshSortHelper[] sorted, MatrixNode[] matrix,
			GraphNode[] unsortedGraphNodes,
			LinkedList<Integer> ambiguityList, Point3f viewPosition) 
	{
		fillMatrixAndSortByDistance(unsorted, matrix, unsortedGraphNodes);
		findUnambiguousRelationships(matrix, ambiguityList, viewPosition);
		resolveAmbiguousRelationships(matrix, ambiguityList);
		fillSortedMeshesArrayUsingMatrix(sorted, unsorted, matrix);
	}
	
	public static PolyhedronMesh [] sort (PolyhedronMesh [] unsorted, Point3f viewPosition)
	{
		PolyhedronMeshSortHelper [] unsortedHelpers = new PolyhedronMeshSortHelper[unsorted.length];
	
		for (int i=0;i<unsorted.length;i++)
		{
			unsortedHelpers[i] = unsorted[i].getPolyhedronMeshSortHelper();
		}
		
		PolyhedronMeshSortHelper [] sortedHelpers = sort (unsortedHelpers, viewPosition);
		PolyhedronMesh [] sorted = new PolyhedronMesh[sortedHelpers.length];
		
		for (int i=0;i<sorted.length;i++)
		{
			sorted[i] = sortedHelpers[i].getPolyhedronMesh();
		}
		
		return sorted;
	}

	/**
	 * Fresh buffers mean each call starts with an empty graph.
	 */
	public static PolyhedronMeshSortHelper  [] sort (PolyhedronMeshSortHelper  [] unsorted, Point3f viewPosition)
	{
		PolyhedronMeshSortHelper []sorted  = new PolyhedronMeshSortHelper  [unsorted.length];
		GraphNode [] unsortedGraphNodes = new GraphNode[unsorted.length];
		LinkedList<Integer> ambiguousIndexList = new LinkedList<Integer>();
		
		int matrixSize = getMatrixSize(unsorted.length);
		MatrixNode[] matrix = new MatrixNode [matrixSize];
		
		sort (unsorted, sorted, matrix, unsortedGraphNodes, ambiguousIndexList, viewPosition);
		
		return sorted;
	}
	
	/**
	 * Number of unordered pairs of distinct meshes, n(n-1)/2. Example: n = 5 gives 12.5 - 2.5 =
	 * 10.
	 */
	public static int getMatrixSize(int length)
	{
		double val = (length*length)/2.0;  // remove two sided duplicates
		val -= (double)length/2.0f; // remove reflexive property
		// Adding 0.5 before truncation keeps a floating-point result just under an integer from
		// losing one.
		return (int) (val + 0.5f);  // round to nearest
	}

	
	/**
	 * With fewer than two meshes the outer loop does not run, so no graph nodes or pairs are
	 * created. Pairs are written row by row; for three meshes this gives (0,1), (0,2), (1,2).
	 */
	public static void fillMatrixAndSortByDistance(PolyhedronMeshSortHelper[] unsorted,
			MatrixNode[] matrix, GraphNode[] unsortedGraphNodes) 
	{
		int i=0;
		for (int y = 0; y < unsorted.length - 1; y++) 
		{
			if (unsortedGraphNodes[y] == null) 
			{
				unsortedGraphNodes[y] = new GraphNode(unsorted[y]);
			}
			for (int x = y + 1; x < unsorted.length; x++) 
			{
				if (unsortedGraphNodes[x] == null) 
				{
					unsortedGraphNodes[x] = new GraphNode(unsorted[x]);
				}
				matrix[i++] = new MatrixNode(unsortedGraphNodes[y], unsortedGraphNodes[x], y, x);
			}
		}
		
		// sort using distances to speed up the sort
		if (matrix.length>1)
		{
		    // Closest pairs are evaluated first, so their edges can decide farther pairs by
		    // reachability without a direct comparison.
		    Sorter.quickSort(matrix, 0, matrix.length-1, meshDistanceComparator);
		}
		
	}

	public static void findUnambiguousRelationships(MatrixNode[] matrix, LinkedList<Integer> ambiguityList, Point3f viewPosition) 
	{
		for (int i=0;i<matrix.length;i++)
		{
		    PolyhedronMeshSortHelper rowMesh = matrix[i].getRowMesh();
		    PolyhedronMeshSortHelper colMesh = matrix[i].getColMesh();
            // A relationship implied through existing edges is recorded without a comparison and
            // without a new edge.
            Relationship existingRelationship = findPreexistingRelationshipBetweenNodes(matrix[i]);
		    if (existingRelationship == Relationship.UNSET)
		    {
		        // A negative result puts the row mesh in front, a positive one behind, and zero
		        // makes the pair ambiguous.
		        int result = rowMesh.compareNonParallelPlanes(colMesh, viewPosition);
		        updateGraphWithCompareResults(matrix[i], ambiguityList, i, getRelationshipFromCompareResults(result));
		    }
		    else
		    {
		    	matrix[i].relationship = existingRelationship;
		    }
		}
	}

	/**
	 * Ambiguous pairs are retried in queue order, and edges added by earlier retries may settle
	 * later ones through the graph.
	 */
	public static void resolveAmbiguousRelationships(MatrixNode[] matrix, LinkedList<Integer> ambiguityList) 
	{
		Iterator<Integer> iter = ambiguityList.iterator();
		while (iter.hasNext()) 
		{
			Integer i = iter.next();
			Relationship existingRelationship = findPreexistingRelationshipBetweenNodes(matrix[i.intValue()]);
            if (existingRelationship == Relationship.UNSET)
            {
                PolyhedronMeshSortHelper rowMesh = matrix[i.intValue()].nodeRow.mesh;
                PolyhedronMeshSortHelper colMesh = matrix[i.intValue()].nodeCol.mesh;
                
                int result = rowMesh.compareMidDist(colMesh);
                updateGraphWithCompareResults(matrix[i.intValue()], ambiguityList, i,
                      getRelationshipFromCompareResults(result));
            }
            else
            {
                matrix[i.intValue()].relationship = existingRelationship;
            }
		}
	}

	public static void fillSortedMeshesArrayUsingMatrix(PolyhedronMeshSortHelper  [] sorted,
			PolyhedronMeshSortHelper  [] unsorted, MatrixNode[] matrix) 
	{
		HashMap <PolyhedronMeshSortHelper, Integer> conflicts = new HashMap <PolyhedronMeshSortHelper, Integer>(); 
		
		// count behinds
		int [] behindCounts = new int [sorted.length];
		// A BEHIND pair counts against the row mesh; any other relationship, including one still
		// AMBIGUOUS, counts against the column mesh.
		for (int i=0;i<matrix.length; i++)
		{
			if (matrix[i].relationship == Relationship.BEHIND)
			{
				behindCounts[matrix[i].matrixRow]++;
			}
			else
			{
				behindCounts[matrix[i].matrixCol]++;
			}
		}
		
		for (int i=0;i<behindCounts.length;i++)
		{
			// The count is used as the output slot. Example: if A is in front of B and C, and B is
			// in front of C, the counts are 0, 1 and 2, giving [A, B, C].
			if (sorted[behindCounts[i]] == null)
			{
				sorted[behindCounts[i]] = unsorted[i];
			}
			else
			{
				// slot already taken, placed in the nearest free slot below
				conflicts.put(unsorted[i],behindCounts[i]);
			}
		}
		
		// Each displaced mesh probes outward from its wanted slot, trying index+1 before index-1,
		// then +2 before -2. The order in which displaced meshes claim slots follows HashMap
		// iteration, which is unspecified.
		for (PolyhedronMeshSortHelper mesh : conflicts.keySet()) 
		{
			int index = (conflicts.get(mesh)).intValue();
			for (int i=1;;i++)
			{
				if (index+i<sorted.length
						&& sorted[index+i] == null)
				{
					sorted[index+i] = mesh;
					break;
				}
				if (index-i>-1
						&& sorted[index-i] == null)
				{
					sorted[index-i] = mesh;
					break;
				}
				
				if (index+i>=sorted.length
						&& index-i<0)
				{
					// can't plot at all
					break;
				}
			}
		}
	}
	
    private static Relationship findPreexistingRelationshipBetweenNodes(MatrixNode mnode) 
    {
        return mnode.nodeRow.findRelationshipTo(mnode.nodeCol);
    }

    private static Relationship getRelationshipFromCompareResults(int result) 
    {
        if (result < 0)
        {
           return Relationship.INFRONT;
        }
        else if (result > 0)
        {
           return Relationship.BEHIND;
        }
        else
        {
            return Relationship.AMBIGUOUS;
        }
    }

    /**
     * INFRONT makes the column node a child of the row node and BEHIND makes it a parent; the
     * relationship is stored on the pair in every case.
     */
    private static void updateGraphWithCompareResults(MatrixNode mNode, LinkedList<Integer> ambiguityList, int i,
            Relationship relationship) 
     {
        if (relationship == Relationship.INFRONT)
        {
           mNode.nodeRow.addChild(mNode.nodeCol);
        }
        else if (relationship == Relationship.BEHIND)
        {
           mNode.nodeRow.addParent(mNode.nodeCol);
        }
        else if (relationship == Relationship.AMBIGUOUS)
        {
           // save it for later
          if (mNode.relationship != Relationship.AMBIGUOUS)
          {
            // An index is queued only on its first ambiguous result. During
            // resolveAmbiguousRelationships the pair is already AMBIGUOUS, so the list being
            // iterated there is not modified.
            ambiguityList.add(new Integer(i));
          }
        }
       
        mNode.relationship = relationship;
    }

}

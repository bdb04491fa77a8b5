package com.dalmedex.polyhedron.mesh;
import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.points.MeshPoint3d;
import com.dalmedex.polyhedron.points.MeshPointVector;
import com.dalmedex.polyhedron.points.NoDuplicateVector;
import com.dalmedex.polyhedron.utils.PolyhedronMeshSortHelper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import net.dirtt.icebox.canvas2d.Ice2DContainer;
import net.dirtt.icebox.ice3dviewer.Ice3dAppearance;
import net.dirtt.icebox.ice3dviewer.Xith3DViewTransform;
import net.dirtt.icelib.main.SolutionSetting;
import net.dirtt.utilities.Pair;
import net.dirtt.utilities.Utility3D;
import net.dalmedex.icecore.basemodule.interfaces.lightweight.Paintable;
import net.dalmedex.xith.TransformGroup;

import org.apache.log4j.Logger;
import org.jagatoo.opengl.enums.TestFunction;
import org.openmali.vecmath2.Colorf;
import org.xith3d.scenegraph.Appearance;
import org.xith3d.scenegraph.ColoringAttributes;
import org.xith3d.scenegraph.Group;
import org.xith3d.scenegraph.GroupNode;
import org.xith3d.scenegraph.LineArray;
import org.xith3d.scenegraph.LineAttributes;
import org.xith3d.scenegraph.PolygonAttributes;
import org.xith3d.scenegraph.RenderingAttributes;
import org.xith3d.scenegraph.Shape3D;
import org.xith3d.scenegraph.Switch;
import org.xith3d.scenegraph.TransparencyAttributes;

public class PolyhedronMesh implements SplittableMesh
{
	
	public static enum DrawStyle
	{
		Solid, Transparent, Lines, None, SolidWithLines;
		
		public boolean isSolid()
		{
			return ( this == Transparent || this == Solid || this == SolidWithLines);
		}
		
		public boolean isLines()
		{
			return ( this == Transparent || this == Lines || this == SolidWithLines);
		}
		
		/**
		 * Parses strings that were created by enum.toString() and returns the matching enum value.
		 * Any string that matches no other value gives SolidWithLines.
		 */
		public static DrawStyle parseStringToDrawStyle(String style)
		{
			if(style.equals(DrawStyle.None.toString())) return DrawStyle.None;
			if(style.equals(DrawStyle.Lines.toString())) return DrawStyle.Lines;
			if(style.equals(DrawStyle.Solid.toString())) return DrawStyle.Solid;
			if(style.equals(DrawStyle.Transparent.toString())) return DrawStyle.Transparent;
			return DrawStyle.SolidWithLines;
		}
	}
	
	private static Logger logger = Logger.getLogger(PolyhedronMesh.class);
	
	public static enum UsabilityState
	{
		STATE_0_NOT_SETUP,
		STATE_1_POINTS_SETUP,
		STATE_2_FACES_SETUP,
		STATE_3_CENTER_SETUP,
		STATE_4_VOLUME_CALCULATED, 
		STATE_5_READY,
		STATE_6_DEGENERATE
	}

	protected UsabilityState state_runtime = UsabilityState.STATE_0_NOT_SETUP;

	
	/** list of all vertices in the polyhedron. */
	protected final MeshPointVector points = new MeshPointVector(DEFAULT_POINT_CAPACITY);

	/** faces of the polyhedron */
	protected ArrayList<PolyhedronMeshFace> faces = new ArrayList<PolyhedronMeshFace>(1);

	protected double volume = 0;

	
	private PolyhedronMeshSortHelper meshSortHelper = new PolyhedronMeshSortHelper(this);
	protected TransformGroup linesTransform = null;
	protected Switch linesLayerSwitch = null;
	protected TransformGroup faceTransform = null;
	protected Switch faceLayerSwitch = null;

	protected String faceLayerName = null;
	protected String lineLayerName = null;
	protected Ice2DLightPolyhedronMeshNode ice2DLightNode = null;
	
	protected PolyhedronMeshHostInterface meshHostDeprecated = null;
	protected PolyhedronMeshHost meshHost = null;
	

	/**
	 * Signed distance from refPoint to the plane of the face, multiplied by the value of getAreaForFace.
	 * Faces whose plane is missing or (almost) passes through refPoint contribute nothing.
	 */
	protected double calculateSignedPartialVolume(MeshPoint3d refPoint, int faceIndex)
	{
		double surfaceArea = 0;
		double len = 0;
		Plane3d facePlane = this.getPlaneForFace(faceIndex);
		if(facePlane != null)
		{
			len = -facePlane.distanceTo(refPoint.x, refPoint.y, refPoint.z);
			if(Math.abs(len) > 10e-6f)
			{
				surfaceArea = getAreaForFace(faceIndex);
			}
		}
		return len * surfaceArea;
	}

	/**
	 * Twice the signed area of the face, built as a triangle fan from its first point and
	 * signed against the face plane normal. The hole outlines are added the same way.
	 */
	public double getAreaForFace(int faceIndex)
	{
		List<MeshPoint3d> facePoints = getPointsForFace(faceIndex);

		double area = 0;
		int refIndex = 0;

		Plane3d facePlane = this.getPlaneForFace(faceIndex);
		Vector3d planeNormal = facePlane.getNormal();

		Point3d ref = new Point3d(facePoints.get(refIndex));
		int current = refIndex + 1;
		int n = facePoints.size();
		double sumArea = 0;

		for (int k = 1; k < n - 1; k++)
		{
			// next two points of the fan
			Point3d p1 = new Point3d(facePoints.get(current % n));
			Point3d p2 = new Point3d(facePoints.get((current + 1) % n));

			Vector3d sideA = new Vector3d(p1);
			sideA.x -= ref.x;
			sideA.y -= ref.y;
			sideA.z -= ref.z;

			Vector3d sideB = new Vector3d(p2);
			sideB.x -= p1.x;
			sideB.y -= p1.y;
			sideB.z -= p1.z;

			Vector3d crossed = new Vector3d();
			crossed.cross(sideA, sideB);
			double triangleArea = crossed.length();

			if (crossed.dot(planeNormal) < 0)
				triangleArea = -triangleArea;

			sumArea += triangleArea;
			current++;
		}

		PolyhedronMeshFace face = getFace(faceIndex);

		for (int h = 0; h < face.getNumberOfHoles(); h++)
		{
			List<MeshPoint3d> holePoints = face.getHolePoints(h);

			for (int k = 0; k < holePoints.size(); k++)
			{
				int next = (k + 1) % holePoints.size();
				Vector3d sideA = new Vector3d(holePoints.get(k));
				sideA.sub(ref);
				Vector3d sideB = new Vector3d(holePoints.get(next));
				sideB.sub(holePoints.get(k));

				Vector3d crossed = new Vector3d();
				crossed.cross(sideA, sideB);
				double triangleArea = crossed.length();

				if (crossed.dot(planeNormal) < 0)
					triangleArea = -triangleArea;

				sumArea += triangleArea;
			}
		}
		area = sumArea;
		return area;
	}
	
	/**
	 * Computes the volume as the sum of the signed pyramids from the first point to every face.
	 * Requires at least STATE_3_CENTER_SETUP.
	 */
	public void calculateVolume()
	{
		if(state_runtime.ordinal() < UsabilityState.STATE_3_CENTER_SETUP.ordinal()) throw new IllegalStateException();

		volume = 0;
		if(points.size() >= 3)
		{
			MeshPoint3d referencePoint = points.get(0);
			for (int faceIndex = 0; faceIndex < faces.size(); faceIndex++)
				volume += calculateSignedPartialVolume(referencePoint, faceIndex);
				volume = (volume / 6.0);
		}

		state_runtime = UsabilityState.STATE_4_VOLUME_CALCULATED;

	}

	public void draw2D( String string, Color color, boolean filled, int renderPriority, Ice2DContainer rootNode, SolutionSetting curSol, int linePerFace, int trimPerFace)
	{
		draw2DLightCornerNode( rootNode, string, color, filled, linePerFace, trimPerFace);
	}

	private void draw2DLightCornerNode( Ice2DContainer rootNode, String layer, Color color, boolean filled, int linePerFace, int trimPerFace)
	{

		if ( ice2DLightNode == null )
		{
			if ( this.meshHostDeprecated != null && this.meshHostDeprecated instanceof Paintable)
				ice2DLightNode = new Ice2DLightPolyhedronMeshNode(( Paintable) meshHostDeprecated, this, linePerFace, trimPerFace, layer);
			else if ( this.meshHost != null && this.meshHost instanceof Paintable)
				ice2DLightNode = new Ice2DLightPolyhedronMeshNode(( Paintable) meshHost, this, linePerFace, trimPerFace, layer);
			
			ice2DLightNode.setSelectable( true);
			ice2DLightNode.setColor( Color.black);
			ice2DLightNode.setSemiTransparent( true);
			ice2DLightNode.setFill( filled);
			ice2DLightNode.setFillColor( color);
			ice2DLightNode.setFillOpacity( .5f);
		}
		else
		{
			ice2DLightNode.setMesh( this);
		}

		// these have to be set every time in case the mesh changes
		ice2DLightNode.resetPseudoMatrices();
		if ( !rootNode.containsNode( ice2DLightNode))
			rootNode.add( ice2DLightNode);
	}
	/**
	 * Set the 2D asset to null.
	 */
	public void destroy2DAsset()
	{

		ice2DLightNode = null;
	}

	/**
	 * This cuts the mesh from being rendered. It does not change the reference to the 2D node, just removes it from the tree.
	 */
	public void cutFromTree2D()
	{
		if ( ice2DLightNode != null)
			ice2DLightNode.removeFromParent();
	}

	/**
	 * Cut the 2D node from the tree and drop the asset.
	 */
	public void destroy2D()
	{
		cutFromTree2D();
		destroy2DAsset();
	}

	private void createFacePolygons( ArrayList<Point3d[]> facePolygons)
	{
		Point3d[] polygon = null;
		for (int i = 0; i < faces.size(); i++)
			{
			polygon = new Point3d[faces.get( i).getIndicesLength()];
			List<MeshPoint3d> p = this.getPointsForFace( i);
			p.toArray( polygon);

			facePolygons.add( polygon);
			}

	}
	
	private void fillLineArrayFromLineList(NoDuplicateVector<Pair<MeshPoint3d, MeshPoint3d>> allLinesList, LineArray lineArray)
	{
		int lineVertex = 0;
		for ( Pair<MeshPoint3d, MeshPoint3d> line : allLinesList)
		{
			Point3d p = line.first;
			lineArray.setCoordinate( lineVertex++, ( float) p.x, ( float) p.y, ( float) p.z);
			p = line.second;
			lineArray.setCoordinate( lineVertex++, ( float) p.x, ( float) p.y, ( float) p.z);

		}
	}

	/**
	 * Render the mesh edges in 3D
	 */
	public void draw3DLine(String layerId, Color lineColor, int renderPriority, GroupNode branchGroup)
	{
		this.lineLayerName = layerId;
		// faces not set up or the mesh is degenerate: release the shapes
		if (	this.state_runtime.ordinal() < UsabilityState.STATE_2_FACES_SETUP.ordinal()
					|| this.state_runtime == UsabilityState.STATE_6_DEGENERATE )
		{
			destroy3D();
			return;
		}

		int numLines = getNumberOfMeshEdges();
		LineArray lineArray = createLineArray();
		
		if (numLines > 0 && lineArray.getVertexCount() > 1)
		{
			linesTransform = new TransformGroup(get3DTransformMatrix());
			linesLayerSwitch = new Switch();
				
			Shape3D lines = createLineShape(lineColor, lineArray, false);
			
			linesTransform.addChild(lines);
			addTo3dRoot(branchGroup, linesLayerSwitch, linesTransform);
		}
		else
		{
			logger.error("Trying to create a line with no vertices for " + (this.meshHostDeprecated != null ? this.meshHostDeprecated.getClass() : (meshHost != null ? meshHost.getClass() : null)));
		}

	}
	
	private LineArray createLineArray()
	{
		NoDuplicateVector<Pair<MeshPoint3d, MeshPoint3d>> allLinesList = new NoDuplicateVector<Pair<MeshPoint3d, MeshPoint3d>>();
		
		for (int i = 0; i < faces.size(); i++)
		{
			List<MeshPoint3d> pointsVec = getPointsForFace(i);

			List<Pair<MeshPoint3d, MeshPoint3d>> lineList = createLineListFromPoints(pointsVec);

			for (Pair<MeshPoint3d, MeshPoint3d> line : lineList)
			{
				// filter out all duped lines, by point at both ends of the pairs being matched.
				if (!(allLinesList.contains(line) || allLinesList.contains(new Pair<MeshPoint3d, MeshPoint3d>(line.second, line.first))))
				{
					allLinesList.add(line);
				}
			}
		}
		
		int numLines = allLinesList.size();
		LineArray lineArray = new LineArray(numLines * 2);
		
		fillLineArrayFromLineList(allLinesList, lineArray);
		
		return lineArray;
	}

	private Shape3D createLineShape(Color lineColor, LineArray lineArray, boolean isSpecialHighlight)
	{

		Appearance lineApp = new Appearance();
		
		RenderingAttributes ra = null;
		if(isSpecialHighlight)
		{
			TransparencyAttributes tra = Ice3dAppearance.getNewOrExistingTransparencyAttributes( 0.5f);
			ra = Ice3dAppearance.getNewOrExistingRenderingAttributes(false, true, 0.0f,  TestFunction.ALWAYS);
			lineApp.setTransparencyAttributes( tra);
		}
		else
		{
			ra = Ice3dAppearance.getNewOrExistingRenderingAttributes(true, true, 0.0f,  RenderingAttributes.LESS_OR_EQUAL);
		}
		

		
		PolygonAttributes pa = Ice3dAppearance.getNewOrExistingPolygonAttributes(PolygonAttributes.POLYGON_LINE, PolygonAttributes.CULL_NONE, 0);
		ColoringAttributes ca = null;
		if(lineColor != null)	ca = Ice3dAppearance.getNewOrExistingColoringAttributes(new Colorf(lineColor), ColoringAttributes.FASTEST);
		
		LineAttributes la = new LineAttributes(3.0f, LineAttributes.PATTERN_SOLID, true);
				
		
		Shape3D lines = new Shape3D();
		
		lineApp.setPolygonAttributes(pa);
		lineApp.setRenderingAttributes(ra);
		if(ca != null)
		{
			lineApp.setColoringAttributes(ca);
		}
		lineApp.setLineAttributes(la);
		lines.setAppearance(lineApp);
		lines.setGeometry(lineArray);
		
		if (this.meshHostDeprecated != null)
			meshHostDeprecated.createLineAppearance(this, lineApp);
		else if(meshHost != null)
			meshHost.createLineAppearance(this, lineApp);
		
		return lines;
	}

	private List<Pair<MeshPoint3d, MeshPoint3d>> createLineListFromPoints(List<MeshPoint3d> pointsVec)
	{
		LinkedList<Pair<MeshPoint3d, MeshPoint3d>> lineList = new LinkedList<Pair<MeshPoint3d, MeshPoint3d>>();
		
		for (int i = 0; i < pointsVec.size(); i++)
		{
			MeshPoint3d startPoint = pointsVec.get(i);
			MeshPoint3d endPoint = pointsVec.get((i + 1) % pointsVec.size());
			lineList.add(new Pair<MeshPoint3d, MeshPoint3d>(startPoint, endPoint));
		}
		return lineList;
	}
	
	public final Transform3D get3DTransformMatrix()
	{
		final Matrix4f paintingMatrix = new Matrix4f(Xith3DViewTransform.getViewMatrix());
		if(meshHostDeprecated != null)
			paintingMatrix.mul(meshHostDeprecated.getEntWorldSpaceMatrix());
		else if(meshHost != null)
			paintingMatrix.mul(meshHost.getEntWorldSpaceMatrix());
				
		return new Transform3D(paintingMatrix);
	}

	protected void addTo3dRoot(GroupNode iceBranch, Switch sw, TransformGroup tg)
	{
		if(tg != null && tg.getParent() != sw)
		{
			if (tg.getParent() != null)
			{
				tg.removeFromParentGroup();
			}				
			sw.addChild(new Group());
			sw.addChild(tg);
			if (sw.numChildren() != 2)
			{
				throw new IllegalStateException("wrong number of children!");
			}
		}
		
		if(sw != null)
		{
			//show the transform group
			sw.setWhichChild(1);
			if (sw.getParent() != iceBranch)
			{
				if (sw.getParent() != null)
				{
					sw.removeFromParentGroup();
				}
				iceBranch.addChild(sw);
			}
		}
	}
	
	public void destroy3D()
	{
		if (linesLayerSwitch != null)
		{
			if (linesLayerSwitch.getParent() != null )
				linesLayerSwitch.removeFromParentGroup();
			linesLayerSwitch = null;
		}
		linesTransform = null;
		
		if (faceLayerSwitch != null)
		{
			if (faceLayerSwitch.getParent() != null)
				faceLayerSwitch.removeFromParentGroup();
			faceLayerSwitch = null;
		}
		faceTransform = null;
	
		if(this.meshHostDeprecated != null)
			meshHostDeprecated.resetEdgeShapeFlags();
	}

	/**
	 * Sets which child of the line switch is shown.
	 */
	public void set3DLayerLines(int layerValue)
	{
		if ( linesLayerSwitch != null)
			this.linesLayerSwitch.setWhichChild( layerValue);
	}
	
	/**
	 * Sets the transparency for the layer
	 * @param i
	 */
	public void set3DTransparencyLines(float i)
	{
		if ( linesLayerSwitch != null)
			Utility3D.traverseSetLayerTransparency( linesLayerSwitch, i );
	}

	/**
	 * Sets which child of the face switch is shown.
	 * @param i
	 */
	public void set3DLayerFaces(int i)
	{
		if ( faceLayerSwitch != null)
			this.faceLayerSwitch.setWhichChild( i);
	}
	
	/**
	 * Sets the transparency for the layer
	 * @param i
	 */
	public void set3DTransparencyFaces(float i)
	{
		if ( faceLayerSwitch != null)
			Utility3D.traverseSetLayerTransparency( faceLayerSwitch, i );
	}

	/**
	 * Render the faces of the mesh in 3D
	 */
	public boolean draw3DFaces(String layerId, int renderPriority, Group branchGroup, boolean recompute, DrawStyle drawStyle)
	{	
		if ( this.isDegenerate() || this.state_runtime.ordinal() < UsabilityState.STATE_2_FACES_SETUP.ordinal())
		{
			destroy3D();
			return false;
		}
		
		boolean rv = true;
		if ( recompute || meshSortHelper == null || ( drawStyle != DrawStyle.None && faceTransform == null))
		{
			this.faceLayerName = layerId;
			if (meshSortHelper != null)
				meshSortHelper.clear();
			
			if(this.meshHostDeprecated != null)
				rv = createFaceShape( branchGroup, renderPriority, drawStyle);
			else if(this.meshHost != null)
				rv = createFaceShapeWithFaceFinishMapper( branchGroup, renderPriority, drawStyle);
			
		}

		if(faceTransform != null)
		{
			// set faceTransform matrix after creating faceTransform
			faceTransform.setTransform( get3DTransformMatrix());

			// only clear cache if using the deprecated mesh host or if the mesh host has no face finish manager
			if(meshHostDeprecated != null || meshHost != null && meshHost.getFaceFinishManager() == null)
			{
				
				for(int i = 0; i < this.faceTransform.numChildren(); ++i)
				{
					org.xith3d.scenegraph.Node curChild = faceTransform.getChild( i);
					if ( curChild instanceof Shape3D)
					{
						Shape3D shape  = ( Shape3D) curChild;
						shape.clearCachedAppearancesWithMask( 1024);
						if ( drawStyle != DrawStyle.Transparent)									
							shape.getAppearance().setTransparencyAttributes( null);
					}
				}
			}
		}
		
		addTo3dRoot(branchGroup, faceLayerSwitch, faceTransform);

		return rv;
	}

	/**
	 * A mesh is degenerate when it has no points or was marked STATE_6_DEGENERATE.
	 */
	public boolean isDegenerate()
	{
		return (this.points.size() == 0 || this.state_runtime == UsabilityState.STATE_6_DEGENERATE);
	}

}

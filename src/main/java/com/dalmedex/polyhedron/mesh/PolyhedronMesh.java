package com.dalmedex.polyhedron.mesh;
import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.points.MeshPoint3d;
import com.dalmedex.polyhedron.points.MeshPointVector;
import com.dalmedex.polyhedron.utils.PolyhedronMeshSortHelper;
import com.dalmedex.polyhedron.utils.PolyhedronParseUtilities;
import com.dalmedex.polyhedron.utils.PolyhedronUtilities;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.vecmath.Point3d;
import net.dirtt.utilities.Utility3D;
import net.dirtt.xmlFiles.XMLWriter;
import net.dirtt.xmlFiles.XmlFileUtilities;
import net.dalmedex.icebox.utilities.Node;
import net.dalmedex.xith.TransformGroup;

import org.apache.log4j.Logger;
import org.xith3d.scenegraph.Shape3D;
import org.xith3d.scenegraph.Switch;
import com.dalmedex.polyhedron.points.NoDuplicateVector;
import java.awt.Color;
import java.util.LinkedList;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3d;
import net.dirtt.icebox.canvas2d.Ice2DContainer;
import net.dirtt.icebox.ice3dviewer.Ice3dAppearance;
import net.dirtt.icebox.ice3dviewer.Xith3DViewTransform;
import net.dirtt.icelib.main.SolutionSetting;
import net.dirtt.utilities.Pair;
import net.dalmedex.icecore.basemodule.interfaces.lightweight.Paintable;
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
import org.xith3d.scenegraph.TransparencyAttributes;
import com.dalmedex.polyhedron.main.PolyhedronConstants;
import com.dalmedex.polyhedron.utils.PolyhedronMeshFaceShape;
import com.dalmedex.polyhedron.utils.PolyhedronPlaneUtilities;
import java.util.HashMap;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import net.dirtt.icebox.ice3dviewer.SceneGraphShaderManager;
import net.dirtt.icelib.main.EntityObject;
import net.dalmedex.icebox.utilities.ImagePool;
import net.dalmedex.icebox.utilities.ImageUtilities;
import net.dalmedex.vecmath.MathLibraryConversions;
import org.jagatoo.opengl.enums.ShadeModel;
import org.jagatoo.opengl.enums.TextureCombineMode;
import org.jagatoo.opengl.enums.TextureMode;
import org.openmali.vecmath2.TexCoord2f;
import org.openmali.vecmath2.Tuple3f;
import org.xith3d.scenegraph.Geometry;
import org.xith3d.scenegraph.Texture2D;
import org.xith3d.scenegraph.TextureUnit;
import org.xith3d.scenegraph.TriangleArray;
import java.util.Map;
import net.dirtt.icebox.canvas2d.Ice2DNode;
import com.dalmedex.polyhedron.math.Line3d;
import java.util.Arrays;
import java.util.Iterator;
import javax.vecmath.Matrix4d;
import java.util.Collections;
import net.dirtt.utilities.MathUtilities;

/**
 * This should be used thru it's interface.  SplittableMesh
 * 
 */
public class PolyhedronMesh implements SplittableMesh {

	public enum DrawStyle {
		Solid, Transparent, Lines, None, SolidWithLines;

		/**
		 * Transparent counts as both solid and lines, so draw3D renders its faces and its edges.
		 */
		public boolean isSolid() {
			return this == Transparent || this == Solid
					|| this == SolidWithLines;
		}

		public boolean isLines() {
			return this == Transparent || this == Lines
					|| this == SolidWithLines;
		}

		/**
		 * Unrecognised strings, including "SolidWithLines", map to SolidWithLines; a null style
		 * throws NullPointerException.
		 */
		public static DrawStyle parseStringToDrawStyle(String style) {
			if (style.equals(None.toString())) {
				return None;
			} else if (style.equals(Lines.toString())) {
				return Lines;
			} else if (style.equals(Solid.toString())) {
				return Solid;
			} else if (style.equals(Transparent.toString())) {
				return Transparent;
			} else {
				return SolidWithLines;
			}
		}
	}

	private static Logger logger = Logger.getLogger(PolyhedronMesh.class);
	public static final double NOISE_TEXTURE_SCALE = 0.0004;

	/**
	 * Set from System.nanoTime and only compared between meshes and bounding planes to decide
	 * staleness.
	 */
	private long timeStamp;

	/**
	 * Callers compare ordinals, so the order of these constants is part of the contract.
	 * STATE_6_DEGENERATE sorts last, so a check such as ">= STATE_2_FACES_SETUP" also passes for a
	 * degenerate mesh. Code that must exclude it checks for it separately, as draw3DLine and
	 * deepCloneMeshCore do.
	 */
	public enum UsabilityState {
		STATE_0_NOT_SETUP, STATE_1_POINTS_SETUP, STATE_2_FACES_SETUP, STATE_3_CENTER_SETUP, STATE_4_VOLUME_CALCULATED, STATE_5_READY, STATE_6_DEGENERATE
	}

	protected UsabilityState state_runtime = UsabilityState.STATE_0_NOT_SETUP;

	private static int DEFAULT_POINT_CAPACITY = 8;

	protected final MeshPointVector points;
	protected ArrayList<PolyhedronMeshFace> faces;

	private boolean wasChangedThisSolve = false;

	protected boolean isConcave = false;

	protected double volume = 0d;

	/** The geometric center. */
	protected MeshPoint3d geometricCenter = new MeshPoint3d();

	/** The mesh sort helper. */
	private PolyhedronMeshSortHelper meshSortHelper = new PolyhedronMeshSortHelper(
			this);


	protected TransformGroup linesTransform = null;
	protected Switch linesLayerSwitch = null;

	protected TransformGroup faceTransform = null;
	protected Switch faceLayerSwitch = null;
	protected String faceLayerName = null;
	protected String lineLayerName = null;

	private DrawStyle drawStyle2D = DrawStyle.None;

	private int nextFaceId = 0;
	private boolean isRectilinearBox = false;

	
	
	protected Ice2DLightPolyhedronMeshNode ice2DLightNode = null;
	private boolean isVisible = true;


	protected PolyhedronMeshHostInterface meshHostDeprecated = null;
	protected PolyhedronMeshHost meshHost = null;
	
	/**
	 * Reads isVisible when the callback runs, so setVisible only needs to walk the existing
	 * shapes.
	 */
	Utility3D.ShapeCallback setShapeVisibility = new Utility3D.ShapeCallback() {
		public void function(Shape3D shape) {
			shape.setVisible(PolyhedronMesh.this.isVisible);
		}
	};

	


	public boolean isVisible() {
		return isVisible;
	}
	
	/** Cut type of the face */
	enum FaceCutType {
		UNKNOWN, IN, OUTSIDE, DEGENERATE, CROSS_IN, CROSS_OUT, SPLIT
	}

	public enum BoundingPlaneType {
		INNER, OUTER
	}

	public enum CutType {
		POSITIVE(true), NEGATIVE(false);

		private boolean positive;

		CutType(boolean positive) {
			this.positive = positive;
		}

		public boolean isPositive() {
			return positive;
		}
	}

	protected PolyhedronMesh() {
		points = new MeshPointVector(DEFAULT_POINT_CAPACITY);
		faces = new ArrayList<PolyhedronMeshFace>(1);
	}


	public boolean isSameAs(PolyhedronMesh other) {
		return PolyhedronUtilities.isSamePoints(this.points, other.points);
	}

	public Plane3d getPlaneForFace(int faceIndex) {
		PolyhedronMeshFace face = faces.get(faceIndex);
		return face.getPlane();
	}

	public Plane3d getPlaneForFaceId(int faceId) {
		PolyhedronMeshFace face = getFaceById(faceId);
		if(face != null){
			return face.getPlane();
		}
		return null;
	}
	
	public List<MeshPoint3d> getPointsForFace(int faceIndex) {
		PolyhedronMeshFace face = faces.get(faceIndex);
		return face.getPointsForFace();
	}

	public int[] getTriangulatedIndicesForFaceForIceCad(int faceIndex) {
		if(state_runtime.ordinal() < UsabilityState.STATE_2_FACES_SETUP.ordinal()){
			throw new IllegalStateException("faces have not been setup yet " + state_runtime);
		}
		List<MeshPoint3d> facePoints = getPointsForFace(faceIndex);
		PolyhedronMeshFace face = faces.get(faceIndex);
		Point3d[] polygon = new Point3d[facePoints.size()];
		int facePointIndex = 0;
		for (MeshPoint3d mp : facePoints) {
			polygon[facePointIndex++] = new MeshPoint3d(mp);
		}
		// Returns null for fewer than three points or for two consecutive points closer than 1e-5.
		if (polygon.length < 3 || isPolygonDegenerate(facePoints)) {
			return null;
		}
		Point3d[] triangulatedPoints = Utility3D.triangulateCoords(polygon);
		// convert from point3d to index
		int[] triangleIndices = new int[triangulatedPoints.length];
		for (int i = 0; i < triangleIndices.length; i++) {
			int index = -1;
			for (int j = 0; j < facePoints.size(); j++) {
				Point3d test = facePoints.get(j);
				// Triangulated points are matched back to the face by coordinates within 0.001, so
				// when two face points are that close, both map to the first.
				if (test.epsilonEquals(triangulatedPoints[i], 0.001f)) {
					index = j;
					break;
				}
			}
			if (index == -1) {
				logger.warn("Triangulated point not found in original set of points when converting to CAD");
			}
			int vertexIndex = face.getVertexIndex(index);
			triangleIndices[i] = vertexIndex;
		}

		// IceCAD indices are 1-based, so shift each index by one.
		for (int i = 0; i < triangleIndices.length; i++) {
			triangleIndices[i]++;
		}

		// We switch 0 and 2 to flip clockwise to counter clockwise
		for (int i = 0; i < triangleIndices.length; i += 3) {
			int tmp = triangleIndices[i];
			triangleIndices[i] = triangleIndices[i + 2];
			triangleIndices[i + 2] = tmp;
		}

		// To make sure the edges are right on triangulation
		// we have to negate them if the lines are not edges
		// of the face.
		for (int i = 0; i < triangleIndices.length; i += 3) {
			// 0 -> 1
			int edge0_b = Math.abs(triangleIndices[i]) - 1;
			// The arguments are in the order the triangle had before the swap above. For face
			// vertices 4, 7, 9 the entries become 10, 8, 5, and this asks whether 7 -> 9 is an
			// edge of the face; if not, the entry becomes -10.
			int edge0_a = Math.abs(triangleIndices[i + 1]) - 1;
			if (!face.doesEdgeExist(edge0_a, edge0_b)) {
				triangleIndices[i] = -triangleIndices[i];
			}

			// 1 -> 2
			int edge1_b = Math.abs(triangleIndices[i + 1]) - 1;
			int edge1_a = Math.abs(triangleIndices[i + 2]) - 1;
			if (!face.doesEdgeExist(edge1_a, edge1_b)) {
				triangleIndices[i + 1] = -triangleIndices[i + 1];
			}

			// 2 -> 0
			int edge2_b = Math.abs(triangleIndices[i + 2]) - 1;
			// Math.abs is needed because the first entry may already have been negated above.
			int edge2_a = Math.abs(triangleIndices[i]) - 1;
			if (!face.doesEdgeExist(edge2_a, edge2_b)) {
				triangleIndices[i + 2] = -triangleIndices[i + 2];
			}
		}
		return triangleIndices;
	}
	
	public int getNumberOfFaceIndices(int faceIndex){
		return faces.get(faceIndex).getIndicesLength(); 
	}
	
	
	/**
	 * This requires the state to be at least STATE_2_FACES_SETUP,
	 * otherwise an IllegalStateException is thrown.
	 * 
	 * @return the number of face indices in all the mesh's faces.
	 */
	public int getNumberOfMeshEdges(){
		if (state_runtime.ordinal() < UsabilityState.STATE_2_FACES_SETUP.ordinal()){
			throw new IllegalStateException("faces not setup, so we don't know how many edges/boundaries yet.");
		}
		// Counts each face's outline once, so a shared edge counts twice and hole outlines are
		// left out: a cube gives 6 * 4 = 24 for its 12 edges.
		int count = 0; 
		for (int i = 0; i < faces.size(); i++) {
			count +=  faces.get(i).getIndicesLength();
		}
		return count; 
	}
	
	/**
	 * Points are matched with equals. Because of the else-if, a point equal to both start and end
	 * only sets startIndex, so start == end returns -1.
	 */
	public int getFaceIndexFromPoints(MeshPoint3d start, MeshPoint3d end) {
		// find out the points first
		int startIndex = -1;
		int endIndex = -1;
		for (int i = 0; i < points.size(); i++) {
			if (points.get(i).equals(start)) {
				startIndex = i;
			} else if (points.get(i).equals(end)) {
				endIndex = i;
			}

			if (startIndex != -1 && endIndex != -1) {
				break;
			}
		}

		if (startIndex != -1 && endIndex != -1) {
			return findFaceFromEdge(startIndex, endIndex);
		}
		return -1;
	}

	/**
	 * Finds the face that is composed of the two vertex arguments representing
	 * an edge of the face, who's "normal" will be pointing outward.
	 * 
	 * @return -1 if the face is not found.
	 */
	private int findFaceFromEdge(int vertex0, int vertex1) {
		return findFaceFromEdge(vertex0, vertex1, -1);
	}

	/**
	 * Finds the face that is composed of the two vertex arguments representing
     * an edge of the face, who's "normal" will be pointing outward.
     *
	 * @return -1 if the face is not found.
	 */
	public int findFaceFromEdge(final int startVertexIndex,
			final int endVertexIndex, final int ignoreFace) {
		
		// Edges are directed: start -> end only matches a face whose outline or hole walks the
		// edge that way. The neighbour across an edge is found by passing its vertices reversed.
		// An ignoreFace of -1 skips nothing.
		for (int faceIndex = 0; faceIndex < faces.size(); faceIndex++) {
			
			if(faceIndex == ignoreFace){
				continue;
			}
			
			PolyhedronMeshFace face = faces.get(faceIndex);
			for (int indexIntoFace = 0; indexIntoFace < face.getIndicesLength(); indexIntoFace++) {
				// indexIntoFace + 1 reaches getIndicesLength() on the last pass, so the closing
				// edge back to the first vertex relies on getVertexIndex accepting that index.
				if (face.getVertexIndex(indexIntoFace) == startVertexIndex
						&& face.getVertexIndex(indexIntoFace + 1) == endVertexIndex) {
					return faceIndex;
				}
			}

			if (face.hasHoles()) {

				for (int holeIndex = 0; holeIndex < face.getNumberOfHoles(); holeIndex++) {
					for (int indexIntoHole = 0; indexIntoHole < face
							.getHoleLength(holeIndex); indexIntoHole++) {
						if (face.getVertexIndexFromHole(holeIndex,
								indexIntoHole) == startVertexIndex
								&& face.getVertexIndexFromHole(holeIndex,
										indexIntoHole + 1) == endVertexIndex) {
							return faceIndex;
						}
					}
				}
			}
		}

		return -1;
	}

	/**
	 * New meshes should pull the host parameter directly through the constructor.
	 * Cloning should occur with the deepCloneMesh(PolyhedronMeshHost..) method
	 * 
	 * @param host The host of this mesh
	 */
	@Deprecated
	public PolyhedronMesh(PolyhedronMeshHostInterface host) {
		this.points = new MeshPointVector(DEFAULT_POINT_CAPACITY);
		this.faces = new ArrayList<PolyhedronMeshFace>(1);
		this.meshHostDeprecated = host;
	}
	
	
	public PolyhedronMesh(PolyhedronMeshHost host) {
		this.points = new MeshPointVector(DEFAULT_POINT_CAPACITY);
		this.faces = new ArrayList<PolyhedronMeshFace>(1);
		
		meshHost = host;
	}

	/**
	 * @return How many Polyhedron faces composing this PolyhedronMesh.
	 */
	public int getNumberOfFaces() {
		// The state check only throws when a host is set. A hostless mesh, such as the parts made
		// by split, returns faces.size() in any state.
		if(state_runtime.ordinal() < UsabilityState.STATE_2_FACES_SETUP.ordinal()){
			if(meshHostDeprecated != null){
				throw new IllegalStateException("Can't get number of faces, wrong state " + state_runtime.toString() + " for " + meshHostDeprecated.getId() + " " + meshHostDeprecated.getClass());
			}
			if(meshHost != null){
				throw new IllegalStateException("Can't get number of faces, wrong state " + state_runtime.toString() + " for " + meshHost.getId() + " " + meshHost.getClass());
			}
			
		}
		
		return faces.size();
	}

	/**
	 * @return the current usability state of this mesh.
	 */
	public UsabilityState getState() {
		return state_runtime;
	}

	/**
	 * @deprecated
	 */
	@Override
	@Deprecated
	public void deepCloneMesh(PolyhedronMeshHostInterface newHost,
			SplittableMesh sourceMesh) {
		
		if(!(sourceMesh instanceof PolyhedronMesh)){
			throw new IllegalArgumentException("sourceMesh must be of type PolyhedronMesh");
		}
		
		deepCloneMesh(newHost, (PolyhedronMesh) sourceMesh);
	}
	
	
	/**
	 * Be careful - this makes this mesh a copy of sourceMesh using new
	 * object instances where any reference is contained.  Deprecated means
	 * this requires a host set after mesh creation.
	 *
	 * @deprecated
	 */
	@Deprecated
	public void deepCloneMesh(PolyhedronMeshHostInterface newHost,
			PolyhedronMesh sourceMesh) {
		meshHostDeprecated = newHost;
		deepCloneMeshCore(sourceMesh);
	}
	

	
	public void deepCloneMesh(PolyhedronMeshHost newHost,
			PolyhedronMesh sourceMesh) {
		meshHost = newHost;
		deepCloneMeshCore(sourceMesh);
	}
	
	
	/**
	 * Copies the points, faces and cached results of sourceMesh into this mesh. The 2D node, 3D
	 * shapes and sort helper are not copied.
	 */
	protected void deepCloneMeshCore(PolyhedronMesh sourceMesh) {
		this.points.deepCloneVector(sourceMesh.points);
		
		
		// Faces are rebuilt only from a source whose faces were set up and that is not degenerate.
		if (sourceMesh.state_runtime.ordinal() >= UsabilityState.STATE_2_FACES_SETUP
				.ordinal() && sourceMesh.state_runtime != UsabilityState.STATE_6_DEGENERATE) {
			this.faces = new ArrayList<PolyhedronMeshFace>(
					sourceMesh.getNumberOfFaces());
			for (PolyhedronMeshFace sourceFace : sourceMesh.faces) {
				this.faces.add(new PolyhedronMeshFace(this, sourceFace));
			}

		}

		this.isVisible = sourceMesh.isVisible;
		this.nextFaceId = sourceMesh.nextFaceId;
		this.isConcave = sourceMesh.isConcave;
		this.volume = sourceMesh.volume;
		this.geometricCenter = new MeshPoint3d(sourceMesh.geometricCenter);
		// The time stamp is copied, so needsToBeCalculated treats the copy as the same age as its
		// source.
		this.timeStamp = sourceMesh.timeStamp;
		this.drawStyle2D = sourceMesh.drawStyle2D;
		this.isRectilinearBox = sourceMesh.isRectilinearBox;
		// The state is taken over as is: a READY source gives a READY copy without recalculation.
		this.state_runtime = sourceMesh.state_runtime;
		
		// A copy with no points or a degenerate state is reset: faces cleared, volume and center
		// set to zero.
		if (this.isDegenerate()) {
			setAsDegenerateStateAndCalculate();
		}
	}

	/**
	 * @return the points
	 */
	public MeshPointVector getPoints() {
		return points;
	}
	
	/**
	 * Only points, faces, the face id counter and the state are reset. Volume, center and time
	 * stamp keep their old values until the next calculate.
	 */
	@Override
	public void clear(){
		points.clear();
		faces.clear();
		nextFaceId = 0;
		state_runtime = UsabilityState.STATE_0_NOT_SETUP;
	}

	/**
	 * Call after the data has been modified to update the timestamp.
	 */
	@Override
	public void updateTimeStamp() {
		// System.nanoTime values only order events within one JVM run, which is all the staleness
		// checks compare.
		timeStamp = System.nanoTime();
	}

	/**
	 * Null entries are skipped, which compacts the list and moves later indices down.
	 * insetFacesByInnerPlanes relies on this together with checkIfPointsWereLost.
	 */
	private void setupMeshPoints(MeshPoint3d... points) {
		this.points.clear();
		for (MeshPoint3d p : points) {
			if (p != null) {
				this.points.add(p);
			}
		}
		
		state_runtime = UsabilityState.STATE_1_POINTS_SETUP;
	}
	
	public void setupPoints(MeshPoint3d... newPoints){
		setupMeshPoints(newPoints);
	}
	
	public void setupPoints(MeshPointVector newPoints){
		MeshPoint3d[] arrayPoints = new MeshPoint3d[newPoints.size()];
		newPoints.toArray(arrayPoints);
		setupMeshPoints(arrayPoints);
	}

	public PolyhedronMeshFace setupFace(int... faceIndices) {
		
		// Faces may only be added while the state is exactly STATE_1_POINTS_SETUP, so all faces go
		// in before facesComplete. Ids come from nextFaceId in call order: the first face after
		// clear() gets 0.
		if (state_runtime != UsabilityState.STATE_1_POINTS_SETUP) {
			throw new IllegalStateException(
					"You must setup points before setting up faces " + state_runtime);
		}
		PolyhedronMeshFace face = new PolyhedronMeshFace(nextFaceId++, this, faceIndices);
		
		faces.add(face);
		
		return face;
	}
	
	/**
	 * On success the mesh ends at STATE_5_READY.
	 */
	public void facesCompleteAndCalculate(){
		facesComplete();
		calculate();
	}
	
	/**
	 * Moves STATE_1_POINTS_SETUP to STATE_2_FACES_SETUP. It goes to STATE_6_DEGENERATE instead
	 * when there are no faces or a face has fewer than three points or no plane; that path clears
	 * the faces. Center and volume are not computed here.
	 */
	public void facesComplete(){
		if (state_runtime != UsabilityState.STATE_1_POINTS_SETUP) {
			throw new IllegalStateException(
					"You must setup points before setting up faces " + state_runtime);
		}
		
		boolean badFace = false;
		for (int faceIndex = 0; faceIndex < faces.size(); faceIndex++) {
			if (faces.get(faceIndex).getPointsForFace().size() < 3) {
				// degenerate geometry
				badFace = true;
				break;
			}

			if (faces.get(faceIndex).getPlane() == null) {
				badFace = true;
				break;
			}
		}
		if (badFace || faces.size() == 0) {// faces could not be properly made.
			setAsDegenerateStateAndCalculate();
		} else {
			state_runtime = UsabilityState.STATE_2_FACES_SETUP;

		}
	}


	public static Plane3d getPlaneFromBoundingPlane(
			BoundingPlaneInterface boundingPlane, BoundingPlaneType boundType) {
		if (boundType == BoundingPlaneType.INNER) {
			return boundingPlane.getInnerPlaneCopy();
		} else {
			return boundingPlane.getOuterPlaneCopy();
		}
	}

	public boolean isConcave() {
		return isConcave;
	}

	@Override
	public String toString() {
		return "Volume: " + volume + "; " + state_runtime
				+ "; " + toStringWithoutVolume();
	}
	
	@Override
	public double getVolume() {
		return volume;
	}
	
	public String getFaceLayerName(){
		return (this.faceLayerName);
	}
	
	public String getLineLayerName(){
		return (this.lineLayerName);
	}
	
	public void setFaceLayerName(String layerId) {
		this.faceLayerName = layerId;
	}
	
	public void setLineLayerName(String layerId) {
		this.lineLayerName = layerId;
	}
	
	public String toStringWithoutVolume() {
		return PolyhedronParseUtilities.getVectorPointsString(this.points) + "||" + facesToString();
	}

	public String pointsToString (){
		return (PolyhedronParseUtilities.getVectorPointsString(this.points));
	}
	
	public void writeMeshAsXML(XMLWriter writer) throws IOException {
		writeMeshAsXML("", writer);
	}

	/**
	 * Writes six elements under key. readXMLAsMesh reads them back by the same names, so key lets
	 * several meshes share one node.
	 */
	public void writeMeshAsXML(String key, XMLWriter writer) throws IOException {
		writer.writeTextElement(key + "meshPoints", pointsToString());
		writer.writeTextElement(key + "meshFaces", facesToString());
		writer.writeTextElement(key + "faceIds", faceIdsToString());
		writer.writeTextElement(key + "meshFaceBoundingPlanes", faceBoundingPlanesToString());
		writer.writeTextElement(key + "holes", holesToString());
		writer.writeTextElement(key + "nextFaceId", Integer.toString(nextFaceId));
	}
	
	private String holesToString(){
		StringBuilder sb = new StringBuilder();
		// Empty when there are no faces. Otherwise the total hole count, then "||", then each
		// face's holes tagged with its index, so faces without holes give "0||".
		if(faces.size() > 0){
			int count = 0;
			for(int i = 0; i < faces.size(); i++){
				PolyhedronMeshFace face = faces.get(i);
				count += face.getNumberOfHoles();
			}
			sb.append(count);
			sb.append("||");
			for(int i = 0; i < faces.size(); i++){
				PolyhedronMeshFace face = faces.get(i);
				if(face.hasHoles()){
					sb.append(face.holesToString(i));
				}
			}
		}
		return sb.toString();
	}
	
	public void setupMeshFacesFromFile(int[][] faces) {
		for (int i = 0; i < faces.length; i++) {
			setupFace(faces[i]);
		}
		facesCompleteAndCalculate();
	}

	/**
	 * Values are applied by position, so they must be in the order the faces were written.
	 */
	private void setupMeshFaceBoundingPlanesFromFile(String[] boundingPlaneIds) {
		if (boundingPlaneIds != null) {
			for (int i = 0; i < boundingPlaneIds.length; i++) {
				faces.get(i).setBoundingPlaneId(boundingPlaneIds[i]);
			}
		}
	}
	
	private void setupFaceIdsFromFile(int[] faceIds) {
		if (faceIds != null) {
			for (int i = 0; i < faceIds.length; i++) {
				faces.get(i).setId(faceIds[i]);
			}
		}
	}
		
	public void readXMLAsMesh(Node node) {
		readXMLAsMesh("", node);
	}
	

	/**
	 * Clears first so nothing from earlier content survives. Points come first, then faces (which
	 * calculates), then ids and bounding planes by face position, then holes, which calculate
	 * again. Without a stored nextFaceId, the counter falls back to the face count.
	 */
	public void readXMLAsMesh(String key, Node node) {
		clear();
		setupPoints(readXMLAsMeshPoints(key, node));
		setupMeshFacesFromFile(readXMLAsMeshFaces(key, node));
		setupFaceIdsFromFile(readXMLAsFaceIds(key, node));
		setupMeshFaceBoundingPlanesFromFile(readXMLAsMeshFaceBoundingPlanes(key, node));
		setupMeshFaceHolesFromFile(readXMLAsMeshFacesHoles(key, node));
		nextFaceId = XmlFileUtilities.getIntValueFromXML(key + "nextFaceId", node, faces.size());
	}

	/**
	 * Each row is a face index followed by the hole's vertex indices: {2, 10, 11, 12} adds the
	 * hole 10, 11, 12 to face 2.
	 */
	private void setupMeshFaceHolesFromFile(int[][] holes) {
		if(holes != null){
			for(int i = 0; i < holes.length; i++){
				int faceIndex = holes[i][0];
				int[] holeIndices = new int[holes[i].length -1];
				System.arraycopy(holes[i], 1, holeIndices, 0, holeIndices.length);
				faces.get(faceIndex).addHole(holeIndices);
			}
			
			// reset the state so the faces are completed again with their holes
			state_runtime = UsabilityState.STATE_1_POINTS_SETUP;
			facesCompleteAndCalculate();
			
		}
		
	}

	private int[][] readXMLAsMeshFacesHoles(String key, Node node) {
		return PolyhedronParseUtilities.parseMeshFacesHoles(XmlFileUtilities
				.getStringValueFromXML(key + "holes", node, ""));
	}

	public int[][] readXMLAsMeshFaces(String key, Node node) {
		return PolyhedronParseUtilities.parseMeshFaces(XmlFileUtilities
				.getStringValueFromXML(key + "meshFaces", node, ""));
	}

	public int[] readXMLAsFaceIds(String key, Node node) {
		return PolyhedronParseUtilities.parseIntegerList(XmlFileUtilities
				.getStringValueFromXML(key + "faceIds", node, ""));
	}

	
	public MeshPointVector readXMLAsMeshPoints(String key, Node node) {
		return PolyhedronParseUtilities.parseMeshPoints(XmlFileUtilities
				.getStringValueFromXML(key + "meshPoints", node, ""));
	}
	
	private String[] readXMLAsMeshFaceBoundingPlanes(String key, Node node) {
		return  PolyhedronParseUtilities.parseMeshFaceBoundingPlanes(XmlFileUtilities
				.getStringValueFromXML(key + "meshFaceBoundingPlanes", node, null));
	}

	/**
	 * Format: face count, then "||" and the faces joined by "*"; no faces gives "0".
	 */
	public String facesToString (){
		StringBuilder sb = new StringBuilder();
		sb.append(faces.size());
		if (faces.size() > 0){
			sb.append("||");
			for (int i = 0; i < faces.size(); i++){
				sb.append(faces.get(i).toString());
				if(i < faces.size() - 1){
					sb.append("*");
				}
			}
		}
		return (sb.toString());
	}
	
	/**
	 * Format: face count and a comma, then the ids. Ids 0, 1, 5 give "3,0,1,5"; no faces give
	 * "0,".
	 */
	public String faceIdsToString(){
		StringBuilder sb = new StringBuilder();
		sb.append(faces.size());
		sb.append(",");
		if(faces.size() > 0){
			for(int i = 0; i < faces.size(); i++){
				sb.append(Integer.toString(faces.get(i).getId()));
				if(i < faces.size() - 1){
					sb.append(",");
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Same layout as facesToString, with one bounding plane id per face and NULL_ID where a face
	 * has none.
	 */
	public String faceBoundingPlanesToString (){
		StringBuilder sb = new StringBuilder();
		sb.append(faces.size());
		if(faces.size() > 0){
			sb.append("||");
			for(int i = 0; i < faces.size(); i++){
				if(faces.get(i).getBoundingPlane() != null){
					sb.append(faces.get(i).getBoundingPlane().getId());
				}else{
					sb.append(PolyhedronParseUtilities.NULL_ID);
				}
				if(i < faces.size() - 1){					
					sb.append("*");
				}
			}
		}
		return sb.toString();
	}
	
	
	public void setVisible(boolean isVisibleInEditor){
		this.isVisible = isVisibleInEditor;
		
		Utility3D.forEachShape(linesTransform, setShapeVisibility);
		Utility3D.forEachShape(faceTransform,  setShapeVisibility);
		
		
	}
	
	
	/**
	 * 
	 * @return a point that represents the dimensions as x, y and z based on what the points of this mesh are.
	 */
	public MeshPoint3d calculateDimensionsBasedOnPoints(){
		if(state_runtime.ordinal() < UsabilityState.STATE_1_POINTS_SETUP.ordinal()){
			throw new IllegalStateException("points must be setup before calculating its dimension from points.");
		}
		return PolyhedronUtilities.calculateDimensionFromPoints(isReady(), points);
	}
	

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
			// Negated distance: a refPoint on the negative side of the face plane gives a positive
			// term.
			len = -facePlane.distanceTo(refPoint.x, refPoint.y, refPoint.z);
			// 10e-6f is 1e-5. A face plane passing through refPoint would give a zero-height
			// pyramid, so its area is not computed.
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

		int refIndex = 0;

		Plane3d facePlane = this.getPlaneForFace(faceIndex);
		// The face plane must be set; facesComplete only lets faces with a plane reach
		// STATE_2_FACES_SETUP.
		Vector3d planeNormal = facePlane.getNormal();

		Point3d ref = new Point3d(facePoints.get(refIndex));
		int current = refIndex + 1;
		int n = facePoints.size();
		double sumArea = 0;

		// The fan covers points 1..n-1. k runs n-2 times and current+1 never exceeds n-1, so the
		// modulo never wraps. Each cross(p1-ref, p2-p1) equals cross(p1-ref, p2-ref), which is
		// twice the triangle area: a unit square gives 1 + 1 = 2.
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

			// Triangles that turn against the plane normal subtract, so a concave outline still
			// sums to its doubled area.
			if (crossed.dot(planeNormal) < 0)
				triangleArea = -triangleArea;

			sumArea += triangleArea;
			current++;
		}

		PolyhedronMeshFace face = getFace(faceIndex);

		for (int h = 0; h < face.getNumberOfHoles(); h++)
		{
			List<MeshPoint3d> holePoints = face.getHolePoints(h);

			// Each hole gets the same doubled signed fan, taken from the outline's first point;
			// because the loop is closed, the choice of ref does not change the sum. A hole wound
			// opposite to the outline sums negative and is subtracted.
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
		return sumArea;
	}
	
	/**
	 * Computes the volume as the sum of the signed pyramids from the first point to every face.
	 * Requires at least STATE_3_CENTER_SETUP.
	 */
	public void calculateVolume()
	{
		if(state_runtime.ordinal() < UsabilityState.STATE_3_CENTER_SETUP.ordinal()) throw new IllegalStateException();

		volume = 0;
		// With fewer than three points the volume stays 0, but the state still advances.
		if(points.size() >= 3)
		{
			MeshPoint3d referencePoint = points.get(0);
			// Only the next line is inside the loop; the division by 6 below runs once on the
			// finished sum. Each face adds its signed distance times twice its area, and a pyramid
			// of height h over area A has volume A*h/3 = 2A*h/6. Unit cube with points[0] at a
			// corner: the three faces through that corner add 0, the other three add 1 * 2 each in
			// magnitude, and 6 / 6 = 1.
			for (int faceIndex = 0; faceIndex < faces.size(); faceIndex++)
				volume += calculateSignedPartialVolume(referencePoint, faceIndex);
				volume = (volume / 6.0);
		}

		state_runtime = UsabilityState.STATE_4_VOLUME_CALCULATED;

	}

	public void draw2D( String layer, Color color, boolean filled, int renderPriority, Ice2DContainer rootNode, SolutionSetting curSol, int linePerFace, int trimPerFace)
	{
		draw2DLightCornerNode( rootNode, layer, color, filled, linePerFace, trimPerFace);
	}

	private void draw2DLightCornerNode( Ice2DContainer rootNode, String layer, Color color, boolean filled, int linePerFace, int trimPerFace)
	{

		// The node is created once, and only for a Paintable host; without one nothing is drawn.
		// Layer, colour and fill only apply on creation; later calls just point the node at this
		// mesh.
		if ( ice2DLightNode == null )
		{
			if ( this.meshHostDeprecated != null && this.meshHostDeprecated instanceof Paintable)
				ice2DLightNode = new Ice2DLightPolyhedronMeshNode(( Paintable) meshHostDeprecated, this, linePerFace, trimPerFace, layer);
			else if ( this.meshHost != null && this.meshHost instanceof Paintable)
				ice2DLightNode = new Ice2DLightPolyhedronMeshNode(( Paintable) meshHost, this, linePerFace, trimPerFace, layer);
			else
				return;
			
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
		// Added only when missing, so repeated draws do not duplicate it.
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
		
		// getNumberOfMeshEdges counts face outlines with repeats, while the LineArray holds each
		// undirected edge once. A cube gives 24 here and 24 vertices for its 12 lines.
		if (numLines > 0 && lineArray.getVertexCount() > 1)
		{
			linesTransform = new TransformGroup(get3DTransformMatrix());
			// The old switch leaves the branch before a new one replaces it, so repeated draws do
			// not stack line shapes.
			if (linesLayerSwitch != null && linesLayerSwitch.getParent() != null)
				linesLayerSwitch.removeFromParentGroup();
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
		// Two vertices per unique line.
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
			// The highlight is drawn half transparent with TestFunction.ALWAYS, so it shows
			// through other geometry; normal lines use LESS_OR_EQUAL.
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
		
		// The host callback runs last and can change anything set above.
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
	
	/**
	 * The view matrix times the host's world matrix takes points from mesh space to world space,
	 * then to view space.
	 */
	public final Transform3D get3DTransformMatrix()
	{
		final Matrix4f paintingMatrix = new Matrix4f(Xith3DViewTransform.getViewMatrix());
		if(meshHostDeprecated != null)
			paintingMatrix.mul(meshHostDeprecated.getEntWorldSpaceMatrix());
		else if(meshHost != null)
			paintingMatrix.mul(meshHost.getEntWorldSpaceMatrix());
				
		return new Transform3D(paintingMatrix);
	}

	/**
	 * Child 0 is an empty Group and child 1 is the transform, so setWhichChild(0) hides the shapes
	 * and 1 shows them. set3DLayerLines and set3DLayerFaces pass these values through.
	 */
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
			// Reached only when the transform is not yet under sw; the callers create a new switch
			// together with each new transform.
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
	
		// Only the deprecated host gets its edge flags reset.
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
	 * @param transparency
	 */
	public void set3DTransparencyLines(float transparency)
	{
		if ( linesLayerSwitch != null)
			Utility3D.traverseSetLayerTransparency( linesLayerSwitch, transparency );
	}

	/**
	 * Sets which child of the face switch is shown.
	 * @param layerValue
	 */
	public void set3DLayerFaces(int layerValue)
	{
		if ( faceLayerSwitch != null)
			this.faceLayerSwitch.setWhichChild( layerValue);
	}
	
	/**
	 * Sets the transparency for the layer
	 * @param transparency
	 */
	public void set3DTransparencyFaces(float transparency)
	{
		if ( faceLayerSwitch != null)
			Utility3D.traverseSetLayerTransparency( faceLayerSwitch, transparency );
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
		// Rebuilt on request, when there is no sort helper, or when a visible style has no shapes
		// yet.
		if ( recompute || meshSortHelper == null || ( drawStyle != DrawStyle.None && faceTransform == null))
		{
			this.faceLayerName = layerId;
			if (meshSortHelper != null)
				meshSortHelper.clear();
			// the shapes are made anew: the old face switch leaves the branch
			if (faceLayerSwitch != null && faceLayerSwitch.getParent() != null)
				faceLayerSwitch.removeFromParentGroup();
			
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
						// Styles other than Transparent drop transparency, so leaving Transparent
						// does not keep the 0.75 setting.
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

	@Deprecated
	private boolean createFaceShape(Group branchGroup, int listenerId, DrawStyle drawStyle) {
		if (faces.size() > 0) {
			ArrayList<TriangleArray> triangleArrayList = new ArrayList<TriangleArray>();
			int totalVertCount = 0;

			// The first two faces get shapes of their own. From index 2 on, faces are pooled into
			// a light shape and a dark shape, as the host decides.
			for (int faceIndex = 0; faceIndex < faces.size() && faceIndex < 2; faceIndex++) {
				PolyhedronMeshFace face = faces.get(faceIndex);
				List<MeshPoint3d> facePoints = face.getPointsForFace();
				// only add faces who have 3 or more points
				if (facePoints.size() >= 3 && !(isPolygonDegenerate(facePoints))) {
					Point3f[] tris = getTriangulatedPointsForFace(faceIndex);

					TriangleArray ta = (TriangleArray) Utility3D.createPolygonViaTriangles(tris, 0.0f, 0.0f, 0.0f, 0.0f, 100, false);

					if (ta != null) {
						triangleArrayList.add(ta);
						totalVertCount += ta.getVertexCount();
					}
				}
			}

			// now build all the edge polygons
			ArrayList<Point3f> edgeTrisLight = new ArrayList<Point3f>();
			ArrayList<Point3f> edgeTrisDark = new ArrayList<Point3f>();
			for (int faceIndex = 2; faceIndex < faces.size(); faceIndex++) {
				PolyhedronMeshFace face = faces.get(faceIndex);
				List<MeshPoint3d> facePoints = face.getPointsForFace();
				// only add faces who have 3 or more points
				if (facePoints.size() >= 3 && !(isPolygonDegenerate(facePoints))) {
					Point3f[] tris = getTriangulatedPointsForFace(faceIndex);
					if (meshHostDeprecated.isFaceOnOutsideOfCube(faceIndex)) {
						// we are facing away from the center, so have the edges drawn
						// light
						for(Point3f t : tris)
							edgeTrisLight.add(t);
					} else {
						for(Point3f t : tris)
							edgeTrisDark.add(t);
					}
				}
			}

			boolean hasLightEdgeShape = false;
			boolean hasDarkEdgeShape = false;
			// add the shape for the light edges
			if (edgeTrisLight.size() >= 3) {
				Point3f[] edgeTrisArray =  new Point3f[edgeTrisLight.size()];
				edgeTrisLight.toArray(edgeTrisArray);
				TriangleArray ta = (TriangleArray) Utility3D.createPolygonViaTriangles(edgeTrisArray, 0, 0, 0, 0, 100, false);
				if (ta != null) {
					triangleArrayList.add(ta);
					totalVertCount += ta.getVertexCount();
					hasLightEdgeShape = true;
				}
			}
			// add the shape for the dark edges
			if (edgeTrisDark.size() >= 3) {
				Point3f[] edgeTrisArray =  new Point3f[edgeTrisDark.size()];
				edgeTrisDark.toArray(edgeTrisArray);
				TriangleArray ta = (TriangleArray) Utility3D.createPolygonViaTriangles(edgeTrisArray, 0, 0, 0, 0, 100, false);
				if (ta != null) {
					triangleArrayList.add(ta);
					totalVertCount += ta.getVertexCount();
					hasDarkEdgeShape = true;
				}
			}
			meshHostDeprecated.setEdgeShapeFlags(hasLightEdgeShape, hasDarkEdgeShape);

			if (triangleArrayList.size() > 0) {
				// create the transform group and layer switch for the face shapes
				faceTransform = new TransformGroup();
				faceLayerSwitch = new Switch();
								
				if (meshHostDeprecated.combineFacesIntoOneShape()) 
				{
					// One array holds every vertex. It gets no finish key, so its faces are not
					// culled and no texture coordinates are set.
					TriangleArray superTriangle = new TriangleArray(totalVertCount);
					int superIdx = 0;
					int subIdx;
					Tuple3f vert = new Tuple3f();
					for (TriangleArray subTriangle : triangleArrayList) {
						subIdx = 0;
						while (subIdx < subTriangle.getVertexCount()) {
							copyCoordinateBetweenTriangleArrays(subTriangle, subIdx, superTriangle, superIdx++, vert, false, null);
							subIdx++;
						}
					}
					createFaceShapeFromTriangleArray(branchGroup, superTriangle, null, listenerId, drawStyle);
				}
				else
				{
					// shapeIndex is the position in triangleArrayList: first faces, then light,
					// then dark, each only when built. The host's finish keys and UV matrices are
					// looked up by it.
					for (int shapeIndex = 0; shapeIndex < triangleArrayList.size(); shapeIndex++) {
						TriangleArray subTriangle = triangleArrayList.get(shapeIndex);
						String finishKey = meshHostDeprecated.getFaceFinishMappingKey(shapeIndex);
						createFaceShapeFromTriangleArray(branchGroup, subTriangle, finishKey, listenerId, drawStyle);
						assignDefaultTextureCoords(subTriangle, meshHostDeprecated.getMatrixToUVSpace(shapeIndex));
					}
				}
				
				return true;
			}
		}
		return false;
	}

	public static class FaceFinishEntry {
		int shapeIndex;
		String finishKey;
		Matrix4f uvMatrix;

		public FaceFinishEntry(int shapeIndex, String key, Matrix4f uvMatrix) {
			this.shapeIndex = shapeIndex;
			this.finishKey = key;
			this.uvMatrix = uvMatrix;
		}
	}

	/**
	 * Maps a face index to a shape index, finish key and UV matrix; a second addFace for the same
	 * face replaces the first.
	 */
	public static class FaceFinishManager {
		HashMap<Integer, FaceFinishEntry> map = null;

		public FaceFinishManager() {
			map = new HashMap<Integer, FaceFinishEntry>();
		}

		public void addFace(int faceIndex, int shapeIndex, String key, Matrix4f uvMatrix) {
			map.put(faceIndex, new FaceFinishEntry(shapeIndex, key, uvMatrix));
		}
	}

	/**
	 * This method puts all faces with the same finish mapping into one shape 
	 */
	private boolean createFaceShapeWithFaceFinishMapper(Group branchGroup, final int listenerId, final DrawStyle drawStyle) {
		if (faces.size() > 0) {
			ArrayList<TriangleArray> triangleArrayList = new ArrayList<TriangleArray>();
			FaceFinishManager manager = meshHost.getFaceFinishManager();
			int shapeIndex;
			HashMap<Integer, Point3f[]> pointsOfShape = new HashMap<Integer, Point3f[]>();
			HashMap<Integer, String> finishOfShape = new HashMap<Integer, String>();
			HashMap<Integer, Matrix4f> matrixOfShape = new HashMap<Integer, Matrix4f>();

			for (int faceIndex = 0; faceIndex < faces.size(); faceIndex++) {
				PolyhedronMeshFace face = faces.get(faceIndex);
				List<MeshPoint3d> facePoints = face.getPointsForFace();
				if (facePoints.size() >= 3 && !(isPolygonDegenerate(facePoints))) {
					String finishKey = null;
					shapeIndex = 0;
					Matrix4f uvMatrix = null;
					Point3f[] tris = getTriangulatedPointsForFace(faceIndex);
					// Without a manager every face goes to shape 0; with one, each drawn face
					// needs an entry.
					if (manager != null) {
						FaceFinishEntry entry = manager.map.get(faceIndex);
						shapeIndex = entry.shapeIndex;
						finishKey = entry.finishKey;
						uvMatrix = entry.uvMatrix;
					}
					// The last face seen sets a shape's finish and UV matrix.
					finishOfShape.put(shapeIndex, finishKey);
					matrixOfShape.put(shapeIndex, uvMatrix);

					// now add the points to the list of points of that shape
					Point3f[] verts = pointsOfShape.get(shapeIndex);
					if (verts == null)
						pointsOfShape.put(shapeIndex, tris);
					else {
						Point3f[] newList = new Point3f[tris.length + verts.length];
						for (int i = 0; i < verts.length; i++)
							newList[i] = verts[i];
						for (int i = 0; i < tris.length; i++)
							newList[verts.length + i] = tris[i];
						pointsOfShape.put(shapeIndex, newList);
					}
				}
			}

			// now create a triangle array for each shape in the list
			for (shapeIndex = 0; shapeIndex < pointsOfShape.size(); shapeIndex++) {
				Point3f[] tris = pointsOfShape.get(shapeIndex);
				TriangleArray ta = (TriangleArray) Utility3D.createPolygonViaTriangles(tris, 0.0f, 0.0f, 0.0f, 0.0f, 100, false);
				if (ta != null)
					triangleArrayList.add(ta);
			}
			if (triangleArrayList.size() > 0) {
				// create the transform group and layer switch for the face shapes
				faceTransform = new TransformGroup();
				faceLayerSwitch = new Switch();
				for (shapeIndex = 0; shapeIndex < triangleArrayList.size(); shapeIndex++) {
					TriangleArray subTriangle = triangleArrayList.get(shapeIndex);
					String finishKey = finishOfShape.get(shapeIndex);
					createFaceShapeFromTriangleArray(branchGroup, subTriangle, finishKey, listenerId, drawStyle);
					Matrix4f uvMatrix = matrixOfShape.get(shapeIndex);
					assignDefaultTextureCoords(subTriangle, uvMatrix);
				}
				return true;
			}
		}
		return false;
	}

	public Point3f[] getTriangulatedPointsForFace(int faceIndex) {
		PolyhedronMeshFace face = faces.get(faceIndex);
		List<MeshPoint3d> facePoints = face.getPointsForFace();
		Point3f[] tris = null;
		if (face.hasHoles()) {
			// Build an array that stores the number of vertices for
			// the polygon and each of the holes.
			int[] stripCounts = new int[1 + face.getNumberOfHoles()];
			stripCounts[0] = facePoints.size();
			for (int h = 0; h < face.getNumberOfHoles(); h++)
				stripCounts[h + 1] = face.getHole(h).length;
			// The outline comes first, then the holes: a square with one triangular hole gives
			// stripCounts {4, 3} and 7 coordinates.
			int total = face.getNumberOfVerticesIncludingHoles();

			// build the whole array of coordinate points, for the 
			// polygon and holes.
			int c = 0;
			Point3f[] coordinates = new Point3f[total];
			for(MeshPoint3d p : facePoints) {
				coordinates[c] = p.getPoint3f();
				c++;
			}
			for (int h = 0; h < face.getNumberOfHoles(); h++) {
				List<MeshPoint3d> holePoints = face.getHolePoints(h);
				for(MeshPoint3d p : holePoints) {
					coordinates[c] = p.getPoint3f();
					c++;
				}
			}
		
			tris = Utility3D.triangulateShapeWithHoles(coordinates, stripCounts);
		} else {
			int total = face.getNumberOfVerticesIncludingHoles();

			// build the array of coordinate points for the polygon
			int c = 0;
			Point3f[] coordinates = new Point3f[total];
			for(MeshPoint3d p : facePoints) {
				coordinates[c] = p.getPoint3f();
				c++;
			}
			
			tris = Utility3D.triangulateCoords(coordinates);
		}
		return tris;
	}

	void assignDefaultTextureCoords(TriangleArray subTriangle, Matrix4f facetUVMatrix) {
		Matrix4f mapperMatrix = new Matrix4f();
		mapperMatrix.setIdentity();
		mapperMatrix.setScale(PolyhedronConstants.getUVScaleValue() / 19.0f);

		Point3f[] tris = new Point3f[subTriangle.getVertexCount()];
		float[] coords = subTriangle.getCoordinatesData().getData();
		for (int i = 0, j = 0; i < subTriangle.getVertexCount(); i++, j += 3)
			tris[i] = new Point3f(coords[j + 0], coords[j + 1], coords[j + 2]);

		TexCoord2f[] texCoords = Utility3D.getCorrectCubeMapping(facetUVMatrix, mapperMatrix, tris);

		// assign these tex coords to the base layer, and to the noise map layer if there is one
		subTriangle.setTextureCoordinates(0, 0, texCoords);
		if ((meshHostDeprecated != null && meshHostDeprecated.addNoiseMap()) || 
				meshHost != null && meshHost.addNoiseMap()) 
			subTriangle.setTextureCoordinates(1, 0, texCoords);
	}

	/**
	 * Scales vertex colours in place, or the coloring attribute colour (white if none) when the
	 * geometry has no colours. Repeated calls darken coloured geometry further. Intensity 0.8 on
	 * (1, 0.5, 0) gives (0.8, 0.4, 0).
	 */
	public static void applyEdgeDarkening(Shape3D faceShape, float lightIntensity) {
		Geometry ta = faceShape.getGeometry();
		if (ta.hasColors()) {
			Colorf color = new Colorf();
			for (int i = 0; i < ta.getVertexCount(); i++) {
				ta.getColor(i, color);
				ta.setColor(i, lightIntensity * color.r(), lightIntensity * color.g(), lightIntensity * color.b());
			}
		} else {
			ColoringAttributes ca = faceShape.getAppearance().getColoringAttributes();
			Colorf color = Colorf.WHITE;
			if (ca != null)
				color = ca.getColor();
			for (int i = 0; i < ta.getVertexCount(); i++) {
				ta.setColor(i, lightIntensity * color.r(), lightIntensity * color.g(), lightIntensity * color.b());
			}
		}
	}

	private void copyCoordinateBetweenTriangleArrays(TriangleArray sourceTriangle, int sourceIndex, TriangleArray destTriangle, int destIndex,
			Tuple3f tempVertex, boolean drawingForEditor, float[] tempColorValues) {
		sourceTriangle.getCoordinate(sourceIndex, tempVertex);
		destTriangle.setCoordinate(destIndex, tempVertex);
		if (drawingForEditor) {
			sourceTriangle.getColor(sourceIndex, tempColorValues);
			destTriangle.setColor(destIndex, tempColorValues);
		}
	}

	/**
	 * For each triangle, the normal (B - A) x (C - A) is turned by the rotation part of mat.
	 * Intensity is 0.7 plus brightness * max(0, n . l) for each light, capped at 1: one light of
	 * brightness 0.5 hitting head on gives 1.2, capped to 1, and at 60 degrees gives 0.95. The
	 * light vectors are normalized in place. The coloring attributes take the first triangle's
	 * intensity only.
	 */
	public static void applyDirectionalLighting(Shape3D shape, TriangleArray ta, Matrix4f mat, ArrayList<Vector3f> lights, float[] brightness,
			boolean applyToColors, boolean applyToColoringAttributes) {
		Matrix3f mat3 = new Matrix3f();
		mat.get(mat3);

		org.openmali.vecmath2.Point3f vertexA = new org.openmali.vecmath2.Point3f();
		org.openmali.vecmath2.Point3f vertexB = new org.openmali.vecmath2.Point3f();
		org.openmali.vecmath2.Point3f vertexC = new org.openmali.vecmath2.Point3f();

		Colorf color = Colorf.WHITE;
		ColoringAttributes ca = shape.getAppearance().getColoringAttributes();
		if (ca != null)
			color = ca.getColor();

		boolean applyToColoringAttributesOnce = true;
		for (int v = 0; v < ta.getVertexCount(); v += 3) {
			ta.getVertex(v + 0, vertexA);
			ta.getVertex(v + 1, vertexB);
			ta.getVertex(v + 2, vertexC);

			Vector3f v1 = new Vector3f(vertexB.x() - vertexA.x(), vertexB.y() - vertexA.y(), vertexB.z() - vertexA.z());
			Vector3f v2 = new Vector3f(vertexC.x() - vertexA.x(), vertexC.y() - vertexA.y(), vertexC.z() - vertexA.z());

			Vector3f n = new Vector3f();
			n.cross(v1, v2);
			n.normalize();
			mat3.transform(n);

			float lightIntensity = 0.0f;
			for (int i = 0; i < lights.size(); i++) {
				Vector3f light = lights.get(i);
				light.normalize();

				float ndotl = Math.max(0.0f, n.dot(light));
				lightIntensity += brightness[i] * ndotl;
			}
			lightIntensity += 0.7f;
			if (lightIntensity > 1.0f)
				lightIntensity = 1.0f;

			if (applyToColors) {
				ta.setColor(v + 0, lightIntensity * color.r(), lightIntensity * color.g(), lightIntensity * color.b());
				ta.setColor(v + 1, lightIntensity * color.r(), lightIntensity * color.g(), lightIntensity * color.b());
				ta.setColor(v + 2, lightIntensity * color.r(), lightIntensity * color.g(), lightIntensity * color.b());
			}

			if (applyToColoringAttributes && applyToColoringAttributesOnce) {
				applyToColoringAttributesOnce = false;
				shape.getAppearance().setColoringAttributes(
						Ice3dAppearance.getNewOrExistingColoringAttributes(new Colorf(lightIntensity * color.r(), lightIntensity * color.g(),
								lightIntensity * color.b())));
			}
		}
	}

	/**
	 * Requires faceTransform to exist; both builders create it first.
	 */
	PolyhedronMeshFaceShape createFaceShapeFromTriangleArray(Group branchGroup, TriangleArray triangleArray, String shapeName, final int listenerId, DrawStyle drawStyle) {
		boolean finishMapped = false;
		PolyhedronMeshFaceShape faceShape = new PolyhedronMeshFaceShape(this);
		if (shapeName != null) {
			faceShape.setName(shapeName);
			// A named shape counts as finish mapped: its back faces are culled, and it gets a
			// white colour and texture unit 0.
			finishMapped = true;
		}

		Appearance appearance = new Appearance();

		faceShape.setGeometry(triangleArray);

		float polygonOffset = -0.5f;

		appearance.setPolygonAttributes(Ice3dAppearance.getNewOrExistingPolygonAttributes(PolygonAttributes.POLYGON_FILL,
				finishMapped ? PolygonAttributes.CULL_BACK : PolygonAttributes.CULL_NONE, polygonOffset));

		if (drawStyle == DrawStyle.Transparent)
			appearance.setTransparencyAttributes(Ice3dAppearance.getNewOrExistingTransparencyAttributes(0.75f));

		// The host callback runs before the finish settings, which overwrite its colouring and
		// unit 0.
		if (meshHostDeprecated != null)
			meshHostDeprecated.createShapeAppearance(this, appearance, listenerId);
		else if (meshHost != null)
			meshHost.createShapeAppearance(this, appearance, listenerId);

		if (finishMapped) {
			appearance.setColoringAttributes(Ice3dAppearance.getNewOrExistingColoringAttributes((new Colorf(1, 1, 1)), ShadeModel.NICEST));

			TextureUnit unit = Ice3dAppearance.getNewOrExistingTextureUnit();
			appearance.setTextureUnit(0, unit);
		}

		// add the noise map if the host asks for one
		if ((meshHostDeprecated != null && meshHostDeprecated.addNoiseMap()) || 
				meshHost != null && meshHost.addNoiseMap()) {
			TextureUnit unit0;

			// load the noise image as a texture
			try {
				Texture2D texture0 = ImagePool.getImagePool().getTexture(ImageUtilities.getNoiseImage(), true, true);
				// Outside the main solution the noise only modulates; inside it, the noise is
				// scaled by NOISE_TEXTURE_SCALE.
				if (meshHostDeprecated != null && meshHostDeprecated instanceof EntityObject && !((EntityObject)meshHostDeprecated).getSolution().isMainSolution ||
						meshHost != null && meshHost instanceof EntityObject && !((EntityObject)meshHost).getSolution().isMainSolution) {
					unit0 = Ice3dAppearance.getNewOrExistingTextureUnit(texture0, Ice3dAppearance.getNewOrExistingTextureAttributes(TextureMode.COMBINE, TextureCombineMode.MODULATE));
				} else {
					Transform3D tform = new Transform3D();
					tform.setIdentity();
					tform.setScale(new Vector3d(NOISE_TEXTURE_SCALE, NOISE_TEXTURE_SCALE, NOISE_TEXTURE_SCALE));
					unit0 = Ice3dAppearance.getNewOrExistingTextureUnit(texture0, Ice3dAppearance.getNewOrExistingTextureAttributes(TextureMode.COMBINE, tform));					
				}
				
				Texture2D texture1 = SceneGraphShaderManager.getPlainWhiteTexture();
				TextureUnit unit1 = Ice3dAppearance.getNewOrExistingTextureUnit(texture1, Ice3dAppearance.getNewOrExistingTextureAttributes(TextureMode.COMBINE,
				 		TextureCombineMode.MODULATE));
				appearance.setTextureUnit(0, unit0);
				appearance.setTextureUnit(1, unit1);
			} catch (IOException e) {
				// If loading fails, the shape is still added, without noise.
				logger.error("Problem loading noise map.");
			}
		}

		faceShape.setAppearance(appearance);
		faceTransform.addChild(faceShape);
		return faceShape;
	}
	
	/**
	 * Only neighbouring points within 1e-5 count, including last to first; collinear points pass.
	 */
	private boolean isPolygonDegenerate(List<MeshPoint3d> polygon)
	{
		for(int i = 0; i < polygon.size(); i++) {
			int nextI = (i + 1) % polygon.size();
			if (polygon.get(i).epsilonEquals(polygon.get(nextI), 1.0E-5F))
				return true;
		}
		return false;
	}
	
	/**
	 * For each face in the mesh, add the associated plane, transformed by the
	 * 3d transform matrix, to the sort helper, and set the sort helper's mid point.
	 */
	public void addPlanesToSortHelper() {
		// geometricCenter must already be calculated, so the mesh should be past
		// STATE_3_CENTER_SETUP.
		Transform3D transform = this.get3DTransformMatrix();
		// use the geometric center as the mid point
		Point3f center = geometricCenter.getPoint3f();
		transform.transform(center);
		meshSortHelper.setMidPoint(MathLibraryConversions.toXithPoint3f(center));
		for (int faceIndex = 0; faceIndex < this.getNumberOfFaces(); faceIndex++) {
			// get the plane for each face
			Plane3d p = new Plane3d(faces.get(faceIndex).getPlane());
			// xform the plane by the 3d transform matrix
			// and add the resulting plane to the sort helper
			p = PolyhedronPlaneUtilities.transformPlane(p, transform);
			meshSortHelper.addPlane(p);
		}
	}
	
	
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// Helper functions
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	protected void calculateGeometricCenter(){
		if(state_runtime.ordinal() < UsabilityState.STATE_2_FACES_SETUP.ordinal()){
			throw new IllegalStateException("Need to setup faces before calculating center point.");
		}
		// This is a vertex average, not a volume centroid, summed in float: a unit cube's 8
		// corners give (0.5, 0.5, 0.5). Points no face uses still count. With no points the center
		// is (0, 0, 0).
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
	
	/**
	 * Non-degenerate: center, volume and box flag are computed in that order, since
	 * calculateVolume needs STATE_3_CENTER_SETUP; throws below STATE_2_FACES_SETUP. Degenerate:
	 * faces are dropped and center and volume zeroed, but points are kept.
	 */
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
		// The time stamp moves in both branches so that dependent meshes see the change.
		timeStamp = System.nanoTime();
	}
	
	/**
	 * True only for six faces whose normals are pairwise perpendicular or parallel within 1e-5.
	 * Only relative directions count, so a rotated box qualifies, while a sheared box with a 0.5
	 * dot product does not. Every face needs a plane here.
	 */
	private void calculateIsRectilinearBox() {
		if (this.faces.size() == 6) {
			isRectilinearBox = true;
			int len = this.faces.size();
			for (int f = 0; f < len-1 && isRectilinearBox; f++) {
				Vector3d normal = this.faces.get(f).getPlane().getNormal();
				for (int f2 = f+1; f2 < len && isRectilinearBox; f2++) {
					Vector3d testNormal = this.faces.get(f2).getPlane().getNormal();
					double absdot = Math.abs(normal.dot(testNormal));
					if (absdot > 1e-5f) {
						// not perpendicular, check if parallel
						if (Math.abs(absdot - 1) > 1e-5f) {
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
		// With no planes the array holds a single null entry.
		PolyhedronMesh[] meshes = new PolyhedronMesh[splitPlanes.length + 1];
		PolyhedronMesh meshToSplit = this;
		int currentMesh = 0;
		for (int i = 0; i < splitPlanes.length; i++) {
			BoundingPlaneInterface splitPlane = splitPlanes[i];
			// The parts use the hostless constructor; cutByPlane takes the host from the source
			// mesh.
			PolyhedronMesh meshA = new PolyhedronMesh();
			PolyhedronMesh meshB = new PolyhedronMesh();
			meshToSplit.splitInTwo(meshA, meshB, splitPlane, boundType);
			meshes[currentMesh++] = meshA;
			// The positive side carries on to the next plane; after the last plane it becomes the
			// final entry.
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
		
		// cutByPlane stops at STATE_2_FACES_SETUP, so each part is calculated here.
		meshA.calculate();
		meshB.calculate();
	}
	
	public void splitInTwoByOffsetPlane(PolyhedronMesh meshA, PolyhedronMesh meshB, BoundingPlaneInterface splitPlane, BoundingPlaneType boundType){
		if(state_runtime.ordinal() < UsabilityState.STATE_2_FACES_SETUP.ordinal()){
			throw new IllegalStateException("Mesh is not ready for splitting!");
		}
		
		Plane3d p = getPlaneFromBoundingPlane(splitPlane, boundType);
		int[] parallelFaces = getParallelFacesIf6SidedMesh(p);
		// On a six-faced mesh with one face parallel to the plane facing the same way ([1]) and
		// one facing the opposite way ([0]), a face is shifted instead of cut. The negative part
		// moves face [1] toward face [0]; the positive part does the reverse.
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
		// null for meshes without exactly six faces. Otherwise a slot stays -1 when no face
		// qualifies, and a later qualifying face replaces an earlier one until both slots are
		// filled.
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
	
	/**
	 * Turns this mesh into the part of sourceMesh (or of itself, when null) on the kept side of
	 * the plane. Returns true only when the plane removed or split at least one face and the
	 * result still has its faces set up. A plane that leaves every face whole returns false.
	 */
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
			// Parts made without a host take the source's hosts before cloning.
			if (meshHost == null && meshHostDeprecated == null) {
				meshHost = sourceMesh.meshHost;
				meshHostDeprecated = sourceMesh.meshHostDeprecated;
			}
			if (meshHostDeprecated != null) {
				deepCloneMesh(meshHostDeprecated, sourceMesh);				
			}
			else {
				deepCloneMesh(meshHost, sourceMesh);
			}
		}
		if(state_runtime.ordinal() < UsabilityState.STATE_2_FACES_SETUP.ordinal()){
			throw new IllegalStateException("Mesh is not ready for splitting!");
		}
		// The mesh is unusable while its faces are cut. STATE_1_POINTS_SETUP is restored
		// afterwards so that facesComplete accepts it.
		state_runtime = UsabilityState.STATE_0_NOT_SETUP;

		boolean validSplitPlane = false;
		int cutFaceCount = 0;

		ArrayList<Pair<Integer, Integer>> freshlyCutEdges = new ArrayList<Pair<Integer, Integer>>();
		// Sized to the faces that existed before the cut. Cap faces added later lie past its end,
		// and removeCutFaces keeps them.
		boolean[] cutFaces = new boolean[faces.size()];

		int originalFacesSize = faces.size();
		for(int faceIndex = 0; faceIndex < originalFacesSize; faceIndex++){
			PolyhedronMeshFace face = faces.get(faceIndex);
			//Step one: cut all the faces
			ArrayList<Pair<Integer, Integer>> freshlyCutEdgeLinesForFace = new ArrayList<Pair<Integer, Integer>>();
			FaceCutType result = face.cutByPlane(splitPlane, boundType, cutType, freshlyCutEdgeLinesForFace);
			
			// OUTSIDE and DEGENERATE faces are dropped. DEGENERATE and SPLIT faces also supply the
			// new cut edges.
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

					Pair<Integer, Integer> line = freshlyCutEdgeLinesForFace.get(p);

					// A cut line whose two ends are the same vertex would make a zero-length edge
					// in the cap.
					if (!line.first.equals(line.second)) {
						addNewLine(freshlyCutEdges, line);
					}
				}
			}
			if(result == FaceCutType.SPLIT) {
				validSplitPlane = true;
			}
		}
		//Step two: Clean up the hole by adding the freshly cut surface
		state_runtime = UsabilityState.STATE_1_POINTS_SETUP;

		// Lines must run head to tail before addNewFreshSurfaceFacesFromCut counts loops in them.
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

		// facesComplete may have turned the mesh degenerate, which also yields false.
		return validSplitPlane && state_runtime == UsabilityState.STATE_2_FACES_SETUP;
	}
	
	/**
	 * Moves face indexCutFace toward its parallel face indexRefFace until it lies in the cut
	 * plane, instead of cutting every face. The mesh ends at STATE_2_FACES_SETUP, and callers
	 * calculate.
	 */
	private boolean cutByOffsetPlane(PolyhedronMesh sourceMesh, BoundingPlaneInterface splitPlane, int indexCutFace, int indexRefFace, BoundingPlaneType boundType, CutType cutType) {
		
		if (sourceMesh != null && sourceMesh != this) {
			if (meshHost == null && meshHostDeprecated == null) {
				meshHost = sourceMesh.meshHost;
				meshHostDeprecated = sourceMesh.meshHostDeprecated;
			}
			if (meshHostDeprecated != null) {
				deepCloneMesh(meshHostDeprecated, sourceMesh);				
			}
			else {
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
		// When the plane is at or beyond the cut face (offset below 1e-5), nothing is moved and
		// false is returned.
		if (offset < 1e-5f) {
			return false;
		}
		// A plane past the reference face leaves nothing, so the mesh is cleared and marked
		// degenerate.
		if (offset > distBetweenFaces + 1e-5f) {
			clear();
			state_runtime = UsabilityState.STATE_6_DEGENERATE;
			return false;
		}
		
		else if (offset > (distBetweenFaces - 1e-5f)) {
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
				// The cut face takes the reference face's vertices in reverse order: reference [0,
				// 1, 2, 3] makes the cut face [3, 2, 1, 0], the same points wound the other way.
				// The loop runs over the reference face's length, so both faces need the same
				// vertex count.
				cutFace.setVertexIndex(indexI, refFace.getVertexIndex(indexJ));
			}
			// Drops every point the two remaining faces no longer use and renumbers the rest.
			this.removeExcessPointsAndFixIndices();
		}
		else if (isRectilinearBox) {
			// On a rectilinear box the face moves rigidly: each of its vertices moves offset along
			// the inward normal, e.g. 3 units for a plane 3 inside the face.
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
				// Otherwise each connecting edge is shortened: its cut-face end moves to where the
				// edge meets the plane, and the point object is changed in place.
				if (PolyhedronPlaneUtilities.segmentIntersectionWithPlane(p, point1,point2,intersect)) {
					point1.set(intersect);
				}
			}
		}
		// For POSITIVE the kept part lies on the plane's positive side, so its new boundary faces
		// against the plane normal; the stored plane is flipped to match.
		if(cutType == CutType.POSITIVE) {
			PolyhedronPlaneUtilities.negatePlaneNormal(p);
		}
		cutFace.setPlane(p);
		cutFace.setBoundingPlane(splitPlane);
		this.state_runtime = UsabilityState.STATE_2_FACES_SETUP;
		return true;
	}
	
	/**
	 * Find connecting edges between cutface and refface
	 * 
	 * @param cutFace
	 * @param refFace
	 * @return
	 */
	private List<Pair<Integer, Integer>> findConnectingEdgesBetweenFaces(PolyhedronMeshFace cutFace, PolyhedronMeshFace refFace) {
		// Returns (cut-face vertex, ref-face vertex) pairs joined by an edge of some third face,
		// and stops at four pairs.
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
				// i - 1 is -1 on the first vertex, so this relies on getVertexIndex wrapping in
				// that direction too.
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
		
		// Works on a copy. A cut face whose id is handed to a new cap face stays marked in the
		// caller's array and is still removed; only its id moves over.
		boolean[] cutFaces = cutFacesParam.clone();
		int cutFaceCount = cutFaceCountParam;
		
		ArrayList<int[]> loops = new ArrayList<int[]>();
		// first get all the actual contours of the new face
		int countLinesInLoop;
		for (int currentStartIndex = 0; currentStartIndex < newLines.size(); currentStartIndex+=countLinesInLoop)
		{
			countLinesInLoop = countLinesInNextLoop(currentStartIndex, newLines);
			
			int degenerateNumberOfLines = 2;
			// Loops of one or two lines enclose no area and are skipped.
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
						// Points ON the outline do not decide; the next point of the test loop is
						// tried.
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
			// Loops that neither contain nor sit inside another come first. Each container
			// follows, directly followed by its holes, so a hole always comes after the face it
			// belongs to.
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
			
			// The first loop fixes the reference normal. Later loops winding the same way become
			// faces; loops winding the opposite way become holes of the most recently created
			// face.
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
				// Built with nextFaceId, which only advances when no removed face lends its id.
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
		// Returns the count it was given, so the caller still removes every face it marked.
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

	/**
	 * Counts lines from startIndex up to the one that ends where the first began: (c,a), (a,b),
	 * (b,c) from 0 gives 3. A loop that never closes takes the rest of the list. An empty list
	 * gives 0.
	 */
	private static int countLinesInNextLoop(int startIndex, ArrayList<Pair<Integer, Integer>> newLines) // if there is more than one loop
	{
		if (!newLines.isEmpty()) {
			int startLoop = newLines.get(startIndex).first;
			for (int i = startIndex; i < newLines.size(); i++) {
				// startLoop is an int, so == unboxes and compares values.
				if (newLines.get(i).second == startLoop) {
					return (i + 1 - startIndex);
				}
			}
			return (newLines.size() - startIndex);
		} else
			return 0;
	}

	/**
	 * Returns the first marked face, in index order, that has the recorded old id, is the only
	 * marked face, or has a parallel plane facing the same way. An earlier face wins even when a
	 * later one carries the id. Only the first cutFaceCount marked faces are examined; returns -1
	 * if none qualifies.
	 */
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

	/**
	 * Inserts newLine before the first line that starts where it ends, else appends it, so chains
	 * grow head to tail. Adding (a,b), (b,c), (c,a) in that order gives (c,a), (a,b), (b,c).
	 */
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

	/**
	 * Repeatedly finds the first break in the chain that does not close a loop and reinserts that
	 * line with addNewLine. Returns once every break closes a loop.
	 */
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

	/**
	 * Keeps only the points that outlines or holes reference, renumbered in order of first use.
	 */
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

	/**
	 * Keeps points on the kept side (distance > 0 for POSITIVE, <= 0 for NEGATIVE) or within 1e-5
	 * of the plane. For a NEGATIVE cut, -2 is kept, +2 is dropped and 0.000001 is kept.
	 */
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

		// Every plane is applied even after one fails, and the result is false if any cut was
		// invalid. Calculation runs once, at the end.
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
		// The iterator can be used once, so the planes are copied to a list that can be walked
		// twice.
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
					// A positive cut moves the opposite-facing face [0] toward [1]; a negative cut
					// moves [1] toward [0].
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
			validSplit = cutByPlanes(new BoundingPlanesIterator(array), boundType, cutType);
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

	/**
	 * Moves every vertex to the meeting point of the inner planes of the faces that touch it. This
	 * face's plane with the first neighbour gives a line, and the second neighbour gives a point;
	 * later neighbours are ignored. Every face needs a bounding plane.
	 */
	public void insetFacesByInnerPlanes() {
		MeshPoint3d[] newPoints = new MeshPoint3d[points.size()];
		boolean[] visited = new boolean[points.size()];
		int visitedCount = 0;

		// visitedCount ends the walk once every point has been handled.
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

					// A vertex touched by fewer than three faces gets no point. setupPoints drops
					// its null slot, and checkIfPointsWereLost removes the faces that used it.
					if (resultPoint != null) {
						newPoints[vertexIndex] = new MeshPoint3d(resultPoint);
					}
				}
			}
		}

		// setupPoints resets the state to STATE_1_POINTS_SETUP, which facesCompleteAndCalculate
		// needs. The planes are recomputed first because they still describe the old points.
		setupPoints(newPoints);
		checkIfPointsWereLost(newPoints);
		recalculateFacePlanes();
		facesCompleteAndCalculate();
	}

	/**
	 * Runs only when setupPoints dropped entries. Each old index maps to where its point now sits;
	 * faces whose outline used a lost index are removed, then all faces are renumbered.
	 */
	private void checkIfPointsWereLost(MeshPoint3d[] newPoints) {
		if (newPoints.length != points.size()) {
			// Remove the faces that use points that aren't in our points
			// and point the others at where their points now stand
			int[] newIndexMap = new int[newPoints.length];
			for (int i = 0; i < newPoints.length; i++) {
				int indexOf = points.indexOf(newPoints[i]);
				newIndexMap[i] = indexOf;
				if (indexOf == -1) {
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
								// Step back so that the face which moved into this slot is checked
								// too.
								faceIndex--;
								break;
							}
						}
					}
				}
			}
			remapFaceIndices(newIndexMap);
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
		// The new mesh gets meshHost from the constructor and meshHostDeprecated from the clone,
		// so it carries both of this mesh's hosts.
		PolyhedronMesh insideMesh = new PolyhedronMesh(meshHost);
		return calculateInsideMesh(meshHostDeprecated, insideMesh);
	}

	/**
	 * The iterator is its own Iterable, so a for-each uses it up and a second loop over the same
	 * object sees nothing. Over faces it reads the live list. remove does nothing.
	 */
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

	/**
	 * Returns a fresh iterator on each call.
	 */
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

	/**
	 * Checks for the same object first, then for a face whose bounding plane has an outer plane
	 * equal to bp's. Faces without a bounding plane are skipped.
	 */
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

	/**
	 * Returns the first face whose plane holds both ends within 1e-5 in summed distance, otherwise
	 * the face with the smallest sum; -1 only when there is no face to test.
	 */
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
		// With no points every coordinate stays Double.MAX_VALUE.
		Point3d min = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);

		for (Point3d p : points) {
			// The matrix is applied to copies; the mesh points do not move.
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
		// With no points every coordinate stays -Double.MAX_VALUE.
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
		// Throws on a degenerate mesh, even for an index that would be valid.
		if (isDegenerate()) {
			throw new IllegalStateException("Cannot access faces when the mesh is degenerate.");
		}
		return faces.get(faceIndex);
	}

	/**
	 * Points are moved in place and face planes recomputed; cached results are recomputed only
	 * when faces are set up.
	 */
	public void transform(Matrix4d m) {
		if (!isDegenerate()) {
			for (MeshPoint3d p : points) {
				m.transform(p);
			}
			recalculateFacePlanes();
			if (state_runtime.ordinal() >= UsabilityState.STATE_2_FACES_SETUP.ordinal())
				calculate();
		}
	}

	@Override
	public boolean isEmpty() {
		// A mesh with points but no faces yet counts as empty.
		return faces.size() == 0;
	}

	public Shape3D getSelectedShape3D(Color color) {
		if (state_runtime.ordinal() >= UsabilityState.STATE_2_FACES_SETUP.ordinal()) {
			int numLines = getNumberOfMeshEdges();
			LineArray lineArray = createLineArray();
			if ((numLines > 0) && (lineArray.getVertexCount() > 1)) {
				// The highlight shape is not added to any scene graph here.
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
		// calculate then drops the faces, zeros volume and center and updates the time stamp;
		// points are kept.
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
		// A face adjacent along two edges appears twice; an edge with no face across it adds
		// nothing.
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
				
				// Planes facing opposite ways also match.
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

	/**
	 * Hits are taken on face planes, not polygons, so a plane hit outside its face counts. The
	 * nearest hit with t >= 0 wins. Without any hit, intersect is set to (0, 0, 0) and false is
	 * returned.
	 */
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
			// The dot must be within 1e-3 of 1, so vector has to be unit length and point the same
			// way as the normal.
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

	/**
	 * With no points, min stays above max.
	 */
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
		// The higher slot is replaced first, so removing and inserting there does not shift the
		// lower one.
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
		// These are positions within each face, not vertex indices; edge i runs from vertex i to
		// vertex i + 1.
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
		// Starts at the slot equal to id (clamped) and walks down, wrapping once. When ids were
		// handed out in order and faces were only removed, a face sits at or below its id, so the
		// search ends early; id 7 among 5 faces starts at slot 4. Returns null when no face has
		// the id, including for an empty mesh.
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

		// With different point or face counts, the faces are rebuilt from the source. With equal
		// counts, faces and then points are matched and only coordinates are copied, so this mesh
		// keeps its own faces.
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
		
		// Set after calculate, which stamped the current time, so this mesh compares as the same
		// age as the source.
		this.timeStamp = sourceMesh.timeStamp;
	}

	/**
	 * Faces come back in this mesh's order as copies of their matched source faces, keeping this
	 * mesh's ids. Unmatched source faces follow, with a fresh id where theirs is already used by a
	 * face added before them. All points are replaced by copies of the source points.
	 */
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

	/**
	 * Greedy: each face takes the first free source face with the same bounding plane object,
	 * otherwise the free one whose normal is closest. Normals within 1e-3 of each other are split
	 * by the smaller signed distance from the face's first vertex to the source plane. Returns -1
	 * when nothing is free. The matched source's bounding plane is copied onto the face.
	 */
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

	/**
	 * The same greedy match, without the distance tie-break; throws when matched faces differ in
	 * vertex count. Face counts are equal on this path.
	 */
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
		// A vertex is identified by the sorted indices of the faces touching it, mapped into
		// source numbering. A cube corner on faces 0, 2 and 4 matches the source vertex touching
		// source faces 0, 2 and 4. Each vertex takes the first source vertex with the same list,
		// and any vertex left unmatched throws.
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

	private List<Integer> getMappedNeighborListForVertex(PolyhedronMesh mesh, int vertexIndex, HashMap<Integer, Integer> faceMap) {
		ArrayList<Integer> neighboringFaces = mesh.findNeighboringFacesGivenPoint(-1, vertexIndex);
		if (faceMap != null) {
			for (int i = 0; i < neighboringFaces.size(); i++) {
				neighboringFaces.set(i, faceMap.get(neighboringFaces.get(i)));
			}
		}

		return neighboringFaces;
	}

	/**
	 * Moves the source's face objects into this mesh, remapping them in place, then clears the
	 * source, which no longer holds them.
	 */
	public void mergeSimple(PolyhedronMesh sourceMesh) {
		int[] pointIndexMapping = mergePointsAndCreateIndexMapping(sourceMesh);

		for (PolyhedronMeshFace face : sourceMesh.faces) {
			face.remapIndices(pointIndexMapping);
			face.setMesh(this);
			faces.add(face);
		}

		sourceMesh.clear();
		if (state_runtime.ordinal() >= UsabilityState.STATE_2_FACES_SETUP.ordinal())
			calculate();
	}

	private int[] mergePointsAndCreateIndexMapping(PolyhedronMesh sourceMesh) {
		int[] pointIndexMapping = new int[sourceMesh.points.size()];
		for (int j = 0; j < pointIndexMapping.length; j++) {
			// When add does not store the point, the index of the equal point already stored is
			// used, so points the two meshes share become one vertex.
			if (points.add(new MeshPoint3d(sourceMesh.points.get(j)))) {
				pointIndexMapping[j] = points.size() - 1;
			} else {
				pointIndexMapping[j] = points.indexOf(sourceMesh.points.get(j));
			}
		}
		return pointIndexMapping;
	}

	private enum CoplanarityResult {
		NotCoplanar, CoplanarSameNormal, CoplanarOppositeNormal;
	}

	/**
	 * The first pass removes pairs of coplanar faces that face opposite ways and are each other's
	 * inverse. The second pass merges faces on the same plane with the same normal into the
	 * earlier one, recording the merged edges so colinear edges can be joined afterwards.
	 */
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
		if (state_runtime.ordinal() >= UsabilityState.STATE_2_FACES_SETUP.ordinal())
			calculate();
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

	/**
	 * Moves each vertex of the face along the first edge of another face that leaves it toward a
	 * vertex off the face. The step along that edge is offset / cos, so the move along the normal
	 * equals offsetDistance: an edge 60 degrees from the normal and an offset of 2 move the vertex
	 * 4 along the edge.
	 */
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

	/**
	 * Steps one unit from the start of the shared edge along face1's normal crossed with the edge,
	 * staying in face1's plane. The edge counts as concave when that point lies more than 1e-5 on
	 * the positive side of face2's plane. Returns false when the faces share no edge.
	 */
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

	/**
	 * Splits the face across the notch edge. When the projection reaches an edge, directly or by
	 * ray, the face becomes side A and side B is added as a new face. When both projected points
	 * fall inside, a notch is cut instead. Nothing happens unless tessellation points lie on an
	 * edge.
	 */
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

	/**
	 * Rebuilds the outline as vertices 0..edge, then the notch points walked backward from the one
	 * nearest the edge start, then the remaining vertices. A notch point within 1e-5 of the last
	 * added point is skipped.
	 */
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

	/**
	 * Records up to two candidate points that lie on outline edges; edge ends as the last edge
	 * with a hit. With one hit both slots name that point, so callers treat it as a single-point
	 * edge; with none, all slots stay -1.
	 */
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
		if (depth < 0.001f) {
			needToCut = false;
		}
		
		// tessPoints outside of the cutoutFace, or none strictly inside it
		if (needToCut) {
			// The cut needs no point OUTSIDE the face and at least one strictly INSIDE; points ON
			// the outline are allowed.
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
			// Nothing is cut, but the mesh and the cleared inverse mesh are still completed; an
			// inverse mesh left with no faces becomes degenerate.
			facesCompleteAndCalculate();
			
			if (inverseMesh != null) {
				inverseMesh.state_runtime = PolyhedronMesh.UsabilityState.STATE_1_POINTS_SETUP;
				inverseMesh.facesCompleteAndCalculate();
			}
			
			return;
		}
		
		Vector3d holeDirection = new Vector3d(cutoutFace.getPlane().getNormal());
		// The hole runs against the face normal. With normal (0, 0, 1) and depth 2, every
		// projected point sits 2 lower in z.
		holeDirection.negate();
			
		// determine notch edge and/or notch points
			
		int[] edgeWithNotch = new int[1];
		int[] edgePointIndices = new int[2];
		
		findEdgeWithEdgePointsForFace(cutoutFace, edgeWithNotch, tessPoints, edgePointIndices);

		int neighborFaceId = -1;
		
		// the face across edgeWithNotch[0] is the neighbor that gets the notch
		if ((edgeWithNotch[0] != -1) && ((edgePointIndices[0] != -1) || (edgePointIndices[1] != -1))) {
			// A notch needs the tessellation to touch an outline edge. The face across that edge
			// walks it in reverse, hence the swapped vertex arguments.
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
		
		// Only faces that existed before the cut are classified; faces added below are not.
		classifyPoints(cutoutFace, projPoints, originalNumberOfFaces, countPos, countNeg, countPositive, countNegative, distances);
		
		// we are no longer "ready" since we are tearing things apart here ...
		state_runtime = PolyhedronMesh.UsabilityState.STATE_1_POINTS_SETUP;
		
		boolean doCutCutoutFace = true;
		
		// Every projected point lies behind every other face, so the hole ends inside the solid
		// and gets a bottom face and side walls.
		if (countPos[0] == 0 && countNeg[0] > 0) {
			int backFaceIndex = -1; // we didn't get one
			int edgeOnBackFaceWithPoints = -1; // we didn't get one
			dealWithBackFaceAndInsideFaces(tessPoints, edgePointIndices, null, null, projPoints, inverseMesh, false, backFaceIndex, edgeOnBackFaceWithPoints, InsideFacesCase.INTERIOR_FACE);
		} else if (countPos[0] == 0 && countNeg[0] == 0) {
			// No point was classified against any other face.
			doCutCutoutFace = false;
		} else if (countPos[0] > 0 && countNeg[0] == 0) {
			// All projected points are on or past the positive side of the faces they were tested
			// against, so nothing is cut.
			doCutCutoutFace = false;
		} else if (countPos[0] > 0 && countNeg[0] > 0) {
			boolean didCutBackFace = false;
			// well-behaved geometry cases; relies on the degenerate detection above
			for (int faceIndex=0; faceIndex<originalNumberOfFaces; faceIndex++) {
				PolyhedronMeshFace face = getFace(faceIndex);
				if (face.getId() == neighborFaceId) {
					addFacesForNeighborNotchCase(tessPoints, holeDirection, projPoints, face);
				} else if ((countPositive[faceIndex] > 0) && (countNegative[faceIndex] == 0)) {
					
					// All projected points lie on or past this face, so it is the back face. It
					// gets a notch when the projection touches its outline and a hole otherwise.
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
			
			// No back face was pierced, so the hole is closed with an interior bottom face.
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
				
				// The reversed order gives the hole the opposite winding to the outline, so
				// getAreaForFace subtracts it.
				cutoutFace.addHole(hole);
			}
		}
		
		// this is a lazy way to recalculate everything again
		state_runtime = PolyhedronMesh.UsabilityState.STATE_1_POINTS_SETUP;
				
		// Faces, holes and points were added in STATE_1_POINTS_SETUP; this makes the mesh and the
		// inverse mesh usable again.
		facesCompleteAndCalculate();
		
		if (inverseMesh != null) {
			inverseMesh.state_runtime = PolyhedronMesh.UsabilityState.STATE_1_POINTS_SETUP;
			inverseMesh.facesCompleteAndCalculate();
		}
	}

	
	/**
	 * For each face other than cutoutFace, counts points within 0.001 of the plane or on its
	 * positive side, and points behind it. countPos and countNeg are one-element arrays holding
	 * totals over all faces. distances caches each signed distance for addFacesForStraddleCase;
	 * the cutout face's entries stay zero and null.
	 */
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
					
					if (d > -0.001f) {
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

	/**
	 * Handles a face whose plane the projected prism crosses. Each tessellation point whose
	 * projection is on or past the plane is dropped onto the plane along holeDirection; the others
	 * keep their projected point. Nothing is built unless those plane points lie inside the face.
	 * The face then gets a hole, points behind it form an interior face, and each tessellation
	 * edge gets a side face.
	 */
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
			if (distances[faceIndex][i] > -0.001f) {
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
					// Adding at i keeps side i aligned with tessellation edge i.
					sideFacePoints.add(i, side);
				}
				
				Point3d p = projPoints.get(i);

				int nextI = (i+1) % projPoints.size();

				// Points on tessPoints will cycle in the right CCW direction for keyFaces
				// face: <tessPoints[i], tessPoints[i+1], projPoints[nextI], projPoints[i]>
				
				side.add(new Point3d(tessPoints.get(i)));
				side.add(new Point3d(tessPoints.get(nextI)));
				
				if (distances[faceIndex][i] > -0.001f) {
					Point3d intersection = new Point3d(projIntersections.get(i));
					
					holePoints.add(intersection);
					
					if (distances[faceIndex][nextI] > -0.001f) {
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
							side.add(new Point3d(projIntersections.get(i)));
						}
						
					}
				} else {
					
					pointsInside.add(new Point3d(p));
					
					if (distances[faceIndex][nextI] > -0.001f) {
						Vector3d vec = new Vector3d(projPoints.get(nextI));
						vec.sub(p);
						
						Point3d intersection = getIntersectionWithLine(p, vec, targetPlane);

						if (intersection != null) {
							holePoints.add(intersection);
							pointsInside.add(new Point3d(intersection));
							
							side.add(new Point3d(projIntersections.get(nextI)));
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
				// The inverse mesh takes the top forward and the other faces reversed, so its
				// faces point the other way.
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
	
	/**
	 * Builds the bottom of the hole (a hole in the back face, a notch in it, or an interior face
	 * at projPoints), then one quad per tessellation edge. With fewer than three projPoints, or a
	 * HOLE_IN_BACK whose points are not all inside the back face, nothing is built and
	 * didCutBackFace is returned unchanged.
	 */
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
					
					// The edge lying on the notched outline gets no wall, unless both edge hits
					// are the same point.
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
				
				// Inverse mesh: top forward, bottom and walls reversed, so it closes the removed
				// volume with its faces turned the other way.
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

	/**
	 * Returns null when the line does not meet the plane.
	 */
	public static Point3d getIntersectionWithLine(Point3d origin, Vector3d dir, Plane3d plane) {

		Point3d intersection = new Point3d();

		Line3d rkLine = new Line3d(origin, dir);
		if (!PolyhedronPlaneUtilities.intersectsPlaneWithLine(plane, rkLine, intersection, true)) {
			return null;
		}
		return intersection;
	}

	
	/**
	 * The direction runs from origin to p2.
	 */
	public static Point3d getIntersectionWithLine(Point3d origin, Point3d p2, Plane3d plane) {

		Vector3d dir = new Vector3d(p2);
		dir.sub(origin);
		
		return getIntersectionWithLine(origin, dir, plane);
	}

	
	/**
	 * Reuses an equal stored point, so new faces share corners with existing ones and
	 * findFaceFromEdge can match their edges. forward false reverses the order: points stored at
	 * 8, 9, 3 give [3, 9, 8], the opposite winding.
	 */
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


	
	/**
	 * Skips setupFace's state check and always takes a new id.
	 */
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
			
			// Every outline and hole edge should have a face across it, so a valid face has as
			// many neighbours as it has vertices.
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
				if (Math.abs(dist1 - dist2) > 0.001f) {
					logger.error("backwards face?!");
				}
			}
		}
	}
	

	/**
	 * edge receives the two vertex indices in the order face0 walks them; face1 must walk the same
	 * edge in reverse. Both stay -1 when there is no such edge.
	 */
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

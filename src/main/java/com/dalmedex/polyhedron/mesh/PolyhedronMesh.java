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

/**
 * This should be used thru it's interface.  SplittableMesh
 * 
 */
public class PolyhedronMesh implements SplittableMesh {

	public enum DrawStyle {
		Solid, Transparent, Lines, None, SolidWithLines;

		public boolean isSolid() {
			return this == Transparent || this == Solid
					|| this == SolidWithLines;
		}

		public boolean isLines() {
			return this == Transparent || this == Lines
					|| this == SolidWithLines;
		}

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

	private long timeStamp;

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
		boolean rv = PolyhedronUtilities.isSamePoints(this.points, other.points);
		return rv;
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
		int count = 0; 
		for (int i = 0; i < faces.size(); i++) {
			count +=  faces.get(i).getIndicesLength();
		}
		return count; 
	}
	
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
		
		for (int faceIndex = 0; faceIndex < faces.size(); faceIndex++) {
			
			if(faceIndex == ignoreFace){
				continue;
			}
			
			PolyhedronMeshFace face = faces.get(faceIndex);
			for (int indexIntoFace = 0; indexIntoFace < face.getIndicesLength(); indexIntoFace++) {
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
		
		ArrayList<PolyhedronMeshFace> faces = new ArrayList<PolyhedronMeshFace>(
				1);
		this.faces = faces;
		this.meshHostDeprecated = host;
	}
	
	
	public PolyhedronMesh(PolyhedronMeshHost host) {
		this.points = new MeshPointVector(DEFAULT_POINT_CAPACITY);

		ArrayList<PolyhedronMeshFace> faces = new ArrayList<PolyhedronMeshFace>(1);
		this.faces = faces;
		
		meshHost = host;
	}

	/**
	 * @return How many Polyhedron faces composing this PolyhedronMesh.
	 */
	public int getNumberOfFaces() {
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
	
	
	protected void deepCloneMeshCore(PolyhedronMesh sourceMesh) {
		this.points.deepCloneVector(sourceMesh.points);
		
		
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
		this.timeStamp = sourceMesh.timeStamp;
		this.drawStyle2D = sourceMesh.drawStyle2D;
		this.isRectilinearBox = sourceMesh.isRectilinearBox;
		this.state_runtime = sourceMesh.state_runtime;
		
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
		timeStamp = System.nanoTime();
	}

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
		
		if (state_runtime != UsabilityState.STATE_1_POINTS_SETUP) {
			throw new IllegalStateException(
					"You must setup points before setting up faces " + state_runtime);
		}
		PolyhedronMeshFace face = new PolyhedronMeshFace(nextFaceId++, this, faceIndices);
		
		faces.add(face);
		
		return face;
	}
	
	public void facesCompleteAndCalculate(){
		facesComplete();
		calculate();
	}
	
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
	

	public void readXMLAsMesh(String key, Node node) {
		clear();
		setupPoints(readXMLAsMeshPoints(key, node));
		setupMeshFacesFromFile(readXMLAsMeshFaces(key, node));
		setupFaceIdsFromFile(readXMLAsFaceIds(key, node));
		setupMeshFaceBoundingPlanesFromFile(readXMLAsMeshFaceBoundingPlanes(key, node));
		setupMeshFaceHolesFromFile(readXMLAsMeshFacesHoles(key, node));
		nextFaceId = XmlFileUtilities.getIntValueFromXML(key + "nextFaceId", node, faces.size());
	}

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
	
}

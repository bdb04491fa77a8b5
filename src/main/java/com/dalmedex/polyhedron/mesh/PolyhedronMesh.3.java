package com.dalmedex.polyhedron.mesh;

import com.dalmedex.polyhedron.main.PolyhedronConstants;
import com.dalmedex.polyhedron.math.Plane3d;
import com.dalmedex.polyhedron.points.MeshPoint3d;
import com.dalmedex.polyhedron.utils.PolyhedronMeshFaceShape;
import com.dalmedex.polyhedron.utils.PolyhedronMeshSortHelper;
import com.dalmedex.polyhedron.utils.PolyhedronPlaneUtilities;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import net.dirtt.icebox.ice3dviewer.Ice3dAppearance;
import net.dirtt.icebox.ice3dviewer.SceneGraphShaderManager;
import net.dirtt.icelib.main.EntityObject;
import net.dirtt.utilities.Utility3D;
import net.dalmedex.icebox.utilities.ImagePool;
import net.dalmedex.icebox.utilities.ImageUtilities;
import net.dalmedex.vecmath.MathLibraryConversions;
import net.dalmedex.xith.TransformGroup;

import org.apache.log4j.Logger;
import org.jagatoo.opengl.enums.ShadeModel;
import org.jagatoo.opengl.enums.TextureCombineMode;
import org.jagatoo.opengl.enums.TextureMode;
import org.openmali.vecmath2.Colorf;
import org.openmali.vecmath2.TexCoord2f;
import org.openmali.vecmath2.TexCoordf;
import org.openmali.vecmath2.Tuple3f;
import org.xith3d.scenegraph.Appearance;
import org.xith3d.scenegraph.ColoringAttributes;
import org.xith3d.scenegraph.Geometry;
import org.xith3d.scenegraph.Group;
import org.xith3d.scenegraph.PolygonAttributes;
import org.xith3d.scenegraph.Shape3D;
import org.xith3d.scenegraph.Switch;
import org.xith3d.scenegraph.Texture2D;
import org.xith3d.scenegraph.TextureUnit;
import org.xith3d.scenegraph.TriangleArray;

/**
 * Stores polyhedron data and its methods to deal with such data.
 */
public class PolyhedronMesh implements SplittableMesh {

	private static Logger logger = Logger.getLogger(PolyhedronMesh.class);
	
	/** Containers for the list of the faces this polyhedron is built from. */
	protected ArrayList<PolyhedronMeshFace> faces = new ArrayList<PolyhedronMeshFace>(1);
	protected MeshPoint3d geometricCenter = new MeshPoint3d();
	
	/**
	 * The DrawStyle determines how to draw this mesh, entirely solid or just the outside
	 * edges of the mesh.
	 */
	public enum DrawStyle 
	{
		// Transparent does the transparency function AND the SolidWithLines function 
		Solid, Transparent, Lines, None, SolidWithLines;

		public boolean isSolid() {
			return (this.equals(Transparent) || this.equals(Solid) || this.equals(SolidWithLines));
		}
		
		public boolean isLines() {
			return (this.equals(Transparent) || this.equals(Lines) || this.equals(SolidWithLines));
		}

		public static DrawStyle parseStringToDrawStyle(String drawStyle) {
			if (drawStyle.equals(None.toString()))
				return None;
			else if (drawStyle.equals(Lines.toString()))
				return Lines;
			else if (drawStyle.equals(Solid.toString()))
				return Solid;
			else if (drawStyle.equals(Transparent.toString()))
				return Transparent;
			
			return SolidWithLines;
		}
	}

	private PolyhedronMeshSortHelper meshSortHelper = new PolyhedronMeshSortHelper(this);
	protected TransformGroup faceTransform = null;
	protected Switch faceLayerSwitch = null;
	protected PolyhedronMeshHostInterface meshHostDeprecated = null;
	protected PolyhedronMeshHost meshHost = null;

	@Deprecated
	private boolean createFaceShape(Group branchGroup, int listenerId, DrawStyle drawStyle) {
		if (faces.size() > 0) {
			ArrayList<TriangleArray> triangleArrayList = new ArrayList<TriangleArray>();
			int totalVertCount = 0;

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
					if (manager != null) {
						FaceFinishEntry entry = manager.map.get(faceIndex);
						shapeIndex = entry.shapeIndex;
						finishKey = entry.finishKey;
						uvMatrix = entry.uvMatrix;
					}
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
		subTriangle.setTextureCoordinates(0, 0, (TexCoordf[])(Object)texCoords);
		if ((meshHostDeprecated != null && meshHostDeprecated.addNoiseMap()) || 
				meshHost != null && meshHost.addNoiseMap()) 
			subTriangle.setTextureCoordinates(1, 0, (TexCoordf[])(Object)texCoords);
	}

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

	PolyhedronMeshFaceShape createFaceShapeFromTriangleArray(Group branchGroup, TriangleArray superTriangleArray, String shapeName, final int listenerId, DrawStyle drawStyle) {
		boolean finishMapped = false;
		PolyhedronMeshFaceShape faceShape = new PolyhedronMeshFaceShape(this);
		if (shapeName != null) {
			faceShape.setName(shapeName);
			finishMapped = true;
		}

		Appearance appearance = new Appearance();

		faceShape.setGeometry(superTriangleArray);

		float polygonOffset = -0.5f;

		appearance.setPolygonAttributes(Ice3dAppearance.getNewOrExistingPolygonAttributes(PolygonAttributes.POLYGON_FILL,
				finishMapped ? PolygonAttributes.CULL_BACK : PolygonAttributes.CULL_NONE, polygonOffset));

		if (drawStyle == DrawStyle.Transparent)
			appearance.setTransparencyAttributes(Ice3dAppearance.getNewOrExistingTransparencyAttributes(0.75f));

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
				if (meshHostDeprecated != null && meshHostDeprecated instanceof EntityObject && !((EntityObject)meshHostDeprecated).getSolution().isMainSolution ||
						meshHost != null && meshHost instanceof EntityObject && !((EntityObject)meshHost).getSolution().isMainSolution) {
					unit0 = Ice3dAppearance.getNewOrExistingTextureUnit(texture0, Ice3dAppearance.getNewOrExistingTextureAttributes(TextureMode.COMBINE, TextureCombineMode.MODULATE));
				} else {
					Transform3D tform = new Transform3D();
					tform.setIdentity();
					tform.setScale(new Vector3d(0.0004, 0.0004, 0.0004));
					unit0 = Ice3dAppearance.getNewOrExistingTextureUnit(texture0, Ice3dAppearance.getNewOrExistingTextureAttributes(TextureMode.COMBINE, tform));					
				}
				
				Texture2D texture1 = SceneGraphShaderManager.getPlainWhiteTexture();
				TextureUnit unit1 = Ice3dAppearance.getNewOrExistingTextureUnit(texture1, Ice3dAppearance.getNewOrExistingTextureAttributes(TextureMode.COMBINE,
				 		TextureCombineMode.MODULATE));
				appearance.setTextureUnit(0, unit0);
				appearance.setTextureUnit(1, unit1);
			} catch (IOException e) {
				logger.error("Problem loading noise map.");
			}
		}

		faceShape.setAppearance(appearance);
		faceTransform.addChild(faceShape);
		return faceShape;
	}
	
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

}

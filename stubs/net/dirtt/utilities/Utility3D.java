// Stand-in: small working replacement of the maker's net.dirtt.utilities library (not available); only the members polyhedron calls.
package net.dirtt.utilities;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import net.dirtt.icebox.ice3dviewer.Ice3dAppearance;

import org.openmali.vecmath2.TexCoord2f;
import org.xith3d.scenegraph.GroupNode;
import org.xith3d.scenegraph.Node;
import org.xith3d.scenegraph.Shape3D;
import org.xith3d.scenegraph.TriangleArray;

import com.sun.j3d.utils.geometry.GeometryInfo;

public class Utility3D {

	/** What forEachShape does with each shape. */
	public interface ShapeCallback {
		void function(Shape3D shape);
	}

	/**
	 * Triangulates a polygon with Java3D's Triangulator: gives the triangles' points, three for each
	 * triangle, wound as the polygon is.
	 */
	public static Point3d[] triangulateCoords(Point3d[] polygon) {
		GeometryInfo info = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		info.setCoordinates(polygon);
		int[] indices = triangulate(info, new int[] { polygon.length });
		Point3d[] triangles = new Point3d[indices.length];
		for (int i = 0; i < indices.length; i++)
			triangles[i] = new Point3d(polygon[indices[i]]);
		return triangles;
	}

	/** As triangulateCoords(Point3d[]). */
	public static Point3f[] triangulateCoords(Point3f[] polygon) {
		return triangulateShapeWithHoles(polygon, new int[] { polygon.length });
	}

	/**
	 * Triangulates a polygon with holes: coordinates holds the outer contour, then each hole; stripCounts
	 * the number of points of each. Gives the triangles' points, three for each triangle, wound as the outer contour is.
	 */
	public static Point3f[] triangulateShapeWithHoles(Point3f[] coordinates, int[] stripCounts) {
		GeometryInfo info = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		info.setCoordinates(coordinates);
		int[] indices = triangulate(info, stripCounts);
		Point3f[] triangles = new Point3f[indices.length];
		for (int i = 0; i < indices.length; i++)
			triangles[i] = new Point3f(coordinates[indices[i]]);
		return triangles;
	}

	/**
	 * Triangulates the contour (its strips) in info, GeometryInfo running Java3D's Triangulator; gives the indices,
	 * into info's coordinates, of the triangles' points.
	 */
	private static int[] triangulate(GeometryInfo info, int[] stripCounts) {
		info.setStripCounts(stripCounts);
		info.setContourCounts(new int[] { stripCounts.length });
		info.convertToIndexedTriangles();
		return info.getCoordinateIndices();
	}

	/**
	 * A TriangleArray holding the triangles (three points each), or null if there are fewer than three points.
	 * Polyhedron's calls all pass 0, 0, 0, 0, 100, false for the other parameters, whose use is not known; they are
	 * not used.
	 */
	public static TriangleArray createPolygonViaTriangles(Point3f[] triangles, float value1, float value2, float value3, float value4,
			int value5, boolean flag) {
		if (triangles == null || triangles.length < 3)
			return null;
		TriangleArray array = new TriangleArray(triangles.length);
		for (int i = 0; i < triangles.length; i++)
			array.setCoordinate(i, triangles[i].x, triangles[i].y, triangles[i].z);
		return array;
	}

	/**
	 * Box mapping: for each triangle (three points each) the points are taken through facetUVMatrix (none if null),
	 * then mapperMatrix, and projected along the axis nearest the triangle's normal: a triangle facing X gets (y, z),
	 * facing Y (x, z), facing Z (x, y).
	 */
	public static TexCoord2f[] getCorrectCubeMapping(Matrix4f facetUVMatrix, Matrix4f mapperMatrix, Point3f[] points) {
		Matrix4f matrix = new Matrix4f(mapperMatrix);
		if (facetUVMatrix != null)
			matrix.mul(facetUVMatrix);
		TexCoord2f[] texCoords = new TexCoord2f[points.length];
		Point3f[] triangle = new Point3f[3];
		Vector3f edge1 = new Vector3f();
		Vector3f edge2 = new Vector3f();
		Vector3f normal = new Vector3f();
		for (int i = 0; i + 2 < points.length; i += 3) {
			for (int j = 0; j < 3; j++) {
				triangle[j] = new Point3f(points[i + j]);
				matrix.transform(triangle[j]);
			}
			edge1.sub(triangle[1], triangle[0]);
			edge2.sub(triangle[2], triangle[0]);
			normal.cross(edge1, edge2);
			float nx = Math.abs(normal.x), ny = Math.abs(normal.y), nz = Math.abs(normal.z);
			for (int j = 0; j < 3; j++) {
				Point3f p = triangle[j];
				if (nx >= ny && nx >= nz)
					texCoords[i + j] = new TexCoord2f(p.y, p.z);
				else if (ny >= nz)
					texCoords[i + j] = new TexCoord2f(p.x, p.z);
				else
					texCoords[i + j] = new TexCoord2f(p.x, p.y);
			}
		}
		return texCoords;
	}

	/** Calls the callback with each Shape3D in the subtree of node (node included). */
	public static void forEachShape(Node node, ShapeCallback callback) {
		if (node instanceof Shape3D) {
			callback.function((Shape3D) node);
		} else if (node instanceof GroupNode) {
			GroupNode group = (GroupNode) node;
			for (int i = 0; i < group.numChildren(); i++)
				forEachShape(group.getChild(i), callback);
		}
	}

	/** Sets the transparency of every shape (that has an appearance) in the subtree of node. */
	public static void traverseSetLayerTransparency(Node node, final float transparency) {
		forEachShape(node, new ShapeCallback() {
			public void function(Shape3D shape) {
				if (shape.getAppearance() != null)
					shape.getAppearance().setTransparencyAttributes(Ice3dAppearance.getNewOrExistingTransparencyAttributes(transparency));
			}
		});
	}
}

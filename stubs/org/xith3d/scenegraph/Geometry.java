// Stand-in for the Xith3D renderer (org.xith3d, not rebuilt): keeps what is set so polyhedron's code runs.
package org.xith3d.scenegraph;

import org.openmali.vecmath2.Colorf;
import org.openmali.vecmath2.TexCoordf;
import org.openmali.vecmath2.Tuple3f;

/**
 * Vertices: three coordinates each, and, once set, three colour values (r, g, b) and, for each texture unit, two
 * texture coordinates (s, t), all kept in float arrays.
 */
public abstract class Geometry {

	/** The coordinates data: getData() is the geometry's own array, x, y, z for each vertex. */
	public static class CoordinatesData {
		private final float[] data;

		CoordinatesData(float[] data) {
			this.data = data;
		}

		public float[] getData() {
			return data;
		}
	}

	private final int vertexCount;
	private final float[] coordinates;
	private final CoordinatesData coordinatesData;
	private float[] colors = null;
	/** The texture coordinates of texture units 0 to 7. */
	private final float[][] textureCoordinates = new float[8][];

	public Geometry(int vertexCount) {
		this.vertexCount = vertexCount;
		this.coordinates = new float[vertexCount * 3];
		this.coordinatesData = new CoordinatesData(coordinates);
	}

	public int getVertexCount() {
		return vertexCount;
	}

	public CoordinatesData getCoordinatesData() {
		return coordinatesData;
	}

	public void setCoordinate(int index, float x, float y, float z) {
		coordinates[index * 3] = x;
		coordinates[index * 3 + 1] = y;
		coordinates[index * 3 + 2] = z;
	}

	public void setCoordinate(int index, Tuple3f point) {
		setCoordinate(index, point.x(), point.y(), point.z());
	}

	/** Puts the coordinate of vertex index into point. */
	public void getCoordinate(int index, Tuple3f point) {
		point.set(coordinates[index * 3], coordinates[index * 3 + 1], coordinates[index * 3 + 2]);
	}

	/** Puts the coordinate of vertex index into point. */
	public void getVertex(int index, Tuple3f point) {
		getCoordinate(index, point);
	}

	/** True once a colour was set. */
	public boolean hasColors() {
		return colors != null;
	}

	public void setColor(int index, float r, float g, float b) {
		if (colors == null)
			colors = new float[vertexCount * 3];
		colors[index * 3] = r;
		colors[index * 3 + 1] = g;
		colors[index * 3 + 2] = b;
	}

	/** Sets the colour of vertex index from color[0..2]. */
	public void setColor(int index, float[] color) {
		setColor(index, color[0], color[1], color[2]);
	}

	/** Puts the colour of vertex index into color[0..2]. */
	public void getColor(int index, float[] color) {
		color[0] = colors[index * 3];
		color[1] = colors[index * 3 + 1];
		color[2] = colors[index * 3 + 2];
	}

	/** Puts the colour of vertex index into color and gives it back. */
	public Colorf getColor(int index, Colorf color) {
		color.set(colors[index * 3], colors[index * 3 + 1], colors[index * 3 + 2]);
		return color;
	}

	/** Sets the texture coordinates of the given unit for the vertices from start on. */
	public void setTextureCoordinates(int unit, int start, TexCoordf[] texCoords) {
		if (textureCoordinates[unit] == null)
			textureCoordinates[unit] = new float[vertexCount * 2];
		for (int i = 0; i < texCoords.length; i++) {
			textureCoordinates[unit][(start + i) * 2] = texCoords[i].s();
			textureCoordinates[unit][(start + i) * 2 + 1] = texCoords[i].t();
		}
	}

	/** True once texture coordinates of the given unit were set. */
	public boolean hasTextureCoordinates(int unit) {
		return textureCoordinates[unit] != null;
	}

	/** Puts the texture coordinate of the given unit of vertex index into texCoord. */
	public void getTextureCoordinate(int unit, int index, TexCoordf texCoord) {
		texCoord.set(textureCoordinates[unit][index * 2], textureCoordinates[unit][index * 2 + 1]);
	}
}

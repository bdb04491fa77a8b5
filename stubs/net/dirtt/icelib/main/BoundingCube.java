// Stand-in for the ICE CAD host's library (net.dirtt.icelib, not rebuilt): keeps what is set so polyhedron's code runs.
package net.dirtt.icelib.main;

/**
 * An axis-aligned box given by its minimum and maximum corners.
 */
public class BoundingCube {
	private float minX, minY, minZ;
	private float maxX, maxY, maxZ;

	public void set(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
		this.minX = minX;
		this.minY = minY;
		this.minZ = minZ;
		this.maxX = maxX;
		this.maxY = maxY;
		this.maxZ = maxZ;
	}

	/**
	 * Grows the box so that it holds the point.
	 */
	public void combine(float x, float y, float z) {
		minX = Math.min(minX, x);
		minY = Math.min(minY, y);
		minZ = Math.min(minZ, z);
		maxX = Math.max(maxX, x);
		maxY = Math.max(maxY, y);
		maxZ = Math.max(maxZ, z);
	}

	public float getMinX() {
		return minX;
	}

	public float getMinY() {
		return minY;
	}

	public float getMinZ() {
		return minZ;
	}

	public float getMaxX() {
		return maxX;
	}

	public float getMaxY() {
		return maxY;
	}

	public float getMaxZ() {
		return maxZ;
	}

	@Override
	public String toString() {
		return "BoundingCube(" + minX + ", " + minY + ", " + minZ + " to " + maxX + ", " + maxY + ", " + maxZ + ")";
	}
}

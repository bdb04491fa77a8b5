package com.dalmedex.polyhedron.main;

public class PolyhedronConstants {
	/** Scale of the faces' texture coordinates. */
	private static final float UV_SCALE_VALUE = 1.0f;

	public static float getUVScaleValue() {
		return UV_SCALE_VALUE;
	}
}

// Stand-in: small working replacement of OpenMaLi's vector types (org.openmali.vecmath2, not available); only the members polyhedron calls.
package org.openmali.vecmath2;

import java.awt.Color;

/**
 * A colour of three floats from 0 to 1, read with r(), g() and b().
 */
public class Colorf {
	public static final Colorf WHITE = new Colorf(1.0f, 1.0f, 1.0f);

	private float r;
	private float g;
	private float b;

	public Colorf() {
	}

	public Colorf(float r, float g, float b) {
		set(r, g, b);
	}

	public Colorf(Color color) {
		set(color.getRed() / 255.0f, color.getGreen() / 255.0f, color.getBlue() / 255.0f);
	}

	public float r() {
		return r;
	}

	public float g() {
		return g;
	}

	public float b() {
		return b;
	}

	public void set(float r, float g, float b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

	@Override
	public String toString() {
		return "Colorf(" + r + ", " + g + ", " + b + ")";
	}
}

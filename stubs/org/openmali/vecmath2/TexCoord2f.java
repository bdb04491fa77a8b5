// Stand-in: small working replacement of OpenMaLi's vector types (org.openmali.vecmath2, not available); only the members polyhedron calls.
package org.openmali.vecmath2;

/**
 * A two-dimensional texture coordinate; a TexCoordf, so that a TexCoord2f[] is a TexCoordf[].
 */
public class TexCoord2f extends TexCoordf {

	public TexCoord2f() {
	}

	public TexCoord2f(float s, float t) {
		set(s, t);
	}
}

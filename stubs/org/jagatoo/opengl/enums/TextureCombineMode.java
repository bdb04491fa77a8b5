// Stand-in for JagaToo's OpenGL enums (org.jagatoo, part of the Xith3D renderer, not rebuilt): only the constants polyhedron uses.
package org.jagatoo.opengl.enums;

public enum TextureCombineMode {
	MODULATE
}

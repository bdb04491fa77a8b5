// Stand-in for the ICE CAD host's 3D viewer (net.dirtt.icebox.ice3dviewer, not rebuilt): keeps what is set so polyhedron's code runs.
package net.dirtt.icebox.ice3dviewer;

import javax.media.j3d.Transform3D;

import net.dalmedex.vecmath.MathLibraryConversions;

import org.jagatoo.opengl.enums.ShadeModel;
import org.jagatoo.opengl.enums.TestFunction;
import org.jagatoo.opengl.enums.TextureCombineMode;
import org.jagatoo.opengl.enums.TextureMode;
import org.openmali.vecmath2.Colorf;
import org.xith3d.scenegraph.ColoringAttributes;
import org.xith3d.scenegraph.PolygonAttributes;
import org.xith3d.scenegraph.RenderingAttributes;
import org.xith3d.scenegraph.Texture2D;
import org.xith3d.scenegraph.TextureAttributes;
import org.xith3d.scenegraph.TextureUnit;
import org.xith3d.scenegraph.TransparencyAttributes;

/**
 * Makes the attribute objects of an appearance. The host shares equal ones; here each call makes a new one with the
 * given values (nothing changes them once made, so the difference does not show).
 */
public class Ice3dAppearance {

	public static ColoringAttributes getNewOrExistingColoringAttributes(Colorf color) {
		return getNewOrExistingColoringAttributes(color, ShadeModel.NICEST);
	}

	public static ColoringAttributes getNewOrExistingColoringAttributes(Colorf color, ShadeModel shadeModel) {
		return new ColoringAttributes(color, shadeModel);
	}

	public static PolygonAttributes getNewOrExistingPolygonAttributes(PolygonAttributes.DrawMode drawMode, PolygonAttributes.FaceCullMode faceCullMode, float polygonOffset) {
		return new PolygonAttributes(drawMode, faceCullMode, polygonOffset);
	}

	public static RenderingAttributes getNewOrExistingRenderingAttributes(boolean depthBufferEnabled, boolean depthBufferWriteEnabled, float alphaTestValue, TestFunction depthTestFunction) {
		return new RenderingAttributes(depthBufferEnabled, depthBufferWriteEnabled, alphaTestValue, depthTestFunction);
	}

	public static TransparencyAttributes getNewOrExistingTransparencyAttributes(float transparency) {
		return new TransparencyAttributes(transparency);
	}

	public static TextureAttributes getNewOrExistingTextureAttributes(TextureMode textureMode, TextureCombineMode combineMode) {
		return new TextureAttributes(textureMode, combineMode, null);
	}

	/** Texture attributes with the Java3D transform turned into a Xith3D one. */
	public static TextureAttributes getNewOrExistingTextureAttributes(TextureMode textureMode, Transform3D textureTransform) {
		return new TextureAttributes(textureMode, null, new org.xith3d.scenegraph.Transform3D(MathLibraryConversions.toXithMatrix4f(textureTransform)));
	}

	/** A texture unit with no texture and no attributes. */
	public static TextureUnit getNewOrExistingTextureUnit() {
		return new TextureUnit(null, null);
	}

	public static TextureUnit getNewOrExistingTextureUnit(Texture2D texture, TextureAttributes textureAttributes) {
		return new TextureUnit(texture, textureAttributes);
	}
}

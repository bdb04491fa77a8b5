// Stand-in for the maker's Xith3D bridge (net.dalmedex.xith, not available): a Xith3D group that keeps a Java3D transform.
package net.dalmedex.xith;

import javax.media.j3d.Transform3D;

import org.xith3d.scenegraph.Group;

/**
 * A group whose children are moved by a Java3D transform (the identity when made without one).
 */
public class TransformGroup extends Group {
	private final Transform3D transform = new Transform3D();

	public TransformGroup() {
	}

	public TransformGroup(Transform3D transform) {
		setTransform(transform);
	}

	/** Keeps a copy of transform. */
	public void setTransform(Transform3D transform) {
		this.transform.set(transform);
	}

	public Transform3D getTransform() {
		return transform;
	}
}

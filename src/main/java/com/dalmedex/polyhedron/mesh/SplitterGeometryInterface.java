/*
 * Contract for a splitter geometry with a string id that can be cloned.
 */
package com.dalmedex.polyhedron.mesh;

public interface SplitterGeometryInterface 
{
	public String getId();
	public Object clone();
}

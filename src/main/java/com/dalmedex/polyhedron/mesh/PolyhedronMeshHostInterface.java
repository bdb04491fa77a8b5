package com.dalmedex.polyhedron.mesh;

import javax.vecmath.Matrix4f;

import org.xith3d.scenegraph.Appearance;

/**
 * A wider host contract that adds face finish keys, UV matrices, outside-of-cube checks and edge
 * shape flags. It does not extend PolyhedronMeshHost, so an object of one type cannot stand in for
 * the other even where the signatures match.
 */
public interface PolyhedronMeshHostInterface
{

    /**
     * Creates an appearance for any sub shape (cylinder, whatever) that could be used for
     * collision detection and rendering that is mapped somehow to the given mesh (and even the face,
     * if the particular methodlogy needs faces).
     *
     * @param _mesh
     * @param _app
     * @param _listenerId
     */
    public void createShapeAppearance(PolyhedronMesh _mesh, Appearance _app, int _listenerId);

    /**
     * Creates the appearance for any sub shape (cylinder, whatever) that could be used for
     * collision detection and rendering that is mapped somehow to the given mesh (and even
     * the face, if the particular methodlogy needs faces).
     * Should be used for polylines, as well as roofcutlines.
     * @param _mesh
     * @param _app
     */
    public void createLineAppearance(PolyhedronMesh _mesh, Appearance _app);

    /**
     * Indicates that the host prefers to not split its faces into separate shapes.
     * @return true if the faces should be combined into one shape
     */
    public boolean combineFacesIntoOneShape();

    /**
     * Returns a unique key for the face's material, which could be a face finish usually,
     * but may also be furniture.
     * @param faceIndex
     * @return
     */
    public String getFaceFinishMappingKey(int faceIndex);

    /**
     * Returns the transform from the face to its UV coordinate space, used together
     * with the face finish mapping key.
     * @param faceIndex
     * @return
     */
    public Matrix4f getMatrixToUVSpace(int faceIndex);

    /**
     * Returns whether the face is on the outside of the cube.
     * @param faceIndex
     * @return
     */
    public boolean isFaceOnOutsideOfCube(int faceIndex);

    /**
     * @param shapeIndex is the index of the shape on the ent
     * @return true iff the shape side of ent is contacting outside space
     */
    public boolean isShapeOnOutsideOfCube(int shapeIndex);

    /**
     * Gets the id of the host.
     * @return
     */
    public String getId();

    /**
     * This method grabs the world space transform of the host primitive.
     * @return The host primitive's world-space transform.
     */
    public Matrix4f getEntWorldSpaceMatrix();

    /**
     * Resets the edge shape flags.
     */
    public void resetEdgeShapeFlags();

    /**
     * this function combines topIsFrontEdgeFlags and botIsFrontEdgeFlags into one function 
     * @param topIsFrontEdge
     * @param botIsFrontEdge
     */
    public void setEdgeShapeFlags(boolean topIsFrontEdge, boolean botIsFrontEdge);

    /**
     * Gets the default elevation draw style of the implementer of this class.
     *
     * @return default elevation style
     */
    PolyhedronMesh.DrawStyle getElevationDrawStyle();
    /**
     * Same signature as in PolyhedronMeshHost, where the 2D mesh node returns null, so callers
     * should not assume a mesh is always present.
     */
    public PolyhedronMesh getMesh();
    /**
     * Matches the PolyhedronMeshHost signature, so a class implementing both interfaces serves
     * them with one method.
     */
    public BoundingPlaneInterface findBoundingPlaneById(final String _id);

    /**
     * Checks to see if this component (plane) has a noise map
     * @return 
     */
    public boolean addNoiseMap();
}

package com.dalmedex.polyhedron.mesh;

import javax.vecmath.Matrix4f;

import org.xith3d.scenegraph.Appearance;

/*
 * Host of a PolyhedronMesh, providing the means to perform certain operations via the mesh level.
 */
public interface PolyhedronMeshHost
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
     * Gets the default elevation draw style of the implementer of this class.
     * 
     * @return default elevation style
     */
    PolyhedronMesh.DrawStyle getElevationDrawStyle();
    
    /**
     * Returns the host's mesh. The 2D mesh node answers null, so callers must handle a missing
     * mesh.
     */
    public PolyhedronMesh getMesh();
    
    /**
     * Looks up a bounding plane by id. The 2D mesh node returns null for every id, so a null
     * result must be handled.
     */
    public BoundingPlaneInterface findBoundingPlaneById(final String _id);

    /**
     * Checks to see if this component (plane) has a noise map
     * @return 
     */
    public boolean addNoiseMap();

    /**
     * Returns the face finish management system.
     * @return 
     */
    public PolyhedronMesh.FaceFinishManager getFaceFinishManager();

}

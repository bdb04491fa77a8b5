/*
 * Scene-graph shape for one mesh that registers itself with the mesh's sort helper, creating that
 * helper on first use so that all shapes of a mesh share it.
 */
package com.dalmedex.polyhedron.utils;

import com.dalmedex.polyhedron.mesh.PolyhedronMesh;

import org.xith3d.scenegraph.Shape3D;

public final class PolyhedronMeshFaceShape extends Shape3D
{
    private PolyhedronMesh mesh = null;

    public PolyhedronMeshFaceShape(PolyhedronMesh mesh)
    {
        super();

        this.mesh = mesh;
        // mesh must not be null.
        if (mesh.getPolyhedronMeshSortHelper() == null)
        {
            mesh.setPolyhedronMeshSortHelper(new PolyhedronMeshSortHelper(mesh));
        }
        // The first shape added makes the helper ask the mesh for its planes.
        mesh.getPolyhedronMeshSortHelper().addShape(this);
    }

    public PolyhedronMesh getPolyhedronMesh()
    {
        return mesh;
    }

    public PolyhedronMeshSortHelper getPolyhedronMeshSortHelper()
    {
        return mesh.getPolyhedronMeshSortHelper();
    }
}

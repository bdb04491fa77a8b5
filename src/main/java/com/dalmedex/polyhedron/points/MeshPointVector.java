package com.dalmedex.polyhedron.points;

public class MeshPointVector extends NoDuplicateVector<MeshPoint3d>
{
    private static final long serialVersionUID = -4504577880621963541L;

    public MeshPointVector()
    {
        super();
    }
    public MeshPointVector(MeshPointVector v)
    {
        super(v);
    }
    public MeshPointVector(int initialCapacity)
    {
        super(initialCapacity);
    }
    /**
     * Deep clone a MeshPoint vector. Clears the current vector and fills it with copies of the given points.
     * @param v
     */
    public void deepCloneVector(MeshPointVector v)
    {
        // Delete the old list and clone new.
        clear();
        // addFast skips the duplicate scan, so every point of v is copied in order, duplicates
        // included. Passing this vector itself leaves it empty, since clear runs first.
        ensureCapacity(v.size());
        for (MeshPoint3d m : v)
            addFast(new MeshPoint3d(m));
    }
}

/*
 * Vector that rejects an element when contains finds an equal one, so duplicates are judged by
 * each element's equals. For mesh points, that means closeness within the tolerance.
 */
package com.dalmedex.polyhedron.points;

import java.util.Collection;
import java.util.Vector;

public class NoDuplicateVector<E> extends Vector<E>
{
    public NoDuplicateVector()
    {
        super();
    }

    public NoDuplicateVector(NoDuplicateVector<E> v)
    {
        super(v);
    }

    public NoDuplicateVector(int initialCapacity)
    {
        super(initialCapacity);
    }

    @Override
    public synchronized boolean add(E e)
    {
        // The check is a linear scan, so filling the vector costs quadratic time.
        if (!contains(e))
            return super.add(e);

        return false;
    }

    /**
     * Skips the duplicate check; MeshPointVector uses it when copying points that are already
     * unique.
     */
    protected synchronized boolean addFast(E e)
    {
        return super.add(e);
    }

    @Override
    public synchronized boolean addAll(Collection<? extends E> c)
    {
        boolean changed = false;
        if (c != null)
        {
            for (final E toAdd : c)
            {
                // Going through add drops duplicates within c as well; the result is true if any
                // element was added.
                changed |= add(toAdd);
            }
        }
        return changed;
    }
}

package com.dalmedex.polyhedron.mesh;

import com.dalmedex.polyhedron.utils.PolyhedronUtilities;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import net.dirtt.icebox.canvas2d.Ice2DElevationLayerNode;
import net.dirtt.icebox.canvas2d.Ice2DLightNode;
import net.dirtt.icebox.iceoutput.core.IceOutputModel;
import net.dirtt.icelib.main.BoundingCube;
import net.dirtt.utilities.Ray;
import net.dalmedex.icecore.basemodule.interfaces.lightweight.Paintable;
import net.dalmedex.icecore.basemodule.interfaces.lightweight.Selectable;

import org.xith3d.scenegraph.Appearance;

/**
 * Displays a PolyhedronMesh in 2D.  There is line drawing and filling for shapes.
 * 
 */
public class Ice2DLightPolyhedronMeshNode extends Ice2DLightNode implements PolyhedronMeshHost
{
    /**
     * Key to indicate that this node should paint all faces instead of just certain faces
     */
    public static final int ALL_FACES = -1;

    /**
     * Indicates that we should not draw a front edge
     */
    public static final int NO_FRONT_EDGE = -1;

    /**
     * Meshes copied and transformed into the root space of the paintable
     */
    private PolyhedronMesh[] meshes;

    /**
     * Cached, transformed meshes
     */
    private static PolyhedronMesh[] TRANSFORMED_MESHES = new PolyhedronMesh[0];
    /**
     * Shared by every node. It holds either no points or the two ends of the offset front edge,
     * already in paint space. Every getSelectionShapes call rebuilds it, from any node.
     */
    private static final Vector<Point3f> TRANSFORMED_FRONT_EDGE_POINTS = new Vector<Point3f>();

    //line and shape paint vars
    private static final BasicStroke DEFAULT_STROKE = new BasicStroke(1.5f);
    private BasicStroke stroke = DEFAULT_STROKE;
    /**
     * These are shared output buffers, reused across all nodes and calls. They grow as needed and
     * never shrink, so only the first entries counted by calculateVisibleBounds are current and
     * the rest are left over from earlier builds.
     */
    private static final ArrayList<Shape> LINE_SHAPES = new ArrayList<Shape>(0);
    private static final ArrayList<PolyhedronMesh.DrawStyle> DRAW_STYLES = new ArrayList<PolyhedronMesh.DrawStyle>(0);
    /**
     * Shared default offset. Constructors copy it into offsetMat, so it is not changed after the
     * static block.
     */
    private static final Matrix4f IDENTITY = new Matrix4f();

    static
    {
        IDENTITY.setIdentity();
    }

    /**
     * Determines when the mesh node is visible
     */
    public enum Visibility
    {
        /**
         * This object is always not visible.
         */
        never,

        /**
         * This object is visible whenever it is selected.
         */
        selected,

        /**
         * This object is always visible.
         */
        always
    }

    /**
     * When true, pick also tests the node's face shapes if the superclass finds nothing, and
     * pickInCube always tests them.
     */
    private boolean singleLinePickable = false;

    //the primary color for this shape
    private Color color;

    //if this shape should use fill or not
    private boolean fill;

    //the color for this shape.
    private Color fillColor;

    //the color for this shape when selected
    private Color selectedColor;

    //the opacity for this shape
    public Composite fillAlphaComposite;

    //the visibility of this shape
    private Visibility visibility;

    //if this mesh node is a full profile, the this flag is set, otherwise, the faceIndices field will be loaded with the information needed
    private boolean drawAllFaces = false;

    //the face indices to draw when not drawing all faces
    private List<Integer> faceIndices = new ArrayList<Integer>(0);

    //this is the front edge index in the corresponding main ent mesh, which we will use to draw in a slightly offset manner from the top edge
    private int frontEdge = 0;

    /**
     * Owned copy, so later changes to the caller's matrix do not move the meshes.
     */
    private Matrix4f offsetMat = new Matrix4f();

    /**
     * Constructor for one face.
     * 
     * @param paintable
     * @param meshes
     * @param profilefaceIndex
     * @param frontEdge
     * @param layerName
     */
    public Ice2DLightPolyhedronMeshNode(final Paintable paintable, final PolyhedronMesh[] meshes, final int profilefaceIndex, final int frontEdge, final String layerName)
    {
        this(paintable, meshes, profilefaceIndex, frontEdge, layerName, IDENTITY);
    }

    /**
     * Constructor for one face with an offset matrix.
     * 
     * @param paintable
     * @param meshes
     * @param profilefaceIndex
     * @param frontEdge
     * @param layerName
     * @param offsetMat 
     */
    public Ice2DLightPolyhedronMeshNode(final Paintable paintable, final PolyhedronMesh[] meshes, final int profilefaceIndex, final int frontEdge, final String layerName,
            final Matrix4f offsetMat)
    {
        // Null selects all faces, and a one-face list then replaces it unless ALL_FACES was given.
        this(paintable, meshes, null, frontEdge, layerName, offsetMat);
        if(profilefaceIndex != ALL_FACES)
        {
            ArrayList<Integer> faceIndices = new ArrayList<Integer>(0);
            faceIndices.add(profilefaceIndex);
            setFaceIndices(faceIndices);
        }
    }

    /**
     * Constructor for more than one face in the mesh.
     * 
     * @param paintable
     * @param meshes
     * @param faceIndices 
     * @param frontEdge
     * @param layerName
     * @param offsetMat 
     */
    public Ice2DLightPolyhedronMeshNode(final Paintable paintable, final PolyhedronMesh[] meshes, final List<Integer> faceIndices, final int frontEdge, final String layerName,
            final Matrix4f offsetMat)
    {
        super(paintable, layerName);
        this.color = Color.black;
        this.setFaceIndices(faceIndices);
        this.frontEdge = frontEdge;
        // copyAndTransformMeshesToRootSpace reads offsetMat and paintable, so offsetMat has to be
        // copied before the meshes are transformed.
        this.offsetMat.set(offsetMat);
        this.copyAndTransformMeshesToRootSpace(meshes);
        // Grows the shared scratch array so transformMeshes can write one slot per mesh of this
        // node.
        resizeTransformedMeshesArray(meshes);
    }

    /**
     * Constructor for one mesh and one face in the mesh.
     * 
     * @param paintable
     * @param mesh
     * @param profileFaceIndex
     * @param frontEdge
     * @param layerName
     * @param strokeThickness 
     */
    public Ice2DLightPolyhedronMeshNode(final Paintable paintable, final PolyhedronMesh mesh, final int profileFaceIndex, final int frontEdge, final String layerName,
            final float strokeThickness)
    {
        this(paintable, mesh, profileFaceIndex, frontEdge, layerName);
        // Replaces the shared default stroke. It only affects painting, not the already
        // transformed meshes.
        this.stroke = new BasicStroke(strokeThickness);
    }

    /**
     * Constructor for one mesh and one face in the mesh.
     * 
     * @param paintable
     * @param mesh
     * @param profileFaceIndex
     * @param frontEdge
     * @param layerName
     */
    public Ice2DLightPolyhedronMeshNode(final Paintable paintable, final PolyhedronMesh mesh, final int profileFaceIndex, final int frontEdge, final String layerName)
    {
        this(paintable, new PolyhedronMesh[]
                {
            mesh
        }, null, frontEdge, layerName, IDENTITY);
        if (profileFaceIndex != ALL_FACES)
        {
            ArrayList<Integer> faceIndices = new ArrayList<Integer>(0);
            faceIndices.add(profileFaceIndex);
            setFaceIndices(faceIndices);
        }
    }

    /**
     * A null list means every face of each mesh is drawn. Otherwise only the listed indices are
     * used, for every mesh. The list is stored, not copied.
     */
    private void setFaceIndices(List<Integer> faceIndices)
    {
        this.faceIndices = faceIndices;
        if (this.faceIndices == null)
        {
            drawAllFaces = true;
        }
        else
        {
            drawAllFaces = false;
        }
    }

    /**
     * Method that copies a set of PolyhedronMeshes from the input parameter to the local meshes array field while 
     * transforming the meshes to root space.
     * 
     * @param meshes 
     */
    private void copyAndTransformMeshesToRootSpace(final PolyhedronMesh[] meshes)
    {
        this.meshes = new PolyhedronMesh[meshes.length];
        // Matrix4f.invert throws SingularMatrixException if the paintable's world matrix cannot be
        // inverted.
        Matrix4f toRoot = new Matrix4f(paintable.getEntWorldSpaceMatrix());
        toRoot.invert();
        for (int i = 0; i < meshes.length; i++)
        {
            this.meshes[i] = new PolyhedronMesh(this);
            this.meshes[i].deepCloneMesh(this, meshes[i]);

            //move the mesh into the root space of the parent
            Matrix4f mat = new Matrix4f(toRoot);
            // The result is inverse(paintable world) * offsetMat * source host world. For example,
            // with an identity offset and equal world matrices, the meshes come out unchanged. A
            // source mesh with neither host gets only inverse(paintable world) * offsetMat.
            mat.mul(offsetMat);

            //move from the mesh's original CS to the world CS
            if (meshes[i].getHost() != null)
            {
                // The source mesh's host supplies the world matrix, because this node's own
                // getEntWorldSpaceMatrix returns null.
                mat.mul(meshes[i].getHost().getEntWorldSpaceMatrix());
            }
            else if (meshes[i].getMeshHost() != null)
            {
                mat.mul(meshes[i].getMeshHost().getEntWorldSpaceMatrix());
            }
            this.meshes[i].transform(new Matrix4d(mat));
        }
    }

    /**
     * This is grow-only. The array keeps at least as many slots as the largest mesh set of any
     * node. Growing replaces every slot with a fresh mesh, and transformMeshes overwrites each
     * slot it uses by deep cloning.
     */
    private static void resizeTransformedMeshesArray(final PolyhedronMesh[] meshes)
    {
        synchronized (Ice2DLightPolyhedronMeshNode.class)
        {
            if (TRANSFORMED_MESHES == null || TRANSFORMED_MESHES.length < meshes.length)
            {
                TRANSFORMED_MESHES = new PolyhedronMesh[meshes.length];
                for (int i = 0; i < TRANSFORMED_MESHES.length; i++)
                {
                    TRANSFORMED_MESHES[i] = new PolyhedronMesh();
                }
            }
        }
    }

    /**
     * Set a new mesh data structure to this node.
     * 
     * @param mesh 
     */
    public void setMesh(final PolyhedronMesh mesh)
    {
        copyAndTransformMeshesToRootSpace(new PolyhedronMesh[]
                {
                    mesh
                });
        // Replaces all meshes with one. The face indices and front edge are kept and must still
        // fit the new mesh.
        resizeTransformedMeshesArray(meshes);
    }

    @Override
    protected void paint(final Graphics2D g, final Transform3D viewTransform, final Matrix4f rootMatrix, byte levelOfDetail)
    {
        // Both checks must pass. A null visibility matches neither condition, so it paints like
        // always.
        if (!isVisible())
        {
            return;
        }
        if (visibility == Visibility.never || (visibility == Visibility.selected && !paintable.isSelected()))
        {
            return;
        }

        super.paint(g, viewTransform, rootMatrix, levelOfDetail);

        try
        {
            PAINT_LOCK.lock();
            // The view transform is loaded first, and calculatePaintMatrix right-multiplies onto
            // it, so these two calls must keep this order.
            viewTransform.get(PAINT_MATRIX);
            calculatePaintMatrix(rootMatrix);

            //build the transformed shapes
            int lineCount = getSelectionShapes();

            Rectangle shapebounds = getShapeBounds(lineCount);

            boolean forPlot = IceOutputModel.isPlotGraphics(g);

            // lineCount is checked first because getShapeBounds returns null when there are no
            // shapes.
            if (lineCount > 0 && shapebounds.intersects(g.getClipBounds(CLIP_RECTANGLE)))
            {
                Color oldColor = g.getColor();
                Stroke oldStroke = g.getStroke();
                g.setStroke(stroke);

                if (fill)
                {
                    Composite oldComposite = g.getComposite();
                    // The alpha composite applies only to the fill; the old composite is restored
                    // before each outline. Selected nodes skip outlines here because the moving
                    // dash draws them below, and plot output leaves out solid fills.
                    for (int i = 0; i < lineCount; i++)
                    {
                        if (fillAlphaComposite != null)
                        {
                            g.setComposite(fillAlphaComposite);
                        }
                        if (DRAW_STYLES.get(i).isSolid() && !forPlot)
                        {
                            g.setColor(fillColor);
                            g.fill(LINE_SHAPES.get(i));
                        }
                        if (!paintable.isSelected() && DRAW_STYLES.get(i).isLines())  //if this guy is selected, the outline will be taken care of later when we paint the animated dash, so leave it
                        {
                            g.setComposite(oldComposite);
                            g.setColor(color);
                            g.draw(LINE_SHAPES.get(i));
                        }
                    }
                    g.setComposite(oldComposite);
                }

                // When plotting, a selected node still uses the plain color.
                if (paintable.isSelected() && !forPlot)
                {
                    g.setColor(selectedColor);
                }
                else
                {
                    g.setColor(color);
                }

                // In fill mode the outlines were already drawn in the loop above, so this loop
                // covers only line-only nodes.
                if (!paintable.isSelected() && !fill)
                {
                    for (int i = 0; i < lineCount; i++)
                    {
                        if (DRAW_STYLES.get(i).isLines())
                        {
                            g.draw(LINE_SHAPES.get(i));
                        }
                    }
                }
                // A selected node gets only the red moving dash as its outline, never the plain
                // lines.
                if (paintable.isSelected() && !forPlot)
                {
                    for (int i = 0; i < lineCount; i++)
                    {
                        paintMovingDashShape(g, LINE_SHAPES.get(i), null, Color.RED);
                    }
                }

                g.setColor(oldColor);
                g.setStroke(oldStroke);
            }
        }
        finally
        {
            PAINT_LOCK.unlock();
        }
    }

    /**
     * Union of the first count shapes. Returns null for a count of 0.
     */
    private Rectangle getShapeBounds(int count)
    {
        Rectangle rec = null;
        for (int i = 0; i < count; i++)
        {
            Shape shape = LINE_SHAPES.get(i);
            if (rec == null)
            {
                rec = new Rectangle(shape.getBounds());
            }
            else
            {
                rec = rec.union(shape.getBounds());
            }
        }

        return rec;
    }

    /**
     * Returns the shared Path2D objects themselves, which the next build from any node overwrites.
     * Returns an empty list if fewer than count shapes exist.
     */
    private List<Shape> getMultipleShapeBounds(int count)
    {
        List<Shape> shapes = new ArrayList<Shape>();
        if (LINE_SHAPES.size() >= count)
        {
            for (int i = 0; i < count; i++)
            {
                Shape shape = LINE_SHAPES.get(i);
                shapes.add(shape);
            }
        }

        return shapes;
    }

    /**
     * Builds the 2D shapes of the visible faces (and the front edge) from the transformed meshes.
     * 
     * @return the number of shapes built
     */
    private final int calculateVisibleBounds(final boolean drawFrontEdge, boolean createIndividualShapes)
    {
        // The class lock is held because TRANSFORMED_MESHES and the shape and style lists are
        // common to all nodes.
        synchronized (Ice2DLightPolyhedronMeshNode.class)
        {
            if (meshes != null && meshes.length > 0)
            {
                // getResult only ever creates Path2D.Float, so the cast holds. In merged mode
                // every face goes into shape 0 with the first mesh's draw style, and the method
                // returns 1.
                Path2D.Float mergedResult = (Path2D.Float) getResult(0); //the shape used when all faces go into one shape
                if (!createIndividualShapes)
                {
                    mergedResult.reset();
                    setShapeDrawStyle(0, meshes[0].get2DDrawStyle());
                }

                int resultIndex = 0;

                for (int meshIndex = 0; meshIndex < meshes.length; meshIndex++)
                {
                    List<Integer> list = null;

                    //transformed this mesh
                    PolyhedronMesh mesh = TRANSFORMED_MESHES[meshIndex];

                    //we are permanently interested in the given faces
                    if (faceIndices != null && !drawAllFaces)
                    {
                        // The same face indices are applied to every mesh, so each mesh must have
                        // those faces.
                        list = faceIndices;
                    }
                    else  //we are interested in all faces of the mesh
                    {
                        // Built per mesh, since face counts can differ between meshes.
                        list = new ArrayList<Integer>(0);
                        for (int faceIndex = 0; faceIndex < mesh.getNumberOfFaces(); faceIndex++)
                        {
                            list.add(faceIndex);
                        }
                    }

                    for (Integer faceIndex : list)
                    {
                        Path2D.Float result = mergedResult;

                        if (createIndividualShapes)
                        {
                            result = (Path2D.Float) getResult(resultIndex);
                            PolyhedronMesh.DrawStyle style = mesh.get2DDrawStyle();

                            if ((getParent() instanceof Ice2DElevationLayerNode)) //we always draw line in this case, because we do elevation down below
                            {
                                style = PolyhedronMesh.DrawStyle.Lines;
                            }
                            setShapeDrawStyle(resultIndex, style);
                            result.reset();
                            resultIndex++;
                        }

                        PolyhedronMeshFace face = mesh.getFace(faceIndex);
                        int pointIndex = face.getVertexIndex(0);
                        Point3d p = mesh.getPoints().get(pointIndex);
                        // Coordinates are truncated toward zero; for example, 12.9 becomes 12 and
                        // -0.6 becomes 0.
                        result.moveTo((int) p.x, (int) p.y);
                        for (int i = 1; i < face.getIndicesLength(); i++)
                        {
                            pointIndex = face.getVertexIndex(i);
                            p = mesh.getPoints().get(pointIndex);
                            result.lineTo((int) p.x, (int) p.y);
                        }
                        result.closePath();
                    }
                }

                // The front edge becomes its own Lines shape after the faces, or is appended to
                // the merged shape.
                if (drawFrontEdge)
                {
                    Path2D.Float result = mergedResult;
                    if (createIndividualShapes)
                    {
                        result = (Path2D.Float) getResult(resultIndex);
                        setShapeDrawStyle(resultIndex, PolyhedronMesh.DrawStyle.Lines); //these special points are always drawn like lines
                        result.reset();
                        resultIndex++;
                    }

                    // Reads the two points left by transformFrontEdgePoints. getSelectionShapes
                    // passes true only when the list is not empty.
                    result.moveTo((int) TRANSFORMED_FRONT_EDGE_POINTS.get(0).x, (int) TRANSFORMED_FRONT_EDGE_POINTS.get(0).y);
                    result.lineTo((int) TRANSFORMED_FRONT_EDGE_POINTS.get(1).x, (int) TRANSFORMED_FRONT_EDGE_POINTS.get(1).y);
                    result.closePath();
                }

                if (createIndividualShapes)
                {
                    // Callers must use this count and not LINE_SHAPES.size(), since later entries
                    // are stale.
                    return resultIndex;
                }
                else
                {
                    return 1;
                }
            }

            // With no meshes there are no shapes, and the shared lists are left as they were.
            return 0;
        }
    }

    /**
     * Reuses the path at resultIndex or appends a new one. Indices are requested in order from 0,
     * so the list has no gaps.
     */
    private Shape getResult(int resultIndex)
    {
        Shape result = null;
        if (LINE_SHAPES.size() <= resultIndex)
        {
            result = new Path2D.Float();
            LINE_SHAPES.add(result);
        }
        else
        {
            result = LINE_SHAPES.get(resultIndex);
        }
        return result;
    }

    private void setShapeDrawStyle(final int resultIndex, final PolyhedronMesh.DrawStyle drawStyle)
    {
        if (DRAW_STYLES.size() <= resultIndex)
        {
            DRAW_STYLES.add(drawStyle);
        }
        else
        {
            DRAW_STYLES.set(resultIndex, drawStyle);
        }
    }

    /**
     * Composes onto whatever PAINT_MATRIX already holds, so it must follow loading the view
     * transform and run once per paint. The full product is view * root * pseudo translate *
     * paintable world * rotX * rotY * rotZ * manipulation, and the rightmost matrix acts first on
     * a point.
     */
    public void calculatePaintMatrix(Matrix4f rootMatrix)
    {
        PAINT_MATRIX.mul(rootMatrix);
        Vector3f pseudoTranslateBackup = getPseudoTranslate();
        if (pseudoTranslateBackup != null)
        {
            //translates the axis back to pre-first-drawn point position
            WORK_MATRIX.setIdentity();
            WORK_MATRIX.setTranslation(pseudoTranslateBackup);
            PAINT_MATRIX.mul(WORK_MATRIX);
        }
        PAINT_MATRIX.mul(paintable.getTransformMatrix(Paintable.PaintingTransform.worldSpace));
        Vector3f pseudoRotateBackup = getPseudoRotate();
        if (pseudoRotateBackup != null)
        {
            WORK_MATRIX.setIdentity();
            Matrix4f rotX = new Matrix4f();
            Matrix4f rotY = new Matrix4f();
            Matrix4f rotZ = new Matrix4f();
            rotX.setIdentity();
            rotY.setIdentity();
            rotZ.setIdentity();
            rotX.rotX(pseudoRotateBackup.x);
            rotY.rotY(pseudoRotateBackup.y);
            rotZ.rotZ(pseudoRotateBackup.z);
            // Rotations combine as X * Y * Z, so a point is turned about Z first, then Y, then X.
            WORK_MATRIX.mul(rotX);
            WORK_MATRIX.mul(rotY);
            WORK_MATRIX.mul(rotZ);
            PAINT_MATRIX.mul(WORK_MATRIX);
        }
        if (hasManipulationMatrix())
        {
            PAINT_MATRIX.mul(getManiuplationMatrix());
        }
    }

    /**
     * Gets the color of this mesh.
     * 
     * @return 
     */
    public Color getColor()
    {
        return color;
    }

    /**
     * Sets the color of this mesh.
     * 
     * @param color 
     */
    public void setColor(final Color color)
    {
        this.color = color;
    }

    /**
     * Gets the color of this mesh when it is selected.
     * @return 
     */
    public Color getSelectedColor()
    {
        return selectedColor;
    }

    /**
     * Sets the color of this mesh when it is selected.
     * @param color 
     */
    public void setSelectedColor(Color color)
    {
        this.selectedColor = color;
    }

    /**
     * Gets the visibility flag of this mesh.
     * 
     * @return 
     */
    public Visibility getVisibility()
    {
        return visibility;
    }

    /**
     * Sets the visibility flag of this mesh node.
     * 
     * @param visibility 
     */
    public void setVisibility(Visibility visibility)
    {
        this.visibility = visibility;
    }

    /**
     * Uses PAINT_MATRIX as it currently stands without recomputing it, so pick and pickInCube
     * build shapes with the matrix already in place. The result is one shape per face, plus one
     * for the front edge when it is found.
     */
    public int getSelectionShapes()
    {
        transformMeshes(PAINT_MATRIX, TRANSFORMED_MESHES, meshes);
        TRANSFORMED_FRONT_EDGE_POINTS.clear();
        // The front edge needs a specific face list and is never drawn when all faces are drawn.
        if (frontEdge != NO_FRONT_EDGE && !drawAllFaces)
        {
            transformFrontEdgePoints();
        }
        return calculateVisibleBounds(!TRANSFORMED_FRONT_EDGE_POINTS.isEmpty(), true);
    }

    /**
     * Transfotms the local meshes into another target array given an input matrix.
     * 
     * @param paintMatrix
     * @param outMeshes
     * @param inMeshes 
     */
    private void transformMeshes(Matrix4f paintMatrix, PolyhedronMesh[] outMeshes, PolyhedronMesh[] inMeshes)
    {
        // Cloning first keeps the root-space meshes unchanged, and only the copies move into paint
        // space. outMeshes needs a slot for each input mesh, which resizeTransformedMeshesArray
        // provides.
        for (int i = 0; i < inMeshes.length; i++)
        {
            //1.  copy inMeshes to outMeshes (deep clone)
            outMeshes[i].deepCloneMesh(this, inMeshes[i]);

            //2.  transform the out meshes
            outMeshes[i].transform(new Matrix4d(paintMatrix));
        }
    }

    /**
     * Method that transformes the two front edge points according to the current paint matrix.
     */
    private void transformFrontEdgePoints()
    {
        // Works in root space on the first mesh and the first listed face. Only the two resulting
        // points are transformed by PAINT_MATRIX.
        PolyhedronMesh mesh = meshes[0]; //only the first mesh is checked

        //this algorithm finds the front edge and builds the front edge points and line shape by doing a line offset (or line intersection) build
        PolyhedronMeshFace face = mesh.getFace(faceIndices.get(0));

        for (int i = 0; i < face.getIndicesLength(); i++)
        {
            // frontEdge is compared with the vertex index stored in the face, not with the
            // position inside the face.
            if (face.getVertexIndex(i) == frontEdge)
            {
                //first create a vector from this point onwards 
                Point3d frontStart = new Point3d(mesh.getPoints().get(face.getVertexIndex(i)));
                Point3d frontEnd = new Point3d(mesh.getPoints().get(face.getVertexIndex(i + 1)));
                Vector3d pointsDir = new Vector3d(frontEnd);
                pointsDir.sub(frontStart);

                //cross that with a vector up into the 3D of the 2D world, this will give us a front edge vector in 2D space
                Vector3d up = new Vector3d(0, 0, 1);
                Vector3d dir = new Vector3d();
                // up × edge turns the edge 90 degrees counter-clockwise in the XY plane. For an
                // edge along +x, dir is +y, so the line shifts 0.75 units toward +y.
                dir.cross(up, pointsDir);
                dir.normalize();

                //scale by the front thickness
                float frontThickness = 0.75f;
                dir.scale(frontThickness);

                //add to each point to shift it off the edge
                frontStart.add(dir);
                frontEnd.add(dir);

                //now we must find out where to terminate the front edge on both sides
                int indexBefore = i - 1;  //circular back to end of gamut
                // Wraps to the last vertex; for example, i = 0 on a 4-vertex face gives 3.
                if (indexBefore < 0)
                {
                    indexBefore += face.getIndicesLength();
                }

                Point3d b0 = new Point3d(mesh.getPoints().get(face.getVertexIndex(indexBefore)));
                Point3d b1 = new Point3d(mesh.getPoints().get(face.getVertexIndex(indexBefore + 1)));

                // Trimming against the neighbouring edges makes the offset line end where it meets
                // the previous and next sides of the face.
                Point3d hitStart = PolyhedronUtilities.getIntersectionPoint(b0, b1, frontStart, frontEnd, true);

                Point3d a0 = new Point3d(mesh.getPoints().get(face.getVertexIndex(i + 1)));
                Point3d a1 = new Point3d(mesh.getPoints().get(face.getVertexIndex(i + 2)));
                Point3d hitEnd = PolyhedronUtilities.getIntersectionPoint(a0, a1, frontStart, frontEnd, true);

                if (hitStart == null || hitEnd == null)  //degenerate, at least one from below
                {
                    // A missed intersection skips this vertex, and any pair found for an earlier
                    // match stays.
                    continue;
                }

                Point3f intersection0 = PolyhedronUtilities.toPoint3f(hitStart);
                // Clearing here makes a later matching vertex replace the earlier pair rather than
                // add to it, so the list ends with 0 or 2 points.
                TRANSFORMED_FRONT_EDGE_POINTS.clear();
                //transfrom and store
                PAINT_MATRIX.transform(intersection0);
                TRANSFORMED_FRONT_EDGE_POINTS.add(intersection0);

                Point3f intersection1 = PolyhedronUtilities.toPoint3f(hitEnd);

                //transfrom and store
                PAINT_MATRIX.transform(intersection1);
                TRANSFORMED_FRONT_EDGE_POINTS.add(intersection1);

            }
        }
    }

    /**
     * Gets the transformed selection shapes
     * @param list
     * @return 
     */
    public int getSelectionShapesForFill(ArrayList<Shape> list)
    {
        // Same build as getSelectionShapes but without the front edge. The shapes added to list
        // are the shared objects and change on the next build.
        transformMeshes(PAINT_MATRIX, TRANSFORMED_MESHES, meshes);
        int count = calculateVisibleBounds(false, true);
        list.addAll(getMultipleShapeBounds(count));
        return count;
    }

    /**
     * Sets whether this node should fill in the shape or only use lines.
     * @param fill 
     */
    public void setFill(boolean fill)
    {
        this.fill = fill;
    }

    /**
     * Set the opacity of the color fill.
     * @param alpha 
     */
    public void setFillOpacity(float alpha)
    {
        // AlphaComposite.getInstance throws IllegalArgumentException unless alpha lies between 0
        // and 1. While the composite is null, fills use whatever composite the graphics already
        // has.
        fillAlphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
    }

    /**
     * Set the color of the fill.
     * @param fillColor 
     */
    public void setFillColor(Color fillColor)
    {
        this.fillColor = fillColor;
    }

    /**
     * Gets one selection shape, the first one.  This method should only really be used when there is one shape.
     * 
     * @return 
     */
    public Shape getSelectionShape()
    {
        // Returns the shared first shape, which the next build from any node overwrites. Returns
        // null when there are no meshes.
        int count = getSelectionShapes();
        if (count > 0)
        {
            return LINE_SHAPES.get(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * This node hosts only its own mesh copies. These host methods give no appearance, id, world
     * matrix or mesh, and report Lines as the elevation style.
     */
    @Override
    public void createShapeAppearance(PolyhedronMesh _mesh, Appearance _app, int _listenerId)
{        
}
    @Override
    public void createLineAppearance(PolyhedronMesh _mesh, Appearance _app)
{        
}
    @Override
    public String getId()
{
    return null;
}
    @Override
    public Matrix4f getEntWorldSpaceMatrix()
{
    return null;
}
    @Override
    public PolyhedronMesh.DrawStyle getElevationDrawStyle()
{
    return PolyhedronMesh.DrawStyle.Lines;
}
    @Override
    public PolyhedronMesh getMesh()
{
    return null;
}
    @Override
    public BoundingPlaneInterface findBoundingPlaneById(String _id)
{
    return null;
}
    @Override
    public boolean addNoiseMap()
{
    return false;
}
    @Override
    public PolyhedronMesh.FaceFinishManager getFaceFinishManager()
{
    return null;
}

    @Override
    public Selectable pick(Ray worldRay, Point3f pickWorldPoint)
    {
        Selectable superPick = super.pick(worldRay, pickWorldPoint);
        if (superPick == null && singleLinePickable)
        {
            try
            {
                PAINT_LOCK.lock();
                int lineCount = getSelectionShapes();
                List<Shape> shapebounds = getMultipleShapeBounds(lineCount);
                for (Shape rec : shapebounds)
                {
                    // Only the x and y of the pick point are tested against shapes built with
                    // PAINT_MATRIX. A hit must also pass paintable.touch before the entity is
                    // returned.
                    if (rec.contains(pickWorldPoint.x, pickWorldPoint.y))
                    {
                        if (paintable.touch(worldRay))
                        {
                            return getEntity();
                        }
                    }
                }
            }
            finally
            {
                PAINT_LOCK.unlock();
            }

        }
        return superPick;
    }

    @Override
    public Set<Selectable> pickInCube(BoundingCube selectionWorldCube, Shape worldSelShape, Set<Selectable> containedList)
    {
        super.pickInCube(selectionWorldCube, worldSelShape, containedList);
        if (singleLinePickable)
        {
            try
            {
                PAINT_LOCK.lock();
                int lineCount = getSelectionShapes();
                List<Shape> shapebounds = getMultipleShapeBounds(lineCount);
                for (Shape rec : shapebounds)
                {
                    if (shapesIntersect(rec, worldSelShape))
                    {
                        if (paintable.touchCube(selectionWorldCube))
                        {
                            // The entity is added at most once, and the loop stops after adding
                            // it.
                            if (!containedList.contains(getEntity()))
                            {
                                containedList.add(getEntity());
                                break;
                            }
                        }
                    }
                }
            }
            finally
            {
                PAINT_LOCK.unlock();
            }

        }
        return containedList;
    }

    public void setSingleLinePickable(boolean singleLinePickable)
    {
        this.singleLinePickable = singleLinePickable;
    }
}

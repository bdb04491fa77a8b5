package com.dalmedex.polyhedron.utils;

import com.dalmedex.polyhedron.points.MeshPoint3d;
import com.dalmedex.polyhedron.points.MeshPointVector;

import java.util.StringTokenizer;
import java.util.Vector;

import net.dirtt.xmlFiles.XmlFileUtilities;

public class PolyhedronParseUtilities
{
    // note that the only characters being used here are the separators
    // POINT_DELIMITER is used to separate points
    // GROUP_DELIMITER is used to separate points groups
    // FACE_INDEX_DELIMITER is used to separate indices of faces
    // FACE_DELIMITER is used to separate faces
    public static final String POINT_DELIMITER = ";";
    /**
     * StringTokenizer treats each character as a delimiter and drops empty tokens. A lone "|"
     * therefore splits as well.
     */
    public static final String GROUP_DELIMITER = "||";
    public static final String BOUNDINGPLANE_ID_DELIMITER = ":";
    public static final String FACE_DELIMITER = "*";
    public static final String FACE_INDEX_DELIMITER = ",";
    /**
     * The literal text "null" in a bounding-plane id list stands for a missing id.
     */
    public static final Object NULL_ID = "null";

    /**
     * Convert list of MeshPoints to the string representation
     * 
     * @param points
     * @return string representation of MeshPoints list
     */
    public static String getVectorPointsString(MeshPointVector points)
    {
        final StringBuilder sb = new StringBuilder();
        if (points != null)
        {
            for (int i = 0; i < points.size(); i++)
            {
                sb.append(points.get(i));
                if (i < points.size() - 1)
                    sb.append(POINT_DELIMITER);
            }
        }
        return sb.toString();
    }

    /**
     * Convert array of list of MeshPoints to the string representation
     * 
     * @param points
     * @return string representation of MeshPoints array
     */
    public static String getVectorPointsArrayString(MeshPointVector[] points)
    {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < points.length; i++)
        {
            sb.append(getVectorPointsString(points[i]));
            if (i != points.length - 1)
                sb.append(GROUP_DELIMITER);
        }
        return sb.toString();
    }

    /**
     * Convert two lists of MeshPoints to the string representation
     * 
     * @param points1 points1 group 1
     * @param points2 points2 group 2
     * @return string representation of MeshPoints array
     */
    public static String getVectorPointsString(MeshPointVector points1, MeshPointVector points2)
    {
        final StringBuilder sb = new StringBuilder(getVectorPointsString(points1));
        // An empty group writes no text, and empty tokens are dropped when parsing. One point A
        // with an empty second group gives "A||", which reads back as a single group.
        sb.append(GROUP_DELIMITER);
        sb.append(getVectorPointsString(points2));
        return sb.toString();
    }

    /**
     * Parses the string into a list of 3d points
     * 
     * @param pointsString
     * @return list of MeshPoints
     */
    public static MeshPointVector parseVectorPoints(String pointsString)
    {
        final MeshPointVector mPoints = new MeshPointVector();
        final StringTokenizer st = new StringTokenizer(pointsString, POINT_DELIMITER);
        while (st.hasMoreTokens())
        {
            // add drops tolerance-equal points, so the result may hold fewer points than the text.
            mPoints.add(new MeshPoint3d(XmlFileUtilities.stringToPoint3d(st.nextToken().trim())));
        }
        return mPoints;
    }

    /**
     * Parses the string representation of the wall or floor into face arrays
     * 
     * @param facesString
     * @return two dimensional array of integer vertices arrays
     */
    public static int[][] parseFaces(String facesString)
    {
        StringTokenizer st;
        st = new StringTokenizer(facesString, GROUP_DELIMITER);
        // Expected form is the count, the group delimiter, then faces split by "*", each written
        // "n,i1,...,in", e.g. "2||3,0,1,2*3,2,3,0". Fewer faces than the count throws
        // NoSuchElementException.
        final int numberOfFaces = Integer.parseInt(st.nextToken().trim());
        final int[][] faces = new int[numberOfFaces][];

        if (numberOfFaces == 0)
            return faces;
        // Token[0] is the number of faces, token[1] is the face list representation
        final String allFacesString = st.nextToken().trim();

        st = new StringTokenizer(allFacesString, FACE_DELIMITER);

        for (int i = 0; i < numberOfFaces; i++)
        {
            final String faceIndicesString = st.nextToken().trim();
            faces[i] = PolyhedronParseUtilities.parseIntegerList(faceIndicesString);
        }
        return faces;
    }

    /**
     * Parses the string representation of integer list
     * 
     * @param indicesString
     * @return array of integers, or null if the input is empty or holds no indices
     */
    public static int[] parseIntegerList(String indicesString)
    {
        if (indicesString == null || indicesString.isEmpty())
            return null;
        StringTokenizer faceTokenizer;
        faceTokenizer = new StringTokenizer(indicesString, FACE_INDEX_DELIMITER);
        // The leading number sizes the array. Fewer indices leave trailing zeros, and more throw
        // ArrayIndexOutOfBoundsException: "3,4,5" gives {4, 5, 0}.
        final int numberOfIndices = Integer.parseInt(faceTokenizer.nextToken().trim());
        if (numberOfIndices == 0)
            return null;
        {
            int index = 0;
            final int[] list = new int[numberOfIndices];
            while (faceTokenizer.hasMoreTokens())
            {
                final int vertexIndex = Integer.parseInt(faceTokenizer.nextToken().trim());
                list[index] = vertexIndex;
                index++;
            }
            return list;
        }
    }

    /**
     * Parses the string representation of the mesh bounding plane id's
     * 
     * @param bpString
     * @return Inner bounding plane id's
     */
    public static String[] parseMeshFaceBoundingPlanes(String bpString)
    {
        if (bpString == null)
            return null;
        StringTokenizer st;
        st = new StringTokenizer(bpString, GROUP_DELIMITER);
        final int numberOfFaces = Integer.parseInt(st.nextToken().trim());

        // Unlike parseFaces, a zero count gives null. Missing or "null" tokens become null
        // entries, so "3||a*null" gives {"a", null, null}.
        if (numberOfFaces == 0)
            return null;

        final String[] boundingPlaneIds = new String[numberOfFaces];

        // Token[0] is the number of faces, token[1] all the ids of the bounding planes
        final String allBpIdString = st.nextToken().trim();

        st = new StringTokenizer(allBpIdString, FACE_DELIMITER);

        for (int i = 0; i < numberOfFaces; i++)
        {
            if (st.hasMoreTokens())
            {
                boundingPlaneIds[i] = st.nextToken().trim();
                if (boundingPlaneIds[i].equals(NULL_ID))
                    boundingPlaneIds[i] = null;
            }
            else
            {
                boundingPlaneIds[i] = null;
            }
        }

        return boundingPlaneIds;
    }

    /**
     * Parses the string into list of a group of 3d points
     * 
     * @param pointsString
     * @return list of array of mesh points
     */
    public static Vector<MeshPointVector> parseGroupVectorPoints(String pointsString)
    {
        final Vector<MeshPointVector> groupPoints = new Vector<MeshPointVector>();
        // Empty groups vanish, so the result can hold fewer groups than were written.
        StringTokenizer st = new StringTokenizer(pointsString, GROUP_DELIMITER);
        while (st.hasMoreTokens())
        {
            groupPoints.add(parseVectorPoints(st.nextToken().trim()));
        }
        return groupPoints;
    }

    /**
     * Parses the string representation of the polyhedron into a list of points
     * 
     * @param meshPointsString
     * @return list of MeshPoints
     */
    public static MeshPointVector parseMeshPoints(String meshPointsString)
    {
        return PolyhedronParseUtilities.parseVectorPoints(meshPointsString);
    }

    /**
     * Parses the string representation of the polyhedron into face arrays
     * 
     * @param meshFacesString
     * @return two dimensional array of integer vertices arrays
     * 
     */
    public static int[][] parseMeshFaces(String meshFacesString)
    {
        return PolyhedronParseUtilities.parseFaces(meshFacesString);
    }

    /**
     * Parses the string representation of the polyhedron into holes arrays
     * 
     * @param meshHolesString
     * @return two dimensional array of integer vertices arrays
     */
    public static int[][] parseMeshFacesHoles(String meshHolesString)
    {
        return parseHoles(meshHolesString);
    }

    private static int[][] parseHoles(String meshHolesString)
    {
        StringTokenizer st;
        // Null or empty input gives null, while a zero count gives an empty array.
        if (meshHolesString == null || meshHolesString.isEmpty())
            return null;
        st = new StringTokenizer(meshHolesString, GROUP_DELIMITER);
        final int numberOfHoles = Integer.parseInt(st.nextToken().trim());
        final int[][] holes = new int[numberOfHoles][];

        if (numberOfHoles == 0)
            return holes;
        // Token[0] is the number of holes, token[1] is the hole list representation
        final String allHolesString = st.nextToken().trim();

        st = new StringTokenizer(allHolesString, FACE_DELIMITER);

        for (int i = 0; i < numberOfHoles; i++)
        {
            final String holesIndicesString = st.nextToken().trim();
            holes[i] = PolyhedronParseUtilities.parseIntegerList(holesIndicesString);
        }
        return holes;
    }
}

/*
 * Holds a unit's interleaved vertex floats, its short index array and flags for which attributes
 * each vertex carries, together with derived per-vertex and vertex counts and text dumps of both
 * arrays.
 */
package com.evnoza.arnold.framework.gl.model;

import android.support.annotation.NonNull;

import com.evnoza.arnold.framework.gl.Vertices;

import java.io.Serializable;
import java.util.Locale;

//Represents unit mesh and attributes
public class RawData implements Serializable {
    public static final long serialVersionUID = 8687818229202214763L;
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public final float[] systemVertices;
    public final short[] indices;
    public final boolean hasTexCoords;
    public final boolean hasNormals;
    public final boolean hasTangents;
    public final boolean hasBoneIds;
    public final boolean hasBoneWeights;
    /**
     * Number of floats per vertex, derived from the attribute flags.
     */
    public final int systemVertexComponentsCount;
    public final int systemVerticesCount;
    /**
     * The only non-final field; it is assigned after construction and prints as "null" until set.
     */
    public String materialName;

    public RawData(float[] systemVertices, short[] indices,
            boolean hasNormals, boolean hasTexCoords,
            boolean hasTangents, boolean hasBoneIds,
            boolean hasBoneWeights) {
        this.systemVertices = systemVertices;
        this.indices = indices;
        this.hasNormals = hasNormals;
        this.hasTexCoords = hasTexCoords;
        this.hasTangents = hasTangents;
        this.hasBoneIds = hasBoneIds;
        this.hasBoneWeights = hasBoneWeights;
        // The component count is computed before the vertex count because the vertex count divides
        // by it.
        systemVertexComponentsCount = Vertices.getVertexComponentsCount(3, false, hasTexCoords, hasNormals,
                hasTangents, hasBoneIds, hasBoneWeights);
        // Integer division drops a trailing partial vertex: with 8 components, 24 floats give 3
        // vertices and 25 floats also give 3. A zero component count yields 0 and avoids dividing
        // by zero; otherwise systemVertices must be non-null.
        systemVerticesCount = systemVertexComponentsCount != 0 ? systemVertices.length / systemVertexComponentsCount : 0;
    }

    public final String indicesToString() {
        StringBuilder sb = new StringBuilder();
        if (indices != null) {
            int i;
            for (i = 0; i < indices.length; i++) {
                // Each index is printed 6 wide.
                sb.append(String.format(Locale.getDefault(), "%6d", indices[i]));
                // Breaks the line after every third index, or after the last one so that an
                // incomplete final group still ends its line.
                if (((i + 1) % 3 == 0) || ((i + 1) == indices.length)) {
                    sb.append(LINE_SEPARATOR);
                    continue;
                }
                sb.append("\t");
            }
            sb.append("Total indices: ").append(indices.length).append(LINE_SEPARATOR);
        } else {
            sb.append("null").append(LINE_SEPARATOR);
        }
        return sb.toString();
    }

    /**
     * Prints one vertex per line; because the component count is used as a modulus, it must be
     * non-zero whenever the array is non-empty.
     */
    public final String verticesToString() {
        StringBuilder sb = new StringBuilder();
        if (systemVertices != null) {
            int i;
            for (i = 0; i < systemVertices.length; i++) {
                sb.append(String.format(Locale.getDefault(), "%10.4f", systemVertices[i]));
                if (((i + 1) % systemVertexComponentsCount == 0) || ((i + 1) == systemVertices.length)) {
                    sb.append(LINE_SEPARATOR);
                    continue;
                }
                sb.append("\t");
            }
            sb.append("Total elements in vertices array: ").append(systemVertices.length).append(LINE_SEPARATOR);
            sb.append("Total vertices: ").append(systemVerticesCount).append(LINE_SEPARATOR);
        } else {
            sb.append("null").append(LINE_SEPARATOR);
        }
        return sb.toString();
    }

    @Override
    @NonNull
    public String toString() {
        // Combines both dumps with the attribute flags, the derived counts and the material name.
        StringBuilder sb = new StringBuilder();
        sb.append("Vertices:").append(LINE_SEPARATOR).append(verticesToString());
        sb.append("Indices:").append(LINE_SEPARATOR).append(indicesToString());
        sb.append("Has texture coordinates: ").append(hasTexCoords).append(LINE_SEPARATOR);
        sb.append("Has normals: ").append(hasNormals).append(LINE_SEPARATOR);
        sb.append("Has tangents: ").append(hasTangents).append(LINE_SEPARATOR);
        sb.append("Has bone ids: ").append(hasBoneIds).append(LINE_SEPARATOR);
        sb.append("Has bone weights: ").append(hasBoneWeights).append(LINE_SEPARATOR);
        sb.append("System vertex components count: ").append(systemVertexComponentsCount).append(LINE_SEPARATOR);
        sb.append("System vertices count: ").append(systemVerticesCount).append(LINE_SEPARATOR);
        sb.append("Material name: ").append(materialName).append(LINE_SEPARATOR);
        return sb.toString();
    }
}

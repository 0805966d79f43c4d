/*
 * Represents a drawable leaf of the model's Group tree. It keeps interleaved per-vertex data in
 * RawData, builds a Vertices buffer from it, and draws that buffer as triangles between enabling
 * and disabling its Material. init resolves the material by name and then builds the buffer.
 * permanentTransformation bakes a matrix into the raw positions, normals and tangents, and
 * rebuilds the buffer only if one already exists. After skippingRawData these steps do nothing,
 * while drawing keeps the buffer built earlier.
 */
package com.evnoza.arnold.framework.gl.model;

import android.support.annotation.NonNull;

import com.evnoza.arnold.framework.XYZ;
import com.evnoza.arnold.framework.gl.Material;
import com.evnoza.arnold.framework.gl.OpenGL;
import com.evnoza.arnold.framework.gl.OpenGLExt;
import com.evnoza.arnold.framework.gl.OpenGLOutput;
import com.evnoza.arnold.framework.gl.Vertices;
import com.evnoza.arnold.framework.math.matr.CofactingMatrixInvertor;
import com.evnoza.arnold.framework.math.matr.Matrices;

import java.util.Iterator;
import java.util.List;

public class Mesh extends Group {

    // serial version must be changed whenever the internal structure of deserializing class is changed,
    // so deserialization of obsolete version will fail
    public static final long serialVersionUID = 9_211_457_438_851_679_592L;

    /**
     * Not serialized, so it is null after loading until resolveMaterial finds a matching name.
     */
    public transient Material material = null;
    /**
     * Not serialized either; createVertices fills it, and draw skips geometry while it is null.
     */
    public transient Vertices vertices;

    // TODO Maybe make hiding mesh.rawData transparent for the user (move to appropriate methods of clients)

    public RawData rawData_ = null;

    /**
     * The constructor sets it only when both bone indices and bone weights are present.
     */
    public boolean skin_; // mesh has weighting values (that means that it is skin)

    public Mesh(String name, int level, float[] vertices_mesh, short[] vertexIndices, boolean has_normals, boolean has_tex_coords,
         boolean has_tangents, boolean has_bone_indices, boolean has_bone_weights) {
        super(name, level);

        rawData_ = new RawData(vertices_mesh, vertexIndices, has_normals, has_tex_coords,
                has_tangents, has_bone_indices, has_bone_weights);
        skin_ = has_bone_indices && has_bone_weights;
    }

    @Override
    public void rendering(OpenGL glFx, OpenGLExt glFxX, OpenGLOutput glFxO, float factor, int skin) {
        // The parent's rendering runs before the pass check, so it is reached in every pass
        // regardless of skin_.
        super.rendering(glFx, glFxX, glFxO, factor, skin);
        // skin meshes are drawn only in a non-zero pass, other meshes only in the zero pass
        if (skin_ == (skin == 0)) return;

        // Example: a skin mesh (skin_ true) with skin 0 gives true == true and returns, while with
        // skin 1 it gives true == false and reaches this draw.
        draw(glFx, glFxX);
    }

    @Override
    @NonNull
    public String toString() {

        StringBuilder s = new StringBuilder();

        s.append(super.toString()).append(LINE_SEPARATOR);

        s.append("Unit ").append("\"").append(name_).append("\" is mesh").append(LINE_SEPARATOR);

        if (rawData_ != null) {
            s.append(rawData_).append(LINE_SEPARATOR);
        } else {
            s.append("This mesh does not contain raw data").append(LINE_SEPARATOR);
        }

        // Uses rawData_'s name whenever rawData_ exists, even if that name is null;
        // material.getName() is used only once rawData_ has been cleared.
        final String mtl_name = (rawData_ != null ? rawData_.materialName : (material != null ? material.getName() : null));
        if (mtl_name != null) {
            s.append("Mesh's material name: ").append(mtl_name).append(LINE_SEPARATOR);
        } else {
            s.append("This mesh does not have material").append(LINE_SEPARATOR);
        }

        return s.toString();
    }

    @Override
    public void init(List<Material> materials) {
        super.init(materials);
        // Both steps read rawData_, so calling init after skippingRawData leaves material and
        // vertices unchanged.
        resolveMaterial(materials);
        createVertices();
    }

    @Override
    public void permanentTransformation(float[][] matrix) {
        super.permanentTransformation(matrix);
        if (rawData_ != null) {
            // Raw arrays change first; an uninitialized mesh gets its buffer later in init from
            // the already transformed data.
            transformGeometry(matrix);
            if (hasVertices()) {
                createVertices();
            }
        }
    }

    /**
     * With an index array, vertexNumber counts indices and is mapped through it; out-of-range
     * numbers leave v untouched. Example: indices {2, 0, 1} and 8 floats per vertex map
     * vertexNumber 0 to vertex 2, which reads floats 16, 17 and 18.
     */
    public void getRawVertexCoordinates(int vertexNumber, XYZ v) {
        if (rawData_ == null) {
            return;
        }

        final short[] rawIndices_ = rawData_.indices;

        if (rawIndices_ != null) {
            if (vertexNumber >= 0 && vertexNumber < rawIndices_.length) {
                vertexNumber = rawIndices_[vertexNumber];
            } else {
                return;
            }
        }

        final int index = vertexNumber * rawData_.systemVertexComponentsCount;
        final float[] rawSystemVertices_ = rawData_.systemVertices;
        if (rawSystemVertices_ != null && index >= 0 && index + 2 < rawSystemVertices_.length) {
            v.x = rawSystemVertices_[index];
            v.y = rawSystemVertices_[index + 1];
            v.z = rawSystemVertices_[index + 2];
        }
    }

    /**
     * Uses the same numbering as getRawVertexCoordinates: the index count when indexed, otherwise
     * the stored vertex count.
     */
    public int getRawVerticesCount() {
        if (rawData_ != null) {
            final short[] indices_ = rawData_.indices;
            if (indices_ != null) {
                return indices_.length;
            } else {
                return rawData_.systemVerticesCount;
            }
        } else {
            return 0;
        }
    }

    @Override
    public void skippingRawData() {
        super.skippingRawData();
        // After this, getRawVerticesCount returns 0 and toString falls back to the material's own
        // name.
        rawData_ = null;
    }

    public RawData getRawData() {
        return rawData_;
    }

    public final boolean hasVertices() {
        return vertices != null;
    }

    public final void setVertexData(Vertices vertices, float[] vertices_data) {
        vertices.setVertices(vertices_data, 0, vertices_data.length);
    }

    public final void setIndexData(Vertices vertices, short[] index_buffer) {
        vertices.setIndices(index_buffer, 0, index_buffer.length);
    }

    /**
     * The first material in list order with an equal name wins; with no match, or a null or empty
     * name, the current material stays.
     */
    public final void resolveMaterial(List<Material> materials) {
        if (rawData_ != null && rawData_.materialName != null && !rawData_.materialName.isEmpty()) {
            //noinspection ForLoopReplaceableByForEach
            for (Iterator<Material> materialIterator = materials.iterator(); materialIterator.hasNext(); ) {
                Material material = materialIterator.next();
                if (rawData_.materialName.equals(material.getName())) {
                    this.material = material;
                    return;
                }
            }
        }
    }

    /**
     * Each call allocates a new Vertices, sized to the vertex and index counts (0 when unindexed)
     * and using rawData_'s attribute flags, then passes both arrays to it.
     */
    public final void createVertices() {
        if (rawData_ != null) {
            vertices = new Vertices(Vertices.Format.VERTICES_3D, rawData_.systemVerticesCount,
                    (rawData_.indices != null ? rawData_.indices.length : 0), false, rawData_.hasTexCoords,
                    rawData_.hasNormals, rawData_.hasTangents, rawData_.hasBoneIds, rawData_.hasBoneWeights);
            if (rawData_.systemVertices != null) {
                setVertexData(vertices, rawData_.systemVertices);
            }
            if (rawData_.indices != null) {
                setIndexData(vertices, rawData_.indices);
            }
        }
    }

    /**
     * Requires rawData_ to be non-null. One normal matrix, built only when needed, serves both
     * normals and tangents.
     */
    public final void transformGeometry(float[][] matrix) {
        transformVertices(matrix);

        if (rawData_.hasNormals || rawData_.hasTangents) {
            float[][] normal_matrix = computeNormalMatrix(matrix);
            transformNormals(normal_matrix);
            transformTangents(normal_matrix);
        }
    }

    public final void transformTangents(float[][] normal_matrix) {

        if (rawData_.systemVertices == null || !rawData_.hasTangents) {
            return;
        }

        // The offset depends on which attributes precede tangents in the interleaved layout.
        final int offset = Vertices.getTangentOffset(3, false, rawData_.hasTexCoords, rawData_.hasNormals);
        float[][] tangent = Matrices.createMatrix(3, 1);
        for (int vertex_index = 0; vertex_index < rawData_.systemVerticesCount; ++vertex_index) {
            final int vertex_offset = offset + vertex_index * rawData_.systemVertexComponentsCount;
            readVectorFromArray(tangent, rawData_.systemVertices, vertex_offset, 3);
            float[][] result = Matrices.createMatrix(3, 1);
            Matrices.multiply(normal_matrix, tangent, result);
            Matrices.copy(result, tangent);
            // A zero-length result becomes defaultTangent (1, 0, 0).
            normalizeVector(tangent, defaultTangent);
            writeVectorToArray(tangent, rawData_.systemVertices, vertex_offset, 3);
        }
    }

    public final void transformVertices(float[][] matrix) {

        if (rawData_.systemVertices == null) {
            return;
        }

        // Sets w = 1 so the matrix's translation applies. Example: translating by (1, 0, 0) maps
        // (2, 3, 4, 1) to (3, 3, 4, 1).
        float[][] v = Matrices.createMatrix(4, 1);
        for (int vertex_index = 0; vertex_index < rawData_.systemVerticesCount; ++vertex_index) {
            final int vertex_offset = vertex_index * rawData_.systemVertexComponentsCount;
            readVectorFromArray(v, rawData_.systemVertices, vertex_offset, 3);
            v[3][0] = 1.0f;
            float[][] result = Matrices.createMatrix(4, 1);
            Matrices.multiply(matrix, v, result);
            Matrices.copy(result, v);
            // Only x, y and z are written back, so any w other than 1 must be divided out first.
            divideByW(v);
            writeVectorToArray(v, rawData_.systemVertices, vertex_offset, 3);
        }
    }

    public final void transformNormals(float[][] normal_matrix) {

        if (rawData_.systemVertices == null || !(rawData_.hasNormals)) {
            return;
        }

        // Normals follow texture coordinates, so the offset depends on whether those are present.
        final int offset = Vertices.getNormalOffset(3, false, rawData_.hasTexCoords);
        float[][] normal = Matrices.createMatrix(3, 1);
        for (int vertex_index = 0; vertex_index < rawData_.systemVerticesCount; ++vertex_index) {
            final int vertex_offset = offset + vertex_index * rawData_.systemVertexComponentsCount;
            readVectorFromArray(normal, rawData_.systemVertices, vertex_offset, 3);
            float[][] result = Matrices.createMatrix(3, 1);
            Matrices.multiply(normal_matrix, normal, result);
            Matrices.copy(result, normal);
            // A normal collapsed to zero length becomes defaultNormal (0, 0, 1).
            normalizeVector(normal, defaultNormal);
            writeVectorToArray(normal, rawData_.systemVertices, vertex_offset, 3);
        }
    }

    /**
     * The transposed inverse keeps normals perpendicular to surfaces under non-uniform scaling;
     * they are renormalized afterwards.
     */
    public final float[][] computeNormalMatrix(float[][] matrix) {
        // compute normal matrix for transforming normals
        float[][] temporal = Matrices.createMatrix(3, 3);
        Matrices.copy(matrix, temporal);
        float[][] inverse = Matrices.createMatrix(3, 3);
        new CofactingMatrixInvertor().inverse(temporal, inverse, false);
        float[][] normal_matrix = Matrices.createMatrix(3, 3);
        Matrices.transpose(inverse, normal_matrix);
        return normal_matrix;
    }

    /**
     * Enabling and disabling the material brackets exactly this mesh's triangle draw.
     */
    public final void draw(OpenGL glFx, OpenGLExt glFxX) {
        if (material != null) {
            material.enable(glFx, glFxX);
        }

        if (vertices != null) {
            vertices.bind(glFx, glFxX);
            vertices.draw(glFx, OpenGL.Primitive.TRIANGLES);
            vertices.unbind(glFx, glFxX);
        }

        if (material != null) {
            material.disable(glFx, glFxX);
        }
    }

    /**
     * Works in place on a 3x1 column. Example: (3, 0, 4) has length 5 and becomes (0.6, 0, 0.8);
     * zero length takes the substitute.
     */
    public static void normalizeVector(float[][] vector, float[] nulllen_substitute) {
        final float vec_length = vectorLength(vector[0][0], vector[1][0], vector[2][0]);
        if (vec_length != 0.0f) {
            vector[0][0] /= vec_length;
            vector[1][0] /= vec_length;
            vector[2][0] /= vec_length;
        } else {
            vector[0][0] = nulllen_substitute[0];
            vector[1][0] = nulllen_substitute[1];
            vector[2][0] = nulllen_substitute[2];
        }
    }

    public static float vectorLength(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Every row, w included, is divided, so w ends as 1; a w of 0 leaves the vector as it is.
     */
    public final void divideByW(float[][] matrix) {
        final float w = matrix[3][0];
        if (w != 0.0f) {
            //noinspection ForLoopReplaceableByForEach
            for (int row_index = 0; row_index < matrix.length; ++row_index) {
                matrix[row_index][0] /= w;
            }
        }
    }

    public final void writeVectorToArray(float[][] matrix, float[] vector, int index, int size) {
        for (int component_index = 0; component_index < size; ++component_index) {
            vector[index + component_index] = matrix[component_index][0];
        }
    }

    /**
     * Rows beyond size, such as w, are left for the caller to set.
     */
    public final void readVectorFromArray(float[][] matrix, float[] vector, int index, int size) {
        for (int component_index = 0; component_index < size; ++component_index) {
            matrix[component_index][0] = vector[index + component_index];
        }
    }

    // stateless
    public static final float[] defaultNormal = new float[]{0.0f, 0.0f, 1.0f};

    // stateless
    public static final float[] defaultTangent = new float[]{1.0f, 0.0f, 0.0f};
}

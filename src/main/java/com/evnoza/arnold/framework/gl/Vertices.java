/*
 * Holds interleaved vertex data in a direct, native-order buffer, plus an optional short index
 * buffer, and points the GL attribute calls at each component group. The layout within a vertex is
 * position, colour, tex coords, normal, tangent, bone ids, bone weights. getNormalOffset,
 * getTangentOffset, getVertexComponentsCount and bind all walk this same order, so they must
 * change together. Floats are stored as raw int bits through an IntBuffer. The usual sequence is
 * setVertices and setIndices, then bind, draw and unbind.
 */
package com.evnoza.arnold.framework.gl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class Vertices {
    public static final int MAX_BONES_PER_VERTEX = 4;
    public static final int COLOR_COMPONENTS_COUNT = 4;
    public static final int NORMAL_DIMENSIONS_COUNT = 3;
    public static final int TEXTURE_DIMENSIONS_COUNT = 2;
    public static final int TANGENT_DIMENSIONS_COUNT = 3;
    public final int positionDimensions;
    public final boolean hasColor;
    public final boolean hasTexCoords;
    public final boolean hasNormal;
    public final boolean hasTangent;
    public final boolean hasBoneIds;
    public final boolean hasBoneWeights;
    /**
     * A scratch array sized to full capacity, maxVertices * vertexComponents. setVertices converts
     * floats into it before the bulk put.
     */
    public final int[] vertexBits;
    public final IntBuffer vertexBuffer;
    public final ShortBuffer indexBuffer;
    /**
     * The number of floats per vertex. stride is the same layout measured in bytes.
     */
    public final int vertexComponents;
    public final int stride;
    public Vertices(Format format, int maxVertices, int maxIndices, boolean hasColor,
                    boolean hasTexCoords, boolean hasNormal, boolean hasTangent,
                    boolean hasBoneIds, boolean hasBoneWeights) {
        // VERTICES_2D gives two position components, and anything else, including VERTICES_3D,
        // gives three. A null format throws when switched on.
        switch (format) {
            case VERTICES_2D:
                this.positionDimensions = 2;
                break;

            case VERTICES_3D:
            default:
                this.positionDimensions = 3;
                break;
        }
        this.hasColor = hasColor;
        this.hasTexCoords = hasTexCoords;
        this.hasNormal = hasNormal;
        this.hasTangent = hasTangent;
        this.hasBoneIds = hasBoneIds;
        this.hasBoneWeights = hasBoneWeights;

        this.vertexComponents = getVertexComponentsCount(
                positionDimensions, hasColor, hasTexCoords, hasNormal, hasTangent, hasBoneIds,
                hasBoneWeights);
        this.vertexBits = new int[maxVertices * this.vertexComponents];
        // Each component takes 4 bytes. For a 2D layout with tex coords, that is 4 components and
        // a 16-byte stride.
        this.stride = this.vertexComponents * 4;
        ByteBuffer buffer = ByteBuffer.allocateDirect(maxVertices * this.stride);
        // Native byte order lets the GL side read the stored bits as floats in the machine's own
        // layout.
        buffer.order(ByteOrder.nativeOrder());
        this.vertexBuffer = buffer.asIntBuffer();

        // With maxIndices of 0, indexBuffer stays null and draw falls back to glDrawArrays.
        // getIndicesLimit and setIndices must not be called then.
        if (maxIndices > 0) {
            // Each index is a short, which takes 2 bytes.
            buffer = ByteBuffer.allocateDirect(maxIndices * 2);
            buffer.order(ByteOrder.nativeOrder());
            this.indexBuffer = buffer.asShortBuffer();
        } else {
            this.indexBuffer = null;
        }
    }

    /**
     * Gives the component offset of the normal. For 3D with colour and tex coords, that is 3 + 4 +
     * 2 = 9.
     */
    public static int getNormalOffset(int positionDimensions, boolean hasColor, boolean hasTexCoords) {
        int normalOffset = positionDimensions;

        if (hasColor)
            normalOffset += COLOR_COMPONENTS_COUNT;
        if (hasTexCoords)
            normalOffset += TEXTURE_DIMENSIONS_COUNT;
        return normalOffset;
    }

    /**
     * Adds the normal's 3 components when present. The 3D, colour, tex-coords and normal case
     * gives 12.
     */
    public static int getTangentOffset(int positionDimensions, boolean hasColor,
                                       boolean hasTexCoords, boolean hasNormal) {
        int tangentOffset = positionDimensions;

        if (hasColor)
            tangentOffset += COLOR_COMPONENTS_COUNT;
        if (hasTexCoords)
            tangentOffset += TEXTURE_DIMENSIONS_COUNT;
        if (hasNormal)
            tangentOffset += NORMAL_DIMENSIONS_COUNT;
        return tangentOffset;
    }

    /**
     * With every attribute on in 3D, the total is 3 + 4 + 2 + 3 + 3 + 4 + 4 = 23 components.
     */
    public static int getVertexComponentsCount(int positionDimensions, boolean hasColor,
                                               boolean hasTexCoords, boolean hasNormal,
                                               boolean hasTangent, boolean hasBoneIds, boolean hasBoneWeights) {
        int vertexComponents = positionDimensions;
        if (hasColor)
            vertexComponents += COLOR_COMPONENTS_COUNT;
        if (hasTexCoords)
            vertexComponents += TEXTURE_DIMENSIONS_COUNT;
        if (hasNormal)
            vertexComponents += NORMAL_DIMENSIONS_COUNT;
        if (hasTangent)
            vertexComponents += TANGENT_DIMENSIONS_COUNT;
        if (hasBoneIds)
            vertexComponents += MAX_BONES_PER_VERTEX;
        if (hasBoneWeights)
            vertexComponents += MAX_BONES_PER_VERTEX;

        return vertexComponents;
    }

    public void bind(OpenGL gl, OpenGLExt ext) {
        gl.glEnableClientState(OpenGL.Array.VERTEX);
        ((Buffer) vertexBuffer).position(0);
        gl.glVertexPointer(positionDimensions, OpenGL.Type.FLOAT, stride, vertexBuffer);
        int offset = positionDimensions;

        if (hasColor) {
            gl.glEnableClientState(OpenGL.Array.COLOR);
            ((Buffer) vertexBuffer).position(offset);
            gl.glColorPointer(COLOR_COMPONENTS_COUNT, OpenGL.Type.FLOAT, stride, vertexBuffer);
            offset += COLOR_COMPONENTS_COUNT;
        }
        if (hasTexCoords) {
            gl.glEnableClientState(OpenGL.Array.TEXTURE_COORD);
            ((Buffer) vertexBuffer).position(offset);
            // The literal 2 here equals TEXTURE_DIMENSIONS_COUNT.
            gl.glTexCoordPointer(2, OpenGL.Type.FLOAT, stride, vertexBuffer);
            offset += TEXTURE_DIMENSIONS_COUNT;
        }
        if (hasNormal) {
            gl.glEnableClientState(OpenGL.Array.NORMAL);
            ((Buffer) vertexBuffer).position(offset);
            gl.glNormalPointer(OpenGL.Type.FLOAT, stride, vertexBuffer);
            offset += NORMAL_DIMENSIONS_COUNT;
        }
        if (hasTangent) {
            gl.glEnableClientState(OpenGL.Array.TANGENT);
            ((Buffer) vertexBuffer).position(offset);
            gl.glTangentPointer(OpenGL.Type.FLOAT, stride, vertexBuffer);
            offset += TANGENT_DIMENSIONS_COUNT;
        }
        // Bone arrays go through ext, so ext must be non-null when hasBoneIds or hasBoneWeights is
        // set. SpriteBatcher passes null, which works because its layout has no bone attributes.
        if (hasBoneIds) {
            ext.glEnableClientState(OpenGLExt.ArrayExt.BONE_IDS);
            ((Buffer) vertexBuffer).position(offset);
            ext.glBoneIdsPointer(MAX_BONES_PER_VERTEX, OpenGL.Type.FLOAT, stride, vertexBuffer);
            offset += MAX_BONES_PER_VERTEX;
        }
        if (hasBoneWeights) {
            ext.glEnableClientState(OpenGLExt.ArrayExt.BONE_WEIGHTS);
            ((Buffer) vertexBuffer).position(offset);
            // The last attribute needs no offset increment.
            ext.glBoneWeightsPointer(MAX_BONES_PER_VERTEX, OpenGL.Type.FLOAT, stride, vertexBuffer);
        }
    }

    /**
     * Disables exactly the arrays that bind enabled, using the same flags. The buffer position is
     * left where bind put it.
     */
    public void unbind(OpenGL gl, OpenGLExt ext) {
        gl.glDisableClientState(OpenGL.Array.VERTEX);
        if (hasColor) {
            gl.glDisableClientState(OpenGL.Array.COLOR);
        }
        if (hasTexCoords) {
            gl.glDisableClientState(OpenGL.Array.TEXTURE_COORD);
        }
        if (hasNormal) {
            gl.glDisableClientState(OpenGL.Array.NORMAL);
        }
        if (hasTangent) {
            gl.glDisableClientState(OpenGL.Array.TANGENT);
        }
        if (hasBoneIds) {
            ext.glDisableClientState(OpenGLExt.ArrayExt.BONE_IDS);
        }
        if (hasBoneWeights) {
            ext.glDisableClientState(OpenGLExt.ArrayExt.BONE_WEIGHTS);
        }
    }

    /**
     * length counts floats, not vertices, and must not exceed vertexBits.length. The flip sets the
     * limit to length, so with 48 floats and 4 components, getVerticesLimit returns 12.
     */
    public void setVertices(float[] vertices, int offset, int length) {
        ((Buffer) vertexBuffer).clear();
        for (int i = 0; i < length; i++) {
            // Raw bits keep each float's exact bit pattern when it is stored through the
            // IntBuffer.
            vertexBits[i] = Float.floatToRawIntBits(vertices[offset + i]);
        }
        vertexBuffer.put(vertexBits, 0, length);
        ((Buffer) vertexBuffer).flip();
    }

    /**
     * The flip leaves the limit at length, and getIndicesLimit and the one-argument draw use that
     * limit.
     */
    public void setIndices(short[] indices, int offset, int length) {
        ((Buffer) indexBuffer).clear();
        indexBuffer.put(indices, offset, length);
        ((Buffer) indexBuffer).flip();
    }

    public void draw(OpenGL gl, OpenGL.Primitive primitive) {
        // Draws everything last uploaded: all indices if an index buffer exists, otherwise all
        // vertices.
        draw(gl, primitive, 0, indexBuffer != null ? getIndicesLimit() : getVerticesLimit());
    }

    /**
     * With indices, offset is the starting index position and numVertices is an index count.
     * Without indices, offset is the first vertex passed to glDrawArrays.
     */
    public void draw(OpenGL gl, OpenGL.Primitive primitive, int offset, int numVertices) {
        if (indexBuffer != null) {
            ((Buffer) indexBuffer).position(offset);
            gl.glDrawElements(primitive, numVertices, OpenGL.Type.UNSIGNED_SHORT, indexBuffer);
        } else {
            gl.glDrawArrays(primitive, offset, numVertices);
        }
    }

    public int getIndicesLimit() {
        return indexBuffer.limit();
    }

    public int getVertexComponentsCount() {
        return vertexComponents;
    }

    public int getVerticesLimit() {
        // Integer division of the float count by the components per vertex, so a trailing partial
        // vertex is dropped.
        return vertexBuffer.limit() / vertexComponents;
    }

    public enum Format {
        VERTICES_2D,
        VERTICES_3D
    }
}

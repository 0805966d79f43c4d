/*
 * Assembles a Model3D unit by unit through chained calls. For each unit, unitName clears what the
 * previous unit left, and then parentName and the attribute setters fill fields. areGroup or
 * areMesh then creates the unit one level below the named parent and attaches it, while material
 * adds to the model's list. Mesh attributes arrive as separate arrays and are interleaved per
 * vertex into one float array. build returns the model under construction itself, and reset or the
 * constructor starts a new one.
 */
package com.evnoza.arnold.framework.gl.model;

import com.evnoza.arnold.framework.gl.Material;
import com.evnoza.arnold.framework.gl.Vertices;

public class Model3DBuilder {

    public Model3D build() {
        return model;
    }

    public Model3DBuilder reset(String modelName) {
        initModel(modelName);
        return this;
    }

    /**
     * Must come first for each unit: it clears parentName, every attribute array and currentUnit,
     * so anything set before it is lost.
     */
    public Model3DBuilder unitName(String unitName) {
        resetFields();
        this.unitName = unitName;
        return this;
    }

    public Model3DBuilder parentName(String parentName) {
        this.parentName = parentName;
        return this;
    }

    public Model3DBuilder vertices(float[] vertexData) {
        this.vertexData = vertexData;
        return this;
    }

    public Model3DBuilder indices(short[] indexData) {
        this.indexData = indexData;
        return this;
    }

    public Model3DBuilder normals(float[] normalData) {
        this.normalData = normalData;
        return this;
    }

    public Model3DBuilder texCoords(float[] texCoordData) {
        this.texCoordData = texCoordData;
        return this;
    }

    public Model3DBuilder tangents(float[] tangentData) {
        this.tangentData = tangentData;
        return this;
    }

    public Model3DBuilder boneIds(float[] boneIdData) {
        this.boneIdData = boneIdData;
        return this;
    }

    public Model3DBuilder boneWeights(float[] boneWeightData) {
        this.boneWeightData = boneWeightData;
        return this;
    }

    /**
     * A null or empty parentName attaches the unit directly to the model root; parentName must
     * otherwise name a group added earlier.
     */
    public Model3DBuilder areGroup() {

        final Group parentGroup = findGroup(parentName);

        currentUnit = new Group(unitName, parentGroup.getLevel() + 1);
        parentGroup.addPart(currentUnit);

        return this;
    }

    /**
     * Arrays left null by the setters become absent attributes of the mesh.
     */
    public Model3DBuilder areMesh() {

        final Group parentGroup = findGroup(parentName);

        currentUnit = createMesh(unitName, parentGroup.getLevel() + 1,
                vertexData, indexData, normalData, texCoordData, tangentData, boneIdData, boneWeightData);

        parentGroup.addPart(currentUnit);

        return this;
    }

    public Model3DBuilder material(Material material) {
        model.addMaterial(material);
        return this;
    }

    public ModelUnit getCurrentUnit() {
        return currentUnit;
    }

    public Model3DBuilder(String modelName) {
        initModel(modelName);
    }

    /**
     * Each attribute flag is true exactly when its array is non-null; an empty array still counts
     * as present.
     */
    public final Mesh createMesh(String meshName, int meshLevel, float []vertexData, short indexData[],
                            float []normalData, float []texCoordData, float []tangentData,
                            float []boneId, float []boneWeightData) {
        float[] interleavedData = interleaveVertexData(vertexData, normalData, texCoordData,
                tangentData, boneId, boneWeightData);

        return new Mesh(meshName, meshLevel, interleavedData, indexData, normalData != null,
                texCoordData != null, tangentData != null, boneId != null, boneWeightData != null);
    }

    /**
     * For each vertex the loop writes position (3), texture coordinates (2), normal (3), tangent
     * (3), bone ids (4) and bone weights (4), skipping absent ones, until the output is full.
     * Example: positions and texture coordinates for two vertices give x0 y0 z0 u0 v0 x1 y1 z1 u1
     * v1.
     */
    public final float[] interleaveVertexData(float [] vertexData, float [] normalData, float [] texCoordData,
                                        float[] tangentData, float[] boneId, float[] boneWeights) {

        // for mesh
        final int rawDataElemCount =
                (vertexData != null ? vertexData.length / 3 : 0) * Vertices.getVertexComponentsCount(
                        3, false, (texCoordData != null), (normalData != null),
                        (tangentData != null), (boneId != null), (boneWeights != null));

        // The vertex count comes from positions alone, three floats each; with no positions the
        // array is empty and the loop never runs.
        float[] rawData = new float[rawDataElemCount];

        // Interleaved data
        for (int vertexIndex = 0, vertexDataOffset = 0, texCoordDataOffset = 0, normalDataOffset = 0, tangentDataOffset = 0, boneIdOffset = 0, boneWeightOffset = 0;
                vertexIndex < rawData.length; ) {

            if (vertexData != null) {
                vertexIndex += copyComponents(rawData, vertexIndex, vertexData, vertexDataOffset, 3);
                vertexDataOffset += 3;
            }

            if (texCoordData != null) {
                vertexIndex += copyComponents(rawData, vertexIndex, texCoordData, texCoordDataOffset, 2);
                texCoordDataOffset += 2;
            }

            if (normalData != null) {
                vertexIndex += copyComponents(rawData, vertexIndex, normalData, normalDataOffset, 3);
                normalDataOffset += 3;
            }

            if (tangentData != null) {
                vertexIndex += copyComponents(rawData, vertexIndex, tangentData, tangentDataOffset, 3);
                tangentDataOffset += 3;
            }

            if (boneId != null) {
                vertexIndex += copyComponents(rawData, vertexIndex, boneId, boneIdOffset, 4);
                boneIdOffset += 4;
            }

            if (boneWeights != null) {
                vertexIndex += copyComponents(rawData, vertexIndex, boneWeights, boneWeightOffset, 4);
                boneWeightOffset += 4;
            }
        }

        return rawData;
    }

    /**
     * Always returns count, so the caller's cursor advances by the full attribute width. Missing
     * source values become 0, and nothing is written past the destination's end. Example: copying
     * 3 floats from offset 6 of a 7-float array writes one value and two zeros.
     */
    public final int copyComponents(float[] destination, int destOffset, float[] source, int sourceOffset, int count) {
        for (int i = 0; i < count; ++i) {
            if (destOffset < destination.length) {
                if (sourceOffset < source.length) {
                    destination[destOffset] = source[sourceOffset];
                    ++destOffset;
                    ++sourceOffset;
                } else {
                    destination[destOffset] = 0;
                    ++destOffset;
                }
            }
        }

        return count;
    }

    public final void resetFields() {
        // Empty names make findGroup choose the model root.
        unitName = "";
        parentName = "";
        vertexData = null;
        indexData = null;
        normalData = null;
        texCoordData = null;
        tangentData = null;
        boneIdData = null;
        boneWeightData = null;
        currentUnit = null;
    }

    /**
     * Replaces the model, so a model returned earlier by build is no longer modified.
     */
    public final void initModel(String modelName) {
        model = new Model3D(modelName);
        resetFields();
    }

    /**
     * Null or empty names give the root itself; other names are looked up through
     * Model3D.findGroup.
     */
    public final Group findGroup(String groupName) {
        if (groupName == null || groupName.isEmpty()) {
            return model;
        }
        return model.findGroup(groupName);
    }

    public String unitName;
    public String parentName;
    public Model3D model;
    public float[] vertexData;
    public short[] indexData;
    public float[] normalData;
    public float[] texCoordData;
    public float[] tangentData;
    public float[] boneIdData;
    public float[] boneWeightData;
    /**
     * Holds the last unit made by areGroup or areMesh; unitName and resetFields clear it.
     */
    public ModelUnit currentUnit;
}

/*
 * Batches textured quads into one float array and draws them with a single indexed triangle call.
 * The constructor prebuilds the index pattern for every sprite slot. beginBatch binds the texture
 * and resets the counters, each drawSprite appends four vertices of x, y, u, v, and endBatch
 * uploads them and then binds, draws and unbinds. beginBatch must run before drawSprite, and at
 * most maxSprites sprites fit in one batch.
 */
package com.evnoza.arnold.framework.gl;

public class SpriteBatcher {
    /**
     * Two triangles, 0-1-2 and 2-3-0, share the diagonal between corners 0 and 2. This relies on
     * drawSprite writing its corners in ring order.
     */
    public static final short[] INDICES = {0, 1, 2, 2, 3, 0};
    public static final int indicesPerSprite = INDICES.length;

    public final Vertices vertices;
    public final float[] vertexData;
    public int vertexDataOffset;
    public Texture texture;
    public int spriteCount;

    public SpriteBatcher(int maxSprites) {
        int verticesPerSprite = 4;
        // Each vertex holds 4 floats, x, y, u and v, which matches VERTICES_2D with only texture
        // coordinates (2 + 2 components). For example, 10 sprites need 160 floats.
        this.vertexData = new float[maxSprites * verticesPerSprite * 4];
        this.vertices = new Vertices(Vertices.Format.VERTICES_2D,
                maxSprites * verticesPerSprite,
                maxSprites * indicesPerSprite,
                false, true, false, false, false, false);

        short[] indices = new short[maxSprites * indicesPerSprite];
        short v = 0;
        // Sprite k gets the base pattern shifted by 4k, so sprite 1 uses 4,5,6,6,7,4. Because v is
        // a short, the indices stay correct only while maxSprites * 4 fits in a short.
        for (int i = 0; i < indices.length; i += indicesPerSprite) {
            for (int j = 0; j < INDICES.length; j++) {
                indices[i + j] = (short) (v + INDICES[j]);
            }
            v += verticesPerSprite;
        }
        this.vertices.setIndices(indices, 0, indices.length);
        vertexDataOffset = 0;
        spriteCount = 0;
    }

    public void beginBatch(OpenGL glGraphics, Texture texture) {
        // The texture is bound at the start of the batch, so every sprite drawn before endBatch
        // samples this texture.
        texture.bind(glGraphics, null);
        vertexDataOffset = 0;
        spriteCount = 0;
        this.texture = texture;
    }

    public void endBatch(OpenGL glGraphics) {
        // An empty batch returns here without drawing or unbinding anything.
        if (spriteCount == 0)
            return;
        // vertexDataOffset counts floats, not vertices. Three sprites give 48.
        vertices.setVertices(vertexData, 0, vertexDataOffset);
        vertices.bind(glGraphics, null);
        // The count is a number of indices: 6 per sprite.
        vertices.draw(glGraphics, OpenGL.Primitive.TRIANGLES, 0, spriteCount * indicesPerSprite);
        vertices.unbind(glGraphics, null);
        if (texture != null) {
            texture.unbind(glGraphics, null);
            // Clearing the field means a second endBatch will not unbind the texture again.
            texture = null;
        }
    }

    /**
     * x and y give the centre of the quad. For x=10, y=20, width=4, height=2, the corners are
     * (8,19) and (12,21). Writing past maxSprites sprites overruns vertexData.
     */
    public void drawSprite(TextureRegion region, float x, float y, float width, float height) {
        float halfWidth = width / 2;
        float halfHeight = height / 2;
        float x1 = x - halfWidth;
        float y1 = y - halfHeight;
        float x2 = x + halfWidth;
        float y2 = y + halfHeight;

        // Corners go bottom-left, bottom-right, top-right, top-left, the ring order that INDICES
        // expects. The bottom corners take bottomV.
        vertexData[vertexDataOffset++] = x1;
        vertexData[vertexDataOffset++] = y1;
        vertexData[vertexDataOffset++] = region.getLeftU();
        vertexData[vertexDataOffset++] = region.getBottomV();

        vertexData[vertexDataOffset++] = x2;
        vertexData[vertexDataOffset++] = y1;
        vertexData[vertexDataOffset++] = region.getRightU();
        vertexData[vertexDataOffset++] = region.getBottomV();

        vertexData[vertexDataOffset++] = x2;
        vertexData[vertexDataOffset++] = y2;
        vertexData[vertexDataOffset++] = region.getRightU();
        vertexData[vertexDataOffset++] = region.getTopV();

        vertexData[vertexDataOffset++] = x1;
        vertexData[vertexDataOffset++] = y2;
        vertexData[vertexDataOffset++] = region.getLeftU();
        vertexData[vertexDataOffset++] = region.getTopV();

        spriteCount++;
    }

    /**
     * Rotates the quad by angle degrees about its centre, with the same argument meaning as the
     * unrotated overload.
     */
    public void drawSprite(TextureRegion tex, float x, float y, float w, float h,
                           float angle) {
        float halfWidth = w / 2;
        float halfHeight = h / 2;

        // degrees to radians
        float rad = angle * 0.017453294F;
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);

        // Each corner offset (±halfWidth, ±halfHeight) is rotated by x·cos − y·sin and x·sin +
        // y·cos. At angle 0, w1 is (−halfWidth, −halfHeight), the bottom-left corner.
        float w1x = -halfWidth * cos - (-halfHeight) * sin;
        float w1y = -halfWidth * sin + (-halfHeight) * cos;
        float w2x = -halfWidth * cos - halfHeight * sin;
        float w2y = -halfWidth * sin + halfHeight * cos;
        float w3x = halfWidth * cos - halfHeight * sin;
        float w3y = halfWidth * sin + halfHeight * cos;
        float w4x = halfWidth * cos - (-halfHeight) * sin;
        float w4y = halfWidth * sin + (-halfHeight) * cos;

        // The corners are written in the order w1, w4, w3, w2, so at angle 0 this matches the
        // unrotated overload's corner order.
        vertexData[vertexDataOffset++] = x + w1x;
        vertexData[vertexDataOffset++] = y + w1y;
        vertexData[vertexDataOffset++] = tex.getLeftU();
        vertexData[vertexDataOffset++] = tex.getBottomV();

        vertexData[vertexDataOffset++] = x + w4x;
        vertexData[vertexDataOffset++] = y + w4y;
        vertexData[vertexDataOffset++] = tex.getRightU();
        vertexData[vertexDataOffset++] = tex.getBottomV();

        vertexData[vertexDataOffset++] = x + w3x;
        vertexData[vertexDataOffset++] = y + w3y;
        vertexData[vertexDataOffset++] = tex.getRightU();
        vertexData[vertexDataOffset++] = tex.getTopV();

        vertexData[vertexDataOffset++] = x + w2x;
        vertexData[vertexDataOffset++] = y + w2y;
        vertexData[vertexDataOffset++] = tex.getLeftU();
        vertexData[vertexDataOffset++] = tex.getTopV();

        spriteCount++;
    }
}
